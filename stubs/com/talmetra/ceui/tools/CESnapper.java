// Stands in for the host application's com.talmetra.ceui.tools.CESnapper.
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.C3DAdHocGuide;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapFeature.SnapFeatureType;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.SnapTargets.SnappingType;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;

/**
 * The snapper of a scene: it snaps to the shapes of the visible layers (not to locked ones when the targets say
 * so) and to the ad hoc guides of the scene's guide layer, which tools add as guide features. The static methods
 * read snap results and build snap features (infinite lines, see {@link SnapFeature}).
 */
public class CESnapper extends Snapper {
	private final CEModel model;
	private final List<Object> highlights = new ArrayList<>();

	public CESnapper(CEModel model) {
		this.model = model;
	}

	@Override
	protected List<C3DBufferGeometry> getSnapGeometries(AbstractToolDispatcher<?> td, SnapTargets targets) {
		List<C3DBufferGeometry> r = new ArrayList<>();
		for (CELayer l : model.getLayers())
			if (l instanceof CEGeometryLayer<?> gl && l.hasToBeDisplayed()
					&& (targets.isSnappingToLocked() || !l.getGroupHierarchyLockState()))
				for (Object o : gl.getLayerObjects())
					if (o instanceof CEGeometry g)
						r.add(g.getGeometry());
		return r;
	}

	/** The scene's guide layer (added to the scene if it has none). */
	public CEGuideLayer getGuideLayer() {
		List<CEGuideLayer> l = model.findLayers(CEGuideLayer.class);
		if (!l.isEmpty())
			return l.get(0);
		CEGuideLayer g = new CEGuideLayer();
		model.addLayer(g);
		return g;
	}

	/** A guide feature for every guide: the guide's infinite line. */
	public void createFeaturesOfAdHocGuides(Collection<SnapFeature> features, Vector3Df currentLocation, C3DContext context) {
		for (CEGuide g : getGuideLayer().getGuides())
			features.add(new SnapFeature(SnapFeatureType.GUIDE_LINE_EXTENSION, g.getLine(), SnappingType.GUIDES, new AdHocGuide(g.getLine())));
	}

	/** The same with the guides projected onto the plane n.x = d. */
	public void createFeaturesOfProjectedAdHocGuides(Collection<SnapFeature> features, Vector3Df currentLocation,
			C3DContext context, Vector3Df n, float d) {
		float l2 = n.lengthSquared();
		for (CEGuide g : getGuideLayer().getGuides()) {
			Vector3Df a = g.getLine().getV0(), b = g.getLine().getV1();
			Line3Df p = new Line3Df(a.sub(n.mul((n.dot(a) - d) / l2)), b.sub(n.mul((n.dot(b) - d) / l2)));
			if (p.getLength() > 0)
				features.add(new SnapFeature(SnapFeatureType.GUIDE_LINE_EXTENSION, p, SnappingType.GUIDES, new AdHocGuide(g.getLine())));
		}
	}

	// ---------------------------------------------------------------- reading snap results

	/** The faces hit, then the faces at snapped edges and vertices, in the order of the results. */
	public static Set<Face> getAllIndirectlySnappedFaces(SnapResults r) {
		Set<Face> faces = new LinkedHashSet<>();
		if (r == null)
			return faces;
		for (SnapResult s : r.getList())
			if (s.getSnapFace() != null)
				faces.add(s.getSnapFace());
		for (SnapResult s : r.getList()) {
			IntList idx = null;
			C3DBufferGeometry g = null;
			if (s.getValidSnapEdgeComponent() != null) {
				Edge e = s.getValidSnapEdgeComponent();
				g = e.getGeometry();
				idx = C3DBufferGeometry.findFacesFromEdge(g, e.getVertexIndex(0), e.getVertexIndex(1));
			} else if (s.getValidSnapVertexComponent() != null) {
				Vertex v = s.getValidSnapVertexComponent();
				g = v.getGeometry();
				idx = C3DBufferGeometry.findFaceIdxFromVertex(g, v);
			}
			for (int i = 0; idx != null && i < idx.size(); i++)
				faces.add(g.getFace(idx.get(i)));
		}
		return faces;
	}

	/** The snapped mesh edges: of the snaps that place the point only, or of all snaps. */
	public static List<Edge> getAllSnappedEdgeComponents(SnapResults r, boolean placingOnly) {
		List<Edge> edges = new ArrayList<>();
		for (SnapResult s : placingOnly ? r.combinedSnapResults : r.getList())
			if (s.getValidSnapEdgeComponent() != null && !edges.contains(s.getValidSnapEdgeComponent()))
				edges.add(s.getValidSnapEdgeComponent());
		return edges;
	}

	public static List<Vertex> getAllSnappedVertexComponents(SnapResults r) {
		List<Vertex> vertices = new ArrayList<>();
		for (SnapResult s : r.getList())
			if (s.getValidSnapVertexComponent() != null && !vertices.contains(s.getValidSnapVertexComponent()))
				vertices.add(s.getValidSnapVertexComponent());
		return vertices;
	}

	/** The first face snap with a position, or null. */
	public static SnapResult getFirstSnappedFaceResult(SnapResults r) {
		for (SnapResult s : r.getList())
			if (s.getSnapFace() != null && s.getSnapPosition() != null)
				return s;
		return null;
	}

	/** The first face hit (valid or not), or null. */
	public static Face getFirstSnappedFace(SnapResults r) {
		for (SnapResult s : r.getList())
			if (s.getSnapFace() != null)
				return s.getSnapFace();
		return null;
	}

	public static Face isFace(Object o) {
		return o instanceof Face f ? f : null;
	}

	/** The shape of the snapped mesh component, null for none or for other geometry. */
	public static CEGeometry getSnappedGeometry(SnapResult r) {
		return r != null && r.getSnappedContainer() instanceof CEGeometry g ? g : null;
	}

	/** The shape of the first snap on a shape, or null. */
	public static CEGeometry getSnappedGeometryAllSnaps(SnapResults r) {
		for (SnapResult s : r.getList())
			if (getSnappedGeometry(s) != null)
				return getSnappedGeometry(s);
		return null;
	}

	/** The vertex and edge snaps on the shape (any shape when null); null when there are none. */
	public static List<SnapResult> findSnapObjectsIgnoreFacesnap(SnapResults r, CEGeometry shape, boolean all) {
		List<SnapResult> l = new ArrayList<>();
		for (SnapResult s : r.getList())
			if ((s.getValidSnapEdgeComponent() != null || s.getValidSnapVertexComponent() != null)
					&& (shape == null || getSnappedGeometry(s) == shape))
				l.add(s);
		return l.isEmpty() ? null : l;
	}

	public static SnapResult findFirstSnapObjectIgnoreFacesnap(SnapResults r, CEGeometry shape) {
		List<SnapResult> l = findSnapObjectsIgnoreFacesnap(r, shape, true);
		return l == null ? null : l.get(0);
	}

	// ---------------------------------------------------------------- snap features

	private static void line(Collection<SnapFeature> features, SnapFeatureType type, Vector3Df p, Vector3Df dir,
			SnappingType snappingType, Object data) {
		if (p != null && dir != null && dir.lengthSquared() > 1e-12f)
			features.add(new SnapFeature(type, new Line3Df(p, p.add(dir.normalized())), snappingType, data));
	}

	/** The line through p0 and p1. */
	public static void addExtensionLine(Collection<SnapFeature> features, Vector3Df p0, Vector3Df p1, C3DContext context,
			SnappingType type) {
		line(features, SnapFeatureType.EXTENSION_LINE, p0, p1.sub(p0), type, null);
	}

	public static void addExtensionLineDirection(Collection<SnapFeature> features, Vector3Df p, Vector3Df dir,
			C3DContext context, SnappingType type) {
		line(features, SnapFeatureType.EXTENSION_LINE, p, dir, type, null);
	}

	/** The line through anchor parallel to p0-p1. */
	public static void addParallel(Collection<SnapFeature> features, Vector3Df anchor, Vector3Df p0, Vector3Df p1,
			C3DContext context, SnappingType type) {
		line(features, SnapFeatureType.PARALLEL, anchor, p1.sub(p0), type, null);
	}

	/** The line through anchor at right angles to p0-p1 in the plane of the normal. */
	public static void addNinetyDegree(Collection<SnapFeature> features, Vector3Df anchor, Vector3Df p0, Vector3Df p1,
			Vector3Df normal, C3DContext context, SnappingType type) {
		addNinetyDegree(features, anchor, p0, p1, normal, context, type, null);
	}

	public static void addNinetyDegree(Collection<SnapFeature> features, Vector3Df anchor, Vector3Df p0, Vector3Df p1,
			Vector3Df normal, C3DContext context, SnappingType type, Object data) {
		line(features, SnapFeatureType.NINETY_DEGREE, anchor, normal.cross(p1.sub(p0)), type, data);
	}

	/** The x, y and z axes through the origin. */
	public static void addGlobalAxes(Collection<SnapFeature> features, Vector3Df origin, C3DContext context) {
		line(features, SnapFeatureType.AXIS, origin, new Vector3Df(1, 0, 0), null, null);
		line(features, SnapFeatureType.AXIS, origin, new Vector3Df(0, 1, 0), null, null);
		line(features, SnapFeatureType.AXIS, origin, new Vector3Df(0, 0, 1), null, null);
	}

	/** The axis through the origin along dir. */
	public static void addLocalAxes(Collection<SnapFeature> features, Vector3Df origin, Vector3Df dir, C3DContext context) {
		line(features, SnapFeatureType.AXIS, origin, dir, null, null);
	}

	/** Snaps on an edge under the pointer at the foot of the perpendicular from p. */
	public static void addProjectionOnLineFeature(Collection<SnapFeature> features, Vector3Df p) {
		if (p != null)
			features.add(new SnapFeature(SnapFeatureType.PROJECTION_ON_LINE, null, null, p.vec()));
	}

	/** Lines at right angles to the line through both its ends, in the plane of the line and the vertical. */
	public static void addStartLinePerpendicularAtLineEnds(Collection<SnapFeature> features, Line3Df line) {
		Vector3Df d = line.getDir(), up = new Vector3Df(0, 1, 0);
		Vector3Df n = up.sub(d.mul(up.dot(d)));
		if (n.lengthSquared() < 1e-6f)
			n = new Vector3Df(1, 0, 0).sub(d.mul(d.x()));
		Vector3Df perp = n.cross(d);
		line(features, SnapFeatureType.NINETY_DEGREE, line.getV0(), perp, null, null);
		line(features, SnapFeatureType.NINETY_DEGREE, line.getV1(), perp, null, null);
	}

	/**
	 * Where an arc that leaves origin along the tangent must end to arrive parallel to a-b: a circular arc's chord
	 * halves the angle between its end tangents, so these are the lines through origin along tangent +- dir(a-b)
	 * (both in the plane of the normal).
	 */
	public static void addTangentParallel(Collection<SnapFeature> features, Vector3Df origin, Vector3Df tangent, Vector3Df a,
			Vector3Df b, Vector3Df normal, C3DContext context, SnappingType type) {
		tangentLines(features, origin, tangent, inPlane(b.sub(a), normal), normal, type);
	}

	/** The same for arcs that arrive at right angles to a-b. */
	public static void addTangentNinetyDegree(Collection<SnapFeature> features, Vector3Df origin, Vector3Df tangent,
			Vector3Df a, Vector3Df b, Vector3Df normal, C3DContext context, SnappingType type) {
		tangentLines(features, origin, tangent, inPlane(normal.cross(b.sub(a)), normal), normal, type);
	}

	private static void tangentLines(Collection<SnapFeature> features, Vector3Df origin, Vector3Df tangent, Vector3Df d,
			Vector3Df normal, SnappingType type) {
		Vector3Df t = inPlane(tangent, normal);
		if (t.lengthSquared() == 0 || d.lengthSquared() == 0)
			return;
		line(features, SnapFeatureType.TANGENT, origin, t.add(d), type, null);
		line(features, SnapFeatureType.TANGENT, origin, t.sub(d), type, null);
	}

	/** v without its part along the normal, unit (zero stays zero). */
	private static Vector3Df inPlane(Vector3Df v, Vector3Df normal) {
		Vector3Df n = normal.normalized();
		return v.sub(n.mul(v.dot(n))).normalize();
	}

	// ---------------------------------------------------------------- highlighting (kept, not drawn)

	public void highlightFace(List<Vector3Df> polygon, AbstractToolDispatcher<?> td) {
		highlights.add(polygon);
	}

	public void highlightVertex(Vector3Df p, AbstractToolDispatcher<?> td) {
		highlights.add(p);
	}

	public void highlightEdge(Vector3Df a, Vector3Df b, AbstractToolDispatcher<?> td) {
		highlights.add(new Line3Df(a, b));
	}

	public void highlightGuide(C3DAdHocGuide guide) {
		highlights.add(guide);
	}

	@Override
	public void unsnap(AbstractToolDispatcher<?> td) {
		super.unsnap(td);
		highlights.clear();
	}
}
