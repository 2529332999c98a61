/*
 * Fills a tree entry grid on a list page with the calculation tools of one calculation version,
 * and exports the same rows to an Excel file through Apache POI. The version number comes from a
 * custom parameter on the page. CalVersionHelper loads the rows, and assembleDataMap gives each
 * row a sortable Double key. From there, rebuildEntryEntity writes the rows into treeentryentity,
 * or the export methods turn them into header and data maps for the sheet. Opening the page, the
 * refresh operation and the search box all run this same load path; search only passes the typed
 * text to a filtered query. A separate operation opens the history or detail page of the selected
 * row's tool, chosen by its datatype code.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalVersionHelper;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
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

/**
 * List plugin that also listens for Enter in a search box. It keeps no per-instance state: every
 * load reads the version number from the show parameter again.
 */
public class CalVersionListPlugin extends AbstractListPlugin implements EntryGridBindDataListener, SearchEnterListener {
    /**
     * Receives any exception thrown during export. The exception is logged and not shown to the
     * user.
     */
    private static Log logger = LogFactory.getLog(CalVersionListPlugin.class);

    /**
     * Custom parameter key under which the opener passes the calculation version number.
     */
    private static final String CALVERSIONNO = "calversionno";

    private static final String HSAS_CALVERSION = "hsas_calversion";

    /**
     * Key of the search control. registerListener attaches to it, and search() checks it before
     * filtering.
     */
    private static final String KEY_SEARCH = "searchap";

    /**
     * 绑定数据前加载自定义分录数据
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The custom rows are loaded here, before data is bound, so the page opens already showing
        // the version's tools without a separate load call.
        super.beforeBindData(e);
        loadCustomData();
    }

    /**
     * Shared by page opening and the refresh operation: it loads every row of the version, keys
     * the rows in display order and replaces the tree contents.
     */
    private void loadCustomData() {
        // 取得核算版本编号
        String calVersionNo = getCalVersionNo();
        // 取得数据实体内容
        List<DynamicObject> list = CalVersionHelper.getEntryContent(calVersionNo);
        // 组装数据并计算序号
        Map<Double, DynamicObject> dataMap = assembleDataMap(list);
        rebuildEntryEntity(dataMap);
    }

    /**
     * 取得核算版本编号
     *
     * @return
     */
    private String getCalVersionNo() {
        // The value is read from the show parameter on each call, so the opener must pass
        // calversionno as a String; any other type fails the cast.
        FormShowParameter parameter = getView().getFormShowParameter();
        return (String) parameter.getCustomParam(CALVERSIONNO);
    }

    /**
     * 覆盖树形分录控件的值<br>
     * @param dataMap
     */
    private void rebuildEntryEntity(Map<Double, DynamicObject> dataMap) {
        // 获取数据模型
        IDataModel dataModel = getModel();
        // This method runs again on refresh and on each search, so the existing tree rows are
        // deleted first; otherwise the new rows would be added after the old ones.
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;

        // 先删除数据模型中的所有数据
        model.deleteEntryData("treeentryentity");
        // Rows are created in one batch between beginInit and endInit, and the view is refreshed
        // only after endInit.
        model.beginInit();

        // Thirteen fields are added here, in the same order as the values in each addRow array.
        // Adding, removing or reordering a field means changing both row builders, this one and
        // the one in addTaxItemSchRow.
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("id");
        valueSetter.addField("pid");
        valueSetter.addField("index");
        valueSetter.addField("versiontype");
        valueSetter.addField("number");
        // 名称=个税项目/计算公式/数据分级——名称
        valueSetter.addField("name");
        valueSetter.addField("showname");
        valueSetter.addField("formulaexp");
        valueSetter.addField("salaryitemname");
        valueSetter.addField("formulav");
        valueSetter.addField("datagradev");
        // 核算工具类型
        valueSetter.addField("datatype");
        // 个税项目映射
        valueSetter.addField("taxprojschemev");

        // dataMap is already ordered by key, so rows enter the grid in display order. pid links
        // the tree: formula and tax-mapping rows get 0 and sit at the top level, while a grading
        // row takes its formula's id as parent.
        for (Entry<Double, DynamicObject> entryInfo : dataMap.entrySet()) {
            DynamicObject obj = entryInfo.getValue();
            // 如果当前数据是个税项目映射方案
            if (SWCStringUtils.equals("0", obj.getString("datatype"))) {
                // Tax-mapping rows take their number and name from taxprojschemev and always have
                // an integer index, so they leave the shared formula and grading logic here.
                addTaxItemSchRow(entryInfo, valueSetter);
                continue;
            }
            // 如果是计算公式或者数据分级
            boolean isFormula = SWCStringUtils.equals("1", obj.getString("datatype"));
            // 计算公式的序号不带小数点
            String index = isFormula ? String.valueOf(entryInfo.getKey().intValue())
                : entryInfo.getKey().intValue() + "." + Math.round(entryInfo.getKey() % 1 * 1000);
            // Any datatype other than 1 is treated as a grading here. For a grading keyed 1.001,
            // the index above is 1, a dot, then round(1.001 % 1 * 1000) = 1, giving 1.1. The
            // binary remainder is 0.000999..., so Math.round is needed; a plain cast would give 0.
            long id = isFormula ? obj.getLong("formulav.id") : obj.getLong("datagradev.id");
            // A parent of 0 makes a formula a root node, while a grading hangs under its formula's
            // id.
            long pid = isFormula ? 0L : obj.getLong("formulav.id");
            String name = isFormula ? obj.getString("formulav.name") : obj.getString("datagradev.name");
            String number = isFormula ? obj.getString("formulav.number") : obj.getString("datagradev.number");
            String formulaExp = isFormula ? obj.getString("formulav.originalexp") : "";
            String versionType =
                isFormula ? ResManager.loadKDString("计算公式", "CalVersionFormulaKey_0", "swc-hsas-formplugin")
                    : ResManager.loadKDString("数据分级", "CalVersionFormulaKey_1", "swc-hsas-formplugin");
            // The three base-data columns receive ids and the datatype column receives the code.
            // The viewformulagrade operation later reads these back from the selected row to
            // decide which page to open.
            valueSetter.addRow(new Object[] {id, pid, index, versionType, number, name, obj.getString("showname"),
                formulaExp, obj.getString("salaryitemname"), obj.getString("formulav.id"),
                obj.getString("datagradev.id"), obj.getString("datatype"), obj.getLong("taxprojschemev.id")});
        }

        // 将全部新增的数据，一次性填入
        model.batchCreateNewEntryRow("treeentryentity", valueSetter);
        model.endInit();
        // 将数据模型中的数据刷新到界面上
        getView().updateView("treeentryentity");
    }

    /**
     * 添加个税项目映射方案行
     *
     * @param entryInfo
     * @param valueSetter
     */
    private void addTaxItemSchRow(Entry<Double, DynamicObject> entryInfo, TableValueSetter valueSetter) {
        DynamicObject obj = entryInfo.getValue();
        String versionType = ResManager.loadKDString("个税项目映射方案", "CalVersionFormulaKey_2", "swc-hsas-formplugin");
        // The row's own id and its base-data id are the same tax-mapping id, and pid 0 keeps it at
        // the top of the tree. Its key is always 1.0, set by assembleDataMap, so the index shown
        // is 1.
        long id = obj.getLong("taxprojschemev.id");
        long pid = 0L;
        // 截取序号不要点缀
        String index = String.valueOf(entryInfo.getKey().intValue());
        // Column order must stay in step with the fields added in rebuildEntryEntity. The formula
        // expression column is left empty for this type.
        valueSetter.addRow(new Object[] {id, pid, index, versionType, obj.getString("taxprojschemev.number"),
            obj.getString("taxprojschemev.name"), obj.getString("showname"), "", obj.getString("salaryitemname"),
            obj.getString("formulav.id"), obj.getString("datagradev.id"), obj.getString("datatype"),
            obj.getLong("taxprojschemev.id")});
    }

    /**
     * 组装分录数据（计算每行的序号）
     *
     * @param list
     * @return
     */
    private Map<Double, DynamicObject> assembleDataMap(List<DynamicObject> list) {
        // 计算公式id -> 其下一个数据分级的序号
        Map<Long, Map<String, Object>> tmap = new HashMap<>(list.size());
        Map<Double, DynamicObject> dataMap = new HashMap<>(list.size());
        // Row keys are doubles: each formula or tax-mapping row takes a whole number (1.0, 2.0,
        // ...) and the data-grading rows under a formula take thousandths of that number (2.001,
        // 2.002, ... shown as 2.1, 2.2, ...), so sorting the keys puts each grading right after
        // its formula.
        double index = 1.0;
        // 分级增加值
        double gradeStep = 0.001;

        // 优先把个税项目映射方案放在第一
        List<DynamicObject> taxItemSchList =
            list.stream().filter(obj -> SWCStringUtils.equals("0", obj.getString("datatype")))
                .collect(Collectors.toList());
        // Only the first tax-mapping row is kept, fixed at key 1.0, and numbering of everything
        // else starts at 2. With no tax-mapping row, formulas start at 1.
        if (taxItemSchList.size() > 0) {
            // 保留一个索引位置给个税项目映射方案
            index = 2.0;
            dataMap.put(1.0, taxItemSchList.get(0));
        }

        // 按数据分级id排序
        list.sort(Comparator.comparingLong(single -> single.getLong("datagradev.id")));

        // The list was sorted in place just above, so callers must pass a modifiable list.
        // Ascending datagradev.id puts every row without a grading (id 0 or less) ahead of every
        // grading. As a result, each formula has taken its integer key and stored its gindex
        // before any of its gradings arrive.
        for (DynamicObject obj : list) {
            // 个税项目映射方案跳过
            if (SWCStringUtils.equals("0", obj.getString("datatype"))) {
                continue;
            }
            // 没有数据分级的为计算公式，占用一个整数序号
            if (obj.getLong("datagradev.id") <= 0) {
                // Formula rows are recognised here by an empty grading id, not by datatype. tmap
                // keeps, per formula id, the next grading key as text. A second row with the same
                // formula id replaces that entry and takes a new integer of its own.
                Map<String, Object> indexMap = new HashMap<>(1);
                // The first grading under this formula will be keyed index + 0.001. With index
                // 3.0 that is "3.001", then "3.002" and so on.
                String gradeIndex = String.format(Locale.ROOT, "%.3f", index + gradeStep);
                indexMap.put("gindex", gradeIndex);
                tmap.put(obj.getLong("formulav.id"), indexMap);
                dataMap.put(index, obj);
                index++;
                continue;
            }

            // A grading whose formula has no formula row in the list gets a fresh "gindex" from
            // the current integer counter. The counter is then advanced, so no later group
            // claims that same integer.
            Map<String, Object> indexMap = tmap.get(obj.getLong("formulav.id"));
            if (indexMap == null) {
                indexMap = new HashMap<>(1);
                String gradeIndex = String.format(Locale.ROOT, "%.3f", index + gradeStep);
                indexMap.put("gindex", gradeIndex);
                tmap.put(obj.getLong("formulav.id"), indexMap);
                index++;
            }
            // Worked case: formulas A and B get keys 1.0 and 2.0 with gindex values 1.001 and
            // 2.001. A's two gradings then take 1.001 and 1.002, and B's grading takes 2.001. The
            // text is re-formatted to three places at every step, so error does not build up, and
            // the BigDecimal rounding keeps each key on that three-place value.
            BigDecimal bigDecimal =
                new BigDecimal(Double.parseDouble(indexMap.get("gindex").toString())).setScale(3, RoundingMode.HALF_UP);
            double newDouble = bigDecimal.doubleValue();
            // 这里用小数，保证后续排序的正确性
            dataMap.put(newDouble, obj);

            // Moves this formula's gindex one thousandth on for its next grading, for example from
            // 1.002 to 1.003.
            String gIndex = String.format(Locale.ROOT, "%.3f",
                Double.parseDouble(String.valueOf(indexMap.get("gindex"))) + gradeStep);
            indexMap.put("gindex", gIndex);
        }

        // 进行排序
        Map<Double, DynamicObject> sortedMap = dataMap.entrySet().stream()
            .sorted(Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // The entries are sorted by key into a LinkedHashMap, which fixes the order that both the
        // tree and the export walk in. The merge function never fires, because keys taken from a
        // map are unique. An empty list gives an empty map, and the tree is then cleared with
        // nothing added.
        return sortedMap;
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册搜索框的监听事件
        Search search = (Search)getView().getControl(KEY_SEARCH);
        // Without this registration, Enter in the searchap box would not reach search().
        search.addEnterListener(this);
    }

    /**
     * 处理搜索框事件
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        // The key check limits filtering to the searchap box, even if this listener is attached to
        // other search controls.
        if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
            String searchText = evt.getText();
            // The text is passed on as typed, with no trimming and no empty check.
            doSearch(searchText);
        }
    }

    /**
     * 执行搜索
     *
     * @param searchText
     */
    private void doSearch(String searchText) {
        // 取得核算版本编号
        String calVersionNo = getCalVersionNo();
        // 取得数据实体内容
        List<DynamicObject> list = CalVersionHelper.getEntryContentByQueryText(calVersionNo, searchText);
        // 组装数据并计算序号
        Map<Double, DynamicObject> dataMap = assembleDataMap(list);
        // Unlike loadCustomData, rows come from a query filtered by the text, but they are
        // numbered afresh. Indexes in a search result therefore count only the matching rows, and
        // a grading matched without its formula gets an integer group of its own.
        rebuildEntryEntity(dataMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Export, refresh and view are handled after the framework has run the operation. Any
        // other key reaches default and does nothing.
        switch (opKey) {
            case "donothing-export":
                doExport();
                break;
            case "donothing-refresh":
                loadCustomData();
                break;
            case "donothing-viewformulagrade":
                // Reads the row that has focus in the tree. The page to open is chosen by the
                // datatype code, and only when the matching base-data field on that row is filled;
                // otherwise nothing opens.
                int index = getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObject obj = getModel().getEntryRowEntity("treeentryentity", index);
                String dataType = obj.getString("datatype");
                DynamicObject formulavObj = obj.getDynamicObject("formulav");
                DynamicObject datagradevObj = obj.getDynamicObject("datagradev");
                DynamicObject taxItemSchObj = obj.getDynamicObject("taxprojschemev");
                // 如果选中的是核算工具：计算公式
                if (SWCStringUtils.equals("1", dataType) && formulavObj != null) {
                    CalItemGroupHelper.openFormulahisPage(getView(), formulavObj.getLong("id"),
                        formulavObj.getString("name"));
                    break;
                }
                // 如果选中的是核算工具：数据分级
                if (SWCStringUtils.equals("2", dataType) && datagradevObj != null) {
                    CalItemGroupHelper.openDataGradeHisPage(getView(), datagradevObj.getLong("id"),
                        datagradevObj.getString("name"));
                    break;
                }
                // 如果选中的是核算工具：个税项目映射方案
                if (SWCStringUtils.equals("0", dataType) && taxItemSchObj != null) {
                    // Tax-mapping rows open through a local method that checks permission before
                    // showing the page.
                    openTaxItemProjSchPage(getView(), taxItemSchObj.getLong("id"), taxItemSchObj.getString("name"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开个税项目映射查看
     *
     * @param formView
     * @param pkId
     * @param name
     */
    private void openTaxItemProjSchPage(IFormView formView, Long pkId, String name) {
        // 检查个税项目映射查看权限
        boolean hasPageermission = SWCPermissionServiceHelper.hasViewPermission("/UHLXNRR9KPZ", "hsbs_taxprojscheme");
        // Permission is checked against the hsbs_taxprojscheme entity for the application id
        // passed. If the check is denied, the user gets a message and the method returns without
        // opening a form.
        if (!hasPageermission) {
            formView.showMessage(ResManager.loadKDString("无\"个税项目映射方案\"查看权，请联系管理员。", "CalVersionFormulaKey_3",
                "swc-hsas-formplugin"));
            return;
        }
        // 加载个税项目映射方案查看动态表单
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsbs_taxprojscheme");
        // The form opens in a new main tab with both form status and bill status set to VIEW,
        // showing the scheme at pkId for viewing only.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setBillStatus(BillOperationStatus.VIEW);

        showParameter.setPkId(pkId);
        formView.showForm(showParameter);
    }

    /**
     * 执行导出数据
     */
    private void doExport() {
        // Any exception inside the try is logged and swallowed, so the user gets neither a
        // download nor a message. The workbook is closed in finally whether or not storing
        // succeeded.
        SXSSFWorkbook wb = new SXSSFWorkbook(SalaryFileExportConstants.ROW_ACCESS_WINDOWS_SIZE);
        try {
            // Headers are built and written before the data, because writeData reads the same
            // header list for each cell's column code and type.
            SXSSFSheet sheet = wb.createSheet();
            // A window size of -1 keeps all rows of this sheet in memory until the file is stored,
            // overriding the window size passed to the constructor.
            sheet.setRandomAccessWindowSize(-1);
            wb.setSheetName(0, getExportFileName());

            // 取得核算版本编号
            String calVersionNo = getCalVersionNo();
            // 组装导出头
            List<Map<String, Object>> headers = assembleExportHeaders();
            // 写入头
            writeHeader(wb, sheet, headers);
            // 取得数据实体内容
            List<DynamicObject> list = CalVersionHelper.getEntryContent(calVersionNo);
            // 组装数据并计算序号
            Map<Double, DynamicObject> dataMap = assembleDataMap(list);
            // 组装为数据集合
            List<Map<String, Object>> dataList = assembleExportDataList(dataMap);
            // 写入数据
            writeData(wb, sheet, dataList, headers);
            // 存储文件并下载
            flushAll(sheet, getExportFileName());
        } catch (Exception e) {
            logger.error(e);
        } finally {
            try {
                wb.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * 存储工作簿并下载
     *
     * @param sheet
     * @param fileName
     */
    private void flushAll(SXSSFSheet sheet, String fileName) {
        // storeFile saves the workbook under the given name and returns a URL, and the download in
        // the browser starts from that URL.
        String url = SWCExportDataHelper.storeFile(sheet.getWorkbook(), fileName);
        getView().download(url);
    }

    private void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> headers) {
        // The header takes row 0, which is why writeData puts data row i at sheet row i + 1.
        SXSSFRow headRow = sheet.createRow(0);

        // Each header cell gets a newly created style from getHeadColumnStyle. Its column width
        // comes from the width computed in assembleHeaderColumn.
        for (int i = 0; i < headers.size(); i++) {
            SXSSFCell cell = headRow.createCell(i);
            String headValue = MapUtils.getString(headers.get(i), "displayName");
            cell.setCellValue(headValue);
            // 创建并填入表头样式
            CellStyle headColumnStyle = getHeadColumnStyle(wb);
            cell.setCellStyle(headColumnStyle);
            // 获取设定的列宽
            int width = MapUtils.getIntValue(headers.get(i), "width");
            // 设置列宽
            sheet.setColumnWidth(i, width);
        }
    }

    /**
     * 创建表头样式
     *
     * @param wb
     * @return
     */
    private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // Builds the header style: thin borders on all four sides, a solid fill, text aligned left
        // and centred vertically, and the hidden flag set. The last colour index set, 25 percent
        // grey, is the one the fill uses.
        CellStyle headColumnStyle = wb.createCellStyle();
        // 填入基本属性
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.LEFT);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    private void writeData(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> dataList,
        List<Map<String, Object>> headers) {
        // With no data rows, the file holds only the header row.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> rowData = dataList.get(i);
            // A null row is skipped, but its index still advances, so sheet row i + 1 stays blank.
            if (rowData == null) {
                continue;
            }
            // 构造可灵活调整的行
            SXSSFRow row = sheet.createRow(i + 1);
            for (int j = 0; j < headers.size(); j++) {
                Map<String, Object> columnInfo = headers.get(j);
                if (columnInfo == null) {
                    continue;
                }
                // 构造可灵活调整的列
                SXSSFCell cell = row.createCell(j);

                // 取得列标识（用于取列映射数据）
                String columnCode = MapUtils.getString(columnInfo, "code");
                // The header's code is the key into the row map, so header codes and the keys put
                // by assembleExportData must match.
                Object columnValue = MapUtils.getObject(rowData, columnCode);

                String columnType = MapUtils.getString(columnInfo, "dataType");
                // 获取可定制化样式的方法
                CellStyle defaultStyle = SWCExportDataHelper.getDefaultCellStyle(columnInfo, "", wb);
                // Each value is written as text, then the cell type is taken from the header's
                // dataType, which assembleHeaderColumn sets to text for every column.
                cell.setCellValue(columnValue + "");
                cell.setCellType(SWCExportDataHelper.getCellType(columnType));

                // Left alignment is applied to the style returned by the helper, whatever
                // alignment that style came with.
                defaultStyle.setAlignment(HorizontalAlignment.LEFT);
                cell.setCellStyle(defaultStyle);
            }
        }
    }

    private List<Map<String, Object>> assembleExportDataList(Map<Double, DynamicObject> dataMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Walks the sorted map, so spreadsheet rows come out in the same order as the tree rows.
        for (Entry<Double, DynamicObject> entryInfo : dataMap.entrySet()) {
            DynamicObject obj = entryInfo.getValue();
            String dataType = obj.getString("datatype");
            // typeName is empty for any datatype other than 0, 1 or 2.
            String typeName = getTypeNameByType(dataType);
            // 如果是个税项目映射方案
            if (SWCStringUtils.equals("0", dataType)) {
                // The same index rules as the tree apply here: integer for tax-mapping and formula
                // rows, the formula's number, a dot and the grading's place for gradings.
                dataList.add(assembleExportData(typeName, String.valueOf(entryInfo.getKey().intValue()),
                    obj.getString("taxprojschemev.number"), obj.getString("taxprojschemev.name"),
                    obj.getString("showname"), "", obj.getString("salaryitemname")));
                continue;
            }
            // 如果是计算公式或者数据分级
            boolean isFormula = SWCStringUtils.equals("1", dataType);
            // 计算公式的序号不带小数点
            String index = isFormula ? String.valueOf(entryInfo.getKey().intValue())
                : entryInfo.getKey().intValue() + "." + Math.round(entryInfo.getKey() % 1 * 1000);
            String name = isFormula ? obj.getString("formulav.name") : obj.getString("datagradev.name");
            String number = isFormula ? obj.getString("formulav.number") : obj.getString("datagradev.number");
            String formulaExp = isFormula ? obj.getString("formulav.originalexp") : "";
            dataList.add(assembleExportData(typeName, index, number, name, obj.getString("showname"), formulaExp,
                obj.getString("salaryitemname")));
        }
        return dataList;
    }

    /**
     * 根据类型取得类型名称
     *
     * @param dataType
     * @return
     */
    private String getTypeNameByType(String dataType) {
        // Returns the localized type label for codes 1, 2 and 0, and an empty string for any other
        // code.
        String typeName = "";
        if (SWCStringUtils.equals("1", dataType)) {
            typeName = ResManager.loadKDString("计算公式", "CalVersionFormulaKey_0", "swc-hsas-formplugin");
        } else if (SWCStringUtils.equals("2", dataType)) {
            typeName = ResManager.loadKDString("数据分级", "CalVersionFormulaKey_1", "swc-hsas-formplugin");
        } else if (SWCStringUtils.equals("0", dataType)) {
            typeName = ResManager.loadKDString("个税项目映射方案", "CalVersionFormulaKey_2", "swc-hsas-formplugin");
        }
        return typeName;
    }

    private Map<String, Object> assembleExportData(String typeName, String index, String number, String name,
        String showname, String formulaExp, String salaryitemname) {
        // Keys are the header codes from assembleExportHeaders. The initial size of 6 is only a
        // capacity hint; seven entries are stored.
        Map<String, Object> data = new HashMap<>(6);
        data.put("index", index);
        data.put("typename", typeName);
        data.put("number", number);
        data.put("name", name);
        data.put("showname", showname);
        data.put("formulaexp", formulaExp);
        data.put("salaryitemname", salaryitemname);
        return data;
    }

    private List<Map<String, Object>> assembleExportHeaders() {
        // 定义一个设置头的列
        Map<String, Object> index =
            assembleHeaderColumn("index", ResManager.loadKDString("序号", "CalVersionExportHeader_0", "swc-hsas-business"));
        Map<String, Object> typename = assembleHeaderColumn("typename",
            ResManager.loadKDString("核算工具类型", "CalVersionExportHeader_6", "swc-hsas-business"));
        Map<String, Object> number =
            assembleHeaderColumn("number", ResManager.loadKDString("编码", "CalVersionExportHeader_1", "swc-hsas-business"));
        Map<String, Object> name =
            assembleHeaderColumn("name", ResManager.loadKDString("名称", "CalVersionExportHeader_2", "swc-hsas-business"));
        Map<String, Object> showname = assembleHeaderColumn("showname",
            ResManager.loadKDString("版本信息", "CalVersionExportHeader_3", "swc-hsas-business"));
        Map<String, Object> formulaexp =
            assembleHeaderColumn("formulaexp", ResManager.loadKDString("公式内容", "CalVersionExportHeader_4", "swc-hsas-business"));
        Map<String, Object> salaryitemname = assembleHeaderColumn("salaryitemname",
            ResManager.loadKDString("薪酬项目", "CalVersionExportHeader_5", "swc-hsas-business"));
        // The order of this list is the order of the columns in the sheet. Each map's code must
        // match a key written by assembleExportData.
        List<Map<String, Object>> headers =
            Arrays.asList(index, typename, number, name, showname, formulaexp, salaryitemname);
        return headers;
    }

    private Map<String, Object> assembleHeaderColumn(String key, String name) {
        Map<String, Object> columnInfo = new HashMap<>(4);
        columnInfo.put("code", key);
        columnInfo.put("displayName", name);
        columnInfo.put("dataType", "text");
        // POI column width is counted in 1/256 of a character, so 512 per UTF-8 byte gives two
        // characters per byte. For example, a two-character header of three bytes each is 6 bytes,
        // so 3072 units, about 12 characters wide.
        columnInfo.put("width", 512 * name.getBytes(StandardCharsets.UTF_8).length);
        return columnInfo;
    }

    private String getExportFileName() {
        Date now = new Date();
        // A 14-digit timestamp, down to the second, fills the localized name pattern, so exports
        // made in different seconds get different names.
        String dateStr = SWCDateTimeUtils.format(now, "yyyyMMddHHmmss");
        String fileName =
            String.format(Locale.ROOT, ResManager.loadKDString("核算版本导出（按列表）_%s", "CalVersionExportConfig_0", "swc-hsas-business"),
                dateStr);
        return fileName;
    }
}
