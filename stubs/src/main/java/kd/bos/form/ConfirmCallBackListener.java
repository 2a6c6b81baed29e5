// Stand-in for the platform's kd.bos.form.ConfirmCallBackListener: a confirm's callback (every plug-in hears answers).
package kd.bos.form;

public class ConfirmCallBackListener {
    public ConfirmCallBackListener(String callBackId) {
    }
}
