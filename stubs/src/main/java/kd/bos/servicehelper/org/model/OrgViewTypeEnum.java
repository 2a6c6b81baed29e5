// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: org views, by the view type that
// permission rows (perm_userorg.viewtype) name.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
