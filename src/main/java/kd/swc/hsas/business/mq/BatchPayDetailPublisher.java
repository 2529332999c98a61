/*
 * Publishes the given parameter map to the swc.hsas.batchpaydetail queue so that its consumer can
 * build payout details.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.host.Queues;

/**
 * 批量生成发放明细的消息发布
 */
public class BatchPayDetailPublisher {

    /**
     * 发布一批核算人员的生成发放明细消息，由发放明细服务消费
     */
    public static void publishBatchPayDetailMsg(Map<String, Object> param) {
        Queues.publish("swc.hsas.batchpaydetail", param);
    }
}
