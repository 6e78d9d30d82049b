package com.talmetra.ceshape.algos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.algorithm.MinimumDiameter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.ceshape.ScriptInterfaceShapes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.ceshape.algos.SubdivisionResult.Type;
import com.talmetra.ceui.HostApplication;

/**
 * Lot subdivision (recursive, offset, none with corner lots) and the shape cleanup facade. Blocks face up in the xz
 * plane: a rectangle, an L and a long block with a street of width 12 on edge 1.
 */
public class AlgosTest {
	{
		HostApplication.newScene();
	}
	static final GeometryFactory GF = new GeometryFactory();
	public static final float[] RECT = xz(0, 0, 0, 100, 160, 100, 160, 0), ELL = xz(0, 0, 0, 160, 80, 160, 80, 80, 160, 80, 160, 0),
			STREET = xz(0, 0, 0, 90, 200, 90, 200, 0);
	public static final float[][] BLOCKS = { RECT, ELL, STREET }, WIDTHS = { new float[4], new float[6], { 0, 12, 0, 0 } };

	public static float[] xz(float... p) {
		float[] r = new float[p.length / 2 * 3];
		for (int i = 0; i < p.length / 2; i++) {
			r[3 * i] = p[2 * i];
			r[3 * i + 2] = p[2 * i + 1];
		}
		return r;
	}

	public static Polygon poly(float[] xyz) {
		int n = xyz.length / 3;
		Coordinate[] c = new Coordinate[n + 1];
		for (int i = 0; i <= n; i++)
			c[i] = new Coordinate(xyz[3 * (i % n)], xyz[3 * (i % n) + 2]);
		return GF.createPolygon(c);
	}

	static SubdivisionAttributes attr(SubdivisionType t, int seed) {
		SubdivisionAttributes a = new SubdivisionAttributes();
		a.setSubdivisionMethodNoUpdate(t);
		a.SEED = seed;
		return a;
	}

	/** The lots cover the block once: their areas add up to it and their union is it. */
	public static void assertTiles(float[] block, List<SubdivisionResult> lots) {
		Polygon b = poly(block);
		List<Geometry> ps = new ArrayList<>();
		double sum = 0;
		for (SubdivisionResult r : lots) {
			ps.add(poly(r.vertices));
			sum += ps.get(ps.size() - 1).getArea();
		}
		assertEquals(b.getArea(), sum, 0.05);
		assertEquals(0, GF.buildGeometry(ps).union().symDifference(b).getArea(), 0.05);
	}

	@Test
	void recursiveLotsTileTheBlockWithinTheLimitsAndRepeatForASeed() {
		SubdivisionAttributes a = attr(SubdivisionType.RECURSIVE, 0);
		for (int k = 0; k < BLOCKS.length; k++) {
			List<SubdivisionResult> lots = new Subdivider(a).subdivide(BLOCKS[k], WIDTHS[k]);
			assertTiles(BLOCKS[k], lots);
			assertTrue(lots.size() > 10);
			for (SubdivisionResult r : lots)
				if (r.type != Type.Corner) {
					assertTrue(poly(r.vertices).getArea() < a.LOT_AREA_MAX * 4 / 3);
					assertTrue(new MinimumDiameter(poly(r.vertices)).getLength() >= a.LOT_MIN_WIDTH);
				}
		}
		Subdivider s = new Subdivider(a);
		assertEquals(lots(s), lots(s));
		assertNotEquals(lots(s), lots(new Subdivider(attr(SubdivisionType.RECURSIVE, 1))));
		// a self-crossing block yields no lots (its shape is kept whole), also when end points share only an x
		assertNull(s.subdivide(xz(0, 0, 80, 80, 80, 0, 0, 80), new float[4]));
	}

	static List<String> lots(Subdivider s) {
		return s.subdivide(ELL, WIDTHS[1]).stream().map(r -> Arrays.toString(r.vertices)).toList();
	}

	@Test
	void offsetSubdivisionPutsBorderLotsAroundTheInnerLots() {
		List<SubdivisionResult> lots = new Subdivider(attr(SubdivisionType.OFFSET, 0)).subdivide(RECT, WIDTHS[0]);
		assertTiles(RECT, lots);
		// the inner ring (offset 25 inwards) is subdivided into Inner lots; the Border lots fill the band around it
		Polygon ring = poly(xz(25, 25, 25, 75, 135, 75, 135, 25));
		List<Geometry> inner = new ArrayList<>(), border = new ArrayList<>();
		for (SubdivisionResult r : lots)
			(r.type == Type.Inner ? inner : border).add(poly(r.vertices));
		assertTrue(inner.size() > 1 && border.size() > 8);
		assertEquals(0, GF.buildGeometry(inner).union().symDifference(ring).getArea(), 0.05);
		for (Geometry g : border)
			assertTrue(g.intersection(poly(RECT).getBoundary().buffer(0.01)).getLength() > 1);
	}

	@Test
	void offsetLotsTileAnLBlockWhoseFirstLotIsKeptWhole() {
		// seed 22: the first lot is too large and cannot be offset again, then the next lot misses the outline; the
		// start must stay, else the last lot runs over the first
		assertTiles(ELL, new Subdivider(attr(SubdivisionType.OFFSET, 22)).subdivide(ELL, WIDTHS[1]));
	}

	@Test
	void offsetLotsTakeTheHeightOfTheTriangleTheyLieIn() {
		// one corner raised: the block is cut along (0, 101)-(100, 0) into a flat triangle and one sloping up to
		// (100, 101); the inner corner (25, 76) lies in the sloping one, 0.18 from the flat one
		float[] block = { 0, 0, 0, 0, 0, 101, 100, 400, 101, 100, 0, 0 };
		SubdivisionAttributes a = attr(SubdivisionType.OFFSET, 0);
		a.SUBDIVISION_RECURSIVE = false;
		int found = 0;
		for (SubdivisionResult r : new Subdivider(a).subdivide(block, new float[4]))
			for (int i = 0; i < r.vertices.length; i += 3)
				if (r.vertices[i] == 25 && r.vertices[i + 2] == 76) {
					assertEquals(400 * (25 / 100f + 76 / 101f - 1), r.vertices[i + 1], 1e-3);
					found++;
				}
		assertTrue(found > 0);
	}

	@Test
	void noSubdivisionKeepsTheBlockAndSubdividingCutsTheConvexCorners() {
		SubdivisionAttributes a = attr(SubdivisionType.NONE, 0);
		a.CORNER_WIDTH = 5;
		List<SubdivisionResult> none = new Subdivider(a).subdivide(ELL, WIDTHS[1]);
		assertEquals(1, none.size());
		assertArrayEquals(ELL, none.get(0).vertices);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, none.get(0).origIndices);

		a.setSubdivisionMethodNoUpdate(SubdivisionType.RECURSIVE);
		List<Polygon> corners = new ArrayList<>();
		for (SubdivisionResult r : new Subdivider(a).subdivide(ELL, WIDTHS[1]))
			if (r.type == Type.Corner)
				corners.add(poly(r.vertices));
		// one triangle with a chord of CORNER_WIDTH at each convex corner, none at the reflex corner (80, 80)
		assertEquals(5, corners.size());
		for (int i = 0, k = 0; i < 6; i++) {
			if (i == 3)
				continue;
			Polygon c = corners.get(k++);
			assertTrue(c.getCoordinates()[1].equals2D(new Coordinate(ELL[3 * i], ELL[3 * i + 2])));
			assertEquals(5, c.getCoordinates()[0].distance(c.getCoordinates()[2]), 1e-3);
		}
		a.CORNER_WIDTH = 0;
		for (SubdivisionResult r : new Subdivider(a).subdivide(ELL, WIDTHS[1]))
			assertTrue(r.type != Type.Corner);
	}

	static String faces(CEGeometry g) {
		StringBuilder sb = new StringBuilder();
		float[] p = g.getVertexAttr()[0];
		int[] ix = g.getIndices()[0];
		for (int f = 0, at = 0; f < g.getFaceCount(); f++, sb.append('|'))
			for (int k = 0; k < g.getFaces()[0][f]; k++, at++)
				sb.append((int) p[3 * ix[at]]).append(',').append((int) p[3 * ix[at] + 2]).append(' ');
		return sb.toString();
	}

	static CEGeometry mesh(float[] xyz, int[] corners, int[] counts) {
		CEGeometry g = (CEGeometry) ScriptInterfaceShapes.createShape(null, new double[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		CEGeometry.setNoVertexAttr(g, xyz, corners, counts, null);
		return g;
	}

	@Test
	void cleanupShapeMergesVerticesAndRemovesDoubleColinearAndZeroFaces() {
		// square A (vertex 4 a near-copy of vertex 0), A reversed, square C with a colinear vertex, a flat triangle, A again
		CEGeometry g = mesh(xz(0, 0, 0, 10, 10, 10, 10, 0, 0.0005f, 0, 20, 0, 20, 10, 25, 10, 30, 10, 30, 0, 60, 0, 60, 5, 60, 10),
				new int[] { 4, 1, 2, 3, 3, 2, 1, 0, 5, 6, 7, 8, 9, 10, 11, 12, 0, 1, 2, 3 }, new int[] { 4, 4, 5, 3, 4 });
		ShapeCleanup sc = new ShapeCleanup();
		sc.cleanupShape(g, null, null, null, false);
		assertEquals("0,0 0,10 10,10 10,0 |20,0 20,10 30,10 30,0 |", faces(g));
		assertEquals(8, g.getVertexAttr()[0].length / 3);
		assertArrayEquals(new int[] { 0, -1, 1, -1, -1 }, sc.getFaceMappingIn());
		assertArrayEquals(new int[] { 0, 2 }, sc.getFaceMappingOut());
	}

	@Test
	void cleanupShapeMapsFacesAfterRemovingTwoDoublePairs() {
		// A, B, B, A: faces 3 and 2 go, the mappings drop them
		CEGeometry g = mesh(xz(0, 0, 0, 10, 10, 10, 10, 0, 20, 0, 20, 10, 30, 10, 30, 0),
				new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 4, 5, 6, 7, 0, 1, 2, 3 }, new int[] { 4, 4, 4, 4 });
		ShapeCleanup sc = new ShapeCleanup();
		sc.cleanupShape(g, null, null, null, false);
		assertEquals("0,0 0,10 10,10 10,0 |20,0 20,10 30,10 30,0 |", faces(g));
		assertArrayEquals(new int[] { 0, 1, -1, -1 }, sc.getFaceMappingIn());
		assertArrayEquals(new int[] { 0, 1 }, sc.getFaceMappingOut());
	}

	@Test
	void splitSelfIntersectTurnsABowTieIntoTwoTriangles() {
		CEGeometry g = mesh(xz(0, 0, 0, 10, 10, 10, 10, 0, 20, 0, 20, 10, 30, 0, 30, 10), new int[] { 0, 1, 2, 3, 4, 5, 6, 7 },
				new int[] { 4, 4 });
		int[] in = { 0, 1 }, out = { 0, 1 };
		new ShapeCleanup().runSplitSelfIntersect(g, null, true, in, out);
		assertEquals("0,0 0,10 10,10 10,0 |20,0 25,5 20,10 |25,5 30,0 30,10 |", faces(g));
	}
}
