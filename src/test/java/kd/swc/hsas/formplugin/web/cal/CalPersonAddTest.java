/*
 * Tests adding calc persons to payroll tasks, both from the salary file picker and from the
 * exception-person list, covering permissions, task state, failure reasons and the add lock.
 * data(String) is also used by CalAfterCalTest to load its own script. Each test starts with task
 * 71 opened.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

public class CalPersonAddTest {
    private HostScript host;

    /** The data lines (put, cache) of a part's script. */
    public static String[] data(String script) throws Exception {
        // Lines are kept in file order, and only those starting with "put " or "cache " pass. The
        // array goes to run as varargs.
        return Files.readAllLines(Paths.get("scripts", script)).stream()
            .filter(line -> line.startsWith("put ") || line.startsWith("cache ")).toArray(String[]::new);
    }

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(data("cal-addperson.txt"));
        // The grant and task 71 are set up before every test.
        host.run("grant hsas_calperson 0=KX5+RHU1BC all", "open hsas_calpayrolltask pk=71");
    }

    @Test
    void selectedFilesAreAddedAsCalcPersonsAndTheProgressShows() throws Exception {
        String out = host.run("open hsas_calpersonf7 payrolltaskdataid=71L");
        // The picker for task 71 lists files 301, 302 and 303.
        assertTrue(out.contains("3 rows where [id in [301, 302, 303]]"), out);
        out = host.run("select 301,302", "do addcalperson");
        // Both selected files are added, and the close of the picker and the progress dialog
        // follow.
        assertTrue(out.contains("addCalPerson task 71: 2 added, 0 failed"), out);
        assertTrue(out.contains("[show] hsas_addpersonprogress (Modal) {calTaskId=71") && out.contains("[close] hsas_calpersonf7"), out);
    }

    @Test
    void anApprovedTaskTakesNoPersons() throws Exception {
        String out = host.run("open hsas_calpersonf7 payrolltaskdataid=72L", "select 301", "do addcalperson");
        // Task 72 is approved, so the add is refused before it runs and no addCalPerson line
        // appears.
        assertTrue(out.contains("[error] 当前核算任务已审批通过，无法添加核算人员。") && !out.contains("addCalPerson"), out);
    }

    @Test
    void exceptionPersonsNeedTheirPermissionAndFailWithAReasonEach() throws Exception {
        String out = host.run("grant hsas_salaryfile 47150e89000000ac all", "open hsas_addpersonlist payrolltaskdataid=73L");
        // emptyap shows while no search has been run.
        assertTrue(out.contains("[visible] emptyap = true"), out);
        out = host.run("filters number name", "search name 王五", "select 303", "do addcalperson", "close");
        assertTrue(out.contains("[row] id=303 number=SF003 name=王五"), out);
        // Without the second calperson grant, adding from the exception list is refused.
        assertTrue(out.contains("[error] 无“核算名单”的“添加核算人员”权限，请联系管理员。"), out);
        // This grants the missing permission and adds file 301 to task 71 before the exception
        // list is reopened.
        host.run("grant hsas_calperson 2ITLQ+70M1IZ all", "open hsas_calpersonf7 payrolltaskdataid=71L", "select 301", "do addcalperson");
        out = host.run("open hsas_addpersonlist payrolltaskdataid=73L", "filters number name", "search name 张三,王五,赵六",
            "select 301,303,304", "do addcalperson");
        // Of files 301, 303 and 304, only 303 is added; the other two fail.
        assertTrue(out.contains("addCalPerson task 73: 1 added, 2 failed"), out);
        out = host.run("click faildetailhyper");
        assertTrue(out.contains("[show] hsas_calpersonaddfaillist (Modal) {taskId=73, isExc=true}") && out.contains("name=张三 description=当前任务类型不可添加此档案。"), out);
        // Each failed file has its own reason, and file 303 is left out because it was added.
        assertTrue(out.contains("name=赵六 description=档案已被停缓发。") && !out.contains("王五"), out);
    }

    @Test
    void aTaskBeingAddedToOrCalculatedIsLockedForExceptionPersons() throws Exception {
        host.run("grant hsas_calperson 2ITLQ+70M1IZ all", "grant hsas_salaryfile 47150e89000000ac all",
            "cache hsas cache_addperson_key_73 {\"status\":0,\"remain\":2}");
        String out = host.run("open hsas_addpersonlist payrolltaskdataid=73L", "filters number name", "search name 王五",
            "select 303", "do addcalperson");
        assertTrue(out.contains("[error] 核算任务正在添加核算人员，请稍后再试。") && !out.contains("addCalPerson"), out);
    }
}
