/*
 * Turns the choices on a schedule-plan form into a Quartz cron expression, which it stores in the
 * plan field, and writes a readable description plus the next ten fire times into txtdesc. The
 * choices are a repeat mode, a cycle count, a start time and checkboxes for hours, weekdays, month
 * days and months. propertyChanged is the hub: a change of repeat mode or of the day-or-week
 * selector re-shows panels, and most other edits rebuild the text through genDesc. genDesc starts
 * from a one-shot expression at the start time and lets the repeatBy helpers overwrite fields of
 * one shared CronStruct in turn. In the custom mode the user types the plan, and the form only
 * validates and describes it through genDefDesc. afterBindData takes the reverse path for a saved
 * or re-entered plan, refilling selectors and hour checkboxes from the stored expression while a
 * loadData page-cache flag holds back the comno sync; the execute toolbar item dispatches the
 * selected schedule job at once.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Holds no per-instance fields; the only state shared between calls is the form model, the view
 * and the loadData entry in the page cache, so every helper reads its inputs fresh from the model.
 */
public class CalTaskNewTplSchPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(CalTaskNewTplSchPlugin.class);

    /**
     * Shared cronutils parser built on the Quartz cron definition; it is used only as a syntax
     * check before Quartz itself computes fire times, and it is static because it holds no
     * per-form state.
     */
    private static CronParser parser = new CronParser(
        CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    /**
     * Keys of the twelve month checkboxes, January first; propertyChanged uses them to tell
     * whether a month box changed and whether any month is still ticked.
     */
    private final static String[] CKMONTH =
        {"ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug", "cksep",
            "ckoct", "cknov", "ckdec"};

    /**
     * Keys of the 31 day-of-month checkboxes, index 0 being day 1; adjustByCron clears them all
     * when the stored plan uses the last-day marker.
     */
    private final static String[] CKDATE = {"ckone", "cktwo", "ckthree", "ckfour", "ckfive",
        "cksix", "ckseven", "ckeight", "cknine", "ckten", "ckeleven", "cktwelve",
        "ckthirteen", "ckfourteen", "ckfifteen", "cksixteen", "ckseventeen", "ckeighteen",
        "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo", "cktwentythree",
        "cktwentyfour", "cktwentyfive", "cktwentysix", "cktwentyseven", "cktwentyeight",
        "cktwentynine", "ckthirty", "ckthirtyone",};

    /**
     * Pattern for each fire time in the preview list; computeFireTimes applies it in the system
     * time zone, not the JVM default.
     */
    private final static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private final static String btnexecute = "btnexecute";

    /**
     * Repeat mode in which the user writes the cron expression into plan directly; genDesc then
     * skips building a CronStruct and only validates the typed text.
     */
    private final static String DEFINE = "def";
    /**
     * 重复模式：不重复
     */
    private final static String NOREPEAT = "n";

    /**
     * 重复模式：每y周期执行一次
     */
    private final static String YEAR = "y";

    /**
     * 重复模式：每m周期执行一次
     */
    private final static String MONTH = "m";

    /**
     * 重复模式：每w周期执行一次
     */
    private final static String WEEK = "w";

    /**
     * 重复模式：每d周期执行一次
     */
    private final static String DAY = "d";

    /**
     * 重复模式：每h周期执行一次
     */
    private final static String HOUR = "h";

    /**
     * 重复模式：每mi周期执行一次
     */
    private final static String MINUTE = "mi";

    /**
     * 初始化操作，注册toolbar按钮和tab的TabSelectListener事件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for clicks on the toolbar so that itemClick can handle the execute
        // button.
        Toolbar tb = this.getView().getControl("toolbarap");
        tb.addItemClickListener(this);
        Tab tab = this.getControl("tabap");
        // Selecting the by-week tab sets combdorw to w and any other tab sets it to d;
        // repeatByMonthDay reads that value to choose between day checkboxes and an Nth-weekday
        // rule.
        tab.addTabSelectListener(tabselectevent -> {
            String key = tabselectevent.getTabKey();
            if ("tabweekpage".equals(key)) {
                getModel().setValue("combdorw", "w");

            } else {
                getModel().setValue("combdorw", "d");
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 关闭时不检查数据变化
     * 
     * @param e 窗口关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check lets the window close without a prompt even after genDesc
        // has rewritten plan and txtdesc, which it does on most edits.
        e.setCheckDataChange(false);
    }

    /**
     * 数据绑定后调整视图内容：先隐藏【执行】按钮；非新建或重新进入时，按重复模式和计划时间调整界面、生成描述并显示【执行】按钮。
     * 从业务页面打开时隐藏【作业】并显示【确定】按钮。
     * 
     * @param e 对象绑定事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // newReIn is compared with the string true; it marks a form opened in add-new status that
        // must still be rebuilt from the plan it carries.
        Object newReIn = formShowParameter.getCustomParam("newReIn");
        // Execute starts hidden and is shown again only at the end of a full rebuild, so a fresh
        // new plan with no saved job link never offers it.
        this.getView().setVisible(Boolean.FALSE, new String[] {"btnexecute"});
        // A plain new form has nothing to restore; for it the panels keep their designed layout
        // until the user picks a repeat mode.
        if (status.equals(OperationStatus.ADDNEW) && !"true".equals(newReIn)) {
            return;
        }

        // Shows the panels for the stored repeat mode before any field is written, so later
        // visibility changes such as the by-month selectors act on an already laid out form.
        this.adjustByRepeatMode();

        // When opened from a business page the job picker is hidden and the confirm button shown;
        // afterDoOperation then hands the saved entity back to that page.
        String fromBiz = (String)formShowParameter.getCustomParam("frombiz");
        if (fromBiz != null && fromBiz.equals("true")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"job"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnconfirm"});
        }
        // The stored plan is read before the field writes below. Those writes can reach
        // propertyChanged and regenerate plan, so for a re-entered form the saved copy is put back
        // afterwards.
        String cronTemp = (String)getModel().getValue("plan");
        Object comno = getModel().getValue("comno");
        Object comweek = getModel().getValue("comweek");

        // 设置初始化标识，数据加载中不刷新
        getPageCache().put("loadData", "true");

        // The tab listener is not fired by this code path, so the week tab is activated explicitly
        // when the saved selector is w.
        Tab tab = this.getControl("tabap");
        Object combdorw = getModel().getValue("combdorw");
        if (combdorw != null && "w".equals(combdorw.toString())) {
            tab.activeTab("tabweekpage");
        }
        Object repeatmode = this.getModel().getValue("repeatmode");
        String repeatmodeStr = repeatmode.toString();
        // Month mode edits its Nth-weekday rule through the byweek pair of controls and year mode
        // through the bymonth pair; the stored comno and comweek are copied into whichever pair
        // the mode uses.
        if (MONTH.equals(repeatmodeStr)) {
            this.getModel().setValue("comnobyweek", comno);
            this.getModel().setValue("comweekbyweek", comweek);
        } else if (YEAR.equals(repeatmodeStr)) {
            // The bymonth selectors are shown here unconditionally for year mode; later, in
            // propertyChanged, their visibility follows whether any month box is ticked.
            this.getView().setVisible(Boolean.TRUE, new String[] {"comnobymonth", "comweekbymonth"});
            this.getModel().setValue("comnobymonth", comno);
            this.getModel().setValue("comweekbymonth", comweek);
        } else if (DEFINE.equals(repeatmodeStr)) {
            String cron = (String)getModel().getValue("plan");
            getModel().setValue("plan", cron);
            getPageCache().remove("loadData");
            // repeatmodeStr is def here, so genDefDesc returns only the heading when plan is blank
            // and otherwise appends the next ten fire times without calling checkCron.
            getModel().setValue("txtdesc", this.genDefDesc(repeatmodeStr));
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnexecute"});
            return;
        }

        // Restores the plan captured before the selector writes, so adjustByCron below reads the
        // saved expression rather than one regenerated during loading.
        if ("true".equals(newReIn)) {
            getModel().setValue("plan", cronTemp);
        }
        // The flag is cleared before the description is built, so from here on edits to the
        // comnoby and comweekby fields sync into comno and comweek again.
        getPageCache().remove("loadData");
        // 根据计划时间调整小时和日期的勾选
        this.adjustByCron();
        // genDesc also writes plan, so after loading the stored expression is replaced by one
        // rebuilt from the restored field values.
        getModel().setValue("txtdesc", this.genDesc());
        this.getView().setVisible(Boolean.TRUE, new String[] {"btnexecute"});

    }

    /**
     * 保存成功后调整视图内容：
     * 如果从业务页面打开，将单据数据返回父页面并关闭窗口；
     * 如果单据已有主键，显示【执行】按钮
     * @param afterDoOperationEventArgs 操作完成事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful save is handled; for other operations, or a failed save, the view is
        // left as it is.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()
            && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject dynObject = getView().getModel().getDataEntity();
            String fromBiz = (String)getView().getFormShowParameter().getCustomParam("frombiz");
            // For a form opened from a business page the saved entity goes back to the caller and
            // the window closes; the execute check below still runs on the closing view.
            if ("true".equals(fromBiz)) {
                // 返回数据到父页面
                getView().returnDataToParent(dynObject);
                getView().close();
            }
            // A primary key means the plan now exists in storage, so running its job is offered
            // from here on.
            if (dynObject.getPkValue() != null) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"btnexecute"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Order within this handler: sync the Nth-weekday pair, then handle plan, or else adjust
        // panels and rebuild the description; txtdesc itself is skipped so that writing the
        // description does not trigger another rebuild.
        IDataModel dataModel = this.getView().getModel();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // 按月或按年选择的第几个、星期几同步到comno和comweek
        if (name.startsWith("comnoby") || name.startsWith("comweekby")) {
            // The two replace calls map either member of a pair to both of its keys. For
            // comweekbymonth, comno reads comnobymonth, and comweek reads the unchanged name
            // comweekbymonth; a change to comnobyweek reads comnobyweek and comweekbyweek in the
            // same way.
            if (getPageCache().get("loadData") == null) {
                getModel().setValue("comno", getModel().getValue(name.replace("comweek", "comno")));
                getModel().setValue("comweek", getModel().getValue(name.replace("comno", "comweek")));

                Object commo = getModel().getValue("comno");
                Object comweek = getModel().getValue("comweek");
                // Only the by-month pair, used in year mode, drives ckbyweek; it becomes true when
                // both the number and the weekday are non-blank, and repeatByMonthly then adds the
                // Nth-weekday rule.
                if (name.endsWith("bymonth")) {
                    if (commo != null && comweek != null
                        && StringUtils.isNotBlank(commo.toString())
                        && StringUtils.isNotBlank(comweek.toString())) {
                        getModel().setValue("ckbyweek", true);
                    } else {
                        getModel().setValue("ckbyweek", false);
                    }
                }

            }
        }

        // A direct edit of plan only redescribes it and never rebuilds it, so a typed expression
        // is not overwritten here.
        if (name.equals("plan")) {

            String repeatMode = (String)this.getView().getModel().getValue("repeatmode");
            // Only in custom mode is the text passed as plan; genDefDesc then runs checkCron on
            // it, whose notification is the only visible effect of a bad expression.
            if ("def".equalsIgnoreCase(repeatMode)) {

                dataModel.setValue("txtdesc", genDefDesc(name));
            } else {
                // Outside custom mode the plan was produced by genDesc, so it is listed without
                // the minute-interval check.
                dataModel.setValue("txtdesc", genDefDesc("def"));
            }
        } else if (!property.getName().equals("txtdesc")) {

            // repeatMode stays empty except when the repeat mode itself changed, so the def branch
            // below is taken only at the moment the user switches to custom mode.
            String repeatMode = "";
            if (name.equals("repeatmode")) {
                // Panels are laid out before the mode value is read back, because
                // adjustByRepeatMode can itself reset cyclenum for week and year modes.
                this.adjustByRepeatMode();
                repeatMode = (String)this.getModel().getValue(name);
            } else if (name.equals("combdorw")) {
                this.adjustByDayOrWeek();
            }

            // 勾选月份时，按是否有月份勾选显示第几个、星期几控件
            boolean isMonth = false;
            // Decides whether the changed field is one of the twelve month checkboxes; only those
            // edits update the visibility of the by-month selectors.
            for (String propMonth : CKMONTH) {
                if (name.equals(propMonth)) {
                    isMonth = true;
                    break;
                }
            }

            if (isMonth) {
                boolean changeMonth = false;
                // Scans every month box and stops at the first ticked one; with none ticked both
                // Nth-weekday selectors are hidden.
                for (String month : CKMONTH) {
                    boolean flag = Boolean.parseBoolean(getModel().getValue(month).toString());
                    if (flag) {
                        changeMonth = flag;
                        break;
                    }
                }
                this.getView().setVisible(changeMonth, new String[] {"comnobymonth"});
                this.getView().setVisible(changeMonth, new String[] {"comweekbymonth"});
            }

            // 保存描述内容到txtdesc字段
            if (repeatMode.equals("def")) {
                // On switching to custom mode the current plan, often one just built by genDesc,
                // is described as a typed expression, and the user can then edit it.
                dataModel.setValue("txtdesc", genDefDesc(repeatMode));

            } else {
                // All other edits rebuild both plan and description from the current field values.
                dataModel.setValue("txtdesc", this.genDesc());
            }

        }

    }

    /**
     * 工具条按钮监听事件，响应【执行】按钮：检查调度作业是否选择、是否启用，设置作业类型后立即分派执行
     * 
     * @param evt toolbar button click event
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the execute item is handled; any other toolbar key falls through with no effect.
        if (StringUtils.equals(btnexecute, evt.getItemKey())) {
            // The job comes from the form's job reference field; without one, nothing is
            // dispatched and an error is shown.
            DynamicObject dynamicJob = (DynamicObject)getModel().getValue("job");
            if (dynamicJob == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择调度作业。",
                    "CalTaskNewTplSchPlugin_5", "swc-hsas-formplugin"));
                return;
            }
            // Loads the job definition from the scheduler store by the referenced primary key, so
            // the enable flag and app id checked below are the scheduler's own values, not form
            // data.
            JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao()
                .get(String.valueOf(dynamicJob.getPkValue()));
            if (!jobInfo.isEnable()) {
                this.getView().showMessage(ResManager.loadKDString("调度作业未启用。",
                    "CalTaskNewTplSchPlugin_6", "swc-hsas-formplugin"));
                return;
            }

            String appId = jobInfo.getAppId();
            // Jobs of the bos app, or of any app the runtime reports as a BOS app, are sent as
            // real-time jobs; all other apps run as business jobs.
            if (StringUtils.equalsIgnoreCase("bos", appId) || BOSRuntime.isBOSApp(appId)) {
                jobInfo.setJobType(JobType.REALTIME);
            } else {
                jobInfo.setJobType(JobType.BIZ);
            }
            // The dispatch does not wait for the job; the message only says it was started and
            // points the user to the task creation log.
            JobClient.dispatch(jobInfo);
            this.getView()
                .showMessage(ResManager.loadKDString("调度作业已执行，请稍后查看核算任务创建日志。",
                    "CalTaskNewTplSchPlugin_7", "swc-hsas-formplugin"));
        }
    }

    /**
     * Returns the start time as a Calendar in the JVM default zone. When starttime is empty the
     * current time is used and also written back, so each caller sees the same value and the form
     * shows it.
     */
    private Calendar getStartTime() {
        Date startTime = (Date)this.getView().getModel().getValue("starttime");
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            // Writing the field here means a description build can change starttime as a side
            // effect when the field was left blank.
            this.getView().getModel().setValue("starttime", crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * Builds the custom-mode description: a heading with the start time, then up to ten fire times
     * of the plan from that start. operateType only decides whether a blank plan stops early and
     * whether checkCron runs.
     */
    private String genDefDesc(String operateType) {
        String cronTmp = (String)getModel().getValue("plan");
        Calendar crStartTime = this.getStartTime();
        String startTime = HRInteDateTimeUtil.formatDate("hsas_caltasknewtplschplan", "starttime",
            crStartTime.getTime());
        String msg = MessageFormat.format(ResManager.loadKDString("事件将于{0}起，{1}预计最近十次执行时间：{2}",
            "CalTaskNewTplSchPlugin_97", "swc-hsas-formplugin"), startTime, "\r\n\r\n", "\r\n");
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append(msg);
        // A blank plan in the def call yields only the heading, so a custom form opened before any
        // expression is typed shows no error.
        if (StringUtils.isBlank(cronTmp) && DEFINE.equals(operateType)) {
            return descBuilder.toString();
        } else {
            // Validation runs only when the plan field itself was edited; its boolean result is
            // not used, and the fire times below are computed either way.
            if ("plan".equals(operateType)) {
                checkCron(cronTmp);
            }
            // computeFireTimes reports its own parse error and returns an empty string, so the
            // heading is still returned for an expression Quartz rejects.
            String recents = this.computeFireTimes(cronTmp, crStartTime.getTime(), 10);
            descBuilder.append(recents);
            return descBuilder.toString();
        }
    }

    /**
     * 验证cron时间表达式是否正确,正确返回true, 主要是两次的时间间隔最小值
     * 
     * @param cron cron表达式
     * @return 表达式可解析且间隔不小于一分钟时返回true
     */
    private boolean checkCron(String cron) {
        // Valid means the expression parses under both cronutils and Quartz and its first two fire
        // times are at least one minute apart; every failure shows a notification and returns
        // false.
        try {
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // Asks for two fire times only, enough to measure the gap between runs; an expression
            // with fewer than two future fire times makes the get below throw, which the catch
            // reports as a wrong setting.
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            // Example: an expression firing every 30 seconds gives a gap of 30000 ms, below the
            // 60000 ms limit, and is rejected; one firing every five minutes gives 300000 ms and
            // passes.
            if (leadTime < 1000 * 60) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("“cron表达式”的周期设置有误，只支持分钟级别的周期。",
                        "CalTaskNewTplSchPlugin_18", "swc-hsas-formplugin"));
                return false;
            }

            return true;
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("“cron表达式”设置错误，请修改。", "CalTaskNewTplSchPlugin_19", "swc-hsas-formplugin"));
            return false;
        }

    }

    /**
     * Builds plan and the description from the form fields. A CronStruct first describes a
     * one-shot run at the start time, the repeat mode then replaces some of its fields and appends
     * text to its description buffer, and the result is validated, stored in plan and followed by
     * ten preview times.
     */
    private String genDesc() {
        Object cyclenumObj = this.getView().getModel().getValue("cyclenum");
        // A blank or zero cycle count yields an empty description and leaves plan unchanged, since
        // nothing below runs.
        if (StringUtils.isBlank(cyclenumObj) || Long.parseLong(cyclenumObj.toString()) == 0) {
            return "";
        }
        // Default expression, one run at the start time: a start at 09:30 on day 15 of month index
        // 2 gives seconds 0, minutes 30, hours 9, day 15, month 3 (Calendar months start at 0),
        // weekday ? and that year.
        CronStruct cron = new CronStruct();
        Calendar crStartTime = this.getStartTime();
        cron.setSeconds("0");
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DATE)));
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));

        String repeatMode = (String)this.getView().getModel().getValue("repeatmode");
        // The cycle count is read again here as an int; the year case below resets the model value
        // but keeps using this local copy.
        int cyclenum = (int)this.getView().getModel().getValue("cyclenum");

        String startTime = HRInteDateTimeUtil.formatDate("hsas_caltasknewtplschplan", "starttime",
            crStartTime.getTime());

        // Heading plus a line break; the mode cases append their sentence after it, except the
        // no-repeat case, which replaces it.
        String msg =
            MessageFormat.format(
                ResManager.loadKDString("事件将于{0}起，{1}", "CalTaskNewTplSchPlugin_98",
                    "swc-hsas-formplugin"),
                startTime, "\r\n");
        cron.getDescBuf().append(msg);
        switch (repeatMode) {
            case NOREPEAT:
                // Clears the heading so the description is only the no-repeat sentence; the
                // one-shot expression with its year is kept as the plan and no fire-time list is
                // added later.
                cron.getDescBuf().setLength(0);
                cron.getDescBuf().append(ResManager
                    .loadKDString("事件不重复", "CalTaskNewTplSchPlugin_20", "swc-hsas-formplugin"));
                break;
            case MINUTE:
                // Hours are resolved before minutes: ticked hour boxes give an hour list, and with
                // none ticked the minute mode falls back to every hour.
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("分钟重复。", "CalTaskNewTplSchPlugin_22",
                        "swc-hsas-formplugin"));
                // Example: cyclenum 15 with hours 8 and 9 ticked gives minutes 0/15 and hours 8,9,
                // so the job fires at :00, :15, :30 and :45 of those two hours every day.
                if (cyclenum > 1) {
                    // 每隔cyclenum分钟一次
                    cron.setMinutes("0/" + cyclenum);
                } else {
                    cron.setMinutes("*");
                }
                // Day, month and year are opened up and weekday set to ?, since Quartz needs one
                // of day-of-month and day-of-week to be ?.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case HOUR:
                // Hour mode never calls repeatByHour; the ticked hour boxes are ignored and the
                // minute stays that of the start time.
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("小时重复。", "CalTaskNewTplSchPlugin_23",
                        "swc-hsas-formplugin"));
                if (cyclenum > 1) {
                    // Caps the step at 23, the largest that fits the hour field, and writes the
                    // cap back to the model. Example: 30 becomes 23, giving hours 0/23, which
                    // fires at hour 0 and hour 23 each day.
                    if (cyclenum > 23) {
                        cyclenum = 23;
                        this.getModel().setValue("cyclenum", 23);
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("最多只能每23小重复。",
                                "CalTaskNewTplSchPlugin_24", "swc-hsas-formplugin"));
                    }
                    cron.setHours("0/" + cyclenum);
                } else {
                    cron.setHours("*");
                }
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case DAY:
                // A cycle above one steps through the month from the start day. Example: start day
                // 10 with cyclenum 3 gives day 10/3, so runs fall on 10, 13, 16 and so on up to
                // 31, then begin again at day 10 of the next month.
                if (cyclenum > 1) {
                    String month = String.valueOf(crStartTime.get(Calendar.DATE));
                    cron.setDayOfMonth(month + "/" + cyclenum);
                    cron.getDescBuf()
                        .append(ResManager.loadKDString("每月", "CalTaskNewTplSchPlugin_25",
                            "swc-hsas-formplugin"))
                        .append(month)
                        .append(ResManager.loadKDString("日", "CalTaskNewTplSchPlugin_26",
                            "swc-hsas-formplugin"))
                        .append(ResManager.loadKDString("开始", "CalTaskNewTplSchPlugin_27",
                            "swc-hsas-formplugin"));

                } else {
                    // Cycle count 1 means every day of the month.
                    cron.setDayOfMonth("*");
                }
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("天", "CalTaskNewTplSchPlugin_28",
                        "swc-hsas-formplugin"));
                // Hours come from the ticked boxes; with none ticked the start hour is kept.
                cron = repeatByHour(cron, repeatMode);
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                cron.getDescBuf().append(ResManager
                    .loadKDString("重复。", "CalTaskNewTplSchPlugin_29", "swc-hsas-formplugin"));
                break;
            // Week mode has cyclenum forced to 1 and disabled by adjustByRepeatMode, so the text
            // always reads every 1 week and no week step is put in the expression.
            case WEEK:
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("周", "CalTaskNewTplSchPlugin_30",
                        "swc-hsas-formplugin"));

                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                // repeatByWeek fills day-of-week from the weekday boxes or the start weekday and
                // sets day-of-month to ?, overriding the * set just above.
                cron = repeatByWeek(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager
                    .loadKDString("重复。", "CalTaskNewTplSchPlugin_29", "swc-hsas-formplugin"));
                break;
            case MONTH:
                // Example: start in May with cyclenum 2 gives month 5/2, so runs fall in May,
                // July, September and November, then in May again next year.
                if (cyclenum > 1) {
                    // 从开始月份起每隔cyclenum个月执行一次
                    String month = String.valueOf(crStartTime.get(Calendar.MONTH) + 1);
                    cron.setMonth(month + "/" + cyclenum);
                    cron.getDescBuf()
                        .append(ResManager.loadKDString("从", "CalTaskNewTplSchPlugin_31",
                            "swc-hsas-formplugin"))
                        .append(month)
                        .append(ResManager.loadKDString("月", "CalTaskNewTplSchPlugin_32",
                            "swc-hsas-formplugin"))
                        .append(ResManager.loadKDString("开始", "CalTaskNewTplSchPlugin_27",
                            "swc-hsas-formplugin"));
                } else {
                    cron.setMonth("*");
                }
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("月", "CalTaskNewTplSchPlugin_32",
                        "swc-hsas-formplugin"));

                cron.setYear(null);
                // Day of month comes from repeatByMonthDay, either ticked days or an Nth-weekday
                // rule, before hours are added.
                cron = repeatByMonthDay(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager
                    .loadKDString("重复。", "CalTaskNewTplSchPlugin_29", "swc-hsas-formplugin"));
                break;

            case YEAR:
                // Year mode supports a cycle of 1 only; a larger value is reset and a tip shown,
                // while the text built below still uses the value read earlier.
                if (cyclenum > 1) {
                    // 周期只支持每年，重置为1
                    this.getView().getModel().setValue("cyclenum", 1);
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("暂只支持周期为“每年”。",
                            "CalTaskNewTplSchPlugin_33", "swc-hsas-formplugin"));
                }
                cron.getDescBuf()
                    .append(ResManager.loadKDString("每", "CalTaskNewTplSchPlugin_21",
                        "swc-hsas-formplugin"))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("年", "CalTaskNewTplSchPlugin_34",
                        "swc-hsas-formplugin"));
                cron.setYear(null);
                // Months come from the month boxes, or from the start month when none is ticked;
                // day of month stays the start day unless an Nth-weekday rule replaces it.
                cron = repeatByMonthly(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager
                    .loadKDString("重复。", "CalTaskNewTplSchPlugin_29", "swc-hsas-formplugin"));
                break;
            case DEFINE:

                break;
            default:
                break;
        }
        String cronStr = "";
        // Custom mode stores the typed plan unchanged after checkCron; built expressions are
        // instead rendered from the CronStruct.
        if (DEFINE.equals(repeatMode)) {
            cronStr = (String)this.getModel().getValue("plan");
            this.checkCron(cronStr);
        } else {
            cronStr = cron.toString();

            try {
                // Only a syntax check; a failure shows an error, but the expression is still
                // written to plan below.
                parser.parse(cronStr);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("计划时间设置错误", "CalTaskNewTplSchPlugin_35", "swc-hsas-formplugin"));
            }
        }
        // plan always ends up holding the expression the description was built from, including the
        // one-shot expression of no-repeat mode.
        this.getModel().setValue("plan", cronStr);
        // No-repeat has a single run at the start time, so the ten-time preview is appended only
        // for repeating modes.
        if (!NOREPEAT.equals(repeatMode)) {
            cron.getDescBuf().append("\r\n");
            cron.getDescBuf().append(ResManager.loadKDString("预计最近十次执行时间：",
                "CalTaskNewTplSchPlugin_17", "swc-hsas-formplugin"));
            cron.getDescBuf().append("\r\n");
            cron.getDescBuf().append(this.computeFireTimes(cronStr, crStartTime.getTime(), 10));
        }

        return cron.getDescBuf().toString();
    }

    /**
     * Lists up to numTimes fire times of cronExp from startDate, one per line joined by a comma
     * and a line break. A ParseException shows an error and yields an empty string instead of
     * throwing.
     */
    private String computeFireTimes(String cronExp, Date startDate, Integer numTimes) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);

        // Fire times are formatted in the system time zone from KDDateUtils, so the preview
        // matches the platform clock rather than the server's default zone.
        dateFormat.setTimeZone(KDDateUtils.getSysTimeZone());
        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cronExp);
            // The trigger start is the plan's start time, so a start in the future lists runs from
            // then on, not from now.
            cronTriggerImpl.setStartTime(startDate);
            // Passing a null calendar means no calendar is excluded; the list may hold fewer than
            // numTimes entries when the expression runs out of future times.
            List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);
            List<String> dateStr = new ArrayList<>(10);
            for (Date date : dateList) {
                dateStr.add(dateFormat.format(date));
            }

            return dateStr.stream().collect(Collectors.joining(",\r\n"));
        } catch (ParseException e) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("“cron表达式”设置错误，请修改。", "CalTaskNewTplSchPlugin_19", "swc-hsas-formplugin"));
            return "";
        }
    }

    /**
     * Sets the hour field from the 24 hour checkboxes and appends their labels to the description.
     * With none ticked, minute mode gets every hour and the other modes keep the hour already in
     * the struct, normally the start hour.
     */
    private CronStruct repeatByHour(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();

        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();

        // Walks hours 0 to 23 in order, so the list is always ascending no matter the order in
        // which boxes were ticked.
        Stream.iterate(0, single -> single + 1).limit(24).forEachOrdered(value -> {
            // Two-digit keys: hour 7 reads ckhour_07 and hour 14 reads ckhour_14.
            String hour = (value < 10) ? "ckhour_0" + value : "ckhour_" + value;
            boolean checked = (boolean)dataModel.getValue(hour);
            if (checked) {
                cronExp.append(value).append(',');
                cronDesc.append(value)
                    .append(ResManager.loadKDString("时", "CalTaskNewTplSchPlugin_36",
                        "swc-hsas-formplugin"))
                    .append(',');
            }
        });

        String cronExpStr = cronExp.toString();
        String cronDescStr = cronDesc.toString();

        // Ticked boxes win over the existing value. Example: 8 and 14 ticked builds 8,14, with a
        // trailing comma that is removed here.
        if (cronExpStr.length() > 0) { // 如果填写了，以填写的为准
            if (cronExpStr.length() > 1) { // 去除最后的逗号
                cronExpStr = cronExpStr.substring(0, cronExpStr.length() - 1);
            }
        } else {
            // Minute mode repeats within hours, so with no hours ticked it runs through all of
            // them, not only the start hour.
            if (MINUTE.equals(repeatMode)) {
                cronExpStr = "*";
            } else {
                cronExpStr = cron.getHours();
            }

        }

        // 设置描述
        if (cronDescStr.length() > 1) {
            // Hour labels are added only when some box is ticked, joined with commas and with the
            // trailing comma dropped.
            cron.getDescBuf().append(cronDescStr.substring(0, cronDescStr.length() - 1));
        }

        // 设置时间
        cron.setHours(cronExpStr);
        return cron;
    }

    /**
     * Sets day-of-week from the seven weekday boxes, Sunday to Saturday giving 1 to 7, and appends
     * the weekday names. The first name is preceded by the joining word and later ones by commas.
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", "CalTaskNewTplSchPlugin_37",
            "swc-hsas-formplugin");
        String weekDays = "";
        // Quartz counts Sunday as 1, so the list is built in that order; Monday and Friday ticked
        // give 2,6.
        if ((boolean)dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期日", "CalTaskNewTplSchPlugin_38", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays = "1,";
        }

        if ((boolean)dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期一", "CalTaskNewTplSchPlugin_39", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays += "2,";
        }
        if ((boolean)dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期二", "CalTaskNewTplSchPlugin_40", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays += "3,";
        }
        if ((boolean)dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期三", "CalTaskNewTplSchPlugin_41", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays += "4,";
        }
        if ((boolean)dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期四", "CalTaskNewTplSchPlugin_42", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays += "5,";
        }
        if ((boolean)dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期五", "CalTaskNewTplSchPlugin_43", "swc-hsas-formplugin"));
            conStr = ",";
            weekDays += "6,";
        }
        if ((boolean)dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("星期六", "CalTaskNewTplSchPlugin_44", "swc-hsas-formplugin"));
            weekDays += "7,";
        }

        // With no weekday ticked, a ? or empty day-of-week falls back to the start date's weekday;
        // Calendar also counts Sunday as 1, so the number carries over unchanged.
        if (weekDays.length() == 0) {
            if (StringUtils.isEmpty(cron.getDayOfWeek()) || "?".equals(cron.getDayOfWeek())) {
                int week = this.getStartTime().get(Calendar.DAY_OF_WEEK);
                weekDays = String.valueOf(week);
            } else {
                weekDays = cron.getDayOfWeek();
            }

        } else { // 去除最后的逗号
            weekDays = weekDays.substring(0, weekDays.length() - 1);

        }
        // Any concrete weekday list forces day-of-month to ?, as Quartz requires when day-of-week
        // is set.
        if (!"?".equals(weekDays)) {
            cron.setDayOfMonth("?");
        }
        cron.setDayOfWeek(weekDays);

        return cron;
    }

    /**
     * Fills day-of-month for month mode. The w selector routes to the Nth-weekday rule; otherwise
     * the last-day box or the 31 day boxes decide, and the weekday field is cleared to ? when a
     * day is set.
     */
    private CronStruct repeatByMonthDay(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String byDayOrWeek = (String)dataModel.getValue("combdorw");
        if (WEEK.equals(byDayOrWeek)) {
            cron = repeatByNoWeek(cron);
        } else {
            String conStr = ResManager.loadKDString("的", "CalTaskNewTplSchPlugin_37",
                "swc-hsas-formplugin");
            String days = "";

            // Last day wins: when it is ticked the individual day boxes are not read at all and
            // the field becomes L.
            if ((boolean)dataModel.getValue("cklastday")) {
                cron.getDescBuf().append(conStr).append(ResManager
                    .loadKDString("最后一日", "CalTaskNewTplSchPlugin_45", "swc-hsas-formplugin"));
                days = "L,";
            } else {
                // Days are appended in ascending order with their labels; 1 and 15 ticked give
                // 1,15.
                if ((boolean)dataModel.getValue("ckone")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("1日", "CalTaskNewTplSchPlugin_46", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "1,";
                }

                if ((boolean)dataModel.getValue("cktwo")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("2日", "CalTaskNewTplSchPlugin_47", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "2,";
                }
                if ((boolean)dataModel.getValue("ckthree")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("3日", "CalTaskNewTplSchPlugin_48", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "3,";
                }
                if ((boolean)dataModel.getValue("ckfour")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("4日", "CalTaskNewTplSchPlugin_49", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "4,";
                }
                if ((boolean)dataModel.getValue("ckfive")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("5日", "CalTaskNewTplSchPlugin_50", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "5,";
                }

                if ((boolean)dataModel.getValue("cksix")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("6日", "CalTaskNewTplSchPlugin_51", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "6,";
                }
                if ((boolean)dataModel.getValue("ckseven")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("7日", "CalTaskNewTplSchPlugin_52", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "7,";
                }
                if ((boolean)dataModel.getValue("ckeight")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("8日", "CalTaskNewTplSchPlugin_53", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "8,";
                }
                if ((boolean)dataModel.getValue("cknine")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("9日", "CalTaskNewTplSchPlugin_54", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "9,";
                }
                if ((boolean)dataModel.getValue("ckten")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("10日", "CalTaskNewTplSchPlugin_55", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "10,";
                }
                if ((boolean)dataModel.getValue("ckeleven")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("11日", "CalTaskNewTplSchPlugin_56", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "11,";
                }
                if ((boolean)dataModel.getValue("cktwelve")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("12日", "CalTaskNewTplSchPlugin_57", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "12,";
                }
                if ((boolean)dataModel.getValue("ckthirteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("13日", "CalTaskNewTplSchPlugin_58", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "13,";
                }
                if ((boolean)dataModel.getValue("ckfourteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("14日", "CalTaskNewTplSchPlugin_59", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "14,";
                }
                if ((boolean)dataModel.getValue("ckfifteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("15日", "CalTaskNewTplSchPlugin_60", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "15,";
                }
                if ((boolean)dataModel.getValue("cksixteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("16日", "CalTaskNewTplSchPlugin_61", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "16,";
                }
                if ((boolean)dataModel.getValue("ckseventeen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("17日", "CalTaskNewTplSchPlugin_62", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "17,";
                }
                if ((boolean)dataModel.getValue("ckeighteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("18日", "CalTaskNewTplSchPlugin_63", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "18,";
                }
                if ((boolean)dataModel.getValue("cknineteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("19日", "CalTaskNewTplSchPlugin_64", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "19,";
                }
                if ((boolean)dataModel.getValue("cktwenty")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("20日", "CalTaskNewTplSchPlugin_65", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "20,";
                }
                if ((boolean)dataModel.getValue("cktwentyone")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("21日", "CalTaskNewTplSchPlugin_66", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "21,";
                }
                if ((boolean)dataModel.getValue("cktwentytwo")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("22日", "CalTaskNewTplSchPlugin_67", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "22,";
                }
                if ((boolean)dataModel.getValue("cktwentythree")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("23日", "CalTaskNewTplSchPlugin_68", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "23,";
                }
                if ((boolean)dataModel.getValue("cktwentyfour")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("24日", "CalTaskNewTplSchPlugin_69", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "24,";
                }
                if ((boolean)dataModel.getValue("cktwentyfive")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("25日", "CalTaskNewTplSchPlugin_70", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "25,";
                }
                if ((boolean)dataModel.getValue("cktwentysix")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("26日", "CalTaskNewTplSchPlugin_71", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "26,";
                }
                if ((boolean)dataModel.getValue("cktwentyseven")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("27日", "CalTaskNewTplSchPlugin_72", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "27,";
                }
                if ((boolean)dataModel.getValue("cktwentyeight")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("28日", "CalTaskNewTplSchPlugin_73", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "28,";
                }
                if ((boolean)dataModel.getValue("cktwentynine")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("29日", "CalTaskNewTplSchPlugin_74", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "29,";
                }
                if ((boolean)dataModel.getValue("ckthirty")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("30日", "CalTaskNewTplSchPlugin_75", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "30,";
                }
                if ((boolean)dataModel.getValue("ckthirtyone")) {
                    cron.getDescBuf().append(conStr).append(ResManager
                        .loadKDString("31日", "CalTaskNewTplSchPlugin_76", "swc-hsas-formplugin"));
                    conStr = ",";
                    days += "31,";
                }

            }
            // With no day chosen, the day already in the struct is kept, which in genDesc is the
            // start day; an empty field falls back to the start date's day.
            if (days.length() == 0) {
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    int day = this.getStartTime().get(Calendar.DATE);
                    days = String.valueOf(day);
                } else {
                    days = cron.getDayOfMonth();
                }

            } else { // 去除最后的逗号
                days = days.substring(0, days.length() - 1);

            }
            cron.setDayOfMonth(days);
            // A concrete day means day-of-week must be ?, the Quartz rule that only one of the two
            // fields may be given.
            if (!"?".equals(days)) { // 指定了日期时星期必须为?
                cron.setDayOfWeek("?");
            }

        }

        return cron;
    }

    /**
     * Applies an Nth-weekday rule from comno (1 to 5, or L for last) and comweek (1 to 7 for
     * Sunday to Saturday, 8 for calendar day, 9 for workday). Each part appends its word to the
     * description, and the cron fields change only when both values are present.
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String no = (String)dataModel.getValue("comno");
        String noWeek = (String)dataModel.getValue("comweek");
        // A null number is treated as empty, which matches no case, so no ordinal word is
        // appended.
        String workday = no == null ? "" : no;
        switch (workday) {
            case "1":
                cron.getDescBuf().append(ResManager.loadKDString("第一个",
                    "CalTaskNewTplSchPlugin_77", "swc-hsas-formplugin"));
                break;
            case "2":
                cron.getDescBuf().append(ResManager.loadKDString("第二个",
                    "CalTaskNewTplSchPlugin_78", "swc-hsas-formplugin"));
                break;
            case "3":
                cron.getDescBuf().append(ResManager.loadKDString("第三个",
                    "CalTaskNewTplSchPlugin_79", "swc-hsas-formplugin"));
                break;
            case "4":
                cron.getDescBuf().append(ResManager.loadKDString("第四个",
                    "CalTaskNewTplSchPlugin_80", "swc-hsas-formplugin"));
                break;
            case "5":
                cron.getDescBuf().append(ResManager.loadKDString("第五个",
                    "CalTaskNewTplSchPlugin_81", "swc-hsas-formplugin"));
                break;
            case "L":
                cron.getDescBuf().append(ResManager.loadKDString("最后一个",
                    "CalTaskNewTplSchPlugin_82", "swc-hsas-formplugin"));
                break;
            default:
                break;
        }
        workday = noWeek == null ? "" : noWeek;
        switch (workday) {
            case "1":
                cron.getDescBuf().append(ResManager.loadKDString("星期日",
                    "CalTaskNewTplSchPlugin_38", "swc-hsas-formplugin"));
                break;
            case "2":
                cron.getDescBuf().append(ResManager.loadKDString("星期一",
                    "CalTaskNewTplSchPlugin_39", "swc-hsas-formplugin"));
                break;
            case "3":
                cron.getDescBuf().append(ResManager.loadKDString("星期二",
                    "CalTaskNewTplSchPlugin_40", "swc-hsas-formplugin"));
                break;
            case "4":
                cron.getDescBuf().append(ResManager.loadKDString("星期三",
                    "CalTaskNewTplSchPlugin_41", "swc-hsas-formplugin"));
                break;
            case "5":
                cron.getDescBuf().append(ResManager.loadKDString("星期四",
                    "CalTaskNewTplSchPlugin_42", "swc-hsas-formplugin"));
                break;
            case "6":
                cron.getDescBuf().append(ResManager.loadKDString("星期五",
                    "CalTaskNewTplSchPlugin_43", "swc-hsas-formplugin"));
                break;
            case "7":
                cron.getDescBuf().append(ResManager.loadKDString("星期六",
                    "CalTaskNewTplSchPlugin_44", "swc-hsas-formplugin"));
                break;
            case "8":
                cron.getDescBuf().append(ResManager.loadKDString("自然日",
                    "CalTaskNewTplSchPlugin_83", "swc-hsas-formplugin"));
                break;
            case "9":
                cron.getDescBuf().append(ResManager.loadKDString("工作日",
                    "CalTaskNewTplSchPlugin_84", "swc-hsas-formplugin"));
                break;
            default:
                break;
        }

        // With either part missing the description words may already be added, but the expression
        // keeps its current day fields.
        if (no == null || noWeek == null) {
            return cron;
        }
        // String comparison on single characters: comweek 1 to 7 is a weekday. For comno, L sorts
        // after 5 and so fails the range check, reaching the L branch.
        if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
            if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                // Example: comweek 2 and comno 3 give 2#3, the third Monday of the month.
                cron.setDayOfWeek(noWeek + "#" + no);
            } else if (no.compareTo("L") == 0) {
                // Example: comweek 6 and comno L give 6L, the last Friday of the month.
                cron.setDayOfWeek(noWeek + "L"); // 月的最后一个星期几
            }
            cron.setDayOfMonth("?");
        } else if (noWeek.equals("8")) {
            if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                cron.setDayOfMonth(no);
            } else if (no.compareTo("L") == 0) {
                // For a calendar day, "L" stays "L", the last day of the month in Quartz terms,
                // matching the description.
                cron.setDayOfMonth("L"); // 月的最后一日
            }
            cron.setDayOfWeek("?");
        } else if (noWeek.equals("9")) {
            if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                int day = Integer.parseInt(no);
                day++;
                workday = String.valueOf(day);
                cron.setDayOfWeek(workday + "#" + no);
            } else if (no.compareTo("L") == 0) {
                cron.setDayOfWeek("6L"); // 月的最后一个星期五
            }
            cron.setDayOfMonth("?");
        }
        return cron;
    }

    /**
     * Sets the month field from the twelve month boxes and appends their names. It then applies
     * the Nth-weekday rule when ckbyweek is on, which may replace the start day with a weekday
     * rule.
     */
    private CronStruct repeatByMonthly(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", "CalTaskNewTplSchPlugin_37",
            "swc-hsas-formplugin");
        String months = "";
        // Months are added January first, so January and July ticked give 1,7 whatever order they
        // were ticked in.
        if ((boolean)dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("一月", "CalTaskNewTplSchPlugin_85", "swc-hsas-formplugin"));
            conStr = ",";
            months += "1,";
        }
        if ((boolean)dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("二月", "CalTaskNewTplSchPlugin_86", "swc-hsas-formplugin"));
            conStr = ",";
            months += "2,";
        }
        if ((boolean)dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("三月", "CalTaskNewTplSchPlugin_87", "swc-hsas-formplugin"));
            conStr = ",";
            months += "3,";
        }
        if ((boolean)dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("四月", "CalTaskNewTplSchPlugin_88", "swc-hsas-formplugin"));
            conStr = ",";
            months += "4,";
        }
        if ((boolean)dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("五月", "CalTaskNewTplSchPlugin_89", "swc-hsas-formplugin"));
            conStr = ",";
            months += "5,";
        }
        if ((boolean)dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("六月", "CalTaskNewTplSchPlugin_90", "swc-hsas-formplugin"));
            conStr = ",";
            months += "6,";
        }
        if ((boolean)dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("七月", "CalTaskNewTplSchPlugin_91", "swc-hsas-formplugin"));
            conStr = ",";
            months += "7,";
        }
        if ((boolean)dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("八月", "CalTaskNewTplSchPlugin_92", "swc-hsas-formplugin"));
            conStr = ",";
            months += "8,";
        }
        if ((boolean)dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("九月", "CalTaskNewTplSchPlugin_93", "swc-hsas-formplugin"));
            conStr = ",";
            months += "9,";
        }
        if ((boolean)dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("十月", "CalTaskNewTplSchPlugin_94", "swc-hsas-formplugin"));
            conStr = ",";
            months += "10,";
        }
        if ((boolean)dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("十一月", "CalTaskNewTplSchPlugin_95", "swc-hsas-formplugin"));
            conStr = ",";
            months += "11,";
        }
        if ((boolean)dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager
                .loadKDString("十二月", "CalTaskNewTplSchPlugin_96", "swc-hsas-formplugin"));
            conStr = ",";
            months += "12,";
        }
        // With no month ticked, the month already in the struct is kept, which in genDesc is the
        // start month; an empty field falls back to the start month plus one, since Calendar
        // months start at 0.
        if (months.length() == 0) {
            if (StringUtils.isEmpty(cron.getMonth())) {
                int month = this.getStartTime().get(Calendar.MONTH);
                months = String.valueOf(month + 1);
            } else {
                months = cron.getMonth();
            }

        } else { // 去除最后的逗号
            months = months.substring(0, months.length() - 1);

        }
        cron.setMonth(months);

        // ckbyweek is kept in step by propertyChanged from the by-month selectors; when it is off,
        // the day of month stays the start day.
        if ((boolean)dataModel.getValue("ckbyweek")) {
            cron = repeatByNoWeek(cron);
        }
        return cron;
    }

    /**
     * Shows the day-checkbox panel or the Nth-weekday panel, never both, following combdorw; any
     * value other than w shows the days.
     */
    private void adjustByDayOrWeek() {
        IFormView formView = this.getView();
        String byDayOrWeek = (String)this.getModel().getValue("combdorw");
        if (WEEK.equals(byDayOrWeek)) {
            formView.setVisible(Boolean.FALSE, new String[] {"flexpdays"});
            formView.setVisible(Boolean.TRUE, new String[] {"flexpbyweek"});
        } else {
            formView.setVisible(Boolean.TRUE, new String[] {"flexpdays"});
            formView.setVisible(Boolean.FALSE, new String[] {"flexpbyweek"});
        }
    }

    /**
     * Year mode shows the Nth-weekday panel only when ckbyweek is set.
     */
    private void adjustByWeek() {
        boolean byWeek = (boolean)this.getModel().getValue("ckbyweek");
        this.getView().setVisible(byWeek, new String[] {"flexpbyweek"});
    }

    /**
     * Resets the layout for the current repeat mode: it refreshes cyclenum and plan, hides every
     * optional panel, re-enables cyclenum, then shows only the panels that mode uses and may force
     * or lock the cycle count.
     */
    private void adjustByRepeatMode() {
        String repeatMode = (String)this.getModel().getValue("repeatmode");
        IFormView formView = this.getView();
        formView.updateView("cyclenum");
        formView.updateView("plan");
        // Hiding everything first means switching modes never leaves the previous mode's panels
        // showing.
        formView.setVisible(Boolean.FALSE, new String[] {"flexpweek", "flexpworday", "flexpmonths",
            "flexpdays", "flexpbyweek", "flexphour", "plan", "cyclenum"});

        FieldEdit txtCycleNum = (FieldEdit)formView.getControl("cyclenum");
        // cyclenum is re-enabled before the switch, so each mode only has to lock it where needed.
        txtCycleNum.setEnable("", true, -1);
        switch (repeatMode) {
            case DAY:
                formView.setVisible(Boolean.TRUE, new String[] {"flexphour", "cyclenum"});
                break;

            // The hour panel is hidden because genDesc's hour mode steps the hour field itself and
            // never reads the hour checkboxes.
            case HOUR:
                formView.setVisible(Boolean.FALSE, new String[] {"flexphour"});
                formView.setVisible(Boolean.TRUE, new String[] {"cyclenum"});
                break;
            case MONTH:
                formView.setVisible(Boolean.TRUE,
                    new String[] {"flexpworday", "flexpdays", "flexphour", "cyclenum"});
                this.adjustByDayOrWeek();
                break;

            case NOREPEAT: // 不重复
                txtCycleNum.setEnable("", false, -1);
                break;
            // Week mode always uses a cycle of 1, so the value is set and the field locked.
            case WEEK:
                formView.setVisible(Boolean.TRUE, new String[] {"flexpweek", "flexphour", "cyclenum"});
                this.getModel().setValue("cyclenum", 1);
                txtCycleNum.setEnable("", false, -1);
                break;
            // Year mode sets the cycle to 1 but leaves the field editable; a larger value typed
            // later is reset in genDesc with a tip.
            case YEAR:
                this.getModel().setValue("cyclenum", 1);
                txtCycleNum.setEnable("", true, -1);
                formView.setVisible(Boolean.TRUE,
                    new String[] {"flexpmonths", "flexphour", "cyclenum"});
                this.adjustByWeek();
                break;
            case MINUTE:
                formView.setVisible(Boolean.TRUE, new String[] {"flexphour", "cyclenum"});
                break;
            // Custom mode shows the raw plan field for typing and locks cyclenum, since the typed
            // expression alone defines the schedule.
            case DEFINE:
                formView.setVisible(Boolean.TRUE, new String[] {"plan"});
                txtCycleNum.setEnable("", false, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Reverse mapping for a loaded plan: it ticks hour boxes from the expression's hour field and
     * sets the last-day box when the day field is L. A new form that is not being re-entered is
     * skipped, as in afterBindData.
     */
    private void adjustByCron() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String repeatMode = (String)this.getModel().getValue("repeatmode");
        String cron = (String)this.getView().getModel().getValue("plan");
        if (status.equals(OperationStatus.ADDNEW)
            && !"true".equals(formShowParameter.getCustomParam("newReIn"))) {
            return;
        }
        if (StringUtils.isNotEmpty(cron)) {
            // Splits on single spaces; fields are seconds, minutes, hours, day, month, weekday and
            // an optional year, so fewer than six parts is left alone.
            String[] crons = cron.split(" ");
            if (crons.length >= 6) {

                // 【秒0 分钟1 小时2 日3 月4 星期5】[年6]
                String hourCron = crons[2];
                String dayCron = crons[3];
                // Hour mode is skipped because its hour field holds a step such as 0/6, not a list
                // of hours.
                if (StringUtils.isNotEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode)) {
                    // Clears all 24 hour boxes first, so hours absent from the expression end up
                    // unticked.
                    Stream.iterate(0, single -> single + 1).limit(24).forEachOrdered(value -> {
                        String hour = (value < 10) ? "ckhour_0" + value : "ckhour_" + value;
                        this.getModel().setValue(hour, "0");
                    });
                    // An asterisk, as built by minute mode with no hours ticked, leaves all boxes
                    // clear.
                    if (!"*".equals(hourCron)) {
                        String[] hours = hourCron.split(",");
                        Arrays.stream(hours).forEach(value -> {
                            // Example: hours 8,14 tick ckhour_08 and ckhour_14, since values under
                            // ten get a leading zero in the key.
                            String hour =
                                (Integer.parseInt(value) < 10) ? "ckhour_0" + value : "ckhour_" + value;
                            this.getModel().setValue(hour, "1");

                        });
                    }
                }

                // Only the L day value is mapped back: the last-day box is ticked and all 31 day
                // boxes cleared, matching repeatByMonthDay, where last day overrides the
                // individual days.
                if (StringUtils.isNotEmpty(dayCron) && "L".equalsIgnoreCase(dayCron)) {
                    this.getModel().setValue("cklastday", "1");
                    Arrays.stream(CKDATE).forEach(date -> {
                        this.getModel().setValue(date, "0");
                    });
                }
            }
        }

    }

}
