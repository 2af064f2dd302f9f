// Stand-in for the persistence library's alter-table query: the changes to one table, turned into SQL by the SQL generator.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.util.List;

public interface AlterTableQuery {

    int RENAME_TABLE = 1;
    int MODIFY_PRIMARY_KEY = 2;
    int ADD_FOREIGN_KEY = 3;
    int DROP_CONSTRAINT = 4;
    int ADD_UNIQUE_KEY = 5;
    int ADD_INDEX = 6;
    int DROP_INDEX = 7;

    String getTableName();

    void renameTable(String newTableName);

    /** Replaces the primary key named oldPKName by the given one. */
    void modifyPrimaryKey(String oldPKName, PrimaryKeyDefinition newPK);

    void addForeignKey(ForeignKeyDefinition fk);

    void removeForeignKey(String fkName);

    void addUniqueKey(UniqueKeyDefinition uk);

    void removeUniqueKey(String ukName);

    void addIndex(IndexDefinition index);

    void dropIndex(String indexName);

    /** A schema listener's veto of the change; nothing here reads it back. */
    void setIsExecutable(boolean executable);

    /** Each change in order: {Integer code, argument, second argument or null}. */
    List<Object[]> getOperations();
}
