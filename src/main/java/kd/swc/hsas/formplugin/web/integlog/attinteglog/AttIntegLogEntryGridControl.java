/*
 * Entry grid for the summary log form that pages "entryentity" from the database instead of
 * holding every row in memory. onFetchPageData records the start row and page size on the data
 * entity state. getEntryDataEntities then queries only that slice of failed detail logs for the
 * current summary log, within the user's permitted admin orgs, and refills the entry collection
 * with it. getRowCount does not count; it reads the total that AttIntegSummaryLogEdit.getRowCount
 * cached under ROW_COUNT, so that value must be cached before the grid asks for it. getSelectRows
 * turns absolute selected indices into positions within the loaded page.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.ProcessResultEnum;

/**
 * <p>
 * 重写EntryGrid，用于实现分页改造
 * </p>
 */
public class AttIntegLogEntryGridControl extends EntryGrid {

    // 记录分录分页的起始行和每页行数
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Pages are 1-based: page 3 with 20 rows per page starts at row 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);// 分页每页行数
        return true;
    }

    // 按页查询处理失败的明细日志，并填充到分录中
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String operationtype = dataEntity.getString("operationtype");

        this.getPageRow();
        // Used as the query's row limit: a 40 to 60 range fetches 20 rows starting at row 40.
        int offsetIndex = endIndex - startIndex;

        Set<Long> adminOrgSetByPermItem =
            SWCPermissionServiceHelper.getAdminOrgSetByPermItem("hsas", "hsas_attintegdetaillog",
                "47150e89000000ac", "depemp.adminorg");
        QFilter filter = new QFilter("attintegsumlog", "=", dataEntity.getLong("id"));
        filter.and(new QFilter("processresult", "=", ProcessResultEnum.FAILURE.getCode()));
        // The admin-org condition is only added when the helper returns a non-null set.
        if (adminOrgSetByPermItem != null) {
            filter.and(new QFilter("depemp.adminorg.id", "in", adminOrgSetByPermItem));
        }
        // The filter matches the one in AttIntegSummaryLogEdit.getRowCount, so the cached total
        // and the pages agree.
        String logProperties = "id, attintegsumlog.id, attfile.number, attintegmapscm.name, "
            + "processstate, writebackstate, ignoredstate, processresult, depemp.id," + "attintegmapscmnew.name";

        List<DynamicObject> ret = Lists.newArrayList();
        // Ordering by id keeps each page's slice stable between fetches.
        DataSet logDataSet = ORM.create().queryDataSet(this.getClass().getName(), "hsas_attintegdetaillog",
            logProperties, filter.toArray(), "id", startIndex, offsetIndex);
        String storePage = dataEntity.getString("storepage");
        DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
        DynamicObjectType entryType = entryEntities.getDynamicObjectType();
        // After clearing, the collection holds only the current page, so its indices are
        // page-relative.
        entryEntities.clear();

        for (Row row : logDataSet) {
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set("id", row.getLong("id"));

            // 给分录的一些值赋上值，这样页面才有改变
            entryEntity.set("attfilenumber", row.getString("attfile.number"));
            entryEntity.set("depemp_id", row.getLong("depemp.id"));
            // "1" reads the name through attintegmapscmnew; any other storepage value uses
            // attintegmapscm.
            if ("1".equals(storePage)) {
                entryEntity.set("attintegmapscmname", row.getString("attintegmapscmnew.name"));
            } else {
                entryEntity.set("attintegmapscmname", row.getString("attintegmapscm.name"));
            }
            // Every row gets the summary log's operation type as its status.
            entryEntity.set("status", operationtype);
            ret.add(entryEntity);
        }
        // Loads the referenced data of the new rows by the entry type, so reference fields such as
        // the employee show their values.
        BusinessDataReader.loadRefence(ret.toArray(), entryType);
        return ret.toArray(new DynamicObject[ret.size()]);
    }

    protected int getRowCount() {
        String rowCount = this.getView().getPageCache().get(AttIntegSummaryLogEdit.ROW_COUNT);
        // Integer.parseInt throws NumberFormatException if nothing was cached under ROW_COUNT.
        return Integer.parseInt(rowCount);
    }

    @Override
    public int[] getSelectRows() {
        AbstractGrid.GridState entryState = getEntryState();
        int[] index = entryState.getSelectedRows();

        Integer pageRows = entryState.getPageRows();
        Integer pageIndex = entryState.getCurrentPageIndex();
        for (int i = 0; i < index.length; i++) {
            // With page 2 at 20 rows per page, absolute row 25 becomes 5, its index in the
            // one-page entry collection.
            index[i] = index[i] - (pageIndex - 1) * pageRows;
        }

        return index;
    }

}
