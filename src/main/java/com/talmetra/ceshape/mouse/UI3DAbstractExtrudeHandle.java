/*
 * Contract the extrude tool uses to pass snapping, new-edge and length-constraint settings to a
 * handle, read its extrusion distance and cancel it.
 */
package com.talmetra.ceshape.mouse;

import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;

public abstract class UI3DAbstractExtrudeHandle extends UI3DAbstractHandle {
	public abstract void setSnappingEnabled(boolean state);

	public abstract void setForceNewEdgesEnabled(boolean state);

	public abstract void setLengthConstraint(float lengthConstraint);

	public abstract float getCurrentExtrudeDist();

	public abstract void cancel();

}
