// Stands in for the host application's com.talmetra.cemodel.CELayer.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.caf.ITypeLabelProvider;
import org.eclipse.swt.graphics.Image;

/** A layer of a scene: a label, visibility, lock state, variant mask, and the objects it holds. */
public abstract class CELayer implements ITypeLabelProvider {
	CEModel model;
	final List<ICELayerObject> objects = new ArrayList<>();
	private String label;
	private int variant = CEVariants.DEFAULT.getExclusiveValue();

	protected CELayer(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isVisible() {
		return true;
	}

	/** Visible and part of the active variant. */
	public boolean hasToBeDisplayed() {
		return isVisible() && getVariants().getActiveVariant().isVisible(this);
	}

	/** True when the layer or a group above it is locked; nothing is locked in the stand-in. */
	public boolean getGroupHierarchyLockState() {
		return false;
	}

	public int getVariant() {
		return variant;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	public CEVariants getVariants() {
		return model != null ? model.getVariants() : new CEVariants();
	}

	/** Data of a synchronised (linked) layer; null = not synchronised. */
	public Object getSyncData() {
		return null;
	}

	/** Whether the layer accepts the object. */
	protected boolean isValid(ICELayerObject o) {
		return true;
	}

	/**
	 * Removes the objects of remove, then adds those of add that the layer accepts (either may be null); added shapes
	 * get this layer as theirs, removed ones lose it and leave the selection.
	 */
	public void modify(Collection<?> add, Collection<?> remove, boolean flag) {
		if (remove != null) {
			List<Object> gone = new ArrayList<>();
			for (Object o : remove)
				if (objects.remove(o)) {
					gone.add(o);
					if (o instanceof CEGeometry g && g.layer == this)
						g.layer = null;
				}
			if (model != null && !gone.isEmpty())
				model.getSelectionProvider().deselect(gone);
		}
		if (add != null)
			for (Object o : add)
				if (o instanceof ICELayerObject lo && isValid(lo)) {
					if (!objects.contains(lo))
						objects.add(lo);
					if (o instanceof CEGeometry g) {
						if (g.layer != null && g.layer != this)
							g.layer.objects.remove(g);
						g.layer = this;
					}
				}
	}

	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return null;
	}

	@Override
	public String getTypeLabel() {
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getTypeLabel() + " '" + label + "'";
	}
}
