// Stand-in for the host platform's class of this name: the export's settings before it reads data.
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {
    private Boolean serialModel = Boolean.FALSE;

    public Boolean getSerialModel() {
        return serialModel;
    }

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }
}
