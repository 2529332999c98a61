/*
 * Holds the state shared by the two steps of one import: the resolving task fills rows and then
 * releases resolved, and the importing task waits on resolved before it reads rows.
 */
package kd.swc.hsas.business.dataport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.form.IFormView;

/**
 * 一次人员/档案导入的配置：导入页面、导入日志、文件地址和实体，以及解析出的数据行（resolveExcel 写，importData 读）
 */
public class PersonImportConfig {
    private final IFormView view;
    private final Object logId;
    private final String url;
    private final String entityId;
    private final List<Map<Integer, String>> rows = new ArrayList<>();
    /**
     * Count of one, so the single countDown from the resolving step releases the waiting import
     * and makes the rows added before it visible to the thread returning from await.
     */
    private final CountDownLatch resolved = new CountDownLatch(1);

    public PersonImportConfig(IFormView view, Object logId, String url, String entityId) {
        this.view = view;
        this.logId = logId;
        this.url = url;
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public Object getLogId() {
        return logId;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityId() {
        return entityId;
    }

    /** 解析出的行：第 0 行模板标识，第 1 行字段标识，第 2 行字段名称，其后为数据 */
    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    public CountDownLatch getResolved() {
        return resolved;
    }
}
