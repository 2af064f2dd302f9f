// Stand-in for the persistence library's data access error.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
