/*
 * Fills a modal confirmation dialog with the related recurring business data whose end date
 * (bsled) an audit, unaudit or reject touches, and reports the user's confirmation back to the
 * form that opened it. afterBindData reads the "auditType" custom parameter to choose which JSON
 * array parameter to load. It may hide the operate panel, shows the afterbsled column only for
 * audits, and then calls doAudit to set the message label and rebuild the entry grid.
 * afterDoOperation answers the "donothing_ok" operation by returning a map with "operate" = "ok"
 * to the parent view and closing, which the opener's close callback acts on.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 业务数据审核、反审核、驳回时，展示关联数据失效日期的确认弹框
 */
public class RecurBizDataAuditConfirmPlugin extends SWCDataBaseList {

    @Override
    public void afterBindData( EventObject e ) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray dataParamArray = null;
        // Only "unaudit", "audit" and "reject" are recognised; any other value, or null, leaves
        // dataParamArray null, so the grid is never filled.
        String dataType = (String)parameter.getCustomParam("auditType");
        if (SWCStringUtils.equals(dataType, "unaudit")) {
            dataParamArray = (JSONArray)parameter.getCustomParam("unAuditParamArray");
        } else if (SWCStringUtils.equals(dataType, "audit")) {
            dataParamArray = (JSONArray)parameter.getCustomParam("auditParamArray");
        } else if (SWCStringUtils.equals(dataType, "reject")) {
            dataParamArray = (JSONArray)parameter.getCustomParam("rejectParamArray");
        }

        // This is evaluated before the empty-array return, so the operate panel is hidden even
        // when there are no rows to show.
        Boolean hideBtn = (Boolean)parameter.getCustomParam("hideBtn");
        if (hideBtn != null && hideBtn) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] {"operatepanel"});
        }

        if (dataParamArray == null || dataParamArray.size() == 0) {
            return;
        }

        // Unaudit and reject do not change end dates, so only an audit shows the column of new end
        // dates next to the old ones.
        if (SWCStringUtils.equals(dataType, "unaudit") || SWCStringUtils.equals(dataType, "reject")) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] {"afterbsled"});
        } else {
            this.getView().setVisible(Boolean.valueOf(true), new String[] {"afterbsled"});
        }

        this.doAudit(dataParamArray, dataType);
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs args ) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only this confirm operation returns data; if the dialog is closed any other way the
        // parent receives no return map.
        if ("donothing_ok".equals(operateKey)) {
            Map<String, String> resultMap = new HashMap<String, String>(1);
            resultMap.put("operate", "ok");

            FormShowParameter parameter = this.getView().getFormShowParameter();
            // opreason is copied unchanged from the show parameters into the result, and only when
            // non-empty.
            String opreason = (String)parameter.getCustomParam("opreason");
            if (SWCStringUtils.isNotEmpty(opreason)) {
                resultMap.put("opreason", opreason);
            }
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }

    /**
     * Called only after afterBindData has confirmed a recognised type and a non-empty array; the
     * label text depends on the type, but the grid columns are the same for all three.
     */
    private void doAudit( JSONArray auditParamArray, String auditType ) {
        if (SWCStringUtils.equals(auditType, "audit")) {
            Label label = (Label)this.getControl("labelap");
            label.setText(
                ResManager.loadKDString("数据审核后，以下关联数据的失效日期将被更新，是否继续？", "RecurBizDataAuditConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else if (SWCStringUtils.equals(auditType, "unaudit")) {
            Label label = (Label)this.getControl("labelap");
            label.setText(
                ResManager.loadKDString("数据反审核后，如下关联数据的失效日期不会自动恢复，如需调整请手动处理。", "RecurBizDataAuditConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]));
        } else if (SWCStringUtils.equals(auditType, "reject")) {
            Label label = (Label)this.getControl("labelap");
            label.setText(ResManager.loadKDString("被驳回数据更新过如下关联数据，请关注以下业务数据的失效日期，如需调整请手动处理。",
                "RecurBizDataAuditConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]));
        }

        // The rows are built between beginInit and endInit, and the view is refreshed only once,
        // after endInit.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        model.beginInit();

        // The order of these 11 fields must match the order of the values in each addRow array
        // below.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("salaryfile", new Object[0]);
        setter.addField("bizitem", new Object[0]);
        setter.addField("datavalue", new Object[0]);
        setter.addField("currency", new Object[0]);
        setter.addField("bsed", new Object[0]);
        setter.addField("beforebsled", new Object[0]);
        setter.addField("afterbsled", new Object[0]);
        setter.addField("frequency", new Object[0]);
        setter.addField("description", new Object[0]);
        setter.addField("auditstatus", new Object[0]);
        setter.addField("bizdatacode", new Object[0]);

        // Each JSON key maps to one column; fastjson's getLong, getDate and getString return null
        // for a missing key, so the matching cell is simply left empty.
        for (int index = 0; index < auditParamArray.size(); ++index) {
            JSONObject auditParamObj = auditParamArray.getJSONObject(index);
            Long salaryFileId = auditParamObj.getLong("salaryFileId");
            Long bizItemId = auditParamObj.getLong("bizItemId");
            String dataValue = auditParamObj.getString("dataValue");
            Long currencyId = auditParamObj.getLong("currencyId");
            Date bsed = auditParamObj.getDate("bsed");
            Date beforeBsled = auditParamObj.getDate("beforeBsled");
            Date afterBsled = auditParamObj.getDate("afterBsled");
            Long frequencyId = auditParamObj.getLong("frequencyId");
            String description = auditParamObj.getString("description");
            String auditStatus = auditParamObj.getString("auditStatus");
            String bizDataCode = auditParamObj.getString("bizDataCode");
            setter.addRow(new Object[] {salaryFileId, bizItemId, dataValue, currencyId, bsed, beforeBsled, afterBsled, frequencyId, description,
                auditStatus, bizDataCode});
        }

        // Existing rows are removed first, so binding again replaces the grid instead of appending
        // to it.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);

        model.endInit();
        this.getView().updateView("entryentity");
    }
}
