// Stand-in for the persistence library's column definition: a plain bean of one column of a table.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * dataType is the data-dictionary type name (e.g. CHAR, INTEGER, BIGINT, BOOLEAN), sqlType the
 * matching java.sql.Types code, maxLength the size of a CHAR column (-1 when not given).
 */
public class ColumnDefinition {

    private String tableName;
    private String columnName;
    private String displayName;
    private String description;
    private String dataType;
    private int sqlType;
    private int maxLength = -1;
    private Object defaultValue;
    private List<String> allowedValues;
    private boolean nullable = true;
    private boolean unique;
    private int constraints;
    private boolean key;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getSQLType() {
        return sqlType;
    }

    public void setSQLType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(List<String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }
}
