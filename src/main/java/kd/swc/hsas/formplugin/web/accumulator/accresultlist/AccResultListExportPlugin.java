/*
 * Provides export actions for the accumulated result list: it exports result rows to a spreadsheet
 * and opens the current user's export history. After a successful export operation, doExport reads
 * the selected row ids, turns either those ids or the form's query fields into filters, and loads
 * every data precision id with its scale. startExport then counts the matching rows, splits them
 * into pages of PAGE_SIZE and creates a CountDownLatch with one count per page. That latch, the
 * task id and the page view go to both the progress dialog setup and the helper's multi-threaded
 * export. afterExportFile later widens one column of matching exported files.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.accumulator.accresultlist.AccResultListExportHelper;
import kd.swc.hsas.business.accumulator.accresultlist.dto.AccResultListExportDto;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 累计结果列表导出插件
 */
public class AccResultListExportPlugin extends AbstractListPlugin {

    protected static final Log logger = LogFactory.getLog(AccResultListExportPlugin.class);

    private static final String EXPORT = "donothing_exportdetail";
    private static final String ACC = "queryacc";
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    public static final Integer PAGE_SIZE = 100;
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";
    private static final String EXPORT_BILLNO_PREFIX = "EXPORT-";
    private static final String VIEW_EXPORT_RESULT = "donothing_viewexport";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the view-export-result operation is handled here; other operation keys pass through
        // to the base class unchanged.
        if(SWCStringUtils.equals(operateKey, VIEW_EXPORT_RESULT)) {
            accResultExportDetails();
        }
    }

    /**
     * 累计结果导出记录
     */
    private void accResultExportDetails() {
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setFormId("bos_list");
        importDetailsShowParameter.setBillFormId("bos_exportlog");
        importDetailsShowParameter.setCaption(
            ResManager.loadKDString("累计结果导出结果", "AccResultListExportPlugin_2", MODULE_NAME));
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String prefixName = ResManager.loadKDString("累计结果", "AccResultListExportPlugin_4", MODULE_NAME);
        // Export log entries are matched by a bill number that starts with the export prefix plus
        // the localized result name, so only this kind of export is listed.
        QFilter filter = new QFilter("billno", QCP.like, EXPORT_BILLNO_PREFIX + prefixName + "%");
        // Limits the list to the current user's own exports; the list sorts by createtime desc, so
        // the newest appear first.
        filter.and("creator", QCP.equals, RequestContext.get().getCurrUserId());
        ListFilterParameter filterParameter =
            new ListFilterParameter(Lists.newArrayList(filter), "createtime desc");
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(importDetailsShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Some operations finish without a result object; returning early avoids a null
        // dereference on isSuccess.
        if (operationResult == null) {
            return;
        }
        // 导出累计结果
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }

    public void afterExportFile(ExportFileEvent event) {
        String fileName = event.getFileName();
        String preFix = ResManager.loadKDString("导出列表_累计结果_", "AccResultListExportPlugin_5", MODULE_NAME);
        
        // 设置账表列宽
        if (SWCStringUtils.startsWithIgnoreCase(fileName, preFix)) {
            File file = event.getFile();
            if (file != null) {
                try (InputStream is = new FileInputStream(file);
                    Workbook workbook = new XSSFWorkbook(is);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                    
                    // 此处设置账表sheet需要根据导出的sheet来，不然会报错
                    Sheet sheet = workbook.getSheetAt(0);
                    // Resizes the column at zero-based index 10 of the first sheet to fit its
                    // contents.
                    sheet.autoSizeColumn(10);
                    // The workbook is written to memory first and only then copied over the file,
                    // so the file is not overwritten while it is still the open input of the
                    // workbook.
                    workbook.write(bos);
                    try (OutputStream os = new FileOutputStream(file)) {
                        bos.writeTo(os);
                    }
                    
                } catch (Throwable ex) {
                    // Any failure is logged and swallowed, so the export file stays as it was and
                    // the export event is not interrupted.
                    logger.error(ex);
                }
            }
        }
    }
    
    private void doExport() {
        // Builds a BillList control bound to the current list view, so the rows the user selected
        // in that view can be read.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_accresult");
        ListView listView = (ListView)this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for(int index = 0; index < size; index++) {
            // Each selected row's primary key is cast to long, so the keys must be Long values.
            selectRows[index] = (long) selectedRows.get(index).getPrimaryKeyValue();
        }
        // 获取过滤条件
        QFilter[] filters = getQueryFilters(selectRows);

        // 下载内容构造builder
        AccResultListExportHelper helper = new AccResultListExportHelper();

        Map<String, String> headers = helper.getExportHeaders();
        AccResultListExportDto.Builder builder = new AccResultListExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);

        // 正在导出任务id
        String downLoadTaskId = TaskUtil.getExportTaskID();
        
        //查询数据精度
        SWCDataServiceHelper dataPrecisionHelper =
            new SWCDataServiceHelper("hsbs_dataprecision");
        // An empty filter array loads every precision record; scaleMap then maps each precision id
        // to its number of decimal places for use during the export.
        DynamicObject[] allDataPrecisionArray =
            dataPrecisionHelper.query("id,scale", new QFilter[] {});
        Map<Long, Integer> scaleMap = new HashMap<Long, Integer>(allDataPrecisionArray.length);
        for(DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }

        startExport(builder, downLoadTaskId, helper, scaleMap);
    }

    public void startExport(AccResultListExportDto.Builder builder, String downLoadTaskId,
        AccResultListExportHelper helper, Map<Long, Integer> scaleMap) {
        AccResultListExportDto dto = builder.build();
        // 获取查询条件
        QFilter[] filters = dto.getFilters();
        // 获取总数据
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_accresult",
            filters);
        // 任务总页数
        int totalPages = (int) Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // 打开进度条
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        // 获取列名
        Map<String, String> headers = dto.getHeaders();
        // 文件名称
        LocalDate now = LocalDate.now();
        // Builds a four-digit month-and-day suffix, e.g. month 3 and day 5 give 0305.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String
            .format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // The localized template's %s placeholder receives the month-day suffix.
        String fileName = String.format(Locale.ROOT, ResManager
            .loadKDString("导出数据_累计结果系统默认模板_%s", "AccResultListExportPlugin_1", MODULE_NAME), date);
        RequestContext ctx = RequestContext.get();
        // The request context is captured here on the calling thread and passed into the
        // multi-threaded export with the latch, view and task id.
        helper.mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch,
            this.getView(), totalElements, downLoadTaskId, scaleMap);
    }

    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
                                       String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        // These custom parameters are read by the modal progress form; the exportMsg template's %s
        // is left unfilled here.
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg", ResManager
            .loadKDString("共选中%s条累计结果", "AccResultListExportPlugin_3", MODULE_NAME));
        para.setCaption(ResManager.loadKDString("导出进度", "AccResultListExportPlugin_0", MODULE_NAME));

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages (zero matching rows) the progress is stored as complete (100) immediately.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // Cache keys include the download task id, so several exports on the same page keep
            // separate progress and completion entries.
            pageCache.put(PROGRESS + downLoadTaskId,
                (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        // Cached values are only stored after saveChanges, so the entries must be saved before the
        // progress form opens.
        pageCache.saveChanges();

        // The callback is tagged openExportProgressBar, so this plugin's close handler can
        // recognise when the progress dialog closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);

    }

    private QFilter[] getQueryFilters(long[] selectRows) {
        List<QFilter> filterList = new ArrayList<>(10);
        
        // 选中行导出
        if(selectRows != null && selectRows.length > 0) {
            QFilter selectFilter = new QFilter("id", QCP.in, selectRows);
            return new QFilter[] {selectFilter};
        }
        
        DynamicObject data = (DynamicObject)getModel().getDataEntity();
        DynamicObjectCollection employeeList = data.getDynamicObjectCollection("employee");
        // With no employees chosen on the form, the filter requires acc, employee and person index
        // ids all to equal 0 rather than applying the other form fields.
        if (employeeList == null || employeeList.size() == 0) {
            QFilter qFilter = new QFilter("acc.id", QCP.equals, 0L);
            qFilter.and("employee.id", QCP.equals, 0L);
            qFilter.and("personindexid", QCP.equals, 0L);
            return new QFilter[]{qFilter};
        }
        
        DynamicObjectCollection accColl = (DynamicObjectCollection)this
            .getModel().getDataEntity().getDynamicObjectCollection(ACC);
        if(accColl != null && accColl.size() > 0) {
            // Collects the distinct accumulator ids from the multi-select field; with no
            // accumulators chosen there is no accumulator restriction.
            Set<Long> accIdSet =
                accColl.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
            filterList.add(new QFilter("acc.id", QCP.in, accIdSet));  
        }

        // 查询区间
        QFilter dateFilter1 = null;
        Date startDate = (Date)getModel().getValue(START_DATE);
        Date endDate = (Date)getModel().getValue(END_DATE);
        if(startDate != null && endDate != null) {
            // Moving the end date forward one day lets less_than keep everything on the chosen end
            // day, e.g. an end of day D becomes D+1.
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate", QCP.large_equals, startDate);
            dateFilter1.and("startdate", QCP.less_than, endDate);

            QFilter dateFilter2 = new QFilter("enddate", QCP.large_equals, startDate);
            dateFilter2.and("enddate", QCP.less_than, endDate);

            QFilter dateFilter3 = new QFilter("startdate", QCP.less_equals, startDate);
            dateFilter3.and("enddate", QCP.large_equals, endDate);
            // Keeps a result if its start or its end falls inside the range, or if it begins on or
            // before the start and ends on or after the shifted end.
            dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
        }else if (startDate != null && endDate == null) {
            // With only a start date, keeps results that end on or after it.
            dateFilter1 = new QFilter("enddate", QCP.large_equals, startDate);
        } else if (startDate == null && endDate != null) {
            // With only an end date, keeps results that start on or before that end day, using the
            // same one-day shift.
            endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
            dateFilter1 = new QFilter("startdate", QCP.less_than, endDate);
        }
        if(dateFilter1 != null) {
            filterList.add(dateFilter1);
        }

        // 人员过滤
        Set<Long> employeeIdSet =
            employeeList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
        QFilter employeeFilter = new QFilter("employee.id", QCP.in, employeeIdSet);
        // 人员ID过滤
        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        // Person index ids are derived from the chosen employees, and both the employee and person
        // index conditions must hold in one combined filter.
        Set<Long> personIndexIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);
        employeeFilter.and("personindexid", QCP.in, personIndexIdSet);

        // 薪资档案过滤
        DynamicObjectCollection salayFileList = data.getDynamicObjectCollection("salaryfile");
        // Salary file is optional; when present it narrows the employee filter further instead of
        // becoming a separate entry.
        if (salayFileList != null && salayFileList.size() > 0) {
            Set<Long> fileIdSet =
                salayFileList.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toSet());
            employeeFilter.and(new QFilter("salaryfile.id", QCP.in, fileIdSet));
        }
        filterList.add(employeeFilter);
        // Each condition becomes its own entry: accumulator and date filters when present, and
        // always the employee filter.
        QFilter[] retFilters = new QFilter[filterList.size()];
        filterList.toArray(retFilters);
        return retFilters;
    }
}
