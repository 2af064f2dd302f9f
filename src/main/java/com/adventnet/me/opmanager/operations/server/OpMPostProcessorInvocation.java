/*
 * Runs during patch installation. It reads the previously installed build number from the patch's
 * About.properties, applies ConfFileChanges for that build, writes the locale to
 * conf/netflow/Locale.txt and clears several rate and REST API tables. It then hands over to
 * DefaultPostProcessor.installPatch only when PostInvocationUtil.allowDBChanges returns true for
 * that build. The buildNumber field is set by getPreviousBuildNumber and read by the later steps
 * of installPatch.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Logger;

public class OpMPostProcessorInvocation extends DefaultPostProcessor {

    private static final Logger LOG = Logger.getLogger(OpMPostProcessorInvocation.class.getName());
    private static final String PRODUCTION_BACKUP_DIR = PureUtils.rootDir + "production_backup";
    private int buildNumber;


    /*
     *This method is used get the Installed Build number
     * @param context
     * @param patchVersion
     * @return buildNumber
     * */
    public int getPreviousBuildNumber(String context, String patchVersion) {
        // 12000 is the fallback when About.properties cannot be read or has no BUILD_NUMBER key; a
        // non-numeric BUILD_NUMBER makes parseInt throw NumberFormatException to the caller.
        String buildNo = "12000";
        // Resolved against the working directory, e.g.
        // ./Patch/<patchVersion>/BE/html/About.properties when context is BE.
        String fileName = "." + File.separator + "Patch" + File.separator + patchVersion + File.separator + context + File.separator + "html" + File.separator + "About.properties";

        Properties prop = new Properties();
        try (FileInputStream fistream = new FileInputStream(new File(fileName))) {
            prop.load(fistream);
        } catch (Exception ex) {
            buildNo = "12000";
            ex.printStackTrace();
        }
        buildNo = prop.getProperty("BUILD_NUMBER", buildNo);
        buildNumber = Integer.parseInt(buildNo);
        return buildNumber;
    }

    @Override
    public void installPatch(Properties p) throws Exception {
        // Set before any other step, along with subProductName when one is found, so later code
        // that reads these system properties sees them.
        System.setProperty("JAVAHOME", "dummy");
        String subProductName = UpdateManager.getSubProductName("conf");
        if (subProductName != null) {
            System.setProperty("subProductName", subProductName);
        }
        System.out.println("Properties :: " + p);
        String patchVersion = p.getProperty("patchversion");
        String context = p.getProperty("context", "BE");
        buildNumber = this.getPreviousBuildNumber(context, patchVersion);

        // A failure in the conf changes is only printed, so the locale, delete and superclass
        // steps still run.
        try {
            new ConfFileChanges().updateChanges(buildNumber, p);
        } catch (Exception x) {
            x.printStackTrace();
        }

        setLocaleParams();
        RelationalAPI rel = RelationalAPI.getInstance();
        // These deletes run on every install, before and regardless of the allowDBChanges check
        // below; any SQL failure propagates out of installPatch.
        String[] deleteQueries = {"delete from DataCollectionRate", "delete from FaultRate", "delete from RestApiLCPFilters", "delete from RestApiOperation", "delete from RestApiConfig", "DELETE FROM ConfFile where URL='conf/do/RestApi.xml'", "DELETE FROM DataSourceType where NAME='OPMANAGER_API'"};
        for (String qry : deleteQueries) {
            rel.execute(qry);
        }
        if (PostInvocationUtil.getInstance().allowDBChanges(1, buildNumber, new Properties())) {
            super.installPatch(p);
        }
    }


    /*
     * Method used to write the specified locale in conf/netflow/Locale.txt
     * return void
     * */
    private void setLocaleParams() {
        // Defaults to en when LOCALE_LANGUAGE is unset; the file is overwritten with just the
        // language code and no line separator.
        String language = System.getProperty("LOCALE_LANGUAGE", "en");
        FileWriter fw = null;
        try {
            File localeFile = new File(PureUtils.rootDir + File.separator
                    + "conf" + File.separator + "netflow" + File.separator + "Locale.txt");
            fw = new FileWriter(localeFile);
            fw.write(language);
            fw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] raja) {
        OpMPostProcessorInvocation ob = new OpMPostProcessorInvocation();
        ob.install(new Properties());
    }
}
