/*
 * Builds small shapes on the y = 0 plane, selects them with the first one as lead, runs an
 * algorithm command's handler, prints the scene, undoes through the operation history and prints
 * it again. run carries out that sequence and then replaces the shared scene field with a new
 * scene, so the next job's selection and undo use a fresh model. The split job is prepared outside
 * run: main merges vertices directly first, so the split acts on an already merged shape.
 */
import java.util.Arrays;

import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.OperationHistoryFactory;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.commands.*;
import com.talmetra.ceui.HostApplication;

/**
 * Runs the algorithm commands from their handlers on shapes it makes (the first selected object is the lead), prints
 * the scene after each and undoes it: subdivide, layer group subdivide, cleanup (intersect edges), union, subtract,
 * merge vertices, split vertices.
 */
public class AlgoCommands {
	/**
	 * Model whose selection provider and printout each run uses; run reassigns it after every job.
	 */
	static CEModel scene;

	/**
	 * Returns a w by d rectangle's four corners as x, y, z triples at y = 0, starting at (x, z)
	 * and going along +z, then +x; e.g. square(0, 0, 10, 10) gives (0,0,0), (0,0,10), (10,0,10),
	 * (10,0,0).
	 */
	static double[] square(double x, double z, double w, double d) {
		return new double[] { x, 0, z, x, 0, z + d, x + w, 0, z + d, x + w, 0, z };
	}

	static CEGeometry shape(Object layer, double[] xyz) {
		return (CEGeometry) ScriptInterfaceShapes.createShape(layer, xyz);
	}

	/** One shape holding two 10 x 10 squares, the second at (x, z), each with vertices of its own. */
	static CEGeometry twoFaces(double x, double z) {
		CEGeometry g = shape(null, square(0, 0, 10, 10));
		// Copies the 12 coordinates of the four corners made above and pads the array to 24
		// floats, so slots 12..23 can take the second square.
		float[] xyz = Arrays.copyOf(g.getVertexAttr()[0], 24);
		double[] b = square(x, z, 10, 10);
		for (int i = 0; i < 12; i++)
			xyz[12 + i] = (float) b[i];
		// Indices 0..7 with face sizes {4, 4} give face 0 the first four vertices and face 1 the
		// next four, so no vertex is shared even where the squares touch, as in twoFaces(10, 0).
		CEGeometry.setNoVertexAttr(g, xyz, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 4, 4 }, null);
		return g;
	}

	static String vertices(String job, Object o) {
		// Only jobs whose name contains "vertices" get the count, which is the float array length
		// divided by 3; e.g. 24 floats give 8 vertices.
		return job.contains("vertices") ? "  vertices of '" + ((CEGeometry) o).getName() + "': " + ((CEGeometry) o).getVertexAttr()[0].length / 3 + "\n" : "";
	}

	static void run(String job, IHandler handler, Object... selection) throws Exception {
		// The lead is always the first argument, so for subtract the small cutter square, passed
		// first, is the lead.
		scene.getSelectionProvider().setSelection(new LeadStructuredSelection(selection, selection[0]));
		handler.execute(new ExecutionEvent());
		System.out.print("== " + job + "\n" + HostApplication.printScene(scene) + vertices(job, selection[0]));
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
		System.out.print("-- undone\n" + HostApplication.printScene(scene) + vertices(job, selection[0]));
		// A new scene replaces the old one so the next job starts without what this one left
		// behind.
		scene = HostApplication.newScene();
	}

	public static void main(String[] args) throws Exception {
		scene = HostApplication.newScene();
		CEGeometry block = shape(null, square(0, 0, 80, 60));
		run("subdivide", new SubdivideCommand(new SubdivisionAttributes()), block);
		block = shape(null, square(0, 0, 80, 60));
		// This job selects the block's layer rather than the block itself.
		run("layer group subdivide", new LayerGroupSubdivideCommand(new SubdivisionAttributes()), block.getLayer());
		CleanupShapeAttrib intersect = new CleanupShapeAttrib();
		// Turns on edge intersection for the cleanup of two squares that overlap on 5..10 in x and
		// z.
		intersect.setINTERSECTEDGES(true);
		run("cleanup", new CleanupShapeCommand(intersect), twoFaces(5, 5));
		CEGeometry a = shape(null, square(0, 0, 10, 10));
		// The second square goes into the first one's layer; the two overlap on 5..10 in x and z.
		run("union", new UnionShapesCommand(), a, shape(a.getLayer(), square(5, 5, 10, 10)));
		a = shape(null, square(0, 0, 10, 10));
		// The cutter spans 7..13 in x and 3..6 in z, so it crosses a's edge at x = 10.
		run("subtract", new SubtractShapesCommand(), shape(a.getLayer(), square(7, 3, 6, 3)), a);
		run("merge vertices", new MergeVerticesCommand(), twoFaces(10, 0));
		CEGeometry g = twoFaces(10, 0);
		scene.getSelectionProvider().setSelection(new LeadStructuredSelection(new Object[] { g }, g));
		// Merge runs here without printing or undo, so the split below works on the merged shape.
		new MergeVerticesCommand().execute(new ExecutionEvent());
		run("split vertices (of the merged shape)", new SplitVerticesCommand(), g);
		System.exit(0);
	}
}
