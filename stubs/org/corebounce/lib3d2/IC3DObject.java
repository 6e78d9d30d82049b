// Stands in for the host application's org.corebounce.lib3d2.IC3DObject.
package org.corebounce.lib3d2;

public interface IC3DObject {
}
