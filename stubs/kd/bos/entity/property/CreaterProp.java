// Stand-in for the host platform's class of this name: the creator field of an entity (a user).
package kd.bos.entity.property;

public class CreaterProp extends FieldProp {
    public CreaterProp() {
        super("ref");
    }
}
