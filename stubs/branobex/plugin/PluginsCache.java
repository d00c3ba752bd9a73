// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.plugin;

/**
 * The host's cache of installed plugins; nothing on it is called here.
 */
public class PluginsCache {
}
