// Stand-in for the platform's kd.bos.form.CloseCallBack: the plug-in (instance or class name) of the parent form
// whose closedCallBack hears that a shown form closed, and the action id it is told.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
