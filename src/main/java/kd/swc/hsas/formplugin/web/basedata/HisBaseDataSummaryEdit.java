package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 历史版本基础资料编辑插件基类，页面顶部显示固定字段的摘要
 */
public class HisBaseDataSummaryEdit extends SWCHisBaseDataSummaryEdit {
}
