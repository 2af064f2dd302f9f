package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Post-processor for service pack revert. It restores firewall module config files, server.xml
 * connector settings, the ECTag entry and database columns.
 */
public class FirewallPostProcess extends DefaultPostProcessor {

	private static Logger out = Logger.getLogger(CLASS_NAME);
	private static LoggingUtil logger = new LoggingUtil();	
	
    String error = null;	
    String backupDir = null;	
    /**
     * This is used as the database type until revertPatch replaces it with the active database
     * name.
     */
    String dbType = "mysql";
	String separator = File.separator;
	/**
	 * If server.dir is unset, every path built from this value starts with the text "null".
	 */
	String serverHome = System.getProperty("server.dir");
	
	private void copyPPMSpecificModuleFiles()
	{
		try
		{
			String confFWAdir = serverHome+separator+"conf"+separator+"FirewallAnalyzer";		
		
			File oldConfFile = new File(confFWAdir+separator+"conf-files.xml");
			File ppmConfFile = new File(confFWAdir+separator+"conf-files_ppm.xml");
			// The old file is renamed to *_8500.xml first, which frees its name for the ppm file.
			// When the old file is absent, nothing is renamed, even if the ppm file exists.
			if(oldConfFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldConfFile.getName());
				oldConfFile.renameTo(new File(confFWAdir+separator+"conf-files_8500.xml"));						
				if(ppmConfFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmConfFile.getName());
					ppmConfFile.renameTo(new File(confFWAdir+separator+"conf-files.xml"));
				}
			}
			
			String confNFAdir = serverHome+separator+"conf"+separator+"netflow";
			File oldNfaConfFile = new File(confNFAdir+separator+"conf-files.xml");
			File ppmNfaConfFile = new File(confFWAdir+separator+"conf-files_nfa.xml");
			if(oldNfaConfFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldNfaConfFile.getName());
				oldNfaConfFile.renameTo(new File(confNFAdir+separator+"conf-files_8500.xml"));
				if(ppmNfaConfFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmNfaConfFile.getName());
					ppmNfaConfFile.renameTo(new File(confNFAdir+separator+"conf-files.xml"));
				}
			}
			
			String confAuthdir = serverHome+separator+"conf"+separator+"Authentication";
			File oldAuthFile = new File(confAuthdir+separator+"auth-conf.xml");
			File ppmAuthFile = new File(confFWAdir+separator+"auth-conf_ppm.xml");
			if(oldAuthFile.exists()){
				out.log(Level.INFO, "Going to rename >>>>>>>"+oldAuthFile.getName());
				oldAuthFile.renameTo(new File(confAuthdir+separator+"auth-conf_8500.xml"));
				if(ppmAuthFile.exists()){
					out.log(Level.INFO, "Going to rename >>>>>>>"+ppmAuthFile.getName());
					ppmAuthFile.renameTo(new File(confAuthdir+separator+"auth-conf.xml"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    private void updateServerXMLfile() {
        HashMap serverMap = new HashMap();
        try {
            File oldXmlFile = new File(serverHome+separator+"8500_backup"+separator+"conf"+separator+"server.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // External entities are switched off before the backed-up server.xml is parsed.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(oldXmlFile);

            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("Connector");

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                out.log(Level.INFO, "\nServerXML >>>>> Current Element :::::"+nNode.getNodeName());

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    // Every Connector overwrites the same keys, so the values of the last
                    // Connector element win. getAttribute gives an empty string, not null, for a
                    // missing attribute.
                    serverMap.put("port", eElement.getAttribute("port"));
                    serverMap.put("redirectPort", eElement.getAttribute("redirectPort"));
                    serverMap.put("enableLookups", eElement.getAttribute("enableLookups"));
                    serverMap.put("SSLEnabled", eElement.getAttribute("SSLEnabled"));
                    serverMap.put("address", eElement.getAttribute("address"));
                    serverMap.put("keystoreFile", eElement.getAttribute("keystoreFile"));
                    serverMap.put("keystorePass", eElement.getAttribute("keystorePass"));
                    serverMap.put("secure", eElement.getAttribute("secure"));
                    serverMap.put("sslProtocol", eElement.getAttribute("sslProtocol"));
                    serverMap.put("protocol", eElement.getAttribute("protocol"));
                }
            }   
            updateNewServerXMLFile(serverMap);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }    
    private void updateNewServerXMLFile(HashMap map) {
        try {
            // The keystore password is left out of the log
            HashMap logMap = new HashMap(map);
            logMap.remove("keystorePass");
            out.log(Level.INFO, "Old_Server.xml >>>>> Complete Map details :::::"+logMap);
            boolean httpsMode = false;          
            if(map.get("secure")!=null){
                String secure = (String) map.get("secure");
                // HTTPS handling applies only when secure is exactly "true". Any other value, or a
                // missing value, keeps the http setup.
                if("true".equals(secure)){
                    httpsMode = true;
                }
            }    
            String localAdd = "0.0";
            String clientAddress = localAdd+"."+localAdd;
            if(map.get("address")!=null){
                String add = (String) map.get("address");
                if(!"".equals(add)) {
                    clientAddress = (String) map.get("address");
                }
            }
            if(httpsMode) {
                out.log(Level.INFO, "Old FWA installation WebServer setup >>>>>>>>>> https");
                // The SSL template must be copied over server.xml before it is parsed below, so
                // the later edits apply to the template and not to the plain http file.
                File httpFile = new File(serverHome+separator+"conf"+separator+"server.xml");
                httpFile.renameTo(new File(serverHome+separator+"conf"+separator+"server_http.xml"));

                File httpsBkFile = new File(serverHome+separator+"server_xml_bkp"+separator+"ssl_server.xml");
                File httpsFile = new File(serverHome+separator+"conf"+separator+"server.xml");                
                filesCopy(httpsBkFile,httpsFile);
            } else {
                out.log(Level.INFO, "Old FWA installation WebServer setup >>>>>>>>>> http");
            }
    
            String serverXML = serverHome+separator+"conf"+separator+"server.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(serverXML);
            doc.getFirstChild();
            // Only the first Connector of the new file is edited. Port and enableLookups change
            // only if the attribute is already present, while address is added when missing.
            Node cntr = doc.getElementsByTagName("Connector").item(0);
            Element elmnt = (Element)doc.getElementsByTagName("Connector").item(0);
            NamedNodeMap attr = cntr.getAttributes();
            Node nodeAttr = null;
            nodeAttr = attr.getNamedItem("port");
            if(nodeAttr!=null) {
                nodeAttr.setTextContent((String) map.get("port"));            
            }
            nodeAttr = attr.getNamedItem("address");           
            if(nodeAttr!=null) {
                nodeAttr.setTextContent(clientAddress);
            }else{
                elmnt.setAttribute("address",clientAddress);
            }   
            nodeAttr = attr.getNamedItem("enableLookups");           
            if(nodeAttr!=null) {
                nodeAttr.setTextContent((String) map.get("enableLookups"));                
            }
            if(httpsMode) {
                    nodeAttr = attr.getNamedItem("SSLEnabled");           
                    if(nodeAttr!=null) {
                        nodeAttr.setTextContent((String) map.get("SSLEnabled"));
                    }else{
                        elmnt.setAttribute("SSLEnabled",(String) map.get("SSLEnabled"));
                    }   
                    nodeAttr = attr.getNamedItem("keystoreFile");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("keystoreFile"));
                    }else{
                        elmnt.setAttribute("keystoreFile",(String) map.get("keystoreFile"));
                    }   
                    
                    nodeAttr = attr.getNamedItem("keystorePass");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("keystorePass"));
                    }else{
                        elmnt.setAttribute("keystorePass",(String) map.get("keystorePass"));
                    }   
                    nodeAttr = attr.getNamedItem("secure");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("secure"));
                    }else{
                        elmnt.setAttribute("secure",(String) map.get("secure"));
                    } 
                    
                    nodeAttr = attr.getNamedItem("protocol");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("protocol"));
                    }else{
                        elmnt.setAttribute("protocol",(String) map.get("protocol"));
                    } 
                    
                    nodeAttr = attr.getNamedItem("sslProtocol");           
                    if(nodeAttr!=null) {          
                        nodeAttr.setTextContent((String) map.get("sslProtocol"));
                    }else{
                        elmnt.setAttribute("sslProtocol",(String) map.get("sslProtocol"));
                    } 
            } else {
                    // redirectPort is carried over only in http mode, and only if the new file
                    // already has that attribute.
                    nodeAttr = attr.getNamedItem("redirectPort");           
                    if(nodeAttr!=null) {
                        nodeAttr.setTextContent((String) map.get("redirectPort"));
                    }
            }            
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The document is written back over the same server.xml that was parsed.
            StreamResult result = new StreamResult(new File(serverXML));
            transformer.transform(source, result);
            out.log(Level.INFO, "New server.xml updated successfully >>>>>>>>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void updateECTagValue() throws Exception {
		try { 
			// MLite stays the tag when the old persistence file is missing.
			String ecTag = "MLite";
			String oldFile = serverHome+separator+"8500_backup"+separator+"conf"+separator+"Persistence"+separator+"persistence-configurations.xml";
			if(new File(oldFile).exists()) {
				ecTag = getOldECTagValue(oldFile);
				out.log(Level.INFO, "ECTag value from old-file..............:" +ecTag);
			}
			String fileName = serverHome+separator+"conf"+separator+"customer-config.xml";
			String ecTagLine = "\n<configuration name=\"ECTag\" value=\""+ecTag+"\"/>";			
			out.log(Level.INFO, "Going to update ECTag value in customer-config.xml..............:" +ecTagLine);
			updateCusConFile(fileName,ecTagLine);    
			} catch (Exception e) {
				out.log(Level.INFO,"Exception while updating ECTag value in customer-config.xml");
                e.printStackTrace();
        }
    }
    
	private String getOldECTagValue(String perFile) {
		try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // External entities resolve to an empty local file
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        // Every external entity resolves to an empty localhost.dtd in the working
                        // directory. The file is created if absent, so the DTD is never fetched.
                        new File("localhost.dtd").createNewFile(); 
                        return new InputSource(new FileInputStream("localhost.dtd"));
                    }catch(Exception e) {
                        e.printStackTrace();
						return null;
                    }
                }
            });
            Document doc = docBuilder.parse(new FileInputStream(perFile));
            NodeList configList = doc.getElementsByTagName("configuration"); 
			for(int i=0;i<configList.getLength();i++) {
				Element ele = (Element) configList.item(i);
				// The value of the first configuration element named ECTag is returned. MLite is
				// returned when none matches or parsing fails.
				if("ECTag".equals(ele.getAttribute("name"))) {
					return ele.getAttribute("value");
				}
			}
			return "MLite";
        } catch (Exception e) {
			e.printStackTrace();
        }
		return "MLite";
	}

    private void updateCusConFile(String fileName, String ecTagLine)
	{
		BufferedReader br =null;
		PrintWriter pwrite = null;
		try
		{
			File cusFile = new File(fileName);
			File ppmCusFile = null;
			String line = null;
			out.log(Level.INFO, "old customer-config.xml file::::"+cusFile.getAbsolutePath());

			// When customer-config.xml is missing, nothing is written and only a log line records
			// it.
			if(cusFile.exists())
			{
				ppmCusFile = new File(serverHome+separator+"conf"+separator+"customer_config_ppm.xml");
				// The existing file is moved aside first and read back from the new name, so the
				// rewrite can create a fresh file at the original path.
				cusFile.renameTo(ppmCusFile);
				br =new BufferedReader(new FileReader(ppmCusFile));
				pwrite = new PrintWriter(new FileWriter(new File(fileName)));			
				out.log(Level.INFO, "Going to write new customer-config.xml file::::::::DBType::::::"+dbType);

				while((line = br.readLine()) != null)
				{			
					if("mssql".equals(dbType))
					{
						// indexOf must be greater than 0, so a keyword at the very start of a line
						// is not matched and the line is copied unchanged.
						if(line.indexOf("DBName")>0){
							String db_name = "<configuration name=\"DBName\" value=\"mssql\"/>";
							pwrite.println(db_name);
						} else if(line.indexOf("StartDBServer")>0){
							String start_db = "<configuration name=\"StartDBServer\" value=\"false\"/>";
							pwrite.println(start_db);
						} else if(line.indexOf("DSAdapter")>0){
							String ds_adap = "<configuration name=\"DSAdapter\" value=\"mssql\"/>";
							pwrite.println(ds_adap);
							// In the mssql case the DSAdapter line itself is replaced, and the
							// ECTag line always follows right after it.
							pwrite.println(ecTagLine);
						} else if(line.indexOf("certificate.name")>0){
							// The nchar property is written just before the certificate name line,
							// so it appears once for each line that mentions certificate.name.
							String nchar_val = "<property name=\"treat.char.as.nchar\" value=\"true\"/>";
							pwrite.println(nchar_val);
							String cert_name = "<property name=\"certificate.name\" value=\"ZOHO_CERT\"/>";
							pwrite.println(cert_name);
						} else if(line.indexOf("certificate.subject")>0){
							String cert_sub = "<property name=\"certificate.subject\" value=\"Created by Acme\"/>";
							pwrite.println(cert_sub);
						} else if(line.indexOf("symmetrickey.name")>0){
							String symm_key = "<property name=\"symmetrickey.name\" value=\"ZOHO_SYMM_KEY\"/>";
							pwrite.println(symm_key);	
						}
						else{
							pwrite.println(line);
						}
					}
					else
					{
						if(line.indexOf("DSAdapter")>0){
							pwrite.println(line);	
							pwrite.println(ecTagLine);	
						}
						else
							pwrite.println(line);	
					}
				}
				pwrite.flush();
				out.log(Level.INFO, "Writing of new customer-config.xml file completed::::::::");
			}
			else
				out.log(Level.INFO, "old customer-config.xml file not available ::::::::"+cusFile.getAbsolutePath());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The reader and writer are closed even after a failure. The writer is flushed
				// only on the success path, but close also flushes it.
				if(br !=null)
					br.close();
									
				if(pwrite !=null)
					pwrite.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
	
    @Override
    public int preRevert(Properties p) throws Exception {
        out.log(Level.SEVERE,"Firewall Post Process invoked");
		
        String uiMode = p.getProperty("mode");
        System.out.println("::::mode::::::::"+uiMode);
		// The dialog appears only in UI mode and only when no earlier call has set error. Once
		// error is set, later calls return 9 without asking again.
		if("true".equals(uiMode) && error==null) {
			JDialog rvtParent = (JDialog) p.get("parentDialog");
			if(rvtParent==null){
				rvtParent = UpdateManagerUtil.getParent();
			}		
			Object rvtOptions[] ={"Abort", "Continue"};
			// Option 0 is Abort and is also the default. Closing the dialog returns a negative
			// value, which is treated like Continue.
			int rvtResult = JOptionPane.showOptionDialog(rvtParent.getContentPane(),"Service Pack revert will make this install into pevious version.", "Revert Warning",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE, null, rvtOptions, rvtOptions[0]);
			if(rvtResult ==0)
			{
				error = "Click Abort and contact support for uninstalling.";
			}
		}
		if(error != null){
            return 9;
        }
		return 1;
    }

	@Override
	public void revertPatch(Properties p){
		try{
			logger.init(null);
			registerForShutDown();
			// This yields a relative path such as Patch/<patchversion>/<context>/ with a trailing
			// separator.
			backupDir = "Patch"+File.separator+(String) p.get("patchversion")+File.separator+(String) p.get("context")+ File.separator;
			super.revertPatch(p);
			String revertQFile = "RevertQueries.sql";
			// dbType keeps its default of "mysql" until this call. It is read after
			// super.revertPatch, and updateCusConFile and handleDataTypeChange depend on it.
			dbType=getActiveDBName();
			if("mssql".equals(dbType))
					revertQFile = "RevertQueries_mssql.sql";
			FirewallPostProcess.class.getClassLoader().getResource("server/default/conf/"+revertQFile);
		}
		catch(Exception x){
			out.log(Level.INFO,"Problem during the revertion of patch ",x);
		}
		finally{
			try {
				out.log(Level.SEVERE,"Going to stop the Database ");
			}
			catch(Exception e){
				out.log(Level.SEVERE,"Problem in stopping the Database ",e);
			}
		}
	}
	
	private void handleDataTypeChange()
	{
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stat = conn.createStatement();
			// Rule zones are cleared without a copy, unlike interface zones.
			stat.addBatch("update RuleDetails set SRC_ZONE=NULL,DST_ZONE=NULL");
			if("mysql".equals(dbType))
			{
				// The zone values are copied into InterfaceDetails_Temp before they are nulled.
				// Reordering these batch entries would lose the data. MySQL uses CREATE TABLE ...
				// AS SELECT, while the other databases use SELECT ... INTO.
				stat.addBatch("create table InterfaceDetails_Temp as select INTERFACEID,RID,INTERFACE_NETWORK_ZONE from InterfaceDetails");
			}
			else
			{
				stat.addBatch("select INTERFACEID,RID,INTERFACE_NETWORK_ZONE into InterfaceDetails_Temp from InterfaceDetails");
			}
			stat.addBatch("update InterfaceDetails set INTERFACE_NETWORK_ZONE=null");
			stat.executeBatch();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(stat!= null)
					stat.close();
				if(rs!= null)
					rs.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception ee){}
		}
	}
}
