package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rebuilds the user rows that the 11600 upgrade deletes (the AaaUser rows named admin and
 * trialuserlogin) from what the other user tables still hold: AaaLogin keeps each login's
 * USER_ID and NAME, LoginToDomainMapping its domain. Each step is one statement that adds only
 * what is missing, and a failing step is logged without stopping the next.
 */
public final class UserMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(UserMigrationUtil.class.getName());
    private static final UserMigrationUtil INSTANCE = new UserMigrationUtil();

    private UserMigrationUtil() {
    }

    public static UserMigrationUtil getInstance() {
        return INSTANCE;
    }

    /** An AaaUser row, named after its login, for every login that has none. */
    public void populateUsers() {
        execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) SELECT USER_ID, NAME FROM AaaLogin"
                + " WHERE USER_ID NOT IN (SELECT USER_ID FROM AaaUser)");
    }

    /** Domain authentication (AaaUserProperty AUTH_METHOD=domain) for every login mapped to a domain. */
    public void populateDomainDetails() {
        execute("INSERT INTO AaaUserProperty SELECT LOGINID, 'AUTH_METHOD', 'domain' FROM LoginToDomainMapping"
                + " EXCEPT SELECT * FROM AaaUserProperty");
    }

    /** The per-user view setting (USERTOSOCIALITMAPPINGS, switched on) for every login that has none. */
    public void populateBusinessViewDetails() {
        execute("INSERT INTO USERTOSOCIALITMAPPINGS SELECT USER_ID, TRUE FROM AaaLogin"
                + " WHERE USER_ID NOT IN (SELECT USER_ID FROM USERTOSOCIALITMAPPINGS)");
    }

    private static void execute(String sql) {
        try {
            LOGGER.info("Going to execute :: " + sql);
            RelationalAPI.getInstance().execute(sql);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "User migration statement failed :: " + sql, ex);
        }
    }
}
