// Stand-in for the host platform's class of this name: tells the platform's own apps.
package kd.bos.entity;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return appId != null && appId.startsWith("bos");
    }
}
