// Stand-in for the conf-changes framework's update node: an <update> element holding property sets.
package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.XMLNode;

import java.util.Vector;

public class ConfUpdateNode {

    private final String name;

    private final Vector<PropertySet> sets = new Vector<>();

    ConfUpdateNode(XMLNode element) {
        name = element.getAttribute("name") != null ? element.getAttribute("name") : "update";
        for (XMLNode child : element.getChildNodes()) {
            if ("propertyset".equals(child.getNodeName())) {
                sets.add(new PropertySet(child));
            }
        }
    }

    public Vector<PropertySet> getAllPropertySet() {
        return sets;
    }

    /** The update's name attribute ("update" when it has none). */
    @Override
    public String toString() {
        return name;
    }
}
