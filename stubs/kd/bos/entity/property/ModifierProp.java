// Stand-in for the host platform's class of this name: the last modifier field of an entity (a user).
package kd.bos.entity.property;

public class ModifierProp extends FieldProp {
    public ModifierProp() {
        super("ref");
    }
}
