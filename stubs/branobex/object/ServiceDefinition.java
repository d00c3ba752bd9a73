// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.object;

import java.util.Map;

/**
 * The definition that the host hands a service.
 */
public class ServiceDefinition {

    private final String name;
    private final Attributes attributes;

    /**
     * @param name The service's name.
     * @param attributes Its attributes, or null.
     */
    public ServiceDefinition(String name, Attributes attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The attributes, or null.
     */
    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * @return The definition as XML.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder("<ServiceDefinition name=\"" + name + "\">");
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                xml.append("<entry key=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\"/>");
            }
        }
        return xml.append("</ServiceDefinition>").toString();
    }
}
