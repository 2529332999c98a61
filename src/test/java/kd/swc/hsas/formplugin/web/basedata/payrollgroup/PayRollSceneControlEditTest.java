/*
 * Checks the payroll group form's payroll-scene entry: the prerequisites for adding scenes, the
 * per-row switches that clear or lock their dependent fields, and the check on the slip summary
 * flag. Every test replays the data lines of a shared script and opens a new form, then builds its
 * rows with set, do and pick commands.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PayRollSceneControlEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only the lines that start with "put " are replayed, which loads the script's data
        // without running its other commands.
        host.run(Files.lines(Paths.get("scripts/payrollgroup.txt")).filter(l -> l.startsWith("put ")).toArray(String[]::new));
        host.run("open hsas_payrollgrp");
    }

    @Test
    void scenesArePickedOnceCountryAndOrgAreSetAndAnotherCountryClearsThem() throws Exception {
        String out = host.run("do add_items", "set country 1", "do add_items");
        // The first add_items has neither country nor org set, and the second has only the
        // country. Between them, both prerequisite tips appear.
        assertTrue(out.contains("[tip] 请先维护国家/地区。") && out.contains("[tip] 请先维护薪资业务单元。"), out);
        out = host.run("set org 100", "do add_items", "pick 501,502");
        assertTrue(out.contains("payrollscene[0] = 月度核算(501)") && out.contains("payrollscene[1] = 年终奖(502)"), out);
        // Row 1's payslip switch is disabled. Row 0 must not print the same disabled line.
        assertTrue(out.contains("[enable] lssuepayslip[1] = false") && !out.contains("lssuepayslip[0] = false"), out);
        out = host.run("set country 2");
        // Changing the country empties the scene entry that was built for the earlier country.
        assertTrue(out.contains("[entry] payrollsceneentry cleared"), out);
    }

    @Test
    void rowSwitchesClearTheirDependentFields() throws Exception {
        host.run("set country 1", "set org 100", "do add_items", "pick 501");
        // On row 0, proration is turned on, a rule is picked and proration is turned off again,
        // which should reset the rule to null. The payslip switch is then turned on and off.
        String out = host.run("set prorationcal 1 0", "set prorationgenrule 51 0", "set prorationcal 0 0",
            "set lssuepayslip 1 0", "set lssuepayslip 0 0");
        assertTrue(out.contains("prorationgenrule[0] = null"), out);
        // Both enable lines must appear, because the payslip switch went on and then off within
        // one run.
        assertTrue(out.contains("[enable] salaryslipview[0] = true") && out.contains("[enable] salaryslipview[0] = false"), out);
    }

    @Test
    void slipSummaryNeedsAScenePublishingSlips() throws Exception {
        host.run("set country 1", "set org 100", "do add_items", "pick 501");
        String out = host.run("set issalaryslipsum true");
        // The only picked scene, 501, has its payslip switch off, so the summary flag is refused
        // with a tip.
        assertTrue(out.contains("[tip] 所选薪资核算场景均不发放工资条"), out);
        out = host.run("set issalaryslipsum false", "set lssuepayslip 1 0", "set issalaryslipsum true");
        // Once row 0's payslip switch is on, the same flag is accepted with no tip.
        assertFalse(out.contains("[tip]"), out);
    }
}
