// Stand-in for the host platform's class of this name: the main type of a form's entity, with
// its main org field.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity's name for users: its form's "caption" in the metadata, else its id. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(getName());
        String caption = form == null ? null : form.getString("caption");
        return new kd.bos.dataentity.entity.LocaleString(caption == null ? getName() : caption);
    }
}
