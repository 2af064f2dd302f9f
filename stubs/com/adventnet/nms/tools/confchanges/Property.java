// Stand-in for the conf-changes framework's property: the attributes of one <property> element.
package com.adventnet.nms.tools.confchanges;

import java.util.Hashtable;
import java.util.Map;

public class Property {

    private final Hashtable<String, String> attributes = new Hashtable<>();

    Property(Map<String, String> attrs) {
        attributes.putAll(attrs);
    }

    public Hashtable<String, String> getAttributeList() {
        return attributes;
    }
}
