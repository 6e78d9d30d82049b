import java.util.List;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.algos.ISubdivider;
import com.talmetra.ceshape.algos.ShapeCleanup;
import com.talmetra.ceshape.algos.Subdivider;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.ceshape.algos.SubdivisionResult;
import com.talmetra.ceshape.algos.skel.SkelSubdivider;
import com.talmetra.ceui.HostApplication;

/**
 * Runs the subdivision algorithms (each method, default settings, seed 0) on a rectangle, an L-shaped block and a
 * block with a street of width 12 on edge 1, printing each lot (type, area, street edge per corner), then the shape
 * cleanup on a mesh with a near-double vertex, three copies of one face, a colinear vertex and a flat face.
 */
public class Algos {
	static float[] xz(float... p) {
		float[] r = new float[p.length / 2 * 3];
		for (int i = 0; i < p.length / 2; i++) {
			r[3 * i] = p[2 * i];
			r[3 * i + 2] = p[2 * i + 1];
		}
		return r;
	}

	static float area(float[] v) {
		float a = 0;
		for (int i = 0, n = v.length / 3; i < n; i++)
			a -= v[3 * i] * v[3 * ((i + 1) % n) + 2] - v[3 * ((i + 1) % n)] * v[3 * i + 2];
		return a / 2;
	}

	public static void main(String[] args) {
		CEModel scene = HostApplication.newScene();
		float[][] blocks = { xz(0, 0, 0, 100, 160, 100, 160, 0), xz(0, 0, 0, 160, 80, 160, 80, 80, 160, 80, 160, 0),
				xz(0, 0, 0, 90, 200, 90, 200, 0) };
		float[][] widths = { new float[4], new float[6], { 0, 12, 0, 0 } };
		String[] names = { "rectangle 160x100", "L 160x160, arms 80 wide", "block 200x90, street 12 on edge 1" };
		for (SubdivisionType t : SubdivisionType.values())
			for (int k = 0; k < blocks.length; k++) {
				SubdivisionAttributes a = new SubdivisionAttributes();
				a.setSubdivisionMethodNoUpdate(t);
				ISubdivider s = t == SubdivisionType.SKELETON ? new SkelSubdivider(a) : new Subdivider(a);
				List<SubdivisionResult> lots = s.subdivide(blocks[k], widths[k]);
				System.out.printf("%s, %s: %d lots%n", t, names[k], lots.size());
				for (SubdivisionResult r : lots)
					System.out.printf("  %-6s %7.1f  edges %s%n", r.type, area(r.vertices), java.util.Arrays.toString(r.origIndices));
			}
		CEGeometry g = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		CEGeometry.setNoVertexAttr(g, xz(0, 0, 0, 10, 10, 10, 10, 0, 0.0005f, 0, 20, 0, 20, 10, 25, 10, 30, 10, 30, 0, 60, 0, 60, 5, 60, 10),
				new int[] { 4, 1, 2, 3, 3, 2, 1, 0, 5, 6, 7, 8, 9, 10, 11, 12, 0, 1, 2, 3 }, new int[] { 4, 4, 5, 3, 4 }, null);
		System.out.print("cleanup, before:\n" + HostApplication.printScene(scene));
		new ShapeCleanup().cleanupShape(g, null, null, null, false);
		System.out.print("cleanup, after:\n" + HostApplication.printScene(scene));
		System.exit(0);
	}
}
