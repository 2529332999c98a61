/*
 * Shows a selection dialog listing scheme names and hands the chosen ones back to the view that
 * opened it. Before data binding, the grid is filled from a name-to-position map that the parent
 * view stored in its page cache under "schemeView". When OK is clicked, the selected row indices
 * are read and each row's name is looked up. The names and indices go back to the parent as two
 * parallel lists, and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * @Description: 选择要导出的方案
 */
public class CalApproveBillSchemeExportPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Filling the entry here lets the grid bind to rows that already exist.
        init();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the OK button gets a click handler, so the switch below handles nothing else.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok": {
                confirmExport();
                break;
            }
            default: break;
        }
    }

    private void confirmExport() {
        EntryGrid schemeEntryGrid = this.getView().getControl("schemeentryentity");
        int[] schemeSelectRows = schemeEntryGrid.getSelectRows();
        // If nothing is selected, a tip is shown and the dialog stays open.
        if (null == schemeSelectRows || 0 == schemeSelectRows.length) {
            getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "CalManageViewListPlugin_1", "swc-hsas-formplugin",
                    new Object[0]));
            return;
        }
        List<String> seqList = new ArrayList<>(10);
        DynamicObjectCollection schemeEntryEntity = this.getView().getModel().getEntryEntity("schemeentryentity");
        // An empty entry returns silently and also leaves the dialog open.
        if(CollectionUtils.isEmpty(schemeEntryEntity)) {
            return;
        }
        List<String> seqNumList = new ArrayList<>(10);
        for (int row : schemeSelectRows) {
            // The grid row index is used directly as the index into the entry collection.
            String schemeId = ((DynamicObject) schemeEntryEntity.get(row)).getString("schemename");
            seqList.add(schemeId);
            // For example, selecting rows 0 and 2 gives exportSeq ["0","2"], aligned with the
            // names in exportSchemes.
            seqNumList.add(String.valueOf(row));
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("exportSchemes", seqList);
        returnData.put("exportSeq", seqNumList);
        // The map goes to the parent before the dialog closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void init() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter schemeSetter = new TableValueSetter(new String[0]);
        schemeSetter.addField("schemename", new Object[0]);
        // The cache belongs to the parent view, so the parent must store "schemeView" before
        // opening this dialog.
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        Map<String, Integer> schemeViewMap = (Map<String, Integer>) pageCache.get("schemeView", Map.class);
        // With no cached map, the grid is left with no rows.
        if (null == schemeViewMap || schemeViewMap.isEmpty()) {
            return;
        }
        // The list is pre-sized with nulls so that set() can place each name at its position.
        List<String> schemeNameList = new ArrayList<>(Collections.nCopies(schemeViewMap.size(), (String) null));
        // place each scheme name at the position cached for it
        for (Map.Entry<String, Integer> entry : schemeViewMap.entrySet()) {
            // ArrayList.set(index, e) needs index < size, so the cached positions must be
            // 0..n-1 with no gaps or duplicates; the iteration order of the map can then vary,
            // e.g. {"B"=1,"A"=0} still yields [A, B], but a position of 2 in a two-entry map
            // throws IndexOutOfBoundsException.
            schemeNameList.set(entry.getValue(), entry.getKey());
        }

        for (String schemeName : schemeNameList) {
            // Each row fills only the single schemename field registered above.
            schemeSetter.addRow(new Object[] {schemeName});
        }
        model.beginInit();
        model.batchCreateNewEntryRow("schemeentryentity", schemeSetter);
        model.endInit();
    }

}
