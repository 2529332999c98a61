/*
 * Adds nothing to SWCDataBaseList, so all list behaviour is inherited.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class InsuranceDataListPlugin extends SWCDataBaseList {
}
