/*
 * Settles VMI ownership-transfer bills: the static entry picks a concrete subclass by settle type,
 * loads the requested pm_transferbill entries, trims unrequested entries and splits bills by their
 * internal-transaction flag. Internal-transaction bills go to VMIInnerDealService; the rest pass a
 * parameter check, the subclass pre-hook, grouping by source bill form and a settlement-model
 * check. Each source group then runs a fixed chain of actions that share one context and one
 * record map, and records and log are saved at the end. The instance fields result, settleLogInfo
 * and allSettleRecordInfoMap are written by several steps in turn, so doSettle relies on
 * doSimpleSettle having built settleLogInfo first.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.action.AbstractVMISettleAction;
import kd.scmc.pm.vmi.business.service.settle.action.AddVirtualBillInfoAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillAuditOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillSubmitOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.FilterSourceBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GenereateSettleBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GetCurrentSettleQtyAction;
import kd.scmc.pm.vmi.business.service.settle.action.UpdateSettleRecordAction;
import kd.scmc.pm.vmi.business.service.settle.factory.VMISettleFactory;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * VMI物权转移结算
 */
public abstract class VMISettleService {

    private static final Log log = LogFactory.getLog(VMISettleService.class);

    /**
     * Built at the start of doSimpleSettle and then tagged and saved by doSettle's catch and
     * finally blocks, so it must be set before doSettle runs.
     */
    private VMISettleLogInfo settleLogInfo;

    /**
     * 所有的结算记录信息
     */
    private Map<Long, VMISettleRecordInfo> allSettleRecordInfoMap = new HashMap<>();

    /**
     * 最终的结算结果
     */
    private VMISettleResult result = new VMISettleResult();

    /**
     * 结算入口
     * 
     * @param settleParam
     *            结算参数
     * @return 结算结果
     */
    public static VMISettleResult vmiSettle(VMISettleParam settleParam) {
        log.info("vmiSettle方法 结算参数为：" + settleParam);
        // The factory returns null when no subclass is registered for the settle type, which is
        // turned into a business exception below.
        VMISettleService vmiSettleService = VMISettleFactory.getInstance(settleParam.getSettleType());
        if (vmiSettleService == null) {
            // 未找到对应的结算类型，不能进行结算
            throw new KDBizException(ResManager.loadKDString("未找到对应的结算类型，不能进行结算", "VMISettleService_15",
                    "scmc-pm-vmi", new Object[0]));
        }
        // Each call runs on the instance the factory returns, whose fields are filled and read by
        // the steps of executeSettle.
        return vmiSettleService.executeSettle(settleParam);
    }

    /**
     * 按内部交易与非内部交易分别结算
     * 
     * @param settleParam
     *            结算参数
     * @return 结算结果
     */
    private VMISettleResult executeSettle(VMISettleParam settleParam) {
        // Keys are transfer entry ids and values their bill ids; only the keys drive the load, and
        // the values are later used to check each entry's membership.
        Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
        // 通过参数加载待结算单
        DynamicObject[] settleBills = BusinessDataServiceHelper.load("pm_transferbill", getSelectField(),
                new QFilter[] {new QFilter("billentry.id", "in", transferEntryIdAndBillIdMap.keySet())}, "srcbillform");
        // 移除不在待结算行中的分录
        settleBills = filterNeedSettleTransferBills(settleBills, transferEntryIdAndBillIdMap);
        // Internal-transaction bills are settled first, and their result replaces the result field
        // outright.
        DynamicObject[] innerDealBills = getIsInnerDealBill(settleBills, true);

        if (!CommonUtils.isNull(innerDealBills)) {
            VMISettleParam innerSettleParam = rebuildSettleParam(innerDealBills, settleParam);
            // Inner settlement is delegated to VMIInnerDealService, so no settle log or settle
            // record from this class is built for these bills.
            result = doInnerDealSettle(innerSettleParam, innerDealBills);
        }
        // Non-internal bills are settled second, and their result is merged into whatever the
        // internal pass produced.
        DynamicObject[] notInnerDealsettleBills = getIsInnerDealBill(settleBills, false);
        if (!CommonUtils.isNull(notInnerDealsettleBills)) {
            VMISettleParam isNotInnerSettleParam = rebuildSettleParam(notInnerDealsettleBills, settleParam);
            result.merge(doSimpleSettle(isNotInnerSettleParam, notInnerDealsettleBills));
        }

        return result;
    }

    /**
     * 根据settleBills重新组装结算参数的选择行和单据id
     */
    private VMISettleParam rebuildSettleParam(DynamicObject[] settleBills, VMISettleParam settleParam) {
        // Given no bills, the caller's parameter is returned unchanged instead of a new one with
        // an empty map.
        if (CommonUtils.isNull(settleBills)) {
            return settleParam;
        }
        // Rebuilt from the trimmed bills, so entries dropped by filterNeedSettleTransferBills or
        // by the inner/non-inner split never reach the sub-settlement; e.g. bill 100 keeping
        // entries 1 and 2 gives {1=100, 2=100}.
        Map<Long, Long> sourceMap = new HashMap<>(10);
        for (int i = 0; i < settleBills.length; i++) {
            DynamicObject settleBill = settleBills[i];
            Long billId = (Long)settleBill.getPkValue();
            DynamicObjectCollection billEntry = settleBill.getDynamicObjectCollection("billentry");
            if (!CommonUtils.isNull(billEntry)) {
                for (DynamicObject entry : billEntry) {
                    Long entryId = (Long)entry.getPkValue();
                    sourceMap.put(entryId, billId);
                }
            }
        }
        // The new parameter keeps the settle type and the extra parameter map, but carries only
        // the entries of the given bills.
        VMISettleParam param = new VMISettleParam(settleParam.getSettleType());
        param.setParam(settleParam.getParam());
        param.setTransferEntryIdAndBillIdMap(sourceMap);
        return param;
    }

    /**
     * 区分内部交易与非内部交易
     * 
     * @param settleBills
     *            结算单
     * @param isInner
     *            是否内部交易
     * @return 按isInner筛选后的结算单
     */
    private DynamicObject[] getIsInnerDealBill(DynamicObject[] settleBills, boolean isInner) {
        // A null or empty input yields an empty array, which the caller's isNull check then skips.
        if (settleBills == null || settleBills.length == 0) {
            return new DynamicObject[0];
        }
        List<DynamicObject> bills = new ArrayList<>(10);
        for (int i = 0; i < settleBills.length; i++) {
            DynamicObject settleBill = settleBills[i];
            // Each bill's flag is compared with the requested side, so every bill lands in exactly
            // one of the two calls; input order is kept.
            boolean isInnerFromDB = settleBill.getBoolean("isintertransaction");
            if (isInner == isInnerFromDB) {
                bills.add(settleBill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * Runs the non-internal path: check, subclass pre-hook, model lookup and grouping, then
     * per-group settlement and the subclass post-hook.
     */
    private VMISettleResult doSimpleSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
        // 构建结算日志信息
        settleLogInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
        // 参数检查
        String checkParamErrorStr = checkSettleParam(settleParam);
        // On a bad parameter the shared result is marked failed and returned before any bill is
        // touched; the log built above is only tagged here, not saved.
        if (!StringUtils.isBlank(checkParamErrorStr)) {
            settleLogInfo.addSettleLogTag(checkParamErrorStr);
            result.setSuccess(false);
            result.setMessage(checkParamErrorStr);
            return result;
        }
        // 结算前的处理
        settleBills = beforeDoSettleAction(settleBills, settleParam);
        // 记录处理后的待结算物权转移单信息
        VMISettleLogHelper.addTransferBillInfo(settleLogInfo, settleBills);

        // 通过待结算单获取待结算的行和单据id
        Map<Long, Long> transferEntryIdAndBillIdMap = getSettleTransferEntryIdAndBillIdMap(settleBills);
        log.info("vmiSettle方法 结算方式差异处理后的待结算的行id与单id为 ： " + transferEntryIdAndBillIdMap);
        // 获取单据关联的结算模型信息
        Map<String, VMISettleModelInfo> settleModelInfoMap = getSettleModelFromSettleBills(settleBills);
        log.info("vmiSettle方法 获取的结算模型的信息为：" + settleModelInfoMap);
        // 结算单按源单实体分组
        Map<String, List<DynamicObject>> groupBySrcBillEntity = groupBySrcEntity(settleBills);

        // 检查结算模型是否有效
        String checkSettleModelErrMsg = checkSettleModel(groupBySrcBillEntity, settleModelInfoMap);
        // A model problem fails every bill of this pass; the log is saved here because doSettle,
        // which normally saves it, is not reached.
        if (!CommonUtils.isNull(checkSettleModelErrMsg)) {
            settleLogInfo.addSettleLogTag(checkSettleModelErrMsg);
            VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
            result.setSuccess(false);
            // The values are bill ids, deduplicated by the set; e.g. entries {1=100, 2=100, 3=200}
            // add fail ids 100 and 200.
            result.getFailIds().addAll(new HashSet<>(transferEntryIdAndBillIdMap.values()));
            result.setMessage(checkSettleModelErrMsg);
            return result;
        }

        // 按结算模型分别进行结算
        result = doSettle(settleModelInfoMap, groupBySrcBillEntity, settleParam);

        // 结算后的处理
        afterDoSettleAction(result);

        // The post-hook has already seen this result, so any change it made to the object is part
        // of what is returned.
        return result;
    }

    /**
     * Copies the array into a list because VMIInnerDealService takes a list.
     */
    private VMISettleResult doInnerDealSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
        List<DynamicObject> innerDealBills = new ArrayList<>(10);
        Collections.addAll(innerDealBills, settleBills);
        return VMIInnerDealService.innerDealSettle(innerDealBills, settleParam);
    }

    /**
     * Settles each source-entity group in turn, merging each group's outcome into the shared
     * result; records of every group that got as far as building them are saved in the finally
     * block, along with the settle log.
     */
    private VMISettleResult doSettle(Map<String, VMISettleModelInfo> schemes,
        Map<String, List<DynamicObject>> groupBySrcBillEntity, VMISettleParam settleParam) {
        // The trace span is closed by try-with-resources after the finally block below has run.
        try (TraceSpan span = Tracer.create(getClass().getName(), "doSettle")) {
            // Stays null if an exception occurs before the first group builds its records, in
            // which case the catch block adds no record or fail id.
            Map<Long, VMISettleRecordInfo> settleRecordInfoMap = null;
            try {
                for (Map.Entry<String, List<DynamicObject>> entityAndSettleBills : groupBySrcBillEntity.entrySet()) {
                    String entityKey = entityAndSettleBills.getKey();
                    // checkSettleModel has already rejected null keys and keys without a model, so
                    // the model fetched here is non-null.
                    VMISettleModelInfo vmiSettleModelInfo = schemes.get(entityKey);
                    // 该源单实体下的结算单
                    List<DynamicObject> transferBills = entityAndSettleBills.getValue();
                    // Entry map limited to this group's bills, distinct from the whole-pass map in
                    // settleParam.
                    Map<Long, Long> transferEntryIdAndBillIdMap =
                        getSettleTransferEntryIdAndBillIdMap(transferBills.toArray(new DynamicObject[0]));

                    // 初始化结算记录信息
                    settleRecordInfoMap = VMISettleRecordHelper.buildTransferBillInfo4Record(transferBills, settleParam);

                    // 结算一个源单实体的物权转移单
                    result.merge(settleOneSrcEntity(transferBills, transferEntryIdAndBillIdMap, vmiSettleModelInfo,
                        settleParam, settleRecordInfoMap));
                    // Added once the group settled; the catch block adds the group that threw, so the
                    // finally block saves the records of both.
                    allSettleRecordInfoMap.putAll(settleRecordInfoMap);
                }
                // The finally block still runs before this return, so records and log are saved on
                // success too.
                return result;
            } catch (Exception e) {
                // The exception message and its full stack trace are joined into one string that
                // goes to the log, the records and the result message.
                String stackTrace = e.getMessage() + Arrays.toString(e.getStackTrace());
                String errorMsg = ResManager.loadKDString(String.format("结算异常。%1$s ", stackTrace),
                    "VMISettleService_14", "scmc-pm-vmi", new Object[0]);
                log.error(errorMsg);

                // 异常时也要把失败信息记入结算记录
                VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap,
                    settleParam.getTransferEntryIdAndBillIdMap().values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
                // Only the group being settled when the exception occurred is marked failed here;
                // groups settled earlier keep the outcome already merged into result.
                if (settleRecordInfoMap != null) {
                    allSettleRecordInfoMap.putAll(settleRecordInfoMap);
                    // Keys of the record map are the bill ids, matching what buildSettleResult
                    // reports.
                    result.getFailIds().addAll(settleRecordInfoMap.keySet());
                }
                settleLogInfo.addSettleLogTag(errorMsg);

                result.setSuccess(false);
                result.setMessage(errorMsg);
            } finally {
                // Saves every record gathered so far, whether the loop finished or threw.
                VMISettleRecordHelper.saveVMIRecord(allSettleRecordInfoMap);
                // The log outcome follows the merged result, so one failed group marks the whole
                // log as failed.
                if (result.isSuccess()) {
                    settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
                } else {
                    settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
                }
                // Appends the per-source-bill-number failure messages collected in the result.
                settleLogInfo.addSettleLogTag(result.getSettleFailBillNoAndMsgs().toString());
                VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
            }
        }
        // Reached only after the catch block, since the successful path returns inside the try.
        return result;
    }

    /**
     * 移除不在待结算行中的分录
     */
    protected DynamicObject[] filterNeedSettleTransferBills(DynamicObject[] settleBills,
        Map<Long, Long> transferEntryIdAndBillIdMap) {
        // Edits each bill's entry collection in place and returns the same array; a bill whose
        // entries are all removed stays in the array with an empty collection.
        for (DynamicObject bill : settleBills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            // Walks backwards so removing an entry does not shift entries not yet visited; e.g.
            // [A, B, C] with B unrequested: i=2 keeps C, i=1 removes B, i=0 keeps A.
            for (int i = billEntrys.size() - 1; i >= 0; i--) {
                DynamicObject entry = billEntrys.get(i);
                Long entryPkValue = (Long)entry.getPkValue();
                if (!transferEntryIdAndBillIdMap.containsKey(entryPkValue)) {
                    billEntrys.remove(i);
                }
            }
        }
        return settleBills;
    }

    /**
     * Runs the action chain for one source entity; exceptions from any action propagate to
     * doSettle's catch.
     */
    private VMISettleResult settleOneSrcEntity(List<DynamicObject> transferBills,
        Map<Long, Long> transferEntryIdAndBillIdMap, VMISettleModelInfo vmiSettleModelInfo, VMISettleParam settleParam,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) throws Exception {

        log.info("vmiSettle方法 单个来源的待结算的行id与单id为 ： " + transferEntryIdAndBillIdMap);
        // 构造结算上下文
        VMISettleContext context =
            buildVMISettleContext(transferBills, transferEntryIdAndBillIdMap, settleParam, vmiSettleModelInfo);
        // 获取结算时所有的action
        List<AbstractVMISettleAction> settleActions = getSettleActions(context, settleRecordInfoMap);
        // 按次序进行结算操作
        for (AbstractVMISettleAction action : settleActions) {
            // Context and record map are set again on each action just before it runs, so every
            // action works on the same shared objects.
            action.setSettleContext(context);
            action.setSettleRecordInfoMap(settleRecordInfoMap);
            action.doAction();
        }
        // The outcome is read from the record map after all actions have updated it, not from the
        // actions themselves.
        return buildSettleResult(settleRecordInfoMap);

    }

    /**
     * Turns the record map into a result: success only when every record succeeded, so an empty
     * map gives success with empty lists.
     */
    private VMISettleResult buildSettleResult(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        VMISettleResult result = new VMISettleResult();
        List<Long> settleFailId = new ArrayList<>(10);
        List<Long> successId = new ArrayList<>(10);
        // 结算成功的记录Ids
        List<Object> recordIds = new ArrayList<>(10);
        Map<Long, String> failIdAndErrorMsg = new HashMap<>(10);
        Map<String, String> failBillNoAndErrorMsg = new HashMap<>(10);
        boolean success = true;
        for (Map.Entry<Long, VMISettleRecordInfo> entry : settleRecordInfoMap.entrySet()) {
            Long billId = entry.getKey();
            VMISettleRecordInfo recordInfo = entry.getValue();
            if (recordInfo.isSettleSuccess()) {
                recordIds.add(recordInfo.getId());
                successId.add(billId);
            } else {
                // 失败时取第一行的源单编号记录失败原因
                Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
                if (!CommonUtils.isNull(entryInfos)) {
                    // The entry taken is the first one the entry map's iterator yields; its source
                    // bill number keys the failure message.
                    VMISettleRecordEntryInfo row = entryInfos.entrySet().iterator().next().getValue();
                    if (row != null) {
                        // Records whose first rows share a source bill number overwrite one
                        // another here, though failIdAndErrorMsg still keeps one message per bill
                        // id.
                        failBillNoAndErrorMsg.put(row.getSrcBillNumber(), recordInfo.getSettledetails());
                    }
                }
                success = false;
                settleFailId.add(billId);
                failIdAndErrorMsg.put(billId, recordInfo.getSettledetails());
            }
        }
        result.setSuccess(success);
        result.setFailIds(settleFailId);
        result.setSuccessIds(successId);
        result.setSettleSuccessRecordIds(recordIds);
        result.setSettleFailMsgs(failIdAndErrorMsg);
        result.setSettleFailBillNoAndMsgs(failBillNoAndErrorMsg);
        return result;
    }

    /**
     * 通过待结算物权转移单获取单据对应的结算模型
     */
    protected Map<String, VMISettleModelInfo> getSettleModelFromSettleBills(DynamicObject[] settleBills) {
        // 拿待结算单的源单实体获取结算模型信息
        HashSet<String> srcEntitys = new HashSet<>();
        // Source entities are collected into a set, so each model is looked up once however many
        // bills share it.
        for (DynamicObject bill : settleBills) {
            DynamicObject srcEntityDymObj = bill.getDynamicObject("srcbillform");
            // 源单实体为空的单据由checkSettleModel给出提示
            if (srcEntityDymObj == null) {
                continue;
            }
            srcEntitys.add((String)srcEntityDymObj.getPkValue());
        }
        List<String> list = new ArrayList<>(srcEntitys);

        // 用源单实体获取可用的结算模型
        return VMISettleModelHelper.getVMISettleModelInfoMap(list);
    }

    /**
     * 按源单实体分组
     */
    private Map<String, List<DynamicObject>> groupBySrcEntity(DynamicObject[] settleBills) {
        // Bills without a source bill form are grouped under a null key, which checkSettleModel
        // rejects.
        Map<String, List<DynamicObject>> map = new HashMap<>(10);
        for (DynamicObject bill : settleBills) {
            DynamicObject srcBillEntityDym = (DynamicObject)bill.get("srcbillform");
            String srcBillEntity = (srcBillEntityDym == null ? null : (String)srcBillEntityDym.getPkValue());

            List<DynamicObject> oneSrcEntitySettleBills = map.get(srcBillEntity);
            if (oneSrcEntitySettleBills == null) {
                oneSrcEntitySettleBills = new ArrayList<>(10);
            }
            oneSrcEntitySettleBills.add(bill);
            // Re-putting the list is harmless for an existing group and stores it for a new one.
            map.put(srcBillEntity, oneSrcEntitySettleBills);
        }
        return map;
    }

    /**
     * 获取待结算的行id与单据id
     */
    protected Map<Long, Long> getSettleTransferEntryIdAndBillIdMap(DynamicObject[] settleBills) {
        // Covers every entry remaining on the bills; a bill with no entries contributes nothing.
        Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
        for (DynamicObject bill : settleBills) {
            Long billId = (Long)bill.getPkValue();
            DynamicObjectCollection billentry = (DynamicObjectCollection)bill.get("billentry");
            if (billentry != null && billentry.size() > 0) {
                for (int i = 0; i < billentry.size(); i++) {
                    Long billEntryId = (Long)billentry.get(i).getPkValue();
                    transferEntryIdAndBillIdMap.put(billEntryId, billId);
                }
            }
        }
        return transferEntryIdAndBillIdMap;
    }

    /**
     * Returns null when the parameter is usable, otherwise a localized message that the caller
     * treats as failure.
     */
    private String checkSettleParam(VMISettleParam settleParam) {
        if (settleParam == null) {
            log.error("结算参数为空，不能进行结算");
            return ResManager.loadKDString("结算参数为空，不能进行结算", "VMISettleService_1", "scmc-pm-vmi",
                new Object[0]);
        }
        Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
        if (CommonUtils.isNull(transferEntryIdAndBillIdMap)) {
            log.error("待结算数据为空。");
            return ResManager.loadKDString("待结算数据为空。", "VMISettleService_2", "scmc-pm-vmi",
                new Object[0]);
        }
        return null;
    }

    /**
     * Fields loaded for each transfer bill and its entries; subclasses may override to load more,
     * and the actions read their data from these loaded fields.
     */
    protected String getSelectField() {
        return "org,purorg,billno,biztime,isintertransaction,srcbillform,billentry.material,billentry.unit,billentry.qty,billentry.baseunit,billentry.baseqty,billentry.supplier,"
            + "billentry.auxunit,billentry.auxqty,"
            + "billentry.entrysettleorg,billentry.entryreqorg,billentry.joinqty,billentry.joinbaseqty,billentry.joinauxqty,"
            + "billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,"
            + "billentry.price,billentry.seq,billentry.istax,billentry.taxrateid,billentry.taxrate,billentry.amountandtax,billentry.priceandtax,billentry.srcbillnumber,billentry.srcbillid";
    }

    /**
     * Order matters: quantities are fetched before the virtual settle bill is generated, submitted
     * and audited, and records are updated last; subclasses may override to change the chain.
     */
    protected List<AbstractVMISettleAction> getSettleActions(VMISettleContext context,
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        ArrayList<AbstractVMISettleAction> actions = new ArrayList<AbstractVMISettleAction>();
        // 1,过滤源单
        actions.add(new FilterSourceBillAction(context, settleRecordInfoMap));
        // 2,获取本次结算数量
        actions.add(new GetCurrentSettleQtyAction(context, settleRecordInfoMap));
        // 3,生成结算单
        actions.add(new GenereateSettleBillAction(context, settleRecordInfoMap));
        // 4,把虚拟结算单信息填入settleRecordInfoMap
        actions.add(new AddVirtualBillInfoAction(context, settleRecordInfoMap));
        // 5,提交虚拟结算单
        actions.add(new DoVirtualBillSubmitOperationAction(context, settleRecordInfoMap));
        // 6,审核虚拟结算单
        actions.add(new DoVirtualBillAuditOperationAction(context, settleRecordInfoMap));
        // 7,更新结算记录
        actions.add(new UpdateSettleRecordAction(context, settleRecordInfoMap));
        return actions;
    }

    /**
     * Subclass pre-hook; the array it returns, not the one passed in, is what gets logged, grouped
     * and settled.
     */
    protected abstract DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam);

    /**
     * Subclass post-hook, called after doSettle with its result even when that result is a
     * failure, but not on the earlier parameter or model failure paths.
     */
    protected abstract void afterDoSettleAction(VMISettleResult settleResult);

    /**
     * 检查结算模型是否都可以使用
     * 
     * @param groupBySrcBillEntity
     *            按源单实体分组的结算单
     * @param schemes
     *            结算模型
     * @return 错误信息
     */
    private String checkSettleModel(Map<String, List<DynamicObject>> groupBySrcBillEntity,
        Map<String, VMISettleModelInfo> schemes) {
        // 结算模型为null，或者结算模型为空
        if (schemes == null || schemes.isEmpty()) {
            // An empty model map is reported before the null-entity check, so that message takes
            // precedence.
            return ResManager.loadKDString("请配置VMI结算模型后再进行结算。", "VMISettleService_9", "scmc-pm-vmi",
                new Object[0]);
        }
        // 获取模型单据实体数据集合
        List<String> modelEntityList = new ArrayList<>(schemes.keySet());
        // 源单实体集合
        List<String> srcEntityList = new ArrayList<>(groupBySrcBillEntity.keySet());
        // A null key means at least one bill has no source bill form.
        if (srcEntityList.contains(null)) {
            return ResManager.loadKDString("物权转移单源单实体为空，无法进行结算，请调整后再试。", "VMISettleService_10",
                "scmc-pm-vmi", new Object[0]);
        }
        // Leaves only source entities with no model; e.g. sources [A, B] with models [A] leaves
        // [B], reported as "[B]" in the message.
        srcEntityList.removeAll(modelEntityList);

        if (srcEntityList.size() > 0) {
            return String.format(ResManager.loadKDString("%1$s 未找到匹配地结算模型。", "VMISettleService_11",
                "scmc-pm-vmi", new Object[0]), srcEntityList);
        }

        // Null signals that every group has a usable model.
        return null;

    }

    protected VMISettleContext buildVMISettleContext(List<DynamicObject> bills,
        Map<Long, Long> transferEntryIdAndBillIdMap, VMISettleParam param, VMISettleModelInfo vmiSettleModelInfo) {
        VMISettleContext context = new VMISettleContext();
        context.setTransferBill(bills);
        context.setSettleType(param.getSettleType());
        context.setTransferEntryIdAndBillIdMap(transferEntryIdAndBillIdMap);
        context.setSettleModelInfo(vmiSettleModelInfo);
        context.setParamMap(param.getParam());
        // The model must be non-null here; checkSettleModel guarantees that for groups reached
        // through doSettle.
        context.setInvInEntity(vmiSettleModelInfo.getVMISettleSrcBillEntity());
        context.setPurInEntity(vmiSettleModelInfo.getPurInBillEntity());
        return context;
    }
}
