// Stand-in for the host platform's class of this name: calls another application's service by
// name. The services called are small replacements working on the store; those of the payroll
// applications live in stubs/ (kd.swc.<app>.service or kd.swc.<app>.mservice).
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.google.common.collect.HashBasedTable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.host.Host;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class SWCMServiceUtils {
    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        if ("iit".equals(app) && "TaxBaseDataApiService".equals(service) && "findDataByCountry".equals(method)) {
            return findDataByCountry((List<?>) args[0], (List<?>) args[1]);
        }
        return invoke(app, service, method, args);
    }

    /**
     * The tax base data (rows of iit_taxbasedata: country, field, number, name) of the countries
     * for the fields asked, as country x field -> number -> name.
     */
    private static Map<String, Object> findDataByCountry(List<?> countryIds, List<?> fields) {
        HashBasedTable<Long, String, LinkedHashMap<String, String>> data = HashBasedTable.create();
        QFilter filter = new QFilter("country.id", "in", countryIds).and(new QFilter("field", "in", fields));
        for (DynamicObject row : Store.query("iit_taxbasedata", new QFilter[] {filter}, "number")) {
            Long country = row.getLong("country.id");
            String field = row.getString("field");
            if (!data.contains(country, field)) {
                data.put(country, field, new LinkedHashMap<>());
            }
            data.get(country, field).put(row.getString("number"), row.getString("name"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        String call = appId + "." + serviceName + "." + methodName;
        if ("hscs.ICalPersonService.addCalPerson".equals(call)) {
            return (T) addCalPerson((Long) args[0], (java.util.List<Long>) args[1], (Boolean) args[2]);
        }
        if (!"hscs.IHSCSCostAllotDetailService.generateAllotDetail".equals(call)) {
            return (T) invokeSWCReplacement(appId, serviceName, methodName, args);
        }
        Object calTaskId = args[0];
        int count = 0;
        for (DynamicObject calPerson : Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null)) {
            DynamicObject detail = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("pcs_allotdetail"));
            detail.set("caltask", Store.get("hsas_calpayrolltask", calTaskId));
            detail.set("calperson", calPerson);
            detail.set("batchid", args[args.length - 1]);
            Store.save("pcs_allotdetail", detail);
            count++;
        }
        Host.print("service", call + " task " + calTaskId + ": " + count + " allocation details");
        return (T) Integer.valueOf(count);
    }

    /**
     * hscs adds the salary files (rows of hsas_salaryfile) to the task as calc persons, counts them
     * into the add progress cached for the task and releases the task's add lock; returns the
     * error code, null when the add went through.
     */
    private static String addCalPerson(Long calTaskId, java.util.List<Long> fileIds, Boolean isExc) {
        DynamicObject task = Store.get("hsas_calpayrolltask", calTaskId);
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas");
        String key = "cache_addperson_key_" + calTaskId;
        kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo progress =
            cache.get(key, kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo.class);
        int added = 0;
        for (Long fileId : fileIds) {
            DynamicObject file = Store.get("hsas_salaryfile", fileId);
            if (file == null) {
                progress.getFailMap().put(fileId, "salary file not found");
                continue;
            }
            DynamicObject calPerson = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("hsas_calperson"));
            calPerson.set("caltask", task);
            calPerson.set("salaryfile", file);
            calPerson.set("name", file.get("name"));
            calPerson.set("empnumber", file.get("number"));
            calPerson.set("calstatus", "1");
            calPerson.set("isexc", Boolean.TRUE.equals(isExc));
            Store.save("hsas_calperson", calPerson);
            added++;
        }
        progress.setSuccess(progress.getSuccess() + added);
        progress.setFail(progress.getFailMap().size());
        progress.setFinish(progress.getSuccess() + progress.getFail());
        progress.setRemain(0);
        progress.setStatus(2);
        cache.put(key, progress);
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        String operation = Boolean.TRUE.equals(isExc) ? "addexccalperson" : "addcalperson";
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operation);
        Host.print("service", "hscs.ICalPersonService.addCalPerson task " + calTaskId + ": " + added + " added, "
            + progress.getFail() + " failed");
        return null;
    }

    /**
     * The HR master data services: hrpi IHRPIPersonService.getPersonModelId (the person whose "user" is the
     * current user, rows of hrpi_person), IHRPIEmployeeService.listBatchEmployeeByPerson (rows of the entity
     * named last, whose person is one of those given and that pass the filter, as maps of their values); other services as
     * the host's replacements kd.bos.host.services.<app>.<service>.
     */
    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        String call = app + "." + service + "." + method;
        if ("hrpi.IHRPIPersonService.getPersonModelId".equals(call)) {
            List<DynamicObject> persons = Store.query("hrpi_person",
                new QFilter[] {new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId())}, null);
            Map<String, Object> data = new HashMap<>();
            if (!persons.isEmpty()) {
                data.put("person", persons.get(0).getLong("id"));
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", !persons.isEmpty());
            result.put("data", data);
            return result;
        }
        if ("hrpi.IHRPIEmployeeService.listBatchEmployeeByPerson".equals(call)) {
            QFilter filter = new QFilter("person.id", "in", args[0]).and((QFilter) args[1]);
            List<Map<String, Object>> rows = new java.util.ArrayList<>();
            for (DynamicObject row : Store.query((String) args[2], new QFilter[] {filter}, null)) {
                Map<String, Object> values = new HashMap<>();
                for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
                    values.put(value.getKey(), value.getValue());
                    if (value.getValue() instanceof DynamicObject) {
                        values.put(value.getKey() + ".id", ((DynamicObject) value.getValue()).getPkValue());
                    }
                }
                rows.add(values);
            }
            return rows;
        }
        return invoke(app, service, method, args);
    }

    /** A payroll application's service: its replacement kd.swc.<app>.service.<name without the leading I>. */
    private static Object invokeSWCReplacement(String appId, String serviceName, String methodName, Object... args) {
        String className = "kd.swc." + appId + ".service." + serviceName.substring(1);  // IDataGradeCalService: DataGradeCalService
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                // or under kd.swc.<app>.mservice (IImportTaskService: kd.swc.hscs.mservice.ImportTaskService)
                className = "kd.swc." + appId + ".mservice." + serviceName.substring(1);
                serviceClass = Class.forName(className);
            } catch (ClassNotFoundException e2) {
                throw new UnsupportedOperationException("no stand-in for " + appId + "." + serviceName + "." + methodName, e);
            }
        }
        try {
            Object service = serviceClass.getDeclaredConstructor().newInstance();
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(appId + "/" + serviceName + "." + methodName, e);
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + className);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        String className = "kd.bos.host.services." + appId + "." + serviceName;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("", "no service " + className));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        throw new KDException(new ErrorCode("", "no service " + className + "." + methodName));
    }
}
