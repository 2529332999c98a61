/*
 * Base for factories that turn one hsas_caltable record's data into per-item result DTOs.
 * Subclasses implement createItemResultDTOList and use the shared helpers. loadEntry reads an
 * entry collection, skip filters proration segments, and format renders a value by display type
 * and precision. roundingMode and itemDataType read an item's settings. The result id, proration
 * flag and currency are fixed at construction.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果按项目查看：从核算结果（hsas_caltable）的一个分录生成各项目的结果行
 */
public abstract class AbstractItemResultFactory {

    protected final Long calTableId;
    protected final Boolean isProration;
    protected final DynamicObject calCurrency;

    protected AbstractItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.calCurrency = calCurrency;
    }

    /**
     * @param dataTypeMap 数据类型id -> 显示类型（SWCShowType 编码）
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    /** 核算结果的分录行；结果不存在时为空 */
    protected DynamicObjectCollection loadEntry(String entryKey) {
        // Only the id and the requested entry are selected. A missing record yields an empty
        // collection, so callers can loop without a null check.
        DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne("id," + entryKey, calTableId);
        return calTable == null ? new DynamicObjectCollection() : calTable.getDynamicObjectCollection(entryKey);
    }

    /** 不存在部分核算时只取不分段（分段序号0）的行 */
    protected boolean skip(int prorationIndex) {
        // For example, with isProration false or null, segment 0 is kept and segment 2 skipped;
        // with true nothing is skipped.
        return !Boolean.TRUE.equals(isProration) && prorationIndex != 0;
    }

    /**
     * 按数据类型的显示类型显示结果值：金额取币别金额精度，数值取给定精度，日期 yyyy-MM-dd，其余为文本
     */
    protected String format(Object value, String showType, Integer scale) {
        return format(value, showType, scale, RoundingMode.HALF_UP);
    }

    /** 同上，按给定的舍入方式（项目的数据舍入） */
    protected String format(Object value, String showType, Integer scale, RoundingMode roundingMode) {
        if (value == null) {
            return null;
        }
        // A date display type with a non-Date value falls through to the checks below.
        if (SWCShowType.DATE.getCode().equals(showType) && value instanceof Date) {
            return SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        }
        boolean amount = SWCShowType.AMOUNT.getCode().equals(showType);
        if ((amount || SWCShowType.NUM.getCode().equals(showType)) && !(value instanceof Date)) {
            // Amounts use the currency's amtprecision when a currency is set; otherwise the given
            // scale is used, or 2. For example, 12.345 shown as a number with scale null and
            // HALF_UP gives 12.35. A value whose text is not numeric makes the BigDecimal
            // constructor throw.
            int precision = amount && calCurrency != null ? calCurrency.getInt("amtprecision") : (scale == null ? 2 : scale);
            return new BigDecimal(value.toString()).setScale(precision, roundingMode).toPlainString();
        }
        return value.toString();
    }

    /** 项目的数据舍入：1020 舍去，1030 进位，其余四舍五入 */
    protected static RoundingMode roundingMode(DynamicObject item) {
        // A missing item or rounding setting gives id 0, which falls to HALF_UP.
        long dataRoundId = item == null || item.getDynamicObject("dataround") == null ? 0L : item.getLong("dataround.id");
        return dataRoundId == 1020L ? RoundingMode.DOWN : (dataRoundId == 1030L ? RoundingMode.UP : RoundingMode.HALF_UP);
    }

    protected static Long itemDataType(DynamicObject item) {
        // Returns null when the item or its data type is missing.
        return item == null || item.getDynamicObject("datatype") == null ? null : item.getLong("datatype.id");
    }
}
