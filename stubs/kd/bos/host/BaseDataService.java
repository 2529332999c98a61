// Stand-in for the host platform's base-data service: an org may use the base data it created.
package kd.bos.host;

import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

public class BaseDataService implements IBaseDataService {
    @Override
    public QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }
}
