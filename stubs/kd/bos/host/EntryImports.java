// Stand-in for the host platform: the import window of an entry (IDataPort). The runner's upload
// verb writes the given sheet to an Excel file, reads it back, checks its head and imports its rows.
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IFormView;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public final class EntryImports {
    private static IFormView view;
    private static IDataPort port;

    private EntryImports() {
    }

    public static void open(IFormView formView, IDataPort dataPort, String caption) {
        view = formView;
        port = dataPort;
        source = null;
        Host.print("show", "import window: " + caption);
    }

    /** upload [[cell,..],..]: the whole sheet, head rows first, into the open import window. */
    public static void upload(String json) throws Exception {
        if (port == null) {
            throw new IllegalStateException("no import window is open");
        }
        Object from = source == null ? port : source;
        OnGetImportConfigEvent configEvent = new OnGetImportConfigEvent();
        configEvent.setSource(from);
        port.onGetImportConfig(configEvent);
        ImportConfig config = configEvent.getImportConfig() == null ? new ImportConfig() : configEvent.getImportConfig();
        LoadCustomEntryMetasEvent metas = new LoadCustomEntryMetasEvent();
        metas.setSource(from);
        port.loadCustomEntryMetas(metas);
        int headRows = 1 + (metas.getEntryColumnWrapper() == null ? 1
            : SWCExportEntryHelper.calcSheetHeadHeight(metas.getEntryColumnWrapper().getContainers()));
        File file = File.createTempFile(config.getTemplateFileName() == null ? "import" : config.getTemplateFileName(), ".xlsx");
        file.deleteOnExit();
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            JSONArray rows = JSONArray.parseArray(json);
            for (int r = 0; r < rows.size(); r++) {
                JSONArray cells = rows.getJSONArray(r);
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.size(); c++) {
                    if (cells.get(c) != null) {
                        row.createCell(c).setCellValue(cells.getString(c));
                    }
                }
            }
            book.write(out);
        }
        Host.print("upload", file.getName());
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> data = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = new LinkedHashMap<>();
                Row row = sheet.getRow(r);
                for (Cell cell : row == null ? new ArrayList<Cell>() : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        cells.put(cell.getColumnIndex(), text);
                    }
                }
                if (r < headRows) {
                    head.add(cells);
                } else if (!cells.isEmpty()) {
                    cells.put(EntryImportContext.EXCEL_ROW_NUMBER, String.valueOf(r));
                    data.add(cells);
                }
            }
        }
        if (data.size() > config.getMaxRowCount()) {
            Host.print("import", "refused: more than " + config.getMaxRowCount() + " rows");
            return;
        }
        ProgressHandler progress = new ProgressHandler();
        DataImportEvent event = new DataImportEvent(from, head, data, progress);
        event.setImportContext(importContext(from));
        event.setFilePath(file.getPath());
        port.onValidateTemplate(event);
        if (event.getValidateResults() != null && !event.getValidateResults().isSuccess()) {
            Host.print("import", "refused: the sheet did not pass the template check");
            return;
        }
        port.dataImport(event);
        progress.setErrorLogFile(errorFile(progress));
        if (progress.getErrorLogFile() != null) {
            Host.print("import", "error file " + progress.getErrorLogFile());
        }
        port.afterImport(event);
        Host.print("import", progress.getSuccess() + " rows imported, " + progress.getFail() + " failed");
        for (Map.Entry<Integer, String> error : progress.getRowErrors().entrySet()) {
            Host.print("import", "row " + (error.getKey() + 1) + ": " + error.getValue());
        }
    }

    private static Object source;

    /** The import window opened by an import settings form: the events come from that form's plugin. */
    public static void open(IFormView formView, IDataPort dataPort, String caption, Object settings) {
        open(formView, dataPort, caption);
        source = settings;
    }

    /** The import type chosen on the import settings form (its field importtype). */
    private static EntryImportContext importContext(Object from) {
        EntryImportContext context = new EntryImportContext();
        if (from instanceof kd.bos.form.plugin.AbstractFormPlugin && from != port) {
            context.setImportType((String) ((kd.bos.form.plugin.AbstractFormPlugin) from).getView().getModel().getValue("importtype"));
        }
        return context;
    }

    /** The failed rows with their errors, as the host's error file (an Excel file), or null when none failed. */
    private static String errorFile(ProgressHandler progress) throws java.io.IOException {
        if (progress.getRowErrors().isEmpty()) {
            return null;
        }
        File file = File.createTempFile("importerror", ".xlsx");
        file.deleteOnExit();
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (Map.Entry<Integer, String> error : progress.getRowErrors().entrySet()) {
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                row.createCell(0).setCellValue(error.getKey() + 1);
                row.createCell(1).setCellValue(error.getValue());
            }
            book.write(out);
        }
        return file.toURI().toString();
    }
}
