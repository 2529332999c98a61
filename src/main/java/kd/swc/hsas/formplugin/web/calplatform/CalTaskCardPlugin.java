/*
 * Fills a card that summarises one payroll calculation task and draws one progress bar for each
 * followed calculation status. The task id and a JSON list of followed "field-value" status keys
 * come in as custom parameters of the form show parameter. afterBindData fills the static
 * status-caption map before refreshPage runs, and refreshPage depends on that map. refreshPage
 * counts the task's calculation persons grouped by status, loads the task record into labels and
 * replaces the status panel metadata with a newly built FlexPanelAp tree. click and onGetControl
 * read the same followed-status list, so the generated status labels open a filtered person list.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Acts as a form plugin for the card view; it also implements ProgresssListener, but onProgress
 * has an empty body.
 */
public class CalTaskCardPlugin extends AbstractFormPlugin implements ProgresssListener {

    // 状态
    public static final String KEY_STATUSAP = "statusap";

    // 任务名称
    public static final String KEY_CALTASKNAME = "caltaskname";

    // 计算期间
    public static final String KEY_CALPERIODNAME = "calperiodname";

    // 计算次数
    public static final String KEY_CALCOUNT = "calcount";

    // 状态
    public static final String KEY_TASKSTATUS = "taskstatus";

    // 任务类型
    public static final String KEY_TASKTYPE = "tasktype";

    // 计算人数
    public static final String KEY_CALPERSONCOUNT = "calpersoncount";

    // 业务场景
    public static final String KEY_PAYROLLSCENE = "payrollscene";

    // 计算规则
    public static final String KEY_CALRULEPIC = "calrulepic";

    // 计算用时
    public static final String KEY_TIME = "time";

    // 业务场景功能引导icon
    public static final String KEY_TEMPIC = "tempic";

    // 刷新按钮
    public static final String KEY_REFRESH = "refresh";

    // 状态分组字段
    private static final String KEY_CALSTATUS = "calstatus";

    private static final Log LOGGER = LogFactory.getLog(CalTaskCardPlugin.class);

    // 计算状态 {calstatus-枚举值=枚举文本}
    private static Map<String, String> statusLangMap;

    /**
     * Only these five fixed controls get click listeners here; the status labels built at runtime
     * are wired up in onGetControl.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(new String[] {KEY_CALTASKNAME, KEY_CALPERSONCOUNT, KEY_PAYROLLSCENE, KEY_CALRULEPIC,
            KEY_REFRESH});
    }

    /**
     * The status map has to be filled first, because addStatusNameAp reads it while refreshPage
     * builds the status rows.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 初始化状态翻译字典
        setStatusMap();
        // 刷新界面数据
        refreshPage();
    }

    /**
     * Rebuilds every piece of data on the card; both the initial bind and the refresh button call
     * it, so each call queries again from scratch.
     */
    private void refreshPage() {
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        String followStatus = (String)this.getView().getFormShowParameter().getCustomParam("followstatus");
        // followstatus is a JSON string array such as ["calstatus-1","calstatus-2"]; if the
        // parameter is null, parseArray returns null and the loop below is skipped.
        List<String> statusList = JSON.parseArray(followStatus, String.class);
        // statusMap =》{状态字段名=List<状态枚举值>}
        Map<String, List<String>> statusMap = new HashMap<>(16);
        if (statusList != null && statusList.size() > 0) {
            for (String status : statusList) {
                String[] split = status.split("-");
                // Groups values by field name; ["calstatus-1","calstatus-2"] becomes
                // {calstatus=[1,2]}, so each status field needs only one query. Each entry must
                // contain a dash, or split[1] throws.
                List<String> statusGroup = statusMap.computeIfAbsent(split[0], val -> new ArrayList<>(10));
                statusGroup.add(split[1]);
            }
        }
        LOGGER.info("followStatus :{}", followStatus);
        LOGGER.info("statusList :{}", statusList);
        LOGGER.info("statusLangMap :{}", statusLangMap);
        // Keys are rebuilt as "field-value" so they match the entries of statusList, which
        // initStatusAp uses for lookup later.
        Map<String, Integer> statusCountMap = new HashMap<>(16);
        List<QFilter> permFilter = this.getPermFilter();
        // Runs one query for each distinct status field, restricted to the current task and the
        // values followed for that field.
        for (Map.Entry<String, List<String>> entry : statusMap.entrySet()) {
            QFilter filter = new QFilter("caltask.id", "=", taskId);
            filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            if (permFilter != null && permFilter.size() > 0) {
                // Applies the data-rule permission filters to each status query, so the counts
                // include only persons the user is authorised to see.
                permFilter.stream().forEach(perm -> filter.and(perm));
            }
            SWCDataServiceHelper calPersonHelper =
                new SWCDataServiceHelper("hsas_calperson");
            DataSet dataSet = calPersonHelper.queryDataSet(this.getClass().getName(), entry.getKey(),
                new QFilter[] {filter, new QFilter("calmainid", "=", 0L)});
            // Groups the selected status column and adds a "count" column to each group; a
            // followed value that has no persons returns no row and so gets no key in the map.
            DataSet rows = dataSet.groupBy(new String[] {entry.getKey()}).count().finish();
            Iterator<Row> rowIterator = rows.iterator();
            while (rowIterator.hasNext()) {
                Row rs = rowIterator.next();
                // 枚举状态
                String statusType = rs.getString(entry.getKey());
                int count = rs.getInteger("count");
                // Example: three rows with calstatus 1 store "calstatus-1" -> 3.
                statusCountMap.put(entry.getKey() + "-" + statusType, count);
            }
        }
        SWCDataServiceHelper taskHelper =
            new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads only the fields the card shows; a single dotted path such as calrule.name reads a
        // referenced object's field.
        DynamicObject task = taskHelper.queryOne(
            "number,name,period,calcount,startdate,enddate,calpersoncount,taskstatus,createtime,calrule.name,payrollscenev.name,tasktype",
            taskId);
        // If the task is missing, the method returns after the notification and the labels and
        // status panel keep their previous content.
        if (task == null) {
            // 当前任务不存在，或已被删除。
            this.getView()
                .showErrorNotification(ResManager.loadKDString("当前任务不存在，或已被删除。", "CalTaskCardPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 计算人数
        SWCDataServiceHelper calPersonHelper =
            new SWCDataServiceHelper("hsas_calperson");
        // Counts all persons of the task under the same permission filters and calmainid condition
        // that the status counts use; this total is the denominator of each percentage.
        QFilter calPersonFilter = new QFilter("caltask", "=", taskId);
        if (permFilter != null && permFilter.size() > 0) {
            permFilter.stream().forEach(perm -> calPersonFilter.and(perm));
        }
        calPersonFilter.and(new QFilter("calmainid", "=", 0L));
        // The count is kept as a String because it goes straight into a label, and initStatusAp
        // parses it back into an int.
        String calpersonCount = String.valueOf(calPersonHelper.count(calPersonFilter.toArray()));
        // 设置任务名称
        this.setLabelText("caltaskname", task.getString("name"));
        // 设置计算期间
        this.setLabelText("calperiodname", task.getString("period.name"));
        // 设置计算次数
        this.setLabelText("calcount", task.getString("calcount"));
        // 设置状态
        this.setLabelText("taskstatus", CalPayrollTaskStateEnum.getDesc(task.getString("taskstatus")));
        // Colours the status label as a badge, with background, text and border colours chosen
        // from the task state code.
        setLabelStatusColor("taskstatus", task.getString("taskstatus"));
        // 设置任务类型
        String taskTypeName = SWCStringUtils.equals(task.getString("tasktype"), "0") ?
                new LocaleString(ResManager.loadKDString("常规", "CalTaskCardPlugin_4",
                    "swc-hsas-formplugin", new Object[0])).toString()
                : new LocaleString(ResManager.loadKDString("追加", "CalTaskCardPlugin_5",
                    "swc-hsas-formplugin", new Object[0])).toString();
        // A tasktype of "0" shows the normal-task caption, and any other value, null included,
        // shows the supplementary-task caption.
        this.setLabelText("tasktype", taskTypeName);
        // 设置计算人数
        this.setLabelText("calpersoncount", calpersonCount);
        // 设置业务场景
        this.setLabelText("payrollscene", task.getString("payrollscenev.name"));
        // 设置计算用时
        String timeText = getTimeText(task);
        // The time label shows either the approved caption or the days and hours elapsed since the
        // task was created.
        this.setLabelText("time", timeText);
        // 设置状态进度条
        FlexPanelAp statusAp = initStatusAp(statusList, statusCountMap, calpersonCount);
        // Pushes the rebuilt panel to the client so it replaces the statusap control; this is how
        // a refresh redraws rows whose counts have changed.
        this.getView().updateControlMetadata(KEY_STATUSAP, statusAp.createControl());
    }

    /**
     * Builds a column panel with one row for each followed status, in the order of statusList;
     * each row holds a caption, a progress bar, a percentage and a person count.
     */
    private FlexPanelAp initStatusAp(List<String> statusList, Map<String, Integer> statusCountMap,
        String calpersoncount) {
        FlexPanelAp statusAp = new FlexPanelAp();
        statusAp.setKey(KEY_STATUSAP);
        statusAp.setBackColor("#FFFFFF");
        statusAp.setGrow(0);
        statusAp.setShrink(0);
        statusAp.setWidth(new LocaleString("100%"));
        statusAp.setHeight(new LocaleString("110px"));
        statusAp.setWrap(false);
        statusAp.setOverflow("auto");
        statusAp.setDirection("column");
        statusAp.setJustifyContent("flex-start");
        statusAp.setAlignItems("stretch");
        // With no followed statuses the panel is returned empty, which clears any rows drawn
        // before.
        if (statusList != null && statusList.size() > 0) {
            for (String key : statusList) {
                FlexPanelAp parentAp = new FlexPanelAp();
                // Child keys are built from the status key, so each row's controls stay unique and
                // can be addressed again.
                parentAp.setKey("flex" + key);
                parentAp.setBackColor("#FFFFFF");
                parentAp.setGrow(0);
                parentAp.setShrink(0);
                parentAp.setWidth(new LocaleString("100%"));
                parentAp.setHeight(new LocaleString("16.66%"));
                parentAp.setWrap(false);
                parentAp.setOverflow("hidden");
                parentAp.setDirection("row");
                parentAp.setJustifyContent("flex-start");
                parentAp.setAlignItems("center");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setBottom("10px");
                style.setMargin(margin);
                parentAp.setStyle(style);
                // Skips any status key that has no caption in statusLangMap, so no row is drawn
                // for it.
                if (!addStatusNameAp(key, parentAp)) {
                    continue;
                }
                // A status that has no persons has no map entry, so it shows as 0.
                Integer count = statusCountMap.get(key);
                if (count == null) {
                    count = 0;
                }
                // calpersoncount holds the value produced by String.valueOf on a count, so
                // parseInt gets a plain number.
                int personCount = Integer.parseInt(calpersoncount);
                Integer percent = 0;
                // The division is skipped when the total is zero, leaving 0%. Otherwise the ratio
                // is rounded half-up to two decimals before scaling; for 3 of 7 persons, 0.4286
                // becomes 0.43, giving 43.
                if (personCount > 0) {
                    percent = new BigDecimal(count).divide(new BigDecimal(personCount), 2, BigDecimal.ROUND_HALF_UP)
                        .multiply(new BigDecimal(100)).intValue();
                }
                // The order of the calls below is the left-to-right order of the row, which
                // follows the caption added in addStatusNameAp.
                addProgressAp(key, parentAp, percent);
                addPercentAp(key, parentAp, percent);
                addPersonCountAp(key, parentAp, count);
                statusAp.getItems().add(parentAp);
            }
        }
        return statusAp;
    }

    /**
     * 权限过滤
     */
    private List<QFilter> getPermFilter() {
        // 获取数据规则权限过滤条件
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        return permissionFilter;
    }

    /**
     * 设置计算状态文本
     */
    private static synchronized void setStatusMap() {
        // Maps each CalStateEnum code to its description under the key "calstatus-" + code, the
        // same format that followstatus entries use. The method is synchronized and assigns a
        // complete new map, so other readers never see a map that is only half filled.
        List<CalStateEnum> itemList = Arrays.asList(CalStateEnum.values());
        Map<String, String> map = new HashMap<>(itemList.size());
        for (CalStateEnum key : itemList) {
            map.put("calstatus-" + key.getCode(), key.getDesc());
        }
        statusLangMap = map;
    }

    /**
     * Returns the approved caption for an approved task; otherwise it works out how long the task
     * has existed since createtime.
     */
    private String getTimeText(DynamicObject task) {
        String timeText;
        if (SWCStringUtils.equals(task.getString("taskstatus"), CalPayrollTaskStateEnum.APPROVALED.getCode())) {
            timeText = ResManager.loadKDString("已审批通过", "CalTaskCardPlugin_0", "swc-hsas-formplugin",
                new Object[0]);
        } else {
            Date createtime = task.getDate("createtime");
            long currentTimeMillis = System.currentTimeMillis();
            long createTimeMillis = createtime.getTime();
            // Elapsed milliseconds split into whole days and leftover whole hours, with minutes
            // dropped; 30 hours is 108,000,000 ms, which gives day 1 and hour 6.
            long time = currentTimeMillis - createTimeMillis;
            long day = time / (1000 * 60 * 60 * 24);
            long hour = time % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
            StringBuilder sb = new StringBuilder();
            sb.append(day).append(ResManager.loadKDString("天", "CalTaskCardPlugin_1", "swc-hsas-formplugin", new Object[0]))
                .append(hour).append(ResManager.loadKDString("小时", "CalTaskCardPlugin_2", "swc-hsas-formplugin", new Object[0]));
            timeText = sb.toString();
        }
        return timeText;
    }

    /**
     * The key must name a Label control on the form, or the cast fails.
     */
    private void setLabelText(String key, String value) {
        Label label = (Label)this.getControl(key);
        label.setText(value);
    }

    /**
     * Chooses a colour set for each known task state; several states share the same colours, and
     * an unknown state leaves the label's colours as they are.
     */
    private void setLabelStatusColor(String label, String status) {
        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(status)) {
            setLabelColor(label, "#F2F9FF", "#276FF5", "#85B8FF");
        } else if (CalPayrollTaskStateEnum.UNCAL.getCode().equals(status)) {
            setLabelColor(label, "#FFFBF2", "#FF991C", "#FFCB78");
        } else if (CalPayrollTaskStateEnum.CALPROCESSING.getCode().equals(status)) {
            setLabelColor(label, "#F2F9FF", "#276FF5", "#85B8FF");
        } else if (CalPayrollTaskStateEnum.AUDIT.getCode().equals(status)) {
            setLabelColor(label, "#F2FFF5", "#1BA854", "#6DD18E");
        } else if (CalPayrollTaskStateEnum.APPROVALEDING.getCode().equals(status)) {
            setLabelColor(label, "#F2F9FF", "#276FF5", "#85B8FF");
        } else if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(status)) {
            setLabelColor(label, "#F2FFF5", "#1BA854", "#6DD18E");
        } else if (CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode().equals(status)) {
            setLabelColor(label, "#FFF2F4", "#FB2323", "#FF8088");
        } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(status)) {
            setLabelColor(label, "#FAFAFA", "#999999", "#D9D9D9");
        }
    }

    /**
     * Sends a partial metadata update in which bc, fc and b set the control's background, text and
     * border colours.
     */
    private void setLabelColor(String label, String backColor, String foreColor, String borderColor) {
        Map<String, Object> ctrl = new HashMap<>(3);
        ctrl.put("bc", backColor); // 背景色
        ctrl.put("fc", foreColor); // 前景色
        ctrl.put("b", borderColor);// 边颜色
        this.getView().updateControlMetadata(label, ctrl);
    }

    /**
     * Adds the right-aligned percentage text, 14% of the row width; the percentage comes from
     * initStatusAp already rounded to a whole number.
     */
    private void addPercentAp(String key, FlexPanelAp parentAp, Integer percent) {
        FlexPanelAp percentAp = new FlexPanelAp();
        percentAp.setKey("percentap_" + key);
        percentAp.setWrap(false);
        percentAp.setGrow(0);
        percentAp.setShrink(1);
        percentAp.setWidth(new LocaleString("14%"));
        percentAp.setDirection("row");
        percentAp.setJustifyContent("flex-end");
        percentAp.setAlignItems("center");
        LabelAp labelAp = new LabelAp();
        // The label's key is the raw status key, the same key the person-count label uses;
        // onGetControl resolves that key to a clickable Label.
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(percent + "%"));
        labelAp.setForeColor("#333333");
        labelAp.setFontSize(12);
        labelAp.setClickable(false);
        percentAp.getItems().add(labelAp);
        percentAp.setClickable(false);
        parentAp.getItems().add(percentAp);
    }

    /**
     * Adds the person count, then a unit caption 25px wide, right-aligned in 17% of the row.
     */
    private void addPersonCountAp(String key, FlexPanelAp parentAp, Integer personCount) {
        FlexPanelAp personCountAp = new FlexPanelAp();
        personCountAp.setKey("personCountAp" + key);
        personCountAp.setWrap(false);
        personCountAp.setGrow(0);
        personCountAp.setShrink(1);
        personCountAp.setWidth(new LocaleString("17%"));
        personCountAp.setHeight(new LocaleString("100%"));
        personCountAp.setDirection("row");
        personCountAp.setJustifyContent("flex-end");
        personCountAp.setAlignItems("center");
        LabelAp labelAp = new LabelAp();
        // Because this key equals the status key, a click on the number reaches click() with the
        // status key, which opens the person list filtered to that status.
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(personCount + ""));
        labelAp.setClickable(true);
        labelAp.setForeColor("#308AF0");
        labelAp.setFontSize(12);
        // A count of zero is shown in grey and cannot be clicked, so an empty list cannot be
        // opened from here.
        if (0 == personCount) {
            labelAp.setClickable(false);
            labelAp.setForeColor("#666666");
        }
        LabelAp personAp = new LabelAp();
        personAp.setKey("labelap_person" + key);
        personAp.setName(new LocaleString(ResManager.loadKDString("人", "CalTaskCardPlugin_3",
            "swc-hsas-formplugin", new Object[0])));
        personAp.setForeColor("#666666");
        personAp.setFontSize(12);
        personAp.setWidth(new LocaleString("25px"));
        personCountAp.getItems().add(labelAp);
        personCountAp.getItems().add(personAp);
        parentAp.getItems().add(personCountAp);
    }

    /**
     * Draws the bar as a grey track taking half the row width, with a filled inner panel inside
     * it.
     */
    private void addProgressAp(String key, FlexPanelAp parentAp, Integer percent) {
        FlexPanelAp progressAllAp = new FlexPanelAp();
        progressAllAp.setKey("processgressAllap" + key);
        progressAllAp.setWrap(false);
        progressAllAp.setGrow(0);
        progressAllAp.setShrink(1);
        progressAllAp.setWidth(new LocaleString("50%"));
        progressAllAp.setHeight(new LocaleString("12px"));
        progressAllAp.setBackColor("#cccccc");
        progressAllAp.setRadius("8px");

        FlexPanelAp progressAp = new FlexPanelAp();
        progressAp.setKey("processgressAp" + key);
        progressAp.setWrap(false);
        progressAp.setGrow(0);
        progressAp.setShrink(1);
        // The inner panel's width is the percentage of the track, so 43 fills 43% of the grey bar.
        progressAp.setWidth(new LocaleString(percent + "%"));
        progressAp.setHeight(new LocaleString("12px"));
        progressAp.setForeColor("#5582F3");
        progressAp.setBackColor("#5582F3");
        // The status key "calstatus-1" gets an orange bar; every other status uses the default
        // blue.
        if ("calstatus-1".equals(key)) {
            progressAp.setForeColor("#FF991C");
            progressAp.setBackColor("#FF991C");
        }
        progressAp.setDirection("row");
        progressAp.setRadius("8px");
        progressAllAp.getItems().add(progressAp);
        parentAp.getItems().add(progressAllAp);
    }

    /**
     * Adds the caption cell and returns false, adding nothing to parentAp, when the key has no
     * caption; initStatusAp then skips the rest of the row.
     */
    private boolean addStatusNameAp(String key, FlexPanelAp parentAp) {
        FlexPanelAp stateAp = new FlexPanelAp();
        stateAp.setKey("status_" + key);
        stateAp.setWrap(false);
        stateAp.setGrow(0);
        stateAp.setShrink(1);
        stateAp.setWidth(new LocaleString("25%"));
        stateAp.setDirection("row");
        stateAp.setJustifyContent("flex-start");
        stateAp.setAlignItems("center");
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap_caption" + key);
        // statusLangMap must already be filled by setStatusMap, which afterBindData runs before
        // refreshPage.
        String statusValue = statusLangMap.get(key);
        if (statusValue == null) {
            return false;
        }
        labelAp.setWidth(new LocaleString("100%"));
        labelAp.setName(new LocaleString(statusValue + " :"));
        labelAp.setForeColor("#666666");
        labelAp.setShrink(1);
        labelAp.setFontSize(12);
        stateAp.getItems().add(labelAp);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("0");
        style.setMargin(margin);
        labelAp.setStyle(style);
        parentAp.getItems().add(stateAp);
        return true;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    /**
     * Handles clicks on the fixed controls with a switch, then checks whether the key is one of
     * the followed statuses.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        SWCDataServiceHelper taskHelper;
        DynamicObject task;
        switch (key) {
            case KEY_CALTASKNAME:
                showBaseDataPage("hsas_calpayrolltask", taskId);
                break;
            // Both the scene label and the rule picture open the task's payroll scene, which needs
            // its id looked up first.
            case KEY_PAYROLLSCENE:
            case KEY_CALRULEPIC:
                taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // Reads only the scene id; if the task has been deleted since the card was drawn,
                // a notification is shown and nothing opens.
                task = taskHelper.queryOne("payrollscenev.id", taskId);
                if (task == null) {
                    // 当前任务不存在，或已被删除。
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("当前任务不存在，或已被删除。", "CalTaskCardPlugin_6",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                showBaseDataPage("hsas_payrollscene",
                    task.getLong("payrollscenev.id"));
                break;
            // Opens the calculation person list for the whole task, with no status filter.
            case KEY_CALPERSONCOUNT:
                // 打开计算任务列表
                FormShowParameter showParameter =
                    CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), taskId);
                this.getView().showForm(showParameter);
                break;
            case KEY_REFRESH:
                // Rebuilds the labels and the status panel in place using fresh queries.
                this.refreshPage();
                break;
            default:
                break;
        }
        // 状态条区域点击
        String followStatus = (String)this.getView().getFormShowParameter().getCustomParam("followstatus");
        // The status check runs after the switch for every key; with no followed statuses there
        // are no status labels, so it ends here.
        if (StringUtils.isEmpty(followStatus)) {
            return;
        }
        List<String> statusList = JSON.parseArray(followStatus, String.class);
        // A key that is in the followed list came from a progress-row label, so the list opens
        // with statusFilter set to that "field-value" key.
        if (statusList.contains(key)) {
            // 打开计算任务列表
            FormShowParameter form =
                CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), taskId);
            // The helper's result is checked for null here before the status filter is set.
            if (form != null) {
                form.setCustomParam("statusFilter", key);
                this.getView().showForm(form);
            }
        }
    }

    /**
     * Returns a Label bound to this view for each runtime status key; without it, the
     * metadata-only labels would not be found as controls and their clicks would not reach
     * click().
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String followStatus = (String)this.getView().getFormShowParameter().getCustomParam("followstatus");
        if (StringUtils.isEmpty(followStatus)) {
            return;
        }
        List<String> statusList = JSON.parseArray(followStatus, String.class);
        // Only keys in the followed list are handled; any other control lookup falls through to
        // the default behaviour.
        if (statusList.contains(args.getKey())) {
            Label label = new Label();
            label.setKey(args.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    /**
     * Opens the record in view mode in a new main tab; click uses it for both the task and its
     * payroll scene.
     */
    protected void showBaseDataPage(String formId, long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }
}
