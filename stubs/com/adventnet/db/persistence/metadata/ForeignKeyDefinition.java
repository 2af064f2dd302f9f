// Stand-in for the persistence library's foreign-key definition: a plain bean (name, master table, column pairs, constraints).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * constraints: ON_DELETE_CASCADE (1) deletes the child rows with their master row; 0 (the
 * default) adds no ON DELETE rule.
 */
public class ForeignKeyDefinition {

    public static final int ON_DELETE_CASCADE = 1;

    private String name;
    private String description;
    private String masterTableName;
    private boolean bidirectional;
    private int constraints;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    /** Nothing here reads the slave table back: the key belongs to the TableDefinition it is added to. */
    public void setSlaveTableName(String slaveTableName) {
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn) {
        foreignKeyColumns.add(fkColumn);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }
}
