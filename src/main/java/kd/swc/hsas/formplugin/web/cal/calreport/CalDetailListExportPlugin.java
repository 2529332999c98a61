/*
 * Exports the calculation detail rows (hsas_caldetail) shown in this list. beforeDoOperation
 * cancels the export operation when the current user lacks the export permission, and once the
 * operation succeeds afterDoOperation runs doExport. doExport collects the selected primary keys
 * and builds one combined filter from the record id, the page's scheme, fast and custom filters,
 * the page type and the selection. startExport counts the matching rows, splits them into pages of
 * PAGE_SIZE and creates a CountDownLatch with one count per page. It then opens a progress form,
 * seeds page-cache entries keyed by the download task id, and passes the latch, view, request
 * context and filter to CalDetailExportHelper.mutiThreadExport.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailExportHelper;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailFilterParser;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalDetailListExportPlugin extends AbstractListPlugin {
    private static final String EXPORT = "donothing_export";
    /**
     * Rows per export page; it sets the page count and scales the completed-row value stored in
     * the page cache.
     */
    public static final Integer PAGE_SIZE = 100;
    /**
     * Page-cache key prefixes; appending the download task id keeps each export's progress and
     * completed entries under separate keys.
     */
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (EXPORT.equals(optKey)) {
            // The check uses the current user, a fixed application id, the hsas_caldetail entity
            // and a fixed permission item id.
            long userId = RequestContext.get().getCurrUserId();
            boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                    "/UHMBBGZQ65X", "hsas_caldetail",
                    "4730fc9f000004ae");
            if (!permFlag) {
                String msg = ResManager.loadKDString("无导出权限！", "CalDetailListExportPlugin_3", MODULE_NAME);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Does not call the base class; it acts only on a non-null, successful result of the export
     * operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            if (EXPORT.equals(opKey)) {
                this.doExport();
            }
        }
    }

    private void doExport() {
        // A BillList control is built in code and bound to the current ListView so that its
        // selected rows can be read; its entity and bill form id are set first.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_caldetail");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; index++) {
            // Each selected primary key is unboxed to long. With nothing selected the array is
            // empty and no id filter is added later, so the export covers every row matching the
            // page filters.
            selectRows[index] = (long) selectedRows.get(index).getPrimaryKeyValue();
        }
        QFilter[] filters = getQueryFilters(selectRows);

        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        // One new task id per export ties together the progress form, the page-cache keys and the
        // helper.
        String downLoadTaskId = TaskUtil.getExportTaskID();
        this.startExport(builder, downLoadTaskId, helper);
    }

    public void startExport(CalDetailExportDto.Builder builder, String downLoadTaskId, CalDetailExportHelper helper) {
        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_caldetail", filters);
        // Example: 250 rows give ceil(2.5) = 3 pages and a latch of 3; 0 rows give 0 pages and a
        // latch that is already at zero.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // The progress form is opened before the helper is called, while the latch still holds its
        // full count.
        this.openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Month and day are each padded to two digits, so 7 March becomes "0307", which is
        // inserted into the localized file name pattern.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("核算记录详细表导出_%s",
                "CalDetailListExportPlugin_0", MODULE_NAME), date);
        // The request context is taken on the current thread and handed to the helper along with
        // the latch, view, row total and task id.
        RequestContext ctx = RequestContext.get();
        helper.mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch, this.getView(),
                totalElements, downLoadTaskId);
    }

    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
            String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg",
                ResManager.loadKDString("共选中%s条数据", "CalDetailListExportPlugin_2", MODULE_NAME));
        para.setCaption(ResManager.loadKDString("导出进度", "CalDetailListExportPlugin_1", MODULE_NAME));

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages, progress is set to 100 at once in both the cache and the form; the
        // completed entry is not written in this case.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // Both values come from how many latch counts have been released. When called from
            // startExport the latch is still full, so with 3 pages progress is (3-3)/3 = 0 and
            // completed rows are 0 * 100 = 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * PAGE_SIZE.longValue());
        }
        // The cache entries are saved before the progress form is shown.
        pageCache.saveChanges();
        // Closing the progress form is reported back to this plugin with the action id
        // openExportProgressBar.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 获取导出的过滤条件
     */
    protected QFilter[] getQueryFilters(long[] selectRows) {
        CalDetailFilterParser parser = new CalDetailFilterParser();
        // 获取页面过滤控件
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // The cached values are grouped by filter kind. A kind absent from the map keeps its empty
        // list, which is passed to the parser as is.
        Map<String, List<Map<String, List<Object>>>> filterValues =
                filterContainer.getCachedFilterValues().createMapFilterValues();
        // 获取方案查询过滤
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        // 获取快速查询过滤
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        // 获取自定义查询过滤
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();
        if (filterValues.get("schemefilter") != null) {
            // The value is cast through a raw List to the list-of-maps shape the parser expects.
            schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");
        }
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        if (filterValues.get("customfilter") != null) {
            customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");
        }
        // 将页面的过滤转换成QFilter
        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        // The record id comes from the page's custom parameters, and every exported row must
        // belong to that record.
        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        // 先增加根据核算记录查询
        QFilter filter = new QFilter("record.id", QCP.equals, recordId);
        // The fast, custom and scheme conditions are ANDed onto the record filter in that order.
        filter = margeFilter(filter, fFilter);
        filter = margeFilter(filter, cFilter);
        filter = margeFilter(filter, sFilter);

        // 根据页面类型过滤核算状态或失败信息
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // success and fail restrict rows by calculation status. viewPerson adds an equality
        // condition for each non-empty fail type, error element and fail reason. Any other page
        // type adds nothing.
        if (SWCStringUtils.equals(pageType, "success")) {
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.SUCCESS.getCode());
            filter.and(statusFilter);
        } else if (SWCStringUtils.equals(pageType, "fail")) {
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.FAIL.getCode());
            filter.and(statusFilter);
        } else if (SWCStringUtils.equals(pageType, "viewPerson")) {
            // 按人查看的过滤
            String failType = (String) this.getView().getFormShowParameter().getCustomParam("failType");
            if (SWCStringUtils.isNotEmpty(failType)) {
                QFilter failTypeFilter = new QFilter("failtype", QCP.equals, failType);
                filter.and(failTypeFilter);
            }
            String errorElement = (String) this.getView().getFormShowParameter().getCustomParam("errorElement");
            if (SWCStringUtils.isNotEmpty(errorElement)) {
                QFilter errorElementFilter = new QFilter("errorelement", QCP.equals, errorElement);
                filter.and(errorElementFilter);
            }
            String failReason = (String) this.getView().getFormShowParameter().getCustomParam("failReason");
            if (SWCStringUtils.isNotEmpty(failReason)) {
                QFilter failReasonFilter = new QFilter("failmsg", QCP.equals, failReason);
                filter.and(failReasonFilter);
            }
        }
        // 导出选中数据
        if (selectRows != null && selectRows.length > 0) {
            // Selected ids narrow the result further, so a selection only exports rows that also
            // match all the conditions above.
            filter.and("id", QCP.in, selectRows);
        }
        // Returned as a single-element array holding the combined condition.
        return new QFilter[] {filter};

    }

    /**
     * 合并多个条件的filter
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        // A null array returns the filter unchanged. If the starting filter is null, the first
        // element becomes the start and later ones are ANDed onto it.
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

}
