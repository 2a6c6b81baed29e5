// Stand-in for the platform's kd.bos.form.OpenStyle: the show type of a form to open.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
