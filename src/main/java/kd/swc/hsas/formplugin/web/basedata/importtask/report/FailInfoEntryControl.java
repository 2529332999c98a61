/*
 * Entry grid that shows verification failure details one page at a time instead of loading them
 * all. On each page request it reads the "verifyReportId" form parameter and empties the bound
 * entry collection. It then loads only that page of hsas_verifydetail records for the verify
 * record and copies six fields into new entry rows. Finally it resolves the rows' references and
 * records the page's start row and size on the data entity state. The total row count comes from
 * "rowCount" in the page cache, and is zero until that value is set.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 校验失败明细分录，按页加载
 */
public class FailInfoEntryControl extends EntryGrid {
    /**
     * pageIndex is 1-based: page 3 with 20 rows is loaded as index 2 and starts at row 40.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        final Long verifyReportId = (Long) this.getView().getFormShowParameter().getCustomParam("verifyReportId");
        if (verifyReportId == null) {
            // Without a report id nothing is loaded and the grid keeps its current rows.
            return true;
        }
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(this.getKey());
        // Clearing first makes the collection hold only the requested page, not rows from earlier
        // pages.
        entryEntities.clear();
        DynamicObject[] verifyDetailInfo = BusinessDataServiceHelper.load("hsas_verifydetail",
                "caltaskname,salaryfilenumber,name,failtype,errorelement,failmsg",
                new QFilter[] {new QFilter("verifyrecord.id", "=", verifyReportId)}, "", pageIndex - 1, pageRows);
        DynamicObjectType entryType = entryEntities.getDynamicObjectType();
        List<DynamicObject> ret = new ArrayList<>(verifyDetailInfo.length);
        for (DynamicObject verifyDetail : verifyDetailInfo) {
            String failType = verifyDetail.getString("failtype");
            String failMsg = verifyDetail.getString("failmsg");
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set("caltaskname", verifyDetail.getString("caltaskname"));
            entryEntity.set("salaryfilenumber", verifyDetail.getString("salaryfilenumber"));
            entryEntity.set("name", verifyDetail.getString("name"));
            entryEntity.set("failtype", failType);
            entryEntity.set("errorelement", verifyDetail.getString("errorelement"));
            entryEntity.set("failmsg", failMsg);
            ret.add(entryEntity);
        }
        // Resolves the reference fields of the new rows using the entry's type, so they can be
        // shown in the grid.
        BusinessDataReader.loadRefence(ret.toArray(), entryType);
        int startRowIndex = (pageIndex - 1) * pageRows;
        // The start row index and page size tie the loaded rows to their absolute positions in the
        // full result.
        dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
        return true;
    }

    protected int getRowCount() {
        String rowCount = this.getView().getPageCache().get("rowCount");
        if (SWCStringUtils.isEmpty(rowCount)) {
            return 0;
        }
        // A non-numeric cached value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(rowCount);
    }
}
