// Stands in for the host application's com.talmetra.cemodel.CESelectionProvider.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/** The selection of a scene: objects (layers, shapes, faces, edges, vertices) with a lead element. */
public class CESelectionProvider {
	private LeadStructuredSelection selection = new LeadStructuredSelection();

	public LeadStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection sel) {
		if (sel instanceof LeadStructuredSelection l)
			selection = l;
		else if (sel instanceof IStructuredSelection s)
			selection = new LeadStructuredSelection(s.toArray());
		else
			selection = new LeadStructuredSelection();
	}

	public Object[] getSelectedObjects() {
		return selection.toArray();
	}

	public Set<Object> getSelectedObjectsSet() {
		return new LinkedHashSet<>(Arrays.asList(selection.toArray()));
	}

	public boolean isSelected(Object o) {
		return Arrays.asList(selection.toArray()).contains(o);
	}

	public void clearSelection() {
		selection = new LeadStructuredSelection();
	}

	/** Drops the given objects, and faces, edges and vertices of them, from the selection. */
	void deselect(Collection<?> gone) {
		List<Object> keep = new ArrayList<>();
		boolean changed = false;
		for (Object o : selection.toArray()) {
			boolean drop = gone.contains(o) || o instanceof IC3DComponentObject c && gone.contains(c.getSuperObject());
			changed |= drop;
			if (!drop)
				keep.add(o);
		}
		if (changed) {
			Object lead = selection.getLeadElement();
			selection = new LeadStructuredSelection(keep.toArray(), keep.contains(lead) ? lead : null);
		}
	}
}
