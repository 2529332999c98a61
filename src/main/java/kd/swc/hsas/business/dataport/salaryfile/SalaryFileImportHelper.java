/*
 * Builds a salary file import template as a local xlsx file. Its first three rows match the head
 * rows the import task reads: a title, the field keys and the field names.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/**
 * 薪资档案导入模板
 */
public class SalaryFileImportHelper {

    /**
     * 生成导入模板：第一行“名称 # 实体”，第二行字段标识，第三行字段名称
     *
     * @return 模板文件地址
     */
    public static String getImportTemplate(ImportEntityRel importEntityRel) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(importEntityRel.getCaption());
            // The title cell joins caption and entity id with " # ", for example the salary file
            // caption followed by # hsas_salaryfile.
            sheet.createRow(0).createCell(0).setCellValue(importEntityRel.getCaption() + " # " + importEntityRel.getEntityId());
            Row keys = sheet.createRow(1);
            Row names = sheet.createRow(2);
            List<String> fields = importEntityRel.getFields();
            for (int i = 0; i < fields.size(); i++) {
                keys.createCell(i).setCellValue(fields.get(i));
                // The name row repeats the field keys, so both rows hold number, name and so on.
                names.createCell(i).setCellValue(fields.get(i));
            }
            // createTempFile adds a unique part to the name, so concurrent calls get separate
            // files; the returned path is on this server's file system.
            File file = File.createTempFile(importEntityRel.getEntityId() + "_template", ".xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file.getPath();
        } catch (IOException e) {
            // IO errors surface as a business exception that carries only the message.
            throw new KDBizException(e.getMessage());
        }
    }
}
