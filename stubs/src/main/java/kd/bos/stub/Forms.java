// Part of the stand-in platform: the host's entry points for forms. open() opens a form by id with its plug-ins
// from metadata (a report as a kd.bos.stub.ReportView) and fires the opening events in the platform's order
// (initialize, registerListener, afterCreateNewData, beforeBindData); the custom params reach the form after a JSON
// round trip, as on the platform (a Set arrives as a List, map keys as strings). The returned kd.bos.stub.FormView is
// then driven as a user would. importData() runs rows through a form's import events and saves the accepted bills.
//
// Import rows are maps of field key -> value, as an import file gives them: a base data value is a map naming the
// property it is looked up by, {"importprop": "number", "number": "P1"} (or {"id": ...}); a multi-language text is
// {"zh_CN": "..."}; an entry is a list of such maps. Rows given without any "importprop" come from the API.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Forms {
    /** One imported row: the saved bill, or the message it was cancelled or refused by the save with. */
    public record Imported(DynamicObject bill, String cancelMessage) {
    }

    private Forms() {
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : customParams);
        return open(parameter, null);
    }

    /** Opens the form of a show parameter; a form shown by another form has it as parent. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams(),
                SerializerFeature.WriteNonStringKeyAsString)));
        FormView view = ReportView.isReport(Meta.raw(parameter.getFormId())) ? new ReportView(parameter, parent)
                : new FormView(parameter, parent);
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(new EventObject(view)));
        view.fire(p -> p.afterCreateNewData(new EventObject(view.model)));
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        return view;
    }

    /** Imports rows into new bills of a form: initImportData, then per row beforeImportData, fill, afterImportData, save. */
    public static List<Imported> importData(String formId, List<Map<String, Object>> rows, Map<String, Object> option) {
        FormView view = open(formId, null);
        FormModel model = view.model;
        view.fire(p -> p.initImportData(new InitImportDataEventArgs(model, rows)));
        List<Imported> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            model.createNewData();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, row, option);
            view.fire(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                out.add(new Imported(null, before.getCancelMessage()));
                continue;
            }
            fill(model.getDataEntity(), row);
            if (before.isFireAfterImportData()) {
                view.fire(p -> p.afterImportData(new ImportDataEventArgs(model)));
            }
            OperationResult saved = view.runOperation("save", "save", model.getDataEntity());
            out.add(saved.isSuccess() ? new Imported(model.getDataEntity(), null) : new Imported(null, saved.getMessage()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null) {
                continue;
            }
            if ("entry".equals(p.getKind()) && v instanceof List) {
                for (Object row : (List<Object>) v) {
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), (Map<String, Object>) row);
                }
            } else if ("basedata".equals(p.getKind()) && v instanceof Map) {
                obj.set(e.getKey(), lookup(p.getRefEntity(), (Map<String, Object>) v));
            } else {
                obj.set(e.getKey(), FormModel.convert(p, v instanceof Map ? ((Map<String, Object>) v).get("zh_CN") : v));
            }
        }
    }

    private static Object lookup(String entity, Map<String, Object> value) {
        if (value.get("id") != null) {
            return value.get("id");
        }
        String prop = value.get("importprop") == null ? "number" : value.get("importprop").toString();
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter(prop, "=", value.get(prop)).toArray());
        return found == null ? null : found.get("id");
    }
}
