/*
 * Confirmation popup for creating payroll approval bills in bulk. It shows the record counts
 * passed by the opening form and, when the OK button is clicked, returns a map to the parent and
 * closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 计薪审批单批量生成弹窗界面
 *
 */
public class CalApproveBillCreatePlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnyes";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		FormShowParameter formParam = this.getView().getFormShowParameter();
		Map<String, Object> params = formParam.getCustomParams();

		// The counts are cast directly to Integer. A missing count is formatted by MessageFormat
		// as "null".
		Integer totalSize = (Integer) params.get("totalSize");
		Integer matchSize = (Integer) params.get("matchSize");
		Integer notMatchSize = (Integer) params.get("notMatchSize");

		String title = ResManager.loadKDString("共{0}条核算记录，{1}条核算状态为“审批不通过”或“已审核”，可生成审批单。{2}条不符合条件，将为您自动排除。是否继续？",
				"CalApproveBillCreatePlugin_1", "swc-hsas-formplugin");
		// For example, totalSize 10, matchSize 7 and notMatchSize 3 give a message reporting 10
		// records, 7 eligible and 3 excluded. Large numbers get locale-dependent grouping, such as
		// "1,000".
		String titleMessage = MessageFormat.format(title, totalSize, matchSize, notMatchSize);

		this.getModel().setValue("msg", titleMessage);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case BTN_OK:
			// The returned map carries only "operakey" = "btnyes", which tells the parent that the
			// user confirmed.
			Map<String, String> returnData = Maps.newHashMapWithExpectedSize(16);
			returnData.put("operakey", BTN_OK);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		default:
			break;
		}
	}
}
