// Stand-in for the host platform's class of this name: the operations on a payroll task's
// persons; the key names the operation's lock, the name is the one the screen shows.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    CANCEL_CAL("cancel_cal", "计算回滚", "cancel_cal"),
    OP_ADDCALPERSON("addcalperson", "添加人员", "addcalperson"),
    OP_ADDEXCCALPERSON("addexccalperson", "手工增补人员", "addexccalperson"),
    OP_APPROVE("approve", "审批通过", "approve"),
    OP_AUDIT("audit", "审核", "audit"),
    OP_CAL("cal", "计算", "cal"),
    OP_CAL_RESULT_COVER("cal_result_cover", "计算结果覆盖", "cal_result_cover"),
    OP_CREATCOSTEALLOT("creatcosteallot", "生成分摊明细", "creatcosteallot"),
    OP_CREATEAPPROVE("createapprove", "生成审批单", "createapprove"),
    OP_CREATEPAY("createpay", "生成发放明细", "createpay"),
    OP_CREATESALARY("createsalary", "发布工资条", "createsalary"),
    OP_DELBIZDATA("delbizdata", "撤回业务数据", "delbizdata"),
    OP_DELCALPERSON("delcalperson", "删除人员", "delcalperson"),
    OP_DELCOSTALLOT("delcostallot", "删除分摊明细", "delcostallot"),
    OP_DELDETAIL("deldetail", "删除发放明细", "deldetail"),
    OP_DISAPPROVE("disapprove", "反审批", "disapprove"),
    OP_GENBIZDATA("genbizdata", "生成业务数据", "genbizdata"),
    OP_IMPORT("import", "导入数据", "import"),
    OP_IMPORT_PRORATION("import_proration", "导入分段数据", "import_proration"),
    OP_PRORATION_COVER("proration_cover", "分段结果覆盖", "proration_cover"),
    OP_RECOVERSALARY("recoversalary", "回收工资条", "recoversalary"),
    OP_REFRESH("updatecalperson", "更新人员", "refresh"),
    OP_SHOWAPPROVEDETAIL("showapprovedetail", "查看审批单", "showapprovedetail"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "unaudit"),
    OP_VIEWBAKINFO("viewbakinfo", "查看备份", "viewbakinfo"),
    OP_VIEWCALREPORTHIS("viewcalreporthis", "查看计算历史", "viewcalreporthis"),
    OP_VIEWCOSTALLOTDETAIL("viewcostallotdetail", "查看分摊明细", "viewcostallotdetail"),
    OP_VIEWFEEDBACK("viewfeedback", "查看反馈", "viewfeedback"),
    OP_VIEWPAYDETAIL("viewpaydetail", "查看发放明细", "viewpaydetail"),
    OP_VIEW_COVER_DATA("view_cover_data", "查看覆盖数据", "view_cover_data"),
    OP_VIEW_IMPORT_DATA("view_import_data", "查看导入数据", "view_import_data"),
    OP_VIEW_OP_LOG("view_op_log", "查看修改日志", "view_op_log");

    private final String operationKey;
    private final String operationName;
    private final String permission;

    CalPersonOperationEnum(String operationKey, String operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPermission() {
        return permission;
    }

    /** The operation of a key: its own key, or a list's "donothing_" item of it (underscores dropped). */
    public static CalPersonOperationEnum getCalOperationEnum(String key) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(key) || ("donothing_" + value.operationKey.replace("_", "")).equals(key)) {
                return value;
            }
        }
        return null;
    }
}
