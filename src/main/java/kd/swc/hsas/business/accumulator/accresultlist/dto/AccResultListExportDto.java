/*
 * Immutable carrier for an accumulator-result export: filters and column headers are set on a
 * Builder and copied into the object by build(). The references are stored as given, so the array
 * and map stay shared with the caller.
 */
package kd.swc.hsas.business.accumulator.accresultlist.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 累加结果导出参数：查询条件与列头
 */
public class AccResultListExportDto {

    private final QFilter[] filters;

    private final Map<String, String> headers;

    private AccResultListExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Unset values stay null; build() does no checks.
     */
    public static class Builder {

        private QFilter[] filters;

        private Map<String, String> headers;

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public AccResultListExportDto build() {
            return new AccResultListExportDto(this);
        }
    }
}
