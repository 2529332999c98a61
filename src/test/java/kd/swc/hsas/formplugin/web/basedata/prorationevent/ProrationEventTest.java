/*
 * Exercises the proration event edit form and its list through HostScript commands: each test
 * opens a form on the records seeded in data() and checks the text that run returns. Assertions
 * use contains and indexOf on that text, so they depend on its tags, such as "[f7 row]", "[value]"
 * and "[saved]". The seed holds two orgs, two salary files (31 in org 100, 32 in org 200), two
 * generation rules, of which only 51 has entry rows, events 61 to 65, and two calc-task links that
 * both point at event 63.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationevent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ProrationEventTest {
    /**
     * A new HostScript is built before every test, so form state and data never carry over from
     * one test to the next.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // The grant names org 100 only, and the events differ in exactly one field each: 62 has
        // source 2, 63 has referencestatus 2 plus the two rel rows to tasks 71 and 72, 64 has
        // eventstatus 2, and 65 belongs to file 32 in org 200. The list and modify tests rely on
        // these differences.
        host.run("grant hsas_prorationevent 47150e89000000ac 100",
            "put bos_org [{\"id\":100,\"name\":\"总公司\"},{\"id\":200,\"name\":\"分公司\"}]",
            "put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put hsas_changereason [{\"id\":11,\"name\":\"入职\"},{\"id\":12,\"name\":\"离职\"},{\"id\":13,\"name\":\"调薪\"}]",
            "put hsbs_salaryitem [{\"id\":21,\"name\":\"基本工资\"},{\"id\":22,\"name\":\"岗位津贴\"}]",
            "put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"name\":\"张三\",\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}},"
                + "{\"id\":32,\"number\":\"SF002\",\"name\":\"李四\",\"org\":{\"id\":200},\"payrollregion\":{\"id\":1}}]",
            "put hsas_prorationgenrule [{\"id\":51,\"name\":\"中国规则\",\"country\":{\"id\":1},\"createorg\":{\"id\":100},\"entryentity\":["
                + "{\"changereason\":{\"id\":11},\"prorationtype\":\"1\",\"prorationitem\":[21,22]},{\"changereason\":{\"id\":13},\"prorationtype\":\"2\",\"prorationitem\":[21]}]},"
                + "{\"id\":52,\"name\":\"新加坡规则\",\"country\":{\"id\":2},\"createorg\":{\"id\":100}}]",
            "put hsas_prorationevent [{\"id\":61,\"salaryfile\":{\"id\":31},\"changereason\":{\"id\":11},\"prorationdate\":\"2025-03-01\",\"prorationtype\":\"1\",\"source\":\"1\",\"referencestatus\":\"1\",\"eventstatus\":\"1\"},"
                + "{\"id\":62,\"salaryfile\":{\"id\":31},\"changereason\":{\"id\":13},\"prorationdate\":\"2025-02-01\",\"prorationtype\":\"2\",\"source\":\"2\",\"referencestatus\":\"1\",\"eventstatus\":\"1\"},"
                + "{\"id\":63,\"salaryfile\":{\"id\":31},\"changereason\":{\"id\":13},\"prorationdate\":\"2025-01-01\",\"prorationtype\":\"2\",\"source\":\"1\",\"referencestatus\":\"2\",\"eventstatus\":\"1\"},"
                + "{\"id\":64,\"salaryfile\":{\"id\":31},\"changereason\":{\"id\":13},\"prorationdate\":\"2024-12-01\",\"prorationtype\":\"2\",\"source\":\"1\",\"referencestatus\":\"1\",\"eventstatus\":\"2\"},"
                + "{\"id\":65,\"salaryfile\":{\"id\":32},\"changereason\":{\"id\":11},\"prorationdate\":\"2025-01-15\",\"prorationtype\":\"1\",\"source\":\"1\",\"referencestatus\":\"1\",\"eventstatus\":\"1\"}]",
            "put hsas_calpayrolltask [{\"id\":71,\"name\":\"一月工资\"},{\"id\":72,\"name\":\"一月补发\"}]",
            "put hsas_calprorationrel [{\"id\":81,\"prorationevent\":{\"id\":63},\"caltask\":{\"id\":71}},{\"id\":82,\"prorationevent\":{\"id\":63},\"caltask\":{\"id\":72}}]");
    }

    @Test
    void eventIsEnteredThroughTheCascadingPickersAndSaved() throws Exception {
        host.run("open hsas_prorationevent");
        // The pickers are filled in order (salary file, then rule, then change reason), because
        // each picker's list is narrowed by the value chosen before it.
        String out = host.run("f7 salaryfile", "set salaryfile 31", "f7 prorationgenrule", "set prorationgenrule 51",
            "f7 changereason", "set changereason 13");
        // Only file 31 is offered, because file 32 sits in org 200, outside the grant.
        assertTrue(out.contains("[f7 row] 张三(31)") && !out.contains("李四"), out);
        // Rule 51 is offered because its country 1 matches file 31's payrollregion; rule 52 is for
        // country 2.
        assertTrue(out.contains("[f7 row] 中国规则(51)") && !out.contains("新加坡规则"), out);
        // Rule 51's entries name only reasons 11 and 13, so reason 12 is left out.
        assertTrue(out.contains("[f7 row] 调薪(13)") && !out.contains("离职"), out);
        // Choosing reason 13 copies rule 51's second entry into the form: prorationtype 2 and
        // items [21]. Reason 11 would give type 1 and items 21 and 22.
        assertTrue(out.contains("[value] prorationtype = 2") && out.contains("[value] salaryitem = [基本工资(21)]"), out);
        out = host.run("set prorationdate 2025-04-01", "do save");
        // The chosen prorationdate matches no seeded event of file 31, so the save goes through
        // with no duplicate confirm.
        assertTrue(out.contains("[saved] hsas_prorationevent") && !out.contains("[confirm]"), out);
    }

    @Test
    void upstreamPickersMustBeFilledFirstAndChangesClearDownstream() throws Exception {
        host.run("open hsas_prorationevent");
        String out = host.run("f7 prorationgenrule", "f7 changereason");
        assertTrue(out.contains("[tip] 请先填写薪资档案，然后选择分段事件生成规则。"), out);
        assertTrue(out.contains("[tip] 请先填写分段事件生成规则，再选择变动原因。"), out);
        // Fill all three linked fields first, so the next step can show that they are cleared.
        host.run("set salaryfile 31", "set prorationgenrule 51", "set changereason 11");
        out = host.run("set salaryfile 32", "get prorationgenrule", "get changereason", "get salaryitem");
        // Changing the salary file resets every field that depends on it: rule, reason and salary
        // items.
        assertTrue(out.contains("prorationgenrule = null") && out.contains("changereason = null") && out.contains("salaryitem = []"), out);
    }

    @Test
    void duplicateSaveAsksAndSavesOnlyOnYes() throws Exception {
        // File 31, reason 11 and this date match seeded event 61, so saving counts as a duplicate.
        host.run("open hsas_prorationevent", "set salaryfile 31", "set prorationgenrule 51", "set changereason 11",
            "set prorationdate 2025-03-01");
        // Cancel leaves nothing saved, and the second save has to ask again before Yes saves it.
        String out = host.run("do save", "answer Cancel");
        assertTrue(out.contains("[confirm] save") && !out.contains("[saved]"), out);
        out = host.run("do save", "answer Yes");
        assertTrue(out.contains("[saved] hsas_prorationevent"), out);
    }

    @Test
    void lockedEventsOpenReadOnlyAndViewDetailOpensTheSalaryFile() throws Exception {
        // Event 62 has source 2 and is expected to open in VIEW status.
        String out = host.run("open hsas_prorationevent pk=62");
        assertTrue(out.contains("[status] hsas_prorationevent VIEW"), out);
        out = host.run("viewdetail salaryfile");
        // The salary file form opens from viewdetail with readOnly=true.
        assertTrue(out.contains("[show] hsas_salaryfile") && out.contains("readOnly=true"), out);
    }

    @Test
    void listIsSortedAndLimitedToPermittedOrgs() throws Exception {
        String out = host.run("open hsas_prorationevent_list");
        // Events 61 to 64 (file 31, org 100) appear; 65 is dropped because file 32 is in org 200.
        assertTrue(out.contains("[list] hsas_prorationevent: 4 rows"), out);
        // The rows are expected with the latest prorationdate first: 61, then 62, then 63.
        assertTrue(out.indexOf("id=61") < out.indexOf("id=62") && out.indexOf("id=62") < out.indexOf("id=63"), out);
    }

    @Test
    void modifyIsRefusedForBatchSystemReferencedAndAbandonedEvents() throws Exception {
        host.run("open hsas_prorationevent_list");
        // Each case hits a different refusal in turn: two rows selected, source 2 on 62, rel rows
        // on 63, eventstatus 2 on 64. Only 61 passes and opens in EDIT.
        String out = host.run("select 61,63", "item toolbarap modify modify");
        assertTrue(out.contains("不支持批量修改"), out);
        out = host.run("select 62", "item toolbarap modify modify");
        assertTrue(out.contains("不支持修改自动生成的分段记录"), out);
        out = host.run("select 63", "item toolbarap modify modify");
        // The message names both tasks linked to event 63 (71 and 72), joined by a comma.
        assertTrue(out.contains("分段记录已被核算任务“一月工资,一月补发”引用"), out);
        out = host.run("select 64", "item toolbarap modify modify");
        assertTrue(out.contains("人员分段事件已废弃，无法修改。"), out);
        out = host.run("select 61", "item toolbarap modify modify");
        assertTrue(out.contains("[open] hsas_prorationevent (EDIT, id 61)"), out);
    }

    @Test
    void abandonAsksWithTheSelectedCountThenRefreshes() throws Exception {
        host.run("open hsas_prorationevent_list", "select 61,62");
        // The first "do" only shows a confirm that includes the selected count (2); the operation
        // reports cancelled until it is answered.
        String out = host.run("do donothing_abandon");
        assertTrue(out.contains("选中的2条记录废弃后将无法恢复") && out.contains("donothing_abandon cancelled"), out);
        // After Yes, the abandon runs and is followed by a refresh, and the refreshed rows show
        // eventstatus 2 for 61 and 62.
        out = host.run("answer Yes");
        assertTrue(out.contains("[operation] donothing_abandon done") && out.contains("[operation] refresh done"), out);
        assertTrue(out.contains("[row] id=61 salaryfile.number=SF001 prorationdate=2025-03-01 changereason=入职(11) prorationtype=1 eventstatus=2")
            && out.contains("prorationdate=2025-02-01 changereason=调薪(13) prorationtype=2 eventstatus=2"), out);
        // Answering the confirm must not raise a second confirm.
        assertFalse(out.contains("[confirm]"), out);
    }
}
