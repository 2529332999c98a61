package kd.swc.hsas.business.salaryfile;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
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
        if (!fireChange) {
            taxFileView.getModel().beginInit();
        }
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
        IFormView salaryFileView = taxFileView.getParentView();
        String field = property.getName();
        if (salaryFileView == null || !salaryFileView.getModel().getDataEntity().containsProperty(field)) {
            return;
        }
        Object salaryFileValue = salaryFileView.getModel().getDataEntity().get(field);
        if (salaryFileValue == null || Objects.equals(pkOf(salaryFileValue), pkOf(newValue))) {
            return;
        }
        String message = MessageFormat.format(ResManager.loadKDString("“{0}”与薪资档案不一致，请确认。",
            "SalaryTaxFileRelViewHelper_0", "swc-hsas-business"), field);
        taxFileView.showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(VALUE_NOT_SAME_TIPS + field));
    }

    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * 国家是否启用了个税计算服务
     */
    public static boolean enableTaxCal(Long countryId) {
        return Boolean.TRUE.equals(TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId));
    }

    /**
     * 当前用户是否有“人员个税档案”的“新增”权限
     */
    public static boolean hasTaxFileAddPerm() {
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "itc_taxfile", "47156aff000000ac");
    }
}
