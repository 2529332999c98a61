// Stand-in for the host platform's class of this name: the base of a portal page's plugin; it listens to the
// page's tab containers.
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class GridContainerPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        JSONObject controls = ((FormView) getView()).getMeta().getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> control : controls.entrySet()) {
                if ("Tab".equals(control.getValue())) {
                    Tab tab = getControl(control.getKey());
                    tab.addTabSelectListener(this);
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
    }
}
