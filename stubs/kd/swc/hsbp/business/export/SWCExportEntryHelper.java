// Stand-in for the host platform's class of this name: reads an entry's columns from the control
// metadata its plugins build, and lays out the Excel head of the entry (groups over their columns).
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class SWCExportEntryHelper {
    /** Lets the form's plugins build their control metadata; returns it under "metas". */
    public static Map<String, Object> invokeLoadCustomControlMetas(IFormView view) {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            plugin.loadCustomControlMetas(args);
        }
        Map<String, Object> metas = new LinkedHashMap<>();
        for (Map<String, Object> item : args.getItems()) {
            metas.put(String.valueOf(item.get("id")), item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("metas", metas);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEntryColumnsFromMeta(Map<String, Object> metas, String entryKey) {
        Map<String, Object> entry = metas == null ? null : (Map<String, Object>) metas.get(entryKey);
        return entry == null || entry.get("columns") == null ? new ArrayList<>() : (List<Map<String, Object>>) entry.get("columns");
    }

    @SuppressWarnings("unchecked")
    public static EntryColumnWrapper convertToEntryColumnInfo(List<Map<String, Object>> columns) {
        EntryColumnWrapper wrapper = new EntryColumnWrapper();
        for (Map<String, Object> column : columns) {
            wrapper.getContainers().add(container(column));
        }
        return wrapper;
    }

    @SuppressWarnings("unchecked")
    private static EntryColumnContainer container(Map<String, Object> column) {
        EntryColumnContainer container = new EntryColumnContainer((String) column.get("key"), (String) column.get("name"));
        if (column.get("items") != null) {
            for (Map<String, Object> child : (List<Map<String, Object>>) column.get("items")) {
                container.getChildren().add(container(child));
            }
        }
        return container;
    }

    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        @SuppressWarnings("unchecked")
        Map<String, Object> metas = (Map<String, Object>) invokeLoadCustomControlMetas(view).get("metas");
        return convertToEntryColumnInfo(getEntryColumnsFromMeta(metas, entryKey));
    }

    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignore) {
        containers.removeIf(container -> ignore.contains(container.getKey()));
        for (EntryColumnContainer container : containers) {
            removeIgnoreColumn(container.getChildren(), ignore);
        }
    }

    /** The rows of the head: one, and one more for each level of groups. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        int height = 0;
        for (EntryColumnContainer container : containers) {
            height = Math.max(height, container.getChildren().isEmpty() ? 1 : 1 + calcSheetHeadHeight(container.getChildren()));
        }
        return height;
    }

    /** The leaf columns in sheet order: key to caption. */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer container : containers) {
            if (container.getChildren().isEmpty()) {
                captions.put(container.getKey(), new KeyValue(container.getKey(), container.getCaption()));
            } else {
                captions.putAll(getEntryFieldCaptions(container.getChildren()));
            }
        }
        return captions;
    }

    /** Writes the captions: a group over the first of its columns, its columns on the rows below; returns the columns used. */
    public static int fillSheetHeadArray(List<EntryColumnContainer> containers, String[][] head, int row, int col) {
        int start = col;
        for (EntryColumnContainer container : containers) {
            head[row][col] = container.getCaption();
            col += container.getChildren().isEmpty() ? 1 : fillSheetHeadArray(container.getChildren(), head, row + 1, col);
        }
        return col - start;
    }

    /** The keys of the hidden columns. */
    public static java.util.Set<String> getIgnoreColumn(List<Map<String, Object>> columns) {
        java.util.Set<String> hidden = new java.util.HashSet<>();
        for (Map<String, Object> column : columns) {
            if (Boolean.TRUE.equals(column.get("hidden"))) {
                hidden.add((String) column.get("key"));
            }
        }
        return hidden;
    }
}
