package com.talmetra.ceshape.mouse;

import static java.lang.Math.abs;
import static org.corebounce.lib3d2.C3DContext.Y_UP;
import static org.corebounce.lib3d2.snapper.SnapTargets.SnappingType.TERRAIN;

import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.corebounce.lib3d2.Activator;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Keeps track of the plane the user is drawing on
 */
public final class DrawingPlaneHeuristic {

	/**
	 * One state per accepted point, at most three: addNewPoint drops point IDs of 3 or more and
	 * needs IDs in order. Index 0 is the first point, and the last entry holds the current plane
	 * guess.
	 */
	ArrayList<DPHState> dphStates = new ArrayList<>();

	/**
	 * Normals of the faces snapped at the first point
	 */
	private Set<Vector3Df> firstNormals = new HashSet<>();
	/**
	 * Last cursor position mapped onto the drawing plane
	 */
	private Vector3Df lastPointOnPlane = new Vector3Df();

	/**
	 * Static, so the flag is shared by every instance. setMode always sets both flags to the same
	 * value.
	 */
	private static boolean hintHorizontalPlane = false;

	private static boolean forcePlanar = false;

	public DrawingPlaneHeuristic() {
		reset();
	}

	public void reset() {
		dphStates.clear();
		firstNormals.clear();
	}

	public boolean hasPlaneGuess() {
		return !dphStates.isEmpty();
	}

	public Vector3Df getPlaneNormal() {
		if (hasPlaneGuess()) {
			DPHState last = dphStates.get(dphStates.size() - 1);
			// The hint normal of every later state is copied from state 0, so this is in effect
			// the first point's hint normal.
			return hintHorizontalPlane ? last.planeNormalWithHorizontalHint : last.planeNormal;
		} else {
			return Y_UP.vec();
		}
	}

	/**
	 * Gets the plane construction as n.dot(x) = distance
	 */
	public float getPlaneDistance() {
		assert hasPlaneGuess();
		// The plane always passes through the first point. For example, normal (0,1,0) and first
		// point (2,5,3) give distance 5.
		return getPlaneNormal().dot(dphStates.get(0).pointPosition);
	}

	public boolean shouldForcePlanar() {
		return forcePlanar;
	}

	public static void setMode(boolean hint) {
		hintHorizontalPlane = hint;
		forcePlanar = hint;
	}

	public Vector3Df projectPointOnPlaneIfNecessary(Vector3Df point) {
		return (shouldForcePlanar() && hasPlaneGuess()) ? projectOnDrawingPlane(point) : point;
	}

	public Vector3Df mapCursorToPlaneOrTerrain(final C3DContext cx, final UIVector pos, SnapTargets snapTargets) {
		// Planar mapping is used only once the first point snapped, or when planar mode is forced.
		// Otherwise the terrain or the default-height horizontal plane is used.
		if (hasPlaneGuess() && (dphStates.get(0).pointSnapped || forcePlanar)) {
			Vector3Df intersection = cx.mapToRenderCoordinatesPlanar(pos, getPlaneNormal(),
					-getPlaneDistance());
			// When the ray misses the plane, the previous point is kept. The same field instance
			// is returned on every call and changes on later calls.
			if (intersection != null) {
				lastPointOnPlane.set(intersection);
			}
			return lastPointOnPlane;
		} else {
			if (snapTargets.isSnappingTypeEnabled(TERRAIN)) {
				return ToolUtilities.mapToTerrain(cx, pos);
			} else {
				return cx.mapToRenderCoordinatesPlanar(pos,
						Y_UP,
						-cx.calcDefaultHeight());
			}
		}
	}
	
	/**
	 * A heuristic is applied turning some drawings on a plane with slope into horizontal ones. In that case, the
	 * positions returned by the drawingPlaneHeuristic need to be projected on the terrain (XZ plane)
	 * 
	 * @param cx
	 *            C3DContext context
	 * @param point
	 *            Vector3Df point
	 * @return positions Vector3Df mapped to the terrain (XZ plane), if DrawingPlaneHeuristic is in
	 *         horizontal plane mode.
	 *         NULL if it is not in horizontal plane mode.
	 */
	public Vector3Df getPositionOnTerrain(final C3DContext cx, Vector3Df point) {
		// Returns null when the hint is off. With no plane guess yet, the input instance is
		// returned as is.
		Vector3Df positionOnTerrain = null;
		if (hintHorizontalPlane) {
			if (hasPlaneGuess()) {
				positionOnTerrain = cx.calcTerrainProjectionFromRendercoords(point);
			} else {
				positionOnTerrain = point;
			}
		}
		return positionOnTerrain;
	}

	/**
	 * Undo the last point
	 */
	public void removeLastPoint() {

		int existingPointCount = dphStates.size();
		// With zero or one point, undo clears everything, including firstNormals, which belong to
		// point 0.
		if (existingPointCount < 2) {
			reset();
			return;
		}
		assert existingPointCount <= 3;

		// Undo the last point
		dphStates.remove(existingPointCount - 1);
	}

	/**
	 * Adds the given point to the heuristic (only the first three points are used)
	 */
	@SuppressWarnings("unchecked")
	public void addNewPoint(int pointID, Vector3Df comp, SnapResults snapped) {

		// Points after the third never change the plane.
		if (pointID >= 3) {
			return;
		}

		int existingPointCount = dphStates.size();
		// Points must arrive as 0, 1, 2. A gap or a repeated ID is logged and ignored.
		if (pointID != existingPointCount) {
			Activator.getDefault().log.warning("Problem with the drawing plane heuristic");
			return;
		}

		DPHState newState = new DPHState();
		// Position order of preference: snap position, then comp, then the last terrain hit.
		SnapResult res = snapped != null ? snapped.getFirstSnapResult() : null;
		if (res != null && res.getSnapPosition() != null) {
			newState.pointPosition = res.getSnapPosition().vec();
			newState.pointSnapped = true;
		} else {
			newState.pointPosition = comp != null ? comp.vec() : ToolUtilities.getLastTerrainMap().vec();
			newState.pointSnapped = false;
		}
		if (existingPointCount > 0) {
			// Autocomplete the rest based off previous states
			newState.planeNormal.set(dphStates.get(existingPointCount - 1).planeNormal);
			newState.planeNormalWithHorizontalHint.set(dphStates.get(0).planeNormalWithHorizontalHint);
		}

		// Added before the normal is computed, because the three-point branch reads
		// dphStates.get(2), which is this new state.
		dphStates.add(newState);

		if (existingPointCount == 0) {
			// First point
			newState.planeNormal.set(Y_UP);
			newState.planeNormalWithHorizontalHint.set(Y_UP);

			if (newState.pointSnapped) {

				Set<Face> faces = (Set<Face>) (Set<?>) CESnapper.getAllIndirectlySnappedFaces(snapped);
				// Only the first face the set yields sets the normal. All valid faces go into
				// firstNormals for matching at point 1.
				Optional<Face> face = faces.stream().findFirst();
				if (face.isPresent()) {
					Vector3Df normal = getFaceNormalIfValid(face.get());
					if (normal != null) {
						newState.planeNormal.set(normal);
						newState.planeNormalWithHorizontalHint.set(newState.planeNormal);
					}

					for (Face f : faces) {
						normal = getFaceNormalIfValid(f);
						if (normal != null) {
							firstNormals.add(normal);
						}
					}
					// Any snapped face ends here, even with no valid normal, so edge handling is
					// skipped.
					return;
				}

				if (res.getValidSnapEdgeComponent() != null) {
					final Edge edge = res.getValidSnapEdgeComponent();
					Vector3Df p0 = edge.getVertex(0).getPosition(null);
					Vector3Df p1 = edge.getVertex(1).getPosition(null);
					Vector3Df direction = p1.sub(p0).normalize(); //direction of the snapped line
					// A near-vertical edge would make the cross product with Y_UP vanish. For edge
					// (1,0,0): d×Y=(0,0,1), d×(0,0,1)=(0,-1,0), which is a horizontal plane
					// containing the edge.
					if (abs(direction.y()) < 0.999f) { // don't want vertical lines
						newState.planeNormalWithHorizontalHint.set(direction.cross(direction.cross(Y_UP)));// make the drawing plane parallel with the picked line
					}
				}
			}
		} else if (existingPointCount == 1 && newState.pointSnapped) {

			// point 1 normal:
			Set<Face> faces = (Set<Face>) (Set<?>) CESnapper.getAllIndirectlySnappedFaces(snapped);

			Vector3Df dir = newState.pointPosition.sub(dphStates.get(0).pointPosition).normalize();
			// The normal should be perpendicular to the segment from point 0 to point 1.
			NormalInfo ninfo = findBestNormal(faces, firstNormals, dir);

			if (ninfo.normal == null || !ninfo.matching) {
				final Edge edge = res.getValidSnapEdgeComponent();
				if (edge != null) {
					// Normal of the plane containing both the segment and the snapped edge. It
					// replaces a face normal that did not match.
					ninfo.normal = dir.cross(edge.getVertex(0).getPosition(null).sub(edge.getVertex(1).getPosition(null)).normalize(), null);
					ninfo.matching = true;
				}
			}

			if (ninfo.normal != null) {
				if (!ninfo.matching) {
					// (dir×n)×dir removes n's component along dir. For dir (1,0,0) and n
					// (0.7,0.7,0), the result is (0,0.7,0), so the plane contains the segment.
					Vector3Df n = dir.cross(ninfo.normal, null).cross(dir, null);
					ninfo.normal = n;
				}
				// If n is parallel to dir the result is near zero, and the normal inherited from
				// point 0 is kept.
				if (ninfo.normal.lengthSquared() > 1e-6f) {
					newState.planeNormal = ninfo.normal.normalize();
				}
			}

		} else if (existingPointCount == 2 && dphStates.get(0).pointSnapped && dphStates.get(1).pointSnapped
				&& dphStates.get(2).pointSnapped) {

			// Normal from the two edges meeting at point 1. For p0 (1,0,0), p1 at the origin and
			// p2 (0,0,1), the normal is (0,-1,0). Collinear points give zero length, and the
			// inherited normal is kept.
			Vector3Df p1 = dphStates.get(0).pointPosition.sub(dphStates.get(1).pointPosition).normalize();
			Vector3Df p2 = dphStates.get(2).pointPosition.sub(dphStates.get(1).pointPosition).normalize();
			Vector3Df p = p1.cross(p2, null);

			if (p.lengthSquared() > 1e-6f) {
				newState.planeNormal = p.normalize();
			}
		}

	}

	/**
	 * Finds the best normal (first checking for matching normals on faces lying flat against each other). If no
	 * valid face normal can be found, the returned info has a null normal.
	 */
	private static NormalInfo findBestNormal(Set<Face> faces, Set<Vector3Df> firstNormals, Vector3Df dir) {

		Vector3Df bestNormal = null;
		// Above any |dot| of unit vectors, so the first valid face always becomes the initial
		// best.
		float bestFitValue = 2.0f;

		for (Face f : faces) {

			Vector3Df normal = getFaceNormalIfValid(f);
			if (normal == null) {
				continue;
			}

			float dot = abs(dir.dot(normal));
			if (dot < bestFitValue) {
				bestFitValue = dot;
				bestNormal = normal;
			}

			// Check the match:
			final float threshold = 0.001f;
			// A match needs the face to be perpendicular to dir and to face the same way as a
			// first-point face. Opposite normals give a dot near -1 and do not match.
			if (dot <= threshold) {
				for (Vector3Df other : firstNormals) {
					if (other.dot(normal) > 0.999f) {
						return new NormalInfo(normal, true);
					}
				}
			}
		}

		return new NormalInfo(bestNormal, false);
	}

	private static class NormalInfo {

		Vector3Df normal = null;
		boolean matching = false;

		NormalInfo(Vector3Df n, boolean b) {
			normal = n;
			matching = b;
		}
	}

	private static Vector3Df getFaceNormalIfValid(Face f) {
		if (f == null) {
			return null;
		}
		C3DBufferGeometry geom = f.getGeometry();
		int idx = f.getIndex();
		// Rejects faces whose index is out of range for their geometry.
		if (geom == null || idx < 0 || idx >= geom.getFaceCount()) {
			return null;
		}
		Vector3Df normal = f.getNormal();
		// A zero normal has no direction to build a plane from.
		if (abs(normal.x()) < 1e-6f && abs(normal.y()) < 1e-6f && abs(normal.z()) < 1e-6f) {
			return null;
		}
		return normal;
	}

	/**
	 * Maps the given render position to the screen and intersects that screen position with the terrain.
	 */
	public static Vector3Df calcTerrainCursorFromRendercoords(C3DContext cx, Vector3Df posInWorldSpace) {

		UIVector mappedScreenPos = cx.mapToViewport(posInWorldSpace).getScreenPos();
		IntersectionInfo intersectionInfo = new IntersectionInfo();
		cx.calculateTerrainIntersection(mappedScreenPos, false, false, intersectionInfo);
		return intersectionInfo.pos;
	}

	/** Project the point onto the drawing plane. */
	public Vector3Df projectOnDrawingPlane(Vector3Df pos) {
		// Needs a plane guess, which getPlaneDistance asserts.
		return GeometryUtilities.closestPointOnPlane(getPlaneNormal(), getPlaneDistance(), pos);
	}

	private final class DPHState {

		/**
		 * Normal of the drawing plane
		 */
		Vector3Df planeNormal = Y_UP.vec();

		/**
		 * Normal used when the horizontal plane hint is active
		 */
		Vector3Df planeNormalWithHorizontalHint = Y_UP.vec();

		Vector3Df pointPosition = null;
		boolean pointSnapped = false;
	}

}
