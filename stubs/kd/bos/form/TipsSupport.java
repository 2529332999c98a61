// Stand-in for the host platform's interface of this name: a control that shows tips.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);
}
