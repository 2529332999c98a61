/*
 * Backs the edit page of a pay setting document, whose entry rows pair a salary item with a pay
 * type, bank card, payment way, rate or amount, currency and pay subject. While grid data is
 * packaged, it enables either the rate or the amount cell of each row and shows the operation
 * column only for pay categories in NEEDBANKCARDIDS. Saving can be held back by a confirm dialog
 * that reruns the same operation with an "ignore" option. A page-cache flag records manual edits
 * and is handed to the save operation. "Generate by rule" runs UpdateCoverStrategy and shows a
 * preview form whose close callback replaces every entry row, and bank card selection writes the
 * chosen card back to the current row.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @描述:薪资发放设置
 */
public class SalaryPaySettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{

	/**
	 * Written to only in removeMutexLock, when closing the mutex fails.
	 */
	private Log log = LogFactory.getLog(SalaryPaySettingEdit.class);
	private static final String PERSON_NAME = "personName"; // 人员
	private static final String SOCAIRELTYPE = "socialreltypeid"; // 社会关系
	private static final String RECEIVER_NAME = "receivername"; // 收款人姓名
	private static final String PAY_TYPE = "paytype"; // 发放类型
	private static final String PAY_SUBJECT = "paysubject"; // 支出科目
	private static final String BANK_ACCOUNT = "bankaccount"; // 银行账号
	private static final String PERBANKCARD = "perbankcard"; // 银行卡
	private static final String SALARY_ITEM_SHOW = "salaryitemshow"; // 实发项目
	private static final String PAY_WAY = "paymentway"; // 发放方式
	private static final String PAY_RATE = "payrate"; // 发放占比(%)
	private static final String PAY_AMOUNT = "payamount"; // 发放金额
	private static final String CURRENCY = "currency"; // 发放币种
	private static final String ISMANUALLYMODIFY = "ismanuallymodify"; // 是否手工修改
	private static final String AUTOMATICALLY = "1"; // 币种决策·自动识别
	private static final String CUSTOMIZE = "0"; // 币种决策·自定义
	private static final String UNLIMITED = "0"; // 收款人类型·不限制
	private static final String PAY_TYPE_BY_BANK = "1"; // 发放类型为银行
	private static final String IS_MAIN_ACCOUNT = "1"; // 是否主账号
	/**
	 * Payment way codes, compared as strings with the paymentway field: "0" means by proportion
	 * (payrate is used) and "1" means by amount (payamount is used).
	 */
	private static final String PAY_BY_PROPORTION = "0"; // 计算发放金额·按比例
	private static final String PAY_BY_AMOUNY = "1"; //计算发放金额·按金额
	private static final String CHECK_CURRENCY = "0"; // 发放币种自动决策·核算币种
	private static final String ACCOUNT_CURRENCY = "2"; // 发放币种自动决策·账户币种
	private static final String DESIGNATED_CURRENCY = "1"; // 发放币种自动决策·指定币种
	private static final String MODIFY_AFTER_AUDIT = "modifyafteraudit";
	private static final String DELETE_ENTRY = "deleteentry"; // 删除薪资设置
	private static final String RED_RAW = "redraw"; // 按规则生成按钮
	/**
	 * Permission item id passed to hasPerm before the rule generation runs.
	 */
	private static final String RED_RAW_ID = "0ZCPQTAXK3F7"; //按规则生成权限ID
	private static final String SELECTBANKCARD = "selectbankcard"; //选择银行卡按钮
	private static final String KEY_HRPI_PER_BANK_CARD="hrpi_perbankcard";//银行卡实体
	/**
	 * Callback id of the save confirm dialog; confirmCallBack uses it to rerun the stored
	 * operation.
	 */
	private static final String CALL_BACK_CHECK_DATA = "call_back_check_data";
	/**
	 * Close callback id of the rule preview form; its return data is applied by setDataToEntity.
	 */
	private static final String CALL_BACK_CREATE_RULE = "call_back_create_rule";
	private static final String KEY_EMPLOYEE_ID="employee.id";
	private static final String	KEY_NEWENTRY = "donothing_newentry";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// itemClick acts only on the redraw key from these toolbars; every other key falls to the
		// default branch.
		this.addItemClickListeners("advcontoolbarap1");
		this.addItemClickListeners("advtoolbar");
		BasedataEdit paySubject = (BasedataEdit) this.getView().getControl(PAY_SUBJECT);
		// Routes the pay subject lookup to beforeF7Select, which filters it by the page's country
		// and org parameters.
		paySubject.addBeforeF7SelectListener(this);
	}

	@Override
	public void initialize() {
		EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
		// Runs for each cell as grid data is packaged for the client, so each row's enabled and
		// visible state is worked out from that row's own data.
		entryGrid.addPackageDataListener(pkEvent -> {
			Object source = pkEvent.getSource();
			if(source instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) source).getKey())){
				List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				Long payKindId = pkEvent.getRowData().getLong("paytype.paycategory.id");
				for (OperationColItem operationColItem : operationColItems) {
					// 发放类型需要银行卡时才显示操作列，否则不显示
					if(!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId)){
						operationColItem.setVisible(false);
					}
				}
			}
			if (source instanceof DecimalEdit) {
				String payWay = pkEvent.getRowData().getString("paymentway");
				// seq is 1-based but setEnable takes a 0-based row index, so seq 3 addresses row
				// 2.
				int seq = pkEvent.getRowData().getInt("seq");
				if (PAY_AMOUNT.equals(((DecimalEdit) source).getKey())) {
					// Only the proportion code "0" disables amount and enables rate; any other
					// value, empty included, does the opposite in the block below.
					if (PAY_BY_PROPORTION.equals(payWay)) {
						((DecimalEdit) source).setEnable("",false,seq - 1);
					}else {
						((DecimalEdit) source).setEnable("",true,seq - 1);
					}
				}
				if (PAY_RATE.equals(((DecimalEdit) source).getKey())) {
					if (PAY_BY_PROPORTION.equals(payWay)) {
						((DecimalEdit) source).setEnable("",true,seq - 1);
					}else {
						((DecimalEdit) source).setEnable("",false,seq - 1);
					}
				}
			}
		});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		for(int i=0 ; i<entryentity.size() ; i++){
			DynamicObject entryRow = (DynamicObject)entryentity.get(i);
			String salaryItemMark = entryRow.getString("salaryItemMark");
			// A salary item id of 0 means no item is linked, so the free-text mark is shown
			// instead of the item name.
			String salaryitemshow = entryRow.getLong("salaryitem.id") == 0 ? salaryItemMark : entryRow.getString("salaryitem.name");
			// Bracketing the write with beginInit and endInit fills this display-only column
			// without going through propertyChanged, which would otherwise set the manual-modify
			// flag.
			this.getModel().beginInit();
			this.getModel().setValue(SALARY_ITEM_SHOW, salaryitemshow, i);
			this.getModel().endInit();
		}
		// Values written in init mode are pushed to the client by this refresh.
		this.getView().updateView("entryentity");

		initTips();
		// 界面初始化完成后，清除脏数据标记
		this.getModel().setDataChanged(false);
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		final String itemKey = evt.getItemKey();
		switch (itemKey) {
		case RED_RAW:

			// 判断当前用户是否拥有按规则生成的权限
			long userId = RequestContext.get().getCurrUserId();
			// Checks the current user against the application, this entity and the rule generation
			// permission item; without it only a no-permission notice is shown.
			boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", this.getView().getEntityId(), RED_RAW_ID);
			if (permFlag) {
				this.selectPaySettingConfig();
			} else {
				this.getView().showErrorNotification(SWCPermissionServiceHelper
						.getNoPermTips(ResManager.loadKDString("按规则生成", "SalaryPaySettingEdit_17", "swc-hsas-formplugin")));
			}
			break;
		default:
			break;
		}
	}
	

	/**
	 * 设置保存校验，提交和保存的校验规则
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// The three save-like keys share the same check and the same manual-modify hand-off.
		if (SWCStringUtils.equals(operateKey, "save") || SWCStringUtils.equals(operateKey, "saveafteraudit")
				|| "formsave".equals(operateKey)) {
			// The "ignore" option is set only when confirmCallBack reruns the operation, so the
			// check runs once and the confirmed rerun skips it.
			if (SWCStringUtils.isEmpty((String)operate.getOption().getVariableValue("ignore", null))){
				checkData(args,operateKey);
			}
			// Copies the page-cache flag into the operation option so the save operation sees
			// whether the user edited rows. This runs even when checkData has just cancelled the
			// operation.
			setChange(operate.getOption());
		}

		// Adding a row, picking a bank card and deleting a row all count as manual edits, besides
		// field changes in propertyChanged.
		if(SWCStringUtils.equals(operateKey, "newentry") ||
				SWCStringUtils.equals(operateKey, SELECTBANKCARD)||
				SWCStringUtils.equals(operateKey, DELETE_ENTRY)){
			setDataChange(Boolean.TRUE);
		}
		
}

	/**
	 * 操作后处理：新增行默认值、保存后银行卡提示、选择银行卡
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		if (SWCStringUtils.equals(opKey, "newentry")){
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// The new row is the last one, so size - 1 addresses it; the guard skips the defaults
			// when the entry is empty.
			int size = entryEntity.size();
			if (size > 0) {
				DynamicObject dynamicObjects = entryEntity.get(size - 1);
				DynamicObject payType = dynamicObjects.getDynamicObject("paytype");
				if (payType == null){
					getModel().setValue("paytype",null,size - 1);
				}
				// 默认换算币种
				String salaryFileId = (String)getView().getFormShowParameter().getCustomParam("salaryfileid");
				// The default currency comes from the salary file id passed to this page as a
				// custom parameter.
				Long defaultCurrencyId = SWCSalaryFileServiceHelper.getCurrencyId(salaryFileId);
				getModel().setValue("currency",defaultCurrencyId,size - 1);
			}
		}
		if (SWCStringUtils.equals(opKey, "saveafteraudit") || SWCStringUtils.equals(opKey, "save") || SWCStringUtils.equals(opKey, "formsave")) {
			OperationResult operationResult = args.getOperationResult();
			if(null != operationResult){
				// A failed save on the hsas_paysetting entity sets the header status back to "A".
				if(!operationResult.isSuccess()){
					String name = this.getModel().getDataEntityType().getName();
					if("hsas_paysetting".equals(name)){
						this.getModel().setValue("status", "A");
					}
				}else{
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
					List<String> errorList = new ArrayList<String>(10);
					// After a successful save, rows whose pay category needs a card but whose card
					// id is 0 are gathered as warnings. The save itself is not undone.
					for (int index = 0; index < entryEntity.size(); index++) {
						DynamicObject entryData = entryEntity.get(index);
						long payCategoryId = entryData.getLong("paytype.paycategory.id");
						long perBankCardId = entryData.getLong("perbankcard.id");
						if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId) && perBankCardId == 0L) {
							//单据上有未维护银行卡信息的分录，在结果界面中提醒；（“第？行：未维护银行卡信息，将无法进行薪资发放，请及时更新”）
							errorList.add(String.format(Locale.ROOT,
									ResManager.loadKDString("“薪资发放设置” 第%s行：未维护银行卡信息，将无法进行薪资发放，请及时更新。",
											"SalaryPaySettingEdit_18", "swc-hsas-formplugin"), String.valueOf(index + 1)));
						}
					}
					// With no warning, no result form is shown.
					if(errorList.isEmpty()) return;
					// 弹出集中显示类多选框
					String title = ResManager.loadKDString("保存成功","SalaryPaySettingEdit_19",
							"swc-hsas-formplugin");
					// Shows the warnings in a result form titled as a successful save.
					FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title, errorList);
					getView().showForm(parameters);
				}
			}
		}
		// The card picker opens only after the selectbankcard operation has finished.
		if (SWCStringUtils.equals(opKey, SELECTBANKCARD)){
			this.showPersonBankForm();
		}
	}

	/**
	 * 移除互斥锁
	 */
	private void removeMutexLock() {
		// Releases the "modify" lock held on this entity's id. The close in finally runs even if
		// the release throws, and a failed close is only logged.
		String key = this.getView().getEntityId();
		String pkId = this.getModel().getDataEntity().getString("id");
		DataMutex dataMutex = DataMutex.create();
		try {
			dataMutex.release(pkId, key, "modify");
		} finally {
			try {
				dataMutex.close();
			} catch (IOException e) {
				this.log.error("removeMutexLock error");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		final String actionId = event.getActionId();
		switch (actionId) {
			case "hsas_perbankcardinsf":
				// When the picker returns no rows, nothing changes.
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
				if (selectedRows != null){
					setRowValue(selectedRows);
				}
				break;
			case CALL_BACK_CREATE_RULE:
				Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
				// A null result means the preview was closed without returning data, so the entry
				// is left as it was.
				if (returnData == null) {
					return;
				}
				// Only when the preview reports isOk are its JSON rows and rule id applied, and
				// they replace the whole entry.
				if ((Boolean) returnData.get("isOk")) {
					List<PaySettingDTO> dataList = JSON.parseArray((String) returnData.get("data"), PaySettingDTO.class);
					Long payRuleId = (Long)returnData.get("payRuleId");
					setDataToEntity(dataList, payRuleId);
				}
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch(callBackId){
			case CALL_BACK_CHECK_DATA:
				//变更后，检查数据完整性
				if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
					// 忽略校验，重新执行原操作
					OperateOption operation = OperateOption.create();
					operation.setVariableValue("ignore","1");
					this.getView().invokeOperation(getView().getPageCache().get("operateKey"), operation);
				}
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		final String fieldKey = e.getProperty().getName();
		// Only the first change in the set is read, so each handler below works on one row.
		ChangeData changeData = e.getChangeSet()[0];
		// 状态
		if(!"status".equals(fieldKey)){
			setDataChange(Boolean.TRUE);
		}
		switch (fieldKey) {
			case PAY_TYPE:
				setEntryFieldEnable(changeData);
				break;
			case PAY_WAY:
				dealPayWayChange(changeData);
			default:
				break;
		}
		
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String control = evt.getProperty().getName();
		FormShowParameter paramter = evt.getFormShowParameter();
		ListShowParameter showParameter = (ListShowParameter) paramter;
		switch (control) {
			case PAY_SUBJECT: // 支出科目过滤条件
				String countryId = (String) this.getView().getFormShowParameter().getCustomParam("country");
				String orgIds = (String) this.getView().getFormShowParameter().getCustomParam("org");
				// Without a country parameter the filter 1 != 1 matches no row, so the subject
				// list opens empty; otherwise subjects must belong to that country id.
				QFilter qfilterCountry;
				if(SWCStringUtils.isEmpty(countryId)){
					qfilterCountry = new QFilter("1","!=",1);
				}else{
					qfilterCountry = new QFilter("country.id", "=", Long.parseLong(countryId));
				}
				// If an org parameter is present, the base-data visibility filter of
				// hsbs_paysubject for that org is ANDed on as well.
				if (SWCStringUtils.isNotEmpty(orgIds)) {
					//核算单位
					QFilter orgQFilter = BaseDataServiceHelper.getBaseDataFilter("hsbs_paysubject",Long.valueOf(Long.parseLong(orgIds)));
					qfilterCountry.and(orgQFilter);
				}
				showParameter.getListFilterParameter().setFilter(qfilterCountry);
				break;
			default:break;
		}
	}

	/**
	 * 设置是否手工变更值,show提示
	 * @param isChange
	 */
	private void setDataChange(Boolean isChange) {
		// Stored as the text "true" or "false" under the ismanuallymodify key; setChange reads it
		// back when saving.
		this.getView().getPageCache().put(ISMANUALLYMODIFY, isChange.toString());
	}

	/**
	 * 对工资项目中的其他进行提示
	 * @param args
	 * @param operateKey
	 */
	private void checkData(BeforeDoOperationEventArgs args,String operateKey) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// 判断是否没有任何“其他”实发项目的发放设置
		boolean isAllTarget =  entryEntity.stream().noneMatch(obj -> PaySalaryAccountConstants.NOTTARGET.contains(obj.getString("salaryitemmark")));
		// 分录为空或已设置“其他”实发项目时，不弹出提示框
		if(entryEntity.isEmpty() || !isAllTarget){
			return;
		}
		String msg = ResManager.loadKDString("发放设置中未对“其他”实发项目进行设置，请确认该员工所有实发项都已设置。确定继续？","SalaryPaySettingEdit_11",
				"swc-hsas-formplugin");
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "SalaryPaySettingEdit_16",
						"swc-hsas-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确定","SalaryPaySettingEdit_15",
						"swc-hsas-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_CHECK_DATA);
		// The confirm is shown and the running operation is cancelled; its key is cached so
		// confirmCallBack can invoke it again after Yes.
		getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
		args.setCancel(true);
		getView().getPageCache().put("operateKey",operateKey);
	}

	/**
	 * 根据是否手工变更，修改变更信息
	 * @param option
	 */
	private void setChange(OperateOption option){
		option.setVariableValue(ISMANUALLYMODIFY,getView().getPageCache().get(ISMANUALLYMODIFY));
	}

	/**
	 * 初始化提示信息
	 */
	private void initTips() {
		// A remote HR service returns prompt ids mapped to content for this entity's hintap
		// control, based on the current data entity.
		Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
				"queryPromptIdAndContent", new Object[]{this.getModel().getDataEntityType().getName(), "hintap", this.getModel().getDataEntity()});
		Boolean isShow = Boolean.FALSE;
		Hint hintAp = this.getControl("hintap");
		// Only non-empty contents are set, and the hint is shown when at least one is set; with no
		// hint control it stays hidden.
		if(hintAp != null){
			for (Map.Entry<Long, String> entry : promptMap.entrySet()) {
				Long key = (Long) entry.getKey();
				String value = (String) entry.getValue();
				if(SWCStringUtils.isNotEmpty(value)){
					hintAp.setContent(key, value);
					isShow = Boolean.TRUE;
				}
			}
		}
		this.getView().setVisible(isShow, new String[] { "hintap" });
		// The manual-edit label follows the loaded document's ismanuallymodify value, not the
		// page-cache flag.
		this.getView().setVisible(this.getModel().getDataEntity().getBoolean(ISMANUALLYMODIFY), new String[]{"manuallylab"});
	}

	private void showPersonBankForm(){
		// 人员银行卡选择框
		ListShowParameter perBankCardshowParameter = ShowFormHelper.createShowListForm("hsas_perbankcardinsf", Boolean.FALSE);
		perBankCardshowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcardinsf"));
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Long personId = dataEntity.getLong("salaryfile.person.id");
		List<QFilter> qFilters = perBankCardshowParameter.getListFilterParameter().getQFilters();
		// Lists only cards that are not deleted, are the current version and belong to the salary
		// file's person.
		QFilter isDeleteFilter = new QFilter("isdelete", "=", "0");
		isDeleteFilter.and(new QFilter("iscurrentversion", "=", "1"));
		isDeleteFilter.and(new QFilter("person.id", "=", personId));
		qFilters.add(isDeleteFilter);
		// The list filters are rebuilt from the gathered QFilters, including the person filter.
		perBankCardshowParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
		perBankCardshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		perBankCardshowParameter.setCaption(ResManager.loadKDString("银行卡", "SalaryPaySettingEdit_14", "swc-hsas-formplugin"));
		perBankCardshowParameter.setShowTitle(false);
		this.getView().showForm(perBankCardshowParameter);
	}

	/**
	 * 添充行
	 * @param selectedRows
	 */
	private void setRowValue(ListSelectedRowCollection selectedRows){
		// Only the first selected row is used.
		ListSelectedRow selectedRow = selectedRows.get(0);
		if(selectedRow != null){
			this.getModel().beginInit();
			// The list returns a card id, but the entry stores that card's sourcevid. setValue
			// without a row index writes to the entry's current row, inside init so that
			// propertyChanged is not fired.
			this.getModel().setValue(PERBANKCARD,getPerBankCard(selectedRow.getPrimaryKeyValue()).getLong("sourcevid"));
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 获取人员银行卡相关信息
	 * @param id
	 * @return
	 */
	private DynamicObject getPerBankCard(Object id){
		SWCDataServiceHelper perBankCardHelper = new SWCDataServiceHelper(KEY_HRPI_PER_BANK_CARD);
		QFilter idFilter = new QFilter("id","=",id);
		// Reads only the sourcevid field of the card with the given id.
		return perBankCardHelper.queryOne("sourcevid",new QFilter[]{idFilter});
	}

	/**
	 * 按规则生成
	 */
	private void selectPaySettingConfig() {
		// 获取国家id
		String countryParam = (String) (this.getView().getFormShowParameter().getCustomParam("country"));
		// The rule lookup needs the country, so a missing parameter stops here with a tip.
		if (SWCStringUtils.isEmpty(countryParam)) {
			this.getView().showTipNotification(ResManager.loadKDString("未获取到国家/地区，无法按规则生成。", "SalaryPaySettingEdit_20",
					"swc-hsas-formplugin"));
			return;
		}
		Long countryId = Long.parseLong(countryParam);
		// Starts from the stored document, or from a copy of the page data if it has not been
		// saved yet.
		DynamicObject paySetting = getPaySetting();
		
		Long salaryFileId = paySetting.getLong("salaryfile.id");
		// 获取薪资档案信息
		DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(salaryFileId);
		// The salary file may have been deleted since the page opened; then nothing is generated.
		if(salaryFile == null){
			this.getView().showTipNotification(ResManager.loadKDString("档案已不存在，可能被其他人删除了。", "ItemGroupConfigEdit_7",
					"swc-hsas-formplugin"));
			return;
		}
		// 操作薪资档案对应的薪资核算组记录
		Long groupId = salaryFile.getLong("payrollgroup.id");
		// 获取计薪币种
		DynamicObject calCurrency = PaySalarySettingHelper.getSalaryFileCalCurrency(groupId);
		// 根据组织和国家，获取已审核且生效的规则
		DynamicObject paySettingRule = PaySalarySettingHelper.getAuditAndEnableData(Long.valueOf(salaryFile.getLong("org.id")), countryId);
		// 获取所有银行卡信息
		Long personId = salaryFile.getLong("person.id");
		List<DynamicObject> perBankCardList = PaySalarySettingHelper.queryBankCardAllInfoByPersonId(personId);
		// 获取薪资档案的人员范围规则
		Map<Long, PersonRangeDTO> personFileInfo = new HashMap<>(16);
		List<Long> salaryFileIds = Collections.singletonList(salaryFileId);
		// Fills personFileInfo, keyed by salary file id, with the person range each file falls
		// into under that rule.
		PaySalarySettingHelper.getSalaryFilePersonRangeRule(paySettingRule, salaryFileIds, personFileInfo);
		// 获取当前薪资档案的人员范围属性
		PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);
		// 构建上下文环境
		UpdatePaySettingDTO updatePaySetting = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting,
				UpdatePaySettingEnum.UPDATE_COVER, paySettingRule, perBankCardList,calCurrency);
		updatePaySetting.setPersonRange(personRangeDTO);
		//查询相应的工资核算组期间实发项配置，将实发项配置放入更新上下文
		Set<Long> groupIdSet = new HashSet<>(16);
		groupIdSet.add(groupId);
		// Hands the strategy the payroll group's pay item configuration, taken from the
		// group-to-items map.
		updatePaySetting.setSalaryItem(PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIdSet).get(groupId));
		ErrorResultObserver observer = new ErrorResultObserver();
		UpdateCoverStrategy strategy = new UpdateCoverStrategy(observer);
		// The strategy rewrites the entries of updatePaySetting's document in place. A false
		// result stops with the first error as an error notice; otherwise the first recorded
		// error, if any, is shown only as a tip and generation goes on.
		boolean isUpdate = strategy.strategyMethod(updatePaySetting);
		if(!isUpdate){
			this.getView().showErrorNotification(observer.getErrorList().get(0).getErrorReason());
			return;
		}
		if(observer.getErrorList().size() > 0){
			this.getView().showTipNotification(observer.getErrorList().get(0).getErrorReason());
		}
		
		// The rule id and rewritten entries are read from the strategy's result, not from the page
		// model.
		Long payRuleId = updatePaySetting.getPaySetting().getLong("payrule.id");
		DynamicObjectCollection collection = updatePaySetting.getPaySetting().getDynamicObjectCollection("entryentity");
		List<PaySettingDTO> paySettingDataList = PaySalarySettingHelper.createPaySettingData(collection);
		
		// The result goes to the preview form as JSON plus the rule id; nothing on this page
		// changes until that form closes with isOk.
		FormShowParameter show = new FormShowParameter();
		show.setFormId("hsas_paysettingbyrule");
		show.setCloseCallBack(new CloseCallBack(this, CALL_BACK_CREATE_RULE));
		show.setCustomParam("data", JSON.toJSONString(paySettingDataList));
		show.setCustomParam("payRuleId", payRuleId);
		show.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(show);
	}
	
	/**
	 * 获取薪资设置单据
	 * @return
	 */
	private DynamicObject getPaySetting() {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
		// Loads only the header and entry fields that the update strategy and createPaySettingData
		// read.
		String selectProperties = "id,sourcevid,bsed,bsled,ismanuallymodify,"
				+"payrule.id,salaryfile.id,salaryfile.sourcevid,entryentity.salaryitemshow,"
				+ "entryentity.salaryitem,entryentity.salaryitemmark,entryentity.salaryitem.dataprecision.scale,entryentity.payrate,entryentity.paytype,entryentity.currency,"
				+ "entryentity.perbankcard,entryentity.paymentway,entryentity.payamount,"
				+ "entryentity.paysubject,entryentity.seq,entryentity.remarks,entryentity.entryboid";
		QFilter filter = new QFilter("id", "=", this.getModel().getValue("id"));
		DynamicObject paySetting = helper.queryOne(selectProperties, new QFilter[] { filter });
		// With no stored row for this id, an empty object is filled from the current page data and
		// its payrule is cleared.
		if (paySetting == null) {
			paySetting = helper.generateEmptyDynamicObject();
			HRDynamicObjectUtils.copy(this.getModel().getDataEntity(), paySetting);
			paySetting.set("payrule", null);
		}
		return paySetting;
	}

	
	/**
	 * 创建表格赋值
	 * @param setter
	 */
	private void createTableSetter(TableValueSetter setter) {
		// Field order must match the value order in setDataToEntity: the fourth value,
		// getPayCurrencyId, goes to currency, and the tenth, getPerBankCardId, goes to
		// perbankcard.
		setter.addField(SALARY_ITEM_SHOW);
		setter.addField("salaryitemmark");
		setter.addField("salaryitem");
		setter.addField(CURRENCY);
		setter.addField(PAY_WAY);
		setter.addField(PAY_RATE);
		setter.addField(PAY_AMOUNT);
		setter.addField(PAY_SUBJECT);
		setter.addField(PAY_TYPE);
		setter.addField(PERBANKCARD); // 银行卡
	}
	
	/**
	 * 将返回的数据填充至单据中
	 * @param dataList
	 * @param payRuleId
	 */
	private void setDataToEntity(List<PaySettingDTO> dataList, Long payRuleId) {
		TableValueSetter vs = new TableValueSetter();
		this.createTableSetter(vs);
		dataList.forEach(data -> {
			vs.addRow(new Object[] { data.getSalaryName(), data.getSalaryItem(), data.getSalaryItemId(),
					data.getPayCurrencyId(), data.getPaymentWay(), data.getPayScale(), data.getPayAmount(),
					data.getPaySubjectId(), data.getPayType(), data.getPerBankCardId()});
		});
		
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Inside init, the rule id is set, all entry rows are deleted and the generated rows are
		// created in one batch, so propertyChanged does not run for each value.
		model.beginInit();
		model.setValue("payrule", payRuleId);
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		// Rows made by the rule are not counted as manual edits, so the flag goes back to false.
		setDataChange(Boolean.FALSE);
		this.getView().updateView("payrule");
		this.getView().updateView("entryentity");
	}
	
	/**
	 * 发放类型变更时，发放类型不需要银行卡的清空银行卡
	 *
	 * @param changeData 更改的数据
	 */
	private void setEntryFieldEnable(ChangeData changeData) {
		// 获得更改完的发放类型条目
		Object payTypeObj = changeData.getNewValue();
		// The changed row is taken as the client's focused entry row; -1 means no row has focus.
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		int index = proxy.getEntryState("entryentity").getFocusRow();
		 // A new pay type whose category is not in NEEDBANKCARDIDS clears that row's bank card;
		 // clearing the pay type leaves the card as it is.
		 if(null != payTypeObj){
			 if(index == -1){return;}
			 if(!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(((DynamicObject)payTypeObj).getLong("paycategory.id"))){
				 this.getModel().setValue(PERBANKCARD, null, index);
				}
		 }
		this.getView().updateView("entryentity", index);
	}

	/**
	 * 计算方式变更处理
	 * @param changeData
	 */
	private void dealPayWayChange(ChangeData changeData) {
		Object payWayNew = changeData.getNewValue();
		if(null != payWayNew){
			// Init mode keeps the writes below from firing propertyChanged again, so they do not
			// loop back into this handler.
			this.getModel().beginInit();
			IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			int index = proxy.getEntryState("entryentity").getFocusRow();
			// Without a focused row, init mode is closed and the whole grid is refreshed before
			// returning.
			if(index == -1){this.getModel().endInit();this.getView().updateView("entryentity");return;}
			// Switching to proportion clears the amount, since only the rate is then used.
			if (PAY_BY_PROPORTION.equals(payWayNew)) {
				this.getModel().setValue(PAY_AMOUNT, null, index);
			} else if(PAY_BY_AMOUNY.equals(payWayNew)){
				// 判断同一薪资项目是否已存在按比例发放的记录，没有则新建一行
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				DynamicObject amountSetting = entryEntity.get(index);
				// The current row already holds the amount code, so it never counts as the
				// matching proportion row for itself.
				if(!checkIsHavePayProportionSalaryItem(entryEntity,amountSetting)){
					// If no row is left paying this item by proportion, a copy of the current row
					// is inserted just below it as a 100% proportion row with amount 0 and no
					// card. For example, item X at index 2 switched to amount gains a proportion
					// row at index 3.
					DynamicObject object = (DynamicObject) entryEntity.getDynamicObjectType().createInstance();
					HRDynamicObjectUtils.copy(amountSetting,object);
					// 新建一行配置
					object.set(PAY_WAY,PAY_BY_PROPORTION);
					object.set(PAY_AMOUNT,0L);
					// 1、发放占比为100%；
					object.set(PAY_RATE,100);
					// 2、银行卡字段默认为空值。
					object.set(PERBANKCARD,null);
					this.getModel().createNewEntryRow("entryentity",index + 1 , object);
				}
				// The amount row no longer uses a rate, so it is cleared.
				this.getModel().setValue(PAY_RATE,null, index);
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity",index);
		}
	}

	/**
	 * 检查发放设置明细，是否已经有“发放占比”的记录
	 * @param entryEntity
	 * @param amountSetting
	 * @return
	 */
	private boolean checkIsHavePayProportionSalaryItem(DynamicObjectCollection entryEntity, DynamicObject amountSetting) {
		String salaryMark = amountSetting.getString("salaryitemmark");
		Long salaryItemId = amountSetting.getLong("salaryitem.id");
		// A row matches only when it has the same mark, the same salary item id and the proportion
		// code; any one match is enough.
		Optional<DynamicObject> optional = entryEntity.stream()
				.filter( e -> SWCStringUtils.equals(salaryMark,e.getString("salaryitemmark")) && salaryItemId.equals(e.getLong("salaryitem.id")) && PAY_BY_PROPORTION.equals(e.getString(PAY_WAY)))
				.findAny();
		return optional.isPresent();
	}

}
