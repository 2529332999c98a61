/*
 * Controls the proration generation rule form, whose rule rows depend on the chosen country or
 * region. Adding a row and opening the proration item picker both stop with a tip until a country
 * is set. If rows exist when the country changes, a confirm dialog carries the old country id, so
 * Cancel can put it back and any other answer clears every row. Picking a change reason resets
 * that row's proration type and item. beforeF7Select narrows both lookups with filters built from
 * the current form values.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationgenrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class ProrationGenRuleEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Salary item type id compared against salaryitemtype so that items of that type are left out
     * of the proration item picker.
     */
    private static final Long SALARY_ITEM_TYPE_SOCIAL_INSURANCE = 1393357138549742592L;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit changeReasonBase = getView().getControl("changereason");
        changeReasonBase.addBeforeF7SelectListener(this);
        BasedataEdit  prorationItemBase = getView().getControl("prorationitem");
        prorationItemBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the newentry operation is checked; cancelling it while country is empty keeps rows
        // from being added before the item filter and the clear-on-switch logic have a country to
        // work with.
        if(SWCStringUtils.equals(operateKey,"newentry")){
            DynamicObject country =(DynamicObject) this.getModel().getValue("country");
            if(country==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。", "ProrationGenRuleEdit_1", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        // 当切换国家，确认后清空所有分段
        if (SWCStringUtils.equals(fieldKey, "country")) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // With no rows there is nothing to lose, so the new country is accepted without a
            // dialog.
            if (CollectionUtils.isNotEmpty(entry)) {
                ChangeData changeData = event.getChangeSet()[0];
                Object customerValue;
                // The dialog carries a string custom value, so a missing old country travels as 0
                // and an existing one as its id; for example old id 1001 becomes "1001" and null
                // becomes "0", and confirmCallBack reverses this.
                if(changeData.getOldValue() == null){
                    customerValue = 0L;
                }
                else {
                    customerValue = ((DynamicObject) changeData.getOldValue()).getLong("id");
                }

                this.getView().showConfirm(ResManager.loadKDString("切换后，将清空\u201c规则设置\u201d。是否切换？", "ProrationGenRuleEdit_0", "swc-hsas-formplugin",
                                                                   new Object[0]),
                                           "",
                                           MessageBoxOptions.OKCancel, null,
                                           new ConfirmCallBackListener("changeCountry"),
                                           null,
                                            String.valueOf(customerValue));
            }
        } else if (SWCStringUtils.equals(fieldKey, "changereason")) {
            // The type reset to "0" and the item clear are written in init mode for the edited row
            // only, and updateView then refreshes that row's item cell.
            this.getModel().beginInit();
            this.getModel().setValue("prorationtype", "0",event.getChangeSet()[0].getRowIndex());
            this.getModel().setValue("prorationitem", null,
                                     event.getChangeSet()[0].getRowIndex(),
                                     event.getChangeSet()[0].getParentRowIndex());
            this.getModel().endInit();
            this.getView().updateView("prorationitem",event.getChangeSet()[0].getRowIndex(),event.getChangeSet()[0].getParentRowIndex());
        } else if (SWCStringUtils.equals(fieldKey, "prorationtype")) {
            // A new proration type makes the chosen item stale, so the item on the same row is
            // cleared.
            this.getModel().setValue("prorationitem", null,
                                     event.getChangeSet()[0].getRowIndex());
            }
        }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (SWCStringUtils.equals(callBackId, "changeCountry")) {
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // The custom value is the string built in propertyChanged, so "0" turns back into
                // null and any other value back into the old country id.
                Long customVaule = Long.valueOf(messageBoxClosedEvent.getCustomVaule());
                customVaule = customVaule == 0L ? null : customVaule;
                // 恢复原国家地区
                this.getModel().beginInit();
                this.getModel().setValue("country", customVaule);
                this.getModel().endInit();
                this.getView().updateView("country");
            } else {
                // 确认切换，清空规则设置
                this.getModel().deleteEntryData("entryentity");
                this.getView().updateView("entryentity");
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (SWCStringUtils.equals(fieldKey, "changereason")) {
            // Reasons already used in any row, including the row being edited, are hidden so each
            // reason is picked at most once across rows; rows without a reason are skipped, and if
            // none is used no filter is added.
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            List<Long> useIdList = new ArrayList<>(entry.size());
            for (DynamicObject obj : entry) {
                if (obj.getDynamicObject("changereason") != null) {
                    useIdList.add(obj.getLong("changereason.id"));
                }
            }

            if (CollectionUtils.isNotEmpty(useIdList)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", useIdList));
            }
        }else if(SWCStringUtils.equals(fieldKey, "prorationitem")) {

            DynamicObject country =(DynamicObject) this.getModel().getValue("country");
            // Items are filtered by country below, so without one the picker is cancelled with a
            // tip.
            if(country==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。", "ProrationGenRuleEdit_1", "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
            // 创建组织为空直接退出
            DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
            // This return comes before every filter below, so without a create org the picker
            // opens with none of them.
            if (createOrg == null) {
                return;
            }
            // 国家地区过滤条件：（适用全球）or（国家等于选中的国家或地区）
            QFilter areaFilter = new QFilter("areatype", "=", "1");
            areaFilter.or(new QFilter("country", "=", country.getLong("id")));
            filterList.add(areaFilter);

            // 添加基础资料负责组织过滤
            MainEntityType billEntityType = getModel().getDataEntityType();

            String mainOrgProp = billEntityType.getMainOrg();
            // The main org property comes from the entity metadata; a blank property, an org
            // without a primary key or a null filter from the service each mean no org-scope
            // filter is added.
            if (StringUtils.isNotBlank(mainOrgProp)) {
                DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
                if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                    long orgID = (Long) mainOrgObj.getPkValue();
                    IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
                    QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                    if (qFilter != null) {
                        filterList.add(qFilter);
                    }
                }
            }

            // 只能选择已审核、已启用的金额、数值型薪酬项目
            filterList.add(new QFilter("status", "=", "C"));
            filterList.add(new QFilter("enable", "=", "1"));
            filterList.add(new QFilter("datatype", "in",
                    new Long[]{DataTypeEnum.AMOUNT.getDbId(), DataTypeEnum.NUMBERIC.getDbId()}));

            // 个人社保项目不可选。
            filterList.add(new QFilter("salaryitemtype", "!=", SALARY_ITEM_TYPE_SOCIAL_INSURANCE));
            // Items with tax tag 2 are also excluded; each filter added to this list narrows the
            // picker further.
            filterList.add(new QFilter("taxtag", "!=", "2"));
        }

    }

}
