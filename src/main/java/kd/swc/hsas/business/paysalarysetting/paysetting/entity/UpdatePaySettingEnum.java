package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

/**
 * 更新发放设置的方式
 */
public enum UpdatePaySettingEnum {
    /** 按规则覆盖原有的发放设置 */
    UPDATE_COVER
}
