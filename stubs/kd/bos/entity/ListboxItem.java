// Stand-in for the host platform's class of this name: one item of a list box.
package kd.bos.entity;

public class ListboxItem {
    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
