package kd.scmc.pm.business.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The units of a material in a requirement summary: its base unit, the purchase unit the summary shows and its
 * auxiliary unit.
 */
public class SummarySchemaDTO {
	private final DynamicObject baseUnit;
	private final DynamicObject purChaseUnit;
	private final DynamicObject auxunit;

	private SummarySchemaDTO(DynamicObject baseUnit, DynamicObject purChaseUnit, DynamicObject auxunit) {
		this.baseUnit = baseUnit;
		this.purChaseUnit = purChaseUnit;
		this.auxunit = auxunit;
	}

	public static SummarySchemaDTO initBaseUnitAndAuxunit(DynamicObject baseUnit, DynamicObject purChaseUnit,
			DynamicObject auxunit) {
		return new SummarySchemaDTO(baseUnit, purChaseUnit, auxunit);
	}

	public DynamicObject getBaseUnit() {
		return baseUnit;
	}

	public DynamicObject getPurChaseUnit() {
		return purChaseUnit;
	}

	public DynamicObject getAuxunit() {
		return auxunit;
	}
}
