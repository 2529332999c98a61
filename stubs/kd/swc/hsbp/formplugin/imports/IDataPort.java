// Stand-in for the host platform's class of this name: a form plugin that imports entry rows from
// an Excel file through the import window (the runner's upload verb sends the file).
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.IFormView;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {
    /** Opens the import window for this plugin's form. */
    static void openImportWindow(IFormView view, IDataPort port, String caption) {
        kd.bos.host.EntryImports.open(view, port, caption);
    }

    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    void dataImport(DataImportEvent evt);

    default void afterImport(DataImportEvent evt) {
    }

    default void beforeWriteTemplate(kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent evt) {
    }

    default void getTemplateFileName(OnGetImportConfigEvent evt) {
    }
}
