// Stand-in for the host platform's class of this name: a user text of the payroll base layer with its resource id.
package kd.swc.hsbp.common.entity;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
