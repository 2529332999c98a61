/*
 * Holds the total, finished count and failure messages of one calc-person operation; being
 * Serializable lets it be stored and read back as a whole.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 核算人员操作（删除）进度，缓存在应用缓存中
 */
public class CalPersonOPProgressInfo implements Serializable {
    /**
     * Fixed serialization version, so stored copies stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private int total;
    private int finish;
    /**
     * Starts empty instead of null, so callers can append without a check; setFailList replaces
     * the whole list.
     */
    private List<String> failList = new ArrayList<>(10);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}
