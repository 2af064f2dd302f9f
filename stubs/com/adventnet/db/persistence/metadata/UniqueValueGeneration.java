// Stand-in for the persistence library's value generator of a column: the generator name ("Table.Column") and its name column.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private String generatorName;
    private String nameColumn;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }
}
