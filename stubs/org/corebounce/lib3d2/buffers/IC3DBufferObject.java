// Stands in for the host application's org.corebounce.lib3d2.buffers.IC3DBufferObject.
package org.corebounce.lib3d2.buffers;

/** An object whose geometry lives in render buffers. */
public interface IC3DBufferObject {
}
