// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation of an entity
// on bills, with the plug-ins and validators its metadata binds. Section read from metadata/<entity>.json:
//   "operations": { "<opkey>": { "type": "submit", "plugins": ["<class>", ...],
//                                "validators": [ {"class": "<class>", "customparameter": "<text>"} ] } }
// Types: save (stores; a new bill gets billstatus A), submit (billstatus B, stores), audit (C), unsubmit (back to A), unaudit (back to B), delete
// (removes). An op key with no entry runs as the type of the same name with no plug-ins. The customparameter text
// is in the format kd.mpscmm.msbd.common.utils.MethodParameterUtil reads.
// One run: new plug-in instances; onPreparePropertys; onAddValidators; for each validator (metadata ones, then the
// added ones): setValidation(its map, "customparameter" -> text), preparePropertys(), setValidation(the map again),
// initialize(context, bills), validate(). A bill with an Error message is left out. Then
// beginOperationTransaction and the operation itself on the same objects that the validators saw. (The platform's
// before/end/after transaction events would sit around these two; no plug-in of the project overrides them.)
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Resources;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("save", "", "submit", "B", "audit", "C", "unsubmit", "A",
            "unaudit", "B");

    /** Runs the operation on the given bills (DynamicObject[]) or on the stored bills with these pks. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrBills,
            OperateOption option) {
        DynamicObject[] bills = pksOrBills instanceof DynamicObject[] ? (DynamicObject[]) pksOrBills
                : BusinessDataServiceHelper.load(pksOrBills, Meta.type(entityNumber));
        JSONObject meta = Meta.raw(entityNumber);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null || ops.getJSONObject(operationKey) == null ? new JSONObject()
                : ops.getJSONObject(operationKey);
        String type = op.getString("type") == null ? operationKey : op.getString("type");
        if (!"delete".equals(type) && !STATUS.containsKey(type)) {
            throw new IllegalArgumentException("Operation type " + type + " of " + entityNumber);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object cls : list(op, "plugins")) {
            plugins.add(Resources.newInstance((String) cls, "Cannot create " + cls));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs added = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(added));

        List<AbstractValidator> validators = new ArrayList<>();
        List<Map<String, Object>> settings = new ArrayList<>();
        for (Object v : list(op, "validators")) {
            JSONObject bound = (JSONObject) v;
            String cls = bound.getString("class");
            validators.add(Resources.newInstance(cls, "Cannot create " + cls));
            Map<String, Object> setting = new HashMap<>();
            setting.put("customparameter", bound.getString("customparameter"));
            settings.add(setting);
        }
        for (AbstractValidator v : added.getValidators()) {
            validators.add(v);
            settings.add(new HashMap<>());
        }
        ValidateContext context = new ValidateContext(Meta.type(entityNumber));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        for (int i = 0; i < validators.size(); i++) {
            AbstractValidator v = validators.get(i);
            v.setValidation(new HashMap<>(settings.get(i)));
            v.preparePropertys();
            v.setValidation(new HashMap<>(settings.get(i)));
            v.initialize(context, extended);
            v.validate();
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!context.isFailed(e)) {
                passed.add(e.getDataEntity());
            }
        }
        DynamicObject[] ok = passed.toArray(new DynamicObject[0]);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, ok);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        perform(type, entityNumber, ok);

        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        for (DynamicObject bill : ok) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        StringJoiner message = new StringJoiner("\n");
        for (OperateErrorInfo info : context.getMessages()) {
            result.addErrorInfo(info);
            message.add(info.getMessage());
        }
        result.setSuccess(ok.length == bills.length);
        result.setMessage(result.isSuccess() ? null : message.toString());
        result.setFinishedTime(System.currentTimeMillis());
        return result;
    }

    private static void perform(String type, String entityNumber, DynamicObject[] bills) {
        if ("delete".equals(type)) {
            for (DynamicObject bill : bills) {
                Store.delete(entityNumber, bill.getPkValue());
            }
            return;
        }
        for (DynamicObject bill : bills) {
            if (!STATUS.get(type).isEmpty()) {
                bill.set("billstatus", STATUS.get(type));
            } else if (bill.getDataEntityType().getProperty("billstatus") != null && bill.getString("billstatus") == null) {
                // A new bill is saved in the status it is created with.
                bill.set("billstatus", "A");
            }
        }
        Store.save(bills);
    }

    private static JSONArray list(JSONObject op, String key) {
        return op.getJSONArray(key) == null ? new JSONArray() : op.getJSONArray(key);
    }
}
