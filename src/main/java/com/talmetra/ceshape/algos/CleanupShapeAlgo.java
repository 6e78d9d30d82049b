/*
 * Runs a configurable, fixed-order chain of mesh cleanup steps over each selected geometry, then
 * submits every result as one replace-geometry operation. loadParams sets the geometries and
 * options, init supplies the model, run builds the meshes and finish commits them. Each step
 * replaces the current MeshWrapper only on success. A failing step logs a warning naming that
 * step, and processing continues with the last good mesh.
 */
package com.talmetra.ceshape.algos;

import com.esri.prt.clients.ce.CEToolbox;
import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceshape.AdvancedCleanup;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceshape.algos.cleanup.SplitSelfIntersectingFaces;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;

public class CleanupShapeAlgo implements ICEAlgorithm<CleanupShapeAttrib> {

	private static final Log log = Activator.getDefault().log;
	private CEModel model;

	/* package*/ CleanupShapeAttrib params;
	/**
	 * Rebuilt from the selection on each loadParams call; non-geometry objects are dropped.
	 */
	private Collection<CEGeometry> geometries;
	/* package*/ Map<CEGeometry, MeshWrapper> geomToMesh = new HashMap<>();
	/* package*/ Map<CEGeometry, SortedIntMap<IntList>> geomToFaceMappingOutToMultiIn = new HashMap<>();
	/**
	 * Label of the step in progress, reused to say in warnings where a failure happened.
	 */
	private String currentTask;
	
	public SortedIntMap<IntList> getFaceMappingOutToMultiIn(CEGeometry geom) {
		return geomToFaceMappingOutToMultiIn.get(geom);
	}

	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Returns before beginTask when every option is switched off.
		if (skip())
			return;

		monitor.beginTask("Cleaning Shape", IProgressMonitor.UNKNOWN);

		for (CEGeometry geom : geometries) {
			try {
				monitor.subTask(currentTask = "Processing geometry '" + geom.getName() + "'");

				// Applied to the selected geometry itself before the wrapper is built, so this
				// holds even when later steps fail.
				IC3DGeometryContainerUtils.flattenHoleStructure(geom);

				MeshWrapper mw = new MeshWrapper(geom);

				// Distance tolerance feeds merging, zero-face removal, edge intersection and
				// coplanar splitting; angle tolerance feeds coplanar-edge removal, colinear-vertex
				// removal and coplanar splitting.
				final float tol = params.DISTANCETOL;
				final float tol2 = params.ANGLETOL;
				
				if (params.getMERGEVERTICES()) {
					try {
						monitor.subTask(currentTask = "Merging Vertices...");
						// check turns a null result into an exception, so mw keeps its previous
						// value.
						mw = check(CEToolbox.mergeVertices(mw, tol));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}

				if (params.getREMOVEFACESDOUBLE()) {
					try {
						monitor.subTask(currentTask = "Removing Double Faces...");
						mw = check(CEToolbox.removeFacesDouble(mw, params.getKEEPUVS()));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}
				
				if (params.getCONFORMNORMALS()) {
					try {
						monitor.subTask(currentTask = "Conform Normals...");
						mw = check(CEToolbox.conformNormals(mw));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}
				
				if (params.getREMOVEEDGESCOPLANAR()) {
					try {
						monitor.subTask(currentTask = "Removing Coplanar Edges...");
						mw = check(CEToolbox.removeEdgesCoplanar(mw, tol2, params.getKEEPUVS()));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}
				
				
				if (params.getSPLITSELFINTERSECT()) {
					try {
						monitor.subTask(currentTask = "Splitting Selfintersecting Polygons...");
						C3DGeometryData data = mw.getGeometryData(CEGeometry.MAT_RESOLVER);
						data.deepCopyArrays();
						
						SplitSelfIntersectingFaces.splitSelfIntersectingFaces(data);
						mw.set(data);
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}

				if (params.getREMOVEVERTICESCOLINEAR()) {
					try {
						monitor.subTask(currentTask = "Removing Colinear Vertices...");
						mw = check(CEToolbox.removeVerticesColinear(mw, tol2, params.getKEEPUVS()));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}
				
				if (params.getREMOVEFACESZERO()) {
					try {
						monitor.subTask(currentTask = "Removing Zero Faces...");
						mw = check(CEToolbox.removeFacesZero(mw, tol));
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}

				// Both steps share one data copy. Edges produced by the intersection are handed to
				// splitCoplanar, and stay null when intersection is off.
				if (params.getINTERSECTEDGES() || params.getSPLITCOPLANAR()) {
					try {
						C3DGeometryData data = mw.getGeometryData(CEGeometry.MAT_RESOLVER);
						data.deepCopyArrays();
						
						IntList ie = null;
						if (params.getINTERSECTEDGES()) {
							monitor.subTask(currentTask = "Intersecting Edges...");
							
							//remove invalid filtered faces
							IntList filter = params.edgeIntersectFilter;
							if (params.edgeIntersectFilter != null) {
								// Earlier steps can reduce the face count, so indices at or past
								// it are dropped. The trimmed list is used for this geometry
								// only.
								IntList correctedFilter = new IntList();
								for (int i = 0; i < params.edgeIntersectFilter.size(); i++) {
									int f = params.edgeIntersectFilter.get(i);
									// Example: filter {1,5,9} on a mesh with 6 faces becomes
									// {1,5}.
									if (f < mw.getFaceCount()) {
										correctedFilter.add(f);
									}
								}
								
								filter = correctedFilter;
							}
							
							ie = AdvancedCleanup.intersectEdges(data, filter, tol, false, null);
						}
						
						if (params.getSPLITCOPLANAR()) {
							
							SortedIntMap<IntList> geomFaceMap = new SortedIntMap<>();
							
							monitor.subTask(currentTask = "Splitting Coplanar Faces...");
							AdvancedCleanup.splitCoplanar(data, null, null, tol, tol2, ie, geomFaceMap);
							
							// Stored only when splitCoplanar returns without throwing.
							geomToFaceMappingOutToMultiIn.put(geom, geomFaceMap);
						}
						
						//fix faces in which one vertex index is repeated
						//i.e. when cutting a triangle corner in half:
						//	==> {0,1,2}; 0 == 2
						float[] vertices = data.getVertexAttr()[0];
						vertices = IC3DGeometryContainerUtils.fixDuplicateIndicesInFaces(vertices, 
								data.getIndices()[0], 
								data.getFaces()[0]);
						
						// The returned vertex array is written back, because the fix may produce a
						// different array.
						data.getVertexAttr()[0] = vertices;
						
						mw.set(data);
					} catch (Throwable t) {
						log.warning(geometryErrorMessage(geom));
					}
				}

				if (mw != null) {
					geomToMesh.put(geom, mw);
				}
			} catch (Throwable t) {
				log.warning(geometryErrorMessage(geom));
			}
		}

		monitor.done();
	}

	// returns the given mesh or throws if it is null
	private MeshWrapper check(MeshWrapper m) {
		if (m == null)
			throw new NullPointerException();

		return m;
	}

	private String geometryErrorMessage(CEGeometry geom) {
		return "Could not simplify geometry '" + geom.getName() + "' " + currentTask();
	}

	private String currentTask() {
		// Example: "Merging Vertices..." becomes "(Merging Vertices)"; a null task becomes an
		// empty string.
		return currentTask == null ? "" : "(" + (currentTask.endsWith("...") ? currentTask.substring(0, currentTask.length()-3) : currentTask) + ")";
	}

	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void loadParams(Collection<?> selection, CleanupShapeAttrib params) {

		geometries = new LinkedList<>();
		for (Object o : selection)
			if (o instanceof CEGeometry)
				geometries.add((CEGeometry) o);

		this.params = params;
	}

	@Override
	public void finish() {
		sendCleanupOperation(OperationManager.OP.COMMIT);
	}

	/**
	 * Nothing is sent when no geometry produced a mesh; otherwise all meshes go into one state at
	 * the given stage.
	 */
	public void sendCleanupOperation(OperationManager.OP opStage) {
		if (geomToMesh.size() > 0) {
			final ShapeOperations.ReplaceShapeGeometryState s = new ShapeOperations.ReplaceShapeGeometryState(model, geomToMesh, I18N.CLEANUP.value());
			ShapeOperations.replaceShapeGeometry(opStage, model, s);
		}
	}

	@Override
	public String getName() {
		return "Cleanup Shape";
	}
	
	private boolean skip() {
		return params.allDeactivated();
	}
}
