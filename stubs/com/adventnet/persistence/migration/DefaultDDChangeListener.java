// Stand-in for the persistence library's schema-migration listener base: every change goes ahead.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener {

    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        return true;
    }

    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        return true;
    }

    public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
        return true;
    }
}
