// Stand-in for the host platform's class of this name: a report type (its form and the entity its permissions are checked on).
package kd.swc.hsbp.business.report;

public class RptTypeVo {
    private final String permEntityNum;

    public RptTypeVo(String permEntityNum) {
        this.permEntityNum = permEntityNum;
    }

    public String getPermEntityNum() {
        return permEntityNum;
    }
}
