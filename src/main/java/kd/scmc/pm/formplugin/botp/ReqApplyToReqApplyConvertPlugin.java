/*
 * Merges requirement apply bills into new requirement apply bills. beforeBuildGroupMode groups all
 * heads into one and groups entries by the summaryschema option when it is non-blank.
 * beforeBuildRowCondition blocks the push unless the srcbillentryid mapping merges with Max.
 * afterConvert runs in two steps. When the entryresult option exists, it first sets org on each
 * bill from the org option and overwrites each entry's quantities and requirement date by source
 * entry id. It then fills bizorg and dept defaults and hands all bills to ReqApplyBillHelper's sum
 * or default logic.
 */
package kd.scmc.pm.formplugin.botp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.ReqApplyBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求申请单据汇总 - 根据选择的汇总方式汇总需求申请单
 */
public class ReqApplyToReqApplyConvertPlugin extends AbstractConvertPlugIn {

    private static final String QTY = "qty";
    private static final String BASEQTY = "baseqty";
    private static final String AUXQTY = "auxqty";
    private static final String SRCBILLENTRYID = "srcbillentryid";
    private static final String BILLENTRY = "billentry";
    private static final Log logger = LogFactory.getLog(ReqApplyToReqApplyConvertPlugin.class);

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        // Grouping changes only when summaryschema is present and non-blank; otherwise the
        // conversion rule's own grouping stays in effect.
        boolean containsVariable = this.getOption().containsVariable("summaryschema");
        if (containsVariable) {
            String groupBy = this.getOption().getVariableValue("summaryschema");
            if (StringUtils.isNotBlank(groupBy)) {
                e.setHeadGroupKey("@all");
                e.setEntryGroupKey(groupBy);
                e.setSubEntryGroupKey("");
            }
        }
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();

        // Because of the break, only the first mapping that targets srcbillentryid is checked; if
        // the rule has no such mapping, no filter is set.
        for (FieldMapItem fieldMapItem : fieldMaps) {
            String targetFieldKey = fieldMapItem.getTargetFieldKey();
            if (!SRCBILLENTRYID.equals(targetFieldKey)) {
                continue;
            }
            FieldSumType fieldSumType = fieldMapItem.getFieldSumType();
            // Max keeps a single source entry id on a merged entry, and setQty needs that id as
            // its lookup key into entryresult.
            if (!FieldSumType.Max.equals(fieldSumType)) {
                // 设置过滤条件，不能取到值
                e.setCustFilterExpression("false");
                e.setCustFilterDesc(
                    ResManager.loadKDString("需求申请汇总用到的【需求申请单_需求申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
                        "ReqApplyToReqApplyConvertPlugin_0", "scmc-pm-formplugin"));
            }
            break;
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // containsVariable is reused at the end to choose between the sum and default helper
        // logic.
        boolean containsVariable = this.getOption().containsVariable("entryresult");
        if (containsVariable) {
            String mapStr = this.getOption().getVariableValue("entryresult");
            String orgId = this.getOption().getVariableValue("org");
            // paramData maps a source entry id string to a map holding baseqty, auxqty and reqdate
            // for that entry.
            Map<String, Map<String, Object>> paramData = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(mapStr, Map.class);
            ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
            ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(this.getTgtMainType().toString());
            for (ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                // org is replaced on every target bill before the default pass, which derives
                // bizorg from org.
                bill.set("org", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org"));
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryList) {
                    // An absent or empty entryresult map leaves every entry's quantities and date
                    // as converted.
                    if (paramData == null || paramData.isEmpty()) {
                        continue;
                    }
                    setQty(entry, paramData);
                }
            }
        }
        // The default pass runs for every conversion, whether or not entryresult was supplied.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(this.getTgtMainType().toString());

        // 需求申请单字段默认值设置逻辑集合
        List<DynamicObject> reqApplyBillList = new ArrayList<>(16);
        for (ExtendedDataEntity entity : entityList) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject bizOrg = bill.getDynamicObject("bizorg");
            // bizorg is filled only when it is empty and org is set; a bizorg already present is
            // kept.
            if (bizOrg == null && org != null) {
                DynamicObject fromOrg =
                    OrgHelper.getOrgForFormDefObjValue((Long)org.getPkValue(), "", "02", "toorg");
                bill.set("bizorg", fromOrg);
            }
            DynamicObject dept = bill.getDynamicObject("dept");
            // dept is derived from the business user's main org only when dept is empty and a
            // bizuser exists.
            if (dept == null) {
                DynamicObject bizUser = bill.getDynamicObject("bizuser");
                if (bizUser != null) {
                    long userId = (Long)bizUser.getPkValue();
                    Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                    bill.set("dept", BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_adminorg"));
                }
            }
            reqApplyBillList.add(entity.getDataEntity());
        }

        if (containsVariable) {
            ReqApplyBillHelper.calSumReqApplyLogical(reqApplyBillList);
        } else {
            ReqApplyBillHelper.calDefaultReqApplyLogical(reqApplyBillList);
        }

    }

    /**
     * Looks up the row's values by String.valueOf of its srcbillentryid, so a Long 5001 becomes
     * the key "5001". A missing or empty entry leaves the row unchanged. baseqty and auxqty are
     * overwritten, while qty is not touched here.
     */
    private void setQty(DynamicObject row, Map<String, Map<String, Object>> paramMap) {

        // 来源单据行ID
        String paramMapKeyStr = String.valueOf(row.get(SRCBILLENTRYID));
        // 物料-数量
        Map mapQty = paramMap.get(paramMapKeyStr);
        if (mapQty == null || mapQty.isEmpty()) {
            return;
        }
        row.set(BASEQTY, mapQty.get("baseqty"));
        row.set(AUXQTY, mapQty.get("auxqty"));

        String reqDate = (String)mapQty.get("reqdate");
        // A null or empty reqdate clears the entry's date; any other string is parsed, and an
        // unparsable one also ends up as null.
        if (reqDate == null || "".equals(reqDate)) {
            row.set("reqdate", null);
        } else {
            row.set("reqdate", convertStrToDate(reqDate));

        }

    }

    /**
     * Parses with the pattern yyyy-MM-dd HH:mm:ss using a new formatter per call. On failure it
     * logs the message and returns null instead of throwing.
     */
    public static Date convertStrToDate(String strDate) {

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        try {
            date = dateFormat.parse(strDate);
        } catch (Exception e) {
            logger.error("exist exception:" + e.getLocalizedMessage());
        }
        return date;

    }

}
