// Stand-in for the persistence library's XML data loader: a data XML file of one element per row into a DataObject.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data XML format: each child element of the root is one row; its name is the table, its
 * attributes are the columns, e.g.
 * <pre>
 * &lt;data&gt;
 *   &lt;ConfFile FILEID="1" URL="conf/do/RestApi.xml"/&gt;
 * &lt;/data&gt;
 * </pre>
 * Values stay text (the database connection sends text untyped, so it meets numeric columns).
 * The three-argument form with replacePatterns true replaces, in every value, each occurrence of
 * a key of the map by its value.
 */
public class Xml2DoConverter {

    private static final Logger LOGGER = Logger.getLogger(Xml2DoConverter.class.getName());

    public static DataObject transform(String fileName) throws Exception {
        return transform(new File(fileName).toURI().toURL());
    }

    public static DataObject transform(URL url) throws Exception {
        return transform(url, false, null);
    }

    public static DataObject transform(URL url, boolean replacePatterns, Map patterns) throws Exception {
        Document doc;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        }
        DataObject dobj = new WritableDataObject();
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            String table = element.getTagName();
            Row row = new Row(table);
            NamedNodeMap attrs = element.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                Attr attr = (Attr) attrs.item(j);
                String value = attr.getValue();
                if (replacePatterns && patterns != null) {
                    for (Object o : patterns.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        value = value.replace(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
                row.set(attr.getName(), value);
            }
            dobj.addRow(row);
        }
        LOGGER.log(Level.INFO, "Read the data of {0}", url);
        return dobj;
    }
}
