// Stand-in for the host platform's licence service: the certificate check stays in force and
// this stand-in, having no licence server, always refuses.
package kd.bos.license;

public class LicenseServiceHelper {
    /** Whether the certificate covers a function for so many users: never, here. */
    public static boolean checkPerformGroup(String groupNumber, int userCount) {
        return false;
    }
}
