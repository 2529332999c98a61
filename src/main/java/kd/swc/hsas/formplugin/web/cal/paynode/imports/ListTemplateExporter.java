/*
 * Writes the import template header into the sheet inherited from ListExporter. Row 0 holds the
 * caption, row 1 the warning text, and row 2 "seq" followed by the field keys. A column header
 * that can span several rows starts at row 3, built from the entry's column containers, and
 * required columns get a leading asterisk. Data written afterwards must start at FIX_ROW_HEIGHT
 * plus the header height.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * 动态分录导入模板：第0行标题，第1行填写说明，第2行字段标识，其后为列头（分组占多行），必录列的列头加 *
 */
public class ListTemplateExporter extends ListExporter {

    /** 模板前固定的行数：标题、说明、字段标识 */
    private static final int FIX_ROW_HEIGHT = 3;

    public ListTemplateExporter(EntryColumnWrapper wrapper, EntityType entryType, ImportConfig importConfig) {
        super(wrapper, entryType, importConfig);
    }

    @Override
    public void writeTemplate() {
        List<EntryColumnContainer> containers = wrapper.getContainers();
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // An empty or null template caption falls back to the model name.
        String caption = StringUtils.isEmpty(importConfig.getTemplateCaption()) ? importConfig.getModelName()
            : importConfig.getTemplateCaption();
        sheet.createRow(0).createCell(0).setCellValue(caption == null ? "" : caption);
        sheet.createRow(1).createCell(0).setCellValue(
            importConfig.getTemplateWarningInfo() == null ? "" : importConfig.getTemplateWarningInfo());
        // The field keys are written in the same captions order that exportEntryTemplate uses, so
        // sheet column c+1 always belongs to the same field in every row.
        Row fieldRow = sheet.createRow(2);
        fieldRow.createCell(0).setCellValue("seq");
        int col = 1;
        for (String key : captions.keySet()) {
            fieldRow.createCell(col++).setCellValue(key);
        }
        // The array has one row per header level and one column per field. fillSheetHeadArray
        // fills it from position 0,0, and cells it leaves null are not written.
        String[][] head = new String[headHeight][captions.size()];
        SWCExportEntryHelper.fillSheetHeadArray(containers, head, 0, 0);
        // 必录列：该列最下方的列头加 *
        for (int c = 0; c < captions.size(); c++) {
            // mustInput is indexed by sheet column, where index 0 is the seq column, hence c + 1.
            // For example, with {0,1,0}, field 0 reads mustInput[1] = 1 and is marked, while field
            // 1 reads 0 and is not. Fields beyond the array's length are not required.
            if (c + 1 < mustInput.length && mustInput[c + 1] == 1) {
                // The scan runs from the bottom upward, so the asterisk lands on the lowest
                // non-null header cell of that column.
                for (int r = headHeight - 1; r >= 0; r--) {
                    if (head[r][c] != null) {
                        head[r][c] = "*" + head[r][c];
                        break;
                    }
                }
            }
        }
        for (int r = 0; r < headHeight; r++) {
            // Header rows follow the three fixed rows, and the sequence caption appears only on
            // the first of them.
            Row row = sheet.createRow(FIX_ROW_HEIGHT + r);
            if (r == 0) {
                row.createCell(0).setCellValue(ResManager.loadKDString("序号", "ListTemplateExporter_0", "swc-hsas-formplugin"));
            }
            for (int c = 0; c < captions.size(); c++) {
                if (head[r][c] != null) {
                    row.createCell(c + 1).setCellValue(head[r][c]);
                }
            }
        }
    }
}
