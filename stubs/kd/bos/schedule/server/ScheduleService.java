// Stand-in for the host platform's class of this name: the scheduler's job records, read from the
// store's sch_job rows (id, enable, appid, taskclassname, params as JSON).
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ScheduleService getObjectFactory() {
        return this;
    }

    public ScheduleService getJobDao() {
        return this;
    }

    public JobInfo get(String id) {
        DynamicObject row = Store.get("sch_job", Long.valueOf(id));
        if (row == null) {
            return null;
        }
        JobInfo job = new JobInfo();
        job.setId(id);
        job.setEnable(row.getBoolean("enable"));
        job.setAppId(row.getString("appid"));
        job.setTaskClassname(row.getString("taskclassname"));
        String params = row.getString("params");
        if (params != null && !params.isEmpty()) {
            job.setParams(com.alibaba.fastjson.JSON.parseObject(params));
        }
        return job;
    }
}
