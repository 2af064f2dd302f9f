// Stand-in for the persistence library's transaction manager: holds the transaction timeout that DataAccess applies to its statements.
package com.zoho.cp;

/**
 * Each DataAccess call runs in a JDBC transaction of its own; the timeout set here (seconds, 0 for
 * none) becomes the query timeout of the statements it runs.
 */
public class TxMgr {

    private volatile int transactionTimeout;

    public void setTransactionTimeout(int seconds) {
        this.transactionTimeout = seconds;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }
}
