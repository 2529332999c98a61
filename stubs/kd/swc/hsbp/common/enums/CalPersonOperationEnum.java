// Stand-in for the host platform's class of this name: the operations on a payroll task's
// persons; the key names the operation's lock.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    CANCEL_CAL("cancel_cal", "cancel_cal", "cancel_cal"),
    OP_ADDCALPERSON("addcalperson", "addcalperson", "addcalperson"),
    OP_ADDEXCCALPERSON("addexccalperson", "addexccalperson", "addexccalperson"),
    OP_APPROVE("approve", "approve", "approve"),
    OP_AUDIT("audit", "audit", "audit"),
    OP_CAL("cal", "cal", "cal"),
    OP_CAL_RESULT_COVER("cal_result_cover", "cal_result_cover", "cal_result_cover"),
    OP_CREATCOSTEALLOT("creatcosteallot", "creatcosteallot", "creatcosteallot"),
    OP_CREATEAPPROVE("createapprove", "createapprove", "createapprove"),
    OP_CREATEPAY("createpay", "createpay", "createpay"),
    OP_CREATESALARY("createsalary", "createsalary", "createsalary"),
    OP_DELBIZDATA("delbizdata", "delbizdata", "delbizdata"),
    OP_DELCALPERSON("delcalperson", "delcalperson", "delcalperson"),
    OP_DELCOSTALLOT("delcostallot", "delcostallot", "delcostallot"),
    OP_DELDETAIL("deldetail", "deldetail", "deldetail"),
    OP_DISAPPROVE("disapprove", "disapprove", "disapprove"),
    OP_GENBIZDATA("genbizdata", "genbizdata", "genbizdata"),
    OP_IMPORT("import", "import", "import"),
    OP_IMPORT_PRORATION("import_proration", "import_proration", "import_proration"),
    OP_PRORATION_COVER("proration_cover", "proration_cover", "proration_cover"),
    OP_RECOVERSALARY("recoversalary", "recoversalary", "recoversalary"),
    OP_REFRESH("updatecalperson", "refresh", "refresh"),
    OP_SHOWAPPROVEDETAIL("showapprovedetail", "showapprovedetail", "showapprovedetail"),
    OP_UNAUDIT("donothing_unaudit", "unaudit", "unaudit"),
    OP_VIEWBAKINFO("viewbakinfo", "viewbakinfo", "viewbakinfo"),
    OP_VIEWCALREPORTHIS("viewcalreporthis", "viewcalreporthis", "viewcalreporthis"),
    OP_VIEWCOSTALLOTDETAIL("viewcostallotdetail", "viewcostallotdetail", "viewcostallotdetail"),
    OP_VIEWFEEDBACK("viewfeedback", "viewfeedback", "viewfeedback"),
    OP_VIEWPAYDETAIL("viewpaydetail", "viewpaydetail", "viewpaydetail"),
    OP_VIEW_COVER_DATA("view_cover_data", "view_cover_data", "view_cover_data"),
    OP_VIEW_IMPORT_DATA("view_import_data", "view_import_data", "view_import_data"),
    OP_VIEW_OP_LOG("view_op_log", "view_op_log", "view_op_log");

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
