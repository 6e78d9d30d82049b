// Stands in for the host application's com.talmetra.ceui.views.CE3DView.
package com.talmetra.ceui.views;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.views.dnd.IShapeCreator;

import org.corebounce.math.Vector3Df;
import org.eclipse.jface.viewers.StructuredSelection;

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

	/** A drop that makes a shape: the creator makes it at the drop position, and the new shape is selected. */
	public IDerivableSource drop(IShapeCreator creator, Vector3Df position, String name) {
		IDerivableSource shape = creator.createShape(model, position, name);
		if (shape != null)
			model.getSelectionProvider().setSelection(new StructuredSelection(shape));
		return shape;
	}
}
