// Stand-in for the host platform's class of this name: a field a list query reads or sums.
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private int summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
