// Stand-in for the host platform's class of this name: the texts of the payroll import.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public class ImportConstants {
    public static String IMPORT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("引入模板错误", "ImportConstants_0", "swc-hsbp-common");
    }
}
