/*
 * Entry grid that serves each page request from the result-cover cache instead of the usual entry
 * paging. In edit mode (page cache isView "0") it first writes the rows in the model back to the
 * cache for the page that was last shown, so edits on the page being left are kept. It then loads
 * the requested page and records its index and size for the next fetch. It relies on the page
 * cache keys taskId, personPageId, coverType and isView written by
 * ProrationResultCoverDataViewPlugin.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 结果覆盖分录表格控件
 */
public class ResultCoverEntryGridControl extends EntryGrid {

    /**
     * @param pageIndex 当前页
     * @param pageRows 页大小
     * @return
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        IPageCache pageCache = this.getView().getPageCache();
        String reset = pageCache.get("resetCurrentPageIndex");
        // setPageRows sets this flag, so changing the page size restarts at page 1, and the flag
        // is cleared so later fetches are not reset.
        if (SWCStringUtils.equals("true", reset)) {
            pageIndex = 1;
            pageCache.remove("resetCurrentPageIndex");
        }
        // 计算任务ID
        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");
        String isView = pageCache.get("isView");
        boolean view;
        if (SWCStringUtils.equals("0", isView)) { // 进入详情令覆盖, 更新分录数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            String currentPageIndex = pageCache.get("currentPageIndex");
            String currentPageRows = pageCache.get("currentPageRows");
            // On the first fetch nothing is stored, so the save uses the requested pageRows and
            // page "1".
            int savePageRows = SWCStringUtils.isEmpty(currentPageRows) ? pageRows : Integer.parseInt(currentPageRows);
            if (SWCStringUtils.isEmpty(currentPageIndex)) {
                currentPageIndex = "1";
            }
            // Saves the model rows as the previously shown page before they are replaced by the
            // new page.
            CalResultCoverHelper.updateModelToChangeData(savePageRows, currentPageIndex, coverType, entryEntity, taskId, personPageId);
            // 编辑模式
            view = false;
        } else { //查看结果
            view = true;
        }
        CalResultCoverHelper.loadGridData(this.getModel(), pageIndex, pageRows, pageCache, "entryentity", this.getClientService(), view);
        pageCache.put("currentPageIndex", pageIndex + "");
        pageCache.put("currentPageRows", pageRows + "");
        // Returning true lets setPageRows apply the new size.
        return true;
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState gridState = this.getEntryState();
        // Set before fetching so the fetch loads page 1 with the new row count rather than the old
        // page index.
        this.getView().getPageCache().put("resetCurrentPageIndex", "true");
        boolean ret = this.onFetchPageData(gridState.getCurrentPageIndex(), rows);
        if (ret) {
            super.setPageRows(rows);
        }
    }

    protected IClientViewProxy getClientService() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

}
