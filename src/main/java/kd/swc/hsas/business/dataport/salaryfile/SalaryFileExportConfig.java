/*
 * Gives typed read access to the export page's custom parameters, as set by
 * PersonImportHelper.openExportingPage.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.Map;

/**
 * 薪资档案导出参数：导出页面的自定义参数
 */
public class SalaryFileExportConfig {

    private final Map<String, Object> params;

    public SalaryFileExportConfig(Map<String, Object> params) {
        this.params = params;
    }

    /** 发起导出的列表页面 */
    public String getTargetPageId() {
        return (String) params.get("targetpageid");
    }

    public boolean isExportAll() {
        // Boolean.TRUE.equals reads a missing or non-Boolean value, even the string true, as
        // false; the two flags below behave the same way.
        return Boolean.TRUE.equals(params.get("isexportall"));
    }

    public boolean isImport() {
        return Boolean.TRUE.equals(params.get("isimport"));
    }

    public boolean hasTaxFilePerm() {
        return Boolean.TRUE.equals(params.get("hastaxfileperm"));
    }
}
