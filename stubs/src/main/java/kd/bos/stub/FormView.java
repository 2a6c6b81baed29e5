// Part of the stand-in platform: an open form (kd.bos.form.IFormView) with its data model, controls and plug-ins,
// read from metadata/<formId>.json (kd.bos.stub.Meta). Sections of that file read here:
//   "fields", "entries"   the form's data (the form id is its entity); every basedata or mulbasedata field has a
//                         BasedataEdit, every combo field a ComboEdit, every entry an EntryGrid, other fields a
//                         plain Control, all under their keys
//   "controls": { "<key>": "label" | "button" | "toolbar", ... }   the other controls a plug-in looks up; a list
//                         control over the entry rows of an entity is "billlist:<entity>.<entry>" (kd.bos.list.BillList)
//   "plugins": [ "<class name>", ... ]                              the form's plug-ins, in the order they run
//   "operations": { "<key>": "<type>" | { "type": "<type>", ... } } the form's operations; undeclared = donothing
// What the form shows is kept for a run to read: notices, confirms, shown forms, return data, closed, enabled and visible
// states. The host drives the form as a user would (set, click, f7, pick, answer, invoke, selectRows);
// kd.bos.stub.Forms opens forms and runs imports.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** A notification the form showed: kind is success, error or tip. */
    public record Notice(String kind, String text) {
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    final JSONObject meta;
    final FormModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Meta.raw(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
        }
        this.model = new FormModel(Meta.type(parameter.getFormId()), this);
        addFieldControls(model.getDataEntityType());
        JSONObject more = meta.getJSONObject("controls");
        for (String key : more == null ? new ArrayList<String>() : more.keySet()) {
            String kind = more.getString(key);
            controls.put(key, "label".equals(kind) ? new Label(key) : "toolbar".equals(kind) ? new Toolbar(key)
                    : kind.startsWith("billlist:") ? new BillList(key, kind.substring(9)) : new Control(key));
        }
        for (Object cls : meta.getJSONArray("plugins") == null ? new ArrayList<>() : meta.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = Resources.newInstance((String) cls,
                    "plug-in " + cls + " of form " + parameter.getFormId());
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    private void addFieldControls(DynamicObjectType type) {
        for (DynamicProperty p : type.getProperties()) {
            String key = p.getName();
            switch (p.getKind()) {
                case "entry":
                    controls.put(key, new EntryGrid(key));
                    addFieldControls(p.getItemType());
                    break;
                case "basedata":
                case "mulbasedata":
                    controls.put(key, new BasedataEdit(key));
                    break;
                case "combo":
                    controls.put(key, new ComboEdit(key));
                    break;
                default:
                    controls.put(key, new Control(key));
            }
        }
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    // ---- IFormView

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    public FormModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void updateView(String key) {
    }

    public void showSuccessNotification(String message) {
        notices.add(new Notice("success", message));
    }

    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message));
    }

    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message));
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(message);
        pendingConfirm = callBack;
    }

    /** Keeps the parameter; a plain form with metadata opens as a child of this form. */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getClass() == FormShowParameter.class && Meta.raw(parameter.getFormId()) != null) {
            children.add(Forms.open(parameter, this));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the parent plug-in named by the close callback hears it with the return data. */
    public void close() {
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            Object target = parameter.getCloseCallBack().getPlugin();
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            parent.fire(p -> {
                if (p == target || p.getClass().getName().equals(target)) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    // ---- host side: what the form shows

    /** The texts of the notices of one kind (success, error, tip), oldest first. */
    public List<String> notices(String kind) {
        List<String> out = new ArrayList<>();
        for (Notice n : notices) {
            if (n.kind().equals(kind)) {
                out.add(n.text());
            }
        }
        return out;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, enabled.getOrDefault(key, true));
    }

    // ---- host side: the user's actions

    /** The user types a value into a header field. */
    public void set(String key, Object value) {
        set(key, value, 0);
    }

    /** The user types a value into a field; an entry field on that row (which gets the focus). */
    public void set(String key, Object value, int row) {
        focus(model.property(key), row);
        model.setValue(key, value, row);
    }

    /** An entry field's row gets the focus. */
    private void focus(DynamicProperty p, int row) {
        String entry = model.entryOf(p);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user clicks a button: beforeClick, then click unless a listener cancelled it. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.click(new EventObject(control));
            }
        }
    }

    /** The user opens the pick list of a base data field: the list with its filters, or null when cancelled. */
    public ListShowParameter f7(String key, int row) {
        DynamicProperty p = model.property(key);
        focus(p, row);
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(p.getRefEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? null : list;
    }

    /**
     * The user picks rows (by id) in the pick list of a field: each must be listed; the first goes to the row,
     * the others to the rows after it (made when missing), or all of them to a multi-select field; then
     * afterF7Select. Null when the list was cancelled.
     */
    public ListShowParameter pick(String key, int row, Object... ids) {
        ListShowParameter list = f7(key, row);
        if (list == null) {
            return null;
        }
        DynamicProperty p = model.property(key);
        String entry = model.entryOf(p);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i = 0; i < ids.length; i++) {
            QFilter[] filters = list.getListFilterParameter().all();
            filters[filters.length - 1] = new QFilter("id", "=", ids[i]).and(filters[filters.length - 1]);
            if (!QueryServiceHelper.exists(list.getBillFormId(), filters)) {
                throw new IllegalArgumentException(ids[i] + " is not in the pick list of " + key);
            }
            while (entry != null && model.getEntryEntity(entry).size() <= row + i) {
                model.createNewEntryRow(entry);
            }
            set(key, "mulbasedata".equals(p.getKind()) ? Arrays.asList(ids) : ids[i], row + i);
            picked.add(new ListSelectedRow(ids[i]));
        }
        BasedataEdit edit = getControl(key);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(new AfterF7SelectEvent(edit, row, picked));
        }
        return list;
    }

    /** The user answers the open confirm; the plug-ins' confirmCallBack hears it. */
    public void answer(MessageBoxResult result) {
        Objects.requireNonNull(pendingConfirm, "no confirm is open");
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, result);
        fire(p -> p.confirmCallBack(e));
    }

    public void selectRows(String entry, int... rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows);
    }

    /**
     * The user runs a form operation: beforeDoOperation, the operation (unless cancelled), afterDoOperation.
     * Returns false when a plug-in cancelled it.
     */
    public boolean invoke(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        Object op = meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").get(operateKey);
        String type = op instanceof JSONObject ? ((JSONObject) op).getString("type") : op == null ? "donothing" : op.toString();
        runOperation(operateKey, type, model.getDataEntity());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey);
        fire(p -> p.afterDoOperation(after));
        return true;
    }

    /** A bill operation of the form runs through OperationServiceHelper; donothing only fires the events. */
    OperationResult runOperation(String operateKey, String type, DynamicObject... bills) {
        if ("donothing".equals(type)) {
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(), bills, OperateOption.create());
    }
}
