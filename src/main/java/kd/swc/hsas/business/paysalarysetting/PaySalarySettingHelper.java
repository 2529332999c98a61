package kd.swc.hsas.business.paysalarysetting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PaySalarySettingHelper {

    private static final String PAYACCOUNTCFG = "hsas_payaccountcfg";

    /**
     * 满足条件的已审核且可用的配置，没有时为null
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] filters) {
        DynamicObject[] configs = new SWCDataServiceHelper(PAYACCOUNTCFG).query("id,number,useorg,country", filters);
        return configs.length == 0 ? null : configs[0];
    }

    /**
     * 禁用（disable为true）或启用配置
     */
    public static void disableOrEnableBo(List<Long> ids, boolean disable) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAYACCOUNTCFG);
        for (Long id : ids) {
            DynamicObject config = helper.queryOne(id);
            if (config != null) {
                config.set("enable", disable ? "0" : "1");
                helper.updateOne(config);
            }
        }
    }

    /**
     * 特殊规则分录行转为缓存对象
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection subEntry, String ruleContent) {
        PayRuleDetailDTO detailDTO = new PayRuleDetailDTO();
        detailDTO.setRuleContent(ruleContent);
        for (DynamicObject row : subEntry) {
            Map<String, Object> detail = new LinkedHashMap<>(16);
            for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
                Object v = value.getValue();
                detail.put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            detailDTO.getDetails().add(detail);
        }
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        dto.setPayRuleDetailDTO(detailDTO);
        return dto;
    }

    /**
     * 缓存对象写回第seq行特殊规则的发放明细子分录
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        DynamicObjectCollection specialRules = view.getModel().getEntryEntity("specialentryentity");
        if (seq < 0 || seq >= specialRules.size()) {
            return;
        }
        DynamicObjectCollection subEntry = specialRules.get(seq).getDynamicObjectCollection("subentryentity");
        subEntry.clear();
        for (Map<String, Object> detail : dto.getPayRuleDetailDTO().getDetails()) {
            DynamicObject row = subEntry.addNew();
            for (Map.Entry<String, Object> value : detail.entrySet()) {
                Object v = value.getValue();
                String refEntity = v instanceof Number ? Store.entityOfId(((Number) v).longValue()) : null;
                row.set(value.getKey(), refEntity != null ? Store.get(refEntity, ((Number) v).longValue()) : v);
            }
        }
    }

    /**
     * 列表行的薪资项目名称（分录上的薪资项目）
     */
    public static String getSalaryItemName(DynamicObject rowData) {
        return rowData.getString("entryentity.salaryitem.name");
    }

    /**
     * 分录全部行的行号 0..rowCount-1，用于整体删除
     */
    public static int[] getDeleteRowIndexes(int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return rows;
    }
}
