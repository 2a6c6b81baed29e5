/*
 * Merges the requirement application lines chosen in a parent form into summary rows according to
 * a requirement summary scheme, then pushes those rows into new requirement applications through a
 * same-bill conversion rule. On creation the form checks that a rule and a scheme exist, fills the
 * rule combo and sets the scheme. A change to the scheme clears and rebuilds the result entry from
 * grouped query data. Editing the confirmed quantity recalculates the base quantity. The "botpreq"
 * operation packs each row's quantities and the scheme's fields into conversion parameters,
 * returns the generated bills to the parent and closes. The steps share the custom parameters
 * "sumSchemeId", "selectline", "selectentryline", "selectentryidid" and "org".
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BotpHepler;
import kd.scmc.pm.business.helper.ReqSumSchemeHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.business.pojo.SummarySchemaDTO;

/**
 * 按照需求汇总方案进行需求整合
 * 汇总界面插件
 *
 */
public class ReqApplyToReqApplyPlugin extends AbstractFormPlugin {

    // 转换规则
    private static final String BOTPRULE="botprule";

    // 需求汇总方案
    private static final String SUMSCHEME="requirsumscheme";

    // 分录.标识
    private static final String ENTRYENTITY="resultentryentity";

    // 基本数量
    private static final String BASEQTY="baseqty";

    // 辅助数量
    private static final String AUXQTY="auxqty";

    /**
     * Takes the scheme id from the "sumSchemeId" custom parameter and falls back to the helper's
     * default scheme when it is null. A zero id counts as no scheme, the same as null. The rule
     * combo and the scheme value are set only when both a conversion rule and a scheme exist;
     * otherwise one of three tips is shown and the form stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long defaultReqSumSchemeId = (Long)this.getView().getFormShowParameter().getCustomParam("sumSchemeId");
        defaultReqSumSchemeId = null != defaultReqSumSchemeId?defaultReqSumSchemeId:ReqSumSchemeHelper.getDefaultRequireSumScheme();

        // 判断转换规则是否存在
        boolean existBotpRule = ReqSumSchemeHelper.judgeReqToReqBotpRule();

        // The case where both are missing is tested first, so the user gets one combined message
        // instead of learning about the missing pieces one at a time.
        if(!existBotpRule && (null == defaultReqSumSchemeId || 0 == defaultReqSumSchemeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案、转换规则。",
                    "ReqApplyToReqApplyPlugin_0",
                    "scmc-pm-formplugin"));
            return;
        }else if(!existBotpRule){
            this.getView().showTipNotification(ResManager.loadKDString("请维护需求申请单生成需求申请单的转换规则。",
                    "ReqApplyToReqApplyPlugin_1",
                    "scmc-pm-formplugin"));
            return;
        }else if(null == defaultReqSumSchemeId || 0 == defaultReqSumSchemeId){
            this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案。",
                    "ReqApplyToReqApplyPlugin_2",
                    "scmc-pm-formplugin"));
            return;
        }

        // 设置转换规则
        setTransformRule();

        // 设置默认值
        this.getModel().setValue(SUMSCHEME, defaultReqSumSchemeId);
    }

    // 转换操作分支
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        String operateKey = e.getOperateKey();

        // Only the "botpreq" key does anything; every other operation key falls through to the
        // empty default.
        switch (operateKey){
            // 需求汇总转换
            case "botpreq":
                // The rule id comes from the combo filled at creation and is checked again against
                // the rule list, because the rule can be removed while the form is open.
                String ruleId = (String)this.getModel().getValue(BOTPRULE);
                boolean exists = QueryServiceHelper.exists("botp_crlist", ruleId);
                if(!exists){
                    this.getView().showTipNotification(ResManager.loadKDString("转换规则被删除，请退出重新汇总。",
                            "ReqApplyToReqApplyPlugin_3",
                            "scmc-pm-formplugin"));
                    return;
                }

                // A null scheme stops the push with a tip, before any conversion parameters are
                // built.
                DynamicObject sumScheme = (DynamicObject) this.getModel().getValue(SUMSCHEME);
                if(sumScheme == null){
                    this.getView().showTipNotification(ResManager.loadKDString("需求汇总方案被删除，请重新选择。",
                            "ReqApplyToReqApplyPlugin_4",
                            "scmc-pm-formplugin"));
                    return;
                }
                // 读取全量参数
                Long requireSumSchemeID = (Long)sumScheme.getPkValue();
                Map<String,String> param = getBotpParam(requireSumSchemeID);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // Copies the "selectentryidid" map and turns its string keys into Long, keeping
                // the values as they are. For example {"1001": 5} becomes {1001L: 5}. The custom
                // parameter must be present, and each key must parse as a number or Long.valueOf
                // throws.
                Map<Long,Long> transFormId = new HashMap<>(16);
                // 该请购申请单、申请单分录 与 该行选择数量-汇总 的对应
                Map<String, Long> sourceIdMap = (Map<String, Long>) formShowParameter.getCustomParam("selectentryidid");
                for(Map.Entry<String,Long> entry : sourceIdMap.entrySet()){
                    Long key = Long.valueOf(entry.getKey());
                    Long value = entry.getValue();
                    transFormId.put(key,value);
                }
                // Source and target are both pm_requirapplybill with entry billentry, run through
                // the "save" operation with the parameters built from the current result rows.
                ReturnResultInfo result =
                        BotpHepler.botpGenerateTargetBill(transFormId, ruleId, "pm_requirapplybill", "billentry","pm_requirapplybill", "billentry",
                                "save", param, true);
                // On success the success list goes back to the parent view and this form closes.
                // On failure the message is shown and the form stays open so the rows can be
                // adjusted.
                if (true == result.isSuccess() ){
                    this.getView().returnDataToParent(result.getSuccessList());
                    this.getView().close();
                }else{
                    this.getView().showTipNotification(result.getMessage());
                }
                break;
            default:
                break;
        }
    }

    // 需求申请单->需求申请单：设置转换参数
    private Map<String,String> getBotpParam(Long requireSumSchemeID) {
        // Builds three conversion parameters. "entryresult" holds the per-entry quantities and
        // dates as JSON. "summaryschema" is the scheme's field keys joined by commas with
        // "billentry." removed. "org" is the organisation custom parameter, cast to String.
        Map<String,String> param = new HashMap<>(16);
        // 锁定字段key：不能汇总的字段
        List<String> paramKeyField = new ArrayList<>(16);
        // 获取汇总参数
        Map<String,Map> initSummary = getSummaryParameter(paramKeyField);
        String entryData = SerializationUtils.toJsonString(initSummary);
        // 可以汇总的字段
        StringBuilder schemaField = new StringBuilder();
        // The flag puts a comma only between items. For example, fields {"billentry.project",
        // "dept"} give "project,dept". The order follows HashSet iteration, so it is not fixed.
        boolean isFirst = true;
        Set<String> fields = getSumFields(requireSumSchemeID);
        for(String field: fields){
            if(isFirst){
                if(field.contains("billentry.")){
                    // 获取分录属性
                    schemaField.append(field.replace("billentry.",""));
                } else {
                    schemaField.append(field);
                }
                isFirst = false;
            } else {
                if(field.contains("billentry.")){
                    schemaField.append(',').append(field.replace("billentry.",""));
                } else {
                    schemaField.append(',').append(field);
                }
            }
        }
        param.put("entryresult",entryData);
        param.put("summaryschema",schemaField.toString());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgId = (String)formShowParameter.getCustomParam("org");
        param.put("org",orgId);
        return param;
    }

    // 获取默认值参数
    private Map<String, Map> getSummaryParameter(List<String> paramKeyField){
        // Builds one map per result row, holding baseqty, auxqty and reqdate, keyed by the row's
        // reqapplyentryid as a string. Two rows with the same entry id collapse to the later one.
        // A null id becomes the key "null".
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(ENTRYENTITY);
        Map<String, Map> mapCollection = new HashMap<>(entry.size());
        for(DynamicObject row : entry){
            BigDecimal baseqty = row.getBigDecimal(BASEQTY);
            BigDecimal auxqty = row.getBigDecimal(AUXQTY);
            Date reqDate = row.getDate( "reqdateid");
            String paramMapKeyStr = String.valueOf(row.get("reqapplyentryid"));
            Map<String, Object> mapsum = new HashMap<>();
            mapsum.put(BASEQTY, baseqty);
            mapsum.put(AUXQTY, auxqty);
            mapsum.put("reqdate", reqDate);
            mapCollection.put(paramMapKeyStr, mapsum);
        }
        return mapCollection;
    }

    /**
     * 获取汇总方案字段
     * @param schemeID
     * @return Set<String>
     */
    private Set<String> getSumFields(Long schemeID){

        // 获取汇总方案字段
        Set<String> fields = new HashSet<>(16);
        // 属性分录
        DynamicObject requireSumScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeID, "pm_reqsumscheme",
                "id,entryentity.sumcode");
        // 业务实体值
        if(requireSumScheme!=null){
            // The scheme is read from the cache with only id and sumcode. A scheme that cannot be
            // loaded gives an empty set, and "summaryschema" is then an empty string.
            DynamicObjectCollection entries = requireSumScheme.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entries) {
                // Sumcode values may carry the "billentry." prefix. Duplicates collapse in the
                // set.
                fields.add(entry.getString("sumcode"));
            }
        }
        return fields;
    }

    /**
     * 属性值改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The property name is the same for every entry in the change set; only the row and the
        // values differ.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        for(int i = 0; i<changeSet.length; i++){
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            int rowIndex = changeData.getRowIndex();
            // These checks skip an unchanged entry and go on with any later entries in the change set.
            if(newValue == null && oldValue == null){
                continue;
            }
            if(null != newValue && newValue.equals(oldValue)){
                continue;
            }
            // References are compared by primary key, so selecting the same record again is not
            // treated as a change.
            if(oldValue instanceof DynamicObject && newValue instanceof DynamicObject &&
                ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())){
                continue;
            }
            // compareTo ignores scale, so a change from 5 to 5.00 is skipped, although
            // BigDecimal.equals would see the two as different.
            if(oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0){
                continue;
            }
            switch (fieldKey){
                // 确认需求数量
                case "checkneedsnum":
                    // The row must already hold a material, because its primary key is read
                    // without a null check.
                    Long materialmasterid = (Long) dataEntity.getDynamicObject("materialmasterid").getPkValue();
                    DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
                    DynamicObject purChaseUnit = dataEntity.getDynamicObject("purchaseunit");
                    // 推单数量
                    BigDecimal purChaseUnitQty = (BigDecimal) newValue;
                    // 剩余基本数量
                    BigDecimal surplusbasenum = (BigDecimal)model.getValue("surplusbasenum", rowIndex);
                    // Caps the typed quantity at the row's remaining quantity before conversion.
                    // For example, typing 120 with 100 remaining converts 100. Only baseqty gets
                    // the capped value; checkneedsnum keeps the typed 120.
                    if(purChaseUnitQty != null && surplusbasenum != null && purChaseUnitQty.compareTo(surplusbasenum) > 0){
                        purChaseUnitQty = surplusbasenum;
                    }
                    // 采购单位数量转换为基本单位数量
                    BigDecimal baseUnitQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purChaseUnit, purChaseUnitQty, baseUnit);
                    // 基本数量
                    model.setValue("baseqty", baseUnitQty, rowIndex);
                    break;
                // 按照需求汇总方案进行重新汇总事件
                case "requirsumscheme":
                    // The entry is emptied before any rebuild so rows from two schemes never mix.
                    // When the scheme is cleared to a non-record value, the entry stays empty and
                    // the summary label is not updated.
                    getModel().deleteEntryData("resultentryentity");
                    if(newValue instanceof DynamicObject){
                        Long sumSchemeId = (Long)((DynamicObject) newValue).getPkValue();
                        queryAndShowList(sumSchemeId);
                    }
                    getModel().getValue("requirsumscheme");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 结果分录数据
     * @param requireSumSchemeID
     */
    private void queryAndShowList(Long requireSumSchemeID) {

        // "selectline" holds the chosen bill heads and is used only for the count in the label.
        // "selectentryline" holds the chosen entries and becomes the query filter, so it must not
        // be null when heads are present.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        List<Long> primaryIdList = (List<Long>) formShowParameter.getCustomParam("selectline");
        List<Long> entryPrimaryIdList = (List<Long>)formShowParameter.getCustomParam("selectentryline");
        String tips = null;
        // 该请购申请单的所有分录
        if(primaryIdList != null && !primaryIdList.isEmpty()){
            // 汇总过滤条件
            try(DataSet initSummarySchema = getSumData(requireSumSchemeID, entryPrimaryIdList)){
                // The grouped row count is taken on a copy so the original data set can still fill
                // the rows. For example, 3 bills with 7 lines grouped into 4 rows give
                // "3张（共7行）…4行".
                try(DataSet copy = initSummarySchema.copy()){
                    // 汇总后行数
                    int numSize = copy.count("billentry.materialmasterid",false);
                    // 按照需求汇总方案计算，%1张（共%2行）需求申请单被汇总为%3行
                    tips= String.format(ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
                            "ReqApplyToReqApplyPlugin_5",
                            "scmc-pm-formplugin"),
                            primaryIdList.size(),
                            entryPrimaryIdList.size(),
                            numSize
                    );
                }
                // 开始初始化
                getModel().beginInit();
                // 初始化分录
                initDefaultResultEntry(initSummarySchema);
                // endInit has to follow initDefaultResultEntry. updateView then refreshes the grid
                // so it shows the rows written during init.
                getModel().endInit();
                // 更新界面
                this.getView().updateView(ENTRYENTITY);
            }
        } else{
            // 按照需求汇总方案计算，0张（共0行）需求申请单被汇总为0行
            tips = ResManager.loadKDString("按照需求汇总方案计算，0张（共0行）需求申请单被汇总为0行",
                    "ReqApplyToReqApplyPlugin_6",
                    "scmc-pm-formplugin");
        }
        // The label gets the text from either branch, including the zero text when no bills were
        // passed in.
        Label labelAp = this.getView().getControl("sumlab");
        labelAp.setText(tips);

    }

    /**
     * 初始化默认分录
     * @param rows
     */
    private void initDefaultResultEntry(DataSet rows) {
        // Fills one result row per grouped row. Each of the four quantity fields is checked
        // against the min and max of its own field metadata. An out-of-range value is written as
        // zero, with a tip that gives the 1-based row number (rowId + 1).
        IDataModel model = this.getModel();
        // 物料、基本单位、采购单位、辅助单位 值集合
        DataSet dataSetCopy = rows.copy();
        // The unit map is built from a copy, which is closed right away, so the original rows can
        // still be iterated below.
        Map<Long, SummarySchemaDTO> initMaterialBaseUnitAndPurUnit = initMaterialBaseUnitAndPurUnitAndAuxunit(dataSetCopy);
        dataSetCopy.close();
        // 获取基本数量最大、最小值
        QtyProp baseQtyProperty = (QtyProp) getModel().getDataEntityType().findProperty("baseqty");
        BigDecimal baseQtyMax = baseQtyProperty.getMax();
        BigDecimal baseQtyMin = baseQtyProperty.getMin();
        // 获取辅助数量最大、最小值
        QtyProp surauxQtyProperty = (QtyProp) getModel().getDataEntityType().findProperty("auxqty");
        BigDecimal surauxQtyPropertyMax = surauxQtyProperty.getMax();
        BigDecimal surauxQtyPropertyMin = surauxQtyProperty.getMin();
        // 获取剩余基本数量最大、最小值
        QtyProp surplusbasenumProperty = (QtyProp) getModel().getDataEntityType().findProperty("surplusbasenum");
        BigDecimal surplusbasenumMax = surplusbasenumProperty.getMax();
        BigDecimal surplusbasenumMin = surplusbasenumProperty.getMin();
        // 获取确认需求数量最大、最小值
        QtyProp checkneedsnumProperty = (QtyProp) getModel().getDataEntityType().findProperty("checkneedsnum");
        BigDecimal checkneedsnumMax = checkneedsnumProperty.getMax();
        BigDecimal checkneedsnumMin = checkneedsnumProperty.getMin();
        // 获取字段名称，存储字段名称集合，用于匹配，防止跑空
        List<Field> rowFields = Arrays.asList(rows.getRowMeta().getFields());
        // Stops before any row is created when the grouped data carry no columns.
        if(rowFields == null || rowFields.isEmpty()){
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgId = (String)formShowParameter.getCustomParam("org");
        // Grouped data carry only the scheme's group-by columns and the aggregates, so optional
        // columns such as org, dept or project are checked by name before they are read.
        List<String> rowFieldName = rowFields.stream().map(Field::getName).collect(Collectors.toList());
        for(Row row : rows){
            // createNewEntryRow returns the new row's index, and every setValue below targets that
            // index.
            int rowId = model.createNewEntryRow(ENTRYENTITY);
            // 要求日期
            model.setValue("reqdateid", row.get("billentry.reqdate"), rowId);
            // 需求申请单分录.id
            model.setValue("reqapplyentryid", row.get("billentry.id"), rowId);
            // 组织
            if(rowFieldName.contains("org"))model.setValue("orgid", Long.valueOf(orgId), rowId);
            // 物料
            Long materialmasterid = null;
            // The material id stays null when the scheme does not group by material. The unit
            // lookup below then finds no entry, so a scheme without material cannot fill rows.
            if(rowFieldName.contains("billentry.materialmasterid")){
                materialmasterid = row.getLong("billentry.materialmasterid");
            }
            // 采购组织
            if(rowFieldName.contains("billentry.entrybizorg"))
                model.setValue("purorg", row.get("billentry.entrybizorg"), rowId);
            // 部门
            if(rowFieldName.contains("dept"))model.setValue("dept", row.get("dept"), rowId);
            // 项目
            if(rowFieldName.contains("billentry.project"))
                model.setValue("project", row.get("billentry.project"), rowId);
            // 指定供应商
            if(rowFieldName.contains("billentry.supplier"))
                model.setValue("supplierid", row.get("billentry.supplier"), rowId);
            // 需求类型
            if(rowFieldName.contains("billentry.reqkind"))
                model.setValue("reqkind", row.get("billentry.reqkind"), rowId);
            // 原始组织
            if(rowFieldName.contains("billentry.originorg"))
                model.setValue("originorg", row.get("billentry.originorg"), rowId);
            // 获取物料维度参数
            SummarySchemaDTO sumSchema = initMaterialBaseUnitAndPurUnit.get(materialmasterid);
            // 基本单位
            DynamicObject baseUnit = sumSchema.getBaseUnit();
            // 采购单位
            DynamicObject purChaseUnit = sumSchema.getPurChaseUnit();
            // 辅助单位
            DynamicObject auxunit = sumSchema.getAuxunit();
            // 物料
            model.setValue("materialmasterid", materialmasterid, rowId);
            // 采购单位
            model.setValue("purchaseunit", purChaseUnit, rowId);
            // 基本单位
            model.setValue("baseunit", baseUnit, rowId);
            // 辅助单位
            model.setValue("auxunit", auxunit, rowId);
            // 已选基本数量
            BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
            // 已联合推单数量
            BigDecimal unionSumBaseQty = row.getBigDecimal("billentry.unionsumbaseqty");
            // 已选辅助数量
            BigDecimal surauxqty = row.getBigDecimal("billentry.auxqty");
            // The aggregated auxiliary quantity is rounded to the auxiliary unit's precision and
            // rounding type taken from the helper.
            BigDecimal auxqty = surauxqty.setScale(BillQtyAndUnitHelper.getPrecision(auxunit), BillQtyAndUnitHelper.getPrecisionType(auxunit));
            // 剩余基本数量
            BigDecimal surplusbaseqty = baseqty.subtract(unionSumBaseQty);
            // 剩余数量（采购单位）
            BigDecimal surplusqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, surplusbaseqty, purChaseUnit);
            // 基本数量
            if(surplusbaseqty.compareTo(baseQtyMax) <=0 && surplusbaseqty.compareTo(baseQtyMin) >= 0){
                // The base quantity written is the remaining quantity. For example, a grouped
                // baseqty of 10 with 4 already pushed gives 6. This is the value later sent as
                // baseqty in "entryresult".
                model.setValue(BASEQTY, surplusbaseqty, rowId);
            } else {
                model.setValue(BASEQTY, BigDecimal.ZERO, rowId);
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("需求汇总第%1$s行基本数量不能超过字段设定数据范围",
                                "ReqApplyToReqApplyPlugin_7",
                                "scmc-pm-formplugin"),(rowId +1)));
            }
            // 辅助数量
            if(auxqty.compareTo(surauxQtyPropertyMax) <=0 && auxqty.compareTo(surauxQtyPropertyMin) >=0){
                model.setValue(AUXQTY, auxqty, rowId);
            }else{
                model.setValue(AUXQTY, BigDecimal.ZERO, rowId);
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("需求汇总第%1$s行辅助数量不能超过字段设定数据范围",
                                "ReqApplyToReqApplyPlugin_8",
                                "scmc-pm-formplugin"),(rowId +1)));
            }
            // 剩余基本数量
            if(surplusqty.compareTo(surplusbasenumMax) <= 0 && surplusqty.compareTo(surplusbasenumMin) >= 0){
                // The remaining and confirmed quantities both take the converted remaining
                // quantity. The purchase unit here is the material's base unit, taken from the
                // unit map.
                model.setValue("surplusbasenum", surplusqty, rowId);
            }else{
                model.setValue("surplusbasenum", BigDecimal.ZERO, rowId);
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("需求汇总第%1$s行剩余基本数量不能超过字段设定数据范围",
                                "ReqApplyToReqApplyPlugin_9",
                                "scmc-pm-formplugin"),(rowId +1)));
            }
            // 确认需求数量
            if(surplusqty.compareTo(checkneedsnumMax) <= 0 && surplusqty.compareTo(checkneedsnumMin) >= 0){
                model.setValue("checkneedsnum", surplusqty, rowId);
            }else{
                model.setValue("checkneedsnum", BigDecimal.ZERO, rowId);
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("需求汇总第%1$s行确认需求数量不能超过字段设定数据范围",
                                "ReqApplyToReqApplyPlugin_10",
                                "scmc-pm-formplugin"),(rowId +1)));
            }
        }
    }

    /**
     * 初始化采购单位、基本单位、辅助单位
     * @param dataSetCopy
     * @return Map<Long, SummarySchemaDTO>
     */
    private Map<Long, SummarySchemaDTO> initMaterialBaseUnitAndPurUnitAndAuxunit(DataSet dataSetCopy){
        // 物料去重
        DataSet countCopy = dataSetCopy.copy();
        // The distinct material count only gives the initial capacity of the set below.
        int count = countCopy.count("billentry.materialmasterid", true);
        countCopy.close();
        // The distinct count only sizes the set; it runs on a copy, since counting reads a data set
        // to its end. Duplicate material ids collapse in the set.
        Set<Long> materialList = new HashSet<>(count);
        for(Row row : dataSetCopy){
            Long materialId = row.getLong("billentry.materialmasterid");
            materialList.add(materialId);
        }
        // Loads each distinct material once with its base and auxiliary units. A material that
        // does not load has no key in the map, so its rows fail later at the unit lookup.
        QFilter qFilter = new QFilter("id", "in", materialList);
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,baseunit,auxptyunit", qFilter.toArray());
        // Keyed by material id, the same Long value the fill loop reads from each grouped row.
        Map<Long, SummarySchemaDTO> mapDTO = new HashMap<>(materials.length);
        for(DynamicObject dynamic : materials){
            Long pkvalue = dynamic.getLong("id");
            // 采购单位=基本单位
            DynamicObject baseUnit = dynamic.getDynamicObject("baseunit");
            //辅助单位
            DynamicObject auxunit = dynamic.getDynamicObject("auxptyunit");
            mapDTO.put(pkvalue, SummarySchemaDTO.initBaseUnitAndAuxunit(baseUnit,baseUnit, auxunit));
        }
        return mapDTO;
    }

    // 包含汇总选择项的数据
    private DataSet getSumData(Long requireSumSchemeID, List<Long> selectEntryLine){
        // Restricts the query to the chosen entries. The second filter drops zero base quantities,
        // which also keeps the auxiliary formula below from dividing by zero.
        QFilter q1 = new QFilter("billentry.id", "in", selectEntryLine);
        // 过滤基本数量为零的
        QFilter q2 = new QFilter("billentry.baseqty", "!=", BigDecimal.ZERO);
        // The required columns are merged with the scheme's columns in a set, so a field listed in
        // both is queried once.
        Set<String> queryFieldSet = new HashSet<>(16);
        // 必选字段
        Collections.addAll(queryFieldSet, new String[]{
                "org","dept","bizorg","billentry.id",
                "billentry.baseqty","billentry.applybaseqty","billentry.unionsumbaseqty",
                "billentry.auxqty","billentry.reqdate","billentry.supplier",
                "billentry.materialmasterid","billentry.project","billentry.reqkind",
                "billentry.originorg","billentry.entrybizorg"
        });
        Set<String> groupByFieldSet = getFieldList(requireSumSchemeID);
        queryFieldSet.addAll(groupByFieldSet);
        // Keys are trimmed before joining, so stray spaces in a scheme's sumcode do not break the
        // column list or the grouping.
        String queryFieldSql = queryFieldSet.stream().map(String::trim).collect(Collectors.joining(","));
        String groupByFieldSql = groupByFieldSet.stream().map(String::trim).collect(Collectors.joining(","));
        DataSet queryDataSet = null;
        // The branches differ only in the date. When reqdate is a group key each group already has
        // one date; otherwise the earliest date of the group is kept through min.
        if(groupByFieldSet.contains("billentry.reqdate")){
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", queryFieldSql, new QFilter[]{q1,q2}, "billentry.reqdate desc");
            // max keeps one entry id per group as its representative. Base and pushed quantities
            // are summed. The auxiliary quantity is summed in proportion to what remains on each
            // line. For example, baseqty 10, pushed 4 and auxqty 5 give (10-4)*5/10 = 3.
            GroupbyDataSet groupDataSet = queryDataSet.groupBy(ReqSumSchemeHelper.convertStrToArray(groupByFieldSql)).max("billentry.id")
                    .sum("billentry.baseqty")
                    .sum("billentry.unionsumbaseqty")
                    .sum("( billentry.baseqty - billentry.unionsumbaseqty ) * billentry.auxqty / billentry.baseqty", "billentry.auxqty");
            queryDataSet = groupDataSet.finish();
        }else{
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", queryFieldSql, new QFilter[]{q1,q2}, "billentry.reqdate desc");
            // 要求日期不参与汇总时取最早要求日期
            GroupbyDataSet groupDataSet = queryDataSet.groupBy(ReqSumSchemeHelper.convertStrToArray(groupByFieldSql)).min("billentry.reqdate").max("billentry.id")
                    .sum("billentry.baseqty")
                    .sum("billentry.unionsumbaseqty")
                    .sum("( billentry.baseqty - billentry.unionsumbaseqty ) * billentry.auxqty / billentry.baseqty", "billentry.auxqty");
            queryDataSet = groupDataSet.finish();
        }
        // The grouped data set is returned open; queryAndShowList closes it through
        // try-with-resources.
        return queryDataSet;
    }

    // 读取汇总配置
    private Set<String> getFieldList(Long schemeID) {
        // Reads the same sumcode values as getSumFields but through a query, and keeps the
        // "billentry." prefix so the values can serve as column names.
        Set<String> fieldList = new HashSet<>(16);
        QFilter filter = new QFilter("id","=",schemeID);
        DataSet bizList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_reqsumscheme", "id,entryentity.sumcode",
                filter.toArray(),null);
        try{
            for(Row row : bizList){
                fieldList.add(row.getString("entryentity.sumcode"));
            }
        }finally{
            // Closed in finally, so the data set is released even when reading a row throws.
            if(bizList != null) bizList.close();
        }
        return fieldList;
    }

    // 显示文本
    private String getLabelapValue(Map<String, List<Long>> selectLine, int numSize) {
        // 需求申请单总数量
        int num = 0;
        // The bill count is the number of map keys and the line count is the total size of all the
        // lists. For example, {"A":[1,2],"B":[3]} gives 2 bills and 3 lines.
        Iterator<Map.Entry<String, List<Long>>> entry = selectLine.entrySet().iterator();
        while (entry.hasNext()) {
            Map.Entry<String, List<Long>> item = entry.next();
            List<Long> value = item.getValue();
            num += value.size();
        }

        String result = String.format(ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
                "ReqApplyToReqApplyPlugin_5",
                "scmc-pm-formplugin"),
                selectLine.size(),
                num,
                numSize

        );
        return result;
    }

    // 设置转换规则
    private void setTransformRule(){
        // Loads the conversion rules whose source and target are both pm_requirapplybill.
        List<ConvertRuleElement> ruleElements = ConvertMetaServiceHelper.loadRules("pm_requirapplybill", "pm_requirapplybill");
        int size = ruleElements.size();
        // With no rules the combo and its value are left untouched.
        if(size <= 0){
            // 无转换规则
            return;
        }
        List<ComboItem> comboItemList = new ArrayList<>(16);
        String defRuleId = "";
        for(int i = 0; i < size; i++){
            ConvertRuleElement ruleElement = ruleElements.get(i);
            boolean enabled = ruleElement.isEnabled();
            boolean visibled = ruleElement.isVisibled();
            // Only rules that are both enabled and visible become combo items.
            if(enabled && visibled){
                boolean defRule = ruleElement.isDefRule();
                LocaleString caption = ruleElement.getName();
                String value = ruleElement.getId();
                ComboItem item = new ComboItem(caption, value);
                comboItemList.add(item);
                // Every qualifying rule that is the default, or sits at index 0, overwrites
                // defRuleId, so the last default rule wins. For example, with [A enabled, B
                // default] the value is B. If no qualifying rule is the default and the first rule
                // does not qualify, the value stays the empty string.
                if(defRule || i == 0){
                    defRuleId = value;
                }
            }
        }
        ComboEdit comboEdit = this.getView().getControl(BOTPRULE);
        comboEdit.setComboItems(comboItemList);
        // The chosen id becomes the field value that the "botpreq" operation reads back as the
        // rule to run.
        this.getModel().setValue(BOTPRULE, defRuleId);
    }
}
