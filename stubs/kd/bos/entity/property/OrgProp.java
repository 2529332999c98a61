// Stand-in for the host platform's class of this name: a reference to an organisation (bos_org), with the list parameters its picker opens with.
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

public class OrgProp extends BasedataProp {
    private final Map<String, Object> showFormCustomParams = new HashMap<>(4);

    public OrgProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public Map<String, Object> getShowFormCustomParams() {
        return showFormCustomParams;
    }
}
