// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.object;

/**
 * An installed plugin, or the one a manifest describes.
 */
public class Plugin {

    private final String name;
    private final String version;

    /**
     * @param name The plugin's name.
     * @param version Its version, or null.
     */
    public Plugin(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The version, or null.
     */
    public String getVersion() {
        return version;
    }
}
