// Stand-in for the host platform's class of this name: the borders of a control's style.
package kd.bos.metadata.form;

public class Border {
    private String left;
    private String right;
    private String bottom;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    private String top;

    public void setTop(String top) {
        this.top = top;
    }
}
