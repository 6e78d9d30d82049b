/*
 * Runs AdvancedCleanup's edge intersection, coplanar splitting and complete cleanup on small sets
 * of squares in the xz plane, then compares the resulting faces as text. Each geometry holds one
 * vertex array and one index array, with per-face corner counts in getFaces()[0]; the faces helper
 * walks those counts to print every face as its corners, each followed by '|'.
 */
package com.talmetra.ceshape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.junit.jupiter.api.Test;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.ceshape.algos.AlgosTest;
import com.talmetra.ceui.HostApplication;

/** Edge intersection and coplanar splitting on two overlapping squares. */
class AlgosCleanupTest {
	{
		// JUnit makes a new instance for each test, so each test starts on a fresh scene.
		HostApplication.newScene();
	}

	static String faces(C3DGeometryData<?> d) {
		StringBuilder sb = new StringBuilder();
		float[] p = d.getVertexAttr()[0];
		int[] ix = d.getIndices()[0];
		// The index position "at" runs on across all faces while k counts the corners of face f;
		// the casts to int truncate fractional coordinates.
		for (int f = 0, at = 0; f < d.getFaces()[0].length; f++, sb.append('|'))
			for (int k = 0; k < d.getFaces()[0][f]; k++, at++)
				sb.append((int) p[3 * ix[at]]).append(',').append((int) p[3 * ix[at] + 2]).append(' ');
		return sb.toString();
	}

	@Test
	void intersectEdgesAndSplitCoplanarCutOverlappingFacesApart() {
		// Two 10-wide squares, the second shifted by 5 in x and z, so their outlines cross at
		// (5,10) and (10,5); the null third face array means no hole relations.
		C3DGeometryData<CEGeometry.Material> d = new C3DGeometryData<>(
				new float[][] { AlgosTest.xz(0, 0, 0, 10, 10, 10, 10, 0, 5, 5, 5, 15, 15, 15, 15, 5) },
				new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 } }, new int[][] { { 4, 4 }, { 0 }, null },
				new CEGeometry.Material[] { null });
		// Both faces are listed as crossed, and the two crossing points are inserted into both
		// outlines, as the next assertion shows.
		IntList crossed = AdvancedCleanup.intersectEdges(d, null, 0.1f, false, null);
		assertEquals("[0, 1]", crossed.toString());
		assertEquals("0,0 0,10 5,10 10,10 10,5 10,0 |5,5 5,10 5,15 15,15 15,5 10,5 |", faces(d));
		SortedIntMap<IntList> sources = new SortedIntMap<>();
		// Three regions result: square 0 without the overlap, the overlap from 5 to 10, and square
		// 1 without it; sources gets one entry for each region.
		AdvancedCleanup.splitCoplanar(d, null, null, 0.1f, 1.5f, crossed, sources);
		assertEquals("0,0 0,10 5,10 5,5 10,5 10,0 |10,10 10,5 5,5 5,10 |5,15 15,15 15,5 10,5 10,10 5,10 |", faces(d));
		assertEquals(3, sources.size());
	}

	/** As a merge with its edges cut (only the drawn face in scope): holes of other faces stay holes. */
	@Test
	void cleanupCompleteKeepsHoleRelationsOutsideItsScope() {
		// face 0 with hole 1; two overlapping squares 2 and 3 in scope
		C3DGeometryData<CEGeometry.Material> d = new C3DGeometryData<>(
				new float[][] { AlgosTest.xz(0, 0, 0, 10, 10, 10, 10, 0, 3, 3, 6, 3, 6, 6, 3, 6, 20, 0, 20, 10, 30, 10, 30, 0, 25, 5, 25, 15, 35, 15, 35, 5) },
				new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 } }, new int[][] { { 4, 4, 4, 4 }, { 0 }, { 0, 1, -1, -1 } },
				new CEGeometry.Material[] { null });
		// With only faces 2 and 3 in scope, they become three faces, five in all, while the
		// relation of face 0 to its hole 1 comes back unchanged.
		AdvancedCleanup.cleanupComplete(d, new IntList(new int[] { 2, 3 }), null, true, new SortedIntMap<>());
		assertEquals(5, d.getFaces()[0].length);
		assertEquals("[0, 1, -1, -1]", Arrays.toString(d.getFaces()[2]));
		// square 2 cuts face 0 in two: hole 1 (out of scope) goes with the piece it lies in
		d = new C3DGeometryData<>(new float[][] { AlgosTest.xz(0, 0, 0, 10, 10, 10, 10, 0, 6, 3, 9, 3, 9, 6, 6, 6, 5, -1, 5, 11, 15, 11, 15, -1) },
				new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 } }, new int[][] { { 4, 4, 4 }, { 0 }, { 0, 1, -1, -1 } },
				new CEGeometry.Material[] { null });
		AdvancedCleanup.cleanupComplete(d, new IntList(new int[] { 2 }), null, true, new SortedIntMap<>());
		assertEquals("0,0 0,10 5,10 5,0 |10,10 10,0 5,0 5,10 |6,3 9,3 9,6 6,6 |5,-1 5,0 10,0 10,10 5,10 5,11 15,11 15,-1 |", faces(d));
		// Square 2 spans x 5 to 15, so face 0 splits along x = 5; the hole spans x 6 to 9 and so
		// lies in the right piece, now face 1, while the hole itself is now face 2.
		assertEquals("[1, 2, -1, -1]", Arrays.toString(d.getFaces()[2]));
	}
}
