// Stand-in for the host platform's class of this name: a text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth;

    public TextProp() {
        super("text");
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
