/*
 * Checks imported source-list bills and adds error messages to each bill's validation result.
 * preparePropertys names the header and row fields to load. validate then walks each bill: it
 * passes over bills lacking an org or supplier, may vet the supplier through validSupplier, and
 * runs row checks. Each group of checks is switched on by a flag in the validation's custom
 * parameter string, looked up by a PARA_ key, and runs only when that flag reads "true" in any
 * case. Master data is looked up within the base data visible to the bill's purchasing org, and
 * stored source lists are queried to find overlapping validity periods.
 */
package kd.scmc.pm.validation.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * <p>货源清单导入校验器</p>
 * <ul>
 *  <li>自定义基础校验器</li>
 *  <li>实现导入校验功能</li>
 * </ul>
 */
public class SourceListImportValidator extends AbstractValidator {

	/**
	 * Keys looked up in the custom parameter string; each enables its group of checks only when
	 * its value equals "true", ignoring case.
	 */
	public static String PARA_ISSUPPLIERERROR = "issuppliererror";// 是否验证供应商
	public static String PARA_ISSUREERROR = "issureerror";// 是否验证类型和来源类型
	public static String PARA_ISSUPPLIERVMIERROR = "issuppliervmierror";// 是否验证供应商可VMI
	public static String PARA_ISTYPEERROR = "istypeerror";// 是否验证类别物料错误
	public static String PARA_ISOTHERERROR = "isothererror";// 是否验证其他错误
	public static String PARA_ISREPEATDATAERROR = "isrepeatdataerror";// 是否验证重复数据

	@Override
	public Set<String> preparePropertys() {
		// Extends the parent's field set rather than replacing it; when CommonUtils.isNull reports
		// the parent's set as null, a fresh set is started so the adds below have a target.
		Set<String> preparePropertys= super.preparePropertys();
		if(CommonUtils.isNull(preparePropertys)){
			preparePropertys=new HashSet<>(32);
		}
		String customparameter = (String)this.getValidation().get("customparameter");// 获取自定义参数
		// The bill-number field name comes from the custom parameter's mapping for "number" rather
		// than being fixed, so the field added follows that mapping.
		String billNoField = MethodParameterUtil.getProperytMappingValue(customparameter, "number");//单据编号
		preparePropertys.add(billNoField);
		preparePropertys.add("org");//采购组织
		preparePropertys.add("supplier");//供应商
		preparePropertys.add("type");
		preparePropertys.add("srctype");
		preparePropertys.add("material");
		preparePropertys.add("isvmi");
		preparePropertys.add("materialsort");
		preparePropertys.add("maxbillqty");
		preparePropertys.add("minbillqty");
		preparePropertys.add("packagebatchqty");
		preparePropertys.add("effectdate");
		preparePropertys.add("expirydate");
		preparePropertys.add("discounttype");
		preparePropertys.add("discountrate");
		preparePropertys.add("exchangetype");
		preparePropertys.add("indirectexrate");
		preparePropertys.add("purchaseunit");
		return preparePropertys;
	}

	/**
	 * <p>校验方法</p>
	 */
	@Override
	public void validate() {
		// An empty or absent batch produces no messages. The custom parameter is read once and
		// reused for every bill and row.
		if(getDataEntities()==null||getDataEntities().length==0)
			return ;
		String customparameter=
				(String) this.getValidation().get("customparameter");
		for(ExtendedDataEntity data:this.getDataEntities()){
			DynamicObject bill = data.getDataEntity();
			if(bill!=null){
				// 1. 获取单据头信息（采购组织）
				DynamicObject org=bill.getDynamicObject("org");
				// Bills with no purchasing org or no supplier get no message at all: every
				// master-data lookup is filtered by org, and the supplier feeds both the supplier
				// check and the duplicate query.
				if(org==null)
					continue;

				//获取供应商
				DynamicObject supplier=bill.getDynamicObject("supplier");
				if(supplier==null)
					continue;

				// The supplier master is found by the bill supplier's number, limited to base data
				// the org may use; a null result is reported by validSupplier as outside the org's
				// scope.
				if("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISSUPPLIERERROR))){
					QFilter[] qFilters= {
							new QFilter("number","=",supplier.getString("number")),//供应商编码
							BaseDataServiceHelper.getBaseDataFilter("bd_supplier",(Long)org.getPkValue())
					};
					// Only the PURCHASE function is checked here, so validSupplier's prefix is
					// always the localized label from key _19 on this path.
					DynamicObject bdSupplier=this.getDynamicObject("bd_supplier", "id,enablevmi,bizfunction,purchasehold,status,enable", qFilters);
					if(!validSupplier(data,SupplierFunction.PURCHASE,bdSupplier, supplier))//采购
					{
						// A supplier failure skips the entries of this bill. The later bills in the
						// batch are still checked.
						continue ;
					}
				}

				// Rows are checked one by one. A continue inside the loop drops the rest of that
				// row's checks, including the duplicate check, while later rows still run.
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				if (entrys != null && entrys.size() > 0) {
					for(int i = 0;i < entrys.size(); i++){
						DynamicObject entry = entrys.get(i);
						if (entry == null) {
							continue;
						}
						// lineNo is the 1-based position in the collection, so the third row (i =
						// 2) is reported as 3. Cross-bill conflict messages use the row's seq
						// field instead.
						int lineNo = i + 1;
						// type must be one of the two SourceListTypeEnum values, MATERIAL or
						// MATERIALGROUP, and srctype must be "A" or "B". Comparison is by equals
						// on the stored value, so a null type is reported as well.
						if("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISSUREERROR))){
							List<String> types = new ArrayList<String>();
							types.add(SourceListTypeEnum.MATERIAL.getValue());
							types.add(SourceListTypeEnum.MATERIALGROUP.getValue());
							if (!types.contains(entry.get("type"))) {
								this.addMessage(data, String.format(ResManager.loadKDString("\u7c7b\u578b\u3010%1$s\u3011\u4e0d\u662f\u6709\u6548\u7684\u7c7b\u578b\u503c\u3002","SourceListImportValidator_1","scmc-pm-opplugin", new Object[0]), entry.getString("type")), ErrorLevel.Error);
								// Only the first invalid type or source type of a row is reported. The
								// continue moves on to the next row.
								continue ;
							}
							if (!"A".equals(entry.get("srctype")) && !"B".equals(entry.get("srctype"))) {
								this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u6765\u6e90\u7c7b\u578b%2$s\u4e0d\u662f\u6709\u6548\u7684\u6765\u6e90\u7c7b\u578b\u503c\u3002","SourceListImportValidator_2","scmc-pm-opplugin", new Object[0]), lineNo, entry.getString("srctype")), ErrorLevel.Error);
								continue ;
							}
						}
						// A row marked VMI needs the bill supplier's enablevmi flag. Without it,
						// one message is added and the row's remaining checks are skipped.
						if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISSUPPLIERVMIERROR)) && (entry != null) && entry.getBoolean("isvmi")) {
							if ((supplier != null) && !supplier.getBoolean("enablevmi")) {
								this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c%1$s\u884cVMI\u4e3a\u662f\uff0c\u4f9b\u5e94\u5546\u7f16\u7801\u3010%2$s\u3011\u53efVMI\u4e0d\u4e3a\u662f\u3002","SourceListImportValidator_0","scmc-pm-opplugin", new Object[0]), lineNo, supplier.getString("number")), ErrorLevel.Error);
								continue ;
							}
						}
						// Cross-field rules depend on the row type. Under each type, every failed
						// rule adds its own message without a continue, so one row can collect
						// several messages.
						if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISTYPEERROR))) {
							//类型为类别
							if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(entry.get("type"))) {
								if (entry.get("material") != null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u7269\u6599\u7f16\u7801\u3002","SourceListImportValidator_6","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								if (entry.get("materialsort") == null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u8bf7\u586b\u5199\u7c7b\u522b\u7f16\u7801\u3002","SourceListImportValidator_7","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								if ((entry.getBigDecimal("maxbillqty") != null) && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("maxbillqty")) != 0)) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u6700\u5927\u8ba2\u5355\u91cf\u3002","SourceListImportValidator_8","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								if ((entry.getBigDecimal("minbillqty") != null) && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("minbillqty")) != 0)) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u6700\u5c0f\u8ba2\u5355\u91cf\u3002","SourceListImportValidator_9","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}

								if ((entry.get("isvmi") != null) && (entry.getBoolean("isvmi") == true)) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0cVMI\u4e0d\u80fd\u4e3a\u662f\u3002","SourceListImportValidator_11","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								DynamicObject materialsort = entry.getDynamicObject("materialsort");
								// Only an enable value of exactly "0" marks the category as
								// unusable; any other value, or none, passes.
								if((materialsort != null)&&(materialsort.getString("enable") != null) && "0".equals(materialsort.getString("enable"))) {//物料分类不可用
									this.addMessage(data, String.format(ResManager.loadKDString("\u7c7b\u522b\u7f16\u7801\u3010%1$s\u3011\u4e0d\u662f\u53ef\u7528\u72b6\u6001\u3002","SourceListImportValidator_20","scmc-pm-opplugin", new Object[0]),
											materialsort.getString("number"), org.getString("number")), ErrorLevel.Error);
								}
								if ((entry.getBigDecimal("packagebatchqty") != null) && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("packagebatchqty")) != 0)) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u5305\u88c5\u6279\u91cf\u3002","SourceListImportValidator_10","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}

								if (entry.get("purchaseunit") != null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7c7b\u522b\uff0c\u4e0d\u80fd\u586b\u5199\u8ba1\u91cf\u5355\u4f4d\u3002","SourceListImportValidator_25","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
							}

							// Material rows must name a material and no category. The material
							// then has to have purchasing info for the org in approved, enabled
							// state.
							if (SourceListTypeEnum.MATERIAL.getValue().equals(entry.get("type"))) {
								if (entry.get("materialsort") != null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7269\u6599\uff0c\u4e0d\u80fd\u586b\u5199\u7c7b\u522b\u7f16\u7801\u3002","SourceListImportValidator_12","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								DynamicObject material = entry.getDynamicObject("material");
								if (material == null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u578b\u4e3a\u7269\u6599\uff0c\u8bf7\u586b\u5199\u7269\u6599\u7f16\u7801\u3002","SourceListImportValidator_13","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
								}
								// With no material, the purchasing-info and VMI checks have
								// nothing to look up, so the row's later checks, dates and
								// duplicates included, are skipped. A material without masterid is
								// skipped the same way.
								if (material == null) {
									continue;
								}
								DynamicObject materialDyn = material.getDynamicObject("masterid");
								if (materialDyn == null) {
									continue;
								}
								String materialNumber = materialDyn.getString("number");
								// Purchasing info is matched on the material's masterid, limited
								// to base data the org may use; no record means it is not assigned
								// to that org.
								QFilter[] qFilters= {
										new QFilter("masterid","=",materialDyn.getPkValue()),//物料
										BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo",(Long)org.getPkValue())
								};
								DynamicObject materialpurchaseinfo = this.getDynamicObject("bd_materialpurchaseinfo", "id,status,enable", qFilters);
								if (materialpurchaseinfo == null) {
									this.addMessage(data, String.format(ResManager.loadKDString("\u7269\u6599\u91c7\u8d2d\u4fe1\u606f\u3010%1$s\u3011\u672a\u5206\u914d\u7ed9\u91c7\u8d2d\u7ec4\u7ec7\u7f16\u7801\u3010%2$s\u3011\u4f7f\u7528\u3002","SourceListImportValidator_3","scmc-pm-opplugin", new Object[0]), materialNumber,
											org.getString("number")), ErrorLevel.Error);
								}
								if(materialpurchaseinfo != null) {
									// Approved and usable means status exactly "C" and enable
									// exactly "1"; failing either adds message _4.
									if (!materialpurchaseinfo.getString("status").equals("C")
											|| !materialpurchaseinfo.getString("enable").equals("1")) {
										this.addMessage(data, String.format(ResManager.loadKDString("\u7269\u6599\u91c7\u8d2d\u4fe1\u606f\u3010%1$s\u3011\u4e0d\u662f\u5df2\u5ba1\u6838\u53ef\u7528\u72b6\u6001\u3002","SourceListImportValidator_4","scmc-pm-opplugin", new Object[0]), materialNumber), ErrorLevel.Error);
									}
								}

								// For VMI rows the flag is read from the masterid record, not from
								// the row's material object.
								if ((entry.get("isvmi") != null) && (entry.getBoolean("isvmi") == true)
										&& materialDyn != null) {
									if (!materialDyn.getBoolean("enablevmi")) {
										this.addMessage(data, String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884cVMI\u4e3a\u662f\uff0c\u7269\u6599\u4e0d\u662f\u53efVMI\u3002","SourceListImportValidator_5","scmc-pm-opplugin", new Object[0]), lineNo), ErrorLevel.Error);
									}
								}
							}
						}
						// Effective and expiry dates are compared only when both are present.
						// Equal dates pass; an effective date one day after the expiry date is
						// reported.
						if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISOTHERERROR))) {
							//生效日期大于失效日期
							Date effDate = (Date) entry.get("effectdate");
							Date expDate = (Date) entry.get("expirydate");
							if ( expDate != null && effDate != null && effDate.compareTo(expDate) > 0) {
								this.addMessage(data,
										String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u751f\u6548\u65e5\u671f\u4e0d\u80fd\u5927\u4e8e\u5931\u6548\u65e5\u671f\u3002","SourceListImportValidator_14","scmc-pm-opplugin", new Object[0]), lineNo),
										ErrorLevel.Error);
							}
							//最大订单量必须大于等于最小订单量
							BigDecimal maxbillqty = entry.getBigDecimal("maxbillqty");
							BigDecimal minbillqty = entry.getBigDecimal("minbillqty");
							// The max-over-min rule applies only when both quantities are nonzero,
							// zero meaning unset: max 10 with min 20 is reported, max 0 with min
							// 20 is not.
							if (maxbillqty != null && minbillqty != null) {
								if ( BigDecimal.ZERO.compareTo(maxbillqty) != 0 && BigDecimal.ZERO.compareTo(minbillqty) != 0
										&& maxbillqty.compareTo(minbillqty) < 0) {
									this.addMessage(data,
											String.format(ResManager.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u6700\u5927\u8ba2\u5355\u91cf\u5e94\u5927\u4e8e\u7b49\u4e8e\u6700\u5c0f\u8ba2\u5355\u91cf\u3002","SourceListImportValidator_15","scmc-pm-opplugin", new Object[0]), lineNo),
											ErrorLevel.Error);//最大订单量应大于等于最小订单量
								}
							}
						}

						// Loads stored source lists of the same org and supplier, excluding this
						// bill by id, that are enabled and whose status is not StatusEnum.SAVE.
						// The query runs again for every row that reaches this point.
						if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISREPEATDATAERROR))) {
							Long dataId = (Long)bill.getPkValue();
							Long orgId = (Long)org.getPkValue();
							Long supplierId = (Long)supplier.getPkValue();
							QFilter qFilter = new QFilter("id", "<>", dataId); 
							qFilter.and(new QFilter("org", "=", orgId));
							qFilter.and(new QFilter("supplier", "=", supplierId));
							qFilter.and(new QFilter("enable", "=",
									EnableStatusEnum.ENABLE.getValue()));
							qFilter.and(new QFilter("status", "!=",
									StatusEnum.SAVE.getValue()));

							String selectProperties ="number,entryentity.type,entryentity.material,entryentity.materialsort,"
									+ "entryentity.seq,entryentity.effectdate,entryentity.expirydate";
							DynamicObject[] storedLists = BusinessDataServiceHelper
									.load("pm_sourcelist",
											selectProperties,
											new QFilter[] { qFilter });

                            // A row lacking either date can't be tested for overlap. As this is
                            // the last check for the row, only the duplicate check is lost.
                            Date effectDate = entry.getDate("effectdate");
                            Date expiryDate = entry.getDate("expirydate");
                            if (effectDate == null || expiryDate == null) {
                                continue;
                            }

							String type = entry.getString("type");
							if (!CommonUtils.isNull(type)
									&& SourceListTypeEnum.MATERIAL.getValue()
											.equals(type)) {
								DynamicObject material = entry.getDynamicObject("material");
								if (material == null) {
									continue;
								}

								// Two periods overlap when this row starts no later than the other
								// ends and ends no earlier than the other starts. Touching bounds
								// count, so a row ending on the day another starts conflicts.
								for (DynamicObject sourceList : storedLists) {
									for (DynamicObject row : sourceList
											.getDynamicObjectCollection("entryentity")) {
										if (SourceListTypeEnum.MATERIAL
												.getValue().equals(
														row.getString("type"))
												&& row.getDynamicObject("material") != null
												&& material.getPkValue().equals(
														row.getDynamicObject(
																"material")
																.getPkValue())
												&& !effectDate.after(row.getDate("expirydate"))
												&& !expiryDate.before(row.getDate("effectdate"))) {
											// Every matching stored row adds its own message,
											// citing both rows by seq and the stored bill by its
											// number.
											int thisRowIndex = entry.getInt("seq");
											int loadRowIndex = row.getInt("seq");
											addErrorMessage(data,
													String.format(ResManager
															.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7269\u6599\u4e0e\u7f16\u53f7\u4e3a%2$s\u7684\u8d27\u6e90\u6e05\u5355\u7684\u7b2c%3$s\u884c\u51b2\u7a81\uff0c\u8bf7\u4fee\u6539\u6709\u6548\u671f\u95f4\u6216\u7269\u6599\u3002","SourceListImportValidator_22","scmc-pm-opplugin",
																	new Object[0]),
															thisRowIndex,
															sourceList
																	.getString("number"),
															loadRowIndex));
										}
									}
								}
								// 存在同一单据中
								if (i > 0 && entry.get("material") != null
										&& entry.getDate("effectdate") != null
										&& entry.getDate("expirydate") != null) {
									// Runs only for rows after the first but scans the whole
									// collection. A row at i = 1 overlapping row 0 is reported by
									// i = 1 alone; two overlapping later rows report each other.
									// The break keeps it to one within-bill message per row.
									for (int j = 0; j < entrys.size(); j++) {
										DynamicObject srcRow = entrys.get(j);
										if (srcRow.get("material") == null
												|| srcRow
														.getDate("effectdate") == null
												|| srcRow
														.getDate("expirydate") == null) {
											continue;
										}
										// The row skips itself by comparing j with its seq minus
										// one, which holds only while seq numbers rows from 1 in
										// collection order.
										if (j != entry.getInt("seq") - 1
												&& srcRow
														.getDynamicObject("material")
														.getPkValue()
														.equals(entry
																.getDynamicObject(
																		"material")
																.getPkValue())
												&& !entry.getDate("effectdate")
                                                        .after(srcRow.getDate("expirydate"))
												&& !entry.getDate("expirydate")
														.before(srcRow
																.getDate("effectdate"))) {
											addErrorMessage(data,
													String.format(ResManager
															.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7269\u6599\u7f16\u7801\u4e0e\u7b2c\u3010%2$s\u3011\u884c\u6709\u6548\u671f\u91cd\u53e0\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002","SourceListImportValidator_26","scmc-pm-opplugin",
																	new Object[0]),
															lineNo, j + 1));
											break ;
										}
									}
								}
							} else if (SourceListTypeEnum.MATERIALGROUP
									.getValue().equals(type)) {
								// Category rows get the same cross-bill and within-bill overlap
								// tests as material rows, matched on the category's primary key
								// instead of the material's.
								DynamicObject materialsort = entry
										.getDynamicObject("materialsort");
								// With no category there is nothing to compare, so the row gets no
								// duplicate check.
								if (materialsort == null) {
									continue ;
								}
								// A stored row matches only when its type is also MATERIALGROUP
								// and it carries the same category.
								for (DynamicObject sourceList : storedLists) {
									for (DynamicObject row : sourceList
											.getDynamicObjectCollection("entryentity")) {
										if (SourceListTypeEnum.MATERIALGROUP
												.getValue().equals(
														row.getString("type"))
												&& row.getDynamicObject(
														"materialsort") != null
												&& materialsort
														.getPkValue()
														.equals(row.getDynamicObject(
																"materialsort")
																.getPkValue())
												&& !effectDate.after(row.getDate("expirydate"))
												&& !expiryDate.before(row.getDate("effectdate"))) {
											int thisRowIndex = entry.getInt("seq");
											int loadRowIndex = row.getInt("seq");
											addErrorMessage(data,
													String.format(ResManager
															.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u522b\u7f16\u7801\u4e0e\u7f16\u53f7\u4e3a%2$s\u7684\u8d27\u6e90\u6e05\u5355\u7684\u7b2c%3$s\u884c\u51b2\u7a81\uff0c\u8bf7\u4fee\u6539\u6709\u6548\u671f\u95f4\u6216\u7c7b\u522b\u7f16\u7801\u3002","SourceListImportValidator_21","scmc-pm-opplugin",
																	new Object[0]),
															thisRowIndex,
															sourceList
																	.getString("number"),
															loadRowIndex));
										}
									}
								}

								// 存在同一单据中
								if (i > 0 && entry.get("materialsort") != null
										&& entry.getDate("effectdate") != null
										&& entry.getDate("expirydate") != null) {
									// Mirrors the material scan: same i > 0 gate, self-skip by seq
									// and single break, with message key _27.
									for (int j = 0; j < entrys.size(); j++) {
										DynamicObject srcRow = entrys.get(j);
										if (srcRow.get("materialsort") == null
												|| srcRow
														.getDate("effectdate") == null
												|| srcRow
														.getDate("expirydate") == null) {
											continue;
										}
										if (j != entry.getInt("seq") - 1
												&& srcRow
														.getDynamicObject("materialsort")
														.getPkValue()
														.equals(entry
																.getDynamicObject(
																		"materialsort")
																.getPkValue())
												&& !entry.getDate("effectdate")
                                                        .after(srcRow.getDate("expirydate"))
												&& !entry.getDate("expirydate")
														.before(srcRow
																.getDate("effectdate"))) {
											addErrorMessage(data,
													String.format(ResManager
															.loadKDString("\u7b2c\u3010%1$s\u3011\u884c\u7c7b\u522b\u7f16\u7801\u4e0e\u7b2c\u3010%2$s\u3011\u884c\u6709\u6548\u671f\u91cd\u53e0\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002","SourceListImportValidator_27","scmc-pm-opplugin",
																	new Object[0]),
															lineNo, j + 1));
											break ;
										}
									}
								}
							}
						}

					}

				}


			}

		}
	}

	/**
	 * <p>获取动态对象</p>
	 *
	 * @param entityName 实体名
	 * @param selectProperties 指定字段
	 * @param qFilters 过滤条件
	 * @return 动态对象
	 */
	private DynamicObject getDynamicObject(String entityName,String selectProperties, QFilter[] qFilters) {
		// Supplier and purchasing-info lookups both go through this single-record load from
		// BusinessDataServiceHelper's cache.
		return BusinessDataServiceHelper.loadSingleFromCache(entityName,
				selectProperties, qFilters);
	}
	/**
	 * <p>供应商校验</p>
	 * 
	 * @param data
	 *            单据数据包
	 * @param supplierFunction
	 *            供应商职能
	 * @param bdSupplier
	 *            供应商
	 * @param supplier
	 *            原供应商
	 * @return 成功失败标识
	 */
	private boolean validSupplier(ExtendedDataEntity data,
		SupplierFunction supplierFunction, DynamicObject bdSupplier,
		DynamicObject supplier) {
		// PURCHASE gets a localized label that fills the first placeholder of messages _16 and
		// _18; any other function gets an empty prefix.
		String supplierPrefix;// 提示信息前缀
	
		switch (supplierFunction) {
		case PURCHASE: {
			supplierPrefix = ResManager.loadKDString("\u4f9b\u5e94\u5546", "SourceListImportValidator_19","scmc-pm-opplugin", new Object[0]);
			break;
		}
		default: {
			supplierPrefix = "";
		}
		}
	
		// A missing master record ends the check with one message and returns false, so validate
		// skips all rows of that bill.
		if (bdSupplier == null) {// 供应商【%1$s】不在该采购组织的使用范围。
			this.addMessage(
					data,
					String.format(
							ResManager
									.loadKDString("%1$s\u3010%2$s\u3011\u4e0d\u5728\u8be5\u91c7\u8d2d\u7ec4\u7ec7\u7684\u4f7f\u7528\u8303\u56f4\u3002","SourceListImportValidator_16","scmc-pm-opplugin", new Object[0]),
							supplierPrefix, supplier.getString("number")),
					ErrorLevel.Error);
			return false;
		}
	
		// 有没有某某职能
		boolean validResult = SupplierHelper.validBizFunction(supplier,
				supplierFunction);
	
		if (bdSupplier != null) {
			// enable and status are read from the bill's supplier object; both must equal exactly
			// "1" and "C". Otherwise one message is added and false is returned.
			if (!supplier.get("enable").equals("1")
					|| !supplier.get("status").equals("C")) {//供应商编码【%1$s】不是已审核可用状态。
				this.addMessage(
						data,
						String.format(
								ResManager
										.loadKDString("\u4f9b\u5e94\u5546\u7f16\u7801\u3010%1$s\u3011\u4e0d\u662f\u5df2\u5ba1\u6838\u53ef\u7528\u72b6\u6001\u3002","SourceListImportValidator_17","scmc-pm-opplugin", new Object[0]),
								supplier.getString("number")),
						ErrorLevel.Error);
	
				return false;
			}
		}
	
		// Purchase-frozen is read from the master record. A frozen supplier with the function
		// still gets the message, but the method returns validResult, true here, so validate goes
		// on to its rows.
		if (!validResult || bdSupplier.getBoolean("purchasehold")) {//%1$s【%2$s】没有%3$s职能，或者已采购冻结。
			this.addMessage(
					data,
					String.format(
							ResManager
									.loadKDString("%1$s\u3010%2$s\u3011\u6ca1\u6709%3$s\u804c\u80fd\uff0c\u6216\u8005\u5df2\u91c7\u8d2d\u51bb\u7ed3\u3002","SourceListImportValidator_18","scmc-pm-opplugin", new Object[0]),
							supplierPrefix, supplier.getString("number"),
							supplierFunction.getName()), ErrorLevel.Error);
		}
	
		// The result reflects only the business-function check; false makes validate skip this
		// bill's rows.
		return validResult;
	}
	
	
}
