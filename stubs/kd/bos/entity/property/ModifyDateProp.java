// Stand-in for the host platform's class of this name: the last modified time field of an entity.
package kd.bos.entity.property;

public class ModifyDateProp extends FieldProp {
    public ModifyDateProp() {
        super("date");
    }
}
