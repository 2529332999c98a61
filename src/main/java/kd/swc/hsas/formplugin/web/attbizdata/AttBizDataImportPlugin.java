/*
 * Import plugin that adjusts two steps of the HR import. When referenced base data is loaded for
 * employees (hrpi_employee) or employments (hrpi_depemp), entries that share an employee number or
 * employment number are collapsed to one each, so every number resolves to a single record. Before
 * the validators are set up, it registers its own handler for the data-rule permission validator.
 * That handler's role is IGNORE and its validate does nothing.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 数据导入 插件
 *
 */
public class AttBizDataImportPlugin implements HRImportPlugin {

	@Override
	public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
		// 员工按工号去重，每个工号只保留第一条
		DynamicObject[] dynamicObjects = args.getDatas();
		if (args.getBaseDataName().equals("hrpi_employee") && ArrayUtils.isNotEmpty(dynamicObjects)) {
			// groupingBy keeps input order inside each group, so list.get(0) is the earliest entry
			// for that number. The groups come back in hash-map order, so the output order can
			// differ from the input order.
			Map<String, List<DynamicObject>> groupData = Arrays.stream(dynamicObjects)
					.collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
			List<DynamicObject> dataList = groupData.values().stream()
					.filter(list -> CollectionUtils.isNotEmpty(list)).map(list -> list.get(0))
					.collect(Collectors.toList());
			args.setDatas(dataList.toArray(new DynamicObject[0]));
		}
		// 任职经历按编号去重，每个编号只保留第一条
		if (args.getBaseDataName().equals("hrpi_depemp") && ArrayUtils.isNotEmpty(dynamicObjects)) {
			Map<String, List<DynamicObject>> groupData = Arrays.stream(dynamicObjects)
					.collect(Collectors.groupingBy(obj -> obj.getString("number")));
			List<DynamicObject> dataList = groupData.values().stream()
					.filter(list -> CollectionUtils.isNotEmpty(list)).map(list -> list.get(0))
					.collect(Collectors.toList());
			args.setDatas(dataList.toArray(new DynamicObject[0]));
		}
	}

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		// Replaces whatever handler is registered under DATA_RULE_PERM_VALIDATOR, so the import
		// runs no data-rule permission check on the rows.
		args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
			@Override
			public ValidatorOrderEnum setValidatorRole() {
				return ValidatorOrderEnum.IGNORE;
			}

			@Override
			public void validate(List<ImportBillData> importBillDatas, ImportLog importLog) {
			}

		});

	}
}
