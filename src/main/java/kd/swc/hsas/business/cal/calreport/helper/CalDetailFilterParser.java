package kd.swc.hsas.business.cal.calreport.helper;

import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;

/**
 * 核算明细列表过滤条件解析，规则与核算列表相同
 */
public class CalDetailFilterParser extends HSASCalListFilterParser {
}
