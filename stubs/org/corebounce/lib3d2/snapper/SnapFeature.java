// Stands in for the host application's org.corebounce.lib3d2.snapper.SnapFeature.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.Line3Df;

/**
 * A construction aid the pointer snaps to: the infinite line through line.v0 and line.v1, or (PROJECTION_ON_LINE,
 * no line) the foot of the perpendicular from the point in data onto an edge under the pointer. snappingType (may be
 * null = always) names the snapping type that must be enabled for it.
 */
public class SnapFeature {
	public enum SnapFeatureType {
		EXTENSION_LINE, PARALLEL, NINETY_DEGREE, AXIS, TANGENT, PROJECTION_ON_LINE, GUIDE_LINE_EXTENSION
	}

	public SnapFeatureType snapFeatureType;
	public Object data;
	public final Line3Df line;
	public final SnapTargets.SnappingType snappingType;

	public SnapFeature(SnapFeatureType type, Line3Df line, SnapTargets.SnappingType snappingType, Object data) {
		this.snapFeatureType = type;
		this.line = line;
		this.snappingType = snappingType;
		this.data = data;
	}
}
