// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: the org views a permission is held in
// (the view type of perm_userorg rows, see OrgHelper).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"), IS_PURCHASE("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
