/*
 * Carries the parameters of a salary detail result export as one bundle built step by step. A
 * Builder collects filters, the calculation task id and record, grid item info, headers, the
 * service, page id and the currency flag through chained setters, and build() hands them to the
 * final object, which only exposes getters.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;

/**
 * 薪资明细结果表导出参数
 */
public class SalaryResultTplExportDto {
    private final QFilter[] filters;
    private final Long calTaskId;
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final DynamicObject taskInfo;
    private final Map<String, String> headers;
    private final HSASCalResultTplService service;
    private final String pageId;
    /**
     * Boxed Boolean, left null if setShowCurrency is never called.
     */
    private final Boolean showCurrency;

    /**
     * Copies references only: the filters array and the maps are shared with the builder's caller,
     * so changing them afterwards changes what this object returns.
     */
    private SalaryResultTplExportDto(Builder builder) {
        this.filters = builder.filters;
        this.calTaskId = builder.calTaskId;
        this.gridItemInfo = builder.gridItemInfo;
        this.taskInfo = builder.taskInfo;
        this.headers = builder.headers;
        this.service = builder.service;
        this.pageId = builder.pageId;
        this.showCurrency = builder.showCurrency;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HSASCalResultTplService getService() {
        return service;
    }

    public String getPageId() {
        return pageId;
    }

    public Boolean getShowCurrency() {
        return showCurrency;
    }

    /**
     * Any setter left uncalled leaves that field null in the result.
     */
    public static class Builder {
        private QFilter[] filters;
        private Long calTaskId;
        private Map<String, Map<String, Object>> gridItemInfo;
        private DynamicObject taskInfo;
        private Map<String, String> headers;
        private HSASCalResultTplService service;
        private String pageId;
        private Boolean showCurrency;

        /**
         * Each setter returns this so calls can chain, e.g. new
         * Builder().setCalTaskId(id).setPageId(pageId).build().
         */
        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setCalTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder setGridItemInfo(Map<String, Map<String, Object>> gridItemInfo) {
            this.gridItemInfo = gridItemInfo;
            return this;
        }

        public Builder setTaskInfo(DynamicObject taskInfo) {
            this.taskInfo = taskInfo;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setService(HSASCalResultTplService service) {
            this.service = service;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setShowCurrency(Boolean showCurrency) {
            this.showCurrency = showCurrency;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current state, so one builder can yield
         * several objects, later setters affecting only later builds.
         */
        public SalaryResultTplExportDto build() {
            return new SalaryResultTplExportDto(this);
        }
    }
}
