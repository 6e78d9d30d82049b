package com.talmetra.ceshape.algos.cleanup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

import com.talmetra.ceshape.algos.cleanup.EdgeDataStructure.Edge;
import com.talmetra.ceshape.algos.cleanup.EdgeDataStructure.Vert;

/**
 * Splits self-intersecting faces and faces that touch themselves into simple faces.
 */
public final class SplitSelfIntersectingFaces {

    /**
     * Splits all self-intersecting faces of the buffer.
     * 
     * @param buffer
     *            the buffer
     */
    public static void splitSelfIntersectingFaces(IC3DGeometryContainer buffer) {
        splitSelfIntersectingFaces(buffer, null, true, true, null, null);
    }

    /**
     * Splits the self-intersecting faces of the buffer among the listed face ids.
     * 
     * @param buffer
     *            the buffer
     * @param ids
     *            a list of face indices in the buffer to consider, or null for all faces
     * @param splitMultipleCycles
     *            if false, faces whose cycle basis contains more than one cycle are not split
     * @param orientNormalsUp
     *            negate the computed face normal if its y-coordinate is positive before projecting the face into its plane
     * @param splitFaceIds
     *            receives the indices of the split faces (can be null)
     * @param faceOffsets
     *            receives the accumulated change of the face count after each entry of splitFaceIds (can be null)
     */
    public static void splitSelfIntersectingFaces(IC3DGeometryContainer buffer, IntList ids, boolean splitMultipleCycles, boolean orientNormalsUp,
                                                  IntList splitFaceIds, IntList faceOffsets) {
        int offset = 0;
        int[] faces = buffer.getFaces()[0];
        int[] indices = buffer.getIndices()[0];

        if (splitFaceIds == null) {
            splitFaceIds = new IntList();
        } else {
            splitFaceIds.clear();
        }
        ArrayList<LoopExtractor.CycleTreeNode> splitFaceIndices = new ArrayList<>();
        /*
         * Collect the basis and info of all faces that need to be split.
         */
        for (int i = 0, size = faces.length, faceSize; i < size; offset += faceSize, i++) {
            faceSize = faces[i];
            // A triangle cannot cross itself, since every pair of its edges shares a vertex.
            if (faceSize < 4) {
                continue;
            }
            if (ids != null && !ids.contains(i)) {
                continue;
            }
            boolean duplicity = false;

            // Calculate face normal.
            List<Vector3Df> face = IC3DGeometryContainerUtils.getFacePositions(i, buffer);
            Vector3D normal = GeometryUtilities.calculateNormalD(face, true);
            if (normal == null) {
                normal = GeometryUtilities.calculateNormalWithLeastSquares(face);
            }
            // If the normal calculation was a failure, just skip it.
            if (normal == null) {
                continue;
            }

            // Convert all normals and faces to a specific direction (the normals directed upwards for example).
            if (orientNormalsUp && normal.c[1] > 0) {
                normal.negateEq();
            }

            // Create an arbitrary transformation to the plane defined by the normal and the first point of the face (which lies on the plane by
            // definition).
            Matrix4x4 transform = BasisUtilities.createPlaneTransformationD(normal, face.get(0).toVector3D());
            // Transform the face into this arbitrary plane and store the transformed vertices in a hash map.
            HashMap<Integer, Vector2D> face2D = projectOnto2D(face, indices, offset, transform);

            // Insert vertices at all points where edges of the face cross.
            int newLength = intersectEdges(i, offset, face, face2D, buffer);
            // If vertices were inserted, the index array has been replaced.
            if (newLength != faceSize) {
                // The loop header adds faceSize to offset. Using the grown size keeps offset on
                // the start of the next face in the replaced index array.
                faceSize = newLength;
                duplicity = true;
                // intersectEdges stored a new index array in the buffer. Keeping the old reference
                // would read stale indices for this face and for every later one.
                indices = buffer.getIndices()[0];
            }

            // A vertex with more than two edges means that the face touches itself.
            EdgeDataStructure eds = new EdgeDataStructure(buffer, i, offset);
            for (Vert vert : eds.getVerts()) {
                if (vert.adjEdges.size() > 2) {
                    duplicity = true;
                    break;
                }
            }
            if (duplicity) {
                // Get compatible 2D coordinates.
                if (newLength != face.size()) {
                    face2D = projectOnto2D(IC3DGeometryContainerUtils.getFacePositions(i, buffer), indices, offset, transform);
                }

                LoopExtractor.CycleTreeNode basis = LoopExtractor.extractBasis(eds.getVerts(), face2D);
                if (splitMultipleCycles || basis.numberOfCycles() <= 1) {
                    splitFaceIndices.add(basis);
                    splitFaceIds.add(i);
                }
            }
        }

        if (splitFaceIndices.isEmpty()) {
            return;
        }

        /*
         * Update the buffer.
         */
        int largestIndex = 0;
        int faceGroupIndex = 0;
        int offsetChanges = 0;
        IntList newIndices = new IntList();
        IntList newTextureIndices = new IntList();
        IntList newFaces = new IntList();
        IntList newFaceGroups = new IntList();
        boolean hasTextures = buffer.hasTextures();
        // The helper is created from the hole array before the face list changes. It is then told
        // where faces were added.
        IC3DGeometryContainerUtils.HoleHelper holeHelper = buffer.hasHoles() ? new IC3DGeometryContainerUtils.HoleHelper(buffer.getFaces()[2]) : null;
        int[] texture = hasTextures ? buffer.getIndices()[1] : null;
        // This array is read at faces.length, the sentinel, and at index + 1, so it needs one
        // entry past the last face. It is computed after all insertions, so the offsets include
        // the added vertices.
        int[] faceIndices = IC3DGeometryContainerUtils.getFirstEdgeIndices(buffer);
        int[] faceGroups = buffer.getFaces()[1];

        faceOffsets = faceOffsets == null ? new IntList() : faceOffsets;
        faceOffsets.clear();

        // The sentinel faces.length with a null tree makes the loop copy the faces after the last
        // split face. Example: with 5 faces and splits at 1 and 3, the loop copies 0, replaces 1,
        // copies 2, replaces 3 and copies 4. The sentinel also gets an entry in faceOffsets.
        if (splitFaceIds.get(splitFaceIds.size() - 1) != faces.length - 1) {
            splitFaceIds.add(faces.length);
            splitFaceIndices.add(null);
        }

        for (int j = 0; j < splitFaceIds.size(); j++) {
            // Copy all old data from the previous index up to the next index (the index itself is excluded).
            int index = splitFaceIds.get(j);
            for (int k = faceIndices[largestIndex]; k < faceIndices[index]; k++) {
                addIndex(newIndices, newTextureIndices, indices, texture, k);
            }
            for (int k = largestIndex; k < index; newFaces.add(faces[k++]))
                ;
            // Group starts up to and including this index shift by the faces added before it. A
            // group starting at the split face keeps its start, because the replacement faces
            // begin there.
            for (; faceGroupIndex < faceGroups.length && faceGroups[faceGroupIndex] <= index; faceGroupIndex++) {
                newFaceGroups.add(faceGroups[faceGroupIndex] + offsetChanges);
            }
            // Replace a split face by the faces of its cycle tree.
            if (splitFaceIndices.get(j) != null) {
                // The split face itself is replaced, hence the minus 1. Three cycles add 2 to
                // offsetChanges, and a tree with no cycle removes the face (minus 1).
                offsetChanges += insertNewFaces(index, splitFaceIndices.get(j), indices, texture, newFaces, newIndices, newTextureIndices, faceIndices)
                        - 1;
            }
            // The entries accumulate: they are running totals, not per-face deltas.
            faceOffsets.add(offsetChanges);
            largestIndex = index + 1;
        }

        buffer.getFaces()[0] = (int[]) newFaces.toSimpleArray();
        buffer.getFaces()[1] = (int[]) newFaceGroups.toSimpleArray();
        buffer.getIndices()[0] = (int[]) newIndices.toSimpleArray();
        if (hasTextures) {
            buffer.getIndices()[1] = (int[]) newTextureIndices.toSimpleArray();
        }
        // This runs after the new index array is stored, because referenced vertices are judged
        // from it.
        buffer.getVertexAttr()[0] = Utilities3D.removeUnreferencedVertices(buffer.getVertexAttr()[0], buffer.getIndices()[0]);

        if (holeHelper != null) {
            holeHelper.addedFaces((int[]) splitFaceIds.toSimpleArray(), (int[]) faceOffsets.toSimpleArray());
            buffer.getFaces()[2] = holeHelper.createArray();
        }
        buffer.update();
    }

    /**
     * Projects all vertices onto a 2D plane.
     * 
     * @param positions
     *            3D position form the input geometry
     * @param indices
     *            the index array
     * @param offset
     *            the offset in the index array
     * @param transform
     *            the plane.
     * @return a HashMap containing the vertex Ids and their 2D position on the given plane
     */
    private static HashMap<Integer, Vector2D> projectOnto2D(List<Vector3Df> positions, int[] indices, int offset, Matrix4x4 transform) {
        int size = positions.size();
        HashMap<Integer, Vector2D> positions2D = new HashMap<>(size);
        for (int k = 0; k < size; k++) {
            // Only the first occurrence of a vertex index is projected. positions must be in face
            // order starting at offset.
            if (positions2D.get(indices[offset + k]) == null) {
                Vector3D temp = transform.multiply4v(positions.get(k).toVector3D(), null);
                // Only x and z of the transformed point are kept, so y is the coordinate that gets
                // dropped.
                positions2D.put(indices[offset + k], new Vector2D(temp.c[0], temp.c[2]));
            }
        }
        return positions2D;
    }

    /**
     * @param index
     *            the index of the split face
     * @param newFaces
     *            the cycle tree of the split face
     * @param indices
     *            the indices
     * @param texture
     *            the texture indices
     * @param newFacesD
     *            the new faces
     * @param newIndices
     *            the new indices
     * @param newTextureIndices
     *            the new texture indices
     * @param firstEdgeIndices
     *            the first index of every face
     * @return the number of faces added
     */
    private static int insertNewFaces(int index, LoopExtractor.CycleTreeNode newFaces, int[] indices, int[] texture, IntList newFacesD,
            IntList newIndices, IntList newTextureIndices, int[] firstEdgeIndices) {
        int addedFaces = 0;
        // The root returned by extractBasis often has an empty cycle. It adds no face, but its
        // children are still emitted, each parent before its children.
        if (!newFaces.cycle.isEmpty()) {
            int size = newFaces.cycle.size();
            newFacesD.add(size);
            addedFaces++;

            for (int k = 0; k < size; k++) {
                newIndices.add(newFaces.cycle.get(k));
                // A cycle holds position indices only. The texture index comes from an occurrence
                // of the same position index inside the split face's old index range. That range
                // must be the array after crossing vertices were inserted, or new vertices would
                // not be found.
                if (texture != null) {
                    // Locate in the old index array the index of the vertex in the vertex array that is referred to by a newly created face index
                    // belonging to this face.
                    int texId = IC3DGeometryContainerUtils.findVertexIndex(indices, newFaces.cycle.get(k), firstEdgeIndices[index],
                            firstEdgeIndices[index + 1]);
                    // Then add the associated texture index in the same order.
                    newTextureIndices.add(texture[firstEdgeIndices[index] + texId]);
                }
            }
        }
        for (LoopExtractor.CycleTreeNode newFace : newFaces.children) {
            addedFaces += insertNewFaces(index, newFace, indices, texture, newFacesD, newIndices, newTextureIndices, firstEdgeIndices);
        }

        return addedFaces;
    }

    /**
     * Inserts new vertices at all points where edges of a single face cross and replaces the face in the buffer.
     * 
     * @param faceId
     *            the face to consider split.
     * @param offset
     *            the face's offset in the positions and indices arrays.
     * @return the new number of vertices of the face
     */
    private static int intersectEdges(int faceId, int offset, List<Vector3Df> positions, HashMap<Integer, Vector2D> projection,
            IC3DGeometryContainer buffer) {
        boolean hasTextures = buffer.hasTextures();
        int[] indices = buffer.getIndices()[0];

        ArrayList<Vector3Df> points = new ArrayList<>();
        ArrayList<Vector2Df> texcoords = new ArrayList<>();

        org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult result3D = new org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult();
        org.corebounce.math.IntersectionUtilities.LineLine2DResult result2D = new org.corebounce.math.IntersectionUtilities.LineLine2DResult();

        int faceSize = positions.size();
        ArrayList<IntersectionDesc> descriptor = new ArrayList<>();
        // Edge k runs from vertex k to k+1 and is only tested against edges starting at k+2 or
        // later, so two edges that share a vertex are never paired. When k is 0, m drops the
        // closing edge, which shares vertex 0 with edge 0. With 5 vertices the tested pairs are
        // (0,2), (0,3), (1,3), (1,4) and (2,4). A triangle has no pair at all.
        for (int k = 0; k < faceSize - 2; k++) {
            int m = (k == 0 ? 1 : 0);
            for (int l = k + 2; l < faceSize - m; l++) {
                /*
                 * Test every edge against all non-adjacent edges of the face, first in 2D and then in 3D.
                 */
                IntersectionUtilities.lineLine2D(projection.get(indices[offset + k]), projection.get(indices[offset + k + 1]),
                        projection.get(indices[offset + l]), projection.get(indices[offset + (l + 1) % faceSize]), result2D, 1e-6f, 1e-4f);
                if (result2D.type == org.corebounce.math.IntersectionUtilities.LineLine2DResult.Type.INTERSECTING) {
                    IntersectionUtilities.segmentSegment3D(positions.get(k), positions.get(k + 1), positions.get(l), positions.get((l + 1) % faceSize),
                            result3D);

                    // The 2D test can report crossings for edges of a non-planar face that only
                    // overlap in the projection. The closest points in 3D must also pass
                    // isBelowTreshhold(0.001f) for the pair to count.
                    if (!result3D.isBelowTreshhold(0.001f)) {
                        continue;
                    }

                    /*
                     * Edges that only share a vertex, lie on one line or are equal are not split.
                     */
                    if (result3D.type == org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult.Type.SHARED_VERTEX
                            || result3D.type == org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult.Type.COLINEAR
                            || result3D.type == org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult.Type.EQUAL) {
                        continue;
                    }

                    Vector3Df isecPoint = result3D.getMidPoint(null);

                    // tJunctionVec is compared by reference with the entries of positions. If it
                    // is not the same object as either end of edge k, it is taken to be an end of
                    // edge l. A T-junction adds the existing vertex a second time into the other
                    // edge instead of creating a new point.
                    if (result3D.type == org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult.Type.T_JUNCTION
                            && (result3D.tJunctionVec.distanceSquared(isecPoint) < 1e-6f)) {
                        // The intersection lies on a vertex of one edge, so the other edge is split at that vertex.
                        if (result3D.tJunctionVec == positions.get(k) || result3D.tJunctionVec == positions.get(k + 1)) {
                            /*
                             * The vertex belongs to edge k, so edge l is split there.
                            */
                            int isecId = (result3D.tJunctionVec == positions.get(k) ? -k - 1 : -(k + 1) - 1);
                            // A negative isecId names an existing face vertex v as -v - 1. Vertex
                            // 0 becomes -1, which keeps it apart from new point 0. The rebuild
                            // decodes it with -isecId - 1, so vertex 3 is stored as -4 and read
                            // back as 3.
                            descriptor.add(new IntersectionDesc(l, isecId, result3D.tc));
                            continue;
                        }

                        // The vertex belongs to edge l, so edge k is split there.
                        int isecId = result3D.tJunctionVec == positions.get(l) ? -l - 1 : -((l + 1) % faceSize) - 1;

                        descriptor.add(new IntersectionDesc(k, isecId, result3D.sc));
                        continue;
                    }

                    /*
                     * The edges cross: add a new vertex at the intersection unless an equal one already exists, and split both edges there.
                     */
                    int s = 0;
                    // A crossing closer than 1e-3 to an earlier one (squared distance 1e-6) reuses
                    // that point's index. Several edges crossing at one spot then share a single
                    // new vertex.
                    for (; s < points.size() && !(points.get(s).distanceSquared(isecPoint) < 1e-6f); s++)
                        ;

                    if (s == points.size()) {
                        points.add(isecPoint);
                        // The texture coordinate is interpolated along edge k only. texcoords
                        // stays parallel to points, so texcoord s belongs to point s.
                        if (hasTextures) {
                            texcoords.add(
                                    IC3DGeometryContainerUtils.interpolateTexcoord(offset + k, offset + k + 1, isecPoint, buffer));
                        }
                    }

                    descriptor.add(new IntersectionDesc(k, s, result3D.sc));
                    descriptor.add(new IntersectionDesc(l, s, result3D.tc));
                }
            }
        }

        // With no crossing the buffer is left unchanged and the old size is returned.
        if (descriptor.isEmpty()) {
            return faceSize;
        }

        Collections.sort(descriptor);

        IntList newIndices = new IntList(faceSize + points.size());
        IntList newTextures = null;
        if (hasTextures) {
            newTextures = new IntList(faceSize + points.size());
        }
        int[] textures = hasTextures ? buffer.getIndices()[1] : null;

        int lastIndex = -1;
        // These are the position and texture counts before anything is appended. New point s
        // becomes vertex indexCount + s. That matches the slot it is copied into below, because
        // points are appended in list order.
        int indexCount = buffer.getVertexAttr()[0].length / 3;
        int textureCount = hasTextures ? buffer.getVertexAttr()[1].length / 2 : 0;
        // descriptor is sorted by edge and then by the parameter along that edge. Each inserted
        // vertex therefore follows the start vertex of its edge, in order along the edge. Example:
        // 4 vertices and one crossing of edges 0 and 2 at new point P give v0 P v1 v2 P v3. P
        // occurs twice, so the face now touches itself there.
        for (IntersectionDesc a : descriptor) {
            if (lastIndex != a.vertId) {
                for (int k = lastIndex + 1; k <= a.vertId; k++) {
                    addIndex(newIndices, newTextures, indices, textures, offset + k);
                }
                lastIndex = a.vertId;
            }

            // Decide which part of the complex intersection definition "a" is relevant here and add a new index to the index array.
            if (a.isecId < 0) {
                addIndex(newIndices, newTextures, indices, textures, offset + (-a.isecId - 1));
                continue;
            }

            addIndex(newIndices, newTextures, indexCount + a.isecId, textureCount + a.isecId);
        }
        for (int i = lastIndex + 1; i < faceSize; i++) {
            addIndex(newIndices, newTextures, indices, textures, offset + i);
        }

        int lastPos = buffer.getVertexAttr()[0].length;
        buffer.getVertexAttr()[0] = Arrays.copyOf(buffer.getVertexAttr()[0], lastPos + points.size() * 3);
        for (int k = 0; k < points.size(); k++) {
            for (int m = 0; m < 3; m++) {
                buffer.getVertexAttr()[0][lastPos + k * 3 + m] = points.get(k).c[m];
            }
        }

        if (hasTextures) {
            lastPos = buffer.getVertexAttr()[1].length;
            buffer.getVertexAttr()[1] = Arrays.copyOf(buffer.getVertexAttr()[1], lastPos + texcoords.size() * 2);

            for (int k = 0; k < texcoords.size(); k++) {
                for (int m = 0; m < 2; m++) {
                    buffer.getVertexAttr()[1][lastPos + k * 2 + m] = texcoords.get(k).c[m];
                }
            }
        }

        IC3DGeometryContainerUtils.replaceFace(faceId, offset, (int[]) newIndices.toSimpleArray(), hasTextures ? (int[]) newTextures.toSimpleArray()
                : null, buffer);

        // The result equals faceSize plus the number of descriptors.
        return newIndices.size();
    }

    private static void addIndex(IntList newIndices, IntList newTextures, int[] indices, int[] textures, int i) {
        newIndices.add(indices[i]);
        if (textures != null) {
            newTextures.add(textures[i]);
        }
    }

    /**
     * Adds a position index and, if texture indices are collected, a texture index.
     */
    private static void addIndex(IntList newIndices, IntList newTextures, int index, int texture) {
        newIndices.add(index);
        if (newTextures != null) {
            newTextures.add(texture);
        }
    }

    /**
     * Extracts a basis of self adjacent cycles.
     */
    private static class LoopExtractor {
        public static class CycleTreeNode {
            IntList cycle = new IntList();
            ArrayList<CycleTreeNode> children = new ArrayList<>();

            /**
             * Returns the number of cycles in the basis tree
             * 
             * @return the number of cycles
             */
            int numberOfCycles() {
                int number = cycle.isEmpty() ? 0 : 1;
                for (CycleTreeNode child : children) {
                    number += child.numberOfCycles();
                }
                return number;
            }
        }

        private static final int MAX_NUM_VERTS_FACTOR = 100;

        /**
         * Extracts a basis tree from a given self intersecting face.
         * 
         * @param face
         *            the face.
         * @return the root node of the cycle tree
         */
        public static CycleTreeNode extractBasis(ArrayList<Vert> face, HashMap<Integer, Vector2D> pos2D) {
            CycleTreeNode res = new CycleTreeNode();
            // This loop consumes the graph. Edges and vertices are removed from face until nothing
            // is left, and each round adds one subtree.
            while (face.size() > 0) {
                // Filaments are stripped first, so every vertex on the walk has at least two edges
                // and the walk always finds a next vertex.
                removeFilaments(face);
                if (face.size() > 0) {
                    res.children.add(extractCycleFromComponent(face, pos2D));
                }
            }

            res = optimizeTree(res);

            return res;
        }

        /**
         * Remove all filaments (vertices with valence 1) in the vertices of the face.
         * 
         * @param face
         *            the face given by its vertices.
         */
        private static void removeFilaments(ArrayList<Vert> face) {
            ArrayList<Vert> endpoints = new ArrayList<>();
            for (Vert vert : face) {
                if (vert.adjEdges.size() == 1) {
                    endpoints.add(vert);
                }
            }

            // Break out when there were no filaments found.
            if (endpoints.isEmpty()) {
                return;
            }

            ArrayList<Vert> removedVerts = new ArrayList<>();
            for (Vert vert : endpoints) {
                // The far end of an isolated path is also an endpoint. The walk from the other end
                // has already emptied it, and the walk itself never collects it.
                if (vert.adjEdges.isEmpty()) {
                    removedVerts.add(vert);
                    continue;
                }
                removeSequence(vert, null, removedVerts);
            }

            face.removeAll(removedVerts);
        }

        /**
         * Removes a path of valence 1 vertices, stopping at the stop vertex or at a vertex of another valence.
         * 
         * @param vert
         *            the vertex from which the removal should start
         * @param stopVert
         *            the vertex at which the removal should end (endpoint excluded), can be null
         * @param removedVerts
         *            the list of removed verts of the face (the ones without any edges), can be null
         */
        private static void removeSequence(Vert vert, Vert stopVert, ArrayList<Vert> removedVerts) {
            // The walk follows valence-1 vertices and removes each edge from both ends. It stops
            // where a vertex still has other edges or has none left.
            while (vert != stopVert && vert.adjEdges.size() == 1) {
                if (removedVerts != null) {
                    removedVerts.add(vert);
                }
                Edge edge = vert.adjEdges.get(0);
                // Remove the edge from the vertex.
                vert.adjEdges.remove(edge);
                // Set the iteration to the next vertex.
                vert = edge.getOtherEnd(vert);
                // Remove the last edge from the other side.
                vert.adjEdges.remove(edge);
            }
        }

        /**
         * Chooses the vertex with the smallest x coordinate (and smallest y coordinate among equal x) as the deterministic start of a walk.
         * 
         * @param vertices
         *            the vertices of a connected component
         * @param pos2D
         *            the 2D projection of every vertex
         * @return a first vertex in a cycle
         */
        private static Vert chooseFirstVert(ArrayList<Vert> vertices, HashMap<Integer, Vector2D> pos2D) {
            // The leftmost vertex, with the lowest y on ties, lies on the outer boundary of the
            // remaining drawing. That gives the walk a fixed start.
            Vert candidate = vertices.get(0);
            Vector2D candidateVec = pos2D.get(candidate.vertId);
            for (Vert vert : vertices) {
                int vertId = vert.vertId;
                if (pos2D.get(vertId).x() < candidateVec.x()
                        || (pos2D.get(vertId).x() == candidateVec.x() && pos2D.get(vertId).y() < candidateVec.y())) {
                    candidate = vert;
                    candidateVec = pos2D.get(vertId);
                }
            }

            return candidate;
        }

        /**
         * Extracts all cycles from a connected component of the planar subdivision using a walk in the clockwise most possible direction with repeated
         * vertices beeing part of their own cycle.
         * 
         * @param vertices
         *            the vertices of a connected component
         * @param pos2D
         *            the 2D projection of every vertex
         * @return the extracted cycle contained in the connected component
         */
        private static CycleTreeNode extractCycleFromComponent(ArrayList<Vert> vertices, HashMap<Integer, Vector2D> pos2D) {
            Vert first = chooseFirstVert(vertices, pos2D);
            ArrayList<Vert> verts = new ArrayList<>();
            Vert next = getClockwiseMost(first, pos2D), prev = first;

            verts.add(first);

            // Find a closed cycle.
            while (next != first) {
                // The walk may be at most 100 times the number of vertices long. With 10 vertices
                // it aborts after 1000 steps.
                if (verts.size() > vertices.size() * MAX_NUM_VERTS_FACTOR) {
                    // Guard against endless walks on invalid geometry.
                    throw new RuntimeException("Invalid geometry for split self-intersecting faces!");
                }
                verts.add(next);
                Vert newNext = getCounterclockwiseMost(prev, next, pos2D);
                prev = next;
                next = newNext;
            }
            // Add the first vert one more time to make cycle extraction easier.
            verts.add(first);

            // Extract the first cycle or cycles.
            CycleTreeNode basis = extractCycleFromClosedWalk(verts, pos2D);

            // Now remove all vertices from the face which have no edges left.
            ArrayList<Vert> isolatedVerts = new ArrayList<Vert>();
            for (Vert vert : vertices) {
                if (vert.adjEdges.isEmpty()) {
                    isolatedVerts.add(vert);
                }
            }
            vertices.removeAll(isolatedVerts);

            return basis;
        }

        /**
         * Places all embedded cycles in a tree with the outer cycle at the root.
         * 
         * @param verts
         *            a walk on the planar subgraph given as ordered list of vertices
         * @param pos2D
         *            the 2D projection of every vertex
         * @return a basis of the walk.
         */
        private static CycleTreeNode extractCycleFromClosedWalk(ArrayList<Vert> verts, HashMap<Integer, Vector2D> pos2D) {
            CycleTreeNode basis = new CycleTreeNode();
            // Cut out every part of the walk between two visits of the same vertex and remember that vertex.
            HashMap<Vert, Integer> indexMap = new HashMap<>();
            Set<Integer> pointsToSplit = new HashSet<>();
            int l = verts.size();

            // A repeated vertex cuts out the loop since its first visit and keeps that first visit
            // as a split point. Example: A B C B D A becomes A B D A, with B's position 1
            // recorded. The closing copy of first is never treated as a repeat.
            for (int k = 1; k < l - 1; k++) {
                Integer j = indexMap.get(verts.get(k));
                if (j != null) {
                    int lastRepeat = j;
                    pointsToSplit.add(lastRepeat);
                    // Remove all vertices from the indexMap which are not part of the first cycle.
                    for (int m = lastRepeat + 1; m < k; m++) {
                        indexMap.remove(verts.get(m));
                        pointsToSplit.remove(m);
                    }
                    // Remove all non cycle verts from the list starting from the last first.
                    for (int m = k; m >= lastRepeat + 1; m--) {
                        verts.remove(m);
                    }
                    // Update the verts size as well.
                    l = verts.size();
                    // Continue right after the repeated vertex.
                    k = lastRepeat;
                    continue;
                }
                indexMap.put(verts.get(k), k);
            }

            // The walk only goes back and forth along a single edge.
            if (l <= 3) {
                return detachSubgraph(verts, pos2D, basis);
            }

            // The start vertex is also checked for attached structure. The set gives no fixed
            // order, so the children appear in HashSet iteration order.
            pointsToSplit.add(0);

            for (int o : pointsToSplit) {

                Vert detachPoint = verts.get(o);
                Vert nextPoint = verts.get(o + 1);
                // Position l - 1 holds the closing copy of the start vertex, so the predecessor of
                // position 0 is at l - 2.
                Vert prevPoint = o > 0 ? verts.get(o - 1) : verts.get(l - 2);
                Vector2D nextVec = pos2D.get(nextPoint.vertId).sub(pos2D.get(detachPoint.vertId));
                Vector2D prevVec = pos2D.get(prevPoint.vertId).sub(pos2D.get(detachPoint.vertId));
                boolean convex = isConvex(nextVec, prevVec);

                // Cut the verts from the vertex, create a submesh from these and call the method recursively.
                HashSet<Vert> cutVerts = new HashSet<>();

                for (Edge edge : detachPoint.adjEdges) {
                    Vert otherEnd = edge.getOtherEnd(detachPoint);
                    // Walk neighbours are matched by vertId, so edges to any copy of them are
                    // skipped.
                    if (otherEnd.vertId == prevPoint.vertId || otherEnd.vertId == nextPoint.vertId) {
                        continue;
                    }
                    Vector2D vec = pos2D.get(otherEnd.vertId).sub(pos2D.get(detachPoint.vertId));
                    if (containsVertex(vec, nextVec, prevVec, convex)) {
                        cutVerts.add(otherEnd);
                    }
                }
                if (cutVerts.isEmpty()) {
                    continue;
                }

                // The copy shares the vertId, so the detached cycle refers to the same position.
                // This is how the touching point is represented in the output.
                Vert newVert = new Vert(detachPoint.vertId);
                for (Vert vert : cutVerts) {
                    detachVert(detachPoint, newVert, vert);
                }
                ArrayList<Vert> component = getConnectedComponent(newVert);
                basis.children.add(extractBasis(component, pos2D));
            }

            // The children are detached before this walk's edges are removed, so their edges are
            // not consumed with the cycle.
            basis.cycle = extractCycle(verts);

            return basis;
        }

        /**
         * Detaches a trivially self adjacent surface from one of its endpoints.
         */
        private static CycleTreeNode detachSubgraph(ArrayList<Vert> verts, HashMap<Integer, Vector2D> pos2D, CycleTreeNode basis) {
            Vert detachPoint = verts.get(0);
            Vert nextPoint = verts.get(1);
            Vert newVert = new Vert(detachPoint.vertId);

            detachVert(detachPoint, newVert, nextPoint);

            ArrayList<Vert> component = getConnectedComponent(newVert);
            basis.children.add(extractBasis(component, pos2D));

            return optimizeTree(basis);
        }

        /**
         * @param a
         *            the precursor edge
         * @param b
         *            the successor edge
         * @return true if the angle from a to b is convex
         */
        private static boolean isConvex(Vector2D a, Vector2D b) {
            // A zero cross product (collinear vectors) counts as convex.
            return a.cross(b) >= 0;
        }

        /**
         * Test if a point is between two edges of a vertex.
         * 
         * @param vec
         *            the point which should be tested.
         * @param a
         *            edge one.
         * @param b
         *            edge two.
         * @param arcIsConvex
         *            true if the angle between the two is convex.
         * @return true if vec is between a and b.
         */
        private static boolean containsVertex(Vector2D vec, Vector2D a, Vector2D b, boolean arcIsConvex) {
            // The cross-product tests are strict, so a vector lying exactly along a or b is never
            // inside.
            if (arcIsConvex) {
                // If the arc is convex the point has to be on the inner side of both edges.
                if (!(vec.cross(a) < 0 && vec.cross(b) > 0)) {
                    return false;
                }
            } else {
                // If the arc is not convex the point has to be on the inner side of one edge.
                if (!(vec.cross(a) < 0 || vec.cross(b) > 0)) {
                    return false;
                }
            }
            return true;
        }

        private static void detachVert(Vert detachPoint, Vert newVert, Vert cutPoint) {
            // Removal with a freshly built Edge only succeeds if Edge equality matches the
            // existing edge between these two endpoints.
            Edge edge = new Edge(cutPoint, detachPoint);
            Edge newEdge = new Edge(cutPoint, newVert);
            // Remove the edge from the detachment point.
            detachPoint.adjEdges.remove(edge);
            // Remove the edge from the cut point.
            cutPoint.adjEdges.remove(edge);
            // Connect the cut point with the new vertex.
            cutPoint.adjEdges.add(newEdge);
            // Finally set the edge to the new vertice.
            newVert.adjEdges.add(newEdge);
        }

        /**
         * Replaces an empty root with a single child by the content of that child.
         * 
         * @param basis
         *            the root node of the tree to optimize
         * @return the optimized tree
         */
        private static CycleTreeNode optimizeTree(CycleTreeNode basis) {
            // This only collapses an empty root with one child. The number of cycles stays the
            // same.
            if (basis.cycle.isEmpty() && basis.children.size() == 1) {

                CycleTreeNode child = basis.children.get(0);
                basis.cycle = child.cycle;
                basis.children = child.children;
            }

            return basis;
        }

        /**
         * Extracts a cycle given as a set of vertices which form a closed walk on the planar subgraph as the cycle and removes this cycle from the
         * planar subgraph.
         * 
         * @param verts
         *            the vertices which form a closed walk.
         */
        private static IntList extractCycle(ArrayList<Vert> verts) {
            int size = verts.size() - 1;
            IntList vertIds = new IntList(size);
            for (int k = 0; k < size; k++) {
                vertIds.add(verts.get(k).vertId);
            }

            Vert v1 = verts.get(0), v2 = verts.get(1);
            // When v1 has more than two edges, the first removal walk stops at v1 so that v1's
            // other edges are left alone.
            Vert except = v1.adjEdges.size() > 2 ? v1 : null;

            Edge edge = new Edge(v1, v2);
            // Open the cycle by removing its first edge.
            v1.adjEdges.remove(edge);
            v2.adjEdges.remove(edge);

            // Remove the rest of the cycle edge by edge.
            removeSequence(v2, except, null);
            if (v2 != v1) {
                removeSequence(v1, v2, null);
            }

            return vertIds;
        }

        private static Vert getClockwiseMost(Vert vert, HashMap<Integer, Vector2D> pos2D) {
            return getNextWindingMostPoint(null, vert, pos2D, new ClockwisePredicate());
        }

        private static Vert getCounterclockwiseMost(Vert first, Vert current, HashMap<Integer, Vector2D> pos2D) {
            return getNextWindingMostPoint(first, current, pos2D, new CounterClockwisePredicate());
        }

        /**
         * Returns the next vertex on the planar subdivision in the winding order given by the predicate.
         * 
         * @param first
         *            the previous vertex of the walk.
         * @param current
         *            the current position of the walk.
         * @param pos2D
         *            the 2D projection of every vertex.
         * @param predicate
         *            decides the winding rules
         * @return the next vertex included in the cycle.
         */
        private static Vert getNextWindingMostPoint(Vert first, Vert current, HashMap<Integer, Vector2D> pos2D, WindingPredicate predicate) {
            // The first step has no incoming edge and measures from the direction (0, -1).
            Vector2D firstVec = first != null ? pos2D.get(current.vertId).sub(pos2D.get(first.vertId)) : new Vector2D(0, -1);
            Vert mostEdge = null;
            Vector2D mostVec = null;
            boolean convex = false;

            for (Edge edge : current.adjEdges) {

                Vert other = edge.getOtherEnd(current);
                // Going straight back is excluded. If the only edge leads back, the result is
                // null.
                if (other == first) {
                    continue;
                }

                Vector2D vec = pos2D.get(other.vertId).sub(pos2D.get(current.vertId));

                if (mostEdge == null || predicate.compare(firstVec, mostVec, vec, convex)) {
                    mostVec = vec;
                    mostEdge = other;
                    convex = isConvex(firstVec, mostVec);
                }
            }
            return mostEdge;
        }

        /**
         * Collects the connected component of the planar subgraph containing vertex vert.
         * 
         * @return the vertices of a connected component (of the planar subdivision) in no particular order
         */
        private static ArrayList<Vert> getConnectedComponent(Vert vert) {
            ArrayList<Vert> verts = new ArrayList<Vert>();
            // Use a stack instead of recursion to allow for potentially large connected components.
            Deque<Vert> heap = new ArrayDeque<Vert>();
            heap.add(vert);

            while (!heap.isEmpty()) {
                Vert first = heap.pop();

                // Skip vertices that were already visited.
                if (first.visited) {
                    continue;
                }

                first.visited = true;
                verts.add(first);
                for (Edge edge : first.adjEdges) {
                    Vert other = edge.getOtherEnd(first);
                    if (!other.visited) {
                        heap.push(other);
                    }
                }
            }

            return verts;
        }

        private interface WindingPredicate {
            /**
             * Tests if the third vector winds further in the predicate's direction than the current most vector.
             */
            boolean compare(Vector2D vec1, Vector2D vec2, Vector2D vec3, boolean convex);
        }

        /**
         * Only one vector is allowed to overlap.
         */
        private static class ClockwisePredicate implements WindingPredicate {

            @Override
            public boolean compare(Vector2D vec1, Vector2D vec2, Vector2D vec3, boolean convex) {

                if (convex) {
                    // Only one vector is allowed to overlap.
                    if (!(vec1.cross(vec3) < 0) && !(vec2.cross(vec3) < 0)) {
                        return false;
                    }
                } else {
                    if (!(vec1.cross(vec3) < 0) || !(vec2.cross(vec3) < 0)) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Exactly the opposite of a ClockwisePredicate.
         */
        private static class CounterClockwisePredicate implements WindingPredicate {

            @Override
            public boolean compare(Vector2D vec1, Vector2D vec2, Vector2D vec3, boolean convex) {

                if (convex) {
                    if (!(vec1.cross(vec3) > 0 && vec2.cross(vec3) > 0)) {
                        return false;
                    }
                } else {
                    if (!(vec1.cross(vec3) > 0) && !(vec2.cross(vec3) > 0)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Compares intersections based on their topological order.
     */
    private static class IntersectionDesc implements Comparable<IntersectionDesc> {
        /** The vertex id. */
        int vertId;
        /** The isec id. */
        int isecId;
        /** The t edge. */
        float tEdge;

        /**
         * Stores information regarding the intersection in a face traversal.
         */
        public IntersectionDesc(int vertId, int isecId, float tEdge) {
            this.vertId = vertId;
            this.isecId = isecId;
            this.tEdge = tEdge;
        }

        @Override
        public int compareTo(IntersectionDesc a) {
            // The comparison with the largest significance is the one of the vertid, higher comes later.
            if (vertId != a.vertId) {
                // vertId here is the index of the edge's start vertex. tEdge orders several splits
                // on the same edge.
                return Integer.compare(vertId, a.vertId);
            }
            // The second highest significance lies in the tEdge, higher comes later.
            return Float.compare(tEdge, a.tEdge);
        }
    }
}
