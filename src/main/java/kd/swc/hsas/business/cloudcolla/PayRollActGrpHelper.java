package kd.swc.hsas.business.cloudcolla;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬协作规则帮助类：策略编码、规则条件与结果的显示文本、统一异常
 */
public class PayRollActGrpHelper {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private PayRollActGrpHelper() {
    }

    /**
     * 新策略编码：PL + 日期时间 + 序号
     */
    public static String newPolicyNumber() {
        return "PL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }

    /**
     * 规则条件（{"conditionList":[{"param","operator","value"}]}）的显示文本，条件间以“且”连接
     */
    public static String formatRuleConditionInfo(String condition) {
        if (SWCStringUtils.isEmpty(condition)) {
            return "";
        }
        JSONArray list = JSON.parseObject(condition).getJSONArray("conditionList");
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            texts.add(item.getString("param") + " " + item.getString("operator") + " " + item.getString("value"));
        }
        return String.join(" 且 ", texts);
    }

    /**
     * 规则结果（RuleResultInfo）的显示文本：参数 = 值，以分号分隔
     */
    public static String formatRuleResultInfo(String result) {
        if (SWCStringUtils.isEmpty(result)) {
            return "";
        }
        RuleResultInfo info = JSON.parseObject(result, RuleResultInfo.class);
        List<String> texts = new ArrayList<>();
        if (info.getResultList() != null) {
            for (ResultInfo item : info.getResultList()) {
                texts.add(item.getParam() + " = " + item.getValue());
            }
        }
        return String.join("; ", texts);
    }

    /**
     * 统一的业务异常
     */
    public static KDBizException getDefaultException(Exception ex) {
        return new KDBizException(ex, new ErrorCode(getDefaultErrorCode(), ex.getMessage()));
    }

    public static String getDefaultErrorCode() {
        return "hsas.payrollactg.error";
    }
}
