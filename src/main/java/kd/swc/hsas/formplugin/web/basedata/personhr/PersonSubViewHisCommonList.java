/*
 * Strips editing controls from person sub-entity history lists. Toolbar buttons and operation
 * columns are hidden before the columns are built, and the version compare button and row check
 * boxes are hidden after binding.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListGridView;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class PersonSubViewHisCommonList extends SWCDataBaseList {

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// These four controls are hidden on every use of the list, whatever parameters it was
		// opened with.
		this.getView().setVisible(Boolean.FALSE, new String[]{"insertdatabtn", "confirmchange", "deletehisbtn", "listoperatecol"});

		//查看历史版本时隐藏操作列
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object showhisversion = customParams.get("option");
		Object hisinfolist = customParams.get("hisinfolist");
		// Either custom parameter alone is enough to also hide listoperationcolumnap.
		if ("showhisversion".equals(showhisversion) || "hisinfolist".equals(hisinfolist)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"listoperationcolumnap"});
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(Boolean.FALSE, new String[]{"versionchangecomparebtn"});
		//隐藏复选框
		Control gridView = this.getControl("gridview");
		if (gridView instanceof ListGridView) {
			((ListGridView) gridView).setShowSelCheckbox(false);
			// The grid is refreshed so the check box change reaches the client; a control that is
			// not a ListGridView is left untouched.
			this.getView().updateView("gridview");
		}
	}
}
