/*
 * Builds two shapes by overwriting the geometry of placeholder triangles and adds street widths to
 * the first. It then runs named shape commands through their registered handlers on the given
 * selections. After each command it prints the scene, any street widths and the selection, then
 * undoes the command before the next. An optional first argument limits the run to that one
 * command.
 */
import java.util.Arrays;

import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceui.HostApplication;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Starts the host, makes a square with a hole and a shape of two squares (each in a layer of its own), then runs each
 * shape command as the workbench does (the handler of plugin.xml on the selection), prints the scene and undoes it.
 * Run one command only with its id as argument, e.g. `sh example/run.sh example/ShapeCommands.java separateFaces`.
 */
public class ShapeCommands {
	/**
	 * Model whose selection, attribute map and printout run uses.
	 */
	static CEModel scene;

	public static void main(String[] args) throws Exception {
		scene = HostApplication.newScene();
		// An outer 10 x 10 square from vertices 0..3 and an inner 4 x 4 square (3..7) from
		// vertices 4..7; the holes array {0, 1, -1, -1} is passed as is to setNoVertexAttr.
		CEGeometry holed = shape(new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0, 3, 0, 3, 7, 0, 3, 7, 0, 7, 3, 0, 7 },
				new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 0, 1, -1, -1 });
		// Six vertices; the two quads share vertices 2 and 3, the edge at x = 30.
		CEGeometry two = shape(new float[] { 20, 0, 0, 20, 0, 10, 30, 0, 10, 30, 0, 0, 40, 0, 10, 40, 0, 0 },
				new int[] { 0, 1, 2, 3, 3, 2, 4, 5 }, null);
		// Four widths, one per outer edge.
		StreetWidthUtils.addStreetWidths(holed, new double[] { 1, 2, 3, 4 });
		System.out.print(HostApplication.printScene(scene));
		String only = args.length > 0 ? args[0] : null;
		run(only, "reverseNormals", holed);
		// Selects edges rather than shapes.
		run(only, "setFirstEdge", holed.getEdge(2), two.getEdge(5));
		run(only, "separateFaces", holed, two);
		run(only, "combineShapes", holed, two);
		run(only, "removeHoles", holed);
		run(only, "setStreetEdges", two.getEdge(1), two.getEdge(6));
		System.exit(0);
	}

	static CEGeometry shape(float[] xyz, int[] corners, int[] holes) {
		// The triangle only gives createShape valid input; setNoVertexAttr then replaces its
		// vertices and faces, always as two faces of four corners.
		CEGeometry g = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		CEGeometry.setNoVertexAttr(g, xyz, corners, new int[] { 4, 4 }, holes);
		return g;
	}

	static void run(String only, String command, Object... selection) throws Exception {
		// With a filter set, any other command name returns before the selection is touched.
		if (only != null && !only.equals(command))
			return;
		scene.getSelectionProvider().setSelection(new StructuredSelection(selection));
		// Only handlers whose command id equals the full id are executed; several matching
		// contributions would each run.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (e.getAttribute("commandId").equals("com.talmetra.ceshape.commands." + command))
				((IHandler) e.createExecutableExtension("class")).execute(new ExecutionEvent());
		System.out.println("\n" + command + " on " + Arrays.toString(selection) + ":");
		System.out.print(HostApplication.printScene(scene));
		// Lists only shapes that have a layer and at least one street width.
		for (Object o : scene.getAttributeMap().getObjects(scene))
			if (o instanceof CEGeometry g && g.getLayer() != null && StreetWidthUtils.getStreetWidths(g).length > 0)
				System.out.println("    street widths of '" + g.getName() + "': " + Arrays.toString(StreetWidthUtils.getStreetWidths(g)));
		System.out.println("  selected: " + Arrays.toString(scene.getSelectionProvider().getSelectedObjects()));
		// Undoes this command so the next one works on the shapes as main built them.
		OperationHistoryFactory.getOperationHistory().undo(scene, null, null);
	}
}
