/*
 * Reverses consignment settlement lots. settleReverse partitions the lot numbers by 100 and
 * queries records that settled successfully or previously failed to reverse. Each lot's ids are
 * split by the intertransaction flag, with flagged ids sent to
 * VMIInnerDealService.innerDealSettleReverse. The rest go to simpleSettleReverse on a fresh
 * instance, and both results merge into one accumulator. simpleSettleReverse builds one log,
 * reverses each lot with SettleReverseHandler and catches a lot's failure so later lots still run.
 * It marks the failed lot's records reverse-fail and saves the log once at the end.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * 寄售结算反结算
 * 
 */
public class VMISettleReverseService {
	private static final Log log = LogFactory.getLog(VMISettleReverseService.class);
	/**
	 * Log for one simpleSettleReverse call; getInstance gives each chunk its own.
	 */
	private VMISettleLogInfo settleLogInfo;

	private static String queryRecordField = "id,settletype,settlelotno,settleresult,"
			+ "billentry.purinbillentity,billentry.purinbillid,billentry.purinbillstatus,billentry.purinbillnumber," 
			+ "billentry.purinbillentryseq,billentry.purinbillentryid,"
			+ "billentry.invbillentity,billentry.invbillid,billentry.invbillstatus," 
			+ "billentry.invbillnumber,billentry.invbillentryid,billentry.invbillentryseq," 
			+ "billentry.srcbillentryid,billentry.srcbillnumber,billentry.srcbillid,billentry.srcbillform";

	public static OperationResult settleReverse(String... allSettleLotNos) {
		List<List<String>> partition = CommonUtil.partition(Arrays.asList(allSettleLotNos), 100);
		OperationResult result = new OperationResult();
		for (int i = 0; i < partition.size(); i++) {
			List<String> settleLotNos = partition.get(i);

			// Including reverse-fail lets a failed reversal be attempted again.
			QFilter settleResultFilter = new QFilter("settleresult", "in",
					new String[] { VMISettleResultEnum.SETTLESCUESS.getValue(), VMISettleResultEnum.REVERSEFAIL.getValue() });
			DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos.toArray(new String[] {}), settleResultFilter);
			Map<String, List<Long>> innerDealRecordIds = new HashMap<>(10);
			Map<String, List<Long>> isNotInnerDealRecordIds = new HashMap<>(10);
			for (Row row : query) {
				String settlelotno = row.getString("settlelotno");
				Boolean isintertransaction = row.getBoolean("isintertransaction");
				Long recordid = row.getLong("recordid");
				// Only an explicit true routes a record to the internal-transaction reversal.
				if (isintertransaction != null && !Boolean.FALSE.equals(isintertransaction)) {
					List<Long> innerRecordIds = innerDealRecordIds.get(settlelotno);
					if (innerRecordIds == null) {
						innerRecordIds = new ArrayList<>(5);
					}
					innerRecordIds.add(recordid);
					innerDealRecordIds.put(settlelotno, innerRecordIds);
				} else {
					List<Long> notRecordIds = isNotInnerDealRecordIds.get(settlelotno);
					if (notRecordIds == null) {
						notRecordIds = new ArrayList<>(5);
					}
					notRecordIds.add(recordid);
					isNotInnerDealRecordIds.put(settlelotno, notRecordIds);
				}
			}
			query.close();
			OperationResult innerSettleNoReverseOpR = new OperationResult();
			OperationResult notInnerSettleNoReverseOpR = new OperationResult();
			if (!CommonUtils.isNull(innerDealRecordIds)) {
				innerSettleNoReverseOpR = VMIInnerDealService.innerDealSettleReverse(innerDealRecordIds);
			}
			if (!CommonUtils.isNull(isNotInnerDealRecordIds)) {
				// A fresh instance per chunk keeps settleLogInfo separate between chunks.
				notInnerSettleNoReverseOpR = getInstance().simpleSettleReverse(isNotInnerDealRecordIds);
			}
			result = mergeResult(result, innerSettleNoReverseOpR, notInnerSettleNoReverseOpR);
		}
		
		return result;
	}

	private static VMISettleReverseService getInstance() {
		return new VMISettleReverseService();
	}

	/**
	 * Null results are skipped, and the message is recomputed from the combined success after each
	 * chunk.
	 */
	private static OperationResult mergeResult(OperationResult result, OperationResult innerSettleNoReverseOpR,
			OperationResult notInnerSettleNoReverseOpR) {
		if (innerSettleNoReverseOpR != null) {
			OperateHelper.mergeOpR(result, innerSettleNoReverseOpR);
		}
		if (notInnerSettleNoReverseOpR != null) {
			OperateHelper.mergeOpR(result, notInnerSettleNoReverseOpR);
		}
		
		result.setMessage(result.isSuccess()? ResManager.loadKDString("反结算成功。", "VMISettleReverseService_8", "scmc-pm-vmi")
				: ResManager.loadKDString("反结算失败。", "VMISettleReverseService_9", "scmc-pm-vmi"));
		
		return result;
	}

	/**
	 * 反结算
	 */
	private OperationResult simpleSettleReverse(Map<String, List<Long>> oneBatch) {
		// The trace span closes when the method exits, covering the log save and any thrown
		// exception.
		try (TraceSpan span = Tracer.create(this.getClass().getName(), "doSettleReverse")) {
			OperationResult result = new OperationResult();
			HashSet<Long> oneBatchRecordIds = new HashSet<>(10);
			oneBatch.forEach((k, v) -> {
				oneBatchRecordIds.addAll(v);
			});
			QFilter settleNofilter = new QFilter("id", "in", oneBatchRecordIds);
			DynamicObject[] records = BusinessDataServiceHelper.load("pm_vmisettlerecord", queryRecordField,new QFilter[] { settleNofilter });
			// The log is built before any lot runs so the catch block below can tag it.
			settleLogInfo = VMISettleLogHelper.buildSettleLog(oneBatch.keySet().toArray(new String[] {}), records);

			Map<String, ArrayList<DynamicObject>> settleNoAndRecordDym = VMISettleRecordHelper.groupBySettle(records);

			for (Map.Entry<String, ArrayList<DynamicObject>> oneSettleNoEntry : settleNoAndRecordDym.entrySet()) {
				ArrayList<DynamicObject> recordList = oneSettleNoEntry.getValue();
				Map<Long, VMISettleRecordInfo> settleRecordInfoMap = VMISettleRecordHelper.convertDynamic2Info(recordList,
						VMISettleResultEnum.REVERSESUCCESS);
				try {
					OperationResult oneSettleLotOpR = new SettleReverseHandler(settleRecordInfoMap).settleReverse();
					// Results accumulate across lots, and the message is reset after every merge.
					OperateHelper.mergeOpR(result, oneSettleLotOpR);
					result.setMessage(result.isSuccess() ? ResManager.loadKDString("反结算成功。", "VMISettleReverseService_8", "scmc-pm-vmi")
							: ResManager.loadKDString("反结算失败。", "VMISettleReverseService_9", "scmc-pm-vmi"));
				} catch (Exception e) {
					// A lot's failure is logged and tagged, and that lot's records are marked
					// reverse-fail with the message and persisted. The loop then continues with
					// the next lot.
					String msg = e.getMessage() + Arrays.toString(e.getStackTrace());
					log.error("非内部交易反结算出错：" + msg);
					settleLogInfo.addSettleLogTag(msg);
					settleLogInfo.setSettleResult(VMISettleResultEnum.REVERSEFAIL.getValue());
					VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, settleRecordInfoMap.keySet(), msg,
							VMISettleResultEnum.REVERSEFAIL);
					// 如果执行出现异常，更新寄售结算执行记录
					VMISettleRecordHelper.updateVMIRecord(settleRecordInfoMap);
					// Forces the result to fail so the final log result is reverse-fail even when
					// earlier handler results succeeded.
					result.setSuccess(false);
				}
			}
			// The final log result comes from the accumulated result; on failure, every error or
			// validation message is appended as a tag.
			settleLogInfo.setSettleResult(
					result.isSuccess() ? VMISettleResultEnum.REVERSESUCCESS.getValue() : VMISettleResultEnum.REVERSEFAIL.getValue());
			if (!result.isSuccess()) {
				result.getAllErrorOrValidateInfo().forEach(errorInfo -> {
					settleLogInfo.addSettleLogTag(errorInfo.getMessage());
				});
			}
			// Saved once per call, after all lots have been processed.
			VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
			return result;
		}
	}

}
