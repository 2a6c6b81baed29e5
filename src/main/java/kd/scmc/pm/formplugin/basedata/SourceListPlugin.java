/*
 * Maintains the supply-list entry grid, where each row ties a supplier to a material or a material
 * group for a validity window. Field edits, arriving through propertyChanged, reset a row's units
 * and quantities and keep the entered and base quantities in step. They also reject date ranges
 * that run backwards or overlap another row with the same material or group. F7 listeners filter
 * the supplier and material pickers and copy a row's type onto extra rows filled by a
 * multi-select. After save or submit, empty purchase units on material rows are filled from the
 * material.
 */
package kd.scmc.pm.formplugin.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SourceListTypeEnum;

/*
 * 供货清单编辑界面
 */
public class SourceListPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(SourceListPlugin.class);

    private static final String TYPEMATER = "A";// 物料类型

    private static final String TYPEKIND = "B";// 物料小类类型

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";// 分录工具栏标识

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up and checked for null, so the listener is only attached when
        // the form actually contains that control.
        BasedataEdit supplierEdit = this.getView().getControl("supplier");// 供应商编辑框
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = this.getView().getControl("material");// 物料编辑框
        if (materialEdit != null) {
            materialEdit.addAfterF7SelectListener(this);
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialsortEdit = this.getView().getControl("materialsort");
        if (materialsortEdit != null) {
            materialsortEdit.addAfterF7SelectListener(this);
        }
        Toolbar entryToolbar = this.getView().getControl(ADVCONTOOLBARAP);// 分录工具栏
        if (entryToolbar != null) {
            entryToolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The cast assumes every F7 on these fields opens a list form; filters added to its list
        // filter parameter narrow what the picker shows.
        final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (key) {
            case "supplier": // 供应商
                // 设置供应商过滤条件
                QFilter bizfunctionAndHoldFilter = SupplierHelper.getBizfunctionAndHoldFilter(key);
                // The helper may return null, in which case the supplier picker opens unfiltered.
                if (bizfunctionAndHoldFilter != null)
                    showParameter.getListFilterParameter().getQFilters().add(bizfunctionAndHoldFilter);
                break;
            case "material":
                // The VMI flag is read from the entry row that currently has focus, on the
                // assumption that the picker was opened from that row; a null flag counts as
                // false.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                Boolean isVMI = (Boolean)this.getModel().getValue("isvmi", rowIndex);
                if (isVMI != null && isVMI) {
                    // With VMI on, only materials whose master record has enablevmi set can be
                    // picked.
                    QFilter qFilter = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        if ("material".equals(key)) {
            // With a multi-select, the code assumes the extra selections land in the rows directly
            // below the current one. For example, picking three materials from row 2 copies row
            // 2's type onto rows 3 and 4; a single selection changes nothing.
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            String type = (String)this.getModel().getValue("type", currentRowIndex);
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    this.getModel().setValue("type", type, i + currentRowIndex);
                }
            }
        } else if ("materialsort".equals(key)) {
            // Same handling as the material branch, applied when several material groups are
            // picked at once.
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            String type = (String)this.getModel().getValue("type", currentRowIndex);
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    this.getModel().setValue("type", type, i + currentRowIndex);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {// 重写PropertyChanged方法监听字段数据改变事件
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is examined, so the handling is per single field
        // in a single row.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "type":// 类型发生变化时
                Object selectValue = model.getValue("type", rowIndex);// 当前行类型的值
                // A group-type row ("B") cannot carry units or quantities. It drops both units,
                // zeroes and locks the three quantity fields, and turns VMI off.
                if (TYPEKIND.equals(selectValue)) {// 值为物料种类时
                    model.setValue("purchaseunit", null, rowIndex);// 清空采购单位
                    model.setValue("baseunit", null, rowIndex);// 清空基本单位
                    clearRowQty(rowIndex, "maxbillqty", "minbillqty", "packagebatchqty");// 清空最大、最小值和单位数量
                    view.setEnable(false, rowIndex, "maxbillqty", "minbillqty",
                            "packagebatchqty");
                    model.setValue("isvmi", Boolean.FALSE, rowIndex);// VMI关闭
                } else if (TYPEMATER.equals(selectValue)) {// 值为物料时
                    view.setEnable(true, rowIndex, "maxbillqty", "minbillqty",
                            "packagebatchqty");
                    model.setValue("packagebatchqty", 1, rowIndex);// 单位数量默认赋值为1
                }
                // 类型变化后继续执行物料字段的处理
            case "material":
                // --物料字段开始
                Boolean isDuplicate = checkMaterialDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));// 调用生效日期和失效日期校验方法
                // Units are cleared first so a row never keeps units that belonged to the previous
                // material.
                model.setValue("purchaseunit", null, rowIndex);// 清空采购单位
                model.setValue("baseunit", null, rowIndex);// 清空基本单位
                // Clearing the material zeroes the bill quantities and puts the package batch
                // quantity back to its default of 1.
                if (newValue == null) {// 当对物料字段清空时
                    clearRowQty(rowIndex, "maxbillqty", "minbillqty");// 清空最大值、最小值、采购基本数量最大值、采购基本数量最小值
                    model.setValue("packagebatchqty", 1, rowIndex);// 单位数量默认赋值为1
                } else if (!isDuplicate && newValue instanceof DynamicObject) {
                    DynamicObject newMaterial = (DynamicObject)newValue;// 赋物料字段新值
                    Long newPk = (Long)newMaterial.getPkValue();// 物料字段新值抬头所对应的id
                    // The base unit comes from the material's master record, while the purchase
                    // unit further down comes from the material object itself.
                    DynamicObject master = newMaterial.getDynamicObject("masterid");
                    if (master != null) {
                        DynamicObject baseUnit = master.getDynamicObject("baseunit");
                        if (baseUnit != null)
                            model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                    }
                    DynamicObject oldMaterial = (DynamicObject)oldValue;// 赋物料字段旧值
                    // Quantities are only reset when an earlier material existed and its id
                    // differs from the new one. Choosing a material in an empty row keeps whatever
                    // quantities were already typed.
                    if (oldMaterial != null) {
                        Long oldPk = (Long)oldMaterial.getPkValue();// 物料字段旧值抬头所对应的id
                        if ((newPk != null) && (!newPk.equals(oldPk))) {// 判断旧值与新值不一致时
                            clearRowQty(rowIndex, "maxbillqty", "minbillqty");
                            model.setValue("packagebatchqty", 1, rowIndex);// 单位数量默认赋值为1
                        }
                    }
                    DynamicObject purchaseUnit = newMaterial.getDynamicObject("purchaseunit");
                    if (purchaseUnit != null) {
                        model.setValue("purchaseunit", purchaseUnit.getPkValue(), rowIndex);
                    }
                }
                // Returning here keeps the material case from falling into the materialsort case.
                return;// 方法终止
            case "materialsort":
                checkSortDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));// 调用生效日期和失效日期校验方法
                return;// 方法终止
            case "effectdate":
                // An emptied date skips every check, so a row can be left with an open validity
                // window.
                if (ObjectUtils.isEmpty(newValue))
                    return;// 清除日期赋值为空时不进行校验
                Date effDate = (Date)newValue;
                Date expDate = (Date)this.getModel().getValue("expirydate", rowIndex);
                String type = (String)this.getModel().getValue("type", rowIndex);
                // A start date later than the end date is rejected: the new value is cleared and a
                // tip is shown. An equal start and end is allowed.
                if (expDate != null && effDate.compareTo(expDate) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("生效日期要小于等于失效日期。", "SourceListPlugin_5", "scmc-pm-formplugin", new Object[0]));
                    this.getModel().setValue(propName, null, rowIndex);
                    return;
                }
                // The overlap check that runs depends on the row type: the material check for
                // material rows, the group check for group rows.
                if (type.equals(SourceListTypeEnum.MATERIAL.getValue()))
                    checkMaterialDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                else if (type.equals(SourceListTypeEnum.MATERIALGROUP.getValue()))
                    checkSortDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                return;
            case "expirydate":
                if (ObjectUtils.isEmpty(newValue))
                    return;// 清除日期赋值为空时不进行校验
                Date fromDate = (Date)this.getModel().getValue("effectdate", rowIndex);
                Date toDate = (Date)newValue;
                String rowType = (String)this.getModel().getValue("type", rowIndex);
                // Mirrors the effectdate case from the other side: the end date may not come
                // before the start date.
                if (fromDate != null && fromDate.compareTo(toDate) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("失效日期要大于等于生效日期。", "SourceListPlugin_4", "scmc-pm-formplugin", new Object[0]));
                    this.getModel().setValue(propName, null, rowIndex);
                    return;
                }
                if (rowType.equals(SourceListTypeEnum.MATERIAL.getValue()))
                    checkMaterialDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                else if (rowType.equals(SourceListTypeEnum.MATERIALGROUP.getValue()))
                    checkSortDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                return;
            case "maxbillqty":
            case "minbillqty":
                // Only the edited quantity is converted; the other bound keeps its current base
                // value.
                setBaseQtyByQty(propName, (BigDecimal)newValue, rowIndex);
                return;
            case "purchaseunit":
                // 采购单位
                setBaseQtyByUnit((DynamicObject)newValue, rowIndex);
                return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only save and submit trigger this pass. Other operations leave rows without a purchase
        // unit untouched.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection rows = model.getEntryEntity("entryentity");
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                DynamicObject row = rows.get(rowIndex);
                String type = row.getString("type");
                // The literal "A" is the same value as TYPEMATER, so only material rows are
                // completed; group rows stay without units.
                if ("A".equals(type)) {
                    DynamicObject purchaseunit = row.getDynamicObject("purchaseunit");
                    if (purchaseunit == null) {
                        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                        if (material != null) {
                            DynamicObject materialPurchaseUnit = material.getDynamicObject("purchaseunit");
                            // The material's own purchase unit is written even when it is null, so
                            // the field may stay empty.
                            model.setValue("purchaseunit", materialPurchaseUnit, rowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns TRUE only when an overlap was found and the edited field was cleared. A row missing
     * its material or either date is never treated as overlapping.
     */
    private Boolean checkMaterialDate(String key, int rowIndex, DynamicObject srcRow) {
        if (srcRow.get("material") == null || srcRow.getDate("effectdate") == null
                || srcRow.getDate("expirydate") == null)
            return Boolean.FALSE;// 若存在为空的数据时，终止对比，跳出方法
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            if (entry.get("material") == null || entry.getDate("effectdate") == null
                    || entry.getDate("expirydate") == null)
                continue;// 若存在为空的数据时，终止本次对比
            // Entries are matched to rowIndex through seq minus one, which treats seq as the
            // one-based row position.
            if (rowIndex == (entry.getInt("seq") - 1))
                continue;// 循环中，当前行不参与对比
            if (!srcRow.getDynamicObject("material").getPkValue()
                    .equals(entry.getDynamicObject("material").getPkValue()))
                continue;// 当前行与循环行的物料不同，则本次对比退出
            // Both ends are inclusive. A row valid from day 1 to day 10 and another from day 10 to
            // day 20 overlap, because 1 is not after 20 and 10 is not before 10.
            if ((!srcRow.getDate("effectdate").after(entry.getDate("expirydate")))
                    && (!srcRow.getDate("expirydate").before(entry.getDate("effectdate")))) {
                // Only the field named by key is cleared. This makes the row fail the null guard
                // on its next check until the user re-enters a value.
                this.getModel().setValue(key, null, rowIndex);// 若存在日期重叠，清除当前行对应输入的值
                int seq = entry.getInt("seq");// 与当前行物料相同且有效期重叠的行号
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("当前输入的行与第%1$s行有效期重叠，请重新输入。",
                                "SourceListPlugin_2", "scmc-pm-formplugin", new Object[0]), new Object[] { seq }));
                // The first overlapping row found ends the scan, so the tip names only that row's
                // seq.
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Same rule as checkMaterialDate, but matches on material group and returns nothing, because
     * its callers do not need to know whether it cleared the field.
     */
    private void checkSortDate(String key, int rowIndex, DynamicObject srcRow) {
        if (srcRow.get("materialsort") == null || srcRow.getDate("effectdate") == null
                || srcRow.getDate("expirydate") == null)
            return;// 若存在为空的数据时，终止对比，跳出方法
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            if (entry.get("materialsort") == null || entry.getDate("effectdate") == null
                    || entry.getDate("expirydate") == null)
                continue;// 若存在为空的数据时，终止本次对比
            if (rowIndex == (entry.getInt("seq") - 1))
                continue;// 循环中，当前行不参与对比
            if (!srcRow.getDynamicObject("materialsort").getPkValue()
                    .equals(entry.getDynamicObject("materialsort").getPkValue()))
                continue;// 当前行与循环行的物料分类不同，则本次对比退出
            if ((!srcRow.getDate("effectdate").after(entry.getDate("expirydate")))
                    && (!srcRow.getDate("expirydate").before(entry.getDate("effectdate")))) {
                this.getModel().setValue(key, null, rowIndex);// 若存在日期重叠，清除当前行对应输入的值
                int seq = entry.getInt("seq");// 与当前行物料分类相同且有效期重叠的行号
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("当前输入的行与第%1$s行有效期重叠，请重新输入。",
                                "SourceListPlugin_2", "scmc-pm-formplugin", new Object[0]), new Object[] { seq }));
                return;
            }
        }
    }

    /**
     * Maps maxbillqty to maxbillbaseqty and minbillqty to minbillbaseqty; any other field name
     * returns without changes.
     */
    private void setBaseQtyByQty(String propName, BigDecimal qty, int index) {
        String baseQtyKey;
        if ("maxbillqty".equals(propName)) {
            // 最大值
            baseQtyKey = "maxbillbaseqty";
        } else if ("minbillqty".equals(propName)) {
            // 最小值
            baseQtyKey = "minbillbaseqty";
        } else {
            return;
        }

        IDataModel model = this.getModel();
        // Null and zero are handled alike: the matching base quantity is set to zero instead of
        // being converted.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            // 字段值为空，或者为0，置对应的采购基本数量/最大/最小值为0
            clearRowQty(index, new String[] { baseQtyKey });

            return;
        }

        // 从物料实体获取物料主数据
        DynamicObject master = getMaterialMaster(index);
        DynamicObject unit = (DynamicObject)model.getValue("purchaseunit", index);
        DynamicObject baseUnit = getBaseUnit(index);
        // Without the master record, the purchase unit or the base unit there is nothing to
        // convert between, so the base quantity falls back to zero.
        if (master == null || unit == null || baseUnit == null) {
            // 主数据、采购单位、基本单位任一不存在，置对应的采购基本数量/最大/最小值为0
            clearRowQty(index, new String[] { baseQtyKey });

            return;
        }

        BigDecimal baseQty = calcBaseQty(master, unit, baseUnit, qty);// 设置采购基本数量/最大/最小值
        model.setValue(baseQtyKey, baseQty, index);
    }

    private BigDecimal calcBaseQty(DynamicObject master, DynamicObject unit, DynamicObject baseUnit, BigDecimal qty) {
        // The conversion is delegated to the helper and keyed by the material master id, so unit
        // ratios are looked up per material.
        return BillQtyAndUnitHelper.getDesQtyConv((Long)master.getPkValue(), unit, qty, baseUnit);
    }

    private DynamicObject getMaterialMaster(int index) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", index);
        // Returns null for a row without a material, which the callers treat as a reason to zero
        // the base quantities.
        if (material == null)
            return null;

        return material.getDynamicObject("masterid");
    }

    /**
     * Runs when the purchase unit changes. Both bounds must be converted again, because the same
     * entered quantity now means a different amount in base units.
     */
    private void setBaseQtyByUnit(DynamicObject unit, int index) {
        // 采购单位变化时，重新折算最大/最小单据数量对应的基本数量
        DynamicObject master = getMaterialMaster(index);
        DynamicObject baseUnit = getBaseUnit(index);
        // A missing unit, master or base unit zeroes both base quantities at once.
        if ((unit == null) || (master == null) || (baseUnit == null)) {
            // 主数据、采购单位、基本单位任一不存在，置对应的采购基本数量/最大/最小值为0
            clearRowQty(index,
                    new String[] {
                            "maxbillbaseqty", "minbillbaseqty"
            });

            return;
        }

        // 若数量不为空则进行折算
        setBaseQtyByUnit("maxbillqty", "maxbillbaseqty", master, unit, baseUnit, index);
        setBaseQtyByUnit("minbillqty", "minbillbaseqty", master, unit, baseUnit, index);
    }

    /**
     * Converts one bound: the entered quantity is read from the row, and its base field is written
     * or zeroed.
     */
    private void setBaseQtyByUnit(String qtyKey, String baseQtyKey, DynamicObject master, DynamicObject unit, DynamicObject baseUnit, int index) {
        IDataModel model = this.getModel();
        BigDecimal qty = (BigDecimal)model.getValue(qtyKey, index);
        // A null or zero entered quantity yields a zero base quantity, the same rule
        // setBaseQtyByQty applies.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            // 数量为空或者为零，对应的基本数量置为零
            clearRowQty(index, new String[] { baseQtyKey });
        } else {
            BigDecimal baseQty = calcBaseQty(master, unit, baseUnit, qty);
            model.setValue(baseQtyKey, baseQty, index);
        }
    }

    /**
     * Writes zero rather than null to every named field in the row, so a cleared quantity always
     * reads as BigDecimal zero.
     */
    private void clearRowQty(int index, String... qtyKey) {
        IDataModel model = this.getModel();
        for (String key : qtyKey) {
            model.setValue(key, BigDecimal.ZERO, index);
        }
    }

    private DynamicObject getBaseUnit(int index) {
        // Reads the row's base unit, which the material case fills from the master record whenever
        // a material is chosen.
        return (DynamicObject)this.getModel().getValue("baseunit", index);
    }
}
