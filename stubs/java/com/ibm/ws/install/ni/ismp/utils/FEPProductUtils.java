// Stand-in for the installer's product lookup: reads a product file of a server install.
package com.ibm.ws.install.ni.ismp.utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FEPProductUtils {

    /**
     * Parses installLocation/properties/version/<productId, or BASE when null>.product; null when
     * that file does not exist.
     */
    public static Document getWASProductInfoByInstallLocation(String installLocation, String productId)
            throws ParserConfigurationException, SAXException, IOException {
        File product = new File(installLocation, "properties" + File.separator + "version" + File.separator
                + (productId == null ? "BASE" : productId) + ".product");
        if (!product.exists()) return null;
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(product);
    }
}
