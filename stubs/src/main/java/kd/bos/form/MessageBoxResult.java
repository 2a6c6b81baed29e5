// Stand-in for the platform's kd.bos.form.MessageBoxResult: the button the user pressed in a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
