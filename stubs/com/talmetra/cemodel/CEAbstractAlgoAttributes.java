// Stands in for the host application's com.talmetra.cemodel.CEAbstractAlgoAttributes.
package com.talmetra.cemodel;

import java.util.HashSet;
import java.util.Set;

/** The settings of an algorithm: public fields and getter/setter pairs marked with @AdaptableField. */
public abstract class CEAbstractAlgoAttributes {
	private final Set<String> disabled = new HashSet<>();

	/** Enables or disables the dialog control of the setting with that name. */
	protected void setEnabled(String name, boolean enabled) {
		if (enabled)
			disabled.remove(name);
		else
			disabled.add(name);
	}
}
