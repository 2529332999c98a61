package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryFileNewCommonSetFileIdEditTest {
    @Test
    void newSubRecordTakesTheFileAndCancelPutsBackTheEmptyPage() throws Exception {
        HostScript host = new HostScript();
        host.run("put hsas_salaryfile {\"id\":1000000000031,\"number\":\"SF001\",\"name\":\"张三\"}",
            "open hsas_personfile", "pagecache pageids {\"hsas_onholdfile\":\"p2\"}");
        String out = host.run("open hsas_onholdfile salaryfileid=\"1000000000031\" targetFlex=\"flexhsas_onholdfile\"",
            "item advtoolbar advbar_cancel");
        assertTrue(out.contains("[value] salaryfile = 张三(1000000000031)"), out);
        assertTrue(out.contains("[show] hsas_defaultemptypage (InContainer) {pageType=new") && out.contains("showMessage=暂无停缓发数据，请新增}")
            && out.contains("[close] hsas_onholdfile"), out);
    }

    @Test
    void cancelOnASavedRecordGoesBackToView() throws Exception {
        HostScript host = new HostScript();
        host.run("put hsas_onholdfile {\"id\":1000000000301,\"onholdtype\":\"1\"}", "open hsas_personfile");
        String out = host.run("open hsas_onholdfile pk=1000000000301L status=EDIT", "item advtoolbar advbar_cancel");
        assertTrue(out.contains("[status] hsas_onholdfile VIEW") && !out.contains("[show]"), out);
    }
}
