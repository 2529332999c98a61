/*
 * Checks that the difference-scheme editor restores freeze and show-zero from a scheme's
 * advanceinfo JSON and locks field-tag controls while freeze is on. Setup stores scheme 951 with
 * advanced settings and three entry rows, and scheme 952 with none.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryRptSchemeTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsbp_rptcolumn {\"id\":1,\"formid\":\"hsas_salarydiffrpt\",\"fieldvalue\":\"diffdim\",\"fieldname\":\"对比维度\"}");
        // advanceinfo is a JSON string held inside the record; the Unknown key carries no matching
        // field.
        host.run("put hsas_sadiffrptdipschm [{\"id\":951,\"name\":\"部门差异方案\",\"advanceinfo\":\"{\\\"Freeze\\\":true,\\\"ShowZero\\\":true,\\\"Unknown\\\":1}\","
            + "\"entryentity\":[{\"fieldkey\":\"dept\",\"isdimension\":\"1\"},{\"fieldkey\":\"empnumber\",\"isdimension\":\"2\",\"fieldtag\":\"1\"},"
            + "{\"fieldkey\":\"si002\",\"isdimension\":\"0\"}]},{\"id\":952,\"name\":\"空方案\",\"entryentity\":[{\"fieldkey\":\"dept\",\"isdimension\":\"1\"}]}]");
    }

    @Test
    void advancedSettingsAreRestoredAndFieldTagsFollowDimensionsAndFreeze() throws Exception {
        String out = host.run("open hsas_sadiffrptdipschm pk=951", "get freeze", "get isshowzero", "get fieldtag 1");
        // Row 1, stored with isdimension 2 and tag 1, reads back as tag 2. With freeze on, the tag
        // controls of dimension rows 0 and 1 are locked.
        assertTrue(out.contains("freeze = true") && out.contains("isshowzero = true") && out.contains("fieldtag = 2"), out);
        assertTrue(out.contains("[enable] fieldtag[0] = false") && out.contains("[enable] fieldtag[1] = false"), out);
        out = host.run("set freeze false");
        // Clearing freeze unlocks only the dimension rows; the plain item row 2 is not enabled.
        assertTrue(out.contains("[enable] fieldtag[0] = true") && out.contains("[enable] fieldtag[1] = true")
            && !out.contains("fieldtag[2] = true"), out);
        // A newly added row starts with its tag control locked.
        out = host.run("do do_addcolumn");
        assertTrue(out.contains("[enable] fieldtag[3] = false"), out);
    }

    @Test
    void aSchemeWithoutAdvancedSettingsKeepsItsDefaults() throws Exception {
        String out = host.run("open hsas_sadiffrptdipschm pk=952", "get freeze", "get isshowzero");
        // Without advanceinfo both switches stay false and the tag controls stay open.
        assertTrue(out.contains("freeze = false") && out.contains("isshowzero = false") && out.contains("[enable] fieldtag[0] = true"), out);
    }
}
