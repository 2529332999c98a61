/*
 * Form plug-in for an agency-pay bill whose entry grid lists pay details and whose header panel
 * summarises them per currency. Load and bind hooks colour the on-hold column, format each row's
 * amount, set the bill status and build the summary panel once per page. Adding people is split in
 * two: the donothing_addent operation first flags write-back, then afterDoOperation opens a
 * filtered multi-select list of hsas_paydetail, and its close callback turns the chosen details
 * into entry rows and recomputes counts, colours, amounts and the panel. submitfi re-checks every
 * row against the same filter used for selection, then runs save with an isSubmit option so the
 * save step hides its own success message.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AgencyPayBillEdit extends AbstractBillPlugIn {

    /**
     * Action id that links the CloseCallBack created in openF7 to the branch in closedCallBack
     * that turns the selection into entry rows.
     */
    private static final String CALLBACKID_ADD_PERSON = "callBackIdAddPerson";
    // 总览界面
    private static final String KEY_OVERVIEW_SHOW = "overviewshow";
    // showdown 展开
    private static final String KEY_OPEN_OVERVIEW = "openoverview";
    // showup 折叠
    private static final String KEY_CLOSE_OVERVIEW = "closeoverview";
    // 展开html panel
    private static final String KEY_SHOWDOWN = "showdown";
    // 折叠html panel
    private static final String KEY_SHOWUP = "showup";
    // 子弹性容器容器
    private static final String KEY_FLEX_PANEL_SUB = "flexpanelap_sub";
    // 分隔线容器
    private static final String KEY_FLEX_PANEL_LINE = "flexpanelap_line";
    // 父容器
    private static final String KEY_FLEX_PANEL_PARENT = "flexpanelap_parent";
    // 代发信息展示容器（单个币别和多个币别都用这个表单显示）
    private static final String HSAS_AGENCYINFOPANEL = "hsas_agencyinfopanel";
    // 代发结果回写
	private static final String KEY_ISWRITEBACK = "iswriteback";
    // 代发金额
    private static final String KEY_PAYAMOUNT = "payamount";

    public final Log log = LogFactory.getLog(AgencyPayBillEdit.class);

    @Override
    public void afterLoadData(EventObject eventObject) {
    	// 设置禁付状态底色
		setOnHoldStatusColor();
        // Clears the changed flag after loading, so the freshly loaded bill is not reported as
        // modified.
        getModel().setDataChanged(false);
        // 编辑状态下展开详情分录，其他状态折叠
        AdvContainer adv = (AdvContainer) getControl("advconap3");
        OperationStatus viewStatus = this.getView()
            .getFormShowParameter()
            .getStatus();
        // Only EDIT expands advconap3; VIEW, ADDNEW and any other status collapse it.
        if (OperationStatus.EDIT.equals(viewStatus)) {
            adv.setCollapse(false);
        } else {
            adv.setCollapse(true);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
    	super.beforeBindData(eventObject);
    	//更新子页面标签名称
        UpdateTabNameHelper.updateTabName(getView(),"billno");
        // 仅首次进入页面时初始化代发信息容器
        String isFirstIn = (String) getView().getPageCache()
            .get("isFirstIn");
        // The page cache lives as long as the page, so the panel is built only on the first bind;
        // later rebuilds are triggered explicitly after rows are added or deleted.
        if (StringUtils.isEmpty(isFirstIn)) {
            getView().getPageCache()
                .put("isFirstIn", "true");
            // 设置代发信息容器
            initAgencyInfoPanel();
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
    	super.afterBindData(eventObject);
    	// 设置代发分录的金额
		setEntryAmount();
		// 单据状态设置
		setBillStatus();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only these two controls route their clicks to click().
        addClickListeners(KEY_OPEN_OVERVIEW,KEY_CLOSE_OVERVIEW);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control clkCtl = (Control) evt.getSource();
        String clkKey = clkCtl.getKey();
        switch (clkKey) {
            // Expand: swap the toggle controls, show the sub and line containers, then add one
            // panel per currency. The count map passed in is discarded because each inner map
            // already carries its own per-currency counts.
            case KEY_OPEN_OVERVIEW : // 点击展开按钮
                // 设置控件的显隐
                getView().setVisible(Boolean.FALSE,KEY_OPEN_OVERVIEW,KEY_SHOWDOWN);
                getView().setVisible(Boolean.TRUE,KEY_CLOSE_OVERVIEW,KEY_SHOWUP,
                    KEY_FLEX_PANEL_LINE,KEY_FLEX_PANEL_SUB);
                // 获取代发信息Map
                Map<String,Map<String,
                    Object>> infoMaps = getAgencyInfoMap(new HashMap<>(16));
                // 根据币别Map循环展示容器数据
                FlexPanelAp parenPanelAp = getFlexPanelAp(
                    "parenPanelAp");
                for (Map.Entry<String,Map<String,Object>> entry : infoMaps.entrySet()) {
                    showAgencyInfoPanelInCycle(entry.getValue(),parenPanelAp);
                }
                break;
            // Collapse: restore the toggle controls, then replace the parent and sub container
            // metadata with an empty container, which drops the child panels added by the last
            // expand.
            case KEY_CLOSE_OVERVIEW : // 点击折叠按钮
                // 设置控件的显隐
                getView().setVisible(Boolean.TRUE,KEY_OPEN_OVERVIEW,KEY_SHOWDOWN);
                getView().setVisible(Boolean.FALSE,KEY_CLOSE_OVERVIEW,KEY_SHOWUP,
                    KEY_FLEX_PANEL_SUB,KEY_FLEX_PANEL_LINE);
                // 删除容器中的子容器
                FlexPanelAp parentPanel = getFlexPanelAp(
                    "parenPanelAp");
                getView().updateControlMetadata(parentPanel.getKey(),
                        parentPanel.createControl());
                getView().updateControlMetadata(KEY_FLEX_PANEL_SUB,
                        parentPanel.createControl());
                break;
            default :
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // Both adding and deleting people set iswriteback on the model, so the next save knows
            // that entry membership changed.
            case "donothing_addent" : // 选择人员操作
            	getModel().setValue(KEY_ISWRITEBACK, Boolean.TRUE);
	            break;
            case "deleteentry": // 删除人员
            	getModel().setValue(KEY_ISWRITEBACK, Boolean.TRUE);
                break;
            case "save":
				Boolean isWriteBack = (Boolean) getModel().getValue(KEY_ISWRITEBACK);
				// A null model value is treated as false; the flag reaches the save operation as
				// the text "true" or "false" in its option.
				if (isWriteBack != null && isWriteBack)
	            	formOperate.getOption().setVariableValue(KEY_ISWRITEBACK, Boolean.TRUE.toString());
	            else
	            	formOperate.getOption().setVariableValue(KEY_ISWRITEBACK, Boolean.FALSE.toString());            	
                break;
            // An empty entry grid cancels submit with a tip. Otherwise each row's pay detail is
            // re-queried, and the whole submit is cancelled at the first row that no longer
            // qualifies.
            case "submitfi":
            	// 校验分录中的代发明细是否仍符合添加条件
            	DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
            	if (entryColl != null && !entryColl.isEmpty()) {
            		// 已选中分录中的代发明细id
            		Set<Long> detailIds = getEntryPayDetailIds();
            		long billId = getModel().getDataEntity().getLong("id");
            		// 薪资组
					long payrollGroupId = getModel().getDataEntity().getLong("payrollgrp.id");
					// 薪资核算组织id
					long orgId = getModel().getDataEntity().getLong("org.id");
            		// Uses the same AgencyPayHelper filter as the selection list, so a detail
            		// passes here only if it could still be picked now.
            		QFilter filter = AgencyPayHelper.getQFilter(billId, detailIds, payrollGroupId, orgId);
            		// 已关联本单据的代发明细也视为有效
					QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
					// An unsaved bill has id 0, so the OR branch that accepts details already
					// linked to this bill is added only for saved bills.
					if (billId != 0)
						filter.or(billIdFilter);
            		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            		DynamicObjectCollection detailDys = helper.queryOriginalCollection("id", filter.toArray());
            		Set<Long> enableDetailIds = new HashSet<>(detailDys.size());
            		for (DynamicObject detailDy : detailDys) {
            			enableDetailIds.add(detailDy.getLong("id"));
            		}
            		// Row numbers in the message are 1-based: if the third row's detail is missing
            		// from the result set, the error names row 3 and no later row is checked.
            		int index = 1;
            		for (DynamicObject ent : entryColl) {
						if (!enableDetailIds.contains(ent.getLong("paydetail.id"))) {
							String content = String.format(Locale.ROOT,
									ResManager.loadKDString("代发分录第%s行：数据发生变化，不符合添加条件，请确认调整。", "AgencyPaySaveValidator_1", "swc-hsas-opplugin", new Object[0]),
									index);
								getView().showErrorNotification(content);
								args.setCancel(true);
								return;
						}
						index++;
            		}
            		
            		// Validation has passed, so the bill is saved here, before submitfi itself
            		// runs; the isSubmit variable lets afterDoOperation recognise this save and
            		// hide its success message.
            		OperateOption option = OperateOption.create();
            		option.setVariableValue("isSubmit", "true");
            		getView().invokeOperation("save",option);
            		
            	} else {
            		String msg = ResManager.loadKDString("代发分录不能为空。", "AgencyPayBillEdit_0", 
            				"swc-hsas-formplugin", new Object[0]);
            		getView().showTipNotification(msg);
            		args.setCancel(true);
            		return;
            	}
            	break;
            default :
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // The list opens only after the operation has run, so a cancelled donothing_addent
            // shows nothing.
            case "donothing_addent" : // 选择人员操作
                // 弹出F7选择框
                openPayDetailF7();
                break;
            // Counts and the summary panel are recomputed from the rows left after deletion.
            case "deleteentry": // 删除人员
                // 调整代发笔数合计
                adjustCountInfo();
                // 重新初始化容器
                initAgencyInfoPanel();
                break;
            // After submit the view is switched from VIEW to EDIT and refreshed; on reload
            // afterLoadData therefore expands advconap3.
            case "submitfi":
            	FormShowParameter param = getView().getFormShowParameter();
            	if (OperationStatus.VIEW.equals(param.getStatus())) {
            		param.setStatus(OperationStatus.EDIT);
            	}
            	getView().invokeOperation("refresh");
            	break;
            case "save":
            	FormOperate formOperate = (FormOperate) args.getSource();
            	// Only whether the isSubmit variable exists is tested; the value put into the
            	// RefObject is not read.
            	boolean isFromSubmit = formOperate.getOption().tryGetVariableValue("isSubmit", new RefObject<>());
            	OperationResult result = args.getOperationResult();
            	if (isFromSubmit && result.isSuccess())
            		result.setShowMessage(false);
            	break;
            // Reverses the submitfi switch: an EDIT view returns to VIEW after unsubmit.
            case "unsubmit":
            	FormShowParameter formParam = getView().getFormShowParameter();
            	if (OperationStatus.EDIT.equals(formParam.getStatus())) {
            		formParam.setStatus(OperationStatus.VIEW);
            	}
            	break;
            default :
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actId = event.getActionId();
        // Any other action id is ignored.
        switch (actId) {
            case CALLBACKID_ADD_PERSON : // 选择人员后回调
                // 将选择的结果添加到明细分录中
                addClosedCallBackEvent(event);
                break;
            default :
                break;
        }
    }

    /*
     * 设置禁付状态底色
     */
    private void setOnHoldStatusColor() {
		// Builds one style entry per row, keyed r (row index), c (column onholdstatus) and s
		// (style from OnHoldBillHelper), and sends them all in a single setCellStyle call; an
		// empty grid sends an empty list.
		DynamicObjectCollection subEntryEntityList = getModel().getEntryEntity("entryentity");
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		// 设置单元格颜色的对象
		List<Map<String, Object>> rowStyle = new ArrayList<>(10);
		for (int i = 0; i < subEntryEntityList.size(); i++) {
			// 分录记录
			DynamicObject object = subEntryEntityList.get(i);
			// 禁付状态
			String onHoldStatus = object.getString("paydetail.onholdstatus");
			Map<String, Object> val = new HashMap<>(4);
			val.put("r", i);
			// 禁付分录为onholdstatus
			val.put("c", "onholdstatus");
			val.put("s", OnHoldBillHelper.getOnHoldStatusStyle(onHoldStatus));
			rowStyle.add(val);
		}
		clientViewProxy.invokeControlMethod("entryentity", "setCellStyle", new Object[] {rowStyle});
    }

    /*
     * 选择人员回调方法
     */
    private void addClosedCallBackEvent(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // The selection is null when the list is closed without choosing, and then nothing
        // changes. Rows must be added before the following steps, because each of them reads the
        // entry collection again.
        ListSelectedRowCollection dataColl = (ListSelectedRowCollection) returnData;
        // 点击×不选人员
        if (dataColl == null) {
            return;
        }
        // 根据选中的代发明细id查询代发明细
        DynamicObject[] payDetails = queryDataForEnt(
            dataColl.getPrimaryKeyValues());
        // 将代发明细的数据填写到代发分录中
        addDetailToEnt(payDetails);
        // 代发笔数合计调整
        adjustCountInfo();
        // 设置禁付状态底色
        setOnHoldStatusColor();
        // 设置代发分录的金额
        setEntryAmount();
        // 重新渲染代发信息区域
        initAgencyInfoPanel();
    }

    /*
     * 将代发明细的数据填写到代发分录中
     */
    private void addDetailToEnt(DynamicObject[] payDetails) {
        // Each row is a positional array whose order must match the fields registered in
        // initTableValueSetter; reordering one without the other writes values into the wrong
        // columns. Operator and date are the same for every row in a batch.
        IDataModel dataModel = getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsData = new TableValueSetter();
        initTableValueSetter(vsData);
        Date nowDate = new Date();
        long nowUserId = RequestContext.get()
            .getCurrUserId();
        for (DynamicObject detail : payDetails) {
            // The payer is the default agent-pay org of the pay subject history, or 0 if there is
            // none.
            long payerId = getDefaultPayer(
                detail.getDynamicObject("paysubjecthis"));
            vsData.addRow(new Object[] {detail.getLong("id") // paydetail
                , detail.getLong("salaryfilehis.id"), // 历史雇佣档案
                detail.getLong("paysubjecthis.id"), // paysubject
                payerId, nowUserId, nowDate, detail.getLong("caltask.payrollgroup.id"), // 薪资组
                "0", // 发放状态
                detail.getLong("perbankcard.id"), // 代发人收款银行
                detail.getLong("paytype.id")});// 工资支付类型
        }
        // 创建新行
        model.beginInit();
        // Rows are created in one batch between beginInit and endInit, and the grid is then
        // redrawn with updateView so the client shows them.
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        getView().updateView("entryentity");
    }

    /*
     * 获取默认的付款方
     */
    private long getDefaultPayer(DynamicObject paySubjectHis) {
        // The first payorgent row marked isdefault wins; a null subject or no default row gives 0.
        if (paySubjectHis == null) {
            return 0;
        }
        DynamicObjectCollection entryentity = paySubjectHis
            .getDynamicObjectCollection("payorgent");
        for (DynamicObject ent : entryentity) {
            if (ent.getBoolean("isdefault")) {
                return ent.getLong("agentpayorg.id");
            }
        }
        return 0;
    }

    /*
     * 初始化tablevusetter头信息
     */
    private void initTableValueSetter(TableValueSetter vsData) {
        // Column order for addDetailToEnt's row arrays: paysubjecthis.id fills paysubjectv and
        // perbankcard.id fills perbankcardv.
        vsData.addField("paydetail");
        vsData.addField("salaryfilehis");
        vsData.addField("paysubjectv");
        vsData.addField("agentpayorg");
        vsData.addField("operator");
        vsData.addField("operatedate");
        vsData.addField("payrollgroup");
        vsData.addField("paystate");
        vsData.addField("perbankcardv");
        vsData.addField("paytype");
    }

    /*
     * 查询要添加到分录中的代发明细
     */
    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        // 获取代发明细dyo
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
            "hsas_paydetail");
        // Loads only what addDetailToEnt reads; payorgent is included because getDefaultPayer
        // scans it for the default payer.
        String selectFields = "id,salaryfilehis.id,paysubjecthis.id,paysubjecthis.payorgent,"
            + "caltask.payrollgroup.id,perbankcard.id,paytype.id";
        // The keys come straight from the list selection, so only the chosen details are returned.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", primaryKeyValues)};
        return helper.query(selectFields, filters);
    }

    /*
     * 打开F7界面
     */
    private void openPayDetailF7() {
    	// 过滤已存在的人员
        // 已选中分录中的代发明细id
    	Set<Long> detailIds = getEntryPayDetailIds();
        long billId = getModel().getDataEntity().getLong("id");
     	// 薪资组
        long payrollGroupId = getModel().getDataEntity().getLong("payrollgrp.id");
        // 薪资核算组织id
        long orgId = getModel().getDataEntity().getLong("org.id");
		// Both filter branches exclude details already present in the grid. The second branch, for
		// saved bills only, lets details already linked to this bill be chosen again, for example
		// after their rows were deleted. The "not in" clause is skipped when the grid is empty.
		QFilter filter = AgencyPayHelper.getQFilter(billId, detailIds, payrollGroupId, orgId);
		if(detailIds.size() > 0) 
			filter.and("id", "not in", detailIds);
		// 已关联本单据但不在分录中的代发明细可重新选择
		QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
		if(detailIds.size() > 0) 
			billIdFilter.and("id", "not in", detailIds);
		if (billId != 0)
			filter.or(billIdFilter);
        // 弹出F7
        openF7("hsas_paydetail", true, CALLBACKID_ADD_PERSON,
        		filter);
    }

	/**
	 * Collects the pay-detail ids of the current rows, skipping rows with id 0. The set is sized
	 * for the row count plus a third, so 30 rows give an expected size of 40.
	 */
	private Set<Long> getEntryPayDetailIds() {
		DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        int estimatedSize = (coll.size() * 4 / 3);
		Set<Long> billIds = Sets.newHashSetWithExpectedSize(estimatedSize);
        for (DynamicObject dynamicObject : coll) {
        	long paydetailId = dynamicObject.getLong("paydetail.id");
        	if (paydetailId != 0)
        		billIds.add(paydetailId);
        }
		return billIds;
	}

    /*
     * 打开代发明细F7
     */
    private void openF7(String formId, boolean isMultiSelect,
            String actionId, QFilter filter) {
        // The filter limits which details the list offers, and the close callback returns the
        // selection to this plug-in under actionId.
        ListShowParameter para = ShowFormHelper
            .createShowListForm(formId, isMultiSelect);
        para.getListFilterParameter()
            .setFilter(filter);
        para.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(para);
    }

    /*
     * 获取代发信息的Map，map的key值为币别id，value为币别名称，币别标记，币别id，金额精度，发放笔数合计，发放金额合计，发放成功数合计，发放失败数合计
     */
    private Map<String, Map<String, Object>> getAgencyInfoMap(Map<String,Integer> countMap){
        // Groups rows by currency id and totals amount, row count and success (paystate "1") and
        // failure (paystate "-1") per currency; any other state counts toward the total only.
        // Name, sign and precision come from the first row of each currency. Example: CNY rows 100
        // (state 1) and 50 (state 0) plus a USD row 20 (state -1) give CNY amount 150, total 2,
        // success 1; USD amount 20, total 1, failure 1; and countMap holds 3, 1, 1.
        DynamicObjectCollection ents = getModel().getEntryEntity("entryentity");
        int totalCount = 0;
        int successCountAll = 0;
        int failureCountAll = 0;
        Map<String,Map<String,Object>> infoMaps = new HashMap<>(ents.size());
        for (DynamicObject dyObj : ents) {
            BigDecimal amount = dyObj.getBigDecimal("paydetail.payamount");
            String curName = dyObj.getString("paydetail.paycurrency.name");
            String curSign = dyObj.getString("paydetail.paycurrency.sign");
            long curId = dyObj.getLong("paydetail.paycurrency.id");
            // 金额精度
            Object curScale = dyObj.get("paydetail.paycurrency.amtprecision");
            String payState = dyObj.getString("paystate");

            Map<String,
                Object> panelInfo = infoMaps.get(String.valueOf(curId));
            int successCount = 0;
            int failureCount = 0;
            if (panelInfo == null) {
                panelInfo = new HashMap<>(16);
                panelInfo.put("currencyName",curName);
                panelInfo.put("currencySign",curSign);
                panelInfo.put("currencyId",curId);
                panelInfo.put("amount",amount);
                //设置金额精度
                panelInfo.put("currencyScale",curScale);
                panelInfo.put("totalCount",1);
                if (SWCStringUtils.equals(payState,"1")) {
                    successCount = 1;
                } else if (SWCStringUtils.equals(payState,"-1")) {
                    failureCount = 1;
                }
                panelInfo.put("successCount",successCount);
                panelInfo.put("failureCount",failureCount);
            } else {
                BigDecimal addRes = amount.add((BigDecimal)panelInfo.get("amount"));
                panelInfo.put("amount",addRes);
                panelInfo.put("totalCount",(Integer)panelInfo.get("totalCount") + 1);
                if (SWCStringUtils.equals(payState,"1")) {
                    successCount = (Integer)panelInfo.get("successCount") + 1;
                    panelInfo.put("successCount",successCount);
                } else if (SWCStringUtils.equals(payState,"-1")) {
                    failureCount = (Integer)panelInfo.get("failureCount") + 1;
                    panelInfo.put("failureCount",failureCount);
                }
            }
            infoMaps.put(String.valueOf(curId),panelInfo);

            // 对总数记录的更新
            if (SWCStringUtils.equals(payState,"1")) {
                successCountAll = successCountAll + 1;
            } else if (SWCStringUtils.equals(payState,"-1")) {
                failureCountAll = failureCountAll + 1;
            }
            totalCount = totalCount + 1;
        }
        countMap.put("totalCount",totalCount);
        countMap.put("successCountAll",successCountAll);
        countMap.put("failureCountAll",failureCountAll);
        return infoMaps;
    }

    /*
     * 代发信息横栏展示的表单
     */
    private void showAgencyInfoPanel(boolean isAll,Map<String,Object> infoPanel,
            int totalCount,int successCount,int failureCount,String targetKey) {
        // Counts are always passed; amount and currency fields are passed only when isAll is true.
        // The panel form is drawn inside the container named by targetKey.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("totalcount",totalCount);
        // 为true时把币别信息设置到横栏中
        showParameter.setCustomParam("isAll",isAll);
        showParameter.setCustomParam("successcount",successCount);
        showParameter.setCustomParam("failurecount",failureCount);
        if (isAll) {
            Object currencyName = infoPanel.get("currencyName");
            Object currencySign = infoPanel.get("currencySign");
            Object currencyScale = infoPanel.get("currencyScale");
            Object amount = infoPanel.get("amount");
            showParameter.setCustomParam("amount",amount);
            showParameter.setCustomParam("currencyName",currencyName);
            showParameter.setCustomParam("currencySign",currencySign);
            showParameter.setCustomParam("currencyScale",currencyScale);
        }
        showParameter.getOpenStyle()
            .setShowType(ShowType.InContainer);
        showParameter.getOpenStyle()
            .setTargetKey(targetKey);
        showParameter.setFormId(HSAS_AGENCYINFOPANEL);
        getView().showForm(showParameter);
    }

    /*
     * 多个币别的代发信息横栏循环展示，每一个币别一行
     */
    private void showAgencyInfoPanelInCycle(Map<String,Object> infoPanel,
            FlexPanelAp parentAp) {
        // 子容器序号保证同一毫秒内创建的子容器标识不重复
        String subKey = "subPanelAp" + System.currentTimeMillis() + "_" + parentAp.getItems().size();
        // The child container must exist on the client before showForm can target it, so it is
        // registered and attached to the parent first, and the panel is drawn into it afterwards.
        FlexPanelAp subFlexPanelAp = new FlexPanelAp();
        subFlexPanelAp.setKey(subKey);
        subFlexPanelAp.setId(subKey);
        subFlexPanelAp.setWidth(new LocaleString("100%"));
        // 不画布局，流式打印子容器
        getView().updateControlMetadata(subFlexPanelAp.getKey(),
                subFlexPanelAp.createControl());
        parentAp.getItems().add(subFlexPanelAp);
        getView().updateControlMetadata(parentAp.getKey(),
                parentAp.createControl());
        // 在子容器中画界面
        showAgencyInfoPanel(true,infoPanel,(Integer) infoPanel.get("totalCount"),
            (Integer) infoPanel.get("successCount"),
            (Integer) infoPanel.get("failureCount"),subKey);
        // The sub container is then rebuilt from the parent, which now holds every child added so
        // far in this loop.
        getView().updateControlMetadata(KEY_FLEX_PANEL_SUB,
                parentAp.createControl());
    }

    /*
     * 获取一个弹性布局容器
     */
    private FlexPanelAp getFlexPanelAp(String key) {
        // Row-direction container that wraps its children and centres them; its key doubles as its
        // id. Every caller passes "parenPanelAp".
        FlexPanelAp parentAp = new FlexPanelAp();
        parentAp.setWidth(new LocaleString("100%"));
        parentAp.setKey(key);
        parentAp.setId(key);
        // 允许wrap换行
        parentAp.setWrap(true);
        // 按行展示
        parentAp.setDirection("row");
        // wrap里面的显示方向
        parentAp.setAlignContent("flex-start");
        parentAp.setAlignItems("flex-start");
        // 中间对齐
        parentAp.setJustifyContent("center");
        return parentAp;
    }

    /*
     * 调整代发笔数合计
     */
    private void adjustCountInfo() {
        // paidcount counts rows with paystate "1" and unpaycount rows with "-1". totalcount is all
        // rows minus those whose detail is on hold with ABANDON status, so 5 rows with one
        // abandoned give 4.
        int unpayCount = 0;
        int totalCount = 0;
        int successCount = 0;
        int unpayCountofStop = 0;
        int unpayCountofAbandon = 0;
        
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        for(DynamicObject ent : entryEntity) {
        	String payState = ent.getString("paystate");
        	int onholdStatus = ent.getInt("paydetail.onholdstatus");
        	if(SWCStringUtils.equals(payState, "1"))
        		successCount += 1;
        	else if(SWCStringUtils.equals(payState, "-1")) {
        		unpayCount += 1;
        	}
        	if(onholdStatus == OnHoldStatusEnum.STATUS_STOPPAY.getCode())
        		unpayCountofStop += 1;
        	else if(onholdStatus == OnHoldStatusEnum.ABANDON.getCode())
        		unpayCountofAbandon += 1;
        }
        totalCount = entryEntity.size() - unpayCountofAbandon;
		getModel().setValue("totalcount", totalCount);
		getModel().setValue("unpaycount", unpayCount);
		getModel().setValue("paidcount", successCount);
    }

    /*
     * 设置代发分录的金额
     */
    private void setEntryAmount() {
    	// The loop index matches the grid row index, so each row gets its own display string: the
    	// currency sign followed by the amount rounded to that currency's precision and then
    	// formatted by AgencyPayHelper.
    	DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
    	int index = 0;
    	for(DynamicObject dyObj : entryEntity) {
    		String curSign = dyObj.getString("paydetail.paycurrency.sign");
    		int curScale = dyObj.getInt("paydetail.paycurrency.amtprecision");
    		BigDecimal amount = dyObj.getBigDecimal("paydetail.payamount");
    		BigDecimal bigDecimal = AgencyPayHelper.setAmountScale(amount, curScale);
    		String amountStr = AgencyPayHelper.formateDecimal(bigDecimal.toString());
    		getModel().setValue(KEY_PAYAMOUNT, curSign + amountStr, index);
    		index++;
    	}
    }

    /*
     * 重新加载代发信息显示
     */
    private void initAgencyInfoPanel() {
        // The sub and line containers are hidden first in every case. With no rows, a zero-count
        // panel is shown without currency data. With one currency, that currency's panel is shown
        // with the overall counts, which equal its own. With several currencies, only the overall
        // counts are shown and the expand toggle appears in its collapsed state. Whenever rows
        // exist, the parent and sub containers are reset to empty, which removes panels from any
        // earlier expand.
        Map<String, Integer> countMap = new HashMap<>(16);
        Map<String, Map<String, Object>> infoMaps = getAgencyInfoMap(countMap);
        getView().setVisible(Boolean.FALSE,KEY_FLEX_PANEL_SUB,KEY_FLEX_PANEL_LINE);
        if(infoMaps.isEmpty()) {
        	showAgencyInfoPanel(false,new HashMap<>(),0,0,0,
        			KEY_FLEX_PANEL_PARENT);
        	getView().setVisible(Boolean.FALSE,KEY_OVERVIEW_SHOW);
        } else if (infoMaps.size() == 1) {
            for (Map.Entry<String,Map<String,Object>> entry : infoMaps.entrySet()) {
                showAgencyInfoPanel(true,entry.getValue(),
                    countMap.get("totalCount").intValue(),
                    countMap.get("successCountAll").intValue(),
                    countMap.get("failureCountAll").intValue(),
                    KEY_FLEX_PANEL_PARENT);
            }
            getView().setVisible(Boolean.FALSE,KEY_OVERVIEW_SHOW);
            FlexPanelAp parenPanelAp = getFlexPanelAp(
                    "parenPanelAp");
            getView().updateControlMetadata(parenPanelAp.getKey(),
                    parenPanelAp.createControl());
            getView().updateControlMetadata(KEY_FLEX_PANEL_SUB,
                    parenPanelAp.createControl());
        } else {
        	showAgencyInfoPanel(false,new HashMap<>(),
        			countMap.get("totalCount").intValue(),
        			countMap.get("successCountAll").intValue(),
        			countMap.get("failureCountAll").intValue(),
        			KEY_FLEX_PANEL_PARENT);
        	getView().setVisible(Boolean.TRUE,KEY_OVERVIEW_SHOW,
        			KEY_SHOWDOWN, KEY_OPEN_OVERVIEW);
            getView().setVisible(Boolean.FALSE,KEY_CLOSE_OVERVIEW,
            		KEY_SHOWUP);
        	FlexPanelAp parenPanelAp = getFlexPanelAp(
                    "parenPanelAp");
            getView().updateControlMetadata(parenPanelAp.getKey(),
                parenPanelAp.createControl());
            getView().updateControlMetadata(KEY_FLEX_PANEL_SUB,
                parenPanelAp.createControl());
        }
    }
    
	/*
	 * 单据状态设置
	 */
	private void setBillStatus() {
		// Maps the audit status codes A, B, and J or K to the VIEW, SUBMIT and AUDIT bill
		// statuses; any other value leaves the bill status as it is.
		String auditStatus = (String) getModel().getValue("auditstatus");
		if ("A".equals(auditStatus))
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
		else if ("B".equals(auditStatus))
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
		else if ("J".equals(auditStatus) || "K".equals(auditStatus))
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
	}

}
