// Stand-in for the host platform's class of this name: the creation time field of an entity.
package kd.bos.entity.property;

public class CreateDateProp extends FieldProp {
    public CreateDateProp() {
        super("date");
    }
}
