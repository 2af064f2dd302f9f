// Stand-in for the server's XML tree node: an element's name, attributes and child elements.
package com.adventnet.nms.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class XMLNode {

    private final String name;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final Vector<XMLNode> children = new Vector<>();

    XMLNode(String name) {
        this.name = name;
    }

    public String getNodeName() {
        return name;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Vector<XMLNode> getChildNodes() {
        return children;
    }
}
