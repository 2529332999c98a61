/*
 * Edits a policy made of a default result and an ordered list of rules, as a form plugin opened by
 * a parent form with custom parameters. On creation it reads the serialized policy from "hrPolicy"
 * to fill the name, number, default-result flag and rule rows, or generates a number for a new
 * policy, and then looks up a hint text. Adding or clicking a rule opens a modal rule design form,
 * and the close callback writes the returned rule into the matching row or a new one. Any result
 * string is passed through addFilterToResult before it reaches the default-result control or the
 * design form. That step attaches lookup filters to each result parameter, built from the user's
 * org permissions and the parent form's control strategy.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hsas.common.constants.PayRollActGrpConstants;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬核算组数据编辑页支持的实体：hsas_payrollacttpl、hsas_payrollactg 
 *
 */
public class PayRollActPolicyEdit extends AbstractFormPlugin implements HyperLinkClickListener, PayRollActGrpConstants  {

    private static final Log LOGGER = LogFactory.getLog(PayRollActPolicyEdit.class );
    /**
     * Height and width, as the strings StyleCss takes, for the modal rule design form opened by
     * showRuleDesignPage.
     */
    private static final String RULE_DESIGN_MODEL_HIGHT = "700";
    private static final String RULE_DESIGN_MODEL_WIDTH = "1200";
    
    /**
     * 个性控制方案
     */
    public static final String CTRL_STRATEGY_PRIVATE = "7";


    /**
     * Listens for item clicks on the rule toolbar and hyperlink clicks on the rule entry grid; the
     * grid is fetched and cast to EntryGrid, so the control must exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "ruletoolbar"});
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryrulelist");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Adding opens the design form with a null row, so it starts from an empty rule; deleting
     * removes the rows selected in the grid. Other items are left to the base class call above.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baraddrule":
                showRuleDesignPage(null);
                break;
            case "btndeleterule":
                deleteRuleEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // Only the first entry of the change set is read; its new value is unboxed to boolean
            // and drives both the control's content and the panel visibility.
            case "retrundefault":
                boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
                updateReturnDefaultValue(newValue);
                break;
            // The date field works as a one-shot input: a picked Date is pushed into the default
            // result control and the field is then reset to null. A null new value, such as the
            // one written by that reset, is not a Date and is ignored.
            case "ruledate":
                Object newDate = e.getChangeSet()[0].getNewValue();
                if(newDate instanceof Date){
                    DefaultResult control = getDefaultResultControl();
                    updateRuleDate((Date)newDate , control);
                    getModel().setValue("ruledate", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only links in the rulenumber column react. The clicked row index is passed so getRule can
     * prefill the design form from that row, and closedCallBack later finds the row again by rule
     * number.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            showRuleDesignPage(row);
        }
    }

    /**
     * The custom parameters are cast to fastjson's JSONObject so that hrPolicy can be read as a
     * string; an empty or missing value means a new policy, and both init steps then receive null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取传入的策略参数
        JSONObject customParams = (JSONObject)formShowParameter.getCustomParams();
        String policyObjectStr = customParams.getString("hrPolicy");

        // Rule list visibility is settled before the policy is parsed, so it still applies if
        // parsing fails.
        initRuleEntryVisible();
        if(!SWCStringUtils.isEmpty(policyObjectStr)){
            // A policy string that cannot be parsed is logged and rethrown as the helper's
            // exception, which stops page creation.
            try {
                HRPolicyDTO policyObject = (HRPolicyDTO) SWCJSONUtils.cast(policyObjectStr, HRPolicyDTO.class);
                // Layout runs first so the hint and default-result panels start hidden;
                // initPageValue may then show the hint again.
                this.initPageLayout(policyObject);
                this.initPageValue(policyObject);
            } catch (IOException ex) {
                LOGGER.error( "初始化页面出错" , ex);
                throw PayRollActGrpHelper.getDefaultException(ex);
            }
        }else {
            this.initPageLayout(null);
            this.initPageValue(null);
        }
    }

    /**
     * Shows the rule list panel unless the caller passes isShowRuleList as false. A missing key
     * defaults to TRUE, and a value that is given must be a Boolean for the cast.
     */
    private void initRuleEntryVisible(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean isSetRule = (Boolean) customParams.getOrDefault("isShowRuleList",Boolean.TRUE);
        this.getView().setVisible( isSetRule, "flexpanelap2");
    }
    
    /**
     * Handles only the rule design form's return, and ignores a returned rule that has no number.
     * The number picks the target row: a row with the same number is overwritten, otherwise a new
     * row is appended, so numbers stay unique in the list. For example, returning R2 when the rows
     * hold R1 and R2 updates row 1, while returning R3 appends row 2.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("CALLBACK_ADD_RULE".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof HRRuleDTO && !StringUtils.isEmpty(((HRRuleDTO) returnData).getRuleNumber())) {
                HRRuleDTO rule = (HRRuleDTO) returnData;
                Integer index = this.isRuleNumberExist(rule.getRuleNumber());
                IDataModel dataModel = this.getModel();
                if (index < 0) {
                    index = dataModel.createNewEntryRow("entryrulelist");
                }
                dataModel.setValue("rulenumber", rule.getRuleNumber(), index);
                dataModel.setValue("rulename", rule.getRuleName(), index);
                dataModel.setValue("filtercondition", rule.getFilterCondition(), index);
                // Both the raw JSON and a formatted display string are stored for the condition
                // and for the result; getRule reads back the raw fields when the row is edited
                // again.
                dataModel.setValue("filterconditionstr", PayRollActGrpHelper.formatRuleConditionInfo(
                        rule.getFilterCondition()), index);
                dataModel.setValue("filterresult", rule.getFilterResult(), index);
                dataModel.setValue("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(
                        rule.getFilterResult()), index);
            }
        }
    }

    /**
     * On this named client callback, the control's current result is run through addFilterToResult
     * again, so its parameters get filters rebuilt from the current permissions and parent state;
     * a missing control is skipped.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if("CLIENT_CALLBACK_UPDATE_F7_FILTER".equalsIgnoreCase(name)){
            DefaultResult defaultResultControl = this.getDefaultResultControl();
            if(defaultResultControl != null){
                String value = defaultResultControl.getValue();
                String filterStr = this.addFilterToResult(value);
                defaultResultControl.setValueAndUpdateControl( filterStr );
            }

        }
    }

    /***
     * 更新当前的日期
     * @param date 设置的日期
     * @param controls 需要设置的控件
     */
    private void updateRuleDate(Date date,RuleControl...controls) {
        // Returns without a date or without at least one control, so a null value never reaches
        // the formatting code.
        if(controls == null || controls.length < 1 || null == date){
            return;
        }
        String value;
        // A format held in the page cache under ruleDateFormat overrides the default of
        // SWCDateTimeUtils.formatDate; every control passed in then receives the same formatted
        // string.
        String dateFormat = getView().getPageCache().get("ruleDateFormat");
        if(SWCStringUtils.isEmpty(dateFormat) ){
            value = SWCDateTimeUtils.formatDate(date);
        }else {
            value = SWCDateTimeUtils.format(date , dateFormat);
        }
        for( RuleControl ruleControl : controls ){
            ruleControl.setDate( value );
        }
        
    }
    
    /**
     * 更新默认返回值
     */
    private void updateReturnDefaultValue(boolean newValue) {
        // Turning the flag on seeds the control from the caller's resultParamStr template, with
        // filters added; if no template is given, the control keeps its current value. Turning the
        // flag off clears the control. In both cases the panel is then shown or hidden to match
        // the flag.
        if(newValue){
            String customParam = (String)this.getView().getFormShowParameter().getCustomParam("resultParamStr");
            if(!SWCStringUtils.isEmpty(customParam)){
                DefaultResult defaultResultControl = this.getDefaultResultControl();
                String filterStr = this.addFilterToResult(customParam);
                LOGGER.info( "[payrollactg] set rule result control value = {}" , filterStr );
                defaultResultControl.setValueAndUpdateControl( filterStr );
            }
        } else {
            this.getDefaultResultControl().setValueAndUpdateControl( null );
        }
        this.setReturnDefaultVisible(newValue);

    }

    /**
     * 设置返回参数中的过滤条件
     * @param customParam 表达式的 result 字符串
     * @return 返回设置后的 字符串
     */
    private String addFilterToResult(String customParam){
        // Empty input is returned unchanged, without parsing.
        if(SWCStringUtils.isEmpty(customParam)){
            return customParam;
        }
        try {
            // Parses the result JSON into RuleResultInfo. On an IOException the original string is
            // returned as it was, so a string that fails to parse still reaches the control
            // unchanged.
            RuleResultInfo cast = (RuleResultInfo) SWCJSONUtils.cast(customParam, RuleResultInfo.class , true );
            List<ResultInfo> resultList = cast.getResultList();
            if(CollectionUtils.isEmpty(resultList)){
                return customParam;
            }
            // Each result entry gets its filters replaced by the JSON of the filters built for its
            // param. An entry whose filter list comes back empty keeps any filters it already had.
            for (ResultInfo resultInfo : resultList) {
                List<QFilter> qFilterByResultInfo = this.getQFilterByResultInfo(resultInfo);
                if(CollectionUtils.isEmpty(qFilterByResultInfo)){
                    continue;
                }
                resultInfo.setFilters(SWCJSONUtils.toString(qFilterByResultInfo));
            }
            return SWCJSONUtils.toString(cast);
        } catch (IOException e) {
            LOGGER.info( "[payrollacttpl] parse json error." , e );
            return customParam;
        }
    }
    
    /**
     * Builds the lookup filters for one result parameter. A missing param or a missing parent view
     * gives an empty list, which addFilterToResult treats as "leave this entry's filters alone".
     */
    private List<QFilter> getQFilterByResultInfo(ResultInfo resultInfo){
        String param = resultInfo.getParam();
        if(SWCStringUtils.isEmpty(param)){
            return Collections.emptyList();
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // createOrg is read as a string and parsed to Long, so the caller must pass it as a
        // numeric string.
        String orgIdStr = (String)customParams.get("createOrg");
        Long orgId = Long.valueOf(orgIdStr);
        IFormView parentView = getView().getParentView();
        if(parentView == null){
            return Collections.emptyList();
        }

        // The strategy defaults to the private value and is read from the parent's ctrlstrategy
        // field only when the parent form is hsas_payrollactg; any other parent form always takes
        // the private branch.
        String formId = parentView.getFormShowParameter().getFormId();
        String ctrlStrategy =CTRL_STRATEGY_PRIVATE;
        // 当前是薪酬核算组的时候才获取控制策略，其余按个性控制处理
        if("hsas_payrollactg".equalsIgnoreCase(formId)){
            ctrlStrategy = parentView.getModel().getDataEntity().getString("ctrlstrategy");
        }
        List<QFilter> result;
        // For example, a parent group whose ctrlstrategy is "7" goes to getPrivateFilter, while
        // any other stored value, null included, goes to getNonPrivateFilter.
        if(CTRL_STRATEGY_PRIVATE.equals(ctrlStrategy)){
            result = this.getPrivateFilter(param , orgId);
        }else {
            result = this.getNonPrivateFilter(param,orgId);
        }
        return result;
    }

    /**
     *  在个性化配置模式下查找所有的过滤条件
     * @param param 过滤的主字段
     * @param orgId 创建组织 id
     * @return 返回拼装的过滤条件
     */
    private List<QFilter> getPrivateFilter(String param,Long orgId){
        // Permissions are always read for the hsas app on the hsas_payrollactg entity, whatever
        // the param. The 1=1 filter stands in where all-org permission means no org restriction is
        // needed.
        LOGGER.info( "[payrollactg] policy page get createOrg = {} " , orgId );
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs( "hsas", "hsas_payrollactg" );
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        // 是否存在组织权限，如果存在组织权限，则不添加自身过滤
        QFilter all = new QFilter("1","=",1);
        // The param is lowercased with the root locale before matching and every label is
        // lowercase, so case differences in the param do not matter. The two welfare payer params
        // share one branch, and unknown params fall through to an empty list.
        switch (param.toLowerCase(Locale.ROOT)) {
            // 薪酬发放组
            case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
                // In private mode, payroll groups are limited to the creating org itself and must
                // also be enabled and audited.
                return Arrays.asList(
                        new QFilter("org", "=", orgId),
                        getEnableQFilter(),
                        getStatusQFilter());
        
            // 薪资员工组
            case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
                // Employee groups are restricted to the groups the permission helper grants for
                // the given app: hsas here, itc and hcsi in the cases below.
                return Collections.singletonList(this.getEmpGroupQfilter("hsas"));
            // 薪酬核算方式
            case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                // Calculation styles are first resolved to concrete ids, using the base-data
                // filter for the creating org plus the enabled and audited filters; those ids then
                // become a single id-in filter.
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                        new QFilter[] { SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId),
                        getEnableQFilter(),
                        getStatusQFilter() });
                // A null query result yields the always-false 1=2 filter, so the lookup shows
                // nothing rather than everything.
                if(dynamicObjects == null){
                    return Collections.singletonList(new QFilter("1", "=", 2));
                }
                return Collections.singletonList(
                            new QFilter("id", "in", Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(
                                    Collectors.toList())));

            // 个税员工组
            case "itc_taxfile.itc_taxfile.empgroup.id":
                return  Collections.singletonList(this.getEmpGroupQfilter("itc"));
            // 个税纳税组织
            case "itc_taxfile.itc_taxfile.taxunit.id":
                return Arrays.asList(getEnableQFilter(),
                        getStatusQFilter());
            // 所得税申报组织
            case "itc_taxfile.itc_taxfile.org.id":
                // Declaring orgs need the fishrtax flag and, unless the user has all-org
                // permission, must be among the permitted org ids.
                return Arrays.asList(new QFilter("fishrtax", "=", "1"),
                        isAllOrgPermission ? all : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
            
            // 社保福利组
            case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
                return Collections.singletonList(this.getEmpGroupQfilter("hcsi"));
            // 福利/社保缴纳组织
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
            // 社保公积金核算主体
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
                // 这里用户在组织权限不存在时，使用登录人在当前应用下的直接管辖权限作为过滤条件
                return Arrays.asList(
                        getEnableQFilter(),
                        getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs() )

                );
            // 异动事由
            case "hsas_personchange.hsas_personchange.changereason.id":
                // Change reasons are filtered the same way in both modes, with no org or
                // permission part.
                return Arrays.asList(
                        // 启用
                        getEnableQFilter(),
                        // 已审核
                        getStatusQFilter(),
                        // 业务领域非工资发放
                        new QFilter("bussinessfield.id", "!=", 107010L)
                );
            default:
                return Collections.emptyList();
        }
    }

    /**
     * If the helper grants no groups, an id-in filter over an empty list is still returned instead
     * of no filter, so the group lookup is not left unrestricted.
     */
    private QFilter getEmpGroupQfilter(String appNumber){
        // 获取可以授权的员工组
        List<Long> empGroupByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);
        if(CollectionUtils.isEmpty(empGroupByAppNumber)){
            return  new QFilter("id","in",Collections.emptyList());
        }
        return  new QFilter("id","in", empGroupByAppNumber);
    }


    /**
     * 获取非个性化配置下的默认过滤条件
     * @param param 过滤的主字段
     * @param orgId 创建组织 id
     * @return 返回默认拼装的默认过滤条件
     */
    private List<QFilter> getNonPrivateFilter(String param, Long orgId) {
        // Matches the same params as getPrivateFilter, but scopes lookups by the user's permitted
        // orgs instead of the creating org, and filters employee groups by a fixed business-field
        // id instead of granted groups; orgId is only logged here.
        LOGGER.info( "[payrollactg] policy page get createOrg = {} " , orgId );
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs( "hsas", "hsas_payrollactg" );
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        // 是否存在组织权限，如果存在组织权限，则不添加自身过滤
        QFilter all = new QFilter("1","=",1);
        switch (param.toLowerCase(Locale.ROOT)) {
            // 薪酬发放组
            case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
                // 这里用户在组织权限不存在时，使用登录人在当前应用下的直接管辖权限作为过滤条件
                isAllOrgPermission = permOrgs.hasAllOrgPerm();
                // With all-org permission the org part is 1=1; otherwise payroll groups must
                // belong to an org the user has permission for.
                return Arrays.asList(
                        isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()),
                        getEnableQFilter(),
                        getStatusQFilter());

            // 薪资员工组
            case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
                // Each file type's employee groups are selected by its own business-field id,
                // together with the enabled and audited filters.
                return Arrays.asList(
                        new QFilter("bussinessfield", "=", 107010L),
                        getEnableQFilter(),
                        getStatusQFilter());
            
            // 薪酬核算方式
            case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                // With all-org permission the base-data filter becomes 1=1; otherwise it is built
                // over the permitted orgs instead of the single creating org.
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
                        new QFilter[] { isAllOrgPermission ? all
                                : SWCPermissionServiceHelper.getBaseDataFilter( "hsas_salarycalcstyle",
                                        permOrgs.getHasPermOrgs(), true),
                        getEnableQFilter(),
                        getStatusQFilter() });
                // As in private mode, a null result turns into the always-false 1=2 filter.
                if(dynamicObjects == null){
                    return Collections.singletonList(new QFilter("1", "=", 2));
                }
                return Collections.singletonList( 
                            new QFilter("id", "in", Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(
                                    Collectors.toList())));

            // 个税员工组
            case "itc_taxfile.itc_taxfile.empgroup.id":
                return Arrays.asList(
                        new QFilter("bussinessfield", "=", 107030L),
                        getEnableQFilter(),
                        getStatusQFilter());
            // 个税纳税组织
            case "itc_taxfile.itc_taxfile.taxunit.id":
                return Arrays.asList(getEnableQFilter(),
                        getStatusQFilter());
            // 所得税申报组织
            case "itc_taxfile.itc_taxfile.org.id":
                return Arrays.asList(new QFilter("fishrtax", "=", "1"),
                        isAllOrgPermission ? all : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
            
            // 社保福利组
            case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
                return Arrays.asList(
                        new QFilter("bussinessfield", "=", 107050L),
                        getEnableQFilter(),
                        getStatusQFilter());
            // 福利/社保缴纳组织
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
            // 社保公积金核算主体
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
                // 这里用户在组织权限不存在时，使用登录人在当前应用下的直接管辖权限作为过滤条件
                return Arrays.asList(
                        getEnableQFilter(),
                        getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs() )

                );
            // 异动事由
            case "hsas_personchange.hsas_personchange.changereason.id":
                return Arrays.asList(
                        // 启用
                        getEnableQFilter(),
                        // 已审核
                        getStatusQFilter(),
                        // 业务领域非工资发放
                        new QFilter("bussinessfield.id", "!=", 107010L)
                        );
            default:
                return Collections.emptyList();
        }
    }

    /**
     * hr 对象的过滤条件，查询所有启用的数据
     * @return QFilter
     */
    private QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * hr 对象的过滤条件，查询所有已审核的数据
     * @return QFilter
     */
    private QFilter getStatusQFilter() {
        return new QFilter("status", "=", "C");
    }

    /**
     * 删除规则.
     */
    private void deleteRuleEntry() {
        // Deletes the rows currently selected in the grid; these indices refer to the same entry
        // collection that getRule and isRuleNumberExist index.
        EntryGrid control = (EntryGrid) this.getControl("entryrulelist");
        int[] selectRows = control.getSelectRows();
        this.getView().getModel().deleteEntryRows("entryrulelist", selectRows);
    }

    /**
     * 设置规则.
     * 
     * @param row
     *            row
     */
    private void showRuleDesignPage(Integer row) {
        // Opens hsas_ruledesignconfig as a 1200 by 700 modal in this form's own status. Adding and
        // editing share the close callback id CALLBACK_ADD_RULE, which closedCallBack matches, and
        // closedCallBack tells the two cases apart by rule number.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter
            .setCaption(ResManager.loadKDString("规则设置", "PayRollActPolicyEdit_0", "swc-hsas-formplugin", new Object[0]));
        billShowParameter.setCustomParams(this.getParaMap(row));
        billShowParameter.setFormId("hsas_ruledesignconfig");
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(RULE_DESIGN_MODEL_HIGHT);
        inlineStyleCss.setWidth(RULE_DESIGN_MODEL_WIDTH);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_RULE"));
        this.getView().showForm(billShowParameter);
    }
    
    
    /**
     * 获取规则设置页面的参数.
     * 
     * @param row
     *            row
     */
    private Map<String, Object> getParaMap(Integer row) {
        // Passes the scene id, the rule to edit (empty for a new rule) and the caller's result
        // template with filters added, so result lookups in the designer are filtered the same way
        // as in the default result control.
        Map<String, Object> param = new HashMap<>();
        param.put("sceneId" , this.getSceneId());
        param.put("hrRule", this.getRule(row));
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("resultParamStr");
        param.put("resultParamStr" , this.addFilterToResult(customParam));
        return param;
    }
    
    /**
     * 获取 hr 规则.
     * 
     * @param row
     *            当前编辑的行数，如果行数不为空，则说明用户点击的是编辑，返回编辑的 rule.
     * @return HRRuleDTO HRRuleDTO
     */
    private HRRuleDTO getRule(Integer row) {
        // A null row returns an empty DTO. For an existing row the stored result is passed through
        // addFilterToResult so its filters follow current permissions, while the condition is
        // passed exactly as stored.
        HRRuleDTO hrRuleDTO = new HRRuleDTO();
        if (null != row) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryrulelist", row);
            hrRuleDTO.setRuleNumber(entryRowEntity.getString("rulenumber"));
            hrRuleDTO.setRuleName(entryRowEntity.getString("rulename"));
            hrRuleDTO.setFilterCondition(entryRowEntity.getString("filtercondition"));
            hrRuleDTO.setFilterResult(this.addFilterToResult(entryRowEntity.getString( "filterresult" )));
        }
        return hrRuleDTO;
    }
    
    /**
     * 规则编码是否存在.
     * 
     * @param ruleNumber
     *            规则编码
     * @return 如果存在，返回行号，不存在，则返回 -1；
     */
    private Integer isRuleNumberExist(String ruleNumber) {
        // Linear scan that returns the index of the first row whose rulenumber equals the given
        // one exactly, case included. An empty number or an empty list returns -1.
        Integer result = -1;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryrulelist");
        if (StringUtils.isEmpty(ruleNumber) || CollectionUtils.isEmpty(entryEntity)) {
            return result;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            if (ruleNumber.equals(dynamicObject.getString("rulenumber"))) {
                return i;
            }
        }
        return result;
    }
    
    /**
     * 更新默认返回值面板的显示、隐藏
     */
    private void setReturnDefaultVisible(boolean visible){
        this.getView().setVisible(visible, "flexreturndefault");
    }
    
    /**
     * 初始化页面布局.
     * 
     * @param policyObject
     *            policyObject
     */
    private void initPageLayout(HRPolicyDTO policyObject) {
        // The hint controls always start hidden, and setRuleTips shows them only when a hint text
        // is found. Without a policy the default-result panel is hidden; otherwise it follows the
        // policy's default-result flag.
        this.getView().setVisible(Boolean.FALSE,  "ruletips" , "tipsflex"  );
        if(policyObject == null){
            this.setReturnDefaultVisible( false );
            return;
        }
        this.setReturnDefaultVisible(policyObject.getIsDefaultResult());
    }
    
    /**
     * 初始化页面数据.
     * 
     * @param policyObject
     *            policyObject
     */
    private void initPageValue(HRPolicyDTO policyObject) {
        // The hint lookup runs for both new and existing policies.
        if (policyObject == null) {
            this.setNewPageValue();
        } else {
            this.setUpdatePageValue(policyObject);
        }
        // 设置问号的 tips
        this.setRuleTips();
    }
    
    /**
     * 设置问号的 tips.
     */
    private void setRuleTips() {
        // Needs both the entityobject and fieldnumber parameters; if either is empty, the hint
        // stays hidden.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 基础数据对象
        String entityObjectId = (String)customParams.get( "entityobject" );
        // 映射字段编码
        String fieldNumber = (String)customParams.get("fieldnumber" );
        if(SWCStringUtils.isEmpty( entityObjectId ) || SWCStringUtils.isEmpty( fieldNumber )){
            return;
        }
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_payrollactgtips" );
        SWCDataServiceHelper bosEntityOrm = new SWCDataServiceHelper("bos_entityobject" );
        DynamicObject entityObject = bosEntityOrm.queryOne(entityObjectId );
        // An unsaved hsas_payrollactgtips object that carries the entity and the field number
        // serves only as the query key for the hrcs IHRCSService queryPromptContent call.
        DynamicObject tipsObject = orm.generateEmptyDynamicObject();
        tipsObject.set("entityobject" , entityObject );
        tipsObject.set( "fieldnumber" , fieldNumber );

        List<String> tipsResult = (List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                        "queryPromptContent", new Object[] { "hsas_payrollactgtips" , "hsas_payrollactgtips" , tipsObject });
        // Only the first returned text is used; an empty list or an empty first text keeps the
        // hint hidden.
        if(CollectionUtils.isEmpty( tipsResult )){
            return;
        }
        String tips = tipsResult.get(0 );
        if(SWCStringUtils.isEmpty( tips )){
            return;
        }
        Hint hintap   = (Hint) this.getControl("ruletips" );
        this.getView().setVisible(Boolean.TRUE , "ruletips" , "tipsflex" );
        hintap.setConent(tips);

    }
    
    /**
     * 设置新增页面初始数据.
     */
    private void setNewPageValue() {
        // A new policy gets one generated number, used for both number and name. The control's
        // scene is set through String.valueOf, so a missing sceneId becomes the text "null".
        DefaultResult defaultResultControl = this.getDefaultResultControl();
        defaultResultControl.setScene( String.valueOf(this.getSceneId() ));
        String newPolicyNumber = PayRollActGrpHelper.newPolicyNumber();
        this.getModel().setValue("number", newPolicyNumber);
        this.getModel().setValue("name", newPolicyNumber);
    }
    
    /**
     * 设置编辑页面初始数据.
     */
    private void setUpdatePageValue(HRPolicyDTO policyObject) {
        DefaultResult defaultResultControl = this.getDefaultResultControl();
        defaultResultControl.setScene( String.valueOf(this.getSceneId() ));
        this.getModel().setValue("name", policyObject.getName());
        this.getModel().setValue("number", policyObject.getNumber());
        // Setting this field raises propertyChanged, which sets the panel visibility and seeds the
        // control from the caller's template, so the stored default result is set after it.
        this.getModel().setValue("retrundefault", policyObject.getIsDefaultResult());
        // The stored default result gets filters through the same path as every other result
        // before it reaches the control.
        defaultResultControl.setValue( this.addFilterToResult( policyObject.getResults() ));
        this.initEntryRuleList(policyObject);
    }
    
    private DefaultResult getDefaultResultControl(){
        return (DefaultResult) this.getControl("defaultresultap");
    }

    /**
     * The caller must pass sceneId as a Long; any other type, such as Integer, fails the cast.
     */
    private Long getSceneId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("sceneId");
    }
    
    /**
     * 设置规则列表.
     */
    private void initEntryRuleList(HRPolicyDTO policy) {
        // Row values are staged in a TableValueSetter and created in one batch between beginInit
        // and endInit. The list index places each row, while seq takes the rule's own order value.
        List<HRRuleDTO> entryRuleList = policy.getEntryRuleList();
        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < entryRuleList.size(); i++) {
            HRRuleDTO rule = entryRuleList.get(i);
            setter.set("filtercondition", rule.getFilterCondition(), i);
            setter.set("filterconditionstr",
                PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
            setter.set("filterresult", rule.getFilterResult(), i);
            setter.set("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()), i);
            setter.set("rulename", rule.getRuleName() , i);
            setter.set("rulenumber", rule.getRuleNumber(),i);
            setter.set( "seq", rule.getRuleOrder(),i);
            
        }
        dataModel.batchCreateNewEntryRow("entryrulelist", setter);
        dataModel.endInit();
    }
}
