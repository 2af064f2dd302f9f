package com.adventnet.me.opmanager.operations.server;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.installer.JarExtractor;
import com.adventnet.tools.update.installer.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post-processing step that reads the database settings kept under 8500_backup and rewrites the
 * database configuration and db-specific report configuration files.
 */
public class FirewallPostProcess extends DefaultPostProcessor {

	private static Logger out = Logger.getLogger(FirewallPostProcess.CLASS_NAME);
	private static LoggingUtil logger = new LoggingUtil();
	String dbServer = null;
	String portNo = null;
	String userName = null;
	String pwd = null;
	String dbName = null;
	String domain = null;
	String sqlServerName = null;
	String sqlDomainName = null;
	String sqlInstanceName = null;
	/**
	 * 1 selects the default IDENTITY seed in handleMssqlRBBColumnIdentity.
	 */
	long startId = 1;
	String dbType = "mysql";
	String separator = File.separator;
	String osName = System.getProperty("os.name");
	String serverHome = System.getProperty("server.dir");

	/**
	 * Handling of adding and replacing entries in the given file.
	 * Lines matching searchKey are dropped unless action is "update"; on update the
	 * line gets newEntry appended ("add") or is replaced by newEntry.
	 */
	private void updateRevertEntries(String action, String fileName, String newEntry, String searchKey,String opr) {
		BufferedReader br = null;
		PrintWriter pwrite = null;
		File micLiteFile = null;
		File micLiteTempFile = null;
		boolean renameFile = false;
		try {
			micLiteFile = new File(fileName);
			if (micLiteFile.exists()){
				micLiteTempFile = new File(micLiteFile.getAbsolutePath()+".temp");
				br = new BufferedReader(new FileReader(fileName));
				pwrite = new PrintWriter(new FileWriter(micLiteTempFile));
				// Quoted so searchKey is matched as a literal substring anywhere in the trimmed
				// line, not as a regex.
				Pattern searchPattern = Pattern.compile(Pattern.quote(searchKey));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Every line is written back trimmed, so surrounding whitespace is lost on
					// unmatched lines too.
					String fileLineContent = line.trim();
					Matcher matcher = searchPattern.matcher(fileLineContent);
					if(matcher.find()){
						if("update".equals(action)){
							if("add".equals(opr)){
								fileLineContent += newEntry;
							} else {
								fileLineContent = newEntry;
							}
						} else {
							continue;
						}
					}
					pwrite.println(fileLineContent);
					pwrite.flush();
				}
				renameFile = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(br!=null){
					br.close();
				}
				if(pwrite!=null){
					pwrite.close();
				}
				// The swap happens only when the whole file was read without an exception;
				// otherwise the original stays and the ".temp" file may be left behind. Both
				// streams are closed first so neither file is still held open.
				if(renameFile){ 
					micLiteFile.delete();
					micLiteTempFile.renameTo(micLiteFile);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Renames the db specific report configuration xml file under conf/FirewallAnalyzer.
	 */
	private void dbSpecificFileRenameHandling() {
		String currentDB = dbType;
		String defaultDB = "postgres";

		String fa_path = serverHome +separator+ "conf" + separator + "FirewallAnalyzer" + separator;
		String existing_file = "reportconfigurations";
		try {
			renameFile(defaultDB, currentDB, fa_path + existing_file, ".xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void replaceFiles(String currentDB, String srcDir, String dstDir, String ext) {
		String confFile1 = "reportconfigurations";
		String confFile2 = "reportconfigurations_mysql";
		String confFile3 = "reportconfigurations_mssql";
		if("mysql".equals(currentDB)) {
			confFile2 = "reportconfigurations_postgres";
		} else if("mssql".equals(currentDB)) {
			confFile3 = "reportconfigurations_postgres";
		}
		new File(dstDir + confFile1 + ext).renameTo(new File(dstDir + confFile1 + ext));
		new File(dstDir + confFile2 + ext).renameTo(new File(dstDir + confFile2 + ext));
		new File(dstDir + confFile3 + ext).renameTo(new File(dstDir + confFile3 + ext));
		/* move db specific files from the source folder to the destination folder */
		new File(srcDir + confFile1 + ext).renameTo(new File(dstDir + confFile1 + ext));
		new File(srcDir + confFile2 + ext).renameTo(new File(dstDir + confFile2 + ext));
		new File(srcDir + confFile3 + ext).renameTo(new File(dstDir + confFile3 + ext));
	}

	private void renameDiffFolderFiles(String srcDir, String dstDir, String fileName, String currentDB, String moveDB, String fileExt) throws Exception{
		File currentFile = new File(srcDir + fileName + fileExt);
		File backupFile = new File(dstDir + fileName + "_" + currentDB + fileExt);
		File moveFile = new File(dstDir + fileName + "_" + moveDB + fileExt);

		// Worked example: fileName "x", currentDB "mysql", moveDB "postgres" turns x.xml into
		// x_postgres.xml and x_mysql.xml into x.xml. Nothing moves unless the backup file exists.
		if(backupFile.exists()) {
			currentFile.renameTo(moveFile);
			backupFile.renameTo(currentFile);
		}
	}

	private void updateJars(String defaultDB, String currentDB, ArrayList fileList, String jarPath, String tempDirPath) throws Exception{
		File jarFile = new File(jarPath);
		if(jarFile.exists()) {
			// extract the jar, swap the db specific xml files, then compress it again
			JarExtractor.extract(new File(jarPath), new File(tempDirPath));

			for(int i = 0; i<fileList.size();i++){
				String fileName = (String)fileList.get(i);
				if("mssql".equals(currentDB)) {
					String pgFileName = fileName + "_postgres.xml";
					String sqlFileName = fileName + "_mssql.xml";
					// Names from fileList are used as given, so they must already include the
					// extraction path to point inside tempDirPath.
					File curFile = new File(fileName + ".xml");
					File pgFile = new File(pgFileName);
					File sqFile = new File(sqlFileName);
					// The current file is moved aside first so the db-specific file can take over
					// its name.
					curFile.renameTo(pgFile);
					sqFile.renameTo(curFile);
				}
				else if("mysql".equals(currentDB)) {
					String mysFileName = fileName + "_mysql.xml";
					String pgFileName = fileName + "_postgres.xml";
					File curFile = new File(fileName + ".xml");
					File mysFile = new File(mysFileName);
					File pgFile = new File(pgFileName);
					curFile.renameTo(pgFile);
					mysFile.renameTo(curFile);
				}
			}
			JarCompressor.compress(new File(tempDirPath), new File(jarPath));
			// Any OS name not starting with "Linux" is treated as Windows.
			if(!osName.startsWith("Linux")) {
				executeCommand("cmd /c rd /s /q "+tempDirPath);
			} else {
				executeCommand("rm -rf "+tempDirPath);
			}
		}
	}

	private void executeCommand(String command) throws Exception{
		BufferedReader in = null;
		// The log path is relative to the working directory and is truncated on every call; only
		// the process's standard output is copied into it.
		FileOutputStream fos = new FileOutputStream("logs" + separator + "fwaserviceupdate.log");
		Process p = Runtime.getRuntime().exec(command);
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int c;
			while((c = in.read()) != -1){
				fos.write(c);
			}
		} catch (IOException ioex) {
			System.out.println("Problem in renaming the xml files");
			ioex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}

	private void handleMssqlRBBColumnIdentity(){
		String identityQuery = "alter table ReportBuildingBlockColumn_Temp ADD TEMPID bigint IDENTITY NOT NULL";
		// A startId of 1 keeps the default IDENTITY seed; any other value numbers rows from
		// startId upward in steps of 1.
		if(startId != 1){
			identityQuery = "alter table ReportBuildingBlockColumn_Temp ADD TEMPID bigint IDENTITY("+startId+",1) NOT NULL";
		}
		// Order matters: TEMPID must exist before RBBCID is copied from it, and is dropped only
		// afterwards.
		String[] sqlQueries = new String[]{
				identityQuery,
				"update ReportBuildingBlockColumn_Temp SET RBBCID=TEMPID",
				"alter table ReportBuildingBlockColumn_Temp DROP COLUMN TEMPID"
		};
		for(int i=0; i< sqlQueries.length; i++ ){
			executeSingleQuery(sqlQueries[i]);
		}

	}

	private String getActiveDBName() throws Exception{
		String dbName = "postgres";
		String propfile = serverHome + separator +"8500_backup"+separator+"conf"+separator+"system_properties.conf";
		if (!(new File(propfile).isFile())){
			throw new Exception("database configuration file not found ["+propfile+"]");
		}
		FileInputStream fi = null;
		Properties dbParamsProp = new Properties();
		try{
			fi = new FileInputStream(new File(propfile));
			dbParamsProp.load(fi);

		}catch(Exception e){
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}finally{
			try{
				if ( fi != null ){
					fi.close();
				}
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		// Returns null when DBType is missing or the file could not be loaded.
		dbName = dbParamsProp.getProperty("DBType");
		return dbName;
	}

	private void populateDBDetails(String dbType) throws Exception {
		String dbfile = serverHome + separator +"8500_backup"+separator+"conf"+separator+"database_params.conf";
		if (!(new File(dbfile).isFile())){
			throw new Exception("database configuration file not found ["+dbfile+"]");
		}
		FileInputStream fi = null;
		Properties dbParamsProp = new Properties();
		try{
			fi = new FileInputStream(new File(dbfile));
			dbParamsProp.load(fi);
		}catch(Exception e){
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}finally{
			try{
				if ( fi != null ){
					fi.close();
				}
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		// The url property must be present, or the split below throws a NullPointerException.
		String connectionUrl = dbParamsProp.getProperty("url");
		if("mysql".equals(dbType) || "postgres".equals(dbType)) {
			String[] tmp = connectionUrl.split(":");
			dbServer = tmp[2].substring(2);
			tmp = tmp[3].split("/");
			portNo = tmp[0];
			dbName = tmp[1];
			// Only the part before "?" is kept, so "db?x=1" becomes "db"; a "?" at index 0 is left
			// in place.
			int ques = dbName.indexOf("?");
			if(ques > 0) {
				dbName = dbName.substring(0, ques);
			}
		} else if("mssql".equals(dbType)) {
			String [] tmp = connectionUrl.split(":");
			dbServer = tmp[3].substring(2);
			sqlServerName = dbServer;
			tmp = tmp[4].split(";");
			portNo = tmp[0];
			// Index 0 is the port; the remaining "key=value" pairs are matched case-sensitively,
			// and unknown keys are ignored.
			for (int i = 1; i < tmp.length; i++) {
				String [] tmp1 = tmp[i].split("=");
				if ("DatabaseName".equals(tmp1[0])) {
					dbName = tmp1[1];
				}
				else if ("Domain".equals(tmp1[0])) {
					domain = "windows";
					sqlDomainName = tmp1[1];
					logger.log("Windows Authentication..........:TRUE");
				}
				else if ("instance".equals(tmp1[0])) {
					// The Java literal is two backslash characters, so dbServer becomes "host\\i"
					// while sqlServerName keeps the plain host.
					dbServer = dbServer + "\\\\" + tmp1[1];
					sqlInstanceName = tmp1[1];
					logger.log("SQL Server Cluster setup ::::::::ClusterName..........:"+sqlInstanceName);
				}
			}
		}
		userName = dbParamsProp.getProperty("username");
		pwd = dbParamsProp.getProperty("password");
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database connectionUrl :::::::: "+connectionUrl);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database PortNo ::::::::::::::: "+portNo);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database dbServer ::::::::::::: "+dbServer);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database dbName ::::::::::::::: "+ dbName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database UserName ::::::::::::: "+userName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database pass ::::::::::::::::: "+(pwd != null ? "********" : null));
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Server ::::::::::::::::: "+sqlServerName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Domain ::::::::::::::::: "+sqlDomainName);
		out.log(Level.INFO,"populateDBDetails >>>>>>> Database Instance ::::::::::::::::: "+sqlInstanceName);
	}

	private void writeNewDatabaseConfFile() {
		String newDBFileName = serverHome + separator + "conf" + separator + "FirewallAnalyzer" + separator+"database_params_new.conf";
		String dbUpdateFile = serverHome +separator+"8500_backup"+separator+"database_params.conf";
		BufferedReader br = null;
		PrintWriter pwrite = null;
		String dbURL = null;
		String changeDB_URL = null;
		File dbFile = null;

		try {

			dbFile = new File(newDBFileName);

			if (!dbFile.exists()) {
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> New database_params.conf not exists::::::: "+newDBFileName);
			} else {
				// Only "mssql" gets a jTDS URL; every other dbType is written as a PostgreSQL URL.
				if("mssql".equals(dbType)) {
					dbURL = "jdbc:jtds:sqlserver://"+sqlServerName+":"+portNo+"/"+dbName;
					if(sqlDomainName != null) {
						dbURL = dbURL+";Domain="+sqlDomainName;
					}
					if(sqlInstanceName != null ) {
						dbURL = dbURL+";instanceName="+sqlInstanceName;
					}
					changeDB_URL = "jdbc:jtds:sqlserver://"+sqlServerName+":"+portNo+";DatabaseName="+dbName; 
					System.setProperty("sqlDBName", dbName);
					// System.setProperty throws on a null value, so a missing password aborts
					// before the output file is opened, leaving dbUpdateFile untouched.
					System.setProperty("PASSWORD", pwd);
				}
				else {
					dbURL = "jdbc:postgresql://"+dbServer+":"+portNo+"/"+dbName+
							"?dontTrackOpenResources=true&useUnicode=true&characterEncoding=utf8";
					changeDB_URL = "jdbc:postgresql://"+dbServer+":"+portNo+"/"+dbName;

				}
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> dbURL:::::::::::::: "+dbURL );
				out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> changeDB_URL::::::: "+changeDB_URL );
				br = new BufferedReader(new FileReader(newDBFileName));
				// The template database_params_new.conf is read and dbUpdateFile is overwritten
				// line by line.
				pwrite = new PrintWriter(new FileWriter(new File(dbUpdateFile)));

				String line = null;
				while ((line = br.readLine()) != null) {
					out.log(Level.INFO,"writeNewDatabaseConfFile() >>>>>>> dbURL:::::::::::::: "+dbURL );
					// Db-specific keys are handled first and skip the generic url/username
					// handling via continue.
					if(("mssql".equals(dbType))) {
						if(line.startsWith("drivername")){
							pwrite.println("drivername net.sourceforge.jtds.jdbc.Driver");
							continue;
						}else if(line.startsWith("# password")){
							pwrite.println("password "+pwd);
							continue;
						}else if(line.startsWith("databasename")){
							pwrite.println("databasename MSSQL");
							continue;
						}else if(line.startsWith("mssql=")){
							pwrite.println("mssql="+changeDB_URL);
							continue;
						}else if(line.startsWith("mssqluser=")){
							pwrite.println("mssqluser="+userName);
							continue;
						}else if(line.startsWith("mssqlpwd=")){
							pwrite.println("mssqlpwd="+pwd);
							continue;
						}else if(line.startsWith("exceptionsorterclassname=")){
							pwrite.println("exceptionsorterclassname=com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
							continue;
						}
					} else {
						if(line.startsWith("databasename")){
							pwrite.println("databasename POSTGRESQL");
							continue;
						}else if(line.startsWith("postgres=")){
							pwrite.println("postgres="+changeDB_URL);
							continue;
						}else if(line.startsWith("postgresuser=")){
							pwrite.println("postgresuser="+userName);
							continue;
						}
					}
					// Any line beginning with the prefix "url" or "username" is replaced, whatever
					// follows it.
					if(line.startsWith("url")){
						pwrite.println("url "+dbURL);
					} else if(line.startsWith("username")){
						pwrite.println("username "+userName);
					} else {
						pwrite.println(line);
					}
					pwrite.flush();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (pwrite != null) {
					pwrite.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}
	}

	/**
	 * The target is deleted before the copy, so if the copy fails, conf/database_params.conf is
	 * absent afterwards.
	 */
	private void copyDatabaseConfFile(){
		try{
			File dbfile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
			if(dbfile.exists()){
				out.log(Level.INFO,"Going to delete >>>>>>>"+dbfile.getName());
				dbfile.delete();
			}
			File srcFile = new File(serverHome +separator+"8500_backup"+separator+"database_params.conf");
			File dstFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
			out.log(Level.INFO,"Going to copy database_params.conf>>>>>>>");
			Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
