package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 按规则生成发放设置确认页面：确定后把打开方传入的发放设置行与发放规则返回
 */
public class PaySettingByRulePlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Map<String, Object> returnData = new HashMap<>(4);
			returnData.put("isOk", Boolean.TRUE);
			returnData.put("data", MapUtils.getString(customParams, "data"));
			returnData.put("payRuleId", MapUtils.getLong(customParams, "payRuleId"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
}
