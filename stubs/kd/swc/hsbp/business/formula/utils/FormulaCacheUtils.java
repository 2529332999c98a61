// Stand-in for the host platform's class of this name: the calculation engine's progress kept on its page, by calc record.
package kd.swc.hsbp.business.formula.utils;

import java.util.Map;

import kd.swc.hsbp.common.cache.SWCAppCache;

public class FormulaCacheUtils {
    /** The progress counts of one stage of a calc record as the engine's page keeps them (region "CAL_PAGE_PROGRESS_<record>"). */
    public static Map<String, Integer> getCalProgerssFromPage(Long calRecordId, String cacheKey) {
        return SWCAppCache.get("CAL_PAGE_PROGRESS_" + calRecordId).get(cacheKey, Map.class);
    }
}
