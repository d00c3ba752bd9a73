package branobex.example;

import branobex.api.BranoBexContext;
import branobex.object.Attributes;
import branobex.object.Plugin;
import branobex.object.ServiceDefinition;
import branobex.services.standard.pluginimporter.PluginImporterService;
import branobex.tools.GeneralException;

/**
 * Plays the host's scheduler: runs the plugin importer every few seconds until stopped and prints
 * the installed plugins after each run. Arguments: [installpath [uninstallpath]].
 */
public class PluginImporterExample {

    /**
     * @param args The optional installpath and uninstallpath attributes.
     * @throws InterruptedException When stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        BranoBexContext context = new BranoBexContext();
        Attributes attributes = null;
        if (args.length > 0) {
            attributes = new Attributes();
            attributes.put("installpath", args[0]);
            if (args.length > 1) {
                attributes.put("uninstallpath", args[1]);
            }
        }
        PluginImporterService service = new PluginImporterService();
        service.setDefinition(new ServiceDefinition("Plugin Importer", attributes));
        while (true) {
            try {
                service.execute(context);
            } catch (GeneralException e) {
                System.out.println("Run failed: " + e.getMessage());
            }
            System.out.println("Installed plugins:");
            for (Plugin p : context.getObjects(Plugin.class)) {
                System.out.println("  " + p.getName() + " " + p.getVersion());
            }
            Thread.sleep(5000);
        }
    }
}
