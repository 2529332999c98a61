/*
 * Tests the pay-schedule calendar, the pay process editor and schedule templates. It also covers
 * generating schedules from a template, the template preview and a step's message settings. Setup
 * loads the data file up to the March 2025 calendar heading. The message-settings tests then load
 * that file again from the section heading to its end, some of them leaving out grants. Some tests
 * change template 601 straight through Store.save before opening a form, so the form reads the
 * changed fields. Period 401 lies in the past, while 411, 412 and the added 414 fall in 2030.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

class PayScheduleTest {
    /**
     * Made new for each test; its forms and focus carry across run calls.
     */
    private HostScript host;

    /** The data of scripts/payschedule.txt: its grant and put lines before the first section. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/payschedule.txt"), StandardCharsets.UTF_8)) {
            // Lines for later sections start at this heading and are not loaded here.
            if (line.startsWith("# the calendar of March 2025")) {
                break;
            }
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    @Test
    void calendarListsADaysSchedulesAndMarksThemWithTheirPredecessors() throws Exception {
        // The calendar is moved to March 2025 first, so the clicked cell is 2025-03-10.
        host.run("open hsas_salarycalendar", "set datefield 2025-03-01");
        String out = host.run("click flex_3_1");
        assertTrue(out.contains("[value] choosedate = 2025-03-10") && out.contains("[value] payschedulename[0] = 薪资审核")
            && out.contains("[value] payschedulestatus[0] = 未开始"), out);
        // Marking a status is refused until the schedule right is granted.
        out = host.run("do donothing_changestatus");
        assertTrue(out.contains("[error] 您没有“薪资日程”的“状态标记”权限。"), out);
        // Schedule 703 is not started, so the not-started option is disabled, and marking with no
        // status chosen gives a tip.
        out = host.run("grant hsas_payschedule 1UZC/H005XC6 all", "do donothing_changestatus", "do donothing_mark");
        assertTrue(out.contains("{payScheduleId=703}") && out.contains("[enable] unstarted = false")
            && out.contains("[tip] 请选择要标记的状态。"), out);
        // Schedule 702 is an unfinished predecessor; answering Yes saves it together with 703, and
        // the row then shows the late-completion label.
        out = host.run("set markstatus 3", "do donothing_mark", "answer Yes");
        assertTrue(out.contains("检测到以下前序日程未完成，是否全部标记？") && out.contains("[saved] hsas_payschedule 702")
            && out.contains("[saved] hsas_payschedule 703") && out.contains("[success] 操作成功。"), out);
        assertTrue(out.contains("[value] payschedulestatus[0] = 逾期完成"), out);
    }

    @Test
    void processRefusesMissingPredecessorsAndSortsTheStepsByDepth() throws Exception {
        host.run("open hsbs_paybizproc", "set number PROC01", "set name 流程");
        // Row 0 is the start step, which cannot be moved.
        String out = host.run("selectrows entryentity 0", "do moveentrydown");
        assertTrue(out.contains("[tip] 所选行包含“开始”，无法移动。"), out);
        // Rows are 0-based here but 1-based in messages: row 3 takes action 1001 with no
        // predecessor yet, so the error names row 4.
        out = host.run("do newentry", "do newentry", "set paybizaction 1002 2", "set paybizaction 1001 3",
            "set prepaybizaction [1001] 2", "set prepaybizaction [1002] 1", "do save");
        assertTrue(out.contains("[error] 第4行：“前序日程”未按要求填写。"), out);
        // That id is the start node's, as the chart prints it; once row 3 has it, the save passes
        // and the chart orders the steps by depth: start, 1001, 1002, end.
        out = host.run("set prepaybizaction [1139088596750377984] 3", "do save", "do viewflowchart");
        assertTrue(out.contains("[saved] hsbs_paybizproc") && out.contains("nodes=[{name=开始, pre=[], id=1139088596750377984}, "
            + "{name=考勤数据确认, pre=[1139088596750377984], id=1001}, {name=薪资计算, pre=[1001], id=1002}, {name=结束"), out);
        // the chart shows the flow's steps in that order with their predecessors
        assertTrue(out.contains("[value] name = 流程") && out.contains("[value] nodename[1] = 考勤数据确认\n  [value] prenodes[1] = 开始")
            && out.contains("[value] nodename[3] = 结束\n  [value] prenodes[3] = 薪资计算"), out);
    }

    @Test
    void theTemplatePickerKeepsTheDataRuleBesideTheOrgFilter() throws Exception {
        // A separate host with none of the setup data; its grant covers org 100 only.
        HostScript noViewRight = new HostScript();
        String out = noViewRight.run("put hsas_payscheduletpl {\"id\":601,\"name\":\"总部月度日程\",\"org\":{\"id\":100}}",
            "grant hsas_payschedule 47156aff000000ac 100", "open hsas_payschtplnewschmini", "f7 payschtpl");
        // The data rule arrives as 1 != 1 alongside the org filter, so no template row can match.
        assertTrue(out.contains("filters [1 != 1, org in [100]]") && !out.contains("[f7 row]"), out);
    }

    @Test
    void templateStepsNeedDaysAndAProcessChangeCanBeTakenBack() throws Exception {
        // Action 1005 has steptype 0 and must not appear among the step choices.
        host.run("put hsbs_paybizaction {\"id\":1005,\"name\":\"节点\",\"steptype\":\"0\"}", "open hsas_payscheduletpl pk=601");
        String out = host.run("f7 paybizaction 1");
        assertTrue(out.contains("[f7 row] 薪资发放(1004)") && !out.contains("节点(1005)"), out);
        // Answering No to the clearing warning keeps process 801.
        out = host.run("set paybizproc 802", "answer No");
        assertTrue(out.contains("切换算发薪作业流程后，分录的日程信息将被清空，是否继续？") && out.contains("paybizproc = 简易流程(801)"), out);
        // A day count of 0 on row 1 fails; the message names row 2 because it counts from 1.
        out = host.run("set actdaynum 0 1", "do save");
        assertTrue(out.contains("title=共1条单据，保存成功0条，失败1条。, failList=[TPL01：请填写“算发薪作业流程”第2行:“天数”。]"), out);
        // The close ends the result dialog, and 2 days then lets the template save.
        out = host.run("close", "set actdaynum 2 1", "do save");
        assertTrue(out.contains("[saved] hsas_payscheduletpl 601"), out);
    }

    @Test
    void schedulesAreGeneratedForFuturePeriodsAndOverlapsOnlyFillGaps() throws Exception {
        host.run("open hsas_payscheduletpl_list", "select 601");
        // Starting period 401 with no add right is refused after the template and period type are
        // passed in.
        String out = host.run("item toolbarap donothing_createsch donothing_createsch", "set startperiod 401",
            "set periodcount 1", "do donothing_newsch");
        assertTrue(out.contains("{paySchTplId=601, periodTypeId=351}") && out.contains("[error] 对不起，您没有“薪资日程”新增权限，无法继续操作。"), out);
        out = host.run("grant hsas_payschedule 47156aff000000ac all", "do donothing_newsch");
        // Period 401 is in the past, so all 3 steps fail.
        assertTrue(out.contains("共3条日程，0条创建成功，3条创建失败。") && out.contains("不能创建过去日期的薪资日程"), out);
        // Two future periods with 3 steps each give 6 schedules.
        out = host.run("close", "focus hsas_payscheduletpl_list", "item toolbarap donothing_createsch donothing_createsch",
            "set startperiod 411", "set periodcount 2", "do donothing_newsch");
        assertTrue(out.contains("共6条日程，6条创建成功，0条创建失败。"), out);
        // Three periods from 411 overlap the two already filled; answering No keeps those, so only
        // the third period's 3 schedules are created.
        out = host.run("close", "focus hsas_payscheduletpl_list", "item toolbarap donothing_createsch donothing_createsch",
            "set startperiod 411", "set periodcount 3", "do donothing_newsch", "answer No");
        assertTrue(out.contains("下列期间已存在日程，是否覆盖原日程？") && out.contains("共3条日程，3条创建成功，0条创建失败。"), out);
    }

    @Test
    void overwritingAPastPeriodKeepsItsSchedulesWhenNoneCanReplaceThem() throws Exception {
        // Schedule 791 already sits in past period 401 under template 601.
        host.run("grant hsas_payschedule 47156aff000000ac all", "put hsas_payschedule {\"id\":791,\"number\":\"PS-091\",\"name\":\"考勤数据确认\","
            + "\"org\":{\"id\":100},\"payrollgrpv\":{\"id\":301},\"payrollscene\":{\"id\":311},\"calperiodtype\":{\"id\":351},"
            + "\"calperiod\":{\"id\":401},\"payschtpl\":{\"id\":601},\"paybizaction\":{\"id\":1001}}");
        host.run("open hsas_payscheduletpl_list", "select 601");
        // Overwriting is accepted, but no new schedule can be made in the past, so 791 is not
        // deleted.
        String out = host.run("item toolbarap donothing_createsch donothing_createsch", "set startperiod 401",
            "set periodcount 1", "do donothing_newsch", "answer Yes");
        assertTrue(out.contains("共3条日程，0条创建成功，3条创建失败。") && !out.contains("[deleted] hsas_payschedule 791"), out);
    }

    @Test
    void previewDatesFollowTheAnchorStepDaysAndWorkDays() throws Exception {
        host.run("open hsas_payscheduletpl_list", "select 601", "item toolbarap donothing_preview donothing_preview");
        // Picking 412 in the list box shows February 2030's step dates.
        String out = host.run("set period [411,412]", "listbox listboxap 412");
        // February 2030: the anchor step starts 2 days after the period starts, 2 days; the next 3 days;
        // the review counts 2 work days from Friday the 8th, so it ends on Monday the 11th
        assertTrue(out.contains("[items] listboxap 411 2030年1月, 412 2030年2月"), out);
        assertTrue(out.contains("startdate[1] = 2030-02-03") && out.contains("enddate[1] = 2030-02-04")
            && out.contains("enddate[2] = 2030-02-07") && out.contains("enddate[3] = 2030-02-11")
            && out.contains("[value] procenddate = 2030-02-11"), out);
    }

    @Test
    void previewOfAPeriodOnTheNextPeriodsDayKeepsItsDatesWhenTheMonthIsClicked() throws Exception {
        // With these fields, the January period's process starts on day 5 of the next month,
        // 2030-02-05.
        DynamicObject tpl = Store.get("hsas_payscheduletpl", 601L);
        tpl.set("actdatetype", "1");
        tpl.set("selperiod", "1");
        tpl.set("everymonthday", 5);
        Store.save("hsas_payscheduletpl", tpl);
        host.run("open hsas_payscheduletpl_list", "select 601", "item toolbarap donothing_preview donothing_preview");
        String out = host.run("set period [411,412]");
        assertTrue(out.contains("[value] procstartdate = 2030-02-05"), out);
        // Clicking January keeps those February dates rather than moving back to 2030-01-05.
        out = host.run("listbox listboxap 411");
        assertTrue(out.contains("startdate[1] = 2030-02-05") && !out.contains("2030-01-05"), out);
    }

    @Test
    void workDayStepsRunningPastTheWorkCalendarsYearGetWeekdays() throws Exception {
        // The work calendar holds one date, 2030-12-31, with datetype 1; period 414 is December
        // 2030.
        host.run("put hrcs_workplan {\"id\":21,\"name\":\"工作计划\"}", "put hrcs_workcalendardate [{\"plan\":{\"id\":21},"
            + "\"date\":\"2030-12-31\",\"datetype\":\"1\"}]", "put hsbs_calperiod {\"id\":414,\"number\":\"203012\","
            + "\"name\":\"2030年12月\",\"periodtypeid\":351,\"masterid\":414,\"startdate\":\"2030-12-01\",\"enddate\":\"2030-12-31\"}");
        // The template now counts work days on plan 21, using date boundary 2 and operation 1.
        DynamicObject tpl = Store.get("hsas_payscheduletpl", 601L);
        tpl.set("perioddateboundary", "2");
        tpl.set("operation", "1");
        tpl.set("workplan", Store.get("hrcs_workplan", 21L));
        Store.save("hsas_payscheduletpl", tpl);
        // the calendar covers 2030 only; the review's 2 work days after Thursday 2031-01-02 are Friday and Monday
        String out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> host.run("open hsas_payscheduletpl_list", "select 601",
            "item toolbarap donothing_preview donothing_preview", "set period [414]", "listbox listboxap 414"));
        assertTrue(out.contains("startdate[3] = 2031-01-03") && out.contains("enddate[3] = 2031-01-06"), out);
    }

    @Test
    void aStepsMessageSettingsComeBackUnderItsRowAndAreSavedWithIt() throws Exception {
        boolean messageSettings = false;
        // Once the heading is seen the flag stays true, so every later put and grant line is run.
        for (String line : Files.readAllLines(Paths.get("scripts/payschedule.txt"), StandardCharsets.UTF_8)) {
            messageSettings = messageSettings || line.startsWith("# a step's message settings");
            if (messageSettings && (line.startsWith("put ") || line.startsWith("grant "))) {
                host.run(line);
            }
        }
        // Row 0 of template 602 has no collaborator, so its message settings do not open.
        String out = host.run("open hsas_payscheduletpl pk=602", "link entryentity msgcfgop 0");
        assertTrue(out.contains("[tip] “协作人”不能为空，请填写日程列表第1行协作人") && !out.contains("hsas_payschmsgcfg"), out);
        // Two message rows are set for step 1, then the template is saved, closed and reopened so
        // the settings are read back from storage.
        out = host.run("link entryentity msgcfgop 1", "do newentry", "set receiver [1,2] 0", "set msgtpl 901 0", "do newentry",
            "set msgtpl 902 1", "click btnok", "do save", "close", "open hsas_payscheduletpl pk=602", "link entryentity msgcfgop 1");
        assertTrue(out.contains("[entry] subentryentity row 1 added") && out.contains("[saved] hsas_payscheduletpl 602"), out);
        // Only the output from the last opening of the dialog is kept, so the checks apply to the
        // reloaded settings.
        out = out.substring(out.lastIndexOf("[show] hsas_payschmsgcfg"));
        assertTrue(out.contains("msgtpl=msg_template{id=901") && out.contains("msgtpl=msg_template{id=902"), out);
    }

    @Test
    void theReceiverPickerOffersOnlyTheStepsTrackers() throws Exception {
        boolean messageSettings = false;
        for (String line : Files.readAllLines(Paths.get("scripts/payschedule.txt"), StandardCharsets.UTF_8)) {
            messageSettings = messageSettings || line.startsWith("# a step's message settings");
            if (messageSettings && (line.startsWith("put ") || line.startsWith("grant "))) {
                host.run(line);
            }
        }
        // Step 2's receiver picker is filtered to its tracker, user 2.
        String out = host.run("open hsas_payscheduletpl pk=602", "link entryentity msgcfgop 2", "do newentry", "f7 receiver 0");
        assertTrue(out.contains("[f7] receiver on bos_user filters [id in [2]]") && !out.contains("管理员"), out);
    }

    @Test
    void aTemplateThatCannotBeEditedShowsItsMessageSettingsReadOnly() throws Exception {
        boolean messageSettings = false;
        // Only put lines are run here, so no message-setting grants are loaded.
        for (String line : Files.readAllLines(Paths.get("scripts/payschedule.txt"), StandardCharsets.UTF_8)) {
            messageSettings = messageSettings || line.startsWith("# a step's message settings");
            if (messageSettings && line.startsWith("put ")) {
                host.run(line);
            }
        }
        // Template 602 has status C, so the settings grid is disabled and the OK button hidden.
        String out = host.run("open hsas_payscheduletpl pk=602", "link entryentity msgcfgop 1");
        assertTrue(out.contains("status=C") && out.contains("[enable] entryentity = false") && out.contains("[visible] btnok = false"), out);
    }
}
