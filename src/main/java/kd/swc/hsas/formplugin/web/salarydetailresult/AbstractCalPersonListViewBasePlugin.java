/*
 * Builds a salary-detail result list over the calculation-person entity, with columns and
 * properties added at runtime from a result template chosen per page. The template id is read from
 * an application cache keyed by page id. getEntityType clones the entity metadata, adds one
 * property per template item plus a currency property, and records the template map, view and task
 * id in fields. createBillList memoizes a bill list built on that type and swaps it into the
 * control tree, and loadCalResultDetailInfo builds the matching columns. The inner data provider
 * reads those fields to fill item values and totals, so getEntityType must have run before data
 * loads; template switching, query filters and a currency toggle kept in page cache complete the
 * plugin.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.salarydeatilresult.SalaryDetailResultEntityTypeBillList;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Holds per-instance state that is filled lazily while the list view builds its entity type,
 * columns and data, so each list page works with its own plugin instance's template map and task
 * id.
 */
public class AbstractCalPersonListViewBasePlugin extends AbstractListPlugin {
    public final Log log = LogFactory.getLog(AbstractCalPersonListViewBasePlugin.class);
    /**
     * 切换模板
     */
    protected static final String OP_SWITCHTPL = "donothing_switchtpl";

    /**
     * One key serves two purposes: the page-cache flag that records whether currency is shown, and
     * the label control whose text offers the toggle. A null cached value means the flag was never
     * toggled.
     */
    protected static final String SHOW_CURRENCY = "showcurrency";

    /**
     * 初始化进行缓存，避免动态属性实体的频繁加载
     */
    private Map<String, Map<String, Object>> calResultTplMap;

    /**
     * Captured in getEntityType only when template item info is non-empty; the currency methods
     * and the data provider build their page cache from it, so it stays null until then.
     */
    private IFormView pageView;

    /**
     * Name of the runtime currency property and its hidden column; amount properties name it as
     * their control property, and its id property is this name plus _id.
     */
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";

    /**
     * Copied from the payrolltaskdataid show parameter in getEntityType once a template id is
     * cached; the data provider passes it to the result service.
     */
    private Long calTaskId;

    public static final String SMALL_K = "smallk";
    public static final String SMALL_K_CALLBACK = "smallk_callback";

    /**
     * 汇总类型设定为合计
     */
    private static final int summaryType = 1;

    /**
     * 缓存汇总结果集
     */
    private List<SummaryResult> cacheSummaryResultList;

    /**
     * billlist
     */
    private SalaryDetailResultEntityTypeBillList billList;

    /**
     * Field ids rendered as date columns in the current user's date format instead of the helper's
     * default column.
     */
    private static final String[] FORMATE_DATE = new String[]{"manascoperecordv.startdate", "manascoperecordv.enddate", "empposorgrelhrv.enddate"};

    /**
     * Totals load with the first page only when the extension point answers true; otherwise the
     * event keeps the framework's setting.
     */
    @Override
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        //默认不汇总
        if (this.getIsAutoSum()) {
            args.setSumDataLoadOnFirst(true);
        }
    }

    /**
     * Asks the HR plugin proxy for a replacement ICalPersonListAutoSumPlugin. The result stays
     * false unless the proxy invokes the callback, which copies that plugin's isAutoSum answer;
     * AtomicBoolean is used because a lambda cannot assign a local variable.
     */
    private boolean getIsAutoSum() {
        //默认不汇总
        ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
            @Override
            public boolean isAutoSum() {
                return Boolean.FALSE;
            }
        };
        AtomicBoolean isAutoSum = new AtomicBoolean(false);
        HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy = HRPlugInProxyFactory.create(defaultPlugin, ICalPersonListAutoSumPlugin.class,
                "kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin#isAutoSum", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            isAutoSum.set(plugin.isAutoSum());
            return null;
        });

        return isAutoSum.get();
    }

    /**
     * 根据按钮名称隐藏或显示列表上方的按钮
     *
     * @param btnStr
     * @param isShow
     */
    protected void hideOrShowOptionBtn(final String[] btnStr, Boolean isShow) {
        // Applies the same visibility to every key in btnStr; an empty array changes nothing.
        for (String str : btnStr) {
            getView().setVisible(isShow, str);
        }
    }

    /**
     * 加载明细结果模板信息
     *
     * @param columns
     */
    protected List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {

        // Rebuilds the column list from scratch, keeping only the first incoming column (row
        // number), so columns must not be empty. Order: fixed identity columns, two fixed
        // operation columns, remaining person-info fields, template item columns, a hidden
        // currency column and, when the incoming list has at least five entries, its fifth column
        // hidden.
        List<IListColumn> newColumns = new ArrayList<>(10);
        //添加默认序号列
        newColumns.add(columns.get(0));

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        // The template id is looked up per page id, so each opened list page can show a different
        // template.
        String pageId = getView().getPageId();
        String calResultTplId = (String) appCache.get(pageId + "_calResultTplCache", String.class);
        // Without a cached template id only the row-number column is returned.
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            return newColumns;
        }


        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Maps each person-info field id to its caption for this template.
        Map<String, String> calPersonListInfo = helper.getCalPersonListInfo(Long.valueOf(calResultTplId), getView());
        int seq = 1;
        List<String> fixedColumnNumberList = Arrays.asList("empnumber", "name", "filenumber");
        // Fixed columns follow the map's own key order, not the order of fixedColumnNumberList;
        // ids absent from the map are skipped.
        List<String> fixedColumnList = calPersonListInfo.keySet().stream().filter(single -> fixedColumnNumberList.contains(single)).collect(Collectors.toList());
        for (String columnKey : fixedColumnList) {
            String columnName = calPersonListInfo.get(columnKey);

            ListColumn newColumn = helper.createListColumn(columnKey, columnName, seq);
            newColumn.setFixed(true);
            newColumns.add(newColumn);
            seq++;
        }
        String caption = ResManager.loadKDString("详细结果", "AbstractCalPersonListViewBasePlugin_11", "swc-hsas-formplugin");
        // The operation columns get no seq of their own but still advance the counter. Example:
        // with all three fixed ids present, the fixed columns take seq 1 to 3, the two operation
        // columns push seq to 6, and the first other field gets 6.
        IListColumn viewDetailColumn = createOpreationColum("viewdetailresult", caption, "donothing_viewcalresultform");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;

        caption = ResManager.loadKDString("标记", "AbstractCalPersonListViewBasePlugin_12", "swc-hsas-formplugin");
        viewDetailColumn = createOpreationColum("calpersonmark", caption, "viewcalpersonmark");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;

        //用户日期格式设置
        IInteService service = ServiceFactory.getService(IInteService.class);
        // Looked up once and applied to every FORMATE_DATE column below.
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());

        for (Map.Entry<String, String> entry : calPersonListInfo.entrySet()) {
            String fieldId = entry.getKey();

            // Fixed columns were added above, so they are skipped here to avoid adding them twice.
            if (fixedColumnList.contains(fieldId)) {
                continue;
            }
            String fieldName = entry.getValue();

            // The payroll year is shown as a plain integer with format 0, and blank when zero,
            // instead of as a formatted decimal.
            if (SWCStringUtils.equals("caltask.payrollyear", fieldId)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setZeroShow(false);
                decimalCol.setDisplayFormatString("0");
                decimalCol.setCaption(new LocaleString(fieldName));
                decimalCol.setKey(fieldId);
                decimalCol.setListFieldKey(fieldId);
                decimalCol.setFieldName(fieldId);
                decimalCol.setSeq(seq);
                decimalCol.setFixed(false);
                newColumns.add(decimalCol);
                seq++;
                continue;
            }

            Set<String> formateSet = new HashSet<>(FORMATE_DATE.length);
            formateSet.addAll(Arrays.asList(FORMATE_DATE));
            // Listed date fields get the user's date format; every other field falls through to
            // the helper's column.
            if (formateSet.contains(fieldId)) {
                DateListColumn dateListColumn = new DateListColumn();
                dateListColumn.setDisplayFormatString(dateFormat);
                dateListColumn.setCaption(new LocaleString(fieldName));
                dateListColumn.setKey(fieldId);
                dateListColumn.setListFieldKey(fieldId);
                dateListColumn.setFieldName(fieldId);
                dateListColumn.setSeq(seq);
                dateListColumn.setFixed(false);
                newColumns.add(dateListColumn);
                seq++;
                continue;
            }

            ListColumn newColumn = helper.createListColumn(fieldId, fieldName, seq);
            newColumn.setFixed(false);
            newColumns.add(newColumn);
            seq++;
        }

        // Local task id read again from the show parameters; the field of the same name is set
        // only in getEntityType.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);
        // Null or empty item info ends the list after the person-info columns, with no currency or
        // status column added.
        if (null == calResultTplInfo || calResultTplInfo.size() == 0) {
            return newColumns;
        }
        addItemColum(calResultTplInfo, newColumns);

        //添加区分币种字段
        log.info("loadCalResultDetailInfo add currency!!!!");
        // The currency column is hidden; amount values are tied to it through the control property
        // set in addItemProp.
        this.addCurrencyColum(newColumns);

        //添加计算状态字段
        if (columns.size() >= 5) {
            // Index 4 of the incoming list is taken as the calculation-status column and re-added,
            // hidden, after the item columns.
            IListColumn calStatusColumn = columns.get(4);
            calStatusColumn.setVisible(0);
            newColumns.add(calStatusColumn);
        }
        return newColumns;
    }

    private void addCurrencyColum(List<IListColumn> columns) {
        // Adds a hidden column keyed by CURRENCY_KEY so the currency property created in
        // addCurrencyProp has a matching list column.
        ListColumn currencyColumn = new ListColumn();
        String currencyName = ResManager.loadKDString("薪资明细结果表_币种", "AbstractCalPersonListViewBasePlugin_15", "swc-hsas-formplugin");
        currencyColumn.setCaption(new LocaleString(currencyName));
        currencyColumn.setKey(CURRENCY_KEY);
        currencyColumn.setListFieldKey(CURRENCY_KEY);
        currencyColumn.setVisible(0);
        columns.add(currencyColumn);
    }

    private void addItemColum(Map<String, Map<String, Object>> calResultTplInfo, List<IListColumn> columns) {
        // Template items arrive keyed in a map; they are copied to a list and sorted by seq so the
        // columns appear in template order.
        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Every item must carry seq as an Integer or the unboxing cast fails. Example: seq
                // 3 against seq 1 gives 2, so the seq 1 item sorts first.
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });

        String name = "";
        String columnKey = "";

        for (Map<String, Object> itemMap : calResultTplList) {

            String uniqueCode = (String) itemMap.get("uniquecode");
            name = (String) itemMap.get("name");
            String dataType = (String) itemMap.get("dataType");
            // The key is the unique code with underscores removed and lower-cased, e.g. SI_AB_1
            // becomes siab1; addItemProp derives property names the same way, which is how columns
            // and properties match.
            columnKey = uniqueCode.replace("_", "").toLowerCase();

            // The column kind is chosen from dataType here, while addItemProp picks the property
            // kind from showType. NUM and AMOUNT become summed decimal columns that show zeros;
            // everything else becomes a plain column.
            if (SWCShowType.NUM.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(summaryType);
                // Only codes starting with SI_ or SL_, ignoring case, get a hover tip built by
                // setSalaryTips.
                if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                        || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {

                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name, itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }
                columns.add(decimalCol);
                continue;
            }

            if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(summaryType);
                if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                        || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {

                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name, itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }
                columns.add(decimalCol);
                continue;
            }

            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(columnKey);
            column.setListFieldKey(columnKey);
            if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                    || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {

                Tips ctlTips = new Tips();
                setSalaryTips(ctlTips, name, itemMap);
                column.setCtlTips(ctlTips);
            }
            columns.add(column);
        }
    }

    private void setSalaryTips(Tips ctlTips, String tipTitle, Map<String, Object> itemMap) {

        // Builds a text tip titled with the item name that lists the data type and payout flag,
        // plus a line each for total salary and net salary when those flags are set.
        ctlTips.setType("text");
        ctlTips.setTitle(new LocaleString(tipTitle));

        // The flags are unboxed from MapUtils.getBoolean results, so each of these keys must be
        // present in itemMap or a NullPointerException is thrown.
        boolean ispayoutitem = MapUtils.getBoolean(itemMap, "ispayoutitem");
        String dataTypeName = MapUtils.getString(itemMap, "dataTypeName");
        boolean isTotalSalaryItem = MapUtils.getBoolean(itemMap, "istotalsalary");
        boolean isNetSalaryItem = MapUtils.getBoolean(itemMap, "isnetsalary");

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryitem");
        MainEntityType calRuleEntityType = EntityMetadataCache.getDataEntityType("hsas_calrule");
        // Labels come from the display names of salary-item and calculation-rule properties, so
        // they follow the user's language. Example: two lines, the data-type label with
        // dataTypeName, then the payout label with Yes or No.
        String tipsContent = String.format("%s:%s\n%s:%s",
                mainEntityType.getProperty("datatype").getDisplayName().getLocaleValue(),
                dataTypeName,
                mainEntityType.getProperty("ispayoutitem").getDisplayName().getLocaleValue(),
                (ispayoutitem ? ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin") : ResManager.loadKDString("否", "AbstractCalPersonListViewBasePlugin_2", "swc-hsas-formplugin")));

        if (isTotalSalaryItem) {
            tipsContent += String.format("\n%s:%s",
                    calRuleEntityType.getProperty("totalsalary").getDisplayName().getLocaleValue(),
                    ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin"));
        }

        if (isNetSalaryItem) {
            tipsContent += String.format("\n%s:%s",
                    calRuleEntityType.getProperty("netsalary").getDisplayName().getLocaleValue(),
                    ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin"));
        }

        ctlTips.setContent(new LocaleString(tipsContent));
    }

    /**
     * 获取页面实体，按明细结果模板动态添加项目属性
     */
    protected MainEntityType getEntityType() {
        // Works on a clone so the added properties leave the cached hsas_calperson metadata
        // untouched; if cloning fails, the shared type is returned unchanged.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            this.log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = getView().getPageId();
        String calResultTplId = (String) appCache.get(pageId + "_calResultTplCache", String.class);
        // With no template, only the status combo is adjusted and no item properties are added, so
        // calResultTplMap stays null and the data provider returns rows as loaded.
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            //将计算状态的下拉框展示效果改成和薪酬核算组详情里面一致的
            calStatusComboProp(mainEntityType);
            return mainEntityType;
        }

        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Stored for the data provider, which hands it to the result service.
        this.calTaskId = calTaskId;
        long startTime = System.currentTimeMillis();
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);
        long endTime = System.currentTimeMillis();
        log.info("0511 getEntityType getCalResultTplInfo use time: {}", endTime - startTime);
        // Empty item info also leaves calResultTplMap and pageView unset.
        if (null == calResultTplInfo || calResultTplInfo.size() == 0) {
            return mainEntityType;
        }
        // These are the fields that CalDetailResultLoadDataImpl and the currency methods read
        // later.
        this.calResultTplMap = calResultTplInfo;
        this.pageView = getView();

        startTime = System.currentTimeMillis();
        this.addItemProp(calResultTplInfo, mainEntityType);
        endTime = System.currentTimeMillis();

        log.info("0511 getEntityType addItemProp use time:{}", endTime - startTime);

        log.info("getEntityType add currency!");

        // The currency property is added after the items; amount properties already name it as
        // their control property.
        this.addCurrencyProp(mainEntityType);

        return mainEntityType;
    }

    private void calStatusComboProp(MainEntityType mainEntityType) {
        // Default combo items are cached once in CalPersonStatusDefault from fresh, uncached
        // metadata. Each call gives the property its own copy so the removals below do not alter
        // that cache.
        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        ComboProp comboProp = (BillStatusProp) mainEntityType.getProperty("calstatus");
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityTypeNoCache("hsas_calperson").getProperty("calstatus");
            List<ValueMapItem> getCalStatusValueMapItems = property.getComboItems();
            List<ValueMapItem> defaultItems = new ArrayList<>(getCalStatusValueMapItems);
            // 缓存元数据中的默认下拉项
            CalPersonStatusDefault.setCalStatusValueMapItems(defaultItems);
        }
        List<ValueMapItem> valueMapItems = new ArrayList<>(CalPersonStatusDefault.getCalStatusValueMapItems());
        comboProp.setComboItems(valueMapItems);
        // 判断启用了税务
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax) {
            // When tax calculation is not enabled for the task, the four tax-related states are
            // dropped from the choices.
            comboProp.getComboItems().removeIf(item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
        }
    }

    protected void addCurrencyProp(DynamicObjectType mainEntityType) {

        // Adds a currency property referencing bd_currency, with a long id property named
        // salarydetailcurrency_c_id. Its ordinal is the current property count plus one, e.g. 40
        // existing properties give ordinal 41.
        int index = mainEntityType.getProperties().size();

        CurrencyProp currencyProp = new CurrencyProp();
        currencyProp.setName(CURRENCY_KEY);
        String currencyName = ResManager.loadKDString("薪资明细结果表_币种", "AbstractCalPersonListViewBasePlugin_15", "swc-hsas-formplugin");
        currencyProp.setDisplayName(new LocaleString(currencyName));
        currencyProp.setBaseEntityId("bd_currency");
        currencyProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_currency"));

        index++;
        LongProp longProp = new LongProp();
        longProp.setName(CURRENCY_KEY + "_id");
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(currencyName);
        longProp.setDisplayName(displayName);
        longProp.setAlias("Fid");
        longProp.setOrdinal(index);
        currencyProp.setRefIdProp(longProp);

        mainEntityType.addProperty(currencyProp);
    }

    /**
     * 动态新增属性
     *
     * @param calResultTplInfo
     */
    protected void addItemProp(Map<String, Map<String, Object>> calResultTplInfo, DynamicObjectType mainEntityType) {
        // Adds one property per template item in seq order, named by the same key rule as the
        // columns so that loaded values land in the matching columns.
        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });

        for (Map<String, Object> itemMap : calResultTplList) {
            // An absent dataLength or scale falls back to 0.
            int dataLength = 0;
            int scale = 0;
            String uniqueCode = (String) itemMap.get("uniquecode");
            String name = (String) itemMap.get("name");
            String showType = (String) itemMap.get("showType");
            if (itemMap.get("dataLength") != null) {
                dataLength = (int) itemMap.get("dataLength");
            }
            if (itemMap.get("scale") != null) {
                scale = (int) itemMap.get("scale");
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            // TEXT gives a text property limited to dataLength; NUM and AMOUNT give nullable
            // decimals with precision 23, the item's scale and a sum field; DATE gives a date
            // property. Any other showType adds nothing.
            if (SWCShowType.TEXT.getCode().equals(showType)) {
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);
                continue;
            }

            if (SWCShowType.NUM.getCode().equals(showType)) {
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
                continue;
            }

            if (SWCShowType.DATE.getCode().equals(showType)) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                mainEntityType.addProperty(property);
                continue;
            }

            if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                AmountProp property = new AmountProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);
                // Amount display follows the currency property named CURRENCY_KEY.
                property.setControlPropName(CURRENCY_KEY);
                property.setSysField(true);
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
                continue;
            }

        }
    }

    /**
     * Memoized in billList: later calls return the first instance even for a different key, so the
     * entity type is built once per plugin instance.
     */
    protected BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        long startTmie = System.currentTimeMillis();
        // Building the type here runs getEntityType, which sets the fields that the data provider
        // depends on.
        billList = new SalaryDetailResultEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_calperson");
        long endTime = System.currentTimeMillis();
        log.info("0511 createBillList getEntityType use time:{}", endTime - startTmie);

        ListView listView = (ListView) getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        startTmie = System.currentTimeMillis();
        Container rootControl = (Container) this.getView().getRootControl();
        // Swaps the framework's list control for this one in the form's control tree, matched by
        // key.
        this.replaceBillList(rootControl.getItems(), billList);
        endTime = System.currentTimeMillis();
        log.info("0511 createBillList replaceBillList use time:{}", endTime - startTmie);
        return billList;
    }

    private void replaceBillList(List<Control> items, Control billList) {
        // Depth-first search. A key match replaces that entry and stops the loop at its own level,
        // while a match inside a nested container lets the outer loop go on.
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                this.replaceBillList(((Container) control).getItems(), billList);

            }
        }
    }

    /**
     * 切换模板
     *
     * @param args
     */
    public void switchTemplete(BeforeDoOperationEventArgs args) {
        // Cancels the operation with a tip when the task has no template or only one, since there
        // is then nothing to switch to.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        if (calResultTplInfos == null || calResultTplInfos.size() == 0) {
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "AbstractCalPersonListViewBasePlugin_3", "swc-hsas-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        if (calResultTplInfos.size() == 1) {
            String msg = ResManager.loadKDString("该模板为当前薪资核算组唯一模板。", "AbstractCalPersonListViewBasePlugin_10", "swc-hsas-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        long payRollGroupVid = taskInfo.getLong("payrollgroupv.id");
        // The template lookup goes from the task's payroll group version to the group id.
        long payRollGroupId = helper.getPayGroupIdByVid(payRollGroupVid);

        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
        if (calResultTpls == null || calResultTpls.size() == 0) {
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "AbstractCalPersonListViewBasePlugin_3", "swc-hsas-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // The picker lists only templates that belong to the group, have started by today, have
        // status C, are enabled, and are also among the task's own templates.
        Set<Long> calResultTplIds = calResultTplInfos.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("id", "in", calResultTplIds);

        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        // 创建列表界面参数对象
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择模板", "AbstractCalPersonListViewBasePlugin_4", "swc-hsas-formplugin"));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        // The single chosen row returns through the close callback with action id closeSwitchTpl.
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeSwitchTpl"));

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = getView().getPageId();
        // The page's current template id from the app cache is preselected.
        Long selectedId = (Long) appCache.get(pageId + "_calResultTplCache", Long.class);
        showParameter.setSelectedRow(selectedId);

        getView().showForm(showParameter);

    }

    /**
     * 切换模板执行
     *
     * @param calResultTplId long
     */
    public void doSwitchTpl(Long calResultTplId) {
        // Opens a fresh list page for the chosen template and closes the current one; returns
        // without change when the helper yields no form.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        FormShowParameter showParameter = helper.getCalTableListForm(getView().getPageId(), calTaskId, calResultTplId);
        if (showParameter == null) {
            return;
        }

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = showParameter.getPageId();
        // The template id is cached under the new page's id before the page is shown, because that
        // page's getEntityType and column loading read the cache by their own page id.
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        showParameter.setCaption(ResManager.loadKDString("薪资明细结果", "AbstractCalPersonListViewBasePlugin_5", "swc-hsas-formplugin"));
        showParameter.setCustomParam("pageType", "salaryDetailResultPage");
        getView().showForm(showParameter);
        getView().close();

    }

    protected List<ListField> getSummaryFieldList(Map<String, Map<String, Object>> calResultTplInfo) {
        // Only AMOUNT items become sum fields here, in seq order, even though NUM properties also
        // carry a sum setting in addItemProp; keys follow the same rule.
        List<ListField> summaryFieldList = new ArrayList<>(10);

        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });

        for (Map<String, Object> itemMap : calResultTplList) {

            String uniqueCode = (String) itemMap.get("uniquecode");
            String showType = (String) itemMap.get("showType");
            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            if (SWCShowType.AMOUNT.getCode().equals(showType)) {

                ListField field = new ListField();
                field.setKey(columnKey);
                field.setListFieldKey(columnKey);
                field.setSummary(summaryType);
                summaryFieldList.add(field);
            }
        }

        return summaryFieldList;

    }

    protected QFilter[] getQueryFilters(Long calTaskId, long[] selectRows) {
        // Builds one combined filter from the task id, the data permission rules, and the fast,
        // custom and scheme filter values read from the filter container's cache, plus the
        // selected ids when given.
        HSASCalListFilterParser parser = new HSASCalListFilterParser();

        FilterContainer filterContainer = getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();

        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();

        // Any filter group may be absent from the cached values; an absent group is parsed from an
        // empty list.
        if (filterValues.get("schemefilter") != null) {
            schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");
        }

        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }

        if (filterValues.get("customfilter") != null) {
            customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");
        }

        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);

        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // Permission rule filters are ANDed in only when the service returns a list.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        filter = margeFilter(filter, fFilter);
        filter = margeFilter(filter, cFilter);
        filter = margeFilter(filter, sFilter);

        // A null or empty selectRows adds no id condition, so every row matching the other filters
        // is included.
        if (selectRows != null && selectRows.length > 0) {
            filter.and("id", "in", selectRows);
        }

        QFilter[] filters = {filter};

        return filters;
    }

    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        // ANDs each element onto the running filter. A null running filter takes the first
        // element, and a null array returns the input as given.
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

    public boolean checkCalTaskExists(BeforeDoOperationEventArgs args) {
        // 获取当前活动的工资核算任务
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Returns true when task info is found; otherwise it shows an error, cancels the operation
        // and returns false.
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            getView().showErrorNotification(ResManager.loadKDString("当前薪资核算任务已被删除。无法执行操作。", "AbstractCalPersonListViewBasePlugin_6",
                    "swc-hsas-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    public void delCacheCalPersonIds() {
        // Removes this page's cached person-id entry from page cache.
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.remove(getView().getPageId() + "_cacheCalPersonIds");
    }

    /**
     * 初始化区分币种操作项文本
     */
    protected void showCurrency() {
        // Label text follows the flag: true shows the hide text, and null or false show the show
        // text. The cache is built from pageView, which is set only once getEntityType has found
        // template items.
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        Label label = this.getControl(SHOW_CURRENCY);
        if (showCurrency == null) {
            label.setText(ResManager.loadKDString("显示币种", "AbstractCalPersonListViewBasePlugin_13", "swc-hsas-formplugin"));
            return;
        }
        if (showCurrency) {
            label.setText(ResManager.loadKDString("隐藏币种", "AbstractCalPersonListViewBasePlugin_14", "swc-hsas-formplugin"));
        } else {
            label.setText(ResManager.loadKDString("显示币种", "AbstractCalPersonListViewBasePlugin_13", "swc-hsas-formplugin"));
        }
    }

    /**
     * 切换是否显示币种的缓存值并刷新页面
     */
    protected void setShowCurrencyVal() {
        // Toggles the flag (null or false become true, true becomes false), then refreshes the
        // view so data loads again with the new value.
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        if (showCurrency == null) {
            pageCache.put(SHOW_CURRENCY, true);
            this.getView().updateView();
            return;
        }
        if (showCurrency) {
            pageCache.put(SHOW_CURRENCY, false);
        } else {
            pageCache.put(SHOW_CURRENCY, true);
        }
        this.getView().updateView();
    }

    private ListOperationColumn createOpreationColum(String key, String caption, String operateStr) {
        // Builds an operation column with a single visible link whose name comes from the
        // hsas_calperson form operation metadata for operateStr; the cast requires that operation
        // to exist as a FormOperate.
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<>(10);
        OperationColItem copyItem = new OperationColItem();
        FormOperate op = (FormOperate) FormMetadataCache.getFormOperation("hsas_calperson", operateStr);
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operateStr);
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }

    /**
     * 加载明细结果数据
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        /**
         * Set by isOnlyPK4SelectedAllRows and never reset here, so once the select-all path has
         * run, later getData calls on this provider also skip item enrichment.
         */
        boolean isSelectAllRows = false;

        /**
         * The framework asks this when all rows are selected and only primary keys are needed; the
         * flag makes getData return plain rows.
         */
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the page through the base provider, then fills in template item values.
            DynamicObjectCollection calResultDatas = super.getData(start, limit);
            // Without template items, which are set in getEntityType, rows are returned as loaded.
            if (calResultTplMap == null || calResultTplMap.size() == 0) {
                return calResultDatas;
            }

            if (isSelectAllRows) {
                return calResultDatas;
            }

            // The loaded rows' type is extended with item and currency properties so the service
            // can write values into them.
            addItemProp(calResultTplMap, calResultDatas.getDynamicObjectType());

            log.info("getData add currency!!");

            addCurrencyProp(calResultDatas.getDynamicObjectType());
            SWCPageCache pageCache = new SWCPageCache(pageView);
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            // The result service fills item values for these rows from the template map, task id
            // and currency key; showCurrency is null when the flag was never toggled.
            service.getCalResultItemData(calResultDatas, calResultTplMap, calTaskId, CURRENCY_KEY, showCurrency);

            // Sum fields for AMOUNT items are set on the query builder only when the extension
            // point allows totals.
            if (this.isShowSum()) {
                List<ListField> summaryFieldList = getSummaryFieldList(calResultTplMap);
                this.getQueryBuilder().setSumFields(summaryFieldList);
            }

            return calResultDatas;
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            // The first computed totals are kept in cacheSummaryResultList and returned on every
            // later call for this plugin instance.
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            SWCPageCache pageCache = new SWCPageCache(pageView);
            if (cacheSummaryResultList != null) {
                return cacheSummaryResultList;
            }
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
            List<SummaryResult> summaryResultList = super.getSummaryResults();
            // The base totals are passed to the service together with the task id, template map
            // and currency flag to fill in amount totals.
            service.getAmountFieldTotalValueByCalResult(calTaskId, calResultTplMap, summaryResultList, showCurrency);
            cacheSummaryResultList = summaryResultList;
            return summaryResultList;
        }

        /**
         * Same extension pattern as getIsAutoSum, but defaulting to true: totals are shown unless
         * the proxy's callback stores a false answer.
         */
        private boolean isShowSum() {
            //实现个性化策略
            ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
                @Override
                public boolean isShowSum() {
                    return Boolean.TRUE;
                }
            };

            AtomicBoolean isShowSum = new AtomicBoolean(true);
            HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy = HRPlugInProxyFactory.create(defaultPlugin, ICalPersonListAutoSumPlugin.class,
                    "kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin#isShowSum", null);
            hrPluginProxy.callReplaceIfPresent(plugin -> {
                isShowSum.set(plugin.isShowSum());
                return null;
            });
            return isShowSum.get();
        }

    }

}
