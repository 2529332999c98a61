/*
 * Progress of a bank offer export: status plus total, finished, succeeded and failed counts, each
 * readable and writable.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 银行报盘导出进度：status 0未开始、1导出中、2已完成
 */
public class BankOfferProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    /**
     * total and finish are boxed, so after the no-argument constructor they are null, while
     * status, success and fail start at 0.
     */
    private Integer total;
    private Integer finish;
    private int success;
    private int fail;

    public BankOfferProgressInfo() {
    }

    /**
     * The int arguments are boxed into total and finish, so this constructor never leaves them
     * null.
     */
    public BankOfferProgressInfo(int status, int total, int finish, int success, int fail) {
        this.status = status;
        this.total = total;
        this.finish = finish;
        this.success = success;
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getFinish() {
        return finish;
    }

    public void setFinish(Integer finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
