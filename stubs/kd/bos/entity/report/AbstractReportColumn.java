// Stand-in for the host platform's class of this name: a column of a report grid.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
