/*
 * Serves the calculation-record list: it stops running calculations, opens a calculation report
 * from a row link, fills a duration column, presets the report-number quick filter and sorts rows
 * by start time, newest first. Stopping takes two steps. itemClick on "btncancelcal" shows a
 * confirmation whose callback id is that same key, and confirmCallBack runs cancelCal only when
 * the result is Yes. cancelCal reloads the selected records, submits each one that is calculating
 * to CalTableCalService on its own, and then shows either a single message or a summary form. The
 * ids used for the quick filter come from the caller as the "calRecordIds" custom parameter.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.utils.CalReportDateUtil;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalRecordListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CalRecordListPlugin.class);

    /**
     * Public key of the custom parameter holding record ids, read in filterContainerInit.
     */
    public static final String CALRECORDID_KEY ="calRecordIds";

    private static final String REPORTNUM_KEY ="reportnum";

    private static final String BTN_CALSTOP = "btncancelcal";

    /**
     * calstatus value for a calculation in progress; only records with this value are sent to be
     * stopped.
     */
    private static final String CAL_STATUS_CALING = "1"; // 计算中

    private static final String CAL_REPORT_PAGE ="hsas_calreport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the "toolbarap" toolbar so that itemClick receives its button clicks.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (SWCStringUtils.equals(BTN_CALSTOP, key)) {
            IListView view = (IListView) getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // At least one row must be selected; several rows are allowed and cancelCal handles
            // them one by one.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录。",
                    "CalRecordListPlugin_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Confirm回调函数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CALSTOP, this);
            // 指定弹出页面的按钮显示
            Map<Integer, String> btnNameMap = new HashMap<>();
            // Relabels the Cancel and Yes results by their numeric values; the dialog uses the
            // OKCancel options.
            btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalRecordListPlugin_4", "swc-hsas-formplugin", new Object[0]));
            btnNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("继续", "CalRecordListPlugin_9", "swc-hsas-formplugin", new Object[0]));
            // 显示按钮
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("终止计算将停止当前计算，并回滚本次计算的所有核算记录，是否继续？",
                "CalRecordListPlugin_2", "swc-hsas-formplugin", new Object[0]);
            // 显示Confirm
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);
        }
    }

    private void cancelCal() {
        // Reads the selection again at confirm time and queries id, status, task id and report
        // number, so status is checked against stored data, not the list display; only records the
        // query returns are processed.
        IListView view = (IListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        // 提交前校验计算记录的状态
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection calRecordList = calRecordHelper.queryOriginalCollection("id,calstatus,caltask.id,reportnum", new QFilter[]{filter});

        CalTableCalService calService = new CalTableCalService();

        // failList gathers one "reportnum：message" line per failed record; msgKey is reused and
        // cleared at the top of each loop.
        List<String> failList = new ArrayList<>(calRecordList.size());
        StringBuilder msgKey = new StringBuilder();
        Map<String, String> resultMap = null;
        int successCount = 0;
        // errorLevel keeps the level of the last non-empty service result and is used only when a
        // single record was processed.
        String errorLevel = null;
        // 逐个提交,最终提示每个提交的结果
        for (DynamicObject calRecord : calRecordList) {
            msgKey.setLength(0);
            // 校验状态
            if (!SWCStringUtils.equals(CAL_STATUS_CALING, calRecord.getString("calstatus"))) {
                failList.add(msgKey.append(calRecord.getString("reportnum"))
                        .append('：')
                        .append(ResManager.loadKDString("只能对计算状态为“计算中”的报告进行终止计算。",
                                "CalRecordListPlugin_6", "swc-hsas-formplugin", new Object[0]))
                        .toString());
                continue;
            }
            try {
                // A non-empty result map counts as a failure, with "msg" as text and "level" as
                // severity; a null or empty map counts as success. Exceptions are logged and
                // recorded with their message and leave errorLevel unchanged.
                resultMap = calService.cancelCal(calRecord.getLong("id"), calRecord.getLong("caltask.id"));
                if (resultMap != null && resultMap.size() > 0) {
                    failList.add(msgKey.append(calRecord.getString("reportnum"))
                            .append('：')
                            .append(resultMap.get("msg"))
                            .toString());
                    errorLevel = resultMap.get("level");
                    continue;
                }
                successCount++;
            } catch (Exception e) {
                logger.error("cancelCal error", e);
                failList.add(msgKey.append(calRecord.getString("reportnum"))
                        .append('：')
                        .append(e.getMessage())
                        .toString());
            }
        }
        // 提交结果提示
        if (calRecordList.size() == 1) {
            if (failList.size() == 0) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("后台正在进行终止操作，请稍候。每个计算请求5分钟内仅允许终止一次。",
                                "CalRecordListPlugin_3", "swc-hsas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else {
                if (SWCStringUtils.equals(errorLevel, String.valueOf(ErrorLevel.Warning.getValue()))) {
                    this.getView().showTipNotification(failList.get(0));
                } else {
                    this.getView().showErrorNotification(failList.get(0));
                }
            }
        } else {
            // With several records, the list is refreshed only if all succeed. Any failure opens a
            // result form whose title counts both outcomes, for example 2 successes and 1 failure
            // out of three, and lists the failure lines.
            if (failList.size() == 0) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("后台正在进行终止操作，请稍候。每个计算请求5分钟内仅允许终止一次。",
                                "CalRecordListPlugin_3", "swc-hsas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else {
                String operateName = ResManager.loadKDString("操作结果", "CalRecordListPlugin_7",
                        "swc-hsas-formplugin", new Object[0]);
                String title = MessageFormat.format(ResManager.loadKDString("本次终止计算操作成功{0}条，失败{1}条。",
                        "CalRecordListPlugin_8", "swc-hsas-formplugin", new Object[0]), successCount, failList.size());
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Only a Yes on the stop confirmation starts cancelCal; other callbacks are left to the
        // superclass.
        if (SWCStringUtils.equals(BTN_CALSTOP, callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.cancelCal();
        }
    }

    /**
     * 初始化快速过滤的数据显示
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        if (fastFilterColumnsList.isEmpty()) {
            return;
        }
        for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
            String fieldName = fastFilterColumn.getFieldName();
            // Only the "reportnum" quick-filter column gets default values: the report numbers
            // looked up for the passed record ids. A missing or empty id list leaves its defaults
            // as they are.
            switch (fieldName) {
                case REPORTNUM_KEY:
                    List<Long> calRecordIds = (List<Long>)formShowParameter.getCustomParam(CALRECORDID_KEY);
                    if (!SWCObjectUtils.isEmpty(calRecordIds)) {
                        fastFilterColumn.setDefaultValues(getReportNums(calRecordIds));
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 往列表的数据添加key值为calduration的字段，用于显示报告的计算时长
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // The display-only "calduration" value is built per row by CalReportDateUtil from the
        // stored start and end times.
        Date startDate = e.getRowData().getDate("starttime");
        Date endDate = e.getRowData().getDate("endtime");
        String timeStr = CalReportDateUtil.getTimeStr(startDate, endDate);
        e.getRowData().set("calduration", timeStr);
    }

    /**
     * 超链接点击检测
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String entryId = this.getView().getEntityId();
        //只处理主体列表中的超链接
        if (SWCStringUtils.equals(entryId,"bos_list")) {
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long selectId = (Long)selectRow.getPrimaryKeyValue();
            if (selectId != null) {
                //点击某个单元后，打开计算报告
                openCalReportPage(selectId);
            }
        }
    }

    /**
     * 打开计算报告
     * @param calReportId
     */
    private void openCalReportPage(Long calReportId) {
        // Opens the "hsas_calreport" form in a new main tab and passes the record id as
        // "calReportId".
        FormShowParameter showParameter =  new FormShowParameter();
        showParameter.setFormId(CAL_REPORT_PAGE);
        showParameter.setCaption(ResManager.loadKDString("计算报告", "CalRecordListPlugin_5", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calReportId", calReportId);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据计算报告中计算记录得到报告的编号
     * @param calRecordIds
     * @return reportnums
     */
    private List<Object> getReportNums(List<Long> calRecordIds) {
        // Returns one report number per record found for the given ids, in query order with
        // duplicates kept, and an empty list when nothing matches.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String selectProperties = "reportnum";
        QFilter filter = new QFilter("id", "in", calRecordIds);
        DynamicObject[] query = helper.query(selectProperties, new QFilter[]{filter});
        List<Object> results =new ArrayList<>(10);
        if(query == null || query.length ==0){
            return results;
        }else {
            for (DynamicObject dynamicObject : query) {
                results.add(dynamicObject.getString(REPORTNUM_KEY));
            }
            return results;
        }
     }

    @Override
    public void setFilter(SetFilterEvent event) {
        //加上默认的排序
        event.setOrderBy("starttime desc");
    }

}
