package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FirewallPostProcess extends DefaultPostProcessor {

    private static Logger out = Logger.getLogger(CLASS_NAME);

    String portNo = null;
    String separator = File.separator;
    String osName = System.getProperty("os.name");
    String serverHome = System.getProperty("server.dir");

    private void updateNFALocaleFile() {
        BufferedWriter wrtr = null;
		try {
			String language = getFWAInstallLanguage();
			File nfaFile = new File(serverHome+separator+"conf"+separator+"netflow"+separator,"Locale.txt");
			// FileWriter replaces any existing Locale.txt, and conf/netflow must already exist.
			wrtr = new BufferedWriter(new FileWriter(nfaFile));
			wrtr.write(language);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(wrtr != null){
					wrtr.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String getFWAInstallLanguage() {
		// Used when install_lang.txt does not exist.
		String installLanguage = "en";
		try {
            Properties installProp = new Properties();
	            File installFile = new File(serverHome+separator+"server"+separator+"conf"+separator,"install_lang.txt");
	            if(installFile.exists()) {
	                installProp.load(new FileInputStream(installFile));
	                // Becomes null when the file lacks a "language" key; getFWALanguage then falls
	                // back to en_US.
	                installLanguage = installProp.getProperty("language");
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installLanguage;
	}

	private void deleteUnwantedFiles() {
		deleteFile("lib"+separator+"LogAnalyzerServer.jar");
		deleteFile("lib"+separator+"LogAnalyzerClient.jar");
		deleteFile("lib"+separator+"FirewallAnalyzerJSP.jar");
		deleteFile("lib"+separator+"AdventNetFramework.jar");
		deleteFile("lib"+separator+"json.jar");
		deleteFile("lib"+separator+"native"+separator+"DiscSpace.dll");
		deleteFile("lib"+separator+"native"+separator+"AdGroups.dll");
		deleteFile("lib"+separator+"native"+separator+"ADHandler.dll");
		deleteFile("lib"+separator+"native"+separator+"leamanager.dll");
		deleteFile("lib"+separator+"native"+separator+"pull_evtsubscribe.dll");
	}

	private void deleteUnwantedDirectories() {
		deleteDirectory("lib"+separator+"EnterpriseStartUp");
		deleteDirectory("lib"+separator+"FirewallAnalyzerJSP");
		deleteDirectory("lib"+separator+"FirewallService");
		deleteDirectory("lib"+separator+"LogAnalyzerServer");
		deleteDirectory("lib"+separator+"LogAnalyzerClient");
		deleteDirectory("webapps"+separator+"fw");
		deleteDirectory("webapps"+separator+"ROOT");
	}
	
	private void dllSoHandlingFor64bit(String insPath) throws Exception {
		try {
			// If the JVM does not set this property, the exception is caught below and nothing is
			// copied.
			boolean is64bit = System.getProperty("sun.arch.data.model").equals("64");
            out.log(Level.INFO, "PPM Migration >>>>>> Installation is 64bit :::::::::::"+is64bit);
			// Every OS name not starting with "Linux" is handled as Windows.
			boolean isWindows = !System.getProperty("os.name").startsWith("Linux");

			// Runs for 32-bit and 64-bit alike, before the early return below.
			copyLibNativeFiles(isWindows, insPath);
			
            if(! is64bit){
            	return;
            }
			
            if(isWindows) {
            	dllHandling(insPath);
            } else {
            	soHandling(insPath);
            }
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void folderCopyHandling64bit(){
		try{
			out.log(Level.INFO, "PPM Migration >>>>>> Going to call ProcessorBasedMigration():::::::::::");
			ProcessorBasedMigration pbm = new ProcessorBasedMigration();
            pbm.updateChanges(null, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void copyLibNativeFiles(boolean isWindows, String insPath) throws Exception {
		File src = null;
		File dst = null;
        if(isWindows) {
        	String [] nativeFiles = {"leamanager.dll", "pull_evtsubscribe.dll", "wpcap.dll"};
        	for(String fileName : nativeFiles) {
        		src = new File(insPath, "lib"+separator+"native"+separator+fileName);
        		dst = new File(insPath, "lib"+separator+fileName);
        		filesCopy(src, dst);
        	}
        } else {
        	src = new File(insPath, "lib"+separator+"native"+separator+"libleamanager.so");
    		dst = new File(insPath, "lib"+separator+"libleamanager.so");
    		filesCopy(src, dst);
        }
	}
	
	private void soHandling(String insPath) throws Exception {
		// Files under <insPath>/64bit replace the installed ones; the src of one step is reused
		// when the next step only changes dst.
		File filesPath = new File(insPath+separator, "64bit");

		File src = null;
        File dst = null;
        
        src = new File(filesPath, "bin"+separator+"gettimezone");
		dst = new File(insPath, "bin"+separator+"gettimezone");
		filesCopy(src, dst);
        
        src = new File(filesPath, "lib"+separator+"libDiscSpace.so");
		dst = new File(insPath, "lib"+separator+"libDiscSpace.so");
		filesCopy(src, dst);
		
		// Same libDiscSpace.so source, also placed in lib/native.
		dst = new File(insPath, "lib"+separator+"native"+separator+"libDiscSpace.so");
		filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"librocksaw.so");
		dst = new File(insPath, "lib"+separator+"librocksaw.so");
		filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"libws2ping.so");
		dst = new File(insPath, "lib"+separator+"libws2ping.so");
		filesCopy(src, dst);
		
		
		src = new File(filesPath, "lib"+separator+"native"+separator+"librxtxSerial.so");
		dst = new File(insPath, "lib"+separator+"native"+separator+"librxtxSerial.so");
		filesCopy(src, dst);
	}
	
	private void dllHandling(String insPath) throws Exception {
		File filesPath = new File(insPath+separator, "64bit");
		
		File src = null;
        File dst = null;
        
        src = new File(filesPath, "bin"+separator+"gettimezone");
        dst = new File(insPath, "bin"+separator+"gettimezone");
        filesCopy(src, dst);
		
        src = new File(filesPath, "lib"+separator+"native"+separator+"AdventnetOper.dll");
        dst = new File(insPath, "lib"+separator+"AdventnetOper.dll");
        filesCopy(src, dst);
        
        // The one AdventnetOper.dll source is copied to lib, lib/native and lib/native as
        // AdventnetOper_64.dll.
        dst = new File(insPath, "lib"+separator+"native"+separator+"AdventnetOper.dll");
        filesCopy(src, dst);
        
        dst = new File(insPath, "lib"+separator+"native"+separator+"AdventnetOper_64.dll");
        filesCopy(src, dst);
		
		src = new File(filesPath, "lib"+separator+"DiscSpace.dll");
		dst = new File(insPath, "lib"+separator+"DiscSpace.dll");
		filesCopy(src, dst);
		
		
		src = new File(filesPath, "lib"+separator+"pull_evtsubscribe.dll");
		dst = new File(insPath, "lib"+separator+"pull_evtsubscribe.dll");
		filesCopy(src, dst);
		

		src = new File(filesPath, "lib"+separator+"DHCPImplementation.dll");
		dst = new File(insPath, "lib"+separator+"DHCPImplementation.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"rocksaw.dll");
		dst = new File(insPath, "lib"+separator+"rocksaw.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"UniqueID.dll");
		dst = new File(insPath, "lib"+separator+"UniqueID.dll");
		filesCopy(src, dst);
		
		
		// Reuses the UniqueID.dll source for lib/native and its _64 name.
		dst = new File(insPath, "lib"+separator+"native"+separator+"UniqueID.dll");
		filesCopy(src, dst);
		
		dst = new File(insPath, "lib"+separator+"native"+separator+"UniqueID_64.dll");
		filesCopy(src, dst);
		
 
		src = new File(filesPath, "lib"+separator+"ws2ping.dll");
		dst = new File(insPath, "lib"+separator+"ws2ping.dll");
		filesCopy(src, dst);
		

		src = new File(filesPath, "lib"+separator+"WMIData.dll");
		dst = new File(insPath, "lib"+separator+"WMIData.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"rxtxSerial.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"rxtxSerial.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"ADAuth.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"ADAuth.dll");
		filesCopy(src, dst);

		src = new File(filesPath, "lib"+separator+"native"+separator+"ADAuthWmi.dll");
		dst = new File(insPath, "lib"+separator+"native"+separator+"ADAuthWmi.dll");
		filesCopy(src, dst);
	}
	
	private void filesCopy(File src, File dst) throws Exception {
	    out.log(Level.INFO, "Replacing file{0} to {1}:::::::::::", new String[]{src.getAbsolutePath(), dst.getAbsolutePath()});
	    copyFile(src,dst);
    }
	
	
	private void updateDBPortInOPMFiles(){

	    // Any OS name not starting with "Linux" takes the .bat path. All three scripts are
	    // rewritten before any is copied back, since writeToNewFiles reads the bin copy that
	    // replaceUpdatedOPMFiles replaces.
	    if(osName.startsWith("Linux")){
	        writeToNewFiles("setCommonEnv.sh", "DB_PORT","DB_HOME", "DB_HOME=$SERVER");
	        writeToNewFiles("startPgSQL.sh","PGSQL_PORT","PGSQL_HOME", "PGSQL_HOME=$WORKING");
	        writeToNewFiles("stopPgSQL.sh","PGSQL_PORT","PGSQL_HOME", "PGSQL_HOME=$WORKING");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin", "setCommonEnv.sh");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","startPgSQL.sh");
            replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","stopPgSQL.sh");
        }else{
	        writeToNewFiles("setcommonenv.bat", "DB_PORT","DB_HOME","DB_HOME=%SERVER");
	        writeToNewFiles("startPgSQL.bat","PGSQL_PORT","PGSQL_HOME","PGSQL_HOME=..");
	        writeToNewFiles("stopPgSQL.bat","PGSQL_PORT","PGSQL_HOME","PGSQL_HOME=..");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin", "setcommonenv.bat");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","startPgSQL.bat");
	        replaceUpdatedOPMFiles(serverHome+separator + "8500_backup", serverHome + separator + "bin","stopPgSQL.bat");
        }

    }

    private void replaceUpdatedOPMFiles(String srcDir, String dstDir, String fileName){
        try {
            out.log(Level.INFO, "SRC File >>>>>>>"+srcDir+fileName);
            out.log(Level.INFO, "DST File >>>>>>>"+dstDir+fileName);
            File oldfile = new File(dstDir+ separator +fileName);
            if(oldfile.exists()){
                out.log(Level.INFO, "Going to delete >>>>>>>"+oldfile.getAbsolutePath());
                oldfile.delete();
            }
            File srcFile = new File(srcDir+ separator +fileName);
            File dstFile = new File(dstDir+ separator +fileName);
            out.log(Level.INFO, "Going to copy >>>>>>>"+dstFile.getAbsolutePath());
            // REPLACE_EXISTING lets the copy succeed even when the delete above returned false. A
            // failure is caught here, so the remaining scripts are still handled.
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(Exception e){
            e.printStackTrace();
        }
    }



	private void writeToNewFiles(String fileName, String key1, String key2 , String dbHomeLine){

        // Reads DB_HOME from the backed-up setCommonEnv file, then writes the given bin script
        // into the backup folder with the port key set to portNo and, when DB_HOME does not
        // refer to SERVER_HOME, the line containing dbHomeLine replaced by key2=DB_HOME.

        BufferedReader br = null;
        BufferedWriter wrtr = null;
        String thisLine = null;

        String db_home = null;
        boolean updateDBHome = false;
        try{
            String oldsetEnvFile = "setCommonEnv.bat";
            if(osName.startsWith("Linux")){
                oldsetEnvFile = "setCommonEnv.sh";
            }
            String setEnvF = serverHome + separator + "8500_backup"+ separator + "bin" + separator + oldsetEnvFile;
            File nFile = new File(setEnvF);
            if(nFile.exists()){
                BufferedReader buf = new BufferedReader(new FileReader(setEnvF));
                String strLine;
                while((strLine = buf.readLine()) != null){
                    if(strLine.startsWith("set DB_HOME=") || strLine.startsWith("DB_HOME=")){
                        // Keeps everything after the first '='; e.g. "set DB_HOME=D:\pgsql" gives
                        // "D:\pgsql".
                        db_home = strLine.substring((strLine.indexOf("=")+1));
                    }
                }
                if(db_home != null){
                    // DB_HOME is rewritten only when the old value does not mention SERVER_HOME;
                    // with no DB_HOME line at all, only the port lines change.
                    if(db_home.indexOf("SERVER_HOME") < 0){
                        updateDBHome = true;
                    }
                }
                out.log(Level.INFO, "PPM Migration >>>>>> DB_HOME from old setEnv file :::::::::::"+db_home+">>>Update DB_HOME>>>>"+updateDBHome);
            }else{
                out.log(Level.INFO, "PPM Migration >>>>>> setCommonEnv.bat not exists in backup location :::::::");
                // Without the backed-up env file nothing is written for this script.
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            br = new BufferedReader(new FileReader(serverHome+ separator + "bin" + separator + fileName));
            // Reads the live bin script but writes into 8500_backup itself, not 8500_backup/bin;
            // replaceUpdatedOPMFiles later copies it back into bin.
            wrtr = new BufferedWriter(new FileWriter(serverHome+ separator + "8500_backup"+ separator + fileName));


            while((thisLine = br.readLine()) != null){

                if(osName.startsWith("Linux")) {
                    // The DB_HOME check runs first, so a line matching both dbHomeLine and key1
                    // gets the DB_HOME value. Matching lines are replaced whole, and every line
                    // ends in "\n" on both platforms.
                    if(updateDBHome && thisLine.contains(dbHomeLine)){
                        wrtr.write(key2+"="+db_home);
                        wrtr.write("\n");
                    }else if(thisLine.contains(key1+"=") && !thisLine.contains(key1+"=$")){
                        wrtr.write(key1+"="+portNo);
                        wrtr.write("\n");
                    }else{
                        wrtr.write(thisLine);
                        wrtr.write("\n");
                    }
                }else{
                    if(updateDBHome && thisLine.contains(dbHomeLine)){
                        wrtr.write("set "+key2+"="+db_home);
                        wrtr.write("\n");
                    }
                    else if(thisLine.contains(key1+"=") && !thisLine.contains(key1+"=%")){
                        wrtr.write("set "+key1+"="+portNo);
                        wrtr.write("\n");
                    }else{
                        wrtr.write(thisLine);
                        wrtr.write("\n");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(br != null){
                    br.close();
                }
                if(wrtr != null){
                    wrtr.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	
	private void changeOPMDatabaseConfFiles(String dbType)throws Exception{
		try{
			// Any type other than mssql, case-insensitively, changes nothing.
			if("mssql".equalsIgnoreCase(dbType)){
				out.log(Level.INFO, "OPM-MsSQL >>>>>> Going to copy OPM-MSSQL-DatabaseSchema.conf file :::::::");
				File f5 = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"MicrosoftSQL"+separator+"DatabaseSchema.conf");
				File f6 = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"DatabaseSchema.conf");
				// Overwrites the active schema and data-management files with their MicrosoftSQL
				// variants.
				Files.copy(f5.toPath(), f6.toPath(), StandardCopyOption.REPLACE_EXISTING);
				out.log(Level.INFO, "OPM-MsSQL >>>>>> Going to copy OPM-MSSQL-DataManagement.xml file :::::::");
				File f7 = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"MicrosoftSQL"+separator+"DataManagement.xml");
				File f8 = new File(serverHome+separator+"conf"+separator+"OpManager"+separator+"DataManagement.xml");
				Files.copy(f7.toPath(), f8.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void opmIntallationActionForFWA(Properties prop) throws Exception {
		
		String home = prop.getProperty("home");
		String language = getFWALanguage();
		String context = "BE";
		out.log(Level.INFO, "PPMMigration >>>>> OpmInstallationAction updating with Home>>>"+home+"<<<Language>>>"+language+"<<<Context>>>"+context);
		PostInstallationAction post = new PostInstallationAction(home, language, context);
	}
	

	private String getFWALanguage() throws Exception {
		
		String fwaLanguage = getFWAInstallLanguage();
			
		String language = "en_US";
		out.log(Level.INFO, "Firewall Analyzer install language >>>>>" + fwaLanguage);
			
		// Only "ja" and "zh" are mapped; any other value, including null, yields en_US.
		if("ja".equals(fwaLanguage)) {
			language = "ja_JP";
		}
		else if("zh".equals(fwaLanguage)) {
			language = "zh_CN";
		}
		 
		return language;
	}
	
	private void removeUnwantedExecutables(String dir){
		String extn = null;
		if (osName.startsWith("Linux")) {
			extn = ".bat";
			// The test is on the path string passed in, so "lib/native" counts as a lib directory
			// and "bin" does not.
			if(dir.startsWith("lib")){
				extn = ".dll";
			}
		}else{
			extn = ".sh";
			if(dir.startsWith("lib")){
				extn = ".so";
			}
		}
		
		try{
			// The directory is relative to the working directory. If it is missing, listFiles
			// yields null and the resulting exception is caught, so nothing is deleted.
			File[] filesToDelete = new File(dir).listFiles();
			for (int i=0; i<filesToDelete.length; i++) {
				File f = filesToDelete[i];
				// Matching is on the canonical path, so for a symbolic link the target's name
				// decides.
				if (f.getCanonicalPath().endsWith(extn)) {
					f.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void moveLuceneJars(){
		try{
			 	String srcLoc="."+separator+"lib"+separator;
			 	
			 	DataObject doj = DataAccess.get("IndexConfigurations",
	         			new Criteria(new Column("IndexConfigurations","CONF_NAME"),"indexPath",0));
			 	String dstLoc=(String)doj.getFirstValue("IndexConfigurations", "CONF_VALUE");
			 	
			 	// The stored value "indexes" maps to ./server/default/indexes; any other value is
			 	// used as the directory as it stands.
			 	if("indexes".equals(dstLoc)) {
			 		dstLoc = "."+separator+"server"+separator+"default"+separator+"indexes";
			 	}
			 	
			 	// Both jars end up in <index dir>/lucene-core-3.6.2/.
			 	PureUtils.moveFile(srcLoc+"lucene-core-3.6.2.jar", dstLoc+separator+"lucene-core-3.6.2"+File.separator+"lucene-core-3.6.2.jar");
				PureUtils.moveFile(srcLoc+"lucene-analyzers-3.6.2.jar", dstLoc+separator+"lucene-core-3.6.2"+File.separator+"lucene-analyzers-3.6.2.jar");
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Recursive: directories are recreated level by level, and anything that is not an existing
	 * directory is copied as a file. A missing src fails on open and is only logged.
	 */
	private void copyFolder(File src, File dest){
    	if(src.isDirectory() && src.exists()){
    		if(!dest.exists()){
    			// mkdir creates one level only, so the parent of the top-level dest must already
    			// exist.
    			dest.mkdir();
    		}

    		String files[] = src.list();

    		for (String file : files) {
    			File srcFile = new File(src, file);
    			File destFile = new File(dest, file);
    			copyFolder(srcFile,destFile);
    		}
    	}else{
    		InputStream in = null;
    		// This local stream hides the class logger inside this block.
    		OutputStream out = null;
    		try{
    			in = new FileInputStream(src);
    			out = new FileOutputStream(dest);
    			byte[] buffer = new byte[1024];
    			int length;

    			// read returns -1 at end of file, which ends the loop; an existing dest is
    			// truncated and overwritten.
    			while ((length = in.read(buffer)) > 0){
    				out.write(buffer, 0, length);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			try{
    				if(in != null) {
    					in.close();
    				}
    				if(out != null) {
    					out.close();
    				}
    			}catch(Exception ee){
    				ee.printStackTrace();
    			}
    		}
    	}  	
	}
}
