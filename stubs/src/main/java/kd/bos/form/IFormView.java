// Stand-in for the host platform's class: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    <T> T getService(Class<T> serviceClass);

    IDataModel getModel();

    Control getControl(String key);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void close();
}
