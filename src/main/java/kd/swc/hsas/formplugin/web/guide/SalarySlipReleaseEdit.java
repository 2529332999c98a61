package kd.swc.hsas.formplugin.web.guide;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 工资条发布
 */
public class SalarySlipReleaseEdit extends SWCDataBaseEdit {
}
