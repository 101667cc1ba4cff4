// Stand-in for the cheung.signatrue app-signature check: there is no maker's signature to check against, so it always refuses.
package cheung.signatrue;

public class Check {

    /**
     * Checks the app's signature. With no maker's signature to compare with, the check never passes:
     * it throws, so the screen that runs it (WelcomeActivity) does not get past it.
     */
    public static void CheckOut() {
        throw new SecurityException("app signature check failed: no signature to verify against");
    }
}
