/*
 * Drives the proration event generation rule edit form: the country, entry rows of change reason,
 * proration type and items, and the summary page after a save. The setup seeds two countries, two
 * change reasons and five salary items, then opens the form with createorg 100. Items 22 to 25
 * each differ from item 21 in salaryitemtype, datatype, taxtag, or areatype and country. Row-level
 * commands take the row index as their last argument.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationgenrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ProrationGenRuleEditTest {
    /**
     * A new HostScript and a newly opened form are set up for every test.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}",
            "put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put hsas_changereason [{\"id\":11,\"name\":\"入职\"},{\"id\":12,\"name\":\"离职\"}]",
            "put hsbs_salaryitem [{\"id\":21,\"name\":\"基本工资\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"datatype\":{\"id\":1020},\"salaryitemtype\":{\"id\":7},\"taxtag\":\"1\"},"
                + "{\"id\":22,\"name\":\"个人社保\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"datatype\":{\"id\":1020},\"salaryitemtype\":{\"id\":1393357138549742592},\"taxtag\":\"1\"},"
                + "{\"id\":23,\"name\":\"个税\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"datatype\":{\"id\":1010},\"salaryitemtype\":{\"id\":7},\"taxtag\":\"2\"},"
                + "{\"id\":24,\"name\":\"新加坡津贴\",\"areatype\":\"2\",\"country\":{\"id\":2},\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"datatype\":{\"id\":1020},\"salaryitemtype\":{\"id\":7},\"taxtag\":\"1\"},"
                + "{\"id\":25,\"name\":\"备注\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"datatype\":{\"id\":1030},\"salaryitemtype\":{\"id\":7},\"taxtag\":\"1\"}]",
            "open hsas_prorationgenrule", "set createorg 100");
    }

    @Test
    void rulesAreSetUpSavedAndShownInTheSummary() throws Exception {
        // Row 0 takes reason 11, so row 1's reason picker must leave it out, because a reason
        // cannot repeat across rows.
        String out = host.run("set country 1", "do newentry", "do newentry", "set changereason 11 0",
            "f7 changereason 1", "f7 prorationitem 0");
        assertTrue(out.contains("[f7 row] 离职(12)") && !out.contains("[f7 row] 入职(11)"), out);
        assertTrue(out.contains("[f7 row] 基本工资(21)"), out);
        // Of the five items, only 21 matches every filter for country 1. Each of the others fails
        // on one of the differing fields.
        assertFalse(out.contains("个人社保") || out.contains("个税") || out.contains("新加坡津贴") || out.contains("备注"), out);
        // "close" ends the edit page, and pk=last opens the summary on the record that was just
        // saved.
        out = host.run("set prorationitem [21] 0", "set number R1", "set name 规则", "do save", "close",
            "open hsas_prorationgenrule_summary pk=last");
        assertTrue(out.contains("[saved] hsas_prorationgenrule"), out);
        // The summary shows the saved fields, with creator and createtime printed as null and
        // status A, enable 1.
        assertTrue(out.contains("[summary] name: 规则; number: R1; createorg: 总公司(100); creator: null; createtime: null; status: A; enable: 1"), out);
    }

    @Test
    void newRowNeedsCountry() throws Exception {
        // Adding a row with no country gives a tip and cancels the newentry.
        String out = host.run("do newentry");
        assertTrue(out.contains("[tip] 请先维护国家/地区。") && out.contains("[operation] newentry cancelled"), out);
        // Clearing the country after a row exists makes the row's item picker cancel.
        out = host.run("set country 1", "do newentry", "set country null", "f7 prorationitem 0");
        assertTrue(out.contains("[f7] prorationitem cancelled"), out);
    }

    @Test
    void changeReasonResetsTypeAndItemAndTypeClearsItem() throws Exception {
        // Setting prorationtype after the items clears the items in that row.
        host.run("set country 1", "do newentry", "set changereason 11 0", "set prorationitem [21] 0", "set prorationtype 1 0");
        String out = host.run("get prorationitem 0");
        assertTrue(out.contains("prorationitem = []"), out);
        host.run("set prorationitem [21] 0");
        // Changing the reason resets prorationtype to 0 and empties the items.
        out = host.run("set changereason 12 0", "get prorationtype 0", "get prorationitem 0");
        assertTrue(out.contains("prorationtype = 0") && out.contains("prorationitem = []"), out);
    }

    @Test
    void countryChangeWithRowsAsksAndCancelKeepsRows() throws Exception {
        host.run("set country 1", "do newentry");
        // The changeCountry confirm appears only because a row exists. Cancel keeps country 1 and
        // leaves the rows in place.
        String out = host.run("set country 2", "answer Cancel", "get country");
        assertTrue(out.contains("[confirm] changeCountry") && out.contains("country = 中国(1)"), out);
        assertFalse(out.contains("cleared"), out);
        out = host.run("set country 2", "answer Yes");
        assertTrue(out.contains("[entry] entryentity cleared"), out);
        // Once Yes has cleared the rows, a country change asks nothing.
        out = host.run("set country 1");
        assertFalse(out.contains("[confirm]"), out);
    }
}
