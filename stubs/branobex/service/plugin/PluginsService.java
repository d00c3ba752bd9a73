// A plain stand-in for the BranoBex server's class of this name, not the server's own:
// it records the manifest's plugin in the context, and runs no scripts and imports no objects.
package branobex.service.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import branobex.api.BranoBexContext;
import branobex.object.Plugin;
import branobex.plugin.PluginInstaller.PluginInstallationResult;
import branobex.plugin.PluginsCache;
import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

/**
 * Installs and removes plugins.
 */
public class PluginsService {

    private final BranoBexContext context;

    /**
     * What an install reads.
     */
    public static class PluginInstallData {

        private final String fileName;
        private final InputStream stream;

        /**
         * @param fileName The zip's name.
         * @param stream The zip.
         * @param cache True if it should be cached.
         * @param runSqlScripts Whether to run the plugin's SQL scripts.
         * @param importObjects Whether to import the plugin's objects.
         */
        public PluginInstallData(String fileName, InputStream stream, boolean cache, boolean runSqlScripts,
                boolean importObjects) {
            this.fileName = fileName;
            this.stream = stream;
        }
    }

    /**
     * @param context The context.
     */
    public PluginsService(BranoBexContext context) {
        this.context = context;
    }

    /**
     * Install the plugin in the zip, in place of any installed plugin of the same name. The stream
     * is read within this call and left open.
     *
     * @param data The zip.
     * @param cache The plugins cache.
     * @return The result.
     * @throws GeneralException A zip without manifest.xml, or one that can't be read.
     */
    public PluginInstallationResult installPlugin(PluginInstallData data, PluginsCache cache) throws GeneralException {
        try {
            ZipInputStream zip = new ZipInputStream(data.stream);
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if ("manifest.xml".equals(e.getName())) {
                    String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    Plugin plugin = (Plugin) XMLObjectFactory.getInstance().parseXml(context, xml, true);
                    context.saveObject(plugin.getName(), plugin);
                    return new PluginInstallationResult(plugin);
                }
            }
        } catch (IOException e) {
            throw new GeneralException("Could not read " + data.fileName, e);
        }
        throw new GeneralException("No manifest.xml in " + data.fileName);
    }

    /**
     * Remove a plugin.
     *
     * @param plugin The installed plugin.
     * @param runSqlScripts Whether to run the plugin's SQL scripts.
     * @param cache The plugins cache.
     */
    public void uninstallPlugin(Plugin plugin, boolean runSqlScripts, PluginsCache cache) {
        context.removeObject(Plugin.class, plugin.getName());
    }
}
