package branobex.services.standard.pluginimporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.object.Attributes;
import branobex.object.Plugin;
import branobex.object.ServiceDefinition;
import branobex.plugin.PluginInstaller;
import branobex.plugin.PluginsCache;
import branobex.server.Environment;
import branobex.server.Service;
import branobex.service.plugin.PluginsService;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;

/**
 * A service that automatically installs plugins that are dropped in to the
 * install drop-in directory and uninstalls those dropped in to the uninstall
 * drop-in directory.
 */

public class PluginImporterService extends Service {

    private static Log log = LogFactory.getLog(PluginImporterService.class);

    private String INSTALL_PLUGIN_DROP_IN_PATH = "/plugins/system/SSB/";
    private String INSTALL_PLUGIN_DROP_IN_PATH_INSTALL = INSTALL_PLUGIN_DROP_IN_PATH + "install";
    private String INSTALL_PLUGIN_DROP_IN_PATH_UNINSTALL = INSTALL_PLUGIN_DROP_IN_PATH + "uninstall";
    private String INSTALL_PATH_KEY = "installpath";
    private String UNINSTALL_PATH_KEY = "uninstallpath";

    /**
     * Each value describes the manifest in the drop-in zip relative to the installed plugin, so
     * INSTALLED_OLDER_VERSION means the zip is older than what is installed.
     */
    public static enum InstallStatus {
        /** not currently installed * */
        NOT_INSTALLED,
        /** currently installed version is the same as the Manifest indicates **/
        INSTALLED_SAME_VERSION,
        /** the Manifest indicates an older version than the currently installed one **/
        INSTALLED_OLDER_VERSION,
        /** the Manifest indicates a newer version than the currently installed one **/
        INSTALLED_NEWER_VERSION;
    }

    public void configure(BranoBexContext context) throws GeneralException {
        // we don't need to configure here
    }

    @Override
    public void execute(BranoBexContext context) throws GeneralException {

        log.debug("Starting service " + this.getName());

        // grab any attributes from the service definition
        // and set them
        ServiceDefinition sd = getDefinition();
        // This must run before either directory is scanned, because it replaces the drop-in paths
        // used below. Install is processed before uninstall, so a zip with the same version in
        // both folders is left installed, or freshly installed, and then removed in the same run.
        configFromSdAttributes(sd);

        // process for install plugins
        processInstallDirectory(context);

        // process for uninstall plugins
        processUninstallDirectory(context);

        log.debug("Exiting service " + this.getName());

    }

    /**
     * Returns a list of files in the path. If it is not a valid directory it
     * returns null.
     * 
     * @param relativePath The path to the directory.
     * @return Files or null if it is not a valid path.
     * @throws GeneralException A failure
     */
    private File[] getFiles(String relativePath) throws GeneralException {
        if (log.isDebugEnabled()) {
            log.debug("Getting files for path: " + relativePath);
        }
        // The path is resolved under the application home. A missing directory or a non-directory
        // yields null, which callers treat as nothing to do.
        File appDir = new File(Util.getApplicationHome());
        File dir = new File(appDir, relativePath);

        File[] directoryListing = null;
        if ((dir != null) && dir.exists() && dir.isDirectory()) {
            if (log.isDebugEnabled()) {
                log.debug("Plugin scanner executing on: " + dir.getAbsolutePath());
            }

            directoryListing = dir.listFiles();
        }

        return directoryListing;
    }

    /**
     * Update the install paths based on the config in the service def. If the
     * attributes don't exist, self default to their defaults.
     * 
     * @param sd The service definition. This may be null if the defintion does
     *        not exist.
     * @throws GeneralException A failure.
     */
    private void configFromSdAttributes(ServiceDefinition sd) throws GeneralException {
        if (sd != null) {
            if (log.isDebugEnabled()) {
                log.debug("got service definition: " + sd.toXml());
            }
            Attributes a = sd.getAttributes();
            if (a != null) {
                log.debug("we found valid attributes map in service def");
                // Each path is replaced only when its key is given; otherwise it keeps its default.
                if (a.getString(INSTALL_PATH_KEY) != null) {
                    this.INSTALL_PLUGIN_DROP_IN_PATH_INSTALL = a.getString(INSTALL_PATH_KEY);
                }
                if (a.getString(UNINSTALL_PATH_KEY) != null) {
                    this.INSTALL_PLUGIN_DROP_IN_PATH_UNINSTALL = a.getString(UNINSTALL_PATH_KEY);
                }
            }
        }
    }

    /**
     * Process the install directory. Compare the manifest.xml in each zip with
     * the object in the database to determine if we should install or upgrade
     * the plugin with that zip.
     * 
     * @param context The context.
     * @throws GeneralException A failure.
     */
    public void processInstallDirectory(BranoBexContext context) throws GeneralException {
        log.debug("Processing install directory.");
        // should just return all the files
        final File[] directoryListing = getFiles(INSTALL_PLUGIN_DROP_IN_PATH_INSTALL);
        // The zips are read on every run and nothing here moves or deletes them, so the version
        // check is what keeps a processed zip from being installed again.
        if (null == directoryListing) {
            return;
        }

        // iterate through files
        for (File child : directoryListing) {

            // check if zip file
            if (child.getName().endsWith(".zip")) {
                // A zip without manifest.xml throws out of getManifest, which ends this loop for
                // the remaining files. An unreadable zip returns null and is skipped.
                Plugin manifest = getManifest(context, child);
                if (manifest != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Checking manifest object for Plugin: " + manifest.getName());
                    }
                    InstallStatus result = checkPluginInstalled(context, manifest);
                    switch (result) {
                    case NOT_INSTALLED:
                        log.debug("Plugin is not currently installed.  Plugin will be installed.");
                        installPlugin(child, false, context);
                        break;

                    case INSTALLED_SAME_VERSION:
                        log.debug("Manifest indicates the same version of the plugin is already installed.  Plugin not imported.");
                        break;

                    case INSTALLED_OLDER_VERSION:
                        log.debug("Manifest indicates an older version of the plugin in the drop in folder.  Plugin not imported.");
                        break;

                    // This covers an upgrade. It also covers an installed plugin that has no
                    // version.
                    case INSTALLED_NEWER_VERSION:
                        log.debug("The plugin in the drop in folder is newer than the one currently installed.  Plugin will be installed.");
                        installPlugin(child, false, context);
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Process the uninstall directory. Compare the manifest.xml in each zip
     * with the object in the database to determine if we should remove the
     * plugin in the file.
     * 
     * @param context The context.
     * @throws GeneralException A failure.
     */
    public void processUninstallDirectory(BranoBexContext context) throws GeneralException {

        log.debug("Processing uninstall directory");

        // should just return all the files
        final File[] directoryListing = getFiles(INSTALL_PLUGIN_DROP_IN_PATH_UNINSTALL);
        if (null == directoryListing) {
            return;
        }

        // iterate through files
        for (File child : directoryListing) {

            // check if zip file
            if (child.getName().endsWith(".zip")) {
                Plugin manifest = getManifest(context, child);
                if (manifest != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Checking manifest object for Plugin: " + manifest.getName());
                    }
                    InstallStatus result = checkPluginInstalled(context, manifest);
                    switch (result) {
                    case NOT_INSTALLED:
                        log.debug("Plugin in not installed, nothing to remove");
                        break;

                    // Removal happens only when the versions match, so a zip can never remove a
                    // different release of the plugin.
                    case INSTALLED_SAME_VERSION:
                        log.debug("Installed version of the plugin is the same as the drop in delete folder version, removing plugin");
                        uninstallPlugin(manifest.getName(), context);
                        break;

                    case INSTALLED_OLDER_VERSION:
                        log.debug("Installed version of the plugin is newer, cannot remove");
                        break;

                    case INSTALLED_NEWER_VERSION:
                        log.debug("Install version of the plugin is older, cannot remove");
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Install a plugin from a file.
     * 
     * @param file The plugin file.
     * @param cache True if it should be cached.
     * @param context The context.
     * @throws GeneralException A failure.
     */
    private void installPlugin(File file, boolean cache, BranoBexContext context)
            throws GeneralException {
        if (log.isDebugEnabled()) {
            log.debug("Attempting to install Plugin install file: " + file.getName());
        }
        FileInputStream stream = null;
        try {
            // The stream is closed in the finally block after installPlugin returns, so the
            // installer must consume it within that call. Only FileNotFoundException is caught;
            // failures from the install itself propagate to execute.
            stream = new FileInputStream(file);

            Environment env = Environment.getEnvironment();
            boolean runSqlScripts = env.getPluginsConfiguration().isRunSqlScripts();
            boolean importObjects = env.getPluginsConfiguration().isImportObjects();
            PluginsService.PluginInstallData data = new PluginsService.PluginInstallData(file.getName(), stream, cache,
                    runSqlScripts, importObjects);

            PluginsService service = new PluginsService(context);

            PluginInstaller.PluginInstallationResult installResult = service.installPlugin(data,
                    env.getPluginsCache());

            Plugin p = installResult.getPlugin();

            log.debug("successfully installed " + p.getName());
        } catch (FileNotFoundException e) {
            log.error(e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                log.error("Could not close resource file", e);
            }
        }

    }

    /**
     * Uninstall a plugin by name.
     * 
     * @param name The name of the plugin.
     * @param context The context.
     * @throws GeneralException A failure.
     */
    private void uninstallPlugin(String name, BranoBexContext context) throws GeneralException {
        // When the plugin is already absent, this only logs and does nothing else.
        Plugin p = context.getObject(Plugin.class, name);

        if (p == null) {
            if (log.isDebugEnabled()) {
                log.debug("unable to find plugin name: " + name);
            }
        } else {

            Environment env = Environment.getEnvironment();
            boolean runSqlScripts = env.getPluginsConfiguration().isRunSqlScripts();
            PluginsCache pluginsCache = env.getPluginsCache();
            PluginsService service = new PluginsService(context);

            service.uninstallPlugin(p, runSqlScripts, pluginsCache);
            if (log.isDebugEnabled()) {
                log.debug("successfully uninstalled; " + name);
            }
        }
    }

    /**
     * Check if the plugin is installed. This checks to see if the version of
     * the plugin is the same as the installed version.
     * 
     * @param context The context.
     * @param plugin The plugin object to compare against the database. This
     *        needs to have a valid version set.
     * @return The InstallStatus of the plugin related to is installed version.
     * @throws GeneralException A failure.
     */
    private InstallStatus checkPluginInstalled(BranoBexContext context, Plugin plugin)
            throws GeneralException {

        // A manifest without a version maps to INSTALLED_OLDER_VERSION, which neither installs nor
        // uninstalls.
        if (plugin.getVersion() == null) {
            return InstallStatus.INSTALLED_OLDER_VERSION;
        }

        Plugin p = context.getObjectByName(Plugin.class, plugin.getName());

        if (p == null) {
            return InstallStatus.NOT_INSTALLED;
        } else {
            String installedVersion = p.getVersion();

            // we've already checked to make sure Manifest.getVersion() isn't
            // null
            // if the installed version is null, then the drop-in version
            // counts as newer
            if (installedVersion == null) {
                // A versioned drop-in against an unversioned installed plugin counts as newer, so
                // it is installed.
                return InstallStatus.INSTALLED_NEWER_VERSION;
            } else if (installedVersion.equals(plugin.getVersion())) {
                return InstallStatus.INSTALLED_SAME_VERSION;
            } else {
                int v, vIns;
                String ver[] = plugin.getVersion().split("\\.");
                String verInstalled[] = installedVersion.split("\\.");

                // loop based on length of array to do some rudimentary major,
                // minor, point version compare
                // but be cautious of length mismatches
                int lastIdx = ver.length > verInstalled.length ? ver.length : verInstalled.length;
                // Segments are compared numerically from left to right, and a missing segment
                // counts as -1. For example, a drop-in of "1.2.0" against an installed "1.2"
                // compares 0 with -1 and is NEWER. A drop-in of "1.10" against "1.9" is also
                // NEWER, unlike a string comparison. A non-numeric segment such as "1.2-b" cannot
                // be compared; it maps to INSTALLED_OLDER_VERSION, which neither installs nor
                // uninstalls, and the run goes on with the other plugins.
                try {
                    for (int i = 0; i < lastIdx; i++) {
                        v = i < ver.length ? Integer.valueOf(ver[i]) : -1;
                        vIns = i < verInstalled.length ? Integer.valueOf(verInstalled[i]) : -1;
                        if (v != vIns) {
                            if (v > vIns) {
                                return InstallStatus.INSTALLED_NEWER_VERSION;
                            } else if (v < vIns) {
                                return InstallStatus.INSTALLED_OLDER_VERSION;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    log.error("Could not compare version strings " + plugin.getVersion() + " and "
                            + installedVersion + ", skipping " + plugin.getName());
                    return InstallStatus.INSTALLED_OLDER_VERSION;
                }

                // if we get here, something weird happened
                // just return a no install
                log.error("Could not compare version strings, defaulting to no install");
                // This is reached only when the strings differ but every segment is numerically
                // equal, for example "1.02" against "1.2". Treating that as the same version skips
                // install and allows uninstall.
                return InstallStatus.INSTALLED_SAME_VERSION;
            }
        }
    }

    /**
     * Get the manifest from the zip file.
     * 
     * @param context The context.
     * @param file The zip file.
     * @return The manifest or null if one could not be read.
     * @throws GeneralException A failure.
     */
    private Plugin getManifest(BranoBexContext context, File file) throws GeneralException {
        ZipFile zip = null;
        Reader reader = null;
        try {
            zip = new ZipFile(file.getAbsolutePath());
            // The manifest must sit at the zip root under exactly this name.
            final ZipEntry manifest = zip.getEntry("manifest.xml");
            if (manifest == null) {
                throw new GeneralException("Invalid Plugin Archive");
            }

            InputStream mIs = zip.getInputStream(manifest);
            final char[] buffer = new char[1024];
            final StringBuilder out = new StringBuilder();
            reader = new InputStreamReader(mIs, "UTF-8");
            // read returns -1 at end of stream, so the loop stops there. Only the rsz characters
            // actually read are appended on each pass.
            for (int rsz = reader.read(buffer, 0, buffer.length); rsz >= 0; rsz = reader.read(
                    buffer, 0, buffer.length)) {
                out.append(buffer, 0, rsz);
            }

            String mStr = out.toString();
            // The manifest XML is parsed into a Plugin object whose name and version drive the
            // version comparison. Only IOException is caught below, so other failures from parsing
            // propagate to the caller.
            return (Plugin) XMLObjectFactory.getInstance().parseXml(context, mStr, true);
        } catch (IOException e1) {
            log.error("IOExcpetion in getManifest()", e1);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e1) {
                log.error("Could not close stream in get Manifest()", e1);
            }
        }
        // This null is reached only after an IOException, and callers skip the file when they get
        // it.
        return null;
    }

}
