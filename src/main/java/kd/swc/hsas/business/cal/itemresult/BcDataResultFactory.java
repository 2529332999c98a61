/*
 * Turns the rows of the hsas_calbcentry entry of one calculation table into OtherItemResultDTO
 * objects, one for each row that skip keeps by its proration index. A row is kept but flagged as
 * an error when its item reference or number is missing, or when its itemtype code resolves to no
 * CalOtherItemTypeEnum. Such a row carries only its proration index, period and calculation block.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.enums.CalOtherItemTypeEnum;

/**
 * 基础项目（C、S）结果：核算结果的基础项目分录（hsas_calbcentry）；项目已不存在（被删除）的行标为错误
 */
public class BcDataResultFactory extends AbstractItemResultFactory {

    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(10);
        for (DynamicObject entry : loadEntry("hsas_calbcentry")) {
            int index = entry.getInt("bcprorationindex");
            if (skip(index)) {
                continue;
            }
            DynamicObject item = entry.getDynamicObject("bcitem");
            OtherItemResultDTO dto = new OtherItemResultDTO();
            dto.setItemEnum(CalOtherItemTypeEnum.getByCode(entry.getString("itemtype")));
            // For example, a row whose bcitem no longer exists gives item == null, so error is
            // true and the id, name and result below stay unset.
            dto.setError(item == null || item.getString("number") == null || dto.getItemEnum() == null);
            if (!dto.getError()) {
                dto.setItemId(item.getLong("id"));
                dto.setItemNumber(item.getString("number"));
                dto.setItemName(item.getString("name"));
                dto.setDataType(itemDataType(item));
                // The item's data type id picks the display type from dataTypeMap. No scale is
                // passed here, unlike the welfare factory, which passes the item's precision.
                dto.setItemResult(format(entry.get("bcvalue"), dataTypeMap.get(dto.getDataType()), null));
            }
            dto.setProrationIndex(index);
            dto.setStartDate(entry.getDate("bcstartdate"));
            dto.setEndDate(entry.getDate("bcenddate"));
            dto.setCalBlock(entry.getString("bccalblock"));
            result.add(dto);
        }
        return result;
    }
}
