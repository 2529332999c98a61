/*
 * Fills a salary-slip print template with each person's calculation results, laid out as repeating
 * name/value column pairs. Before data is visited, the print scheme named by the printSchemeId
 * extension parameter supplies the ordered salary item list and per-item display switches, and the
 * item count sets the query batch size. Once the person data source loads, results are fetched for
 * the collected person ids and kept in salaryResultMap. For the result data source, each person's
 * values are formatted and packed into rows whose width, columnSize, is set in beforeOutputWidget
 * when the result grid is widened or bound. Currency precision for amounts is looked up per
 * payroll group version and cached.
 */
package kd.swc.hsas.formplugin.web.cal.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 动态工资条打印插件
 *
 */
public class DynamicSalarySlipPrintPlugin extends AbstractPrintSeniorPlugin {

    /**
     * 人员薪酬数据源
     */
    public static final String DATASOURCE_CALPERSON = "hsas_calperson";

    /**
     * 核算结果数据源
     */
    public static final String DATASOURCE_CALRESULT = "calresult";


    /**
     * Person ids from the person data source, appended on every afterLoadData call and never
     * cleared, so each result query covers every id gathered so far.
     */
    List<Long> pkIds = new ArrayList<>(10);

    //打印方案中维护的薪酬项目
    List<Long> itemList;

    //预置一批薪酬项目相关属性
    Map<Long, Boolean> showNullMap = new HashMap<>(16);

    /**
     * Per item, whether a BigDecimal zero is still printed; false drops the item from the slip.
     */
    Map<Long, Boolean> showZeroMap = new HashMap<>(16);

    /**
     * Per item display name from the scheme; a blank entry falls back to the item definition's own
     * name.
     */
    Map<Long, String> showNameMap = new HashMap<>(16);

    //薪酬结果值
    Map<Long, Map<Long, Object>> salaryResultMap;

    //薪酬项目定义属性
    Map<Long, Map<String, Object>> salaryItemMap;

    //缓存币别精确度key:算薪组版本 value:币别精确度
    Map<Long, Integer> taskCurrencyScaleMap = new HashMap<>(16);

    //每行的项目列组数
    int columnSize = 0;


    /**
     * Loads the scheme items and item definitions only on the first call, since itemList stays
     * non-null afterwards; getSchemeItemList also fills the three display maps. The query batch is
     * then sized by item count, so wider slips fetch fewer people at a time.
     */
    public void beforeInitDataVisitor(DataVisitorEvent event) {
        //按薪酬项目数量设置单次查询数量和最大分录数
        DynamicObject printScheme = this.getSalarySlipPrintScheme();
        if (this.itemList == null) {
            this.itemList = this.getSchemeItemList(printScheme);
            this.salaryItemMap = new CalResultQueryHelper().getCalItemMap(SalaryItemTypeEnum.ITEMSL.getCode(), this.itemList);
        }
        int pageSize = this.getPageSize();
        event.setMaxQuerySize(pageSize);
        event.setMaxEntrySize(10000);
    }

    /**
     * Maps item count to batch size in steps: up to 75 items give 1000, 76–150 give 500, 151–300
     * give 250, 301–400 give 200, above 400 give 100; e.g. 120 items yield 500.
     */
    private int getPageSize() {
        int pageSize;
        if (this.itemList.size() <= 75) {
            pageSize = 1000;
        } else if (this.itemList.size() > 75 && this.itemList.size() <= 150) {
            pageSize = 500;
        } else if (this.itemList.size() > 150 && this.itemList.size() <= 300) {
            pageSize = 250;
        } else if (this.itemList.size() > 300 && this.itemList.size() <= 400) {
            pageSize = 200;
        } else {
            pageSize = 100;
        }
        return pageSize;
    }




    /**
     * 自定义加载数据，加载核算结果数据源数据
     * @param evt 自定义加载数据事件
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        // Only the result data source is filled here; other data sources keep the base behaviour.
        if (StringUtils.equals(evt.getDataSource().getDsName(), DATASOURCE_CALRESULT)) {
            // A key that is neither Long nor Integer leaves pkId at 0, and the person is looked up
            // under 0.
            Long pkId = 0L;
            if (evt.getDataSource().getPkId() instanceof Long || evt.getDataSource().getPkId() instanceof Integer) {
                pkId = Long.valueOf(evt.getDataSource().getPkId().toString());
            }
            // salaryResultMap stays null until afterLoadData has seen the person data source;
            // until then no rows are added.
            if (this.salaryResultMap != null) {
                Map<Long, Object> dataMap = this.salaryResultMap.get(pkId);
                // A person with no results still goes through the transfer with an empty map, so
                // only items set to show empty values appear.
                if (dataMap == null) {
                    dataMap = new HashMap<>(0);
                }
                evt.getCustomDataRows().addAll(this.trancferCalResultData(dataMap));
            }
        }
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
        //加载数据完成后
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        if (StringUtils.equals(evt.getDataSource().getDsName(), DATASOURCE_CALPERSON)) {
            for (DataRowSet dataRowSet : dataRowSets) {
                // Each person row's id field is read as a LongField.
                this.pkIds.add(((LongField) dataRowSet.getField("id")).getValue());
            }
            // One batch query for all gathered ids, limited to the scheme's items, keyed by person
            // id and then item id.
            this.salaryResultMap = new CalResultQueryHelper().getCalResult(this.pkIds, SalaryItemTypeEnum.ITEMSL.getCode(), this.itemList);

        }
    }

    /**
     * 获取打印方案中维护的薪酬项目ID
     */
    private List<Long> getSchemeItemList(DynamicObject printScheme) {
        // Scheme entry order is kept and becomes the print order; a null scheme gives an empty
        // list and so an empty slip. A repeated item id appears twice in the list, while its map
        // entries keep the last row's settings.
        List<Long> itemList = new ArrayList<>();
        if (printScheme != null) {
            DynamicObjectCollection coll = printScheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : coll) {
                Long salaryItemId = dynamicObject.getLong("salaryitem.id");
                itemList.add(salaryItemId);
                this.showNullMap.put(salaryItemId, dynamicObject.getBoolean("isemptydisplay"));
                this.showZeroMap.put(salaryItemId, dynamicObject.getBoolean("iszerodisplay"));
                this.showNameMap.put(salaryItemId, dynamicObject.getString("displayname"));
            }
        }
        return itemList;
    }

    /**
     * 核算结果赋值到核算结果数据源
     * 按每行的项目列组数给数据源赋值
     */
    private List<DataRowSet> trancferCalResultData(Map<Long, Object> dataMap) {
        //数据源索引
        int index = 0;
        List<DataRowSet> dataSetList = new ArrayList<>(10);
        DataRowSet dataSet = null;
        // Items lacking a definition, or whose formatted value is null, are skipped without using
        // a slot, so visible items stay contiguous. Each visible item fills slot index of the
        // current row and the row closes at index columnSize - 1; e.g. columnSize 3 with 7 visible
        // items gives rows of 3, 3 and 1 pairs.
        for (Long itemId : this.itemList) {
            Object value = dataMap.get(itemId);
            Map<String, Object> salaryItemInfo = this.salaryItemMap.get(itemId);
            if (salaryItemInfo == null) {
                continue;
            }
            //转换值
            Object tValue = this.tranferValue(itemId, value, salaryItemInfo);
            if (tValue != null) {
                // A new row starts only at slot 0, that is, after the previous row was closed.
                if (index == 0) {
                    dataSet = new DataRowSet();
                }
                String displayName = this.showNameMap.get(itemId);
                if (StringUtils.isBlank(displayName)) {
                    displayName = MapUtils.getString(salaryItemInfo, "name");
                }
                if (dataSet != null) {
                    dataSet.put("itemname_" + index, new ObjectField(displayName));
                    dataSet.put("itemvalue_" + index, new ObjectField(tValue));
                }
                // While columnSize is still 0 this never matches, so every visible item lands in
                // one row with growing slot numbers.
                if (index == this.columnSize - 1) {
                    dataSetList.add(dataSet);
                    dataSet = null;
                    index = 0;
                } else {
                    index++;
                }
            }
        }
        // Adds the last, partly filled row; null here means the last row was already closed or no
        // item was visible.
        if (dataSet != null) {
            dataSetList.add(dataSet);
        }
        return dataSetList;
    }

    /**
     * 转换数值显示
     * 空值是否展示、0值是否展示、按显示类型和精度展示
     * @return 转换后的值
     */
    private Object tranferValue(Long salaryItemId, Object value, Map<String, Object> stringObjectMap) {
        //空值不展示
        if (!this.showNullMap.get(salaryItemId) && value == null) {
            // Returning null makes trancferCalResultData drop the item. When empty values are
            // allowed, the type branches below turn null into an empty string, except an unknown
            // type, which passes null through and is dropped as well.
            return null;
        }
        //按显示类型处理
        String showType = MapUtils.getString(stringObjectMap, "showType");
        // Item precision, 0 when the definition has none; amounts ignore it and use the payroll
        // group's currency precision instead.
        int scale = MapUtils.getIntValue(stringObjectMap, "scale", 0);
        if ("text".equals(showType)) {
            return value == null ? "" : value.toString();
        } else if ("int".equals(showType) || "num".equals(showType) || "amount".equals(showType)) {
            //数值型
            if (value == null) {
                return "";
            } else {
                // Only a BigDecimal zero is recognised here; a zero of another numeric class is
                // formatted and shown.
                if (!this.showZeroMap.get(salaryItemId) && ((value instanceof BigDecimal)
                        && (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0))) {
                    return null;
                }
                if ("amount".equals(showType)) {
                    //按币别精度格式化
                    return new DecimalFormat(this.getDecimalFormatRule(this.getCurrencyScale(), true)).format(value);
                } else {
                    // With scale 2 a value of 1234.5 prints as 1,234.50; with scale 0 no decimals
                    // are printed.
                    return new DecimalFormat(this.getDecimalFormatRule(scale, true)).format(value);
                }
            }
        } else if ("bool".equals(showType)) {
            if (value == null) {
                return "";
            }
            // Only the string "1" counts as yes; any other non-null value, an Integer 1 included,
            // prints as no.
            return value.equals("1") ? ResManager.loadKDString("是", "DynamicSalarySlipPrintPlugin_1", "swc-hsas-formplugin", new Object[0])
                    : ResManager.loadKDString("否", "DynamicSalarySlipPrintPlugin_2", "swc-hsas-formplugin", new Object[0]);
        } else if ("date".equals(showType)) {
            Date date = null;
            // Values of any class other than Date print as empty.
            if (value instanceof Date) {
                date = (Date) value;
            }
            if (date == null) {
                return "";
            }
            return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
        } else {
            // Unknown display types pass the raw value through unformatted.
            return value;
        }
    }


    /**
     * @param scale        精确度
     * @param isDigitGroup 是否千分位
     * @return 小数格式化字符串
     */
    private String getDecimalFormatRule(int scale, boolean isDigitGroup) {
        // Builds a DecimalFormat pattern: grouping gives ",##0", then a point and scale zeros;
        // e.g. scale 2 yields ",##0.00", while scale 0 or less leaves no decimal part.
        StringBuilder builder = new StringBuilder();
        if (isDigitGroup) {
            builder.append(",##0");
        } else {
            builder.append("0");
        }
        if (scale > 0) {
            builder.append(".");
            for (int i = 0; i < scale; i++) {
                builder.append("0");
            }
        }

        return builder.toString();
    }

    /**
     * 根据算薪组获取币别精度
     */
    private int getCurrencyScale(){
        // Needs the payrollGroupVid extension parameter; its string form must parse as a long or
        // valueOf throws.
        Object payrollGroupVidObj = this.getExtParam().get("payrollGroupVid");
        int scale = 0;
        Long payrollGroupVid = Long.valueOf(payrollGroupVidObj.toString());
        // The cache spares a query per amount value, since this runs for every amount item of
        // every person.
        Integer scale1 = this.taskCurrencyScaleMap.get(payrollGroupVid);
        if (scale1 != null){
            return scale1;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject calPayRollTask = helper.queryOne("currency.amtprecision", Long.valueOf(payrollGroupVid.toString()));
        // A payroll group version the query does not return falls back to two decimals, and that
        // fallback is cached too.
        if (calPayRollTask == null){
            scale =  2;
        }else{
            scale = calPayRollTask.getInt("currency.amtprecision");
        }
        this.taskCurrencyScaleMap.put(payrollGroupVid, scale);
        return scale;
    }


    /**
     * 获取工资条打印方案对象
     * @return 打印方案对象
     */
    private DynamicObject getSalarySlipPrintScheme() {
        // The scheme id parameter must be a Long instance or the cast throws; a null query result
        // leads getSchemeItemList to an empty list.
        Long printSchemeId = (Long) getExtParam().get("printSchemeId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salslipprint");
        return helper.queryOne(printSchemeId);
    }


    /**
     * 生成前对扩展的单元格进项赋值
     * @param evt 输出前绘画单元格事件
     */
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        // Only grids bound to the result data source are rewritten; every other widget prints as
        // designed.
        if (evt instanceof BeforeOutputGridEvent) {
            BeforeOutputGridEvent gridEvent = (BeforeOutputGridEvent) evt;
            if (!DATASOURCE_CALRESULT.equals(gridEvent.getGrid().getDataSource())) {
                return;
            }
            //只有两列时按剩余宽度扩展列组
            if (gridEvent.getGrid().getColumnCount() == 2) {
                int firstColumnIndex = 0;
                int secondColumnIndex = 1;
                int firstColumnWidth = gridEvent.getGrid().getColumn(firstColumnIndex).getWidth();
                int secondColumnWidth = gridEvent.getGrid().getColumn(secondColumnIndex).getWidth();
                // Counts the extra pairs that fit in the space on the right: widths 80 and 120
                // with 450 free give 2 more pairs, so columnSize becomes 3 and columns are
                // inserted at positions 2 to 5.
                int addColumnSize = gridEvent.getRightSpace() / (firstColumnWidth + secondColumnWidth);
                this.columnSize = addColumnSize + 1;
                ((PWGridCellBo) gridEvent.getColCell(firstColumnIndex).get(0)).setCellValue(DATASOURCE_CALRESULT, "itemname_0");
                ((PWGridCellBo) gridEvent.getColCell(secondColumnIndex).get(0)).setCellValue(DATASOURCE_CALRESULT, "itemvalue_0");
                // Inserted columns copy the template widths, and each inserted pair binds its
                // first cell to the next slot's fields.
                int startAddIndex = 2;
                for (int i = 0; i < addColumnSize; i++) {
                    List<PWGridCellBo> cellBos1 = gridEvent.insertColumn(startAddIndex++, firstColumnWidth);
                    cellBos1.get(0).setCellValue(DATASOURCE_CALRESULT, "itemname_" + (i + 1));
                    List<PWGridCellBo> cellBos2 = gridEvent.insertColumn(startAddIndex++, secondColumnWidth);
                    cellBos2.get(0).setCellValue(DATASOURCE_CALRESULT, "itemvalue_" + (i + 1));
                }
            } else {
                // Any other layout must be made of whole name/value pairs; an odd column count
                // stops the print with an error.
                if (gridEvent.getGrid().getColumnCount() % 2 != 0) {
                    throw new KDBizException(ResManager.loadKDString("打印失败：约定数据源为“{0}”的数据表格只能存在偶数个数据行单元格，请调整打印模板。",
                            "DynamicSalarySlipPrintPlugin_3", "swc-hsas-formplugin", new Object[]{DATASOURCE_CALRESULT}));
                }
                // Pair i binds name column 2i and value column 2i+1 to slot i, and the pair count
                // becomes columnSize; e.g. six columns give three slots.
                int groupCount = gridEvent.getGrid().getColumnCount() / 2;
                this.columnSize = groupCount;
                for (int i = 0; i < groupCount; i++) {
                    int startIndex = i * 2;
                    ((PWGridCellBo) gridEvent.getColCell(startIndex).get(0)).setCellValue(DATASOURCE_CALRESULT, "itemname_" + i);
                    ((PWGridCellBo) gridEvent.getColCell(startIndex + 1).get(0)).setCellValue(DATASOURCE_CALRESULT, "itemvalue_" + i);
                }
            }


        }
    }
}
