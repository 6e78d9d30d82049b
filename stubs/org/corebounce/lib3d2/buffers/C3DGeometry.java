// Stands in for the host application's org.corebounce.lib3d2.buffers.C3DGeometry.
package org.corebounce.lib3d2.buffers;

/** Base of the geometries of the scene (shapes and temporary geometry); subclasses hold the arrays. */
public abstract class C3DGeometry<M> implements IC3DGeometryContainer<M> {
}
