/*
 * Mutable state for a text search over a tree. It holds the full node list, the tree name, the
 * current and previous search text, and the index of the current result within the matches. The
 * object only stores these values; all matching and stepping through results is done by code that
 * reads and writes it.
 */
package kd.swc.hsas.common.dto;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树搜索：树的全部节点、搜索文本、上次搜索文本及当前结果位置
 */
public class PayRollActSearchDTO {

    /**
     * Null until set. The setter keeps the given list reference rather than copying it.
     */
    private List<TreeNode> treeNodeList;

    private String treeName;

    private String searchText;

    /**
     * Stored separately from searchText, so both the previous and the current text are available
     * at the same time.
     */
    private String lastSearchText;

    /**
     * Starts at -1, which is below any valid list position, so a fresh object has no current
     * result. Because the field is a boxed Integer, setCurrentResultIndex(null) is also accepted.
     */
    private Integer currentResultIndex = -1;

    public List<TreeNode> getTreeNodeList() {
        return treeNodeList;
    }

    public void setTreeNodeList(List<TreeNode> treeNodeList) {
        this.treeNodeList = treeNodeList;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getLastSearchText() {
        return lastSearchText;
    }

    public void setLastSearchText(String lastSearchText) {
        this.lastSearchText = lastSearchText;
    }

    public Integer getCurrentResultIndex() {
        return currentResultIndex;
    }

    public void setCurrentResultIndex(Integer currentResultIndex) {
        this.currentResultIndex = currentResultIndex;
    }
}
