// Stands in for the host application's org.corebounce.lib3d2.buffers.IC3DMaterial.
package org.corebounce.lib3d2.buffers;

public interface IC3DMaterial {
}
