/*
 * Reads the hsas_calspentry rows of the calculation table into OtherItemResultDTO objects of type
 * P. One DTO is built for each row that skip keeps and that still references an item. Values are
 * formatted with the scale that dataPrecisionMap gives for the item's precision id. Unsegmented
 * rows take the task's start and end dates instead of their own.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.enums.CalOtherItemTypeEnum;

/**
 * 福利项目（P）结果：核算结果的福利项目分录（hsas_calspentry），数值按项目的数据精度；
 * 不分段的行期间为核算任务的起止日期
 */
public class SpItemResultFactory extends AbstractItemResultFactory {

    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;

    public SpItemResultFactory(Long calTableId, Boolean isProration, Map<Long, Integer> dataPrecisionMap,
            DynamicObject calCurrency, Date startDate, Date endDate) {
        super(calTableId, isProration, calCurrency);
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(10);
        for (DynamicObject entry : loadEntry("hsas_calspentry")) {
            int index = entry.getInt("spprorationindex");
            DynamicObject item = entry.getDynamicObject("spitem");
            // Rows without an item are dropped rather than flagged as errors, so every returned
            // DTO has an id, number and name.
            if (skip(index) || item == null) {
                continue;
            }
            OtherItemResultDTO dto = new OtherItemResultDTO();
            dto.setItemEnum(CalOtherItemTypeEnum.P);
            dto.setItemId(item.getLong("id"));
            dto.setItemNumber(item.getString("number"));
            dto.setItemName(item.getString("name"));
            dto.setDataType(itemDataType(item));
            // Scale stays null, so no precision is passed, when the item has no precision
            // reference or the map lacks its id.
            Integer scale = item.getDynamicObject("dataprecision") == null ? null
                    : dataPrecisionMap.get(item.getLong("dataprecision.id"));
            dto.setItemResult(format(entry.get("spvalue"), dataTypeMap.get(dto.getDataType()), scale));
            dto.setProrationIndex(index);
            // Index 0 marks an unsegmented row, which uses the task period.
            dto.setStartDate(index == 0 ? startDate : entry.getDate("spstartdate"));
            dto.setEndDate(index == 0 ? endDate : entry.getDate("spenddate"));
            dto.setCalBlock(entry.getString("spcalblock"));
            result.add(dto);
        }
        return result;
    }
}
