/*
 * Exposes shape and static-model editing to scripts as static methods that the @ScriptMethod
 * annotations publish under their script names. Most methods take the current model from
 * CEModelProvider and expand a loose script argument into a set or list through
 * ScriptInterfaceCGA. Some hand that set to ScriptInterface.runAlgo together with a command class
 * and a settings class. Others build a ShapeOperations or algorithm state and execute it with
 * OP.DO, reading any result back from that state afterwards. The two creation methods bracket
 * their layer changes between preventRelocate and allowRelocate.
 */
package com.talmetra.ceshape;

import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.commands.AlignShapeCommand;
import com.talmetra.ceshape.commands.AlignStaticModelCommand;
import com.talmetra.ceshape.commands.CleanupShapeCommand;
import com.talmetra.ceshape.commands.ConvertModelCommand;
import com.talmetra.ceshape.commands.SetStreetEdgesCommand;
import com.talmetra.ceshape.commands.SubdivideCommand;
import com.talmetra.ceshape.commands.SubtractShapesCommand;
import com.talmetra.ceshape.commands.UnionShapesCommand;
import com.talmetra.ceui.ScriptInterface;
import com.talmetra.ceui.algos.ShapeAlignAttributes;
import com.talmetra.ceui.algos.StaticModelAlignAttributes;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Holds no state of its own; every member is static, so calls from scripts share nothing here
 * beyond the current model they look up.
 */
public class ScriptInterfaceShapes {
	@ScriptMethod(name = "isShape", description = "Predicate that tests if the given object is a shape.", returnDescription = "True if the object is a shape or false otherwise.")
	public static boolean isShape(
			@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		// A shape is either an IUIDerivable or a CEStaticModel; any other object, including null,
		// fails both instanceof tests and yields false.
		if ((object instanceof IUIDerivable) || (object instanceof CEStaticModel)) {
			return true;
		} else {
			return false;
		}
	}

	@ScriptMethod(name = "subdivideShapes", description = "Subdivides a set of shapes using a block to lot algorithm.", returnDescription = "The new lot shapes.")
	public static Set<Object> subdivideShapes(
			@ScriptArgument(name = "shapes", description = "The set of shapes to subdivide.") Object shapes,
			@ScriptArgument(name = "settings", description = "The subdivision settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings)
			throws ExecutionException {
		// A null settings argument is passed straight through to runAlgo, which pairs the command
		// class with its attribute class.
		ScriptInterface.runAlgo(SubdivideCommand.class, SubdivisionAttributes.class, shapes, settings);
		// The returned set is whatever the current model's selection holds once runAlgo has
		// finished; no value from runAlgo itself is used.
		return CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelectedObjectsSet();
	}

	@ScriptMethod(name = "alignShapes", description = "Aligns a set of shapes.")
	public static void alignShapes(
			@ScriptArgument(name = "shapes", description = "The set of shapes to align.") Object shapes,
			@ScriptArgument(name = "settings", description = "The align settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings)
			throws ExecutionException {
		ScriptInterface.runAlgo(AlignShapeCommand.class, ShapeAlignAttributes.class, shapes, settings);
	}

	@ScriptMethod(name = "alignStaticModels", description = "Aligns a set of static models.")
	public static void alignStaticModels(
			@ScriptArgument(name = "models", description = "The set of static models to align.") Object models,
			@ScriptArgument(name = "settings", description = "The align settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings)
			throws ExecutionException {
		ScriptInterface.runAlgo(AlignStaticModelCommand.class, StaticModelAlignAttributes.class, models, settings);
	}

	@ScriptMethod(name = "convertModelsToShapes", description = "Convert models to shapes.", returnDescription = "The created shapes.")
	public static Object convertModelsToShapes(
			@ScriptArgument(name = "models", description = "The models to convert.") Object models)
			throws ExecutionException {
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		// A missing model or a null argument returns null rather than throwing.
		if ((m == null) || (models == null))
			return null;
		try {
			ConvertModelCommand cmd = new ConvertModelCommand();
			ArrayList<Object> singles = new ArrayList<>();
			// The script argument may be a single object or a collection; expandToSet flattens it
			// before conversion, and the command fills the singles list, which becomes the return
			// value.
			cmd.convertModelsToShapes(m, ScriptInterfaceCGA.expandToSet(models).toArray(), singles);
			return singles;
		} catch (Throwable e) {
			throw new ExecutionException("Could not run convertModelsToShapes", e);
		}
	}

	@ScriptMethod(name = "createShape", description = "Create shape.", returnDescription = "The created shape.")
	public static Object createShape(
			@ScriptArgument(name = "layer", description = "The shape layer to add the shape to, or 'None' in order to create a new layer.") Object layer,
			@ScriptArgument(name = "vertices", description = "An array of (unstructured) floating point values.") double[] coords) {
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		if (m == null) {
			return null;
		}
		try {
			// Relocation stays blocked while the layer and shape are added; the finally block
			// re-enables it on every exit, including the early return for an unsuitable layer.
			m.preventRelocate();
			CELayer layer2 = null;
			// A null layer means a new CEMeshLayer is created and added to the model first; any
			// object other than a CEGeometryLayer makes the method return null.
			if (layer == null) {
				layer2 = new CEMeshLayer();
				m.addLayer(layer2);
			} else if (layer instanceof CEGeometryLayer) {
				layer2 = (CEGeometryLayer) layer;
			} else {
				return null;
			}

			// The coordinates are a flat array in world coordinates, converted to render space by
			// the model origin before the source is built.
			CESingleDerivableSource source = new CESingleDerivableSource(m, I18N.SHAPE.value(),
					m.getOrigin().wc2render(coords));
			((CEGeometryLayer) layer2).modify(Collections.singleton(source), null, false);
			return source;
		} finally {
			m.allowRelocate(true);
		}
	}

	@ScriptMethod(name = "createStaticModel", description = "Create static model.", returnDescription = "The created static model.")
	public static Object createStaticModel(
			@ScriptArgument(name = "layer", description = "The static model layer to add the static model to, or 'None' in order to create a new layer.") Object layer,
			@ScriptArgument(name = "pos", description = "An array of three floating point values.") double[] coords,
			@ScriptArgument(name = "staticModelFile", description = "The filename of the static model.") String staticModelFile) {
		CEModel m = CEModelProvider.getDefault().getCurrentModel();
		if (m == null) {
			return null;
		}
		try {
			m.preventRelocate();
			CEStaticModelLayer layer2 = null;
			// As in createShape, null creates and adds a new layer, while any object that is not a
			// CEStaticModelLayer gives null.
			if (layer == null) {
				layer2 = new CEStaticModelLayer();
				m.addLayer(layer2);
			} else if (layer instanceof CEStaticModelLayer) {
				layer2 = (CEStaticModelLayer) layer;
			} else {
				return null;
			}

			IFile path = WorkspaceResources.toIFile(staticModelFile, false);

			CEAbstractSingleDerivableSource source;
			try {
				// The importer returns a list, and only its first element is used; the scale is
				// fixed at 1 on all three axes.
				source = (CEAbstractSingleDerivableSource) CEGeometryImporter
						.createStaticModel(m, path, m.getOrigin().wc2render(coords), new float[] { 1, 1, 1 }, null)
						.get(0);
			} catch (IOException e) {
				return null;
			}
			layer2.modify(Collections.singleton(source), null, false);
			return source;
		} finally {
			m.allowRelocate(true);
		}
	}

	/**
	 * Scripts call this method as isShapeLayer; only the Java name differs.
	 */
	@ScriptMethod(name = "isShapeLayer", description = "Predicate that tests if the given object is a shape layer.", returnDescription = "True if the object is a shape layer or false otherwise.", isThreadSave = true)
	public static boolean isInitialShapeLayer(
			@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		// True only for a CEGeometryLayer that is not also a CEStaticModelLayer, so static model
		// layers are excluded even if they derive from the geometry layer type.
		if ((object instanceof CEGeometryLayer) && !isStaticModelLayer(object)) {
			return true;
		} else {
			return false;
		}
	}

	@ScriptMethod(name = "isStaticModelLayer", description = "Predicate that tests if the given object is a staic model layer.", returnDescription = "True if the object is a static model layer or false otherwise.", isThreadSave = true)
	public static boolean isStaticModelLayer(
			@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		if (object instanceof CEStaticModelLayer) {
			return true;
		} else {
			return false;
		}
	}

	@ScriptMethod(name = "cleanupShapes", description = "Applies the cleanup shape tool to given shape(s).")
	public static void cleanupShapes(
			@ScriptArgument(name = "shapes", description = "The set of shapes to cleanup.") Object shapes,
			@ScriptArgument(name = "settings", description = "The cleanup settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings)
			throws ExecutionException {
		ScriptInterface.runAlgo(CleanupShapeCommand.class, CleanupShapeAttrib.class, shapes, settings);
	}

	@ScriptMethod(name = "reverseNormals", description = "Reverses the normals of the given shape(s).")
	public static void reverseNormals(
			@ScriptArgument(name = "shapes", description = "The set of shapes to reverse the normals of.") Object shapes)
			throws ExecutionException {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// The expanded shape set is captured in a ReverseNormalState and applied in the DO
		// direction.
		ShapeOperations.reverseNormals(OperationManager.OP.DO, model,
				new ShapeOperations.ReverseNormalState(model, ScriptInterfaceCGA.expandToSet(shapes)));
	}

	@ScriptMethod(name = "setFirstEdge", description = "Specifies the first edge of a shape.")
	public static void setFirstEdge(
			@ScriptArgument(name = "shape", description = "The shape to specify the first edge of.") Object shape,
			@ScriptArgument(name = "firstEdge", description = "The index of the new first edge.") int firstEdge)
			throws ExecutionException {
		// This set stays empty when the shape is not a CESingleDerivableSource or the index is out
		// of range, yet the operation below still runs with it.
		Set<C3DBufferGeometry.Edge> firstEdges = new HashSet<>();

		if (shape instanceof CESingleDerivableSource) {
			CESingleDerivableSource face = (CESingleDerivableSource) shape;
			C3DBufferGeometry.Edge[] e = face.getGeometry().getComponents().getEdges();
			// For a shape with 4 edges, valid indices are 0 to 3; firstEdge 4 logs "First edge 4
			// out of range [0,4)" and adds nothing.
			if (firstEdge >= 0 && firstEdge < e.length) {
				firstEdges.add(e[firstEdge]);
			} else {
				Activator.getDefault().log.warning("First edge " + firstEdge + " out of range [0," + e.length + ")");
			}
		}

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		ShapeOperations.setFirstEdge(OperationManager.OP.DO, model,
				new ShapeOperations.SetFirstEdgeState(model, firstEdges));
	}

	@ScriptMethod(name = "setStreetEdges", description = "Specifies the streetWidth values for a shape")
	public static void setStreetEdge(
			@ScriptArgument(name = "shape", description = "The shape to specify streetWidths for.") Object shape,
			@ScriptArgument(name = "edges", description = "The street widths of adjacent streets, or -1 for none.") float[] streetWidths)
			throws ExecutionException {
		ScriptInterfaceCGA.requireScalar(shape, "object");
		// Objects that are not single derivable sources are ignored without an error.
		if (!(shape instanceof CESingleDerivableSource))
			return;
		CESingleDerivableSource face = (CESingleDerivableSource) shape;

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// The identity map keys faces by reference, so two distinct faces that compare equal still
		// get separate entries.
		Map<CEGeometry, float[]> attribs = new IdentityHashMap();
		attribs.put(face, streetWidths);
		// The state is built from the width map, executed as an undoable operation under its
		// localized label, and only then passed to update with the same map.
		AlgorithmOperations.AlgorithmState newState = SetStreetEdgesCommand.buildState(model, attribs);
		AlgorithmOperations.execute(OperationManager.OP.DO, model, newState, I18N.SET_STREET_EDGES.value());
		SetStreetEdgesCommand.update(attribs, model);

	}

	@ScriptMethod(name = "separateFaces", returnDescription = "The newly created faces.", description = "Separates all the faces in the selected shapes")
	public static Set<CESingleDerivableSource> separateFaces(
			@ScriptArgument(name = "shapes", description = "The set of shapes whose faces will be separated.") Object shapes)
			throws ExecutionException {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		ShapeOperations.SeparateFacesState state = new ShapeOperations.SeparateFacesState(model,
				ScriptInterfaceCGA.expandToSet(shapes), false);
		// Running the operation fills state.newShapes, which maps each source to the faces split
		// from it.
		ShapeOperations.separateFaces(OperationManager.OP.DO, model, state);
		// Flattens the per-source sets into one result set; a shape that yields no new faces adds
		// nothing.
		Set<CESingleDerivableSource> result = new HashSet<>();
		for (Set<CESingleDerivableSource> c : state.newShapes.values()) {
			result.addAll(c);
		}
		return result;
	}

	@ScriptMethod(name = "combineShapes", description = "Combines all the selected shapes into a single shape")
	public static CESingleDerivableSource combineShapes(
			@ScriptArgument(name = "shapes", description = "The set of shapes to combine.") Object shapes)
			throws ExecutionException {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		ShapeOperations.CombineFacesState state = new ShapeOperations.CombineFacesState(model,
				new ArrayList<>(ScriptInterfaceCGA.expandToSet(shapes)), null, null, null);
		ShapeOperations.combineFaces(OperationManager.OP.DO, model, state);
		// The combined shape is read from the state after the operation has run.
		return state.newShape;
	}

	/**
	 * Resolves each expanded script object to its derivable, keeping list order and silently
	 * dropping objects for which getDerivableFromObject returns null.
	 */
	private static List<CESingleDerivableSource> getDerivables(Object shapes) {
		List<CESingleDerivableSource> derivables = new ArrayList<CESingleDerivableSource>();

		// Iterates over a copy of the expanded list.
		for (Object o : new ArrayList<Object>(ScriptInterfaceCGA.expandToList(shapes))) {
			CESingleDerivableSource d = CGAUtilities.getDerivableFromObject(o);
			if (d != null)
				derivables.add(d);
		}
		return derivables;
	}

	@ScriptMethod(name = "unionShapes", description = "Boolean union of all the selected shapes into a single shape")
	public static CESingleDerivableSource unionShapes(
			@ScriptArgument(name = "shapes", description = "The set of shapes to perform boolean union upon.") Object shapes)
			throws ExecutionException {

		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		List<CESingleDerivableSource> shapes2 = getDerivables(shapes);

		if (shapes2.size() == 0)// nothing to do
			return null;

		// The first derivable serves as the union target and is also included in the input list;
		// for [a, b, c] the call is unionFaces(model, [a, b, c], a), and a is returned.
		UnionShapesCommand.unionFaces(model, new ArrayList<Object>(shapes2), shapes2.get(0));
		return shapes2.get(0);
	}

	@ScriptMethod(name = "subtractShapes", description = "Boolean subtract of the first shape from the other shapes")
	public static void subtractShapes(
			@ScriptArgument(name = "shape", description = "The shape to perform boolean subtraction with (subtrahend).") Object shape,
			@ScriptArgument(name = "shapes", description = "The set of shapes to perform boolean subtraction upon (minuend).") Object shapes)
			throws ExecutionException {

		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		List<CESingleDerivableSource> subtractionCandidates = getDerivables(shape);
		List<CESingleDerivableSource> shapes2 = getDerivables(shapes);

		// Exactly one subtrahend is required; if shape expands to zero or two derivables, or no
		// minuend remains, the method returns without change.
		if (subtractionCandidates.size() != 1 || shapes2.size() < 1)// nothing
																	// to do
			return;

		SubtractShapesCommand.subtractFaces(model, shapes2, subtractionCandidates.get(0));
	}

	@ScriptMethod(name = "removeHoles", description = "Remove holes from selected shapes")
	public static void removeHoles(
			@ScriptArgument(name = "shapes", description = "The set of shapes to remove the holes from.") Object shapes)
			throws ExecutionException {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// The expanded set is copied into a list before being handed to the hole-removal
		// operation.
		ShapeOperations.removeHoles(OperationManager.OP.DO, model,
				new ArrayList<Object>(ScriptInterfaceCGA.expandToSet(shapes)));
	}

}
