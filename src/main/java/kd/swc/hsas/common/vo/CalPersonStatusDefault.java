/*
 * Static holder for default calculation status items; null until set.
 */
package kd.swc.hsas.common.vo;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 核算名单计算状态的默认下拉项（取自元数据，只读取一次）
 */
public class CalPersonStatusDefault {
    /**
     * volatile makes a value set on one thread visible to readers on other threads.
     */
    private static volatile List<ValueMapItem> calStatusValueMapItems;

    public static List<ValueMapItem> getCalStatusValueMapItems() {
        return calStatusValueMapItems;
    }

    public static void setCalStatusValueMapItems(List<ValueMapItem> items) {
        calStatusValueMapItems = items;
    }
}
