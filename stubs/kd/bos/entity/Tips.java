// Stand-in for the host platform's class of this name: a tip shown on a control (type, title, content, trigger).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private String triggerType;

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, String iconUrl) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Tips() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
