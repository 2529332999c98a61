/*
 * Manages an entry grid of pay-account settings rows ("opentryentity") and keeps each row's linked
 * fields consistent as the user edits them. Each "...show" combo works as a switch: the value "1"
 * opens a filtered list form and caches the previous value and the focused row index in the page
 * cache, and closedCallBack then writes the picked name and id into that row or puts the old value
 * back. Any other show value is written straight into the row's code field, and the row's data
 * field is cleared. Row writes happen between beginInit and endInit, followed by updateView on the
 * grid. A package-data listener decides which cells can be edited from the payment way and the pay
 * category.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class PaySalaryAccountConfigBasePlugin extends SWCDataBaseEdit implements PaySalaryAccountConstants,BeforeF7SelectListener {
    private static final String SALARYITEMBACK = "donothing_salaryitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("oppaysubject");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("opentryentity");
        // Runs as each grid cell is packaged for the client, so editability is decided per row and
        // per cell rather than once for the whole grid.
        entryGrid.addPackageDataListener(packageDataEvent -> {
            Object source = packageDataEvent.getSource();
            // seq is 1-based while setEnable takes a 0-based row index, hence seq - 1 below (seq 3
            // means row 2).
            int seq = packageDataEvent.getRowData().getInt("seq");
            if (source instanceof DecimalEdit) {
                String pay_way = packageDataEvent.getRowData().getString("oppaymentway");
                if ("oppayamount".equals(((DecimalEdit) source).getKey())) {
                    // Payment way "0" locks oppayamount, and the matching branch below unlocks
                    // oppayscale, so exactly one of the two is editable in any row.
                    if ("0".equals(pay_way)) {
                        ((DecimalEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((DecimalEdit) source).setEnable("", true, seq - 1);
                    }
                }
                if ("oppayscale".equals(((DecimalEdit) source).getKey())) {
                    if ("0".equals(pay_way)) {
                        ((DecimalEdit) source).setEnable("", true, seq - 1);
                    } else {
                        ((DecimalEdit) source).setEnable("", false, seq - 1);
                    }
                }
            }
            if (source instanceof ComboEdit) {
                // The pay category is read through the row's pay type, so a row with no pay type
                // has no category to match.
                Long payKindId = packageDataEvent.getRowData().getLong("oppaytype.paycategory.id");
                if ("opbankpurposeshow".equals(((ComboEdit) source).getKey())) {
                    // Bank purpose and payroll relation stay editable only for categories listed
                    // in NEEDBANKCARDIDS; dealPayTypeChange clears both when the category leaves
                    // that set.
                    if (!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId)) {
                        ((ComboEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((ComboEdit) source).setEnable("", true, seq - 1);
                    }
                }
                if ("oppayrollacrelationshow".equals(((ComboEdit) source).getKey())) {
                    if (!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId)) {
                        ((ComboEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((ComboEdit) source).setEnable("", true, seq - 1);
                    }
                }
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String control = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (control) {
            case "oppaysubject":
                Long countryId = this.getModel().getDataEntity().getLong("country.id");
                QFilter filter = new QFilter("country.id", "=", countryId);
                Long useOrgId = this.getModel().getDataEntity().getLong("useorg.id");
                filter.and(BaseDataServiceHelper.getBaseDataFilter("hsbs_paysubject", useOrgId));
                showParameter.getListFilterParameter().setFilter(filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (SWCStringUtils.equals(opKey, "newentry")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
            int size = entryEntity.size();
            if (size > 0) {
                DynamicObject dynamicObjects = entryEntity.get(size - 1);
                DynamicObject payType = dynamicObjects.getDynamicObject("oppaytype");
                DynamicObject relation = dynamicObjects.getDynamicObject("oppayrollacrelationdata");
                if (payType == null) {
                    this.getModel().setValue("oppaytype", null, size - 1);
                }
                if (relation == null) {
                    // Gives the new row relation "0" and clears its data; the flag is stored just
                    // before the show field is set so that the change event it triggers skips
                    // dealChange.
                    this.getModel().setValue("oppayrollacrelation", "0", size - 1);
                    this.getModel().setValue("oppayrollacrelationdata", null, size - 1);
                    this.getPageCache().put("isNotChange", "true");
                    this.getModel().setValue("oppayrollacrelationshow", "0", size - 1);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        String newValue = value != null ? value.toString() : null;
        Object oldObjValue = e.getChangeSet()[0].getOldValue();
        String oldValue = oldObjValue != null ? oldObjValue.toString() : null;
        switch (fieldKey) {
            case "opsalaryitemshow":
                dealSalaryItemChange(newValue, oldValue);
                break;
            case "oppaycurrencyshow":
                String formId = "bd_currency";
                // formId is declared in this case but shares the switch scope, so the later cases
                // assign it again rather than redeclaring it.
                dealChange(fieldKey, newValue, oldValue, formId, "oppaycurrency");
                break;
            case "oppaymentway":
                dealPayWayChange(newValue);
                break;
            case "oppaytype":
                dealPayTypeChange(newValue);
                break;
            case "opbankpurposeshow":
                formId = "hbss_bankpurpose";
                dealChange(fieldKey, newValue, oldValue, formId, "opbankpurpose");
                break;
            case "oppayrollacrelationshow":
                String isNotChange = this.getPageCache().get("isNotChange");
                // The flag set in afterDoOperation is used once: it is removed here and the change
                // is ignored, so only that programmatic write is skipped.
                if (SWCStringUtils.isNotEmpty(isNotChange)) {
                    this.getPageCache().remove("isNotChange");
                    return;
                }
                formId = "hbss_payrollacrelation";
                dealChange(fieldKey, newValue, oldValue, formId, "oppayrollacrelation");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "opsalaryitemshow":
            case "oppaycurrencyshow":
            case "opbankpurposeshow":
            case "oppayrollacrelationshow":
                setRowValue(actionId, event);
                break;
            default:
                break;
        }
    }

    /**
     * Salary-item counterpart of dealChange: "1" opens the hsbs_salaryitem list, and any other
     * value becomes the row's opsalaryitem with its data cleared.
     */
    private void dealSalaryItemChange(String newValue, String oldValue) {
        String formId = "hsbs_salaryitem";
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // getFocusRow returns -1 when no grid row has focus, and then nothing is written to a row.
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        if (StringUtils.equals("1", newValue)) {
            showF7SelectListForm("opsalaryitemshow", formId);
            // The old value and row index are cached under the keys that setRowValue reads back
            // when the list closes.
            getView().getPageCache().put("opsalaryitemshow", oldValue);
            getView().getPageCache().put("opsalaryitemshowIndex", String.valueOf(index));
        } else {
            this.getModel().beginInit();
            if (index == -1) {
                this.getModel().endInit();
                this.getView().updateView("opentryentity");
                return;
            }
            this.getModel().setValue("opsalaryitem", newValue, index);
            this.getModel().setValue("opsalaryitemdata", "", index);
            this.getModel().endInit();
            getView().updateView("opentryentity", index);
        }
    }

    /**
     * A null payment way is ignored; "0" means the row is paid by scale and "1" by a fixed amount.
     */
    private void dealPayWayChange(String payWayNew) {
        if (null != payWayNew) {
            this.getModel().beginInit();
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            int index = proxy.getEntryState("opentryentity").getFocusRow();
            if (index == -1) {
                this.getModel().endInit();
                return;
            }
            if ("0".equals(payWayNew)) {
                // A scale-based row cannot keep an amount, so the amount is cleared.
                this.getModel().setValue("oppayamount", null, index);
            } else if ("1".equals(payWayNew)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
                DynamicObject amountSetting = entryEntity.get(index);
                // Switching a row to amount pays only part of the item, so a scale row for the
                // same salary item is added right below it if none exists yet.
                if (!this.checkIsHavePayProportionSalaryItem(entryEntity, amountSetting)) {
                    // Example: row 0 holds item X and is switched to "1"; no row has X with way
                    // "0", so row 1 is created as a copy of row 0 with way "0", scale 100 and
                    // amount 0, and row 1 gets the focus.
                    this.getModel().createNewEntryRow("opentryentity", index + 1, null);
                    setPayProportionEntryData(amountSetting, index + 1);
                    proxy.getEntryState("opentryentity").setFocusRow(index+1);
                }
                this.getModel().setValue("oppayscale", null, index);
                // The currency value here is read without a row index, unlike the per-row check in
                // dealChange.
                if ("0".equals(this.getModel().getValue("oppaycurrency"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请确保维护的发放金额小数位不超过核算币种精度要求，否则将影响后续生成发放设置。", "PayAccountUseConfigPlugin_25", "swc-hsas-formplugin", new Object[0]));
                }
            }
            this.getModel().endInit();
            getView().updateView("opentryentity");
        }
    }

    /**
     * When the new pay type's category is not in NEEDBANKCARDIDS, clears the show, code and data
     * fields for bank purpose and payroll relation on the focused row, so values the grid will
     * then lock are not kept.
     */
    private void dealPayTypeChange(String payTypeNew) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        if (null != payTypeNew) {
            if (index == -1) {
                this.getModel().endInit();
                this.getView().updateView("opentryentity");
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
            DynamicObject amountSetting = entryEntity.get(index);
            Long payCategoryId = amountSetting.getLong("oppaytype.paycategory.id");
            if (!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
                this.getModel().setValue("opbankpurposeshow", "", index);
                this.getModel().setValue("opbankpurpose", "", index);
                this.getModel().setValue("opbankpurposedata", null, index);
                this.getModel().setValue("oppayrollacrelationshow", "", index);
                this.getModel().setValue("oppayrollacrelation", "", index);
                this.getModel().setValue("oppayrollacrelationdata", null, index);

            }
        }
        this.getModel().endInit();
        getView().updateView("opentryentity", index);
    }

    /**
     * field is the code key, and field + "data" its reference key; for example, fieldKey
     * "oppaycurrencyshow" with field "oppaycurrency" clears "oppaycurrencydata".
     */
    private void dealChange(String fieldKey, String newValue, String oldValue, String formId, String field) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        if (StringUtils.equals("1", newValue)) {
            // The cache must be filled before the list opens, because setRowValue reads the index
            // and old value under these keys when it closes.
            getView().getPageCache().put(fieldKey, oldValue);
            getView().getPageCache().put(fieldKey + "Index", String.valueOf(index));
            showF7SelectListForm(fieldKey, formId);
        } else {
            if ("oppaycurrencyshow".equals(fieldKey)) {
                // Unlike dealPayWayChange, this reads the payment way of the focused row itself.
                if ("1".equals(this.getModel().getValue("oppaymentway",index))){
                    this.getView().showTipNotification(ResManager.loadKDString("请确保维护的发放金额小数位不超过核算币种精度要求，否则将影响后续生成发放设置。", "PayAccountUseConfigPlugin_25", "swc-hsas-formplugin", new Object[0]));
                }
            }
            this.getModel().beginInit();
            if (index == -1) {
                this.getModel().endInit();
                this.getView().updateView("opentryentity");
                return;
            }
            // The data field is cleared before the code is set, so the row never pairs the new
            // code with a record picked earlier.
            this.getModel().setValue(field + "data", "", index);
            this.getModel().setValue(field, newValue, index);
            this.getModel().endInit();
            getView().updateView("opentryentity", index);
        }
    }

    /**
     * True when any row, amountSetting included, has the same opsalaryitem mark and salary item id
     * and payment way "0"; a row whose way is "1" can never match.
     */
    private boolean checkIsHavePayProportionSalaryItem(DynamicObjectCollection entryEntity, DynamicObject amountSetting) {
        String salaryMark = amountSetting.getString("opsalaryitem");
        Long salaryItemId = amountSetting.getLong("opsalaryitemdata.id");
        Optional<DynamicObject> optional = entryEntity.stream()
                .filter(e -> SWCStringUtils.equals(salaryMark, e.getString("opsalaryitem")) && salaryItemId.equals(e.getLong("opsalaryitemdata.id"))&& "0".equals(e.getString("oppaymentway")))
                .findAny();
        return optional.isPresent();
    }

    private void setRowValue(String actionId, ClosedCallBackEvent event) {
        // Returned rows are null or empty when the list closes without a pick, which leads to the
        // restore branch.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        this.getModel().beginInit();
        // The index must have been cached when the list was opened; a cached -1 means no row had
        // focus, and nothing is written.
        int index = Integer.parseInt(this.getView().getPageCache().get(actionId + "Index"));
        if (index == -1) {
            this.getModel().endInit();
            return;
        }
        if (selectedRows != null && !selectedRows.isEmpty()) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            // This setValue passes no row index, while the code and data writes below target the
            // cached row.
            this.getModel().setValue(actionId, selectedRow.getName());
            // The code key is the action id with "show" removed, e.g. "opbankpurposeshow" becomes
            // "opbankpurpose"; the code becomes "1" and the data field gets the picked primary
            // key.
            String data = actionId.replace("show", "");
            this.getModel().setValue(data, "1", index);
            this.getModel().setValue(data + "data", selectedRow.getPrimaryKeyValue(), index);
        } else {
            String oldName = getView().getPageCache().get(actionId);
            // On cancel, the show combo gets back the value it held before "1" was chosen, so it
            // does not stay on "1".
            this.getModel().setValue(actionId, oldName, index);
        }
        this.getModel().endInit();
        this.getView().updateView("opentryentity");
    }

    /**
     * sign becomes the action id of the close callback, so it must be one of the show keys that
     * closedCallBack handles.
     */
    private void showF7SelectListForm(String sign, String formId) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        showParameter.setCloseCallBack(new CloseCallBack(this, sign));
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        // Every list opened here shows only records whose enable is "1" and whose status is "C".
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        if ("opsalaryitemshow".equals(sign)) {
            final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Long useOrgId = dataEntity.getLong("useorg.id");
            Long countryId = dataEntity.getLong("country.id");
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(formId, useOrgId));
            // Salary items also need base-data sharing for the header's use organisation, and a
            // country equal to the header's country or 0.
            filterList.add(new QFilter("country", "in", Arrays.asList(countryId, 0L)));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Copies the source row's salary item, currency, subject, pay type, bank purpose and payroll
     * relation into the row at index, then makes that row scale-based with scale 100 and amount 0.
     */
    private void setPayProportionEntryData(DynamicObject amountSetting, int index) {
        this.getModel().setValue("opsalaryitemshow", amountSetting.getString("opsalaryitemshow"), index);
        this.getModel().setValue("opsalaryitem", amountSetting.getString("opsalaryitem"), index);
        this.getModel().setValue("opsalaryitemdata", amountSetting.getDynamicObject("opsalaryitemdata"), index);
        this.getModel().setValue("oppaycurrencyshow", amountSetting.getString("oppaycurrencyshow"), index);
        this.getModel().setValue("oppaycurrency", amountSetting.getString("oppaycurrency"), index);
        this.getModel().setValue("oppaycurrencydata", amountSetting.getDynamicObject("oppaycurrencydata"), index);
        this.getModel().setValue("oppaymentway", "0", index);
        this.getModel().setValue("oppayscale", 100, index);
        this.getModel().setValue("oppayamount", 0, index);
        this.getModel().setValue("oppaysubject", amountSetting.getDynamicObject("oppaysubject") , index);
        this.getModel().setValue("oppaytype", amountSetting.getDynamicObject("oppaytype") , index);
        this.getModel().setValue("opbankpurposeshow", amountSetting.getString("opbankpurposeshow"), index);
        this.getModel().setValue("opbankpurpose", amountSetting.getString("opbankpurpose"), index);
        this.getModel().setValue("opbankpurposedata", amountSetting.getDynamicObject("opbankpurposedata"), index);
        this.getModel().setValue("oppayrollacrelationshow", amountSetting.getString("oppayrollacrelationshow"), index);
        this.getModel().setValue("oppayrollacrelation", amountSetting.getString("oppayrollacrelation"), index);
        this.getModel().setValue("oppayrollacrelationdata", amountSetting.getDynamicObject("oppayrollacrelationdata"), index);
    }
}
