package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.LoggingUtil;
import com.me.tools.zcutil.METrack;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update post-processor that moves user, role, domain and tracking data into the current schema
 * and config layout. Each step opens its own connection and logs its own errors, so one failing
 * step does not stop the others.
 */
public class FirewallPostProcess extends DefaultPostProcessor
{
 	private static Logger out = Logger.getLogger(FirewallPostProcess.CLASS_NAME);
	private static LoggingUtil logger = new LoggingUtil();

	String dbType = "mysql";
	String separator = File.separator;
	String serverHome = System.getProperty("server.dir");
	
    /**
     * Copies each login NAME into AaaUser.FIRST_NAME and turns the old FIRST_NAME value into
     * DESCRIPTION. Anything other than "Administrator" becomes "Operator", so a user whose
     * FIRST_NAME was 'Guest' ends up with DESCRIPTION 'Operator'. The role-migration methods below
     * select users by FIRST_NAME='Administrator', 'Operator' or 'Guest', so they only find those
     * users if they run before this rewrite.
     */
    private void updateAaaUserTable(){
        Connection conn=null;
        java.sql.Statement stmt = null;
        ResultSet rst = null;
        String user_id = null;
        String user_name = null;
        String user_desc = null;
        try{
            HashMap aaaUserMap = new HashMap();
            HashMap aaaLoginMap = new HashMap();
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String qry = "select USER_ID,FIRST_NAME from AaaUser where FIRST_NAME!='trialuserlogin'";
            rst = stmt.executeQuery(qry);
            while(rst.next()) {
            	user_id = rst.getString("USER_ID");
                user_name = rst.getString("FIRST_NAME");
                aaaUserMap.put(user_id, user_name);
            }
            out.log(Level.INFO, "UserId_Description Map of AaaUser table >>>>>>>>>>>>>"+aaaUserMap);
            qry = "select USER_ID,NAME from AaaLogin where NAME!='trialuserlogin'";
            rst = stmt.executeQuery(qry);
            while(rst.next()) {
                user_id = rst.getString("USER_ID");
                user_name = rst.getString("NAME");
                aaaLoginMap.put(user_id, user_name);
            }
            out.log(Level.INFO, "UserId_Name Map of AaaLogin table >>>>>>>>>>>>>"+aaaLoginMap);
            Set keySet = aaaLoginMap.keySet();
            Iterator keySetIterator = keySet.iterator();
            while(keySetIterator.hasNext()){
            	String usr_id = ((String)keySetIterator.next()).trim();
            	String usr_name = ((String)aaaLoginMap.get(usr_id)).trim();
            	// The old FIRST_NAME is read from the map built before any update, so the rewrite
            	// of FIRST_NAME in this loop does not affect the role decision.
            	String usr_desc = ((String)aaaUserMap.get(usr_id)).trim();
            	String upQry_1 = "update AaaUser SET FIRST_NAME=? where USER_ID="+usr_id;
            	String upQry_2 = "update AaaUser SET DESCRIPTION='Administrator' where USER_ID="+usr_id;
            	if(!"Administrator".equals(usr_desc))
            	{
            		upQry_2 = "update AaaUser SET DESCRIPTION='Operator' where USER_ID="+usr_id;
            	}
            	// the login name is bound as a parameter so quotes in it cannot break the query
            	PreparedStatement pstmt = conn.prepareStatement(upQry_1);
            	try{
            		pstmt.setString(1, usr_name);
            		pstmt.execute();
            	}finally{
            		pstmt.close();
            	}
            	// Any exception ends the whole loop, so users after the failing one are left
            	// unchanged. Updates already executed are not undone here.
            	stmt.execute(upQry_2);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
	
    /**
     * Marks every user in LoginToDomainMapping as using domain authentication. It also adds an
     * ADInfo row for every AD domain, with AUTOLOGIN off and SIPENABLED on.
     */
    private void updateADUserDetailsToOPM()
	{
        Connection conn = null;
        Statement stmt=null;
        ResultSet rst = null;
        try{
        	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry ="select LOGINID from LoginToDomainMapping";
			rst = stmt.executeQuery(qry);
			ArrayList loginIdlist = new ArrayList();
			while(rst.next())
			{
				loginIdlist.add(rst.getString(1));
			}
			for(int i=0;i<loginIdlist.size();i++)
			{
				String insertQuery = "insert into AaaUserProperty values("+loginIdlist.get(i)+",'AUTH_METHOD','domain')";
				stmt.executeUpdate(insertQuery);
			}
			if(loginIdlist.size()>0)
			{
				out.log(Level.INFO, "FWA-ADUsers population into AaaUserProperty table completed >>>>>>>>>>>>>>");
			}
			/* updating AD domains to ADInfo table */
			qry ="select AD_ID from ActiveDirectoryInfo";
			rst = stmt.executeQuery(qry);
			ArrayList adIdlist = new ArrayList();
			while(rst.next())
			{
				adIdlist.add(rst.getString(1));
			}
			for(int i=0;i<adIdlist.size();i++)
			{
				qry = "insert into ADInfo(AD_ID,AUTOLOGIN,SIPENABLED) values("+adIdlist.get(i)+",FALSE,TRUE)";
				// The mssql form writes the booleans as 0 and 1 instead of FALSE and TRUE.
				if("mssql".equals(dbType))
				{
					qry = "insert into ADInfo(AD_ID,AUTOLOGIN,SIPENABLED) values("+adIdlist.get(i)+",0,1)";   
				}
				stmt.executeUpdate(qry);
			}
			if(adIdlist.size()>0)
			{
				out.log(Level.INFO, "FWA-AD domains are populated into ADInfo table successfully >>>>>>>>>>>>>>");
			}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Gives USER_ID 1 the AccessAllTables role. If several roles carry that name, the last ROLE_ID
	 * read is used.
	 */
	private void migrateadminUserOnly()
	{
	    Connection conn = null;
	    Statement stmt=null;
	    ResultSet rst = null;
	    try{
	    	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String qry = "select ROLE_ID from AaaRole where NAME='AccessAllTables'";
			rst = stmt.executeQuery(qry);
			String role_id = null;
			while(rst.next()) {
		        	role_id = rst.getString(1);
		    	}
			String qry1 = "insert into AaaAuthorizedRole values(1,"+role_id+")";
			out.log(Level.INFO, "admin USER Migration >>>>>>>>> admin user role query >>>>>"+qry1);
			stmt.executeUpdate(qry1);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	
	private void updateSocialITMappingTable()
	{
	    Connection conn = null;
	    Statement stmt=null;
	    ResultSet rst = null;
	    String qry = null;
	    try{
	    	conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// Here USER_ID 1 and the trial login are excluded. The mssql query below selects every
			// user.
			qry ="select USER_ID from AaaUser where USER_ID!=1 and FIRST_NAME!='trialuserlogin'";
			if("mssql".equals(dbType))
			{
				qry ="select USER_ID from AaaUser";
			}
			rst = stmt.executeQuery(qry);
			ArrayList userIdlist = new ArrayList();
			while(rst.next())
			{
				userIdlist.add(rst.getString(1));
			}
			for(int i=0;i<userIdlist.size();i++)
			{
				qry = "insert into USERTOSOCIALITMAPPINGS values("+userIdlist.get(i)+",TRUE)";
				if("mssql".equals(dbType))
				{
					qry = "insert into USERTOSOCIALITMAPPINGS values("+userIdlist.get(i)+",1)";   
				}
				stmt.executeUpdate(qry);
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Gives every login except admin the server's default time-zone ID. All rows go in one
	 * DataAccess.add call, which is skipped when there are no such users.
	 */
	private void populateNFAuserTimeZoneTable()
	{
	    Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select NAME from AaaLogin where NAME!='admin'";
			rst = stmt.executeQuery(qry);
			ArrayList userNamelist = new ArrayList();
			while(rst.next())
			{
				userNamelist.add(rst.getString(1));
			}
			if(userNamelist.size()>0)
			{
						DataObject doo = DataAccess.constructDataObject();
						String myTZone=TimeZone.getDefault().getID(); 
						for(int i=0;i<userNamelist.size();i++)
						{
							Row tzoneRow=new Row("Users_TZone");
							tzoneRow.set("NAME", userNamelist.get(i));
							tzoneRow.set("ZONE_ID", myTZone);//zone id
							doo.addRow(tzoneRow);
						}
						DataAccess.add(doo);
			}
        }catch(Exception ex){
        ex.printStackTrace();
        }finally{
        	try{
        		if(rst!=null){	 rst.close();}	
        		if(stmt!=null){ stmt.close();}
        		if(conn!=null){	 conn.close();}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }

	}
	
	private void migrateAllAdministratorUsersExceptadmin()
	{
	    Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select ROLE_ID from AaaRole where NAME in('AccessAllTables','FullAccessAdmin')";
			rst = stmt.executeQuery(qry);
			ArrayList list1 = new ArrayList();
			while(rst.next()) {
		        list1.add(rst.getString(1));
		    	}
			qry = "select USER_ID from AaaUser where FIRST_NAME='Administrator' and USER_ID!=1";
			rst = stmt.executeQuery(qry);
			ArrayList list = new ArrayList();
			while(rst.next()) {
		        list.add(rst.getString(1));
		    	}
			// Builds one multi-row insert that pairs every user with every role. Only the final
			// pair has no trailing comma. With users 5 and 7 and roles 2 and 3, it appends
			// "(5,2),(7,2),(5,3),(7,3)".
			String qry1 = "insert into AaaAuthorizedRole values";
			for(int j=0;j<list1.size();j++)
			{	
				for(int i=0;i<list.size();i++)
				{
					if(j==list1.size()-1 && i==list.size()-1)
					{
						qry1 = qry1+"("+list.get(i)+","+list1.get(j)+")";
					}
					else
					{
						qry1 = qry1+"("+list.get(i)+","+list1.get(j)+"),";
					}
				}
			}
			out.log(Level.INFO, "All Administrator users ROLE_ID update queries :::::::: "+qry1);
			// With no users nothing is appended after "values", so the insert is only run when at
			// least one user was found.
			if(list.size()>0)
			{
				stmt.executeUpdate(qry1);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Same cross-product insert as for administrators, using the FullAccessUser role set for every
	 * Operator or Guest user. USER_ID 1 is not excluded here.
	 */
	private void migrateAllOldOperatorGuestUsers()
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String qry = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			qry = "select ROLE_ID from AaaRole where NAME in('AccessAllTables','FullAccessUser')";
			rst = stmt.executeQuery(qry);
			ArrayList list1 = new ArrayList();
			while(rst.next()) {
		        list1.add(rst.getString(1));
		    	}
			qry = "select USER_ID from AaaUser where FIRST_NAME='Operator' or FIRST_NAME='Guest'";
			rst = stmt.executeQuery(qry);
			ArrayList list = new ArrayList();
			while(rst.next()) {
		        list.add(rst.getString(1));
		    	}
			String qry1 = "insert into AaaAuthorizedRole values";
			for(int j=0;j<list1.size();j++)
			{	
				for(int i=0;i<list.size();i++)
				{
					if(j==list1.size()-1 && i==list.size()-1)
					{
						qry1 = qry1+"("+list.get(i)+","+list1.get(j)+")";
					}
					else
					{
						qry1 = qry1+"("+list.get(i)+","+list1.get(j)+"),";
					}
				}
			}
			out.log(Level.INFO, "OPERATOR and GUEST users ROLE_ID update queries :::::::: "+qry1);
			if(list.size()>0)
			{
				stmt.executeUpdate(qry1);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	try{
	    		if(rst!=null){	 rst.close();}	
	    		if(stmt!=null){ stmt.close();}
	    		if(conn!=null){	 conn.close();}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	
	
	/**
	 * Replaces any earlier marker file with the text "<patchversion> applied successfully". Write
	 * errors are logged through the update logger rather than thrown.
	 */
	private void createPPMSuccessFile(Properties p,File ppmFile)
	{
		PrintWriter pWriter=null;
		try
		{
			if(ppmFile.exists())
			{
				ppmFile.delete();
			}
			pWriter= new PrintWriter(new FileWriter(ppmFile), true);
			String patchName = (String)p.get("patchversion");
			pWriter.write(patchName);
			pWriter.write(" applied successfully");
		}catch(Exception e){
			logger.fail("ERROR while writting ppmFile.txt", e);
		}finally{
			if(pWriter != null)
				pWriter.close();
		}
	}
	
	/**
	 * Moves the tracking properties from server/conf up to conf, then calls METrack.migrate on
	 * conf whether or not either file was present.
	 */
	private void migrateMETrack()
	{
		try
		{
			File oldMETrackFile=new File(serverHome+separator+"server"+separator+"conf"+separator+"ZohoCreator.properties");
			File oldCdetfile=new File(serverHome+separator+"server"+separator+"conf"+separator+"cdet.properties");
			if(oldMETrackFile.exists()) {
				String zFile = serverHome+separator+"conf"+separator+"ZohoCreator.properties";
				File zoFile = new File(zFile);
				if(zoFile.exists()) {
					// An existing conf copy is renamed aside first, so the copy from server/conf
					// does not overwrite it. The result of renameTo is not checked.
					// cdet.properties gets no such backup.
					zoFile.renameTo(new File(serverHome+separator+"conf"+separator+"ZohoCreator_12000.properties"));	
				}
				
				out.log(Level.INFO, "METrack >>>>> Going to copy...:ZohoCreator.properties");
				filesCopy(oldMETrackFile,new File(zFile));
			}
			if(oldCdetfile.exists()) {
				out.log(Level.INFO, "METrack >>>>> Going to copy...:cdet.properties");
				filesCopy(oldCdetfile,new File(serverHome+separator+"conf"+separator+"cdet.properties"));
			}
			out.log(Level.INFO, "PPM >>>>> Migrating METrack...");
			METrack.migrate(serverHome+separator+"conf", "AdventNet ManageEngine Firewall Analyzer");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
