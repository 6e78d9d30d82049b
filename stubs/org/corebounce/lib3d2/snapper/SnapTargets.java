// Stands in for the host application's org.corebounce.lib3d2.snapper.SnapTargets.
package org.corebounce.lib3d2.snapper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

/**
 * What a tool snaps to: targets (SHAPE = vertices and edges of shapes, FACES, FEATURES = construction lines and
 * guides, GRAPH = street graphs), the enabled snapping types, and per-candidate filters that tools override.
 * isValidObject false drops a candidate; isValidSnap false keeps it reported but it does not place the point.
 */
public class SnapTargets {
	public enum SnapTarget {
		SHAPE, FACES, FEATURES, GRAPH
	}

	public enum SnappingType {
		SHAPES, GUIDES, TERRAIN
	}

	private final Set<SnapTarget> targets = EnumSet.noneOf(SnapTarget.class);
	private Set<SnappingType> types = EnumSet.allOf(SnappingType.class);
	private boolean disableAllowed;
	private boolean snapToLocked = true;

	public boolean isValidObject(IC3DIntersectableObject object, IC3DIntersectableObject from) {
		return true;
	}

	public boolean isValidSnap(IC3DIntersectableObject object, Vector3Df snapPosition) {
		return true;
	}

	public SnapTargets snapToAll() {
		targets.addAll(EnumSet.allOf(SnapTarget.class));
		return this;
	}

	public SnapTargets snapTo(SnapTarget... t) {
		Collections.addAll(targets, t);
		return this;
	}

	public SnapTargets dontSnapTo(SnapTarget... t) {
		for (SnapTarget x : t)
			targets.remove(x);
		return this;
	}

	/** The global snapping switch (and its modifier key) applies to these targets. */
	public SnapTargets allowDisable() {
		disableAllowed = true;
		return this;
	}

	public SnapTargets disallowSnapToLocked() {
		snapToLocked = false;
		return this;
	}

	/** Uses the given set as it changes (the host's global set). */
	public void setEnabledSnappingTypes(Set<SnappingType> types) {
		this.types = types;
	}

	public boolean isSnappingTo(SnapTarget t) {
		return targets.contains(t);
	}

	public boolean isSnappingTypeEnabled(SnappingType t) {
		return types.contains(t);
	}

	public boolean isDisableAllowed() {
		return disableAllowed;
	}

	public boolean isSnappingToLocked() {
		return snapToLocked;
	}
}
