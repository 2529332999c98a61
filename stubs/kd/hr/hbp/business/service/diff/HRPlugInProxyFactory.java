// Stand-in for the host platform's class of this name: builds extension-point proxies.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}
