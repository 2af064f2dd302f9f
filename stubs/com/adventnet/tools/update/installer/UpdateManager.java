// Stand-in for the update installer's main class: the command-line start that runs a processor or a schema-migration listener.
package com.adventnet.tools.update.installer;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Usage (working directory and -Dserver.dir = the install root):
 * <pre>
 *   UpdateManager install|revert &lt;processor class&gt; [key=value ...]   prints "status: &lt;int&gt;"
 *   UpdateManager ddchange &lt;listener class&gt; alter &lt;table&gt;
 *   UpdateManager ddchange &lt;listener class&gt; create &lt;table&gt; &lt;module&gt;
 *   UpdateManager ddchange &lt;listener class&gt; drop &lt;table&gt;                prints "decision: true|false"
 * </pre>
 * The decision is false when the listener returns false or vetoes the query or definition.
 * The lines go to the real standard output, even when the processor sends System.out to its log.
 */
public class UpdateManager {

    private static final Logger LOG = Logger.getLogger(UpdateManager.class.getName());

    /** No sub-product is installed here. */
    public static String getSubProductName(String confDir) {
        LOG.log(Level.INFO, "getSubProductName({0}): none", confDir);
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && ("install".equals(args[0]) || "revert".equals(args[0]))) {
            runProcessor(args);
        } else if (args.length >= 4 && "ddchange".equals(args[0])) {
            runListener(args);
        } else {
            System.err.println("usage: UpdateManager install|revert <processor class> [key=value ...]");
            System.err.println("       UpdateManager ddchange <listener class> alter <table> | create <table> <module> | drop <table>");
            System.exit(1);
        }
    }

    private static void runProcessor(String[] args) throws Exception {
        Properties p = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                p.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        UpdateManagerUtil.setPack(p.getProperty("patchversion"), p.getProperty("context", "BE"));
        Object processor = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Method run = processor.getClass().getMethod(args[0], Properties.class);
        Object status;
        try {
            status = run.invoke(processor, p);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        ConsoleOut.println("status: " + status);
        if (!Integer.valueOf(1).equals(status)) {
            try {
                Object msg = processor.getClass().getMethod("getErrorMsg").invoke(processor);
                if (msg != null) {
                    ConsoleOut.println("error: " + msg);
                }
            } catch (NoSuchMethodException e) {
                // pre-processors carry no error message
            }
        }
    }

    private static void runListener(String[] args) throws Exception {
        DefaultDDChangeListener listener = (DefaultDDChangeListener) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        String table = args[3];
        boolean decision;
        switch (args[2]) {
            case "alter":
                AlterTableQueryImpl query = new AlterTableQueryImpl(table);
                decision = listener.preInvokeForAlterTable(query) && query.isExecutable();
                break;
            case "create":
                // the listener reads only the table's name and module
                TableDefinition td = new TableDefinition(table);
                td.setModuleName(args[4]);
                decision = listener.preInvokeForCreateTable(td) && td.isCreateTable();
                break;
            case "drop":
                decision = listener.preInvokeForDropTable(new TableDefinition(table));
                break;
            default:
                throw new IllegalArgumentException("unknown ddchange: " + args[2]);
        }
        ConsoleOut.println("decision: " + decision);
    }
}
