/*
 * Base for the approval bill template wizard. Moving to a page number shows only that page's
 * button panel, and clicking a tree node selects the matching scheme entry row.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * 薪资审批单模板向导：页签（基本信息、审批概览、审批视图）翻页与左侧审批视图树
 */
public abstract class AbstractCalApproveBillTplEdit extends AbstractBillPlugIn implements TreeNodeClickListener {

    /**
     * 页码 -> 向导页签
     */
    protected static final Map<Integer, String> pageMap;

    static {
        // There are three pages, so toPage accepts 1 to 3.
        pageMap = new HashMap<>(4);
        pageMap.put(1, "firstpage");
        pageMap.put(2, "secondpage");
        pageMap.put(3, "thirdpage");
    }

    /**
     * 左侧审批视图树的节点（每个审批视图一个）
     */
    protected List<TreeNode> schemeNodes = new ArrayList<>(10);

    /**
     * 切换到向导的某页：只显示该页的按钮区，子类再激活页签
     */
    protected void setTab(int toPage) {
        for (Map.Entry<Integer, String> page : pageMap.entrySet()) {
            // For toPage 2 only secondpage_btn is visible; firstpage_btn and thirdpage_btn are
            // hidden.
            this.getView().setVisible(page.getKey() == toPage, page.getValue() + "_btn");
        }
    }

    protected void toNextPage() {
        // The page number comes from the curpage field, which these methods read but never write.
        this.toPage(this.getModel().getDataEntity().getInt("curpage") + 1);
    }

    protected void toLastPage() {
        this.toPage(this.getModel().getDataEntity().getInt("curpage") - 1);
    }

    private void toPage(int page) {
        // 超出第一页至最后一页的翻页不处理
        if (page >= 1 && page <= pageMap.size()) {
            this.setTab(page);
        }
    }

    /**
     * 点击审批视图树节点：定位到该视图的分录行，查看、编辑、删除卡片都作用于这一行
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        DynamicObjectCollection schemeEntry = this.getModel().getEntryEntity("schemeentryentity");
        for (int row = 0; row < schemeEntry.size(); row++) {
            // Node ids are compared as strings with each row's id; if nothing matches, the current
            // row stays as it was.
            if (nodeId.equals(String.valueOf(schemeEntry.get(row).getLong("id")))) {
                this.getModel().setEntryCurrentRowIndex("schemeentryentity", row);
                return;
            }
        }
    }
}
