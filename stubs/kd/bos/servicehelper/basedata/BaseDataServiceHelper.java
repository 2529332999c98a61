// Stand-in for the host platform's class of this name: the base data an org may use, here the
// rows the org created or is the use org of.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "=", orgId).or(new QFilter("useorg.id", "=", orgId));
    }
}
