// Stand-in for the platform's kd.bos.form.control.events.ItemClickListener: hears clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
}
