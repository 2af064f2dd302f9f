// Stand-in for the server's XML file reader: parses a file (DOM) into an XMLNode tree.
package com.adventnet.nms.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataReader {

    private final XMLNode root;

    /** Reads the file (every caller asks for no validation); throws IllegalStateException when it cannot be read or parsed. */
    public XMLDataReader(String fileName, boolean validate) {
        try {
            root = toNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read XML file " + fileName + ": " + e.getMessage(), e);
        }
    }

    public XMLNode getRootNode() {
        return root;
    }

    private static XMLNode toNode(Element element) {
        XMLNode node = new XMLNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            node.getAttributes().put(a.getNodeName(), a.getNodeValue());
        }
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                node.getChildNodes().add(toNode((Element) list.item(i)));
            }
        }
        return node;
    }
}
