/*
 * Reads the salary items an organization may pick when setting up approval templates and returns
 * them as a DataSet that the caller must close, as setFieldMap does.
 */
package kd.swc.hsas.business.approve;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 审批设置服务：选择字段时可用的数据
 */
public class ApproveSettingService {

    private static final String SALARY_ITEM = "hsbs_salaryitem";

    /**
     * 组织可用的已审核、可用的薪酬项目，带其项目类型（salaryitemtypeid、salaryitemtypename）和数据类型（datatype.storagetype）；
     * 没有组织时取全部。
     */
    public static DataSet getSalaryItem(Long orgId) {
        // Filters on the literal values enable 1 and status C; when an org is given, the
        // platform's base-data filter for it is added on top.
        QFilter filter = new QFilter("enable", QFilter.equals, "1").and(new QFilter("status", QFilter.equals, "C"));
        if (orgId != null) {
            filter.and(BaseDataServiceHelper.getBaseDataFilter(SALARY_ITEM, orgId));
        }
        // The storage type is aliased to its own dotted name so readers fetch it as
        // datatype.storagetype.
        String fields = "id,number,name,salaryitemtype.id as salaryitemtypeid,salaryitemtype.name as salaryitemtypename,"
            + "datatype.storagetype as datatype.storagetype";
        return new SWCDataServiceHelper(SALARY_ITEM).queryDataSet("ApproveSettingService.getSalaryItem", fields,
            new QFilter[] {filter});
    }
}
