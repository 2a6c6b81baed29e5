/*
 * Reverses a VMI settlement for the records of one settlement log by removing the virtual
 * purchase-in bills and virtual inventory adjustment bills that the settlement produced. The
 * handler picks both entity names from the first record's source form, loads the virtual bills and
 * stops if any referenced id is missing. Otherwise it unaudits audited bills, then unsubmits
 * submitted ones, then deletes saved ones, handling adjustments before purchase-in bills at each
 * stage and returning early on the first failed operation. Every exit goes through
 * buildAndsaveOpResult, which refreshes and saves record status and deletes the records that were
 * fully reversed.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * One instance serves one settlement log: settleReverse must be called first, since it sets the
 * entity names and billIds that the other methods read.
 */
class SettleReverseHandler {

    /**
     * 单张结算日志下的传入记录
     */
    private Map<Long, VMISettleRecordInfo> oneSettleLogRecords;
    /**
     * 结算日志BillIds
     */
    private Set<Long> billIds;
    /**
     * 采购入库单实体
     */
    private String purInEntity;
    /**
     * 库存调整单实体
     */
    private String invEntity;

    /**
     * 构造函数
     *
     * @param oneSettleLogRecords 传入的结算记录Map
     */
    public SettleReverseHandler(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        // The map is stored as given, and failure messages and statuses are written into its
        // record objects.
        this.oneSettleLogRecords = oneSettleLogRecords;
    }

    /**
     * 反结算的方法入口
     */
    public OperationResult settleReverse() {

        // Fails with an exception when the map is empty, because init reads the first record; that
        // record must also have at least one entry.
        List<VMISettleRecordInfo> recordInfoList = new ArrayList<>(oneSettleLogRecords.values());
        init(recordInfoList);

        // 虚入库单和虚调整单BillId
        Map<String, HashSet<Long>> entityIds = VMISettleRecordHelper.buildEntityAndVBillIds(recordInfoList);
        // An entity missing from the helper's result becomes an empty set, so the load, validation
        // and operation steps for it are skipped.
        HashSet<Long> purInBillIds = entityIds.get(purInEntity) == null ? new HashSet<>(10) : entityIds.get(purInEntity);
        HashSet<Long> invBillIds = entityIds.get(invEntity) == null ? new HashSet<>(10) : entityIds.get(invEntity);

        // 采购入库单
        List<DynamicObject> purInBillList = new ArrayList<>(10);
        // Only id, billno and billstatus are loaded, which is enough for validation, grouping by
        // status and building failure messages.
        if (!CommonUtils.isNull(purInBillIds)) {
            DynamicObject[] purInBills = BusinessDataServiceHelper.
                    load(purInEntity, "id,billno,billstatus", new QFilter[]{new QFilter("id", "in", purInBillIds)});
            purInBillList = new ArrayList<>(Arrays.asList(purInBills));
        }

        // 库存调整单
        List<DynamicObject> invBillsList = new ArrayList<>(10);
        if (!CommonUtils.isNull(invBillIds)) {
            DynamicObject[] invBills = BusinessDataServiceHelper.
                    load(invEntity, "id,billno,billstatus", new QFilter[]{new QFilter("id", "in", invBillIds)});
            invBillsList = new ArrayList<>(Arrays.asList(invBills));
        }

        // 验证虚拟单据是否都有效（验证方法）
        List<Long> invalidPurInIds = checkIdValid(purInBillIds, purInBillList);
        List<Long> invalidInvIds = checkIdValid(invBillIds, invBillsList);

        // 只要有一个单据 Id 不存在就判定为“反结算失败的”
        if (!invalidPurInIds.isEmpty() || !invalidInvIds.isEmpty()) {
            return buildHasInvalidBillOpResult(invalidPurInIds, invalidInvIds);
        }

        // 虚拟单进行状态分组，保存、提交、审核
        Map<String, HashSet<Object>> statusPurInMap = groupByBillStatus(purInBillList);
        Map<String, HashSet<Object>> statusInvMap = groupByBillStatus(invBillsList);

        // 获取保存状态的单据Id
        HashSet<Object> saveInvBillIDs = statusInvMap.get("A") == null ? new HashSet<>(10) : statusInvMap.get("A");
        HashSet<Object> savePurInBillIDs = statusPurInMap.get("A") == null ? new HashSet<>(10) : statusPurInMap.get("A");
        // 获取审核状态的单据Id
        HashSet<Object> auditInvBillIDs = statusInvMap.get("C") == null ? new HashSet<>(10) : statusInvMap.get("C");
        // On failure nothing else runs and the current record state is saved, so bills that were
        // already unaudited stay unaudited and are not deleted.
        if (!CommonUtils.isNull(auditInvBillIDs)) {
            if (!doVirtualOp(auditInvBillIDs, "unaudit", invEntity, invBillsList, saveInvBillIDs)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }
        HashSet<Object> auditPurInBillIDs = statusPurInMap.get("C") == null ? new HashSet<>(10) : statusPurInMap.get("C");
        if (!CommonUtils.isNull(auditPurInBillIDs)) {
            if (!doVirtualOp(auditPurInBillIDs, "unaudit", purInEntity, purInBillList, savePurInBillIDs)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }

        // 获取提交状态的单据Id
        HashSet<Object> submitInvBillIDs = statusInvMap.get("B") == null ? new HashSet<>(10) : statusInvMap.get("B");
        if (!CommonUtils.isNull(submitInvBillIDs)) {
            if (!doVirtualOp(submitInvBillIDs, "unsubmit", invEntity, invBillsList, saveInvBillIDs)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }
        HashSet<Object> submitPurInBillIDs = statusPurInMap.get("B") == null ? new HashSet<>(10) : statusPurInMap.get("B");
        if (!CommonUtils.isNull(submitPurInBillIDs)) {
            if (!doVirtualOp(submitPurInBillIDs, "unsubmit", purInEntity, purInBillList, savePurInBillIDs)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }

        // 删除虚调整单
        if (!CommonUtils.isNull(saveInvBillIDs)) {
            // No success target is passed because no later step depends on which bills were
            // deleted.
            if (!doVirtualOp(saveInvBillIDs, "delete", invEntity, invBillsList, null)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }
        // 删除虚入库单
        if (!CommonUtils.isNull(savePurInBillIDs)) {
            if (!doVirtualOp(savePurInBillIDs, "delete", purInEntity, purInBillList, null)) {
                return buildAndsaveOpResult(oneSettleLogRecords);
            }
        }
        // Reaching this line does not mean success; updateRecordStatus decides per record from the
        // virtual bill ids that remain.
        return buildAndsaveOpResult(oneSettleLogRecords);
    }

    /**
     * 如果有成功的记录，则进行记录的删除操作
     * @param result 根据记录的成功信息，生成相应的操作结果
     */
    private void deleteRecordByResult(OperationResult result) {
        // Only records marked REVERSESUCCESS are in this list, so records that failed stay in
        // place with their failure messages.
        List<Object> successPkIds = result.getSuccessPkIds();
        if (!CommonUtils.isNull(successPkIds)) {
            OperateHelper.invokeBillOp("delete", "pm_vmisettlerecord", successPkIds.toArray());
        }
    }

    /**
     * 对各种虚单进行操作，并添加成功记录
     *
     * @param virtualBillIDs       虚单Id
     * @param opKey                操作key
     * @param entity               放置虚单的实体
     * @param virtualBillDymList   虚单集合
     * @param successAddTarget     成功记录Id的存放
     * @return 反馈是否操作成功
     */
    private boolean doVirtualOp(HashSet<Object> virtualBillIDs, String opKey, String entity, List<DynamicObject> virtualBillDymList, HashSet<Object> successAddTarget) {
        // An empty or null id set counts as success, so the caller can move on to the next stage.
        if (!CommonUtils.isNull(virtualBillIDs)) {
            try {
                // Ids are cast to Long for the call, so the sets built from getPkValue must hold
                // Long values.
                OperationResult opResult = OperateHelper.invokeBillOp(opKey, entity, virtualBillIDs.toArray(new Long[0]));
                // Successes are collected before the overall result is checked, so with a partial
                // failure the bills that did succeed still go on the deletion list.
                if (successAddTarget != null) {
                    successAddTarget.addAll(opResult.getSuccessPkIds());
                }
                if (opResult.isSuccess()) {
                    return true;
                } else {
                    // Failure messages are matched to records through the loaded bill list; the
                    // returned success ids are not used here.
                    updateRecordByOp(opResult, billIds, virtualBillDymList, opKey);
                    return false;
                }
            } catch (Exception e) {
                // On an exception, every record of the log (billIds is the key set of the record
                // map) is marked REVERSEFAIL with the exception text and stack trace.
                String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
                VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, billIds, exceptionMsg, VMISettleResultEnum.REVERSEFAIL);
                return false;
            }
        }
        return true;
    }

    /**
     * 有无效的虚拟单据时，构建结果
     *
     * @param invalidPurInIds 无效的虚拟采购入库单Id
     * @param invalidInvIds   无效的虚拟库存调整单Id
     * @return 反馈结算结果
     */
    private OperationResult buildHasInvalidBillOpResult(List<Long> invalidPurInIds, List<Long> invalidInvIds) {
        // Placeholders: 1 is the entity display name and 2 is the missing bill id.
        String msg = ResManager.loadKDString("%1$s ID为 %2$s 不存在。", "VMISettleReverseService_14", "scmc-pm-vmi");
        Map<Long, String> errorMsg = new HashMap<>(10);
        if (!CommonUtils.isNull(invalidInvIds)) {
            // The display name comes from entity metadata, so the message names the bill type as
            // the user sees it.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(invEntity);
            String billDisplayName = entityType.getDisplayName().toString();
            invalidInvIds.forEach(invalidInvId -> {
                errorMsg.put(invalidInvId, String.format(msg, billDisplayName, invalidInvId));
            });
        }
        if (!CommonUtils.isNull(invalidPurInIds)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(purInEntity);
            String billDisplayName = entityType.getDisplayName().toString();
            invalidPurInIds.forEach(invalidPurinId -> {
                errorMsg.put(invalidPurinId, String.format(msg, billDisplayName, invalidPurinId));
            });
        }
        // Messages are keyed by virtual bill id; if the same id appears in both lists, the
        // purchase-in message replaces the adjustment message because it is written second.
        VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, errorMsg, VMISettleResultEnum.REVERSEFAIL);
        return buildAndsaveOpResult(oneSettleLogRecords);
    }

    /**
     * 验证单据Id是否有效
     *
     * @param virtualBillIds    虚单Id
     * @param virtualBillsList  传入的虚单Id从数据库查询出的虚单
     * @return 虚单有效时，返回空集合，否则返回无效的虚单Ids
     */
    private List<Long> checkIdValid(HashSet<Long> virtualBillIds, List<DynamicObject> virtualBillsList) {

        // Both inputs empty means there was nothing to load, so there is nothing to be invalid.
        if (CommonUtils.isNull(virtualBillIds) && CommonUtils.isNull(virtualBillsList)) {
            return new ArrayList<>(5);
        }

        List<Long> virtualBillIdsDB = new ArrayList<>(10);
        List<Long> ids = new ArrayList<>(virtualBillIds);
        virtualBillsList.forEach(bill -> virtualBillIdsDB.add((Long) bill.getPkValue()));
        // Set difference of requested and loaded ids: for example, requesting {1, 2, 3} and
        // loading bills 1 and 3 returns [2].
        ids.removeAll(virtualBillIdsDB);
        return ids;
    }

    /**
     * 结算完成之后，需要执行操作的方法，比如更新单据状态。
     *
     * @param oneSettleLogRecords 传入的结算记录集
     */
    private OperationResult buildAndsaveOpResult(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        // The count is taken before the helpers run and is the denominator for full success.
        int recordSize = oneSettleLogRecords.size();
        // 更新单据状态
        oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
        oneSettleLogRecords = updateRecordStatus(oneSettleLogRecords);

        // Statuses and messages are saved before successful records are deleted, so failed records
        // keep their reasons.
        VMISettleRecordHelper.updateVMIRecord(oneSettleLogRecords);
        List<Object> successPkIds = new ArrayList<>(10);
        String settleLotNo = null;
        // The lot number of the first record iterated is used for the message, since all records
        // in the map come from one settlement log.
        for (VMISettleRecordInfo info : oneSettleLogRecords.values()) {
            if (settleLotNo == null) {
                settleLotNo = info.getSettleLotNo();
            }
            if (VMISettleResultEnum.REVERSESUCCESS.getValue().equals(info.getSettleResult())) {
                successPkIds.add(info.getId());
            }
        }
        OperationResult result = new OperationResult();
        result.setBillCount(recordSize);
        result.setSuccessPkIds(successPkIds);
        // For example, with 3 records of which 2 are REVERSESUCCESS, the result is a failure whose
        // success ids are those 2 records.
        if (successPkIds.size() == recordSize) {
            // 全部成功
            result.setSuccess(true);
        } else {
            // 存在失败的记录
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMISettleReverseService_9", "scmc-pm-vmi"));
            String msg = String.format(ResManager.loadKDString("结算批号为 %1$s 反结算失败，具体信息请查看结算记录。", "VMISettleReverseService_15", "scmc-pm-vmi"), settleLotNo);
            errorInfo.setMessage(msg);
            errorInfo.setLevel(ErrorLevel.Error);
            result.setSuccess(false);
            result.addErrorInfo(errorInfo);
        }
        // 如果操作有成功记录，需要删除记录
        deleteRecordByResult(result);
        // deleteRecordByResult has already removed the successful settlement records when this
        // result is returned.
        return result;
    }

    /**
     * 根据虚单状态，更新结算记录状态
     *
     * @param settleRecordInfoMap 结算记录信息
     * @return 更新状态后的记录信息
     */
    private Map<Long, VMISettleRecordInfo> updateRecordStatus(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {

        // An empty map is returned unchanged, leaving nothing to mark.
        if (CommonUtils.isNull(settleRecordInfoMap)) {
            return settleRecordInfoMap;
        }

        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry : settleRecordInfoMap.entrySet()) {
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            if (CommonUtils.isNull(record)) {
                continue;
            }
            // A record without entries is skipped and keeps its current result, so it is not
            // counted as a success.
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            // 判定此条记录的所有分录都没有虚入库单和虚调整单ID时，为 true
            boolean reverseSuccess = true;
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
                Long purInBillId = recordEntryInfo.getPurInBillId();
                Long invBillId = recordEntryInfo.getInvBillId();
                // Zero is treated like null, so an entry with purInBillId 0 and invBillId null
                // counts as cleared, while any non-zero id keeps the whole record from being
                // marked.
                if ((purInBillId != null && purInBillId.compareTo(0L) != 0)
                        || (invBillId != null && invBillId.compareTo(0L) != 0)) {
                    // 相关的虚拟单其中一个还存在，表明未删除成功，不做任何处理。
                    reverseSuccess = false;
                    break;
                }
            }
            // Only success is set here; failure results come from the operation helpers.
            if (reverseSuccess) {
                record.setSettleResult(VMISettleResultEnum.REVERSESUCCESS);
            }
        }
        return settleRecordInfoMap;
    }


    /**
     * 根据首条记录的源单表单确定虚调整单和虚入库单实体
     *
     * @param recordInfoList 结算记录集合
     */
    private void init(List<VMISettleRecordInfo> recordInfoList) {
        // Both entities come from the first entry of the first record, so all records passed in
        // are assumed to share one settlement model.
        String srcBillForm = recordInfoList.get(0).getEntryInfos().entrySet().iterator().next().getValue().getSrcBillForm();
        VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getVMISettleModelInfo(srcBillForm);

        this.invEntity = vmiSettleModelInfo.getVMISettleSrcBillEntity();
        this.purInEntity = vmiSettleModelInfo.getPurInBillEntity();

        // A key-set view of the record map, so it always matches the map's current keys.
        this.billIds = oneSettleLogRecords.keySet();
    }

    /**
     * 按照单据状态分组
     *
     * @param billList 单据集合
     */
    private Map<String, HashSet<Object>> groupByBillStatus(List<DynamicObject> billList) {
        // An empty map makes every status lookup return null, which the caller replaces with an
        // empty set.
        if (CommonUtils.isNull(billList)) {
            return new HashMap<>(5);
        }
        Map<String, HashSet<Object>> result = new HashMap<>(10);
        for (DynamicObject bill : billList) {
            String billstatus = bill.getString("billstatus");
            // Ids with the same status are gathered into one set, so the operation for that status
            // runs once in a batch.
            HashSet<Object> billIds = result.get(billstatus);
            if (billIds == null) {
                billIds = new HashSet<>(10);
            }
            billIds.add(bill.getPkValue());
            result.put(billstatus, billIds);
        }
        return result;
    }

    /**
     * 根据操作结果更新结算记录的失败信息，返回操作成功的单据Id
     *
     * @param operationResult  操作结果集
     * @param transferBillIds  单据Id
     * @param tarBillList      目标单据集合
     * @param opKey            操作Key
     */
    private List<Object> updateRecordByOp(OperationResult operationResult, Collection<Long> transferBillIds, List<DynamicObject> tarBillList, String opKey) {
        // Starts empty so that an exception while handling failure info returns no successes.
        List<Object> successIds = new ArrayList<>(10);
        try {
            if (!operationResult.isSuccess()) {
                // 有调用失败的单据
                Map<Long, String> opFailMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, opFailMsg, VMISettleResultEnum.REVERSEFAIL);
            }
            // Read on both the success and failure paths, so partial successes are still reported.
            successIds = operationResult.getSuccessPkIds();
        } catch (Exception e) {
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, transferBillIds, exceptionMsg, VMISettleResultEnum.REVERSEFAIL);
        }
        return successIds;
    }

}
