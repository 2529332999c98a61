/*
 * Edit form opened inside a salary file page for one of its sub-records. On new data it fills the
 * salary file reference from parameters passed by the parent view. The cancel button returns a
 * saved record to view status. For an unsaved record it shows an empty placeholder page in the
 * parent instead, removes this page from the parent's cached page ids and closes itself.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 *
 * - 薪资档案-新增字段设置薪资档案编辑表单插件
 *
 *
 */
public class SalaryFileNewCommonSetFileIdEdit extends SWCDataBaseEdit {
	//工具栏-取消
	private static final String ADVBAR_CANCEL = "advbar_cancel";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);

		this.addItemClickListeners("advtoolbar");
	}

	/**
	 * 重写该方法，自动填充薪资档案id
	 */
	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// The field is filled only when there is a parent view. The field key comes from the
		// salaryFileProp parameter, or else from this entity's property that refers to
		// hsas_salaryfile.
		IFormView parentView = this.getView().getParentView();
		if (null != parentView) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			//自动填充薪资档案
			String salaryFileProp = (String) parameter.getCustomParam("salaryFileProp");
			if (salaryFileProp == null) {
				salaryFileProp = SWCBaseDataHelper.getEntityPropKey( this.getView().getEntityId(), "hsas_salaryfile");
			}
			// If neither source gives a field key the salary file stays empty; the salaryfileid
			// parameter is written as given, even when it is null.
			if (salaryFileProp != null) {
				String salaryFileId = (String) parameter.getCustomParam("salaryfileid");
				//填上薪资档案id
				this.getModel().setValue(salaryFileProp, salaryFileId);
			}
		}
	}

	/**
	 * 工具栏按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 获取事件源的key标识
		String itemKey = evt.getItemKey();
		String pkId = this.getModel().getDataEntity().getString("id");
		switch (itemKey) {
			//取消
			case ADVBAR_CANCEL:
				// An id of null or 0 marks a record that was never saved, so there is nothing to
				// show in view mode.
				if (pkId == null || "0".equals(pkId)) {
					//新增未保存
					this.insertNullPage();
				} else {
					// A saved record switches to view status and is then reloaded by the refresh
					// operation.
					this.getView().setStatus(OperationStatus.VIEW);
					this.getView().invokeOperation("refresh");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 进入空白页
	 */
	private void insertNullPage() {

		IFormView view = this.getView();
		String pageNumber = view.getEntityId();
		IFormView parentView = view.getParentView();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// targetFlex names the parent container for the empty page; a missing value becomes the
		// string null through String.valueOf.
		String targetKey = String.valueOf(customParams.get("targetFlex"));
		DefaultEmptyPage defaultEmptyPage = new DefaultEmptyPage(DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE, targetKey,
				ShowType.InContainer);
		// All custom params of this form, including status, are copied to the empty page.
		defaultEmptyPage.getCustomParams().putAll(customParams);
		// 空白页提示信息
		Object emptyPageShowMessage = customParams.get("emptyPageShowMessage");
		// If no message was supplied, one is built from the status parameter and this form's
		// entity id.
		if (emptyPageShowMessage == null) {
			defaultEmptyPage.setShowMessage(DefaultEmptyPage.buildCardNameValue((String) customParams.get("status"), pageNumber));
		}
		// 添加到parentview中
		parentView.showForm(defaultEmptyPage.getFormShowParameter());
		// 随后移除页面
		SWCPageCache pageCache = new SWCPageCache(parentView);
		// Reads the parent's page id map, removes this entity id and stores the map back under the
		// same key, so the parent no longer lists this page.
		Map<String, String> pageIds = pageCache.get("pageids", Map.class);
		pageIds.remove(pageNumber);
		pageCache.remove("pageids");
		pageCache.put("pageids",pageIds);
		// 关闭弹窗页面
		view.sendFormAction(parentView);
		view.close();
	}
}
