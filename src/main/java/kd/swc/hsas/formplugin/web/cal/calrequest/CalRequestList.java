/*
 * Runs the calculation-request list as a live queue view. The progress bar is started after each
 * bind, and every progress event refreshes the list. Each refresh runs beforePackageData, which
 * loads all requests into queuingMap and fills the queue and processing counters; packageData then
 * rewrites each run-status cell from that map, and a wrapping data provider colours the cells of
 * requests that are not yet stopped or finished. Hyperlinks open calculation or cancellation
 * progress forms. The stop operation becomes a confirmation whose callback checks permission,
 * writes a log entry, stops each selected request and reports any failures.
 */
package kd.swc.hsas.formplugin.web.cal.calrequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalRequestVO;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 计算请求列表
 * @see kd.swc.hsbp.formplugin.web.SWCDataBaseList
 */
public class CalRequestList extends SWCDataBaseList implements ProgresssListener {

    /**
     * Operation key of the stop button. It is cancelled in beforeDoOperation, reused as the
     * confirm callback id, and used as the operation key in the log entry.
     */
    private static final String DONOTHING_STOP = "donothing_stop";
    /**
     * Operation key handled after the operation completes, in afterDoOperation, to open the
     * calculation report of the focused row.
     */
    public static final String DONOTHING_VIEWCALRECORD = "donothing_viewcalrecord";
    /**
     * Maps request id to its queue data. It is rebuilt in full by beforePackageData on every
     * packaging pass and read by packageData, so it is null until the first beforePackageData has
     * run.
     */
    private Map<Long, CalRequestVO> queuingMap;
    /**
     * Display text of the queuing combo item. It is read once per packaging pass so packageData
     * does not go back to the metadata for every row.
     */
    private String queueingName;
    private static final String KEY_QUEUELABEL = "queuelabel";
    private static final String KEY_CALLABEL = "callabel";
    private static final String KEY_RUNSTATUS = "runstatus";
    private static final String KEY_BATCHNUM = "batchnum";

    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered here so onProgress reaches this plugin. If the form has no
        // progressbarap control, the list never refreshes on its own.
        ProgressBar refreshProgressBar = this.getControl("progressbarap");
        if(refreshProgressBar != null){
            refreshProgressBar.addProgressListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar refreshProgressBar = this.getControl("progressbarap");
        if(refreshProgressBar != null){
            // Restarted after every bind. Each progress event then triggers onProgress and a list
            // refresh.
            refreshProgressBar.start();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the runstatus common filter gets defaults. Preselecting queuing and doing opens
            // the list on active requests, and other filter columns keep their own defaults.
            if (SWCStringUtils.equals(KEY_RUNSTATUS, commonFilterColumn.getFieldName())) {
                commonFilterColumn.setDefaultValues(new Object[] {"queuing", "doing"});
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so cell styles can be computed from each fetched page right
        // after the query.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows =
                    super.getData(start, limit);

                List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                DynamicProperty runStatusProperty = rows.getDynamicObjectType().getProperty(KEY_RUNSTATUS);
                // When runstatus is not among the queried columns, no status is available to test,
                // so the page is returned unstyled.
                if (runStatusProperty == null) {
                    return rows;
                }

                // 计算状态为排队中和计算中的列表项需要改变文字颜色
                for (DynamicObject row : rows) {
                    String runstatus = row.getString(KEY_RUNSTATUS);
                    // Any status other than stopped or finished counts as active, so both queuing
                    // and doing rows are highlighted.
                    if (!SWCStringUtils.equals(runstatus, CalRequestStatusEnum.STOPPED.getCode())
                            && !SWCStringUtils.equals(runstatus, CalRequestStatusEnum.FINISHED.getCode())) {
                        CellStyle cellStyle = new CellStyle();
                        cellStyle.setFieldKey(KEY_RUNSTATUS);
                        // Converts fseq, the row's 1-based position in this page, into a list-wide
                        // row index. For example, with start 20 and fseq 3 the style lands on row
                        // 22.
                        cellStyle.setRow(start + row.getInt("fseq") - 1);
                        cellStyle.setForeColor("#4E8FDB");
 
                        // A second style with the same colour and row covers the batch-number
                        // column. Both highlighted columns are also the hyperlink columns handled
                        // in billListHyperLinkClick.
                        CellStyle cellStyle1 = new CellStyle();
                        cellStyle1.setFieldKey(KEY_BATCHNUM);
                        cellStyle1.setRow(start + row.getInt("fseq") - 1);
                        cellStyle1.setForeColor("#4E8FDB");

                        cellStyles.add(cellStyle);
                        cellStyles.add(cellStyle1);
                    }
                }
                BillList billList = (BillList)CalRequestList.this.getView().getControl("billlistap");
                // Called on every fetch, including with an empty list when no row on the page is
                // active.
                billList.setCellStyle(cellStyles);
                return rows;
            }
        });
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        // Loads every request, not only the current page, so the counters and queue positions
        // reflect the whole queue regardless of filter or paging.
        List<CalRequestVO> requestVOS = CalRequestHelper.loadAllRequestWithOrder();
        // When fids repeat, the merge function keeps the first value in the order returned by the
        // loader.
        queuingMap = requestVOS.stream()
            .collect(Collectors.toMap(CalRequestVO::getFid, o -> o, (v1, v2) -> v1));

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_calrequest");
        ComboProp runstatusfiled = (ComboProp)dataEntityType.getProperty(KEY_RUNSTATUS);
        // getItemByName is given the queuing code and returns that item's display text, which
        // packageData uses as a prefix.
        queueingName = runstatusfiled.getItemByName(CalRequestStatusEnum.QUEUING.getCode());

        // Statuses that have no requests are missing from the grouping result, which is why the
        // two lookups below fall back to 0.
        Map<String, Long> statusCount = requestVOS.stream()
            .collect(Collectors.groupingBy(CalRequestVO::getRunStatus, Collectors.counting()));
        Long queueCount = statusCount.get(CalRequestStatusEnum.QUEUING.getCode());
        Long calCount = statusCount.get(CalRequestStatusEnum.DOING.getCode());
        if (queueCount == null) {
            queueCount = 0L;
        }
        if (calCount == null) {
            calCount = 0L;
        }
        // Both label controls are used without a null check, so the form layout must contain
        // queuelabel and callabel.
        Label queuelabel = getControl(KEY_QUEUELABEL);
        queuelabel.setText(ResManager.loadKDString("排队中的请求：{0}", "CalRequestList_0", "swc-hsas-formplugin",
            new Object[] {queueCount}));
        Label callabel = getControl(KEY_CALLABEL);
        callabel.setText(ResManager.loadKDString("正在处理中：{0}", "CalRequestList_1", "swc-hsas-formplugin",
            new Object[] {calCount}));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        // Only the runstatus column is reformatted; every other column keeps its default display.
        switch (fieldKey) {
            case KEY_RUNSTATUS:
                long id = rowData.getLong("id");
                CalRequestVO requestVO = queuingMap.get(id);
                // A queuing request shows its display name plus its queue order. For example, name
                // Queuing and order 3 give "Queuing-3".
                if (requestVO != null
                    && SWCStringUtils.equals(requestVO.getRunStatus(), CalRequestStatusEnum.QUEUING.getCode())) {
                    e.setFormatValue(queueingName + '-' + requestVO.getOrder());
                } else if (requestVO != null){
                    e.setFormatValue(requestVO.getRunStatus());
                }
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink navigation; the handling below decides which form, if any,
        // opens.
        args.setCancel(true);
        BillList billList = (BillList) getControl("billlistap");
        Long focusRowPkId = (Long) billList.getFocusRowPkId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        // Re-reads the request from the database rather than trusting the row, because the list
        // may be stale between refreshes.
        DynamicObject request = helper.queryOne(focusRowPkId);
        ((ListView)this.getView()).refresh();
        if (request == null) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalRequestList_12", "swc-hsas-formplugin");
            this.getView().showErrorNotification(errorTips);
            return;
        }
        long calRecordId = request.getLong("calrecord.id");
        long calTaskId = request.getLong("caltask.id");
        String runStatus = request.getString(KEY_RUNSTATUS);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.queryOne(calRecordId);
        String type = request.getString("type");

        // Links on finished or stopped requests open nothing; only the refresh above takes effect.
        if (SWCStringUtils.equals(runStatus, CalRequestStatusEnum.FINISHED.getCode()) || SWCStringUtils.equals(runStatus, CalRequestStatusEnum.STOPPED.getCode())) {
            return;
        }
        switch (fieldName) {
            case KEY_RUNSTATUS:
                if (SWCStringUtils.equals(type, "cal")) {
                    showCalProgress(request, calRecordId, calTaskId, record);
                } else {
                    showCancelProgress(request, calRecordId, calTaskId, record);
                }
                break;
            case KEY_BATCHNUM:
                String batchnum = request.getString(KEY_BATCHNUM);
                // Counts the requests that share this batch number. One request opens the
                // per-request progress form, and more than one opens the batch-level form driven
                // by the app cache.
                int batch = CalRequestHelper.getCalRequestCountByBatchNum(batchnum);

                if (SWCStringUtils.equals(type, "cal")) {
                    if (batch == 1) {
                        showCalProgress(request, calRecordId, calTaskId, record);
                    } else {
                        showCalTaskProgress(batchnum);
                    }
                } else {
                    if (batch == 1) {
                        showCancelProgress(request, calRecordId, calTaskId, record);
                    } else {
                        showCancelTaskProgress(batchnum);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Opens the modal cancellation progress form. Start time comes from the calculation record,
     * and the count and task name come from the request.
     */
    private void showCancelProgress(DynamicObject request, long calRecordId, long calTaskId, DynamicObject record) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Initial capacity 8 holds the five parameters without resizing.
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", calRecordId);
        parameterMap.put("cancelCount", request.getInt("count"));
        parameterMap.put("startTime", record.getDate("starttime"));
        parameterMap.put("calTaskName", request.getString("caltask.name"));
        showParameter.setCustomParams(parameterMap);
        this.getView().showForm(showParameter);
    }

    private void showCalTaskProgress(String batchnum) {
        // The batch cache holds a map under cal_param with cacheUUID and traceId. If that entry is
        // absent, the click opens nothing.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchnum));
        Map<String, Object> calRequestParams = (Map)calRequestCache.get("cal_param", Map.class);
        if (calRequestParams == null) {
            return;
        }
        String cacheUUID = (String)calRequestParams.get("cacheUUID");
        String traceId = (String)calRequestParams.get("traceId");

        // A second cache, keyed by cacheUUID, may hold the parameter list. Without it, the process
        // form is opened with only the UUID, trace id and root page id; with it, the page is built
        // from that list.
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> calParamList = (List)calParamCache.get("cal_param", List.class);

        if (calParamList == null) {
            FormShowParameter showParameter = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caltaskcalprocess");
            showParameter.setCustomParam("cacheUUID", cacheUUID);
            showParameter.setCustomParam("traceId", traceId);
            showParameter.setCustomParam("rootPageId", getView().getPageId());
            this.getView().showForm(showParameter);
        } else {
            this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_caltaskcalprocess", calParamList, traceId, this.getView().getPageId()));
        }
    }

    private void showCancelTaskProgress(String batchnum) {
        // Reads the same batch cache as showCalTaskProgress. Here the map's data entry directly
        // supplies the cancellation process rows, so no second cache lookup is needed.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchnum));
        Map<String, Object> calRequestParams = (Map)calRequestCache.get("cal_param", Map.class);
        if (calRequestParams == null) {
            return;
        }
        List<Map<String, Object>> data = (List)calRequestParams.get("data");
        String traceId = (String)calRequestParams.get("traceId");
        this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_cancelcalprocess", data, traceId, this.getView().getPageId()));
    }

    private void showCalProgress(DynamicObject request, long calRecordId, long calTaskId, DynamicObject record) {
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        // calTimes is the number of calculation records for the task whose optype is "1". It is
        // counted at click time, so it includes any records added since the list loaded.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", "1");
        int count = recordHelper.count(new QFilter[] {filter});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calRecordId", calRecordId);
        // calType is fixed to preTaxCal, whatever the request's own fields say.
        showParameter.setCustomParam("calType", "preTaxCal");
        showParameter.setCustomParam("calCount", request.getInt("count"));
        showParameter.setCustomParam("calTimes", count);
        showParameter.setCustomParam("calTaskName", request.getString("caltask.name"));
        showParameter.setCustomParam("starttime", record.getDate("starttime"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on the stop confirmation answered with Yes; Cancel and any other callback ids
        // fall through with no effect.
        if (SWCStringUtils.equals(DONOTHING_STOP, callBackId) && MessageBoxResult.Yes.equals(result)){
            // Permission is checked only after the user confirms, so the confirmation is shown
            // even to users who then get the no-permission notification.
            if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calrequest", "03LUYX=W8VW7")) {
                this.getView().showErrorNotification(
                    SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("计算请求", "CalRequestList_13", "swc-hsas-formplugin"), ResManager.loadKDString("终止", "CalRequestList_14", "swc-hsas-formplugin")));
                return;
            }
            // 操作日志
            MultiLangEnumBridge bridge = new MultiLangEnumBridge("终止成功", "CalRequestList_15", "swc-hsas-formplugin");
            // One log entry is written per confirmation, before any request is processed and
            // whatever the outcome.
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calrequest", DONOTHING_STOP, "", bridge,
                    new String[0]);

            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            SWCDataServiceHelper requestHelper = new SWCDataServiceHelper("hsas_calrequest");
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            // Requests are re-queried by the selected ids, so the status checks below use the
            // state at confirm time, not the state the list showed.
            DynamicObjectCollection requestList = requestHelper
                .queryOriginalCollection(
                    "id,runstatus,caltask.id,number,calrecord.id,calrecord.calstatus,type",
                    new QFilter[] {filter});

            CalTableCalService calService = new CalTableCalService();
            // Collects a failure message for each failed request, keyed by the request object. Its
            // size is the failure count shown to the user.
            Map<DynamicObject, String> failMap = new HashMap<>(requestList.size());
            Map<String, String> resultMap = null;
            int successCount = 0;
            // Overwritten by each failing cancelCal result, so it holds the level from the last
            // such failure. Only the single-request branch reads it.
            String errorLevel = null;
            for (DynamicObject request : requestList) {
                // Finished or stopped requests cannot be stopped again and are recorded as
                // failures without calling any service.
                if (SWCStringUtils.equals(CalRequestStatusEnum.FINISHED.getCode(), request.getString(KEY_RUNSTATUS))
                        || SWCStringUtils.equals(CalRequestStatusEnum.STOPPED.getCode(), request.getString(KEY_RUNSTATUS))) {
                    failMap.put(request, ResManager.loadKDString("只能对执行状态为“排队中”、“正在处理中”的计算请求数据进行终止。",
                        "CalRequestList_5", "swc-hsas-formplugin"));
                    continue;
                }
                String calRecordStatus = request.getString("calrecord.calstatus");
                // When the record's calstatus is "1", the calculation is cancelled through
                // CalTableCalService. Otherwise the request is marked stopped directly by its
                // record id.
                if (SWCStringUtils.equals("1", calRecordStatus)) {
                    try {
                        resultMap = calService.cancelCal(request.getLong("calrecord.id"), request.getLong("caltask.id"));
                        // A non-empty result map signals failure, with msg holding the text and
                        // level the severity. A null or empty map counts as success.
                        if (resultMap != null && resultMap.size() > 0) {
                            failMap.put(request, resultMap.get("msg"));
                            errorLevel = resultMap.get("level");
                        } else {
                            successCount++;
                        }
                    } catch (Exception e) {
                        // Exceptions are caught per request so one failure does not abort the
                        // rest. The message becomes the failure text, and errorLevel is left as it
                        // was.
                        failMap.put(request, e.getMessage());
                    }
                } else {
                    CalRequestHelper.updateCalRequest(request.getLong("calrecord.id"),
                        CalRequestStatusEnum.STOPPED.getCode());
                }
            }
            // With one selected request the outcome goes to a notification: success refreshes the
            // list, a failure at warning level shows a tip, and any other failure shows an error.
            if (requestList.size() == 1) {
                if (failMap.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("后台正在进行终止操作，请稍候。每个计算请求5分钟内仅允许终止一次。",
                        "CalRequestList_2", "swc-hsas-formplugin"));
                    this.getView().invokeOperation("refresh");
                } else {
                    if (SWCStringUtils.equals(errorLevel, String.valueOf(ErrorLevel.Warning.getValue()))) {
                        this.getView().showTipNotification(failMap.get(requestList.get(0)));
                    } else {
                        this.getView().showErrorNotification(failMap.get(requestList.get(0)));
                    }
                }
            } else {
                if (failMap.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                        "后台正在进行终止操作，请稍候。每个计算请求5分钟内仅允许终止一次。", "CalRequestList_2", "swc-hsas-formplugin"));
                    this.getView().invokeOperation("refresh");
                } else {
                    // With several requests and at least one failure, a result form lists each
                    // failure as "number：message". For example, three requests where one is
                    // finished and two cancel cleanly give 2 successes and 1 failure.
                    String operateName = ResManager.loadKDString("操作结果", "CalRequestList_3", "swc-hsas-formplugin");
                    String title =
                        MessageFormat.format(ResManager.loadKDString("本次终止计算操作成功{0}条，失败{1}条。",
                            "CalRequestList_4", "swc-hsas-formplugin"), successCount, failMap.size());
                    List<String> failList = failMap.entrySet().stream()
                        .map(o -> o.getKey().getString("number") + "：" + o.getValue()).collect(Collectors.toList());
                    FormShowParameter parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                    this.getView().showForm(parameters);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case DONOTHING_STOP:
                // Cancels the real operation; the stop work runs in confirmCallBack under the same
                // id once the user confirms.
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DONOTHING_STOP, this);
                // Custom captions keyed by MessageBoxResult values replace the default texts of
                // the Cancel and Yes buttons.
                Map<Integer, String> btnNameMap = new HashMap<>();
                btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "CalRequestList_9", "swc-hsas-formplugin"));
                btnNameMap.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("继续", "CalRequestList_10", "swc-hsas-formplugin"));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("终止计算将停止当前计算，并回滚本次计算的所有核算记录，是否继续吗？",
                    "CalRequestList_8", "swc-hsas-formplugin");
				this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);

                break;

            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            case DONOTHING_VIEWCALRECORD:
                // Uses the focused row, not the selection, so exactly one request's report is
                // opened.
                Long focusRowPkId = (Long)this.getFocusRowPkId();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
                DynamicObject request = helper.queryOne(focusRowPkId);
                if (request == null) {
                    String errorTips = ResManager.loadKDString("数据已不存在。", "CalRequestList_12", "swc-hsas-formplugin");
                    this.getView().showErrorNotification(errorTips);
                    return;
                }
                long calRecordId = request.getLong("calrecord.id");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_calreport");
                showParameter
                    .setCaption(ResManager.loadKDString("计算报告", "CalRequestList_7", "swc-hsas-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The record id from the request becomes calReportId for the report form, which
                // opens in a new main tab.
                showParameter.setCustomParam("calReportId", calRecordId);
                parentViewShow(showParameter);
                break;
            default:
        }
    }

    private void parentViewShow(FormShowParameter showParameter) {
        // When the list is embedded, the parent view shows the form and sendFormAction forwards
        // the parent's pending actions in this response. Otherwise this view shows it directly.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
        } else {
            this.getView().showForm(showParameter);

        }
    }

    public void onProgress(ProgressEvent progressEvent) {
        IListView view = (IListView)this.getView();
        // 定时刷新
        view.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Handles the return from a page closed under action id closecaldetailpage; other
            // action ids are ignored.
            case "closecaldetailpage":
                // 打开薪资核算结果明细页面
                openSalaryResultPage(closedCallBackEvent);
                break;
            default:
        }
    }


    /**
     * 打开薪资核算结果明细页面
     */
    private void openSalaryResultPage(ClosedCallBackEvent event) {
        // The first returned row's primary key is used as the result template id. An empty return
        // means the user picked nothing, and nothing opens.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if (!SWCObjectUtils.isEmpty(returnData)) {
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long)selectRow.getPrimaryKeyValue();
            // 获取当前页面上缓存的calTaskId
            Long calTaskId = getCalTaskId();
            if (calTaskId == null) {
                return;
            }
            FormShowParameter formShowParameter =
                SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
            // A null parameter from the helper is treated as the task being missing and reported
            // as an error.
            if (formShowParameter == null) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1",
                        "swc-hsas-formplugin", new Object[] {}));
                return;
            }
            // 显示页面
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 获取pagecache中的计算任务id
     */
    private Long getCalTaskId() {
        SWCPageCache pageChche = new SWCPageCache(this.getView());
        // The key is built from this page's id. The method returns null when nothing is stored
        // under it.
        return (Long)pageChche.get((this.getView().getPageId() + "_cacheCalTaskId"), Long.class);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Both the name and id variants of the payroll-scene filter get the same restriction.
            // The F7 is limited to the permitted orgs unless the user holds permission on all
            // orgs.
            case "caltask.payrollscene.name":
            case "caltask.payrollscene.id":
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                        "/UHMBBGZQ65X", "hsas_calrequest", "47150e89000000ac");
                if (!permOrgs.hasAllOrgPerm()) {
                    args.addCustomQFilter(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
                }
                break;
        }
    }

}
