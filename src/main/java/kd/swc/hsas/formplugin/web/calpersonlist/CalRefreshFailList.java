/*
 * Shows the salary-file records whose add, update or delete failed during a calculation-person
 * refresh, and exports them to an Excel download. The failed ids arrive in the form's custom
 * parameter failMsg as three lists. getAllFailIds merges them to restrict the list in setFilter
 * and to pick the rows to export, while the package-data listener and writerContent look each id
 * up to label its update type. A search click saves the quick filter in the page cache and
 * refreshes the list, and setFilter reads it back. The export writes a header row from the grid
 * view and one row per record, then caches the file and sends a download action.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CalRefreshFailList extends SWCDataBaseList implements SetFilterListener {

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String EXCEL_SUFFIX = ".xlsx";

    private static final Log logger = LogFactory.getLog(CalRefreshListPlugin.class);
    // 添加核算人员
    private final String addPerson = ResManager.loadKDString("添加核算人员", "CalRefreshFailList_0",SWC_HSAS_FORMPLUGIN, new Object[0]);
    // 更新核算人员
    private final String updatePerson = ResManager.loadKDString("更新核算人员", "CalRefreshFailList_1",SWC_HSAS_FORMPLUGIN, new Object[0]);
    // 删除核算人员
    private final String delPerson =ResManager.loadKDString("删除核算人员", "CalRefreshFailList_2",SWC_HSAS_FORMPLUGIN, new Object[0]);
    // 单据列表
    private static final String FAIL_BILL = "failbill";
    // 失败 id 集合的参数名
    private static final String FAIL_MSG = "failMsg";
    // 导出字段
    private static final List<String> salaryFileColumnFields = new ArrayList<>(10);

    static {
        // The order of this list sets the export columns: entry j goes to column j+1, and column 0
        // holds the update type.
        salaryFileColumnFields.add("hisversion");
        salaryFileColumnFields.add("number");
        salaryFileColumnFields.add("employee.person.name");
        salaryFileColumnFields.add("employee.empnumber");
        salaryFileColumnFields.add("status");
        salaryFileColumnFields.add("paystatus");
        salaryFileColumnFields.add("salarycalcstyle.name");
        salaryFileColumnFields.add("org.name");
        salaryFileColumnFields.add("payrollregion.name");
        salaryFileColumnFields.add("payrollgroup.name");
        salaryFileColumnFields.add("depcytype.name");
        salaryFileColumnFields.add("adminorg.name");
        salaryFileColumnFields.add("empgroup.name");
        salaryFileColumnFields.add("startpaydate");
        salaryFileColumnFields.add("managingscope.managingscope.name");
        salaryFileColumnFields.add("creator.name");
        salaryFileColumnFields.add("createtime");
        salaryFileColumnFields.add("datastatus");
        salaryFileColumnFields.add("bsed");
        salaryFileColumnFields.add("bsled");
        salaryFileColumnFields.add("modifier.name");
        salaryFileColumnFields.add("modifytime");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The plugin registers itself both as the list's filter listener and as the export
        // button's click listener; click then dispatches on the button key.
        BillList billList = getControl(FAIL_BILL);
        billList.addSetFilterListener(this);
        Button exportButton = getControl("btnok");
        exportButton.addClickListener(this);
        // 对于核算人员更新结果进行特殊显示
        billList.addPackageDataListener(packageDataEvent -> {
            Object source = packageDataEvent.getSource();
            // The failMsg parameter must be present and hold all three keys, or the list lookups
            // below throw a NullPointerException.
            Map<String, List<Long>> failMsgMap =
                (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
            // Only dynamic text column cells are rewritten. Add is checked before update and
            // update before delete, so an id in several lists gets the first matching label, and
            // an id in none keeps its value.
            if (source instanceof DynamicTextColumnDesc) {
                List<Long> addListIds = failMsgMap.get("addFailIds");
                List<Long> updateListIds = failMsgMap.get("updateFailIds");
                List<Long> delListIds = failMsgMap.get("delFailIds");
                long id = packageDataEvent.getRowData().getLong("id");
                if (addListIds.contains(id)) {
                    packageDataEvent.setFormatValue(addPerson);
                } else if (updateListIds.contains(id)) {
                    packageDataEvent.setFormatValue(updatePerson);
                } else if (delListIds.contains(id)) {
                    packageDataEvent.setFormatValue(delPerson);
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) getControl("filtercontainerap");
        filterContainer.addSearchClickListener(searchClickEvent -> {
            // The page cache stores strings, so the filter is saved as its text and parsed again
            // in setFilter; removing the key when there is no filter clears an earlier search.
            QFilter addFilters = getQueryFilters();
            if (addFilters == null) {
                this.getView().getPageCache().remove("fileFilters");
            } else {
                this.getView().getPageCache().put("fileFilters", addFilters.toString());
            }
            // Refreshing the list fires setFilter, which applies the cached condition.
            this.getView().updateView(FAIL_BILL);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (SWCStringUtils.equals(key, "btnok")) {
            doExport();
        }
    }

    /**
     * 获取面板中的查询过滤条件
     * 
     * @return 返回 QFilter
     */
    private QFilter getQueryFilters() {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        FilterContainer filterContainer = getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues =
            filterContainer.getCachedFilterValues().createMapFilterValues();
        // When the panel has no fastfilter entry, an empty list is parsed instead.
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>(10);
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        QFilter[] fFilter = parser.parseFastFilterUseAnd(fastFilter);
        if (fFilter != null) {
            // Each parsed condition is copied through its string form and ANDed with the single
            // filter built so far; for conditions A, B and C the result is (A and B) and C.
            QFilter[] addFilters = new QFilter[0];
            for (QFilter qf : fFilter) {
                String qfString = qf.toString();
                QFilter qFilter = QFilter.of(qfString);
                qFilter = margeFilter(qFilter, addFilters);
                addFilters = new QFilter[] {qFilter};
            }
            return addFilters[0];
        }
        return null;
    }

    /**
     * 过滤条件合并
     * 
     * @param filter 新加入的过滤条件
     * @param filters 之前的过滤条件
     * @return 合并后的过滤条件
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        // Starts from filter and ANDs each element of filters onto it. A null filter is replaced
        // by the first element, and a null or empty array returns filter unchanged.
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

    /**
     * BillList 通过 addSetFilterListener 设置 过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        if (SWCStringUtils.equals(billList.getKey(), FAIL_BILL)) {
            List<Long> ids = getAllFailIds();
            // Both conditions are added to the list's filters, so a row must be a failed id and
            // must also match any cached search.
            QFilter idFilter = new QFilter("id", "in", ids);
            String searchFilter = this.getView().getPageCache().get("fileFilters");
            if (searchFilter != null) {
                QFilter qFilter = QFilter.of(searchFilter);
                e.getQFilters().add(qFilter);
            }
            e.getQFilters().add(idFilter);
        }
    }

    /**
     * 获取三个集合失败的所有 id
     *
     * @return 返回所有 id
     */
    private List<Long> getAllFailIds() {
        Map<String, List<Long>> failMsgMap =
            (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
        List<Long> addListIds = failMsgMap.get("addFailIds");
        List<Long> updateListIds = failMsgMap.get("updateFailIds");
        List<Long> delListIds = failMsgMap.get("delFailIds");
        // Joins the lists in add, update, delete order; an id that is in several lists appears
        // more than once.
        List<Long> ids = new ArrayList<>(10);
        ids.addAll(addListIds);
        ids.addAll(updateListIds);
        ids.addAll(delListIds);
        return ids;
    }

    /**
     * 导出失败信息
     */
    private void doExport() {
        // The header goes in row 0 and the records start at row 1; the finally block below closes
        // the workbook whether or not writing succeeded.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet addSheet = wb.createSheet(ResManager.loadKDString("失败详情", "CalRefreshFailList_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
        // 设置导出头部
        this.writerHeader(addSheet, wb);
        // 获取所有导出id
        List<Long> selectedRowIdList = getAllFailIds();
        // 获取导出Dy
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
        // The queried fields must include every entry in salaryFileColumnFields, because
        // writerContent reads them by name. The select string also includes
        // "employee.empnumber". Its order does not matter, since cells are filled in list order.
        DynamicObject[] dynamicObjects = helper.query("payrollgroup.name,modifytime,modifier.name,bsled,datastatus,createtime,creator.name,"
                        + "managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name,depcytype.name,payrollregion.name,paystatus,"
                        + "hisversion,number,employee.person.name,employee.person.number,employee.empnumber,status,bsed,salarycalcstyle.name,org.name",
                new QFilter[] {idFilter});
        // 设置导出内容
        this.writerContent(addSheet, wb.createCellStyle(), dynamicObjects);

        // On an IOException the error is only logged and exportUrl stays null, so no download
        // action is sent.
        String exportUrl = null;
        try {
            exportUrl = this.writeFile(wb);
        } catch (IOException e) {
            logger.error("calperson refreshfail export error",e);
        } finally {
            try {
                wb.close();
            } catch (IOException e1) {
                logger.error("calperson refreshfail export wb close error",e1);
            }
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        if (exportUrl != null) {
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb) {
        ListGridView listGridView = this.getControl("gridview1");
        List<Control> items = listGridView.getItems();
        CellStyle cellStyle = getHeadColumnStyle(wb);
        SXSSFRow headRow = getRow(sheet, 0);
        // Column 0 is kept for the update type, so list columns start at index 1, and i only moves
        // on when a column is actually written.
        int i = 1;
        createCell(headRow, 0, cellStyle).setCellValue(ResManager.loadKDString("更新类型", "CalRefreshFailList_5", SWC_HSAS_FORMPLUGIN, new Object[0]));
        // Column 0 gets four times column 1's current width; each later column gets four times its
        // own width.
        sheet.setColumnWidth(0, sheet.getColumnWidth(i) * 4);
        for (Control control : items) {
            if (control instanceof ListColumn) {
                ListColumn listColumn = (ListColumn)control;
                if (SWCStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
                    continue;// 去掉序号列
                }
                // 不能把表头全部写在index为0的位置
                createCell(headRow, i, cellStyle).setCellValue(listColumn.getCaption().getLocaleValue());
                sheet.setColumnWidth(i, sheet.getColumnWidth(i) * 4);
                i++;
            }
        }
    }

    private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects) {
        style.setWrapText(false);
        // Data row i+1 holds record i, below the header in row 0. Column j+1 holds field j of
        // salaryFileColumnFields, so headers line up only while the grid columns other than fseq
        // follow that list's order.
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dy = dynamicObjects[i];
            SXSSFRow contentRow = getRow(sheet, i + 1);
            for (int j = 0; j < salaryFileColumnFields.size(); j++) {
                String fieldKey = salaryFileColumnFields.get(j);
                String content = "";
                DynamicObjectType calTask = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
                // Combo fields are exported as the localized name of the item whose value equals
                // the stored string; the equalsIgnoreCase test matches the lower-case paystatus
                // entry. When no item matches, the cell stays empty.
                if (SWCStringUtils.equals(fieldKey, "status") || SWCStringUtils.equals(fieldKey, "datastatus")
                    || SWCStringUtils.equalsIgnoreCase(fieldKey, "payStatus")) {
                    ComboProp taskTypeCombo = (ComboProp)(calTask.getProperties().get(fieldKey));
                    List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
                    for (ValueMapItem item : comboItems) {
                        if (item.getValue().equals(dy.getString(fieldKey))) {
                            content = item.getName().getLocaleValue();
                        }
                    }
                } else {
                    content = dy.getString(fieldKey);
                }
                createCell(contentRow, j + 1, style).setCellValue(content);
            }
            // 设置更新类型
            Map<String, List<Long>> failMsgMap =
                (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
            List<Long> addListIds = failMsgMap.get("addFailIds");
            List<Long> updateListIds = failMsgMap.get("updateFailIds");
            List<Long> delListIds = failMsgMap.get("delFailIds");
            long salaryFileId = dy.getLong("id");
            String refreshType = "";// 不在任何失败集合中时为空字符串
            if (addListIds.contains(salaryFileId)) {
                refreshType = addPerson;
            } else if (updateListIds.contains(salaryFileId)) {
                refreshType = updatePerson;
            } else if (delListIds.contains(salaryFileId)) {
                refreshType = delPerson;
            }
            createCell(contentRow, 0, style).setCellValue(refreshType);
        }
    }

    /**
     * Every cell made through this helper gets the given style.
     */
    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Returns the existing row at rowIndex or creates it, so the header and content writers can
     * share rows.
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 将工作簿写入临时文件缓存
     *
     * @return 返回临时文件下载路径
     */
    private String writeFile(SXSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // The whole workbook is held in memory and then handed to the temp-file cache as an
            // input stream; both streams are closed in finally.
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            LocalDate now = LocalDate.now();
            // The file name ends with the month and day, two digits each; for example, 5 March
            // gives 0305.
            String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
            String fileName = MessageFormat.format(ResManager.loadKDString("更新核算人员失败列表_{0}", "CalRefreshFailList_3", SWC_HSAS_FORMPLUGIN,new Object[0]), date)
                + EXCEL_SUFFIX;
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setWrapText(false);
        // 边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 背景色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        // The solid fill pattern is needed for the grey foreground colour to show.
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 居中
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

}
