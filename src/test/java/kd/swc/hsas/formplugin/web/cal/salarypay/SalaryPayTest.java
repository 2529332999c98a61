/*
 * Tests two release dialogs. hsas_paysalconfirm shows counts from its open parameters and returns
 * isOk, true on release and false on close. hsas_releasesalaryview reopens release with a
 * salary-slip view and needs a view chosen. data() stores views 31 and 32.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryPayTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryslipview [{\"id\":31,\"name\":\"标准工资条\"},{\"id\":32,\"name\":\"简版工资条\"}]");
    }

    @Test
    void releaseIsConfirmedWithTheCountsOfTheSelection() throws Exception {
        String out = host.run("open hsas_paysalconfirm source=\"payRollTask\" payRollTaskCount=2 calPersonTotalCount=100 unPayCount=60 payedCount=30",
            "do donothing_release");
        // The counts shown match 60 + 30 = 90 and 100 − 90 = 10, worded for a task-based
        // selection.
        assertTrue(out.contains("共选择2个核算任务，权限内核算记录100条，其中：") && out.contains(">90 <") && out.contains(">10 <"), out);
        assertTrue(out.contains("[close] hsas_paysalconfirm returns {isOk=true}"), out);
    }

    @Test
    void closingWithoutReleasingAnswersNo() throws Exception {
        String out = host.run("open hsas_paysalconfirm source=\"calPerson\" payRollTaskCount=0 calPersonTotalCount=5 unPayCount=4 payedCount=0",
            "close");
        // A person-based selection uses the other wording. The shown count matches 5 − 4 − 0 = 1,
        // and closing returns isOk=false.
        assertTrue(out.contains("共选择5条核算记录，其中：") && out.contains(">1 <") && out.contains("returns {isOk=false}"), out);
    }

    @Test
    void reReleaseWithANewViewNeedsAViewAndReturnsIt() throws Exception {
        String out = host.run("open hsas_releasesalaryview salaryViewId=31L");
        assertTrue(out.contains("salaryview = 标准工资条(31)") && out.contains("newviewlab = (显示方案：标准工资条)"), out);
        // With the view cleared, the radio group is disabled and release is refused with a tip, so
        // the dialog stays open.
        out = host.run("set salaryview null", "set radiogroupfield 1", "do donothing_release");
        assertTrue(out.contains("[enable] radiogroupfield = false") && out.contains("[tip] 请选择工资条显示方案。"), out);
        assertFalse(out.contains("[close]"), out);
        // With view 32, the label updates and release returns useview=true together with
        // isOk=true.
        out = host.run("set salaryview 32", "set radiogroupfield 1", "do donothing_release");
        assertTrue(out.contains("(显示方案：简版工资条)") && out.contains("useview=true, isOk=true"), out);
    }
}
