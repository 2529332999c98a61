// Stand-in for the host platform's class of this name: the filter columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.mulentities.QuerySelectField;

public class EntityTypeUtil {
    /** One column a select field of the query: fieldName, fieldCaption and the compare operators offered. */
    public List<Map<String, Object>> getFilterColumns(QueryEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (QuerySelectField field : type.getSelectFields()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field.getAlias());
            column.put("fieldCaption", field.getDisplayName());
            List<CompareTypeDto> compareTypes = new ArrayList<>();
            for (CompareTypeEnum compareType : CompareTypeEnum.values()) {
                compareTypes.add(new CompareTypeDto(compareType.getId(), compareType.name()));
            }
            column.put("compareTypes", compareTypes);
            columns.add(column);
        }
        return columns;
    }
}
