/*
 * Contract between a page with a dynamic entry and the import start page. The static helper opens
 * that page modally, passing the entry view's page id and the entry key, and registers the plugin
 * as the close callback. The import page then calls this interface's methods. Implementers must
 * supply the template config, the row data and the import itself. The template download hooks,
 * validation, the exporter and the effective-row count have defaults.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;

/**
 * 动态分录的导入导出服务，由分录所在页面的插件实现，导入起始页（DynamicEntryImportStartEdit）逐个调用
 */
public interface IDataPort {

    /**
     * 打开导入起始页，关闭时回调插件的 ImportStartCloseCallBack
     *
     * @param view 分录所在视图
     * @param plugin 实现了导入服务的插件
     * @param caption 导入页标题
     * @param formId 导入起始页表单
     */
    static void openImportWindow(IFormView view, IDataPort plugin, String caption, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The import page receives the page id, not the view itself, and the entry key is fixed to
        // "entryentity".
        showParameter.setCustomParam("entryview", view.getPageId());
        showParameter.setCustomParam("entrykey", "entryentity");
        // The callback id is the constant from DynamicEntryImportStartEdit, which the plugin's
        // close callback handling can match.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, DynamicEntryImportStartEdit.IMPORT_START_CLOSECALLBACK));
        view.showForm(showParameter);
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void afterDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    /** 模板配置 */
    ImportConfig getImportConfig();

    /** 全量模板中写入的实体数据行 */
    DynamicObjectCollection getRowData();

    /** 模板的导出器 */
    default ListExporter getExporterConfig(EntryColumnWrapper wrapper, EntityType entryType, ImportConfig importConfig) {
        // The default exports through ListTemplateExporter, built from the same column wrapper,
        // entry type and config.
        return new ListTemplateExporter(wrapper, entryType, importConfig);
    }

    /** 模板校验 */
    default ValidateResults onValidateTemplate(DataImportEvent evt) {
        // The default performs no checks and only builds a result with error level Error.
        return new ValidateResults(kd.bos.entity.validate.ErrorLevel.Error);
    }

    /** 导入数据 */
    void dataImport(DataImportEvent evt);

    default void afterImport(DataImportEvent evt) {
    }

    /** 有效数据行数 */
    default int getEffectiveDataRow(DataImportEvent evt) {
        // By default every data row of the event is counted, with no filtering of blank rows.
        return evt.getDataRow().size();
    }
}
