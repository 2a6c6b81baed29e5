// Stand-in for the platform's kd.bos.form.field.ComboItem: one item of a combo, a caption and a value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final LocaleString caption;
    private final Object value;

    public ComboItem(LocaleString caption, Object value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value == null ? null : value.toString();
    }
}
