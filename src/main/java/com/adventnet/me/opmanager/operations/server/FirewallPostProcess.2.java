package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.LoggingUtil;
import com.manageengine.opmanager.server.util.DeviceSynchHandler;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FirewallPostProcess extends DefaultPostProcessor
{
	private static Logger out = Logger.getLogger(FirewallPostProcess.CLASS_NAME);
    private static LoggingUtil logger = new LoggingUtil();
    int preBuildNo = 8300;
    String dbType = "mysql";
    String separator = File.separator;
    String osName = System.getProperty("os.name");
    String serverHome = System.getProperty("server.dir");
    LinkedList<String> rbbList = new LinkedList<>();
    LinkedList<String> rbbgList = new LinkedList<>();
	
	/**
	 * Gives every Cisco device an enableCommand credential of "enable", and every "SRX Log Format"
	 * device "cli" plus an enablePrompt of ">". Every device info profile then gets enableCommand
	 * "enable". The device changes are saved before the profile query runs, so a failure in the
	 * profile part leaves them in place.
	 */
	private void updateDeviceCredentialCmd()
	{
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("DeviceDetails"));
			Join fri2Resources = new Join("DeviceDetails","Resources",new String[]{"RID"},new String[]{"RESOURCEID"},2);
			Join fri2DeviceCredentials = new Join("DeviceDetails","DeviceCredentials",new String[]{"DDID"},new String[]{"DDID"},2);
			sql.addJoin(fri2Resources);
			sql.addJoin(fri2DeviceCredentials);
			sql.addSelectColumn(new Column("DeviceDetails","*"));
			sql.addSelectColumn(new Column("Resources","*"));
			sql.addSelectColumn(new Column("DeviceCredentials","*"));
			DataObject dataObject = DataAccess.get(sql);
			if(!dataObject.isEmpty()){
				Criteria crt = new Criteria(new Column("Resources", "VENDOR_TYPE"),"Cisco",0 );
				Iterator itr = dataObject.getRows("DeviceDetails",crt);
				while(itr.hasNext()){
					// The vendor filter is on a Resources column, but the rows come from
					// DeviceDetails, so DDID belongs to the joined device.
					Long ddid = (Long)((Row)itr.next()).get("DDID");
					Row r = new Row("DeviceCredentials");
					r.set("DDID", ddid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "enable");
					Row r1 = dataObject.getRow("DeviceCredentials",new Criteria(new Column("DeviceCredentials","CREDENTIAL_NAME"),"enableUserName",0));
					// An enableUserName is cleared only when it is exactly "enable"; any other
					// value is kept.
					if((r1!=null)&&("enable".equals(r1.get("CREDENTIAL_VALUE")))){
						r1.set("CREDENTIAL_VALUE", null);
						dataObject.updateRow(r1);
					}
					dataObject.addRow(r);
				}
				crt = new Criteria(new Column("Resources", "VENDOR_TYPE"),"SRX Log Format",0 );
				itr = dataObject.getRows("DeviceDetails",crt);
				while(itr.hasNext()){
					Long ddid = (Long)((Row)itr.next()).get("DDID");
					Row r = new Row("DeviceCredentials");
					r.set("DDID", ddid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "cli");
					dataObject.addRow(r);
					Row r1 = new Row("DeviceCredentials");
					r1.set("DDID", ddid);
					r1.set("CREDENTIAL_NAME", "enablePrompt");
					r1.set("CREDENTIAL_VALUE", ">");
					dataObject.updateRow(r1);
				}
				// One update call saves every added and changed row from both vendor loops.
				DataAccess.update(dataObject);
			}

			sql = new SelectQueryImpl(new Table("DeviceInfoProfiles"));
			Join dpidJoin = new Join("DeviceInfoProfiles","DIPCredentials",new String[]{"DIPID"},new String[]{"DIPID"},2);
			sql.addJoin(dpidJoin);
			sql.addSelectColumn(new Column("DeviceInfoProfiles","*"));
			sql.addSelectColumn(new Column("DIPCredentials","*"));
			dataObject = DataAccess.get(sql);
			if(!dataObject.isEmpty())
			{
				// This runs for every profile in the result, whatever its vendor.
				Iterator itr = dataObject.get("DeviceInfoProfiles", "DIPID");
				while(itr.hasNext()){
					Long dipid = (Long)itr.next();
					Row r = new Row("DIPCredentials");
					r.set("DIPID", dipid);
					r.set("CREDENTIAL_NAME", "enableCommand");
					r.set("CREDENTIAL_VALUE", "enable");
					dataObject.addRow(r);
					Criteria crt1 = new Criteria(new Column("DIPCredentials","CREDENTIAL_NAME"),"enableUserName",0);
					// Limiting the match to this DIPID keeps one profile from clearing another
					// profile's enableUserName.
					crt1 = crt1.and(new Criteria(new Column("DIPCredentials","DIPID"),dipid,0));
					Row r1 = dataObject.getRow("DIPCredentials",crt1);
					if((r1!=null)&&("enable".equals(r1.get("CREDENTIAL_VALUE")))){
						r1.set("CREDENTIAL_VALUE", "");
						dataObject.updateRow(r1);
					}
				}
				DataAccess.update(dataObject);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 *  Refreshes the UVH patterns of the report building blocks and report building block groups
	 *  from reportconfigurations.xml.
	 **/
   private void updateUVHValues(Properties properties){
	  try
	  {
		  String file=serverHome+ File.separator+"conf"+ File.separator+"FirewallAnalyzer"+ File.separator+"reportconfigurations.xml";
		  DataObject xmlObj = Xml2DoConverter.transform(file);
		  DataObject doo= DataAccess.constructDataObject();

		  //ReportBuildingBlock View
		  Table table1 = new Table("UVHValues");
		  Table table2 = new Table("ReportBuildingBlock");
		  SelectQuery dbQuery = new SelectQueryImpl(new Table("UVHValues"));
		  dbQuery.addSelectColumn(new Column("UVHValues","*"));
		  dbQuery.addSelectColumn(new Column("ReportBuildingBlock","*"));
		  Join join1 = new Join(table1,table2,new String[]{"GENVALUES"},new String[]{"ORDERID"},2);
		  dbQuery.addJoin(join1);
		  Criteria criteria = new Criteria(new Column("UVHValues","TABLE_NAME"),"ReportBuildingBlock",0);
		  dbQuery.setCriteria(criteria);
		  DataObject dataObject = DataAccess.get(dbQuery);
		  for(String entry : rbbList){
			  Row r = xmlObj.getRow("ReportBuildingBlock",new Criteria(new Column("ReportBuildingBlock","RBBNAME"),entry,0));
			  Row uvhRow = xmlObj.getRow("UVHValues",new Criteria(new Column("UVHValues","GENVALUES"),r.get("ORDERID"),0));
			  Row dbRow = dataObject.getRow("UVHValues",new Criteria(new Column("ReportBuildingBlock","RBBNAME"),entry,0),join1);

			  if(! dbRow.get("PATTERN").equals(uvhRow.get("PATTERN"))){
				  // The clone keeps every other column, so the old row is deleted by the update
				  // below before the changed copy is added. Adding first would put two rows with
				  // the same values in place.
				  Row r1 =(Row)dbRow.clone();
				  r1.set("PATTERN", uvhRow.get("PATTERN"));
				 dataObject.deleteRow(dbRow);
				  doo.addRow(r1);
			  }
		  }
		  DataAccess.update(dataObject);
		  DataAccess.add(doo);
		  // The list is used only once. A second call on the same instance throws at the loop, and
		  // the exception is printed and swallowed.
		  rbbList=null;

		  //ReportBuildingBlockGroup View
		  DataObject dObj= DataAccess.constructDataObject();
		  Table table_1 = new Table("UVHValues");
		  Table table_2 = new Table("ReportBuildingBlockGroup");
		  SelectQuery db_Query = new SelectQueryImpl(new Table("UVHValues"));
		  db_Query.addSelectColumn(new Column("UVHValues","*"));
		  db_Query.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
		  Join join_1 = new Join(table_1,table_2,new String[]{"GENVALUES"},new String[]{"RBBGID"},2);
		  db_Query.addJoin(join_1);
		  Criteria crit_1 = new Criteria(new Column("UVHValues","TABLE_NAME"),"ReportBuildingBlockGroup",0);
		  db_Query.setCriteria(crit_1);
		  DataObject data_Object = DataAccess.get(db_Query);
		  for(String entry : rbbgList){
			  Row row = xmlObj.getRow("ReportBuildingBlockGroup",new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"),entry,0));
			  Row uvh_Row = xmlObj.getRow("UVHValues",new Criteria(new Column("UVHValues","GENVALUES"),row.get("RBBGID"),0));
			  Row db_Row = data_Object.getRow("UVHValues",new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"),entry,0),join_1);

			  if(! db_Row.get("PATTERN").equals(uvh_Row.get("PATTERN"))){
				  Row r_1 =(Row)db_Row.clone();
				  r_1.set("PATTERN", uvh_Row.get("PATTERN"));
				  data_Object.deleteRow(db_Row);
				  dObj.addRow(r_1);
			  }
		  }
		  DataAccess.update(data_Object);
		  DataAccess.add(dObj);
		  rbbgList=null;
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
   }

    /**
     * Each UVHValues row from the XML points, through GENVALUES, at a row in another table. The
     * matching database row is found, and GENVALUES is replaced with that row's value. A row that
     * fails is logged and skipped, and only rows that resolved are added.
     */
    private void getExistingUVHValues(URL url , Map pattern ){
	    try {
		   DataObject ob=DataAccess.constructDataObject();
		   DataObject xmlObj = Xml2DoConverter.transform(url,true,pattern);
		   Iterator uvhItr = xmlObj.getRows("UVHValues");
		   while(uvhItr.hasNext()){
			   Row uvhRow = (Row)uvhItr.next();
			   String table_name= (String)uvhRow.get("TABLE_NAME");
			   // Upper-cased so the column name matches the table column name used in the lookups.
			   String column_name= ((String)uvhRow.get("COLUMN_NAME")).toUpperCase();
			   try {
				   Criteria crt = null;
				   Criteria crt1 = new Criteria(new Column(table_name,column_name), uvhRow.get("GENVALUES"), 0);
				   Row tableRow = xmlObj.getRow(table_name, crt1);
				   if("RBBColumnOptions".equals(table_name)){
					   Criteria crt2 = new Criteria(new Column("ReportBuildingBlockColumn","RBBCID"), tableRow.get("RBBCID"), 0);
					   Row dummy = xmlObj.getRow("ReportBuildingBlockColumn", crt2);
					   // The RBBCID from the XML is swapped for the database value so that the
					   // later lookup by example row can match.
					   Object rbbcid = DataAccess.get("ReportBuildingBlockColumn", dummy).getFirstValue("ReportBuildingBlockColumn", "RBBCID");
					   tableRow.set("RBBCID", rbbcid);
				   }
				   // On mssql, parameter rows are matched by RBBNAME and a PARAMSQL criterion
				   // instead of by the whole row.
				   if((("mssql".equals(dbType))&&("ReportBuildingBlockParams".equals(table_name)))){
					   Criteria crt2 = new Criteria(new Column("ReportBuildingBlockParams","RBBNAME"), tableRow.get("RBBNAME"), 0);
					   Criteria crt3 = new Criteria(new Column("ReportBuildingBlockParams","PARAMSQL"), tableRow.get("PARAMSQL"), 2);
					   crt = crt2.and(crt3);
				   }
				   if("ReportBuildingBlock".equals(table_name)){
					   crt =new Criteria(new Column(table_name, "RBBNAME"),tableRow.get("RBBNAME"),0);
				   }
				   // Without a criterion, the XML row itself is the lookup pattern.
				   DataObject d = (crt == null)?DataAccess.get(table_name, tableRow):DataAccess.get(table_name,crt);
				   if(d.isEmpty()){
					   Row modifiedRow = new Row(table_name);
					   // Fallback: match only on the value at column index 2.
					   modifiedRow.set(2, tableRow.get(2));
					   d=DataAccess.get(table_name,modifiedRow);
				   }
				   if(!d.isEmpty()){
					   // If several rows match, the first one's value is used.
					   uvhRow.set("GENVALUES", d.getFirstValue(table_name, column_name));
					   ob.addRow(uvhRow);
				   }
			   } catch(Exception e){
				logger.log("Exception while getting Rows from Table :: "+table_name);
			   }
		   }
		   if(!ob.isEmpty()){
			   DataAccess.add(ob);
		   }
	  } catch(Exception ee){
		ee.printStackTrace();
	  }
   }
   
   /**
    * Appends the installed DeviceCommand.xml entries of type "WatchGuard Firewall" to the patch
    * copy under Patch/<patchversion>/<context>. It then writes the result over the installed file.
    * All paths are relative to the working directory.
    */
   private void updateDeviceCommandXml(Properties properties){

	   // parsing both DeviceCommandxml
	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	   DocumentBuilder            db = null;
	   Document                    doc = null;
	   Document                    doc2 = null;
	   try {
		   // Do not resolve external entities or DTDs
		   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   dbf.setExpandEntityReferences(false);
		   db = dbf.newDocumentBuilder();
		   doc = db.parse(new File("."+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));

		   doc2 = db.parse(new File("."+File.separator+"Patch"+ File.separator+properties.getProperty("patchversion")+ File.separator+properties.getProperty("context")+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));
		   doc2.setXmlStandalone(true);

		   NodeList ndListFirstFile = doc.getElementsByTagName("Device");
		   NodeList ndListSecondFile = doc2.getElementsByTagName("Device");

		   TransformerFactory tFactory = TransformerFactory.newInstance();
		   Transformer transformer = tFactory.newTransformer();

		   transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "8");

		 // The bound is the number of Device entries in the installed file.
		 for(int i=0;i<ndListFirstFile.getLength();i++) {
			 Node node1 = ndListFirstFile.item(i);
			 Node node2 = ndListSecondFile.item(i);

			 Element ele1 = (Element)node1;
			 Element ele2 = (Element)node2;

			 String type = ele1.getAttribute("type");
			 // Carry the existing WatchGuard device entry over into the patched file
			 if("WatchGuard Firewall".equals(type)){
					Element e = doc2.getDocumentElement();
					// importNode is needed because the node belongs to the other document; the
					// true flag copies its whole subtree.
					e.appendChild(doc2.importNode(node1, true));
					doc2.replaceChild(e, e);
			 }
		 }
		DOMSource source= new DOMSource(doc2);
		StreamResult result = new StreamResult(new File("."+File.separator+"server"+File.separator+"conf"+File.separator+"DeviceCommand.xml"));
		// The installed file is replaced by the patch copy even when no WatchGuard entry was
		// found.
		transformer.transform(source, result);
	   } catch(Exception e) {
		e.printStackTrace();
	   }
   }

   /**
    * Within the first element of each given name, direct child elements whose cmd is "set page 25"
    * get "set output more". A name with no element gives a null node and throws.
    */
   private void updateCmd(Node node2,String[] arr){
	   for(String eleName : arr){
		   Node n = ((Element)node2).getElementsByTagName(eleName).item(0);
		   for(int j=0;j<n.getChildNodes().getLength();j++){
			   Node nn = n.getChildNodes().item(j);
			   if (nn.getNodeType() == Node.ELEMENT_NODE) {
					Element ee = (Element)nn;
					if("set page 25".equals(ee.getAttribute("cmd"))){
						ee.setAttribute("cmd","set output more");
					}
			   }
		   }
	   }
   }

   private void updatePostgresExt(){
	   try{
		 // Runs only for postgres with a bundled pgsql directory. Both the Linux and other
		 // variants are copied to the same target name.
		 if(("postgres".equals(dbType)) && (new File("."+ separator+"pgsql").exists())){
		   if(!osName.startsWith("Linux")){
			   copyFile(new File("."+ separator+"conf"+ separator+"postgres_ext.conf"), new File("."+ separator+"pgsql"+ separator+"data"+ separator+"postgres_ext.conf"));
		   } else {
			   copyFile(new File("."+ separator+"conf"+ separator+"postgres_ext_linux.conf"), new File("."+ separator+"pgsql"+ separator+"data"+ separator+"postgres_ext.conf"));
		   }
		 }
	   } catch(Exception e){
		 e.printStackTrace();
	   }
	}
	
    /**
     * Used to add the buildNo. of the migrated PPM version
     * in system_properties table.
     */
    public void updateFWAModuleBuildNoInDatabase() throws SQLException
    {
        Connection conn = null;
        Statement stmt = null;
        try
        {
        	out.log(Level.INFO,"PPM Migration >>>> FirewallPostProcess.....Updating PPM information in system_Properties table");
        	String query1 = "insert into System_Properties values(1001, 'Application', 'MODULE_MIGRATEDTO_OPM12', 'FWA')";
        	// preBuildNo is stored as a quoted string, for example '8300'.
        	String query2 = "insert into System_Properties values(1002, 'Application', 'BUILD_MIGRATEDTO_OPM12', '"+preBuildNo+"')";
        
        	conn = RelationalAPI.getInstance().getConnection();
        	stmt = conn.createStatement();
        	stmt.executeUpdate(query1); 
        	stmt.executeUpdate(query2);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if (stmt != null)
        			stmt.close();
        		if (conn != null)
        			conn.close();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }  
    
    private void syncExistingDevicesToOPM()
	{
    	Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry ="select RESOURCEID,IPADDRESS,DISPLAYNAME from Resources order by RESOURCEID ASC";
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rst = stmt.executeQuery(qry);
			String dev_id = null;
			String dev_ip = null;
			String dis_name = null;
			List ipList = new ArrayList();  //Used to make sure each ip address is queued only once
			while(rst.next())
			{   
				dev_id = rst.getString("RESOURCEID");
				dev_ip = rst.getString("IPADDRESS");
				dis_name = rst.getString("DISPLAYNAME");
				// Rows are read in ascending RESOURCEID order, so where several devices share an
				// IP, only the lowest RESOURCEID is queued. A null IP is also queued only once.
				if(!ipList.contains(dev_ip)){
					ipList.add(dev_ip);
					out.log(Level.INFO,"FWA_OPM device Sync. call for Device-name..........:>>>>>>>>>>>>>"+dev_ip);
					DeviceSynchHandler.getInstance().addDeviceInQueue(dev_ip, "FWA", new Long(dev_id), dis_name);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rst!=null)
					rst.close();
				if(stmt != null)
					stmt.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}	


	/**
	 * Migrates the users of the previous version.
	 */
	private void migrateExistingFWAUsers()
	{
		//Migrating user-"admin"
		migrateadminUserOnly();
		//Migrating all Administrator users except user "admin"
		migrateAllAdministratorUsersExceptadmin();
		//Migrating all previous version Operator(Guest) users
		migrateAllOldOperatorGuestUsers();
		updateSocialITMappingTable();
		populateNFAuserTimeZoneTable();
        updateAaaUserTable();	
        updateADUserDetailsToOPM();
	}

}
