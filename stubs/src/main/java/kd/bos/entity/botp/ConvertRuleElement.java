// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a convert rule as read by kd.bos.stub.Botp.
// The public fields are the stand-in's own reading of the rule file.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    public String id;
    public String name;
    public String source;
    public String target;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean defaultRule;
    /** The source entry whose rows are pushed and the target entry they become; null pushes whole bills. */
    public String sourceEntry;
    public String targetEntry;
    /** Source fields that put rows into one target bill / one target entry row ("@all": one bill for all). */
    public String headGroup;
    public String entryGroup;
    /** The rule's condition on source rows, an expression, or null. */
    public String filter;
    public final List<String> plugins = new ArrayList<>();
    /** Write-backs: each a map of "target", "source" and, optionally, "status", "full", "part" (see kd.bos.stub.Botp). */
    public final List<Map<String, String>> writeBacks = new ArrayList<>();
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisibled() {
        return visible;
    }

    public boolean isDefRule() {
        return defaultRule;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
