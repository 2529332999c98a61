// Stand-in for the host platform's class of this name: the padding of a control's style.
package kd.bos.metadata.form;

public class Padding {
    private String left;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
