// Stand-in for the persistence library's data-dictionary reader: one <table> element into a TableDefinition.
package com.adventnet.db.persistence.metadata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The data-dictionary.xml format read here (every element and attribute other than the names is
 * optional):
 *
 * <pre>
 * &lt;data-dictionary name="Inventory"&gt;                   (name = module of its tables)
 *   &lt;table name="MetaTable"&gt;
 *     &lt;columns&gt;
 *       &lt;column name="ID" type="BIGINT" nullable="false" generator="MetaTable.ID"/&gt;
 *       &lt;column name="TABLE_NAME" type="CHAR" max-size="100" nullable="false" default="x"/&gt;
 *     &lt;/columns&gt;
 *     &lt;primary-key name="MetaTable_PK"&gt;&lt;column&gt;ID&lt;/column&gt;&lt;/primary-key&gt;
 *     &lt;foreign-keys&gt;
 *       &lt;foreign-key name="MetaTable_FK1" master-table="Other" on-delete="cascade"&gt;
 *         &lt;column local="OTHER_ID" master="ID"/&gt;
 *       &lt;/foreign-key&gt;
 *     &lt;/foreign-keys&gt;
 *     &lt;unique-keys&gt;
 *       &lt;unique-key name="MetaTable_UK1"&gt;&lt;column&gt;TABLE_NAME&lt;/column&gt;&lt;/unique-key&gt;
 *     &lt;/unique-keys&gt;
 *     &lt;indexes&gt;
 *       &lt;index name="MetaTable_IDX1"&gt;&lt;column&gt;TABLE_NAME&lt;/column&gt;&lt;/index&gt;
 *     &lt;/indexes&gt;
 *   &lt;/table&gt;
 * &lt;/data-dictionary&gt;
 * </pre>
 *
 * type is one of CHAR (VARCHAR of max-size), INTEGER, BIGINT, BOOLEAN, DOUBLE, FLOAT, TIMESTAMP,
 * DATE, TEXT (CHAR when absent); nullable defaults to true; default is kept as its text;
 * on-delete="cascade" sets the foreign key's constraints to ForeignKeyDefinition.ON_DELETE_CASCADE.
 */
public class ElementTransformer {

    public static TableDefinition getTableDefinition(Element tableElement) throws MetaDataException {
        String tableName = tableElement.getAttribute("name");
        if (tableName.isEmpty()) {
            throw new MetaDataException("<table> element without a name");
        }
        TableDefinition td = new TableDefinition(tableName);
        Node parent = tableElement.getParentNode();
        if (parent instanceof Element && !((Element) parent).getAttribute("name").isEmpty()) {
            td.setModuleName(((Element) parent).getAttribute("name"));
        }
        for (Element columns : children(tableElement, "columns")) {
            for (Element col : children(columns, "column")) {
                td.addColumnDefinition(getColumnDefinition(tableName, col));
            }
        }
        for (Element pk : children(tableElement, "primary-key")) {
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(pk.getAttribute("name"));
            for (String colName : columnNames(pk)) {
                pkDef.addColumnName(colName);
                ColumnDefinition cd = td.getColumnDefinitionByName(colName);
                if (cd != null) {
                    cd.setKey(true);
                }
            }
            td.setPrimaryKey(pkDef);
        }
        for (Element fks : children(tableElement, "foreign-keys")) {
            for (Element fk : children(fks, "foreign-key")) {
                td.addForeignKey(getForeignKeyDefinition(td, fk));
            }
        }
        for (Element uks : children(tableElement, "unique-keys")) {
            for (Element uk : children(uks, "unique-key")) {
                UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
                ukDef.setName(uk.getAttribute("name"));
                for (String colName : columnNames(uk)) {
                    ukDef.addColumn(colName);
                }
                td.addUniqueKey(ukDef);
            }
        }
        for (Element idxs : children(tableElement, "indexes")) {
            for (Element idx : children(idxs, "index")) {
                IndexDefinition idxDef = new IndexDefinition();
                idxDef.setName(idx.getAttribute("name"));
                for (String colName : columnNames(idx)) {
                    idxDef.addColumn(colName);
                }
                td.addIndex(idxDef);
            }
        }
        return td;
    }

    private static ColumnDefinition getColumnDefinition(String tableName, Element col) throws MetaDataException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setTableName(tableName);
        cd.setColumnName(col.getAttribute("name"));
        String type = col.getAttribute("type").isEmpty() ? "CHAR" : col.getAttribute("type").toUpperCase(Locale.ROOT);
        cd.setDataType(type);
        cd.setSQLType(sqlType(type));
        if (!col.getAttribute("max-size").isEmpty()) {
            try {
                cd.setMaxLength(Integer.parseInt(col.getAttribute("max-size").trim()));
            } catch (NumberFormatException e) {
                throw new MetaDataException("bad max-size of " + tableName + "." + cd.getColumnName(), e);
            }
        }
        if (col.hasAttribute("default")) {
            cd.setDefaultValue(col.getAttribute("default"));
        }
        cd.setNullable(!"false".equalsIgnoreCase(col.getAttribute("nullable")));
        if (!col.getAttribute("generator").isEmpty()) {
            UniqueValueGeneration uvg = new UniqueValueGeneration();
            uvg.setGeneratorName(col.getAttribute("generator"));
            cd.setUniqueValueGeneration(uvg);
        }
        return cd;
    }

    private static ForeignKeyDefinition getForeignKeyDefinition(TableDefinition td, Element fk) {
        ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
        fkDef.setName(fk.getAttribute("name"));
        fkDef.setMasterTableName(fk.getAttribute("master-table"));
        if ("cascade".equalsIgnoreCase(fk.getAttribute("on-delete"))) {
            fkDef.setConstraints(ForeignKeyDefinition.ON_DELETE_CASCADE);
        }
        for (Element col : children(fk, "column")) {
            ColumnDefinition local = td.getColumnDefinitionByName(col.getAttribute("local"));
            if (local == null) {
                local = new ColumnDefinition();
                local.setTableName(td.getTableName());
                local.setColumnName(col.getAttribute("local"));
            }
            ColumnDefinition master = new ColumnDefinition();
            master.setTableName(fkDef.getMasterTableName());
            master.setColumnName(col.getAttribute("master"));
            ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
            fkcd.setLocalColumnDefinition(local);
            fkcd.setReferencedColumnDefinition(master);
            fkDef.addForeignKeyColumns(fkcd);
        }
        return fkDef;
    }

    private static int sqlType(String type) throws MetaDataException {
        switch (type) {
            case "CHAR":
            case "VARCHAR":
                return Types.VARCHAR;
            case "TEXT":
                return Types.LONGVARCHAR;
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "DOUBLE":
                return Types.DOUBLE;
            case "FLOAT":
                return Types.REAL;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            default:
                throw new MetaDataException("unknown column type " + type);
        }
    }

    /** The text of each <column> child (key columns), in order. */
    private static List<String> columnNames(Element key) {
        List<String> names = new ArrayList<>();
        for (Element col : children(key, "column")) {
            names.add(col.getTextContent().trim());
        }
        return names;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(tagName)) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
