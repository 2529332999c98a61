/*
 * Runs the edit form for a pay process whose entry rows each hold one pay step (paybizaction) and
 * its multi-select predecessor steps (prepaybizaction). A new form gets two rows, start and end,
 * and row moves or deletions that would move or remove those two rows are cancelled. Save, submit,
 * flowchart and auto-sort first run isEntryCorrectFilled. That check needs every step to be linked
 * into the graph and the graph to have no cycle when walked backward from the end row.
 * sortPayTasks then orders steps from PayBizProcHelper's successor map and moves the rows to
 * match. Deleted step ids go from beforeDoOperation to afterDoOperation through an operation
 * variable, so they can be purged from the other rows' predecessor lists.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payschedule.PayBizProcHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Listens for F7 selection so the predecessor picker can be limited to steps already in the
 * process; the listener is attached to prepaybizaction in registerListener.
 */
public class PayBizProcEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 删除行时的主键变量值
     */
    private static final String DELETE_ENTRY_ROW_ID = "delete_entry_row_id";

    private static final String STEP_TYPE = "steptype";
    /**
     * Resource project key passed to every ResManager.loadKDString lookup below.
     */
    public static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        // beforeF7Select acts only on this field, so this is the only control the plugin attaches
        // itself to.
        BasedataEdit edit = getView().getControl("prepaybizaction");
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs only when a new process is created, so saved processes keep their own rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化开始、结束节点
        initEntryNode();
    }

    /**
     * After each bind the view is refreshed, so the first row's predecessor cell has to be
     * disabled again here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 对流程起止行进行锁定
        setEntryFirstLineLock();

        // 禁用按编码设置行数据
        getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // Selected rows come from the client's entry state; the indexes are zero-based, with row 0
        // as start and the last row as end.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int[] selIndexs = proxy.getEntryState("entryentity").getSelectedRows();

        // In each branch the first offending selected row cancels the operation and stops the
        // scan, so the user sees at most one notification.
        switch (opKey) {
            case "moveentryup":
                for (int selIndex : selIndexs) {
                    // 第二行不允许上移到开始节点之前
                    if (selIndex == 1) {
                        // Row 0 is the start, so moving row 1 up would put a step in front of the
                        // start.
                        args.setCancel(true);
                        //无法上移所选行。
                        getView().showTipNotification(ResManager.loadKDString("无法上移所选行。",
                                "PayBizProcEdit_2", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    }

                    // 结束节点不许移动
                    if (selIndex + 1 == getModel().getEntryRowCount("entryentity")) {
                        // Example: with 5 rows, index 4 is the end row (4 + 1 == 5).
                        args.setCancel(true);
                        //所选行包含“结束”，无法移动。
                        getView().showTipNotification(ResManager.loadKDString("所选行包含“结束”，无法移动。",
                                "PayBizProcEdit_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    }
                }
                break;
            case "moveentrydown":
                for (int selIndex : selIndexs) {
                    // 开始节点不允许下移
                    if (selIndex == 0) {
                        args.setCancel(true);
                        //所选行包含“开始”，无法移动。
                        getView().showTipNotification(ResManager.loadKDString("所选行包含“开始”，无法移动。",
                                "PayBizProcEdit_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    }

                    // 结束节点前一行不允许下移
                    if (selIndex + 2 == getModel().getEntryRowCount("entryentity")) {
                        args.setCancel(true);
                        //无法下移所选行。
                        getView().showTipNotification(ResManager.loadKDString("无法下移所选行。",
                                "PayBizProcEdit_5", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    }
                }
                break;
            case "deleteentry":
                // Holds the step id of each selected row, or "0" for a row with no step, so
                // afterDoOperation knows which ids to strip from the predecessor lists.
                List<String> deleteRowIds = new ArrayList<>();
                for (int selIndex : selIndexs) {
                    // 开始节点不允许删除
                    if (selIndex == 0) {
                        args.setCancel(true);
                        //所选行包含“开始”，无法删除。
                        getView().showErrorNotification(ResManager.loadKDString("所选行包含“开始”，无法删除。",
                                "PayBizProcEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    }

                    // 结束节点不允许删除
                    if (selIndex + 1 == getModel().getEntryRowCount("entryentity")) {
                        args.setCancel(true);
                        //所选行包含“结束”，无法删除。
                        getView().showErrorNotification(ResManager.loadKDString("所选行包含“结束”，无法删除。",
                                "PayBizProcEdit_1", SWC_HSAS_FORMPLUGIN, new Object[0]));
                        break;
                    } else {
                        // 删除的节点是否为某个节点的前驱基础资料，如果是则删除行时，需要从该行的前驱移除掉该基础资料
                        DynamicObject payBizActDy = (DynamicObject) getModel().getValue("paybizaction", selIndex);
                        if (payBizActDy != null) {
                            deleteRowIds.add(payBizActDy.getString("id"));
                        } else {
                            deleteRowIds.add("0");
                        }
                    }
                }
                // The variable is only written when at least one id was collected, so
                // afterDoOperation treats a missing value as nothing to purge.
                if (!deleteRowIds.isEmpty()) {
                    formOperate.getOption().setVariableValue(DELETE_ENTRY_ROW_ID, String.join(",", deleteRowIds));
                }
                break;
            case "save":
            case "submit": {
                // 校验前序日程是否已按要求填写
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // The validation shows its own error notification, so only a short cancel message
                // is set here.
                if (!isEntryCorrectFilled(entryEntity)) {
                    // 拦截保存
                    args.setCancel(true);
                    args.setCancelMessage("fail");
                    return;
                }
                // 执行自动排序
                getView().invokeOperation("sortbyauto");
                break;
            }
            default:

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // 被执行的操作标识
        String operateKey = eventArgs.getOperateKey();

        // Read once and shared by the branches; the sort changes row order in the model, not this
        // reference.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        switch (operateKey) {
            // 查看流程图
            case "viewflowchart": {
                // 校验前序日程是否已按要求填写
                if (!isEntryCorrectFilled(entryEntity)) {
                    // The failure has already been shown by the validation; message "0" only marks
                    // the result.
                    eventArgs.getOperationResult().setMessage("0");
                    return;
                }
                // 重排流程
                sortPayTasks(entryEntity);

                // 查看流程图
                PayBizProcHelper.viewFlowChart(getView(), entryEntity, getModel().getDataEntity().getString("name"));
                break;
            }
            // 生成流程
            case "sortbyauto": {
                if (!isEntryCorrectFilled(entryEntity)) {
                    eventArgs.getOperationResult().setMessage("0");
                    return;
                }
                // 生成流程
                sortPayTasks(entryEntity);

                break;
            }
            case "deleteentry": {
                // 操作按钮
                FormOperate formOperate = (FormOperate) eventArgs.getSource();
                // Reads the comma-joined ids stored by beforeDoOperation for this same operation.
                String payBizActId = formOperate.getOption().getVariableValue(DELETE_ENTRY_ROW_ID);

                if (!SWCObjectUtils.isEmpty(payBizActId)) {
                    // Each deleted id is purged on its own pass over the remaining rows.
                    for (String deletedId : payBizActId.split(",")) {
                        deleteEntryAdjustPreActs(deletedId);
                    }
                }
                break;
            }
            default:

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Only the predecessor field is filtered; other F7 fields open unchanged.
        switch (fieldKey) {
            case "prepaybizaction":
                // 只能选择流程上的日程
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("entryentity");
                List<Long> payTaskIds = new ArrayList<>(dyColl.size());
                // 当前已存在的节点
                int index = 0;
                // 当前点击前序日程的行号
                int row = event.getRow();
                // Offers every row's step except the clicked row (a step cannot precede itself)
                // and the last row (the end cannot precede anything). Example: with 4 rows and row
                // 2 clicked, only the steps of rows 0 and 1 are offered.
                for (DynamicObject entryDyObj : dyColl) {
                    // 排除此行和最后一行
                    if (index == row || index + 1 == dyColl.size()) {
                        index++;
                        continue;
                    }
                    payTaskIds.add(entryDyObj.getLong("paybizaction.id"));
                    index++;
                }
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                // Adds an "id in" filter to the list's own filters.
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", payTaskIds));
                break;
            default:
        }
    }

    /**
     * 初始化开始、结束节点
     */
    private void initEntryNode() {
        // The cast is needed because batchCreateNewEntryRow is called on the concrete model type.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        // One setter carries both rows: the start id at row index 0 and the end id at row index 1.
        TableValueSetter addVS = vs.addRow();
        // 第一行：开始
        addVS.set("paybizaction", 1139088596750377984L, 0);
        // 第二行：结束
        addVS.set("paybizaction", 1139088905400819712L, 1);
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 校验前序日程是否已按要求填写
     *
     * @return boolean false：未正确填写，true：正确填写
     */
    private boolean isEntryCorrectFilled(DynamicObjectCollection dyColl) {
        // 前序日程是否按要求填充
        if (!isFillPrePayTask(dyColl)) {
            // The checks short-circuit, so the cycle check runs only when the predecessors are
            // filled in, and at most one error is shown.
            return false;
        }
        // 是否存在闭环
        if (isExistCycle(dyColl)) {
            return false;
        }
        return true;
    }

    /**
     * 排列日程顺序(执行全部)
     */
    private void sortPayTasks(DynamicObjectCollection dyColl) {
        // 流程节点数
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        // 从前序日程变为后续日程
        Map<String, List<Long>> entryNextMap = PayBizProcHelper.getEntryNextMap(dyColl);

        // 需要重排的后续日程（开始节点的后续日程）
        Set<Long> needSortPayTasks = new LinkedHashSet<>(entryNextMap.get(String.valueOf(1139088596750377984L)));
        // 开始日程的后续日程需要重排
        List<Long> nextPayTasks = new ArrayList<>(needSortPayTasks);
        // 需要排列的顺序
        Set<Long> payTaskQueue = new LinkedHashSet<>(entryRowCount);
        // 添加开始节点
        payTaskQueue.add(1139088596750377984L);

        // The helper fills this map with a depth for each node reached from the start, counting
        // from 0. Insertion order is kept, so nodes of equal depth stay in the helper's order
        // after the stable sort in setOrderQueue.
        Map<Long, Integer> nodeLengthMap = new LinkedHashMap<>(entryRowCount);
        // 设置队列
        PayBizProcHelper.setNodeLengthDoLoop(1139088596750377984L, nextPayTasks, entryNextMap, nodeLengthMap, 0);
        // Depth order is applied first. payTaskQueue is a LinkedHashSet, so when setOrderDoLoop
        // adds an id that is already present, its position does not change; that pass only appends
        // steps the depth map lacks.
        setOrderQueue(nodeLengthMap, payTaskQueue);
        setOrderDoLoop(needSortPayTasks, nextPayTasks, entryNextMap, payTaskQueue);

        // Moves the model rows into the computed order.
        sortEntryAsc(payTaskQueue);
    }

    /**
     * 设置顺序
     *
     * @param nodeLengthMap 节点深度
     * @param payTaskQueue  需重排的日程顺序
     */
    private void setOrderQueue(Map<Long, Integer> nodeLengthMap, Set<Long> payTaskQueue) {
        List<Map.Entry<Long, Integer>> entryList = new ArrayList<>(nodeLengthMap.entrySet());
        entryList.sort(new Comparator<Map.Entry<Long, Integer>>() {
            @Override
            public int compare(Map.Entry<Long, Integer> entryA, Map.Entry<Long, Integer> entryB) {
                // Ascending depth: for {A=2, B=1} the queue gets B and then A.
                return entryA.getValue() - entryB.getValue();
            }
        });

        for (Map.Entry<Long, Integer> entry : entryList) {
            payTaskQueue.add(entry.getKey());
        }
    }

    /**
     * 从小到大排列
     *
     * @param payTasksOrder 分录顺序的日程ID
     */
    private void sortEntryAsc(Set<Long> payTasksOrder) {
        // index is the target row for the current id; rows before it have already been placed.
        int index = 0;
        for (Long payTaskId : payTasksOrder) {
            // 排列顺序中的ID在分录的位置
            int payTaskIndexInEntry = getPayTaskIndexInEntry(payTaskId);
            // Example: an id at row 4 with target 1 gives length 3, so moveEntryRowUp is called at
            // 4, 3 and 2, and the row ends at 1. A negative length moves the row down one step at
            // a time.
            int length = (payTaskIndexInEntry - index);
            for (int i = 0; i < Math.abs(length); i++) {
                // 往上挪
                if (length > 0) {
                    getView().getModel().moveEntryRowUp("entryentity", payTaskIndexInEntry - i);
                } else { // 往下挪
                    getView().getModel().moveEntryRowDown("entryentity", payTaskIndexInEntry + i);
                }
            }
            index++;
        }
        // 重新锁定第一行日程
        setEntryFirstLineLock();
    }

    /**
     * 递归遍历，设置需要重排的日程顺序
     *
     * @param needSortPayTasks 待重排的日程
     * @param nextPayTasks     按顺序的下步日程
     *                         eg： 初始待重排的日程为子差集，[A,D,E,C,B]
     *                         当前需要继续重排的日程为父子交集，[E,C,B]
     * @param payTaskQueue     需重排的日程顺序
     */
    private void setOrderDoLoop(Set<Long> needSortPayTasks, List<Long> nextPayTasks, Map<String, List<Long>> entryNextMap, Set<Long> payTaskQueue) {

        // 子集
        for (Long nextPayTask : nextPayTasks) {
            // Each round appends the current level to the queue, takes it out of the pending set
            // and adds the successors of that level as the next pending set.
            payTaskQueue.add(nextPayTask);
            needSortPayTasks.remove(nextPayTask);
            // 设置下一步节点的后序节点
            List<Long> nextNextPayTasks = entryNextMap.get(String.valueOf(nextPayTask));
            // 没有带排序日程则直接跳过
            if (nextNextPayTasks.isEmpty()) {
                continue;
            }
            needSortPayTasks.addAll(nextNextPayTasks);
        }
        if (needSortPayTasks.isEmpty()) {
            return;
        }
        // Recurses on a copy of the pending set so the next round does not iterate the set it
        // changes. It stops only when a round adds no successors, which depends on cycles having
        // been rejected by isEntryCorrectFilled.
        setOrderDoLoop(needSortPayTasks, new ArrayList<>(needSortPayTasks), entryNextMap, payTaskQueue);
    }

    /**
     * 前序日程是否按要求填充
     *
     * @return boolean false：未正确填写，true：正确填写
     */
    private boolean isFillPrePayTask(DynamicObjectCollection dyColl) {
        int index = 0;

        // First pass: every row except the start must have at least one predecessor; index + 1
        // gives the 1-based row number used in the message.
        for (DynamicObject dyObj : dyColl) {
            DynamicObjectCollection prePayTaskDyColl = dyObj.getDynamicObjectCollection("prepaybizaction");

            long payTaskId = dyObj.getLong("paybizaction.id");
            // 如果前序基础资料为空，且不是开始节点，则给出提示
            if ((prePayTaskDyColl == null || prePayTaskDyColl.isEmpty()) && 1139088596750377984L != payTaskId) {
                getView().showErrorNotification(String.format(Locale.ROOT, ResManager.
                        loadKDString("第%d行：“前序日程”未按要求填写。", "PayBizProcEdit_6", SWC_HSAS_FORMPLUGIN, new Object[0]), index + 1));
                return false;
            }
            index++;
        }

        // Second pass: every step except the end must appear as some row's predecessor, meaning
        // every step needs a successor.
        Set<Long> prePayTasks = getPrePayTasks();
        index = 0;
        for (DynamicObject dyObj : dyColl) {
            long payTaskId = dyObj.getLong("paybizaction.id");
            // An id of 0 means the row's step reference is empty.
            if (payTaskId == 0L) {
                getView().showErrorNotification(ResManager.loadKDString("算发薪步骤被删除，请重新填写。",
                        "PayBizProcEdit_11", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            // 校验是否编排进流程（结束节点除外）
            if (!prePayTasks.contains(payTaskId) && 1139088905400819712L != payTaskId) {
                // 根据id在分录查找日程
                DynamicObject payTaskDyObjInEntry = getPayTaskDyObjInEntry(payTaskId);
                // 第{0}行：“{1}”“{2}”，未编排进流程，请检查后填写。
                getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("第{0}行：“{1}”“{2}”，未编排进流程，请检查后填写。",
                        "PayBizProcEdit_7", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        index + 1, payTaskDyObjInEntry.getString("number"), payTaskDyObjInEntry.getString("name")));
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * 获取全部前序日程
     */
    private Set<Long> getPrePayTasks() {
        // 前序日程去重
        Set<Long> prePayTasks = new HashSet<>(10);
        DynamicObjectCollection dyColl = getModel().getEntryEntity("entryentity");
        for (DynamicObject dyObj : dyColl) {
            // 前序日程是多选基础资料
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection("prepaybizaction");

            for (DynamicObject prepaybizaction : mulBaseData) {
                // fbasedataid_id is the referenced step id inside each multi-select entry; the set
                // drops duplicates.
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
        }
        return prePayTasks;
    }

    /**
     * 是否存在闭环
     *
     * @return boolean false：无闭环，true：有闭环或有日程未编排进流程
     */
    private boolean isExistCycle(DynamicObjectCollection dyColl) {
        // 各个日程的前序日程
        Map<Long, List<Long>> entryPreMap = PayBizProcHelper.getEntryPreMap(dyColl);

        // 闭环内的前序日程
        Stack<Long> postPayTasks = new Stack<>();
        // 编排进流程的日程
        Set<Long> payTaskInLine = new HashSet<>(entryPreMap.size());
        // 存在闭环的分录（日程：闭环内的前序日程）
        Map<Long, Set<Long>> existCyclePayTasks = new HashMap<>(10);

        // 结束日程的前序日程需要遍历
        int isExistStartNode = findCycleDoLoop(1139088905400819712L, postPayTasks, entryPreMap,
                existCyclePayTasks, payTaskInLine);

        // findCycleDoLoop counts a node with no predecessors but never adds it, so the start is
        // added here. isFillPrePayTask has already ensured that no other row lacks predecessors.
        payTaskInLine.add(1139088596750377984L);

        // A result of 0 with no cycle means no backward path from the end reached a node without
        // predecessors.
        if (isExistStartNode == 0 && existCyclePayTasks.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("第1行：“ProcStart”“开始”，未编排进流程，请检查后填写。",
                    "PayBizProcEdit_8", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        // 存在闭环
        for (Map.Entry<Long, Set<Long>> entry : existCyclePayTasks.entrySet()) {
            Long payTaskId = entry.getKey();
            Set<Long> cycleIds = entry.getValue();
            // 日程在分录的位置
            int payTaskIndexInEntry = getPayTaskIndexInEntry(payTaskId);
            // 根据id在分录查找日程
            DynamicObject payTaskDy = getPayTaskDyObjInEntry(payTaskId);
            // 日程名称
            String payTaskName = payTaskDy.getString("name");
            for (Long cyclrId : cycleIds) {
                // 根据id在分录查找日程
                DynamicObject cyclrPayTaskDy = getPayTaskDyObjInEntry(cyclrId);
                String cyclrPayTaskName = cyclrPayTaskDy.getString("name");
                if (cyclrPayTaskName != null) {
                    getView().showErrorNotification(MessageFormat.format(ResManager.
                                    loadKDString("第{0}行：{1}与{2}存在循环引用，请重新维护流程。", "PayBizProcEdit_9",
                                            SWC_HSAS_FORMPLUGIN, new Object[0]), payTaskIndexInEntry + 1,
                            payTaskName, cyclrPayTaskName));
                    return true;
                }
            }
        }

        // 校验是否所有日程都已编排进流程
        if (payTaskInLine.size() != entryPreMap.size()) {
            Set<Long> payTaskIds = entryPreMap.keySet();
            for (Long payTaskId : payTaskIds) {
                // 日程已编排进流程
                if (payTaskInLine.contains(payTaskId)) {
                    continue;
                }
                // 根据ID在分录查找日程
                DynamicObject payTaskDy = getPayTaskDyObjInEntry(payTaskId);
                String payTaskName = payTaskDy.getString("name");
                String payTaskNumber = payTaskDy.getString("number");

                // “{0}”“{1}”未编排进主流程，请检查后填写。
                getView().showErrorNotification(MessageFormat.format(ResManager.
                                loadKDString("“{0}”“{1}”未编排进主流程，请检查后填写。",
                                        "PayBizProcEdit_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        payTaskNumber, payTaskName));
                return true;
            }
        }
        return false;
    }

    /**
     * 闭环查找
     *
     * @param payTask          当前日程
     * @param postPayTasks     循环中的节点（前序日程）
     * @param entryPreMap      各个日程的前序日程
     * @param existCyclePayTasks 已存在循环引用的日程（日程：日程的循环引用清单）
     * @param payTaskInLine      已编排进流程的日程
     * @return int 追溯到无前序日程节点的次数，0表示未到达开始节点
     */
    private int findCycleDoLoop(Long payTask, Stack<Long> postPayTasks, Map<Long, List<Long>> entryPreMap,
                                Map<Long, Set<Long>> existCyclePayTasks, Set<Long> payTaskInLine) {
        // 将该日程加入已编排进流程的日程中
        payTaskInLine.add(payTask);
        // 压栈
        postPayTasks.push(payTask);
        // Walks predecessors depth-first and keeps the current path on the stack. Example: with
        // end←A, A←B and B←A, the stack is end, A, B; B's predecessor A is already on the stack,
        // so {B:{A}} is recorded.
        List<Long> prePayTasks = entryPreMap.get(payTask);
        int result = 0;
        for (Long prePayTask : prePayTasks) {
            // 已在流程中
            boolean flag = postPayTasks.contains(prePayTask);
            if (!flag) {
                List<Long> prePrePayTasks = entryPreMap.get(prePayTask);
                // A predecessor with no predecessors of its own ends a path; it is counted but not
                // descended into.
                if (prePrePayTasks == null || prePrePayTasks.isEmpty()) {
                    result += 1;
                    continue;
                }
                // A node reached through several paths is walked again each time; payTaskInLine is
                // a set, so it is recorded once.
                result += findCycleDoLoop(prePayTask, postPayTasks, entryPreMap, existCyclePayTasks, payTaskInLine);
            } else {
                // 添加到闭环map中
                Set<Long> cycleIds = existCyclePayTasks.get(payTask);
                if (cycleIds == null) {
                    cycleIds = new HashSet<>(10);
                }
                cycleIds.add(prePayTask);
                existCyclePayTasks.put(payTask, cycleIds);
                // Stops after the first back edge from this node; the remaining predecessors of
                // this node are not walked.
                break;
            }
        }
        // 出栈
        postPayTasks.pop();
        return result;
    }

    /**
     * 排列顺序中的ID在分录的位置
     */
    private int getPayTaskIndexInEntry(Long payTaskId) {
        DynamicObjectCollection dyColl = getView().getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject dyObj : dyColl) {
            if (payTaskId.longValue() == dyObj.getLong("paybizaction.id")) {
                return index;
            }
            index++;
        }
        // Returns the row count when the id is not found.
        return index;
    }

    /**
     * 根据ID在分录查找日程
     */
    private DynamicObject getPayTaskDyObjInEntry(Long payTaskId) {
        DynamicObjectCollection dyColl = getModel().getEntryEntity("entryentity");
        for (DynamicObject dyObj : dyColl) {
            if (payTaskId.longValue() == dyObj.getLong("paybizaction.id")) {
                return dyObj.getDynamicObject("paybizaction");
            }
        }
        // Returns an empty object rather than null when the id is not found.
        return new DynamicObject();
    }

    /**
     * 对流程起止行进行锁定
     */
    private void setEntryFirstLineLock() {
        getView().updateView("entryentity");
        // Row 0 is the start, which has no predecessors, so its predecessor cell stays disabled.
        getView().setEnable(false, 0, "prepaybizaction");
    }

    /**
     * 删除行后，调整前序节点
     *
     * @param payBizActId 删除行的基础资料id
     */
    private void deleteEntryAdjustPreActs(String payBizActId) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Starts at 1 because the start row never holds predecessors.
        for (int m = 1; m < entryEntity.size(); m++) {
            DynamicObject entryDy = entryEntity.get(m);

            DynamicObjectCollection prePayBizActDyColl = entryDy.getDynamicObjectCollection("prepaybizaction");

            if (prePayBizActDyColl.isEmpty()) {
                continue;
            }

            for (DynamicObject prePayBizActDy : prePayBizActDyColl) {
                // A row is rebuilt when any of its entries has an empty reference or holds the
                // deleted id. The loop breaks because the copy replaces the whole collection.
                if (prePayBizActDy.get("fbasedataid") == null || SWCObjectUtils.equals(prePayBizActDy.getString("fbasedataid_id"), payBizActId)) {
                    copyMulBaseDataField(entryDy, "prepaybizaction", payBizActId);
                    break;
                }
            }
        }
        setEntryFirstLineLock();
    }

    /**
     * 从多选基础资料中移除被删除行的日程，保留其他数据
     *
     * @param newDyObj            分录行
     * @param mulBaseDataField    指定多选字段
     * @param payBizActId       被删除行
     */
    private void copyMulBaseDataField(DynamicObject newDyObj, String mulBaseDataField, String payBizActId) {
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        DynamicObjectCollection mulBasedataColl = newDyObj.getDynamicObjectCollection(mulBaseDataField);
        for (DynamicObject mulBasedataDy : mulBasedataColl) {
            // Each entry is cloned and marked dirty so the rebuilt collection is treated as
            // changed data.
            DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(mulBasedataDy, false, true);
            copyDynObj.getDataEntityState().setDirty(true);

            // 删除行的前序基础资料给移除掉
            if (SWCObjectUtils.equals(mulBasedataDy.getString("fbasedataid_id"), payBizActId)) {
                continue;
            }
            newMulBasedataColl.add(copyDynObj);
        }
        // The whole collection is replaced instead of removing items from it during iteration.
        newDyObj.set(mulBaseDataField, newMulBasedataColl);
    }

}
