// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.plugin;

import branobex.object.Plugin;

/**
 * The host's plugin installer; only its result is used here.
 */
public class PluginInstaller {

    /**
     * What an install did.
     */
    public static class PluginInstallationResult {

        private final Plugin plugin;

        /**
         * @param plugin The installed plugin.
         */
        public PluginInstallationResult(Plugin plugin) {
            this.plugin = plugin;
        }

        /**
         * @return The installed plugin.
         */
        public Plugin getPlugin() {
            return plugin;
        }
    }
}
