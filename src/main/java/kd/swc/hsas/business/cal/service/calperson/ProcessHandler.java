package kd.swc.hsas.business.cal.service.calperson;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 核算任务批量操作进度处理
 */
public interface ProcessHandler {

    /**
     * 记录一个核算任务本批次的成功数与失败数
     */
    void update(int successCount, int failCount, String traceId, Long calPayRollTaskId);

    /**
     * 打开进度看板
     */
    void open(IFormView view, String caption, Map<String, Object> params);
}
