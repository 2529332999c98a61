/*
 * List plugin that handles two events on its list: the view-history-attendance operation and the
 * F7 picker of the business item filter. For the operation it gathers the keys of the selected
 * rows and the two serialized strings cached under allFilterList and filterValues. It marks the
 * request as not coming from a summary list and hands everything to
 * AttBizDataListHelper.openHisAttPop. For the picker it narrows the choices by item type.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections4.CollectionUtils;

/**
 * hbss hsas hsas_attbizdatadetail 考勤业务数据-列表插件
 */
public class AttBizDataDetailListPlugin extends SWCDataBaseList {

	/**
	 * Item type code used as the only value of the picker's attitemtype "in" filter, so only items
	 * with code "0" are offered.
	 */
	public static final String ATTITEMTYPE_DETAIL = "0";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
		case "donothing_viewhisatt":
			// 查看历史考勤
			ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
			// Stays null when no row is selected, so the helper then receives a null selectRows
			// entry.
			Object[] ids = null;
			if (CollectionUtils.isNotEmpty(selectedRows)) {
				ids = selectedRows.getPrimaryKeyValues();
			}
			IFormView view = getView();
			IPageCache pageCache = view.getPageCache();
			String filterList = pageCache.get("allFilterList");
			String filterValues = pageCache.get("filterValues");
			Map<String, Object> paramMap = new HashMap<>(16);
			paramMap.put("selectRows", ids);
			paramMap.put("filters", filterList);
			paramMap.put("filterValues", filterValues);
			// Set to false here, while the summary list plugin sends true in an otherwise
			// identical map.
			paramMap.put("isSummaryList", false);
			AttBizDataListHelper.openHisAttPop(paramMap, view);
			break;
		default:
		}

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "attbizitem.id":
			QFilter filter = new QFilter("attitemtype", "in", ATTITEMTYPE_DETAIL);
			args.getQfilters().add(filter);
			break;
		default:
		}
	}

}
