/*
 * Collects faces and edges from a geometry and from snap results, turns them into extension-line,
 * parallel and ninety-degree snap features, and tests a polyline against a face. The two gathering
 * methods return exactly the face set and edge list that createFeaturesForSnapper takes. Features
 * are appended to a list owned by the caller, and the class keeps no state between calls.
 */
package com.talmetra.ceshape.mouse;

import static java.lang.Math.abs;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.math.Vector3Df;

public class DrawingToolsUtils {

	/**
	 * Returns the faces of the geometry, and the snapped faces whose normal is nearly parallel to the given direction
	 */
	@SuppressWarnings("unchecked")
	public static Set<Face> getFacesForSnapFeatures(CEGeometry geometry, SnapResults snapResults, Vector3Df dir) {

		Set<Face> outFaces = new HashSet<>();

		if (geometry != null && geometry.getFaceCount() > 0) {
			// Every face of the geometry is added unconditionally; only the snapped faces below
			// are filtered by direction.
			outFaces.addAll(Arrays.asList(geometry.getComponents().getFaces()));
		}

		if (snapResults != null && snapResults.size() > 0) {

			Set<Face> snappedFaces = (Set<Face>) (Set<?>) CESnapper.getAllIndirectlySnappedFaces(snapResults);

			for (Face f : snappedFaces) {
				// Taking abs ignores which way the normal faces: against dir (0,1,0), a normal
				// (0,-1,0) scores 1 and is kept, while a unit normal tilted 45 degrees scores
				// about 0.707 and is dropped.
				float dot = abs(f.getNormal().dot(dir));

				// keep faces whose normal is nearly parallel to the direction
				if (dot > 0.9) {
					outFaces.add(f);
				}
			}
		}
		return outFaces;
	}

	/**
	 * Returns the edges under the cursor (and their connected edges)
	 */
	@SuppressWarnings("unchecked")
	public static List<Edge> getEdgesForSnapFeatures(SnapResults snapResults) {

		// Stays null when there are no snap results, so callers get null rather than an empty
		// list; createFeaturesForSnapper skips edge features when edges is null.
		List<Edge> edges = null;

		if (snapResults != null && snapResults.size() > 0) {

			List<Edge> snappedEdges = (List<Edge>) (List<?>) CESnapper.getAllSnappedEdgeComponents(snapResults, false);

			// Add edges connected to snapped vertex:
			for (Vertex snappedVert : (List<Vertex>) (List<?>) CESnapper.getAllSnappedVertexComponents(snapResults)) {
				Set<Edge> connectedEdges = (Set<Edge>) (Set<?>) snappedVert.getGeometry().findEdgesFromVertex(snappedVert, false);
				for (Edge edge : connectedEdges) {
					// The contains check stops an edge that was both snapped directly and reached
					// through a snapped vertex from being listed twice; it is a linear scan of the
					// list.
					if (!snappedEdges.contains(edge)) {
						snappedEdges.add(edge);
					}
				}
			}

			edges = new ArrayList<>(snappedEdges);
		}

		return edges;
	}

	/**
	 * Creates features from the given faces and edges
	 */
	public static void createFeaturesForSnapper(
			final Collection<SnapFeature> featureList,
			Set<Face> faces,
			List<Edge> edges,
			Vector3Df dirxyz,
			Vector3Df dirxz,
			final C3DContext context) {

		Stream<Face> facesStream = faces.stream();

		// Holes are appended after the outer faces, and distinct() drops a face reached both ways,
		// so each face's edges are walked once.
		facesStream = Stream.concat(facesStream, faces.stream().flatMap(f -> f.getHoles().stream())).distinct();

		// Add face edges
		facesStream.forEach(face -> IntStream.range(0, face.getEdgeCount())
				.mapToObj(i -> face.getEdge(i))
				.forEach(edge -> {
					// Extension line
					Vector3Df p1 = edge.getVertex(0).getPosition(null);
					Vector3Df p2 = edge.getVertex(1).getPosition(null);

					// Each face edge adds two features, an extension of the edge and a parallel to
					// dirxz, both tagged as shape snapping.
					CESnapper.addExtensionLine(featureList, p1, p2, context, SnapTargets.SnappingType.SHAPES);
					CESnapper.addParallel(featureList, dirxz, p1, p2, context, SnapTargets.SnappingType.SHAPES);
				}));

		if (edges != null && dirxyz != null) {
			for (Edge edge : edges) {
				Vector3Df p0 = edge.getVertex(0).getPosition(null);
				Vector3Df p1 = edge.getVertex(1).getPosition(null);
				CESnapper.addNinetyDegree(featureList, dirxyz, p0, p1, edge.getFace().getNormal(), context, SnapTargets.SnappingType.SHAPES);
			}
		}
	}

	/**
	 * Checks if the given polyline lies inside the given face.
	 */
	public static boolean isPolylineInsideFaceCapped(List<Vector3Df> polyline, Face face, boolean closed) {
		// The face's vertex list and normal describe the region, and 0.001f is the tolerance
		// handed to the library check.
		return IC3DGeometryContainerUtils.isPolylineInsideFace(polyline, face.getVerticesList(), face.getNormal(), closed, 0.001f);
	}

}
