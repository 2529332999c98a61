/*
 * Drives the edit form of a payroll approval bill, whose "calentryentity" rows link calculation
 * persons, calculation results and optional pay details. An embedded detail form keeps page-cached
 * id maps up to date. Before a user save or submit, those ids are checked against calculation
 * status, on-hold status and links to other approval bills, the rows are rebuilt, and a
 * programmatic "save" is issued with confirm=true. After an operation, the summary, the overview
 * and the payroll task status are refreshed. Template switching runs as a confirm, then a modal,
 * then closedCallBack. State moves through the page cache and through an AppCache keyed by page
 * id, and pageRelease clears both.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Every override below calls the super implementation first and only then runs its own steps.
 */
public class CalApproveBillEdit extends AbstractBillPlugIn {
	
	protected static final Log logger = LogFactory.getLog(CalApproveBillEdit.class);
	
	protected static final String KEY_ENTRYENTITY = "entryentity";
	
	// 切换模板的操作标识及确认回调标识
    private static final String CHANGETPL = "changetpl";

    /**
     * Callback id of the "data no longer exists" box raised by loadOverView; confirmCallBack
     * closes the whole view when that box returns Cancel.
     */
    private static final String DELETE_DATA_CALLBACK = "delete_data_callback";
	
	@Override
    public void afterLoadData(EventObject eventObject) {
        // 仅在首次进入页面时加载
        super.afterLoadData(eventObject);
        // The "isFirstIn" flag stays in the page cache for the page's life, so any later
        // afterLoadData on the same page skips this whole block.
        String isFirstIn = this.getView().getPageCache().get("isFirstIn");
        if (StringUtils.isEmpty(isFirstIn)){
            this.getView().getPageCache().put("isFirstIn","true");
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            // The message id comes from the parent page's custom parameter "msgId" and is kept
            // under "wfMessageId" for this page.
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            FormShowParameter parentParam = parentView.getFormShowParameter();
            String msgId = (String)parentParam.getCustomParam("msgId");
            this.getView().getPageCache().put("wfMessageId",msgId);
            // The abandoned-status check hides buttons first. If loadOverView returns false (no
            // template version, or some payroll tasks are gone), the status check, item caching
            // and summary loading are all skipped.
            isAbandonedStatus();
            showUnfoldFlex();
			if (!loadOverView()) {
				return;
			}
			String billStatus = getModel().getDataEntity().getString("billstatus");
			billResultChangeCannotView(billStatus);
			cacheItemInfo();
            loadSummary();
        }
    }


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The key is cached as "operakey" before any branch runs; clearPageCache removes it when
		// the page is released.
		FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
		SWCPageCache pageCache = new SWCPageCache(getView());
		pageCache.put("operakey", opKey);
		// A user click carries no "confirm" option, so it parses as false. Only the save re-issued
		// by invokeSaveOperation carries "true", so the filtering below runs once per user save or
		// submit, and the programmatic save passes straight through.
		boolean isConfirm = Boolean.parseBoolean(formOperate.getOption()
				.getVariableValue("confirm", String.valueOf(false)));
        if(!isConfirm && ("save".equals(opKey) || "submit".equals(opKey))) {
			// Keys are calperson ids as strings, with value 1. An empty map, where every row was
			// removed, is rejected here. A null map gets past this check, but initEntryEntity then
			// returns an empty list, so it ends in the "empty" branch below.
			Map<String, Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds",Map.class);
            if(map != null && map.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空。",
                    "CalApproveBillEdit_1", "swc-hsas-formplugin",
                    new Object[0]));
                args.setCancel(true);
                return;
            }
            // The user's own save is cancelled because the real save is issued by
            // invokeSaveOperation further down. Submit is not cancelled, so it goes on after that
            // save.
            if("save".equals(opKey)) {
	            args.setCancel(true);
            }
            List<Long> successList = initEntryEntity(map);
			if (CollectionUtils.isEmpty(successList)) {
				// 如果保存的都是非法数据，或者全部数据在后台被删除了
				getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空。",
                    "CalApproveBillEdit_1", "swc-hsas-formplugin",
                    new Object[0]));
                args.setCancel(true);
                // Shows the failures that getMatchCalTableInfo stored in AppCache, then redraws
                // the summary and overview, because the cached id maps have changed.
                checkIsNeedShowConfirm();
                updateSummary();
                loadSummary();
                loadOverView();
                return;
			}
			// 更新需要删除的薪资明细至缓存
			updateDeleteCalTableCache(pageCache, successList);
			// 需要手动调用保存操作
			invokeSaveOperation(opKey);
		}
		// This switch runs for every key, including save and submit once the block above has
		// finished.
		switch (opKey) {
			case "refreshoverview":
				loadOverView();
				break;
			case CHANGETPL:
				changeTplConfirm();
                break;
			// 判断单据状态
			case "unsubmit":
				String billStatus = getModel().getDataEntity().getString("billstatus");
				// Only status "B" may be unsubmitted; any other status cancels with an error.
				if ("B".equals(billStatus)) {
					return;
				} else {
					getView().showErrorNotification(ResManager.loadKDString(
							"单据状态必须是已提交才能撤销。", "CalApproveBillEdit_9", "swc-hsas-formplugin",
							new Object[0]));
					args.setCancel(true);
					return;
				}
			case "modify":
				long approveBillId = getModel().getDataEntity().getLong("id");
				List<Long> approveBillIds = new ArrayList<>(10);
				approveBillIds.add(approveBillId);
				// When the helper returns null, the modify goes on unchecked. Otherwise a false
				// value for this bill id cancels the operation.
				Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper.validateGrpPerm(
						ApproveBillOperationEnum.MODIFY.getPermItemId(), approveBillIds);
				if (approveBillGrpPermMaps == null) {
					return;
				}
				if (!approveBillGrpPermMaps.get(approveBillId)) {
					getView().showTipNotification(ResManager.loadKDString(
							"您仅有审批单的部分数据权限，无法操作。", "CalApproveBillEdit_11",
							"swc-hsas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			// After the permission check, "modify" continues into default, which only breaks.
			default:
				break;
		}


	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A null result skips everything below, including the payroll task status update.
		if (operationResult == null) {
			return;
		}
		HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
		String operateKey = args.getOperateKey();
		SWCPageCache pageCache = new SWCPageCache(getView());
		pageCache.put("operakey", operateKey);
		switch (operateKey) {
			case "modify":
				checkIsNeedHideInfo(operationResult);
				break;
			case "submit":
				// A successful submit hides the detail form's add and delete buttons, then clears
				// the template-switch and added-person caches.
				showSubmitBillResult(operationResult, helper);
				removePageCache(operationResult);
				break;
			case "unsubmit":
				showUnsubmitResult(operationResult, helper);
				break;
			// This save is the programmatic one. Its summary update, its failure dialog (read from
			// AppCache) and the cleared "currentIndex" all follow the filtering done in
			// beforeDoOperation.
			case "save":
				//更新操作
                checkIsNeedUpdateSummary(args,operationResult);

                //弹出窗口
                checkIsNeedShowConfirm();
				removePageCache(operationResult);
				getPageCache().remove("currentIndex");
				//刷新概览表
				loadSummary();
				loadOverView();
			default:
				break;
		}
		// Runs for every key, but updateCalPayRollTaskStatus only acts for submit, unsubmit and
		// save.
		updateCalPayRollTaskStatus(operateKey);

    }
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		switch (key) {
            case CHANGETPL:
				// changeTpl opens the selection modal only when the box result equals Yes; any
				// other result leaves the template unchanged.
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					changeTpl();
				}
                break;
			case DELETE_DATA_CALLBACK:
				// The "data no longer exists" box is shown with OK only; a Cancel result closes
				// this view.
				if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
					getView().close();
				}
			default:
                break;
        }
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
        String actId = event.getActionId();
		switch (actId) {
			case "changeTplClose":
				// Return data from the template modal. A missing map or a missing
				// "approveBillTplHisId" ends the callback with the bill untouched.
				Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
				if (MapUtils.isEmpty(returnData)) {
					return;
				}
				Long approveBillTplHisId = (Long) returnData.get("approveBillTplHisId");
				if (null == approveBillTplHisId) {
					return;
				}
				// Both the template version and its template id are written, and only the version
				// field is redrawn.
				getModel().setValue("approvebilltplv", approveBillTplHisId);
				getModel().setValue("approvebilltpl", returnData.get("approveBillTplId"));
				getView().updateView("approvebilltplv");
				// The "changeTpl" marker stays until a successful submit or save, when
				// removePageCache removes it.
				getView().getPageCache().remove("entryPayDetailIds");
                getView().getPageCache().put("changeTpl", "changeTpl");
				// 切换模板清除暂存分页的序号
				getView().getPageCache().remove("currentIndex");
				IAppCache appCache = AppCache.get(getView().getPageId());
				// 清除删除薪资明细及保存失败的缓存数据
				appCache.remove("deleteCalTableIds");
				appCache.remove("saveFailList");
				// Order matters: checkData fills entryCalTableIds and deleteCalTableIds for the
				// next save, loadOverView may stop the flow, and dealPayDetail then reshapes the
				// rows for the new template.
				checkData();
				if (!loadOverView()) {
					return;
				}
				loadSummary();
				dealPayDetail();
				cacheItemInfo();
				break;
            default:
                break;
        }
	}

	/**
	 * Reshapes calentryentity after a template switch. If the new version uses pay details, rows
	 * are rebuilt with one row per pay detail of each person. Example: person 11 with pay details
	 * {501, 502} and person 12 with none gives rows seq 1 (11, 501), seq 2 (11, 502), seq 3 (12,
	 * 0). Otherwise every row keeps its person and gets paydetailid 0.
	 */
	private void dealPayDetail() {
		Boolean isPayDetail = ApproveBillService.isPayDetail(
			this.getModel().getDataEntity().getDynamicObject("approvebilltplv"));
		DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		if (isPayDetail) {
			// Keyed by calperson id, so a person with several rows ends up with one entry holding
			// the last caltableid seen.
			Map<Long, Long> calPersonAndCalTableMap = new HashMap<Long, Long>(calEntryEntity.size());
			for (DynamicObject calDy : calEntryEntity) {
				long calPersonId = calDy.getLong("calpersonid");
				calPersonAndCalTableMap.put(calPersonId, calDy.getLong("caltableid"));
			}
			// Cached so that updateDeleteCalTableCache can report these persons for a pay-detail
			// update when the next save succeeds.
			pageCache.put("changeTplCalPersons", calPersonAndCalTableMap.keySet());
			Map<Long, Set<Long>> payDetails =
				HSASCalApproveBillHelper.queryPayDetails(calPersonAndCalTableMap.keySet());
			AbstractFormDataModel model = (AbstractFormDataModel)(IDataModel)this.getModel();
			// Old rows are deleted first. The new rows are written in one batch between beginInit
			// and endInit, and the view is then refreshed by hand.
			model.deleteEntryData("calentryentity");
			model.beginInit();
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField("seq", new Object[0]);
			vs.addField("caltableid", new Object[0]);
			vs.addField("calpersonid", new Object[0]);
			vs.addField("paydetailid", new Object[0]);
			int entryRowCount = 0;
			 Iterator<Map.Entry<Long, Long>> entryIterator = calPersonAndCalTableMap.entrySet().iterator();
			 while (entryIterator.hasNext()) {
				 
				 Map.Entry<Long, Long> calPersonAndCalTableEntry = entryIterator.next();
				 Long calPersonId = calPersonAndCalTableEntry.getKey();
				 // A person with no pay details, or an empty query result, still gets one row with
				 // paydetailid 0, so no person is lost.
				 if (!CollectionUtils.isEmpty(payDetails)) {
					 Set<Long> payDetailIdSet = payDetails.get(calPersonId);
					 if (!CollectionUtils.isEmpty(payDetailIdSet)) {
						 Iterator<Long> payDetailIterator = payDetailIdSet.iterator();
	
						 while(payDetailIterator.hasNext()) {
							 Long payDetailId = payDetailIterator.next();
							 ++entryRowCount;
							 vs.addRow(new Object[] {
								 entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId, payDetailId
							 });
						 }
					 } else {
						 ++entryRowCount;
						 vs.addRow(new Object[] {
							 entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId, 0L
						 });
					 }
				 } else {
					 ++entryRowCount;
					 vs.addRow(new Object[] {
						 entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId, 0L
					 });
				 }
			 }
			 model.batchCreateNewEntryRow("calentryentity", vs);
			 model.endInit();
			 this.getView().updateView("calentryentity");
		} else {
			// Without pay details the marker is dropped, so no pay-detail update is requested for
			// these persons.
			pageCache.remove("changeTplCalPersons");
			for (DynamicObject dynamicObject : calEntryEntity) {
				dynamicObject.set("paydetailid", 0L);
			}
			this.getView().updateView("calentryentity");
		}

		// Resetting the changed flag keeps a template switch by itself from marking the bill as
		// modified.
		this.getModel().setDataChanged(false);
	}

	
	/**
	 * 调用保存操作
	 * 
	 * @param opKey 操作标识
	 */
	protected void invokeSaveOperation(String opKey) {
		// "confirm"=true lets this save pass the filtering in beforeDoOperation. "operatype"
		// carries the user's key (save or submit), which checkIsNeedUpdateSummary reads. "pageId"
		// and "source" go to the save operation.
		OperateOption option = OperateOption.create();
		option.setVariableValue("pageId", getView().getPageId());
		option.setVariableValue("confirm", "true");
		option.setVariableValue("source", "FormBill");
		option.setVariableValue("operatype", opKey);
		getView().invokeOperation("save", option);
	}

	/**
	 * 更新需要删除的薪资明细至缓存
	 * 
	 * @param pageCache 缓存
	 * @param successList 存入单据薪资明细中的数据
	 */
	protected void updateDeleteCalTableCache(SWCPageCache pageCache, List<Long> successList) {
		// Writes two AppCache entries for the save. "updatePayDetailCalPersons" holds the added
		// persons and the template-switch persons that passed filtering. "deleteCalTableIds" holds
		// the ids removed from the bill.
		IAppCache appCache = AppCache.get(getView().getPageId());
		// 存hsas_calperson数据ID
		Set<Long> updatePayDetailCalPersonIds = new HashSet<Long>(successList.size());
		Set<String> allAddCalPersonIds = (Set<String>) pageCache.get("allAddCalPersons", Set.class);
		if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
			// allAddCalPersons holds ids as strings, so each one is parsed before it is looked up
			// in successList. Ids that were added but then rejected are dropped.
			allAddCalPersonIds.removeIf(id -> !successList.contains(Long.valueOf(id)));
            allAddCalPersonIds.forEach(calPersonId -> updatePayDetailCalPersonIds.add(Long.valueOf(calPersonId)));
		}
		Set<Long> changeTplCalPersons = (Set<Long>) pageCache.get("changeTplCalPersons", Set.class);
		if (!CollectionUtils.isEmpty(changeTplCalPersons)) {
			changeTplCalPersons.removeIf(id -> !successList.contains(id));
			changeTplCalPersons.forEach(calPersonId -> updatePayDetailCalPersonIds.add(calPersonId));
		}
		appCache.put("updatePayDetailCalPersons", updatePayDetailCalPersonIds);
		Map<String, Integer> deleteCalTableIdMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
		// With no delete map cached, the method returns after writing updatePayDetailCalPersons,
		// and any earlier AppCache "deleteCalTableIds" stays as it was.
		if (deleteCalTableIdMap == null) {
			return;
		}
		// 没有需要删除的薪资明细
		if (deleteCalTableIdMap.isEmpty()) {
			// An empty map is stored as an empty list, so the entry is present but holds nothing
			// to delete.
			appCache.put("deleteCalTableIds", new ArrayList<>());
		} else {
			appCache.put("deleteCalTableIds", deleteCalTableIdMap.keySet());
		}
	}

	/**
	 * entryCalTableIds 存着需要存入的calPersonId,初始化分录
	 * 此处直接将失败的entryId做了删除 防止重复计算
	 * @param map 需要存入的calPersonId
	 */
	protected List<Long> initEntryEntity(Map<String, Integer> map) {
		// Null or empty input returns an empty list and leaves the rows untouched.
		if (CollectionUtils.isEmpty(map)) {
			return new ArrayList<>();
		}
		List<Long> successList = getMatchCalTableInfo(map);
		initApproveBillEntryInfo(successList);
		return successList;
	}

	/**
	 * Checks each cached calperson id. An id succeeds only if its calculation status is audit,
	 * approval-not-passed or waiting-approval, it is not stop-pay, it is not on hold when the
	 * template lacks on-hold, and it is not linked to another approval bill. Each rejected id is
	 * removed from entryCalTableIds by buildErrorMsg. Stop-pay and on-hold rejections also go into
	 * deleteCalTableIds. Totals and messages are stored in AppCache.
	 */
	protected List<Long> getMatchCalTableInfo(Map<String, Integer> map) {
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		String selectCalFields = "id,calresultid,calstatus,empnumber,name,onholdstatus";
		Set<String> keySetStr = map.keySet();
		// Keys must be numeric strings; Long.parseLong throws on anything else.
		List<Long> keySet = keySetStr.stream().map(Long::parseLong).collect(Collectors.toList());
		DynamicObject[] calPersonList = calPersonHelper.query(selectCalFields, new QFilter[] {new QFilter("id", "in", keySet)});

		List<Long> successList = new ArrayList<>(10);
		List<String> failMessage = new ArrayList<>(10);
        List<String> saveFailList = new ArrayList<>(10);
		StringBuilder sb = new StringBuilder();
		// 是否多单据
		List<CalPersonDTO> calPersonDTOList = ApproveBillService.queryApproveBillByCalPersonId(keySet);
		// The TreeSet with key "calPersonId-billId" removes duplicate links. Example: two records
		// for person 7 on bill 100 become one before grouping by person.
		calPersonDTOList = calPersonDTOList.stream()
			.collect(Collectors.collectingAndThen(
				Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(cal -> cal.getCalPersonId() + "-" + cal.getId()))),
				ArrayList::new));
		Map<Long, List<CalPersonDTO>> calPersonMap =
			calPersonDTOList.stream().collect(Collectors.groupingBy(CalPersonDTO::getCalPersonId));
		SWCPageCache pageCache = new SWCPageCache(getView());
		Map<String, Integer> deleteCalTableIdMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
		// 当前审批单ID
		Long approveBillId = getModel().getDataEntity().getLong("id");
		// 审批单模板是否开通了暂缓发功能
		boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold((DynamicObject)getModel().getDataEntity().getDynamicObject("approvebilltplv"));
		// An id with no calperson row, such as a deleted person, is added to neither list.
		for (DynamicObject calPerson : calPersonList) {
			String calstate = calPerson.getString("calstatus");
			Long id = calPerson.getLong("id");
			// status 为审核，审核不通过，待审批 正常保存，否则删除 不符合的条件包括人员删除
			if (CalStateEnum.AUDIT.getCode().equals(calstate)
					|| CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstate)
                    || CalStateEnum.WAIT_APPROVALED.getCode().equals(calstate)) {
				// 停缓发状态为止付，或未开通暂缓发且状态为暂缓发时非法，直接过滤清除关联数据
                boolean isOnHoldError = SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), calPerson.getString("onholdstatus"))
                        || (!isOnHold && SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus")));
				// Such records go into deleteCalTableIds as well as the failure list, unlike the
				// status and other-bill rejections below.
				if (isOnHoldError) {
					// The map is created only when the cache has none or an empty one, so earlier
					// delete entries are kept.
					if (CollectionUtils.isEmpty(deleteCalTableIdMap)) {
						deleteCalTableIdMap = new HashMap<>(16);
					}
					deleteCalTableIdMap.put(String.valueOf(id), 1);
					buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
					continue;
				}
				List<CalPersonDTO> calPersonDTOS = calPersonMap.get(id);
				boolean isExist = false;
				if (calPersonDTOS != null) {
					for (CalPersonDTO calPersonDTO : calPersonDTOS) {
						// One link to a different bill is enough to reject. Example: person 7
						// linked to bills 100 and 200 while this bill is 100; bill 200 differs, so
						// person 7 is rejected.
						if (!calPersonDTO.getId().equals(approveBillId)) {
							isExist = true;
							break;
						}
					}
				}
				if (isExist) {
					buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
					continue;
				}
				successList.add(id);
			} else {
                buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
			}
		}
		// Written back even when still null, which makes updateDeleteCalTableCache skip its delete
		// step.
		pageCache.put("deleteCalTableIds", deleteCalTableIdMap);
		String message;
		// The message template depends on the template's on-hold setting, matching the rule used
		// for isOnHoldError above.
		if (isOnHold) {
			message = ResManager.loadKDString("共{0}条核算记录，{1}条保存成功，{2}条核算状态不为“审批不通过”或“已审核”或停缓发状态为“止”，无法添加，已为您自动剔除。", "CalApproveBillEdit_12",
					"swc-hsas-formplugin", new Object[0]);
		} else {
			message = ResManager.loadKDString("共{0}条核算记录，{1}条保存成功。{2}条核算状态不为“审批不通过”或“已审核”、停缓发状态为“停”或“止”，无法添加。已自动剔除。", "CalApproveBillEdit_3",
				"swc-hsas-formplugin", new Object[0]);
		}
		// {0} is the size of the incoming map, {1} the number of successes and {2} the number of
		// failure messages.
		String title = MessageFormat.format(message, map.size(), successList.size(), failMessage.size());
		IAppCache appCache = AppCache.get(getView().getPageId());
		// Read back by checkIsNeedShowConfirm after the save. pageRelease removes these entries.
		appCache.put("entryCalTableIds", successList);
		appCache.put("failMessage", failMessage);
		appCache.put("saveFailTitle", title);
        appCache.put("saveFailList", saveFailList);
		return successList;
	}

	/**
	 * Runs after a template switch. It finds the bill's persons whose on-hold status the new
	 * template does not allow: stop-pay only when the template supports on-hold, stop-pay or
	 * on-hold otherwise. It reports how many there are and rebuilds entryCalTableIds without them
	 * and deleteCalTableIds with them.
	 */
	private void checkData() {
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		String selectCalFields = "id";
		DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
		Set<Long> calPersonSet = calEntryEntity.stream().map(entry -> entry.getLong("calpersonid")).collect(Collectors.toSet());
		QFilter filter = null;
		// 审批单模板是否开通了暂缓发功能
		boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold((DynamicObject)getModel().getDataEntity().getDynamicObject("approvebilltplv"));
		if (isOnHold) {
			filter = new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
		} else {
			filter = new QFilter("onholdstatus", "in", Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
		}
		// The id filter and the on-hold filter are both applied, so only this bill's persons in a
		// disallowed state are counted.
		DynamicObject[] calPersonList = calPersonHelper.query(selectCalFields, new QFilter[] {new QFilter("id", "in", calPersonSet), filter});
		if (calPersonList != null && calPersonList.length > 0) {
			if (isOnHold) {
				getView().showTipNotification(String.format(Locale.ROOT,
					ResManager.loadKDString("切换模板成功，%d条核算记录停缓发状态为 “止”，已为您自动剔除。", "CalApproveBillList_14",
						"swc-hsas-formplugin", new Object[0]),
					calPersonList.length));
			} else {
				getView().showTipNotification(String.format(Locale.ROOT,
					ResManager.loadKDString("切换模板成功，%d条核算记录停缓发状态为“停”或“止”，已为您自动剔除。", "CalApproveBillList_15",
						"swc-hsas-formplugin", new Object[0]),
					calPersonList.length));
			}
			Map<String, Integer> deleteCalTableIdMap = new HashMap<>(16);

	        // Starts from every current row, with value 1 as elsewhere, then moves each disallowed
	        // person from this map to the delete map.
	        Map<String, Integer> entryCalTableIdMap = new HashMap<>(16);
	        for (DynamicObject calEntry : calEntryEntity) {
	        	entryCalTableIdMap.put(calEntry.getString("calpersonid"), 1);
	        }
	        for (DynamicObject calPerson : calPersonList) {
	        	entryCalTableIdMap.remove(calPerson.getString("id"));
	        	deleteCalTableIdMap.put(calPerson.getString("id"), 1);
	        }
	        SWCPageCache pageCache = new SWCPageCache(getView());
	        pageCache.put("deleteCalTableIds", deleteCalTableIdMap);
	        pageCache.put("entryCalTableIds", entryCalTableIdMap);
		} else {
			// With nothing removed, both maps are cleared, so getCalPersonIds goes back to reading
			// the rows.
			getView().showSuccessNotification(ResManager.loadKDString("模板切换成功。",
					"CalApproveBillEdit_14", "swc-hsas-formplugin", new Object[0]));
			getView().getPageCache().remove("entryCalTableIds");
			getView().getPageCache().remove("deleteCalTableIds");
		}
	}

	/**
	 * Removes the id from the cached entryCalTableIds and writes the map back. It then adds a
	 * "name(empnumber)" message and the id string to the two failure lists. The shared builder is
	 * reset each time by setLength(0).
	 */
	private void buildErrorMsg(List<String> failMessage, List<String> saveFailList, StringBuilder sb,
			DynamicObject calPerson, Long id) {
        SWCPageCache pageCache = new SWCPageCache(getView());
		Map<String, Integer> entryCalTableIds = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        entryCalTableIds.remove(String.valueOf(id));
        pageCache.put("entryCalTableIds", entryCalTableIds);
		String personNumber = calPerson.getString("empnumber");
		String personName = calPerson.getString("name");
		sb.setLength(0);
		sb.append(personName).append('(').append(personNumber).append(')');
		String msg = ResManager.loadKDString("%s的核算记录已被剔除。", "CalApproveBillEdit_2",
				"swc-hsas-formplugin", new Object[0]);
		failMessage.add(String.format(Locale.ROOT, msg, sb.toString()));
        saveFailList.add(String.valueOf(id));
    }

	/**
	 * Rebuilds calentryentity from the ids that passed, in successList order, and fills the header
	 * totals. The caltableid column takes each calperson's calresultid.
	 */
	protected void initApproveBillEntryInfo(List<Long> successList) {
		if (CollectionUtils.isEmpty(successList)) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", successList);
		DynamicObject[] queryResults =
				helper.query("id,calresultid,personhrv.id,salaryfile.id", new QFilter[] {filter});
		Set<Long> personIdSet = new HashSet<>(16);
		Set<Long> salaryFileIdSet = new HashSet<>(16);
		// Maps calperson id to calresultid; both header totals count distinct values, so two
		// calpersons of the same person give totalpersonnum 1.
		Map<Long, Long> calTableCalPersonMap = new HashMap<>(queryResults.length);
		for (DynamicObject dynamicObject : queryResults) {
			long personId = dynamicObject.getLong("personhrv.id");
			long salaryFileId = dynamicObject.getLong("salaryfile.id");
			personIdSet.add(personId);
			salaryFileIdSet.add(salaryFileId);
			calTableCalPersonMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("calresultid"));
		}
		Boolean isPayDetail = ApproveBillService
			.isPayDetail((DynamicObject)getModel().getDataEntity().getDynamicObject("approvebilltplv"));
		Map<Long, Set<Long>> payDetails = queryPayDetails(calTableCalPersonMap, isPayDetail);
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.deleteEntryData("calentryentity");
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("seq");
		vs.addField("caltableid");
		vs.addField("calpersonid");
		vs.addField("paydetailid");
		int entryRowCount = 0;
		for (Long idLong : successList) {
			// Rows are expanded per pay detail only when the template version uses pay details and
			// some pay details were found; otherwise each id gets one row with 0.
			if (!CollectionUtils.isEmpty(payDetails) && isPayDetail) {
				Set<Long> payDetailIdSet = payDetails.get(idLong);
				if (!CollectionUtils.isEmpty(payDetailIdSet)) {
					for (Long payDetailId : payDetailIdSet) {
						entryRowCount++;
						vs.addRow(new Object[] {entryRowCount, calTableCalPersonMap.get(idLong), idLong,
								payDetailId});
					}
				} else {
					entryRowCount++;
					vs.addRow(new Object[] {entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
				}
			} else {
				entryRowCount++;
				vs.addRow(new Object[] {entryRowCount, calTableCalPersonMap.get(idLong), idLong, 0L});
			}
		}
		DynamicObject calApproveBillDy = getModel().getDataEntity();
		calApproveBillDy.set("totalpersonnum", personIdSet.size());
		calApproveBillDy.set("totalsalaryfilenum", salaryFileIdSet.size());
		model.batchCreateNewEntryRow("calentryentity", vs);
		model.endInit();
	}

	/**
	 * Returns pay detail ids by calperson id. Added persons are queried fresh; the others keep the
	 * pay details already in their rows. Example: rows (7, 501) and (7, 502) give {7: {501, 502}}.
	 * A row with paydetailid 0 adds 0 to that person's set.
	 */
	private Map<Long, Set<Long>> queryPayDetails(Map<Long, Long> calTableCalPersonMap, Boolean isPayDetail) {
		SWCPageCache pageCache = new SWCPageCache(getView());
		// 新增人员的hsas_calperson数据ID
		Set<String> allAddCalPersonIds = (Set<String>) pageCache.get("allAddCalPersons", Set.class);
		// k为hsas_calperson数据ID，v为薪资明细id
		Map<Long, Set<Long>> payDetails = new HashMap<>(calTableCalPersonMap.size());
		// If the template does not use pay details, the result is empty, so every person gets one
		// row with paydetailid 0.
		if (isPayDetail) {
			// 新增人员重新查询薪资明细
			if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
				Set<Long> unPayDetailCalPersonIds = new HashSet<>(allAddCalPersonIds.size());
				allAddCalPersonIds.forEach(calPersonId ->unPayDetailCalPersonIds.add(Long.valueOf(calPersonId)));
				// When there are added persons, the helper's result replaces the empty map, and
				// the existing rows are merged into it below.
				payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
			}
			// 其余人员沿用分录中已有的薪资明细
			DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
			for (DynamicObject calDy : calEntryEntity) {
				long calPersonId = calDy.getLong("calpersonid");
				long payDetailId = calDy.getLong("paydetailid");
				// Added persons are skipped here so that their old rows do not mix with the fresh
				// query.
				if (!CollectionUtils.isEmpty(allAddCalPersonIds) && allAddCalPersonIds.contains(String.valueOf(calPersonId))) {
					continue;
				}
                Set<Long> idSet = payDetails.get(calPersonId);
				if (!CollectionUtils.isEmpty(idSet)) {
					idSet.add(payDetailId);
					payDetails.put(calPersonId, idSet);
				} else {
					Set<Long> payDetailSet = new HashSet<>(16);
					payDetailSet.add(payDetailId);
					payDetails.put(calPersonId, payDetailSet);
				}
			}
		}
		return payDetails;
	}


	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
        // Runs on every data bind, so the summary fields follow the current header values.
        updateSummary();
	}


	/**
     * 概览栏
     */
    protected void loadSummary(){
        // Embeds the bill detail form in the "flexpanelap" container and passes "ispreview" on
        // when it is set. Its page id is cached as "approveDetailPageId" so that later handlers
        // can show or hide its add and delete buttons.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        formShowParameter.setFormId("hsas_calapprovebilldetail");
        String ispreview = (String)this.getView().getFormShowParameter().getCustomParam("ispreview");
		if (StringUtils.isNotEmpty(ispreview)) {
			formShowParameter.setCustomParam("ispreview", ispreview);
			getView().showTipNotification(HSASErrInfoEnum.APPROVE_BILL_PREVIEW_TIPS.getMsg(new Object[] {200}));
		}
        String pageId = formShowParameter.getPageId();
		getView().getPageCache().put("approveDetailPageId", pageId);
        this.getView().showForm(formShowParameter);
        // 加载时去掉暂存诱发的modelData=true
        getView().getModel().setDataChanged(false);
    }
    
    /**
     * 操作成功后，清除缓存的数据
     * 
     * @param operationResult 操作结果
     */
    private void removePageCache(OperationResult operationResult) {
		// Only a successful result clears the template-switch marker, the added-person and
		// template-switch person sets, and the pending pay-detail update list.
		if (operationResult.isSuccess()) {
            getPageCache().remove("changeTpl");
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.remove("allAddCalPersons");
            pageCache.remove("changeTplCalPersons");
            IAppCache appCache = AppCache.get(getView().getPageId());
            appCache.remove("updatePayDetailCalPersons");
        }
	}

	/**
	 * Each distinct payroll task of the bill is refreshed after submit, unsubmit or save; any
	 * other key does nothing.
	 */
	private void updateCalPayRollTaskStatus(String operateKey) {
		switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "save":
				List<Long> calTaskIds = getCalTaskId();
				for(Long calTaskId: calTaskIds) {
					PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
                }
            default:
                break;
        }

	}

	/**
	 * Shows the overview form when the template has at least one enabled overview entry. Returns
	 * false, after hiding controls and showing a message, when the bill has no template version or
	 * when a linked payroll task no longer exists. Callers stop their flow on false.
	 */
	protected boolean loadOverView() {

		DynamicObjectCollection overViewDyCollection = null;
		String ispreview = (String) getView().getFormShowParameter().getCustomParam("ispreview");
		// Preview mode reads the template through the stored bill's "approvebilltpl", not the
		// version on the model.
		if (StringUtils.isNotEmpty(ispreview)) {
			BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
			Long pkId = (Long) billShowParameter.getPkId();
			SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
			QFilter filter = new QFilter("id", "=", pkId);
			DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[] {filter});
			Long approveBillTplId = approveBill.getLong("approvebilltpl.id");

			SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
			DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
			overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
		} else {
			DynamicObject apvSchemeDy = getModel().getDataEntity().getDynamicObject("approvebilltplv");
			if (null == apvSchemeDy) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("审批单模板功能已上线，导致历史数据无法使用，请选择审批单模板生成新的审批单。",
								"CalApproveBillEdit_5",
								"swc-hsas-formplugin", new Object[0]));
				getView().setVisible(false, "bar_modify");
				getView().setVisible(false, "bar_submit");
				return false;
			}
			overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
		}

		boolean haveEnable = false;
		for (DynamicObject overViewDy : overViewDyCollection) {
			if (overViewDy.getBoolean("isenable")) {
				haveEnable = true;
				break;
			}
		}
		if (!haveEnable) {
			getView().setVisible(false, "overallview");
		} else {
			getView().setVisible(true, "overallview");
			// 加载概览数据
			List<Long> calTaskIds = getCalTaskId();
			SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
			DynamicObjectCollection tasks = taskHelper.queryOriginalCollection(
				"id,calrulev.totalsalary.id,calrulev.netsalary.id", new QFilter("id", "in", calTaskIds).toArray());
			// The task ids are already distinct, so fewer rows than ids means at least one task
			// was deleted. Example: 3 ids and 2 rows hides the overview and shows the box.
			if (calTaskIds.size() > tasks.size()) {
				getView().setVisible(false, "overallview");
				getView().showConfirm(ResManager.loadKDString("数据已不存在。", "PaySalaryAccountConfigList_3",
						"swc-hsas-formplugin", new Object[0]),
						MessageBoxOptions.OK,
						new ConfirmCallBackListener(DELETE_DATA_CALLBACK, this));
				return false;
			}
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.InContainer);
			para.getOpenStyle().setTargetKey("overallview");
			para.setFormId("hsas_approveoverview");
			getView().showForm(para);
		}
		return true;
	}

	/**
	 * With both cached maps empty or null, it reads the non-zero calperson ids from the rows. With
	 * entryCalTableIds filled, it uses that map's keys, skipping blank and "0". With only
	 * deleteCalTableIds filled, it returns an empty list.
	 */
	private List<Long> getCalPersonIds() {
		List<Long> calPersonIds = new ArrayList<>(10);
		SWCPageCache pageCache = new SWCPageCache(getView());
		Map<String, Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
		Map<String, Integer> deleteMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);

		// 两个缓存都无值时遍历所有分录数据，否则取entryCalTableIds中的数据
		if (!MapUtils.isNotEmpty(map) && !MapUtils.isNotEmpty(deleteMap)) {
			DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
			for (DynamicObject calDy : calEntryEntity) {
				long calPersonId = calDy.getLong("calpersonid");
				if (0L == calPersonId) {
					continue;
				}
				calPersonIds.add(calPersonId);
			}

		} else if (MapUtils.isNotEmpty(map)) {
			Set<String> ids = map.keySet();
            for (String calPersonIdStr : ids) {
				if (StringUtils.isNotBlank(calPersonIdStr) && !"0".equals(calPersonIdStr)) {
					calPersonIds.add(Long.valueOf(calPersonIdStr));
				}
            }
		}
		return calPersonIds;
	}

	/**
	 * The "showOneLine" flag records the collapsed state: "showup" is hidden and "showdown" is
	 * shown.
	 */
	public void showUnfoldFlex() {
		this.getView().setVisible(false, "showup");
		this.getView().setVisible(true, "showdown");
		// 收起
		this.getView().getPageCache().put("showOneLine", "true");
	}

	/**
	 * Shows the result form only if the last getMatchCalTableInfo stored failures; the title is
	 * the count message built there.
	 */
	protected void checkIsNeedShowConfirm() {
		IAppCache appCache = AppCache.get(getView().getPageId());
		List<String> failMessage = (List<String>) appCache.get("failMessage", List.class);
		if (failMessage != null && !failMessage.isEmpty()) {
			String title = (String) appCache.get("saveFailTitle", String.class);
			FormShowParameter parameters = SWCShowFormServiceHelper
					.getOperationResultParameter(ResManager.loadKDString("操作结果", "CalApproveBillEdit_13",
							"swc-hsas-formplugin", new Object[0]), title, failMessage);
			getView().showForm(parameters);
		}
	}

	protected void checkIsNeedHideInfo(OperationResult operationResult) {
		// After a successful modify, the header fields are enabled again, the panel expands, and
		// the detail form's add and delete buttons reappear. sendFormAction pushes those changes
		// to that child view.
		if (operationResult.isSuccess()) {
			this.getView().setEnable(true, "billname", "adminorg", "description", "attachmentpanel");
			Container panel = this.getView().getControl("flexpanelap71");
			panel.setCollapse(false);
			String approveDetailPageId = this.getView().getPageCache().get("approveDetailPageId");
			if (StringUtils.isNotEmpty(approveDetailPageId)) {
				IFormView approveDetailView = this.getView().getView(approveDetailPageId);
				approveDetailView.setVisible(true, "baradd", "bardel");
				getView().sendFormAction(approveDetailView);
			}
		}
	}

	protected void showSubmitBillResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
		// Relies on loadSummary having cached "approveDetailPageId", so that the detail form's add
		// and delete buttons can be hidden.
		if (operationResult.isSuccess()) {
			this.getView().setStatus(OperationStatus.EDIT);
			this.getView().setEnable(true, "unsubmitpay");
			// 如果单据状态为已提交，隐藏添加人员、删除的button
			String approveDetailPageId =
					this.getView().getPageCache().get("approveDetailPageId");
			IFormView approveDetailView = this.getView().getView(approveDetailPageId);
			approveDetailView.setVisible(false, "baradd", "bardel");
			getView().sendFormAction(approveDetailView);
		}
	}

	protected void showUnsubmitResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
		if (operationResult.isSuccess()) {
			// After a successful unsubmit, the form goes to view status with the modify button
			// shown, and the status field is redrawn.
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().setVisible(true, "bar_modify");
			this.getView().updateView("billstatus");
		}
	}


	protected void checkIsNeedUpdateSummary(AfterDoOperationEventArgs args, OperationResult operationResult) {
		FormOperate formOperate = (FormOperate) args.getSource();
        // "operatype" is set only by invokeSaveOperation. Any value other than "save", including
        // null or "submit", turns off the save result message.
        String operatype = formOperate.getOption().getVariableValue("operatype");
        //如果不是保存,就不弹窗
        if(!"save".equals(operatype)) {
            operationResult.setShowMessage(false);
        }
        //更新概览栏
        if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            updateSummary();
        }
	}


	/**
	 * Copies the bill name, number, org name, creator name and create time into the summary
	 * fields, and sets the QR code URL to the bill number. The writes sit between beginInit and
	 * endInit, and the changed flag is reset afterwards so that the copies do not make the bill
	 * dirty.
	 */
	private void updateSummary() {
		IDataModel model = this.getModel();
		// 单据名称
		Object summaryName = model.getValue("billname");
		// 单据编号
		Object summaryBillNo = model.getValue("billno");
		// 发薪组织
		DynamicObject summaryOrg = (DynamicObject) model.getValue("org");

		// 提交人
		DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
		// 提交时间
		Object summaryCreatetime = model.getValue("createtime");
		model.beginInit();
		QRCode qrCode = getControl("qrcodeap");
		qrCode.setUrl((String) summaryBillNo);
		model.setValue("summarybillno", summaryBillNo);
		model.setValue("summaryname", summaryName);
		// A missing org or creator leaves that summary field as it was.
		if (summaryOrg != null) {
			model.setValue("summaryorg", summaryOrg.getString("name"));
		}
		if (summaryCreator != null) {
			model.setValue("summarycreator", summaryCreator.getString("name"));
		}
		model.setValue("summarycreatetime", summaryCreatetime);
		model.endInit();
		this.getView().updateView("headpanelview");
		this.getView().updateView("overallview");
		model.setDataChanged(false);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		UpdateTabNameHelper.updateTabName(this.getView(), "billno");
		String billStatus = this.getModel().getDataEntity().getString("billstatus");
		// Statuses D, E and C hide the submit button.
		if ("D".equals(billStatus) || "E".equals(billStatus)
				|| "C".equals(billStatus)) {
			getView().setVisible(false, "bar_submit");
		}
		// 单据详情页查看时，禁止修改部分字段并收起面板
		BillOperationStatus formStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
		// Opened in view status: the header fields are locked and the panel is collapsed.
		if (BillOperationStatus.VIEW == formStatus) {
			this.getView().setEnable(false, "billname", "org", "adminorg", "description", "attachmentpanel");
			Container panel = this.getView().getControl("flexpanelap71");
			panel.setCollapse(true);
		}
		SWCPageCache pageCache = new SWCPageCache(getView());
		// "openway" and "isneedcollapse" are copied from the parent view's cache only while this
		// page has none, and only if the parent view exists.
		if (SWCStringUtils.isEmpty((String) pageCache.get("openway", String.class))) {
			String parentPageId = this.getView().getFormShowParameter().getParentPageId();
			IFormView grandParentView = this.getView().getViewNoPlugin(parentPageId);
			if (grandParentView != null) {
				SWCPageCache grandPageCache = new SWCPageCache(grandParentView);
				pageCache.put("openway", grandPageCache.get("openway", String.class));
				pageCache.put("isneedcollapse", grandPageCache.get("isneedcollapse", String.class));
			}

		}
	}

	/**
	 * 单据为未生效或已作废时，若薪资明细已被删除或在审批单修改后被修改，则提示并隐藏概览及明细
	 *
	 * @param approveStatus 审批单状态
	 */
	private void billResultChangeCannotView(String approveStatus) {
        // Applies only to statuses E and F. The check compares the rows' calculation tables with
        // what still exists and with when those tables were last modified.
        if ("E".equals(approveStatus)
            || "F".equals(approveStatus)) {
            DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
            Set<Long> calTableIdSet = calEntryEntity.stream()
					.map(entry -> entry.getLong("caltableid"))
                    .collect(Collectors.toSet());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
			QFilter[] filters = new QFilter[] {new QFilter("id", "in", calTableIdSet)};
			// The ids are distinct, so a lower count means some tables were deleted. Example: 4
			// ids and 3 found hides the overview and detail.
			Integer calTableCount = helper.count(filters);
			// 判断分录数据是否已删除
			if (calTableCount != calTableIdSet.size()) {
				showTipsAndSetVisible();
				return;
			}
			Date modifyTime = (Date) this.getModel().getValue("modifytime");
			DynamicObject[] calTableInfos = helper.query("id, modifytime", filters);
			Set<DynamicObject> calTableInfoSet =
				Arrays.stream(calTableInfos).filter(obj -> obj.getDate("modifytime") != null).collect(Collectors.toSet());
			if (CollectionUtils.isEmpty(calTableInfoSet)) {
				return;
			}
			DynamicObject maxDateDy = calTableInfoSet.stream().max(Comparator.comparing(obj -> obj.getDate("modifytime"))).get();
			// The newest table modify time is compared with the bill's modify time through
			// SWCDateTimeUtils.dayAfter.
			if (SWCDateTimeUtils.dayAfter((Date) maxDateDy.get("modifytime"), modifyTime)) {
                showTipsAndSetVisible();
            }
        }
	}

	private void showTipsAndSetVisible() {
		getView().showTipNotification(ResManager.loadKDString("薪资结果已被修改，无法查看。",
			"CalApproveBillEdit_10", "swc-hsas-formplugin", new Object[0]));
		getView().setVisible(false, "overallview", "flexpanelap7");
	}

	@Override
	public void pageRelease(EventObject eventObject) {
		// Removes the page-cache keys through clearPageCache, then this page's AppCache entries.
		super.pageRelease(eventObject);
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		clearPageCache(pageCache);
		IAppCache appCache = AppCache.get(this.getView().getPageId());
		appCache.remove("entryCalTableIds");
		appCache.remove("deleteCalTableIds");
		appCache.remove("failMessage");
		appCache.remove("saveFailTitle");
		appCache.remove("saveFailList");
		appCache.remove("allAddCalPersons");
	}

	protected void clearPageCache(SWCPageCache pageCache) {
		pageCache.remove("entryCalTableIds");
		pageCache.remove("origCalTableIds");
		pageCache.remove("deleteCalTableIds");
		pageCache.remove("LatestItemInfo");
		pageCache.remove("operakey");
	}


	/**
	 * Opens the template selection modal with the data it needs to rebuild the bill:
	 * calperson-to-caltable ids as strings, on-hold persons as JSON, task ids joined by commas,
	 * org and payroll group. Closing it triggers "changeTplClose" in closedCallBack.
	 */
	private void changeTpl() {
		DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
		// Keyed by calperson id, so a person with several rows is passed once.
		Map<String, String> calPersonCalTableMap = new HashMap<>(calEntryEntity.size());
		calEntryEntity.forEach(calDy -> calPersonCalTableMap.put(String.valueOf(calDy.getLong("calpersonid")),
				String.valueOf(calDy.getLong("caltableid"))));
		Set<Long> calPersonSet =
			calPersonCalTableMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
		// 薪资组ID
		Long payRollGroupId = getModel().getDataEntity().getLong("payrollgroup.id");
		// 发薪组织ID
		Long orgId = getModel().getDataEntity().getLong("org.id");
		// 发薪组织名称
		String orgName = getModel().getDataEntity().getString("org.name");

		FormShowParameter show = new FormShowParameter();
		show.setFormId("hsas_calviewapprovebill");
		show.getOpenStyle().setShowType(ShowType.Modal);
		show.setShowTitle(false);
		show.setCustomParam("isChangeTpl", "true");
		show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
		show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(getCalPersonOnHoldSet(calPersonSet)));
		show.setCustomParam("calTaskId", SWCArrayUtils.objectArray2String(getCalTaskId().toArray(), ","));
		show.setCustomParam("orgId", String.valueOf(orgId));
		show.setCustomParam("orgName", orgName);
		show.setCustomParam("payrollgroupId", payRollGroupId);
		CloseCallBack closeCallBack = new CloseCallBack(this, "changeTplClose");
		show.setCloseCallBack(closeCallBack);
		this.getView().showForm(show);
	}

	/**
	 * Returns as strings the ids among the given calpersons whose onholdstatus is on-hold.
	 */
	private Set<String> getCalPersonOnHoldSet(Set<Long> calPersonIds) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", calPersonIds);
		filter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
		DynamicObjectCollection coll = helper.queryColl("id", filter.toArray(), "");
		Set<String> calPersonOnHoldSet = new HashSet<>(16);
		coll.forEach(data -> calPersonOnHoldSet.add(data.getString("id")));
		return calPersonOnHoldSet;
	}


	/**
	 * Only asks for confirmation; the modal opens from confirmCallBack when the result is Yes.
	 */
	private void changeTplConfirm() {
		this.getView().showConfirm(
				ResManager.loadKDString("切换模板后，将应用新的审批单模板重新生成审批单内容。确定继续？",
						"CalApproveBillEdit_8", "swc-hsas-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGETPL));
	}
	/**
	 * 已作废状态时，设为查看状态并隐藏修改、提交按钮
	 */
	private void isAbandonedStatus() {
		// Status "F" puts the form in view status and hides and redraws the modify and submit
		// buttons.
		String billStatus = this.getModel().getDataEntity().getString("billstatus");
		if ("F".equals(billStatus)) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			this.getView().setVisible(false, "bar_modify", "bar_submit");
			this.getView().updateView("bar_modify");
			this.getView().updateView("bar_submit");
		}
	}
	
	
	/**
	 * 获取审批单中的薪资核算表Id
	 * 
	 * @return 去重后的核算任务id
	 */
	private List<Long> getCalTaskId() {
		// Reads the base data ids of the "caltasks" field. distinct keeps the order in which ids
		// are first seen. The list is empty when there is no data entity or no task, so callers
		// must handle an empty list.
		List<Long> calTaskIds = new ArrayList<>(10);
		DynamicObject dataEntity = getModel().getDataEntity();
		if (dataEntity != null) {
			DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
			for (DynamicObject caltask : caltasks) {
				calTaskIds.add(caltask.getLong("fbasedataid_id"));
			}
		}
		// 有可能为空，后面需要做判空处理
		calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
		return calTaskIds;
	}
	

	/**
	 * Loads the item account record of this bill and caches it as "LatestItemInfo"; a bill without
	 * one caches nothing.
	 */
	private void cacheItemInfo() {
		Long approveBillId = getModel().getDataEntity(true).getLong("id");
		HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
		DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillId));
		if (HRObjectUtils.isEmpty(itemAccountDy)) {
			return;
		}
		int totalAccount = itemAccountDy.getInt("totalaccount");
		DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
		Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap = new LinkedHashMap<>(entryEntity.size());
		ApproveBillAccountDTO approveBillAccountDTO =
			new ApproveBillAccountDTO(totalAccount, approveBillSalaryItemDTOMap);
		approveBillAccountDTO.setApproveBillId(approveBillId);
		for (DynamicObject entry : entryEntity) {
			String itemFieldCode = entry.getString("itemfieldcode");
			// An entry is used only if its "itemfieldcode" names a property of that entry. The map
			// key is the code followed by the item id, for example code "x" and id 42 give "x42",
			// and LinkedHashMap keeps the entry order.
			if (entry.containsProperty(itemFieldCode)) {
				long itemId = entry.getLong(itemFieldCode + ".id");
				ApproveBillSalaryItemDTO approveBillSalaryItemDTO = new ApproveBillSalaryItemDTO(0L, itemId, itemFieldCode, totalAccount);
				approveBillSalaryItemDTO.setZeroItemAccount(entry.getInt("zeroitemnum"));
				approveBillSalaryItemDTO.setOtherItemAccount(entry.getInt("otheritemnum"));
				String key = itemFieldCode + itemId;
				approveBillSalaryItemDTOMap.put(key, approveBillSalaryItemDTO);
			}
		}
		SWCPageCache swcPageCache = new SWCPageCache(getView());
		swcPageCache.put("LatestItemInfo", approveBillAccountDTO);
	}
}
