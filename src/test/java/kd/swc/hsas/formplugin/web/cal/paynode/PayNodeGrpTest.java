/*
 * Checks the time-node template form: its rule base and period type, and node rows whose start and
 * end rules are edited in a modal rule dialog and written back as readable text. It also checks
 * node numbering on save and the checks of the work-calendar rule and of the dialog. data() puts a
 * time zone, a user, a country, month and week frequencies and three period types, then opens a
 * new template with number PNG01.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PayNodeGrpTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Period type 11 belongs to country 1 and type 12 has areatype 1, while type 13 has
        // neither; the picker later lists 12 and leaves out 13.
        host.run("put inte_timezone {\"id\":8,\"name\":\"北京时间\"}",
            "put bos_user {\"id\":1,\"name\":\"admin\",\"timezone\":{\"id\":8}}",
            "put bd_country {\"id\":1,\"name\":\"中国\"}",
            "put hsbs_calfrequency [{\"id\":1,\"type\":\"MONTH\"},{\"id\":2,\"type\":\"WEEK\"}]",
            "put hsbs_calperiodtype [{\"id\":11,\"name\":\"月度期间\",\"country\":{\"id\":1},\"calfrequency\":{\"id\":1}},"
                + "{\"id\":12,\"name\":\"周期间\",\"areatype\":\"1\",\"calfrequency\":{\"id\":2}},{\"id\":13,\"name\":\"他国期间\",\"calfrequency\":{\"id\":1}}]",
            "open hsas_paynodegrp", "set number PNG01", "set name 月度窗口");
    }

    @Test
    void nodeRulesComeBackFromTheDialogAndNodesAreNumberedOnSave() throws Exception {
        host.run("set country 1", "set paynoderule period", "set calperiodtype 11", "do newentry", "set nodename 提报 0",
            "set starttimebox true 0");
        // The rule dialog sets a start-date anchor 2 natural days after, a shift to the next work
        // day for holidays, and time zone 8. Saving writes the description and sends the values
        // back to row 0.
        String out = host.run("link entryentity starttimeoperation 0", "set autocreatebox true", "set calperiodfield startdate",
            "set calperiodway after", "set calperioddays 2", "set holidayway after", "set intetimezone 8", "do donothing_save", "close");
        assertTrue(out.contains("[show] hsas_paynodetimecfg (Modal) {title=开始时间规则"), out);
        assertTrue(out.contains("规则描述：以期间开始日期为时间锚点，向后偏移2个自然日，如遇非工作日，向后取最近的工作日"), out);
        // Row 0 shows the offset and the holiday shift as text, plus a specific time of 23:59 that
        // the dialog never set.
        assertTrue(out.contains("[value] calperiodway[0] = 向后2自然日") && out.contains("[value] holidayway[0] = 向后取工作日")
            && out.contains("[value] specifictime[0] = 23:59"), out);
        // Nodes are numbered on save as the template number plus a three-digit sequence, PNG01001
        // and PNG01002.
        out = host.run("do newentry", "set nodename 审核 1", "do save", "get nodenumber 0", "get nodenumber 1");
        assertTrue(out.contains("[saved] hsas_paynodegrp") && out.contains("nodenumber = PNG01001") && out.contains("nodenumber = PNG01002"), out);
    }

    @Test
    void aRuleKeptWithoutADateTypeOpensAsNaturalDaysWithItsHolidayShift() throws Exception {
        // A stored rule without a datetype key; opening the dialog reads it as natural days and
        // fills the holiday part from holidayEnable and holidayWay.
        String out = host.run("put hsas_paynodegrp {\"id\":41,\"number\":\"PNG01\",\"name\":\"月度窗口\",\"country\":{\"id\":1},"
                + "\"paynoderule\":\"period\",\"calperiodtype\":{\"id\":11},\"entryentity\":[{\"id\":501,\"nodename\":\"提报\","
                + "\"starttimebox\":true,\"starttimecfg\":\"{\\\"payNodeRule\\\":\\\"period\\\",\\\"autoCreateEnable\\\":true,"
                + "\\\"calPeriodField\\\":\\\"enddate\\\",\\\"calPeriodWay\\\":\\\"after\\\",\\\"calPeriodDays\\\":1,"
                + "\\\"holidayEnable\\\":true,\\\"holidayWay\\\":\\\"after\\\"}\"}]}",
            "open hsas_paynodegrp pk=41", "link entryentity starttimeoperation 0");
        assertTrue(out.contains("[value] datetype = natural") && out.contains("[visible] holidayap = true")
            && out.contains("[value] holiday = true") && out.contains("[value] holidayway = after"), out);
    }

    @Test
    void templateNeedsARuleBeforeNodesAndANodeBeforeSaving() throws Exception {
        // Saving a template with only an empty row reports both the missing rule base and the
        // missing nodes.
        String out = host.run("do newentry", "do save");
        assertTrue(out.contains("[tip] 请填写时间规则基准。") && out.contains("[tip] 请添加时间节点。"), out);
    }

    @Test
    void workCalendarRuleNeedsAMonthlyPeriodType() throws Exception {
        // Period type 12 has frequency WEEK, so the work-calendar rule is refused and paynoderule
        // is cleared.
        String out = host.run("set country 1", "f7 calperiodtype", "set calperiodtype 12", "set paynoderule workcalendar", "get paynoderule");
        assertTrue(out.contains("[f7 row] 周期间(12)") && !out.contains("他国期间"), out);
        assertTrue(out.contains("[tip] 所选期间类型的频度类型不为“月”") && out.contains("[value] paynoderule = null"), out);
        // With monthly type 11, the end rule shows the work-calendar day and a tip for months that
        // have no day 31.
        out = host.run("set calperiodtype 11", "set paynoderule workcalendar", "do newentry", "link entryentity endtimeoperate 0",
            "set autocreatebox true", "set workcalday 31");
        assertTrue(out.contains("[visible] workcalday = true") && out.contains("[visible] flexpanelaptip = true")
            && out.contains("如果该月并无31号，将取该月最后一天。"), out);
    }

    @Test
    void ruleDialogChecksTheTimeZoneAndWorkDaysDropTheHolidayShift() throws Exception {
        host.run("set paynoderule period", "do newentry", "set nodename 提报 0", "link entryentity endtimeoperate 0",
            "set autocreatebox true", "set calperiodfield enddate", "set holidayway before");
        // Switching to work days clears and disables the holiday shift; saving without a time zone
        // gives a tip.
        String out = host.run("set datetype work", "do donothing_save");
        assertTrue(out.contains("[value] holidayway = none") && out.contains("[value] holiday = false")
            && out.contains("[enable] holidayway = false"), out);
        assertTrue(out.contains("[tip] 请按要求填写“时区”"), out);
        // Closing the changed dialog asks continue_close, and OK closes it.
        out = host.run("close", "answer OK");
        assertTrue(out.contains("[confirm] continue_close") && out.contains("[close] hsas_paynodetimecfg"), out);
    }
}
