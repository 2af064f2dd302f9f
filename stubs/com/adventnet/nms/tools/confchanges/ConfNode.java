// Stand-in for the conf-changes framework's node: a <node> element naming its handler class and holding update nodes.
package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.XMLNode;

import java.util.Vector;

public class ConfNode {

    private final XMLNode element;

    private final Vector<ConfUpdateNode> updates = new Vector<>();

    ConfNode(XMLNode element) {
        this.element = element;
        for (XMLNode child : element.getChildNodes()) {
            if ("update".equals(child.getNodeName())) {
                updates.add(new ConfUpdateNode(child));
            }
        }
    }

    /** The node's name attribute. */
    public String getName() {
        return element.getAttribute("name");
    }

    /** The attribute's value, or null when the node has no such attribute. */
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    public Vector<ConfUpdateNode> getAllUpdateNodes() {
        return updates;
    }
}
