// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.server;

import branobex.plugin.PluginsCache;

/**
 * The host's environment.
 */
public class Environment {

    private static final Environment environment = new Environment();

    private final PluginsConfiguration pluginsConfiguration = new PluginsConfiguration();
    private final PluginsCache pluginsCache = new PluginsCache();

    /**
     * The host's settings for installing plugins.
     */
    public static class PluginsConfiguration {

        private final boolean runSqlScripts = true;
        private final boolean importObjects = true;

        /**
         * @return Whether an install runs the plugin's SQL scripts.
         */
        public boolean isRunSqlScripts() {
            return runSqlScripts;
        }

        /**
         * @return Whether an install imports the plugin's objects.
         */
        public boolean isImportObjects() {
            return importObjects;
        }
    }

    /**
     * @return The one environment.
     */
    public static Environment getEnvironment() {
        return environment;
    }

    /**
     * @return The plugin settings.
     */
    public PluginsConfiguration getPluginsConfiguration() {
        return pluginsConfiguration;
    }

    /**
     * @return The plugins cache.
     */
    public PluginsCache getPluginsCache() {
        return pluginsCache;
    }
}
