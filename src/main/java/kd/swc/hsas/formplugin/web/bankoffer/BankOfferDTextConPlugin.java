/*
 * Text-input dialog. It preloads "fieldvalue" from the show parameter. On OK it returns the text
 * to the parent as a plain string and closes. If the text is too long, it shows an error
 * notification and keeps the dialog open.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工资银行发放文件 选值(输入框)
 *
 */
public class BankOfferDTextConPlugin extends AbstractFormPlugin {
	/**
	 * Inclusive upper bound on the text length: 255 characters are accepted, 256 are rejected.
	 */
	private static final int MAX_ROWLENGTH = 255;

	@Override
	public void beforeBindData(EventObject eventObject) {
		init();
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control sControl = (Control) evt.getSource();

		switch (sControl.getKey()) {
		case "btnok":
			saveInput();
			break;
		default:
			break;
		}
	}

	private void init() {
		String fieldValue = (String) this.getView().getFormShowParameter().getCustomParam("fieldvalue");
		getModel().setValue("fieldvalue", fieldValue);
	}

	private void saveInput() {
		String fieldValue = getModel().getDataEntity().getString("fieldvalue");
		// Null or blank values skip the length check and are returned to the parent unchanged.
		if (StringUtils.isNotBlank(fieldValue) && fieldValue.length() > MAX_ROWLENGTH) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("字段取值长度不能超过255。", "BankOfferTplTips_20", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		getView().returnDataToParent(fieldValue);
		getView().close();
	}

}
