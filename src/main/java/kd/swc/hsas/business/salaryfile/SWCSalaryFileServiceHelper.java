/*
 * Static helpers for the salary file form: opening a file in a new main tab, defaulting a new
 * entry row's currency from the file's payroll group, reading that currency id, and building
 * filters for choosing an employment record. Currency lookups load only the file's payrollgroup
 * field and treat a currency id of 0 as absent.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.Date;
import java.util.ArrayList;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务帮助类
 */
public class SWCSalaryFileServiceHelper {

    private static final String SALARY_FILE = "hsas_salaryfile";

    /**
     * 打开薪资档案
     *
     * @param salaryFileId 薪资档案id
     * @param view 当前页面
     * @param readOnly "true"时以查看状态打开
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, String readOnly) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(SALARY_FILE);
        showParameter.setPkId(salaryFileId);
        showParameter.setCustomParam("salaryfileid", salaryFileId);
        showParameter.setCustomParam("readOnly", readOnly);
        // Boolean.parseBoolean gives VIEW only for "true" in any case; null or any other text
        // opens in EDIT, while the raw string still goes into the readOnly param.
        showParameter.setStatus(Boolean.parseBoolean(readOnly) ? OperationStatus.VIEW : OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    /**
     * 新增分录行（第size行）的币别取薪资档案所在薪资核算组的币别
     *
     * @param view 子表页面
     * @param size 分录行数
     */
    public static void setCurrencyIntoEntryentity(IFormView view, int size) {
        // The model's salaryfile reference comes first; only when it reads 0 is the salaryfileid
        // custom param used.
        long salaryFileId = view.getModel().getDataEntity().getLong("salaryfile.id");
        if (salaryFileId == 0L) {
            Object param = view.getFormShowParameter().getCustomParam("salaryfileid");
            // A non-numeric param throws NumberFormatException; a missing one leaves 0.
            salaryFileId = param == null ? 0L : Long.parseLong(String.valueOf(param));
        }
        DynamicObject salaryFile = new SWCDataServiceHelper(SALARY_FILE).queryOne("payrollgroup", salaryFileId);
        if (salaryFile == null || salaryFile.getLong("payrollgroup.currency.id") == 0L) {
            return;
        }
        // size - 1 is the last row's index, e.g. size 3 sets row 2, so size must be at least 1.
        view.getModel().setValue("currency", salaryFile.getLong("payrollgroup.currency.id"), size - 1);
    }

    /**
     * 以查看状态打开薪资档案
     *
     * @param salaryFileId 薪资档案id
     * @param view 当前页面
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        assembleSalaryFileDataAndOpenFormView(salaryFileId, view, "true");
    }

    /**
     * 薪资档案所在薪资核算组的币别id，档案或币别不存在时为null
     *
     * @param salaryFileId 薪资档案id
     */
    public static Long getCurrencyId(String salaryFileId) {
        // Null or empty ids return null without a query; non-numeric text throws
        // NumberFormatException.
        if (salaryFileId == null || salaryFileId.isEmpty()) {
            return null;
        }
        DynamicObject salaryFile = new SWCDataServiceHelper(SALARY_FILE).queryOne("payrollgroup", Long.parseLong(salaryFileId));
        long currencyId = salaryFile == null ? 0L : salaryFile.getLong("payrollgroup.currency.id");
        return currencyId == 0L ? null : currencyId;
    }

    /**
     * 主要岗位（任职经历）选择的过滤条件：员工当前版本、生效中的任职经历；日期不为空时取该日期有效的
     *
     * @param employeeId 员工id
     * @param date 日期
     */
    public static List<QFilter> getEmpList(long employeeId, Date date) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee.id", "=", employeeId));
        // Both flags are compared against the string "1".
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        filters.add(new QFilter("datastatus", "=", "1"));
        if (date != null) {
            // Both bounds are inclusive, so a record starting or ending on the date still matches.
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">=", date));
        }
        return filters;
    }
}
