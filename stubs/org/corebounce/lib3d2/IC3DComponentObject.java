// Stands in for the host application's org.corebounce.lib3d2.IC3DComponentObject.
package org.corebounce.lib3d2;

/** A face, edge or vertex of a shape. */
public interface IC3DComponentObject extends IC3DObject {
	IC3DMutableObject getSuperObject();
}
