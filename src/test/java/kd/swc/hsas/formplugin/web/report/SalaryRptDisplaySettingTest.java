/*
 * Drives the report display-setting dialog through a HostScript session, with the monthly
 * department salary report opened first so applied settings have a page to land in. Each test
 * opens the dialog with a reporttype parameter, sets fields and presses toolbar items. It then
 * checks three things: the printed output, the hsas_salaryrptdisset store, and the report's page
 * cache under salaryrptdisplaysetting_ followed by the report type.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.swc.hsas.formplugin.HostScript;

class SalaryRptDisplaySettingTest {
    private HostScript host;
    private FormView report;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("open hsas_monthdeptsalsumrpt");
        // Forms.top() is read right after the report opens, before any dialog is stacked over it,
        // so report keeps pointing at the report page whose cache the tests inspect later.
        report = Forms.top();
    }

    @Test
    void appliedSettingsGoToTheReportCacheAndSavedOnesComeBack() throws Exception {
        // Apply-and-save both writes the cache entry and persists a record; the second open of the
        // same reporttype reads that record back, giving sumtype 1 and isshowtotal false.
        String out = host.run("open hsas_salaryrptdisset reporttype=1", "set sumtype 1", "set isshowtotal false",
            "item toolbarap applyandsave");
        assertTrue(out.contains("[tips] sumtype (hover) 小计：将相同部门编码的数据进行合计，并作为小计行显示。"), out);
        assertTrue(out.contains("returns {isChange=true}") && out.contains("[saved] hsas_salaryrptdisset"), out);
        // Both sides are parsed with fastjson, so the comparison is between JSON objects and does
        // not depend on key order in the cached string.
        assertEquals(com.alibaba.fastjson.JSON.parseObject("{\"isLoad\":true,\"reporttype\":1,\"sumtype\":1,\"isshowtotal\":false}"),
            com.alibaba.fastjson.JSON.parseObject(report.getPageCache().get("salaryrptdisplaysetting_1")));
        out = host.run("open hsas_salaryrptdisset reporttype=1", "get sumtype", "get isshowtotal");
        assertTrue(out.contains("sumtype = 1") && out.contains("isshowtotal = false"), out);
    }

    @Test
    void summaryAndDiffReportsHideTheSubtotalTypeAndApplyAloneSavesNothing() throws Exception {
        // Report type 4 hides sumtype and shows the total switch, and its defaults come back as
        // sumtype 2 and isshowtotal true.
        String out = host.run("open hsas_salaryrptdisset reporttype=4", "get sumtype", "get isshowtotal");
        assertTrue(out.contains("[visible] sumtype = false") && out.contains("[visible] flexshowtotal = true"), out);
        assertTrue(out.contains("sumtype = 2") && out.contains("isshowtotal = true"), out);
        host.run("item toolbarap apply");
        // Plain apply persists nothing, so the store stays empty, unlike applyandsave in the test
        // above.
        assertTrue(Store.query("hsas_salaryrptdisset", new kd.bos.orm.query.QFilter[0], null).isEmpty());
        out = host.run("open hsas_salaryrptdisset reporttype=2");
        // Report type 2 keeps sumtype visible, and its hover tip speaks of the same employee
        // number instead of the department code.
        assertTrue(out.contains("相同工号") && !out.contains("[visible] sumtype = false"), out);
        // Opening without reporttype yields 0, no hover tip for sumtype, and no cache entry under
        // the key ending in _0.
        out = host.run("close", "open hsas_salaryrptdisset", "get reporttype");
        assertTrue(out.contains("[tips] sumtype (hover) null") && out.contains("reporttype = 0"), out);
        assertNull(report.getPageCache().get("salaryrptdisplaysetting_0"));
    }
}
