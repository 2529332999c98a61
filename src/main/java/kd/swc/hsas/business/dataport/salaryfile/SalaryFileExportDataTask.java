/*
 * Exports salary files on a worker thread. Unless all files are wanted, it takes the selected ids
 * from the list page's cache. It queries number and name ordered by number and copies each file
 * into a row map, updating progress as it goes. The rows and a fixed two-column header are then
 * turned into an Excel download url. All output goes to the export page's cache, where that page
 * reads progress, data and url by its page id.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案导出线程：导出列表页面选中的（或全部）薪资档案，进度（progress）、完成数（data）和下载地址（url）写入导出进度页面的缓存
 */
public class SalaryFileExportDataTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileExportDataTask.class);

    /**
     * Columns copied from each queried file; the header built later must use the same column ids.
     */
    private static final String[] COLUMNS = {"number", "name"};

    private final RequestContext requestContext;
    private final SalaryFileExportConfig config;
    private final String pageId;

    public SalaryFileExportDataTask(RequestContext requestContext, SalaryFileExportConfig config, String pageId) {
        this.requestContext = requestContext;
        this.config = config;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // Sets the caller's request context before any query or cache access on this worker
        // thread.
        RequestContext.copyAndSet(requestContext);
        IPageCache cache = new PageCache(pageId);
        try {
            QFilter filter = null;
            if (!config.isExportAll()) {
                // The list page stores the selection as a JSON array of ids; without it, the
                // filter becomes id in an empty list.
                String selectIds = new PageCache(config.getTargetPageId()).get("selectIds");
                List<Long> ids = selectIds == null ? new ArrayList<>() : JSON.parseArray(selectIds, Long.class);
                filter = new QFilter("id", "in", ids);
            }
            DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id,number,name",
                filter == null ? new QFilter[0] : new QFilter[] {filter}, "number");
            Map<String, Object> data = new HashMap<>(4);
            data.put("total", files.length);
            List<Map<String, Object>> rows = new ArrayList<>(files.length);
            for (DynamicObject file : files) {
                Map<String, Object> row = new HashMap<>(4);
                for (String column : COLUMNS) {
                    row.put(column, file.get(column));
                }
                rows.add(row);
                data.put("complete", rows.size());
                cache.put("data", JSON.toJSONString(data));
                // Integer progress stays at most 99 while rows are copied; for example, 4 files
                // give 24, 49, 74 and 99, and Math.max keeps the divisor at least 1.
                cache.put("progress", String.valueOf(rows.size() * 99 / Math.max(files.length, 1)));
            }
            // Written again after the loop, so data is present even when no file matched and the
            // loop never ran.
            cache.put("data", JSON.toJSONString(data));
            List<HRExportHeadObject> head = new ArrayList<>(COLUMNS.length);
            head.add(headOf("number", ResManager.loadKDString("档案编号", "SalaryFileExportDataTask_0", "swc-hsas-business")));
            head.add(headOf("name", ResManager.loadKDString("姓名", "SalaryFileExportDataTask_1", "swc-hsas-business")));
            cache.put("url", HRExportDataHelper.getExportExcelUrl("hsas_salaryfile", rows, head));
        } catch (Exception e) {
            LOGGER.error("salary file export error", e);
        } finally {
            // Reached on success and failure alike: after an error, progress still reads 100 but
            // no url is written.
            cache.put("progress", "100");
        }
    }

    /**
     * Builds one header column, where columnId matches a row key and alias is the caption shown.
     */
    private static HRExportHeadObject headOf(String columnId, String alias) {
        HRExportHeadObject head = new HRExportHeadObject();
        head.setColumnId(columnId);
        head.setColumnAlias(alias);
        return head;
    }
}
