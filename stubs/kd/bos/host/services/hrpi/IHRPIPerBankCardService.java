// Stand-in for the HR person bank card service: addPerBankCardNoPer adds the cards given (maps of id,
// username, bankdeposit.id, cardpurpose.id list, accountrelation.id, bankcardnum, description, employee.id,
// person.id) as current rows of hrpi_perbankcard; a card number already held by a current card fails the
// whole call (false) and nothing is added.
package kd.bos.host.services.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IHRPIPerBankCardService {
    private static final String CARD = "hrpi_perbankcard";

    public static boolean addPerBankCardNoPer(List<Map<String, Object>> cards) {
        for (Map<String, Object> card : cards) {
            if (!Store.query(CARD, new QFilter[] {new QFilter("bankcardnum", "=", card.get("bankcardnum")),
                new QFilter("iscurrentversion", "=", "1")}, null).isEmpty()) {
                return false;
            }
        }
        for (Map<String, Object> card : cards) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(CARD));
            row.set("id", card.get("id"));
            row.set("boid", card.get("id"));
            row.set("sourcevid", card.get("id"));
            row.set("username", card.get("username"));
            row.set("bankcardnum", card.get("bankcardnum"));
            row.set("description", card.get("description"));
            row.set("bankdeposit", ref("bd_finorginfo", card.get("bankdeposit.id")));
            row.set("employee", ref("hrpi_employee", card.get("employee.id")));
            row.set("person", ref("hrpi_person", card.get("person.id")));
            DynamicObjectCollection purposes = new DynamicObjectCollection();
            for (Object purpose : (List<?>) card.get("cardpurpose.id")) {
                purposes.add(ref("hsas_cardpurpose", purpose));
            }
            row.set("cardpurpose", purposes);
            row.set("iscurrentversion", "1");
            row.set("isdelete", "0");
            Store.save(CARD, row);
        }
        return true;
    }

    private static DynamicObject ref(String entity, Object id) {
        return id == null ? null : Store.get(entity, id);
    }
}
