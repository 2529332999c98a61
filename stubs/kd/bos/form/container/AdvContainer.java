// Stand-in for the host platform's class of this name: a collapsible container with a title bar.
package kd.bos.form.container;

public class AdvContainer extends Container {

    public void setCollapseable(boolean collapseable) {
        print("collapseable", String.valueOf(collapseable));
    }
}
