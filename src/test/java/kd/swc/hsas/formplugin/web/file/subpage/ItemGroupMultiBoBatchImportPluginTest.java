package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** Item-group configuration from an import (ItemGroupMultiBoBatchImportPlugin on hsas_itemgrpcfg). */
class ItemGroupMultiBoBatchImportPluginTest {
    @Test
    void filesAndGroupsAreMatchedAndAnAuditedSettingGetsANewVersion() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("put hsas_salaryfile [{\"id\":50,\"number\":\"SF100\",\"status\":\"C\",\"iscurrentversion\":\"1\",\"payrollregion\":{\"id\":1}},"
                + "{\"id\":51,\"number\":\"SF101\",\"status\":\"A\",\"iscurrentversion\":\"1\",\"firstbsed\":\"2024-03-01\"},{\"id\":52,\"number\":\"SF102\",\"status\":\"E\",\"iscurrentversion\":\"1\"}]",
            "put hsas_itemgroup {\"id\":61,\"name\":\"高管项目组\",\"status\":\"C\",\"iscurrentversion\":\"1\",\"firstbsed\":\"2024-01-01\",\"areatype\":\"2\",\"country\":{\"id\":1}}",
            "put hsas_itemgrpcfg {\"id\":71,\"boid\":71,\"salaryfile\":{\"id\":50},\"status\":\"C\",\"iscurrentversion\":\"1\",\"type\":\"0\"}",
            "grant hsas_salaryfile 47150e89000000ac all", "grant hsas_itemgrpcfg 47150e89000000ac all",
            "batchimport hsas_itemgrpcfg kd.swc.hsas.formplugin.web.file.subpage.ItemGroupMultiBoBatchImportPlugin {\"importtype\":\"new\"} ["
                + "{\"number\":\"SF100\",\"type\":\"1\",\"itemgrp\":{\"name\":\"高管项目组\"},\"bsed\":\"2024-03-01\"},{\"number\":\"SF101\",\"type\":\"0\",\"bsed\":\"2024-02-01\"},"
                + "{\"number\":\"SF102\",\"type\":\"0\",\"bsed\":\"2024-02-01\"},{\"number\":\"SF100\",\"type\":\"1\",\"bsed\":\"2024-02-01\"},{\"number\":\"SF999\",\"type\":\"0\"}]");
        // the audited setting of SF100 stays as history (71 saved again) beside its new version
        assertTrue(out.contains("[saved] hsas_itemgrpcfg 71") && out.contains("rows [1] imported"), out);
        assertTrue(out.contains("row 2: 生效日期应晚于或等于薪资档案最早生效日期。") && out.contains("row 3: 薪资档案已废弃，不允许修改。"), out);
        assertTrue(out.contains("row 4: 当项目资格组类型为“指定”时，“项目资格组”为必填项。") && out.contains("row 5: 薪资档案不存在或当前用户没有该薪资档案的权限。"), out);
    }
}
