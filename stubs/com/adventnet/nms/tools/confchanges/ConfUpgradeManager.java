/*
 * Stand-in for the conf-changes framework's runner: reads a changes file and hands each of its
 * nodes to the handler class the node names.
 *
 * Changes file format (any root element; its <node> children are read in order):
 *
 *   <confchanges>
 *     <node class="com.adventnet.me.opmanager.operations.server.SetEnvChanges" name="setEnv" path="bin">
 *       <update name="classpath">
 *         <propertyset name="prepend" os="Linux">
 *           <propertyset name="variable">
 *             <property name="CLASSPATH=" value="JAVA_HOME" use="os" doOnce="true"/>
 *           </propertyset>
 *         </propertyset>
 *         <propertyset name="Add_line">
 *           <property name="export CLASSPATH" after="CLASSPATH="/>
 *         </propertyset>
 *         <propertyset name="Remove_line">
 *           <property name="echo old line"/>
 *         </propertyset>
 *       </update>
 *     </node>
 *   </confchanges>
 *
 * - <node>: class = the handler (an AbstractConfChanges subclass with a no-arg constructor);
 *   every other attribute (name, path, ...) is the handler's to read through getAttribute/getName.
 * - <update>: one ConfUpdateNode; its name attribute is its toString. Holds <propertyset>s.
 * - <propertyset>: attributes (name, os, language, ...); holds nested <propertyset>s and
 *   <property>s.
 * - <property>: its attributes are its attribute list (name, value, use, doOnce, after, ...).
 *
 * The handler gets the product conf home and product home set through the static setters
 * (default: the working directory) and a backup folder of its own per changes file: backup/<name>
 * beside the changes file, <name> being the file name less ".xml" (e.g.
 * conf/OpManager/backup/ConfFileChanges_31401 for conf/OpManager/ConfFileChanges_31401.xml).
 */
package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfUpgradeManager {

    private static final Logger LOG = Logger.getLogger(ConfUpgradeManager.class.getName());

    private static String productConfHome = ".";

    private static String productHome = ".";

    private final File changesFile;

    private final List<ConfNode> nodes = new ArrayList<>();

    /** Reads dir/fileName; a file that cannot be read is logged and gives no nodes. */
    public ConfUpgradeManager(String dir, String fileName) {
        changesFile = new File(dir, fileName);
        try {
            XMLNode root = new XMLDataReader(changesFile.getPath(), false).getRootNode();
            for (XMLNode child : root.getChildNodes()) {
                if ("node".equals(child.getNodeName())) {
                    nodes.add(new ConfNode(child));
                }
            }
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot read conf changes file " + changesFile, e);
        }
    }

    public static void setProductConfHome(String home) {
        productConfHome = home;
    }

    public static void setProductHome(String home) {
        productHome = home;
    }

    /** Applies each node in file order; a node that fails is logged and the next one still runs. */
    public void updateConfChanges() {
        File backupDir = getBackupDir();
        backupDir.mkdirs();
        for (ConfNode node : nodes) {
            try {
                AbstractConfChanges handler = createHandler(node);
                boolean applied = handler.updateChanges(node, new File(productConfHome), new File(productHome), backupDir);
                LOG.info("Conf changes of node " + node.getName() + " applied: " + applied + ", node updated: " + handler.isNodeUpdated());
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Conf changes of node " + node.getName() + " failed", e);
            }
        }
    }

    /** Reverts each node, last node first; a node that fails is logged and the next one still runs. */
    public void revertConfChanges() {
        File backupDir = getBackupDir();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            ConfNode node = nodes.get(i);
            try {
                createHandler(node).revertChanges(node, new File(productConfHome), new File(productHome), backupDir);
                LOG.info("Conf changes of node " + node.getName() + " reverted");
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Revert of conf changes of node " + node.getName() + " failed", e);
            }
        }
    }

    private File getBackupDir() {
        String name = changesFile.getName();
        return new File(new File(changesFile.getAbsoluteFile().getParentFile(), "backup"),
                name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name);
    }

    private static AbstractConfChanges createHandler(ConfNode node) throws ReflectiveOperationException {
        return (AbstractConfChanges) Class.forName(node.getAttribute("class")).getDeclaredConstructor().newInstance();
    }
}
