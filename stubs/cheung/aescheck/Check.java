// Stand-in for the cheung.aescheck key library: the request key comes from the app.key setting (no key is held in the repository).
package cheung.aescheck;

public class Check {

    /** The key that encrypts and signs requests: the app.key system property, or null when it is not set. */
    public static String getKey() {
        return System.getProperty("app.key");
    }
}
