// Stand-in for the host platform's class of this name: a calculation request as the queue sees it (id, run state, place in line).
package kd.swc.hsbp.common.vo;

public class CalRequestVO {
    private Long fid;
    private String runStatus;
    private int order;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
