package kd.scmc.pmp.report.pojo;

/** The compare code (A-E) of one purchase order line in the historical purchase price report. */
public class PurHistoricalPriceInfo {
	private Long material;
	private Long entryId;
	private Long id;
	private String compare;

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCompare() {
		return compare;
	}

	public void setCompare(String compare) {
		this.compare = compare;
	}
}
