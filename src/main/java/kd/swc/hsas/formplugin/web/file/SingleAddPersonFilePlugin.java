/*
 * Drives the single-record edit page of a person's salary file. When data is about to bind, it
 * loads the salary file named by the custom parameter salaryfileid, writes its status and version
 * id into the cached show parameter, sets toolbar visibility by status, and embeds a preview page
 * plus one child page per related entity into containers. The page ids of the embedded children
 * are kept in the page cache under pageids, which afterDoOperation later reads to reach the child
 * views. Submit, unsubmit and validate run permission, unsaved-page, mutex-lock and stale-status
 * checks before invoking the matching operation on the embedded salary file view inside a
 * transaction, then refresh. A refresh carries afterSaveOrChange and salaryFileVidNew from the
 * operation options into the show parameter so the next bind can pick up the new version id.
 */
package kd.swc.hsas.formplugin.web.file;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.dto.salaryfile.InitPageDataDTO;
import kd.sdk.swc.hsas.common.events.salaryfile.AfterEmbedChildPageEvent;
import kd.sdk.swc.hsas.common.events.salaryfile.InitEmbedChildPageEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryfile.ISalaryFileEditExtPlugin;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员薪资档案单条新增编辑页插件
 */
public class SingleAddPersonFilePlugin extends AbstractFormPlugin {

	/**
	 * Right-hand panel container; it is made visible only for statuses C and E, where
	 * showRigthPage embeds hsas_filerightpage into it.
	 */
	private static final String PANEL_PAGE_RIGHT = "panelpageright";
	/**
	 * Operation keys of the three toolbar actions; afterDoOperation maps them to the submit,
	 * unsubmit and audit operations of the embedded salary file view, and getOpName and
	 * validatePerm key their messages and permission items on them.
	 */
	private static final String OP_SUBMIT = "donothing_submit";
	private static final String OP_UNSUBMIT = "donothing_unsubmit";
	private static final String OP_AUDIT = "donothing_validate";
	/**
	 * Validate button, made visible only while the file is in status B.
	 */
	private static final String BTN_VALIDATE = "validatemap";
	private static final String BAR_SUBMIT = "bar_submit";
	private static final String BAR_UNSUBMIT = "bar_unsubmit";
    /**
     * Refresh button key; afterDoOperation answers it by invoking refresh, and validatePerm lets
     * it pass without a permission lookup.
     */
    private static final String BTN_REFRESH = "donothing_refresh";

	/**
	 * Form ids embedded as single records, in this order; getChildFormView collects views only for
	 * these ids, so list pages never take part in the unsaved-page or existence checks.
	 */
	private static final String[] ALL_EDIT_PAGES = { "hsas_salaryfile",
			"hsas_paysetting",
			"hsas_onholdfile",
			"hsas_itemgrpcfg",
			"hsas_empposorgrel"
     };
	/**
	 * Form ids embedded as lists through the shared hsbp_noline_list form, filtered by the file's
	 * boid; they are embedded on every bind and are not affected by the hide list from extension
	 * plugins.
	 */
	private static final String[] ALL_LIST_PAGES = {
			"hsas_filemanagingscope",
			"hsas_salarystd_file_e"
	        };
	private static final Log log = LogFactory.getLog(SingleAddPersonFilePlugin.class);

	/**
	 * Sends one metadata change so the client toggles whether a container can collapse;
	 * asyncEmbedPage turns it off for containers that hold data, and showDefaultEmptyPage turns it
	 * on for empty placeholders.
	 */
	private static void setParentAdvCollapsible(IFormView formView, String flexKey, Boolean collapsible) {
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("collapsible", collapsible);
		formView.updateControlMetadata(flexKey, map);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String salaryFileId = (String) this.getView().getFormShowParameter()
				.getCustomParam("salaryfileid");
		String isCardExpire = (String) this.getView().getFormShowParameter()
				.getCustomParam("isCardExpire");
		// When the id is missing or empty, or no record comes back, nothing is embedded or toggled
		// and the page keeps its designed layout.
		DynamicObject salaryFileDyobj = this.getSalaryFileDyobj(salaryFileId);
		if (null != salaryFileDyobj) {
			// Order matters: the version id must be settled before setFieldVisibleBaseOnStatus and
			// embedAllChildPage, because the right page, the preview and the base info page read
			// salaryFileVid from the show parameter.
			this.refreshSalaryFileShowParam(salaryFileDyobj);
			this.refreshSalaryFileVid(salaryFileDyobj);
			this.setFieldVisibleBaseOnStatus(salaryFileDyobj);
			this.embedAllChildPage(salaryFileDyobj);
			// Only the exact string "1" triggers the expired-card warning; null or any other value
			// shows nothing.
			if ("1".equals(isCardExpire)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("自动生成的数据中包含已到期的银行卡信息，可能造成支付异常，请及时更新。",
								"SingleAddPersonFilePlugin_7", "swc-hsas-formplugin",
								new Object[0]), 70000);
			}
			// Runs last because it reads the salaryFileVid that refreshSalaryFileVid has just
			// settled.
			this.setHideNoDataSalaryStd(salaryFileId);
		}
	}
	
	/**
	 * Hides salarystdflex unless at least one audited record flagged as a salary standard exists
	 * for this file with a validity range overlapping the shown file version.
	 */
	private void setHideNoDataSalaryStd(String salaryFileId) {
		// 薪酬标准信息中没有已审核数据时隐藏该看板；无权限时直接隐藏
		boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
		if(!hasPerm){
			getView().setVisible(false, new String[] { "salarystdflex" });
			return;
		}
		Object salaryFileVid = getView().getFormShowParameter().getCustomParam("salaryFileVid");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		QFilter filter = new QFilter("salaryfile", "=", Long.valueOf(salaryFileId));
		filter.and("bizitem.issalarystd", "=", "1");
		filter.and("auditstatus", "=", "C");
		// 薪酬标准数据的有效期与档案版本（有vid时取vid）的有效期有交集
		SWCDataServiceHelper salaryfilehelper = new SWCDataServiceHelper("hsas_salaryfile");
		// The version id replaces the file id only when present and non-zero; for example,
		// salaryFileVid "0" keeps pkId as the file id.
		long pkId = Long.parseLong(salaryFileId);
		if(salaryFileVid!=null) {
			long vid  = Long.parseLong(salaryFileVid.toString());
			if (vid != 0L) {
				pkId = vid;
			}
		}
		DynamicObject file = salaryfilehelper.queryOne("bsed,bsled", pkId);
		// If that record is not found, no count runs and the board stays visible.
		if(file==null) {
			return;
		}
		Date fileBsed = file.getDate("bsed");
		Date fileBsled = file.getDate("bsled");
		// Overlap test. With an open-ended file version, a record matches if it is open-ended or
		// ends on or after the file start. Otherwise it must start on or before the file end, and
		// either end on or after the file start or be open-ended. Example: a file valid from day
		// 10 to day 20 and a record from day 21 with no end fails the start check.
		if(fileBsled==null) {
			filter.and(new QFilter("bsled", "is null", null).or("bsled", ">=", fileBsed));
		}else {
			filter.and(new QFilter("bsed", "<=", fileBsled).and(new QFilter("bsled", ">=", fileBsed).or("bsled", "is null", null)));
		}
		
		int count = helper.count(filter.toArray());
		if(count<=0){
			getView().setVisible(false, new String[] { "salarystdflex" });
		}
	}

	/**
	 * Copies the database status into the show parameter so isAlreadyValidate can later compare
	 * the stored status with the one seen at load time.
	 */
	private void refreshSalaryFileShowParam(DynamicObject salaryFileDyobj) {
		// 刷新customParam中的status
		this.getView().getFormShowParameter().setCustomParam("status", salaryFileDyobj.getString("status"));
		// Re-caching keeps the changed parameter for later events of this view, such as that
		// status comparison.
		this.getView().cacheFormShowParameter();

	}

	/**
	 * Settles which version the page shows. A history page switches to salaryFileVidNew only right
	 * after a refresh that carried afterSaveOrChange, and only when the version it showed now has
	 * datastatus -2. A non-history page uses the current record's sourcevid.
	 */
	private void refreshSalaryFileVid(DynamicObject salaryFileDyobj) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The flag is read into a local before it is removed, so the history check below still
		// sees this refresh's value.
		String afterSaveOrChange = (String) formShowParameter.getCustomParam("afterSaveOrChange");
		
		//页面赋值完成后，去除afterSaveOrChange 值，以免产生页面误刷新，导致vid误取最大值的问题
		formShowParameter.getCustomParams().remove("afterSaveOrChange");
		this.getView().cacheFormShowParameter();
		
		Boolean isHisPage = (Boolean) formShowParameter.getCustomParam("ishispage");
		Object salaryFileId = formShowParameter.getCustomParam("salaryfileid");
		Object salaryFileVid = formShowParameter.getCustomParam("salaryFileVid");
		String vidNew = (String) formShowParameter.getCustomParam("salaryFileVidNew");
		// Defaults to 0 when the refresh carried no new version id; a non-numeric string would
		// make parseLong throw.
		Long salaryFileVidNew = 0L;
		if(vidNew!=null) {
			salaryFileVidNew = Long.parseLong(vidNew);
		}
		log.info("refreshSalaryFileVid.isHisPage: {}", isHisPage);
		log.info("refreshSalaryFileVid.salaryFileId:{}", salaryFileId);
		log.info("refreshSalaryFileVid.salaryFileVid:{}", salaryFileVid);
		log.info("refreshSalaryFileVid.salaryFileVidNew:{}", salaryFileVidNew);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		// Only datastatus of the version currently named by salaryFileVid is read, for the
		// history-page check below.
		DynamicObject salaryFileVDy = serviceHelper.queryOne("datastatus", salaryFileVid);
		if (null != isHisPage && isHisPage 
				&& afterSaveOrChange!=null
				&& "-2".equals(salaryFileVDy.getString("datastatus"))
				){
			// 刷新customParam中的salaryFileVid
			formShowParameter.setCustomParam("salaryFileVid", salaryFileVidNew);
			this.getView().cacheFormShowParameter();
		} 
		// This branch and the one above never both apply: the first needs ishispage true, this one
		// needs it null or false.
		if(null == isHisPage || !isHisPage) {
			formShowParameter.setCustomParam("salaryFileVid", 
					salaryFileDyobj.getLong("sourcevid")
					); // 非历史页面使用当前数据sourcevid
			this.getView().cacheFormShowParameter();
		}
	}

	/**
	 * 嵌入所有的子页面
	 * 
	 * @param salaryFileDyobj
	 */
	private void embedAllChildPage(DynamicObject salaryFileDyobj) {
		// Status goes into the page cache next to the page ids stored at the end of this method.
		SWCPageCache pageCache = new SWCPageCache(getView());
		pageCache.put("status", salaryFileDyobj.getString("status"));
		// The record id addresses the file itself, while boid is used for related records, list
		// filters and the on-hold lookup.
		Long salaryFileId = salaryFileDyobj.getLong("id");
		Long salaryFileBoId = salaryFileDyobj.getLong("boid");
		Map<String, String> pageIds = new HashMap<String, String>();

		String previewPageId = this.embedSalaryFilePreview(salaryFileDyobj.getString("employee.id"),
				salaryFileDyobj.getString("id"));
		pageIds.put("hsas_personfile_preview", previewPageId);
		// Maps each related form id to its record id for this boid; embedChildPage treats a
		// missing key or 0 as no data.
		Map<String, Long> salaryFileRelatedPkIds = SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(salaryFileBoId);

		Map<String, Object> customParams = getCustomParams(salaryFileDyobj);

		List<String> pageList = new ArrayList<>(10);
		pageList.addAll(Arrays.asList(ALL_EDIT_PAGES));
		pageList.addAll(Arrays.asList(ALL_LIST_PAGES));
		InitPageDataDTO initPageDataDTO = new InitPageDataDTO();
		InitEmbedChildPageEvent initEvent = new InitEmbedChildPageEvent(salaryFileBoId, customParams, pageList, initPageDataDTO);
		// Extension plugins may fill hidePages in the DTO; a null list hides nothing.
		this.invokeInitEmbedChildPage(initEvent);
		List<String> hidePages = initEvent.getInitPageDataDTO().getHidePages();

		// Each edit page is either hidden, embedded against the file itself (hsas_salaryfile opens
		// hsas_salaryfiledetail in baseinfoflex with no permission check here), embedded from the
		// newest on-hold record, or embedded through embedChildPage with a permission check.
		for (String pageNumber : ALL_EDIT_PAGES) {
			if (hidePages != null && hidePages.contains(pageNumber)) {
				String flexNumber = SalaryFileUtils.getFlexByPageNumber(pageNumber);
				getView().setVisible(Boolean.FALSE, flexNumber);
			} else {
				if (pageNumber.equals("hsas_salaryfile")) {
					String pageId = this.asyncEmbedPage("baseinfoflex", "hsas_salaryfiledetail",
							salaryFileId, customParams);
					pageIds.put(pageNumber, pageId);
				} else if (pageNumber.equals("hsas_onholdfile")) {
					embedOnHoldChildPage(salaryFileBoId, pageIds, customParams, pageNumber);
				} else {
					this.embedChildPage(pageNumber, salaryFileRelatedPkIds, pageIds, customParams);
				}
			}
		}

		// embedListChildPage receives the boid under its parameter name salaryFileId.
		for (String pageNumber : ALL_LIST_PAGES) {
			embedListChildPage(salaryFileBoId, pageIds, customParams, pageNumber);
		}

		// 用于替换嵌入页面
		AfterEmbedChildPageEvent e = new AfterEmbedChildPageEvent(getView(), salaryFileBoId, customParams, pageIds);
		// Extensions receive the same pageIds map and may change it; the cache stores the map as
		// it stands after the extensions run.
		this.invokeAfterEmbedChildPage(e);

		// getChildFormView reads this key. A page that was hidden or shows the empty placeholder
		// has no entry here, so it is absent from later checks.
		pageCache.put("pageids", e.getPageIds());
	}

	/**
	 * 初始化导航页签
	 * 
	 * @param args
	 *            事件参数
	 * @return 初始化后事件参数
	 */
	private InitPageDataDTO invokeInitEmbedChildPage(InitEmbedChildPageEvent args) {
		// The proxy is built from the default SalaryFileEditExtPlugin and the named extension
		// point. The callback passes the event on so that its DTO is filled in place, and the
		// caller reads hidden pages from the event, not from this return value.
		ISalaryFileEditExtPlugin iSalaryFileEditExtPlugin = new SalaryFileEditExtPlugin();
		HRPluginProxy<ISalaryFileEditExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileEditExtPlugin,
				ISalaryFileEditExtPlugin.class,
				"kd.sdk.swc.hsas.formplugin.extpoint.salaryfile.ISalaryFileEditExtPlugin#initEmbedChildPage", null);
		hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
			((ISalaryFileEditExtPlugin) extPlugin).initEmbedChildPage(args);
			return null;
		});
		return args.getInitPageDataDTO();
	}

	/**
	 * 各子页面嵌入后
	 * 
	 * @param args
	 *            事件参数
	 * @return 初始化后结果集
	 */
	private Map<String, String> invokeAfterEmbedChildPage(AfterEmbedChildPageEvent args) {
		// Works like invokeInitEmbedChildPage, but for the after-embed extension point; any change
		// to page ids is made in the event's map.
		ISalaryFileEditExtPlugin iSalaryFileEditExtPlugin = new SalaryFileEditExtPlugin();
		HRPluginProxy<ISalaryFileEditExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileEditExtPlugin,
				ISalaryFileEditExtPlugin.class,
				"kd.sdk.swc.hsas.formplugin.extpoint.salaryfile.ISalaryFileEditExtPlugin#afterEmbedChildPage", null);
		hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
			((ISalaryFileEditExtPlugin) extPlugin).afterEmbedChildPage(args);
			return null;
		});
		return args.getPageIds();
	}

	/**
	 * 嵌入列表页
	 * 
	 * @param salaryFileId
	 * @param pageIds
	 * @param customParams
	 * @param pageNumber
	 */
	private void embedListChildPage(Long salaryFileId, Map<String, String> pageIds, Map<String, Object> customParams,
			String pageNumber) {
		// Opens the list in the flex that SalaryFileUtils maps to this form id, showing only rows
		// whose salaryfile equals the given id, with the shared custom parameters.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setFormId("hsbp_noline_list");
		showParameter.setBillFormId(pageNumber);
		String flexNumber = SalaryFileUtils.getFlexByPageNumber(pageNumber);
		showParameter.getOpenStyle().setTargetKey(flexNumber);

		ListFilterParameter listFilter = showParameter.getListFilterParameter();
		QFilter idFilter = new QFilter("salaryfile", "=", salaryFileId);
		listFilter.setFilter(idFilter);

		showParameter.setCustomParams(customParams);
		showParameter.setSendToClient(true);
		// The list is marked as having rights, so this path does no checkPermission of its own,
		// unlike embedChildPage.
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
		// The page id is read after showForm and stored so the list view can later be found by
		// form id.
		pageIds.put(pageNumber, showParameter.getPageId());
	}

	private void embedOnHoldChildPage(Long salaryFileId, Map<String, String> pageIds, Map<String, Object> customParams,
			String pageNumber) {

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdfile");

		// 取最新版本的 挂起任免记录
		QFilter idFilter = new QFilter("salaryfile.id", "=", salaryFileId);
		DynamicObject onHoldFileData = helper.queryOne("id", new QFilter[] { idFilter },
				"enddate desc, createtime desc");

		// The flex is shown explicitly when a record exists and hidden otherwise; no permission
		// check is made here.
		if (onHoldFileData != null) {
			getView().setVisible(Boolean.TRUE, "onholdfileflex");
			long pkId = onHoldFileData.getLong("id");

			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId(pageNumber);
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(SalaryFileUtils.getFlexByPageNumber(pageNumber));
			showParameter.setCustomParams(customParams);
			showParameter.setSendToClient(true);
			showParameter.setPkId(pkId);
			// VIEW opens the record read-only, so isExistUnsavedPage does not flag it unless a
			// user switches it to another status.
			showParameter.setStatus(OperationStatus.VIEW);

			getView().showForm(showParameter);
			String pageId = showParameter.getPageId();
			pageIds.put(pageNumber, pageId);
		} else {
			getView().setVisible(Boolean.FALSE, "onholdfileflex");
		}
	}

	/**
	 * 根据salaryFileRelatedPkIds 是否具有对应的值嵌入页面或者显示默认页面
	 * 
	 * @param pageNumber
	 *            页面编号
	 * @param salaryFileRelatedPkIds
	 *            对应关系
	 * @param pageIds
	 *            结果集
	 */
	private void embedChildPage(String pageNumber, Map<String, Long> salaryFileRelatedPkIds, Map<String,String> pageIds, Map<String, Object> customParams) {
		// Uses the same permission item as setHideNoDataSalaryStd, checked against the child form
		// id; without it the flex is hidden and no page id is recorded.
		boolean hasPerm = this.checkPermission("47150e89000000ac", pageNumber);
		String flexNumber = SalaryFileUtils.getFlexByPageNumber(pageNumber);
		if (hasPerm) {
			Long relatedPkId = salaryFileRelatedPkIds.get(pageNumber);
			if (null != relatedPkId) {
				// 薪资项目页面优先使用与当前档案版本有效期重叠的历史数据
				if ("hsas_itemgrpcfg".equals(pageNumber)) {
					// An overlapping history record replaces the related id only when
					// isHasItemData returns a non-zero id; a result of 0 keeps the related id.
					Long itemData = this.isHasItemData();
					if (itemData != 0L) {
						relatedPkId = itemData;
					}
				}
				// A related id of 0 means no record, so the placeholder page is shown; compareTo
				// compares values, not Long object identity.
				if (relatedPkId.compareTo(0L) == 0) {
					this.showDefaultEmptyPage(customParams, pageNumber, flexNumber);
				} else {
					String pageId = this.asyncEmbedPage(flexNumber, pageNumber, relatedPkId, customParams);
					pageIds.put(pageNumber, pageId);
				}
			} else {
				this.showDefaultEmptyPage(customParams, pageNumber, flexNumber);
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { flexNumber });
		}
	}

	/**
	 * 校验是否存在薪资项目历史数据
	 * 
	 * @return 存在时为该数据的id，否则为0
	 */
	private Long isHasItemData() {
		// id(不管档案多少个版本，配置薪资项目时候都选择最新)
		Object salaryFileId = this.getView().getFormShowParameter()
				.getCustomParam("salaryfileid");
		// salaryFilevid
		Object salaryFileVid = this.getView().getFormShowParameter()
				.getCustomParam("salaryFileVid");
		// Without a version id, or with "0", there is no version range to compare against, so the
		// caller keeps the latest related record.
		if (salaryFileVid == null || "0".equals(String.valueOf(salaryFileVid))) {
			return 0L;
		}
		SWCDataServiceHelper salaryFileHisHelper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter idFilter = new QFilter("id", "=", salaryFileVid);
		DynamicObject salaryFileHisDyObj = salaryFileHisHelper.queryOne("bsed,bsled", new QFilter[] { idFilter });
		log.info("hb----------salaryFileVid:{}", salaryFileVid);
		// 没有记录直接返回0
		if (salaryFileHisDyObj == null) {
			// A version id with no stored record also yields 0.
			return 0L;
		}
		Date bsed = salaryFileHisDyObj.getDate("bsed");
		Date bsled = salaryFileHisDyObj.getDate("bsled");

		SWCDataServiceHelper itemGroupHisHelper = new SWCDataServiceHelper("hsas_itemgrpcfg");
		// 判断是否存在
		QFilter salaryFileIdFilter = new QFilter("salaryfile", "=", Long.parseLong(String.valueOf(salaryFileId)));
		QFilter bsedFilter = new QFilter("bsed", "<=", bsled);
		QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
		QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-2");
		BaseDataHisHelper.addHisVerFilter(salaryFileIdFilter);
		DynamicObject[] itemGroupHisDyObjs = itemGroupHisHelper.query("bsed,type,itemgrp,description",
				new QFilter[] { salaryFileIdFilter, bsedFilter, bsledFilter, dataStatusFilter }, "bsed desc");
		// Rows are sorted by bsed descending, so the first row is the overlapping record that
		// starts latest.
		if (itemGroupHisDyObjs.length != 0) {
			return itemGroupHisDyObjs[0].getLong("id");
		}
		return 0L;
	}

	/**
	 * Fills an empty flex with a placeholder and makes the flex collapsible. Statuses E and B, or
	 * isOnlyView "true", give the view-type placeholder; anything else gives the new-data type.
	 * Example: status A with isOnlyView null gives NEW_DATA_PAGE_TYPE.
	 */
	private void showDefaultEmptyPage(Map<String, Object> customParams, String pageNumber, String targetFlex) {
		setParentAdvCollapsible(getView(), targetFlex, Boolean.TRUE);
		String status = (String) customParams.get("status");
		String isOnlyView = (String) customParams.get("isOnlyView");
		// 设置默认的页面类型
		DefaultEmptyPageEnum pageType = DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE;
		// 已失效、审核中，或是仅查看的页面
		if ("E".equals(status) || "B".equals(status) || "true".equals(isOnlyView)) {
			pageType = DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE;
		}
		DefaultEmptyPage defaultEmptyPage = new DefaultEmptyPage(pageType, targetFlex, ShowType.InContainer);
		Map<String, Object> params = defaultEmptyPage.getCustomParams();
		params.put("pageNumber", pageNumber);
		params.put("targetFlex", targetFlex);
		// The caller's parameters are added after pageNumber and targetFlex, so a caller key with
		// either name would replace them.
		params.putAll(customParams);
		// 设置显示信息
		String showMessage = DefaultEmptyPage
				.buildCardNameValue((String) customParams.get("status"), pageNumber);
		defaultEmptyPage.setShowMessage(showMessage);
		getView().showForm(defaultEmptyPage.getFormShowParameter());
	}

	/**
	 * 根据档案状态调整工具栏按钮显示
	 * 
	 * @param salaryFileDyobj
	 *            人员档案对象
	 */
	private void setFieldVisibleBaseOnStatus(DynamicObject salaryFileDyobj) {
		// 查看
		if ("true".equals(getView().getFormShowParameter().getCustomParam("isOnlyView"))) {
			// Read-only mode hides all four controls whatever the status is.
			getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, PANEL_PAGE_RIGHT, BTN_VALIDATE);
		} else {
			// Needs a non-null status, since a switch on a null String throws
			// NullPointerException; unknown codes leave visibility as designed.
			switch (salaryFileDyobj.getString("status")) {
			case "A": // 新建
				getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
				getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
				getView().setVisible(Boolean.FALSE, PANEL_PAGE_RIGHT);
				getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
				break;
			case "B": // 审核中
				getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
				getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT);
				getView().setVisible(Boolean.FALSE, PANEL_PAGE_RIGHT);
				getView().setVisible(Boolean.TRUE, BTN_VALIDATE);
				break;
			case "C": // 生效中
				getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
				getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
				getView().setVisible(Boolean.TRUE, PANEL_PAGE_RIGHT);
				// Only effective and expired files get the right panel, and its page is embedded
				// at this point.
				showRigthPage(salaryFileDyobj);
				getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
				break;
			case "E": // 已失效
				getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
				getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
				getView().setVisible(Boolean.TRUE, PANEL_PAGE_RIGHT);
				this.showRigthPage(salaryFileDyobj);
				getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
				break;
			default:
				break;
			}
		}
	}

	private void showRigthPage(DynamicObject salaryFileDyobj) {
		// id
		Object salaryFileId = salaryFileDyobj.get("id");
		// vid，历史页面时使用vid来查找档案
		Object salaryFileVid = getView().getFormShowParameter().getCustomParam("salaryFileVid");
		// Falls back to the file id when the show parameter has no version id.
		if(salaryFileVid==null) {
			salaryFileVid = salaryFileId;
		}
		//另外再查一遍人员档案，因为salaryFileDyobj 可能是page0的目前档案id，而此刻page1页面可能是已经修改过的档案vid，前后不一致，工作任务不展示。
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject salaryFileDy = serviceHelper.queryOne("employee.id", salaryFileVid);
		String personId = salaryFileDy.getString("employee.id");

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_filerightpage");
		showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		showParameter.setCustomParam("currentObjectPKId", personId);
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("salaryfileid", String.valueOf(salaryFileId));
		showParameter.setCustomParam("customvariables", customMap);
		showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(PANEL_PAGE_RIGHT);
		// 缓存页面
		SWCPageCache pageCache = new SWCPageCache(getView());
		// The right page's id is cached under its own key before showForm, apart from the pageids
		// map.
		pageCache.put("hsas_filerightpage_pageId", showParameter.getPageId());

		this.getView().showForm(showParameter);
	}

	/**
	 * 获取人员薪酬对象
	 * 
	 * @param salaryFileId
	 * @return
	 */
	private DynamicObject getSalaryFileDyobj(String salaryFileId) {
		// An empty or null id yields null, which beforeBindData treats as nothing to show.
		if (SWCStringUtils.isEmpty(salaryFileId)) {
			return null;
		}
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		return serviceHelper.queryOne(salaryFileId);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate) args.getSource();
		// For refresh, both option variables are copied into the show parameter so
		// refreshSalaryFileVid can see them on the following bind; an absent variable is stored as
		// null.
		if ("refresh".equals(formOperate.getOperateKey())) {
			String afterSaveOrChange = formOperate.getOption().getVariableValue("afterSaveOrChange", null);
			String salaryFileVidNew = formOperate.getOption().getVariableValue("salaryFileVidNew", null);
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			formShowParameter.getCustomParams().put("afterSaveOrChange", afterSaveOrChange);
			formShowParameter.getCustomParams().put("salaryFileVidNew", salaryFileVidNew);
			this.getView().cacheFormShowParameter();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String opKey = args.getOperateKey();
		// 刷新操作不管是否成功，都需要执行
		if (!"refresh".equals(opKey) && !args.getOperationResult().isSuccess()) {
			return;
		}
		// 各个子页面对应的实例
		Map<String, IFormView> childViewMap = this.getChildFormView();

		switch (opKey) {
		case OP_SUBMIT:
			// Each action runs the same chain: the salary file child must be present, then
			// commonCheck, then the operation on that child. Every failing step has already shown
			// its own message or refresh before returning.
			if (!this.checkSalaryFileExists(childViewMap, opKey)) {
				return;
			}
			if (!this.commonCheck(childViewMap, opKey)) {
				return;
			}
			this.invokeSalaryFileOp(childViewMap, "submit");
			break;
		case OP_UNSUBMIT:
			if (!this.checkSalaryFileExists(childViewMap, opKey)) {
				return;
			}
			if (!this.commonCheck(childViewMap, opKey)) {
				return;
			}
			this.invokeSalaryFileOp(childViewMap, "unsubmit");
			break;
		case OP_AUDIT:
			if (!this.checkSalaryFileExists(childViewMap, opKey)) {
				return;
			}
			if (!this.commonCheck(childViewMap, opKey)) {
				return;
			}
			this.invokeSalaryFileOp(childViewMap, "audit");
			break;
        // The refresh it invokes passes through beforeDoOperation like any other refresh.
        case BTN_REFRESH:
            this.getView().invokeOperation("refresh");
            break;
		default:
			break;
		}
	}

	/**
	 * 获取操作名称
	 * 
	 * @param operateKey
	 *            操作字符串标识
	 * @return 操作名称
	 */
	private String getOpName(String operateKey) {
		// Returns null for keys other than the three actions, such as the refresh button.
		String opName = null;
		switch (operateKey) {
		case OP_SUBMIT:
			opName = ResManager.loadKDString("提交", "SingleAddPersonFilePlugin_8", "swc-hsas-formplugin",
					new Object[0]);
			break;
		case OP_UNSUBMIT:
			opName = ResManager.loadKDString("撤销", "SingleAddPersonFilePlugin_11", "swc-hsas-formplugin",
					new Object[0]);
			break;
		case OP_AUDIT:
			opName = ResManager.loadKDString("审核", "SingleAddPersonFilePlugin_1", "swc-hsas-formplugin",
					new Object[0]);
			break;
		default:
			break;
		}
		return opName;
	}

	/**
	 * 校验操作权限
	 * 
	 * @param operateKey
	 *            操作标识
	 * @return 是否有权限
	 */
	private boolean validatePerm(String operateKey) {
		// Maps each action to its permission item on hsas_salaryfile; the refresh button returns
		// early without a check.
		String permItemId = null;
		switch (operateKey) {
		case OP_SUBMIT:
			permItemId = "804f6478000000ac";
			break;
		case OP_UNSUBMIT:
			permItemId = "80513207000000ac";
			break;
		case OP_AUDIT:
			permItemId = "47162f66000000ac";
			break;
        case BTN_REFRESH:
            return true;
		default:
			break;
		}

		boolean hasValidatePerm = this.checkPermission(permItemId, "hsas_salaryfile");
		if (!hasValidatePerm) {
			// The no-permission tip names the action through getOpName.
			this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(this.getOpName(operateKey)));
			return false;
		}
		return true;
	}

	/**
	 * 执行校验
	 * 
	 * @param childViewMap
	 *            页面对应的实例
	 * @param operateKey
	 *            操作标识
	 * @return 执行正常：true 否则：false
	 */
	private boolean commonCheck(Map<String, IFormView> childViewMap, String operateKey) {

		// 权限校验
		if (!this.validatePerm(operateKey)) {
			return false;
		}

		// 验证是否存在编辑未保存的页面
		boolean isExistUnsavePage = this.isExistUnsavedPage(childViewMap, operateKey);
		if (isExistUnsavePage) {
			return false;
		}

		// 验证互斥锁
		boolean isExistMutexLock = this.isExistMutexLock();
		if (isExistMutexLock) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("该档案正在被编辑中，请等待编辑完成后再继续操作。", "SingleAddPersonFilePlugin_5",
							"swc-hsas-formplugin", new Object[0]));
			return false;
		}

		boolean isValidatePass = this.isAlreadyValidate();

		// A status change since the page loaded means the file was processed meanwhile, so the
		// page is refreshed instead of acting on outdated data.
		if (!isValidatePass) {
			this.getView().invokeOperation("refresh");
			return false;
		}
		return true;
	}

	private void invokeSalaryFileOp(Map<String, IFormView> childViewMap, String opName) {
		IFormView salaryFileView = childViewMap.get("hsas_salaryfile");
		// Without the salary file child view, nothing runs and no refresh follows.
		if (null == salaryFileView) {
			return;
		}
		boolean isValidateSucess = true;
		// The operation runs inside a required transaction; markRollback on failure rolls back
		// database work done within it.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 执行人员薪资档案单据的该操作
				OperationResult operationResult = salaryFileView.invokeOperation(opName);
				if (operationResult.isSuccess()) {
					if (operationResult.isShowMessage() && operationResult.getMessage() != null) {
						// 展示操作结果
						this.getView().showOperationResult(operationResult);
					}
				} else {
					isValidateSucess = false;
					txHandle.markRollback();
					// 展示操作结果
					this.getView().showOperationResult(operationResult);
				}
			} catch (Exception e) {
				// Exceptions are logged and turned into a generic failure notification, not
				// rethrown.
				log.info("failure of submit file -> error message : {}", e);
				this.getView().showErrorNotification(ResManager.loadKDString("操作失败。",
						"SingleAddPersonFilePlugin_10", "swc-hsas-formplugin", new Object[0]));
				isValidateSucess = false;
				txHandle.markRollback();
			}
		} finally {
			// 刷新人员薪资档案页面
			if (isValidateSucess) {
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 是否存在重复审核问题
	 * 
	 * @return 未重复审核为true, 否则为false
	 */
	private boolean isAlreadyValidate() {
		boolean isValidatePass = true;
		String salaryFileId = (String) this.getView().getFormShowParameter()
				.getCustomParam("salaryfileid");
		//审核之前的状态，用于和审核的状态比较，两者不一样，说明重复审核提交。
		String status = (String) this.getView().getFormShowParameter()
				.getCustomParam("status");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		// Compares the stored status with the one cached at load by refreshSalaryFileShowParam.
		// For example, a cached B and a stored C means the file was audited meanwhile, so the
		// result is false. A missing record counts as passing.
		DynamicObject salaryFileDyobj = serviceHelper.queryOne(salaryFileId);
		// 若是已经审核通过或者已经被驳回
		if (null != salaryFileDyobj
				&& !SWCStringUtils.equals(salaryFileDyobj.getString("status"), status)) {
			isValidatePass = false;
		}
		return isValidatePass;
	}

	/**
	 * 判断是否存在互斥锁
	 * 
	 * @return 存在为true, 否则为false
	 */
	private boolean isExistMutexLock() {
		boolean isMutexLock = false;

		// parseLong throws if salaryfileid is null or not numeric; an id of 0 skips the lock
		// lookup.
		Long salaryFileId = Long
				.parseLong((String) this.getView().getFormShowParameter().getCustomParam("salaryfileid"));
		if (salaryFileId.longValue() != 0L) {
			Map<String, Long> multiEntityPkIds = SalaryFileDBHelper.getInstance()
					.queryAllSalaryFileRelatedPkId(salaryFileId);
			// 添加人员薪资档案的id
			multiEntityPkIds.put("hsas_salaryfile", salaryFileId);
			if (!multiEntityPkIds.isEmpty()) {
				// The flag is tested before each next lookup, so the loop stops at the first
				// locked entity, and a lock on the last entry is returned by the final return.
				for (Map.Entry<String, Long> multiEntityPkEntrySet : multiEntityPkIds.entrySet()) {
					if (isMutexLock) {
						return isMutexLock;
					} else {
						isMutexLock = this.validateChildViewMutexLock(multiEntityPkEntrySet.getKey(),
								multiEntityPkEntrySet.getValue());
					}
				}
			}
		}

		return isMutexLock;
	}

	/**
	 * 根据实体id和档案id判断是否存在互斥锁
	 * 
	 * @param entityId
	 *            the id of salary file entity
	 * @param pkId
	 *            salary file pkId
	 * @return true if existed
	 */
	private boolean validateChildViewMutexLock(String entityId, Long pkId) {
		boolean isMutexLock = false;

		// Reads lock info in the entity's modify mutex group; any non-empty lock info counts as
		// locked. The mutex is closed in finally, and a failure to close is only logged.
		String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
		DataMutex dataMutex = DataMutex.create();
		try {
			Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(pkId), groupId, entityId);
			if (null != mutex && !mutex.isEmpty()) {
				isMutexLock = true;
			}
		} finally {
			try {
				dataMutex.close();
			} catch (IOException e) {
				log.error(e);
			}
		}

		return isMutexLock;
	}

	private void removeSaveStatusButton(String pageId) {
		IFormView view = this.getView();
		IFormView childView = view.getView(pageId);
		if (null != childView) {
			// Hides the modify, save and cancel buttons of the child, and sendFormAction sends the
			// child's changes to the client.
			childView.setVisible(Boolean.FALSE, new String[] { "advbar_modify", "advbar_save", "advbar_cancel" });
			view.sendFormAction(childView);
		}
	}

	/**
	 * 刷新当前人员薪资档案预览信息
	 */
	@SuppressWarnings("unused")
	private void refreshPreviewView() {
		// Reloads the preview child found through the cached page ids and sends its update;
		// nothing happens when the cache entry or the view is missing.
		IFormView view = this.getView();
		SWCPageCache pageCache = new SWCPageCache(view);
		@SuppressWarnings("unchecked")
		Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
		if (null != pageIds) {
			String previewPageId = pageIds.get("hsas_personfile_preview");
			IFormView previewView = view.getView(previewPageId);
			if (null != previewView) {
				previewView.updateView();
				view.sendFormAction(previewView);
			}
		}
	}

	/**
	 * 判断页面是否保存
	 * 
	 * @param childViewMap
	 *            页面实例集合
	 * @param operateKey
	 *            操作标识
	 * @return 不存在未保存的页面为false, 否则为true
	 */
	private boolean isExistUnsavedPage(Map<String, IFormView> childViewMap, String operateKey) {

		boolean isExist = false;

		List<String> unsavedPages = new ArrayList<String>();
		// Any child not in VIEW status, for example one switched to edit, counts as unsaved.
		childViewMap.forEach((pageNumber, view) -> {
			OperationStatus viewStatus = view.getFormShowParameter().getStatus();
			if (viewStatus.compareTo(OperationStatus.VIEW) != 0) {
				unsavedPages.add(pageNumber);
			}
		});
		List<String> unsavedPageName = unsavedPages.stream().map((pageNumber) -> {
			return SalaryFileUtils.getPageNameByPageNumber(pageNumber);
		}).collect(Collectors.toList());
		// The message joins the display names with the Chinese enumeration comma and names the
		// action; it is always built but shown only when at least one page is unsaved.
		String notification = String.join("、", unsavedPageName);
		notification = MessageFormat.format(ResManager.loadKDString("{0}：页面没有保存，不能进行{1}操作。",
				"SingleAddPersonFilePlugin_4", "swc-hsas-formplugin", new Object[0]), notification,
				this.getOpName(operateKey));
		if (unsavedPageName.size() > 0) {
			this.getView().showErrorNotification(notification);
			isExist = true;
		}
		return isExist;
	}

	/**
	 * 嵌入档案预览页面
	 * 
	 * @param personId
	 *            人员id
	 * @param salaryFileId
	 * @return pageId
	 */
	private String embedSalaryFilePreview(String personId, String salaryFileId) {
		// Embeds the preview in infoflex with the person, the file and the current version id so
		// it matches the shown version; its page id is returned for the pageids map.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("infoflex");
		showParameter.setFormId("hsas_personfile_preview");
		showParameter.setCustomParam("personid", personId);
		showParameter.setCustomParam("salaryfileid", salaryFileId);
		showParameter.setCustomParam("salaryFileVid", getView().getFormShowParameter().getCustomParam("salaryFileVid"));
		showParameter.setSendToClient(true);
		getView().showForm(showParameter);
		return showParameter.getPageId();
	}

	/**
	 * 同步嵌入页面
	 * 
	 * @param pageNumber
	 * @param pkId
	 *            当前主实体pkid
	 * @return pageId
	 */
	private String syncEmbedPage(String targetKey, String pageNumber, Long pkId, Map<String, Object> customParams) {
		// Opens a form in the container without sending it to the client or changing
		// collapsibility; a null or 0 pkId opens it without a record.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.setFormId(pageNumber);
		showParameter.setCustomParams(customParams);
		if (null != pkId && !pkId.equals(0L)) {
			showParameter.setPkId(pkId);
			showParameter.setStatus(OperationStatus.VIEW);
		}
		getView().showForm(showParameter);
		return showParameter.getPageId();
	}

	/**
	 * 异步嵌入页面
	 * 
	 * @param pageNumber
	 * @param pkId
	 *            当前主实体pkid
	 * @return pageId
	 */
	private String asyncEmbedPage(String targetKey, String pageNumber, Long pkId, Map<String, Object> customParams) {
		// The target flex is made non-collapsible because it will hold data.
		setParentAdvCollapsible(getView(), targetKey, Boolean.FALSE);
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.setFormId(pageNumber);
		showParameter.setCustomParams(customParams);
		showParameter.setSendToClient(true);

		// 历史页面参数
		Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
		// Only the base info page receives ishispage and salaryFileVid, and only when ishispage is
		// set on this page.
		if (null != isHisPage && "baseinfoflex".equals(targetKey)) { // 仅在人员基本信息中传递
			showParameter.setCustomParam("ishispage", isHisPage);
			showParameter.setCustomParam("salaryFileVid",
					this.getView().getFormShowParameter().getCustomParam("salaryFileVid"));
		}

		// With a pkId of null or 0, the form opens without a record in its default status;
		// otherwise it opens that record read-only.
		if (null != pkId && !pkId.equals(0L)) {
			showParameter.setPkId(pkId);
			showParameter.setStatus(OperationStatus.VIEW);
		}
		getView().showForm(showParameter);
		return showParameter.getPageId();
	}

	private Map<String, Object> getCustomParams(DynamicObject salaryFileDyobj) {
		// Builds the map every child page shares. The employee id goes in as personid, the person
		// id as personhrid, and the payroll region as country, alongside the main entity, file
		// ids, currency, org, status and the read-only flag.
		Map<String, Object> customParams = new HashMap<>();
		// 增加基础参数
		customParams.put("mainEntityNumber", "hsas_salaryfile");
		customParams.put("mainDataId", salaryFileDyobj.getString("id"));
		customParams.put("salaryfileid", salaryFileDyobj.getString("id"));
		customParams.put("personid", salaryFileDyobj.getString("employee.id"));
		customParams.put("personhrid", salaryFileDyobj.getString("person.id"));
		customParams.put("currency", salaryFileDyobj.getString("payrollgroup.currency.id"));
		customParams.put("status",salaryFileDyobj.getString("status"));
		customParams.put("payrollgroupcountry", salaryFileDyobj.getString("payrollgroup.country.id"));
		customParams.put("org", salaryFileDyobj.getString("org.id"));
		customParams.put("country", salaryFileDyobj.getString("payrollregion.id"));
		String isOnlyView = (String)getView().getFormShowParameter().getCustomParam("isOnlyView");
		customParams.put("isOnlyView", isOnlyView);
		return customParams;
	}

	/**
	 * 获取当前页面内嵌的所有页面的FormView
	 * 
	 * @return
	 */
	private Map<String, IFormView> getChildFormView() {
		// Relies on the pageids cache written by embedAllChildPage; pages with no cached id or no
		// live view are left out, and callers treat that absence as not embedded.
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		@SuppressWarnings("unchecked")
		Map<String, String> pageIdMap = (Map<String, String>) pageCache.get("pageids", Map.class);
		Map<String, IFormView> childViewMap = new HashMap<>();
		for (String pageNumber : ALL_EDIT_PAGES) {
			IFormView baseView = this.getView().getView(pageIdMap.get(pageNumber));
			if (baseView != null) {
				childViewMap.put(pageNumber, baseView);
			}
		}
		return childViewMap;
	}

	/**
	 * 判断当前用户是否有权限
	 * 
	 * @param permItemId
	 *            要验证的权限项id
	 * @param entityName
	 *            要验证的实体
	 * @return 若是有权限，为true；否则为false
	 */
	private boolean checkPermission(String permItemId, String entityName) {
		// Checks the current user's permission item on the given entity under a fixed app id.
		Long userId = RequestContext.get().getCurrUserId();
		boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId.longValue(), "/UHMBBGZQ65X", entityName, permItemId);
		return hasPerm;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	/**
	 * 设置控件可折叠
	 * 
	 * @param iFormView
	 *            视图
	 * @param flexKey
	 *            控件key
	 */
	private void setViewCollapsible(IFormView iFormView, String flexKey) {
		// Sends the same metadata update as setParentAdvCollapsible, with collapsible fixed to
		// true.
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("collapsible", Boolean.TRUE);
		iFormView.updateControlMetadata(flexKey, map);
	}

	/**
	 * 关闭回调，将actionId对应的控件设为可折叠
	 * 
	 * @param closedCallBackEvent
	 *            回调事件
	 * @see ClosedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id of the closed callback is used as the key of the control to make
		// collapsible.
		String actionId = closedCallBackEvent.getActionId();
		this.setViewCollapsible(getView(), actionId);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent args) {
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
	}

	private boolean checkSalaryFileExists(Map<String, IFormView> childViewMap, String operateKey) {
		// The salary file child is missing when its page was never embedded or its view no longer
		// exists; the message then cites missing data-rule permission for the named action.
		if (childViewMap.containsKey("hsas_salaryfile")) {
			return true;
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("您没有“{0}”“人员薪资档案”的数据规则权限，请联系管理员。",
					"SingleAddPersonFilePlugin_12", "swc-hsas-formplugin", new Object[] { getOpName(operateKey) }));
			return false;
		}
	}
}
