/*
 * Rule for a time node's start or end: how its date is derived (period, pay date or work
 * calendar), day offsets, holiday handling and a time of day. All fields are plain bean properties
 * except calPeriodDays, whose setter takes a BigDecimal from the dialog while its getter returns
 * an int. specificTime counts seconds after midnight.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 时间节点的开始或结束时间规则，以 JSON 存于时间窗口模板的分录（starttimecfg/endtimecfg）
 */
public class PayNodeTimeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeName;
    private String nodeNumber;
    /** period / paydate / workcalendar */
    private String payNodeRule;
    /**
     * Primitive booleans and ints default to false and 0 when they are not set.
     */
    private boolean autoCreateEnable;
    /** 工作日历：thisperiod / nextperiod */
    private String workRule;
    /**
     * An int, so an unset day count reads as 0 rather than null.
     */
    private int workCalDay;
    private String calPeriodField;
    /** before / after */
    private String calPeriodWay;
    /**
     * Held as whole days; the BigDecimal setter below does the conversion.
     */
    private int calPeriodDays;
    /** natural / work */
    private String dateType;
    private boolean holidayEnable;
    /** before / after / none */
    private String holidayWay;
    /** 具体时间，当天的秒数 */
    private Integer specificTime;
    /**
     * Boxed, so it stays null when no zone is chosen.
     */
    private Long inteTimeZoneId;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getPayNodeRule() {
        return payNodeRule;
    }

    public void setPayNodeRule(String payNodeRule) {
        this.payNodeRule = payNodeRule;
    }

    public boolean getAutoCreateEnable() {
        return autoCreateEnable;
    }

    public void setAutoCreateEnable(boolean autoCreateEnable) {
        this.autoCreateEnable = autoCreateEnable;
    }

    public String getWorkRule() {
        return workRule;
    }

    public void setWorkRule(String workRule) {
        this.workRule = workRule;
    }

    public int getWorkCalDay() {
        return workCalDay;
    }

    public void setWorkCalDay(int workCalDay) {
        this.workCalDay = workCalDay;
    }

    public String getCalPeriodField() {
        return calPeriodField;
    }

    public void setCalPeriodField(String calPeriodField) {
        this.calPeriodField = calPeriodField;
    }

    public String getCalPeriodWay() {
        return calPeriodWay;
    }

    public void setCalPeriodWay(String calPeriodWay) {
        this.calPeriodWay = calPeriodWay;
    }

    public int getCalPeriodDays() {
        return calPeriodDays;
    }

    /** The dialog's decimal field gives the days; whole days are kept. */
    public void setCalPeriodDays(BigDecimal calPeriodDays) {
        // intValue truncates toward zero, so 3.7 gives 3 and -1.5 gives -1; null gives 0.
        this.calPeriodDays = calPeriodDays == null ? 0 : calPeriodDays.intValue();
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public boolean getHolidayEnable() {
        return holidayEnable;
    }

    public void setHolidayEnable(boolean holidayEnable) {
        this.holidayEnable = holidayEnable;
    }

    public String getHolidayWay() {
        return holidayWay;
    }

    public void setHolidayWay(String holidayWay) {
        this.holidayWay = holidayWay;
    }

    /**
     * Seconds after midnight, so 9:30 is 9 × 3600 + 30 × 60 = 34200; null means no time was set.
     */
    public Integer getSpecificTime() {
        return specificTime;
    }

    public void setSpecificTime(Integer specificTime) {
        this.specificTime = specificTime;
    }

    public Long getInteTimeZoneId() {
        return inteTimeZoneId;
    }

    public void setInteTimeZoneId(Long inteTimeZoneId) {
        this.inteTimeZoneId = inteTimeZoneId;
    }
}
