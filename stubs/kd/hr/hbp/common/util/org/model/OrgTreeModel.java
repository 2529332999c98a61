// Stand-in for the host platform's class of this name: how a list's org tree is built (structure entity, org entity, options).
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {
    private final String structEntity;
    private final String orgEntity;

    public OrgTreeModel(String structEntity, String orgEntity, Boolean showVirtual, Boolean containsSub, boolean permission) {
        this.structEntity = structEntity;
        this.orgEntity = orgEntity;
    }

    public String getOrgEntity() {
        return orgEntity;
    }
}
