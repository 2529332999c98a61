/*
 * Carries the export filters and header map. It is created only through the nested Builder, whose
 * setters return the builder for chaining. build passes both references into a new instance with
 * final fields. A field that was never set stays null, and the array and map are stored as given,
 * so later changes by the caller show through.
 */
package kd.swc.hsas.business.cal.calreport.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 明细导出参数：过滤条件与表头(字段 -> 列名)
 */
public class CalDetailExportDto {
    private final QFilter[] filters;
    private final Map<String, String> headers;

    private CalDetailExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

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

        public CalDetailExportDto build() {
            return new CalDetailExportDto(this);
        }
    }
}
