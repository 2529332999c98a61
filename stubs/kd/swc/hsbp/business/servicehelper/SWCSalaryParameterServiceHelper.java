// Stand-in for the host platform's class of this name: the payroll parameters, kept as maps in
// the app cache region "salaryparam" (the runner's cache verb puts them); none set, none read.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import kd.swc.hsbp.common.cache.SWCAppCache;

public class SWCSalaryParameterServiceHelper {
    /** The parameters of an application (for example "wtcinte"). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(String appKey) {
        return SWCAppCache.get("salaryparam").get(appKey, Map.class);
    }

    /** The payroll parameters of an org (0: the common ones). */
    public static Map<String, Object> getSalaryParam(Long orgId) {
        return getSalaryParam(String.valueOf(orgId));
    }
}
