/*
 * Confirmation dialog shown before releasing pay slips; it renders a title and an HTML summary
 * from counts passed as custom parameters and reports the user's choice to the parent. Running
 * donothing_release sets isClose in the page cache and returns isOk true before closing. Any other
 * close finds isClose empty and returns isOk false, so the parent receives one of the two answers.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 发布确认单据
 */
public class PaySalConfirmPlugin extends AbstractFormPlugin {

    public static final String BTN_OK = "btnok";

    public static final String CONTENT = "content";

    public static final String TITLE = "title";

    public static final String DONOTHING_RELEASE = "donothing_release";

    /**
     * 绑定数据前设置标题和内容
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setTitle();
        setContent();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_RELEASE, operateKey)) {
            // This must be set before close(), because closing triggers beforeClosed, which would
            // otherwise also return isOk false.
            this.getPageCache().put("isClose", "1");
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            getView().returnDataToParent(returnData);
            getView().close();
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String closeTrue = this.getPageCache().get("isClose");
        // An empty value means the dialog is closing without a successful release, e.g. through
        // its close button.
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.FALSE);
            getView().returnDataToParent(returnData);
        }
    }

    private void setTitle() {
        // Both counts are unboxed with casts, so a missing calPersonTotalCount or payRollTaskCount
        // parameter throws NullPointerException.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //核算人员
        int calPersonTotalSize = (Integer) customParams.get("calPersonTotalCount");
        //核算任务
        int payRollTaskCount = (Integer) customParams.get("payRollTaskCount");
        Label titleControl = (Label)getControl(TITLE);
        String title = "";
        // The source parameter picks the wording: payRollTask shows task and record counts,
        // calPerson shows only records, and any other value leaves the title empty.
        if (SWCStringUtils.equals("payRollTask", (String) customParams.get("source"))) {
            title = MessageFormat.format(ResManager.loadKDString("共选择{0}个核算任务，权限内核算记录{1}条，其中：",
                    "PaySalConfirmPlugin_0", "swc-hsas-formplugin"), payRollTaskCount, calPersonTotalSize);
        } else if (SWCStringUtils.equals("calPerson", (String) customParams.get("source"))) {
            title = MessageFormat.format(ResManager.loadKDString("共选择{0}条核算记录，其中：",
                    "PaySalConfirmPlugin_1", "swc-hsas-formplugin"), calPersonTotalSize);
        }
        titleControl.setText(title);
    }

    private void setContent() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        int calPersonTotalSize = (Integer) customParams.get("calPersonTotalCount");
        // All counts come in as custom parameters, and the HTML uses inline styles: green for
        // eligible records, red for excluded ones.
        Html htmlControl =  this.getControl(CONTENT);
        //符合条件的
        int unPayCount = (Integer) customParams.get("unPayCount");
        int payedCount = (Integer) customParams.get("payedCount");
        StringBuilder content = new StringBuilder();
        String startDiv = "<div><span style='font-size:14px'>";
        String endDiv = "</span></div>";
        // Two lines are built. Eligible records are unPayCount plus payedCount, and excluded ones
        // are the rest of calPersonTotalCount; e.g. 10 total with 6 unpaid and 1 paid shows 7
        // eligible and 3 excluded.
        content.append(startDiv)
                .append("<span style='font-size:14px;color:#1BA854;font-weight:bold'>")
                .append(unPayCount + payedCount).append(' ').append("</span>")
                .append("<span style='font-size:14px;color:#212121'>")
                .append(ResManager.loadKDString("条符合条件，可直接发布工资条", "PaySalConfirmPlugin_2",
                        "swc-hsas-formplugin")).append("</span>")
                .append(endDiv).append(startDiv)
                .append("<span style='font-size:14px;color:#FB2323;font-weight:bold'>")
                .append(calPersonTotalSize - unPayCount - payedCount).append(' ').append("</span>")
                .append("<span style='font-size:14px;color:#212121'>")
                .append(ResManager.loadKDString("条不符合条件，将为你自动排除（已发布或不发布工资条、未达到或未设置发布时点）",
                        "PaySalConfirmPlugin_3", "swc-hsas-formplugin"))
                .append("</span>").append(endDiv);
        htmlControl.setConent(content.toString());
    }
}
