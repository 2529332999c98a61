/*
 * Backs a pop-up form where one pay-node time rule is edited and then handed back to the page that
 * opened it. The opener passes a title, a rule key (period, workcalendar or paydate) and
 * optionally a JSON config. afterCreateNewData fills the model from these, and afterBindData then
 * calls initPageAttribute to show, require and enable the fields of the chosen rule.
 * propertyChanged keeps the holiday flag, the day-of-month tip and the read-only rule description
 * in step with edits. Saving validates the fields, builds a PayNodeTimeConfig and returns it to
 * the parent, and an is_close flag in the page cache lets a saved or confirmed close skip the
 * unsaved-changes prompt that beforeClosed otherwise raises.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.swc.hsas.common.enums.PayNodeRuleEnum;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 发薪节点计算期间时间配置
 */
public class PayNodeTimeConfigPlugin extends AbstractFormPlugin {
    
    /**
     * Custom parameter key for the caption text. The same value fills both title labels and, cut
     * to its first four characters, the caption of the specific-time field.
     */
    public final static String TITLE = "title";
    /**
     * 是否启用自动生成 checkbox
     */
    private static final String ENABLE_AUTO_CREATE = "autocreatebox";
    /**
     * 发薪节点规则
     */
    public final static String PAY_NODE_RULE = "paynoderule";
    /**
     * 发薪节点规则 - 据计算日期
     */
    private static final String CAL_PERIOD = "period";
    
    /**
     * 发薪节点规则 - 据工作日历
     */
    private static final String WORK_CALENDAR = "workcalendar";
    
    /**
     * 发薪节点规则 - 支付日期
     */
    private static final String CAL_PERIOD_PAY = "paydate";
    /**
     * 计算期间字段
     */
    private static final String CAL_PERIOD_FIELD = "calperiodfield";
    /**
     * 计算期间方向
     */
    private static final String CAL_PERIOD_WAY = "calperiodway";
    /**
     * 计算期间天数
     */
    private static final String CAL_PERIOD_DAYS = "calperioddays";
    /**
     * 自然日/工作日
     */
    private static final String CAL_PERIOD_DATE_TYPE = "datetype";
    /**
     * 是否启用节假日推迟的面板
     */
    private static final String HOLIDAY_AP = "holidayap";
    /**
     * 是否启用节假日推迟
     */
    private static final String HOLIDAY = "holiday";
    /**
     * 节假日推迟方式
     */
    private static final String HOLIDAY_WAY = "holidayway";
    /**
     * 每月工作日期
     */
    private static final String WORK_CAL_DAY = "workcalday";
    /**
     * 工作日期规则
     */
    private static final String WORK_RULE = "workrule";
    /**
     * 具体时间
     */
    private static final String SPECIFIC_TIME = "specifictime";
    /**
     * 时区
     */
    private static final String INTE_TIME_ZONE = "intetimezone";
    
    /**
     * 具体时间默认值，86399：23:59:59
     */
    private static final int DEFAULT_SPECIFIC_TIME = 86399;
    
    /**
     * 父页面传入的配置数据
     */
    public static final String DATA = "data";
    
    /**
     * Operation key of the save button. beforeDoOperation validates and returns data on it, and
     * afterDoOperation marks the page as closable.
     */
    private static final String OPERATION_SAVE = "donothing_save";
    /**
     * 自动生成复选框对应的提示文字控件
     */
    public static final String TIPS_AP = "tipsap";
    
    /**
     * 规则描述
     */
    public static final String RULE_DESC = "ruledesc";
    /**
     * 末日的日数
     */
    private static final Set<Integer> LAST_DAY = new HashSet<>(3);
    
    /**
     * Holiday-way value meaning no shift on non-working days. Any other holiday-way value is read
     * as holiday handling being on, both when syncing the holiday checkbox and when building the
     * returned config.
     */
    private static final String NOT_ENABLE = "none";
    
    private static final String FLEX_PANELAP_WAY = "flexpanelapway";
    private static final String CONFIGTITLE = "configtitle";
    private static final String FLEXPANELAP_TIP = "flexpanelaptip";
    private static final String LABELAP_TIP = "labelaptip";
    private static final String DONOTHING_HIDE = "donothing_hide";
    /**
     * Page-cache key of a one-shot flag. When it is set, the next beforeClosed lets the form close
     * without asking about unsaved changes and then removes the flag.
     */
    private static final String IS_CLOSE = "is_close";

    static {
        // Days 29, 30 and 31 are the ones some months lack. Choosing one of them as the monthly
        // working day shows the last-day-of-month tip.
        LAST_DAY.add(29);
        LAST_DAY.add(30);
        LAST_DAY.add(31);
    }
    
    /**
     * Fills a new model from the opener's parameters. Without a data parameter the form starts at
     * the default time and the current user's time zone, with the rule-description tips hidden.
     * With a data parameter, the JSON is parsed and copied field by field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam(TITLE);
        Label label = this.getView().getControl("title");
        Label labelConfig = this.getView().getControl("configtitle");
        label.setText(title);
        labelConfig.setText(title);
        // The title parameter is used without a null check and cut to four characters, so the form
        // has to be opened with a title at least four characters long.
        TimeEdit timeEdit = this.getView().getControl("specifictime");
        // 具体时间的标题
        timeEdit.setCaption(new LocaleString(title.substring(0, 4)));

        String payNodeRule = (String) formShowParameter.getCustomParam(PAY_NODE_RULE);
        model.setValue(PAY_NODE_RULE, payNodeRule);
        // 以支付日期为锚点时默认向前偏移
        if (SWCStringUtils.equals(payNodeRule, CAL_PERIOD_PAY)) {
            // This is only a starting value. When a data parameter is present, initDynamicObject
            // overwrites the direction with the stored one, which itself defaults to before.
            model.setValue(CAL_PERIOD_WAY, "before");
        }
        if (formShowParameter.getCustomParam(DATA) == null || SWCStringUtils.isEmpty((String) formShowParameter.getCustomParam(DATA))) {
            model.setValue(SPECIFIC_TIME, DEFAULT_SPECIFIC_TIME);
            model.setValue(INTE_TIME_ZONE, InteServiceHelper.getUserTimezone(RequestContext.get().getCurrUserId()));
            this.getView().setVisible(false, TIPS_AP);
        } else {
            // The JSON is parsed with fastjson into PayNodeTimeConfig. initDynamicObject then
            // copies it into the model and also sets panel visibility and the rule description.
            PayNodeTimeConfig payNodeTimeConfig = JSONObject.parseObject((String) formShowParameter.getCustomParam(DATA), PayNodeTimeConfig.class);
            initDynamicObject(model, payNodeTimeConfig);

        }
    }
    
    /**
     * Decides whether the rule fields are editable and lays out the page for the rule. In view
     * mode, or when auto-create is unchecked, initPageAttribute receives false and the rule fields
     * are disabled. Only when auto-create is on outside view mode is the rule description rebuilt
     * and the fields enabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IFormView view = this.getView();
        //是否是查看
        OperationStatus parentStatus = view.getFormShowParameter().getStatus();
        Boolean initPageStatus = Boolean.TRUE;
        if (OperationStatus.VIEW.equals(parentStatus)) {
            initPageStatus = Boolean.FALSE;
            this.getView().setEnable(false, ENABLE_AUTO_CREATE, SPECIFIC_TIME, INTE_TIME_ZONE);
        } else {
            // Outside view mode the auto-create checkbox stays editable, so the user can still
            // switch it on. setEnable then re-enables the other fields.
            if (!dataEntity.getBoolean(ENABLE_AUTO_CREATE)) {
                this.getView().setEnable(false, SPECIFIC_TIME, INTE_TIME_ZONE);
                initPageStatus = Boolean.FALSE;
            } else {
                this.getModel().setValue(RULE_DESC, this.buildRuleDesc());
            }
        }

        initPageAttribute(initPageStatus);
    }
    
    /**
     * Reacts to a single field edit, reading only the first entry of the change set. After the
     * field-specific handling, showRuleDesc rebuilds the description when the field affects it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            case ENABLE_AUTO_CREATE:
                // The new value is cast to Boolean. setEnable relays it to the time fields, the
                // page layout and the description tips.
                setEnable((Boolean) changeData.getNewValue());
                break;
            case WORK_CAL_DAY:
                // 日历推迟提示
                if (newValue != null) {
                    String workCalDay = (String) newValue;
                    // The combo value is a day-number string. For example, 30 is in LAST_DAY, so
                    // the tip panel appears with the message filled with 30. For values below 29
                    // this branch leaves the panel as it was.
                    if (LAST_DAY.contains(Integer.valueOf(workCalDay))) {
                        this.getView().setVisible(true, FLEXPANELAP_TIP);
                        Label labelTip = this.getControl(LABELAP_TIP);
                        labelTip.setText(String.format(Locale.ROOT, ResManager.loadKDString("如果该月并无%s号，将取该月最后一天。", "PayNodeTimeConfigPlugin_0", "swc-hsbs-formplugin", new Object[0]), workCalDay));
                    }
                }
                break;
            case CAL_PERIOD_DATE_TYPE:
                // 自然日才需要节假日推迟
                if (SWCStringUtils.equals("natural", (String) newValue)) {
                    this.getView().setEnable(true, HOLIDAY_WAY);
                } else {
                    // Working days need no holiday shift, so a non-natural type resets the way to
                    // none before disabling the field.
                    this.getModel().setValue(HOLIDAY_WAY, NOT_ENABLE);
                    this.getView().setEnable(false, HOLIDAY_WAY);
                }
                break;
            // The checkbox mirrors the way combo: none gives false and any other value gives true,
            // so the two agree after every edit of the way.
            case HOLIDAY_WAY:
                // 设置是否节假日推迟
                this.getModel().setValue(HOLIDAY, !NOT_ENABLE.equals(this.getModel().getDataEntity().getString(HOLIDAY_WAY)));
                break;
            default:
                break;
        }
        // Runs for every property, including those handled in the switch above.
        showRuleDesc(name);
    }
    
    /**
     * On save, the checks run in order and the first failure cancels the operation with a tip.
     * Only when both checks pass is the config built and sent to the parent. The hide operation
     * just hides the last-day tip panel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (OPERATION_SAVE.equals(operateKey)) {
            // Checked first because buildReturnData reads the time zone object's primary key
            // without a null check.
            if (dataEntity.getDynamicObject(INTE_TIME_ZONE) == null) {
                // 时区必填
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“时区”", "PayNodeTimeConfigPlugin_6", "swc-hsbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean holidayEnable = dataEntity.getBoolean(HOLIDAY);
            // The holiday-way check applies only when auto-create is on, the holiday checkbox is
            // ticked and no way is chosen. It also requires either natural days or the
            // work-calendar rule, the two cases in which the holiday panel is shown.
            String dateType = dataEntity.getString(CAL_PERIOD_DATE_TYPE);
            // 启用节假日推迟时须选择处理方式
            if (dataEntity.getBoolean(ENABLE_AUTO_CREATE)
                    && holidayEnable
                    && SWCStringUtils.isEmpty(dataEntity.getString(HOLIDAY_WAY))
                    && (SWCStringUtils.equals(dateType, "natural") || SWCStringUtils.equals(dataEntity.getString(PAY_NODE_RULE), "workcalendar"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择遇非工作日如何处理。", "PayNodeTimeConfigPlugin_1", "swc-hsbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //回传父页面前处理数据构造回传对象
            PayNodeTimeConfig returnData = this.buildReturnData(dataEntity);
            // Sent during beforeDoOperation, before the operation itself runs. returnDataToParent
            // does nothing when the form has no parent view.
            this.returnDataToParent(returnData);
        } else if (DONOTHING_HIDE.equals(operateKey)) {
            // Hides the last-day-of-month tip that the working-day field shows for days 29 to 31.
            this.getView().setVisible(false, FLEXPANELAP_TIP);
        }
    }
    
    /**
     * After a save that was not cancelled, sets the close flag so that a later close skips the
     * unsaved-changes prompt.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        if (OPERATION_SAVE.equals(operateKey)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(IS_CLOSE, true);
        }

    }
    
    /**
     * Guards against losing edits. With the close flag set, the flag is consumed and the close
     * goes ahead. Otherwise, if the model reports changes, the confirm dialog is shown with the
     * change description and this close is cancelled. An unchanged model closes without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //是否直接关闭
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get(IS_CLOSE, Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove(IS_CLOSE);
        }else {
            IDataModel dataModel = this.getModel();
            IFormView view = this.getView();
            String desc = "";
            if (dataModel.getDataChanged()) {
                desc = dataModel.getChangeDesc();
                showChangeForm(view, this, desc);
                e.setCancel(true);
            }
        }
    }
    
    /**
     * Handles the answer to the unsaved-changes dialog identified by continue_close. Choosing exit
     * sets the close flag and clears the dirty state before invoking close, so the re-entered
     * beforeClosed lets it through. Any other answer leaves the form open for editing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "continue_close":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put(IS_CLOSE, true);
                    this.getModel().setDataChanged(false);
                    getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Composes the read-only rule sentence from the current model, using the rule key the form was
     * opened with rather than the model's rule field. A missing day count prints as 0, and an
     * unknown rule key yields an empty string. The holiday clause is appended only when the
     * holiday checkbox is ticked, and for the period and pay-date rules only with natural days.
     */
    private String buildRuleDesc() {
        String ruleDesc = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String payNodeRule = (String) formShowParameter.getCustomParam(PAY_NODE_RULE);
        // 规则描述：以发放日期为时间锚点，发放日期向前偏移20个工作日
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (payNodeRule) {
            case CAL_PERIOD:
                String calPeriodField = dataEntity.getString(CAL_PERIOD_FIELD);
                String calPeriodWay = dataEntity.getString(CAL_PERIOD_WAY);
                // The day count is read through the model as a BigDecimal. For example, way
                // before, 20 days and the work type fill slots 1 to 3 with the enum description of
                // before, then 20, then the description of work. Slot 0 holds the description of
                // the chosen date field.
                BigDecimal calPeriodDays = (BigDecimal) this.getModel().getValue(CAL_PERIOD_DAYS);
                String calPeriodDateType = dataEntity.getString(CAL_PERIOD_DATE_TYPE);
                ruleDesc = MessageFormat.format(ResManager.loadKDString("规则描述：以{0}为时间锚点，{1}偏移{2}{3}", "PayNodeTimeConfigPlugin_8", "swc-hsbs-formplugin", new Object[0]),
                        PayNodeRuleEnum.getDesc(calPeriodField),
                        PayNodeRuleEnum.getDesc(calPeriodWay),
                        calPeriodDays == null ? 0 : calPeriodDays,
                        PayNodeRuleEnum.getDesc(calPeriodDateType));
                if (SWCStringUtils.equals(calPeriodDateType, "natural") && dataEntity.getBoolean(HOLIDAY)) {
                    // 生成假日的规则
                    ruleDesc = this.buildHolidayRule(ruleDesc, dataEntity);
                }
                break;
            case WORK_CALENDAR:
                String workRule = dataEntity.getString(WORK_RULE);
                // Example: rule key plus day 31 produces the sentence with the rule's enum
                // description and 31.
                int workCalDay = dataEntity.getInt(WORK_CAL_DAY);
                ruleDesc = MessageFormat.format(ResManager.loadKDString("规则描述：对照工作日历，在{0}找每月{1}日", "PayNodeTimeConfigPlugin_10", "swc-hsbs-formplugin", new Object[0]),
                        PayNodeRuleEnum.getDesc(workRule),
                        workCalDay);
                // Unlike the other two rules, the work-calendar holiday clause is not limited to
                // natural days.
                if (dataEntity.getBoolean(HOLIDAY)) {
                    ruleDesc = this.buildHolidayRule(ruleDesc, dataEntity);
                }
                break;
            case CAL_PERIOD_PAY:
                String calPeriodPayDateWay = dataEntity.getString(CAL_PERIOD_WAY);
                String calPeriodPayDateDateType = dataEntity.getString(CAL_PERIOD_DATE_TYPE);
                BigDecimal calPeriodPayDays = (BigDecimal) this.getModel().getValue(CAL_PERIOD_DAYS);
                ruleDesc = MessageFormat.format(ResManager.loadKDString("规则描述：以当前期间的支付日期为锚点，{0}偏移{1}{2}", "PayNodeTimeConfigPlugin_9", "swc-hsbs-formplugin", new Object[0]),
                        PayNodeRuleEnum.getDesc(calPeriodPayDateWay),
                        calPeriodPayDays == null ? 0 : calPeriodPayDays,
                        PayNodeRuleEnum.getDesc(calPeriodPayDateDateType));
                if (SWCStringUtils.equals(calPeriodPayDateDateType, "natural") && dataEntity.getBoolean(HOLIDAY)) {
                    // 生成假日的规则
                    ruleDesc = this.buildHolidayRule(ruleDesc, dataEntity);
                }
                break;
            default:
                break;
        }
        return ruleDesc;
    }
    
    /**
     * 增加假日的规则描述
     */
    private String buildHolidayRule(String ruleDesc, DynamicObject dataEntity) {
        // Appends a localized comma and the non-working-day clause only when a way is set. With an
        // empty way the description comes back unchanged.
        String holidayWay = dataEntity.getString(HOLIDAY_WAY);
        if (SWCStringUtils.isNotEmpty(holidayWay)) {
            ruleDesc = ruleDesc + MultiLangHelper.getMultiLangCommaDelimiter() + MessageFormat.format(ResManager.loadKDString("如遇非工作日，{0}取最近的工作日", "PayNodeTimeConfigPlugin_11", "swc-hsbs-formplugin", new Object[0]),
                    PayNodeRuleEnum.getDesc(holidayWay));
        }
        return ruleDesc;
    }
    
    /**
     * Declared static so other forms can raise the same prompt. The listener routes the answer to
     * the given plugin's confirmCallBack under the id continue_close. The button map relabels
     * Cancel as return to editing and Yes as exit directly.
     */
    public static void showChangeForm(IFormView view, IFormPlugin plugin, String desc) {
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PayNodeTimeConfigPlugin_3", "swc-hsbs-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PayNodeTimeConfigPlugin_4", "swc-hsbs-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String str1 = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "PayNodeTimeConfigPlugin_5", "swc-hsbs-formplugin", new Object[0]);
        String str2 = ResManager.loadKDString("若不保存，将丢失这些更改。", "PayNodeTimeConfigPlugin_7", "swc-hsbs-formplugin", new Object[0]);
        String message = str1 + "\\r\\n" + str2;
        view.showConfirm(message, desc, options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
    }
    
    /**
     * Attaches a hover text tip to the rule combo saying the rule supports only monthly period
     * types. It is called from the work-calendar layout.
     */
    private void addTips() {
        ComboEdit comboEdit = this.getView().getControl(PAY_NODE_RULE);
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("该规则仅支持频度为月的期间类型", "PayNodeTimeConfigPlugin_12", "swc-hsbs-formplugin", new Object[0])));
        tips.setType("text");
        tips.setTriggerType("hover");
        comboEdit.addTips(tips);
    }
    
    /**
     * 设置字段的可用状态
     */
    private void setEnable(Boolean autoCreateStatus) {
        // Enables holiday, time and zone together with the checkbox and re-lays out the rule
        // fields with the same status. It then either rebuilds and shows the rule description or
        // hides it.
        IFormView view = this.getView();
        view.setEnable(autoCreateStatus, HOLIDAY, SPECIFIC_TIME, INTE_TIME_ZONE);
        this.initPageAttribute(autoCreateStatus);
        if (autoCreateStatus) {
            // 设置规则描述
            this.getModel().setValue(RULE_DESC, this.buildRuleDesc());
            view.setVisible(true, TIPS_AP);
        } else {
            view.setVisible(false, TIPS_AP);
        }
    }
    
    /**
     * Lists the fields whose values feed buildRuleDesc. ruledesc itself is absent, so writing the
     * description never leads back here.
     */
    private void showRuleDesc(String name) {
        switch (name) {
            case CAL_PERIOD_FIELD:
            case CAL_PERIOD_WAY:
            case CAL_PERIOD_DAYS:
            case CAL_PERIOD_DATE_TYPE:
            case WORK_CAL_DAY:
            case WORK_RULE:
            case HOLIDAY:
            case HOLIDAY_WAY:
                this.getModel().setValue(RULE_DESC, this.buildRuleDesc());
                break;
            default:
                break;
        }
    }
    
    /**
     * @Description 设置字段是否必录
     */
    private void setFieldMustInput(boolean tag, String... keys) {
        // Each key must name a FieldEdit control. Required and visible are set to the same flag,
        // so a field not required for the rule is also hidden.
        for (String key : keys) {
            FieldEdit fieldEdit = this.getControl(key);
            fieldEdit.setMustInput(tag);
            fieldEdit.setVisible(key, tag);
        }
    }
    
    
    /**
     * @Description 动态设置节假日日期类型控件是否可见
     */
    private void setHolidayApVisible() {
        // Shows the holiday panel for natural days and hides it for any other type. With no type
        // set, the panel keeps its current visibility.
        IDataModel model = this.getModel();
        String dataType = model.getDataEntity().getString(CAL_PERIOD_DATE_TYPE);
        if (SWCStringUtils.isNotEmpty(dataType)) {
            if (SWCStringUtils.equals(dataType, "natural")) {
                this.getView().setVisible(true, HOLIDAY_AP);
            } else {
                this.getView().setVisible(false, HOLIDAY_AP);
            }
        }
    }
    
    /**
     * Copies a stored config into the model and sets the matching panels. The rule key selects
     * which fields are read. A missing direction defaults to before and a missing date type to
     * natural. Specific time is always set, the time zone only when an id is stored, and the
     * description only when auto-create is on.
     */
    private void initDynamicObject(IDataModel model, PayNodeTimeConfig payNodeTimeConfig) {
        this.getView().setVisible(false, FLEXPANELAP_TIP);
        // Hides the last-day tip first, since only the work-calendar branch may show it again.
        boolean autoCreateEnable = payNodeTimeConfig.getAutoCreateEnable();
        model.setValue("nodename", payNodeTimeConfig.getNodeName());
        model.setValue("nodenumber", payNodeTimeConfig.getNodeNumber());
        // 是否自动生成
        model.setValue(ENABLE_AUTO_CREATE, autoCreateEnable);
        // 发薪节点规则
        model.setValue(PAY_NODE_RULE, payNodeTimeConfig.getPayNodeRule());
        String payNodeRule = payNodeTimeConfig.getPayNodeRule();
        if (WORK_CALENDAR.equals(payNodeRule)) {
            // 工作日规则
            model.setValue(WORK_RULE, payNodeTimeConfig.getWorkRule());
            // A day of zero or less leaves the day field empty.
            if (payNodeTimeConfig.getWorkCalDay() > 0) {
                model.setValue(WORK_CAL_DAY, payNodeTimeConfig.getWorkCalDay());
            }
            // The holiday way is copied only when holiday handling is stored as enabled. The tip
            // appears for days above 28, matching LAST_DAY.
            boolean holidayEnable = payNodeTimeConfig.getHolidayEnable();
            model.setValue(HOLIDAY, holidayEnable);
            if (holidayEnable) {
                model.setValue(HOLIDAY_WAY, payNodeTimeConfig.getHolidayWay());
            }
            // 日历推迟提示
            this.getView().setVisible(payNodeTimeConfig.getWorkCalDay() > 28, FLEXPANELAP_TIP);
        } else if (CAL_PERIOD.equals(payNodeRule)) {
            // 计算期间字段
            model.setValue(CAL_PERIOD_FIELD, payNodeTimeConfig.getCalPeriodField());
            String calPeriodWay = payNodeTimeConfig.getCalPeriodWay();
            if (calPeriodWay == null) {
                calPeriodWay = "before";
            }
            // 计算期间方向
            model.setValue(CAL_PERIOD_WAY, calPeriodWay);
            // 计算期间天数
            model.setValue(CAL_PERIOD_DAYS, payNodeTimeConfig.getCalPeriodDays());
            String datetype = payNodeTimeConfig.getDateType();
            if (datetype == null) {
                datetype = "natural";
            }
            // 自然日/工作日
            model.setValue(CAL_PERIOD_DATE_TYPE, datetype);
            // This reads the defaulted date type from the model, so a missing type is handled as
            // the "natural" the field shows.
            setHolidayFiled(model, payNodeTimeConfig, autoCreateEnable);
        } else if (CAL_PERIOD_PAY.equals(payNodeRule)) {
            // Same as the period branch except that no anchor field is stored, because the anchor
            // is the pay date.
            String calPeriodWay = payNodeTimeConfig.getCalPeriodWay();
            if (calPeriodWay == null) {
                calPeriodWay = "before";
            }
            // 计算期间方向
            model.setValue(CAL_PERIOD_WAY, calPeriodWay);
            // 计算期间天数
            model.setValue(CAL_PERIOD_DAYS, payNodeTimeConfig.getCalPeriodDays());
            String datetype = payNodeTimeConfig.getDateType();
            if (datetype == null) {
                datetype = "natural";
            }
            // 自然日/工作日
            model.setValue(CAL_PERIOD_DATE_TYPE, datetype);
            setHolidayFiled(model, payNodeTimeConfig, autoCreateEnable);
        }
        // 添加具体时间
        model.setValue(SPECIFIC_TIME, payNodeTimeConfig.getSpecificTime());
        // 添加时区
        if (payNodeTimeConfig.getInteTimeZoneId() != null) {
            // Without a stored id the field stays empty, and save then stops at the time-zone
            // check.
            this.getModel().setValue(INTE_TIME_ZONE, payNodeTimeConfig.getInteTimeZoneId());
        }
        // 显示规则描述
        this.getView().setVisible(autoCreateEnable, TIPS_AP);
        // 设置规则描述
        if (autoCreateEnable) {
            // Needs the rule custom parameter, because buildRuleDesc switches on it and not on the
            // model value just set.
            model.setValue(RULE_DESC, this.buildRuleDesc());
        }
    }
    
    /**
     * Reads the date type back from the model, so the defaults applied by the caller take effect.
     * For natural days it shows the holiday panel and lets the checkbox be edited only with
     * auto-create on. It enables the way combo only if holiday handling is stored as on. Other
     * date types hide the panel.
     */
    private void setHolidayFiled(IDataModel model, PayNodeTimeConfig payNodeTimeConfig, boolean autoCreateEnable) {
        String dateType = model.getDataEntity().getString(CAL_PERIOD_DATE_TYPE);
        IFormView view = this.getView();
        if (SWCStringUtils.equals("natural", dateType)) {
            boolean holidayEnable = payNodeTimeConfig.getHolidayEnable();
            // 显示是否节假日推迟的复选框
            view.setVisible(true, HOLIDAY_AP);
            view.setEnable(autoCreateEnable, HOLIDAY);
            // 是否启用节假日
            this.getModel().setValue(HOLIDAY, holidayEnable);
            view.setEnable(holidayEnable, HOLIDAY_WAY);
            if (holidayEnable) {
                // 节假日处理方式
                model.setValue(HOLIDAY_WAY, payNodeTimeConfig.getHolidayWay());
            }
        } else {
            //隐藏节假日推迟的复选框
            this.getView().setVisible(false, HOLIDAY_AP);
        }
    }
    
    /**
     * Lays out the form for the rule key it was opened with. First every rule field is shown or
     * hidden by the auto-create status. Then each rule case hides the other rules' fields, sets
     * which fields are required and enables its own fields by the same status. The holiday panel
     * follows the date type for the period and pay-date rules and is always shown for the work
     * calendar.
     */
    private void initPageAttribute(Boolean autoCreateStatus) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String payNodeRule = (String) formShowParameter.getCustomParam(PAY_NODE_RULE);
        IFormView view = this.getView();
        //设置缺省可用、不可用状态,未启用时都不可编辑。
        view.setVisible(autoCreateStatus, CAL_PERIOD_FIELD, WORK_RULE, WORK_CAL_DAY, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE, HOLIDAY, HOLIDAY_WAY, SPECIFIC_TIME);
        // A switch on a null string throws, so the paynoderule parameter must be present.
        switch (payNodeRule) {
            case CAL_PERIOD:
                //根据计算日期显示指定字段，覆盖缺省设置
                view.setVisible(false, WORK_RULE, WORK_CAL_DAY);
                setFieldMustInput(false, WORK_RULE, WORK_CAL_DAY);
                setFieldMustInput(true, CAL_PERIOD_FIELD, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE);
                view.setEnable(autoCreateStatus, CAL_PERIOD_FIELD, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE, HOLIDAY, HOLIDAY_WAY);
                // 设置日期类型是否显示
                this.setHolidayApVisible();
                break;
            case WORK_CALENDAR:
                //根据工作日历显示指定字段
                view.setVisible(false, CAL_PERIOD_FIELD, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE, FLEX_PANELAP_WAY);
                setFieldMustInput(false, CAL_PERIOD_FIELD, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE);
                setFieldMustInput(true, WORK_RULE, WORK_CAL_DAY);
                // 工作日历需要显示节假日推迟复选框
                this.getView().setVisible(true, HOLIDAY_AP);
                // 工作日历需要可编辑
                view.setEnable(autoCreateStatus, WORK_RULE, WORK_CAL_DAY, HOLIDAY, HOLIDAY_WAY);
                // 添加提示
                this.addTips();
                break;
            case CAL_PERIOD_PAY:
                // 以支付日期为参考，显示指定字段
                view.setVisible(false, CAL_PERIOD_FIELD, WORK_RULE, WORK_CAL_DAY);
                setFieldMustInput(false, CAL_PERIOD_FIELD, WORK_RULE, WORK_CAL_DAY);
                setFieldMustInput(true, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE);
                view.setEnable(autoCreateStatus, CAL_PERIOD_WAY, CAL_PERIOD_DAYS, CAL_PERIOD_DATE_TYPE, HOLIDAY, HOLIDAY_WAY);
                this.setHolidayApVisible();
                break;
            default:
                break;
        }
        // 工作日期不能设置节假日
        if ("work".equals(this.getModel().getValue(CAL_PERIOD_DATE_TYPE))) {
            // Runs after the switch so that it overrides the enable calls above. With working
            // days, the holiday way stays locked whatever the auto-create status.
            this.getView().setEnable(false, HOLIDAY_WAY);
        }
    }
    
    /**
     * 根据界面数据构造回传对象
     */
    private PayNodeTimeConfig buildReturnData(DynamicObject dataEntity) {
        // Builds the config from the model for the rule stored in the model. Holiday handling
        // comes from the way combo rather than the checkbox, so any way other than none counts as
        // enabled. For the period and pay-date rules the way itself is kept only with natural
        // days, and a missing day count becomes zero.
        PayNodeTimeConfig returnData = new PayNodeTimeConfig();
        returnData.setAutoCreateEnable(dataEntity.getBoolean(ENABLE_AUTO_CREATE));
        String payNodeRule = dataEntity.getString(PAY_NODE_RULE);
        returnData.setPayNodeRule(payNodeRule);
        returnData.setNodeName(dataEntity.getString("nodename"));
        switch (payNodeRule) {
            case CAL_PERIOD:
                // 据计算日期
                String calPeriodFiled = dataEntity.getString(CAL_PERIOD_FIELD);
                String calPeriodWay = dataEntity.getString(CAL_PERIOD_WAY);
                BigDecimal calPeriodDays = dataEntity.getBigDecimal(CAL_PERIOD_DAYS);
                boolean holidayEnable = !NOT_ENABLE.equals(dataEntity.getString(HOLIDAY_WAY));
                returnData.setHolidayEnable(holidayEnable);
                String dateType = dataEntity.getString(CAL_PERIOD_DATE_TYPE);
                // Example: way none gives holidayEnable false and no way. A real way with the work
                // date type gives holidayEnable true but still no way.
                if (holidayEnable && SWCStringUtils.equals(dateType, "natural")) {
                    returnData.setHolidayWay(dataEntity.getString(HOLIDAY_WAY));
                }
                //设置值
                returnData.setCalPeriodField(calPeriodFiled);
                returnData.setCalPeriodWay(calPeriodWay);
                returnData.setCalPeriodDays(calPeriodDays == null ? BigDecimal.ZERO : calPeriodDays);
                returnData.setDateType(dateType);
                break;
            case WORK_CALENDAR:
                // 据工作日历
                String workRule = dataEntity.getString(WORK_RULE);
                // The work calendar keeps the way whenever it is not none, whatever the date type.
                int workCalDay = dataEntity.getInt(WORK_CAL_DAY);
                returnData.setWorkRule(workRule);
                returnData.setWorkCalDay(workCalDay);
                boolean workCalendarHolidayEnable = !NOT_ENABLE.equals(dataEntity.getString(HOLIDAY_WAY));
                returnData.setHolidayEnable(workCalendarHolidayEnable);
                if (workCalendarHolidayEnable) {
                    returnData.setHolidayWay(dataEntity.getString(HOLIDAY_WAY));
                }
                break;
            case CAL_PERIOD_PAY:
                // 以支付日期为参考
                String calPeriodPayDateWay = dataEntity.getString(CAL_PERIOD_WAY);
                BigDecimal calPeriodPayDateDays = dataEntity.getBigDecimal(CAL_PERIOD_DAYS);
                // Same derivation as the period rule: the way is kept only with natural days.
                boolean payDateHolidayEnable = !NOT_ENABLE.equals(dataEntity.getString(HOLIDAY_WAY));
                String payDateType = dataEntity.getString(CAL_PERIOD_DATE_TYPE);
                returnData.setHolidayEnable(payDateHolidayEnable);
                // 非工作日的处理方式
                if (payDateHolidayEnable && SWCStringUtils.equals(payDateType, "natural")) {
                    // 节假日处理方式
                    returnData.setHolidayWay(dataEntity.getString(HOLIDAY_WAY));
                }
                // 计算期间方向
                returnData.setCalPeriodWay(calPeriodPayDateWay);
                returnData.setCalPeriodDays(calPeriodPayDateDays == null ? BigDecimal.ZERO : calPeriodPayDateDays);
                returnData.setDateType(payDateType);
                break;
            default:
                break;
        }
        // Holds the specific-time value. Null or negative falls back to 86399, and any other value
        // is passed through.
        Object inteTimeZone = dataEntity.get(SPECIFIC_TIME);
        // 具体时间为空或为负时取默认值
        if (null == inteTimeZone || (Integer) inteTimeZone < 0) {
            returnData.setSpecificTime(DEFAULT_SPECIFIC_TIME);
        } else {
            returnData.setSpecificTime(dataEntity.getInt(SPECIFIC_TIME));
        }
        // Relies on the time zone being set, which the save check ensures before this method runs.
        // The primary key is cast to Long.
        returnData.setInteTimeZoneId((Long) dataEntity.getDynamicObject(INTE_TIME_ZONE).getPkValue());
        return returnData;
    }
    
    /**
     * 回传数据给父页面
     */
    private void returnDataToParent(PayNodeTimeConfig returnData) {
        IFormView view = this.getView();
        //父页面视图
        IFormView parentView = view.getParentView();
        // Without a parent view there is nothing to receive the data, so the config is dropped
        // without notice.
        if (parentView == null) {
            return;
        }
        view.returnDataToParent(returnData);
    }
    
}
