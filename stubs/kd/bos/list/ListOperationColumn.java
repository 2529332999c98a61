// Stand-in for the host platform's class of this name: a list column of operation links.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends ListColumn {
    private List<OperationColItem> operationColItems;
    private LocaleString name;

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
