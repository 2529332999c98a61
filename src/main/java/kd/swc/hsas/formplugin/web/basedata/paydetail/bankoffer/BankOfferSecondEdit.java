/*
 * Runs the confirmation dialog for generating bank offers a second time. It shows the total,
 * enabled and not-enabled counts that the parent passes in the "customMap" custom parameter. On a
 * successful OK operation it returns the deduplicated "agentpaybankIds" to the parent with isOk
 * true and closes. The "isClose" page-cache flag is shared with beforeClosed: if the dialog closes
 * without that flag, the parent receives isOk false instead.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/*
  @Description  二次生成页面
*/
public class BankOfferSecondEdit extends AbstractDyFormPlugin {
    private static final String BTN_OK = "donothing_ok";

    private static final String CLOSE_TRUE = "1";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取前端传过来的值
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("customMap");
        // The counts arrive as map values and are unboxed to int through MapUtils.getInteger
        // before they are shown.
        int totalNum = MapUtils.getInteger(map, "totalNum");
        int enableNum = MapUtils.getInteger(map, "enableNum");
        int unEnableNum = MapUtils.getInteger(map, "unEnableNum");

        Label label = (Label)this.getControl("labtotal");
        // The localized template has one %s, so a totalNum of 5 puts 5 into that slot of the label
        // text.
        label.setText(String.format(Locale.ROOT, ResManager.loadKDString("您已选择%s条发放明细生成银行报盘，其中：", "BankOfferSecondEdit_0", "swc-hsas-formplugin", new Object[0]),totalNum));

        // 设置label值
        this.getModel().setValue("labenable",enableNum);
        this.getModel().setValue("labunenable",unEnableNum);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful OK returns data and closes the dialog; if the operation fails, the
        // dialog stays open with nothing sent to the parent.
        if (BTN_OK.equals(operateKey) && args.getOperationResult().isSuccess()) {

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 获取前端传过来的值
            Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("customMap");

            JSONArray agentpaybankIds = (JSONArray) map.get("agentpaybankIds");
            // The JSON array is converted to Long values and then put in a HashSet, so duplicate
            // ids collapse: [3, 3, 7] becomes {3, 7}.
            List<Long> agentpaybankIdsList =  agentpaybankIds.toJavaList(Long.class);
            Set<Long> agentpaybankIdsSet = new HashSet<>(agentpaybankIdsList);

            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", true);
            returnData.put("bankOfferColIds", agentpaybankIdsSet);

            // 防止误触取消，造成父页面空数据情况
            this.getPageCache().put("isClose", CLOSE_TRUE);

            // The cache flag is written before close() because close() fires beforeClosed, which
            // reads the flag to decide whether to send a second, isOk false result.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        String closeTrue = this.getPageCache().get("isClose");
        // Any close without the flag, such as cancelling or closing the window, tells the parent
        // that nothing was chosen.
        if(SWCStringUtils.isEmpty(closeTrue)){
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", false);
            this.getView().returnDataToParent(returnData);
        }
    }
}
