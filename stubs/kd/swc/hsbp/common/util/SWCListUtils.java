// Stand-in for the host platform's class of this name: list helpers.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SWCListUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            text.append(text.length() > 0 ? separator : "").append(item);
        }
        return text.toString();
    }

    /** The list in pieces of at most size items. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> pieces = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            pieces.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return pieces;
    }
}
