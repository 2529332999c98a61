// Stand-in for the host platform's class of this name: the fields of a Quartz cron expression and
// a description being built beside it.
package kd.bos.schedule.formplugin;

public class CronStruct {
    private String seconds = "*";
    private String minutes = "*";
    private String hours = "*";
    private String dayOfMonth = "*";
    private String month = "*";
    private String dayOfWeek = "?";
    private String year = "";
    private final StringBuilder descBuf = new StringBuilder();

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public StringBuilder getDescBuf() {
        return descBuf;
    }

    @Override
    public String toString() {
        String cron = seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek;
        return year == null || year.isEmpty() ? cron : cron + " " + year;
    }

    public String getHours() {
        return hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }
}
