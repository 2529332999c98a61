// Stand-in for the host platform's class of this name: a report's preset columns, kept in the store as hsbp_rptcolumn rows
// (formid, fieldvalue, fieldname, fix: a column every scheme starts with, parent: the fieldvalue of its group node) and its
// column width (hsbp_rpttype colwidth, 100 when not set).
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public class RptDisplayService {
    public static int getDefaultColWidth(String formId) {
        for (DynamicObject row : Store.query("hsbp_rpttype", new QFilter[] {new QFilter("number", "=", formId)}, null)) {
            if (row.get("colwidth") != null) {
                return row.getInt("colwidth");
            }
        }
        return 100;
    }

    /** The columns a new scheme of the report starts with. */
    public static List<RptDisplayColumnEntity> getFixColumns(String formId) {
        return columns(new QFilter("formid", "=", formId).and(new QFilter("fix", "=", true)), formId);
    }

    /** The report's top-level dimension group nodes, each with its preset columns as children. */
    public static List<RptDisplayColumnEntity> getRptDisplayColumnEntity(String formId) {
        List<RptDisplayColumnEntity> groups = columns(new QFilter("formid", "=", formId).and(new QFilter("parent", "is null", null)), formId);
        for (RptDisplayColumnEntity group : groups) {
            group.getChildren().addAll(columns(new QFilter("formid", "=", formId).and(new QFilter("parent", "=", group.getFieldValue())), formId));
        }
        return groups;
    }

    private static List<RptDisplayColumnEntity> columns(QFilter filter, String formId) {
        List<RptDisplayColumnEntity> list = new ArrayList<>();
        for (DynamicObject row : Store.query("hsbp_rptcolumn", new QFilter[] {filter}, null)) {
            RptDisplayColumnEntity column = new RptDisplayColumnEntity();
            column.setFieldValue(row.getString("fieldvalue"));
            column.setFieldName(row.getString("fieldname"));
            column.setFieldAlias(row.getString("fieldvalue"));
            column.setColumnWidth(getDefaultColWidth(formId));
            // the preset columns are the report's dimensions
            column.addCustomParam("isdimension", "1");
            list.add(column);
        }
        return list;
    }
}
