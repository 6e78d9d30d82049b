/*
 * Subtracts one selected shape from the other selected shapes, working only where planar faces of
 * both lie in a common plane. For each target, FaceSubtractor finds the shared planes, groups the
 * subtrahend faces of each plane into overlapping sets, and unions each set into one cutting face.
 * It then rebuilds the target's faces of that plane as a separate shape, where cuts become holes
 * or are intersected with the faces so the covered pieces can be dropped. The rebuilt shapes are
 * merged back into the target with combineFaces, the target's original faces in those planes are
 * deleted, and the target is cleaned up. When undo is on, each target is snapshotted before and
 * after, and all changes go into one composite operation.
 */
package com.talmetra.ceshape.commands;

import static com.talmetra.ceshape.ShapeOperations.combineFaces;
import static org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.appendFace;
import static org.corebounce.math.BasisUtilities.createPlaneTransformationD;
import static org.corebounce.math.OverlapUtilities.convert3Dto2DPolygon;
import static org.corebounce.math.OverlapUtilities.pointPolygon3D;
import static org.corebounce.math.OverlapUtilities.polygonPolygonRelState2D;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceshape.ShapeOperations.CombineFacesState;
import com.talmetra.ceshape.algos.CleanupShapeAlgo;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceshape.algos.ShapeCleanup;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CGAUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.OverlapUtilities.PolyPolyState;
import org.corebounce.math.OverlapUtilities.Polygon2D;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Event;

/**
 * Command entry point. The lead element of the selection is the shape that is subtracted, and
 * every other selected object that converts to a derivable is a target.
 */
public class SubtractShapesCommand extends CEAbstractCommand {
    private static final Log log = Activator.getDefault().log;

    @Override
    public void execute(Event event, com.talmetra.cemodel.CEModel cemodel) {
        // Any exception from conversion or subtraction is logged as a warning and not rethrown.
        try {
            @SuppressWarnings("unchecked")
            List<Object> selectedObjects = (List<Object>)Arrays.asList(cemodel.getSelectionProvider().getSelectedObjects());
            // The lead element is resolved first so that filterForShapes can exclude it from the
            // targets.
            CESingleDerivableSource shapeToSubtract = CGAUtilities.getDerivableFromObject(cemodel.getSelectionProvider().getSelection().getLeadElement());
            HashSet<CESingleDerivableSource> shapes = filterForShapes(selectedObjects, shapeToSubtract);
            // Nothing happens when the lead element is not a shape or no other selected object is
            // one, for example when only one shape is selected.
            if ( shapeToSubtract == null || shapes.isEmpty() ) {
                log.warning(I18N.WARNING_UNSUPPORTED_SHAPES.value());
                return;
            }
            subtractFaces(cemodel, shapes, shapeToSubtract);
        } catch (Exception e) {
            log.warning(e);
        }
    }

    /**
     * The identity comparison drops the subtrahend itself, and the HashSet collapses selected
     * objects that resolve to the same derivable.
     */
    private static HashSet<CESingleDerivableSource> filterForShapes(List<Object> sel, CESingleDerivableSource exclude) {
        HashSet<CESingleDerivableSource> shapes = new HashSet<CESingleDerivableSource>();
        for ( Object o : sel ) {
            CESingleDerivableSource child = CGAUtilities.getDerivableFromObject(o);
            if ( child == null || child == exclude )
                continue;
            shapes.add(child);
        }
        return shapes;
    }

    /**
     * Overload that records the change for undo.
     */
    public static void subtractFaces(CEModel cemodel, Collection<CESingleDerivableSource> shapes, CESingleDerivableSource shapeToSubtract) {
        subtractFaces(cemodel, shapes, shapeToSubtract, true);
    }

    /**
     * Each target is processed on its own against the same subtrahend. With performUndo false, no
     * composite operation is opened and no before/after state is recorded, so undo is left to the
     * caller.
     */
    public static void subtractFaces(CEModel cemodel, Collection<CESingleDerivableSource> shapes, CESingleDerivableSource shapeToSubtract, boolean performUndo) {
        try {
            if(performUndo) OperationManager.beginCompositeOperation(I18N.SUBTRACT_SHAPES.value(), cemodel);
            for ( CESingleDerivableSource dst : shapes ) {
                C3DGeometryData oldData = null;
                if(performUndo) {
                    // The snapshot is deep-copied because FaceSubtractor changes the target, and
                    // oldData must keep the geometry as it was before execute.
                    oldData = new C3DGeometryData(dst);
                    oldData.deepCopyArrays();
                }
                new FaceSubtractor(cemodel, dst, shapeToSubtract).execute();
                if(performUndo) {
                    C3DGeometryData newData  = new C3DGeometryData(dst);
                    newData.deepCopyArrays();
                    ShapeOperations.ShapeModifyState  modifyState = new ShapeOperations.ShapeModifyState(oldData, newData, dst, cemodel);
                    // Both snapshots go into one ShapeModifyState, which is committed inside the
                    // composite operation opened above.
                    modifyState.perform(OperationManager.OP.COMMIT, cemodel);
                }
            }
        } finally {
            // Closing in finally ends the composite operation even when subtracting from one
            // target throws.
            if(performUndo) OperationManager.closeCompositeOperation();
        }
    }

    /**
     * Subtraction for a single target, otherShape, against shapeToSubtract. All per-plane working
     * data lives in the PlaneDescription objects that execute creates.
     */
    public static class FaceSubtractor {
        private final CEModel model;
        private final CESingleDerivableSource  otherShape;
        private final CESingleDerivableSource  shapeToSubtract;

        public FaceSubtractor(CEModel model, CESingleDerivableSource  otherShape, CESingleDerivableSource  shapeToSubtract) {
            this.model = model;
            this.otherShape = otherShape;
            this.shapeToSubtract = shapeToSubtract;
        }

        public void execute() {
            ArrayList<PlaneDescription > planes = findCoplanarSets();
            IntList faceList = new IntList();
            ArrayList<CESingleDerivableSource > shapes = new ArrayList<CESingleDerivableSource >();
            shapes.add(otherShape);
            for ( PlaneDescription  pt : planes ) {
                // Subtrahend faces of the plane are grouped into overlapping sets, and each set is
                // merged into one shape that is used as a cutting polygon.
                SortedIntMap<IntList > intersectMap = findNonOverlappingSubtracteeFaceSets(pt);
                ArrayList<CESingleDerivableSource > unions = unionSubtracteeFaceSets(intersectMap);
                // All target faces of the plane are recorded before subtract runs, because
                // subtract drops fully covered faces from pt.facesOfOtherShape. Those faces must
                // still be deleted from the target; they are just not rebuilt.
                faceList.addAll(pt.facesOfOtherShape);
                // now trim the holes.
                CESingleDerivableSource  shape = subtract(unions, pt);
                // A plane whose faces were all covered yields an empty shape and adds nothing to
                // merge.
                if(shape.getFaceCount() > 0)
                    shapes.add(shape);
            }
            CombineFacesState combineState = null;
            // shapes starts with otherShape, so a size above one means at least one rebuilt plane
            // must be merged in. combineFaces may renumber otherShape's faces, which is why
            // combineState is kept.
            if(shapes.size() > 1) {
                combineState = new CombineFacesState(model, Collections.unmodifiableList(shapes), null, null, otherShape);
                combineFaces(OP.DO, model, combineState);
            }
            int countToDelete = faceList.size();
            Face[ ] toDelete = new Face[countToDelete];
            for ( int i = 0; i < countToDelete; i++ ) {
                // Without a merge, the recorded indices still hold. After a merge they are
                // translated to otherShape's new numbering before the Face objects are fetched.
                int faceIndex = combineState == null ? faceList.get(i) : combineState.getNewFaceIndex(otherShape, faceList.get(i));
                toDelete[i] = otherShape.getFace(faceIndex);
            }
            // Deletes the original faces of every processed plane, leaving the rebuilt copies and
            // the faces that lie outside shared planes.
            EditOperations.DeleteSceneElementState deleteState = new EditOperations.DeleteSceneElementState(model, toDelete, true, otherShape.getLayer() == null);
            EditOperations.deleteSceneSelection(OP.DO, model, WorkbenchUtilities.getActivePart(), deleteState);
            // cleanup shape
            if(otherShape.getFaceCount() > 0) {
                ShapeCleanup cleanup = new ShapeCleanup(); 
                cleanup.cleanupShape(otherShape, null, null, null, true);
            }
        }
            
        /**
         * Groups the target's planar faces by plane and keeps only the planes that also hold
         * planar subtrahend faces, using a tolerance of 0.001. lastPD caches the plane of the
         * previous face, so runs of adjacent faces on one plane skip the search through result.
         */
        private ArrayList<PlaneDescription > findCoplanarSets() {
            int size1 = otherShape.getFaceCount();
            int size2 = shapeToSubtract.getFaceCount();
            PlaneDescription lastPD = null;

            ArrayList<PlaneDescription > result = new ArrayList<PlaneDescription >();
            for ( int i = 0; i < size1; i++ ) {
                Face f1 = otherShape.getFace(i);
                if ( !f1.isPlanar() )
                    continue;
                if ( lastPD != null ) {
                    // Same plane as the previous face: the face joins that plane without searching
                    // result.
                    if ( f1.isCoplanarBiDir(lastPD.n, lastPD.pt, 0.001f) ) {
                        lastPD.facesOfOtherShape.add(i);
                        continue;
                    }
                    // A plane only enters result when a face on another plane follows it (or at
                    // the end). The contains check is needed because lastPD may be a plane that
                    // was found in result.
                    if ( !result.contains(lastPD) )
                        result.add(lastPD);
                    lastPD = null;
                }
                // A face can return to a plane seen earlier; it then joins that plane, and the
                // plane becomes lastPD.
                for ( PlaneDescription pt1 : result ) {
                    if ( f1.isCoplanarBiDir(pt1.n, pt1.pt, 0.001f) ) {
                        pt1.facesOfOtherShape.add(i);
                        lastPD = pt1;
                        break;
                    }
                }
                // Opens a new plane from this face. Its subtrahend faces are collected once,
                // against this opening face only.
                if ( lastPD == null ) {
                    lastPD = new PlaneDescription();
                    lastPD.facesOfOtherShape.add(i);
                    lastPD.n = f1.getNormal();
                    lastPD.pt = f1.getVertex(0).getPosition(lastPD.pt);
                    for ( int j = 0; j < size2; j++ ) {
                        Face f2 = shapeToSubtract.getFace(j);
                        if ( f2.isPlanar() && f1.isCoplanarBiDir(f2, 0.001f) ) {
                            lastPD.facesOfSubtractee.add(j);
                        }
                    }
                }
            }
            // The last open plane is added at the end only if it has subtrahend faces; the
            // removeIf below would drop it otherwise anyway.
            if ( lastPD != null && !lastPD.facesOfSubtractee.isEmpty() && !result.contains(lastPD) )
                result.add(lastPD);
            // Planes where the target has faces but the subtrahend has none need no subtraction.
            result.removeIf(pt1 -> pt1.facesOfSubtractee.isEmpty());
            return result;
        }

        /**
         * Several keys can share one IntList group, so the face is removed from the shared list by
         * value and only its own key is unmapped; the other members keep the group. Does nothing
         * when the face has no group.
         */
        private static void removeFromIntersectHashMap(SortedIntMap<IntList > intersectMap, int id) {
            if ( intersectMap.containsKey(id) ) {
                IntList  set = intersectMap.get(id);
                set.remove(set.indexOf(id));
                intersectMap.remove(id);
            }
        }

        /**
         * Groups the outer subtrahend faces of the plane that overlap each other. Faces that
         * overlap are keyed to the same IntList instance. Faces lying inside another face are
         * dropped altogether, and inner (hole) faces are neither grouped nor compared.
         */
        private SortedIntMap<IntList > findNonOverlappingSubtracteeFaceSets(PlaneDescription pt) {
            Polygon2D [ ] subtrahendPolys = createSubtrahendPolys(pt);
            
            SortedIntMap<IntList > intersectMap = new SortedIntMap<IntList >();
            IC3DGeometryContainerUtils.HoleHelper holes = shapeToSubtract.getGeometry().getHoleHelper();
            // Holds positions in facesOfSubtractee, which match the indices into subtrahendPolys.
            // The map keys, by contrast, are subtrahend face indices.
            BitSet  removed = new BitSet ();
            for ( int i = 0; i < pt.facesOfSubtractee.size(); i++ ) {
                int fi = pt.facesOfSubtractee.get(i);
                if(removed.get(i) || holes.isInner(fi))
                    continue;
                // Each outer subtrahend face starts its own group, keyed by its face index in
                // the subtrahend, unless an earlier face already pulled it into a group.
                if ( !intersectMap.containsKey(fi) ) {
                    IntList  set = new IntList ();
                    intersectMap.put(fi, set);
                    set.add(fi);
                }
                for ( int j = i + 1; j < pt.facesOfSubtractee.size(); j++ ) {
                    int fj = pt.facesOfSubtractee.get(j);
                    if(removed.get(j) || holes.isInner(fj))
                        continue;
                    // The state describes polygon i relative to polygon j.
                    PolyPolyState  r = polygonPolygonRelState2D(subtrahendPolys[i], subtrahendPolys[j]);
                    // If face j lies inside face i, j is marked as dropped and skipped from then
                    // on. Dropped faces leave facesOfSubtractee after the loop.
                    if ( r == PolyPolyState.ENCLOSING ) {
                        removed.set(j);
                        removeFromIntersectHashMap(intersectMap, fj);
                    } else if ( r == PolyPolyState.INSIDE ) {
                        removed.set(i);
                        removeFromIntersectHashMap(intersectMap, fi);
                        break;
                    } else if ( r == PolyPolyState.INTERSECT ) {
                        // Face j joins face i's group. Its key points at the same list instance,
                        // which lets unionSubtracteeFaceSets treat them as one group.
                        IntList  set = intersectMap.get(fi);
                        intersectMap.put(fj, set);
                        set.add(fj);
                    }
                }
            }
            // Removing positions from the highest down keeps the lower positions valid. For
            // example, removed {1,3} deletes position 3 first, then position 1.
            for ( int k = removed.previousSetBit(removed.length()); k >= 0; k = removed.previousSetBit(k - 1) )
                pt.facesOfSubtractee.remove(k);
            return intersectMap;
        }

        /**
         * Many keys map to the same IntList, so an identity set reduces the map to one entry per
         * group. Each group is copied into a new shape, which is then unioned in place.
         */
        private ArrayList<CESingleDerivableSource > unionSubtracteeFaceSets(SortedIntMap<IntList > intersectMap) {
            Set<IntList > unique = new IdentityHashSet<IntList >(intersectMap.size());
            CollectionUtilities.addAll(unique, intersectMap.values());
            ArrayList<CESingleDerivableSource > result = new ArrayList<CESingleDerivableSource >();
            for ( IntList set : unique ) {
                result.add(unionFaceSets(combineFacesIntoNewShape(set, shapeToSubtract)));
            }
            return result;
        }

        /**
         * Copies the listed faces of src into a new unnamed shape without sharing vertices: each
         * face corner gets its own vertex and index. For example, faces with 4 and 3 edges give
         * vertexCount {4,3}, 7 indices 0..6, and 21 floats, with the second face's coordinates
         * starting at float 12.
         */
        public static CESingleDerivableSource combineFacesIntoNewShape(IntList set, CESingleDerivableSource src) {
            int size = set.size();
            int[ ] vertexCount = new int[size];
            int arraySize = 0;
            for ( int i = 0; i < size; i++ ) {
                vertexCount[i] = src.getFace(set.get(i)).getEdgeCount();
                arraySize += vertexCount[i];
            }
            // Cloned so the new shape owns its index array rather than holding the array countUp
            // returned.
            int[ ] indices = ArrayUtilities.countUp(arraySize).clone();
            float[ ] vertices = new float[arraySize * 3];
            int ptr = 0;
            for ( int i = 0; i < size; i++ ) {
                src.getFace(set.get(i)).copyVertices(vertices, ptr);
                ptr += 3 * vertexCount[i];
            }
            // Texture coordinates follow the same layout at two floats per corner.
            if ( src.hasTextures() ) {
                int index = -1;
                IntList  mat = new IntList ();
                ArrayList<CEGeometry.Material > mats = new ArrayList<CEGeometry.Material >();
                float[ ] ptc = new float[arraySize * 2];
                int ptrc = 0;
                for ( int i = 0; i < size; i++ ) {
                    int fi = set.get(i);
                    src.getFace(fi).copyTexcoords(ptc, ptrc);
                    ptrc += 2 * vertexCount[i];
                    int materialIndex = src.getMaterialIndex(fi);
                    // Records a material run whenever the material changes from the previous face.
                    // For example, materials 2,2,5 give mat {0,2} and mats {m2,m5}.
                    if ( materialIndex != index ) {
                        index = materialIndex;
                        mat.add(i);
                        mats.add(src.getMaterial(materialIndex));
                    }
                }
                // The texcoord index array is a copy of the vertex index array, so texcoord k
                // belongs to corner k.
                return new CESingleDerivableSource(src.getModel(), "", new float[][ ] { vertices, ptc }, new int[][ ] { indices, indices.clone() }, new int[][ ] { vertexCount, mat.toSimpleArray() }, mats.toArray(new CEGeometry.Material[mats.size()]));
            } else {
                return new CESingleDerivableSource(src.getModel(), "", vertices, indices, vertexCount);
            }
        }

        /**
         * Appends fc's outline to src and returns the new face's index. For a textured shape, the
         * new corners get texture coordinates interpolated from face face1Id, the face the new one
         * is attached to as a hole.
         */
        private static int addFaceToShape(Face fc, CESingleDerivableSource  src, int face1Id) {
            ArrayList<Vector3Df> verts = fc.getVerticesList();
            int result = appendFace(verts, src);
            if ( src.hasTextures() ) {
                int edgeCount = fc.getEdgeCount();
                float[ ] ptc = new float[edgeCount * 2];
                // triang is read after appendFace, and the loop writes the last edgeCount entries
                // of the texcoord index array. This relies on the append having already grown that
                // array by edgeCount. The entries point at the pairs appended after the existing
                // vertc pairs.
                int triang = src.getIndices()[1].length;
                int vertc = src.getVertexAttr()[1].length / 2;
                int ptrc = 0;
                for ( int i = 0; i < edgeCount; i++, ptrc += 2 ) {
                    Vector3Df vt = verts.get(i);
                    vt = src.getFace(face1Id).interpolateTexcoord(vt);
                    ptc[ptrc + 0] = vt.c[0];
                    ptc[ptrc + 1] = vt.c[1];
                    src.getIndices()[1][triang - edgeCount + i] = vertc + i;
                }
                src.getVertexAttr()[1] = ArrayUtilities.append(src.getVertexAttr()[1], ptc);
            }
            src.updateNoCC();
            return result;
        }

        /**
         * Merges one group's faces in place with two cleanup passes: the first intersects edges
         * and splits coplanar faces, the second uses default parameters. A failing run is only
         * logged, and the cleanup operation is still sent. A shape with fewer than two faces is
         * returned as is.
         */
        private CESingleDerivableSource unionFaceSets(CESingleDerivableSource shape) {
            if ( shape.getFaceCount() < 2 )
                return shape;
            // first step: intersect edges and split coplanar faces
            CleanupShapeAttrib params1 = new CleanupShapeAttrib();
            params1.setINTERSECTEDGES(true);
            params1.setSPLITCOPLANAR(true);
            CleanupShapeAlgo algo = new CleanupShapeAlgo();
            algo.loadParams(Collections.<CESingleDerivableSource>singleton(shape), params1);
            try {
               algo.run(new NullProgressMonitor());
            } catch (Throwable e) {
                log.severeNoDialog(e);
            }
            // init and sendCleanupOperation are called even if run threw, since the exception is
            // caught above.
            algo.init(model);
            algo.sendCleanupOperation(OP.DO);
            // second step: cleanup with default parameters
            CleanupShapeAttrib params = new CleanupShapeAttrib();
            CleanupShapeAlgo algo2 = new CleanupShapeAlgo();
            algo2.loadParams(Collections.<CESingleDerivableSource>singleton(shape), params);
            try {
                algo2.run(new NullProgressMonitor());
            } catch (Throwable e) {
                log.severeNoDialog(e);
            }
            algo2.init(model);
            algo2.sendCleanupOperation(OP.DO);
            return shape;
        }

        /**
         * Projects each subtrahend face of the plane into 2D plane coordinates. Entry i belongs to
         * position i of pt.facesOfSubtractee, so the array must be built before any position is
         * removed.
         */
        private Polygon2D [ ] createSubtrahendPolys(PlaneDescription pt) {
            Polygon2D [ ] polys = new Polygon2D[pt.facesOfSubtractee.size()];
            Matrix4x4 objToPoly = createPlaneTransformationD(pt.n.toVector3D(), pt.pt.toVector3D());
            for ( int i = 0; i < polys.length; i++ ) {
                Face face = shapeToSubtract.getFace(pt.facesOfSubtractee.get(i));
                polys[i] = convert3Dto2DPolygon(face.getVerticesList(), objToPoly);
            }
            return polys;
        }

        /**
         * Each cut shape is expected to hold a single face after the union step, and only its face
         * 0 is projected.
         */
        private static Polygon2D [ ] createHolePolys(ArrayList<CESingleDerivableSource > holes, Matrix4x4 objToPoly) {
            Polygon2D [ ] holesPoly = new Polygon2D[holes.size()];
            for ( int i = 0; i < holes.size(); i++ ) {
                CESingleDerivableSource  hole = holes.get(i);
                assert hole.getFaceCount() == 1;
                holesPoly[i] = convert3Dto2DPolygon(hole.getFace(0).getVerticesList(), objToPoly);
            }
            return holesPoly;
        }

        /**
         * Builds the replacement for the target's faces in this plane. Faces fully covered by a
         * cut are dropped, cuts lying inside a face become holes of it, and cuts crossing faces
         * are intersected with them so the covered pieces can be removed. The returned shape may
         * be empty.
         */
        private CESingleDerivableSource  subtract(ArrayList<CESingleDerivableSource > holes, PlaneDescription pt) {
            // fid is the index each surviving face will have in the rebuilt shape. For example,
            // plane faces [3,5,8] with face 5 covered give face 3 index 0 and face 8 index 1,
            // because the decrement cancels the increment for face 5.
            int fid = 0;
            IntList  facesToRemove = new IntList ();
            BitSet  facesIntersecting = new BitSet ();
            SortedIntMap<IntList > newHolesMap = new SortedIntMap<IntList >();
            IC3DGeometryContainerUtils.HoleHelper otherFaces = otherShape.getGeometry().getHoleHelper();
            // iterate through all faces of the other shape in this plane
            Matrix4x4 objToPoly = createPlaneTransformationD(pt.n.toVector3D(), pt.pt.toVector3D());
            Polygon2D [ ] holesPoly = createHolePolys(holes, objToPoly);
            for ( int id : pt.facesOfOtherShape ) {
                Face otherFace = otherShape.getFace(id);
                Polygon2D  otherPoly = convert3Dto2DPolygon(otherFace.getVerticesList(), objToPoly);
                // Open holes of an outer face are handled differently from solid faces.
                boolean unfilledHole = otherFaces.isUnfilledHole(id);
                for ( int i = 0; i < holes.size(); i++ ) {
                    PolyPolyState  prs = polygonPolygonRelState2D(holesPoly[i], otherPoly);
                    // The cut covers the whole face: the face is scheduled for removal, and fid is
                    // decremented so the next face keeps the index this one would have had.
                    if ( prs == PolyPolyState.ENCLOSING ) {
                        if(unfilledHole) 
                            otherFaces.removeHole(id);
                        facesToRemove.add(id);
                        fid--;
                        break;
                    } else if ( prs == PolyPolyState.INSIDE ) {
                        if ( unfilledHole ) {
                            // For a cut inside an open hole, the hole's outer face is dropped from
                            // the cut's queue so no hole is added there. This only undoes an entry
                            // already queued, so it depends on the outer face having been visited
                            // first.
                            if(newHolesMap.containsKey(i)) {
                                int removedid = oldToNewId(facesToRemove, otherFaces.getParentOuter(id));
                                int index = newHolesMap.get(i).indexOf(removedid);
                                if(index >= 0)
                                    newHolesMap.get(i).remove(index);
                            }
                        } else {
                            newHolesMap.putIfAbsent(i, new IntList ());
                            newHolesMap.get(i).add(fid);
                        }
                    } else if ( prs == PolyPolyState.INTERSECT ) {
                        // An open hole crossed by a cut is removed along with its hole relation,
                        // like a covered face.
                        if ( unfilledHole ) {
                            facesToRemove.add(id);
                            otherFaces.removeHole(id);
                            fid--;
                            break;
                        }
                        // For a solid face, the crossing cut is remembered so its outline can
                        // later be intersected with the faces.
                        facesIntersecting.set(i);
                    }
                }
                fid++;
            }
            if(!facesToRemove.isEmpty()) {
                // Removed faces leave both the plane's list and the target's hole bookkeeping.
                pt.facesOfOtherShape.removeValues(facesToRemove);
                otherFaces.removeFaces(createBitSet(facesToRemove, otherShape.getFaceCount()));
            }
            // create new shape with only those faces remaining in the plane
            CESingleDerivableSource  otherShapeFrom3Faces = combineFacesIntoNewShape(pt.facesOfOtherShape, otherShape);

            // After the loop, fid equals the number of faces in the rebuilt shape and splits
            // target faces from appended cut faces. Both values below stay null when no cut
            // crosses a face.
            SortedIntMap<IntList > oldToNewMap = null;
            IntList  adoptFaces = null;
            if ( !facesIntersecting.isEmpty() ) {
                for ( int id = facesIntersecting.nextSetBit(0); id >= 0; id = facesIntersecting.nextSetBit(id + 1) ) {
                    ArrayList<Vector3Df> vertices = holes.get(id).getFace(0).getVerticesList();
                    // Cut outlines are reversed when their normal points against the plane normal,
                    // so every appended face faces the same way as the plane.
                    if ( holes.get(id).getFace(0).getNormal().dot(pt.n) < 0.0f )
                        Collections.reverse(vertices);
                    // Appended cut faces take indices fid, fid+1, and so on, in order of hole
                    // index.
                    appendFace(vertices, otherShapeFrom3Faces);
                }

                // Subtract in subspace ...
                SortedIntMap<IntList > newToOldMap = subtractViaIntersect(otherShapeFrom3Faces);

                // adoptFaces starts with the output faces derived from the appended cuts; these
                // are the covered areas to delete.
                adoptFaces = findNewSubtrahendFaces(fid, facesIntersecting.size(), newToOldMap);
                ArrayList<C3DBufferGeometry.Face > faces = findNewMixedFaces(fid, newToOldMap, otherShapeFrom3Faces);
                // Output faces merged only from target faces are added to adoptFaces too when they
                // lie inside a crossing cut.
                handleMixedFaces(faces, adoptFaces, facesIntersecting, holesPoly, objToPoly);
                // Maps each target face index below fid to its surviving output pieces, leaving
                // out anything in adoptFaces.
                oldToNewMap = findNewOtherFaces(fid, newToOldMap, adoptFaces);
            }
            // Add new and old holes
            addHolesToNewShape(oldToNewMap, objToPoly, newHolesMap, holes, otherShapeFrom3Faces);
            addOldHolesToNewShape(oldToNewMap, objToPoly, otherFaces, otherShapeFrom3Faces);
            // Remove faces covered by the subtrahend
            if ( adoptFaces != null ) {
                // Faces are removed from the highest index down, so earlier removals do not shift
                // the indices still to be removed.
                int[ ] tmp = adoptFaces.toSimpleArray();
                Arrays.sort(tmp);
                for ( int i = tmp.length; --i >= 0; ) {
                    IC3DGeometryContainerUtils.removeFace(tmp[i], otherShapeFrom3Faces);
                }
            }
            // Remove unused vertices
            otherShapeFrom3Faces.getVertexAttr()[0] = Utilities3D.removeUnreferencedVertices(otherShapeFrom3Faces.getVertexAttr()[0], otherShapeFrom3Faces.getIndices()[0]);
            return otherShapeFrom3Faces;
        }

        /**
         * Converts a target face index to its index after the faces in facesToRemove are gone,
         * assuming facesToRemove is ascending. For example, with {2,5}: index 7 gives 5, index 3
         * gives 2, and index 5 gives -1 because it was removed.
         */
        private static int oldToNewId(IntList facesToRemove, int oldid) {
            int newid = oldid;
            for ( int i : facesToRemove ) {
                if ( i == oldid )
                    return -1;
                if ( i > oldid )
                    break;
                newid--;
            }
            return newid;
        }

        /**
         * Converts face indices to the BitSet that removeFaces takes; size is only the initial
         * capacity.
         */
        private static BitSet  createBitSet(IntList  list, int size) {
            BitSet  bs = new BitSet (size);
            for ( int i : list )
                bs.set(i);
            return bs;
        }

        /**
         * Runs one cleanup pass that intersects edges, splits coplanar faces and merges vertices.
         * It keeps duplicate and zero-area faces, coplanar edges and colinear vertices, so the cut
         * pieces survive to be classified. Returns, for each output face, the input faces it came
         * from. Errors from run are only printed.
         */
        private SortedIntMap<IntList > subtractViaIntersect(CESingleDerivableSource  shape) {
            CleanupShapeAttrib params = new CleanupShapeAttrib();
            params.setINTERSECTEDGES(true);
            params.setSPLITCOPLANAR(true);
            params.setREMOVEEDGESCOPLANAR(false);
            params.setREMOVEFACESDOUBLE(false);
            params.setREMOVEFACESZERO(false);
            params.setMERGEVERTICES(true);
            params.setREMOVEVERTICESCOLINEAR(false);
            CleanupShapeAlgo algo = new CleanupShapeAlgo();
            algo.loadParams(Collections.<CESingleDerivableSource>singleton(shape), params);
            try {
                algo.run(new NullProgressMonitor());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            algo.init(model);
            algo.sendCleanupOperation(OP.DO);
            return algo.getFaceMappingOutToMultiIn(shape);
        }

        /**
         * Lists input indices split through split+count-1 and returns the output faces derived
         * from any of them.
         */
        private static IntList findNewSubtrahendFaces(int split, int count, SortedIntMap<IntList > newToOldMap) {
            IntList  src = new IntList ();
            for ( int i = 0; i < count; i++ )
                src.add(split + i);
            return findFaces(src, newToOldMap);
        }

        /**
         * Input indices 0 to split-1 are the target faces. The result maps each of them to its
         * output faces, omitting those in faces1.
         */
        private static SortedIntMap<IntList > findNewOtherFaces(int split, SortedIntMap<IntList > newToOldMap, IntList  faces1) {
            return findOtherFaces(new IntList (ArrayUtilities.countUp(split)), newToOldMap, faces1);
        }

        /**
         * Returns output faces that came from two or more inputs, all below split, which means
         * pieces merged purely from target faces. For example, with split 5, sources {1,4}
         * qualify, {1,5} do not, and {2} is skipped.
         */
        private static ArrayList<C3DBufferGeometry.Face > findNewMixedFaces(int split, SortedIntMap<IntList > newToOldMap,
                CESingleDerivableSource  combined) {
            ArrayList<C3DBufferGeometry.Face > result = new ArrayList<C3DBufferGeometry.Face >();
            for ( int src1 : newToOldMap.keySet() ) {
                IntList  tmp = newToOldMap.get(src1);
                if ( tmp.size() < 2 )
                    continue;
                boolean isMix = true;
                for ( Integer i : tmp ) {
                    if ( i >= split ) {
                        isMix = false;
                        break;
                    }
                }
                if ( !isMix )
                    continue;
                C3DBufferGeometry.Face f1 = combined.getFace(src1);
                result.add(f1);
            }
            return result;
        }

        /**
         * Adds each given face to adoptFaces when it lies inside any crossing cut polygon.
         * subtrahendPolys is indexed by hole index, matching the bits of facesIntersecting.
         */
        private static void handleMixedFaces(ArrayList<Face> faces, IntList  adoptFaces, BitSet  facesIntersecting, Polygon2D [ ] subtrahendPolys, Matrix4x4 objToPoly) {
            for ( C3DBufferGeometry.Face f : faces ) {
                Polygon2D  p1 = convert3Dto2DPolygon(f.getVerticesList(), objToPoly);
                for ( int id = facesIntersecting.nextSetBit(0); id >= 0; id = facesIntersecting.nextSetBit(id + 1) ) {
                    PolyPolyState  prs = polygonPolygonRelState2D(p1, subtrahendPolys[id]);
                    if ( prs == PolyPolyState.INSIDE ) {
                        adoptFaces.add(f.getIndex());
                        break;
                    }
                }
            }
        }

        /**
         * For each cut that fell inside solid faces, appends its outline to newShape as an
         * unfilled hole of the matching output face. Returns at once when no cut was queued.
         */
        private static void addHolesToNewShape(SortedIntMap<IntList > oldToNewMap, Matrix4x4 objToPoly, SortedIntMap<IntList > newHolesMap,
                ArrayList<CESingleDerivableSource > holes, CESingleDerivableSource  newShape) {
            if ( newHolesMap.isEmpty() )
                return;

            IC3DGeometryContainerUtils.HoleHelper holes1 = newShape.getGeometry().getHoleHelper();

            for ( int key : newHolesMap.keySet() ) {
                IntList  value = newHolesMap.get(key);
                if ( value.isEmpty() )
                    continue;
                for ( int id : value ) {
                    IntList  tmp = (oldToNewMap == null) ? null : oldToNewMap.get(id);
                    int face = -1;
                    // The queued index is used directly when there was no intersection step or no
                    // mapping for it, and its only piece is used when it maps to one. Otherwise
                    // the piece containing the cut's first vertex is chosen; an empty piece list
                    // leaves face at -1, and the hole is skipped.
                    if ( tmp == null || tmp.size() == 1 ) {
                        face = tmp == null ? id : tmp.get(0);
                    } else {
                        CESingleDerivableSource  hole = holes.get(key);
                        assert hole.getFaceCount() == 1;
                        Vector3Df v1 = hole.getFace(0).getVertex(0).getPosition(null);
                        for ( int nid : tmp ) {
                            Face f = newShape.getFace(nid);
                            Polygon2D  fp = convert3Dto2DPolygon(f.getVerticesList(), objToPoly);
                            if ( pointPolygon3D(fp, objToPoly, v1) ) {
                                face = nid;
                                break;
                            }
                        }
                    }
                    if ( face < 0 )
                        continue;
                    // add the hole and set hole relations
                    Face fAdd = holes.get(key).getFace(0);
                    // The outer face index is passed so the hole's texcoords are interpolated from
                    // that face; false marks the hole as unfilled.
                    holes1.setHoleRelation(face, addFaceToShape(fAdd, newShape, face), false);
                }
            }
            // finally process the hole indices
            newShape.createHoleArray();
            newShape.getFaces()[2] = holes1.createArray();
        }

        /**
         * Carries the target's existing hole relations over to newShape, keeping each hole's
         * filled flag. Without an intersection step, the ids are copied unchanged. Otherwise each
         * inner face must map to exactly one output face, and when the outer face was split, the
         * piece containing the inner face's first vertex becomes the new outer face.
         */
        private static void addOldHolesToNewShape(SortedIntMap<IntList > oldToNewMap, Matrix4x4 objToPoly, IC3DGeometryContainerUtils.HoleHelper holes, CESingleDerivableSource  newShape) {
            if(!holes.hasHoles())
                return;
            
            if(oldToNewMap == null) {
                IC3DGeometryContainerUtils.HoleHelper holesNew = newShape.getGeometry().getHoleHelper();
                for(IC3DGeometryContainerUtils.HoleHelper.HoleRelation rel : holes.getHoleRelations()) {
                    for(int face: rel.getInner()) {
                        holesNew.setHoleRelation(rel.getOuterId(), face, holes.isFilledHole(face));
                    }
                }
                newShape.createHoleArray();
                newShape.getFaces()[2] = holesNew.createArray();
                return;
            }
            
            IC3DGeometryContainerUtils.HoleHelper holesNew = newShape.getGeometry().getHoleHelper();
            
            for(IC3DGeometryContainerUtils.HoleHelper.HoleRelation rel : holes.getHoleRelations()) {
                IntList oIds = oldToNewMap.get(rel.getOuterId());
                for(int face: rel.getInner()) {
                    assert oldToNewMap.get(face).size() == 1;
                    int faceNew = -1;
                    int idNew = oldToNewMap.get(face).get(0);
                    if ( oIds.size() == 1 ) {
                        faceNew = idNew;
                    } else {
                        Vector3Df v1 = newShape.getFace(idNew).getVertex(0).getPosition(null);
                        for ( int nid : oIds ) {
                            Face f = newShape.getFace(nid);
                            Polygon2D  fp = convert3Dto2DPolygon(f.getVerticesList(), objToPoly);
                            if ( pointPolygon3D(fp, objToPoly, v1) ) {
                                faceNew = nid;
                                break;
                            }
                        }
                    }
                    if ( faceNew < 0 )
                        continue;
                    holesNew.setHoleRelation(faceNew, idNew, holes.isFilledHole(face));
                }
            }
            // finally process the hole indices
            newShape.createHoleArray();
            newShape.getFaces()[2] = holesNew.createArray();
        }

        /**
         * Collects output faces with any source in src. An output is added once, however many
         * of its sources match.
         */
        private static IntList findFaces(IntList src, SortedIntMap<IntList > map) {
            // Example: src {5} and map {0:[1], 2:[5,6], 3:[5]} give [2,3]. Keys are visited in
            // sorted order, so the result ascends.
            IntList result = new IntList ();
            for ( int src1 : map.keySet() ) {
                for ( int ref : map.get(src1) ) {
                    if ( src.contains(ref) && !result.contains(src1) )
                        result.add(src1);
                }
            }
            return result;
        }

        /**
         * Inverts map for the inputs listed in result, skipping outputs in faces1. For example,
         * map {4:[0,2], 6:[2]}, result [0,1,2] and faces1 [6] give {0:[4], 2:[4]}.
         */
        private static SortedIntMap<IntList > findOtherFaces(IntList result, SortedIntMap<IntList > map, IntList faces1) {
            SortedIntMap<IntList > result2 = new SortedIntMap<IntList >();
            for ( int src1 : map.keySet() ) {
                for ( int ref : map.get(src1) ) {
                    if ( result.contains(ref) && !faces1.contains(src1) ) {
                        result2.putIfAbsent(ref, new IntList ());
                        result2.get(ref).add(src1);
                    }
                }
            }
            return result2;
        }

   

        /**
         * One plane shared by both shapes. n and pt are the normal and first vertex of the target
         * face that opened the plane.
         */
        private class PlaneDescription  {
            Vector3Df    n  = null;
            Vector3Df    pt = null;
            /**
             * Target face indices in this plane; subtract removes the faces covered by a cut.
             */
            IntList      facesOfOtherShape   = new IntList ();
            /**
             * Subtrahend face indices in this plane; faces lying inside another are removed when
             * the groups are built.
             */
            IntList      facesOfSubtractee   = new IntList ();
        }
    }

}
