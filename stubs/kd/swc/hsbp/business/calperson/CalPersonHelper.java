// Stand-in for the host platform's class of this name: the persons a payroll task could add: the audited salary files of its payroll group, narrowed to the calculation styles of its rules.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

public class CalPersonHelper {
    /** The ids of the salary files that may be added. */
    public static List<Long> getCouldAddPersonList(CalPayRollTaskVO taskVO) {
        List<Long> styles = new ArrayList<>();
        if (taskVO.getGroups() != null) {
            for (SceneGroupVO group : taskVO.getGroups()) {
                for (SceneRuleVO rule : group.getRules()) {
                    if (rule.getCalcstyle() != null && rule.getCalcstyle() != 0L) {
                        styles.add(rule.getCalcstyle());
                    }
                }
            }
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", taskVO.getPayrollgroupId()).and(new QFilter("status", "=", "C"));
        if (!styles.isEmpty()) {
            filter.and(new QFilter("salarycalcstyle.id", "in", styles));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : Store.query("hsas_salaryfile", new QFilter[] {filter}, "id")) {
            ids.add(file.getLong("id"));
        }
        return ids;
    }
}
