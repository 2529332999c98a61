/*
 * Attaches SwcEntryGridSetRowDataListener's row trimming to every entry grid and sub-entry grid on
 * the form. registerListener walks the properties of the form's entity. For each entry property it
 * registers this plugin with the grid of the same name. It then scans that entry's row type for
 * sub-entry properties and registers with their grids.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description：单据体setRowData数据响应处理插件
 */
public class SwcEntryGridSetRowDataPlugin extends AbstractFormPlugin implements SwcEntryGridSetRowDataListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }

            // Grids are found by the property's name. A property with no matching control on this
            // view is skipped.
            EntryGrid entryGrid = this.getView().getControl(property.getName());
            if (entryGrid != null) {
                entryGrid.addSetRowDataListener(this);
            }

            DynamicObjectType subEntrytType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            // An entry with no row type has no sub-entries to scan, so the loop moves on to the
            // next property.
            if (subEntrytType == null) {
                continue;
            }

            for (IDataEntityProperty subProperty : subEntrytType.getProperties()) {
                if (!(subProperty instanceof SubEntryProp)) {
                    continue;
                }

                // Each sub-entry grid found by its property name receives the same listener as its
                // parent grid.
                SubEntryGrid subEntryGrid = this.getView().getControl(subProperty.getName());
                if (subEntryGrid != null) {
                    subEntryGrid.addSetRowDataListener(this);
                }
            }
        }
    }

}
