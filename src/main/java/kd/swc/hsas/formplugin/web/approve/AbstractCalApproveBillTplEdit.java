package kd.swc.hsas.formplugin.web.approve;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public abstract class AbstractCalApproveBillTplEdit extends SWCDataBaseEdit {
}
