package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Requirement summary paths (pm_reqpathsettings): an enabled path names its summary org (org), the requirement
 * kind it sums (reqkind; C means both A and B) and, in its entry, the materials it covers (kind A: a material,
 * kind B: a material group with its subgroups); a path without entry rows covers every material.
 */
public class ReqSumPathHelper {

	/**
	 * For each input, "false" when its org is a requiring org (reqorg) of an enabled path of another summary org that
	 * covers its kind and material, so that a higher org sums it, else "true"; each output carries the input's
	 * uniqueKey.
	 */
	public static List<OutParameter> queryReqGatherPath(List<InParameter> parameters) {
		DynamicObject[] paths = BusinessDataServiceHelper.load("pm_reqpathsettings",
				"id,org,reqkind,reqorg,entry.kind,entry.material,entry.materialgroup", new QFilter("enable", "=", "1").toArray());
		List<OutParameter> out = new ArrayList<>(parameters.size());
		for (InParameter in : parameters) {
			boolean summedAbove = false;
			for (DynamicObject path : paths) {
				summedAbove = summedAbove || !Objects.equals(path.getLong("org"), in.getOrg()) && requires(path, in.getOrg())
						&& covers(path, in);
			}
			out.add(new OutParameter(in.getUniqueKey(), String.valueOf(!summedAbove)));
		}
		return out;
	}

	private static boolean requires(DynamicObject path, Long org) {
		for (DynamicObject row : path.getDynamicObjectCollection("reqorg")) {
			if (Objects.equals(row.getLong("fbasedataid"), org)) {
				return true;
			}
		}
		return false;
	}

	private static boolean covers(DynamicObject path, InParameter in) {
		String kind = path.getString("reqkind");
		boolean kindCovered = Objects.equals(kind, in.getKind())
				|| "C".equals(kind) && ("A".equals(in.getKind()) || "B".equals(in.getKind()));
		if (!kindCovered) {
			return false;
		}
		DynamicObjectCollection rows = path.getDynamicObjectCollection("entry");
		for (DynamicObject row : rows) {
			DynamicObject group = row.getDynamicObject("materialgroup");
			if ("A".equals(row.getString("kind")) && Objects.equals(row.getLong("material"), in.getMaterial())
					|| "B".equals(row.getString("kind")) && group != null && inGroup(in.getMaterial(), group.getString("longnumber"))) {
				return true;
			}
		}
		return rows.isEmpty();
	}

	/** Whether the material belongs to the group of that long number or to one of its subgroups. */
	private static boolean inGroup(Long material, String longNumber) {
		return QueryServiceHelper.exists("bd_materialgroupdetail", new QFilter("material", "=", material)
				.and(new QFilter("group.longnumber", "like", longNumber + "%")).toArray());
	}

	/** One question: is org the top summary org for this requirement kind and material? */
	public static class InParameter {
		private Long org;
		private String kind;
		private Long material;
		private String uniqueKey;

		public InParameter() {
		}

		public InParameter(Long org, String kind, Long material, String uniqueKey) {
			this.org = org;
			this.kind = kind;
			this.material = material;
			this.uniqueKey = uniqueKey;
		}

		public Long getOrg() {
			return org;
		}

		public void setOrg(Long org) {
			this.org = org;
		}

		public String getKind() {
			return kind;
		}

		public void setKind(String kind) {
			this.kind = kind;
		}

		public Long getMaterial() {
			return material;
		}

		public void setMaterial(Long material) {
			this.material = material;
		}

		public String getUniqueKey() {
			return uniqueKey;
		}

		public void setUniqueKey(String uniqueKey) {
			this.uniqueKey = uniqueKey;
		}

		@Override
		public String toString() {
			return "{org=" + org + ", kind=" + kind + ", material=" + material + ", uniqueKey=" + uniqueKey + "}";
		}
	}

	/** The answer to one question: value "true" or "false", with the question's uniqueKey. */
	public static class OutParameter {
		private final String uniqueKey;
		private final String value;

		public OutParameter(String uniqueKey, String value) {
			this.uniqueKey = uniqueKey;
			this.value = value;
		}

		public String getUniqueKey() {
			return uniqueKey;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "{uniqueKey=" + uniqueKey + ", value=" + value + "}";
		}
	}
}
