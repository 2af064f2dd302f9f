// Stand-in for the persistence library's foreign-key column pair: the local column and the column it references.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }
}
