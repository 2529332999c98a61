// Stand-in for the host platform's class of this name: which base data an org may use.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entityName, Long orgId);
}
