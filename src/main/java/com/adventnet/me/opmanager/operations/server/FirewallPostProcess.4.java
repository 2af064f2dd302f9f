package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Post-processing steps for an upgraded install. Every step catches and prints its own exceptions,
 * so one failing step never stops the others.
 */
public class FirewallPostProcess extends DefaultPostProcessor {

	private static Logger out = Logger.getLogger(FirewallPostProcess.CLASS_NAME);

	private boolean isAdminInstalll = false;

	/**
	 * The mssql and postgres branches below key off this value. With the default, the MySQL
	 * upgrade script and database_params.conf are used.
	 */
	String dbType = "mysql";
	String separator = File.separator;
	String osName = System.getProperty("os.name");
	String serverHome = System.getProperty("server.dir");

	/**
	 * Deletes the listed files under home/lib and its subfolders. Files that are absent are
	 * skipped, and a false result from delete is ignored. One try block covers every list, so an
	 * exception stops the deletions that remain.
	 */
	private void removeUnwantedJars(Properties p) {
		try {
			ArrayList nativeJars = new ArrayList();
			nativeJars.add("DiscSpace.dll");
			nativeJars.add("TrayIcon12.dll");
			nativeJars.add("libDiscSpace.so");
			nativeJars.add("libws2ping.so");
			nativeJars.add("ws2ping.dll");
			for (int i = 0; i < nativeJars.size(); i++) {
				String fName = (String) nativeJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "native" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}

			// The 64bit folder has its own list, so DiscSpace.dll and TrayIcon12.dll are removed
			// from both folders.
			ArrayList native64Jars = new ArrayList();
			native64Jars.add("ADAuth.dll");
			native64Jars.add("ADAuthWmi.dll");
			native64Jars.add("ADHandler.dll");
			native64Jars.add("ADUtil.dll");
			native64Jars.add("DiscSpace.dll");
			native64Jars.add("TrayIcon12.dll");
			native64Jars.add("libDiscSpace.so");
			for (int i = 0; i < native64Jars.size(); i++) {
				String fName = (String) native64Jars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "native" + File.separator + "64bit" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList iamJars = new ArrayList();
			iamJars.add("antisamy-1.4.4.jar");
			iamJars.add("ESAPI-1.4.4.jar");
			iamJars.add("jsoup-1.4.1.jar");
			for (int i = 0; i < iamJars.size(); i++) {
				String fName = (String) iamJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "iam" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList tomcatJars = new ArrayList();
			tomcatJars.add("commons-fileupload-1.2.1.jar");
			tomcatJars.add("jasper-jdt.jar");
			for (int i = 0; i < tomcatJars.size(); i++) {
				String fName = (String) tomcatJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + "tomcat" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
			ArrayList libJars = new ArrayList();
			libJars.add("AdventNetInstallUtil.jar");
			libJars.add("AdventNetFramework.jar");
			libJars.add("AdventNetRssLibrary.jar");
			libJars.add("axis.jar");
			libJars.add("ant.jar");
			libJars.add("CherryUserClient.jar");
			libJars.add("commons-discovery-0.2.jar");
			libJars.add("commons-net-3.3.jar");
			libJars.add("commons-validator-1.3.0.jar");
			libJars.add("gson-1.3.jar");
			libJars.add("HTTPClient.jar");
			libJars.add("jboss-common-jdbc-wrapper.jar");
			libJars.add("jboss-compressed.jar");
			libJars.add("jboss-jca.jar");
			libJars.add("jboss-transaction.jar");
			libJars.add("jcommon.jar");
			libJars.add("jespa-1.0.11.jar");
			libJars.add("jfreechart.jar");
			libJars.add("jtds-1.2.jar");
			libJars.add("metrack.jar");
			libJars.add("mysql_connector.jar");
			libJars.add("mysql_connector.jar");
			libJars.add("postgresql_jdbc4.jar");
			libJars.add("postgresql_jdbc.jar");
			libJars.add("schemaSpy_5.0.0.jar");
			libJars.add("SMSLib.jar");
			libJars.add("SMSServer.jar");
			libJars.add("StrutsTlds.jar");
			libJars.add("taglibs-mailer.jar");
			libJars.add("trayicon.jar");
			libJars.add("WiFiMediation.jar");
			libJars.add("lucene-highlighter-2.2.0.jar");
			libJars.add("lucene-core-2.2.0.jar");
			libJars.add("lucene-queries-2.2.0.jar");
			libJars.add("lucene-demos-2.2.0.jar");

			for (int i = 0; i < libJars.size(); i++) {
				String fName = (String) libJars.get(i);
				File file = new File(p.getProperty("home") + File.separator + "lib" + File.separator + fName);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reInstallService() {
		try {

			// Any OS name that does not start with "Linux" takes the cmd path.
			if (!osName.startsWith("Linux")) {
				Runtime rn = Runtime.getRuntime();
				String[] cmdArr = { "cmd", "/c", ".\\bin\\service -r " };//No I18N
				Process pr = rn.exec(cmdArr);
				out.log(Level.INFO, "ManageEngine Firewall Analyzer Service Removed ::::::::::: ");
				// Waits for the old service to be removed before the new one is installed. The
				// install process at 147 is not waited on.
				pr.waitFor();

				Runtime rn1 = Runtime.getRuntime();
				String cmdArr1[] = { "cmd", "/c", ".\\bin\\OpManagerService -i " };//No I18N
				rn1.exec(cmdArr1);
				out.log(Level.INFO, "ManageEngine OpManager Service Installed ::::::::::: ");
			}
			else {
				String binLoc = "./";
				// These chmod processes are started but not awaited before linkAsService.sh runs.
				// They resolve bin/ and troubleshooting/ against the working directory.
				Runtime.getRuntime().exec("chmod -R 777 bin/",null,new File("./"));
				Runtime.getRuntime().exec("chmod -R 777 troubleshooting/", null, new File("./"));
				List commandList = new ArrayList();
				commandList.add("/bin/sh");
				commandList.add(new File(serverHome + separator + "bin" + separator + "linkAsService.sh").getCanonicalPath());
				this.executeServiceLink(commandList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true once the script exits, whatever its exit code. It returns false only if
	 * starting the process or reading its output throws. Output lines are joined with no separator
	 * in the log.
	 */
	private boolean executeServiceLink(List commandList){

		BufferedReader br = null;
		Process proc = null;
		String str = null;
		boolean permissionSuccess = false;
		StringBuilder strOutput= new StringBuilder();
		try {
			ProcessBuilder procB = new ProcessBuilder(commandList); 
			// Stderr is merged into stdout so that one reader drains both. Draining before waitFor
			// keeps the child from blocking on a full pipe.
			procB.redirectErrorStream(true);
			proc = procB.start();

			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));  
			while ((str = br.readLine()) != null)  
			{  
				strOutput.append(str); 
			}
			proc.waitFor();
			permissionSuccess = true;
			out.log(Level.INFO, "PPM Service linked as ManageEngine OpManager::::::::" + strOutput.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return permissionSuccess;
	}

	/**
	 * Queries run one at a time in list order, each through its own executeSingleQuery call.
	 */
	private void handleDirectDBQueries() {
		ArrayList directQueries = new ArrayList();
		directQueries.add("TRUNCATE TABLE CountryCode");
		// Re-generate SQL
		directQueries.add("insert into SystemConfigurations values('regenerateSQL','true')");
		//Handling indexing of the security log based on the old traffic log setting
		String oldTrafficIndex = getIndexTrafficLogPropertyValue();
		// indexSecurityLog is the inverse of the old indexTrafficLog. If no row exists or the read
		// fails, the value stays "true", so 'false' is inserted. A null CONF_VALUE gives 'true'.
		if("true".equals(oldTrafficIndex)){
			directQueries.add("insert into SystemConfigurations values('indexSecurityLog','false')");
		}
		else{
			directQueries.add("insert into SystemConfigurations values('indexSecurityLog','true')");
		}

		// Old TFTP/SSHD should be set false
		directQueries.add("update SystemConfigurations SET CONF_VALUE='false' where CONF_NAME='tftp'");
		directQueries.add("update SystemConfigurations SET CONF_VALUE='false' where CONF_NAME='sshd'");
		directQueries.add("delete from SyslogCollectors where PORT=514");
		// Renames the sequence row so the existing counter carries over to FASyslogCollectors IDs.
		directQueries.add("update SeqGenState SET SEQNAME='FASyslogCollectors.SYSLOGCOLLECTOR_ID' where SEQNAME='SyslogCollectors.SYSLOGCOLLECTOR_ID'");

		for (int i = 0; i < directQueries.size(); i++) {
			String query = (String) directQueries.get(i);
			executeSingleQuery(query);
		}

	}

	/**
	 * Defaults to "true". If several rows match, the last one read wins.
	 */
	private String getIndexTrafficLogPropertyValue(){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String index_traffic="true";
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry = "select CONF_VALUE from SystemConfigurations where CONF_NAME='indexTrafficLog'";
			rst = stmt.executeQuery(qry);      
			while (rst.next()){
				index_traffic = rst.getString(1);
			}
			out.log(Level.INFO, "indexTrafficLog value in old-build installation >>>>>>>>>" + index_traffic);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(rst != null) rst.close();
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return index_traffic;
	}
	
	private void handleEnterpriseFiles() {
		try {
			// Handling enterprise files
			Properties eProps = getInstallProperties(new File("." + File.separator, "enterprise.txt"));
			// With no properties from enterprise.txt, neither rename runs.
			if (eProps != null) {
				// Only server.type "AS" counts as an admin server; any other value takes the else
				// branch.
				boolean isAdminServer = "AS".equals(eProps.getProperty("server.type"));
				if (isAdminServer) {
					isAdminInstalll = true;
					String app_path = "conf" + separator + "FirewallAnalyzer" + separator + "mysql" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");
					app_path = "conf" + separator + "FirewallAnalyzer" + separator + "mssql" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");
					app_path = "conf" + separator + "FirewallAnalyzer" + separator + "postgres" + separator;
					renameFile("ds", "as", app_path + "DatabaseSchema", ".conf");

				} else {
					String filePath = "conf" + separator + "Persistence" + separator;
					renameFile("as", "ds", filePath + "persistence-configurations", ".xml");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void migrationChangesHandling() {
		try {
			String upgradeQFile = "UpgradeQueries.sql";
            // Only mssql has its own script. mysql and postgres share UpgradeQueries.sql.
            if ("mssql".equals(dbType)) {
            	upgradeQFile = "UpgradeQueries_mssql.sql";
            }
			// The script is looked up on the class path, not the file system.
			URL altertbl = FirewallPostProcess.class.getClassLoader().getResource("server/default/conf/" + upgradeQFile);
			executeSQLFile(altertbl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleRebranding(Properties p){
		String clientImgDir = "webapps"+File.separator+"fw"+File.separator+"images";
		String orgBackupDir = clientImgDir+File.separator+"RebrandBackup";
		String rebrandImgDir = "images"+File.separator+"rebrand";
		String [] rebrandImages = {"adv_logo.png", "firewall_login_logo.png", "cherry_fw_logo.png", "pdf.jpg", "foot.jpg", "tray_status_top.png","alerts-pdf.gif"};
		try{			
			File bkRebImgDir = new File(rebrandImgDir);
			// Rebranding runs only when images/rebrand exists in the working directory.
			if(bkRebImgDir.exists()){
				File bkDir = new File(orgBackupDir);
				if(!bkDir.exists()){
					bkDir.mkdirs();
				}
				else{
					// An existing backup folder is copied to images_old first, so the earlier
					// originals survive being overwritten below.
					copyFolder(bkDir, new File("webapps"+File.separator+"fw"+File.separator+"images_old"));
				}
				for(int i=0; i<rebrandImages.length; i++){
					String imageName = rebrandImages[i];
					String imgFile = clientImgDir+File.separator+imageName;
					String bkFile = orgBackupDir+File.separator+imageName;
					File dstFile = new File(imgFile);
					if(dstFile.exists()){
						// The current image is moved to the backup folder even when no rebrand
						// copy exists. In that case nothing takes its place.
						PureUtils.moveFile(imgFile, bkFile);
					}
					String srcDir = rebrandImgDir+File.separator;
					String dstDir = clientImgDir+File.separator;
					takeFileBackup(srcDir, dstDir, imageName, imageName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies srcDir+srcFile to dstDir+dstFile, overwriting the target. The directories are joined
	 * by plain concatenation, so they must end with a separator. If the source is missing, nothing
	 * happens. Errors on close are ignored.
	 */
	private void takeFileBackup(String srcDir, String dstDir, String srcFile, String dstFile){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File src, dst;
			src = new File(srcDir+srcFile);
			dst = new File(dstDir+dstFile);
			if(src.exists()){
				fis = new FileInputStream(src);
				fos = new FileOutputStream(dst);
				byte[] buf = new byte[1024];
				int i = 0;
				while ((i = fis.read(buf)) != -1) {
					fos.write(buf, 0, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Loads the database table list through the DB adapter.
	 */
	public void prePopulateTableListForMickey() {
		Connection c = null;
		try {
			c = RelationalAPI.getInstance().getConnection();
			RelationalAPI.getInstance().getDBAdapter().getTables(c, null);
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On Linux updates, replaces the pg_ctl start entry in the PostgreSQL start script.
	 */
	private void updateUserConfFiles(String action) {
		try {
			if ("update".equals(action) && osName.startsWith("Linux")) { //No I18N
				// For postgres the entry is in bin/startDB.sh. For any other type it is in
				// bin/dbscript/startDB_postgres.sh.
				String file = "postgres".equals(dbType) ? "bin" + separator + "startDB.sh" : "bin" + separator + "dbscript" + separator + "startDB_postgres.sh";
				// The new entry is the old one without the -k${DB_HOME}/tmp option, padded with
				// blank lines.
				String newEntry = "\n\n"+"su -c \"${DB_HOME}/bin/pg_ctl -D ${DB_HOME}/data/ -l ${DB_HOME}/data/$HOSTNAME.err -o '-p${DB_PORT}'  start &\"  $(ls -ld ${DB_HOME}/data | awk '{print $3}')\n\n"; //No I18N
				String oldEntry = "su -c \"${DB_HOME}/bin/pg_ctl -D ${DB_HOME}/data/ -l ${DB_HOME}/data/$HOSTNAME.err -o '-p${DB_PORT} -k${DB_HOME}/tmp'  start &\"  $(ls -ld ${DB_HOME}/data | awk '{print $3}')"; //No I18N
				updateRevertEntries(action, file, newEntry, oldEntry, "replace");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates or reverts the jreCorrector and exception sorter entries in the wrapper,
	 * environment and database configuration files.
	 * @param action
	 */
	private void updateRevertMickeyLiteFileEntries(String action) {
		String wrapperFile = "server"+separator+"conf"+separator+"wrapper.conf";
		//wrapper file entries
		String wrapperEntry = "\nwrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\jreCorrector.bat\nwrapper.event.jvm_prelaunch.command.block=TRUE\nwrapper.event.jvm_prelaunch.command.block.timeout=20\nwrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE\nwrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE\n\n"; //No I18N
		String wrapperLine = "Java Application";  //No I18N

		//setcommonenv entries
		String setCommFile = "bin"+separator+"setCommonEnv.bat";
		String setCommonEntry = "\n\ncall \"%SERVER_HOME%\\bin\\jreCorrector.bat\"\n\n"; //No I18N
		String setCommLine = "set SERVER_HOME"; //No I18N 

		// On Linux the .sh script is edited, keyed on "export DB_HOME" in place of "set
		// SERVER_HOME".
		if ( osName.startsWith("Linux")) { //No I18N
			setCommFile = "bin"+separator+"setCommonEnv.sh";
			setCommonEntry = "\n\n. $SERVER_HOME/bin/jreCorrector.sh\n\n";
			setCommLine = "export DB_HOME";
		}

		//ExceptionSorter entries
		String dbFile = "conf"+separator+"database_params";
		String mysqlDBfile = dbFile+"_mysql.conf";
		String mssqlDBfile = dbFile+"_mssql.conf";

		// The active database's file is the plain database_params.conf, and the other keeps its
		// suffix. For example, with mysql the MySQL sorter goes to conf/database_params.conf and
		// the MSSQL sorter to conf/database_params_mssql.conf.
		if ("mysql".equals(dbType)) {
			mysqlDBfile = dbFile + ".conf";
		} else if ("mssql".equals(dbType)) {
			mssqlDBfile = dbFile + ".conf";
		} 

		if ("update".equals(action)) { //No I18N
			updateRevertEntries(action,wrapperFile, wrapperEntry, wrapperLine, "add"); 
			updateRevertEntries(action,setCommFile, setCommonEntry, setCommLine, "add");
			String excepSorter = "\n\n"+"exceptionsorterclassname=com.adventnet.db.adapter.";
			updateRevertEntries(action,mysqlDBfile, excepSorter+"mysql.MysqlExceptionSorter\n\n", "transaction_isolation", "add");
			updateRevertEntries(action,mssqlDBfile, excepSorter+"mssql.MssqlExceptionSorter\n\n", "transaction_isolation", "add");
		} else {
			// Any action other than "update" is handled as a revert. It passes an empty entry plus
			// a marker string that appears in the text the update adds.
			updateRevertEntries(action,wrapperFile, "", "wrapper.event.jvm_prelaunch.command", "add"); 
			updateRevertEntries(action,setCommFile, "", "jreCorrector", "add");
			updateRevertEntries(action,mysqlDBfile, "", "exceptionsorterclassname", "add");
			updateRevertEntries(action,mssqlDBfile, "", "exceptionsorterclassname", "add");
		}
	}
}
