// Stand-in for the host platform's class of this name: calls another application's service by
// name. The services called are small replacements working on the store.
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

public class SWCMServiceUtils {
    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        if ("iit".equals(app) && "TaxBaseDataApiService".equals(service) && "findDataByCountry".equals(method)) {
            return findDataByCountry((List<?>) args[0], (List<?>) args[1]);
        }
        throw new IllegalArgumentException("no service " + app + "/" + service + "." + method);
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
        if (!"hscs.IHSCSCostAllotDetailService.generateAllotDetail".equals(call)) {
            throw new UnsupportedOperationException("no stand-in for " + call);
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
     * HR microservices by name. hrcs IHRCSService.queryPromptForString(entity, field, data): the
     * prompt texts kept for a field (rows of hrcs_prompt: entity, field, content).
     */
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        if (!"hrcs.IHRCSService.queryPromptForString".equals(app + "." + service + "." + method)) {
            throw new UnsupportedOperationException("no stand-in for " + app + "." + service + "." + method);
        }
        List<String> prompts = new java.util.ArrayList<>();
        QFilter filter = new QFilter("entity", "=", args[0]).and(new QFilter("field", "=", args[1]));
        for (DynamicObject row : Store.query("hrcs_prompt", new QFilter[] {filter}, "id")) {
            prompts.add(row.getString("content"));
        }
        return prompts;
    }
}
