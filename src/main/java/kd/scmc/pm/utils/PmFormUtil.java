package kd.scmc.pm.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Helpers for form plug-ins.
 */
public class PmFormUtil {
	/** Makes the plug-in hear the opening of the pick list of each base data field of its form that has one. */
	public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String[] keys) {
		for (String key : keys) {
			BasedataEdit edit = plugin.getView().getControl(key);
			if (edit != null) {
				edit.addBeforeF7SelectListener(plugin);
			}
		}
	}
}
