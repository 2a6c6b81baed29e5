// Stand-in for the platform's kd.bos.form.ConfirmCallBackListener: the callback id a confirm answers to.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
