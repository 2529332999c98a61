// Stand-in for the host platform's class of this name: common error codes of the payroll base layer and their texts.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SWCErrorInfoEnum {
    COMMON_DATA_RIGHT_CHANGED("1000200", "对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "SWCErrorInfoEnum_0");

    private final String errCode;
    private final String errInfo;
    private final String resId;

    SWCErrorInfoEnum(String errCode, String errInfo, String resId) {
        this.errCode = errCode;
        this.errInfo = errInfo;
        this.resId = resId;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrInfo() {
        return ResManager.loadKDString(errInfo, resId, "swc-hsbp-common");
    }
}
