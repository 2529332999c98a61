/*
 * Shows the marks of one calculation task in an entry grid, saves edited mark rows, deletes
 * selected marks, and passes the persons behind a mark back to the parent page. Rows are loaded
 * before binding from the helper, using the calTaskId custom parameter. Save and delete are
 * checked in beforeDoOperation, and save is persisted in afterDoOperation. Delete is always
 * cancelled there and only runs from the confirm callback once the user answers Yes. Clicking a
 * mark count writes that mark's person IDs into the parent page cache and closes this view.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪酬核算结果详情查看页面 标记列表插件
 */
public class SalaryDetailResultMarkListViewPlugin extends SWCDataBaseEdit
        implements HyperLinkClickListener {
    /**
     * Key shared by the grid control and the model entry entity; every read, delete and batch
     * insert in this class uses it.
     */
    private static final String MARK_LIST_ENTRY = "marklistentry";
    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation; the delete key is also the
     * operation key written to the operation log.
     */
    private static final String DEL_MARK = "donothing_delmark";
    private static final String SAVE_MARK = "donothing_savemark";
    /**
     * Links the confirm dialog opened in delMarkCheck to the branch in confirmCallBack.
     */
    private static final String DEL_MARK_CALL_BACK = "delMarkCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 标记列表的标记人数列注册可点击
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(MARK_LIST_ENTRY);
        // Without this registration hyperLinkClick would not be called for clicks in the grid.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Runs before the view binds data, so the rows loaded here appear when the page first renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 加载标记列表数据
        loadMarkInfoToEntry();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Only these two keys are checked; any other operation passes through unchanged.
        if (SWCStringUtils.equals(optKey, DEL_MARK)) {
            // 删除标记
            this.delMarkCheck(args);
        } else if (SWCStringUtils.equals(optKey, SAVE_MARK)) {
            // 保存标记：标记原因校验
            this.saveMarkCheck(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Reached only when saveMarkCheck did not cancel, so every row is known to have a
        // non-blank reason.
        if (SWCStringUtils.equals(optKey, SAVE_MARK)) {
            // 保存操作
            this.doSave();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Both the callback ID and a Yes result must match, so closing or declining the dialog
        // leaves the marks untouched.
        if (SWCStringUtils.equals(callBackId, DEL_MARK_CALL_BACK)
                && MessageBoxResult.Yes.equals(result)) {
            // 删除选中标记
            this.delSelectedMarkInfo();

            // 增加操作日志
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("删除标记成功",
                    "CalPersonMarkListPlugin_7", "swc-hsas-formplugin");
            // The log entry is recorded under the delete operation key with an empty second
            // argument.
            SWCOpLogServiceHelper.addOpLog(this.getView(), DEL_MARK, "", enumBridge);
        }
    }

    /**
     * 执行保存操作
     */
    private void doSave() {
        // Collects every row's markid in grid order and maps each ID to its row, and both go to
        // the helper. For example, rows with markid 11 and 12 give markIds [11, 12] and a map {11:
        // row0, 12: row1}.
        DynamicObjectCollection markColl = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        int size = markColl.size();
        long[] markIds = new long[size];
        Map<Long, DynamicObject> updateMap = new HashMap<>(16);
        for (int i = 0; i < size; i++) {
            DynamicObject markObj = markColl.get(i);
            long markId = markObj.getLong("markid");
            markIds[i] = markId;
            updateMap.put(markId, markObj);
        }

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        helper.saveMarkInfo(markIds, updateMap);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                "SalaryDetailResultMarkListViewPlugin_7", "swc-hsas-formplugin"));
        // Refreshes the whole view after the helper has saved the rows.
        this.getView().updateView();
    }

    private void saveMarkCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection markColl = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        // Treats a missing entry and an empty entry the same way: the user gets a tip and the save
        // is cancelled.
        if (markColl == null || markColl.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，无法执行该操作。",
                    "SalaryDetailResultMarkListViewPlugin_3", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        int size = markColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject markObj = markColl.get(i);
            // Trimming means a reason made only of spaces counts as empty.
            String markReason = markObj.getString("markreason").trim();

            if (SWCStringUtils.isEmpty(markReason)) {
                // Only the first empty reason is reported. The row number is 1-based, so i = 0
                // shows as row 1.
                String confirmTip = String
                        .format(Locale.ROOT,
                                ResManager.loadKDString("第%s行标记原因不能为空。",
                                        "SalaryDetailResultMarkListViewPlugin_5",
                                        "swc-hsas-formplugin"),
                                i + 1);
                this.getView().showErrorNotification(confirmTip);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 删除列表选中标记数据
     */
    private void delSelectedMarkInfo() {
        EntryGrid grid = (EntryGrid) this.getView().getControl(MARK_LIST_ENTRY);
        // The selected row indexes are positions in the model's entry collection.
        int[] selectRows = grid.getSelectRows();
        int size = selectRows.length;
        if (size == 0) {
            return;
        }

        DynamicObjectCollection markList = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        if (markList == null) {
            return;
        }

        long[] markIds = new long[size];
        for (int i = 0; i < size; i++) {
            int index = selectRows[i];
            // IDs are read before any row is deleted, because deleting rows shifts the positions
            // that selectRows refers to.
            DynamicObject markObj = markList.get(index);
            markIds[i] = markObj.getLong("markid");
        }

        // 删除选中列表数据
        this.getModel().deleteEntryRows(MARK_LIST_ENTRY, selectRows);

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        helper.delMarkInfo(markIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "SalaryDetailResultMarkListViewPlugin_2", "swc-hsas-formplugin"));
    }

    private void delMarkCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection markColl = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        if (markColl == null || markColl.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，无法执行该操作。",
                    "SalaryDetailResultMarkListViewPlugin_3", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        EntryGrid grid = (EntryGrid) this.getView().getControl(MARK_LIST_ENTRY);
        int[] selectRows = grid.getSelectRows();
        int size = selectRows.length;

        // With rows present but none selected, the operation is cancelled and the user is asked to
        // select rows.
        if (size == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                    "SalaryDetailResultMarkListViewPlugin_0", "swc-hsas-formplugin"));
            return;
        }

        // 取消本次操作，确认后再删除
        args.setCancel(true);

        this.getView().showConfirm(ResManager.loadKDString("删除标记后无法恢复，请确认是否删除标记？",
                "SalaryDetailResultMarkListViewPlugin_1", "swc-hsas-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DEL_MARK_CALL_BACK));
    }

    /**
     * 加载标记信息到列表
     */
    private void loadMarkInfoToEntry() {
        // The parameter is cast to Long. If it is missing, the entry is left as it is.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        if (calTaskId == null) {
            return;
        }

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        DynamicObject[] markColl = helper.getMarkInfoByCalTaskId(calTaskId);
        if (markColl == null || markColl.length == 0) {
            return;
        }

        // Person IDs belonging to the task. A mark counts only its persons that appear in this
        // set.
        Set<Long> calPersonIds = helper.getCalPersonIds(calTaskId);
        if (calPersonIds == null || calPersonIds.size() == 0) {
            return;
        }

        // Clears the existing rows so a reload does not duplicate them.
        this.getModel().deleteEntryData(MARK_LIST_ENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit wrap the batch insert of the rows.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The order of the fields must match the argument order of addRow below.
        vs.addField("markreason");
        vs.addField("marknum");
        vs.addField("marktime");
        vs.addField("isapproveshow");
        vs.addField("markid");
        for (DynamicObject dataObj : markColl) {
            String markReason = dataObj.getString("markreason");
            int markNum = 0;
            DynamicObjectCollection calPersonIdColl = dataObj
                    .getDynamicObjectCollection("calpersonentry");
            for (DynamicObject calPersonIdObj : calPersonIdColl) {
                long calPersonId = calPersonIdObj.getLong("calpersonid");
                // For example, a mark with persons 1, 2 and 3 and a task set of {2, 3, 9} gets
                // markNum 2.
                if (calPersonIds.contains(calPersonId)) {
                    markNum++;
                }
            }

            // Marks that share no person with this task are left out of the grid.
            if (markNum == 0) {
                continue;
            }

            Date markTime = dataObj.getDate("createtime");
            String isApproveShow = dataObj.getString("isapproveshow");
            long markId = dataObj.getLong("id");

            vs.addRow(markReason, markNum, markTime, isApproveShow, markId);
        }
        model.batchCreateNewEntryRow(MARK_LIST_ENTRY, vs);
        model.endInit();
        // Refreshes only the mark entry so the new rows show.
        this.getView().updateView(MARK_LIST_ENTRY);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String field = event.getFieldName();
        // Only clicks on the mark count column are handled; other hyperlink fields are ignored.
        if (SWCStringUtils.equals(field, "marknum")) {
            // 标记人数超链接点击事件
            int index = event.getRowIndex();
            this.markNumClickEvent(index);
        }
    }

    /**
     * 标记人数超链接点击事件
     *
     * @param rowIndex 点击的行号
     */
    private void markNumClickEvent(int rowIndex) {
        DynamicObjectCollection dataColl = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        // Ignores a row index past the last row, which can happen if the entry changed after the
        // click.
        if (rowIndex > dataColl.size() - 1) {
            return;
        }

        DynamicObject dataObj = dataColl.get(rowIndex);
        long markId = dataObj.getLong("markid");

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        // Reloads the mark's person entries by its ID instead of using the counted value, so every
        // person on the mark is returned, not only those in the task.
        DynamicObject calPersonInfo = helper.getCalPersonIdsByMarkId(markId);
        if (calPersonInfo == null) {
            return;
        }

        DynamicObjectCollection calPersonEntryColl = calPersonInfo
                .getDynamicObjectCollection("calpersonentry");
        if (calPersonEntryColl == null || calPersonEntryColl.size() == 0) {
            return;
        }

        // 通过父页面缓存传递薪酬核算人员ID
        List<Long> calPersonIdList = new ArrayList<>(10);
        for (DynamicObject calPersonObj : calPersonEntryColl) {
            calPersonIdList.add(calPersonObj.getLong("calpersonid"));
        }

        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        // The key is the parent page ID plus a fixed suffix. The value is List.toString text such
        // as "[101, 102]", so the parent must parse that format.
        pageCache.put(parentView.getPageId() + "_cacheCalPersonIds", calPersonIdList.toString());

        // Closing hands control back to the parent, which reads the cached IDs.
        this.getView().close();
    }

}
