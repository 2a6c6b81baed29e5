/*
 * Splits purchase requisition lines into per-supplier rows from a quota calculation, keeps each
 * row's base and auxiliary quantities in step with an edited quota quantity, and turns selected
 * rows into purchase orders. On new data, afterCreateNewData queries raw quota data for the passed
 * requisition entry ids and organization, runs the quota service and fills resultentryentity.
 * beforeDoOperation blocks every operation until the order date is set. On "generateorder",
 * afterDoOperation checks the selected rows, groups them by supplier, and createOrder runs one
 * bill conversion per supplier group, then returns the created ids to the parent view.
 */
package kd.scmc.pm.formplugin.basedata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BotpHepler;
import kd.scmc.pm.business.helper.QuotaCalculImpHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.enums.UnitConvertDirEnum;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * Form plugin whose handlers share state only through the form model and the view's custom
 * parameters.
 */
public class QuotaPushOrderPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(QuotaPushOrderPlugin.class);
	private static final String ORG = "org";
	private static final String ENTRYID = "entryid";
	private static final String BILLENTRY = "billentry";
	private static final String SAVE = "save";
	private static final String SUCCESSLIST = "successlist";
//	按配额生成订单时传给单据转换的参数键
	private static final String ISQUOTA = "isquota";
//	按配额生成订单时传给单据转换的参数值
	private static final String QUOTA = "quota";

	/**
	 * Fills the result entry only when the "quotaPattern" parameter is null, empty or "A"; for any
	 * other value the form keeps its default data and the scheme controls stay visible.
	 */
	public void afterCreateNewData(EventObject evt) {
		// 入口参数
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// 配额模式参数
		String quotaParam = (String) formShowParameter.getCustomParam("quotaPattern");
		// 配额模式为空或为A时，隐藏方案参数控件并计算配额
		if (quotaParam == null || quotaParam.equals("") || quotaParam.equals("A")) {
			getView().setVisible(false, "purquotanum", "purquotaname", "quotacalrule");

			IDataModel model = this.getModel();
			// 申请单行Id
			List<Long> applyBillEntryId = (List<Long>) formShowParameter.getCustomParam(ENTRYID);
			// 组织
			Object orgId = formShowParameter.getCustomParam(ORG);
			// 订单日期
			Date bizTime = (Date) this.getModel().getValue("biztime");
			// 获得公共配额表的服务
			QuotaCalculateService impl = QuotaStrategyImpl.invokeQuotaServiceImpl();
			// Both start as null; each failing step shows an error and returns, so later steps
			// never see a null from an earlier one.
			QuotaCalculateDTO rawData = null;
			QuotaCalculateDTO result = null;
			try {
				// 查询原始数据
				rawData = impl.queryQuotaCalculateRawdata(applyBillEntryId, orgId, bizTime, getView());
			} catch (Exception e) {// 1、获取查数接口异常
				log.error("配额计算时查询原始数据出现如下异常：" + Arrays.toString(e.getStackTrace()));
				getView().showErrorNotification(ResManager.loadKDString("配额计算时查询原始数据出现如下异常：", "QuotaPushOrderPlugin_7",
						"scmc-pm-formplugin", new Object[0]).concat(e.getLocalizedMessage()));
				return;
			}
			try {
				result = impl.quotaCalculateService(rawData);
			} catch (Exception e) {// 2、配额逻辑异常
				log.error("配额逻辑出现如下异常：" + Arrays.toString(e.getStackTrace()));
				getView().showErrorNotification(ResManager.loadKDString("配额逻辑出现如下异常：", "QuotaPushOrderPlugin_8",
						"scmc-pm-formplugin", new Object[0]).concat(e.getLocalizedMessage()));
				return;
			}
			// A failed result is only logged, with no notification, so the entry stays empty and
			// the summary label keeps its initial text.
			if (!result.isSuccess()) {// 3、配额计算失败
				log.error("配额计算失败，请您核实！！！！");
				return;
			}
			// 获取配额计算结果
			List<QuotaCalculateResultDTO> calculateResult = result.getCalculateResult();
			/*
			 * 填充QuotaCalculateResultDTO数据到单据体 若配额计算结果大于0，按配额重新插入行
			 */
			if (calculateResult != null && calculateResult.size() > 0) {
				// The loop writes row indexes 0 to size-1, which matches the created rows only
				// while the entry holds no earlier rows.
				model.batchCreateNewEntryRow("resultentryentity", calculateResult.size());
				for (int rowId = 0; rowId < calculateResult.size(); rowId++) {
					QuotaCalculateResultDTO dto = calculateResult.get(rowId);
					model.setValue("resultmaterial", dto.getMaterial(), rowId);// resultentryentity
					model.setValue("resultsupplier", dto.getSupplier(), rowId);// resultentryentity
					model.setValue("quotaqty", dto.getQuotaqty(), rowId);// resultentryentity
					model.setValue("resultunit", dto.getResultunit(), rowId);// 配额单位
					model.setValue("auxqty", dto.getAuxqty(), rowId);
					model.setValue("auxunit", dto.getAuxunit(), rowId);
					model.setValue("quotasrcbillno", dto.getQuotasrcbillno(), rowId);
					model.setValue("quotarate", dto.getQuotarate(), rowId);
					model.setValue("supplyrank", dto.getSupplyrank(), rowId);
					model.setValue("allotqty", dto.getAllotqty(), rowId);
					model.setValue("srcbillid", dto.getSrcbillid(), rowId);
					model.setValue("srcbillentryid", dto.getSrcbillentryid(), rowId);
					model.setValue("baseqty", dto.getBaseqty(), rowId);
					model.setValue("baseunit", dto.getBaseunit(), rowId);
					model.setValue("maxbillqty", dto.getMaxbillqty(), rowId);
					model.setValue("minbillqty", dto.getMinbillqty(), rowId);
					model.setValue("packagebatchqty", dto.getPackagebatchqty(), rowId);
				}
				// Placeholders take the source bill count, source line count and resulting row
				// count, e.g. 2 bills with 3 lines split into 5 rows.
				String summary  =
						String.format(ResManager.loadKDString("按照配额方案计算，%1$s张（共%2$s行）采购申请单被拆分为%3$s行。", "QuotaPushOrderPlugin_3", "scmc-pm-formplugin", new Object[0]),
								result.getBillNum(),result.getBillEntryNum(),result.getBillLineNum());
				Label labelAp = this.getView().getControl("labelap");
				labelAp.setText(summary);
			}else{
				Label labelAp = this.getView().getControl("labelap");
				labelAp.setText(ResManager.loadKDString("按照配额方案计算，0张（共0行）采购申请单被拆分为0行",
						"QuotaPushOrderPlugin_9", "scmc-pm-formplugin", new Object[0]));
			}

		}

	}

	/**
	 * Runs before every operation on this form, not only "generateorder", and cancels it while the
	 * order date is empty; createOrder later calls getTime() on this date.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Date biztime = (Date) model.getValue("biztime");
		if (biztime == null) {

				view.showTipNotification(ResManager.loadKDString("订单日期是必填字段，请您选择。", "QuotaPushOrderPlugin_4", "scmc-pm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

	}

	/**
	 * Recomputes quantities only for quotaqty edits; each setValue below raises its own change
	 * event with another field key, so it does not loop back here.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();
		for (int i = 0; i < changeSet.length; ++i) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			DynamicObject dataEntity = changeData.getDataEntity();
			int rowIndex = changeData.getRowIndex();
			// These checks skip an unchanged entry and go on with the rest of the change set.
			if (newValue == null && oldValue == null) {
				continue;
			}
			if ((newValue != null) && newValue.equals(oldValue)) {
				continue;
			}
			// Reference values count as unchanged when both point to the same primary key, e.g.
			// re-picking the same supplier.
			if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject)
					&& (((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue()))) {
				continue;
			}
			// compareTo ignores scale, so 1.0 replaced by 1.00 is skipped, which equals() would
			// not do.
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
					&& ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
				continue;
			}

			// 配额数量变化，计算基本单位数量和辅助单位数量
			if ("quotaqty".equals(fieldKey)) {
				DynamicObject auxUnit = dataEntity.getDynamicObject("auxunit");
				DynamicObject material = dataEntity.getDynamicObject("resultmaterial");
				// The material's master record supplies both the id used for unit conversion and
				// the unit conversion direction.
				DynamicObject masterid = material.getDynamicObject("masterid");
				Long materialmasterid = (Long) masterid.getPkValue();
				DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
				DynamicObject resultUnit = dataEntity.getDynamicObject("resultunit");
				BigDecimal resultQty = (BigDecimal) newValue;

				// 基本单位数量（配额单位转基本单位）
				BigDecimal baseUnitQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, resultUnit, resultQty,
						baseUnit);
				// Base quantity is converted from the quota unit to the base unit through the
				// material's conversion rate.
				model.setValue("baseqty", baseUnitQty, rowIndex);

				// 计算辅助单位数量
				String unitConvertDir = masterid.getString("unitconvertdir");
				// Auxiliary quantity is recalculated only for these two conversion directions; for
				// any other direction auxqty keeps its earlier value.
				if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
						|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
					BigDecimal changeAuxQty = QuotaCalculImpHelper.changeAuxQty(material, auxUnit, resultUnit,
							resultQty);
					model.setValue("auxqty", changeAuxQty, rowIndex);
				}
			}
		}
	}

	/**
	 * Acts only after "generateorder"; other operation keys fall through with nothing done.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		if ("generateorder".equals(key)) { // 生成订单
			// 根据供应商将单据体选中的行分组生成订单
			DynamicObject bill = model.getDataEntity(true);
			DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("resultentryentity");
			List<Integer> qtyEmptyRow = new ArrayList<>();
			EntryGrid entry = this.getControl("resultentryentity");
			int[] selectRows = entry.getSelectRows();
			// Bounds the loop by the row count, and the check below skips selected indexes outside
			// the entry.
			int size = selectRows.length > entryRow.size() ? entryRow.size() : selectRows.length;
			for (int rowIndex = 0; rowIndex < size; ++rowIndex) {
				int selectRow = selectRows[rowIndex];
				if (selectRow < 0 || selectRow >= entryRow.size()) {
					continue;
				}
				DynamicObject row = entryRow.get(selectRow);
				BigDecimal quotaqty = row.getBigDecimal("quotaqty");
				if (BigDecimal.ZERO.compareTo(quotaqty) == 0) {
					// Shown row numbers are 1-based, so a zero quantity at selected index 2 is
					// reported as row 3.
					int rowNum = selectRow + 1;
					qtyEmptyRow.add(Integer.valueOf(rowNum));
				}
			}
			// All zero-quantity rows are listed at once, e.g. [1, 3], and no order is created.
			if (qtyEmptyRow.size() > 0) {
				view.showTipNotification(
						String.format(ResManager.loadKDString("数字行%1$s，请填写“配额数量”。", "QuotaPushOrderPlugin_5", "scmc-pm-formplugin", new Object[0]), qtyEmptyRow));
				return;
			}
			// With no selection the loop above runs zero times, so this message is the only
			// outcome.
			if (selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行", "QuotaPushOrderPlugin_0", "scmc-pm-formplugin", new Object[0]));
			} else {
				// Keys are supplier ids; a supplier with several selected rows keeps all of them,
				// and each key yields one conversion call.
				MultiValuedMap<Long, DynamicObject> map = new ArrayListValuedHashMap(selectRows.length);
				for (int i = 0; i < selectRows.length; ++i) {
					int rowIndex = selectRows[i];
					DynamicObject supplier = (DynamicObject) this.getModel().getValue("resultsupplier", rowIndex);
					Long supplierId = (Long) supplier.getPkValue();
					DynamicObject row = this.getModel().getEntryRowEntity("resultentryentity", rowIndex);
					map.put(supplierId, row);
				}
				this.createOrder(selectRows, map);
			}
		}

	}

	/**
	 * 新建订单
	 */
	protected void createOrder(int[] selectRows, MultiValuedMap<Long, DynamicObject> rowSupplier) {
		// Maps source requisition entry id to its bill id; refilled for each supplier group and
		// cleared after its conversion.
		Map<Long, Long> sourceIdMap = new HashMap<>(selectRows.length);
		// 源单转换目标单 的各项 参数
		Map<String, String> param = new HashMap<>(selectRows.length);
		Map<String, Object> subParam = new HashMap<>(16);
		// Keyed by outcome, so it keeps at most two entries and a later group's message replaces
		// an earlier one with the same outcome; only one failure message can be shown.
		Map<Boolean, String> outcomeMessages = new HashMap<>(rowSupplier.size());
		List<Object> successList = new ArrayList<>(selectRows.length);
		Date bizTime = (Date) this.getModel().getValue("biztime");
		for (Long groupKey : rowSupplier.keySet()) {
			// Re-added for each group because param is cleared after every conversion.
			param.put("biztime", String.valueOf(bizTime.getTime()));
			param.put(ISQUOTA, QUOTA);
			Collection<DynamicObject> groupValue = rowSupplier.get(groupKey);
			for (DynamicObject entryRow : groupValue) {
				BigDecimal baseQty = entryRow.getBigDecimal("baseqty");
				// Only an exact zero base quantity skips the row; a null base quantity is still
				// sent.
				if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				subParam.put("supplier", entryRow.getDynamicObject("resultsupplier").getPkValue());
				subParam.put("qty", entryRow.getBigDecimal("quotaqty"));
				subParam.put("baseqty", baseQty);
				subParam.put("auxqty", entryRow.getBigDecimal("auxqty"));
				try {
					// Keyed by source entry id, so two rows of one group from the same requisition
					// line leave only the later row's quantities.
					param.put(entryRow.get("srcbillentryid").toString(), JSONUtils.toString(subParam));
				} catch (IOException e) {
					log.error(e.fillInStackTrace());
					throw new KDBizException(ResManager.loadKDString("JOSN转换异常", "QuotaPushOrderPlugin_1", "scmc-pm-formplugin", new Object[0]));
				}
				Long billEntryID = (Long) entryRow.getLong("srcbillentryid");
				Long billID = (Long) entryRow.getLong("srcbillid");
				sourceIdMap.put(billEntryID, billID);
				// subParam is reused across rows and cleared so each JSON holds one row's values.
				subParam.clear();
			}
			// Called once per supplier group, even when every row of the group was skipped and
			// sourceIdMap is empty.
			ReturnResultInfo resultInfo = BotpHepler.botpGenerateTargetBill(sourceIdMap, "pm_purapplybill", BILLENTRY,
					"pm_purorderbill", BILLENTRY, SAVE, param);
			if (resultInfo.isSuccess()) {
				successList.addAll(resultInfo.getSuccessList());
			}
			outcomeMessages.put(resultInfo.isSuccess(), resultInfo.getMessage());
			param.clear();
			sourceIdMap.clear();
		}
		boolean allSuccess = true;
		String message = null;
		// Any false outcome marks the run as failed and supplies the message shown.
		for (Map.Entry<Boolean, String> entryInfo : outcomeMessages.entrySet()) {
			if (entryInfo.getKey() != null && entryInfo.getKey().equals(Boolean.FALSE)) {
				message = entryInfo.getValue();
				allSuccess = false;
				break;
			}
		}
		// Only when every group succeeded are the order date and collected ids returned to the
		// parent and the view closed; otherwise the view stays open and the success list is not
		// returned.
		if (allSuccess) {
//			成功，关闭界面
			Map<String, Object> returnData = new HashMap<>(2);
			returnData.put("biztime", bizTime);
			returnData.put(SUCCESSLIST, successList);
			this.getView().returnDataToParent(returnData);
			getView().close();
		} else {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("所选数据%1$s", "QuotaPushOrderPlugin_2", "scmc-pm-formplugin", new Object[0]), message));
		}

	}
}
