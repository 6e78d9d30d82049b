// Stands in for the host application's org.corebounce.ui.LeadStructuredSelection.
package org.corebounce.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/** An immutable structured selection whose lead element (may be null) is the one the user picked last. */
public class LeadStructuredSelection implements IStructuredSelection {
	private final List<Object> elements;
	private final Object lead;

	public LeadStructuredSelection() {
		this(new Object[0], null);
	}

	public LeadStructuredSelection(Collection<?> elements) {
		this(elements.toArray(), null);
	}

	public LeadStructuredSelection(Collection<?> elements, Object lead) {
		this(elements.toArray(), lead);
	}

	public LeadStructuredSelection(Object[] elements) {
		this(elements, null);
	}

	public LeadStructuredSelection(Object[] elements, Object lead) {
		this.elements = Collections.unmodifiableList(Arrays.asList(elements.clone()));
		this.lead = lead;
	}

	public Object getLeadElement() {
		return lead;
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public Object getFirstElement() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	@Override
	public Iterator<Object> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public Object[] toArray() {
		return elements.toArray();
	}

	@Override
	public List<Object> toList() {
		return elements;
	}
}
