/*
 * Drives the read-only view of one calculation record, whose id arrives as the calReportId custom
 * parameter. Before binding, it loads that record, fills labels with task, operation, counts,
 * version, creator and timing, and fills two entry grids: one with grouped calculation failures
 * and one with formula output messages. Clickable count labels and entry-row operations open lists
 * of the persons behind each number, told apart by a pageType parameter, or open the salary detail
 * result page, with a template picker when the payroll group has several templates. Exports are
 * permission-checked in beforeDoOperation and run in afterDoOperation. Each export counts matching
 * rows, splits them into pages of PAGE_SIZE, seeds a progress dialog through the page cache and
 * hands the export helper a CountDownLatch holding one count per page. The record is not kept in
 * instance state; handlers that need it reload it through getCalReportInfo.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.CalRecordViewHelper;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailExportHelper;
import kd.swc.hsas.business.cal.calreport.utils.CalReportDateUtil;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salaryresultlist.helper.HSASCalResultListHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * 核算报告查看页面
 */
public class CalReportViewPlugin extends SWCDataBaseEdit {

    /**
     * Keys of the Label controls that loadBaseData fills; the version label and the total, success
     * and fail count labels also get click listeners in registerListener.
     */
    private static final String CAL_TASK_NUMBER_LABEL = "caltasknumber";
    private static final String OPERATE_TYPE_LABEL = "operatetype";
    private static final String TOTAL_COUNT_LABEL = "totalcount";
    private static final String SUCCESS_COUNT_LABEL = "successcount";
    private static final String FAIL_COUNT_LABEL = "failcount";
    private static final String CAL_TASK_NAME_LABEL = "caltaskname";
    private static final String SALARY_ITEM_COUNT = "itemcount";
    private static final String ROLL_BACK_LABEL = "rollbacklabel";
    private static final String CAL_TOOL_VERSION = "caltoolversion";
    private static final String CREATOR_NAME_LABEL = "createname";
    private static final String CAL_USE_TIME = "calusetime";
    private static final String CAL_START_TIME = "calstarttime";
    private static final String CAL_END_TIME = "calendtime";
    /**
     * Key of the entry grid with one row per failure group; its current row supplies the filters
     * used to view and export the failed persons.
     */
    private static final String CAL_FAIL_ENTRY_ENTITY = "entryentity";
    /**
     * Map key under which getCalMessage stores the payroll group version id, read back when
     * opening the salary detail result.
     */
    private static final String PAYROLL_GROUP_VID = "payRollGroupVid";
    /**
     * Operation key of the failure-group export; it is permission-checked in beforeDoOperation and
     * exported in afterDoOperation.
     */
    private static final String ENTRY_EXPORT_DATA = "donothing_exportdata";
    /**
     * Rows per export page; the page count is the ceiling of rows divided by 100, so 250 rows give
     * 3 pages and a latch starting at 3.
     */
    public static final Integer PAGE_SIZE = 100;
    /**
     * Page cache key prefixes; the export task id is appended so each export gets its own progress
     * and completion entries.
     */
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";
    private static final String MESSAGECOUNT = "messagecount";
    /**
     * Key of the entry grid whose rows are built from the helper's grouped formula message data,
     * numbered M001 onward.
     */
    private static final String MESSAGEENTRY = "messageentry";
    /**
     * Operation keys routed by beforeDoOperation and afterDoOperation.
     */
    private static final String DONOTHING_EXPORTMESSAGEDATA = "donothing_exportmessagedata";
    private static final String DONOTHING_VIEWSALARYDETAIL = "donothing_viewsalarydetail";
    private static final String DONOTHING_VIEWMESSAGEPERSON = "donothing_viewmessageperson";
    private static final String DONOTHING_VIEWPERSON = "donothing_viewperson";

    /**
     * Makes the version label, the three count labels and the message count label clickable, so
     * click can route them by control key; each key must name a Label control, because the result
     * is cast to Label.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        Label textEdit = (Label) this.getView()
            .getControl(CalReportViewPlugin.CAL_TOOL_VERSION);
        textEdit.addClickListener(this);

        Label totalLabel = (Label) this.getView().getControl(TOTAL_COUNT_LABEL);
        totalLabel.addClickListener(this);

        Label successLabel = (Label) this.getView().getControl(SUCCESS_COUNT_LABEL);
        successLabel.addClickListener(this);

        Label failLabel = (Label) this.getView().getControl(FAIL_COUNT_LABEL);
        failLabel.addClickListener(this);

        Label messageCountLabel = (Label)this.getView().getControl(MESSAGECOUNT);
        messageCountLabel.addClickListener(this);
    }


    /**
     * Fills the labels and both grids before the model is bound, so the values are present when
     * the page first shows.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        loadBaseData();
    }

    /**
     * 加载基础数据区域信息
     */
    private void loadBaseData() {
        // Without a calReportId parameter, or if no record is found, the page stays blank.
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        String calTaskNumber = calReportInfo.getString("caltask.number");
        modifyLabelValue(CAL_TASK_NUMBER_LABEL, calTaskNumber);

        // Codes 1 to 4 map to localized operation names, which are written to the model field
        // operatetype rather than to a label.
        String optType = calReportInfo.getString("optype");
        String optName = "";
        if (SWCStringUtils.equals(optType, "1")) {
            optName = ResManager.loadKDString("计算", "CalReportViewPlugin_0", MODULE_NAME);
        } else if (SWCStringUtils.equals(optType, "2")) {
            optName = ResManager.loadKDString("计算回滚", "CalReportViewPlugin_1", MODULE_NAME);
        } else if (SWCStringUtils.equals(optType, "3")) {
            optName = ResManager.loadKDString("计算税前", "CalReportViewPlugin_2", MODULE_NAME);
        } else if (SWCStringUtils.equals(optType, "4")) {
            optName = ResManager.loadKDString("计算税后", "CalReportViewPlugin_3", MODULE_NAME);
        }else {
            // 没有匹配的，则直接赋原来的值
            optName = optType;
        }
        getModel().setValue(OPERATE_TYPE_LABEL, optName);
        String calStatus = calReportInfo.getString("calstatus");
        // 计算被终止，展示回滚人数
        if (SWCStringUtils.equals(optType, "1") && SWCStringUtils.equals(calStatus, "3")) {
            String msg = ResManager.loadKDString("计算被终止，已进行回滚，共回滚", "CalReportViewPlugin_19", MODULE_NAME);
            modifyLabelValue(ROLL_BACK_LABEL, msg);
        }

        int totalCount = calReportInfo.getInt("totalcount");
        modifyLabelValue(TOTAL_COUNT_LABEL, String.valueOf(totalCount));

        // The stored field is spelled sucesscount, which differs from the label key successcount.
        int successCount = calReportInfo.getInt("sucesscount");
        modifyLabelValue(SUCCESS_COUNT_LABEL, String.valueOf(successCount));

        int failCount = calReportInfo.getInt("failcount");
        modifyLabelValue(FAIL_COUNT_LABEL, String.valueOf(failCount));

        // 判断面板默认是否展开（有核算失败人员时默认展开）
        Container flexContainer = (Container) this.getView().getControl("flexpanelap211");
        if (failCount == 0) {
            flexContainer.setCollapse(true);
        } else {
            flexContainer.setCollapse(false);
        }

        // The task name is a multilingual value; getLocaleValue returns the text for the current
        // language.
        OrmLocaleValue localName = (OrmLocaleValue) calReportInfo.get("caltask.name");
        modifyLabelValue(CAL_TASK_NAME_LABEL, localName.getLocaleValue());

        int salaryItemCount = calReportInfo.getInt("salaryitemcount");
        modifyLabelValue(SALARY_ITEM_COUNT, String.valueOf(salaryItemCount));

        String calVersionNo = calReportInfo.getString("calversionno");
        modifyLabelValue(CAL_TOOL_VERSION, calVersionNo);

        // Also kept in the model field calversionno, which click reads back to pass the version
        // number to the version list.
        getModel().setValue("calversionno", calVersionNo);

        OrmLocaleValue creatorName = (OrmLocaleValue) calReportInfo
            .get("creator.name");
        // The creator label is left unchanged when the record has no creator name.
        if (creatorName != null) {
            modifyLabelValue(CREATOR_NAME_LABEL, creatorName.getLocaleValue());
        }

        Date calStartTime = calReportInfo.getDate("starttime");
        Date calEndTime = calReportInfo.getDate("endtime");
        // CalReportDateUtil derives the duration text from the two timestamps; the start and end
        // labels below are formatted in the user's time zone.
        String timeStr = CalReportDateUtil.getTimeStr(calStartTime, calEndTime);
        modifyLabelValue(CAL_USE_TIME, timeStr);

        String calStartStr = SWCInteDateTimeUtil.formatTimeWithUserZone(calStartTime);
        String calEndStr = SWCInteDateTimeUtil.formatTimeWithUserZone(calEndTime);
        modifyLabelValue(CAL_START_TIME, calStartStr);
        modifyLabelValue(CAL_END_TIME, calEndStr);
        // The record id drives both grid loads that follow: failure groups first, then formula
        // messages.
        long recordId = calReportInfo.getLong("id");
        loadCalFailInfo(recordId);

        //加载核算公式消息汇总数据
        loadCalMessageData(recordId,calVersionNo);
    }

    /**
     * Routes clicks by control key. The version label opens the version list in a new tab,
     * filtered by the stored version number. The count labels open person lists with pageType
     * total, success or fail. The message count label opens the full message list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 核算工具版本点击
        String calVersionNo = (String) getModel().getValue("calversionno");
        if (SWCStringUtils.equals(CalReportViewPlugin.CAL_TOOL_VERSION, key)) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId("hsas_calversionlist");
            show.setCaption(ResManager.loadKDString("核算工具版本", "CalReportViewPlugin_4", MODULE_NAME));
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("calversionno", calVersionNo);
            getView().showForm(show);
        } else if (SWCStringUtils.equals(TOTAL_COUNT_LABEL, key)) {
            clickCalTotalCount("total");
        } else if (SWCStringUtils.equals(SUCCESS_COUNT_LABEL, key)) {
            clickCalSuccessCount("success");
        } else if (SWCStringUtils.equals(FAIL_COUNT_LABEL, key)) {
            clickCalFailCount("fail");
        } else if (MESSAGECOUNT.equals(key)) {
            clickMessageCount();
        }
    }



    /**
     * Viewing salary details is handled here, so it can cancel the operation when the payroll
     * group has no template. Both exports are cancelled with a tip when the current user lacks the
     * export permission, so the export steps in afterDoOperation run only for users who hold it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey,DONOTHING_VIEWSALARYDETAIL)) {
            openCalResultDetailPage(args);
        } else if (SWCStringUtils.equals(optKey, CalReportViewPlugin.ENTRY_EXPORT_DATA) || DONOTHING_EXPORTMESSAGEDATA
                .equals(optKey)) {
            long userId = RequestContext.get().getCurrUserId();
            // Permission is checked for the current user against this page's entity, using fixed
            // application and permission item identifiers.
            boolean permFlag = SWCPermissionServiceHelper
                .hasPerm(userId, "/UHMBBGZQ65X", getView().getEntityId(), "4730fc9f000004ae");
            if (!permFlag) {
                String msg = ResManager.loadKDString("无导出权限！", "CalReportViewPlugin_20", MODULE_NAME);
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs the row-level actions once the operation has gone through. viewPerson and
     * entryDataExport read the current row of the failure grid; the two message actions read the
     * current row of the message grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey,DONOTHING_VIEWPERSON)) {
            viewPerson();
        } else if (SWCStringUtils.equals(optKey, CalReportViewPlugin.ENTRY_EXPORT_DATA)) {
            entryDataExport();
        } else if (DONOTHING_VIEWMESSAGEPERSON.equals(optKey)){
            viewCalMessageDetail();
        } else if (DONOTHING_EXPORTMESSAGEDATA.equals(optKey)){
            exportCalMessage();
        }

    }

    /**
     * 窗口回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the template picker opened with action id closecaldetailpage. It returns when
        // the user closed the picker without choosing; otherwise the primary key of the single
        // selected row, cast to Long, is the template id.
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId,"closecaldetailpage")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent
                .getReturnData();
            if (SWCObjectUtils.isEmpty(returnData)) {
                return;
            }
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            // 根据选择的模板ID，进行薪资明细结果数据动态创建
            openCalResultDetailPage(calResultTplId);
        }
    }

    /**
     * 打开薪资明细动态表单
     */
    private void openCalResultDetailPage(Long calResultTplId) {
        //获取核算记录
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        //获取核算任务id
        Long calTaskId = calReportInfo.getLong("caltask.id");
        //根据核算任务id和薪资结果模板Id,打开薪资明细结果
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Opens the detail result for a template chosen in the picker; the helper builds the form
        // for this task and template, and nothing opens when it returns null.
        FormShowParameter showParameter = helper
            .getCalTableListForm(getView().getPageId(), calTaskId, calResultTplId);
        if (showParameter == null) {
            return;
        }
        // The template id is put in the app cache under the id of the page about to open plus
        // _calResultTplCache, before that page is shown.
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = showParameter.getPageId();
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        showParameter
            .setCaption(ResManager.loadKDString("薪资明细结果", "CalReportViewPlugin_15", MODULE_NAME));
        showParameter.setCustomParam("pageType", "salaryDetailResultPage");
        getView().showForm(showParameter);
    }

    /**
     * 打開薪資明細結果
     */
    private void openCalResultDetailPage(BeforeDoOperationEventArgs args) {
        //获取核算记录
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        // Resolves the payroll group from the task: getCalMessage yields the group version id,
        // HSASCalResultListHelper maps it to the group id, and that group's templates are then
        // queried.
        Long calTaskId = calReportInfo.getLong("caltask.id");
        Map<String, Object> calMessage = getCalMessage(calTaskId);
        //获取薪资组算vid
        long payRollGroupVid = MapUtils.getLong(calMessage, PAYROLL_GROUP_VID);
        //获取薪资组算id
        long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        //查询薪资算组中关联的薪资明细结果模板
        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
        // No template for the group: show a tip and cancel the operation.
        if (calResultTpls == null || calResultTpls.size() == 0) {
            String msg = ResManager
                .loadKDString("当前薪资核算组未设置薪资明细结果模板。", "CalReportViewPlugin_13", MODULE_NAME);
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // Exactly one template opens its result page directly, with no picker.
        if (calResultTpls.size() == 1) {
            DynamicObject firstObj = calResultTpls.get(0);
            if (SWCObjectUtils.isEmpty(firstObj)) {
                return;
            }
            Long calResultTplId = firstObj.getLong("id");
            //打开薪资明细结果
            openCalResultPage(calResultTplId, calTaskId);
        } else {
            //获取模板id集合
            Set<Long> calResultTplIds = calResultTpls.stream()
                .map(obj -> Long.valueOf(obj.getLong("id"))).collect(Collectors.toSet());
            //弹出核算薪资明细模板，供其选择
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
            // The picker lists only this group's templates that are effective on or before today
            // (time stripped), have status C, are enabled, and are among the ids the helper
            // returned.
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            filter.and("id", "in", calResultTplIds);
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            ListShowParameter showParameter = new ListShowParameter();
            // A default template, if there is one, is preselected; 0 means none was found.
            long defaultTplId = getDefaultTplId(calResultTpls);
            if (defaultTplId > 0) {
                showParameter.setSelectedRow(defaultTplId);
            }
            showParameter.setBillFormId("hsas_calresulttpl");
            showParameter.setFormId("bos_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter
                .setCaption(ResManager.loadKDString("选择模板", "CalReportViewPlugin_14", MODULE_NAME));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // Lookup mode with single selection, so the close callback gets at most one selected
            // row.
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            // This action id must match the one checked in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            showParameter.setHasRight(true);
            getView().showForm(showParameter);

        }
    }

    /**
     * Returns the id of the first template, in collection order, whose isdefault value is
     * non-empty, or 0 if none has one; with isdefault values empty and then 1, the second
     * template's id is returned.
     */
    private static long getDefaultTplId(DynamicObjectCollection calResultTpls) {
        for (DynamicObject dataObj : calResultTpls) {
            String isDefault = dataObj.getString("isdefault");
            if (SWCStringUtils.isNotEmpty(isDefault)) {
                return dataObj.getLong("id");
            }
        }
        return 0;
    }

    /**
     * Opens the result page for a known template and task; the helper returns null when there is
     * nothing to open, and then no form is shown.
     */
    private void openCalResultPage(Long calResultTplId, Long calTaskId) {
        FormShowParameter formShowParameter = SalaryDetailResultListHelper
            .openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
        if (formShowParameter == null) {
            return;
        }
        getView().showForm(formShowParameter);
    }

    /**
     * 查询计算任务单字段信息用于查看页面显示
     *
     * @param calTaskId 计算任务单ID
     * @return 计算信息
     */
    public Map<String, Object> getCalMessage(Long calTaskId) {
        // An empty map is returned when the task is not found, so callers then find none of the
        // keys below.
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject taskInfo = getTaskInfoObj(calTaskId);
        if (taskInfo == null) {
            return map;
        }
        String taskName = taskInfo.getString("name");
        String payRollGroupName = taskInfo.getString("payrollgroupv.name");
        Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
        String groupbredStr = SWCDateTimeUtils.format(groupbred, "yyyyMMdd");
        String calRuleName = taskInfo.getString("calrulev.name");
        Date rulebred = taskInfo.getDate("calrulev.bsed");
        String rulebredStr = SWCDateTimeUtils.format(rulebred, "yyyyMMdd");
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        // Each name becomes the version name, one space and its yyyyMMdd start date.
        payRollGroupName = String.format("%s %s",payRollGroupName,groupbredStr) ;
        calRuleName = String.format("%s %s",calRuleName,rulebredStr);
        // periodInfo is always stored as an empty string.
        String periodInfo = "";
        map.put("taskName", taskName);
        map.put("payRollGroupName", payRollGroupName);
        map.put("payRollGroupVid", taskInfo.getLong("payrollgroupv.id"));
        map.put("calRuleName", calRuleName);
        map.put("calRuleVid", taskInfo.getLong("calrulev.id"));
        // 核算期间
        map.put("periodInfo", periodInfo);
        map.put("payRollDateStr", payRollDateStr);
        Long orgId = taskInfo.getLong("org.id");
        // orgId is put only when the query returned one.
        if (orgId != null) {
            map.put("orgId", orgId);
        }
        return map;
    }

    /**
     * 根据计算任务单ID查询计算任务单信息
     *
     * @param calTaskId 计算任务单ID
     * @return 计算任务单信息
     */
    private DynamicObject getTaskInfoObj(Long calTaskId) {
        // Loads one hsas_calpayrolltask row by id with the listed fields; getCalMessage handles a
        // null result.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_calpayrolltask");
        String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,"
                + "calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsle,payrolldate,calcount,"
                + "period.name,org.id";
        QFilter taskFilter = new QFilter("id", "=",
                calTaskId);

        QFilter[] filters = {taskFilter};

        return helper.queryOne(field, filters);
    }

    /**
     * 数据导出
     */
    private void entryDataExport() {
        // Exports the persons of the failure group in the current row: the row's failtype,
        // failelement and failreason become detail filters for this record.
        int index = getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        // With no current row there is nothing to export.
        if (viewObj == null) {
            return;
        }
        //核算记录单信息
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        long recordId = calReportInfo.getLong("id");
        String failType = viewObj.getString("failtype");
        String errorElement = viewObj.getString("failelement");
        String failReason = viewObj.getString("failreason");
        doExport(recordId, failType, errorElement, failReason);

    }

    /**
     * Builds the filters, takes the detail export headers from the helper, packs both into a DTO
     * and starts a paged export under a new download task id.
     */
    private void doExport(long recordId, String failType, String errorElement, String failReason) {
        QFilter[] filters = getQueryFilters(recordId, failType, errorElement, failReason);

        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();

        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);

        String downLoadTaskId = TaskUtil.getExportTaskID();
        startExport(builder, downLoadTaskId, helper);
    }

    /**
     * 分页多线程导出核算明细数据
     */
    private void startExport(CalDetailExportDto.Builder builder, String downLoadTaskId,
        CalDetailExportHelper helper) {
        // Counts the hsas_caldetail rows that match, derives the page count, opens the progress
        // dialog, and then passes the latch, view, total and task id to the helper's
        // multi-threaded export.
        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();

        // 查询出导出的数据总条数
        int totalElements = ORM.create()
            .count("BusinessDataServiceHelper.load", "hsas_caldetail", filters);

        //计算出需要处理的页码数量
        int totalPages = (int) Math.ceil(totalElements * 1.0 / CalReportViewPlugin.PAGE_SIZE);
        //定义计数器，实现多线程并发控制
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // The latch holds one count per page: 250 rows give a ceiling of 2.5, so 3 counts, while 0
        // rows give 0 pages. The dialog is opened before the helper starts.
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        Map<String, String> headers = dto.getHeaders();

        // The file name carries month and day as MMdd, so the fifth of March gives 0305;
        // Locale.ROOT keeps the digits ASCII.
        LocalDate now = LocalDate.now();
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = String.format(Locale.ROOT,
                ResManager.loadKDString("核算记录详细表导出_%s", "CalReportViewPlugin_16", MODULE_NAME), date);
        // The request context is captured here, on the calling thread, and handed to the helper.
        RequestContext ctx = RequestContext.get();

        helper.mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch,
            this.getView(), totalElements, downLoadTaskId);
    }

    /**
     * 打开导出进度条页面
     *
     * @param countDownLatch 计数器
     */
    private void openExportProgressBar(int totalCount, int totalPages,
        CountDownLatch countDownLatch, String downLoadTaskId) {
        // Opens the modal progress form with this page's id, the row count, status 0, the task id
        // and a localized count message. It also seeds page cache entries keyed by prefix plus
        // task id.
        String pageId = getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg",
                ResManager.loadKDString("共选中%s条数据", "CalReportViewPlugin_18", MODULE_NAME));
        para.setCaption(ResManager.loadKDString("导出进度", "CalReportViewPlugin_17", MODULE_NAME));

        SWCPageCache pageCache = new SWCPageCache(getView());
        // 初始化缓存数据信息，为进度条提供初始进度条数据
        if (totalPages <= 0) {
            // With no pages there is nothing to wait for, so progress starts at 100, both in the
            // cache and in the form parameter.
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // Otherwise the values come from the latch; right after creation its count equals
            // totalPages, so 3 pages give (3 - 3) / 3 = 0 progress and 0 complete.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / (totalPages));
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * (100L));
        }
        // Saves the seeded entries to the page cache.
        pageCache.saveChanges();

        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    /**
     * 获取查询条件
     */
    private QFilter[] getQueryFilters(long recordId, String failType, String errorElement,
        String failReason) {
        // The record filter is always applied; failtype, errorelement and failmsg are each added
        // only when non-empty. A row with only a fail type X gives record.id equal to the id and
        // failtype equal to X.
        QFilter filter = new QFilter("record.id", "=", recordId);

        if (SWCStringUtils.isNotEmpty(failType)) {
            QFilter failTypeFilter = new QFilter("failtype", "=", failType);
            filter.and(failTypeFilter);
        }
        if (SWCStringUtils.isNotEmpty(errorElement)) {
            QFilter errorElementFilter = new QFilter("errorelement", "=",
                errorElement);
            filter.and(errorElementFilter);
        }
        if (SWCStringUtils.isNotEmpty(failReason)) {
            QFilter failReasonFilter = new QFilter("failmsg", "=", failReason);
            filter.and(failReasonFilter);
        }
        QFilter[] filters = {filter};

        return filters;
    }

    /**
     * 失败人员查看
     */
    private void viewPerson() {
        // Opens the detail person list for the current failure row, with pageType viewPerson and
        // the row's fail type, element and reason passed as custom parameters.
        int index = getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        if (viewObj == null) {
            return;
        }

        ListShowParameter showParameter = getListShowParameter();

        // 设置唯一标识参数，用于区分查看总人员和失败人员
        showParameter.setCustomParam("pageType", "viewPerson");

        // 失败类型
        String failType = viewObj.getString("failtype");
        showParameter.setCustomParam("failType", failType);
        // 错误要素
        String errorElement = viewObj.getString("failelement");
        showParameter.setCustomParam("errorElement", errorElement);
        // 失败原因
        String failReason = viewObj.getString("failreason");
        showParameter.setCustomParam("failReason", failReason);
        // 核算记录单ID
        DynamicObject calReportInfo = getCalReportInfo();
        // recordId is left out when the record cannot be loaded.
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        // 获取分类编号
        String failCode = viewObj.getString("classcode");
        // The caption is the localized title, a hyphen and the row's class code, such as F002 for
        // the second group.
        StringBuilder sb = new StringBuilder();
        String failStr = ResManager.loadKDString("计算失败人员列表", "CalReportViewPlugin_12", MODULE_NAME);
        sb.append(failStr);
        sb.append('-').append(failCode);
        showParameter.setCaption(sb.toString());
        getView().showForm(showParameter);
    }

    /**
     * Opens the message person list for the current message row, passing its formula id and
     * message text with pageType viewDetail; the caption adds the row's M number.
     */
    private void viewCalMessageDetail(){
        int index = getModel().getEntryCurrentRowIndex(MESSAGEENTRY);
        DynamicObject viewObj = getModel().getEntryRowEntity(MESSAGEENTRY, index);
        if (viewObj == null) {
            return;
        }
        ListShowParameter showParameter = getCalMessageParameter();
        Long formulaId = viewObj.getLong("formulaid");
        String message = viewObj.getString("message");
        String number = viewObj.getString("messagenumber");
        //公式ID
        showParameter.setCustomParam("formulaId",formulaId);
        //消息文本
        showParameter.setCustomParam("message",message);
        //分页标识
        showParameter.setCustomParam("pageType","viewDetail");
        StringBuilder sb = new StringBuilder();
        String failStr = ResManager.loadKDString("公式输出消息人员列表", "CalReportViewPlugin_21", MODULE_NAME);
        sb.append(failStr);
        sb.append('-').append(number);
        showParameter.setCaption(sb.toString());
        getView().showForm(showParameter);
    }

    /**
     * Shared setup for the message lists: the record id is read straight from this page's
     * calReportId parameter and passed on under the key calRecordId.
     */
    private ListShowParameter getCalMessageParameter(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_calmessage");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //核算记录单ID
        FormShowParameter pageParameter = getView().getFormShowParameter();
        Long recordId = (Long)pageParameter.getCustomParam("calReportId");
        showParameter.setCustomParam("calRecordId",recordId);
        return showParameter;
    }

    /**
     * Shared setup for the person lists, which show hsas_caldetail data in a new main tab.
     */
    private ListShowParameter getListShowParameter(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_caldetaillist");
        showParameter.setBillFormId("hsas_caldetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 点击计算成功人数
     */
    private void clickCalSuccessCount(String pageType) {
        // Opens the person list with the given pageType, here success, and the record id when the
        // record loads; the fail and total variants below differ only in caption and pageType.
        ListShowParameter showParameter = getListShowParameter();
        showParameter.setCaption(
                ResManager.loadKDString("计算报告人员列表-成功", "CalReportViewPlugin_10", MODULE_NAME));
        // 设置唯一标识参数，用于区分查看总人员和失败人员以及成功人员
        showParameter.setCustomParam("pageType", pageType);

        // 核算记录单ID
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }

        getView().showForm(showParameter);
    }
    /**
     * 公式输出消息分组条数点击
     */
    private void clickMessageCount() {
        // pageType allCount, with no formula or message parameters, unlike the viewDetail list.
        ListShowParameter showParameter = getCalMessageParameter();
        showParameter.setCustomParam("pageType", "allCount");
        showParameter.setCaption(ResManager.loadKDString("公式输出消息人员列表","CalReportViewPlugin_21",MODULE_NAME));
        getView().showForm(showParameter);
    }

    /**
     * 点击计算失败人数
     */
    private void clickCalFailCount(String pageType) {
        ListShowParameter showParameter = getListShowParameter();
        showParameter
            .setCaption(ResManager.loadKDString("计算报告人员列表-失败", "CalReportViewPlugin_11", MODULE_NAME));

        // 设置唯一标识参数，用于区分查看总人员和失败人员
        showParameter.setCustomParam("pageType", pageType);
        // 核算记录单ID
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }

        getView().showForm(showParameter);
    }

    /**
     * 点击计算总人数
     */
    private void clickCalTotalCount(String pageType) {
        // pageType total comes from click.
        ListShowParameter showParameter = getListShowParameter();
        showParameter
            .setCaption(ResManager.loadKDString("计算报告人员列表-总", "CalReportViewPlugin_9", MODULE_NAME));
        // 设置唯一标识参数，用于区分查看总人员和失败人员
        showParameter.setCustomParam("pageType", pageType);

        // 核算记录单ID
        DynamicObject calReportInfo = getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }

        getView().showForm(showParameter);
    }

    /**
     * 获取当前核算记录单信息
     */
    private DynamicObject getCalReportInfo() {
        // Returns null when the page has no calReportId; otherwise each call looks the record up
        // by that id through a new CalRecordViewHelper.
        Long calReportId = (Long)getView().getFormShowParameter().getCustomParam("calReportId");
        if (calReportId == null) {
            return null;
        }
        CalRecordViewHelper helper = new CalRecordViewHelper();
        return helper.getCalReportInfoById(calReportId);
    }

    /**
     * 加载核算失败信息
     */
    private void loadCalFailInfo(long recordId) {
        // Asks the helper for this record's failure groups, filtered by the FAIL status code; no
        // rows are added when it returns null or an empty list.
        CalRecordViewHelper helper = new CalRecordViewHelper();
        List<Map<String, Object>> failInfoList = helper.getCalFailGroupInfo(recordId,
                CalStatusEnum.FAIL.getCode());
        if (failInfoList == null || failInfoList.size() == 0) {
            return;
        }

        IDataModel model = getModel();

        for (Map<String, Object> failInfoMap : failInfoList) {
            // Each group gets a new row, and its 0-based index plus one becomes the class code, so
            // the first row is F001 and the twelfth F012.
            int detailIndex = model.createNewEntryRow(CAL_FAIL_ENTRY_ENTITY);

            String failClassCode = this.getFailClassCode(detailIndex + 1, "F");
            model.setValue("classcode", failClassCode, detailIndex);

            model.setValue("failtype", failInfoMap.get("failType"),
                    detailIndex);
            model.setValue("failelement",
                    failInfoMap.get("errorElement"), detailIndex);
            model.setValue("failreason", failInfoMap.get("failMsg"),
                    detailIndex);
            model.setValue("personcount", failInfoMap.get("count"),
                    detailIndex);
        }
        // Refreshes the grid so the new rows and values are shown.
        getView().updateView(CAL_FAIL_ENTRY_ENTITY);
    }

    /**
     * 获取核算失败分组顺序号
     */
    private String getFailClassCode(int index, String startNumber) {
        // Pads the index to three digits after the prefix: 7 gives F007, 42 gives F042 and 512
        // gives F512. An index below 1 or above 999 yields the prefix alone, such as M for 1000.
        StringBuilder sb = new StringBuilder();
        sb.append(startNumber);
        if ((index >= 1) && (index <= 9)) {
            sb.append("00").append(index);
        } else if ((index >= 10) && (index <= 99)) {
            sb.append('0').append(index);
        } else if ((index >= 100) && (index <= 999)) {
            sb.append(index);
        }
        return sb.toString();
    }

    /**
     * 修改对应的文本标签值
     */
    private void modifyLabelValue(String labelName, String modifyStr) {
        // labelName must be the key of a Label control, since the control is cast to Label.
        Label lable = (Label) this.getControl(labelName);
        lable.setText(modifyStr);
    }


    /**
     * 加载计算消息
     *
     * @param recordId 核算记录ID
     *                calVersionNo 核算记录中核算版本号
     */
    private void loadCalMessageData(Long recordId, String calVersionNo) {
        // Counts all hsas_calmessage rows of the record for the count label; with none, the
        // message panel collapses and the grid is not filled.
        QFilter filter = new QFilter("record.id","=",recordId);
        int count = getMessageCount(filter);
        Label countLabel = (Label)this.getView().getControl(MESSAGECOUNT);
        countLabel.setText(String.valueOf(count));
        Container flexContainer = (Container)this.getView().getControl("flexpanelap4");
        if (count < 1){
            flexContainer.setCollapse(true);
            return;
        }
        flexContainer.setCollapse(false);
        // Otherwise the panel expands and the grouped message data is loaded; an empty list adds
        // no rows.
        CalRecordViewHelper recordViewHelper = new CalRecordViewHelper();
        List<Map<String, Object>> resultList = recordViewHelper.getCalMessageGroupData(recordId);
        if (resultList.size() == 0){
            return;
        }
        //将消息数据按照公式ID进行分组
        Map<Long, List<Map<String, Object>>> resultMap
                = resultList.stream().collect(Collectors.groupingBy(obj -> (Long) obj.get("fformulaid")));
        //查询公式名称
        Map<Long, String> formulaMap = recordViewHelper.getFormulaMap(resultMap.keySet(), calVersionNo);
        
        //构建entry实体的表值参数
        TableValueSetter setter = new TableValueSetter();
        // Five columns in this order; each array passed to addRow below must follow the same
        // order.
        setter.addField("messagenumber");
        setter.addField("formula");
        setter.addField("message");
        setter.addField("filecount");
        setter.addField("formulaid");

        // index numbers the rows across all formulas, so they run M001, M002 and on without
        // restarting for each formula.
        int index = 1;
        List<Map<String, Object>> tempList = null;
        String number  = null;
        // Existing message rows are deleted and the new ones batch-created between beginInit and
        // endInit.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();

        // Only formula ids present in formulaMap produce rows; message groups whose id has no name
        // there are skipped, as are names with no groups.
        for (Map.Entry<Long,String> formuaEntry : formulaMap.entrySet()) {
            tempList = resultMap.get(formuaEntry.getKey());
            if (SWCListUtils.isEmpty(tempList)) {
                continue;
            }
            for (Map<String, Object> tempMap : tempList) {
                number = getFailClassCode(index, "M");
                setter.addRow(new Object[]{number, formuaEntry.getValue(), tempMap.get("fmessage"),
                        tempMap.get("count"),tempMap.get("fformulaid")});
                index++;
            }
        }
        model.deleteEntryData(MESSAGEENTRY);
        model.batchCreateNewEntryRow(MESSAGEENTRY,setter);
        model.endInit();

        // Refreshes the message grid after the batch is in place.
        this.getView().updateView(MESSAGEENTRY);
    }

    /**
     * Counts the hsas_calmessage rows that match the filter; used both for the count label and for
     * export paging.
     */
    private int getMessageCount(QFilter filter){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calmessage");
        int count = helper.count(new QFilter[]{filter});
        return count;
    }

    /**
     * Exports the persons behind the current message row. It filters by this record, the row's
     * formula id and the exact message text, counts the matches for the page count and progress
     * dialog, and then hands the DTO, latch and view to the helper.
     */
    private void exportCalMessage(){
        int index = getModel().getEntryCurrentRowIndex(MESSAGEENTRY);
        DynamicObject viewObj = (DynamicObject)getModel().getEntryRowEntity(MESSAGEENTRY, index);
        if (viewObj == null) {
            return;
        }
        //核算记录Id
        Long recordId = (Long)getView().getFormShowParameter().getCustomParam("calReportId");
        // Reads the record id from the page parameter instead of reloading the record; without it
        // nothing is exported.
        if (recordId == null) {
            return;
        }
        Long formulaId = viewObj.getLong("formulaid");
        String message = viewObj.getString("message");
        QFilter filter = new QFilter("record.id","=",recordId);
        filter.and("formula.id","=",formulaId);
        filter.and("message","=",message);
        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String,String> headers = helper.getCalMessageExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        QFilter[] filters = new QFilter[]{filter};
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        int count = getMessageCount(filter);
        CalDetailExportDto dto = builder.build();
        // Same paging as startExport: 0 matching rows give 0 pages, and the dialog starts at 100
        // percent.
        int totalPages = (int) Math.ceil(count * 1.0 / PAGE_SIZE);

        //定义计数器，实现多线程并发控制
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        openExportProgressBar(count, totalPages, countDownLatch, downLoadTaskId);

        // The file name is the localized title, an underscore and today's date as yyyyMMdd.
        String fileName = ResManager.loadKDString("公式输出消息","CalMessageList_0",MODULE_NAME);
        String dateTimeStr = SWCDateTimeUtils.format(new Date(),"yyyyMMdd");
        fileName = fileName + '_'+dateTimeStr;
        helper.exportCalMessageData(fileName,dto,totalPages,countDownLatch,this.getView(),count,downLoadTaskId);
    }

}
