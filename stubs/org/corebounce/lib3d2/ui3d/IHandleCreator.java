// Stands in for the host application's org.corebounce.lib3d2.ui3d.IHandleCreator.
package org.corebounce.lib3d2.ui3d;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IC3DMutableObject;

/** Makes the handles of a multi-handle tool for the model. */
public interface IHandleCreator<M> {
	void create(M model, Set<IC3DMutableObject> dirtyAabbs, List<IUI3DHandle> handles, boolean showSnapMid);
}
