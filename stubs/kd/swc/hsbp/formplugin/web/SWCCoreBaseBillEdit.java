// Stand-in for the host platform's class of this name: the payroll base of bill edit plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class SWCCoreBaseBillEdit extends AbstractBillPlugIn {
}
