/*
 * Edits a calculation-result template form. It limits payroll-group choice to the form's org and
 * enables the default-template flag only while payroll groups are chosen. Before save or submit it
 * requires result-content rows and asks for confirmation when the chosen groups already have a
 * default template. If the user confirms, confirmCallBack re-runs the operation with an option
 * variable so the check lets it pass. Two modal pickers refill the result-content and person
 * entries and keep aliases already typed. The page-cache keys orgOldId, orgNewId and
 * isNeedShowFrame are shared by changeOrg and orgCancelCallBack, so reverting a cancelled org
 * change does not prompt a second time.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Implementing BeforeF7SelectListener lets this plugin filter the payroll-group picker in
 * beforeF7Select.
 */
public class CalResultTempleteBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {
    protected static final Log logger = LogFactory.getLog(CalResultTempleteBaseEdit.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 多选基础资料字段注册过滤事件
        MulBasedataEdit payrollaGrp=this.getView().getControl("payrollgroups");
        // Without this registration beforeF7Select would never fire for the payroll-group field,
        // and the picker would list groups of every org.
        payrollaGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据薪资核算组任务设置是否默认模板的可用性
        setIsDefaultByPayrolltask();
        // Runs on load so the colour field's visibility and mandatory flag match the stored
        // ishighlight value.
        setHighLightColor();
        // setHighLightColor may write null into highlightcolor, and isdefault availability is
        // adjusted here. Resetting the dirty flag stops a freshly opened template from counting as
        // changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * A null or empty payroll-group collection disables isdefault; one or more groups enables it.
     */
    private void setIsDefaultByPayrolltask(){
        DynamicObjectCollection payRollGroups=(DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payRollGroups!=null&&payRollGroups.size()>0){
            this.getView().setEnable(true,"isdefault");
        }else{
            this.getView().setEnable(false,"isdefault");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if(SWCStringUtils.equals(optKey,"resultcontent_additem")){
            checkPayRollGroupSelect(args);
        }else if(SWCStringUtils.equals(optKey,"submit")){
            if(!submitCheck(args)){
                // submitCheck has already cancelled the operation, so returning skips the database
                // query for default templates.
                return;
            }
            isDefaultTplCheck(args,false);
        }else if(SWCStringUtils.equals(optKey,"save")){
            // 提交前数据校验
            if(!submitCheck(args)){
                return;
            }
            isDefaultTplCheck(args,true);
        }
    }

    /**
     * Returns false, shows an error and cancels when the resultlist entry has no rows; otherwise
     * returns true and changes nothing.
     */
    private boolean submitCheck(BeforeDoOperationEventArgs args){
        DynamicObjectCollection resultListColl = this.getModel().getEntryEntity("resultlist");
        if(resultListColl==null||resultListColl.size()==0){
            String msg=ResManager.loadKDString("请填写“结果表内容设置”。","CalResultTempleteBaseEdit_18","swc-hsas-formplugin",new Object[0]);
            getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Only a stored isdefault value of exactly "1" leads on to the database query. Null, empty or
     * any other string lets the operation continue unchanged.
     */
    private void isDefaultTplCheck(BeforeDoOperationEventArgs args,boolean isSave){
        String isDefaultTpl=(String)this.getModel().getValue("isdefault");
        if(SWCStringUtils.isEmpty(isDefaultTpl)||!SWCStringUtils.equals(isDefaultTpl,"1")){
            // 取消是默认模板勾选，无需判断
            return;
        }
        DynamicObjectCollection payRollGroups=(DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payRollGroups==null||payRollGroups.size()==0){
            // With no payroll groups there is no group whose default could clash, so nothing is
            // asked.
            return;
        }
        // Each row of the multi-select collection holds the referenced group's id in
        // fbasedataid_id. These ids, plus the current template id, go to the helper.
        List<Long> payRollGroupIds=(List<Long>) payRollGroups.stream().map(payRollGroup-> payRollGroup.getLong("fbasedataid_id")).collect(Collectors.toList());
        long calResultTplId=(long)this.getModel().getValue("id");
        // 通过查询数据库重新判断
        CalResultTplServiceHelper helper=new CalResultTplServiceHelper();
        DynamicObject[] defaultInfo=helper.getCalResultTplIsDefaultInfo(payRollGroupIds,calResultTplId);
        // An empty or null result means no conflicting default was found, and the operation goes
        // ahead without a prompt.
        if(defaultInfo==null||defaultInfo.length==0){
            return;
        }
        FormOperate source=(FormOperate) args.getSource();
        String confirmStr="";
        if(isSave){
            confirmStr="cal_result_after_confirm_save";
        }else{
            confirmStr="cal_result_after_confirm_submit";
        }
        // The variable is present only when confirmCallBack has re-invoked the operation after the
        // user pressed Yes. The first attempt is cancelled and a confirm is shown; the second
        // attempt passes straight through.
        if(!source.getOption().tryGetVariableValue(confirmStr, new RefObject<>())){
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks=null;
            if(isSave){
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsave", this);
            }else{
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsubmit", this);
            }
            // Maps the Cancel and Yes button result values to localized captions for the confirm
            // dialog.
            Map<Integer,String> btnNameMaps=new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CalResultTempleteBaseEdit_11", "swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "CalResultTempleteBaseEdit_12", "swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options=MessageBoxOptions.OKCancel;
            String msg=ResManager.loadKDString("当前所选薪资核算组部分或全部已存在默认模板，确认全部替换成当前模板？","CalResultTempleteBaseEdit_13","swc-hsas-formplugin",new Object[0]);
            // The model's change description is passed as the confirm's detail text.
            String changeDescStr=this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDescStr,options,ConfirmTypes.Default,confirmCallBacks,btnNameMaps);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The two add-item operations only open pickers here. The entries are filled later in
        // closedCallBack, once the modal returns.
        String optKey=args.getOperateKey();
        if(SWCStringUtils.equals(optKey,"resultcontent_additem")){
            openResultContentAddItem();
        }else if(SWCStringUtils.equals(optKey,"calperson_additem")){
            openCalPersonAddItem();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String optKey = e.getProperty().getName();
        if(SWCStringUtils.equals(optKey,"org")){
            changeOrg(e);
        }else if(SWCStringUtils.equals(optKey,"ishighlight")){
            setHighLightColor();
        }else if(SWCStringUtils.equals(optKey,"payrollgroups")){
            changePayRollGroup();
        }
    }

    private void changeOrg(PropertyChangedArgs e){
        // Only the first ChangeData is read, so one org value is assumed to change per event.
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        DynamicObject oldObj = (DynamicObject)changeData.getOldValue();
        DynamicObject newObj = (DynamicObject)changeData.getNewValue();
        SWCPageCache pageCache=new SWCPageCache(this.getView());
        // Trace for A to B: the cache holds old=A and new=B, and the confirm opens. On Cancel,
        // orgCancelCallBack sets the flag to false and restores A. That raises B to A here, where
        // the false flag is removed and no second prompt appears.
        if(!SWCObjectUtils.isEmpty(oldObj) && !SWCObjectUtils.isEmpty(newObj)){
            Long oldId=oldObj.getLong("id");
            Long newId=newObj.getLong("id");
            pageCache.put("orgOldId",oldId);
            pageCache.put("orgNewId",newId);
            Boolean isShowFrame=pageCache.get("isNeedShowFrame", Boolean.class);
            if(isShowFrame==null){
                this.getView().showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。",
                                "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("orgchangeclosed"));
            }else if(!isShowFrame){
                // 取消和撤销事件后的 重复触发
                // 此时该值已经在confirm函数的回调方法 orgCancelCallBack 中被置为 false
                pageCache.remove("isNeedShowFrame");
                return;
            }
        }else if(!SWCObjectUtils.isEmpty(oldObj) && SWCObjectUtils.isEmpty(newObj)){
            // 从有值到无值的变化
            Long oldId=oldObj.getLong("id");
            pageCache.put("orgOldId",oldId);
            // A null new id tells orgCancelCallBack that the org was cleared. Restoring it is then
            // an empty-to-value change, which raises no prompt, so no suppression flag is needed.
            pageCache.put("orgNewId",null);
            Boolean isShowFrame=pageCache.get("isNeedShowFrame", Boolean.class);
            if(isShowFrame==null){
                this.getView().showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。",
                                "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("orgchangeclosed"));
            }else if(!isShowFrame){
                // 取消和撤销事件后的 重复触发
                // 此时该值已经在confirm函数的回调方法 orgCancelCallBack 中被置为 false
                pageCache.remove("isNeedShowFrame");
                return;
            }
        }
    }

    /**
     * Clearing isdefault after a group change means the default choice must be made again for the
     * new set of groups.
     */
    private void changePayRollGroup(){
        // 根据薪资核算组任务设置是否默认模板的可用性
        // 薪资组改变后，需要重新判断是否默认模板设置项是否可用
        setIsDefaultByPayrolltask();
        this.getModel().setValue("isdefault",null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result=event.getResult();
        if(SWCStringUtils.equals(callBackId,"orgchangeclosed")){
            // Yes keeps the new org and drops data tied to the old one. Nulling payrollgroups
            // fires propertyChanged again, which disables and clears isdefault through
            // changePayRollGroup.
            if(MessageBoxResult.Yes.equals(result)){
                this.getModel().setValue("payrollgroups",null);
                this.getModel().deleteEntryData("resultlist");
            }else if(MessageBoxResult.Cancel.equals(result)){
                // Any result other than Yes or Cancel leaves the new org in place without clearing
                // the entries.
                orgCancelCallBack();
            }
        }else if(SWCStringUtils.equals(callBackId,"calresultdefaultsave")){
            if(MessageBoxResult.Yes.equals(result)){
                OperateOption option = OperateOption.create();
                // Only the variable's presence is tested by tryGetVariableValue in
                // isDefaultTplCheck, so the re-run save skips the confirm. On Cancel nothing is
                // re-invoked and the first attempt stays cancelled.
                option.setVariableValue("cal_result_after_confirm_save", Boolean.TRUE.toString());
                this.getView().invokeOperation("save", option);
            }
        }else if(SWCStringUtils.equals(callBackId,"calresultdefaultsubmit")){
            if(MessageBoxResult.Yes.equals(result)){
                OperateOption option = OperateOption.create();
                option.setVariableValue("cal_result_after_confirm_submit", Boolean.TRUE.toString());
                this.getView().invokeOperation("submit", option);
            }
        }
    }

    /**
     * Puts back the org id saved by changeOrg. When a real org was replaced, it first sets
     * isNeedShowFrame to false so the change event raised by the restore is swallowed instead of
     * prompting again.
     */
    private void orgCancelCallBack(){
        SWCPageCache pageCache=new SWCPageCache(this.getView());
        Long oldId=pageCache.get("orgOldId",Long.class);
        Long newId=pageCache.get("orgNewId",Long.class);
        if(newId==null){
            // Cleared-org case: restoring the value from empty does not reach the prompt branch,
            // so the flag is only removed.
            pageCache.remove("isNeedShowFrame");
            this.getModel().setValue("org",oldId);
        }else{
            pageCache.put("isNeedShowFrame",false);
            this.getModel().setValue("org",oldId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "additemclose": {
                addItemCloseEvent(evt);
                break;
            }
            case "addcalpersonclose": {
                addCalPersonCloseEvent(evt);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The picker's return becomes the whole payrolllist entry. Picker itemname goes to fieldname,
     * itemcategory to fieldtype and number to fieldnumber.
     */
    private void addCalPersonCloseEvent(ClosedCallBackEvent evt){
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        // A null or empty return, as when the picker is closed without choosing, leaves the
        // existing entry untouched.
        if(itemDatas==null||itemDatas.size()==0){
            // 弹出框没有选择任何返回值
            return;
        }
        DynamicObjectCollection calPersonDatas = this.getModel().getEntryEntity("payrolllist");
        if(calPersonDatas==null||calPersonDatas.size()==0){
            // 没有分录数据，直接执行后续操作
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Rows are built in one TableValueSetter batch inside beginInit and endInit.
            // updateView then refreshes the grid so the new rows show.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("fieldsource");
            vs.addField("fieldname");
            vs.addField("fieldtype");
            vs.addField("field");
            vs.addField("fieldnumber");
            vs.addField("perruleobj");
            for(DynamicObject dataObj:itemDatas){
                vs.addRow(new Object[]{dataObj.get("fieldsource"), dataObj.get("itemname"),dataObj.get("itemcategory"), dataObj.get("field"),dataObj.get("number"), dataObj.get("perruleobj")});
            }
            model.batchCreateNewEntryRow("payrolllist", vs);
            model.endInit();
            this.getView().updateView("payrolllist");
            return;
        }
        // 若果分录有值，执行复杂判断
        Map<String,String> aliasMap=new HashMap<>(16);
        for(DynamicObject calPersonObj:calPersonDatas){
            aliasMap.put(calPersonObj.getString("fieldnumber"),calPersonObj.getString("alias"));
        }
        // 清空分录
        this.getModel().deleteEntryData("payrolllist");
        // 保留已设置别名
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldsource");
        vs.addField("fieldname");
        vs.addField("fieldtype");
        vs.addField("field");
        vs.addField("fieldnumber");
        vs.addField("perruleobj");
        vs.addField("alias");
        for(DynamicObject dataObj:itemDatas){
            String number=(String) dataObj.get("number");
            String alias=aliasMap.get(number);
            // An empty alias is written as null rather than copied.
            if(SWCStringUtils.isNotEmpty(alias)){
                vs.addRow(new Object[]{dataObj.get("fieldsource"), dataObj.get("itemname"),dataObj.get("itemcategory"), dataObj.get("field"),dataObj.get("number"), dataObj.get("perruleobj"),alias});
            }else{
                vs.addRow(new Object[]{dataObj.get("fieldsource"), dataObj.get("itemname"),dataObj.get("itemcategory"), dataObj.get("field"),dataObj.get("number"), dataObj.get("perruleobj"),null});
            }
        }
        model.batchCreateNewEntryRow("payrolllist", vs);
        model.endInit();
        this.getView().updateView("payrolllist");
    }

    /**
     * Same replace-and-keep-alias flow as addCalPersonCloseEvent, but for resultlist, with aliases
     * keyed by itemunicodeid and stored in resultalias.
     */
    public void addItemCloseEvent(ClosedCallBackEvent evt){
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        if(itemDatas==null||itemDatas.size()==0){
            // 弹出框没有选择任何返回值
            return;
        }
        DynamicObjectCollection resultContentDatas=this.getModel().getEntryEntity("resultlist");
        if(resultContentDatas==null||resultContentDatas.size()==0){
            // 分录没有数，可直接批量新增分录行
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("itemnumber");
            vs.addField("itemunicodeid");
            vs.addField("itemcategory");
            vs.addField("itemname");
            for(DynamicObject dataObj:itemDatas){
                vs.addRow(new Object[]{dataObj.get("itemnumber"), dataObj.get("itemunicodeid"),dataObj.get("itemcategory"), dataObj.get("itemname")});
            }
            model.batchCreateNewEntryRow("resultlist", vs);
            model.endInit();
            this.getView().updateView("resultlist");
            return;
        }
        // 分录有数
        Map<String,String> aliasMap=new HashMap<>(16);
        // The alias map is built before deleteEntryData, because the existing rows are gone once
        // the entry is cleared.
        for(DynamicObject dataObj:resultContentDatas){
            String resultUnicode=dataObj.getString("itemunicodeid");
            aliasMap.put(resultUnicode,dataObj.getString("resultalias"));
        }
        // 清空分录
        this.getModel().deleteEntryData("resultlist");
        // 保留已设置别名
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("itemnumber");
        vs.addField("itemunicodeid");
        vs.addField("itemcategory");
        vs.addField("itemname");
        vs.addField("resultalias");
        // Returned items whose itemunicodeid matched an old row get that row's alias back; new
        // items get null.
        for(DynamicObject dataObj:itemDatas){
            String uniqueCode=(String) dataObj.get("itemunicodeid");
            String alias=aliasMap.get(uniqueCode);
            if(SWCStringUtils.isNotEmpty(alias)){
                vs.addRow(new Object[]{dataObj.get("itemnumber"), uniqueCode,dataObj.get("itemcategory"), dataObj.get("itemname"),alias});
            }else{
                vs.addRow(new Object[]{dataObj.get("itemnumber"), uniqueCode,dataObj.get("itemcategory"), dataObj.get("itemname"),null});
            }
        }
        model.batchCreateNewEntryRow("resultlist", vs);
        model.endInit();
        this.getView().updateView("resultlist");
    }

    /**
     * Opens the item picker modally as a child of this page. Its return data is read in
     * addItemCloseEvent as a collection of rows with itemnumber, itemunicodeid, itemcategory and
     * itemname.
     */
    private void openResultContentAddItem(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加项目", "CalResultTempleteBaseEdit_8", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this,"additemclose"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the person and profile picker modally; its return data is handled by
     * addCalPersonCloseEvent under the action id addcalpersonclose.
     */
    private void openCalPersonAddItem(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加人员及档案信息", "CalResultTempleteBaseEdit_9", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this,"addcalpersonclose"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 可选的基础资料限定为当前文档的主体
        String fieldKey=event.getProperty().getName();
        // Adds a filter so only payroll groups whose org equals the form's current org id can be
        // picked. This is why changing the org clears the chosen groups.
        if(SWCStringUtils.equals(fieldKey,"payrollgroups")){
            event.addCustomQFilter(new QFilter("org","=",this.getModel().getDataEntity().getLong("org.id")));
        }
    }

    /**
     * 添加项目前，需要保证已经选择了薪资核算组
     * @param args
     */
    private void checkPayRollGroupSelect(BeforeDoOperationEventArgs args){
        // Runs before the item picker opens. A null or empty selection cancels the operation with
        // a tip, so afterDoOperation's picker step depends on this check passing.
        DynamicObjectCollection payrollgroupObj = (DynamicObjectCollection)this.getModel().getValue("payrollgroups");
        if(payrollgroupObj==null || payrollgroupObj.size()==0){
            String msg=ResManager.loadKDString("请选择薪资核算组。","CalResultTempleteBaseEdit_0","swc-hsas-formplugin",new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * The colour field is shown and mandatory only while ishighlight is true. When highlighting is
     * off, the stored colour is set to null, so a hidden colour is not kept.
     */
    private void setHighLightColor(){
        Boolean isHighLightColor = (Boolean) this.getModel().getValue("ishighlight");
        this.getView().setVisible(isHighLightColor,"highlightcolor");
        ((FieldEdit) this.getControl("highlightcolor")).setMustInput(isHighLightColor);
        if(!isHighLightColor){
            this.getModel().setValue("highlightcolor",null);
        }
        // Refreshes the colour control so the visibility, mandatory flag and any cleared value
        // appear on the page.
        this.getView().updateView("highlightcolor");
    }
}
