// Stand-in for the HR person bank-card service: addPerBankCardNoPer saves each card given (a map of its values,
// references by "<field>.id", card purposes as a list of ids) as a current row of hrpi_perbankcard; a card without
// a card number or an employee fails the call, and nothing is saved.
package kd.bos.host.services.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class IHRPIPerBankCardService {
    public static boolean addPerBankCardNoPer(List<Map<String, Object>> cards) {
        for (Map<String, Object> card : cards) {
            if (card.get("bankcardnum") == null || card.get("employee.id") == null || ((Number) card.get("employee.id")).longValue() == 0L) {
                return false;
            }
        }
        for (Map<String, Object> card : cards) {
            DynamicObject row = new DynamicObject(Metadata.entityType("hrpi_perbankcard"));
            for (Map.Entry<String, Object> value : card.entrySet()) {
                String field = value.getKey().endsWith(".id") ? value.getKey().substring(0, value.getKey().length() - 3) : value.getKey();
                if (value.getValue() instanceof List) {
                    for (Object id : (List<?>) value.getValue()) {
                        row.getDynamicObjectCollection(field).addNew().set("fbasedataid", Store.get("hsas_cardpurpose", id));
                    }
                } else if (!"id".equals(field)) {
                    row.set(field, value.getValue());
                }
            }
            row.setPkValue(card.get("id"));
            row.set("boid", card.get("id"));
            row.set("iscurrentversion", "1");
            Store.save("hrpi_perbankcard", row);
        }
        return true;
    }
}
