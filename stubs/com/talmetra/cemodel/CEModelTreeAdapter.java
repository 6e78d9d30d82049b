// Stands in for the host application's com.talmetra.cemodel.CEModelTreeAdapter.
package com.talmetra.cemodel;

public class CEModelTreeAdapter {
	public boolean isVisibleAndUnlocked(CELayer layer) {
		return layer.isVisible() && !layer.getGroupHierarchyLockState();
	}
}
