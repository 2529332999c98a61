// Stand-in for the host platform's class of this name: the payroll calculation application's
// data-grade lookup (hscs/IDataGradeCalService). It matches the input condition values against
// the grade rows by the table's match method: 1 exact; 2 linear between the two rows around the
// value (one condition, results rounded by dataround 1 half up, 2 up, 3 down, to the result's
// accuracy); 3 the nearest row at or above, 4 at or below (text conditions must be equal); 5 the
// closest row (one condition). A value outside the rows takes the boundary row when beyondpolicy
// is "1". When nothing matches, failpolice "1" returns the results' default values
// ("continueCal"), any other policy stops ("stopCal").
package kd.swc.hscs.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataGradeCalService {
    @SuppressWarnings("unchecked")
    public Map<String, Object> calculation(Map<String, Object> params) {
        List<String> conditionIds = (List<String>) params.get("conditionIds");
        List<String> resultIds = (List<String>) params.get("resultIds");
        Map<String, Object> input = (Map<String, Object>) params.get("conditionMap");
        String method = String.valueOf(params.get("matchmethod"));
        boolean boundary = "1".equals(params.get("beyondpolicy"));
        List<Map<String, Object>> rows = rows(params);
        List<Map<String, Object>> candidates = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean same = true;
            for (String id : conditionIds) {
                // exact match compares every condition; the nearest methods only the text ones
                if (("1".equals(method) || id.contains("-text-")) && compare(row.get(id), input.get(id)) != 0) {
                    same = false;
                }
            }
            if (same) {
                candidates.add(row);
            }
        }
        Map<String, Object> matched = null;
        Map<String, Object> result = new LinkedHashMap<>();
        String first = conditionIds.get(0);
        Object x = input.get(first);
        if ("1".equals(method)) {
            matched = candidates.isEmpty() ? null : candidates.get(0);
        } else if ("3".equals(method) || "4".equals(method)) {
            boolean up = "3".equals(method);
            for (Map<String, Object> row : candidates) {
                boolean fits = true;
                for (String id : conditionIds) {
                    int c = id.contains("-text-") ? 0 : compare(row.get(id), input.get(id));
                    fits &= up ? c >= 0 : c <= 0;
                }
                if (fits && (matched == null || lessThan(row, matched, conditionIds) == up)) {
                    matched = row;
                }
            }
            if (matched == null && boundary && !candidates.isEmpty()) {
                matched = candidates.get(0);
                for (Map<String, Object> row : candidates) {
                    if (lessThan(row, matched, conditionIds) != up) {
                        matched = row;
                    }
                }
            }
        } else if ("5".equals(method)) {
            BigDecimal best = null;
            for (Map<String, Object> row : candidates) {
                BigDecimal distance = number(row.get(first)).subtract(number(x)).abs();
                if (best == null || distance.compareTo(best) < 0) {
                    best = distance;
                    matched = row;
                }
            }
        } else if ("2".equals(method)) {
            Map<String, Object> low = null;
            Map<String, Object> high = null;
            for (Map<String, Object> row : candidates) {
                if (compare(row.get(first), x) <= 0 && (low == null || compare(row.get(first), low.get(first)) > 0)) {
                    low = row;
                }
                if (compare(row.get(first), x) >= 0 && (high == null || compare(row.get(first), high.get(first)) < 0)) {
                    high = row;
                }
            }
            if (low != null && high != null) {
                BigDecimal x0 = number(low.get(first));
                BigDecimal span = number(high.get(first)).subtract(x0);
                for (Map<String, Object> resultData : (List<Map<String, Object>>) params.get("resultDatas")) {
                    String id = resultKey(resultData);
                    Object y0 = low.get(id);
                    if (span.signum() == 0 || !(y0 instanceof Number)) {
                        result.put(id, y0);
                        continue;
                    }
                    BigDecimal slope = number(high.get(id)).subtract(number(y0)).divide(span, 10, RoundingMode.HALF_UP);
                    result.put(id, round(number(y0).add(slope.multiply(number(x).subtract(x0))), resultData, params));
                }
                result.put("result", "success");
                return result;
            }
            matched = boundary ? (low != null ? low : high) : null;
        }
        if (matched != null) {
            for (String id : resultIds) {
                result.put(id, matched.get(id));
            }
            result.put("result", "success");
        } else if ("1".equals(params.get("failpolice"))) {
            for (Map<String, Object> resultData : (List<Map<String, Object>>) params.get("resultDatas")) {
                Object defaultValue = resultData.get("resultdefaultval");
                String key = resultKey(resultData);
                result.put(key, defaultValue == null || key.contains("-text-") || key.contains("-date-") ? defaultValue
                    : new BigDecimal(defaultValue.toString()));
            }
            result.put("result", "continueCal");
        } else {
            result.put("result", "stopCal");
        }
        return result;
    }

    /** The grade rows as field key to value maps: from the flat cells, else from the groups. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> cells = (List<Map<String, Object>>) params.get("gradeDatas");
        if (cells != null) {
            Map<Object, Map<String, Object>> byRow = new LinkedHashMap<>();
            for (Map<String, Object> cell : cells) {
                byRow.computeIfAbsent(cell.get("rownum"), k -> new LinkedHashMap<>()).put((String) cell.get("fieldid"), cell.get("value"));
            }
            rows.addAll(byRow.values());
        } else if (params.get("gradeDataMap") != null) {
            for (Collection<Map<String, Object>> group : ((Map<String, List<Map<String, Object>>>) params.get("gradeDataMap")).values()) {
                rows.addAll(group);
            }
        }
        return rows;
    }

    private static String resultKey(Map<String, Object> resultData) {
        return "result-" + resultData.get("number") + "-" + resultData.get("resultid");
    }

    private static boolean lessThan(Map<String, Object> a, Map<String, Object> b, List<String> ids) {
        for (String id : ids) {
            int c = compare(a.get(id), b.get(id));
            if (c != 0) {
                return c < 0;
            }
        }
        return false;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || a instanceof Date) {
            return number(a).compareTo(number(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    private static BigDecimal round(BigDecimal value, Map<String, Object> resultData, Map<String, Object> params) {
        Object scale = resultData.get("amtPrecision") != null ? resultData.get("amtPrecision") : resultData.get("resultaccuracy");
        String rule = String.valueOf(params.get("dataround"));
        RoundingMode mode = "2".equals(rule) ? RoundingMode.UP : "3".equals(rule) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        return value.setScale(scale == null ? 2 : Integer.parseInt(scale.toString()), mode);
    }
}
