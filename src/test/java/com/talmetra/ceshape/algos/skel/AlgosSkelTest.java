/*
 * Subdivides the test blocks with the skeleton method and checks that the lots tile each block and
 * that every lot has frontage on the outline. It also checks that a wider street on the short edge
 * takes more lots, runs ShowSkel's main and counts red pixels in one paint of its panel, and runs
 * SkelUtils.main with standard output captured to read its hit count.
 */
package com.talmetra.ceshape.algos.skel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.SwingUtilities;

import org.corebounce.math.Vector2Df;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;

import com.talmetra.ceshape.algos.AlgosTest;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.ceshape.algos.SubdivisionResult;
import com.talmetra.ceui.HostApplication;

/** Skeleton subdivision on the blocks of AlgosTest, and the two debug mains of this package. */
class AlgosSkelTest {
	{
		// A fresh scene for each test instance.
		HostApplication.newScene();
	}

	/**
	 * Default attributes with only the method switched to SKELETON.
	 */
	static List<SubdivisionResult> skeleton(float[] block, float[] widths) {
		SubdivisionAttributes a = new SubdivisionAttributes();
		a.setSubdivisionMethodNoUpdate(SubdivisionType.SKELETON);
		return new SkelSubdivider(a).subdivide(block, widths);
	}

	/** Length of the lot's outline that runs along the block edge from corner i to corner i+1 (all edges: -1). */
	static double frontage(SubdivisionResult lot, float[] block, int i) {
		// With i of 0 or more, only the segment between the boundary's coordinates i and i+1 is
		// kept; the ring repeats its first coordinate, so the last edge is also reachable. The
		// 0.01 buffer lets lot edges on the outline count despite rounding.
		Geometry outline = AlgosTest.poly(block).getBoundary();
		if (i >= 0)
			outline = outline.getFactory().createLineString(new org.locationtech.jts.geom.Coordinate[] {
					outline.getCoordinates()[i], outline.getCoordinates()[i + 1] });
		return AlgosTest.poly(lot.vertices).getBoundary().intersection(outline.buffer(0.01)).getLength();
	}

	@Test
	void skeletonLotsTileTheBlockAndEachHasAStreet() {
		for (int k = 0; k < AlgosTest.BLOCKS.length; k++) {
			List<SubdivisionResult> lots = skeleton(AlgosTest.BLOCKS[k], AlgosTest.WIDTHS[k]);
			AlgosTest.assertTiles(AlgosTest.BLOCKS[k], lots);
			assertTrue(lots.size() > 10);
			for (SubdivisionResult r : lots) {
				assertEquals(SubdivisionResult.Type.Border, r.type);
				// Every lot must run along the block outline for more than 1 unit.
				assertTrue(frontage(r, AlgosTest.BLOCKS[k], -1) > 1);
			}
		}
	}

	@Test
	void theWiderStreetTakesItsCorners() {
		// on its own the short edge 0 loses both corners to the longer edges; with the widest street it takes them
		float[] block = AlgosTest.STREET;
		// STREET's edge 0 runs from (0,0) to (0,90), shorter than the 200-long edges next to it;
		// each count is the number of lots with frontage on it.
		int plain = 0, wide = 0;
		for (SubdivisionResult r : skeleton(block, new float[4]))
			plain += frontage(r, block, 0) > 1 ? 1 : 0;
		for (SubdivisionResult r : skeleton(block, new float[] { 12, 0, 0, 0 }))
			wide += frontage(r, block, 0) > 1 ? 1 : 0;
		assertEquals(2, plain);
		assertTrue(wide > 3);
	}

	@Test
	void showSkelDrawsItsFaceWhereMainLooks() throws Exception {
		ShowSkel.main(new String[0]);
		// Each invokeAndWait returns only after the events queued before it have run, so waiting
		// twice lets queued work settle before the frame is checked.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
		try {
			assertTrue(ShowSkel.frame.isVisible());
			assertEquals(1, ShowSkel.instance.toDraw.size());
			assertEquals(new Vector2Df(100, 100), ShowSkel.instance.offset);
			BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			// Paints the panel into an 800 by 600 image on the Swing thread, then counts pixels
			// that are strongly red.
			SwingUtilities.invokeAndWait(() -> ShowSkel.instance.paint(img.getGraphics()));
			int red = 0;
			for (int x = 0; x < 800; x++)
				for (int y = 0; y < 600; y++) {
					java.awt.Color c = new java.awt.Color(img.getRGB(x, y));
					red += c.getRed() > 200 && c.getGreen() < 120 && c.getBlue() < 120 ? 1 : 0;
				}
			assertTrue(red > 50, "red edge pixels: " + red);
		} finally {
			// The frame is disposed even when an assertion fails.
			SwingUtilities.invokeAndWait(ShowSkel.frame::dispose);
		}
	}

	@Test
	void skelUtilsMainHitsAboutOneThirtySecondOfItsPoints() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures standard output, restored in finally, to parse what main prints.
		System.setOut(new PrintStream(buf));
		try {
			SkelUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The last line holds the hit count and 3125.0; every earlier line is one hit, so the
		// count must equal the number of lines minus one and lie within 300 of 3125.
		String[] lines = buf.toString().split("\n");
		String[] last = lines[lines.length - 1].trim().split(" ");
		assertEquals("3125.0", last[1]);
		int hits = Integer.parseInt(last[0]);
		assertEquals(lines.length - 1, hits);
		assertTrue(Math.abs(hits - 3125) < 300, "hits " + hits);
	}
}
