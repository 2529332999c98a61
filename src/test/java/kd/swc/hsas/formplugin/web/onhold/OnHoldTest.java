/*
 * Tests the on-hold bill editor, its list and its detail form. Setup loads the data file up to a
 * section heading and then adds two bills for person 41. Bill 502 has status 2 and holds calc
 * table 7000000081 of task 71. Bill 503 has status 0 and holds 7000000082 of task 72. addPersons
 * leaves a new editor, holding the picked persons, in focus, so the tests that call it carry on in
 * that editor.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class OnHoldTest {
    /**
     * Made new for each test; run calls share its open forms and focus.
     */
    private HostScript host;

    /** The data of scripts/onhold.txt: its grant and put lines before the first section. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/onhold.txt"), StandardCharsets.UTF_8)) {
            // Lines from this heading onward belong to later script sections, so loading stops
            // there.
            if (line.startsWith("# the list of on-hold records")) {
                break;
            }
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
        host.run("put hsas_onholdbill [{\"id\":502,\"person\":{\"id\":41},\"caltableid\":7000000081,\"caltask\":{\"id\":71},"
            + "\"salaryfile\":{\"id\":31},\"org\":{\"id\":100},\"cause\":{\"id\":91},\"status\":2},{\"id\":503,\"person\":{\"id\":41},"
            + "\"caltableid\":7000000082,\"caltask\":{\"id\":72},\"salaryfile\":{\"id\":31},\"org\":{\"id\":100},\"cause\":{\"id\":91},"
            + "\"status\":0,\"attachment\":[]}]");
    }

    /**
     * Opens a new editor with no person row selected, picks persons 41, 42 and 43 in the add
     * dialog, closes it and moves focus back to the editor.
     */
    private String addPersons() throws Exception {
        return host.run("open hsas_onholdbilledit", "noselect personentry", "do donothing_addperson", "pick 41,42,43", "close",
            "focus hsas_onholdbilledit");
    }

    @Test
    void billHoldsTheCalcRecordsAndSalaryFilesOfThePickedPersons() throws Exception {
        String out = addPersons();
        // Person E003 has no salary file, so only 2 of the 3 are added.
        assertTrue(out.contains("title=共选择3条记录，2条成功，1条失败。, failList=[王五（E003）：无人员薪资档案。]"), out);
        assertTrue(out.contains("[value] salaryfileinfo[0] = SF001(31)"), out);
        out = host.run("do donothing_calnewentry");
        // Calc tables already on hold, 81 and 82, are left out of the offer; 85 is listed and 83
        // is not.
        assertTrue(out.contains("id not in [7000000081, 7000000082]") && out.contains("[row] id=7000000085") && !out.contains("id=7000000083"), out);
        // Both the calc table entry and the salary entry need a reason before the save is
        // confirmed.
        out = host.run("pick 7000000085", "row caltableentry 0", "set caltableonholdreason 91 0", "row salaryentry 0",
            "set salaryonholdreason 91 0", "do donothing_save", "answer Yes");
        assertTrue(out.contains("确认保存所选1位人员的停缓发信息？") && out.contains("[success] 保存成功。"), out);
        // The held calc table's amount comes back with its currency sign and two decimals.
        assertTrue(out.contains("[value] caltableamount[0] = ¥8100.00"), out);
    }

    @Test
    void holdsOfRowsDeletedOneAfterAnotherAreAllDeletedOnSave() throws Exception {
        addPersons();
        // Saves one calc table hold and one salary file hold so that the next step can delete
        // both.
        host.run("do donothing_calnewentry", "pick 7000000085", "row caltableentry 0", "set caltableonholdreason 91 0",
            "row salaryentry 0", "set salaryonholdreason 91 0", "do donothing_save", "answer Yes");
        // The two entries are deleted one after the other before a single save.
        String out = host.run("selectrows caltableentry 0", "do caltable_deleteentry", "selectrows salaryentry 0",
            "do salaryfile_deleteentry", "do donothing_save", "answer Yes");
        // Splitting on the marker gives one more piece than there are matches, so 3 pieces means 2
        // deletions.
        assertEquals(2, out.split("\\[deleted\\] hsas_onholdbill ").length - 1, out);
    }

    @Test
    void savingNeedsAPersonAndEveryHeldItemNeedsAReason() throws Exception {
        // An editor with no persons refuses to save.
        String out = host.run("open hsas_onholdbilledit", "do donothing_save");
        assertTrue(out.contains("[tip] 暂未添加停缓发人员，无法进行“保存”操作。"), out);
        host.run("close");
        addPersons();
        // Row 1 is E002, whose salary file SF002 has no reason yet, so submitting names that file.
        out = host.run("rowclick personentry 1", "focus hsas_onholdbilledit", "do donothing_formsubmit", "answer Yes");
        assertTrue(out.contains("[error] 李四（E002）：薪资档案SF002未填写停缓发原因。"), out);
        // After reason 92 is set the submit succeeds, and the reason field is locked.
        out = host.run("set salaryonholdreason 92 0", "do donothing_formsubmit", "answer Yes");
        assertTrue(out.contains("[success] 提交并生效成功。") && out.contains("[enable] salaryonholdreason[0] = false"), out);
    }

    @Test
    void listReleasesAfterConfirmAndRefusesWhatStatusOrPermissionForbids() throws Exception {
        host.run("open hsas_onholdbill_list");
        // Bill 502 has status 2, is released after the confirmation and turns to status 1.
        String out = host.run("select 502", "item toolbar donothing_release donothing_release", "answer Yes");
        assertTrue(out.contains("[confirm] donothing_release:") && out.contains("[success] 解薪成功"), out);
        assertTrue(out.contains("[row] id=502") && out.contains("status=1"), out);
        // The undo right is not granted, so undo is refused.
        out = host.run("item toolbar donothing_undo donothing_undo");
        assertTrue(out.contains("[error] 无“停缓发管理列表”的“撤销”权限,请联系管理员。"), out);
        // Submitting bills 502 and 503 together gives one success and one failure.
        out = host.run("select 502,503", "item toolbar donothing_submit donothing_submit");
        assertTrue(out.contains("title=共选择2条记录，1条成功，1条失败。"), out);
        // Download asks for exactly one row.
        out = host.run("close", "item toolbar donothing_download donothing_download");
        assertTrue(out.contains("[error] 请选择一条数据进行下载。"), out);
    }

    @Test
    void savingTheDetailKeepsAReleasedSalaryFileHoldReleased() throws Exception {
        // Bill 501 holds salary file 32 and is already released (status 1).
        host.run("put hsas_onholdbill {\"id\":501,\"person\":{\"id\":42},\"caltableid\":0,\"salaryfile\":{\"id\":32},\"org\":{\"id\":100},"
            + "\"cause\":{\"id\":92},\"status\":1,\"attachment\":[]}", "open hsas_onholdbill_list");
        // The detail is opened from the person link on the list, edited and saved.
        host.run("link person_person_number 501", "focus hsas_onholddetail", "do donothing_modify", "set remark 已补交资料", "do donothing_save");
        String out = host.run("open hsas_onholdbill_list");
        // After the save, 501 still shows status 1.
        assertTrue(out.contains("[row] id=501") && out.contains("salaryfile.number=SF002 status=1"), out);
    }

    @Test
    void detailRefusesEmptyEntriesThenSubmitsARepickedRecord() throws Exception {
        host.run("open hsas_onholdbill_list", "select 503");
        // The link passes the person and bill ids, and the detail's calc table entry points back
        // at bill 503.
        String out = host.run("link person_person_number 503", "focus hsas_onholddetail");
        assertTrue(out.contains("{personid=41, onHoldId=503}") && out.contains("[value] caltableonhold[0] = 503"), out);
        // Deleting the only calc table entry leaves both entry grids empty, so the save is
        // refused.
        out = host.run("do donothing_modify", "row caltableentry 0", "do caltable_deleteentry", "do donothing_save");
        assertTrue(out.contains("[error] 人员薪资档案/核算任务任意分录最少需要填写一行数据，请填写后再保存。"), out);
        // Re-picking calc table 82 and submitting deletes bill 503 in place of keeping it.
        out = host.run("do donothing_calnewentry", "pick 7000000082", "row caltableentry 0", "set caltableonholdreason 92 0",
            "do donothing_formsubmit");
        assertTrue(out.contains("[deleted] hsas_onholdbill 503") && out.contains("[success] 提交并生效成功。"), out);
        // Closing after an unsaved remark edit asks for confirmation.
        out = host.run("set remark 改为停发", "close");
        assertTrue(out.contains("[confirm] confirm_callback_close:"), out);
    }
}
