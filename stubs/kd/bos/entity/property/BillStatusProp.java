// Stand-in for the host platform's class of this name: the status combo of a bill.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }
}
