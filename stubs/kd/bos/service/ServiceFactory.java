// Stand-in for the host platform's class of this name: hands out platform services; the internationalisation service reads a user's date format from the store ("inte_userformat" rows: user, dateformat), else yyyy-MM-dd.
package kd.bos.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            return (T) (IInteService) userId -> {
                List<DynamicObject> rows = Store.query("inte_userformat", new QFilter[] {new QFilter("user", "=", userId)}, null);
                return rows.isEmpty() ? "yyyy-MM-dd" : rows.get(0).getString("dateformat");
            };
        }
        if (type == kd.bos.mservice.print.BosPrintBusinessService.class) {
            return (T) new kd.bos.host.PrintEngine();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
