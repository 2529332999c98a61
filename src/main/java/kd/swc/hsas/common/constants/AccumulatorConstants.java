package kd.swc.hsas.common.constants;

/**
 * 累加器常量
 */
public class AccumulatorConstants {

	/** 累加成员分录为空 */
	public static final int ACCMEMCOUNT_0 = 0;

	/** 累加维度分录最多5行 */
	public static final int ACCDIMCOUNT_5 = 5;
}
