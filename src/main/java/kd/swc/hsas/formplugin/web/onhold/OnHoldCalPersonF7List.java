/*
 * Lets a list of calculation-person records act as a picker whose selected rows carry the name of
 * each record's calculation task as their bill number. Row clicks are intercepted. The ids not yet
 * looked up are queried from hsas_calperson, and the results are merged with an id-to-task-name
 * map kept in the page cache. The merged map is written onto the selected rows and back into the
 * cache. The cache entry lives until the page is released, and the list filter is narrowed by
 * authorized data rules.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

/**
 * 工资待支人员f7单据列表插件
 *
 */
public  class OnHoldCalPersonF7List extends SWCCoreBaseBillList implements ItemClickListener {

    /**
     * Page-cache key for the map from primary key text to calculation task name, shared by
     * listRowClick, mergeQueryResultMap and pageRelease.
     */
    private static final String QUERY_RESULT_MAP = "queryResultMap";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> list = e.getQFilters();
        // A null result means no extra rule applies, so nothing is added; otherwise the rule
        // filters are appended after those set by the base class.
        List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X","hsas_calperson","47150e89000000ac");
        if(authQFilterList!=null) {
            list.addAll(authQFilterList);
        }
    }




    public void listRowClick(ListRowClickEvent evt) {
        // 阻断系统行点击
        evt.setCancel(true);
        // The cached map may be null on the first click; getNeedQueryRowList then treats every
        // selected row as needing a query.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        @SuppressWarnings("unchecked")
        Map<String, String> queryResultMap = pageCache.get(QUERY_RESULT_MAP, Map.class);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        //1、获取本次需要查询的行
        List<ListSelectedRow> needQueryList = getNeedQueryRowList(queryResultMap,listSelectedRowCollection);
        List<Long> queryIdList = getQueryIdList(needQueryList);
        //2、查询得到本次的id、计算任务集合
        Map<String, String> queryMap = getQueryResultMap(queryIdList);
        //3、合并该查询数据和缓存中的数据 => 本次查询中部分数据的合并
        mergeQueryResultMap(pageCache, queryMap);
        //4、设置查询结果
        setSelectRowInfo(listSelectedRowCollection, queryMap);
        //5、将本次查询结果放入缓存中
        pageCache.put(QUERY_RESULT_MAP,queryMap);

    }

    /**
     * 设置选中行的相关信息
     * */
    protected void setSelectRowInfo(ListSelectedRowCollection listSelectedRowCollection,Map<String,String> queryMap){

        // Every selected row, cached or newly queried, gets its bill number from queryMap; an id
        // the query did not return gets null.
        for(ListSelectedRow listSelectedRow:listSelectedRowCollection){
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // 主键id
            String id = String.valueOf(primaryKeyValue);
            String personEmpnumber = queryMap.get(id);
            listSelectedRow.setBillNo(personEmpnumber);
        }

    }

    /**
     * 合并所有查询结果,将缓存中的数据合并入本次查询数据
     * */
    protected void mergeQueryResultMap(SWCPageCache pageCache,Map<String,String> queryMap){
        @SuppressWarnings("unchecked")
        Map<String, String> cacheQueryResultMap = pageCache.get(QUERY_RESULT_MAP, Map.class);
        //如果缓存为空，就不需要合并了
        if(cacheQueryResultMap!=null){
            Iterator<Map.Entry<String, String>> iterator = cacheQueryResultMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                // Entries just queried win over cached ones with the same key; only keys missing
                // from queryMap are copied in.
                if(!queryMap.containsKey(key)){
                    String personEmpnumber = next.getValue();
                    queryMap.put(key,personEmpnumber);
                }
            }
        }

    }

    /**
     * 查询结果
     * */
    protected Map<String, String> getQueryResultMap(List<Long> queryIdList) {
        // The ids come from getQueryIdList, so only rows not yet cached are looked up here.
        QFilter qFilter = new QFilter("id", "in", queryIdList);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] queryResult =
                swcDataServiceHelper.query("id,caltask", new QFilter[] { qFilter });
        Map<String, String> queryMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : queryResult) {
            long id = dynamicObject.getLong("id");
            // The value is the name of the related calculation task, read through the caltask
            // reference. It is keyed by the id as decimal text to match String.valueOf of the row
            // primary keys.
            String taskName = dynamicObject.getString("caltask.name");
            sb.setLength(0);
            queryMap.put(String.valueOf(id),taskName);
        }

        return queryMap;
    }

    /**
     * 获取所有的查询的id的集合
     * */
    protected List<Long> getQueryIdList(List<ListSelectedRow> needQueryList){
        List<Long> queryIdList = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : needQueryList) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // Going through text accepts any key type whose text is a decimal number; any other
            // text makes Long.valueOf throw NumberFormatException.
            Long id = Long.valueOf(String.valueOf(primaryKeyValue));
            queryIdList.add(id);
        }
        return queryIdList;
    }




    /**
     * 获取需要查询的行的集合
     * */
    protected List<ListSelectedRow> getNeedQueryRowList(Map<String,String> queryResultMap, ListSelectedRowCollection listSelectedRowCollection){
        List<ListSelectedRow> needQueryList = new ArrayList<>(10);
        // A null or empty cache means nothing is known yet, so every selected row is queried;
        // otherwise a row is kept only if its id text is missing from the cache.
        if(!CollectionUtils.isEmpty(queryResultMap)) {
            for(ListSelectedRow listSelectedRow:listSelectedRowCollection){
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // 主键id
                String id = String.valueOf(primaryKeyValue);
                if(!queryResultMap.containsKey(id)){
                    needQueryList.add(listSelectedRow);
                }
            }
        }else{
            needQueryList.addAll(listSelectedRowCollection);
        }

        return needQueryList;
    }

    /**
     * 释放页面缓存
     * */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 页面关闭，清除查询缓存
        pageCache.remove(QUERY_RESULT_MAP);
    }


}
