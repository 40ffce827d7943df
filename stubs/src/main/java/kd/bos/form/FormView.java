// Stand-in for the host platform's class: an open form (page) with its model, page cache and controls; it keeps
// what a person would see (notifications, visible controls, forms shown, control metadata) so it can be read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

public class FormView implements IFormView {

    /** 打开着的页面，按页面标识 */
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;

    private final IPageCache pageCache = new PageCache();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final List<String> tipNotifications = new ArrayList<>();

    private final List<String> successNotifications = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> updatedKeys = new ArrayList<>();

    private IDataModel model;

    private boolean closed;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    /** 按打开参数打开页面（列表参数打开列表），分配并登记页面标识 */
    public static FormView open(FormShowParameter parameter) {
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter) : new FormView(parameter);
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        VIEWS.put(parameter.getPageId(), view);
        return view;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getViewNoPlugin(parameter.getParentPageId());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        // Only the page cache is served here, and any other service class gives null, whereas the
        // platform's view hands out further view services.
        return serviceClass.isInstance(pageCache) ? serviceClass.cast(pageCache) : null;
    }

    /** 表单数据：首次取用时按表单元数据建立，基础资料参数带主键时装载该数据 */
    @Override
    public IDataModel getModel() {
        if (model == null) {
            Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
            model = new FormDataModel(parameter.getFormId(), pkId);
        }
        return model;
    }

    /** 控件：分录为表格，下拉字段为下拉框，其余为普通控件 */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            EntityType type = (EntityType) getModel().getDataEntity().getDataEntityType();
            IDataEntityProperty property = type.findProperty(k);
            if (property instanceof EntryProp) {
                return new EntryGrid(k);
            }
            return property instanceof ComboProp ? new ComboEdit(k) : new Control(k);
        });
    }

    @Override
    public void updateView(String key) {
        // The key is only recorded here and no value reaches any client, whereas the platform
        // pushes the refreshed control to the page.
        updatedKeys.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Notifications are only collected in lists here, rather than shown to a person as the
     * platform does.
     */
    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    /** 打开下级页面，其父页面为本页面 */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(this.parameter.getPageId());
        // The child page is opened at once in-process here, with no round trip to a client as in
        // the platform.
        open(parameter);
        shownForms.add(parameter);
    }

    /** 替身中页面没有客户端，无指令可发 */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        closed = true;
        VIEWS.remove(parameter.getPageId());
    }

    /** 控件的可见性，未设置过时为 null */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** 刷新过的控件，按刷新顺序 */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public boolean isClosed() {
        return closed;
    }
}
