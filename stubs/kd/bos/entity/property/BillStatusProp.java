// Stand-in for the host platform's class of this name: a status combo field property.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {

    public BillStatusProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }
}
