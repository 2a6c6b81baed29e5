// Stand-in for the platform's kd.bos.form.events.BeforeBindDataListener: hears that a list control binds its rows.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
