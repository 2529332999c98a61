/*
 * Draws a six-week month grid of flex_row_col cells for the month of the model's date field, with
 * Sunday in column 1. getDay and getRegion convert between a cell and its date. markItemChosen
 * highlights one cell and remembers its position in the page cache under KEY_PREVREGION, so the
 * next call can clear that highlight first.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description 日程月历公共插件：6 x 7 的日期格（flex_行_列，周日为每行第一天），按字段 date 所在月绘制
 */
public class PaySchTplCalendarPlugin extends AbstractFormPlugin {

    private static final String KEY_PREVREGION = "KEY_PREVREGION";

    private static final String BG_BLUE = "rgba(95,137,243,0.1)";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks for all 42 cells, rows 1 to 6 and columns 1 to 7, plus the navigation
        // buttons.
        for (int i = 1; i < 7; i++) {
            for (int j = 1; j < 8; j++) {
                this.addClickListeners("flex_" + i + "_" + j);
            }
        }
        this.addClickListeners("btn_left", "btn_right", "backtoday");
    }

    /**
     * 日期格（行、列从1起）对应的日期
     */
    protected Date getDay(int row, int col) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) getModel().getValue("date"));
        calendar.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from 1 on Sunday, so stepping back that many days from the 1st and then
        // forward col days lands on the Sunday on or before the 1st for cell 1,1. For example, if
        // the 1st is a Wednesday (4), cell 1,1 is 3 days earlier.
        calendar.add(Calendar.DATE, 0 - calendar.get(Calendar.DAY_OF_WEEK));
        calendar.add(Calendar.DATE, (row - 1) * 7 + col);
        return calendar.getTime();
    }

    private int[] getRegion(Date day) {
        Date firstDay = getDay(1, 1);
        // Whole days from cell 1,1 give the row and column. If the 1st is a Wednesday, the 10th is
        // 12 days after cell 1,1, so the row is 12/7+1 = 2 and the column is 12%7+1 = 6, a Friday.
        long diff = (day.getTime() - firstDay.getTime()) / (1000 * 60 * 60 * 24);
        int dayDiff = (int) diff;
        return new int[] {dayDiff / 7 + 1, dayDiff % 7 + 1};
    }

    /**
     * 是否为当前展示的月份
     */
    protected boolean isCurrMonth(Date day) {
        return isSameMonth(day, (Date) getModel().getValue("date"));
    }

    protected boolean isSameMonth(Date first, Date second) {
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(second);
        return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)
            && firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH);
    }

    /**
     * 标记选中的日期，并清除上次选中的标记
     */
    protected void markItemChosen(Date day) {
        int[] currRegion = getRegion(day);
        // The previous highlight is read and cleared before the new position overwrites the cache
        // key.
        resetPrevBgColor();
        getPageCache().put(KEY_PREVREGION, SerializationUtils.toJsonString(currRegion));
        updateBgColor("flex_" + currRegion[0] + '_' + currRegion[1], BG_BLUE);
    }

    /**
     * 重置上次选中日期的背景色
     */
    protected void resetPrevBgColor() {
        String prevRegionStr = getPageCache().get(KEY_PREVREGION);
        if (prevRegionStr == null) {
            return;
        }
        int[] prevRegion = SerializationUtils.fromJsonString(prevRegionStr, int[].class);
        // A null color removes the cell's background.
        updateBgColor("flex_" + prevRegion[0] + '_' + prevRegion[1], null);
    }

    private void updateBgColor(String key, String color) {
        Map<String, Object> map = new HashMap<>();
        // "bc" carries the background color in the control metadata update.
        map.put("bc", color);
        this.getView().updateControlMetadata(key, map);
    }
}
