/*
 * Merges requirement apply bills into purchase apply bills. beforeBuildGroupMode groups all heads
 * into one and groups entries by the non-blank summaryschema option. beforeBuildRowCondition
 * blocks the push unless the srcbillentryid mapping merges with Max. afterConvert runs only when
 * summaryschema is present. It reads the entryresult option and overwrites each entry's baseqty
 * and auxqty by source entry id. It then passes every target bill to
 * PurApplyBillHelper.batchSetPurApplyDefValue in one batch.
 */
package kd.scmc.pm.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.scmc.pm.business.helper.PurApplyBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求申请汇总 - 根据选择的汇总方式汇总需求申请单，并生成采购申请单
 */
public class Requir2PurApplyConvertPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(Requir2PurApplyConvertPlugin.class);

    private static final String BASEQTY = "baseqty";
    private static final String AUXQTY = "auxqty";

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {

        // Without a non-blank summaryschema, the rule's own grouping stays in effect.
        boolean containsVariable = this.getOption().containsVariable("summaryschema");
        if (containsVariable) {
            String groupby = this.getOption().getVariableValue("summaryschema");
            if (StringUtils.isNotBlank(groupby)) {
                e.setHeadGroupKey("@all");
                e.setEntryGroupKey(groupby);
                e.setSubEntryGroupKey("");
            }
        }
    }

    /**
     * A merged entry must keep one source entry id for setQty's lookup, so srcbillentryid
     * must merge with Max. Otherwise the expression "false" blocks the whole push with an
     * explanation. Only the first mapping to srcbillentryid is checked.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
        for (FieldMapItem fieldMapItem : fieldMaps) {
           String targetFieldKey = fieldMapItem.getTargetFieldKey();
           if (!"srcbillentryid".equals(targetFieldKey)) {
                continue;
            }
            FieldSumType fieldSumType = fieldMapItem.getFieldSumType();
            if (!FieldSumType.Max.equals(fieldSumType)) {
                // 设置过滤条件，不能取到值
                e.setCustFilterExpression("false");
               e.setCustFilterDesc(
                      ResManager.loadKDString("需求申请汇总用到的【需求申请单_采购申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
                            "Requir2PurApplyConvertPlugin_0", "scmc-pm-formplugin"));
            }
            break;
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // The base handler runs before any of this plugin's changes to the target bills.
        super.afterConvert(e);

        // The two timestamp logs bracket the post-conversion work, so their difference gives its
        // duration.
        log.info("系统时间:" + System.currentTimeMillis());
        log.info("下推生成后，获取目标单据，进行采购申请单据相管逻辑设置开始！！！");

        // The presence test uses summaryschema but the value read is entryresult. Without
        // summaryschema, paramData stays null and no quantities change.
        boolean schemeExist = this.getOption().containsVariable("summaryschema");
        Map<String, BigDecimal> paramData = null;
        if (schemeExist) {
            String mapStr = this.getOption().getVariableValue("entryresult");
            // Each value is read in setQty as a map holding baseqty and auxqty for one
            // source entry id.
            paramData = (Map<String, BigDecimal>)SerializationUtils.fromJsonString(mapStr, Map.class);
        }
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.getTgtMainType().toString());

        // 采购申请单默认值设置集合
        List<DynamicObject> bills = new ArrayList<DynamicObject>(10);

        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                // With no quantity data, entries keep their converted quantities, but the bill is
                // still added below.
                if (paramData == null || paramData.isEmpty()) {
                    continue;
                }
                setQty(entry, paramData);
            }
            bills.add(bill);

        }
        // Defaults are applied once to all target bills, after the quantity overwrite.
        bills = PurApplyBillHelper.batchSetPurApplyDefValue(bills);

       log.info("系统时间:" + System.currentTimeMillis());
        log.info("下推生成后，获取目标单据，进行采购申请单据相管逻辑设置结束！！！");
    }

    /**
     * The map is declared with BigDecimal values, but each value is cast to a Map here. A row
     * whose srcbillentryid string has no entry, or an empty one, is left unchanged; otherwise
     * baseqty and auxqty are overwritten.
     */
    private void setQty(DynamicObject row, Map<String, BigDecimal> paramMap) {

        // 来源单据行ID
        String paramMapKeyStr = String.valueOf(row.get("srcbillentryid"));
        // 物料-数量
        Map mapQty = (Map)paramMap.get(paramMapKeyStr);
        if (mapQty == null || mapQty.isEmpty()) {
            return;
        }
        row.set(BASEQTY, mapQty.get("baseqty"));
        row.set(AUXQTY, mapQty.get("auxqty"));

    }
}
