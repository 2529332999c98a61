/*
 * Mutable holder of template and import settings. The defaults are the Complete import type, at
 * most 10000 rows, empty clear and ignore column sets, an empty field annotation map and a head
 * height of 0. The collection setters replace the whole collection rather than merging into it.
 * The getters return the live collections, so callers can add entries in place.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.swc.hsbp.business.export.entity.ImportConfig.ImportType;

/**
 * 动态分录导入模板配置：导入方式、最大行数、忽略与清空的列、模板标题提示及文件名、表头高度
 */
public class ImportConfig {

    private ImportType importType = ImportType.Complete;
    /**
     * 10000 by default; the setter applies no range check.
     */
    private int maxRowCount = 10000;
    private Set<String> clearColumns = new HashSet<>(16);
    private Set<String> ignoreColumns = new HashSet<>(16);
    private String templateCaption;
    private String templateWarningInfo;
    private String modelName;
    private Map<String, String> fieldAnnotation = new HashMap<>(16);
    private String templateFileName;
    /** 列头高度，0 表示按分录列计算 */
    private int headHeight;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public Set<String> getClearColumns() {
        return clearColumns;
    }

    /**
     * Replaces the default set outright; passing null makes getClearColumns return null.
     */
    public void setClearColumns(Set<String> clearColumns) {
        this.clearColumns = clearColumns;
    }

    public Set<String> getIgnoreColumns() {
        return ignoreColumns;
    }

    public void setIgnoreColumns(Set<String> ignoreColumns) {
        // Replaces the default set outright; passing null makes getIgnoreColumns return null.
        this.ignoreColumns = ignoreColumns;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Map<String, String> getFieldAnnotation() {
        return fieldAnnotation;
    }

    public void setFieldAnnotation(Map<String, String> fieldAnnotation) {
        // Replaces the default map outright; passing null makes getFieldAnnotation return null.
        this.fieldAnnotation = fieldAnnotation;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        // Stored as given; 0 keeps the meaning described on the field.
        this.headHeight = headHeight;
    }
}
