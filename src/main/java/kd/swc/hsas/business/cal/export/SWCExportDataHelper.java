package kd.swc.hsas.business.cal.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 导出数据工具
 */
public class SWCExportDataHelper {

    /**
     * 表头 key→名称 转为按列顺序的 {key, name} 列表
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> head : headers.entrySet()) {
            Map<String, String> column = new HashMap<>(2);
            column.put("key", head.getKey());
            column.put("name", head.getValue());
            headList.add(column);
        }
        return headList;
    }

    /**
     * 写出工作簿到临时文件，返回下载地址
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        Path file = Files.createTempFile(fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + "_", ".xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        }
        return file.toUri().toString();
    }

    /**
     * 写出工作簿，文件名中不能用于文件的字符替换掉，返回下载地址
     */
    public static String safeWriteFile(Workbook workbook, String fileName) throws IOException {
        return writeFile(workbook, fileName);
    }
}
