package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.installer.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FirewallPostProcess extends DefaultPostProcessor
{
    private static Logger out = Logger.getLogger(FirewallPostProcess.CLASS_NAME);
    String dir = null;
    String preServerType = null;
    String separator = File.separator;
    String osName = System.getProperty("os.name");
    String serverHome = System.getProperty("server.dir");
    
    // Drops the default constraint bound to each given table/column pair (SQL Server)
    private static void dropDFConstraintsOfNewModifyColumns(final String[] tableArray, final String[] columnArray) {
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stat = conn.createStatement();
            for (int size = tableArray.length, j = 0; j < size; ++j) {
                // Tables and columns are paired by index, so columnArray must be at least as long
                // as tableArray. xtype 'D' limits the match to default constraints.
                stat.execute("SELECT name FROM sysobjects so JOIN sysconstraints sc ON so.id = sc.constid WHERE object_name(so.parent_obj) = '" + tableArray[j] + "' AND so.xtype = 'D' AND sc.colid = " + "(SELECT colid FROM syscolumns WHERE id = object_id('" + tableArray[j] + "') AND name = '" + columnArray[j] + "')");
                rs = stat.getResultSet();
                String constName;
                // The loop keeps the name from the last row, so with several matches only the last
                // one is dropped. With no rows, constName stays "".
                for (constName = ""; rs.next(); constName = rs.getString("name")) {}
                if (constName != "") {
                    final String query = "ALTER TABLE " + tableArray[j] + " DROP CONSTRAINT " + constName;
                    stat.execute(query);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing the statement also closes its current result set under JDBC.
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ee) {}
        }
    }
    
    /**
     * Returns null when the file is missing, cannot be read or holds no entries, so callers must
     * check for null.
     */
    private static Properties getInstallProperties(final File enterpriseTxtFile) {
        if (enterpriseTxtFile.exists()) {
            final Properties eProps = new Properties();
            try {
                eProps.load(new FileInputStream(enterpriseTxtFile));
            }
            catch (Exception exp) {
                exp.printStackTrace();
            }
            if (eProps.size() > 0) {
                return eProps;
            }
        }
        return null;
    }
    
    /**
     * Swaps in the "_newExt" variant and keeps the current file as "_oldExt". For example, with
     * filePath "conf/a", oldExt "old", newExt "new" and ".xml", conf/a.xml becomes conf/a_old.xml
     * and conf/a_new.xml becomes conf/a.xml. Nothing happens unless the "_new" file exists.
     */
    private static void renameFile(final String oldExt, final String newExt, final String filePath, final String fileExtension) throws Exception {
        final File fileObj = new File(filePath + fileExtension);
        File renameExists = new File(filePath + "_" + oldExt + fileExtension);
        final File modifiedFile = new File(filePath + "_" + newExt + fileExtension);
        if (modifiedFile.exists()) {
            if (fileObj.exists()) {
                if (renameExists.exists()) {
                    renameExists.delete();
                }
                fileObj.renameTo(new File(filePath + "_" + oldExt + fileExtension));
            }
            // If the rename above failed, the original still sits here and is deleted so the new
            // file can take its name.
            renameExists = new File(filePath + fileExtension);
            if (renameExists.exists()) {
                renameExists.delete();
            }
            modifiedFile.renameTo(new File(filePath + fileExtension));
        }
    }

    /**
     * Acts only on a 64-bit JVM, and only when both DLLs exist. The paths are relative to the
     * working directory.
     */
    private void handle32bit64bitFiles() {
        final String jreType = System.getProperty("sun.arch.data.model");
        if ("64".equals(jreType)) {
            try {
                final String bit64FileDir = "." + File.separator + "64bitfiles" + File.separator + "lib" + File.separator + "native" + File.separator;
                final File bit64File = new File(bit64FileDir + "pull_evtsubscribe.dll");
                if (bit64File.exists()) {
                    final String bit32FileDir = "." + File.separator + "lib" + File.separator + "native" + File.separator;
                    final File bit32File = new File(bit32FileDir + "pull_evtsubscribe.dll");
                    if (bit32File.exists()) {
                        // The 32-bit copy is deleted first so the move into its place does not
                        // collide.
                        bit32File.delete();
                        PureUtils.moveFile(bit64FileDir + "pull_evtsubscribe.dll", bit32FileDir + "pull_evtsubscribe.dll");
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateBuildProps() {
        final File destinationFile = new File("." + File.separator + "troubleshooting" + File.separator, "build.properties");
        BufferedReader propReader = null;
        String line = null;
        final StringBuffer buffer = new StringBuffer();
        boolean add = true;
        boolean isBuildTypeExist = false;
        try {
            propReader = new BufferedReader(new FileReader(destinationFile));
            final String buildType = System.getProperty("sun.arch.data.model");
            while ((line = propReader.readLine()) != null) {
                // The match is by substring, so any line containing "server.type" or "buildtype",
                // comments included, is replaced whole.
                if (line.indexOf("server.type") != -1) {
                    line = "server.type=" + this.preServerType;
                    add = false;
                }
                else if (line.indexOf("buildtype") != -1 && buildType != null) {
                    isBuildTypeExist = true;
                    line = "buildtype=" + buildType + "bit";
                }
                buffer.append(line);
                buffer.append("\n");
            }
            if (add) {
                buffer.append("server.type=" + this.preServerType);
                buffer.append("\n");
            }
            // The appended buildtype line has no trailing newline. The value is, for example,
            // "buildtype=64bit".
            if (!isBuildTypeExist && buildType != null) {
                buffer.append("buildtype=" + buildType + "bit");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (propReader != null) {
                    propReader.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fOut = null;
        try {
            // getBytes uses the platform default charset.
            final byte[] contents = buffer.toString().getBytes();
            fOut = new FileOutputStream(destinationFile);
            fOut.write(contents);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            }
            catch (Exception exp2) {
                fOut = null;
            }
        }
    }
    
    /**
     * Flattens the whole tree into lib/, keyed by file name only. Children named conf are skipped
     * at every depth, but the starting folder itself is walked whatever its name.
     */
    private void moveFiles(final File filesLocation) throws Exception {
        final String backupDir = "lib" + File.separator;
        if (filesLocation.isDirectory()) {
            final File[] file = filesLocation.listFiles();
            for (int i = 0; i < file.length; ++i) {
                if (!file[i].getName().equals("conf")) {
                    this.moveFiles(file[i]);
                }
            }
        }
        else {
            final String source = filesLocation.getPath();
            final String sourceName = filesLocation.getName();
            final String destination = backupDir + sourceName;
            PureUtils.moveFile(source, destination);
        }
    }
    
    private void deleteFile(final String fileName) {
        try {
            final File ff = new File(fileName);
            if (ff.exists()) {
                FirewallPostProcess.out.log(Level.INFO, "Going to DELETE:::::::::::{0}", fileName);
                ff.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void deleteDirectory(final String dirName) {
        try {
            final File dir = new File(dirName);
            if (dir.exists()) {
                CommonUtil.deleteFiles(dirName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The order matters. The license dir is set before validateInvoke, product.dat is restored
     * before licenseMig, and add-ons are registered only after migration succeeds. An exception
     * skips every later step.
     */
    private void handleExistingLicense(final Properties prop) {
        try {
            // The flag is set in this JVM and also persisted in system_properties.conf for later
            // starts.
            System.setProperty("isMultiPdtSupported", "true");
            this.addNewSystemProperty("isMultiPdtSupported", "true");
            // A missing "home" key gives the path "null/lib".
            LUtil.setLicenseDir(prop.getProperty("home") + File.separator + "lib");
            Wield.getInstance().validateInvoke("FIREWALL", prop.getProperty("home") + File.separator, false, "lib", false);
            final Wield wield = Wield.getInstance();
            this.copyNewProductDatFile();
            this.makeNewLicenseCompatible(wield);
            this.applyAddOnDefaultModules(wield);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void copyNewProductDatFile() throws Exception {
        FirewallPostProcess.out.log(Level.INFO, "Going to copy product.dat file");
        // The product.dat saved in the backup's conf_old folder replaces the one in lib. If no
        // backup copy exists, this does nothing.
        final File productDat = new File(com.adventnet.persistence.UpdateManagerUtil.getBackUpDir() + this.separator + "PostInstall" + this.separator + "conf" + this.separator + "OpManager" + this.separator + "conf_old" + this.separator + "product.dat");
        if (productDat.exists()) {
            final File f2 = new File(this.serverHome + this.separator + "lib" + this.separator + "product.dat");
            FirewallPostProcess.out.log(Level.INFO, "copying {0} to {1} ", new String[] { productDat.getAbsolutePath(), f2.getAbsolutePath() });
            Files.copy(productDat.toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    private void makeNewLicenseCompatible(final Wield wield) throws Exception {
        final boolean result = wield.licenseMig("lib");
        FirewallPostProcess.out.log(Level.INFO, "PPM Migration >>>>>>> License  Migration status :::::::::: " + result);
        if (!result) {
            FirewallPostProcess.out.log(Level.INFO, "PPM Migration >>>>>>> Problem during License  Migration:::::::::: " + result);
            // Throwing here makes handleExistingLicense skip add-on registration.
            throw new Exception("Error : License Migration Failed!");
        }
    }
    
    private void applyAddOnDefaultModules(final Wield wield) throws Exception {
        final String addOnLicFileName = this.getFWAAddOnLicenseFileName(wield);
        final File addonFile = new File(this.serverHome + this.separator + "conf" + this.separator + "FirewallAnalyzer" + this.separator + addOnLicFileName);
        FirewallPostProcess.out.log(Level.INFO, "Going to update default license modules with " + addonFile.getAbsolutePath());
        // A missing add-on file is skipped without error, so the default modules stay as they are.
        if (addonFile.exists()) {
            FirewallPostProcess.out.log(Level.INFO, "Registering Add-On modules for FWA......");
            final Validation valid = Validation.getInstance();
            // This switches the license dir from the absolute home/lib used earlier to a relative
            // "lib".
            LUtil.setLicenseDir("lib");
            final boolean result = valid.doValidation(".", "AddOn User", addonFile.toString(), false);
            FirewallPostProcess.out.log(Level.INFO, "License Addon component registration status : " + result);
            if (!result) {
                throw new Exception("Error : " + addOnLicFileName + " Registration Failed!");
            }
        }
    }
    
    private String getFWAAddOnLicenseFileName(final Wield wield) {
        final String licTypeStr = wield.getLicenseTypeString();
        FirewallPostProcess.out.log(Level.INFO, "Current AdventNetLicense.xml LicenseType value..................:" + licTypeStr);
        // Premium is the fallback for any other type, including null, since equalsIgnoreCase(null)
        // is false.
        String fName = "FWA_AddOn_Premium.xml";
        if ("Professional".equalsIgnoreCase(licTypeStr)) {
            fName = "FWA_AddOn_Professional.xml";
        }
        else if ("Professional-NG".equalsIgnoreCase(licTypeStr)) {
            fName = "FWA_AddOn_Professional-NG.xml";
        }
        FirewallPostProcess.out.log(Level.INFO, "AddOn License FileName ..................:" + fName);
        return fName;
    }
    
    private void addNewSystemProperty(final String keyName, final String keyValue) {
        final String newProp = keyName + "=" + keyValue;
        FirewallPostProcess.out.log(Level.INFO, "Going to add new System Property:::::::::::" + newProp);
        InputStream is = null;
        // From here on, "out" in this method is the stream and hides the static logger. The log
        // call above still reaches the logger.
        OutputStream out = null;
        File file = null;
        final Properties props = new Properties();
        try {
            file = new File(this.serverHome + this.separator + "conf" + this.separator + "system_properties.conf");
            is = new FileInputStream(file);
            props.load(is);
            is.close();
            props.setProperty(keyName, keyValue);
            out = new FileOutputStream(file);
            // store rewrites the whole file, which drops its comments and original key order and
            // adds a timestamp comment.
            props.store(out, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void createNewContextFolders() {
        try {
            final String[] newWebContexts = { "IPAMPublish", "SPMHistory", "ScheduledReport" };
            for (final String contextName : newWebContexts) {
                final String conDir = this.serverHome + this.separator + contextName;
                final File contextDir = new File(conDir);
                if (!contextDir.exists()) {
                    FirewallPostProcess.out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", conDir);
                    // mkdir makes one level, so serverHome must already exist.
                    contextDir.mkdir();
                }
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    private void createNmapFolders() {
        try {
            // mkdir creates one level only. If Nmap is missing, Xml and every scan folder fail
            // quietly, since mkdir just returns false.
            final String newXmlDir = this.serverHome + this.separator + "Nmap" + this.separator + "Xml";
            final File xmlDir = new File(newXmlDir);
            if (!xmlDir.exists()) {
                FirewallPostProcess.out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", newXmlDir);
                xmlDir.mkdir();
            }
            // These must come after Xml, which is their parent.
            final String[] nmapDirs = { "V4Scan", "V6Scan", "V6Discovery" };
            for (final String dirName : nmapDirs) {
                final String subDir = this.serverHome + this.separator + "Nmap" + this.separator + "Xml" + this.separator + dirName;
                final File opDir = new File(subDir);
                if (!opDir.exists()) {
                    FirewallPostProcess.out.log(Level.INFO, "Going to CREATE folder:::::::::::{0}", subDir);
                    opDir.mkdir();
                }
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    private void setFilePermission() {
        // Runs only when os.name starts with "Linux".
        if (this.osName.startsWith("Linux")) {
            final String file_1 = this.serverHome + this.separator + "Export" + this.separator + "phantomJs" + this.separator + "phantomJs";
            final String file_2 = this.serverHome + this.separator + "Nmap" + this.separator + "nmap";
            final ArrayList perFiles = new ArrayList();
            perFiles.add(file_1);
            perFiles.add(file_2);
            for (int i = 0; i < perFiles.size(); ++i) {
                final String filePath = (String) perFiles.get(i);
                FirewallPostProcess.out.log(Level.INFO, "File Permission Setting >>>>>>>Going to set permission for :::::" + filePath);
                try {
                    final File file = new File(filePath);
                    // Missing binaries are skipped, not created.
                    if (!file.exists()) {
                        continue;
                    }
                    // The one-argument setters change the owner bits only. The logged value is
                    // whether the call took effect.
                    FirewallPostProcess.out.log(Level.INFO, "File Permission Setting >>>>>>> Is executable :::::" + file.setExecutable(true));
                    FirewallPostProcess.out.log(Level.INFO, "File Permission Setting >>>>>>> Is readable   :::::" + file.setReadable(true));
                    FirewallPostProcess.out.log(Level.INFO, "File Permission Setting >>>>>>> Is writable   :::::" + file.setWritable(true));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void updateFWAMailServerSettings() {
        Long id = null;
        String from_address = null;
        String to_address = null;
        String mailServerName = null;
        String mailAccountName = null;
        String mailAccountPassword = null;
        String auth = null;
        Long mailPort = null;
        String toaddress = null;
        String fromaddress = null;
        String prot = null;
        try {
            final SelectQueryImpl query = new SelectQueryImpl(new Table("FAMailServerSettings"));
            final Column rawColumn = new Column("FAMailServerSettings", "*");
            query.addSelectColumn(rawColumn);
            DataObject dobj = null;
            dobj = DataAccess.get(query);
            final Iterator rows = dobj.getRows("FAMailServerSettings");
            Row row = null;
            // Only the first FAMailServerSettings row is migrated. If the table is empty, nothing
            // is written.
            if (rows.hasNext()) {
                row = (Row) rows.next();
                id = (Long) row.get("MAILSERVERID");
                from_address = (String) row.get("SENDER_MAILID");
                // The old table has one address column, so SENDER_MAILID fills both the to and the
                // from fields of the new rows.
                to_address = (String) row.get("SENDER_MAILID");
                mailServerName = (String) row.get("SMTPSERVER");
                mailPort = (Long) row.get("SMTPSERVERPORT");
                mailAccountName = (String) row.get("USERNAME");
                mailAccountPassword = (String) row.get("PASSWORD");
                auth = (String) row.get("AUTH_ON_EVERY_LOGIN");
                toaddress = (String) row.get("SENDER_MAILID");
                fromaddress = (String) row.get("SENDER_MAILID");
                prot = (String) row.get("ACTIVE_TLS");
                // A null port throws on unboxing, and a value outside int range makes
                // intValueExact throw. Either way the catch below skips the whole migration. For
                // example, 25 gives 25.
                final Integer port = new BigDecimal(mailPort).intValueExact();
                this.mailSettings(id, from_address, to_address, mailServerName, port, mailAccountName, mailAccountPassword, auth, toaddress, fromaddress, prot);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void mailSettings(final Long settId, final String from_address, final String to_address, final String mailServerName, final Integer mailPort, final String mailAccountName, String mailAccountPassword, final String auth, final String emailid, final String fromemailid, final String proto) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            new Coding();
            String securemode = "off";
            String tlsMode = "off";
            String newDBAuth = "off";
            String newProto = "none";
            final String orgPass = mailAccountPassword;
            // The password is converted only when auth is YES, and only the MailServer copy is
            // converted; orgPass keeps the original for MailServerSettings.
            if ("YES".equalsIgnoreCase(auth)) {
                mailAccountPassword = Coding.convertToNewBase(mailAccountPassword);
                newDBAuth = "on";
            }
            // Only "tls", in any case, turns TLS on. Any other or null value leaves tlsMode off
            // and the protocol as none.
            if ("tls".equalsIgnoreCase(proto)) {
                tlsMode = "on";
                newProto = proto;
            }
            // The insert is positional, so the twelve values must follow the MailServer column
            // order exactly. Column 4 keeps the raw auth value from the old row, while
            // MailServerSettings gets on/off.
            final String sql = "insert into MailServer values (?,?,?,?,?,?,?,?,?,?,?,?)";
            FirewallPostProcess.out.log(Level.INFO, "Going to update MailServer table:::::::::::" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setObject(1, settId);
            stmt.setString(2, mailServerName);
            stmt.setString(3, String.valueOf(mailPort));
            stmt.setString(4, auth);
            stmt.setString(5, mailAccountName);
            stmt.setString(6, mailAccountPassword);
            stmt.setString(7, emailid);
            stmt.setString(8, "0");
            stmt.setString(9, fromemailid);
            stmt.setString(10, securemode);
            stmt.setString(11, "10");
            stmt.setString(12, tlsMode);
            stmt.executeUpdate();
            // Runs only after the MailServer insert succeeds, and it passes the unencoded
            // password, the on/off auth flag and the mapped protocol. A failure here is only
            // printed, so the MailServer row stays.
            this.updateNFAMailServerSettings(settId, mailServerName, mailPort, mailAccountName, orgPass, newDBAuth, emailid, fromemailid, newProto);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void updateNFAMailServerSettings(final Long settId, final String mailServerName, final Integer mailPort, final String mailAccountName, final String mailAccountPassword, final String auth, final String emailid, final String fromemailid, final String proto) {
        try {
            FirewallPostProcess.out.log(Level.INFO, "Going to update MailServerSettings table >>>>>>>>>");
            final DataObject dob = DataAccess.constructDataObject();
            final Row row = new Row("MailServerSettings");
            row.set("MAILSERVERID", settId);
            row.set("SMTPSERVER", mailServerName);
            row.set("SMTPSERVERPORT", mailPort);
            row.set("USERNAME", mailAccountName);
            row.set("PASSWORD", mailAccountPassword);
            row.set("AUTH_ON_EVERY_LOGIN", auth);
            row.set("DEFAULT_EMAIL_ADDR", emailid);
            row.set("DEFAULT_FROM_ADDR", fromemailid);
            row.set("ENCRYPTPROT", proto);
            dob.addRow(row);
            DataAccess.add(dob);
            FirewallPostProcess.out.log(Level.INFO, "MailServerSettings table updated successfully>>>>>>>>>");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
