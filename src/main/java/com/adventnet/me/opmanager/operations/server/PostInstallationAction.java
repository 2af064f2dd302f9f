/*
 * Applies the post-upgrade steps for an installation, all from the constructor in a fixed order.
 * First it records the locale as system properties and writes the chosen language code to
 * conf/netflow/Locale.txt. Next it applies ConfFileChangesForExe.xml through ConfUpgradeManager
 * when that file exists, and copies every non-.conf file from each ancillary locale html directory
 * into the home html directory. Last it deletes conf/OpManager/backup and
 * opmanager_graphInfo_lin.xml. The locale write and the file copies print their exceptions instead
 * of throwing them.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 *This class applies the conf file changes after the installation of an upgrade.
 */
public class PostInstallationAction{
	private String fileName = "ConfFileChangesForExe.xml";
	
	private String fileName2="opmanager_graphInfo_lin.xml";
	
	private String opMgrHome = "";
	
	private String locale = "";
	
	private File file = null;
	
	/**
	 * Paths are relative to opMgrHome and are copied in array order into one html directory, so a
	 * same-named file found in both en and kr ends up as the kr copy.
	 */
	String[] anci_dir={"ancillary"+File.separator+"en"+File.separator+"html",
			"ancillary"+File.separator+"cn"+File.separator+"html",
			"ancillary"+File.separator+"jp"+File.separator+"html",
			"ancillary"+File.separator+"tw"+File.separator+"html",
			"ancillary"+File.separator+"it"+File.separator+"html",
			"ancillary"+File.separator+"de"+File.separator+"html",
			"ancillary"+File.separator+"sp"+File.separator+"html",
			"ancillary"+File.separator+"fr"+File.separator+"html",
			"ancillary"+File.separator+"kr"+File.separator+"html"};
    
    public PostInstallationAction(String opMgrHome, String locale, String context){
        this.opMgrHome = opMgrHome;
        this.locale = locale;
        System.err.println("OpManager Home: "+opMgrHome);
		System.err.println("OpManager locale: "+locale);
		System.err.println("OpManager context: "+context);
		System.setProperty("subProductName", context);
		// Must run after opMgrHome is assigned, because the Locale.txt path is built from that
		// field.
		setLangCountry(locale);
        //OpManager conf file path
		String filePath = opMgrHome+File.separator+"conf"+File.separator+"OpManager";
		System.err.println("OpManager filePath: "+filePath);
		System.err.println("OpManager fileName: "+this.fileName);
        // A missing changes file only logs a message; the copy and cleanup steps below still run.
        invokeConfUpdater(filePath, this.fileName);
        
        CopyFiles cf=new CopyFiles();
        cf.copyFiles();

		String removeDir = filePath+File.separator+"backup";
		// Removes the backup tree only after the conf changes and copies have finished.
		deleteDir(new File(removeDir));
		
		// Reuses the shared file field, replacing the value invokeConfUpdater left in it.
		file=new File(filePath,this.fileName2);
		if(file.exists()){
			file.delete();
		}
    }

	/**
	 * This method invokes ConfUpdater
	 * @param filePath
	 * @param fileName
	 */
	private void invokeConfUpdater(String filePath, String fileName){
		this.file = new File(filePath,fileName);
		System.err.println("OpManager Conf Upgrade filePath : "+filePath);
		System.err.println("OpManager Conf Upgrade fileName : "+fileName);
		if(this.file.exists()){
	        ConfUpgradeManager cum = new ConfUpgradeManager(filePath,fileName);
	        ConfUpgradeManager.setProductConfHome(this.opMgrHome);
	        ConfUpgradeManager.setProductHome(this.opMgrHome);
	        cum.updateConfChanges();
		}else{
			System.err.println("OpManager Conf Upgrade file not exists : "+this.file);
		}
	}
	
		/**
		 * Locale must not be null, since each equals call is made on it. An unlisted value such as
		 * "pt_BR" sets only LOCALE, leaves LOCALE_LANGUAGE and LOCALE_COUNTRY unset, and writes
		 * "en". Both zh_CN and zh_TW write "zh".
		 */
		private void setLangCountry(String Locale)
		{
			System.setProperty("LOCALE",Locale);
			String language = "en";
			if(Locale.equals("ja_JP")){
	            System.setProperty("LOCALE_LANGUAGE","ja");
	            System.setProperty("LOCALE_COUNTRY","JP");
	            language = "ja";
	        }
	        if(Locale.equals("en_US")){
	            System.setProperty("LOCALE_LANGUAGE","en");
	            System.setProperty("LOCALE_COUNTRY","US");
	            language = "en";
	        }
	        if(Locale.equals("zh_CN")){
	            System.setProperty("LOCALE_LANGUAGE","zh");
	            System.setProperty("LOCALE_COUNTRY","CN");
	            language = "zh";
	        }
	        if(Locale.equals("zh_TW")){
	            System.setProperty("LOCALE_LANGUAGE","zh");
	            System.setProperty("LOCALE_COUNTRY","TW");
	            language = "zh";
	        }
	        if(Locale.equals("it_IT")){
	            System.setProperty("LOCALE_LANGUAGE","it");
	            System.setProperty("LOCALE_COUNTRY","IT");
	            language = "it";
	        }
	        if(Locale.equals("de_DE")){
	            System.setProperty("LOCALE_LANGUAGE","de");
	            System.setProperty("LOCALE_COUNTRY","DE");
	            language = "de";
	        }
	        if(Locale.equals("sp_SP")){
	            System.setProperty("LOCALE_LANGUAGE","sp");
	            System.setProperty("LOCALE_COUNTRY","SP");
	            language = "sp";
	        }
	        if(Locale.equals("fr_FR")){
	            System.setProperty("LOCALE_LANGUAGE","fr");
	            System.setProperty("LOCALE_COUNTRY","FR");
	            language = "fr";
	        }
	        if(Locale.equals("ko_KR")){
	            System.setProperty("LOCALE_LANGUAGE","ko");
	            System.setProperty("LOCALE_COUNTRY","KR");
	            language = "ko";
	        }
			FileWriter fw=null;
			try
			{
				File localeFile = new File(opMgrHome+File.separator+"conf"+File.separator+"netflow"+File.separator+"Locale.txt");
				// FileWriter replaces any earlier contents; if conf/netflow is absent, the
				// exception is printed and no language is recorded.
				fw = new FileWriter(localeFile);
				fw.write(language);
				fw.flush();
			}	
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if(fw!=null)
					{
						fw.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		/**
		 * Deletes depth first: children are removed before their parent, because File.delete
		 * cannot remove a non-empty directory. Failed deletions are not reported.
		 */
		private void deleteDir(File file) {
			if(file.isDirectory()){
				File[] dir = file.listFiles();
				for(int i=0;i<dir.length;i++)
					 deleteDir(dir[i]);
					   // Despite the indentation, this is outside the loop and deletes the
					   // directory once, after all its children.
					   file.delete();
			}else if(file.exists()){
				file.delete();
			}
				 
		}
		
		/**
		 * Inner class, so it reads the enclosing instance's opMgrHome and anci_dir.
		 */
		class CopyFiles{
			
			public void copyFiles(){
				
				for(int i=0;i<anci_dir.length;i++){
					File dir=new File(opMgrHome+File.separator+anci_dir[i]);
					File[] files=dir.listFiles();
					// skip locale directories that are missing or unreadable
					if(files==null){
						continue;
					}
					for(int j=0;j<files.length;j++){
						File f=files[j];
						// Each kept entry lands directly under html by name alone; subdirectories
						// reach copyFile but fail its isFile check and are skipped.
						if(!f.getName().endsWith(".conf")){
							copyFile(f, new File(opMgrHome+File.separator+
									"html"+File.separator+f.getName()));
						}
					}
				}
			}
			
			/**
			 * Accepts only an existing regular file that is both readable and writable; any other
			 * case returns false, and a message is printed for every case except a non-regular
			 * file.
			 */
			public boolean isEveryThingOk(File file){
				if ( !file.exists() ) {
					System.err.println("The File: "+file+" does not exist");
					return false;
				}
				if ( !file.isFile() ) {
					return false;
				}
				if ( !file.canRead() ) {
					System.err.println("The File: "+file+" does not have read permission");
					return false;
				}
				if ( !file.canWrite() ) {
					System.err.println("The File: "+file+" does not have write permission");
					return false;
				}
				return true;
			}
			
			public void copyFile(File source,File dest){
				if((source!=null)&&(dest!=null)){
					if(isEveryThingOk(source)){
						BufferedInputStream bis=null;
						BufferedOutputStream bos=null;
						try{
							bis=new BufferedInputStream(new FileInputStream(source));
							// The whole source is held in one buffer sized to its length and
							// written in a single call, overwriting any existing destination.
							byte[] arr=new byte[(int)source.length()];
							bis.read(arr,0,bis.available());
							bos=new BufferedOutputStream(new FileOutputStream(dest));
							bos.write(arr,0,arr.length);
							bos.flush();
						}catch(Exception ex){
							System.err.println("Exception while copying file "+source.getAbsolutePath()+" as "+dest.getAbsolutePath());
							ex.printStackTrace();
						}finally{
							try{
								if(bis!=null){
									bis.close();
								}
								if(bos!=null){
									bos.close();
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
    
    public static void main(String[] args){
        // Expects exactly home, locale and context in that order; any other count prints usage and
        // does nothing.
        if(args.length==3){
			new PostInstallationAction(args[0],args[1],args[2]);
		}else{
			System.err.println("USAGE : PostInstallationAction <OPMgr_Home> <Language> <Context>");
		}
    }
}
