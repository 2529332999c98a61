/*
 * A bill plugin that adds no behaviour to its AbstractBillPlugIn base.
 */
package kd.swc.hsas.formplugin.web.report;

import kd.bos.bill.AbstractBillPlugIn;

public class SalaryRptSchemeColumnSortPlugin extends AbstractBillPlugIn {

}
