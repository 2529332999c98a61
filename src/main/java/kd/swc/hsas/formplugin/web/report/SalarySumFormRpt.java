/*
 * Adds an employee data-rule filter to the filter-panel lookup of the salary file employee name
 * field, on top of whatever the parent form's lookup handling applies.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 算薪结果表
 **/
public class SalarySumFormRpt extends SalaryRptCiteBaseForm

{

    private static final Log LOGGER = LogFactory.getLog(SalarySumFormRpt.class);

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event)
    {
        super.beforeF7Select(event);
        String key = event.getFieldName();
        switch(key)
        {
            case"salaryfilev.employee.showname":
                List<QFilter> personFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_employee", "47150e89000000ac");
                if(personFilter!=null)
                {
                    personFilter.forEach(obj -> event.addCustomQFilter(obj));
                }
                break;
            default:
                break;
        }
    }
}
