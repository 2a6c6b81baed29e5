package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;

/**
 * 下推生成目标单：把源单分录按转换规则下推为目标单，并对目标单执行操作（如保存）。
 */
public class BotpHepler {

	/**
	 * Pushes the source entries by the default rule of the two entities, then runs the operation on the targets.
	 *
	 * @param entryIdAndBillIds source entry id -> source bill id
	 * @param variables         handed to the convert plug-ins as option variables
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryIdAndBillIds, String srcEntity,
			String srcEntry, String tgtEntity, String tgtEntry, String opKey, Map<String, String> variables) {
		return botpGenerateTargetBill(entryIdAndBillIds, null, srcEntity, srcEntry, tgtEntity, tgtEntry, opKey,
				variables, false);
	}

	/**
	 * Pushes the source entries by the given rule (the default rule when it is empty), then runs the operation on
	 * the targets. The success list holds the pks of the targets the operation passed.
	 *
	 * @param allOrNothing when true, nothing is kept unless the operation passes every target
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryIdAndBillIds, String ruleId,
			String srcEntity, String srcEntry, String tgtEntity, String tgtEntry, String opKey,
			Map<String, String> variables, boolean allOrNothing) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(tgtEntity);
		pushArgs.setRuleId(ruleId);
		List<ListSelectedRow> rows = new ArrayList<>(entryIdAndBillIds.size());
		entryIdAndBillIds.forEach((entryId, billId) -> rows.add(new ListSelectedRow(billId, entryId)));
		pushArgs.setSelectedRows(rows);
		if (variables != null) {
			variables.forEach(pushArgs::addCustomParam);
		}
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (!pushResult.isSuccess()) {
			return new ReturnResultInfo(false, pushResult.getMessage(), new ArrayList<>());
		}
		List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
				EntityMetadataCache.getDataEntityType(tgtEntity));
		try (TXHandle tx = TX.requiresNew(BotpHepler.class.getName())) {
			OperationResult result = OperationServiceHelper.executeOperate(opKey, tgtEntity,
					targets.toArray(new DynamicObject[0]), OperateOption.create());
			if (allOrNothing && !result.isSuccess()) {
				tx.markRollback();
				return new ReturnResultInfo(false, result.getMessage(), new ArrayList<>());
			}
			return new ReturnResultInfo(result.isSuccess(), result.getMessage(), result.getSuccessPkIds());
		}
	}
}
