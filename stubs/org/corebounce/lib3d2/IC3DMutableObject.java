// Stands in for the host application's org.corebounce.lib3d2.IC3DMutableObject.
package org.corebounce.lib3d2;

public interface IC3DMutableObject extends IC3DObject {
}
