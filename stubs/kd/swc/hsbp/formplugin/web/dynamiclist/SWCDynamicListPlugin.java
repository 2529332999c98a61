// Stand-in for the host platform's class of this name: the base of lists whose entity type a
// plugin extends at run time (getEntityType).
package kd.swc.hsbp.formplugin.web.dynamiclist;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class SWCDynamicListPlugin extends SWCDataBaseList {
    /** The list's entity type, as the metadata declares it. */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getEntityId());
    }
}
