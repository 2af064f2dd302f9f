// Stand-in for the persistence library's start-up settings: the persistence configuration values of the install (e.g. DBName).
package com.adventnet.persistence;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A value is the value attribute of the first <configuration name="..." value="..."/> element of
 * that name, read from <server.dir>/conf/customer-config.xml (the install's own settings, the file
 * FirewallPostProcess writes DBName into), else from
 * <server.dir>/conf/Persistence/persistence-configurations.xml; null when neither has it.
 */
public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    public static String getConfigurationValue(String name) {
        String confDir = System.getProperty("server.dir", ".") + File.separator + "conf" + File.separator;
        String[] files = {confDir + "customer-config.xml", confDir + "Persistence" + File.separator + "persistence-configurations.xml"};
        for (String file : files) {
            String value = readValue(new File(file), name);
            if (value != null) {
                return value;
            }
        }
        LOGGER.log(Level.WARNING, "No configuration value for {0}", name);
        return null;
    }

    private static String readValue(File file, String name) {
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);
            NodeList list = doc.getElementsByTagName("configuration");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                if (name.equals(element.getAttribute("name"))) {
                    return element.getAttribute("value");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
        }
        return null;
    }
}
