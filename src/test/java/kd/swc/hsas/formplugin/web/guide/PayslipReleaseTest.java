/*
 * Checks publishing and recovering salary slips from the task slip list, using each calc person's
 * salarystatus in Store to see the effect. Setup builds one scene with releasesalaryslip 2 and
 * three tasks: 71 and 72 in country 1, 73 in country 2. It also adds four calc persons and a
 * default slip view 91 for org 100. The tests that expect publishing to go ahead first store the
 * salaryslip_encrypt parameter. The last test leaves it out, then weakens it, to see publishing
 * stopped.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

class PayslipReleaseTest {
    /**
     * Made new for each test; the open form and selection persist across run calls.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Persons: 801 (task 71) has calstatus 5 and paystatus 1, 802 (task 72) has calstatus 5
        // and paystatus 2, 803 (task 72) has calstatus 4, and 804 belongs to the other-country
        // task 73. All four start with salarystatus 0.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson createsalary all", "grant hsas_calperson recoversalary all",
            "grant hsas_calpayrolltask 47150e89000000ac all",
            "put hsas_payrollscenev [{\"id\":41,\"name\":\"月度\",\"releasesalaryslip\":\"2\"}]",
            "put hsas_calpayrolltask [{\"id\":71,\"number\":\"T001\",\"name\":\"一月\",\"taskstatus\":\"6\",\"country\":{\"id\":1},\"org\":{\"id\":100},\"payrollscenev\":{\"id\":41}},"
                + "{\"id\":72,\"number\":\"T002\",\"name\":\"补发\",\"taskstatus\":\"6\",\"country\":{\"id\":1},\"org\":{\"id\":100},\"payrollscenev\":{\"id\":41}},"
                + "{\"id\":73,\"number\":\"T003\",\"name\":\"新加坡\",\"taskstatus\":\"6\",\"country\":{\"id\":2},\"org\":{\"id\":100},\"payrollscenev\":{\"id\":41}}]",
            "put hsas_calperson [{\"id\":801,\"caltask\":{\"id\":71},\"calmainid\":0,\"calstatus\":\"5\",\"paystatus\":\"1\",\"salarystatus\":\"0\"},"
                + "{\"id\":802,\"caltask\":{\"id\":72},\"calmainid\":0,\"calstatus\":\"5\",\"paystatus\":\"2\",\"salarystatus\":\"0\"},"
                + "{\"id\":803,\"caltask\":{\"id\":72},\"calmainid\":0,\"calstatus\":\"4\",\"paystatus\":\"1\",\"salarystatus\":\"0\"},"
                + "{\"id\":804,\"caltask\":{\"id\":73},\"calmainid\":0,\"calstatus\":\"5\",\"paystatus\":\"1\",\"salarystatus\":\"0\"}]",
            "put hsas_salaryslipview {\"id\":91,\"name\":\"默认工资条\",\"isdefault\":true,\"org\":{\"id\":100}}");
    }

    /**
     * Reads salarystatus straight from Store; in these tests it is 0 before publishing, 1 after
     * publishing and 2 after recovering.
     */
    private static String slip(long calPersonId) {
        return Store.get("hsas_calperson", calPersonId).getString("salarystatus");
    }

    @Test
    void publishingConfirmsTheShareThatCanBePublishedAndRecoveringTakesItBack() throws Exception {
        // Encrypt level 2 passes the security check with no hsas_secretkey stored; the last test
        // shows that level 1 also needs a key.
        host.run("put hsas_salaryparam {\"id\":61,\"number\":\"salaryslip_encrypt\",\"paramvalue\":\"{\\\"encryptlevel\\\":\\\"2\\\"}\"}");
        // Two tasks open the pay confirmation form, which counts 3 persons in all: one paid, one
        // unpaid and 803, which is not counted in either group.
        String out = host.run("open hsas_calpayrolltaskslip", "select 71,72", "item toolbarap donothing_createsalary donothing_createsalary");
        assertTrue(out.contains("[open] hsas_paysalconfirm") && out.contains("unPayCount=1, payedCount=1, calPersonTotalCount=3"), out);
        // Release is tried once before a view is chosen and again after view 91 is set; only the
        // final success message is checked.
        out = host.run("do donothing_release", "set salaryview 91", "do donothing_release", "close");
        assertTrue(out.contains("[success] 后台已开始进行发布工资条处理，请耐心等候。"), out);
        // 801 and 802 are published, while 803 stays at 0 because of its calstatus 4.
        assertEquals("1", slip(801));
        assertEquals("1", slip(802));
        assertEquals("0", slip(803));
        // Recovery counts the 3 persons of both tasks: 801 and 802 succeed, and 803 fails because
        // it was never published.
        out = host.run("open hsas_calpayrolltaskslip", "select 71,72", "item toolbarap donothing_recoversalary donothing_recoversalary", "do donothing_recover");
        assertTrue(out.contains("您已选择2个核算任务，权限内核算记录共计3条") && out.contains("successnum = 2") && out.contains("failnum = 1"), out);
        assertTrue(out.contains("[success] 后台已开始进行工资条回收处理，请耐心等候。"), out);
        assertEquals("2", slip(801));
    }

    @Test
    void publishingOneTaskPresetsItsOrgsDefaultViewAndReleasesOnIt() throws Exception {
        host.run("put hsas_salaryparam {\"id\":61,\"number\":\"salaryslip_encrypt\",\"paramvalue\":\"{\\\"encryptlevel\\\":\\\"2\\\"}\"}");
        // A single task skips the confirmation form and opens the view dialog with org 100's
        // default view 91 already filled in.
        String out = host.run("open hsas_calpayrolltaskslip", "select 71", "item toolbarap donothing_createsalary donothing_createsalary");
        assertTrue(out.contains("[open] hsas_releasesalaryview") && out.contains("[value] salaryview = 默认工资条(91)"), out);
        out = host.run("do donothing_release");
        // The release runs on the preset view without any further set.
        assertTrue(out.contains("useview=true, isOk=true") && out.contains("[success] 后台已开始进行发布工资条处理，请耐心等候。"), out);
        assertEquals("1", slip(801));
    }

    @Test
    void closingTheReleaseDialogLetsThePublishBeStartedAgain() throws Exception {
        host.run("put hsas_salaryparam {\"id\":61,\"number\":\"salaryslip_encrypt\",\"paramvalue\":\"{\\\"encryptlevel\\\":\\\"2\\\"}\"}");
        // The release dialog is opened and then closed; the same toolbar item must then open it
        // again rather than be blocked.
        host.run("open hsas_calpayrolltaskslip", "select 71", "item toolbarap donothing_createsalary donothing_createsalary", "close");
        String out = host.run("item toolbarap donothing_createsalary donothing_createsalary");
        assertTrue(out.contains("[open] hsas_releasesalaryview"), out);
    }

    @Test
    void publishingStopsOnAMissingSecuritySettingOrMixedCountries() throws Exception {
        // With no encrypt parameter stored, publishing stops on the security-setting error.
        String out = host.run("open hsas_calpayrolltaskslip", "select 71", "item toolbarap donothing_createsalary donothing_createsalary", "close");
        assertTrue(out.contains("[error] 发布工资条失败，请先进行工资条安全设置。"), out);
        // Level 1 without a stored key still fails the same check.
        host.run("put hsas_salaryparam {\"id\":61,\"number\":\"salaryslip_encrypt\",\"paramvalue\":\"{\\\"encryptlevel\\\":\\\"1\\\"}\"}");
        out = host.run("open hsas_calpayrolltaskslip", "select 71", "item toolbarap donothing_createsalary donothing_createsalary", "close");
        assertTrue(out.contains("[error] 发布工资条失败，请先进行工资条安全设置。"), out);
        // Once key K1 exists the security check passes, and the next check rejects tasks 71 and 73
        // because their countries differ.
        host.run("put hsas_secretkey {\"id\":62,\"number\":\"K1\"}");
        out = host.run("open hsas_calpayrolltaskslip", "select 71,73", "item toolbarap donothing_createsalary donothing_createsalary", "close");
        assertTrue(out.contains("[error] 所选核算任务中国家/地区不一致，无法发布工资条。"), out);
        // None of the refused attempts published 801.
        assertEquals("0", slip(801));
    }
}
