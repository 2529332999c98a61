// Stand-in for the host platform's class of this name: the payroll calculation application's
// calc-person service (hscs/ICalPersonService). updateCalPerson refuses while the task is being
// calculated ("2"), persons are added ("1") or deleted ("3"); otherwise it adds a calc person for
// each file version to add, points the task's persons of the files to update at their new
// versions, and deletes the task's persons of the versions to delete. Its progress is kept in the
// app cache for the refresh progress form; a file version that is not in the store or is
// disabled (enable "0") fails to be added or updated.
package kd.swc.hscs.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.host.Mutexes;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonService {
    public String updateCalPerson(Long calTaskId, List<Long> addFileHisIds, List<Long> delFileHisIds, List<Long> updateFileHisIds) {
        String[][] locks = {{"cal", "2"}, {"addcalperson", "1"}, {"delcalperson", "3"}};
        for (String[] lock : locks) {
            if (Mutexes.isLocked("hsas_calpayrolltask/" + calTaskId + "/" + lock[0])) {
                return lock[1];
            }
        }
        CalPersonAddProgressInfo info = new CalPersonAddProgressInfo();
        info.setStartDate(new java.util.Date());
        info.setTotal(addFileHisIds.size() + delFileHisIds.size() + updateFileHisIds.size());
        Map<String, List<Long>> failIds = new HashMap<>(4);
        failIds.put("addFailIds", new ArrayList<>());
        failIds.put("updateFailIds", new ArrayList<>());
        failIds.put("delFailIds", new ArrayList<>());
        info.setFailIds(failIds);
        DynamicObject task = Store.get("hsas_calpayrolltask", calTaskId);
        int finish = 0;
        for (Long id : addFileHisIds) {
            DynamicObject version = Store.get("hsas_salaryfile", id);
            if (version == null || "0".equals(version.getString("enable"))) {
                failIds.get("addFailIds").add(id);
            } else {
                DynamicObject person = new DynamicObject(new DynamicObjectType("hsas_calperson"));
                person.set("caltask", task);
                person.set("salaryfilev", version);
                person.set("salaryfile", version.get("boid") == null ? version : Store.get("hsas_salaryfile", version.get("boid")));
                person.set("filenumber", version.get("number"));
                person.set("calstatus", "1");
                Store.save("hsas_calperson", person);
            }
            finish++;
        }
        for (Long id : updateFileHisIds) {
            DynamicObject version = Store.get("hsas_salaryfile", id);
            List<DynamicObject> persons = version == null || "0".equals(version.getString("enable")) ? new ArrayList<>() : Store.query("hsas_calperson", new QFilter[] {
                new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", version.get("boid") == null ? id : version.get("boid"))}, null);
            if (persons.isEmpty()) {
                failIds.get("updateFailIds").add(id);
            }
            for (DynamicObject person : persons) {
                person.set("salaryfilev", version);
                Store.save("hsas_calperson", person);
            }
            finish++;
        }
        for (Long id : delFileHisIds) {
            List<DynamicObject> persons = Store.query("hsas_calperson", new QFilter[] {
                new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfilev.id", "=", id)}, null);
            if (persons.isEmpty()) {
                failIds.get("delFailIds").add(id);
            }
            for (DynamicObject person : persons) {
                Store.delete("hsas_calperson", person.getPkValue());
            }
            finish++;
        }
        info.setFinish(finish);
        info.setStatus(2);
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), info);
        Host.print("service", "hscs.ICalPersonService.updateCalPerson task " + calTaskId + ": " + addFileHisIds.size() + " added, "
            + updateFileHisIds.size() + " updated, " + delFileHisIds.size() + " deleted");
        return null;
    }
}
