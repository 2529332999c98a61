/*
 * Maps each hsas_calbsentry row of the calculation table that skip keeps to a BsItemResultDTO. The
 * DTO holds the business item type, item id, formatted value, proration index, period and
 * calculation block. No error flag is set for these rows.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;

/**
 * 业务数据结果：核算结果的业务数据分录（hsas_calbsentry），项目类型为项目实体（业务项目或考勤项目）
 */
public class BsItemResultFactory extends AbstractItemResultFactory {

    public BsItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(10);
        for (DynamicObject entry : loadEntry("hsas_calbsentry")) {
            int index = entry.getInt("bsprorationindex");
            if (skip(index)) {
                continue;
            }
            BsItemResultDTO dto = new BsItemResultDTO();
            dto.setBizItemType(entry.getString("bizitemtype"));
            dto.setItemId(entry.getLong("bizitem.id"));
            // The numeric column wins when it is present. Only a row with no bsnumvalue falls back
            // to bstextvalue, so a row holding both shows the number.
            Object value = entry.get("bsnumvalue") != null ? entry.getBigDecimal("bsnumvalue") : entry.get("bstextvalue");
            // The display type comes from the bizitem's data type, looked up in dataTypeMap.
            dto.setItemResult(format(value, dataTypeMap.get(itemDataType(entry.getDynamicObject("bizitem"))), null));
            dto.setProrationIndex(index);
            dto.setStartDate(entry.getDate("bsstartdate"));
            dto.setEndDate(entry.getDate("bsenddate"));
            dto.setCalBlock(entry.getString("bscalblock"));
            result.add(dto);
        }
        return result;
    }
}
