// Stands in for the host application's com.talmetra.ceui.views.CE3DView.
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;

/** A 3D view of a scene (its input and camera are those of the scene's ToolDispatcher). */
public class CE3DView {
	private final CEModel model;

	public CE3DView(CEModel model) {
		this.model = model;
	}

	/** The variant the view shows: the scene's active one. */
	public CEVariant getSelectedVariant() {
		return model.getVariants().getActiveVariant();
	}
}
