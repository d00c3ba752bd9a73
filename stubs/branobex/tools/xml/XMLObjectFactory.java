// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.tools.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import branobex.api.BranoBexContext;
import branobex.object.Plugin;
import branobex.tools.GeneralException;

/**
 * Turns the host's XML into its objects; this stand-in knows only Plugin.
 */
public class XMLObjectFactory {

    private static final XMLObjectFactory instance = new XMLObjectFactory();

    /**
     * @return The one factory.
     */
    public static XMLObjectFactory getInstance() {
        return instance;
    }

    /**
     * Parse XML into an object.
     *
     * @param context The context.
     * @param xml The XML text.
     * @param validate Whether to validate; the stand-in has no DTD to validate against.
     * @return A Plugin for a root element Plugin.
     * @throws GeneralException Malformed XML or an unknown root element.
     */
    public Object parseXml(BranoBexContext context, String xml, boolean validate) throws GeneralException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new GeneralException("Could not parse XML", e);
        }
        if (!"Plugin".equals(root.getTagName())) {
            throw new GeneralException("Unknown XML object: " + root.getTagName());
        }
        String version = root.hasAttribute("version") ? root.getAttribute("version") : null;
        return new Plugin(root.getAttribute("name"), version);
    }
}
