/*
 * Runs the dialog where the user picks a single bank offer template. When data is bound, it
 * prefills the form from the current user's latest single-selection record. Opening the template
 * selector is blocked with a hint when no usable template exists. After the export operation, it
 * packs the form values into one DTO, returns it to the parent as "bankOfferData" with isOk true,
 * and saves it as the new record for the next prefill. It then sets the "isClose" flag, so the
 * inherited beforeClosed does not report a cancel, and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/*
  @Description  生成银行报盘弹窗
*/
public class BankOfferSelectEdit extends BankOfferSelectCommonEdit implements BeforeF7SelectListener{
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering this plugin on the template field is what makes beforeF7Select run when that
        // field's selector opens.
        BasedataEdit tpl = this.getControl(BANKOFFERTPL);
        tpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 默认赋值上次选择的值
        this.setDataValueIfUsed();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        // 报盘模板
        if (SWCStringUtils.equals(BANKOFFERTPL, fieldKey)) {
            // 无启用的报盘模板时报错提示
            boolean hasTpl = this.checkHasTpl(null);
            // Cancelling the F7 event keeps the selector from opening, so the user sees only the
            // hint when no template matches.
            if(!hasTpl){
                this.getView().showTipNotification(ResManager.loadKDString("无可选报盘模板，请前往“薪资发放>发放配置>银行报盘模板”维护报盘模板，或在发放明细表点击“报盘模板配置”。", "BankOfferSelectEdit_3", "swc-hsas-formplugin", new Object[0]));
                arg.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 导出
        if(SWCStringUtils.equals(EXPORT,operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The form supplies the description, the template id, its sourcevid, its name and the
            // no-account flag; the other constructor arguments are fixed values.
            BankOfferSelectTplDTO bankDTO = new BankOfferSelectTplDTO(0L,"", dataEntity.getString(BANKOFFERDESC),
                    dataEntity.getLong("bankoffertpl.id"),dataEntity.getLong("bankoffertpl.sourcevid"),
                    dataEntity.getString("bankoffertpl.name"),"","1".equals(dataEntity.getString(NOACCOUNTEXPORT)), false);

            List<BankOfferSelectTplDTO> selectTplList = new ArrayList<>();
            selectTplList.add(bankDTO);
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", true);
            returnData.put("bankOfferData", selectTplList);

            // 缓存下数据
            this.saveDataValueIfUsed(selectTplList,Boolean.FALSE);

            // 防止误触取消，造成父页面空数据情况
            this.getPageCache().put("isClose", CLOSE_TRUE);

            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    private void setDataValueIfUsed() {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_bankoffertplrec");
        Long userid = RequestContext.get().getCurrUserId();
        QFilter creatorFilter = new QFilter("creator", "=", userid);
        // The query is limited to the current user's single-selection records and sorted by
        // createtime descending, so the newest one is read.
        creatorFilter.and(new QFilter("ismul","=",Boolean.FALSE));
        DynamicObject selectObject = swcDataServiceHelper.queryOne("bankcgsetting.id,bankcgsetting.enable,"+
                "bankoffertpl.enable,bankoffertpl.id,noaccountexport,bankofferdesc",new QFilter[]{creatorFilter},"createtime desc");

        if(selectObject == null){
            return;
        }

        DynamicObjectCollection dataCol = selectObject.getDynamicObjectCollection("entryentity");
        if(dataCol.isEmpty()){
            return;
        }

        // Only the first entry row is used; records saved by this dialog contain exactly one row.
        DynamicObject data = dataCol.get(0);
        boolean isExport = data.getBoolean(NOACCOUNTEXPORT);
        // This maps the stored boolean back to the field's "1"/"0" values, reversing the check
        // done at export.
        this.getModel().setValue(NOACCOUNTEXPORT, (isExport ? CLOSE_TRUE : "0" ));
        this.getModel().setValue(BANKOFFERDESC, data.get(BANKOFFERDESC));
        // The template is restored only while it is still enabled; otherwise the field stays
        // empty, but the description and flag are still prefilled.
        if(CLOSE_TRUE.equals(data.getString("bankoffertpl.enable"))){
            this.getModel().setValue(BANKOFFERTPL, data.get("bankoffertpl.id"));
        }
    }
}
