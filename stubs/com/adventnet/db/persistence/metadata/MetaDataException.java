// Stand-in for the persistence library's metadata error: a failure to read or build a table definition.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
