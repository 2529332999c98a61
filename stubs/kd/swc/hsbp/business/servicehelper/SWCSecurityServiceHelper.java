// Stand-in for the host platform's class of this name: marks forms opened by the application's own
// code, and refuses to open a marked-only form that arrives without the mark.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class SWCSecurityServiceHelper {
    private static final String FLAG = "swcsecurityflag";

    public static void setSwcSecurityFlag(FormShowParameter showParameter) {
        showParameter.setCustomParam(FLAG, Boolean.TRUE);
    }

    public static void checkSwcSecurityFlag(PreOpenFormEventArgs args) {
        Object flag = args.getFormShowParameter().getCustomParam(FLAG);
        if (!Boolean.TRUE.equals(flag) && !"true".equals(String.valueOf(flag))) {
            args.setCancel(true);
            args.setCancelMessage("非法访问。");
        }
    }
}
