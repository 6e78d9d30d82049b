/*
 * Bundles undoable edits on CE shape geometry: creating shapes, combining and separating faces,
 * reversing normals, setting a face's first edge, inserting vertices, editing hole relations,
 * replacing geometry from meshes and removing holes. Each edit is a nested ShapeOperation
 * subclass. Its constructor records what the edit needs, dodo applies it and undo restores the
 * recorded state, and several subclasses also override relocateInner to shift stored coordinates.
 * The static methods that take an OP command hand a state to its perform method.
 * ClosePolygonAlignNormalsCombineState chains a ReverseNormalState and a CombineFacesState through
 * them.
 */
package com.talmetra.ceshape;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IMaterialFactory;
import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometry.Material;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CGAOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.IntFilterRange;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.rcp.Log;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Performs operations on shape data of CE shapes, stores states of shapes for creating 
 * operations to be performed by {@link OperationManager}.<br/>
 * Provides actions for editing shape data, and contains tools to perform shapeTool operations.
 *
 */
@SuppressWarnings("restriction")
public final class ShapeOperations {
	/**
	 * Shared logger of the plug-in; ReplaceShapeGeometryState.dodo uses it to report a geometry
	 * whose replacement threw.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * Passed as the last argument to IC3DGeometryContainerUtils.mergeVertices when combined faces
	 * get their vertices merged; being static and public, a change affects every later combine.
	 */
	public static boolean preventDuplicateIndicesInFaces = false;
	
	/**
	 * Runs the replacement or its reversal, depending on command, through the state's perform
	 * method; createShape, reverseNormals, setFirstEdge, separateFaces and combineFaces below
	 * delegate the same way.
	 */
	public static void replaceShapeGeometry(OP command, CEModel model 
			, final ReplaceShapeGeometryState undoRedoState) {
		
		undoRedoState.perform(command, model);
	}

	/**
	 * Swaps a whole geometry between two snapshots: dodo sets the new data and undo sets the old.
	 * Both snapshots come from the caller and are handed to shape.set as they are.
	 */
	public static class ShapeModifyState extends ShapeOperation {
		C3DGeometryData<Material> oldData;
		C3DGeometryData<Material> newData;
		CEGeometry shape;

		/**
		 * A null model gives the operation a null origin; the model is used for nothing else here.
		 */
		public ShapeModifyState(C3DGeometryData<Material> oldData
				, C3DGeometryData<Material> newValue, CEGeometry shape, final CEModel model) {
			super(model != null ? model.getOrigin() : null, I18N.MODIFY.value());
			this.oldData = oldData;
			this.newData = newValue;
			this.shape = shape;
		}
		
		@Override
		public void dodo() {
			shape.set(newData);
		}
		
		@Override
		public void undo() {
			shape.set(oldData);
			oldData.deepCopyArrays(); // prevent unwanted changes to undo stack data
		}
		
		/**
		 * Without this shift a later undo or redo would put the geometry back at its coordinates
		 * from before the move.
		 */
		protected void relocateInner(OP op, final double dx, final double dy, final double dz) {
			// old data is always relocated, new data only while the operation is done
			oldData.relocate(dx, dy, dz);
			if(op == OP.DO) {
				newData.relocate(dx, dy, dz);
			}
		}
	}
	
	/**
	 * Changes whether one face is a hole of another, as stored in the geometry's face array at
	 * index 2. Both dodo and undo write a copy of their stored array, or delete the hole array
	 * when the stored one is null or empty.
	 */
	public static final class SetHoleState extends ShapeOperation {
		int[] oldHoleData;
		int[] newHoleData;
		CEGeometry geometry;

		/**
		 * Copies the current hole array, which is null when there are fewer than three face arrays
		 * or nothing at index 2. A HoleHelper then applies the single relation face/holeFace with
		 * its filled flag, and the rebuilt array becomes the new state.
		 */
		public SetHoleState(CEGeometry geometry, int face, int holeFace, boolean filled) {
			super(geometry.getModel().getOrigin(), I18N.SETHOLE.value());
			this.geometry = geometry;
			oldHoleData = geometry.getFaces().length >= 3 && geometry.getFaces()[2] != null
					? Arrays.copyOf(geometry.getFaces()[2], geometry.getFaces()[2].length) : null;
			HoleHelper holeHelper = new HoleHelper(oldHoleData);
			holeHelper.setHoleRelation(face, holeFace, filled);
			newHoleData = holeHelper.createArray();
		}

		/**
		 * Copying both arrays keeps later changes to the caller's arrays out of the stored states.
		 */
		public SetHoleState(CEGeometry geometry, int[] oldHoleData, int[] newHoleData) {
			super(geometry.getModel().getOrigin(), I18N.SETHOLE.value());
			this.geometry = geometry;
			this.oldHoleData = oldHoleData != null ? Arrays.copyOf(oldHoleData, oldHoleData.length) : null;
			this.newHoleData = newHoleData != null ? Arrays.copyOf(newHoleData, newHoleData.length) : null;
		}

		@Override
		public void dodo() {
			updateHoleData(newHoleData);
		}

		@Override
		public void undo() {
			updateHoleData(oldHoleData);
		}

		/**
		 * createHoleArray runs before the assignment so that slot 2 exists. A fresh copy is
		 * written each time, so edits to the live array never reach the stored state, and both
		 * branches end in a refresh.
		 */
		private void updateHoleData(int[] holeData) {
			if (holeData != null && holeData.length != 0) {
				geometry.createHoleArray();
				geometry.getFaces()[2] = Arrays.copyOf(holeData, holeData.length);
			} else {
				geometry.deleteHoleArray();
			}
			geometry.refresh();
		}
	}
	
	/**
	 * InsertVerticesState.dodo and CreateShapeState.dodo pass their new selections here, so those
	 * operations leave the model's selection as it was.
	 */
	public static void setSelectionIgnore(CEModel model, ISelection sel) {
		// selection changes are intentionally ignored
	}
	
	public static void setSelection(CEModel model, ISelection sel) {
		setSelection(model, sel, false);
	}
	
	/**
	 * Returns true when a selected element is obj itself, obj's super object, a component whose
	 * super object is obj, or a component sharing obj's super object. For example, with a face of
	 * shape S as obj, selecting S or another face of S gives true. A selection that is not
	 * structured always gives false.
	 */
	public static boolean selectionContainsSuperobj(ISelection sel, Object obj) {
		final IC3DMutableObject objSuperObj = obj instanceof IC3DComponentObject
				? ((IC3DComponentObject) obj).getSuperObject() : null;

		if (sel instanceof IStructuredSelection) {
			for (Object selected : ((IStructuredSelection) sel).toArray()) {
				if (selected instanceof IC3DComponentObject) {
					IC3DMutableObject superobj = ((IC3DComponentObject) selected)
							.getSuperObject();
					if (superobj == obj) {
						return true;
					}
					if (objSuperObj != null && superobj == objSuperObj) {
						return true;
					}
				}
				if (objSuperObj != null && selected == objSuperObj) {
					return true;
				}
				if (selected == obj) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only with force is sel applied; otherwise the selection is replaced by an empty one and sel
	 * is not used.
	 */
	public static void setSelection(CEModel model, ISelection sel, boolean force) {
		if (force) {
			model.getSelectionProvider().setSelection(sel);
		} else {
			model.getSelectionProvider().setSelection(new StructuredSelection());
		}
	}
	
	public static void createShape(OP command, CEModel model
			, CreateShapeState undoRedoState) {
		undoRedoState.perform(command, model);
	}
	
	public static void reverseNormals(OP command, IUndoContext undoContext
			, ReverseNormalState undoRedoState) {
		undoRedoState.perform(command, undoContext);
	}

	public static void setFirstEdge(OP command, CEModel model
			, SetFirstEdgeState undoRedoState) {
		undoRedoState.perform(command, model);
	}
	
	public static void separateFaces(OP command
			, CEModel model, SeparateFacesState undoRedoState) {
		undoRedoState.perform(command, model);
	}

	public static void combineFaces(OP command
			, CEModel model, CombineFacesState undoRedoState) {
		undoRedoState.perform(command, model);
	}
	
	/**
	 * The model must not be null here, because its selection provider is read before the overload
	 * checks for null.
	 */
	public static void removeHoles(OP command, CEModel model) {
		removeHoles(command, model, Arrays.asList(model.getSelectionProvider().getSelectedObjects()));
	}
	
	/** Deletes all inner (hole) faces of the visible geometries among the given objects. */
	public static void removeHoles(OP command, CEModel model, List<Object> objects) {
		if (model == null) {
			return;
		}
		// Identity sets keep each geometry and each face once, even when several selected objects
		// lead to it.
		IdentityHashSet<CEGeometry> geometries = new IdentityHashSet<CEGeometry>();
		IdentityHashSet<Object> innerFaces = new IdentityHashSet<Object>();
		CEModelUtilities.filterObjectsVisible(objects, CEGeometry.class, geometries, model);
		// Geometries without holes have no inner faces, so they are dropped before the scan.
		geometries.removeIf(geometry -> !geometry.hasHoles());
		for (CEGeometry geometry : geometries) {
			HoleHelper holeHelper = geometry.getGeometry().getHoleHelper();
			for (int i = 0; i < geometry.getFaceCount(); i++) {
				if (holeHelper.isInner(i)) {
					innerFaces.add(geometry.getFace(i));
				}
			}
		}
		// When there is nothing to delete, no delete operation is issued.
		if (innerFaces.isEmpty()) {
			return;
		}
		EditOperations.deleteSelection(command, model, CEModelEditor.getCurrentCEEditor(),
				new EditOperations.DeleteSelectionState(model, innerFaces.toArray(), true));
	}
	
	/**
	 * Splits shapes with several faces into new shapes, layer by layer. The constructor groups the
	 * source shapes by layer and records individually selected faces. The first dodo builds the
	 * new shapes with separateFaces and snapshots attributes, while later dodos only re-add the
	 * shapes built then. Undo puts the sources back, removes the new shapes and restores the old
	 * attributes.
	 */
	public static class SeparateFacesState extends ShapeOperation {
		/**
		 * Holds each source shape once per layer, in the order first met.
		 */
		Map<CELayer, List<CESingleDerivableSource>> sourceShapes = new IdentityHashMap<CELayer, List<CESingleDerivableSource>>();
		Map<CELayer, Set<CESingleDerivableSource>> newShapes = new IdentityHashMap<CELayer, Set<CESingleDerivableSource>>();
		Set<CESingleDerivableSource> toSelect = new IdentityHashSet<CESingleDerivableSource>();
		/**
		 * Selected face indices per shape, without duplicates. A shape reached only as a whole has
		 * no entry, and separateFaces then splits off every outer face.
		 */
		Map<CESingleDerivableSource, IntList> subFaceSelections = new IdentityHashMap<CESingleDerivableSource, IntList>();
		CEObjectAttributeMap oldAttributes = new CEObjectAttributeMap();
		CEObjectAttributeMap newAttributes = new CEObjectAttributeMap();
		private final CEModel model;
		boolean setSelection = true;
		/**
		 * With a null model nothing is collected, so canExecute returns false.
		 */
		public SeparateFacesState(CEModel model, Iterable<?> toSeparate, boolean setSelection) {
			super(model != null ? model.getOrigin() : null, I18N.SEPARATE_FACES.value());
			this.model = model;
			this.setSelection = setSelection;
			if (model == null) {
				return;
			}
			// Objects that are neither shapes nor faces are skipped; a face contributes its shape
			// plus its own index.
			for (Object o : toSeparate) {
				CESingleDerivableSource o2 = null;
				if (o instanceof CESingleDerivableSource) {
					o2 = (CESingleDerivableSource) o;
				} else if (o instanceof C3DBufferGeometry.Face) {
					Face face = (Face) o;
					o2 = (CESingleDerivableSource) face.getSuperObject();
					if (!subFaceSelections.containsKey(o2)){
						subFaceSelections.put(o2, new IntList());
					}
					if (!subFaceSelections.get(o2).contains(face.getIndex())) {
						subFaceSelections.get(o2).add(face.getIndex());
					}
				}
				// Shapes with one face or no layer have nothing to split and are left out,
				// although their face entries stay in subFaceSelections unused.
				if (o2 != null &&
						o2.getLayer() != null &&
						o2.getFaceCount() > 1) {
					CEGeometryLayer layer = o2.getLayer();
					List<CESingleDerivableSource> shapes = sourceShapes.get(layer);
					if (shapes == null) {
						shapes = new LinkedList<CESingleDerivableSource>();
						sourceShapes.put(layer, shapes);
					}
					if (!shapes.contains(o2)) {
						shapes.add(o2);
					}
				}
			}
		}

		/**
		 * True when at least one layer has a shape with more than one face.
		 */
		public boolean canExecute() {
			return !sourceShapes.isEmpty();
		}
		

		@Override
		public void dodo() {
			final Set<Entry<CELayer, List<CESingleDerivableSource>>> entrySet = sourceShapes.entrySet();
			Set<Object> selections = new IdentityHashSet<Object>();
			// newShapes is empty only before the first dodo, which therefore builds the shapes. A
			// redo finds it filled and reuses the same objects, so the selection and the stored
			// attributes keep pointing at them.
			boolean firstRun = newShapes.size() == 0;
			for (Entry<CELayer, List<CESingleDerivableSource>> entry : entrySet) {
				final CELayer layer = entry.getKey();
				if (firstRun) {
					for (CESingleDerivableSource shape : entry.getValue()) {
						Set<CESingleDerivableSource> newShapes1 = newShapes.get(layer);
						if (newShapes1 == null) {
							newShapes1 = new IdentityHashSet<CESingleDerivableSource>();
							newShapes.put(layer, newShapes1);
						}
						// separateFaces already adds each created shape to the layer. The
						// attribute copies taken right after hold the source and new attributes
						// for undo and redo.
						separateFaces(layer, shape, newShapes1, toSelect, subFaceSelections.get(shape));
						CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(shape, model.getAttributeMap(), oldAttributes);
						for (CESingleDerivableSource newShape : newShapes1) {
							CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(newShape, model.getAttributeMap(), newAttributes);
						}
					}
				} else {
					// On redo, the shapes built on the first run are added back to their layer.
					layer.modify(newShapes.get(layer), null, false);
				}
				// Runs on the first and on later dodos alike and takes the source shapes out of
				// the layer once the new ones are in.
				layer.modify(null, entry.getValue(), false);
			}
			if (setSelection) {
				selections.addAll(toSelect);
				ShapeOperations.setSelection(model, new LeadStructuredSelection(selections), true);
			}
			// Re-applies the new shapes' attributes, which matters on a redo after undo restored
			// the old ones.
			newAttributes.copyInto(model.getAttributeMap());
		}
		
		/**
		 * Reverses dodo at layer level: sources go back in and created shapes come out. The
		 * attributes captured before separation are then written back.
		 */
		@Override
		public void undo() {
			for (Entry<CELayer, List<CESingleDerivableSource>> entry: sourceShapes.entrySet()) {
				entry.getKey().modify(entry.getValue(), null, false);
			}
			for (Entry<CELayer, Set<CESingleDerivableSource>> entry: newShapes.entrySet()) {
				entry.getKey().modify(null, entry.getValue(), false);
			}
			oldAttributes.copyInto(model.getAttributeMap());
		}

		/**
		 * When set, separateFaces prints the input shape and every resulting shape to standard
		 * output as Java source built by serializeForUnitTest.
		 */
		static boolean createUnitTestData = false;
		/**
		 * @param layer
		 * @param shape
		 * @param shapes
		 * @param selectedShapes
		 * @param selFaces - selected face indices; if null or empty, every outer face becomes a shape of its own,
		 * otherwise the selected faces are split from the remaining ones.
		 */
		static void separateFaces(CELayer layer, CESingleDerivableSource shape, Set<CESingleDerivableSource> shapes
				, Set<CESingleDerivableSource> selectedShapes, IntList selFaces) {
			// vd holds x, y, z per vertex and id the vertex indices of all faces in sequence; fd
			// holds the index count of each face. td and tid are the texture coordinates and
			// texture indices when present. matStartFaceIndex gives, for each material, the face
			// at which it starts.
			float[][] va = shape.getVertexAttr();
			int[][] ia = shape.getIndices();
			float[] vd = va[0];
			int[] id = shape.getIndices()[0];
			int[] fd = shape.getFaces()[0];
			float[] td = va.length > 1 ? va[1] : null;
			int[] tid = ia.length > 1 ? ia[1] : null;
			Material[] originalMats = shape.getMaterials();
			int[] matStartFaceIndex = shape.getFaces()[1];
			int ii = 0;
			String s = null;
			if(createUnitTestData) {
				s = "CESingleDerivableSource shapeIn = " + 
						IC3DGeometryContainerUtils.serializeForUnitTest(shape) + ";\n\n";
			}

			// Without a face selection, each outer face becomes its own shape. Inner (hole) faces
			// are skipped because they travel with the face that owns them.
			if (selFaces == null || selFaces.size() == 0) {
				for (int i = 0; i < shape.getFaceCount(); i++) {
					HoleHelper holeHelper = shape.hasHoles() ? new HoleHelper(shape.getFaces()[2]) : null;
					
					// Vertices of all holes of face i are counted first so the new vertex array
					// can be sized in one step.
					int holeVertexCount = 0; 
					if (holeHelper != null) {
						if(holeHelper.isInner(i)) {
							continue;
						}
						if(holeHelper.hasHoles(i)) {
							IntList holeFaces = holeHelper.getHoles(i);
							for(int j = 0; j < holeFaces.size(); ++j) {
								int holeFaceIndex = holeFaces.get(j);
								Face holeFace = shape.getFace(holeFaceIndex);
								
								holeVertexCount += holeFace.getVertexCount();
							}
						}
					}
					
					Face face = shape.getFace(i);
					// The outer face's vertices come first, followed by each hole's vertices in
					// order. Example: a 4-vertex face with one 3-vertex hole gives 7 vertices, or
					// 21 floats.
					float[] newVerts = new float[3 * (face.getVertexCount() + holeVertexCount)];
					face.copyVertices(newVerts, 0);
					float[] newTexs = null;
					
					if (shape.hasTextures()) {
						newTexs = new float[2 * (face.getVertexCount() + holeVertexCount)];
						face.copyTexcoords(newTexs, 0);
					}
					
					// Index counts per face of the new shape: the outer face first, then one entry
					// per hole appended below. For the example above this ends as {4, 3}.
					int[] storageForFaceCounts = {face.getVertexCount()};
					HoleHelper faceAndHoleIndices = null;
					
					if(holeHelper != null && holeHelper.hasHoles(i)) {
						int counter = face.getVertexCount();
						faceAndHoleIndices = new HoleHelper();
						
						IntList holeFaces = holeHelper.getHoles(i);
						for(int j = 0; j < holeFaces.size(); ++j) {
							int holeFaceIndex = holeFaces.get(j);
							Face holeFace = shape.getFace(holeFaces.get(j));
							
							holeFace.copyVertices(newVerts, counter * 3);
							holeFace.copyTexcoords(newTexs, counter * 2);
							counter += holeFace.getVertexCount();
							
							// The outer face becomes face 0 of the new shape and hole j becomes
							// face j+1, and the filled state of the source hole is kept.
							faceAndHoleIndices.setHoleRelation(0, j+1, holeHelper.isFilledHole(holeFaceIndex));
							storageForFaceCounts = ArrayUtilities.append(storageForFaceCounts, holeFace.getVertexCount());
						}
					}
					

					// Names derive from the source name and the source face index, e.g. "Roof_2"
					// for face 2 of "Roof".
					String name = shape.getName() + "_" + i;
					
					float[][] vertexAttributes = null;
					int[][] indices = null;
					// One material starting at face 0 covers the new shape. Hole faces add entries
					// only when the shape is textured and their texture differs.
					Material[] mats = {shape.getMaterial(i)};
					int[] facesForMats = new int[1];
					Material mat = null;
					if (shape.hasTextures()) {
						vertexAttributes = new float[][] {newVerts, newTexs};
						int n = newVerts.length / 3;
						// Every vertex is used exactly once, so both the vertex and the texture
						// indices run 0..n-1 in order.
						indices = new int[][] {ArrayUtilities.countUp(n), ArrayUtilities.countUp(n)};
						int faceIndex = 1;
						mat = shape.getMaterial(i);
						
						// The holes are walked in face order. A new material run starts whenever a
						// hole's texture path differs from the material in effect. Example: outer
						// texture A and holes with A and B give mats {A, B} and facesForMats {0,
						// 2}.
						if(holeHelper != null && holeHelper.hasHoles(i)) {
							IntList holeFaces = holeHelper.getHoles(i);
							for(int j = 0; j < holeFaces.size(); ++j) {
								Material newMat = shape.getMaterial(holeFaces.get(j));
								
								String newTexPath;
								String texPath;
								// The exclusive-or catches the case where exactly one of the two
								// paths is null; the second part catches two different non-null
								// paths.
								if(((newTexPath = newMat.getWSTexturePathShortened()) == null) ^ 
										((texPath = mat.getWSTexturePathShortened()) == null) || 
										(newTexPath != null && texPath != null && !newTexPath.equals(texPath))) {
									
									facesForMats = ArrayUtilities.append(facesForMats, faceIndex);
									mat = newMat;
									mats = (Material[]) ArrayUtilities.append(mats, mat);
								}
								faceIndex++;
							}
						}
					}
					// Untextured shapes get vertex positions only.
					if (vertexAttributes == null) {
						vertexAttributes = new float[][] {newVerts};
						int n = newVerts.length / 3;
						indices = new int[][] {ArrayUtilities.countUp(n)};
					}

					// The face arrays carry the counts and the material start faces, plus the hole
					// relations built above when the source face has holes.
					final CESingleDerivableSource createdShape = new CESingleDerivableSource(shape.getModel(), name, vertexAttributes, indices,
							(faceAndHoleIndices != null)
									? new int[][] {storageForFaceCounts, facesForMats, faceAndHoleIndices.createArray()}
									: new int[][] {storageForFaceCounts, facesForMats}, mats);

					CEModelUtilities.copyObjectAndSubobjectAttributes(shape, createdShape);
					createdShape.setLabel(name);
					createdShape.setSeed(CGAOperations.initSeed(createdShape));
					shapes.add(createdShape);
					layer.modify(Collections.singleton(createdShape), null, false);
					selectedShapes.add(createdShape);
				}
			} else {
				/*
				 * The selected faces (together with their holes) go into one shape,
				 * the remaining faces into another one.
				 */
				int[] f = new int[] {};
				int[] f2 = new int[] {};
				int[] t = new int[] {};
				int[] t2 = new int[] {};
				int[] fc = new int[] {};
				int[] fc2 = new int[] {};
				Material[] mats = new Material[] {originalMats[0]};
				Material[] origMats = new Material[] {originalMats[0]};
				int[] fd2 = new int[1];
				int[] fd3 = new int[1];
				
				// Every hole of a selected face is added to selFaces in place, so a selected face
				// keeps its holes in the selected shape.
				HoleHelper holeHelper = shape.hasHoles() ? new HoleHelper(shape.getFaces()[2]) : null;
				if(holeHelper != null) {
					IntList toAdd = new IntList();
					for(int i = 0; i < selFaces.size(); ++i) {
						int faceIndex = selFaces.get(i);
						
						if(!holeHelper.hasHoles(faceIndex)) {
							continue;
						}
						
						IntList holes = holeHelper.getHoles(faceIndex);
						toAdd.addAllIfUnique(holes);
					}
					
					selFaces.addAllIfUnique(toAdd);
				}
				
				// Maps each source face index to its index inside whichever of the two new shapes
				// receives it; it is needed only to rewrite hole relations.
				final SortedIntMap newFaceIndexMap = (holeHelper != null) ? new SortedIntMap() : null;
				
				// One pass fills two parallel sets: f, t and fc for the selected faces, and f2, t2
				// and fc2 for the rest. Example with four faces and faces 1 and 3 selected:
				// newFaceIndexMap becomes 0→0, 1→0, 2→1, 3→1.
				for (int i = 0; i < shape.getFaceCount(); i++) {
					int ii2 = ii + fd[i];
					int[] faceIndices = new int[fd[i]];
					int[] texIndices = new int[td != null ? fd[i] : 0];
					Material mat = null;
					
					// Picks the last material whose start face is at or below i. With starts {0,
					// 3}, face 4 takes the second material; this relies on the starts being
					// ascending.
					for(int j = 0; j < matStartFaceIndex.length; ++j) {
						if(matStartFaceIndex[j] <= i) {
							mat = originalMats[j];
						}
					}
					
					int counter = 0;
					// ii carries over between faces as the start of face i in the shared index
					// array, so copying fd[i] entries leaves it at the start of face i+1.
					while (ii < ii2) {
						faceIndices[counter] = id[ii];
						if (td != null) {
							if (tid != null) {
								texIndices[counter] = tid[ii];
							}
						}
						
						ii++;
						counter++;
					}

					assert selFaces != null;
					final boolean inSelFaces = selFaces.contains(i);
					if (inSelFaces) {
						f = ArrayUtilities.append(f, faceIndices);
						t = ArrayUtilities.append(t, texIndices);
						fc = ArrayUtilities.append(fc, fd[i]);
						
						if(newFaceIndexMap != null) {
							newFaceIndexMap.put(i, fc.length-1);
						}
					} else {
						f2 = ArrayUtilities.append(f2, faceIndices);
						t2 = ArrayUtilities.append(t2, texIndices);
						fc2 = ArrayUtilities.append(fc2, fd[i]);
						
						if(newFaceIndexMap != null) {
							newFaceIndexMap.put(i, fc2.length-1);
						}
					}

					// Material runs are tracked only for textured shapes: mats/fd2 for the
					// selected side and origMats/fd3 for the other. Each side starts as the
					// source's first material at face 0.
					if (td != null) {
						Material[] materialsA = inSelFaces ? mats : origMats;
						int[] indicesA = inSelFaces ? fd2 : fd3;
						int fc3 = inSelFaces ? fc.length - 1 : fc2.length - 1;
						
						// A change of material, compared by reference, either replaces the
						// placeholder when this is the side's first face (fc3 == 0) or appends a
						// new run starting at face fc3.
						if(mat != materialsA[materialsA.length-1]) {
							// these must be added
							if(fc3 != 0) {
								// need to branch
								materialsA = (Material[]) ArrayUtilities.append(materialsA, mat);
								indicesA = ArrayUtilities.append(indicesA, fc3);
							} else {
								// just add it
								materialsA[0] = mat;
								indicesA[0] = 0;
							}
						}
						
						if(inSelFaces) {
							mats = materialsA;
							fd2 = indicesA;
						} else {
							origMats = materialsA;
							fd3 = indicesA;
						}
					}
				}
				
				// Each side starts from a full copy of the vertex array, which Utilities3D.cleanup
				// receives with that side's index list and stride 3. Texture coordinates are
				// treated the same way with stride 2.
				float[] vd2 = Arrays.copyOf(vd, vd.length);
				float[] vd3 = Arrays.copyOf(vd, vd.length);
				float[] td2 = null;
				float[] td3 = null;
				{
					vd2 = Utilities3D.cleanup(vd2, f, 3);
					vd3 = Utilities3D.cleanup(vd3, f2, 3);

					if (td != null) {
						td2 = Arrays.copyOf(td, td.length);
						td3 = Arrays.copyOf(td, td.length);
						td2 = Utilities3D.cleanup(td2, t, 2);
						td3 = Utilities3D.cleanup(td3, t2, 2);
					}
				}

				/** set up hole data for the separated shapes */
				HoleHelper separatedMeshHoleHelper = (holeHelper != null) ? new HoleHelper() : null;
				HoleHelper nonSeparatedMeshHoleHelper = (holeHelper != null) ? new HoleHelper() : null;
				// Copies each source hole relation into one of the two new hole helpers,
				// translated through newFaceIndexMap.
				if(holeHelper != null) {
					for(int i = 0; i < shape.getFaceCount(); ++i) {
						IntList furtherHoles;
						if((furtherHoles = holeHelper.getHoles(i)) != null) {
							for(int j = 0; j < furtherHoles.size(); ++j) {
								assert newFaceIndexMap != null;
								int holeFaceIndex = furtherHoles.get(j);
								
								int mappedOldHoleFace = (int) newFaceIndexMap.get(holeFaceIndex);
								int mappedOldFace = (int) newFaceIndexMap.get(i);
								
								boolean isFilled = holeHelper.isFilledHole(holeFaceIndex);
								
								// Since holes of selected faces were already added to selFaces, a
								// mixed pair arises only when a hole is selected but its outer
								// face is not.
								boolean isSelectedA = selFaces.contains(i);
								boolean isSelectedB = selFaces.contains(holeFaceIndex);
								if(isSelectedA && isSelectedB) {
									assert separatedMeshHoleHelper != null;
									separatedMeshHoleHelper.setHoleRelation(mappedOldFace, mappedOldHoleFace, isFilled);
								} else if(!isSelectedA && !isSelectedB) {
									assert nonSeparatedMeshHoleHelper != null;
									nonSeparatedMeshHoleHelper.setHoleRelation(mappedOldFace, mappedOldHoleFace, isFilled);
								}
								// other cases are ignored
							}
						}
					}
				}
				
				// Texture arrays are attached only when that side has both texture coordinates and
				// texture indices.
				final boolean hasTextures1 = td2 != null && td2.length > 0 && t != null && t.length > 0;
				CESingleDerivableSource shape1 = new CESingleDerivableSource(shape.getModel(), shape.getName() + "_1",
						hasTextures1 ? new float[][] { vd2, td2 } : new float[][] { vd2 },
						hasTextures1 ? new int[][] { f, t } : new int[][] { f },
						(separatedMeshHoleHelper != null)
								? new int[][] { fc, fd2, separatedMeshHoleHelper.createArray() }
								: new int[][] { fc, fd2 }, mats);

				final boolean hasTextures2 = td3 != null && td3.length > 0 && t2 != null && t2.length > 0;
				CESingleDerivableSource shape2 = new CESingleDerivableSource(shape.getModel(), shape.getName() + "_2",
						hasTextures2 ? new float[][] { vd3, td3 } : new float[][] { vd3 },
						hasTextures2 ? new int[][] { f2, t2 } : new int[][] { f2 },
						(nonSeparatedMeshHoleHelper != null) 
								? new int[][] { fc2, fd3, nonSeparatedMeshHoleHelper.createArray() }
								: new int[][] { fc2, fd3 }, origMats);

				
				// The first shape holds the selected faces and is the only one added to the new
				// selection.
				CEModelUtilities.copyObjectAndSubobjectAttributes(shape, shape1);
				shapes.add(shape1);
				layer.modify(Collections.singleton(shape1), null, false);

				// With every face selected there is no rest, and no second shape.
				if (fc2.length > 0) {
					CEModelUtilities.copyObjectAndSubobjectAttributes(shape, shape2);
					shapes.add(shape2);
					layer.modify(Collections.singleton(shape2), null, false);
				}
				
				selectedShapes.add(shape1);
			}
			// Appends one shapesRef.add line per resulting shape to the input text built at the
			// start of the method.
			if(createUnitTestData) {
				String result = s;
				result += "List<CESingleDerivableSource> shapesRef = new ArrayList<CESingleDerivableSource>();\n";
				Iterator<CESingleDerivableSource> li = shapes.iterator();
				while (li.hasNext()) {
					result += "shapesRef.add(" +
							IC3DGeometryContainerUtils.serializeForUnitTest(li.next()) + ");\n";
				}
				System.out.println(result);
			}
		}
	}

	/**
	 * Merges several shapes into one. The constructor groups the chosen shapes by layer in sorted
	 * order and records their face counts and attributes. The first dodo builds the merged shape
	 * with combineFaces, and later dodos reuse it. With a lead shape, that shape takes the merged
	 * geometry and the others are removed; otherwise a new shape is added and all sources are
	 * removed.
	 */
	public static class CombineFacesState extends ShapeOperation {
		/**
		 * The LinkedHashMap keeps the layer order of the sorted iteration, and combineFaces
		 * concatenates geometry in exactly this entry order.
		 */
		Map<CELayer, List<CESingleDerivableSource>> sourceShapes = new LinkedHashMap<CELayer, List<CESingleDerivableSource>>();
		/**
		 * Face count of each source at construction, added up by getNewFaceIndex while it walks
		 * sourceShapes.
		 */
		IntList sourceShapesFaceCount = new IntList();
		CESingleDerivableSource newShape;
		int nShapes;
		boolean forceSelectionChange;
		CESingleDerivableSource leadShape = null;
		C3DGeometryData<Material> leadShapeSourceGeometry = null;
		/**
		 * Passed to AdvancedCleanup.cleanupComplete when edges are intersected.
		 * getNewSplitRemappedFaceIndex reads its keys as faces of the merged shape and its values
		 * as the merged face indices they came from.
		 */
		SortedIntMap<IntList> splitOutToInMulti = new SortedIntMap<IntList>();
		CESingleDerivableSource intersectEdgesObject;
		CESingleDerivableSource mergeVerticesObject;
		CEObjectAttributeMap oldAttributes = new CEObjectAttributeMap();
		CEObjectAttributeMap newAttribs = new CEObjectAttributeMap();
		private final CEModel model;
		
		
		/**
		 * Combines the current selection without vertex merging, edge intersection or a lead
		 * shape; the model must not be null.
		 */
		public CombineFacesState(CEModel model) {
			this(model, Arrays.asList(model.getSelectionProvider().getSelectedObjects()), null,null, null);
		}

		/**
		 * Faces, edges and other components count through their super object, so selecting faces
		 * of two shapes combines those shapes. mergeVertices and intersectEdges are compared by
		 * identity with each selected object, and the shape behind a match is remembered.
		 */
		public CombineFacesState(final CEModel model, final List<Object> selectedObjects
				, final Object mergeVertices , final Object intersectEdges, CESingleDerivableSource leadShape) {
			super(model != null ? model.getOrigin() : null, I18N.COMBINE_FACES.value());
			this.model = model;
			this.leadShape = leadShape;
			if (model == null) {
				return;
			}
			// If any object to combine is selected, or shares a super object with the selection,
			// the selection must move to the combined shape after dodo.
			LeadStructuredSelection ss = model.getSelectionProvider().getSelection();
			for(Object selObj : selectedObjects) {
				if(selectionContainsSuperobj(ss, selObj)) {
					forceSelectionChange = true;
				}
			}
			
			// An identity set, so a shape reached through several of its faces counts once.
			final Set<CESingleDerivableSource> shapes = new IdentityHashSet<CESingleDerivableSource>();
			for (Object selected : selectedObjects) {
				CESingleDerivableSource candidate = null;
				if (selected instanceof CESingleDerivableSource) {
					candidate = (CESingleDerivableSource) selected;
				} else if (selected instanceof IC3DComponentObject) {
					IC3DComponentObject obj = (IC3DComponentObject) selected;
					candidate = (CESingleDerivableSource) obj.getSuperObject();
				}
				if(candidate != null) {
					if(selected == intersectEdges) {
						intersectEdgesObject = candidate;
					}
					if(selected == mergeVertices) {
						mergeVerticesObject = candidate;
					}
					shapes.add(candidate);
				}
			}
			Iterator<CESingleDerivableSource> it = CEModelUtilities.getSortedIterator(shapes);
			while (it.hasNext()) {
				CESingleDerivableSource shape = it.next();
				final CEGeometryLayer layer = shape.getLayer();
				List<CESingleDerivableSource> shapes2 = sourceShapes.get(layer);
				if (shapes2 == null) {
					shapes2 = new LinkedList<CESingleDerivableSource>();
					sourceShapes.put(layer, shapes2);
				}
				shapes2.add(shape);
				nShapes++;
				sourceShapesFaceCount.add(shape.getFaceCount());
				CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(shape, model.getAttributeMap(), oldAttributes);
			}
		}
		
		public Map<CELayer, List<CESingleDerivableSource>> getSourceShapes() {
			return sourceShapes;
		}
		
		public CESingleDerivableSource getNewShape() {
			return newShape;
		}

		/**
		 * Combining needs at least two distinct shapes.
		 */
		public boolean canExecute() {
			if (nShapes > 1) {
				return true;
			}
			return false;
		}

		boolean isForceSelectionChange() {
			return forceSelectionChange;
		}
		
		public void setForceSelectionChange(boolean forceSelectionChange) {
			this.forceSelectionChange = forceSelectionChange;
		}
		
		@Override
		public void dodo() {
			// Writes the source shapes' recorded attributes back into the model before anything is
			// combined.
			oldAttributes.copyInto(model.getAttributeMap());
			final Set<Entry<CELayer, List<CESingleDerivableSource>>> entrySet = sourceShapes.entrySet();
			// Requires at least one source shape; without a lead shape, the merged shape goes into
			// this shape's layer.
			CESingleDerivableSource first = entrySet.iterator().next().getValue().iterator().next();
			final CELayer layer = first.getLayer();
			// The merged shape is built on the first dodo only, so a redo reuses the same object
			// and its stored attributes.
			if (newShape == null) {
				newShape = combineFaces(first, entrySet, mergeVerticesObject, intersectEdgesObject, splitOutToInMulti);
				CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(newShape, model.getAttributeMap(), newAttribs);
			}
			final CESingleDerivableSource selObj;
			// Lead-shape mode keeps the lead shape's identity. Its geometry is replaced by the
			// merged geometry, and the original geometry is captured once for undo.
			if(leadShape != null) {
				if (leadShapeSourceGeometry == null) {
					leadShapeSourceGeometry = new C3DGeometryData<Material>(leadShape);
				}
				leadShape.set(newShape.getVertexAttr(), newShape.getIndices(), newShape.getFaces(), newShape.getMaterials());
				// Detaches the stored original geometry from the arrays now live in the lead
				// shape.
				leadShapeSourceGeometry.deepCopyArrays();
				
				selObj = leadShape;
				
				// All sources except the lead are removed from their layers; entries without a
				// layer are skipped.
				for(Entry<CELayer, List<CESingleDerivableSource>> e : entrySet) {
					List<CESingleDerivableSource> shapesList = new ArrayList<CESingleDerivableSource>(e.getValue());
					shapesList.remove(leadShape);
					if(e.getKey() != null) {
						e.getKey().modify(null, shapesList, false);
					}
				}
			} else {
				// New-shape mode: the merged shape is added and gets its attributes, then the
				// sources leave their layers.
				if (layer != null) {
					layer.modify(Collections.singleton(newShape), null, false);
				}
				newAttribs.copyInto(model.getAttributeMap());
				model.getAttributeMap().update(newShape);
				for(Entry<CELayer,List<CESingleDerivableSource>> entry : entrySet) {
					if(entry.getKey() != null) {
						entry.getKey().modify(null, entry.getValue(), false);
					}
				}
				selObj = newShape;
			}
			// The merged or lead shape becomes selected only in this case; otherwise the selection
			// is left alone.
			if(forceSelectionChange) {
				setSelection(model, new LeadStructuredSelection(Collections.singleton(selObj)), forceSelectionChange);
			}
		}
		
		@Override
		public void undo() {
			// Puts the lead shape's original geometry back, and the deep copy after set keeps the
			// snapshot apart for a later redo. The other sources then return to their layers.
			if(leadShape != null) {
				leadShape.set(leadShapeSourceGeometry.getVertexAttr(), leadShapeSourceGeometry.getIndices(), leadShapeSourceGeometry.getFaces(), leadShapeSourceGeometry.getMaterials());
				leadShapeSourceGeometry.deepCopyArrays();
			
				for(Entry<CELayer, List<CESingleDerivableSource>> entry : sourceShapes.entrySet()) {
					List<CESingleDerivableSource> shapesList = new ArrayList<CESingleDerivableSource>(entry.getValue());
					shapesList.remove(leadShape);
					
					if(entry.getKey() != null) {
						entry.getKey().modify(shapesList, null, false);
					}
				}
			} else {
				// The sources return to their layers and the merged shape leaves its layer.
				for(Entry<CELayer,List<CESingleDerivableSource>> entry: sourceShapes.entrySet()) {
					if(entry.getKey() != null) {
						entry.getKey().modify(entry.getValue(), null, false);
					}
				}
				
				if(newShape.getLayer() != null) {
					newShape.getLayer().modify(null, Collections.singleton(newShape), false);
				}
			}
			
			// The attributes are restored and updated per object, so the model shows the values
			// from before the combine.
			oldAttributes.copyInto(model.getAttributeMap());
			for(IAttributeObject object : oldAttributes.getObjects(model)) {
				model.getAttributeMap().update(object);
			}
		}
		
		/**
		 * Only the lead shape's stored original is shifted; the merged shape is not touched here.
		 */
		protected void relocateInner(OP op, final double dx, final double dy, final double dz) {
			if(leadShapeSourceGeometry != null) {
				leadShapeSourceGeometry.relocate(dx, dy, dz);
			}
		}

		/**
		 * Concatenates the geometry of all shapes, in entrySet order, into one new shape. A first
		 * pass sums the sizes and finds where the vertex-merge and edge-intersect shapes start. A
		 * second pass copies vertices, indices, texture data, material runs and holes, offsetting
		 * each. Vertex merging and edge cleanup then run on the combined buffers, and the result
		 * is not added to any layer here.
		 */
		public static CESingleDerivableSource combineFaces(CESingleDerivableSource first
				, final Set<Entry<CELayer, List<CESingleDerivableSource>>> entrySet
				, final CESingleDerivableSource mergeVerticesObject , final CESingleDerivableSource intersectEdges
				, final SortedIntMap<IntList> splitOutToInMulti ) {
			// find total number of vertices, indices etc
			int sumVertices = 0;
			int sumIndices = 0;
			int sumFaces = 0;
			int sumTexs = 0;
			int sumHoles = 0;
			boolean hasTextures = false;
			boolean hasMixedTextures = false;
			boolean hasHoles = false;
			// These stay -1 until the matching shape is met; the combine indices count vertices,
			// not floats.
			int combineStartInd = -1;
			int combineEndInd = -1;
			int intersectSourceTriStartInd = -1;
			Iterator<Entry<CELayer, List<CESingleDerivableSource>>> li1 = entrySet.iterator();
			while (li1.hasNext()) {
				Entry<CELayer, List<CESingleDerivableSource>> next =li1.next();
				ListIterator<CESingleDerivableSource> li2 = next.getValue().listIterator();
				while (li2.hasNext()) {
					CESingleDerivableSource shape1 = li2.next();
					if(shape1 == mergeVerticesObject) {
						combineStartInd = sumVertices;
						combineEndInd = sumVertices + shape1.getVertexCount();
					}
					if(shape1 == intersectEdges) {
						intersectSourceTriStartInd = sumFaces;
					}
					
					sumVertices += shape1.getVertexCount();
					sumIndices += shape1.getEdgeCount();
					sumFaces += shape1.getFaceCount();
					if (shape1.hasTextures()) {
						hasTextures = true;
						// Texture coordinates are pairs, hence the division by 2. A shape without
						// textures sets hasMixedTextures, which matters only once some shape has
						// textures.
						sumTexs += shape1.getVertexAttr()[1].length / 2;
					} else {
						hasMixedTextures = true;
					}
					if(shape1.hasHoles()) {
						hasHoles = true;
						sumHoles += shape1.getFaces()[2].length;
					}
				}
			}

			// combined arrays with total size of all shapes
			float[] va = new float[sumVertices * 3];
			int[] id = new int[sumIndices];
			int[] fd = new int[sumFaces];
			int[] hd = new int[sumHoles];

			
			/*
			 * if we only have untextured shapes in the selection, then
			 * sumTexs == 0; if we only have textured shapes, then sumTexs
			 * is calculated; if we have mixed shapes, then we need to add
			 * one tex coordinate for the untextured shapes, which are mapped to
			 * it
			 */
			if (hasTextures && hasMixedTextures) {
				sumTexs++;
			}

			// new arrays with total size of all shapes
			float[] ta = new float[sumTexs * 2];
			int[] tid = new int[sumIndices];
			// texNames and texIndices describe material runs over the merged faces. texIndices
			// holds the first face of each run and texNames its texture path, null for untextured
			// runs, and neighbouring runs with equal paths are joined.
			List<String> texNames = new ArrayList<String>();
			IntList texIndices = new IntList();
			
			CESingleDerivableSource merged = new CESingleDerivableSource(first.getModel(),
					I18N.ref_getName__MERGED.value(first.getName()),
					
					ClassUtilities.EMPTY_floatA);
			merged.setStartRule(first.getStartRule()); // ensure, that the startRule is also combined
			
			int vCount = 0;
			int iCount = 0;
			int fCount = 0;
			int tCount = 0;
			int hCount = 0;
			
			/*
			 * if hybrid, insert a tex coordinate that all the non-texcoord faces
			 * will refer to
			 */
			if (hasTextures && hasMixedTextures) {
				ta[0] = 0.0f;
				ta[1] = 0.0f;
				tCount = 2;
			}
			Iterator<Entry<CELayer, List<CESingleDerivableSource>>> li11 = entrySet.iterator();
			while (li11.hasNext()) {
				Entry<CELayer, List<CESingleDerivableSource>> next = li11.next();
				ListIterator<CESingleDerivableSource> li2 = next.getValue().listIterator();
				while (li2.hasNext()) {
					final CESingleDerivableSource sourceShape = li2.next();
					float[] va0 = sourceShape.getVertexAttr()[0];
					int[] id0 = sourceShape.getIndices()[0];
					int[] fd0 = sourceShape.getFaces()[0];

					System.arraycopy(va0, 0, va, vCount, va0.length);
					System.arraycopy(id0, 0, id, iCount, id0.length);
					System.arraycopy(fd0, 0, fd, fCount, fd0.length);

					/*
					 * the copied indices are shifted by the number of vertices
					 * of the shapes copied before
					 */
					for (int i = iCount; i < iCount + id0.length; i++) {
						// vCount counts floats, so vCount / 3 is the number of vertices copied
						// before. Example: after a 4-vertex shape, index 2 of the next shape
						// becomes 6.
						id[i] += vCount / 3;
					}

					if (hasTextures) {
						if (sourceShape.hasTextures()) {
							final float[] ta0 = sourceShape.getVertexAttr()[1];
							final int[] tid0 = sourceShape.getIndices()[1];
							final int[] fd0_0 = sourceShape.getFaces()[1];
							final Material[] materials = sourceShape.getMaterials();
							System.arraycopy(ta0, 0, ta, tCount, ta0.length);

							for (int k = 0; k < tid0.length; k++) {
								// Texture indices shift by the texture coordinates copied before.
								// With the dummy at slot 0, a first textured shape's index 0
								// becomes 1.
								tid[iCount + k] = tCount / 2 + tid0[k];
							}
							tCount += ta0.length;
							/*
							 * if the first material does not start at the first face,
							 * add an untextured entry - unless an untextured entry is
							 * already the most recent one
							 */
							if (fd0_0[0] == 0) {
							} else if (texNames.size() == 0 || texNames.get(texNames.size() - 1) != null) {
								// A null run at fCount makes this shape's faces before its first
								// material start untextured, unless the latest run is already
								// untextured.
								texNames.add(null);
								texIndices.add(fCount);
							}
							/*
							 * add all materials
							 */
							for (int i = 0; i < materials.length; i++) {
								// Each material run starts at fCount plus the local start face of
								// that material.
								if (materials[i].getWSTexturePathShortened() == null) {
									/*
									 * same reason as above
									 */
									if (texNames.size() == 0 || texNames.get(texNames.size() - 1) != null) {
										texNames.add(null);
										texIndices.add(fCount + fd0_0[i]);
									}
								} else {
									final String path = materials[i].getWSTexturePathShortened();
									// A run is added when none exists yet, the latest is
									// untextured or its path differs; an equal path continues the
									// current run.
									if (texNames.size() == 0 || texNames.get(texNames.size() - 1) == null || !texNames.get(texNames.size() -1).equals(path)) {
										texNames.add(path);
										texIndices.add(fCount + fd0_0[i]);
									}
								}
							}
						} else {
							// Untextured shapes point all their texture indices at the dummy
							// coordinate at slot 0 and open an untextured run unless one is
							// current.
							for (int i = 0; i < id0.length; i++) {
								tid[iCount + i] = 0;
							}
							if (texNames.size() == 0 || texNames.get(texNames.size() - 1) != null) {
								texNames.add(null);
								texIndices.add(fCount);
							}
						}
					}
					if(hasHoles) {
						if(sourceShape.hasHoles()) {
							int[] holeFDClone = Arrays.copyOf(sourceShape.getFaces()[2], sourceShape.getFaces()[2].length);
							
							// shift the holes to the correct position
							for(int i = 0; i < holeFDClone.length; ++i) {
								// Entries of -1 are kept; every other entry names a face and is
								// shifted by the faces copied before. Example: after a 5-face
								// shape, hole entry 1 becomes 6.
								if(holeFDClone[i] != -1) {
									holeFDClone[i] += fCount;
								}
							}
							
							System.arraycopy(holeFDClone, 0, hd, hCount, holeFDClone.length);
							hCount += holeFDClone.length;
						}
					}
					// The counters advance only now, because every offset above must use the
					// totals from before this shape.
					vCount += va0.length;
					iCount += id0.length;
					fCount += fd0.length;

					// Copies every source's object and sub-object attributes into the merged
					// shape.
					CEModelUtilities.copyObjectAndSubobjectAttributes(sourceShape, merged);
				}
			}
			
			if(mergeVerticesObject != null) {
				// Merging is limited to the vertex range of mergeVerticesObject, with tolerance
				// 0.0001. Example: shapes with 4 and 6 vertices, the second being the merge
				// object, give the range 4 to 10.
				va = IC3DGeometryContainerUtils.mergeVertices(va, id, fd, new IntFilterRange(combineStartInd, combineEndInd), 0.0001f, preventDuplicateIndicesInFaces);
			}

			// One Material is created per run from its path, null for untextured runs. The face
			// arrays carry counts, run starts and holes.
			if (hasTextures) {
				final Material[] materials = new Material[texNames.size()];
				for (int i = 0; i < materials.length; i++) {
					materials[i] = new Material(texNames.get(i));
				}
				merged.set(new float[][] { va, ta }, new int[][] { id, tid }, new int[][] { fd, texIndices.toSimpleArray(), hd }, materials);
			} else {
				CEGeometry.setNoVertexAttr(merged, va, id, fd, hd);
			}
			
			// The intersect shape's faces sit in the merged shape from intersectSourceTriStartInd
			// onward, and these indices go to AdvancedCleanup. For a closed polygon the second
			// face list is passed as null.
			if(intersectEdges != null) {
				IntList faces = new IntList();
				for(int i = 0; i < intersectEdges.getFaceCount(); ++i) {
					faces.add(intersectSourceTriStartInd + i);
				}
				
				AdvancedCleanup.cleanupComplete(merged.getGeometryContainer(), faces, (intersectEdges.getIsClosedPolygon() == true)
						? null : faces
						, true
						, splitOutToInMulti);
				merged.refresh();
			}
			
			return merged;
		}
		
		/**
		 * Maps the index of a face of one of the source shapes to the index of that face in the combined shape.
		 * If the geometry is not one of the source shapes, the index is returned unchanged.
		 * 
		 * @param geometry
		 * @param faceIndex
		 * @return faceIndex
		 */
		public int getNewFaceIndex(CEGeometry geometry, int faceIndex) {
			// Adds up the recorded face counts of the shapes before geometry, in sourceShapes
			// order. Example: with A of 3 faces followed by B of 5 faces, face 2 of B maps to 5.
			int nFaces = 0;
			
			final Set<Entry<CELayer,List<CESingleDerivableSource>>> shapes = sourceShapes.entrySet();
			int sourceShapeIndex = 0;
			for(final Entry<CELayer, List<CESingleDerivableSource>> entry: shapes) {
				for(final CESingleDerivableSource shape: entry.getValue()) {
					if(shape == geometry) {
						return nFaces + faceIndex;
					}
					nFaces += sourceShapesFaceCount.get(sourceShapeIndex);
					sourceShapeIndex++;
				}
			}
			return faceIndex;
		}
		
		public IntList getNewSplitRemappedFaceIndex(CEGeometry geometry, int faceIndex) {
			// Without an edge intersection the result is the single face given by getNewFaceIndex.
			if(intersectEdgesObject == null || splitOutToInMulti == null || splitOutToInMulti.isEmpty()) {
				return new IntList(new int[] {getNewFaceIndex(geometry, faceIndex)});
			}
			
			// After intersection a face may have been split: every merged face whose source list
			// contains the mapped index is returned, each once.
			int index = getNewFaceIndex(geometry, faceIndex);
			IntList result = new IntList();
			for(int newIndex : splitOutToInMulti.keySet()) {
				IntList sourceIndices = splitOutToInMulti.get(newIndex);
				
				if(sourceIndices.contains(index)) {
					result.addIfUnique(newIndex);
				}
			}
			return result;
		}
	}
	
	
	/**
	 * Inserts vertices into edges of one geometry. The constructor records each edge's face and
	 * absolute index, the vertices, optional texture coordinates and the street widths. dodo
	 * snapshots the geometry before ShapeOperationsUtils.insertVertices changes it and then
	 * removes the street widths; undo puts both back.
	 */
	public static final class InsertVerticesState extends ShapeOperation {
		private CEGeometry shape;
		private double[] widths;
		C3DGeometryData<Material> data;
		private IntList faceIndex;
		private IntList edgeIndex;
		private List<Vector3Df> verticesToInsert;
		private List<Vector3Df> texcoords;
		private double[] offset = new double[3];
		List<Boolean> reverse;
		boolean merge = false;
		
		/**
		 * Read by the next dodo, which passes it to insertVertices as the last argument.
		 */
		public void setMerge(final boolean merge) {
			this.merge = merge;
		}
		
		/** Constructor for just a single vertex insertion */
		public InsertVerticesState(final C3DBufferGeometry.Edge edge1, final Vector3Df verticesInsertedVertex) {
			this(edge1, Collections.singletonList(new Vector3Df(verticesInsertedVertex)), Boolean.FALSE);
		}
		
		/**
		 * Constructor for multiple vertices when all of them should be inserted
		 * into the same edge.
		 */
		public InsertVerticesState(final C3DBufferGeometry.Edge edges, final List<Vector3Df> verticesToInsert) {
			this(Collections.singletonList(edges), verticesToInsert, Collections.singletonList(Boolean.FALSE), null);
		}
		
		public InsertVerticesState(final C3DBufferGeometry.Edge edges, final List<Vector3Df> vertices, final Boolean reverse) {
			this(Collections.singletonList(edges), vertices, Collections.singletonList(reverse), null);
		}
		
		public InsertVerticesState(final C3DBufferGeometry.Edge edges, final List<Vector3Df> vertices, final Boolean reverse, final List<Vector3Df> texcoords) {
			this(Collections.singletonList(edges), vertices, Collections.singletonList(reverse), texcoords);
		}
		
		public InsertVerticesState(final List<C3DBufferGeometry.Edge> edges, final Vector3Df verticesInsertedVertex) {
			this(edges, Collections.singletonList(verticesInsertedVertex), null, null);
		}
		
		/**
		 * The geometry is taken from the first edge, so edges must not be empty and all of them
		 * are expected on that geometry. A null reverse becomes one FALSE per edge.
		 */
		public InsertVerticesState(final List<C3DBufferGeometry.Edge> edges, List<Vector3Df> verticesToInsert, List<Boolean> reverse, final List<Vector3Df> texcoords) {
			super(((CEGeometry) edges.get(0).getContainer()).getModel().getOrigin(), I18N.INSERT_VERTEX.value());
		
			if(reverse == null) {
				List<Boolean> newReverse = new ArrayList<Boolean>();
				for(Edge edge : edges) {
					newReverse.add(Boolean.FALSE);
				}
				reverse = newReverse;
			}
			
			this.shape = (CEGeometry) edges.get(0).getContainer();
			widths = StreetWidthUtils.getStreetWidths(shape);
			
			this.reverse = reverse;
			faceIndex = new IntList();
			edgeIndex = new IntList();
			for(C3DBufferGeometry.Edge edge : edges) {
				faceIndex.add(edge.getFaceIndex());
				edgeIndex.add(edge.getAbsoluteIndex());
			}

			// Copying the lists keeps later changes to the caller's lists out of the operation.
			this.verticesToInsert = new ArrayList<Vector3Df>(verticesToInsert);
			this.texcoords = (texcoords == null) ? null : new ArrayList<Vector3Df>(texcoords);
			this.shape.getModel().getOrigin().getOffset(offset);
		}

		@Override
		public void dodo() {
			// A new snapshot is taken on every dodo, so undo returns to the geometry as it was
			// right before the latest insertion.
			data = EditOperations.createGeometryData(shape);
			ShapeOperationsUtils.insertVertices(shape, faceIndex, edgeIndex, verticesToInsert, reverse, texcoords, merge);
			StreetWidthUtils.removeStreetWidths(shape);
			
			if(shape.getLayer() != null) {
				ShapeOperations.setSelectionIgnore(shape.getModel(), new LeadStructuredSelection(new Object[] {shape.getLayer(), shape}, shape));
			} else {
				ShapeOperations.setSelectionIgnore(shape.getModel(), new LeadStructuredSelection(new Object[] {shape}));
			}
		}
		
		@Override
		public void undo() {
			shape.set(data);
			StreetWidthUtils.addStreetWidths(shape, widths);
		}
		
		/**
		 * The snapshot is shifted only when op is UNDO. The vertices to insert are always shifted,
		 * so a later dodo inserts them at the moved position.
		 */
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			if(op == OP.UNDO) {
				MutableObjectsState.relocateVertices(data.getVertexAttr()[0], dx, dy, dz);
			}
			if(verticesToInsert != null) {
				for(Vector3Df vertex : verticesToInsert) {
					MutableObjectsState.relocateVertices(vertex.c, dx, dy, dz);
				}
			}
		}
	}
	
	
	/**
	 * Adds one new shape to a layer, creating a layer when no suitable one exists. The shape and
	 * any created layer are built on the first dodo and reused on redo; undo removes the shape and
	 * a created layer again.
	 */
	public static final class CreateShapeState extends ShapeOperation {
		private CEModel model;
		private CELayer layer;
		private CEVariant variant;
		private boolean layerCreated;

		private float[] vertices;
		private String name = I18N.SHAPE.value();
		private float[] texcoords;
		private Material material;

		/**
		 * Starts from a two-vertex line from ZERO to ONE, then sets the name, the material and
		 * all-zero texture coordinates, so dodo takes the textured constructor.
		 */
		public CreateShapeState(final CEModel model, final CELayer layer, final String name, Material material) {
			this(model, layer, Vector3Df.ZERO, Vector3Df.ONE);
			this.name = name;
			this.material = material;
			
			this.texcoords = new float[]{0, 0, 0, 0, 0, 0};
		}
		
		public CreateShapeState(final CEModel model, final CELayer layer, final Vector3Df start, final Vector3Df end) {
			super(model != null ? model.getOrigin() : null, I18N.CREATE_SHAPE.value());
			updateLayer(model, layer);
			this.vertices = new float[]{start.c[0], start.c[1], start.c[2], end.c[0], end.c[1], end.c[2]};
		}
		
		public CreateShapeState(final CEModel model, final CELayer layer, final float[] vertices, final float[] texcoords, Material material) {
			super(model != null ? model.getOrigin() : null, I18N.CREATE_SHAPE.value());
			this.texcoords = texcoords;
			this.material = material;
			updateLayer(model, layer);
			this.vertices = vertices;
		}

		/**
		 * The layer is chosen in this order: the given layer, resolved through
		 * updateLayerReference, if it is visible and not locked through its group hierarchy; else
		 * the selected layer; else the highest visible mesh layer. If none is found, the visible
		 * variant is kept and dodo creates a layer for it.
		 */
		private void updateLayer(final CEModel model, final CELayer layer) {
			CELayer layer2 = ShapeOperationsUtils.updateLayerReference(layer, model);
			this.model = model;
			this.layer = layer2 != null && layer2.isVisible() && !layer2.getGroupHierarchyLockState() ? layer2 : ShapeOperationsUtils.getSelectedLayer(model); 
			if (this.layer == null) {
				this.layer = ShapeOperationsUtils.getHighestVisibleMeshLayer(model);
				if (this.layer == null) {
					this.variant = ShapeOperationsUtils.getVisibleVariant(model);
				}
			}
		}

		public CreateShapeState(final CEModel model, final CELayer layer, final float[] vertices) {
			this(model, layer, vertices, null, null);
		}
		
		public CreateShapeState(final CEModel model, final CELayer layer, final List<Vector3Df> vertices, final String name) {
			this(model, layer, vertices, false, I18N.CREATE_SHAPE.value());
			this.name = name;
		}

		private int[] indices = null;
		private int[] counts = null;
		boolean createInDynamicBuffer = false;
		/**
		 * With createInDynamicBuffer set, dodo moves the created shape into the scene's dynamic
		 * buffers.
		 */
		public CreateShapeState(final CEModel model, final CELayer layer
				, final List<Vector3Df> verticesList, final boolean createInDynamicBuffer, final String createString) {
			super(model != null ? model.getOrigin() : null, createString);
			this.createInDynamicBuffer = createInDynamicBuffer;
			updateLayer(model, layer);
			
			this.vertices = new float[verticesList.size() * 3];
			for(int i = 0; i < verticesList.size(); ++i) {
				this.vertices[3*i + 0] = (float) verticesList.get(i).x();
				this.vertices[3*i + 1] = (float) verticesList.get(i).y();
				this.vertices[3*i + 2] = (float) verticesList.get(i).z();
			}
		}
		
		private CESingleDerivableSource shape;
		public CEGeometry getGeometry() {
			return shape;
		}

		@Override
		public void dodo() {
			// A layer is created at most once. layerCreated stays true afterwards, so a redo adds
			// the same layer object again and undo removes it.
			if (this.layer == null) {
				layerCreated = true;
				this.layer = new CEMeshLayer(I18N.NEW_SHAPES.value());
				this.layer.setVariant(variant.getExclusiveValue());
			}
			if (layerCreated) {
				model.addLayer(this.layer);
			}
			// The textured constructor is used only when both material and texture coordinates are
			// present; otherwise positions alone are used, or indices and counts when either is
			// set.
			if (shape == null) {
				if (material != null && texcoords != null) {
					shape = new CESingleDerivableSource(model, name, vertices, texcoords, material);
				} else {
					if(counts == null && indices == null) { 
						shape = new CESingleDerivableSource(model, name, vertices);
					} else {
						shape = new CESingleDerivableSource(model, name, vertices, indices, counts);
					}
				}
			}
			
			if(createInDynamicBuffer == true) {
				model.getUI().getScene().moveBufferObjectToDynamic(shape);
			}
			
			shape.setLabel(name);
			// The shape enters the layer on every dodo, while its selection goes through
			// setSelectionIgnore and is not applied.
			layer.modify(Collections.singleton(shape), null, false);
			ShapeOperations.setSelectionIgnore(shape.getModel(), new LeadStructuredSelection(new Object[] {this.layer, shape}, shape));
		}

		@Override
		public void undo() {
			layer.modify(null, Collections.singleton(shape), false);
			if (layerCreated) {
				model.removeLayer(layer, true);
			}
		}
		
		protected void relocateInner(OP op, final double dx, final double dy, final double dz) {
			shape.relocate(dx, dy, dz);
		}
	}
	
	/**
	 * Flips the winding of whole geometries, single faces or all geometries of a layer. The
	 * constructor copies each affected geometry's indices, reverses the copies and keeps a deep
	 * snapshot. dodo writes clones of the reversed indices into the geometries, and undo sets the
	 * snapshots back.
	 */
	public static final class ReverseNormalState extends ShapeOperation {
		/** previous geometry data */
		Map<CEGeometry, C3DGeometryData<Material>> oldData = new IdentityHashMap<CEGeometry, C3DGeometryData<Material>>();
		/**
		 * Reversed vertex and texture indices per geometry; dodo writes clones, so these stored
		 * arrays stay as computed.
		 */
		Map<CEGeometry, int[]> newIndices = new IdentityHashMap<CEGeometry, int[]>();
		Map<CEGeometry, int[]> newIndicesTex = new IdentityHashMap<CEGeometry, int[]>();
		/**
		 * Street widths per index before and after reversal; only geometries with non-empty widths
		 * appear.
		 */
		Map<CEGeometry, double[]> oldWidths = new IdentityHashMap<CEGeometry, double[]>();
		Map<CEGeometry, double[]> newWidths = new IdentityHashMap<CEGeometry, double[]>();

		/**
		 * Reverses the normals of the objects currently selected in the model.
		 * 
		 * @param model must not be null
		 */
		public ReverseNormalState(final CEModel model) {
			this(model, Arrays.asList(model.getSelectionProvider().getSelectedObjects()));
		}

		/**
		 * Reverses the normals of the given objects.
		 * 
		 * Objects can be CEGeometry objects, faces or geometry layers; other objects are ignored.
		 * 
		 * @param model
		 * @param selected
		 *            objects to be reversed
		 */
		public ReverseNormalState(final CEModel model, final Collection<?> selected) {
			super(model != null ? model.getOrigin() : null, I18N.REVERSE_NORMAL.value());
			
			// An identity set, so a geometry listed twice is reversed once; a geometry and one of
			// its faces remain separate entries.
			Set<IC3DObject> ll = new IdentityHashSet<IC3DObject>();
			for (Object o : selected) {
				if (o instanceof CEGeometry) {
					CEGeometry shape = (CEGeometry) o;
					addIndices(shape);
					ll.add(shape);
				} else if (o instanceof Face) {
					CEGeometry shape = (CEGeometry) ((Face) o).getContainer();
					addIndices(shape);
					ll.add((Face)o);
				} else if (o instanceof CEGeometryLayer) {
					CEGeometryLayer layer = (CEGeometryLayer) o;
					// Every object of the layer is treated as a CEGeometry.
					List<CEGeometry> layerObjects = (List<CEGeometry>) (List) layer.getLayerObjects(false);
					for (CEGeometry shape : layerObjects) {
						addIndices(shape);
						ll.add(shape);
					}
				}
			}
			for (IC3DObject obj : ll) {
				if(obj instanceof CEGeometry) {
					final CEGeometry shape = (CEGeometry) obj;
					final int[] ind = newIndices.get(shape);
					final int[] ind2 = shape.hasTextures() ? newIndicesTex.get(shape) : null;
					final int[] faces = shape.getFaces()[0];
					final double[] newWidths1 = newWidths.get(shape);
					
					int fOffs = 0; 
					// Faces lie one after another in the index array, with fOffs marking the start
					// of face i and n its end.
					for (int i = 0; i < faces.length; i++) {
						// reverse the winding order of the face
						int n = fOffs + faces[i];
						// The indices after the first are reversed and the face range is then
						// rotated by one place. Texture indices get the same two steps, while
						// street widths get only the reversal.
						ArrayUtilities.reverseArrayRange(ind, fOffs+1, n);
						ArrayUtilities.rotateArrayRange(ind, fOffs, n, -1);
						if(ind2 != null) {
							ArrayUtilities.reverseArrayRange(ind2, fOffs+1, n);
							ArrayUtilities.rotateArrayRange(ind2, fOffs, n, -1);
						}
						if(newWidths1 != null) {
							ArrayUtilities.reverseArrayRange(newWidths1, fOffs+1, n);
						}
						fOffs = n;
					}
				} else if(obj instanceof C3DBufferGeometry.Face) {
					final Face face = (Face) obj;
					final CEGeometry shape = (CEGeometry) face.getContainer();
					final int[] ind = newIndices.get(shape);
					final int[] ind2 = shape.hasTextures() ? newIndicesTex.get(shape) : null;
					final int[] faces = shape.getFaces()[0];
					final double[] newWidths2 = newWidths.get(shape);
					// For a single face only its own range changes, located through the face's
					// first edge index.
					final int fOffs = face.getFirstEdgeIndex();
					
					int n = fOffs + faces[face.getIndex()];
					ArrayUtilities.reverseArrayRange(ind, fOffs+1, n);
					ArrayUtilities.rotateArrayRange(ind, fOffs, n, -1);
					if(ind2 != null) {
						ArrayUtilities.reverseArrayRange(ind2, fOffs+1, n);
						ArrayUtilities.rotateArrayRange(ind2, fOffs, n, -1);
					}
					if(newWidths2 != null) {
						ArrayUtilities.reverseArrayRange(newWidths2, fOffs+1, n);
					}
				}
			}
		}
		
		/**
		 * Runs once per geometry. Later calls for it reuse the same copies, so several faces of
		 * one geometry accumulate in one index array.
		 */
		private void addIndices(final CEGeometry shape) {
			if (!newIndices.containsKey(shape)) {
				C3DGeometryData<Material> data = new C3DGeometryData<Material>(EditOperations.createGeometryData(shape));
				data.deepCopyArrays();
				oldData.put(shape, data);
				newIndices.put(shape, (int[]) shape.getIndices()[0].clone());

				double[] widths = StreetWidthUtils.getStreetWidths(shape);
				if(widths != null && widths.length > 0) {
					oldWidths.put(shape, widths);
					// Widths are resized to the index count, with new slots set to NaN, so every
					// index has a width that can move with it.
					newWidths.put(shape, ArrayUtilities.resizedCopy(widths, shape.getIndices()[0].length, Double.NaN) );
				}
				
				if (shape.hasTextures()) {
					newIndicesTex.put(shape, (int[]) shape.getIndices()[1].clone());
				}
			}
		}

		@Override
		public void dodo() {
			for(Entry<CEGeometry, double[]> entry : newWidths.entrySet()) {
				StreetWidthUtils.updateStreetWidths(entry.getKey(), entry.getValue());
			}
			for(Entry<CEGeometry, int[]> e : newIndices.entrySet()){
				final CEGeometry shape = e.getKey();
				final int[] newInd = e.getValue();
				// Untextured geometries have their materials disposed before the new indices are
				// written; textured ones get both index arrays.
				if (!shape.hasTextures()) {
					shape.disposeMaterials();
					shape.getIndices()[0] = (int[]) newInd.clone();
				} else {
					shape.getIndices()[0] = (int[]) newInd.clone();
					shape.getIndices()[1] = (int[]) newIndicesTex.get(shape).clone();
				}
				shape.refresh();
			}
		}
		
		@Override
		public void undo() {
			// Widths are restored first, then every geometry gets its full snapshot back. The deep
			// copy after set keeps the snapshot unchanged for a later redo.
			for(Entry<CEGeometry, double[]> entry : oldWidths.entrySet()) {
				StreetWidthUtils.updateStreetWidths(entry.getKey(), entry.getValue());
			}
			for(Entry<CEGeometry, C3DGeometryData<Material>> entry : oldData.entrySet()) {
				CEGeometry shape = entry.getKey();
				C3DGeometryData<Material> oldData1 = entry.getValue();
				shape.set(oldData1);
				oldData1.deepCopyArrays();
			}
		}

	}
	
	/**
	 * Makes a chosen edge the first edge of its face by rotating that face's index range. Only the
	 * first edge met per geometry is used. Undo restores the recorded indices, the street widths
	 * and the selection from construction time.
	 */
	public static class SetFirstEdgeState extends ShapeOperation {
		/** The edges whose faces get a new first edge */
		Set<C3DBufferGeometry.Edge> edges = new IdentityHashSet<C3DBufferGeometry.Edge>();
		
		/**
		 * Keeps each geometry's vertex attributes, faces and materials with a deep clone of its
		 * indices, because dodo rotates the live index arrays in place.
		 */
		Map<CEGeometry, C3DGeometryData<Material>> data = new IdentityHashMap<CEGeometry, C3DGeometryData<Material>>();
		Map<CEGeometry, double[]> oldWidths = new IdentityHashMap<CEGeometry, double[]>();
		
		/**
		 * Read from CEModelProvider's current model, not from the model argument.
		 */
		LeadStructuredSelection oldSelection = new LeadStructuredSelection();
		boolean updateSelection;
		
		/**
		 * With explicit edges, dodo does not select the rotated edges; it only clears the
		 * selection when it contains one of them.
		 */
		public SetFirstEdgeState(CEModel model, final Iterable<C3DBufferGeometry.Edge> edges) {
			super(model != null ? model.getOrigin() : null, I18N.SET_FIRST_EDGE.value());
			updateSelection = false;
			initOldSelection();
			for(C3DBufferGeometry.Edge edge : edges) {
				addEdge(edge);
			}
		}
		
		/**
		 * The edges come from the model's selection, and dodo selects the edges that became first.
		 */
		public SetFirstEdgeState(CEModel model) {
			super(model != null ? model.getOrigin() : null, I18N.SET_FIRST_EDGE.value());
			updateSelection = true;
			initOldSelection();
			if(model != null) {
				for(Object sel : model.getSelectionProvider().getSelectedObjects()) {
					addEdge(sel);
				}
			}
		}
		
		private void initOldSelection() {
			oldSelection = CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelection();
		}
		
		private void addEdge(final Object obj) {
			if(obj instanceof Edge) {
				Edge edge = (Edge) obj;
				CEGeometry superObject = (CEGeometry) edge.getContainer();
				
				// A second edge of the same geometry is ignored, so each geometry gets one
				// rotation per operation.
				if(!data.containsKey(superObject)) {
					edges.add(edge);
					data.put(superObject, new C3DGeometryData<Material>(superObject.getVertexAttr(), ArrayUtilities.deepClone(superObject.getIndices()), superObject.getFaces(), superObject.getMaterials()));
					
					double[] widths = StreetWidthUtils.getStreetWidths(superObject);
					if(widths != null && widths.length > 0) {
						oldWidths.put(superObject, StreetWidthUtils.getStreetWidths(superObject));
					}
				}
			}
		}
		
		@Override
		public void dodo() {
			List<C3DBufferGeometry.Edge> selection = new ArrayList<C3DBufferGeometry.Edge>();
			final CESelectionProvider selectionProvider = CEModelProvider.getDefault().getCurrentModel().getSelectionProvider();
			
			for(C3DBufferGeometry.Edge edge : edges) {
				CEGeometry shape = (CEGeometry) edge.getContainer();
				final int[] ind1 = shape.getIndices()[0];
				final int[] faces = shape.getFaces()[0];
				// The face spans start to end in the index array, and offset is the edge's
				// position within the face. Example: a 5-edge face starting at 10 with the edge at
				// position 2 rotates 10..15 by 2, and the edge now at index 10 is the one
				// selected.
				final int start = edge.getFace().getFirstEdgeIndex();
				final int end = start + faces[edge.getFaceIndex()];
				final int offset = edge.getRelativePositionInFace();
				
				// The rotation works on the live index array, and the set calls below then apply
				// the changed arrays to the geometry.
				ArrayUtilities.rotateArrayRange(ind1, start, end, offset);
				int[] ind2 = null;
				if(shape.hasTextures()) {
					ind2 = shape.getIndices()[1];

					// rotate the texture indices the same way
					ArrayUtilities.rotateArrayRange(ind2, start, end, offset);
				} else {
					// Untextured geometries have their materials disposed and are set through
					// setNoVertexAttr. Textured ones get new geometry data with both index arrays
					// and the material start faces.
					shape.disposeMaterials();
				}
				
				if(ind2 == null) {
					CEGeometry.setNoVertexAttr(shape, shape.getVertexAttr()[0], ind1, shape.getFaces()[0],
							shape.hasHoles() ? shape.getFaces()[2] : null);
				} else {
					shape.set(new C3DGeometryData<Material>(shape.getVertexAttr()[0], shape.getVertexAttr()[1], ind1, ind2,
							shape.getFaces()[0], shape.hasHoles() ? shape.getFaces()[2] : null, shape.getFaces()[1],
							shape.getMaterials()));
				}
				
				double[] widths = oldWidths.get(shape);
				
				// Widths are padded with NaN up to the face end when shorter, then rotated like
				// the indices.
				if(widths != null) {
					double[] newWidths = ArrayUtilities.resizedCopy(widths, Math.max(widths.length, end), Double.NaN);
					ArrayUtilities.rotateArrayRange(newWidths, start, end, offset);
					StreetWidthUtils.updateStreetWidths(shape, newWidths);
				}
				
				if(updateSelection) {
					selection.add(shape.getEdge(start));
				} else if(selectionProvider.isSelected(edge)) {
					selectionProvider.setSelection(new LeadStructuredSelection());
				}
			}
			
			if(updateSelection) {
				selectionProvider.setSelection(new LeadStructuredSelection(selection));
			}
		}
		
		@Override
		public void undo() {
			// Replace changes in widths and data
			for(Entry<CEGeometry, double[]> entry : oldWidths.entrySet()) {
				StreetWidthUtils.updateStreetWidths(entry.getKey(), entry.getValue());
			}
			
			for(Entry<CEGeometry, C3DGeometryData<Material>> entry : data.entrySet()) {
				CEGeometry shape = entry.getKey();
				C3DGeometryData<Material> data1 = entry.getValue();
				// A fresh deep clone is set each time, so the recorded indices stay unrotated
				// through further redo and undo.
				shape.set(data1.getVertexAttr(), ArrayUtilities.deepClone(data1.getIndices()), data1.getFaces(), data1.getMaterials());
			}
			
			// Reset selection
			if(oldSelection != null) {
				// This also uses the current model of CEModelProvider.
				CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().setSelection(oldSelection);
			}
		}
	}
	
	/**
	 * Closes a polygon: it flips the faces whose normals point against a reference direction,
	 * optionally combines the polygon with a second geometry, and marks it closed. The flip and
	 * the combine are inner states, run in that order on dodo and in reverse order on undo.
	 */
	public static final class ClosePolygonAlignNormalsCombineState extends ShapeOperation {
		CEGeometry geometry;
		ReverseNormalState reverseNormalsState;
		CombineFacesState combineFacesState;
		boolean wasClosed;
		Collection<Object> facesToFlip = new ArrayList<Object>();
		
		/**
		 * Once combining has run, the merged shape stands for the result; before that, or without
		 * combining, the first geometry does.
		 */
		public Set<IC3DObject> getNewShapes() {
			if(this.combineFacesState != null && this.combineFacesState.newShape != null) {
				return Collections.singleton((IC3DObject) this.combineFacesState.newShape);
			}
			return Collections.singleton((IC3DObject) this.geometry);
		}

		public CEGeometry getNewGeometry() {
			if(this.combineFacesState != null && this.combineFacesState.newShape != null) {
				return this.combineFacesState.newShape;
			}
			return this.geometry;
		}
		
		public ClosePolygonAlignNormalsCombineState(CEGeometry first, final Vector3Df refDirection, final CEGeometry second, final boolean autoCombine, final boolean autoMerge) {
			this(first, refDirection, second, autoCombine, autoMerge, false);
		}

		public ClosePolygonAlignNormalsCombineState(CEGeometry first, final Vector3Df refDirection, final CEGeometry second, final boolean autoCombine, final boolean autoMerge, final boolean forceCombining) {
			super(first.getModel().getOrigin(), I18N.CLOSE_AND_COMBINE.value());
			this.geometry = first;
			this.wasClosed = first.getIsClosedPolygon();
			
			if(refDirection != null) {
				for(Face face : first.getComponents().getFaces()) {
					// A face is flipped when the dot product of its normal with refDirection is
					// negative. Without a direction nothing is flipped, and the ReverseNormalState
					// stays empty.
					if(refDirection.dot(first.getNormals()[face.getIndex()]) < 0.0f) {
						facesToFlip.add(face);
					}
				}
			}
			
			this.reverseNormalsState = new ReverseNormalState(first.getModel(), facesToFlip);
			
			this.combineFacesState = null;
			// Combining requires a second geometry that is in a layer, and autoCombine; the first
			// must also share that layer unless forceCombining is set.
			if(second == null || !autoCombine || second.getLayer() == null) {
				return;
			}
			
			if(forceCombining || first.getLayer() == second.getLayer()) {
				List<Object> selected = new ArrayList<Object>();
				selected.add(first);
				selected.add(second);
				
				// Vertex merging always covers the first geometry's vertices, and edges are
				// intersected on it only with autoMerge. There is no lead shape, so combining
				// creates a new shape.
				this.combineFacesState = new CombineFacesState(first.getModel(), selected, first, (autoMerge) ? first : null, null);
			}
		}

		@Override
		public void dodo() {
			ShapeOperations.reverseNormals(OP.DO, geometry.getModel(), reverseNormalsState);
			// refresh explicitly when no face was flipped
			if(facesToFlip.size() == 0) {
				geometry.refresh();
			}
			if(combineFacesState != null) {
				ShapeOperations.combineFaces(OP.DO, geometry.getModel(), combineFacesState);
			}
			geometry.setIsClosedPolygon(true);
		}

		/**
		 * Runs in the reverse order of dodo: closed flag, then combine, then the normal flip.
		 */
		@Override
		public void undo() {
			geometry.setIsClosedPolygon(wasClosed);
			if(combineFacesState != null) {
				ShapeOperations.combineFaces(OP.UNDO, geometry.getModel(), combineFacesState);
			}
			ShapeOperations.reverseNormals(OP.UNDO, geometry.getModel(), reverseNormalsState);
			if(facesToFlip.size() == 0) {
				geometry.refresh();
			}
		}
		
		/**
		 * Face indices are translated into the combined shape when combining is set up; otherwise
		 * they are returned unchanged.
		 */
		public int getNewFaceIndex(CEGeometry shape, int index) {
			if(combineFacesState != null) {
				return combineFacesState.getNewFaceIndex(shape, index);
			}
			return index;
		}
	}
	
	/**
	 * Replaces geometries with mesh data. The constructor deep-copies each geometry's current
	 * data. dodo builds new data from each MeshWrapper and reuses old materials by texture path,
	 * while undo sets the copies back.
	 */
	public static final class ReplaceShapeGeometryState extends ShapeOperation {
		Map<CEGeometry, C3DGeometryData<Material>> oldData = new HashMap<>();
		Map<CEGeometry, MeshWrapper> geomToMesh;
		
		/**
		 * Returns the union of the geometries snapshotted at construction and those in the current
		 * mesh map, which can differ after setNewData.
		 */
		public Set<CEGeometry> getGeometries(){
			HashSet<CEGeometry> geoms = new HashSet<>();
			geoms.addAll(oldData.keySet());
			geoms.addAll(geomToMesh.keySet());
			return geoms;
		}
		
		public ReplaceShapeGeometryState(CEModel model, final Map<CEGeometry, MeshWrapper> geomToMesh, final String text) {
			super(model != null ? model.getOrigin() : null, text);
			this.geomToMesh = geomToMesh;
			model = null;
			for(CEGeometry geometry : geomToMesh.keySet()){
				C3DGeometryData<Material> data = new C3DGeometryData<Material>(geometry);
				data.deepCopyArrays();
				oldData.put(geometry, data);
				if(model == null && geometry.getModel() != null) {
					model = geometry.getModel(); 
				}
			}
		}
		
		@Override
		public void dodo() {
			for(CEGeometry geometry : geomToMesh.keySet()) {
				// Each geometry gets its own resolver over its current materials, and that
				// resolver disposes old materials left unused.
				MatReuseResolver resolver = new MatReuseResolver(geometry.getMaterials());
				MeshWrapper mesh = geomToMesh.get(geometry);
				// A failure is logged and leaves that geometry as it is, and the loop goes on with
				// the others.
				try {
					geometry.set(mesh.getGeometryData(resolver));
				} catch (Throwable e) {
					log.warning(e);
				}
			}
		}

		@Override
		public void undo() {
			for(CEGeometry geometry : oldData.keySet()) {
				C3DGeometryData<Material> oldGeomData = oldData.get(geometry);
				geometry.set(oldGeomData);
				oldGeomData.deepCopyArrays();
			}
		}
		
		/**
		 * Snapshots always follow a move; meshes do so only when op is DO.
		 */
		protected void relocateInner(OP op, final double dx, final double dy, final double dz) {
			for(C3DGeometryData<Material> data : oldData.values()) {
				data.relocate(dx, dy, dz);
			}
			if(op == OP.DO) {
				for(MeshWrapper mesh : geomToMesh.values()) {
					mesh.relocate(dx, dy, dz);
				}
			}
		}
		
		/**
		 * Only the mesh map is replaced; the snapshots from construction stay, so undo still
		 * covers the original geometries.
		 */
		public void setNewData(Map<CEGeometry, MeshWrapper> geomToMesh) {
			this.geomToMesh = geomToMesh;
		}
		
		public boolean isEmpty() {
			if(geomToMesh.size() == 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Builds materials for the cleaned names of a new mesh. An old material is reused when its
		 * workspace texture path equals the name, or when its path is null and the name is null;
		 * with several matches the last one wins. Example: old {A, B, C} and cleaned names {B, D}
		 * give {B, new D}, and A and C are disposed.
		 */
		public static class MatReuseResolver implements IMaterialFactory<Material> {
			Material[] oldMats;
			public MatReuseResolver(Material[] oldMats) {
				this.oldMats = oldMats;
			}
			
			@Override
			public Material[] create(String[] names) {
				String[] cleanTextureNames = CEGeometry.cleanTextureNames(names);
				BitSet b = new BitSet();
				Material[] newMats = new Material[cleanTextureNames.length];
				for(int i = 0; i < cleanTextureNames.length; ++i) {
					for(int j = 0; j < oldMats.length; ++j) {
						if((cleanTextureNames[i] != null && cleanTextureNames[i].equals(oldMats[j].getWSTexturePath()))
									|| (cleanTextureNames[i] == null && oldMats[j].getWSTexturePath() == null)) {
							newMats[i] =  oldMats[j];
							b.set(j);
						}
					}
					// A name without a matching old material gets a new material for that name.
					if(newMats[i] == null) {
						newMats[i] =  new Material(cleanTextureNames[i]);
					}
				}
				
				// Old materials matched by no name are disposed; reused ones stay alive through
				// newMats.
				for(int i = 0; i < oldMats.length; ++i) {
					if(!b.get(i) && oldMats[i] != null) {
						C3DUtilities.dispose(oldMats[i]);
					}
				}
				
				return newMats;
			}
		}
	}
}
