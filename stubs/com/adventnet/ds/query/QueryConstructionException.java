// Stand-in for the persistence library's error for a query that cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
