/*
 * Shows an employee self-service bank card change bill read-only. The bill number is used as the
 * tab title. After binding, the form builds a two-row display entry that compares the old card
 * with the requested new card, taken from the bill's first entry row. It also shows any stored
 * failure message.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description: 银行卡变更单-员工自助-表单插件
 *
 */
public class PersonalBankCardEditBillPlugin extends SWCDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
       UpdateTabNameHelper.updateTabName(this.getView(),"billno");
    }

    /**
     * 此时数据包已经赋值完毕了，可以拿到数据
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Forces view status on every bind, so a bill opened in another status still shows as
        // view-only.
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        setEntryData();
        // A non-empty failmsg is shown as an error after the data is bound.
        String failMsg = (String) this.getModel().getValue("failmsg");
        if (SWCStringUtils.isNotEmpty(failMsg)) {
            this.getView().showErrorNotification(failMsg);
        }

    }

    /**
     * 将变更前、变更后的银行卡信息填入展示分录
     */
    private void setEntryData() {
        DynamicObjectCollection entry = this.getModel().getDataEntity()
            .getDynamicObjectCollection("entryentity");
        // With no entry rows, the display entry is left unfilled.
        if (CollectionUtils.isEmpty(entry)) {
            return;
        }
        // Only the first entry row is read; any further rows are ignored.
        DynamicObject obj = entry.get(0);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter();
        model.beginInit();

        // The order of these fields fixes the position of each value in the addRow arrays below,
        // so both must change together.
        setter.addField("changetype");
        setter.addField("bankaccount");
        setter.addField("bank");
        setter.addField("receivername");
        setter.addField("reltype");
        setter.addField("cardpurposemul");
        setter.addField("desc");

        // Row with changetype "0" holds the card before the change, read through the perbankcard
        // reference. Bank and relation are stored by id.
        setter.addRow(new Object[] {
            "0",
            obj.getString("perbankcard.bankcardnum"),
            obj.getLong("perbankcard.bankdeposit.id"),
            obj.getString("perbankcard.username"),
            obj.getLong("perbankcard.accountrelation.id"),
            obj.getDynamicObjectCollection("perbankcard.cardpurpose"),
            obj.getString("perbankcard.description")});

        // Row with changetype "1" holds the requested values from the modify fields, with the
        // description taken from the bill itself.
        setter.addRow(new Object[] {
            "1",
            obj.getString("modifybankaccount"),
            obj.getLong("modifybank.id"),
            obj.getString("modifyreceivername"),
            obj.getLong("modifyreltype.id"),
            obj.getDynamicObjectCollection("modifycardpurposemul"),
            obj.getString("description")});

        model.batchCreateNewEntryRow("entryentityshow", setter);
        model.endInit();
        this.getView().updateView("entryentityshow");
        // Clears the changed flag so the generated display rows do not mark the bill as modified.
        this.getModel().setDataChanged(false);
    }

}
