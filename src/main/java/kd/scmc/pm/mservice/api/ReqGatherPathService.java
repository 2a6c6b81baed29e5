package kd.scmc.pm.mservice.api;

/**
 * Micro-service of requirement summary paths (service name ReqGatherPathService): whether an org is the top
 * summary org for a requirement kind and material.
 */
public interface ReqGatherPathService {
	/** Checks a JSON array of (org, kind, material, uniqueKey) items. */
	String queryReqGatherPath(String parameter);

	/** Checks one JSON object of (org, kind, material, uniqueKey). */
	String singleQueryReqGatherPath(String parameter);
}
