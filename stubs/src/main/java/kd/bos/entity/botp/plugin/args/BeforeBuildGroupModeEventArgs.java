// Stand-in for the platform's BeforeBuildGroupModeEventArgs: how the rows of a push are grouped into target bills
// and target entry rows.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
    private String headGroupKey;
    private String entryGroupKey;

    public BeforeBuildGroupModeEventArgs(String headGroupKey, String entryGroupKey) {
        this.headGroupKey = headGroupKey;
        this.entryGroupKey = entryGroupKey;
    }

    public String getHeadGroupKey() {
        return headGroupKey;
    }

    public void setHeadGroupKey(String headGroupKey) {
        this.headGroupKey = headGroupKey;
    }

    public String getEntryGroupKey() {
        return entryGroupKey;
    }

    public void setEntryGroupKey(String entryGroupKey) {
        this.entryGroupKey = entryGroupKey;
    }

    public void setSubEntryGroupKey(String subEntryGroupKey) {
    }
}
