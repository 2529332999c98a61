/*
 * When a grid pushes row values to the client, drops the values for rows past a stored previous
 * row count and then deletes those rows from the model. The limit is read from the page cache
 * under the entry key plus "preRowSize". When that is absent or zero, the entry's current row
 * count in the model is used instead. Any plugin that implements this interface and registers
 * itself on a grid gets this handling.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description：单据体setRowData响应事件处理监听器
 */
public interface SwcEntryGridSetRowDataListener extends EntryGridSetRowDataListener {

    static Log LOGGER = LogFactory.getLog(SwcEntryGridSetRowDataListener.class);

    @Override
    default void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        Map<String, List<Tuple<Integer, Object>>> columnMap = e.getValues();
        if (CollectionUtils.isEmpty(columnMap)) {
            return;
        }
        // Only EntryGrid sources are handled, because the entry key, view and model are all read
        // from the grid.
        if(!(e.getSource() instanceof EntryGrid)){
            return;
        }
        int preRowSize = 0;
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        IFormView formView = entryGrid.getView();
        // The cache key is the entry key with "preRowSize" appended, for example
        // "entryentitypreRowSize".
        String preRowSizeStr = formView.getPageCache().get(entryGrid.getEntryKey()+"preRowSize");
        if (HRStringUtils.isNotEmpty(preRowSizeStr)) {
            preRowSize = Integer.parseInt(preRowSizeStr);
        }

        String isUpdateView = formView.getPageCache().get("BOS.setRowDataByNumberUpdateView");
        LOGGER.info("SwcEntryGridSetRowDataListener.entryGridSetRowData: the preRowSize is {}, rowSize is {}, and isUpdateView is {}", preRowSize, entryGrid.getModel().getEntryEntity(entryGrid.getEntryKey()).size(), isUpdateView);

        // A stored value of zero or less counts as unset and falls back to the model's current row
        // count.
        preRowSize = preRowSize > 0 ? preRowSize: entryGrid.getModel().getEntryEntity(entryGrid.getEntryKey()).size();

        Set<Integer> outIndexes = new HashSet<>(16);

        Iterator<Entry<String, List<Tuple<Integer, Object>>>> columnIterator = columnMap.entrySet().iterator();

        while(columnIterator.hasNext()) {
            Entry<String, List<Tuple<Integer, Object>>> entry = columnIterator.next();
            List<Tuple<Integer, Object>> itemValueList =  entry.getValue();
            if (CollectionUtils.isEmpty(itemValueList)) {
                continue;
            }

            Iterator<Tuple<Integer, Object>> itemValueIterator = itemValueList.iterator();
            while(itemValueIterator.hasNext()) {
                Tuple<Integer, Object> tuple = itemValueIterator.next();
                Integer seq = tuple.item1;
                // seq is a zero-based row index. With preRowSize 20, seq 20 gives 21 > 20 and is
                // removed, while seq 19 is kept.
                if (seq+1 > preRowSize) {
                    outIndexes.add(seq);
                    itemValueIterator.remove();
                }
            }

            // A column whose values were all removed is dropped from the event map, so nothing is
            // sent for it.
            if(itemValueList.isEmpty()) {
                columnIterator.remove();
            }
        }

        // Indexes are gathered in a set, so a row that appears in several columns is deleted only
        // once.
        int[] outIndexArr = outIndexes.stream().mapToInt(Integer::intValue).toArray();
        if (outIndexArr==null) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        // The rows whose values were removed are deleted from the model's entry data as well.
        model.deleteEntryRows(entryGrid.getEntryKey(), outIndexArr);
    }

}
