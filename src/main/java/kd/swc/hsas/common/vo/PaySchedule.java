/*
 * Plain bean for a pay schedule as cached for the calendar page. It holds the organization,
 * payroll group, scene and calculation period, each as an id paired with a display name.
 */
package kd.swc.hsas.common.vo;

/**
 * 薪资日程（日历页缓存用），日期为yyyy-MM-dd文本
 */
public class PaySchedule {
    private Long pkValue;
    private String name;
    /**
     * The status is free text, and this class checks no values.
     */
    private String payScheduleStatus;
    /**
     * Dates are kept as yyyy-MM-dd text; with a four-digit year and two-digit month and day, plain
     * string comparison orders them by date.
     */
    private String startDate;
    private String endDate;
    /**
     * The ids are boxed and stay null until set, and so do their paired names.
     */
    private Long orgId;
    private String orgName;
    private Long payrollGrpId;
    private String payrollGrpName;
    private Long payrollSceneId;
    private String payrollSceneName;
    private Long calPeriodId;
    private String calPeriodName;

    /**
     * Each accessor passes the value straight through, with no checks or defaults.
     */
    public Long getPkValue() { return pkValue; }
    public void setPkValue(Long pkValue) { this.pkValue = pkValue; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPayScheduleStatus() { return payScheduleStatus; }
    public void setPayScheduleStatus(String payScheduleStatus) { this.payScheduleStatus = payScheduleStatus; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public Long getPayrollGrpId() { return payrollGrpId; }
    public void setPayrollGrpId(Long payrollGrpId) { this.payrollGrpId = payrollGrpId; }
    public String getPayrollGrpName() { return payrollGrpName; }
    public void setPayrollGrpName(String payrollGrpName) { this.payrollGrpName = payrollGrpName; }
    public Long getPayrollSceneId() { return payrollSceneId; }
    public void setPayrollSceneId(Long payrollSceneId) { this.payrollSceneId = payrollSceneId; }
    public String getPayrollSceneName() { return payrollSceneName; }
    public void setPayrollSceneName(String payrollSceneName) { this.payrollSceneName = payrollSceneName; }
    public Long getCalPeriodId() { return calPeriodId; }
    public void setCalPeriodId(Long calPeriodId) { this.calPeriodId = calPeriodId; }
    public String getCalPeriodName() { return calPeriodName; }
    public void setCalPeriodName(String calPeriodName) { this.calPeriodName = calPeriodName; }
}
