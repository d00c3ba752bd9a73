// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.tools;

/**
 * The host's utilities that the service calls.
 */
public class Util {

    /**
     * @return The system property branobex.home, else the working directory.
     */
    public static String getApplicationHome() {
        return System.getProperty("branobex.home", System.getProperty("user.dir"));
    }
}
