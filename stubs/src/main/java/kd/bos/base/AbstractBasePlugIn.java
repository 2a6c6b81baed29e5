// Stand-in for the platform's kd.bos.base.AbstractBasePlugIn: the plug-in base of a base data form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
