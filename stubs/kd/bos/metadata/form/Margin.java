// Stand-in for the host platform's class of this name: the margin of a control's style.
package kd.bos.metadata.form;

public class Margin {
    private String left;
    private String top;
    private String bottom;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    private String right;

    public void setRight(String right) {
        this.right = right;
    }
}
