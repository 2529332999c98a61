/*
 * Narrows the salary-file picker list to what the current user may see. Super users get only the
 * base class filters. For everyone else, an org filter is added unless all organizations are
 * permitted, and filters on administrative organization and employee group are always added from
 * the user's permissions.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

public class OnHoldSalaryfileF7List extends SWCCoreBaseBillList{

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		List<QFilter> list = e.getQFilters();
		Long userId = RequestContext.get().getCurrUserId();

		// Returning here skips every permission filter below.
		if(SWCPermissionServiceHelper.isSuperUser()){
			return ;
		}
		// 获取单据列表管理功能对应的有权限的核算组织集合
		// 29：查看权限点； /UHMBBGZQ65X:功能标识； hsas_salaryfile:实体名称；47150e89000000ac:权限项
		HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
				"hsas_salaryfile", "47150e89000000ac");
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
			list.add(new QFilter("org", "in", orgList));
		}

		//获取当前用户有权限的薪酬管理组

		Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId, "/UHMBBGZQ65X",
				"hsas_salaryfile", "47150e89000000ac");

		//行政组织过滤
		Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId, "/UHMBBGZQ65X",
				"hsas_salaryfile", "47150e89000000ac", "adminorg");
		// Unlike the org filter, these two filters are added without any all-access check.
		QFilter adminOrgFilter = new QFilter("adminorg.id","in",adminOrgSet);
		list.add(adminOrgFilter);

		QFilter empgroupFilter  = new QFilter("empgroup", "in",empgrpSet);
		list.add(empgroupFilter);
	}
}
