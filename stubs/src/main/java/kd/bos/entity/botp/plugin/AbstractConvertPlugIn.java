// Stand-in for the platform's kd.bos.entity.botp.plugin.AbstractConvertPlugIn: the events of a push that the
// project's convert plug-ins handle, called by kd.bos.stub.Botp in the platform's order.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {
    private OperateOption option;
    private ConvertRuleElement rule;
    private MainEntityType tgtMainType;

    /** Called by the stand-in before the first event. */
    public void setContext(ConvertRuleElement rule, OperateOption option, MainEntityType tgt) {
        this.rule = rule;
        this.option = option;
        this.tgtMainType = tgt;
    }

    public OperateOption getOption() {
        return option;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
