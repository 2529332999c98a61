// Stand-in for the host platform's class of this name: why calc persons could not be added.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CalPersonLockEnum {
    ADDING("1", "核算任务正在添加核算人员，请稍后再试。"), CALING("2", "核算任务正在计算，请稍后再试。"),
    DELETE("3", "核算任务正在删除核算人员，请稍后再试。");

    private final String code;
    private final String desc;

    CalPersonLockEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public static String getDesc(String code) {
        for (CalPersonLockEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, "CalPersonLockEnum_" + value.code, "swc-hsbp-common");
            }
        }
        return null;
    }
}
