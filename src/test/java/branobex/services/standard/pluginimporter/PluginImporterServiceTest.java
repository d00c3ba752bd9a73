/*
 * Tests PluginImporterService the way the host runs it: each test points the application home at a
 * temporary folder, builds plugin zips in drop-in folders, stores already installed plugins in a
 * shared context, runs the service once and reads back the installed versions. The helpers zip,
 * plugin and installed set up the files and the context; run builds a fresh service with a
 * definition, and version reports what the context then holds.
 */
package branobex.services.standard.pluginimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import branobex.api.BranoBexContext;
import branobex.object.Attributes;
import branobex.object.Plugin;
import branobex.object.ServiceDefinition;
import branobex.tools.GeneralException;

/**
 * Runs the service as the host does, on zips in a temporary application home.
 */
public class PluginImporterServiceTest {

    /**
     * Default drop-in folders, relative to the application home, which the tests expect when the
     * definition carries no paths.
     */
    private static final String INSTALL = "plugins/system/SSB/install";
    private static final String UNINSTALL = "plugins/system/SSB/uninstall";

    /**
     * Gives each test its own empty folder, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BranoBexContext context = new BranoBexContext();

    /**
     * Points the application home at the temporary folder.
     */
    @Before
    public void setUp() {
        // Util.getApplicationHome reads this property and falls back to the working directory, so
        // without it the service would scan the wrong place.
        System.setProperty("branobex.home", tmp.getRoot().getPath());
    }

    /**
     * Write a zip under the application home; a null manifest writes a zip without one.
     */
    private void zip(String dir, String file, String manifest) throws IOException {
        File folder = new File(tmp.getRoot(), dir);
        folder.mkdirs();
        // Each zip holds exactly one entry; with a null manifest that entry is an empty
        // readme.txt, so the archive is valid but has no manifest.xml.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, file)))) {
            out.putNextEntry(new ZipEntry(manifest == null ? "readme.txt" : "manifest.xml"));
            out.write(manifest == null ? new byte[0] : manifest.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Write a plugin zip into a drop-in folder; a null version leaves the attribute out.
     */
    private void plugin(String dir, String name, String version) throws IOException {
        // plugin("alpha", "1.0") writes alpha-1.0.zip holding <Plugin name="alpha"
        // version="1.0"/>; with a null version the file is alpha-null.zip and the parsed Plugin
        // gets a null version.
        zip(dir, name + "-" + version + ".zip", "<Plugin name=\"" + name + "\""
                + (version == null ? "" : " version=\"" + version + "\"") + "/>");
    }

    /**
     * Store installed plugins in the context.
     */
    private void installed(String... nameVersions) {
        // Arguments come in name, version pairs, so an odd count throws on the missing version;
        // saveObject keys them under Plugin.class.
        for (int i = 0; i < nameVersions.length; i += 2) {
            context.saveObject(nameVersions[i], new Plugin(nameVersions[i], nameVersions[i + 1]));
        }
    }

    /**
     * Run the service once with a definition carrying these attributes.
     */
    private void run(Attributes attributes) throws GeneralException {
        // A new service per run, so only the context and the files on disk carry over between
        // runs.
        PluginImporterService service = new PluginImporterService();
        service.setDefinition(new ServiceDefinition("Plugin Importer", attributes));
        service.execute(context);
    }

    /**
     * @return The installed plugin's version, null without one, or "absent".
     */
    private String version(String name) {
        // "absent" keeps a missing plugin apart from an installed one whose version is null.
        Plugin p = context.getObject(Plugin.class, name);
        return p == null ? "absent" : p.getVersion();
    }

    @Test
    public void installsNewPlugins() throws Exception {
        plugin(INSTALL, "alpha", "1.0");
        plugin(INSTALL, "beta", "2.3.1");
        run(null);
        assertEquals("1.0", version("alpha"));
        assertEquals("2.3.1", version("beta"));
    }

    @Test
    public void upgradesOnlyToNewerVersions() throws Exception {
        // A null installed version still counts as installed.
        installed("newer", "1.0", "same", "1.0", "older", "2.0", "tenth", "1.9", "segment", "1.2",
                "padded", "1.2", "unversioned", null, "nomanifestversion", "1.0", "labelled", "1.2-a");
        // Kept to check with assertSame that an equal version leaves the stored object in place
        // rather than reinstalling it.
        Plugin same = context.getObject(Plugin.class, "same");
        Plugin padded = context.getObject(Plugin.class, "padded");
        plugin(INSTALL, "newer", "1.1");
        plugin(INSTALL, "same", "1.0");
        plugin(INSTALL, "older", "1.5");
        plugin(INSTALL, "tenth", "1.10");
        plugin(INSTALL, "segment", "1.2.0");
        plugin(INSTALL, "padded", "1.02");
        plugin(INSTALL, "labelled", "1.3-b");
        plugin(INSTALL, "unversioned", "1.0");
        // An unversioned zip for an installed plugin, plus an unversioned uninstall zip, are both
        // expected to leave version 1.0 alone.
        plugin(INSTALL, "nomanifestversion", null);
        plugin(INSTALL, "fresh", null);
        plugin(UNINSTALL, "nomanifestversion", null);
        run(null);
        assertEquals("1.1", version("newer"));
        assertSame(same, context.getObject(Plugin.class, "same"));
        assertEquals("2.0", version("older"));
        // Expected comparisons: 1.10 beats 1.9, 1.2.0 beats 1.2, 1.02 equals 1.2, and 1.3-b does
        // not replace 1.2-a.
        assertEquals("1.10", version("tenth"));
        assertEquals("1.2.0", version("segment"));
        assertSame(padded, context.getObject(Plugin.class, "padded"));
        assertEquals("1.2-a", version("labelled"));
        assertEquals("1.0", version("unversioned"));
        assertEquals("1.0", version("nomanifestversion"));
        assertEquals("absent", version("fresh"));
    }

    @Test
    public void uninstallsOnlyTheInstalledVersion() throws Exception {
        installed("gone", "1.0", "kept", "2.0", "labelled", "1.2-a");
        // Removal is expected only when the uninstall zip's version equals the installed one; a
        // zip for a plugin never installed causes no failure.
        plugin(UNINSTALL, "gone", "1.0");
        plugin(UNINSTALL, "kept", "1.0");
        plugin(UNINSTALL, "never", "1.0");
        plugin(UNINSTALL, "labelled", "1.2-b");
        run(null);
        assertEquals("absent", version("gone"));
        assertEquals("2.0", version("kept"));
        assertEquals("absent", version("never"));
        assertEquals("1.2-a", version("labelled"));
    }

    @Test
    public void usesDropInPathsFromTheDefinition() throws Exception {
        installed("old", "1.0");
        plugin("in", "alpha", "1.0");
        plugin("out", "old", "1.0");
        // Once installpath is given, the default install folder is expected to be ignored.
        plugin(INSTALL, "ignored", "1.0");
        Attributes a = new Attributes();
        a.put("installpath", "in");
        a.put("uninstallpath", "out");
        run(a);
        assertEquals("1.0", version("alpha"));
        assertEquals("absent", version("old"));
        assertEquals("absent", version("ignored"));
    }

    @Test
    public void keepsTheDefaultUninstallPathWhenOnlyInstallPathIsGiven() throws Exception {
        installed("old", "1.0");
        plugin("in", "alpha", "1.0");
        plugin(UNINSTALL, "old", "1.0");
        Attributes a = new Attributes();
        a.put("installpath", "in");
        run(a);
        assertEquals("1.0", version("alpha"));
        assertEquals("absent", version("old"));
    }

    @Test
    public void skipsUnreadableAndNonZipFilesAndRejectsAZipWithoutManifest() throws Exception {
        // Named .zip but not a zip, so the run is expected to skip it and still install alpha;
        // other.txt is skipped for its extension.
        Files.write(new File(tmp.newFolder("plugins", "system", "SSB", "install"), "broken.zip").toPath(),
                "not a zip".getBytes(StandardCharsets.UTF_8));
        plugin(INSTALL, "alpha", "1.0");
        zip(INSTALL, "other.txt", "<Plugin name=\"other\" version=\"1.0\"/>");
        run(null);
        assertEquals("1.0", version("alpha"));
        assertEquals("absent", version("other"));

        // Runs again on the same context; unlike broken.zip, a readable zip without manifest.xml
        // is expected to fail the whole run with this message.
        zip(INSTALL, "nomanifest.zip", null);
        try {
            run(null);
            fail("a zip without manifest.xml was accepted");
        } catch (GeneralException e) {
            assertEquals("Invalid Plugin Archive", e.getMessage());
        }
    }
}
