/*
 * Form plugin for a form that creates a personal tax file from the salary file screen. Opening is
 * cancelled unless there is a parent page, and the lookup fields for organization, employee group
 * and tax unit send their selection events back to this plugin. Before binding, empty dropdown
 * fields are filled from a remote service by country. After new data is created, fields are
 * prefilled from an hsas_ parent form. Each lookup list is narrowed by the user's permissions.
 * When the view is destroyed, GlobalParam is cleared.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 在薪资档案界面创建关联的人员个税档案页面插件
 */
public class SalaryFileAddTaxFileTmpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 个税申报应用ID
     */
    public static final String APP_ID_ITC = "17/+CT1QBPNP";
    /**
     * 个税申报应用编码
     */
    public static final String APP_ITC = "itc";
    /**
     * 个税档案页面号
     */
    private static final String PAGE_ITC_TAX_FILE = "itc_taxfile";
    /**
     * 纳税单位字段标识
     */
    private static final String TAX_UNIT = "taxunit";
    /**
     * Prefix for confirmation callback IDs; the text after it is read as a control key, so
     * "VALUE_NOT_SAME_TIPS_taxunit" points at the taxunit control.
     */
    public static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";
    private static final Log LOGGER = LogFactory.getLog(SalaryFileAddTaxFileTmpPlugin.class);

    /**
     * Marks the form as the tax file page with a fixed permission item ID, the same ID that
     * beforeF7Select uses for the organization lookup.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        parameter.setCustomParam("customHREntityNumber", PAGE_ITC_TAX_FILE);
        parameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
    }

    /**
     * The form only opens when it has a parent page; an empty parent page ID cancels the opening.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String parentPageId = showParameter.getParentPageId();
        if (SWCStringUtils.isEmpty(parentPageId)) {
            e.setCancel(true);
        }
    }

    /**
     * Hooks the three lookup controls to this plugin so beforeF7Select can filter each of them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit empGroup = this.getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);
        BasedataEdit taxUnit = this.getControl("taxunit");
        taxUnit.addBeforeF7SelectListener(this);
    }

    /**
     * Dropdown items are loaded only for a real country; a missing countryId or "0" leaves the
     * dropdowns as configured.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String countryId = (String) getView().getFormShowParameter().getCustomParam("countryId");
        if (StringUtils.isEmpty(countryId) || StringUtils.equals("0", countryId)) {
            return;
        }
        // 收集未配置下拉项的下拉框字段
        List<String> dataProps = Lists.newArrayList();
        // Only combo fields with no items in the metadata are collected, so items defined at
        // design time are never overwritten.
        EntityMetadataCache.getDataEntityType(getView().getEntityId()).getAllFields().forEach((field, property) -> {
            if (property instanceof ComboProp && CollectionUtils.isEmpty(((ComboProp) property).getComboItems())) {
                dataProps.add(field);
            }
        });
        // Sends a single-country list and the collected field keys to the remote service; the
        // reply map is read for success, message and data.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit",
                "TaxBaseDataApiService", "findDataByCountry",
                new Object[]{Lists.newArrayList(Long.valueOf(countryId)), dataProps});

        // A missing or unconvertible success flag becomes false, so the call counts as failed and
        // the service message is shown.
        Boolean success = (Boolean) BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        LOGGER.info("by ns findDataByCountry success = {} result = {}", success, result);
        if (!success) {
            String message = String.valueOf(result.get("message"));
            getView().showErrorNotification(message);
            return;
        }
        // The table's row key is the country ID, its column key is a field key, and its cell is an
        // ordered value-to-label map.
        HashBasedTable<Long, String, LinkedHashMap<String, String>> data = (HashBasedTable<Long, String, LinkedHashMap<String, String>>) result
                .get("data");
        Map<Long, Map<String, LinkedHashMap<String, String>>> rowMap = data.rowMap();
        // Each entry becomes a combo item in insertion order; for example, {"1":"A","2":"B"}
        // becomes items captioned A and B with values 1 and 2.
        rowMap.get(Long.valueOf(countryId)).forEach((dataProp, valueMap) -> {
            List<ComboItem> items = new ArrayList<>(valueMap.size());
            for (Map.Entry<String, String> valuePair : valueMap.entrySet()) {
                items.add(new ComboItem(new LocaleString(valuePair.getValue()), valuePair.getKey()));
            }
            // Each column key returned by the service is used directly as the control key of a
            // combo edit.
            ComboEdit comboEdit = (ComboEdit) getControl(dataProp);
            comboEdit.setComboItems(items);
        });

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change is passed to the helper with the new value from the first change
        // row.
        SalaryTaxFileRelViewHelper.propertyOfTaxChanged(getView(), e.getProperty(), e.getChangeSet()[0].getNewValue());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Callbacks without the prefix are ignored; when the key names a field editor, it gets
        // setFocus(false), and other controls are left alone.
        if (callBackId.startsWith(VALUE_NOT_SAME_TIPS)) {
            String substring = callBackId.substring(VALUE_NOT_SAME_TIPS.length());
            Control control = getView().getControl(substring);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setFocus(false);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Prefilling runs only when the parent form's ID starts with hsas_, which means the form
        // was opened from a salary-side page.
        if (parentView != null && parentView.getFormShowParameter().getFormId().startsWith("hsas_")) {
            SalaryTaxFileRelViewHelper.initTaxFileBySalaryFile(parentView, view, false);
        }
        // Limits the employee-group lookup to the group IDs returned for the itc application code,
        // using an id-in filter.
        List<Long> empGroupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber(APP_ITC);
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        BasedataEdit empGroupEdit = this.getControl("empgroup");
        empGroupEdit.setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * F7选择联动
     *
     * @param beforeF7SelectEvent F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Chooses the filter by the name of the lookup field; fields without a case are left
        // unfiltered.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String permItemId = "47156aff000000ac";
        Set<Long> taxUnitSetByPermItem;
        switch (fieldKey) {
            case "org":
                // Users with permission on all organizations see every organization; anyone else
                // sees only the organizations listed in the result.
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(APP_ID_ITC, PAGE_ITC_TAX_FILE, permItemId);
                // 没有全部组织权限时，限制可选组织为有权限的组织
                if (!permOrgResult.hasAllOrgPerm()) {
                    LOGGER.info("SalaryFileAddTaxFileTmpPlugin permOrgResult.getHasPermOrgs：{}", permOrgResult.getHasPermOrgs());
                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                    listShowParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            case "empgroup":
                // Superusers skip the filter, and a null permission set also leaves the list
                // unrestricted.
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> empgrpSetByPermItem = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID_ITC, PAGE_ITC_TAX_FILE);
                    if (empgrpSetByPermItem != null) {
                        ListShowParameter paramEmp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        QFilter filterEmp = new QFilter("id", "in", empgrpSetByPermItem);
                        paramEmp.getListFilterParameter().setFilter(filterEmp);
                        LOGGER.info("人员个税档案有权限的人员组：{}",SerializationUtils.toJsonString(empgrpSetByPermItem));
                    }
                }
                break;
            case TAX_UNIT:
                // For tax units, a selected tax region replaces the list filter with a country
                // match, and a region ID of 0 means no region is selected.
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // 按所选纳税区域过滤纳税单位
                long taxRegionId = getModel().getDataEntity().getLong("taxregion.id");
                if (taxRegionId != 0L) {
                    param.getListFilterParameter().setFilter(new QFilter("admindivision.country.id", "=", taxRegionId));
                }
                // The tax unit lookup is checked against a different permission item ID than the
                // organization lookup.
                permItemId = "47150e89000000ac";
                taxUnitSetByPermItem = SWCPermissionServiceHelper.getTaxUnitSetByPermItem(APP_ID_ITC, PAGE_ITC_TAX_FILE, permItemId);
                if (taxUnitSetByPermItem != null) {
                    QFilter filterUnit = new QFilter("id", "in", taxUnitSetByPermItem);
                    // The permission filter is added to the existing QFilters, so it applies
                    // together with the region filter.
                    param.getListFilterParameter().getQFilters().add(filterUnit);
                    LOGGER.info("人员个税档案有权限的纳税单位：{}",SerializationUtils.toJsonString(taxUnitSetByPermItem));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Destroying the view also clears GlobalParam, so its values are not left behind after this
     * form closes.
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }
}
