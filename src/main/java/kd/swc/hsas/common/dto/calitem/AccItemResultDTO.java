package kd.swc.hsas.common.dto.calitem;

/**
 * 累加器结果：项目id为累加器id，结果为累加结果值
 */
public class AccItemResultDTO extends BaseItemResultDTO {
}
