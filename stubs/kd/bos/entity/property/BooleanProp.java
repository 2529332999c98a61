// Stand-in for the host platform's class of this name: a boolean field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super("boolean");
    }
}
