/*
 * Hooks the persistence framework's alter, create and drop table callbacks so that firewall tables
 * move to FA-prefixed names and keep their rows. The first alter-table callback does one-time
 * work: it renames the Filters and Protocols primary keys, reads the database type from a
 * properties file, renames char column constraints on postgres, and rewrites generator names in
 * ColumnDetails. A create-table callback for an FA name renames the old table, renames its keys
 * and foreign keys, and then recreates the old name from a definition parsed out of one of four
 * module data-dictionary files. All of this state lives in static fields, and
 * preInvokeForCreateTable reads db_type, which keeps its default until the first alter-table
 * callback has run.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FirewallDDChangeListener extends DefaultDDChangeListener {

	private static final Logger LOGGER = Logger.getLogger(FirewallDDChangeListener.class.getName());
	
	/**
	 * Maps each old table name to its FA name. Insertion order is kept, so the no-argument
	 * handleTableRename walks the pairs in the order listed, and getTableNameUsingNewTableName
	 * returns the first key whose value matches.
	 */
	private static Map<String, String> renameTabList = new LinkedHashMap();
	/**
	 * Tables whose alter-table callbacks return false, together with both the old and the new
	 * names in renameTabList.
	 */
	private static List<String> fkTabList = new ArrayList();
	/**
	 * Netflow tables: their alter queries are marked non-executable, and their creation is
	 * switched off for the netflow module.
	 */
	private static List<String> nfaSchemaTables = new ArrayList();
	/**
	 * Gate for the one-time work in preInvokeForAlterTable. It is cleared before that work starts,
	 * so the work is attempted at most once per JVM.
	 */
	private static boolean handleDDupdates = true;
	/**
	 * Holds "postgres" until getActiveDBName runs. If the properties file has no DBType key it
	 * becomes null, and then neither the postgres branch nor the mssql branch matches.
	 */
	private static String db_type = "postgres";
	/**
	 * Set the first time SmsSettings or fasmssettings reaches preInvokeForCreateTable. It only
	 * governs whether the two log lines are written.
	 */
	private static boolean smsTableRenamed = false;

	/**
	 * Each entry is a constraint name whose text before the first underscore is its table. For
	 * example, "MetaTable_STATUS_C" belongs to MetaTable and is renamed to "FAMetaTable_STATUS_C".
	 */
	private static String[] colSizeConstraints = null;

	/**
	 * These four sets decide which module's data dictionary supplies a table's definition.
	 * createTable checks them in order (OpManager, ncm, netflow, topology) and uses the first set
	 * that contains the name.
	 */
	private static HashSet opmDDTables;
  private static HashSet ncmDDTables;
  private static HashSet nfaDDTables;
  private static HashSet topoDDTables;
  /**
   * Four dictionary paths. Their index order must match the order of the sets passed in
   * prepareTableDefinition().
   */
  private static String[] ddxml = null;
  /**
   * Table name to definition, filled from the dictionaries by prepareTableDefinition and read by
   * createTable.
   */
  private static HashMap<String, TableDefinition> tableDefMap;
	/**
	 * Set after the first full pass over the dictionaries, so later create callbacks reuse
	 * tableDefMap without parsing again.
	 */
	private static boolean isPrepared;

	static {
		renameTabList.put("MetaTable", "FAMetaTable");
		renameTabList.put("DiscoveredDomains", "FADiscoveredDomains");
		renameTabList.put("DiscoveredHosts", "FADiscoveredHosts");
		renameTabList.put("RadiusServerSettings", "FARadiusServerSettings");
		renameTabList.put("MailServerSettings", "FAMailServerSettings");
		renameTabList.put("Network", "FANetwork");
		renameTabList.put("SyslogCollectors", "FASyslogCollectors");
		renameTabList.put("ReportSettings", "FAReportSettings");
		fkTabList.add("Resources");
		fkTabList.add("Filters");
		fkTabList.add("Protocols");
		fkTabList.add("ADGroups");
		fkTabList.add("ADOrganizationalUnits");
		fkTabList.add("LoginToDomainMapping");
		fkTabList.add("AFToSmsSettings");
		fkTabList.add("NFToSmsSettings");
		fkTabList.add("SyslogCollectorToFWMap");
		fkTabList.add("ProtocolIdentifiers");
		fkTabList.add("Bw_Pro_Hr_Trend");
		fkTabList.add("Bw_Pro_DOW_Trend");
		fkTabList.add("Bw_Pro_Mo_Trend");
		
		nfaSchemaTables.add("IDGen");
		nfaSchemaTables.add("IPGroups");
		nfaSchemaTables.add("ApplicationNames");

		// Only postgres uses these: hanldeCharColumnConstraints turns each entry into a RENAME
		// CONSTRAINT statement on the table named by its prefix.
		colSizeConstraints = new String[] {
			"MetaTable_BUILD_NUMBER_C", "MetaTable_LOOKUP_TABLENAME_C", "MetaTable_STATUS_C", "MetaTable_TABLE_NAME_C", //MetaTable
			"DiscoveredDomains_NAME_C", "DiscoveredDomains_PATH_C", //DiscoveredDomains
			"DiscoveredHosts_HOST_IPADDRESS_C", "DiscoveredHosts_NAME_C", //DiscoveredHosts
			"RadiusServerSettings_RADIUS_IP_C", "RadiusServerSettings_AUTH_TYPE_C", //RadiusServerSettings
			"MailServerSettings_ACTIVE_TLS_C", "MailServerSettings_AUTH_ON_EVERY_LOGIN_C", "MailServerSettings_PASSWORD_C", "MailServerSettings_SENDER_MAILID_C", "MailServerSettings_SMTPSERVER_C", "MailServerSettings_TYPE_C", "MailServerSettings_USERNAME_C", //MailServerSettings	
			"SmsSettings_TO_NUMBER_C", //SmsSettings	
			"Network_NETMASK_C", "Network_NETWORK_NAME_C", //Network	
			"IPAddress_NODE_NAME_C", //IPAddress	
			"SyslogCollectors_SYSLOGSERVERNAME_C", "SyslogCollectors_STATUS_C", //SyslogCollectors	
		};
		
	  opmDDTables = new HashSet();
    ncmDDTables = new HashSet();
    nfaDDTables = new HashSet();
    topoDDTables = new HashSet();
    ddxml = null;
    tableDefMap = new HashMap();
    isPrepared = false;
    
    // Tables whose definitions are loaded from each module's data dictionary and recreated
    opmDDTables.add("MetaTable");
    opmDDTables.add("SMSSettings");
    opmDDTables.add("ReportSettings");
    ncmDDTables.add("DiscoveredDomains");
    ncmDDTables.add("DiscoveredHosts");
    ncmDDTables.add("SyslogCollectors");
    nfaDDTables.add("RadiusServerSettings");
    nfaDDTables.add("MailServerSettings");
    topoDDTables.add("Network");
    
    // Adding paths for the DataDictionory
		String serverHome = System.getProperty("server.dir");
		String opmDD = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "data-dictionary.xml";
    String ncmDD = serverHome + File.separator + "conf" + File.separator + "ncm" + File.separator + "data-dictionary.xml";
    String nfaDD = serverHome + File.separator + "conf" + File.separator + "netflow" + File.separator + "data-dictionary.xml";
    String topoDD = serverHome + File.separator + "conf" + File.separator + "topology" + File.separator + "data-dictionary.xml";
    // Order is OpManager, ncm, netflow, topology, matching ddxml[0] to ddxml[3] in
    // prepareTableDefinition().
    ddxml = new String[]{opmDD, ncmDD, nfaDD, topoDD};
		
	}

	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery alterTabQry) throws Exception {
		String tabName = alterTabQry.getTableName();
		// The one-time work runs on the first alter-table callback only. The flag is cleared
		// first, so nothing here is retried even when a step throws.
		if (handleDDupdates) {
			handleDDupdates = false;
			// The primary keys are renamed before db_type is read. An exception from
			// getActiveDBName therefore leaves the key changes in place, skips the two steps after
			// it, and propagates to the caller.
			pkNameChangeSpecialHandling();
			db_type = getActiveDBName();
			if ("postgres".equals(db_type)) {
				// Only postgres gets the constraint renames. On other types, and when DBType is
				// null, the step is skipped.
				hanldeCharColumnConstraints();
			}
			updateColumnDetailsGeneratorName();
		}
		if (nfaSchemaTables.contains(tabName)) {
			// The query is made non-executable, but control still falls through to the superclass,
			// whose result is returned.
			alterTabQry.setIsExecutable(false);
		}
		else if (renameTabList.containsKey(tabName) || renameTabList.containsValue(tabName) || fkTabList.contains(tabName)) {
			LOGGER.log(Level.INFO, "Alter table :::::" + tabName + "::::skipping....preInvokeForAlterTable...: " + (renameTabList.containsKey(tabName)));
			return false;
		}
		return super.preInvokeForAlterTable(alterTabQry);
	}

	@Override
	public boolean preInvokeForCreateTable(TableDefinition tabDef) throws Exception {
		String newTableName = tabDef.getTableName();
		String oldTableName = null;
		// Parses the dictionaries before any branch below can reach createTable, which reads
		// tableDefMap.
		prepareTableDefinition();
		
		String moduleName = tabDef.getModuleName();
		// Feed tables that are skipped only when the database is mssql. The list is rebuilt on
		// every call.
		ArrayList opmSchemaTables = new ArrayList();
		opmSchemaTables.add("FEED_LOGIN_PARAMS");
		opmSchemaTables.add("FEED_URL");
		opmSchemaTables.add("FEED_PROXY_PARAMS");

		System.out.println("TableName............preInvokeForCreateTable........:"+newTableName);
		
		if (moduleName.equals("OpManager")) {
			if (("postgres".equals(db_type)) && ("PROTOCOLDETAILS".equalsIgnoreCase(newTableName))) {
				// setCreateTable(false) does not return early. The rename checks below still run,
				// and the superclass result is returned.
				tabDef.setCreateTable(false);
			}
			else if (("mssql".equals(db_type)) && (opmSchemaTables.contains(newTableName))) {
				tabDef.setCreateTable(false);
			}
		}
		else if ((moduleName.equals("snmp")) && ("USMTABLE".equalsIgnoreCase(newTableName))) {
			tabDef.setCreateTable(false);
		}
		else if ((moduleName.equals("netflow")) && (nfaSchemaTables.contains(newTableName))) {
			tabDef.setCreateTable(false);
		}

		

		// Creating an FA table means renaming the existing old table to the FA name, so its rows
		// are kept. The old name is then recreated empty from its module's data dictionary.
		// Returning false stops the framework from creating the FA table, which now exists through
		// the rename. When the rename fails, the framework creates the FA table itself.
		if (renameTabList.containsValue(newTableName)) {
			// Reverse lookup, for example "FAMailServerSettings" gives "MailServerSettings". It
			// cannot throw here because containsValue has just matched.
			oldTableName = getTableNameUsingNewTableName(newTableName);
			if (handleTableRename(oldTableName, newTableName)) {
				LOGGER.log(Level.INFO, "Going to create oldTable.......................: " + oldTableName);
				// tableDefMap needs an entry for the old name. Every key of renameTabList is in
				// one of the four DD sets, so createTable finds a module for it.
				createTable(oldTableName);
				return false;
			}
		}
		else if (("SMSSettings".equals(newTableName))) {
			LOGGER.log(Level.INFO, "Going to rename.........SMS..............: " + newTableName);
			handleTableRename("SmsSettings", "FASmsSettings");
			LOGGER.log(Level.INFO, "Going to create.........SMS..............: " + newTableName);
		}
		else if (("SmsSettings".equals(newTableName)) || ("fasmssettings".equalsIgnoreCase(newTableName))) {
			System.out.println("TableName............inside SMS........:"+newTableName);
			// No rename happens here; the flag only keeps the two log lines from repeating.
			if (smsTableRenamed != true) {
				LOGGER.log(Level.INFO, "Going to rename.........Sms..............: " + newTableName);
				LOGGER.log(Level.INFO, "Going to create.........Sms..............: " + newTableName);
				smsTableRenamed = true;
			}
			if ("fasmssettings".equalsIgnoreCase(newTableName)) {
				LOGGER.log(Level.INFO, "Skipping table creation for...........................: " + newTableName);
				// The creation is skipped because FASmsSettings is the target of the rename in the
				// SMSSettings branch.
				return false;
			}
		}
		return super.preInvokeForCreateTable(tabDef);
	}

	/**
	 * Scans renameTabList for the first entry whose value equals the new name and returns its key.
	 * It throws when nothing matches or the matching key is empty.
	 */
	private String getTableNameUsingNewTableName(String newTableName) throws Exception {
		String tableName = null;
		for (Map.Entry<String, String> entry : renameTabList.entrySet()) {
			if (newTableName.equals(entry.getValue())) {
				tableName = entry.getKey();
				break;
			}
		}
		if ((tableName != null) && (!(tableName.isEmpty()))) {
			return tableName;
		}
		throw new Exception("No TableName found.");
	}

	@Override
	public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
		String tabName = tableDefinition.getTableName();
		LOGGER.log(Level.INFO, "Skipping drop table for...........................: " + tabName);
		if ("smssettings".equalsIgnoreCase(tabName)) {
			LOGGER.log(Level.INFO, "Skipping drop table for...........................: " + tabName);
			return false;
		}
		LOGGER.log(Level.INFO, "Drop table for...........................: " + tabName);
		return super.preInvokeForDropTable(tableDefinition);
	}

	/**
	 * Reads DBType from the backup copy of system_properties.conf under server.dir. A missing file
	 * throws. A load error is only printed, leaving the Properties empty, so the method then
	 * returns null.
	 */
	private String getActiveDBName() throws Exception {
		String dbName = "postgres";
		String serverHome = System.getProperty("server.dir");
		String propfile = serverHome + File.separator + "8500_backup" + File.separator + "conf" + File.separator + "system_properties.conf";
		if (!(new File(propfile).isFile())) {
			throw new Exception("database configuration file not found [" + propfile + "]");
		}
		FileInputStream fi = null;
		Properties dbParamsProp = new Properties();
		try {
			fi = new FileInputStream(new File(propfile));
			dbParamsProp.load(fi);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if (fi != null) {
					fi.close();
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		dbName = dbParamsProp.getProperty("DBType");
		return dbName;
	}

	/**
	 * Renames the Filters primary key to FWAFilter_PK and the Protocols primary key to
	 * FAProtocol_PK. For each table it drops the foreign keys that reference the key, changes the
	 * key, and recreates those foreign keys with cascade delete. The helper calls catch their own
	 * errors, but a failure in either direct alterTable call ends the block and skips everything
	 * after it, including the Protocols steps.
	 */
	private void pkNameChangeSpecialHandling() {
		try {
			dropForeignKey("FilterToLAExpression", "FilterToLAExpression_FK2");
			dropForeignKey("UserToFilters", "UserToFilters_FK");
			dropForeignKey("ReportConfigToFilters", "ReportConfigToScheduler_FK2");
			dropForeignKey("ReportConfigToDF", "ReportConfigToDF_FK2");
			
			AlterTableQuery atq = new AlterTableQueryImpl("Filters");
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName("FWAFilter_PK");
			pkDef.addColumnName("FILTERNAME");
			// The old key name Filter_PK is replaced by a definition on the same FILTERNAME
			// column, so only the constraint name changes.
			atq.modifyPrimaryKey("Filter_PK", pkDef);
			DataAccess.alterTable(atq);

			// These four recreate the foreign keys dropped above under their original names, now
			// pointing at the renamed key.
			recreateForeignKey("FilterToLAExpression", "FILTERNAME", "Filters", "FILTERNAME", "FilterToLAExpression_FK2", true);			
			recreateForeignKey("UserToFilters", "FILTERNAME", "Filters", "FILTERNAME", "UserToFilters_FK", true);
			recreateForeignKey("ReportConfigToFilters", "FILTERNAME", "Filters", "FILTERNAME", "ReportConfigToScheduler_FK2", true);
			recreateForeignKey("ReportConfigToDF", "FILTERNAME", "Filters", "FILTERNAME", "ReportConfigToDF_FK2", true);
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Filters table PK renaming done................: ");
			
			dropForeignKey("ProtocolIdentifiers", "ProtocolIdentifier_FK1");
			dropForeignKey("Bw_Pro_Hr_Trend", "Bw_Pro_Hr_Trend_FK3");
			dropForeignKey("Bw_Pro_DOW_Trend", "Bw_Pro_DOW_Trend_FK3");
			dropForeignKey("Bw_Pro_Mo_Trend", "Bw_Pro_Mo_Trend_FK3");
			AlterTableQuery atq1 = new AlterTableQueryImpl("Protocols");
			PrimaryKeyDefinition pkDef1 = new PrimaryKeyDefinition();
			pkDef1.setName("FAProtocol_PK");
			pkDef1.addColumnName("PROTOCOL_ID");
			// Same pattern for Protocols: Protocol_PK becomes FAProtocol_PK on PROTOCOL_ID, with
			// the four referencing keys dropped before and recreated after.
			atq1.modifyPrimaryKey("Protocol_PK", pkDef1);
			DataAccess.alterTable(atq1);
			
			recreateForeignKey("ProtocolIdentifiers", "PROTOCOL_ID", "Protocols", "PROTOCOL_ID", "ProtocolIdentifier_FK1", true);
			recreateForeignKey("Bw_Pro_Hr_Trend", "PROTOCOL_ID", "Protocols", "PROTOCOL_ID", "Bw_Pro_Hr_Trend_FK3", true);
			recreateForeignKey("Bw_Pro_DOW_Trend", "PROTOCOL_ID", "Protocols", "PROTOCOL_ID", "Bw_Pro_DOW_Trend_FK3", true);
			recreateForeignKey("Bw_Pro_Mo_Trend", "PROTOCOL_ID", "Protocols", "PROTOCOL_ID", "Bw_Pro_Mo_Trend_FK3", true);
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Protocols table PK renaming done..............: ");
			
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while renaming PK for Filters & Protocols table..............: ");
			e.printStackTrace();
		}
	}

	/**
	 * Renames every pair in renameTabList. Each pair has its own try block, so one failed rename
	 * is logged and the loop continues with the next pair.
	 */
	private void handleTableRename() {
		for (Map.Entry<String, String> entry : renameTabList.entrySet()) {
			String oldTable = entry.getKey();
			String newTable = entry.getValue();
			try {
				AlterTableQuery alterTableQuery = new AlterTableQueryImpl(oldTable);
				alterTableQuery.renameTable(newTable);
				DataAccess.alterTable(alterTableQuery);
				LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Renaming Table......:" + oldTable + " as " + newTable);
				renameTableConstraints(oldTable);
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while renaming table..............: " + oldTable);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the rename itself succeeds. renameTableConstraints catches its own
	 * errors, so a constraint failure does not change the result.
	 */
	private boolean handleTableRename(String oldTable, String newTable) {
		try {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(oldTable);
			alterTableQuery.renameTable(newTable);
			DataAccess.alterTable(alterTableQuery);
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Renaming Table......:" + oldTable + " as " + newTable);
			// The old name is passed because renameTableConstraints branches on old names. The
			// keys it alters belong to the table that now carries the FA name.
			renameTableConstraints(oldTable);
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while renaming table..............: " + oldTable);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Picks the constraint work for a table by its old name: it drops foreign keys that would
	 * block a key change, renames the primary and unique keys by suffix, and recreates the foreign
	 * keys against the FA table. A name with no branch does nothing.
	 */
	private void renameTableConstraints(String tableName) {
		try {
			LOGGER.log(Level.INFO, "Renaming constrainsts for......." + tableName);
			if (tableName.equalsIgnoreCase("MetaTable")) {
				// For example, MetaTable_PK becomes FAMetaTable_PK on TABLE_NAME and
				// LOOKUP_TABLENAME, and MetaTable_UK0 becomes FAMetaTable_UK0.
				dropRecreatePrimaryKey("MetaTable", "FAMetaTable", "_PK", "TABLE_NAME", "LOOKUP_TABLENAME");
				dropRecreateUniqueKey("MetaTable", "FAMetaTable", "_UK0", "LOOKUP_TABLENAME");
			}
			else if (tableName.equalsIgnoreCase("DiscoveredDomains")) {
				// The four child tables that reference DiscoveredDomains lose their foreign keys
				// first, so the primary key on DID can be changed.
				dropForeignKey("ADGroups", "ADGroups_FK");
				dropForeignKey("ADOrganizationalUnits", "ADOrganizationalUnits_FK");
				dropForeignKey("DiscoveredHosts", "DiscoveredHosts_FK");
				dropForeignKey("LoginToDomainMapping", "LoginToDomainMapping_FK2");
				dropRecreatePrimaryKey("DiscoveredDomains", "FADiscoveredDomains", "_PK", "DID", null);
				dropRecreateUniqueKey("DiscoveredDomains", "FADiscoveredDomains", "_UK1", "NAME");				
				recreateForeignKey("ADGroups", "DOMAINID", "FADiscoveredDomains", "DID", "ADGroups_FK", true);				
				recreateForeignKey("ADOrganizationalUnits", "DOMAINID", "FADiscoveredDomains", "DID", "ADOrganizationalUnits_FK", true);				
				// Unlike the other three, this key comes back under a new name,
				// FADiscoveredHosts_FK.
				recreateForeignKey("DiscoveredHosts", "DID", "FADiscoveredDomains", "DID", "FADiscoveredHosts_FK", true);				
				// Passing false sets no ON_DELETE_CASCADE on this key.
				recreateForeignKey("LoginToDomainMapping", "DOMAINID", "FADiscoveredDomains", "DID", "LoginToDomainMapping_FK2", false);
			}
			else if (tableName.equalsIgnoreCase("DiscoveredHosts")) {
				dropRecreatePrimaryKey("DiscoveredHosts", "FADiscoveredHosts", "_PK", "DID", "NAME");
			}
			else if (tableName.equalsIgnoreCase("RadiusServerSettings")) {
				// Nothing is altered; only the log line is written.
				LOGGER.log(Level.INFO, "PK name not changed in old & new....TableName alone changed...So PK handling is not needed");
			}
			else if (tableName.equalsIgnoreCase("MailServerSettings")) {
				dropRecreatePrimaryKey("MailServerSettings", "FAMailServerSettings", "_PK", "MAILSERVERID", null);
			}
			else if (tableName.equalsIgnoreCase("SmsSettings")) {
				dropForeignKey("AFToSmsSettings", "AFToSmsSettings_FK2");
				dropForeignKey("NFToSmsSettings", "NFToSmsSettings_FK2");
				dropRecreatePrimaryKey("SmsSettings", "FASmsSettings", "_PK", "SMSSETTINGSID", null);
				recreateForeignKey("AFToSmsSettings", "SMSSETTINGSID", "FASmsSettings", "SMSSETTINGSID", "AFToSmsSettings_FK2", true);
				recreateForeignKey("NFToSmsSettings", "SMSSETTINGSID", "FASmsSettings", "SMSSETTINGSID", "NFToSmsSettings_FK2", true);
			}
			else if (tableName.equalsIgnoreCase("Network")) {
				// The foreign key sits on the renamed table itself. It is dropped and recreated
				// under the same name so that the primary key on NETWORK_ID and DEPT_ID can be
				// renamed.
				dropForeignKey("FANetwork", "Department_FK1");
				dropRecreatePrimaryKey("Network", "FANetwork", "_PK", "NETWORK_ID", "DEPT_ID");
				recreateForeignKey("FANetwork", "DEPT_ID", "Department", "DEPT_ID", "Department_FK1", true);
			}
			else if (tableName.equalsIgnoreCase("IPAddress")) {
				dropForeignKey("FANetwork", "Department_FK1");
				dropRecreatePrimaryKey("IPAddress", "FAIPAddress", "_PK", "NODE_ID", "DEPT_ID");
				recreateForeignKey("FAIPAddress", "DEPT_ID", "Department", "DEPT_ID", "FAIPAddress_FK1", true);
			}
			else if (tableName.equalsIgnoreCase("SyslogCollectors")) { 
				// The collector's own DServers key and the map table's key are dropped. Then the
				// primary key and both unique keys are renamed, and the two foreign keys are
				// recreated, the first as FASyslogCollectors_FK.
				dropForeignKey("FASyslogCollectors", "SyslogCollectors_FK");
				dropForeignKey("SyslogCollectorToFWMap", "SyslogCollectorToFWMap_FK");
				dropRecreatePrimaryKey("SyslogCollectors", "FASyslogCollectors", "_PK", "SYSLOGCOLLECTOR_ID", "DSERVER_ID");
				dropRecreateUniqueKey("SyslogCollectors", "FASyslogCollectors", "_UK0", "SYSLOGCOLLECTOR_ID");
				dropRecreateUniqueKey("SyslogCollectors", "FASyslogCollectors", "_UK1", "PORT");
				recreateForeignKey("FASyslogCollectors", "DSERVER_ID", "DServers", "DSERVER_ID", "FASyslogCollectors_FK", true);
				recreateForeignKey("SyslogCollectorToFWMap", "SYSLOGCOLLECTOR_ID", "FASyslogCollectors", "SYSLOGCOLLECTOR_ID", "SyslogCollectorToFWMap_FK", true);
			}
			else if (tableName.equalsIgnoreCase("ReportSettings")) {
				// Both foreign keys on the renamed table come back under FA names. FK2 links
				// RBBGID to SnmpInfo.RID.
				dropForeignKey("FAReportSettings", "ReportSettings_FK1");
				dropForeignKey("FAReportSettings", "ReportSettings_FK2");
				dropRecreatePrimaryKey("ReportSettings", "FAReportSettings", "_PK", "RID", "RBBGID");
				recreateForeignKey("FAReportSettings", "DIPID", "DeviceInfoProfiles", "DIPID", "FAReportSettings_FK1", true);
				recreateForeignKey("FAReportSettings", "RBBGID", "SnmpInfo", "RID", "FAReportSettings_FK2", true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds both key names from the table names and a suffix. For example, MailServerSettings
	 * with "_PK" gives MailServerSettings_PK, which is replaced by FAMailServerSettings_PK on
	 * MAILSERVERID. It alters newTable, so it must run after the rename. A null pkCol2 means a
	 * single-column key.
	 */
	private void dropRecreatePrimaryKey(String oldTable, String newTable, String keyEnd, String pkCol1, String pkCol2) {
		String oldPK = oldTable + keyEnd;
		String newPK = newTable + keyEnd;
		try {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Going to rename PK..........: " + oldPK + " as " + newPK);
			AlterTableQuery atq = new AlterTableQueryImpl(newTable);
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(newPK);
			pkDef.addColumnName(pkCol1);
			if (pkCol2 != null) {
				pkDef.addColumnName(pkCol2);
			}
			atq.modifyPrimaryKey(oldPK, pkDef);
			DataAccess.alterTable(atq);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while renaming PK..........: " + oldPK);
			e.printStackTrace();
		}
	}

	/**
	 * Replaces an index named from oldTable with one named from newTable on a single column. The
	 * drop and the add are two separate alterTable calls, so if the add fails the old index is
	 * already gone.
	 */
	private void dropRecreateIndex(String oldTable, String newTable, String keyEnd, String inCol) {
		String oldIkey = oldTable + keyEnd;
		String newIkey = newTable + keyEnd;
		try {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Going to rename INDEX..........: " + oldIkey + " as " + newIkey);
			AlterTableQuery atq = new AlterTableQueryImpl(newTable);
			atq.dropIndex(oldIkey);
			DataAccess.alterTable(atq);
			
			AlterTableQuery atq1 = new AlterTableQueryImpl(newTable);
			IndexDefinition ukDef = new IndexDefinition();
			ukDef.setName(newIkey);
			ukDef.addColumn(inCol);
			atq1.addIndex(ukDef);
			DataAccess.alterTable(atq1);			
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while renaming INDEX..........: " + oldIkey);
			e.printStackTrace();
		}
	}

	/**
	 * Same two-step pattern for unique keys: remove the one named oldTable+suffix, then add
	 * newTable+suffix on one column. For example, SyslogCollectors_UK1 becomes
	 * FASyslogCollectors_UK1 on PORT.
	 */
	private void dropRecreateUniqueKey(String oldTable, String newTable, String keyEnd, String ukCol) {
		String oldUK = oldTable + keyEnd;
		String newUK = newTable + keyEnd;
		try {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Going to recreate UniqueKey..........: " + oldUK + " as " + newUK);
			AlterTableQuery atq = new AlterTableQueryImpl(newTable);
			atq.removeUniqueKey(oldUK);
			DataAccess.alterTable(atq);
			
			AlterTableQuery atq1 = new AlterTableQueryImpl(newTable);
			UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
			ukDef.setName(newUK);
			ukDef.addColumn(ukCol);
			atq1.addUniqueKey(ukDef);
			DataAccess.alterTable(atq1);			
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while recreating the UniqueKey..........: " + oldUK);
			e.printStackTrace();
		}
	}

	/**
	 * Errors are logged and swallowed, so callers go on to the key change even when the foreign
	 * key is absent.
	 */
	private void dropForeignKey(String childTable, String oldFK) {
		try {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Going to drop FK..........: " + oldFK);
			AlterTableQuery aq = new AlterTableQueryImpl(childTable);
			aq.removeForeignKey(oldFK);
			DataAccess.alterTable(aq);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while dropping FK..........: " + oldFK);
			e.printStackTrace();
		}
	}

	/**
	 * Adds a one-column foreign key from childTable.childCol to masterTable.masterCol. onDel adds
	 * ON_DELETE_CASCADE; otherwise no constraint is set. Errors are logged, not thrown.
	 */
	private void recreateForeignKey(String childTable, String childCol, String masterTable, String masterCol, String newFK, boolean onDel) {
		try {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Going to create new FK ..........: " + newFK);
			AlterTableQuery aq1 = new AlterTableQueryImpl(childTable);
			ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
			fkDef.setName(newFK);
			fkDef.setMasterTableName(masterTable);
			ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
				ColumnDefinition childColumnDefinition = new ColumnDefinition();
				childColumnDefinition.setColumnName(childCol);
				fkcd.setLocalColumnDefinition(childColumnDefinition);

				ColumnDefinition masterColumnDefinition = new ColumnDefinition();
				masterColumnDefinition.setColumnName(masterCol);
				fkcd.setReferencedColumnDefinition(masterColumnDefinition);
			fkDef.addForeignKeyColumns(fkcd);
			if (onDel)	{
				fkDef.setConstraints(ForeignKeyDefinition.ON_DELETE_CASCADE);
			}
			aq1.addForeignKey(fkDef);
			DataAccess.alterTable(aq1);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Problem while recreating FK..........: " + newFK);
			e.printStackTrace();
		}
	}

	/**
	 * Builds one RENAME CONSTRAINT statement per colSizeConstraints entry and runs them in order.
	 * For example, "DiscoveredHosts_NAME_C" gives "ALTER TABLE DiscoveredHosts RENAME CONSTRAINT
	 * DiscoveredHosts_NAME_C TO FADiscoveredHosts_NAME_C".
	 */
	private void hanldeCharColumnConstraints() {
		try {
			List queries = new ArrayList();
			for (String colConstraint : colSizeConstraints) {
				// The text before the first underscore is used as the table name. An entry with no
				// underscore makes substring throw, the catch ends the method, and no statement is
				// run.
				String oldTableName = colConstraint.substring(0, colConstraint.indexOf("_")).trim();
				System.out.println("Column Constraint rename method.......... tableName:"+oldTableName);
				String newConstraint = "FA" + colConstraint;
				String query = "ALTER TABLE " + oldTableName + " RENAME CONSTRAINT " + colConstraint + " TO " + newConstraint;
				queries.add(query);
			}
			LOGGER.log(Level.INFO, "FirewallDDChangeListener::::Char constrains rename list..........: " + queries);
			// executeQuery stops at the first failing statement, so later constraints in the array
			// are not renamed.
			executeQuery(queries);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each "Table.Column" generator name, finds the table's TABLE_ID and the COLUMN_ID that
	 * uses that generator, then sets the generator to the FA-prefixed name. For example,
	 * "SmsSettings.SMSSETTINGSID" becomes "FASmsSettings.SMSSETTINGSID". Any exception ends the
	 * loop for the remaining names.
	 */
	private void updateColumnDetailsGeneratorName() {
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stat = conn.createStatement();
			String qry;
			String[] renamedTableGenValue = {"DiscoveredDomains.DID", "RadiusServerSettings.RADIUSID", "SmsSettings.SMSSETTINGSID", "SyslogCollectors.SYSLOGCOLLECTOR_ID", "MailServerSettings.MAILSERVERID"};
			
			int genLen = renamedTableGenValue.length;
			for (int i=0; i< genLen; i++) {
				String gen_name = renamedTableGenValue[i];
				String tab_name = gen_name.substring(0, gen_name.indexOf(".")).trim();				
				qry = "select TABLE_ID from TableDetails where TABLE_NAME='"+tab_name+"'";
				LOGGER.log(Level.INFO, "Going to execute >>>>>>11>>>>>>>" + qry);
				rs = stat.executeQuery(qry);
				String table_id= null;
				// If several rows match, the last one read wins.
				while (rs.next()) {
					table_id = rs.getString(1);
				}

				qry = "select COLUMN_ID from ColumnDetails where GENERATOR_NAME='"+gen_name+"'";
				LOGGER.log(Level.INFO, "Going to execute >>>>>>22>>>>>>>" + qry);
				rs = stat.executeQuery(qry);
				String col_id= null;
				while (rs.next()) {
					col_id = rs.getString(1);
				}

				// When a lookup found no row, the id is concatenated as "null". The comparison
				// with NULL is never true in SQL, so the update changes no rows.
				qry = "update ColumnDetails SET GENERATOR_NAME='FA"+gen_name+"' where TABLE_ID="+table_id+" and COLUMN_ID="+col_id;
				LOGGER.log(Level.INFO, "ColumnDetails  GENERATOR_NAME update query>>>>>>>>>>>>>"+qry);
				stat.executeUpdate(qry);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stat != null ) {
					stat.close();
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

	/**
	 * Runs the statements in list order on one connection and statement. The first failure is
	 * printed, stops the rest, and is not passed to the caller. Both resources are closed in the
	 * finally block.
	 */
	public void executeQuery(List queries) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			int size = queries.size();
			for (int i = 0; i < size; i++) {
				String qry = (String)queries.get(i);
				LOGGER.log(Level.INFO, "Executing query..........: " + qry);
				stmt.execute(qry);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (stmt != null ) {
					stmt.close();
				} 
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Array form of the method above, with the same stop-at-first-failure and close behaviour.
	 */
	public void executeQuery(String[] queries) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			for (String qry : queries) {
				LOGGER.log(Level.INFO, "Executing : " + qry);
				stmt.execute(qry);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (stmt != null ) {
					stmt.close();
				} 
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Recreates an old table name from its parsed definition. The module name comes from the first
	 * DD set that contains the name. tableDefMap must already hold the definition, because td is
	 * used without a null check.
	 */
	private void createTable(String tableName) throws Exception {
    TableDefinition td = null;
    String datadictName = null;

    if (opmDDTables.contains(tableName)) {
      datadictName = "OpManager";
    }
    else if (ncmDDTables.contains(tableName)) {
      datadictName = "ncm";
    }
    else if (nfaDDTables.contains(tableName)) {
      datadictName = "netflow";
    }
    else if (topoDDTables.contains(tableName)) {
      datadictName = "topology";
    }
    else {
      LOGGER.log(Level.INFO, "Table not added in CreateTableList {0}", tableName);
    }
		td = tableDefMap.get(tableName);
    LOGGER.log(Level.INFO, "Creating table for {0} {1}", new String[] { datadictName, tableName });
    LOGGER.log(Level.INFO, "TableDefinition2 {0} ", td.getTableName());
    LOGGER.log(Level.INFO, "Creating table #### {0} - {1} ", new String[] { datadictName, td.getTableName() });
    DataAccess.createTable(datadictName, td);
  }
  
  /**
   * Parses the four dictionaries once. isPrepared is set even when a file failed inside its catch,
   * so a failed file is not parsed again.
   */
  private void prepareTableDefinition() {
    if (isPrepared) {
      return;
    }
    
    prepareTableDefinition(ddxml[0], opmDDTables);
    prepareTableDefinition(ddxml[1], ncmDDTables);
    prepareTableDefinition(ddxml[2], nfaDDTables);
    prepareTableDefinition(ddxml[3], topoDDTables);
    isPrepared = true;
  }
  
  /**
   * Parses one dictionary file and stores a definition for each top-level table element whose name
   * attribute is in tableNameList. A root other than data-dictionary adds nothing, and a repeated
   * name keeps the later element.
   */
  private void prepareTableDefinition(String dataDictFilePath, HashSet tableNameList) {
    LOGGER.log(Level.INFO, "Parsing {0} tableNameList {1}", new Object[] { dataDictFilePath, tableNameList.toString() });
    try {
      URL ddUrl = new File(dataDictFilePath).toURL();
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Do not resolve external entities while parsing the data dictionary
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      Document document = builder.parse(ddUrl.openStream());

      Element ddElement = document.getDocumentElement();
      if ((ddElement != null) && (ddElement.getTagName().equals("data-dictionary"))) {
        NodeList nodes = ddElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);
          // Only element nodes are read, so text and comment nodes are passed over.
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element nodeElement = (Element)node;
            if (nodeElement.getTagName().equals("table")) {
              NamedNodeMap attris = nodeElement.getAttributes();
              Attr nameattr = (Attr)attris.getNamedItem("name");

              // A table element with no name attribute makes this throw, and the catch ends the
              // scan for the rest of this file.
              String tableName = nameattr.getValue();
              if (tableNameList.contains(tableName)) {
                LOGGER.log(Level.INFO, "Adding {0} to tableDefMap", tableName);
                LOGGER.log(Level.INFO, "TableDefinition2 {0} ", ElementTransformer.getTableDefinition(nodeElement).getTableName());
                tableDefMap.put(tableName, ElementTransformer.getTableDefinition(nodeElement));
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The size counts entries from all files parsed so far, not just this one.
    LOGGER.log(Level.INFO, "After adding, tableDefMap size is {0}", tableDefMap.size());
  }

	
}
