// Stand-in for the host platform's class of this name: the HR base of background tasks.
package kd.hr.hbp.business.bgtask;

import kd.bos.schedule.executor.AbstractTask;

public abstract class CommonBizTask extends AbstractTask {
}
