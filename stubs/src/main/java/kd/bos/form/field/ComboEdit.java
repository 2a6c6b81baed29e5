// Stand-in for the platform's kd.bos.form.field.ComboEdit: a combo field whose items a plug-in may set (not kept).
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
    }
}
