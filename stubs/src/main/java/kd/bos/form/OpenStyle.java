// Stand-in for the platform's kd.bos.form.OpenStyle: the show type of a form to open (taken, not kept).
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
