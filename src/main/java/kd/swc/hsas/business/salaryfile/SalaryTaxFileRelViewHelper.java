/*
 * Connects the salary-file form with the personal tax file form (itc_taxfile) and with tax-file
 * creation. It copies same-named field values from the salary file into the tax file form and
 * warns when the user changes a tax field away from the salary file's value. It decides whether
 * the add-tax-file controls are shown, from the payroll region's tax calculation switch and the
 * user's add permission. saveTaxFile creates a tax file from salary-file values and links it
 * through SalaryTaxFileRelServiceHelper, and showTaxFilePreview opens a tax file for viewing.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.form.ShowType;
import kd.bos.base.BaseShowParameter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;

public class SalaryTaxFileRelViewHelper {

    /** 值与薪资档案不一致的提示回调前缀，后接字段标识 */
    private static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";

    /** 不从薪资档案带过来的字段 */
    private static final Set<String> NOT_COPY_FIELDS = new HashSet<>(Arrays.asList("id", "number", "status", "enable",
        "boid", "creator", "createtime", "modifier", "modifytime"));

    /**
     * 个税档案取薪资档案页面上同名字段的值
     *
     * @param fireChange 是否触发值更新事件
     */
    public static void initTaxFileBySalaryFile(IFormView salaryFileView, IFormView taxFileView, boolean fireChange) {
        DynamicObject salaryFile = salaryFileView.getModel().getDataEntity();
        // Without fireChange, the copy runs between beginInit and endInit so that setValue raises
        // no change events; the matching check at the end closes the init.
        if (!fireChange) {
            taxFileView.getModel().beginInit();
        }
        // The field list comes from the tax file entity. A field is copied only when the salary
        // file also has it, its value is not null and it is outside NOT_COPY_FIELDS; references
        // are passed as their primary key.
        for (String field : EntityMetadataCache.getDataEntityType(taxFileView.getEntityId()).getAllFields().keySet()) {
            Object value = salaryFile.containsProperty(field) ? salaryFile.get(field) : null;
            if (value != null && !NOT_COPY_FIELDS.contains(field)) {
                taxFileView.getModel().setValue(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        if (!fireChange) {
            taxFileView.getModel().endInit();
        }
    }

    /**
     * 个税档案字段改成与薪资档案不同的值时提示
     */
    public static void propertyOfTaxChanged(IFormView taxFileView, IDataEntityProperty property, Object newValue) {
        // The salary-file form must be the parent view. Without a parent, or when the salary file
        // has no field of the same name, no check is made.
        IFormView salaryFileView = taxFileView.getParentView();
        String field = property.getName();
        if (salaryFileView == null || !salaryFileView.getModel().getDataEntity().containsProperty(field)) {
            return;
        }
        Object salaryFileValue = salaryFileView.getModel().getDataEntity().get(field);
        // References are compared by primary key, so picking the same base-data row counts as
        // equal; a null salary-file value never triggers a warning.
        if (salaryFileValue == null || Objects.equals(pkOf(salaryFileValue), pkOf(newValue))) {
            return;
        }
        String message = MessageFormat.format(ResManager.loadKDString("“{0}”与薪资档案不一致，请确认。",
            "SalaryTaxFileRelViewHelper_0", "swc-hsas-business"), field);
        // The callback id is the prefix plus the field name, for example VALUE_NOT_SAME_TIPS_name,
        // so the confirm handler can tell which field raised it.
        taxFileView.showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(VALUE_NOT_SAME_TIPS + field));
    }

    /**
     * Reduces a reference to its primary key and leaves other values unchanged, so a base-data
     * object and its raw id compare equal.
     */
    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * 国家是否启用了个税计算服务
     */
    public static boolean enableTaxCal(Long countryId) {
        // Only a Boolean TRUE counts; null or any other result means disabled.
        return Boolean.TRUE.equals(TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId));
    }

    /**
     * 当前用户是否有“人员个税档案”的“新增”权限
     */
    public static boolean hasTaxFileAddPerm() {
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "itc_taxfile", "47156aff000000ac");
    }

    /**
     * 发薪管理属地未启用个税计算时隐藏“新增个税档案”
     */
    public static void showOrHideTaxFile(IFormView view) {
        // This only hides the controls and never shows them; showing is left to the form's default
        // or to propertyOfSalaryChanged.
        if (!enableTaxCal(view.getModel().getDataEntity().getLong("payrollregion.id"))) {
            view.setVisible(Boolean.FALSE, "addtaxfilecheckbox", "addtaxfileflex");
        }
    }

    /**
     * 薪资档案字段变更：新增档案的属地变化时，按属地是否启用个税计算及新增个税档案权限显示“新增个税档案”
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue, Object oldValue) {
        // Acts only on payrollregion changes in a form opened to add a new record.
        if ("payrollregion".equals(fieldKey) && OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
            // The controls are shown only when the new value is a base-data object with tax
            // calculation enabled and the user may add tax files; clearing the region hides them.
            boolean visible = newValue instanceof DynamicObject && enableTaxCal(((DynamicObject) newValue).getLong("id")) && hasTaxFileAddPerm();
            view.setVisible(visible, "addtaxfilecheckbox", "addtaxfileflex");
        }
    }

    /**
     * 新增个税档案的基本校验：需已选员工，且属地启用了个税计算
     */
    public static boolean standardValidate(IFormView view) {
        DynamicObject salaryFile = view.getModel().getDataEntity();
        String message = null;
        // The employee is checked before the region, so a form missing both reports only the
        // employee message.
        if (salaryFile.getLong("person.id") == 0L) {
            message = ResManager.loadKDString("请先选择员工，再新增个税档案。", "SalaryTaxFileRelViewHelper_1", "swc-hsas-business");
        } else if (!enableTaxCal(salaryFile.getLong("payrollregion.id"))) {
            message = ResManager.loadKDString("发薪管理属地未启用个税计算，不能新增个税档案。", "SalaryTaxFileRelViewHelper_2", "swc-hsas-business");
        }
        if (message != null) {
            view.showErrorNotification(message);
        }
        return message == null;
    }

    /**
     * 为薪资档案新增个税档案（itc_taxfile）并关联，返回关联关系。mode 1：仅校验（档案未保存）；mode 3：新增并关联。
     * isNewTaxFile 为 false 时仅在勾选了“新增个税档案”时处理。人员已有个税档案时不再新增。
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, Long salaryFileId, int mode, boolean isNewTaxFile) {
        DynamicObject salaryFile = view.getModel().getDataEntity();
        // When isNewTaxFile is false and addtaxfilecheckbox is not ticked, the call ends with
        // success and no data.
        if (!isNewTaxFile && !salaryFile.getBoolean("addtaxfilecheckbox")) {
            return BaseResult.success(null);
        }
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("itc_taxfile");
        // Any existing tax file for the same person blocks creation.
        DynamicObject exist = taxHelper.queryOne("id,number", new QFilter[] {new QFilter("person.id", "=", salaryFile.getLong("person.id"))});
        if (exist != null) {
            String message = MessageFormat.format(ResManager.loadKDString("该人员已有个税档案{0}，不能重复新增。",
                "SalaryTaxFileRelViewHelper_3", "swc-hsas-business"), exist.getString("number"));
            // In mode 1 the duplicate is a failure; in every other mode it comes back as a tip.
            return mode == 1 ? BaseResult.fail(message) : BaseResult.tip(message);
        }
        // Mode 1 stops after the checks and writes nothing; any other mode value goes on to create
        // and link.
        if (mode == 1) {
            return BaseResult.success(null);
        }
        // The new tax file reuses the salary file's number and name, takes its country from the
        // payroll region and is saved with status C.
        DynamicObject taxFile = taxHelper.generateEmptyDynamicObject();
        taxFile.set("number", salaryFile.getString("number"));
        taxFile.set("name", salaryFile.getString("name"));
        taxFile.set("person", salaryFile.get("person"));
        taxFile.set("country", salaryFile.get("payrollregion"));
        taxFile.set("status", "C");
        taxHelper.saveOne(taxFile);
        // The link points at the id read from taxFile after it was saved, and no old link is
        // replaced.
        BaseResult<Object> related = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile.getLong("id"), salaryFileId, null);
        // A link failure comes back as a failure carrying the link helper's message.
        if (!related.isSuccess()) {
            return BaseResult.fail(related.getMessage());
        }
        // 返回关联关系（个税档案 taxfile、个税属地 taxregion）
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // The link is reloaded by the value relateSalaryWithTaxFile returned; its tax region is
        // then set to the salary file's payroll region and saved a second time.
        DynamicObject rel = relHelper.queryOne(related.getData());
        rel.set("taxregion", salaryFile.get("payrollregion"));
        relHelper.saveOne(rel);
        return BaseResult.success(rel);
    }

    /**
     * 无新增个税档案权限时，新增薪资档案弹窗不含个税档案区域，高度收回到薪资档案部分
     */
    public static void resetHeight(BaseShowParameter showParameter) {
        // The height changes only when the open style already has inline CSS; a missing permission
        // with no CSS leaves the parameter as it is.
        if (!hasTaxFileAddPerm() && showParameter.getOpenStyle().getInlineStyleCss() != null) {
            showParameter.getOpenStyle().getInlineStyleCss().setHeight("420px");
        }
    }

    /**
     * 以查看状态打开个税档案
     */
    public static void showTaxFilePreview(long taxFileId, long taxRegionId, int mode, IFormView view, boolean isInContainer) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("itc_taxfile");
        showParameter.setPkId(taxFileId);
        showParameter.setStatus(OperationStatus.VIEW);
        // The tax region is passed as the countryId custom parameter in string form.
        showParameter.setCustomParam("countryId", String.valueOf(taxRegionId));
        // Opens as a modal dialog in view status.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
