// Stand-in for the host platform's class of this name: the submit operation of a form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, "submit", option, view);
    }
}
