/*
 * Lets a user pick a salary-slip print scheme, fills the template field from that scheme's print
 * template, and on confirmation runs a print task and delivers the output. On creation it restores
 * the user's last chosen scheme, print language and printer from user config. Confirming checks
 * operation permission, validates the scheme and template, and saves the scheme choice. doPrint
 * then builds a PrintParam in buildNewPrintJobs and runs it under a generated task id. It routes
 * the resulting attachments to download, printer or preview according to the "type" custom
 * parameter. The scheme F7 list and the restore lookup both narrow schemes with
 * getSalarySlipPrintFilter.
 */
package kd.swc.hsas.formplugin.web.cal.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.form.plugin.print.PrintSelectTemplatePlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 选择工资条打印方案并按新模板打印的插件
 *
 */
public class SelectSalarySlipPrintSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Key of the scheme basedata field; its value fills the template field, is saved as the user's
	 * last choice and is sent as printSchemeId in the print parameters.
	 */
	private static final String FIELD_SALARYSLIPPRINT = "salaryslipprint";
	private static final String FIELD_SELECTTEMPLATE = "selecttemplate";

	/**
	 * Panel holding the template choice; hidden at start when the print-type panel is shown, then
	 * toggled by the radio group in propertyChanged.
	 */
	private static final String SELECT_TEMPLATE_FLEX = "flexpanelap2";


	/**
	 * Suffix joined to the formid parameter in getCacheKey, so the last chosen scheme is
	 * remembered per calling form.
	 */
	private static final String CONFIG_CACHE_KEY = "_printSelectSlipPrintTplConfig";
	private static final String FORMID = "formid";
	private static final String BOS_NOTEPRINT = "bos-noteprint";

	/**
	 * The logger is named after PrintSelectTemplatePlugin, so entries from this class appear under
	 * that name.
	 */
	private static final Log log = LogFactory.getLog(PrintSelectTemplatePlugin.class);
	private static final String SELECT_PRINTER = "selectprinter";

	private static final String PERMITEM_SALSLIPPRINT = "3HH+ZE6F0TG3";

	/**
	 * Bill ids gathered by doNewPreview from every print task; doPrint removes duplicates before
	 * updating print counts.
	 */
	private List<Object> ids = new ArrayList<>(10);

	@Override
	public void registerListener(EventObject e) {
		// click treats any button other than btnconfilm as cancel and closes the form.
		this.addClickListeners(new String[] { "btnconfilm", "btncancel" });
		BasedataEdit printTemplateEdit = this.getView().getControl(FIELD_SALARYSLIPPRINT);
		// Registers this plugin so beforeF7Select can add the scheme filter when the scheme list
		// opens.
		printTemplateEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initPrintScheme runs before the formid check below, so it is attempted even when formid
		// is blank.
		super.afterCreateNewData(e);
		// 打印单据表单标识
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		// 初始化方案，模板打印数据
		initPrintScheme();

		String text = (String) this.getView().getFormShowParameter().getCustomParam("text");
		// A blank formid shows a message and skips the label, panel visibility and saved-setting
		// setup.
		if (StringUtils.isBlank(formId)) {
			this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", BOS_NOTEPRINT, new Object[0]));
			return;
		}

		Label label = (Label) this.getControl("labelap");
		label.setText(text);
		// A null text hides both the image and the label; any text, even empty, keeps the image
		// visible.
		if (text != null) {
			this.getView().setVisible(true, new String[] { "imageap" });
		} else {
			this.getView().setVisible(false, new String[] { "imageap" });
			this.getView().setVisible(false, new String[] { "labelap" });
		}

		// When the opener asks for the print-type panel, the template panel starts hidden until
		// the radio group is set to 2; otherwise the print-type panel is hidden and the template
		// panel stays visible.
		boolean isShowPrintType = this.isShowPrintType();
		if (!isShowPrintType) {
			this.getView().setVisible(false, new String[] { "printtypepanelap" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { SELECT_TEMPLATE_FLEX });
		}

		// 读取用户上次的打印设置（语言、打印机）
		String userId = RequestContext.get().getUserId();
		// Same per-form key that getPrintLang reads, e.g. formid "abc" gives "abc_printsetting".
		String key = formId + "_printsetting";
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData,
					Map.class);
			String curLang = (String) jsonData.get("printlang");
			// Falls back to the request language when the saved setting has no printlang entry.
			if (curLang == null) {
				curLang = RequestContext.get().getLang().toString();
			}
			this.getPageCache().put("CACHE_LANG", curLang);
			Object printerId = jsonData.get("printerid");
			// Restores the saved printer into selectprinter, which print() later requires to be a
			// DynamicObject.
			this.getModel().setValue(SELECT_PRINTER, printerId);
		}
	}

	/**
	 * Restores the saved scheme only if it is still among the schemes passing the current filter,
	 * so a disabled scheme, one without a template, or one from another country is not restored.
	 * The template field is set from that scheme's printtpl.id.
	 */
	private void initPrintScheme() {
		String printSelectTplConfigJson = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), this.getCacheKey());
		if (StringUtils.isNotBlank(printSelectTplConfigJson)) {
			@SuppressWarnings("unchecked")
			Map<String, String> selectTplConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(printSelectTplConfigJson, Map.class);
			// 打印方案
			String salarySlipPrintId = selectTplConfigMap.get(FIELD_SALARYSLIPPRINT);
			if (StringUtils.isNotBlank(salarySlipPrintId)) {
				QFilter filter = getSalarySlipPrintFilter();
				SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salslipprint");
				DynamicObjectCollection salarySlipPrintColl = helper.queryOriginalCollection(
						"id,printtpl.id,enable,status", new QFilter[] { filter });
				if (salarySlipPrintColl != null) {
					for (DynamicObject dynamicObject : salarySlipPrintColl) {
						Long salarySlipPrintSchemeId = dynamicObject.getLong("id");
						// The saved value is the string form of a Long written by click, e.g. "0"
						// when no scheme object was found, which matches no scheme id.
						if (Long.valueOf(salarySlipPrintId).equals(salarySlipPrintSchemeId)) {
							this.getModel().setValue(FIELD_SALARYSLIPPRINT, dynamicObject.getLong("id"));
							this.getModel().setValue(FIELD_SELECTTEMPLATE, dynamicObject.getString("printtpl.id"));
						}
					}
				}
			}
		}
	}

	/**
	 * A missing isShowPrintType key yields false; otherwise the value's string form is parsed, so
	 * Boolean true or "true" in any case gives true.
	 */
	private boolean isShowPrintType() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		boolean isShowPrintType = false;
		if (customParams.containsKey("isShowPrintType")) {
			isShowPrintType = Boolean.parseBoolean(String.valueOf(customParams.get("isShowPrintType")));
		}
		return isShowPrintType;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		if ("btnconfilm".equals(btn.getKey())) {
			String permAppId = (String) this.getView().getFormShowParameter().getCustomParam("permAppId");
			String permEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("permEntityNumber");
			String permOperateNumber = (String) this.getView().getFormShowParameter()
					.getCustomParam("permOperateNumber");
			// Defaults apply when the opener omits the permission parameters.
			if (StringUtils.isBlank(permAppId)) {
				permAppId = "/UHMBBGZQ65X";
			}
			if (StringUtils.isBlank(permEntityNumber)) {
				permEntityNumber = "hsas_calperson";
			}
			if (StringUtils.isBlank(permOperateNumber)) {
				permOperateNumber = "donothing_printsalryslip";
			}

			boolean hasPerm = SWCPermissionServiceHelper.checkEntityOperatePerm(this.getView(), permAppId,
					permEntityNumber, permOperateNumber);
			// On denied permission the click ends without printing or saving anything.
			if (!hasPerm) {
				return;
			}

			// 打印方案
			Object salaryslipprintObj = this.getView().getModel().getValue(FIELD_SALARYSLIPPRINT);
			if (salaryslipprintObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择打印方案。",
						"SelectSalarySlipPrintSchemePlugin_1", "swc-hsas-formplugin", new Object[0]));
				return;
			}

			// 打印模板
			Object template = this.getModel().getValue("selecttemplate");

			if (template == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择模板。", "PrintDataProgressFormPlugin_0", BOS_NOTEPRINT, new Object[0]));
				return;
			}

			String templateId = null;

			// A template value that is not a DynamicObject leaves templateId null, which the next
			// check reports as "choose a template".
			if (template instanceof DynamicObject) {
				templateId = ((DynamicObject) template).getString("id");
			}

			if (StringUtils.isBlank(templateId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择模板。", "PrintDataProgressFormPlugin_0", BOS_NOTEPRINT, new Object[0]));
				return;
			}
			// 记住上次打印方案
			Map<String, String> config = new HashMap<>(1);
			Object salarySlipPrintObj = this.getModel().getValue(FIELD_SALARYSLIPPRINT);
			Long salarySlipPrintId = 0L;
			// Defaults to 0 when the value is not a DynamicObject, so "0" is stored.
			if (salarySlipPrintObj instanceof DynamicObject) {
				salarySlipPrintId = ((DynamicObject) salarySlipPrintObj).getLong("id");
			}
			config.put(FIELD_SALARYSLIPPRINT, String.valueOf(salarySlipPrintId));
			UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), this.getCacheKey(),
					SerializationUtils.toJsonString(config));

			this.doPrint(templateId);
		} else {
			this.getView().close();
		}

	}

	/**
	 * Falls back to looking up the view by parent page id both when getParentView returns null and
	 * when it throws; the exception is only logged.
	 */
	private IFormView getParentView() {
		try {
			IFormView parentView = this.getView().getParentView();
			if (parentView == null) {
				parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			}
			return parentView;
		} catch (Exception e) {
			log.error(e);
			return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		}
	}

	// 单选值为1时隐藏模板选择区域,为2时显示
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		// Radio value "1" hides and "2" shows the template panel; any other value leaves it as it
		// is.
		if (StringUtils.equals(property.getName(), "radiogroupfield")) {
			ChangeData[] changeSet = e.getChangeSet();
			if (changeSet == null || changeSet[0] == null) {
				return;
			}
			String newValue = String.valueOf(changeSet[0].getNewValue());
			if (StringUtils.equals(newValue, "1")) {
				this.getView().setVisible(Boolean.FALSE, new String[] { SELECT_TEMPLATE_FLEX });
			}
			if (StringUtils.equals(newValue, "2")) {
				this.getView().setVisible(Boolean.TRUE, new String[] { SELECT_TEMPLATE_FLEX });
			}
		}else if(StringUtils.equals(property.getName(), FIELD_SALARYSLIPPRINT)){
			// 选择工资条打印方案带出打印模板
			ChangeData[] changeSets = e.getChangeSet();
			if (null == changeSets || changeSets.length == 0) {
				return;
			}

			Object newValue = changeSets[0].getNewValue();
			// Clearing the scheme also clears the template so a stale template cannot be printed.
			if (newValue == null) {
				this.getModel().setValue(FIELD_SELECTTEMPLATE, null);
				return;
			}

			if (newValue instanceof DynamicObject) {
				DynamicObject printSchemeInfo = (DynamicObject) newValue;
				// The template field is set by id from the scheme's printtpl.id.
				String prineTemplateId = printSchemeInfo.getString("printtpl.id");
				this.getModel().setValue(FIELD_SELECTTEMPLATE, prineTemplateId);
			}

		}

	}

	/**
	 * A null formid yields the key "null" plus the suffix.
	 */
	private String getCacheKey() {
		// 打印单据标识
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		return formId + CONFIG_CACHE_KEY;
	}

	/**
	 * The task id comes from DB.genLongId on the print-result table. doNewPreview must finish
	 * before getPrtResult reads that task's attachments. Dispatch: "printexportexcel" downloads,
	 * "print" sends to the printer, "selectTpl" downloads when filetype is excel and previews
	 * otherwise, and any other type previews. Print counts are then updated and the form closes.
	 */
	private void doPrint(String tplId) {
		// 生成打印任务ID
		String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		try {
			this.doNewPreview(taskId, tplId);
			log.info("新模版打印成功。");
			PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
			List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
			IFormView parentView = this.getParentView();
			// 是否导出Excel
			if (this.checkPrintType("printexportexcel")) {
				this.xlsPrint(taskId, attachList);
			} else if (this.checkPrintType("print")) {
				this.print(taskId, attachList, parentView);
				}else if (this.checkPrintType("selectTpl")) {
				Object filetype = this.getModel().getValue("filetype");
				if("excel".equals(filetype)){
					this.xlsPrint(taskId, attachList);
				}else {
					this.printPreview(taskId, attachList, parentView);
				}
				
			} else {
				this.printPreview(taskId, attachList, parentView);
			}
			List<Object> distinctIds = ids.stream().distinct().collect(Collectors.toList());
			PrintOperationHelper.updatePrintCountField(
					(String) this.getView().getFormShowParameter().getCustomParam("formid"), distinctIds);
			this.getView().close();
		} catch (Exception e) {
			// Only KDBizException is handled here: its message is shown on the parent as a tip and
			// this form closes; any other exception propagates.
			if (!(e instanceof KDBizException)) {
				throw e;
			}
 
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			parentView.showTipNotification(e.getMessage());
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}

	}





	/**
	 * Up to three attachments each open their own preview tab; more open a single modal result
	 * view keyed by the task id. E.g. 2 files open 2 tabs, while 4 files open one result view.
	 */
	private void printPreview(String taskId, List<PrtTaskResult.Attach> attachList, IFormView parentView) {
		if (attachList.size() <= 3) {
			for (PrtTaskResult.Attach attach : attachList) {
				// The %s placeholders are filled by String.format with the task id and attachment
				// id, in that order.
				String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
				downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
				FormShowParameter para = new FormShowParameter();
				para.setFormId("bos_printpreview");
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Map<String, String> reservedSpace = new HashMap<>();
				reservedSpace.put("reservedSpace", String.valueOf(true));
				para.getOpenStyle().setCustParam(reservedSpace);
				para.setCustomParam("src", downloadUrl);
				parentView.showForm(para);
				this.getView().sendFormAction(parentView);
			}
		} else {
			FormShowParameter para = new FormShowParameter();
			para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", BOS_NOTEPRINT, new Object[0]));
			para.setFormId("bos_print_resultview");
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setCustomParam("taskId", taskId);
			parentView.showForm(para);
			this.getView().sendFormAction(parentView);
		}

	}

	private void print(String taskId, List<PrtTaskResult.Attach> attachList, IFormView parentView) {
		NotePrintService printSvr = new NotePrintService();
		boolean printResult = true;

		Object printer = this.getModel().getValue(SELECT_PRINTER);
		// Without a printer the message is shown through a success notification and no print job
		// is created.
		if (!(printer instanceof DynamicObject)) {
			String msg = ResManager.loadKDString("没有设置打印机，请在“打印”->“设置”中进行设置。", "AbstractPrint_6", BOS_NOTEPRINT, new Object[0]);
			parentView.showSuccessNotification(msg);
			this.getView().sendFormAction(parentView);
			return;
		}

		DynamicObject printerObj = (DynamicObject) printer;
		Object printerId = printerObj.getPkValue();
		// Stops at the first failed job; the success message appears only when every job
		// succeeded, and nothing is shown on failure.
		for (PrtTaskResult.Attach attach : attachList) {
			printResult = printSvr.createPrintJob(attach.getAttachId(), attach.getAttachId(), attach.getFilePath(),
					new LocaleString(attach.getFileName()), printerId);
			if (!printResult) {
				break;
			}
		}

		if (printResult) {
			String message = ResManager.loadKDString("打印请求发送成功。", "Print_7", BOS_NOTEPRINT, new Object[0]);
			parentView.showSuccessNotification(message);
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * Each attachment triggers its own download on this view.
	 */
	private void xlsPrint(String taskId, List<PrtTaskResult.Attach> attachList) {
		for (PrtTaskResult.Attach attach : attachList) {
			String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
			downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
			this.getView().download(downloadUrl);
		}

	}

	/**
	 * At most one job is built, and only when both pkids and tplId are non-null; otherwise the
	 * task list is empty and doNewPreview does nothing. pkids must be a List, as it is cast
	 * directly.
	 */
	private PrintParam buildNewPrintJobs(String taskId, String tplId) {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
		List<PrintTask> taskList = new ArrayList<>(10);
		List<PrintJob> jobs = new ArrayList<>(10);
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		if (pkids != null && tplId != null) {
			PrintJob job = new PrintJob();
			job.setBillIds((List<Object>) pkids);
			job.setFormId(formId);
			job.setPageId(parentPageId);
			job.setTemplateId(tplId);
			jobs.add(job);
		}

		for (PrintJob job : jobs) {
			PrintTask task = new PrintTask();
			task.setPkIds(job.getBillIds());
			task.setFormId(job.getFormId());
			task.setPageId(job.getPageId());
			task.setTplId(String.valueOf(job.getTemplateId()));
			task.setPrintType("billForm");
			taskList.add(task);
		}

		PrintParam param = new PrintParam();
		param.setPageId(parentPageId);
		param.setPrintLang(this.getPrintLang());

		// 是否导出Excel
		boolean isPrintExcel = this.checkPrintType("printexportexcel");
		if (isPrintExcel) {
			param.setExpType("xls");
		} else {
			param.setExpType("pdf");
		}
		param.setTaskList(taskList);

		// By default the bill form id is the parent form's id; a mobile parent uses its entity
		// type id, and a list parent uses the list's bill form id.
		IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
		String billFormId = parentView.getFormShowParameter().getFormId();
		if (parentView instanceof IMobileView) {
			MobileBillShowParameter mobileShowParam = (MobileBillShowParameter) parentView.getFormShowParameter();
			billFormId = mobileShowParam.getFormConfig().getEntityTypeId();
		} else if (parentView instanceof IListView) {
			billFormId = ((ListView) parentView).getBillFormId();
		}

		param.setBillFormId(billFormId);

		Object extParam = this.getView().getFormShowParameter().getCustomParam("extParam");
		Map<String, Object> paramMap = null;
		// Extra parameters, with the scheme id added, are sent only when the opener passed
		// extParam as a Map.
		if (extParam instanceof Map) {
			paramMap = (Map<String, Object>) extParam;
		}

		if (paramMap != null) {
			paramMap.put("printSchemeId", this.getModel().getDataEntity().getLong("salaryslipprint.id")); // 添加打印方案ID
			param.setExtParam(paramMap);
		}
		return param;
	}

	private boolean checkPrintType(String printType) {
		Object type = this.getView().getFormShowParameter().getCustomParam("type");
		// String.valueOf turns a missing type into "null", which matches none of the types
		// checked.
		boolean isPrintExcel = StringUtils.equals(printType, String.valueOf(type));
		return isPrintExcel;
	}

	/**
	 * Runs the print synchronously under taskId so doPrint can read the result right after. An
	 * empty task list returns before any ids are collected or the service is called.
	 */
	private void doNewPreview(String taskId, String tplId) {
		PrintParam param = this.buildNewPrintJobs(taskId, tplId);
		if (param == null) {
			return;
		}

		List<PrintTask> taskList = param.getTaskList();
		if (taskList.isEmpty()) {
			return;
		}

		for (PrintTask task : taskList) {
			this.ids.addAll(task.getPkIds());
		}

		BosPrintBusinessService service = (BosPrintBusinessService) ServiceFactory
				.getService(BosPrintBusinessService.class);
		service.doPrint(taskId, param);

	}

	/**
	 * A saved printlang for this form overrides the current request language.
	 */
	private String getPrintLang() {
		String userId = RequestContext.get().getUserId();
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		String key = formId + "_printsetting";
		String curLang = RequestContext.get().getLang().toString();

		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData,
					Map.class);
			String printLang = (String) jsonData.get("printlang");
			if (printLang != null) {
				curLang = printLang;
			}
		}

		return curLang;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String fieldKey = arg.getProperty().getName();
		switch (fieldKey) {
		// Only the scheme field is filtered; other F7 fields open unfiltered.
		case FIELD_SALARYSLIPPRINT://按计薪任务过滤可选的工资条打印方案
			QFilter qFiler = getSalarySlipPrintFilter();
			if (qFiler != null) {
				ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
				param.getListFilterParameter().getQFilters().add(qFiler);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Base conditions: status "C", enable "1" and a non-null template. When the payroll task named
	 * by calTaskId is found, schemes are also limited to the task's country and to the data
	 * permission filter for the task's org; if it is not found, only the base conditions apply.
	 */
	private QFilter getSalarySlipPrintFilter() {
		// 是否启用
		QFilter filter = new QFilter("status", "=", "C");
		filter.and("enable", "=", "1");
		filter.and(QFilter.isNotNull("printtpl.id"));

		Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject caltaskInfo = helper.queryOne("org.id,country.id", calTaskId);
		if (caltaskInfo != null) {
			filter.and("country.id", "=", caltaskInfo.getLong("country.id"));
			QFilter permFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salslipprint",
					caltaskInfo.getLong("org.id"));
			if (permFilter != null) {
				filter.and(permFilter);
			}
		}
		return filter;
	}
}
