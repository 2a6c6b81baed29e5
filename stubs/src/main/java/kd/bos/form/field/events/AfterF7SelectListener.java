// Stand-in for the platform's kd.bos.form.field.events.AfterF7SelectListener: hears rows picked in a pick list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
