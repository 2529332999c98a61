/*
 * List plugin for calculation message rows: it names the export file with today's date and
 * restricts rows to one calculation record, and optionally to one formula and message, sorted by
 * salary file number and then index.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬核算-计算结果（核算提示信息）列表插件
 * 
 */
public class CalMessageList extends SWCDataBaseList {

    @Override
    public void beforeExportFile(BeforeExportFileEvent evt) {
        // 导出文件名
        String name = ResManager.loadKDString("公式输出消息", "CalMessageList_0", "swc-hsas-formplugin");
        // 获取日期格式为：yyyyMMdd
        String dateTimeStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        // 拼上日期
        name += '_';
        // The file name is the localized title, an underscore, then today's date as eight digits
        // in yyyyMMdd form.
        name += dateTimeStr;
        evt.setFileName(name);
    }

    /**
     * 设置查询条件
     *
     * @param evt 列表过滤器事件
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        // 获取参数
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Long recordId = (Long) parameter.getCustomParam("calRecordId");
        // A missing calRecordId becomes 0, so the record filter is always applied.
        if (recordId == null) {
            recordId = 0L;
        }
        QFilter filter = new QFilter("record.id", "=", recordId);

        // 从核算明细（单人）表的处理消息一列进去需要根据条件再过滤
        String pageType = (String) parameter.getCustomParam("pageType");
        // Only pageType viewDetail ANDs formula id and message equality onto the record filter,
        // using the custom param values as given.
        if (null != pageType && "viewDetail".equals(pageType)) {
            String message = (String) parameter.getCustomParam("message");
            Long formulaId = (Long) parameter.getCustomParam("formulaId");
            filter.and("formula.id", "=", formulaId);
            filter.and("message", "=", message);
        }

        evt.getQFilters().add(filter);
        // 根据薪资档案编号、序号从小到大排序
        evt.setOrderBy("salaryfile.number asc,index asc");
    }

}
