// Stand-in for the host platform's print service: a plain renderer. For each task it loads the bills, fires the
// template plugin's events (data visitor, loaded rows, the template's data grid, the grid's custom rows) and writes
// what the grid shows as text lines into a temporary file, one attachment a task; the runner prints the lines.
// The template is a "bos_manageprinttpl" row: plugin (class), griddatasource, colwidths ("80,120") and rightspace.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.plugin.event.PrintDataSource;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class PrintEngine implements BosPrintBusinessService {
    @Override
    public void doPrint(String taskId, PrintParam param) {
        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(taskId);
        for (PrintTask task : param.getTaskList()) {
            DynamicObject tpl = Store.get("bos_manageprinttpl", Long.valueOf(task.getTplId()));
            AbstractPrintSeniorPlugin plugin;
            try {
                plugin = (AbstractPrintSeniorPlugin) Class.forName(tpl.getString("plugin")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(tpl.getString("plugin"), e);
            }
            plugin.setExtParam(param.getExtParam());
            plugin.beforeInitDataVisitor(new DataVisitorEvent());
            String entity = Metadata.entityOf(task.getFormId());
            List<DynamicObject> bills = Store.query(entity, new QFilter[] {new QFilter("id", "in", task.getPkIds())}, "id");
            List<DataRowSet> rows = new ArrayList<>();
            for (DynamicObject bill : bills) {
                DataRowSet row = new DataRowSet();
                row.put("id", new LongField(bill.getLong("id")));
                row.put("name", new ObjectField(bill.getString("name")));
                rows.add(row);
            }
            plugin.afterLoadData(new AfterLoadDataEvent(new PrintDataSource(task.getFormId(), null), rows));
            String gridSource = tpl.getString("griddatasource");
            String[] widthTexts = tpl.getString("colwidths").split(",");
            int[] widths = new int[widthTexts.length];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Integer.parseInt(widthTexts[i].trim());
            }
            BeforeOutputGridEvent grid = new BeforeOutputGridEvent(gridSource, widths, tpl.getInt("rightspace"));
            plugin.beforeOutputWidget(grid);
            List<String> lines = new ArrayList<>();
            for (DynamicObject bill : bills) {
                CustomDataLoadEvent custom = new CustomDataLoadEvent(new PrintDataSource(gridSource, bill.getPkValue()));
                plugin.loadCustomData(custom);
                lines.add(bill.getString("name"));
                for (DataRowSet row : custom.getCustomDataRows()) {
                    List<String> cells = new ArrayList<>();
                    for (BeforeOutputGridEvent.Column column : grid.getGrid().getColumns()) {
                        Object field = column.getCell().getField() == null ? null : row.getField(column.getCell().getField());
                        cells.add(field instanceof ObjectField ? String.valueOf(((ObjectField) field).getValue()) : "");
                    }
                    lines.add(String.join(" | ", cells));
                }
            }
            try {
                File file = File.createTempFile("print_" + taskId + "_", ".txt");
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                result.getAttach().add(new PrtTaskResult.Attach(String.valueOf(Store.newId()), file.getPath(), file.getName()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String line : lines) {
                Host.print("print", line);
            }
        }
    }
}
