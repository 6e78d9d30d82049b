/*
 * Builds the unique undirected edges and the vertices of a polygon mesh, linked both ways: each
 * edge records the faces that use it, each vertex its incident edges. Faces are read as corner
 * counts from getFaces()[0], with their vertex indices stored one after another in
 * getIndices()[0]. The whole-mesh constructor makes one Vert per position triple and walks every
 * face with a running offset. The single-face constructor makes Verts only for that face's
 * distinct indices and maps them through a lookup. Both feed updateWithFace, which turns
 * consecutive corners into edges and merges duplicates.
 */
package com.talmetra.ceshape.algos.cleanup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

/**
 * A list of all vertices and edges in a mesh
 */
public final class EdgeDataStructure {


	/**
	 * Each undirected edge appears once; merging happens in updateWithFace.
	 */
	private ArrayList<Edge> edges;
    /**
     * In the whole-mesh constructor, list position equals vertId; in the single-face constructor,
     * position comes from the lookup map while vertId keeps the geometry index.
     */
    private ArrayList<Vert> vertices;

    public EdgeDataStructure(final IC3DGeometryContainer geom) {
        final int[] faceListSizes = geom.getFaces()[0];
        final int numVertices = geom.getVertexAttr()[0].length / 3;

        //TODO: we might want to use an upper bound that assumes that the closed
        // mesh is convex, because that is also the upper bound of the number
        // of edges for a convex polyhedron.
        edges = new ArrayList<>(numVertices * 3);
        vertices = new ArrayList<>(numVertices);

        for(int v = 0; v < numVertices; v++)
            vertices.add(new Vert(v));

        // Running start of the current face in the index buffer; for faces of 3 and 4 corners the
        // starts are 0 and 3.
        int startIdx = 0;
        for (int f = 0, l = faceListSizes.length; f < l; f++) {
            updateWithFace(geom, f, startIdx, null);
            startIdx += faceListSizes[f];
        }
    }

    /**
     * indexOffset must be the start of faceIdx in the index buffer, i.e. the sum of the sizes of
     * all earlier faces.
     */
    public EdgeDataStructure(final IC3DGeometryContainer geom,
                             final int faceIdx, final int indexOffset) {

        final int[] indices = geom.getIndices()[0];
        final int numVertices = geom.getFaces()[0][faceIdx];

        edges = new ArrayList<>(numVertices * 3);
        vertices = new ArrayList<>(numVertices);

        final HashMap<Integer, Integer> geomIdxToDataStructIdx = new HashMap<>();
        for(int v = 0; v < numVertices; v++) {
            // A repeated index within the face gets one Vert; indices 7, 9, 7 yield the map {7→0,
            // 9→1}.
            if(geomIdxToDataStructIdx.getOrDefault(indices[indexOffset+v],null) == null) {
                geomIdxToDataStructIdx.put(indices[indexOffset + v], vertices.size());
                vertices.add(new Vert(indices[indexOffset+v]));
            }
        }

        updateWithFace(geom, faceIdx, indexOffset, geomIdxToDataStructIdx);
    }

    private void updateWithFace(final IC3DGeometryContainer geom,
                                final int faceIdx, final int indexOffset,
                                final HashMap<Integer,Integer> geomIdxToDataStructIdx) {
        final int[] idxBuffer = geom.getIndices()[0];
        final int[] faceListSizes = geom.getFaces()[0];

        final int numVertices = faceListSizes[faceIdx];
        for(int i0 = 0; i0 < numVertices; i0++){

            int v0,v1;
            // With no map, indices are list positions directly, which holds for the whole-mesh
            // constructor.
            if(geomIdxToDataStructIdx == null) {
                v0 = idxBuffer[indexOffset + i0];
                // The modulo joins the last corner back to the first, closing the polygon.
                v1 = idxBuffer[indexOffset + ((i0+1)%numVertices)];
            } else {
                v0 = geomIdxToDataStructIdx.get(idxBuffer[indexOffset+i0]);
                v1 = geomIdxToDataStructIdx.get(idxBuffer[indexOffset + ((i0+1)%numVertices)]);
            }

            Vert v0Struct = vertices.get(v0);
            Vert v1Struct = vertices.get(v1);
            Edge e = new Edge(v0Struct, v1Struct);

            // indexOf uses Edge.equals, so a→b from one face matches b→a from a neighbour; it is a
            // linear scan over all edges found so far.
            int edgeIdx = edges.indexOf(e);
            if(edgeIdx < 0) {
                edgeIdx = edges.size();
                edges.add(e);
            } else
                e = edges.get(edgeIdx);

            // A face is recorded once per edge even if the edge recurs within that face.
            e.adjFaces.addIfUnique(faceIdx);

            if(!v0Struct.adjEdges.contains(e))
                v0Struct.adjEdges.add(e);
            if(!v1Struct.adjEdges.contains(e))
                v1Struct.adjEdges.add(e);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<Edge> getEdges() {
        return edges;
    }

    public ArrayList<Vert> getVerts() {
        return vertices;
    }

    /**
     * A vertex in a mesh
     */
    public final static class Vert {
        int vertId;
        boolean visited = false;

        ArrayList<Edge> adjEdges = new ArrayList<>();

        public Vert(int vert_id){
            vertId = vert_id;
        }

        /**
         * Matches equals, which compares only vertId.
         */
        @Override
        public int hashCode() {
            return vertId;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Vert)) return false;
            if (obj == this) return true;

            if(vertId == ((Vert) obj).vertId)
                return true;
            return false;
        }
    }

    /**
     * An edge in a mesh.
     */
    public final static class Edge {
        Vert v0;
        Vert v1;
        IntList adjFaces = new IntList();

        /**
         * Endpoints are stored ordered by vertId, so Edge(5, 2) holds v0 = 2, v1 = 5 and equality
         * needs no direction check.
         */
        public Edge(Vert v0, Vert v1){
            if (v0.vertId < v1.vertId) {
                this.v0 = v0;
                this.v1 = v1;
            } else {
                this.v0 = v1;
                this.v1 = v0;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(v0, v1);
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Edge)) return false;
            if (obj == this) return true;

            // Compares Vert references, which works because every Edge built here uses the shared
            // Vert objects from the vertices list.
            if(v0 == ((Edge) obj).v0 && v1 == ((Edge) obj).v1)
                return true;
            return false;
        }

        /**
         * Any vertex other than v0 yields v0, including one not on this edge.
         */
        public Vert getOtherEnd(Vert v) {
            return (v == v0) ? v1 : v0;
        }
    }
}
