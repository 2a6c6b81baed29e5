// Stand-in for the platform's kd.bos.form.field.ComboItem: one item of a combo, made from a caption and a value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public ComboItem(LocaleString caption, Object value) {
    }
}
