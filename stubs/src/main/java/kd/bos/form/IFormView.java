// Stand-in for the platform's kd.bos.form.IFormView: an open form, its controls by key and what it shows.
// kd.bos.stub.FormView implements it and keeps what it showed so that a run can read it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();
}
