/*
 * List of verification records in which a hyperlink click opens that record's report in a new main
 * tab. The click handler acts only when the view's entity id is "bos_list". It cancels the default
 * hyperlink handling and takes the primary key of the current row. It then opens
 * "hsas_verifyreport", passing the record id and the list's own "importTaskId" parameter. The tab
 * caption depends on the record's operationtype, which is read from hsas_verifyrecord with one
 * query on each click.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 校验记录列表，点击超链接打开校验报告
 */
public class VerifyRecordListPlugin extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String entryId = this.getView().getEntityId();
        // 根据entity vs entity，判断当前点击的是哪个区域
        if (SWCStringUtils.equals(entryId, "bos_list")) {
            // Cancelling stops the platform's default hyperlink action, so only the report form
            // below is opened.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            // The primary key is cast to Long; a null key opens nothing.
            Long selectId = (Long)selectRow.getPrimaryKeyValue();
            if (selectId != null) {
                openVerifyReportPage(selectId);
            }
        }
    }

    private void openVerifyReportPage(Long verifyReportId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_verifyreport");
        //标题
        String optionType = getOperationType(verifyReportId);
        String caption = null;
        // Codes "0" to "3" select the captions for preprocessing, verification, write and reverse
        // write; any other code leaves the caption null.
        switch (optionType) {
            case "0":
                caption = ResManager.loadKDString("历史数据迁移报告--数据预处理", "VerifyRecordListPlugin_0",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "1":
                caption = ResManager.loadKDString("历史数据迁移报告--执行校验", "VerifyRecordListPlugin_1",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "2":
                caption = ResManager.loadKDString("历史数据迁移报告--写入", "VerifyRecordListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "3":
                caption = ResManager.loadKDString("历史数据迁移报告--反写入", "VerifyRecordListPlugin_3",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // FailInfoEntryControl reads this same "verifyReportId" key to load its failure rows.
        showParameter.setCustomParam("verifyReportId", verifyReportId);
        // importTaskId is not used here; it is only passed on from this list's opening parameters
        // to the report form.
        showParameter.setCustomParam("importTaskId", this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取操作类型
     */
    private String getOperationType(Long verifyReportId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        // Queries only the operationtype field of the single record whose id equals the selected
        // key.
        DynamicObject verifyRecord = helper.queryOriginalOne("operationtype", new QFilter[] {new QFilter("id", "=", verifyReportId)});
        return verifyRecord.getString("operationtype");
    }

}
