/*
 * Calls the shape script functions one after another on small squares on the y = 0 plane and
 * prints each result through corners, ending with the whole scene. The results of reverseNormals,
 * setFirstEdge, subtractShapes, removeHoles, cleanupShapes and alignShapes are read back from the
 * same object a after each call, so each print also carries what the earlier calls on a did. a and
 * b are reassigned before the union, subtract and cleanup steps. For the static model step, main
 * first creates a project and an OBJ file so createStaticModel can read it by workspace path.
 */
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceui.HostApplication;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Starts the host and calls each script function of ScriptInterfaceShapes as a host script does, on shapes it makes
 * with createShape (and a static model of a workspace file), then prints what each did and the scene.
 * convertModelsToShapes needs a display: headless, run it with `xvfb-run -a sh example/run.sh example/ScriptFunctions.java`.
 */
public class ScriptFunctions {
	/**
	 * A square of side s at y = 0 with its first corner at (x, z), put in the given layer, or
	 * created with null for the layer.
	 */
	static CEGeometry square(Object layer, double x, double z, double s) {
		return (CEGeometry) ScriptInterfaceShapes.createShape(layer, new double[] { x, 0, z, x, 0, z + s, x + s, 0, z + s, x + s, 0, z });
	}

	/**
	 * Shows the name, the first index array and the first face array, and adds faces array 2 when
	 * the shape has holes.
	 */
	static String corners(Object o) {
		CEGeometry g = (CEGeometry) o;
		return g.getName() + " " + Arrays.toString(g.getIndices()[0]) + Arrays.toString(g.getFaces()[0]) + (g.hasHoles() ? " holes " + Arrays.toString(g.getFaces()[2]) : "");
	}

	public static void main(String[] args) throws Exception {
		CEModel scene = HostApplication.newScene();
		// b goes into a's layer and touches a along x = 10, as input for combineShapes.
		CEGeometry a = square(null, 0, 0, 10), b = square(a.getLayer(), 10, 0, 10);
		// Also prints what createShape returns when it is given a shape instead of a layer.
		System.out.println("createShape: " + corners(a) + " in a new layer; on a shape (no layer): " + ScriptInterfaceShapes.createShape(a, new double[] { 0, 0, 0, 1, 0, 0, 1, 0, 1 }));
		System.out.println("isShape " + ScriptInterfaceShapes.isShape(a) + ", isShapeLayer " + ScriptInterfaceShapes.isInitialShapeLayer(a.getLayer()) + ", isStaticModelLayer " + ScriptInterfaceShapes.isStaticModelLayer(a.getLayer()));
		ScriptInterfaceShapes.reverseNormals(a);
		System.out.println("reverseNormals: " + corners(a));
		ScriptInterfaceShapes.setFirstEdge(a, 2);
		System.out.println("setFirstEdge 2: " + corners(a));
		// Four widths for the four edges, one of them -1.
		ScriptInterfaceShapes.setStreetEdge(a, new float[] { 1, 2, -1, 4 });
		System.out.println("setStreetEdges [1, 2, -1, 4]: " + Arrays.toString(StreetWidthUtils.getStreetWidths(a)));
		CEGeometry c = ScriptInterfaceShapes.combineShapes(List.of(a, b));
		System.out.println("combineShapes: " + corners(c));
		System.out.println("separateFaces: " + ScriptInterfaceShapes.separateFaces(c).stream().map(ScriptFunctions::corners).toList());
		// A 60 x 60 square at z = 30, clear of the earlier squares.
		System.out.println("subdivideShapes: " + ScriptInterfaceShapes.subdivideShapes(square(null, 0, 30, 60), null).size() + " lots");
		a = square(null, 100, 0, 10);
		// Overlaps a on 105..110 in x and 5..10 in z.
		b = square(a.getLayer(), 105, 5, 10);
		System.out.println("unionShapes: " + corners(ScriptInterfaceShapes.unionShapes(List.of(a, b))));
		// A 2 x 2 square inside a, passed first; a is printed afterwards.
		b = square(a.getLayer(), 102, 2, 2);
		ScriptInterfaceShapes.subtractShapes(b, a);
		System.out.println("subtractShapes: " + corners(a));
		ScriptInterfaceShapes.removeHoles(a);
		System.out.println("removeHoles: " + corners(a));
		// Five points: the first three lie on one line along z, and the fourth has y = 6 while the
		// others have y = 5; this is the input for the cleanup.
		a = (CEGeometry) ScriptInterfaceShapes.createShape(a.getLayer(), new double[] { 130, 5, 0, 130, 5, 5, 130, 5, 10, 140, 6, 10, 140, 5, 0 });
		ScriptInterfaceShapes.cleanupShapes(a, null);
		System.out.println("cleanupShapes: " + corners(a));
		ScriptInterfaceShapes.alignShapes(a, null);
		System.out.println("alignShapes: first vertex y " + a.getVertexAttr()[0][1]);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("assets");
		p.create(null);
		p.open(null);
		p.getFile("box.obj").create(new ByteArrayInputStream("v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n".getBytes()), true, null);
		// The path is workspace-relative (project "assets", file box.obj), and the position
		// argument is (150, 3, 0).
		CEGeometry m = (CEGeometry) ScriptInterfaceShapes.createStaticModel(null, new double[] { 150, 3, 0 }, "/assets/box.obj");
		// A missing file shows what createStaticModel returns when it has nothing to read.
		System.out.println("createStaticModel: " + corners(m) + "; of a missing file: " + ScriptInterfaceShapes.createStaticModel(null, new double[3], "/assets/missing.obj"));
		// The options are passed as a map with the key "Offset".
		ScriptInterfaceShapes.alignStaticModels(m, Map.of("Offset", 1));
		System.out.println("alignStaticModels (offset 1): first vertex y " + m.getVertexAttr()[0][1]);
		// Also called with null to print what it returns then.
		System.out.println("convertModelsToShapes: " + ScriptInterfaceShapes.convertModelsToShapes(m) + "; of null: " + ScriptInterfaceShapes.convertModelsToShapes(null));
		System.out.print(HostApplication.printScene(scene));
		System.exit(0);
	}
}
