// Stand-in for the flow-analysis module's install utility: the password coding of the database conf file, the same encoding as Coding.
package com.adventnet.netflow.dbutils;

import com.adventnet.security.authorization.Coding;

public class NFInstallUtil {

    /** The form written to conf/database_params.conf. */
    public static String encryptPassword(String plain) {
        return Coding.convertToNewBase(plain);
    }
}
