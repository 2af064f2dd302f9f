// Stand-in for the persistence library's unique-key definition: a plain bean (name, column names in order), shaped as an index definition.
package com.adventnet.db.persistence.metadata;

public class UniqueKeyDefinition extends IndexDefinition {
}
