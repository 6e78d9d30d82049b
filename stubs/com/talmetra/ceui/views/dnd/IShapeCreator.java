// Stands in for the host application's com.talmetra.ceui.views.dnd.IShapeCreator.
package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;

import org.corebounce.math.Vector3Df;

/** Creates a shape where something is dropped on the 3D view (position in render coordinates). */
public interface IShapeCreator {
	IDerivableSource createShape(CEModel model, Vector3Df position, String name);
}
