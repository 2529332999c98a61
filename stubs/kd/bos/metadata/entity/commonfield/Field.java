// Stand-in for the host platform's class of this name: the metadata of a field, with its default.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

public class Field {
    private String id;
    private String key;
    /**
     * enableNull, defValue's neighbours entityMetadata and lockedEmptyTip are only stored here; no
     * getter reads them back.
     */
    private boolean enableNull;
    private Object defValue;
    private EntityMetadata entityMetadata;
    private LocaleString lockedEmptyTip;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setLockedEmptyTip(LocaleString lockedEmptyTip) {
        this.lockedEmptyTip = lockedEmptyTip;
    }

    /**
     * These layout settings and features have setters only, so nothing in this stub reads them.
     */
    private int maxLength;
    private int scale;
    private int precision;
    private boolean zeroShow;
    private kd.bos.entity.Features features;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setFeatures(kd.bos.entity.Features features) {
        this.features = features;
    }
}
