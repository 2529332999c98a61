// Stand-in for the host platform's class of this name: the plugin of a report form. The report view
// (kd.bos.mvc.report.ReportView) fires its query steps: verifyQuery, beforeQuery, processRowData, packageData,
// afterQuery, and formatDisplayFilterField for the filter summary; an export hands it preProcessExportData.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.FormatShowFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
        NumberFormatProvider numberFormatProvider) {
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }
}
