// Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectListener: hears a pick list about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
