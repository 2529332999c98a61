// Stand-in for the host platform's class of this name: the messages of a rule check; no message, success.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {
    private final List<String> msgList = new ArrayList<>(10);

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }
}
