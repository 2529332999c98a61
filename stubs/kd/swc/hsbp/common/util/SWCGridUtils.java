// Stand-in for the host platform's class of this name: sets the style of a grid row in the browser.
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {
    public static void setGridStyle(IClientViewProxy proxy, String entryKey, int row, String style, String value) {
        proxy.invokeControlMethod(entryKey, "setRowStyle", row, style, value);
    }
}
