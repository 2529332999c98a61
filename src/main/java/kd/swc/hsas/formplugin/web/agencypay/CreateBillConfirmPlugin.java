/*
 * Drives a confirmation popup shown before pay detail bills are generated. Before binding, it
 * shows the message text from the custom parameters and shows the export link only when "failList"
 * is non-empty. It hides the split area when "isShowSplit" is false. OK returns a map with
 * "issplit" and "result" to the parent and closes the popup. The export link builds a two-column
 * Excel from the failure messages and asks the client to download it.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 生成发放明细确认弹窗
 *
 */
public class CreateBillConfirmPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CreateBillConfirmPlugin.class);
    private static final String CONTEXT = "context";
    private static final String BTN_OK = "btnyes";
    private static final String LBL_EXPORT = "exportexcel";
    private static final String LBL_ISSPLIT = "issplit";
    private static final String AP_ISSPLIT = "issplitap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click events for only these two controls reach click, which dispatches on the control
        // key.
        this.addClickListeners(BTN_OK, LBL_EXPORT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_OK:
                this.doYes();
                break;
            case LBL_EXPORT:
                this.doExport();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params  = formParam.getCustomParams();

        // The custom parameter map is read without a null check, so the opener must always supply
        // it. "context" is written to the model even when null.
        String context = (String) params.get(CONTEXT);
        Boolean isShowSplit = (Boolean)params.get("isShowSplit");
        String failList = (String) params.get("failList");
        String context1 = (String) params.get("context1");

        // 如果失败列表不为空，显示导出按钮
        if (SWCStringUtils.isEmpty(failList)) {
            this.getView().setVisible(false, LBL_EXPORT);
        } else {
            this.getView().setVisible(true, LBL_EXPORT);
        }

        // context1 is written only when passed, so the field keeps its own value otherwise.
        if (null != context1) {
            this.getModel().setValue("context1", context1);
        }
        this.getModel().setValue(CONTEXT, context);

        // The split area is hidden only when isShowSplit is explicitly false; null keeps its
        // designed visibility.
        if(isShowSplit != null  && !isShowSplit) {
            this.getView().setVisible(isShowSplit,AP_ISSPLIT);
        }
    }

    private void doYes() {
        Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
        // A null checkbox value counts as false, so the parent always receives a Boolean under
        // "issplit".
        Boolean issplit = (Boolean) this.getModel().getValue(LBL_ISSPLIT);
        if (issplit != null && issplit) {
            returnData.put(LBL_ISSPLIT, Boolean.TRUE);
        } else {
            returnData.put(LBL_ISSPLIT, Boolean.FALSE);
        }
        // The pay-detail list goes on only when "result" is true.
        returnData.put("result", Boolean.TRUE);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void doExport() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params  = formParam.getCustomParams();

        String failListStr = (String)params.get("failList");
        String operateName = (String)params.get("operateName");
        // failList is a JSON array of message strings, each of which becomes one row of the sheet.
        List<String> failList = SerializationUtils.fromJsonStringToList(failListStr, String.class);
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(failList.size());
        List<HRExportHeadObject> head = Lists.newArrayListWithExpectedSize(10);
        // 设置exportInfo
        this.setExportInfo(operateName, failList, data, head);
        // excel
        final String format = ResManager.loadKDString("生成发放明细_错误详情_%s", "CreateBillConfirmPlugin_0", "swc-hsas-formplugin",
            new Object[0]);
        Date now = new Date();
        // 格式化为月日，如1028
        String nowStr = SWCDateTimeUtils.format(now, "MMdd");
        // Locale.ROOT keeps formatting independent of the user's locale. The %s takes the MMdd
        // date, so exports made on the same day get the same file name.
        String excelName = String.format(Locale.ROOT, format, nowStr);
        String exportUrl = null;
        // On IOException only the message is logged, and exportUrl stays null, so no download is
        // started.
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, data, head);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        if (!SWCStringUtils.isEmpty(exportUrl)) {
            // The client-side "download" action is issued only when an export URL came back.
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * Fills head and data in place, and both lists are expected to arrive empty. The two column
     * ids match the map keys used for every row.
     */
    private void setExportInfo(String operateName, List<String> failList , List<Map<String, Object>> data, List<HRExportHeadObject> head) {
        HRExportHeadObject headObj1 = new HRExportHeadObject();
        headObj1.setColumnId("operateName");
        headObj1.setColumnAlias(ResManager.loadKDString("操作",
            "CreateBillConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]));

        HRExportHeadObject headObj2 = new HRExportHeadObject();
        headObj2.setColumnId("failInfo");
        headObj2.setColumnAlias(ResManager.loadKDString("错误信息",
            "CreateBillConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]));

        head.add(headObj1);
        head.add(headObj2);

        // Each row repeats the same operateName and one failure text. For example, failList
        // ["a","b"] yields two rows: (operateName, "a") and (operateName, "b").
        Map<String, Object> map = null;
        for (String failInfo : failList) {
            map = Maps.newHashMapWithExpectedSize(16);
            map.put("operateName",operateName);
            map.put("failInfo",failInfo);
            data.add(map);
        }

    }


}
