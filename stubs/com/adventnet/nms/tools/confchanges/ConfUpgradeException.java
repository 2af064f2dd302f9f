// Stand-in for the conf-changes framework's failure: a handler could not apply or revert a node.
package com.adventnet.nms.tools.confchanges;

public class ConfUpgradeException extends Exception {

    public ConfUpgradeException(String message) {
        super(message);
    }
}
