// Stand-in for the host platform's class of this name: a query entity, read from its metadata
// ("kind": "query", "joins": [{entity, name}], "selectFields": [{alias, name}]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, JSONObject meta) {
        super(name);
        JSONArray joins = meta.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            joinEntitys.add(new JoinEntity(joins.getJSONObject(i).getString("entity"), joins.getJSONObject(i).getString("name")));
        }
        JSONArray fields = meta.getJSONArray("selectFields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            selectFields.add(new QuerySelectField(fields.getJSONObject(i).getString("alias"), fields.getJSONObject(i).getString("name")));
        }
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
