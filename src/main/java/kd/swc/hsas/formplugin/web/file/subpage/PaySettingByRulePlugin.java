/*
 * Parses the caller's "data" JSON into pay-setting rows and shows them read-only in entryentity.
 * On OK it returns the original data string and payRuleId to the parent with isOk true, then
 * closes.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import kd.swc.hsas.common.dto.PaySettingDTO;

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
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 只读展示按规则生成的发放设置行：项目、发放方式、比例、币种、科目、发放类型
		List<PaySettingDTO> dataList = JSON.parseArray((String) this.getView().getFormShowParameter().getCustomParam("data"), PaySettingDTO.class);
		// Field keys are listed in the same order as the values passed to addRow, so the two lists
		// must change together.
		TableValueSetter vs = new TableValueSetter("salaryitemshow", "paymentway", "payrate", "currency", "paysubject", "paytype");
		dataList.forEach(data -> vs.addRow(data.getSalaryName(), data.getPaymentWay(), data.getPayScale(),
				data.getPayCurrencyId(), data.getPaySubjectId(), data.getPayType()));
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		// The whole entry is disabled after the rows are created, so nothing can be edited.
		this.getView().setEnable(Boolean.FALSE, "entryentity");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Map<String, Object> returnData = new HashMap<>(4);
			returnData.put("isOk", Boolean.TRUE);
			// The raw JSON string is returned rather than the parsed list. MapUtils.getLong
			// converts a number or numeric string and yields null when payRuleId is absent.
			returnData.put("data", MapUtils.getString(customParams, "data"));
			returnData.put("payRuleId", MapUtils.getLong(customParams, "payRuleId"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
}
