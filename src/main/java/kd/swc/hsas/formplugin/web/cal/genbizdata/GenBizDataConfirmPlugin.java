/*
 * Shows a confirmation dialog before business data is generated for payroll calculation persons.
 * On binding it displays the total count and the number of valid ids passed in by the opener, and
 * it pre-fills a generation base date derived from the calculation task's dates and its generation
 * settings. When OK is clicked it checks a permission and fetches the passed records. It keeps
 * only persons whose calculation status is audited or in an approval state and whose generation
 * status is "1". The filtered ids, the date and the task id are then handed back to the parent
 * when the view closes.
 */
package kd.swc.hsas.formplugin.web.cal.genbizdata;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.time.DateUtils;

public class GenBizDataConfirmPlugin extends AbstractFormPlugin{

    private static final String KEY_BTN_OK = "btnok";

    private static final String LABEL_TOTALCNT = "totalcnt";

    private static final String LABEL_VALIDCNT = "validcnt";

    private static final String KEY_VALIDIDLIST = "validIdList";

    /**
     * Codes stored in the basedatetype setting; each one picks the task start, end or pay date as
     * the anchor for the base date.
     */
    private static final String BASE_DATE_STARTDATE = "1";
    private static final String BASE_DATE_ENDDATE = "2";
    private static final String BASE_DATE_PAYDATE = "3";

    /**
     * Month code meaning the month after the anchor date; any other value keeps the anchor's own
     * month.
     */
    private static final String MONTH_NEXT = "2";

    /**
     * Day codes for the first or last day of the resulting month.
     */
    private static final String DATE_TYPE_FIRST = "1";
    private static final String DATE_TYPE_LAST = "2";

    @Override
    public void initialize() {
        // Registering the OK button here is what routes its clicks to the click method.
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both values come from the opener's custom params; the total is only displayed, while the
        // valid id list gives the second count and is read again on click.
        Integer totalCnt = (Integer)formShowParameter.getCustomParam(LABEL_TOTALCNT);
        List<Long> validIdList = (List<Long>)formShowParameter.getCustomParam(KEY_VALIDIDLIST);
        Long taskId = (Long)formShowParameter.getCustomParam("taskId");
        // Null when the task has no date info, has no generation setting, or has automatic dating
        // switched off; the gendate field is then set to null.
        Date genDate = genBizDataBsed(taskId);
        IFormView view = this.getView();
        Label total = (Label)view.getControl(LABEL_TOTALCNT);
        Label valid = (Label)view.getControl(LABEL_VALIDCNT);
        total.setText(totalCnt+"");
        valid.setText(validIdList.size()+"");
        this.getModel().setValue("gendate",genDate);
        view.updateView("gendate");
    }

    /**
     * 生成业务数据基准日
     * @param taskId 薪酬核算任务id
     * @return 基准日
     */
    private Date genBizDataBsed(Long taskId){
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();

        // 核算区间
        DynamicObject taskDateInfo = sceneService.getTaskDateInfo(taskId);
        if (taskDateInfo == null)
        {
            return null;
        }
        // 生成业务数据设置信息
        DynamicObject genBizDataConf = sceneService.getGenBizDataConfByTaskId(taskId);
        if (genBizDataConf == null)
        {
            return null;
        }
        // 获取是否基于薪酬核算周期
        boolean autoGenBsed = genBizDataConf.getBoolean("isautogenbsed");
        // When the date is not derived from the calculation period, null is returned and the field
        // stays empty.
        if (!autoGenBsed)
        {
            return null;
        }
        // 日期基准 1;2;3
        String baseDataType = genBizDataConf.getString("basedatetype");
        // 基于N月 1;2
        String month = genBizDataConf.getString("month");
        // 基于N日 1;2
        String dateType = genBizDataConf.getString("datetype");
        // 基准日期
        Date startDate = taskDateInfo.getDate("startdate");
        Date endDate = taskDateInfo.getDate("enddate");
        Date payDate = taskDateInfo.getDate("paydate");
        Date genBizDataBsed = null;
        // Example: basedatetype "2", month "2", datetype "2" with an end date of 15 March gives 15
        // April, then the last day of April. An unknown code falls to default and returns null.
        switch (baseDataType)
        {
            case BASE_DATE_STARTDATE:
                genBizDataBsed = generateDate(startDate,month,dateType);
                break;
            case BASE_DATE_ENDDATE:
                genBizDataBsed = generateDate(endDate,month,dateType);
                break;
            case BASE_DATE_PAYDATE:
                genBizDataBsed = generateDate(payDate,month,dateType);
                break;
            default:
                break;
        }
        return genBizDataBsed;
    }

    /**
     * Shifts the anchor by zero or one month and then passes it to firstDayOfMonth or
     * lastDayOfMonth; a dateType other than "1" or "2" returns null.
     */
    private Date generateDate(Date originalDate,String month,String dateType)
    {
        Date newDate;
        if (SWCStringUtils.equals(MONTH_NEXT,month))
        {
            // DateUtils.addMonths returns a new Date and clamps the day to the target month's
            // length, so 31 January becomes 28 or 29 February.
            newDate = DateUtils.addMonths(originalDate, 1);
        }
        else
        {
            newDate = originalDate;
        }
        if (SWCStringUtils.equals(DATE_TYPE_FIRST,dateType))
        {
            return SWCDateUtils.firstDayOfMonth(newDate);
        }
        else if (SWCStringUtils.equals(DATE_TYPE_LAST,dateType))
        {
            return SWCDateUtils.lastDayOfMonth(newDate);
        }
        return null;
    }

    @SuppressWarnings("all")
    @Override
    public void click(EventObject evt) {
        // The permission is checked before the control key, so a failed check shows the error and
        // stops whichever control raised the click.
        if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "43+730XBEQJ9"))
        {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“生成业务数据”权限，请联系管理员。","GenBizDataConfirmPlugin_0","swc-hsas-formplugin"));
            return ;
        }
        Control ctr = (Control)evt.getSource();
        String controlKey = ctr.getKey();
        if (!SWCStringUtils.equals(KEY_BTN_OK,controlKey))
        {
            return;
        }

        Map<String,Object> returnData = new HashMap<>(16);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 参数集合
        List<Long> validIdList = (List<Long>)formShowParameter.getCustomParam(KEY_VALIDIDLIST);

        GenBizDataService genBizDataService = new GenBizDataService();
        // 获取所有核算名单数据
        List<DynamicObject> calPersonObjs = genBizDataService.getCalPersonObjs(validIdList, "43+730XBEQJ9");

        // 可用状态：已审核及各审批状态
        List<String> approvedStatusList =
            Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(),
                CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVAL.getCode(),
                CalStateEnum.APPROVALED_NOT_PASS.getCode(), CalStateEnum.APPROVALED.getCode());
        List<DynamicObject> genValidPersonList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject calPersonObj : calPersonObjs)
        {
            String calStatus = calPersonObj.getString("calstatus");
            String bizDataGenStatus = calPersonObj.getString("bizdatagenstatus");
            // Example: of three records, one audited with generation status "1" is kept, one
            // audited with another generation status is dropped, and one whose calculation status
            // is not in the list is dropped.
            if(approvedStatusList.contains(calStatus) && SWCStringUtils.equals("1", bizDataGenStatus))
            {
                genValidPersonList.add(calPersonObj);
            }
        }
        // With nothing left, the dialog stays open, shows the error and returns no data.
        if(SWCListUtils.isEmpty(genValidPersonList))
        {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合要求的数据，请选择已经审核后且未生成业务数据的数据。", "CalPersonGenBizDataPlugin_1", "swc-hsas-formplugin"));
            return;
        }
        // 改变为符合要求的id集合
        validIdList = genValidPersonList.stream().map(single->single.getLong("id")).collect(Collectors.toList());

        // 薪酬核算任务id
        Long taskId = (Long)formShowParameter.getCustomParam("taskId");

        // The date is read from the model, so a user's edit of the pre-filled value is what gets
        // returned.
        returnData.put("gendate",this.getModel().getValue("gendate"));
        returnData.put(KEY_VALIDIDLIST,validIdList);
        returnData.put("taskId",taskId);

        // The return data must be set before close, because beforeClosed reads it from the view
        // and forwards it.
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Null when the view closes without a successful OK click; nothing is sent to the parent
        // then.
        Object returnData = this.getView().getReturnData();
        if (returnData != null)
        {
            this.getView().returnDataToParent(returnData);
        }
    }
}
