package kd.scmc.pmp.business.helper;

/**
 * The price side's name of kd.scmc.pm.business.helper.OrgHelper: the same org permissions of the current user
 * (getHasPermissionOrg).
 */
public class OrgHelper extends kd.scmc.pm.business.helper.OrgHelper {
}
