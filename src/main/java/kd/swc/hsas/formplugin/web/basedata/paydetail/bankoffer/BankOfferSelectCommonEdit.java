/*
 * Provides the shared behaviour for the bank offer selection dialogs. Before the export operation,
 * it walks the form's data entity recursively and collects the display names of required fields
 * left empty. If any are found, it shows them in one message and cancels the export. beforeClosed
 * uses the same "isClose" page-cache handshake as the other dialogs, so a close that subclasses
 * did not flag reports isOk false. The helpers count usable offer templates and save the user's
 * selection to "hsas_bankoffertplrec", where subclasses read it back to prefill the form.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/*
  @Description  报盘选择页面抽象出公共的属性
*/
public class BankOfferSelectCommonEdit extends AbstractDyFormPlugin {
    protected static final String EXPORT = "donothing_export";

    protected static final String BANKCGSETTING = "bankcgsetting";

    protected static final String BANKOFFERTPL = "bankoffertpl";

    protected static final String BANKOFFERDESC = "bankofferdesc";

    protected static final String NOACCOUNTEXPORT = "noaccountexport";

    protected static final String CLOSE_TRUE = "1";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 导出操作
        if(SWCStringUtils.equals(EXPORT,operateKey)){
            // A set is used so that a required field left empty in several entry rows is named
            // only once.
            Set<String> error = new HashSet<>(16);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            this.checkMustInput(dataEntity, error);
            if (!error.isEmpty()) {
                // With errors {"A", "B"} the joiner yields “A” 、“B”; HashSet order decides which
                // name comes first.
                StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
                error.forEach(joiner::add);
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请按要求填写%s。", "BankOfferSelectCommonEdit_0", "swc-hsas-formplugin", new Object[0]), joiner.toString()));
                // Cancelling here stops the export operation, so a form with missing required
                // values never reaches the export handling.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        String closeTrue = this.getPageCache().get("isClose");
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", false);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * The caller's filter is combined with fixed conditions: enable "1", status "C" and the
     * current-history filter. BankOfferSelectEdit passes null.
     */
    protected boolean checkHasTpl(QFilter bankCgTemplateFilter){
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_bankoffertpl");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        // Returns true as soon as at least one template row matches all the filters.
        return  swcDataServiceHelper.count(new QFilter[] {bankCgTemplateFilter, enableFilter,statusFilter,hisCurrFilter}) > 0L;
    }

    /**
     * isMul is stored on the header so readers can tell records apart by it. BankOfferSelectEdit
     * saves FALSE and reads back only FALSE records.
     */
    protected void saveDataValueIfUsed(List<BankOfferSelectTplDTO> selectBankList,Boolean isMul) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_bankoffertplrec");
        Long userId = RequestContext.get().getCurrUserId();
        // One Date instance is used for both creation and modification time, so the two timestamps
        // are identical.
        Date nowDate = new Date();
        DynamicObject dynamicObject = swcDataServiceHelper.generateEmptyDynamicObject();
        dynamicObject.set("ismul",isMul);
        dynamicObject.set("createtime",nowDate);
        dynamicObject.set("modifytime",nowDate);
        dynamicObject.set("creator",userId);
        dynamicObject.set("modifier",userId);
        dynamicObject.set("modifier",userId);

        DynamicObjectCollection entryDyCollection = dynamicObject.getDynamicObjectCollection("entryentity");

        // Adds one entry row per DTO, in list order, copying the setting, template, description
        // and no-account-export flag.
        selectBankList.forEach(data->{
            DynamicObject entry = swcDataServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("bankcgsetting",data.getBankCgSettingId());
            entry.set("bankoffertpl",data.getBankOfferTplId());
            entry.set("bankofferdesc",data.getBankOfferDesc());
            entry.set("noaccountexport",data.getNoAcctExport());
            entryDyCollection.add(entry);
        });
        // Each call saves a new header record rather than updating an earlier one, so readers pick
        // the newest by createtime.
        swcDataServiceHelper.saveOne(dynamicObject);
    }

    /**
     * Adds the display names of empty required properties to error, recursing into entry rows. The
     * set is shared across the whole recursion.
     */
    private void checkMustInput(DynamicObject dataEntity, Set<String> error) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        properties.forEach((property) -> {
            String name = property.getName();
            boolean isMustInput = false;
            // Only properties whose value is null are tested against their required flag. If a
            // property matches both the FieldProp and BasedataProp types, the BasedataProp flag
            // wins because it is checked second.
            if (dataEntity.get(name) == null) {
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp)property;
                    isMustInput = fieldProp.isMustInput();
                }

                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)property;
                    isMustInput = basedataProp.isMustInput();
                }
            }

            // For entries the entry-level required flag counts only when the entry has no rows, and
            // the check descends into each row regardless of that flag.
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)property;
                DynamicObjectCollection collection = (DynamicObjectCollection)dataEntity.get(name);
                isMustInput = entryProp.isEntryMustInput() && collection.isEmpty();
                for (DynamicObject data : collection) {
                    this.checkMustInput(data, error);
                }
            }

            if (isMustInput) {
                // The name is added in the current locale, because that is what the notification
                // shows.
                error.add(property.getDisplayName().getLocaleValue());
            }
        });
    }
}
