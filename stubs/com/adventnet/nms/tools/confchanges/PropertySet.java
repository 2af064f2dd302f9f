// Stand-in for the conf-changes framework's property set: a <propertyset> element with its nested sets and properties.
package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.XMLNode;

import java.util.Vector;

public class PropertySet {

    private final XMLNode element;

    private final Vector<PropertySet> sets = new Vector<>();

    private final Vector<Property> properties = new Vector<>();

    PropertySet(XMLNode element) {
        this.element = element;
        for (XMLNode child : element.getChildNodes()) {
            if ("propertyset".equals(child.getNodeName())) {
                sets.add(new PropertySet(child));
            } else if ("property".equals(child.getNodeName())) {
                properties.add(new Property(child.getAttributes()));
            }
        }
    }

    /** The attribute's value, or null when the set has no such attribute. */
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    public Vector<PropertySet> getAllPropertySet() {
        return sets;
    }

    public Vector<Property> getAllProperties() {
        return properties;
    }
}
