// Stand-in for the host platform's class of this name: the payslip view chosen for a release.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long salarySlipViewId;

    public Long getSalarySlipViewId() {
        return salarySlipViewId;
    }

    public void setSalarySlipViewId(Long salarySlipViewId) {
        this.salarySlipViewId = salarySlipViewId;
    }
}
