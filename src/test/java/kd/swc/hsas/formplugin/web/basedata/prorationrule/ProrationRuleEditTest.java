/*
 * Tests the proration rule edit form: its numerator and denominator formula pickers, and how
 * areatype and country changes treat formulas already chosen. The setup seeds five formulas: one
 * global (501), one per country (502, 503), one whose firstbsed is later than the rule's bsed
 * (504), and one with enable 0 (505). It then opens the form with createorg and bsed set. Setting
 * areatype 2 makes the country visible and required; setting areatype 1 hides it.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ProrationRuleEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}",
            "put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put hsbs_dataprecision {\"id\":1110,\"name\":\"两位\"}",
            "put hsbs_dataround {\"id\":1010,\"name\":\"四舍五入\"}",
            "put hsas_formula [{\"id\":501,\"name\":\"全球\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"usetype\":\"1\",\"firstbsed\":\"2024-01-01\"},"
                + "{\"id\":502,\"name\":\"中国\",\"areatype\":\"2\",\"country\":{\"id\":1},\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"usetype\":\"1\",\"firstbsed\":\"2024-01-01\"},"
                + "{\"id\":503,\"name\":\"新加坡\",\"areatype\":\"2\",\"country\":{\"id\":2},\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"usetype\":\"1\",\"firstbsed\":\"2024-01-01\"},"
                + "{\"id\":504,\"name\":\"将来\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"usetype\":\"1\",\"firstbsed\":\"2030-01-01\"},"
                + "{\"id\":505,\"name\":\"禁用\",\"areatype\":\"1\",\"createorg\":{\"id\":100},\"status\":\"C\",\"enable\":\"0\",\"usetype\":\"1\",\"firstbsed\":\"2024-01-01\"}]",
            "open hsas_prorationrule", "set createorg 100", "set bsed 2025-01-01");
    }

    @Test
    void formulaPickerShowsTheFormulasOfTheRulesCountry() throws Exception {
        // With areatype 2 and country 1, the picker offers the global formula 501 and country 1's
        // formula 502.
        String out = host.run("set areatype 2", "set country 1", "f7 numerator");
        assertTrue(out.contains("[f7 row] 全球(501)"), out);
        assertTrue(out.contains("[f7 row] 中国(502)"), out);
        // 503 belongs to country 2, 504 starts after the rule's bsed, and 505 is disabled, so none
        // of them appears.
        assertFalse(out.contains("新加坡(503)") || out.contains("将来(504)") || out.contains("禁用(505)"), out);
    }

    @Test
    void formulaPickerNeedsCountryThenEffectiveDate() throws Exception {
        // With areatype 2 and no country, the picker cancels with the tip asking for the country
        // first.
        String out = host.run("set areatype 2", "f7 numerator");
        assertTrue(out.contains("[tip] 请先维护国家/地区。") && out.contains("[f7] numerator cancelled"), out);
        // areatype 1 needs no country, but with bsed cleared the picker cancels with the tip
        // asking for the effective date.
        out = host.run("set bsed null", "set areatype 1", "f7 denominator");
        assertTrue(out.contains("[tip] 请先填写生效日期。") && out.contains("cancelled"), out);
    }

    @Test
    void areaTypeChangeWithoutFormulaResetsPrecisionAndShowsCountry() throws Exception {
        // No formula is chosen yet, so the area change asks nothing.
        String out = host.run("set areatype 2");
        assertFalse(out.contains("[confirm]"), out);
        // Precision and rounding are reset to 1110 and 1010.
        assertTrue(out.contains("[value] dataprecision = 两位(1110)") && out.contains("[value] dataround = 四舍五入(1010)"), out);
        assertTrue(out.contains("[visible] country = true") && out.contains("[mustinput] country true"), out);
    }

    @Test
    void countryChangeWithFormulaAsksAndCancelRestoresTheOldCountry() throws Exception {
        host.run("set areatype 2", "set country 1", "set numerator 502");
        // Because a formula is set, the country change asks before it applies.
        String out = host.run("set country 2");
        assertTrue(out.contains("[confirm] changeCountry"), out);
        out = host.run("answer Cancel", "get country", "get numerator");
        // Cancel puts country 1 back and keeps formula 502.
        assertTrue(out.contains("country = 中国(1)") && out.contains("numerator = 中国(502)"), out);
        out = host.run("set country 2", "answer Yes", "get numerator", "get country");
        // Yes applies country 2 and clears numerator 502, which belonged to country 1.
        assertTrue(out.contains("numerator = null") && out.contains("country = 新加坡(2)"), out);
    }

    @Test
    void areaTypeBackToGlobalWithFormulaClearsCountryOnYes() throws Exception {
        // Switching areatype back to 1 with a formula set raises the confirm that the next line
        // answers.
        host.run("set areatype 2", "set country 1", "set denominator 502", "set areatype 1");
        String out = host.run("answer Yes", "get country", "get denominator");
        // Yes clears the country, hides it, and clears denominator 502.
        assertTrue(out.contains("[value] country = null") && out.contains("[visible] country = false"), out);
        assertTrue(out.contains("denominator = null"), out);
    }
}
