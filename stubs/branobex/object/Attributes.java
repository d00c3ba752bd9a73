// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.object;

import java.util.HashMap;

/**
 * A map of named values.
 */
public class Attributes extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * @param key The name.
     * @return The value as a string, or null when absent.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
