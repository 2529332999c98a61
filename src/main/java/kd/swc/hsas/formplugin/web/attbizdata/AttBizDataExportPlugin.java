/*
 * Export plugin that switches the export to serial mode once the context is ready. After each data
 * query it copies each row's textvalue into inputtextvalue and the depemp.number reference into
 * depempnumber, so both reach the exported columns.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * 考勤业务数据导出插件
 */
public class AttBizDataExportPlugin implements HRExportPlugin {

	@Override
	public void afterInitContext(AfterInitContextArgs args) {
		args.setSerialModel(Boolean.TRUE);
	}

	@Override
	public void afterQueryData(AfterQueryDataEventArgs args) {
		// 将文本值和任职编号写入导出字段
		List<DynamicObject> dataList = args.getDataList();
		for (DynamicObject object : dataList) {
			object.set("inputtextvalue", object.get("textvalue"));
			object.set("depempnumber", object.getString("depemp.number"));

		}
	}
}
