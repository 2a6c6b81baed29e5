// Stand-in for the platform's kd.bos.form.control.Label: a text on the form.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
