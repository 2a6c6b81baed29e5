// Stand-in for the platform's kd.bos.form.events.HyperLinkClickListener: hears link clicks in a list control.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
