// Stands in for the host application's org.corebounce.lib3d2.ui3d.IUI3DHandle.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.UIVector;

/** A handle in the 3D view that the user drags. */
public interface IUI3DHandle {
	/** The pick distance of the pointer (smaller is nearer), Float.MAX_VALUE when it misses the handle. */
	float intersects(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos, float boundingRadius);

	void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos);

	void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos);

	void end(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos);

	C3DNode getRenderNode();
}
