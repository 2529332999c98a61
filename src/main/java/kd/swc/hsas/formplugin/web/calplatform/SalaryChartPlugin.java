/*
 * Builds a salary trend chart for the form's payroll group and payroll scene over the latest
 * calculation periods up to the selected one. loadChart reads the filters from the form model,
 * loads the enabled chart configuration or builds a default one from SalaryChartEnum, and picks
 * the periods of the same period type. It then fills dataMap from one grouped SQL query through
 * queryAndInitSalaryMap, and drawChart turns those totals into series, axes and a script tooltip.
 * The chart is loaded in beforeBindData, on the refresh button, and whenever range or adminorg
 * changes.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsas.common.enums.SalaryChartEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 薪酬图表
 */
public class SalaryChartPlugin extends AbstractFormPlugin {
	/**
	 * 查询范围
	 */
    private static final String KEY_RANGE = "range";
    /**
	 * 行政组织
	 */
    private static final String KEY_ADMINORG = "adminorg";
    /**
	 * 刷新 操作
	 */
    private static final String KEY_REFRESH = "salarychartrefresh";
    /**
	 * 图表配置 按钮
	 */
    private static final String KEY_SALARYCHARTSETTINGS = "salarychartsettings";
    /**
	 * 币别
	 */
    private static final String KEY_CURRENCY = "currencychart";
    /**
   	 * 核算场景
   	 */
    private static final String KEY_PAYROLLSCENE = "payrollscene";
    
    /**
     * Records the start and cost of the query and draw steps in loadChart, and its early exits.
     */
    private static final Log log = LogFactory.getLog(SalaryChartPlugin.class);

    @Override
    public void initialize() {
        // Puts the salary result entity number and a permission item id on this view's show
        // parameter as custom parameters.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hsas_salaryresult");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two controls raise click events here, and click dispatches on the same two
        // keys.
        super.addClickListeners(new String[]{KEY_REFRESH, KEY_SALARYCHARTSETTINGS});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the chart before the form's data is bound, so the first display already shows it.
        loadChart();
    }

    /**
     * Drives a full reload: configuration, then period window, then aggregation, then drawing. A
     * null data entity only logs; a missing period shows the empty page; a payroll group that
     * cannot be found skips drawChart.
     */
    private void loadChart() {
        DynamicObject params = getView().getModel().getDataEntity();
        if (params == null) {
            log.info("SalaryChartPlugin_loadChart_params is null");
            return;
        }

        // The selected period anchors the window: its start date and period type choose which
        // periods are charted.
        DynamicObject periodObj = params.getDynamicObject("calperiod");
        if (periodObj == null) {
            log.info("periodObj is null");
            showEmptyPage();
            return;
        }
        Date salaryStartDate = periodObj.getDate("startdate");
        Long payrollgroupId = params.getLong("payrollgroup.id");
        Long payrollsceneId = params.getLong("payrollscene.id");
        Long calperiodTypeId = periodObj.getLong("periodtypeid");

        // The entry filter on isshow narrows the configuration to shown items; the result is null
        // when the group and scene have no enabled configuration, which is handled further down.
        SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
        // 查询薪酬统计图配置
        DynamicObject cfg = calPlatformHelper.queryOne("id,chartconfigent,chartconfigent.itemname,chartconfigent.itemshowname,chartconfigent.charttype,chartconfigent.isshow",
                new QFilter[]{
                        new QFilter("payrollgroup.id", "=", payrollgroupId),
                        new QFilter("payrollscene.id", "=", payrollsceneId),
                        new QFilter("enable", "=", "1"),
                        new QFilter("chartconfigent.isshow", "=", Boolean.TRUE),
                });

        SWCDataServiceHelper payrollgrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        // 查询同一期间类型下截至当前期间的核算期间
        DynamicObjectCollection calperiods = periodHelper.queryColl("id,startdate,enddate,name",
                new QFilter[]{
                        new QFilter("startdate", "<=", salaryStartDate),
                        new QFilter("periodtypeid", "=", calperiodTypeId)
                }, "startdate asc");

        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        DynamicObject calperiodType = calPeriodTypeHelper.queryOne("calfrequency.type", calperiodTypeId);

        String value = (String) getModel().getValue(SalaryChartPlugin.KEY_RANGE);
        // Defaults to 12 periods when the range field is empty; a non-numeric value makes parseInt
        // throw.
        int range = 12;
        if (SWCStringUtils.isNotEmpty(value)) {
            range = Integer.parseInt(value);
        }

        // Keeps the last range periods. With 20 periods and range 12 this is subList(8, 20), the
        // 12 latest; with 5 periods it is subList(0, 5), all of them.
        List<DynamicObject> usedCalperiods = calperiods
                .subList(range > calperiods.size() ? 0 : calperiods.size() - range, calperiods.size());

        DynamicObjectCollection chartconfigcoll = null;
        List<DynamicObject> chartconfigent = new ArrayList<>(10);
        // Without a stored configuration, or with one that has no entries, a new object gets one
        // default entry per enum item, so every item is shown.
        if (cfg == null) {
            cfg = calPlatformHelper.generateEmptyDynamicObject();
            chartconfigcoll = cfg.getDynamicObjectCollection("chartconfigent");
            // 初始化图表设置
            initChartConfig(chartconfigcoll);
        } else {
            chartconfigcoll = cfg.getDynamicObjectCollection("chartconfigent");
            if (chartconfigcoll != null && chartconfigcoll.size() == 0) {
                // 初始化图表设置
                initChartConfig(chartconfigcoll);
            }
        }

        // A set, so an item's sum and average variants that share a column cause only one SQL sum.
        // dataMap is keyed here by getFiled(), while drawChart reads it by the text after the dash
        // in itemname, so the two must agree for each enum constant.
        Set<String> fields = new HashSet<>(16);
        boolean isHasAvg = false;
        boolean isHasSum = false;
        if (chartconfigcoll != null) {
            // 查找只图表设置里勾选上的
            for (DynamicObject config : chartconfigcoll) {
                String code = config.getString("itemname");
                SalaryChartEnum chartEnum = SalaryChartEnum.getEnumByCode(code);
                // Only entries marked isshow are charted, and chartconfigent keeps their order,
                // which becomes the series order.
                if (code != null && config.getBoolean("isshow")) {
                    chartconfigent.add(config);
                    fields.add(chartEnum.getFiled());
                    // isHasAvg makes the query also count persons and adds the average axis;
                    // isHasSum adds the amount axis.
                    if (chartEnum.getType().equals("avg")) {
                        isHasAvg = true;
                    } else if (chartEnum.getType().equals("sum")) {
                        isHasSum = true;
                    }
                }
            }

            //Key 数据项名称 ;value MAP key CalperiodId value 数据
            Map<String, Map<Long, BigDecimal>> dataMap = new HashMap<>(16);

            long st=System.currentTimeMillis();
            log.info("queryAndInitSalaryMap_begin");
            // Fills dataMap as field name to period id to summed value, plus "personcount" when
            // averages are shown.
            queryAndInitSalaryMap(payrollgroupId, payrollsceneId, usedCalperiods, dataMap, fields, isHasAvg);
            log.info("queryAndInitSalaryMap_finish,cost:{} ms",System.currentTimeMillis()-st);

            st=System.currentTimeMillis();
            log.info("drawChart_beign");

            // The payroll group's currency supplies the axis label and the rounding scale for
            // every plotted value.
            DynamicObject payrollgroup = payrollgrpHelper.queryOne("currency.name,currency.amtprecision", payrollgroupId);
            if (payrollgroup != null) {
                int amtprecision = payrollgroup.getInt("currency.amtprecision");
                drawChart(payrollgroup.getString("currency.name"),
                        amtprecision,
                        calperiodType,
                        usedCalperiods,
                        dataMap,
                        chartconfigent,
                        isHasAvg,
                        isHasSum);
                log.info("drawChart_finish,cost:{} ms",System.currentTimeMillis()-st);

            }
        }

    }

    /**
     * Adds one entry per SalaryChartEnum constant in declaration order, all shown; sum items
     * default to bars and all others to lines. A null collection adds nothing.
     */
    private void initChartConfig(DynamicObjectCollection chartconfigcoll) {
        for (SalaryChartEnum salaryChartEnum : SalaryChartEnum.values()) {
            if (chartconfigcoll != null) {
                DynamicObject newChartDy = chartconfigcoll.addNew();
                newChartDy.set("itemname", salaryChartEnum.getCode());
                newChartDy.set("itemshowname", salaryChartEnum.getName());
                newChartDy.set("isshow", Boolean.TRUE);
                // The stored string is later passed to ChartType.valueOf, so it must name a
                // ChartType constant.
                newChartDy.set("charttype", SWCStringUtils.equals(salaryChartEnum.getType(), "sum") ? "bar" : "line");
            }

        }
    }


    /**
     * For each period and each shown item, appends exactly one value, zero when data is missing,
     * so every series lines up with the x categories. It tracks max and min separately for sums
     * and averages to scale the two y axes; all four start at zero, so each range always includes
     * zero.
     */
    private void drawChart(String currencyName, int amtprecision, DynamicObject calperiodType, List<DynamicObject> usedCalperiods,
                           Map<String, Map<Long, BigDecimal>> dataMap, List<DynamicObject> chartconfigent, boolean isHasAvg, boolean isHasSum) {
        // XValues holds period names for the category axis; nameArr holds quoted date ranges for
        // the tooltip script, in the same order.
        List<String> XValues = new ArrayList<>(10);
        List<String> nameArr= new ArrayList<>(10);

        Map<String, List<BigDecimal>> serieDataMap = new HashMap<>(16);

        BigDecimal maxSalary = BigDecimal.ZERO;
        BigDecimal minSalary = BigDecimal.ZERO;
        BigDecimal maxAvgSalary = BigDecimal.ZERO;
        BigDecimal minAvgSalary = BigDecimal.ZERO;
        for (DynamicObject usedCalperiod : usedCalperiods) {
            long id = usedCalperiod.getLong("id");
            for (DynamicObject chartconfig : chartconfigent) {
                String itemname = chartconfig.getString("itemname");
                // An itemname such as "sum-totalsalary" splits into the type "sum" and the field
                // "totalsalary".
                String[] splitArr = itemname.split("-");
                // 计算类型
                String type = splitArr[0];
                // 数据项编码
                String field = splitArr[1];

                // The list for an item is created on the first period and grows by one value per
                // period.
                List<BigDecimal> serirDatas = serieDataMap.computeIfAbsent(itemname, k -> new ArrayList<>(10));

                Map<Long, BigDecimal> longBigDecimalMap = dataMap.get(field);
                if (longBigDecimalMap == null) {
                    serirDatas.add(BigDecimal.ZERO);
                } else {
                    BigDecimal value = longBigDecimalMap.get(id);
                    if (value == null) {
                        serirDatas.add(BigDecimal.ZERO);
                    } else {
                        if (SWCStringUtils.equals(type, "sum")) {
                            // Sums are rounded half up to the currency precision; with precision
                            // 2, 1234.565 becomes 1234.57.
                            BigDecimal showValue = value.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                            serirDatas.add(showValue);
                            maxSalary = getMaxValue(showValue, maxSalary);
                            minSalary = getMinValue(showValue, minSalary);
                        } else {
                            // 除人数得到平均值
                            BigDecimal personcount = dataMap.get("personcount").get(id);
                            BigDecimal showValue;
                            if (personcount.compareTo(BigDecimal.ZERO) > 0) {
                                showValue = value.divide(personcount, amtprecision, BigDecimal.ROUND_HALF_UP);
                            } else {
                                showValue = BigDecimal.ZERO;
                            }
                            serirDatas.add(showValue);
                            maxAvgSalary = getMaxValue(showValue, maxAvgSalary);
                            minAvgSalary = getMinValue(showValue, minAvgSalary);
                        }
                    }
                }
            }

            // Added after the item loop, so category index i matches value index i of every
            // series.
            XValues.add(usedCalperiod.getString("name"));

            // Each range is wrapped in single quotes so that joining them with commas forms a
            // JavaScript array literal.
            nameArr.add("'"+getDateRangeStr(usedCalperiod.getDate("startdate"),usedCalperiod.getDate("enddate"))+"'");
        }
        // 提示函数的参数位置
        List<Object> toolTipFuncPath = new ArrayList<>();
        // The path tooltip.formatter is registered below through addFuncPath, so the formatter
        // string is passed as a script function, not as plain text.
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        Chart chart = (Chart) this.getControl("customchartap");
        // With merging off, a reload replaces the previous options instead of merging the old
        // series and axes into the new ones.
        chart.setMerge(false);
        // 鼠标样式
        chart.addTooltip("trigger", "axis");
        // 设置提示函数
        Map<String, Object>  toolTipAxisPointer= new HashMap<>(16);
        toolTipAxisPointer.put("type", "cross");
        chart.addTooltip("axisPointer", toolTipAxisPointer);
        chart.setShowTooltip(true);

        String periodStr = ResManager.loadKDString("薪资期间：", "SalaryChartPlugin_5", "swc-hsas-formplugin", new Object[0]);
        // The script's header uses param[0].dataIndex to pick the hovered period's date range from
        // nameArr, then adds one line per series as name, a localized colon, then the value.
        String jsNameArrStr = "var nameArr = [" + StringUtils.join(nameArr,',') + "];\n";
        String formatter = "function(param){" + jsNameArrStr +
                "var str = '" + periodStr + "'+nameArr[param[0].dataIndex];\n" +
                "for (let index = 0; index < param.length; index++) {\n" +
                "  const element = param[index];\n    str += '<br />';\n" +
                "  str += element.seriesName + '" + ResManager.loadKDString("：", "SalaryChartPlugin_6", "swc-hsas-formplugin", new Object[0]) + "' ;\n"+
                "  var dataValue= element.data;\n"+
                "   str+=dataValue;\n"+
                "};return str}";
        chart.addTooltip("formatter", formatter);
        chart.addFuncPath(toolTipFuncPath);
        // 设置展示图例
        chart.setShowLegend(true);
        // Legend centred at the bottom; the 15% bottom margin leaves room for it below the x axis.
        chart.setLegendAlign(XAlign.center, YAlign.bottom);
        chart.setMargin(Position.bottom, "15%");
        // initYAxis creates the amount axis before the average axis, so when both exist the
        // average axis has index 1.
        initXAxis(XValues, chart, currencyName);
        initYAxis(maxSalary, minSalary, maxAvgSalary, minAvgSalary, chart, isHasAvg, isHasSum);

        for (DynamicObject chartconfig : chartconfigent) {
            // Each series starts as a line series and is then switched to the configured type; a
            // bar is capped at 32 pixels wide.
            LineSeries series = chart.createLineSeries(chartconfig.getString("itemshowname"));
            String charttype = chartconfig.getString("charttype");
            if (SWCStringUtils.equals(charttype, "bar")) {
                series.setPropValue("barMaxWidth", 32);
            }
            series.setType(ChartType.valueOf(charttype));
            setItemColor(series, chartconfig.getString("itemname"));
            List<BigDecimal> seriesList = serieDataMap.get(chartconfig.getString("itemname"));
            // The list is empty only when no periods were selected, and then no data is set.
            if(!SWCListUtils.isEmpty(seriesList)){
                series.setData(seriesList.toArray(new BigDecimal[0]));
            }
            SalaryChartEnum salaryChartEnum = SalaryChartEnum.getEnumByCode(chartconfig.getString("itemname"));
            // Average series move to the second axis only when an amount axis exists; otherwise
            // the average axis is the only one and keeps index 0.
            if (isHasSum && salaryChartEnum.getType().equals("avg")) {
                series.setYAxisIndex(1);
            }
        }
        chart.refresh();
        // Shows the chart panel and hides the empty-data container, the reverse of showEmptyPage.
        this.getView().setVisible(false, "emptyflex1");
        this.getView().setVisible(true, "flexpanelap17");
    }


    /**
     * Gives the four known item codes fixed colours; any other item keeps the chart's default
     * colour.
     */
    private void setItemColor(LineSeries series, String itemName) {
        switch (itemName) {
            case "sum-totalsalary":
                series.setItemColor("#289EFF");
                break;
            case "sum-netsalary":
                series.setItemColor("#FFE040");
                break;
            case "avg-totalsalary":
                series.setItemColor("#FB5979");
                break;
            case "avg-netsalary":
                series.setItemColor("#73D13C");
                break;
            default:
                break;
        }
    }

    /**
     * The style maps are built once and shared by both axes: no axis line or ticks, dashed split
     * lines. Each axis gets interval, max and min from getSplitInfo, unless its max equals its
     * min.
     */
    private void initYAxis(BigDecimal maxSalary, BigDecimal minSalary, BigDecimal maxAvgSalary, BigDecimal minAvgSalary, Chart chart, boolean isHasAvg, boolean isHasSum) {
        Map<String, Object>   splitLine= new HashMap<>();
        splitLine.put("show", Boolean.TRUE);
        Map<String, Object>  yAxisLine= new HashMap<>();
        yAxisLine.put("show", Boolean.FALSE);
        Map<String, Object>  lineStyle= new HashMap<>();
        splitLine.put("lineStyle", lineStyle);
        lineStyle.put("type", "dashed");
        // 纵坐标上不显示标尺
        Map<String, Boolean>  yAxisTick= new HashMap<>();
        yAxisTick.put("show", Boolean.FALSE);

        if (isHasSum) {
            Axis yAxis = chart.createYAxis(ResManager.loadKDString("薪资额", "SalaryChartPlugin_3", "swc-hsas-formplugin", new Object[0]), AxisType.value);
            yAxis.setPropValue("scale", Boolean.TRUE);
            yAxis.setPropValue("splitLine", splitLine);
            yAxis.setPropValue("axisTick", yAxisTick);
            yAxis.setPropValue("axisLine", yAxisLine);
            yAxis.setPropValue("boundaryGap", new String[]{"5%", "5%"});
            Map<String, Object>   nameTextStyle= new HashMap<>();
            nameTextStyle.put("align", "right");
            nameTextStyle.put("padding", new int[]{0, 8, 0, 0});
            yAxis.setPropValue("nameTextStyle", nameTextStyle);
            // When all amounts are zero, max equals min, getSplitInfo returns an empty map, and
            // the axis keeps its own scaling with scale on.
            Map<String, Object> splitInfo = getSplitInfo(maxSalary.doubleValue(), minSalary.doubleValue());
            for (Map.Entry<String, Object> entity : splitInfo.entrySet()) {
                yAxis.setPropValue(entity.getKey(), entity.getValue());
            }
        }


        if (isHasAvg) {
            Axis yAxis1 = chart.createYAxis(ResManager.loadKDString("平均值", "SalaryChartPlugin_4", "swc-hsas-formplugin", new Object[0]), AxisType.value);
            yAxis1.setPropValue("scale", Boolean.TRUE);
            yAxis1.setPropValue("splitLine", splitLine);
            yAxis1.setPropValue("axisTick", yAxisTick);
            yAxis1.setPropValue("axisLine", yAxisLine);
            Map<String, Object>  nameTextStyle= new HashMap<>();
            nameTextStyle.put("align", "left");
            nameTextStyle.put("padding", new int[]{0, 0, 0, 8});
            yAxis1.setPropValue("nameTextStyle", nameTextStyle);
            Map<String, Object> splitInfo = getSplitInfo(maxAvgSalary.doubleValue(), minAvgSalary.doubleValue());
            for (Map.Entry<String, Object> entity : splitInfo.entrySet()) {
                yAxis1.setPropValue(entity.getKey(), entity.getValue());
            }
        }


    }

    /**
     * Category axis with one label per period; its name is the localized currency label plus the
     * payroll group's currency, centred under the axis in grey 12-point text.
     */
    private void initXAxis(List<String> XValues, Chart chart, String currencyName) {
        StringBuilder currencySb = new StringBuilder(ResManager.loadKDString("币种：", "SalaryChartPlugin_7", "swc-hsas-formplugin", new Object[0]));
        String currencyNameStr=currencySb.append(currencyName).toString();
        Axis xAxis = chart.createXAxis(currencyNameStr, AxisType.category);
        xAxis.setCategorys(XValues.toArray(new String[0]));
        Map<String, Object>  axisPointer= new HashMap<>(16);
        axisPointer.put("type", "shadow");
        Map<String, Object>  axisTick= new HashMap<>(16);
        axisTick.put("inside", Boolean.TRUE);
        xAxis.setPropValue("axisPointer", axisPointer);
        xAxis.setPropValue("axisTick", axisTick);
        xAxis.setPropValue("nameLocation", "center");
        Map<String, Object>  nameTextStyle= new HashMap<>(16);
        nameTextStyle.put("padding", new int[]{33, 1000, 0, 0});
        nameTextStyle.put("color", "#666666");
        nameTextStyle.put("fontSize", 12);
        xAxis.setPropValue("nameTextStyle", nameTextStyle);
    }

    /**
     * 按核算期间汇总薪资结果，写入 dataMap
     */
    private void queryAndInitSalaryMap(Long payrollgroupId, Long payrollsceneId, List<DynamicObject> usedCalperiods,
                                       Map<String, Map<Long, BigDecimal>> dataMap, Set<String> fields, boolean isNeedPersonCount) {
        // Builds one grouped SQL statement. For example, fields {totalsalary} with a person count
        // gives "select FCALPERIODID id, COUNT( DISTINCT fpersonid ) personcount,sum(ftotalsalary)
        // totalsalary from T_HSAS_SALARYRESULT where ...", one row per period.
        StringBuilder sb = new StringBuilder();
        sb.append("select FCALPERIODID id,  ");
        if (isNeedPersonCount) {
            sb.append("COUNT( DISTINCT fpersonid ) personcount,");
        }
        // The counter puts a comma after every sum except the last, which gets a space before the
        // from clause.
        int i = 1;
        for (String field : fields) {
            sb.append("sum(");
            sb.append('f');
            sb.append(field);
            sb.append(") ").append(field);
            if (i < fields.size()) {
                sb.append(',');
            } else {
                sb.append(' ');
            }
            i++;
        }
        sb.append(" from T_HSAS_SALARYRESULT ");
        sb.append("where fpayrollgroupid= ").append(payrollgroupId);
        sb.append(" and fpayrollsceneid = ").append(payrollsceneId);
        // When the window is empty the period filter is left out; drawChart still reads values
        // only for ids in usedCalperiods.
        if (!SWCListUtils.isEmpty(usedCalperiods)) {
            sb.append(" and fcalperiodid in (");
            for (DynamicObject usedCalperiod : usedCalperiods) {
                sb.append(usedCalperiod.getLong("id")).append(',');
            }
            // Drops the trailing comma left after the last period id.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
        }
        // The administrative organisation filter applies only when one is selected on the form.
        DynamicObject adminorg = getModel().getDataEntity().getDynamicObject(KEY_ADMINORG);
        if (adminorg != null) {
            sb.append(" and  fadminorgid =").append(adminorg.getLong("id"));
        }
        sb.append(" group by  FCALPERIODID");

        // Each result row writes its sums under dataMap[field][periodId], and its count under
        // "personcount"; the callback returns null because the caller uses only dataMap.
        SWCDbUtil.query(new DBRoute("swc"), sb.toString(), null, rs -> {
            while (rs.next()) {
                long id = rs.getLong("id");
                if (isNeedPersonCount) {
                    Map<Long, BigDecimal> personcountMap = dataMap.computeIfAbsent("personcount", k -> new HashMap<>(16));
                    personcountMap.put(id, rs.getBigDecimal("personcount"));
                }
                for (String field : fields) {
                    Map<Long, BigDecimal> fiedMap = dataMap.computeIfAbsent(field, k -> new HashMap<>(16));
                    fiedMap.put(id, rs.getBigDecimal(field));
                }
            }

            return null;
        });
    }


    @Override
    public void click(EventObject evt) {

        // Dispatches on the clicked control's key; any other key does nothing.
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case KEY_REFRESH:
                loadChart();
                break;
            case KEY_SALARYCHARTSETTINGS:
                // Opens the chart configuration form as a modal dialog in edit status.
                openFormPage("hsas_salarychartconfig");
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only range and adminorg changes reload the chart; changes to other fields do not trigger
        // a reload here.
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_RANGE:
            case KEY_ADMINORG:
                loadChart();
                break;
            default:
                break;
        }
    }


    private void openFormPage(String pageId) {

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);

        this.getView().showForm(showParameter);

    }

    private void showEmptyPage() {
        // Shows a localized "no data" page inside the emptyflex1 container and hides the chart
        // panel.
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(
                ResManager.loadKDString("暂无数据，请确保所有筛选条件有值。", "CalTaskCardListPlugin_0", "swc-hsas-formplugin", new Object[0]),
                "emptyflex1");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(true, "emptyflex1");
        this.getView().setVisible(false, "flexpanelap17");
    }

    /**
     * Splits the range into five rounded steps. For max 1234 and min 0: grossStep 246.8, its power
     * of ten is 100, ceil(2.468) times 100 gives step 300, imin 0, imax 1500. A zero range returns
     * an empty map.
     */
    public static Map<String, Object> getSplitInfo(double max, double min) {
        Map<String, Object>  result= new HashMap<>(16);
        // 粗略的计算梯度
        double grossStep = (max - min) / 5.0;
        // Comparing through BigDecimal treats 0.0 and -0.0 alike and avoids taking log10 of zero.
        if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(grossStep)) == 0) {
            return result;
        }
        double step = Math.pow(10, Math.floor(Math.log10(grossStep)));
        // 细确的计算梯度
        step = Math.ceil(grossStep / step) * step;
        // 梯度归总
        double imin = Math.floor(min / step) * step;
        // The top is fixed at five steps above the rounded-down minimum, rather than derived from
        // max.
        double imax = imin + 5 * step;
        result.put("interval", step);
        result.put("max", imax);
        result.put("min", imin);
        return result;
    }

    /**
     * On a tie, returns v2.
     */
    private BigDecimal getMaxValue(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) > 0) {
            return v1;
        } else {
            return v2;
        }
    }

    /**
     * On a tie, returns v1.
     */
    private BigDecimal getMinValue(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) > 0) {
            return v2;
        } else {
            return v1;
        }
    }

    /**
     * <p>
     * 将起始、结束日期 转换为格式化日期 字符串
     * </p>
     * 薪酬计算期间开始日期-薪酬计算期间结束日期
     */
    public String getDateRangeStr(Date startDate, Date endDate) {
        // Produces "start-end", with each date formatted by SWCInteDateTimeUtil, used as the
        // period label in the tooltip.
        return SWCInteDateTimeUtil.formateDate(startDate) +
                "-" +
                SWCInteDateTimeUtil.formateDate(endDate);
    }
}
