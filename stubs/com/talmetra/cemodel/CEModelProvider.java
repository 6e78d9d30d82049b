// Stands in for the host application's com.talmetra.cemodel.CEModelProvider.
package com.talmetra.cemodel;

/** Knows the scene that is open now. */
public class CEModelProvider {
	private static final CEModelProvider instance = new CEModelProvider();
	private CEModel current;

	public static CEModelProvider getDefault() {
		return instance;
	}

	/** The current scene; a new empty one when none has been opened yet. */
	public synchronized CEModel getCurrentModel() {
		if (current == null)
			current = new CEModel();
		return current;
	}

	/** Opens a scene: it becomes the current one. */
	public synchronized void setCurrentModel(CEModel model) {
		current = model;
	}
}
