// Stand-in for the persistence library's alter-table query implementation.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private final String tableName;
    private final List<Object[]> operations = new ArrayList<>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void renameTable(String newTableName) {
        operations.add(new Object[]{RENAME_TABLE, newTableName, null});
    }

    @Override
    public void modifyPrimaryKey(String oldPKName, PrimaryKeyDefinition newPK) {
        operations.add(new Object[]{MODIFY_PRIMARY_KEY, oldPKName, newPK});
    }

    @Override
    public void addForeignKey(ForeignKeyDefinition fk) {
        operations.add(new Object[]{ADD_FOREIGN_KEY, fk, null});
    }

    @Override
    public void removeForeignKey(String fkName) {
        operations.add(new Object[]{DROP_CONSTRAINT, fkName, null});
    }

    @Override
    public void addUniqueKey(UniqueKeyDefinition uk) {
        operations.add(new Object[]{ADD_UNIQUE_KEY, uk, null});
    }

    @Override
    public void removeUniqueKey(String ukName) {
        operations.add(new Object[]{DROP_CONSTRAINT, ukName, null});
    }

    @Override
    public void addIndex(IndexDefinition index) {
        operations.add(new Object[]{ADD_INDEX, index, null});
    }

    @Override
    public void dropIndex(String indexName) {
        operations.add(new Object[]{DROP_INDEX, indexName, null});
    }

    @Override
    public void setIsExecutable(boolean executable) {
        this.executable = executable;
    }

    /** False once a schema listener has vetoed the change. */
    public boolean isExecutable() {
        return executable;
    }

    @Override
    public List<Object[]> getOperations() {
        return operations;
    }
}
