package kd.scmc.pm.consts;

/**
 * Keys of the requirement summary query form (pm_reqforsumofneeds).
 */
public class PmReqforsumofneedsConst {
	/** The base data fields whose pick lists the form filters. */
	public static final String[] AllF7FIELDS = {"org", "reqpathsum", "requireorg", "querymaterial"};
}
