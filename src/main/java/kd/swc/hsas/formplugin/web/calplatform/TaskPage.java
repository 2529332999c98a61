/*
 * Holds the full id list, page size, total page count and current page of a card list, plus a
 * param object and a follow status. flip returns one page as a new list. totalPage is only stored
 * and never derived from data.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片分页：全部数据 id、每页条数、总页数和当前页；页面缓存里以 JSON 保存
 */
public class TaskPage {
    private int currentPage;
    private int pageSize;
    private int totalPage;
    private List<Long> data = new ArrayList<>(10);
    private Object param;
    private String followStatus;

    /**
     * 翻到第 pageNumber 页，返回该页的 id
     */
    public List<Long> flip(int pageNumber) {
        this.currentPage = pageNumber;
        int from = Math.min((pageNumber - 1) * pageSize, data.size());
        // Bounds are clamped so out-of-range pages return an empty list. With pageSize 10 and 25
        // ids, page 3 gives from 20 to 25, which is 5 ids, and page 4 gives from 25, which is
        // empty. Page 0 gives subList(0, 0). The result is copied, so changing it leaves data
        // untouched.
        return new ArrayList<>(data.subList(Math.max(from, 0), Math.min(from + pageSize, data.size())));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<Long> getData() {
        return data;
    }

    public void setData(List<Long> data) {
        this.data = data;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }
}
