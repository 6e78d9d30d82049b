/*
 * Splits a polygon, given as x,y,z triples, into lots and returns each one as a SubdivisionResult
 * at the configured elevation. subdivide rejects outlines with a vertex angle under one degree or
 * crossing edges. Depending on the method in attributes, it then cuts sharp corners off as
 * triangles, insets the outline to cut a ring of lots between the outer and inner contours, and
 * recursively halves large pieces along lines placed on a minimal bounding rectangle. random is
 * recreated from attributes.SEED and splitId is reset to 2 on each call, so one call's draws and
 * ids don't carry over to the next. Each node keeps the index of the input vertex it derives from
 * and a split marker, where 1 marks street edges that influence where cuts are placed.
 */
package com.talmetra.ceshape.algos;

import com.esri.prt.clients.ce.ThreadSafeDomain;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.lib3d2.tesselator.C3DGLUTessellator;
import org.corebounce.math.Vector3Df;

/**
 * attributes is only read, while random and splitId are instance fields rewritten during a call,
 * so overlapping subdivide calls on one instance would interleave them.
 */
public class Subdivider implements ISubdivider {


	/**
	 * Sorts node lists by descending area(): a larger lhs returns -1 so it comes first, and equal
	 * areas return 0. Because area() is signed, a polygon wound the other way has negative area
	 * and sorts after every positive one.
	 */
	class shapesAreaComparator implements Comparator<List<SubdivisionNode>> {
		@Override
		public int compare(List<SubdivisionNode> lhs, List<SubdivisionNode> rhs) {
			float lhsArea = area(lhs);
			float rhsArea = area(rhs);
			if (lhsArea < rhsArea) {
				return 1;
			} else if (lhsArea > rhsArea) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	private SubdivisionAttributes attributes;
    private Random random;
	/**
	 * Starts at 2, the value addCorners stamps on its cut points; subdivide then increments it, so
	 * split() and the inset lots hand out 3 and above while 0, 1 and 2 keep their fixed meanings.
	 */
	private int splitId = 2;
	/**
	 * Up direction passed to the tessellator; the intersection and area tests in this class work
	 * on X and Z and treat Y as height.
	 */
	private static final float[] UP_DIR = { 0.0f, 1.0f, 0.0f };

	/**
	 * Pairs a working node list with the seed that subdivideRecOBB reseeds random from. The list
	 * constructor keeps the given list itself, so later edits through the block change the
	 * caller's list as well.
	 */
	private static class Block {
		ArrayList<SubdivisionNode> sdNodes;
		private int seed;

		Block(int maxNodes, int seed) {
			sdNodes = new ArrayList<SubdivisionNode>(maxNodes);
			this.seed = seed;
		}

		Block(ArrayList<SubdivisionNode> sdNodes, int seed) {
			this.sdNodes = sdNodes;
			this.seed = seed;
		}

		void addNode(Vector3Df v, int idx, int split) {
			addNode(new SubdivisionNode(v, idx, split));

		}

		private void addNode(SubdivisionNode subdivisionNode) {
			sdNodes.add(subdivisionNode);
		}

		int getSeed() {
			return seed;
		}

	}

	/**
	 * One polygon vertex: idx holds the input vertex index it derives from, or -1 for many created
	 * points, and split is a marker compared between neighbouring nodes, with 0 for input
	 * vertices, 1 for the street marker, 2 for corner cuts and larger values for cut lines.
	 */
	static class SubdivisionNode {
		public Vector3Df pos;
		public int idx;
		public int split;

		// Note: When using the SubdivisionNode(int idx, int split)
		// constructor, remember to set
		// the pos in the object after its instantiated.
		public SubdivisionNode(int idx, int split) {
			Vector3Df v = new Vector3Df();
			v.set(0, 0, 0); // to get it initialized. value will get overwritten
			assign(v, idx, split);
		}

		/**
		 * Stores the given vector itself rather than a copy, which is why split() wraps positions
		 * in new Vector3Df(...) when two lots must not share one.
		 */
		public SubdivisionNode(Vector3Df pos, int idx, int split) {
			assign(pos, idx, split);
		}

		public void assign(Vector3Df position, int idx, int split) {
			this.pos = position;
			this.idx = idx;
			this.split = split;
		}
	}

	public Subdivider(SubdivisionAttributes attributes) {
		super();
		this.attributes = attributes;
	}

    /**
     * Returns null when the outline has a vertex angle under one degree or two non-adjacent edges
     * crossing; otherwise it returns the lots in the order they were produced. fs holds the
     * outline as x,y,z triples and also serves as the terrain that inset points take their heights
     * from.
     */
    @Override
	public List<SubdivisionResult> subdivide(float[] fs, float[] fs2) {
		// A fresh generator per call makes the random draws depend only on the attributes, not on
		// earlier calls.
		random = new Random(attributes.SEED);

		List<SubdivisionResult> result = new ArrayList<SubdivisionResult>();

		// Reset every time so that the same seed yields the same split ids.
		splitId = 2;

		// Midpoint of the lot area range; 200 and 600 give 400, and inset lots below it are kept
		// as they are.
		final float avgLotArea = 0.5f * (attributes.LOT_AREA_MAX + attributes.LOT_AREA_MIN);
		// Integer division drops a trailing partial triple; 12 floats give 4 nodes with idx 0 to 3
		// and split 0.
		final int numNodes = fs.length / 3;

		Block block = new Block(numNodes, attributes.SEED);

		boolean subdivide = false;
		boolean subdivide2 = false;
		for (int i = 0; i < numNodes; i++) {
			Vector3Df v = new Vector3Df(fs, i * 3);
			block.addNode(v, i, 0);
		}

		subdivide = attributes.getSubdivisionMethod() == SubdivisionAttributes.SubdivisionType.OFFSET;

		subdivide2 = attributes.getSubdivisionMethod() == SubdivisionAttributes.SubdivisionType.RECURSIVE;

		// OFFSET with SUBDIVISION_RECURSIVE enables both flags, so oversized inset lots are halved
		// further.
		subdivide2 = subdivide2 || (attributes.getSubdivisionMethod() == SubdivisionAttributes.SubdivisionType.OFFSET && attributes.SUBDIVISION_RECURSIVE);

		// The check runs on the untouched outline, before corners are cut, and a rejected outline
		// yields null rather than an empty list.
		if (nodeListHasNearZeroAngle(block.sdNodes) || nodeListSelfIntersects(block.sdNodes)) {
			return null;
		}

		// Bypass algo.
		if (!subdivide2 && !subdivide) {
			// With neither method chosen, the whole outline becomes one lot and no corners are
			// cut.
			addToResult(block.sdNodes, result);
			return result;
		}

		// addCorners appends the corner triangles to result and rewrites block.sdNodes in place.
		// The increment afterwards keeps later cut ids from reusing the corner id 2.
		addCorners(block, result);
		splitId++;

		if (subdivide) {
			// A zero or negative offset width skips the inset pass and falls through to plain
			// halving or to a single lot.
			if (attributes.OFFSET_WIDTH > 0) {
				List<List<SubdivisionNode>> splitLots = new ArrayList<List<SubdivisionNode>>();
				// A true result means failure; on success splitLots holds the ring of lots and,
				// last, the inner contour.
				boolean subdivFailed = subdivideInsetRec(block.sdNodes, fs, splitLots);

				if (!subdivFailed) {
					int numLots = splitLots.size();
					for (int i = 0; i < numLots; ++i) {
						final float area = area(splitLots.get(i));
						// Lots under the average size are kept whole. The inner contour, stored in
						// splitLots, is judged by the same rule, so a large interior is halved
						// when recursion is on.
						if (area < 1 * avgLotArea) {
							addToResult(splitLots.get(i), result);
						} else if (subdivide2) {

							// The cast holds because subdivideInsetRec fills splitLots only with
							// ArrayList instances. Each piece starts from the global SEED with
							// breakCaseMinAngle false, so its nodes are neither rotated nor
							// simplified.
							@SuppressWarnings("unchecked")
							ArrayList<SubdivisionNode> lot = (ArrayList<SubdivisionNode>) splitLots.get(i);
							Block tBlock = new Block(lot, attributes.SEED);
							subdivideRecOBB(tBlock, false, true, result);
						} else {
							addToResult(splitLots.get(i), result);
						}
					}
					return result;
				} else // error
				{
					// Any lots gathered before the failure are dropped and the whole block is
					// halved instead. subdivideRecOBB reseeds random, so the draws spent in the
					// failed pass don't shift its result.
					subdivideRecOBB(block, true, true, result);
				}
			} else if (subdivide2) {
				subdivideRecOBB(block, true, true, result);
			} else {
				addToResult(block.sdNodes, result);
			}
		} else if (subdivide2) {
			subdivideRecOBB(block, true, true, result);
		}
		return result;
	}

	/**
	 * Compares X and Z only, and exactly, so points that differ just in height count as the same.
	 */
	private static boolean eq2(float[] a, float[] b) {
		return (a[0] == b[0] && a[2] == b[2]);
	}

	/**
	 * Intersects segments E1-E2 and F1-F2 in the XZ plane; T[0] is the parameter along E, T[1] the
	 * parameter along F, and P is the point on F, with Y interpolated along F. Only crossings
	 * strictly inside both segments return true, but P and T are still written whenever the
	 * segments share no end point and are not parallel. Example: E (0,0)-(2,0) and F (1,-1)-(1,1)
	 * in x,z give D 4, T 0.5 and 0.5, and P (1,0,0).
	 */
	private static boolean lineLineIntersect2dXZ(
			float[] E1, float[] E2,
			float[] F1, float[] F2,
			float[] P,
			float[] T) {

		// Segments sharing an end point are not considered intersecting.
		if (eq2(E1, F1) || eq2(E1, F2) || eq2(E2, F1) || eq2(E2, F2))
			return false;

		float[] Q = new float[2];
		float[] u = new float[2];
		Q[0] = E2[0] - E1[0];
		Q[1] = E2[2] - E1[2];
		u[0] = F2[0] - F1[0];
		u[1] = F2[2] - F1[2];

		// D is the 2D cross product of the two directions; zero means parallel or coincident
		// segments, which are never reported as crossing.
		float D = u[1] * Q[0] - u[0] * Q[1];
		if (D == 0)
			return false; // parallel or coincident

		float[] w = new float[2];
		w[0] = E1[0] - F1[0];
		w[1] = E1[2] - F1[2];

		T[0] = (u[0] * w[1] - u[1] * w[0]) / D;
		T[1] = (Q[0] * w[1] - Q[1] * w[0]) / D;

		P[0] = F1[0] + T[1] * u[0];
		P[1] = F1[1] + T[1] * (F2[1] - F1[1]);
		P[2] = F1[2] + T[1] * u[1];

		// Parameters of exactly 0 or 1 are excluded, so a touch at an end point does not count.
		if (T[0] <= 0f || T[0] >= 1f || T[1] <= 0f || T[1] >= 1f)
			return false; // outside the segments

		return true;
	}

	private static boolean lineLineIntersect2dXZ(
			float[] E1, float[] E2,
			float[] F1, float[] F2,
			float[] P) {
		float[] T = new float[2];
		return lineLineIntersect2dXZ(E1, E2, F1, F2, P, T);
	}

	/**
	 * At each vertex, takes the angle between the vectors to its previous and next neighbours;
	 * under one degree means a spike folding back on itself, and the outline is rejected.
	 */
	private static boolean nodeListHasNearZeroAngle(ArrayList<SubdivisionNode> nodes) {
		int n = nodes.size();
		for (int i = 0; i < n; i++) {
			int i1 = (i + 1) % n;
			int i2 = (i - 1 + n) % n;
			// angle below one degree
			if (nodes.get(i).pos.sub(nodes.get(i2).pos).normalize().angle(nodes.get(i).pos.sub(nodes.get(i1).pos).normalize()) < 0.017453292f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each edge i, j from 2 to n-2 visits every edge that shares no vertex with it, so
	 * adjacent edges are never tested; a 4-gon compares only edges 0-2 and 1-3, each twice. The
	 * first crossing found stops both loops.
	 */
	private static boolean nodeListSelfIntersects(ArrayList<SubdivisionNode> nodes) {
		// check simple polygon condition
		boolean selfIntersect = false;
		Vector3Df I = new Vector3Df();
		int n = nodes.size();
		for (int i = 0; i < n; ++i) {
			boolean crosses = false;
			int i_next = (i + 1) % n;

			for (int j = 2; j < n - 1; ++j) {
				int j0 = (i + j) % n;
				int j1 = (j0 + 1) % n;
				crosses = lineLineIntersect2dXZ(
						nodes.get(i).pos.c,
						nodes.get(i_next).pos.c,
						nodes.get(j0).pos.c,
						nodes.get(j1).pos.c,
						I.c);

				if (crosses) {
					selfIntersect = true;
					break;
				}
			}
			if (selfIntersect) {
				break;
			}
		}
		return selfIntersect;
	}

	/**
	 * Perimeter including the closing edge from the last node back to the first, used to turn
	 * contour positions into fractions.
	 */
	private static float nodeListPolygonLength(ArrayList<SubdivisionNode> nodes) {
		float length = 0.0f;
		int n = nodes.size();
		for (int i = 0; i < n; i++) {
			int i_next = (i + 1) % n;
			length += nodes.get(i).pos.distance(nodes.get(i_next).pos);
		}
		return length;
	}

	// Cuts lots between the inset contour and the outer contour.
	// return value: true means error occured
	// false means no error
	private boolean subdivideInsetRec(ArrayList<SubdivisionNode> lotNodes, float[] ff, List<List<SubdivisionNode>> splitLots) {
		ArrayList<SubdivisionNode> innerNodes = new ArrayList<SubdivisionNode>();

		// A failing offset leaves splitLots untouched.
		if (computeInsetCGAL(lotNodes, ff, innerNodes)) { // error handling
			return true;
		}

		final float innerlength = nodeListPolygonLength(innerNodes);
		final float outerLength = nodeListPolygonLength(lotNodes);
		int numIters = 0;
		final float avgLotArea = 0.5f * (attributes.LOT_AREA_MAX + attributes.LOT_AREA_MIN);
		final float lotAreaRange = attributes.LOT_AREA_MAX - attributes.LOT_AREA_MIN;
		// Lot dimensions estimated from the offset width, expressed as fractions
		// of the inner contour length.
		final float AVG_LOT_DIM_APPROX = Math.max(avgLotArea / Math.max(attributes.OFFSET_WIDTH, 1.0f), 1.0f) / innerlength;
		final float LOT_AREA_RANGE_APPROX = lotAreaRange / Math.max(attributes.OFFSET_WIDTH, 1.0f) / innerlength;
		final float MIN_LOT_WIDTH_APPROX = Math.max(attributes.LOT_MIN_WIDTH, 1.0f) / innerlength;

		// Create a buffer at the beginning of the contour.
		float border1 = 0.0f;
		// Each step adds half a random lot width, 0.025 to 0.05 in the example above, so one step
		// already clears half the minimum width of 0.0125.
		while (border1 < MIN_LOT_WIDTH_APPROX * 0.5f && border1 <= 1.0f) {
			border1 += 0.5f * (AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX);

			numIters++;
			if (numIters > 10000) {
				return true; // ERROR!
			}
		}
		// The ring closes at firstBorder + 1, so the last lot ends exactly where the first one
		// begins.
		float firstBorder = border1;
		float border2 = border1;

		// border2 grows by whole random lot widths until the first lot is at least the minimum
		// width long; in the example, one step of 0.05 to 0.1 suffices.
		while ((border2 - border1) < MIN_LOT_WIDTH_APPROX && border2 <= 1.0f) {
			border2 += AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX;

			numIters++;
			if (numIters > 10000) {
				return true; // ERROR!
			}
		}

		Vector3Df vdir = new Vector3Df();

		Vector3Df nrm1 = new Vector3Df();
		Vector3Df nrm2 = new Vector3Df();

		ArrayList<ArrayList<SubdivisionNode>> newLots = new ArrayList<ArrayList<SubdivisionNode>>();

		boolean isLastLot = false;
		boolean atLeastOneRoom = false;

		float[] ttu = new float[2];

		// Needed to make deterministic
		int backupSplitId = splitId;

		// Lot ids come from backupSplitId plus the number of accepted lots, so retries and the
		// nested calls on big lots, which advance splitId, leave this ring's ids unchanged.
		while (!isLastLot) {
			numIters++;
			if (numIters > 10000) {
				return true; // ERROR!
			}
			// It's the last lot if the remaining part of the contour is too short.
			if (firstBorder + 1.0f - border2 < 0.5f * AVG_LOT_DIM_APPROX ||
					firstBorder + 1.0f - border2 < 0.5f * MIN_LOT_WIDTH_APPROX ||
					border2 > 1.0f) {
				// Example: firstBorder 0.03 and border2 0.99 leave 0.04, more than half the
				// average width of 0.025, so another lot follows. A border2 past 1.0 or a shorter
				// rest makes this the last lot, stretched to close the ring.
				border2 = firstBorder + 1.0f; // go to the end
				isLastLot = true;
			}

			ArrayList<SubdivisionNode> newLotNodes = new ArrayList<SubdivisionNode>();
			ArrayList<SubdivisionNode> tracingNodes;
			// ttu receives the distances from the lot's end point to the two vertices of the inner
			// edge it lies on.
			tracingNodes = getNodesOnContourBetweenLambdas(innerNodes, innerlength, border1, border2, ttu);

			// The end lies too close to an inner contour vertex: extend the lot.
			if (Math.min(ttu[0], ttu[1]) < 1 && !isLastLot) {
				border2 += AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX;
				continue;
			}

			// null means the walk didn't reach the end lambda within two laps.
			if (tracingNodes == null) {
				return true; // ERROR
			}

			if (tracingNodes.size() < 2) {
				return true; // ERROR
			}

			// Reversing puts the inner section from border2 back to border1, so appending the
			// outer points found from border1's ray to border2's ray closes the lot as one ring.
			for (int i = 0; i < tracingNodes.size(); ++i) {
				newLotNodes.add(tracingNodes.get(tracingNodes.size() - i - 1));
			}

			int n = tracingNodes.size() - 1;

			vdir.set((tracingNodes.get(0).pos.sub(tracingNodes.get(1).pos)).normalize());
			// nrm1 is the inner direction at the lot start turned a quarter turn in XZ, (x,z) to
			// (z,-x), and nrm2 is the same at the end; these give the rays along which the lot's
			// side edges meet the outer contour.
			nrm1.set(vdir.c[2], vdir.c[1], -1.0f * vdir.c[0]);

			vdir.set((tracingNodes.get(n - 1).pos.sub(tracingNodes.get(n).pos)).normalize());
			nrm2.set(vdir.c[2], vdir.c[1], -1.0f * vdir.c[0]);

			// Unique split IDs
			int uid1 = backupSplitId + newLots.size();
			// Neighbouring lots share the id of their common side: lot k uses backup+k and
			// backup+k+1, and the last lot closes back to backup. Example: backup 3 and five lots
			// give 3-4, 4-5, 5-6, 6-7 and 7-3.
			int uid2 = isLastLot ? backupSplitId : uid1 + 1;

			ArrayList<SubdivisionNode> lotByOffset = getLotNodesOnExtContour(lotNodes, outerLength, attributes.OFFSET_WIDTH, tracingNodes.get(0).pos, nrm1,
					tracingNodes.get(n).pos, nrm2, uid1, uid2);

			// No ray matched the outer contour. Before the first accepted lot, the whole start
			// slides forward and firstBorder moves with it; afterwards, only the current lot is
			// lengthened.
			if (lotByOffset == null) {
				if (!atLeastOneRoom) {
					// Move the start of the lot forward.
					border1 += 0.5f * (AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX);

					border2 = border1;
					firstBorder = border1;

					while ((border2 - border1) < MIN_LOT_WIDTH_APPROX && border2 <= 1.0f) {
						border2 = border1 + (AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX);

						numIters++;
						if (numIters > 10000) {
							return true; // ERROR!
						}
					}
					continue;
				}
				border2 += AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX;
			} else {
				// sanity check: the lot depth should be approx equal to the
				// offset width.
				if (Math.abs(tracingNodes.get(n).pos.distance(
						lotByOffset.get(lotByOffset.size() - 1).pos.c[0],
						tracingNodes.get(n).pos.c[1],
						lotByOffset.get(lotByOffset.size() - 1).pos.c[2])
						- attributes.OFFSET_WIDTH) > 1) {

					// The depth is measured from the inner end point to the last outer point using
					// the inner point's own height, so only the horizontal distance counts. If it
					// is off by more than one unit, the lot is lengthened and retried.
					border2 += AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX;

					continue;
				}

				int resultNewLotCnt = lotByOffset.size();
				for (int i = 0; i < resultNewLotCnt; ++i) {
					newLotNodes.add(lotByOffset.get(i));
				}

				// area() is signed, so the 2000 threshold is compared with the signed value.
				float newLotArea = area(newLotNodes);

				// A lot above 2000 area units is offset again. If that succeeds, its own lots and
				// inner contour go into splitLots directly and the lot itself is not kept.
				if (newLotArea > 2000) {
					// Keep the lot as a whole only if it can't be subdivided itself.
					List<List<SubdivisionNode>> subLots = new ArrayList<List<SubdivisionNode>>();
					// The nested call starts its own iteration count, samples heights on the same
					// terrain ff, reuses the shared random and advances splitId itself.
					if (subdivideInsetRec(newLotNodes, ff, subLots)) {
						newLots.add(newLotNodes);
					} else {
						splitLots.addAll(subLots);
					}
				} else {
					newLots.add(newLotNodes);
				}
				if (!atLeastOneRoom) {
					atLeastOneRoom = true;
				}

				// Got a valid lot; the next one starts at its end.
				border1 = border2;
				// The next lot is again grown to at least the minimum width.
				while ((border2 - border1) < MIN_LOT_WIDTH_APPROX && border2 <= 1.0f) {
					border2 += AVG_LOT_DIM_APPROX + (float) random.nextDouble() * LOT_AREA_RANGE_APPROX;

					numIters++;
					if (numIters > 10000) {
						return true; // ERROR!
					}
				}
			}
		}
		// Reserves the ids this ring used; backup 3 with five lots moves splitId to 8.
		splitId += newLots.size(); // adding to deterministic splitId

		int count = newLots.size();

		// Sub-lots already added for a big lot stay in splitLots, but both callers discard
		// splitLots when true comes back.
		if (count < 3) { // lots with less than 3 are not good lots
			return true; // ERROR
		}

		for (int i = 0; i < count; ++i) {
			splitLots.add(newLots.get(i));
		}
		// The inner contour is appended last, so callers treat the block's interior as one more
		// lot.
		splitLots.add(innerNodes);
		return false;
	}

	/**
	 * Walks the outer contour for up to two laps. In state 0 it looks for the outer edge hit by
	 * the ray from leftNode along leftNodeNormal at about REQ_LOT_DEPTH. It then copies outer
	 * vertices until the ray from rightNode hits an edge at that depth, and returns the left
	 * point, the vertices and the right point. E1 and E2 only fix the ray directions: T[0] is only
	 * checked to be positive, so the depth test decides the distance.
	 */
	private static ArrayList<SubdivisionNode> getLotNodesOnExtContour(ArrayList<SubdivisionNode> outterContour, final float outterLength, final float REQ_LOT_DEPTH,
			Vector3Df leftNode, Vector3Df leftNodeNormal, Vector3Df rightNode, Vector3Df rightNodeNormal, int uid1, int uid2) {
		ArrayList<SubdivisionNode> newLotNodes = new ArrayList<SubdivisionNode>();

		Vector3Df E1 = new Vector3Df(); // segment end points
		Vector3Df E2 = new Vector3Df();

		E1.set(leftNode.add(leftNodeNormal));
		E2.set(rightNode.add(rightNodeNormal));

		int n = outterContour.size();
		SubdivisionNode so;
		SubdivisionNode snext;
		Vector3Df P = new Vector3Df();
		float[] T = new float[2];
		int state = 0;
		for (int i = 0; i < 2 * n; ++i) {
			so = outterContour.get(i % n);
			snext = outterContour.get((i + 1) % n);
			if (state == 0) {
				// The return value is ignored and T is read directly, because the strict 0 to 1
				// range along the ray is not wanted.
				lineLineIntersect2dXZ(leftNode.c, E1.c, so.pos.c, snext.pos.c, P.c, T);
				if (T[0] <= 0 || T[1] <= 0f || T[1] >= 1f) {
					continue; // outside the segments
				}
				float offsetDist = Math.abs(leftNode.distance(P.c[0], leftNode.c[1], P.c[2]) - REQ_LOT_DEPTH);

				if (offsetDist < 1) {
					// The left point inherits the idx of the outer edge's start and the left side
					// id. The right point below gets -1 and the right id, and copied outer
					// vertices keep their idx with split 0.
					SubdivisionNode newNode = new SubdivisionNode(so.idx, uid1);
					newNode.pos.set(P);
					newLotNodes.add(newNode);
					state = 1;
				}
			}

			// Checked on the same edge right after a left hit, so a lot whose two sides land on
			// one outer edge has no outer vertex between them.
			if (state != 0) {

				lineLineIntersect2dXZ(rightNode.c, E2.c, so.pos.c, snext.pos.c, P.c, T);

				if (T[0] <= 0f || T[1] <= 0f || T[1] >= 1f) {
					// outside the segments
				} else {
					float offsetDist = Math.abs(rightNode.distance(P.c[0], rightNode.c[1], P.c[2]) - REQ_LOT_DEPTH);

					if (offsetDist < 1) {
						SubdivisionNode newNode = new SubdivisionNode(-1, uid2);
						newNode.pos.set(P);
						newLotNodes.add(newNode);
						return newLotNodes;
					}
				}
			}

			// Reached only while the right ray has not yet hit, so the vertex ending this edge
			// lies between the two lot sides.
			if (state != 0) {
				// outer contour vertex between the two ends
				SubdivisionNode newNode = new SubdivisionNode(snext.idx, 0);
				newNode.pos.set(snext.pos);
				newLotNodes.add(newNode);
			}
		}
		return null; // treated as an error by the caller
	}

	/**
	 * Lambdas are fractions of contourLength, and the ring is walked twice so endLambda may go up
	 * to 2. With a 10 by 10 square (length 40), 0.1 to 0.35 gives a point 4 along edge 0, vertex
	 * 1, and a point 4 along edge 1; endDistances becomes 4 and 6. All nodes get idx -1 and split 1,
	 * and endDistances is only written on success.
	 */
	private static ArrayList<SubdivisionNode> getNodesOnContourBetweenLambdas(
			ArrayList<SubdivisionNode> contour,
			final float contourLength,
			final float startLambda,
			final float endLambda,
			float[] endDistances) {
		int nodeCount = contour.size();
		float currentLambda = 0;
		boolean started = false;
		ArrayList<SubdivisionNode> newLotNodes = new ArrayList<SubdivisionNode>();
		Vector3Df edgeVec = new Vector3Df();
		// Two laps let a lot run past the contour's first vertex; lambdas keep growing beyond 1 on
		// the second lap.
		for (int n = 0; n < 2 * nodeCount; ++n) {
			int n0 = n % nodeCount;
			int n1 = (n + 1) % nodeCount;
			edgeVec.set(contour.get(n1).pos.sub(contour.get(n0).pos));
			float newLambda = currentLambda + contour.get(n0).pos.distance(contour.get(n1).pos) / contourLength;

			if (!started && newLambda > startLambda) {
				// beginning of the lot lies on this edge
				Vector3Df newPos = new Vector3Df();
				// Linear interpolation on the edge: with lambdas 0.0 and 0.25 at its ends, a
				// startLambda of 0.1 lands 40 percent along it.
				newPos.set(contour.get(n0).pos.add(edgeVec.mul((startLambda - currentLambda) / (newLambda - currentLambda))));
				SubdivisionNode newNode = new SubdivisionNode(-1, 1);
				newNode.pos.set(newPos);
				newLotNodes.add(newNode);
				started = true;
			}
			if (started) {
				// The comparison is strict, so an end falling exactly on a vertex is placed at the
				// start of the next edge after that vertex was already added. This gives
				// endDistances[0] of 0, which makes the caller push the lot end on except on the
				// last lot.
				if (newLambda > endLambda) {
					// end of the lot lies on this edge
					Vector3Df newPos = new Vector3Df();
					newPos.set(contour.get(n0).pos.add(edgeVec.mul((endLambda - currentLambda) / (newLambda - currentLambda))));
					SubdivisionNode newNode = new SubdivisionNode(-1, 1);
					newNode.pos.set(newPos);
					newLotNodes.add(newNode);

					// distances of the end point to the edge vertices
					endDistances[0] = newPos.distance(contour.get(n0).pos);
					endDistances[1] = newPos.distance(contour.get(n1).pos);
					return newLotNodes;
				} else {
					SubdivisionNode newNode = new SubdivisionNode(-1, 1);
					newNode.pos.set(contour.get(n1).pos);
					newLotNodes.add(newNode);
				}
			}
			currentLambda = newLambda;

		}
		// treated as an error by the caller
		return null;
	}

	// Computes the inset contour via the offset service and samples its height
	// on the terrain; returns true on error.
	private boolean computeInsetCGAL(ArrayList<SubdivisionNode> lotNodes, float[] ff, ArrayList<SubdivisionNode> innerNodes) {
		// innerNodes is cleared first, so it comes back empty on a null offset result. The outline
		// is handed over in reverse vertex order and the offset points are read back from last to
		// first. Heights come from the terrain outline ff, triangulated once per call, so inner
		// points sit on that surface.
		innerNodes.clear();
		int n = lotNodes.size();
		float[] coords = new float[3 * n];
		for (int i = 0; i < n; i++) {
			coords[3 * i] = lotNodes.get(n - i - 1).pos.c[0];
			coords[3 * i + 1] = lotNodes.get(n - i - 1).pos.c[1];
			coords[3 * i + 2] = lotNodes.get(n - i - 1).pos.c[2];
		}
		float[] offset = ThreadSafeDomain.computeOffset(attributes.OFFSET_WIDTH, coords);
		if (offset == null) {
			return true;
		}
		int[] indices = C3DGLUTessellator.tessellate(ff, UP_DIR).indices;
		for (int i = offset.length / 3 - 1; i >= 0; i--) {
			float x = offset[3 * i];
			float z = offset[3 * i + 2];
			float height = SubdivUtils.getHeightAt(x, z, ff, indices);
			// Inner-contour nodes carry the street marker 1 and no input index.
			SubdivisionNode node = new SubdivisionNode(-1, 1);
			node.pos.set(x, height, z);
			innerNodes.add(node);
		}
		return false;
	}

	/**
	 * Insets each vertex along the bisector of its two edges. Dividing OFFSET_WIDTH by the sine
	 * between edge and bisector keeps the perpendicular distance to both edges equal to
	 * OFFSET_WIDTH; a right angle gives a sine of 0.707, so the vertex moves about 1.41 times the
	 * width. The sign of the cross product's Y picks which way the bisector points, and the method
	 * returns false in every case.
	 */
	boolean computeInset(ArrayList<SubdivisionNode> vtxsPrime, ArrayList<SubdivisionNode> vtxsInset) {

		vtxsInset.clear();
		// separate copy of the vertex positions
		ArrayList<Vector3Df> vtxsCopy = new ArrayList<Vector3Df>();
		Vector3Df v1 = new Vector3Df();
		Vector3Df v2 = new Vector3Df();
		Vector3Df v3 = new Vector3Df();
		Vector3Df temp2 = new Vector3Df();
		int n = vtxsPrime.size();
		for (int i = 0; i < n; ++i) {
			vtxsCopy.add(new Vector3Df(vtxsPrime.get(i).pos));
		}
		for (int i = 0; i < n; ++i) {
			int i_next = (i + 1) % n;
			int i_prev = (i + n - 1) % n;
			v1.set((vtxsCopy.get(i_prev)).sub(vtxsCopy.get(i)));
			v2.set((vtxsCopy.get(i_next)).sub(vtxsCopy.get(i)));

			// bisect the edges, flipping the bisector on reflex vertices
			v2.normalize().cross(v1.normalize(), temp2);
			if (temp2.c[1] > 0) {
				v2.bisect(v1, v3);
			} else {
				v1.bisect(v2, v3);
				v3.mulEq(-1.0f);
			}

			float s = (float) Math.sin(v2.angle(v3));
			v3.mulEq(attributes.OFFSET_WIDTH / s);
			SubdivisionNode inset_node = new SubdivisionNode(0, 1);
			inset_node.pos.set((vtxsCopy.get(i)).add(v3));

			vtxsInset.add(inset_node);
		}
		return false;
	}

	/**
	 * For every vertex whose edges meet at under CORNER_ANGLE_MAX degrees and whose cross product
	 * has positive Y, emits a triangle with a cut edge of CORNER_WIDTH as its own lot. It then
	 * replaces the vertex in the block by the triangle's two base points. A CORNER_WIDTH under 1
	 * disables this.
	 */
	private void addCorners(Block block, List<SubdivisionResult> results) {

		// Cut off sharp corners as separate lots.
		float minCornerAngle = attributes.CORNER_ANGLE_MAX;

		float cornerEdgeLen = attributes.CORNER_WIDTH;

		if (cornerEdgeLen < 1.0)
			return;

		Vector3Df e1 = new Vector3Df();
		Vector3Df e0 = new Vector3Df();
		Vector3Df side = new Vector3Df();

		Vector3Df a = new Vector3Df();
		Vector3Df b = new Vector3Df();
		int n = block.sdNodes.size();
		for (int i = 0; i < n; i++) {
			int i_next = (i + 1) % n;
			int i_prev = (i + n - 1) % n;
			// a keeps the previous vertex's original position and b keeps the first vertex's,
			// because both may already have been moved by a cut made earlier in this loop.
			if (i == 0) {
				a.set(block.sdNodes.get(i_prev).pos);
				b.set(block.sdNodes.get(i).pos);
			}
			if (i_next != 0) {
				block.sdNodes.get(i_next).pos.sub(block.sdNodes.get(i).pos, e1);
			} else {
				// the first node may have been moved already
				b.sub(block.sdNodes.get(i).pos, e1);
			}
			a.sub(block.sdNodes.get(i).pos, e0);
			a.set(block.sdNodes.get(i).pos);

			float minEdgeLen = Math.min(e1.length(), e0.length());
			e1.normalize();
			e0.normalize();

			float angle = e0.angle(e1);

			if (angle < minCornerAngle * Math.PI / 180.0) {
				e1.cross(e0, side);

				if (side.c[1] > 0) {
					// Legs of length 0.5 w / sin(angle/2) make the cut edge exactly w long; w of
					// 10 at 60 degrees gives legs of 10. The 0.49 cap keeps both cut points short
					// of the middle of the shorter edge.
					float offsetDist = (float) (0.5f * cornerEdgeLen / Math.sin(0.5f * angle));
					if (offsetDist > 0.49f * minEdgeLen) { // less than half the
															// length of the
															// shorter edge
						offsetDist = 0.49f * minEdgeLen;
					}

					e0.mulEq(offsetDist);
					e1.mulEq(offsetDist);
					Vector3Df pos1 = new Vector3Df();
					Vector3Df pos2 = new Vector3Df();

					pos1.set(block.sdNodes.get(i).pos.add(e0));
					pos2.set(block.sdNodes.get(i).pos.add(e1));

					List<SubdivisionNode> lot1 = new ArrayList<SubdivisionNode>();
					// The triangle runs from the cut point on the previous edge to the corner to
					// the cut point on the next edge. Its cut edge carries splitId, which is 2
					// here, on both ends, the same value as the block's replacement nodes below.
					SubdivisionNode id_node1 = new SubdivisionNode(block.sdNodes.get(i_prev).idx, splitId);
					SubdivisionNode id_node2 = new SubdivisionNode(block.sdNodes.get(i).idx, 0);
					SubdivisionNode id_node3 = new SubdivisionNode(-1, splitId);

					id_node1.pos.set(pos1);
					id_node2.pos.set(block.sdNodes.get(i).pos);
					id_node3.pos.set(pos2);

					lot1.add(id_node1);
					lot1.add(id_node2);
					lot1.add(id_node3);

					addToResult(lot1, results);

					// Replace the corner vertex by the two cut points.
					SubdivisionNode newSDVrtx = new SubdivisionNode(block.sdNodes.get(i).idx, 2);
					newSDVrtx.pos.set(pos2);
					// Node i moves to the first cut point and takes the previous vertex's idx. The
					// second cut point is inserted after it, and n and i step past it so it is not
					// tested as a corner.
					block.sdNodes.get(i).pos.set(pos1);
					block.sdNodes.get(i).split = 2;
					block.sdNodes.get(i).idx = block.sdNodes.get(i_prev).idx;
					block.sdNodes.add(i_next, newSDVrtx);
					n++;
					i++;
				}
			}

		}
	}

	/**
	 * Reseeding from the block's seed makes each piece's result depend only on its seed and shape.
	 * At the top level, the node list is rotated so the longest edge comes first, and a simplified
	 * copy is used to place the cut; below that, the nodes are used as they are. A piece is kept
	 * once small enough; otherwise it is cut once and each part is recursed with a fresh seed.
	 */
	private void subdivideRecOBB(Block block, boolean breakCaseMinAngle, boolean positive, List<SubdivisionResult> results) {
		random.setSeed(block.getSeed());

		final float lotAreaRange = attributes.LOT_AREA_MAX - attributes.LOT_AREA_MIN;

		int numNodes = block.sdNodes.size();
		float longestIdxLength = -Float.MAX_VALUE;
		int indexOfLongest = 0;

		if (breakCaseMinAngle) {
			for (int i = 0; i < numNodes; i++) {
				int i1 = (i + 1) % numNodes;
				float sidei = block.sdNodes.get(i).pos.distance(block.sdNodes.get(i1).pos);
				if (sidei > longestIdxLength) {
					longestIdxLength = sidei;
					indexOfLongest = i;
				}
			}

			// rotate the node list so that the longest edge comes first
			for (int i = 0; i < indexOfLongest; ++i) {
				// Each pass shifts the list left by one and puts a copy of the old first node at
				// the end, for indexOfLongest passes in total.
				SubdivisionNode tempNode = new SubdivisionNode(block.sdNodes.get(0).idx, block.sdNodes.get(0).split);
				tempNode.pos.set(block.sdNodes.get(0).pos);
				for (int j = 0; j < numNodes; ++j) {
					int j1 = (j + 1) % numNodes;
					block.sdNodes.set(j, block.sdNodes.get(j1));
				}

				block.sdNodes.set(numNodes - 1, tempNode);
			}
		}

		// Check if it's small enough already
		float area = area(block.sdNodes);
		// The target area is drawn uniformly between LOT_AREA_MIN and LOT_AREA_MAX, so lot sizes
		// vary within the range.
		if (smallEnough(area, (float) (attributes.LOT_AREA_MIN + random.nextDouble() * lotAreaRange))) {
			addToResult(block.sdNodes, results);
			return;
		}

		ArrayList<SubdivisionNode> vtxs = new ArrayList<SubdivisionNode>();
		if (!breakCaseMinAngle) {
			// Without simplification, vtxs shares the node objects with block.sdNodes.
			for (int ml = 0; ml < block.sdNodes.size(); ml++) {
				vtxs.add(block.sdNodes.get(ml));
			}
		} else {
			simplify(vtxs, block.sdNodes);
		}

		// Subdivision
		Vector3Df crossPoint = new Vector3Df();
		Vector3Df crossNormal = new Vector3Df();
		int[] splitEdge = new int[1];

		ArrayList<ArrayList<SubdivisionNode>> finalNewShapes = new ArrayList<ArrayList<SubdivisionNode>>();

		int iterations;
		// A single attempt; if legalSplit rejects it, iterations ends at 1 and the block is kept
		// whole below.
		for (iterations = 0; iterations < 1; ++iterations) {
			if (!getSplitLineWithOBB(crossPoint, crossNormal, splitEdge, vtxs, breakCaseMinAngle, positive)) {
				addToResult(block.sdNodes, results);
				return;
			}

			finalNewShapes.clear();
			// The cut is placed using vtxs but applied to the full node list, so no original
			// vertices are lost.
			if (!split(finalNewShapes, block.sdNodes, crossPoint, crossNormal)) { // error
																					// handling
				addToResult(block.sdNodes, results);
				return;
			}

			if (legalSplit(finalNewShapes) == 1)
				break;
		}

		if (iterations == 0) {
			int cntFinal = finalNewShapes.size();
			if (cntFinal > 0) {

				// All child seeds are drawn before any recursion, because each recursive call
				// reseeds the shared random. Java's remainder keeps the sign of nextInt, so seeds
				// range from -714024 to 714024.
				final int[] uid_list = new int[cntFinal];
				for (int ia = 0; ia < cntFinal; ++ia) {
					int alea = (random.nextInt() + 188179) % 714025;
					uid_list[ia] = alea;
				}

				for (int ia = 0; ia < cntFinal; ++ia) {
					ArrayList<SubdivisionNode> l = finalNewShapes.get(ia);
					Block tBlock = new Block(l, uid_list[ia]);

					// cont subdivision recursively
					subdivideRecOBB(tBlock, false, iterations == 0, results);
				}

				return;
			}
		} else {
			addToResult(block.sdNodes, results);
		}

	}

	/**
	 * Rearranged, the test is area < 4/3 of the target; a target of 300 stops at areas below 400.
	 */
	private static boolean smallEnough(float area, float req_lot_area) {
		return (area - req_lot_area < req_lot_area - area * 0.5f);
	}

	/**
	 * Halves with cuts perpendicular to an edge instead of bounding rectangles, using the shared
	 * random without reseeding. Up to eight cut lines are tried, and each failed try with an odd
	 * index bars its edge from later picks. Parts are recursed only when the accepted cut came
	 * within the first five tries.
	 */
	void subdivideRec(List<SubdivisionNode> block, List<SubdivisionResult> result) {
		final float lotAreaRange = attributes.LOT_AREA_MAX - attributes.LOT_AREA_MIN;
		float area = area(block);

		// Check if it's small enough already
		if (smallEnough(area, (float) (attributes.LOT_AREA_MIN + random.nextDouble() * lotAreaRange)))
		{
			addToResult(block, result);
			return;
		}

		ArrayList<SubdivisionNode> vtxs = new ArrayList<SubdivisionNode>();
		ArrayList<SubdivisionNode> splitVtxs = new ArrayList<SubdivisionNode>();
		// The cut is chosen on the simplified copy but applied to this full copy of the block.
		splitVtxs.addAll(block);
		simplify(vtxs, block);

		// Subdivision
		SortedIntSet splitEdges = new SortedIntSet();

		ArrayList<ArrayList<SubdivisionNode>> finalNewShapes = new ArrayList<ArrayList<SubdivisionNode>>();
		Vector3Df crossPoint = new Vector3Df();
		Vector3Df crossNormal = new Vector3Df();
		int[] splitEdge = new int[1];

		int iterations;
		for (iterations = 0; iterations < 8; ++iterations) {
			if (!getSplitLine(crossPoint, crossNormal, splitEdge, vtxs, splitEdges)) {
				addToResult(block, result);
				return;
			}

			finalNewShapes.clear();
			if (!split(finalNewShapes, splitVtxs, crossPoint, crossNormal)) { // error
																				// handling
				addToResult(block, result);
				return;
			}

			if (legalSplit(finalNewShapes) == 1)
				break;

			// exclude the edge from later attempts on every second try
			if ((iterations & 1) == 1)
				splitEdges.add(splitEdge[0]);
		}

		if (iterations < 5) {
			for (int i = 0; i < finalNewShapes.size(); i++) {
				subdivideRec(finalNewShapes.get(i), result);
			}
			return;
		} else {
			// Max tried attempts
			addToResult(block, result);
			return;
		}
	}

	/**
	 * Example: x,z points (0,0), (10,0), (10,10), (0,10) sum to 200 and give -100; the reverse
	 * order gives +100.
	 */
	float area(List<SubdivisionNode> block) {
		// Signed polygon area in the XZ plane
		float area2 = 0.0f;
		int n = block.size();
		for (int i = 0; i < n; i++) {
			int i_prev = (i + n - 1) % n;
			int i_next = (i + 1) % n;
			area2 += block.get(i).pos.c[0] * (block.get(i_next).pos.c[2] - block.get(i_prev).pos.c[2]);
		}
		return area2 * -0.5f;
	}

	private void addToResult(List<SubdivisionNode> block, List<SubdivisionResult> result) {
		result.add(new SubdivisionResult(block, attributes.LOT_ELEVATION));
	}

	/**
	 * Works in two passes over copies of the nodes. The first merges each pair of neighbours
	 * closer than the threshold into their midpoint; the second drops vertices where the outline
	 * turns by less than 22.5 degrees. Example: areas 200 to 600 give sqrt(400)/4 = 5.
	 */
	private void simplify(List<SubdivisionNode> vtxs, List<SubdivisionNode> sdNodes) {
		// Minimum distance between consecutive vertices
		final float VERTEX_DISTANCE_2_SIMPLIFY = (float) Math.sqrt(0.5f * (attributes.LOT_AREA_MAX + attributes.LOT_AREA_MIN)) / 4.0f;

		int n = sdNodes.size();
		for (int i = 0; i < n; i++) {
			int i1 = (i + 1) % n;
			// A close pair made of the last node and node 0 leaves the last node out and keeps
			// node 0's entry as already copied.
			if (sdNodes.get(i).pos.distance((sdNodes.get(i1).pos)) < VERTEX_DISTANCE_2_SIMPLIFY) {
				// merge the two vertices into their midpoint
				if (i != n - 1) {
					SubdivisionNode newNode = new SubdivisionNode(sdNodes.get(i).idx, sdNodes.get(i).split);
					newNode.pos.set(sdNodes.get(i).pos.add(sdNodes.get(i1).pos));
					newNode.pos.mul(0.5f, newNode.pos);
					vtxs.add(newNode);
				}
				i++; // skip the merged vertex
			} else {

				SubdivisionNode newNode = new SubdivisionNode(sdNodes.get(i).idx, sdNodes.get(i).split);
				newNode.pos.set(sdNodes.get(i).pos);
				vtxs.add(newNode);
			}
		}

		Vector3Df edge1 = new Vector3Df();
		Vector3Df edge2 = new Vector3Df();

		n = vtxs.size();
		for (int i = 0; i < n; i++) {
			int i1 = (i + 1) % n;
			int i2 = (i + n - 1) % n;

			// edge2 enters the vertex and edge1 leaves it, so the angle is the turn at the vertex,
			// 0 for a straight run.
			vtxs.get(i1).pos.sub(vtxs.get(i).pos, edge1);
			vtxs.get(i).pos.sub(vtxs.get(i2).pos, edge2);
			edge1.normalize();
			edge2.normalize();

			float angle = edge2.angle(edge1);

			// remove nearly straight vertices (turn below 22.5 degrees)
			if (angle < 0.39269908169872414) {
				// After a removal, i steps back so the same index, now holding the next vertex, is
				// tested with its new neighbours.
				vtxs.remove(i);
				n--;
				i--;
			}
		}
		// Fall back to the original shape if simplification degenerated it
		if (vtxs.size() < 3) {

			// The fallback adds the original node objects, not copies.
			vtxs.clear();
			vtxs.addAll(sdNodes);
		}
	}

	/**
	 * Fits a minimal bounding rectangle and places the cut across it, writing a point on the cut
	 * and its normal; split takes the sign of (p - crossPoint) · crossNormal as the side. Returns
	 * false only for fewer than 3 vertices or, with _case false, when the smaller part would be
	 * narrower than LOT_MIN_WIDTH.
	 */
	private boolean getSplitLineWithOBB(Vector3Df crossPoint, Vector3Df crossNormal, int[] splitEdge, List<SubdivisionNode> vtxs, boolean _case, boolean positive) {
		int n = vtxs.size();

		if (n < 3) { // lot with less than 3 is not acceptable
			return false;
		}

		ArrayList<Vector3Df> rotPos = new ArrayList<Vector3Df>();
		ArrayList<Vector3Df> rot = new ArrayList<Vector3Df>();

		for (int i = 0; i < n; ++i) {
			Vector3Df vr = new Vector3Df();
			Vector3Df vRot = new Vector3Df();
			vr.set(vtxs.get(i).pos);
			vRot.set(vtxs.get(i).pos);
			rotPos.add(vr);
			rot.add(vRot);
		}

		float snapDistance = 0.0f;

		Vector3Df firstEdge = rotPos.get(1).sub(rotPos.get(0));
		float startAngle = (float) Math.atan2(firstEdge.c[2], firstEdge.c[0]);
		float endAngle = startAngle + 1.5707964f;
		// 103 samples over a quarter turn, about 0.87 degrees apart; a rectangle repeats after 90
		// degrees, and the end is excluded because it matches the start.
		float rotAngleStep = (endAngle - startAngle) / 103;

		// Minimal bounding rectangle over sampled rotations of a quarter turn
		float minRotRectArea = Float.MAX_VALUE;
		float dim1 = 0.0f;
		float dim2 = 0.0f;
		float xStart = 0.0f;
		float zStart = 0.0f;
		float rotAngle = startAngle;
		for (float angle = startAngle; angle < endAngle - 0.001f; angle += rotAngleStep) {
			float cosa = (float) Math.cos(angle);
			float sina = (float) Math.sin(angle);
			for (int j = 0; j < n; ++j) {
				Vector3Df p = rotPos.get(j);
				// Rotates by -angle in XZ, so a direction at that angle maps onto +X: (cos a, sin
				// a) becomes (1, 0).
				rot.get(j).set(
						p.c[0] * cosa + p.c[2] * sina,
						p.c[1],
						p.c[2] * cosa - p.c[0] * sina);
			}
			float xMin = Float.MAX_VALUE;
			float zMin = Float.MAX_VALUE;
			float xMax = -Float.MAX_VALUE;
			float zMax = -Float.MAX_VALUE;
			for (int j = 0; j < n; ++j) {
				xMin = Math.min(xMin, rot.get(j).c[0]);
				zMin = Math.min(zMin, rot.get(j).c[2]);
				xMax = Math.max(xMax, rot.get(j).c[0]);
				zMax = Math.max(zMax, rot.get(j).c[2]);
			}
			float rotRecArea = (xMax - xMin) * (zMax - zMin);
			if (rotRecArea < minRotRectArea) {
				minRotRectArea = rotRecArea;
				rotAngle = angle;
				dim1 = xMax - xMin;
				dim2 = zMax - zMin;
				xStart = xMin;
				zStart = zMin;
			}
		}

		// Bounding rectangles aligned with the polygon edges
		float minEdgeRectArea = Float.MAX_VALUE;
		float edgeDim1 = 0.0f;
		float edgeDim2 = 0.0f;
		float edgeXStart = 0.0f;
		float edgeZStart = 0.0f;
		float edgeAngle = startAngle;
		for (int i = 0; i < n; ++i) {
			int i_next = (i + 1) % n;
			Vector3Df segment = rotPos.get(i_next).sub(rotPos.get(i));
			float angle = (float) Math.atan2(segment.c[2], segment.c[0]);
			float cosa = (float) Math.cos(angle);
			float sina = (float) Math.sin(angle);
			for (int j = 0; j < n; ++j) {
				Vector3Df p = rotPos.get(j);
				rot.get(j).set(
						p.c[0] * cosa + p.c[2] * sina,
						p.c[1],
						p.c[2] * cosa - p.c[0] * sina);
			}
			float xMin = Float.MAX_VALUE;
			float zMin = Float.MAX_VALUE;
			float xMax = -Float.MAX_VALUE;
			float zMax = -Float.MAX_VALUE;
			for (int j = 0; j < n; ++j) {
				xMin = Math.min(xMin, rot.get(j).c[0]);
				zMin = Math.min(zMin, rot.get(j).c[2]);
				xMax = Math.max(xMax, rot.get(j).c[0]);
				zMax = Math.max(zMax, rot.get(j).c[2]);
			}
			float rotRecArea = (xMax - xMin) * (zMax - zMin);
			// A later edge replaces the best only when it is at least 3 percent smaller, so near
			// ties keep the earlier edge.
			if (rotRecArea < minEdgeRectArea * 0.97) {
				minEdgeRectArea = rotRecArea;
				edgeAngle = angle;
				edgeDim1 = xMax - xMin;
				edgeDim2 = zMax - zMin;
				edgeXStart = xMin;
				edgeZStart = zMin;
			}
		}

		// Prefer an edge-aligned rectangle unless it is clearly larger
		if (minEdgeRectArea < 1.05f * minRotRectArea) {
			rotAngle = edgeAngle;
			dim1 = edgeDim1;
			dim2 = edgeDim2;
			xStart = edgeXStart;
			zStart = edgeZStart;
		}

		boolean approxRectangle = isApproxRectangle(rotPos);
		if (approxRectangle && _case && getCreateMedianSplit(dim1, dim2)) {
			// Split through the midpoints of the edges next to the longest one
			int longest = -1;
			float longestLen = -Float.MAX_VALUE;
			for (int i = 0; i < n; ++i) {
				int i_next = (i + 1) % n;
				float distance = rotPos.get(i).distance(rotPos.get(i_next));
				if (distance > longestLen) {
					longest = i;
					longestLen = distance;
				}
			}
			Vector3Df mid1 = new Vector3Df();
			Vector3Df mid2 = new Vector3Df();
			// With four vertices, mid1 is the middle of the edge after the longest and mid2 the
			// middle of the edge before it. The cut runs through both, parallel to the longest
			// edge for a rectangle, and splits it into two long halves.
			mid1.set(rotPos.get((longest + 1) % n).add(rotPos.get((longest + 2) % n)));
			mid2.set(rotPos.get((longest + 3) % n).add(rotPos.get((longest + 4) % n)));
			mid1.mul(0.5f, mid1);
			mid2.mul(0.5f, mid2);
			crossPoint.set(mid1.add(mid2).mul(0.5f));
			crossNormal.set(mid2.sub(mid1).normalize());
			// The normal is the mid1-to-mid2 direction turned a quarter turn, so points on the
			// line through the midpoints get zero distance in split.
			crossNormal.set(crossNormal.c[2], crossNormal.c[1], -crossNormal.c[0]);
		} else {
			float irregularity = attributes.IRREGULARITY * 0.4f;
			// lambda is the cut position along the rectangle, uniform within IRREGULARITY * 0.4 of
			// the middle; an IRREGULARITY of 1 allows 0.1 to 0.9.
			float lambda = 0.5f - irregularity + 2.0f * (float) random.nextDouble() * irregularity;
			Vector3Df corner = new Vector3Df();
			Vector3Df firstRot = new Vector3Df();
			float splitX = 0.0f;
			float yHeight = rotPos.get(0).c[1];
			float splitZ = 0.0f;
			float minCornerDist = Float.MAX_VALUE;
			int cornerIdx = 0;

			// Find the rectangle corner closest to the first vertex
			Vector3Df first = rotPos.get(0);
			float cosb = (float) Math.cos(rotAngle);
			float sinb = (float) Math.sin(rotAngle);
			// The first vertex is rotated into the rectangle's frame, and the corner nearest to it
			// becomes the origin lambda is measured from; corners 0 to 3 are (min,min), (min,max),
			// (max,max) and (max,min).
			firstRot.set(first.c[0] * cosb + first.c[2] * sinb, yHeight, first.c[2] * cosb - first.c[0] * sinb);
			corner.set(xStart, yHeight, zStart);
			float dist = firstRot.distance(corner);
			if (dist < minCornerDist) {
				minCornerDist = dist;
				cornerIdx = 0;
			}
			corner.set(xStart, yHeight, zStart + dim2);
			dist = firstRot.distance(corner);
			if (dist < minCornerDist) {
				minCornerDist = dist;
				cornerIdx = 1;
			}
			corner.set(xStart + dim1, yHeight, zStart + dim2);
			dist = firstRot.distance(corner);
			if (dist < minCornerDist) {
				minCornerDist = dist;
				cornerIdx = 2;
			}
			corner.set(xStart + dim1, yHeight, zStart);
			dist = firstRot.distance(corner);
			if (dist < minCornerDist) {
				cornerIdx = 3;
			}

			float dirX;
			float dirY;
			float dirZ;
			float longSide;
			float shortSide;
			// dir is the cut's normal, so a normal along X gives a cut across the X extent. The
			// median case with four vertices turns the normal to the short dimension, cutting
			// along the long side at its middle; otherwise the cut crosses the long side.
			if (_case && n == 4 && getCreateMedianSplit(dim1, dim2)) {
				lambda = 0.5f;
				if (dim1 > 1.0f * dim2) {
					dirX = 0.0f;
					dirY = 0.0f;
					dirZ = 1.0f;
					longSide = dim1;
					shortSide = dim2;
				} else {
					dirX = 1.0f;
					dirY = 0.0f;
					dirZ = 0.0f;
					longSide = dim2;
					shortSide = dim1;
				}
			} else if (dim1 > 1.0f * dim2) {
				dirX = 1.0f;
				dirY = 0.0f;
				dirZ = 0.0f;
				longSide = dim1;
				shortSide = dim2;
			} else {
				dirX = 0.0f;
				dirY = 0.0f;
				dirZ = 1.0f;
				longSide = dim2;
				shortSide = dim1;
			}

			// Mirroring with 1 - lambda and flipping the normal make both measure from the chosen
			// corner, so the same lambda gives the same cut whichever corner the first vertex is
			// near.
			switch (cornerIdx) {
				case 0:
					splitX = xStart + lambda * dim1;
					splitZ = zStart + lambda * dim2;
					break;
				case 1:
					splitX = xStart + lambda * dim1;
					splitZ = zStart + (1.0f - lambda) * dim2;
					dirZ *= -1.0f;
					break;
				case 2:
					splitX = xStart + (1.0f - lambda) * dim1;
					splitZ = zStart + (1.0f - lambda) * dim2;
					dirX *= -1.0f;
					dirZ *= -1.0f;
					break;
				case 3:
					splitX = xStart + (1.0f - lambda) * dim1;
					splitZ = zStart + lambda * dim2;
					dirX *= -1.0f;
					break;
				default:
					break;
			}

			// rotate back with a tiny jitter
			float jitter = 0.001f * random.nextFloat();
			float cosr = (float) Math.cos(-rotAngle + jitter);
			float sinr = (float) Math.sin(-rotAngle + jitter);
			crossPoint.set(splitX * cosr + splitZ * sinr, yHeight, splitZ * cosr - splitX * sinr);
			crossNormal.set(dirX * cosr + dirZ * sinr, dirY, dirZ * cosr - dirX * sinr);
			crossNormal.normalize();
			firstEdge.normalize();
			if (firstEdge.angle(crossNormal) > Math.PI) {
				crossNormal.negate(crossNormal);
			}

			boolean crossesInnerEdge = false;
			Vector3Df dir = new Vector3Df();
			// Each pass copies crossNormal into dir and looks for a crossed edge with neither end
			// on the street marker; once found, crossesInnerEdge stays true. Without such a
			// crossing, the long side must be at least 10 * FORCE_STREET_ACCESS + 1 times the
			// short side (6 for 0.5); otherwise the side lengths are swapped, and in pass 0 the
			// normal is also turned a quarter turn.
			for (int pass = 0; pass < 2; pass++) {
				dir.set(crossNormal);
				Vector3Df d0 = new Vector3Df();
				Vector3Df d1 = new Vector3Df();
				for (int i = 0; i < n; ++i) {
					int i_next = (i + 1) % n;
					Vector3Df p0 = vtxs.get(i).pos;
					Vector3Df p1 = vtxs.get(i_next).pos;
					p0.sub(crossPoint, d0);
					p1.sub(crossPoint, d1);
					float dot0 = d0.dot(dir);
					float dot1 = d1.dot(dir);
					if ((dot0 > 0.001f && dot1 < -0.001f || dot0 < -0.001f && dot1 > 0.001f) && vtxs.get(i).split != 1
							&& vtxs.get(i_next).split != 1) {
						crossesInnerEdge = true;
						break;
					}
				}
				// Example: a long side of 30 with lambda 0.5 leaves 15 on each side, so a
				// LOT_MIN_WIDTH of 20 rejects the cut and the caller keeps the piece whole.
				if (!_case && longSide * Math.min(lambda, 1.0f - lambda) < attributes.LOT_MIN_WIDTH) {
					return false;
				}
				// Turn the split line by 90 degrees unless the long side clearly dominates
				if (!crossesInnerEdge && longSide < shortSide * (10.0f * attributes.FORCE_STREET_ACCESS + 1.0f)) {
					if (pass == 0) {
						float x = crossNormal.c[0];
						crossNormal.set(crossNormal.c[2], crossNormal.c[1], -x);
					}
					float tmp = longSide;
					longSide = shortSide;
					shortSide = tmp;
				}
			}
			// Snapping reaches 15 percent of the shorter side; the median branch leaves it at 0.
			snapDistance = 0.15f * Math.min(shortSide, longSide);
		}

		// The snap line runs through crossPoint along (-n.z, n.x), the cut's direction. The
		// nearest vertex within snapDistance pulls crossPoint to itself plus 0.1 in X and Z.
		// Exactly on the vertex, both of its edges would have an end within split's EPSILON of the
		// line, and neither would be cut.
		if (positive && (!approxRectangle || !_case)) {
			// Snap the split line to a nearby vertex
			Vector3Df offset = new Vector3Df();
			Line2D.Float line = new Line2D.Float();
			line.setLine(crossPoint.c[0], crossPoint.c[2], crossPoint.c[0] - crossNormal.c[2], crossPoint.c[2] + crossNormal.c[0]);
			float minDistSq = Float.MAX_VALUE;
			int nearest = 0;
			for (int i = 0; i < n; ++i) {
				float distSq = (float) line.ptLineDistSq(rotPos.get(i).c[0], rotPos.get(i).c[2]);
				if (distSq < minDistSq) {
					minDistSq = distSq;
					nearest = i;
				}
			}
			if (minDistSq < snapDistance * snapDistance) {
				offset.set(0.1f, 0.0f, 0.1f);
				crossPoint.set(rotPos.get(nearest).add(offset));
			}
			return true;
		}

		return true;
	}

	/**
	 * True when the shorter side squared exceeds a target weighted towards LOT_AREA_MAX; 200 and
	 * 600 give 440, which means a short side above about 21.
	 */
	private boolean getCreateMedianSplit(float w0, float h0) {
		float w1 = Math.min(w0, h0);
		float sscore = w1 * w1;
		if (sscore > 0.40f * attributes.LOT_AREA_MIN + 0.60f * attributes.LOT_AREA_MAX)
			return true;
		return false;
	}

	/**
	 * Only four-vertex outlines qualify. p and q compare opposite sides, so sides of 10, 6, 12 and
	 * 6 give 0.83 and 1 and pass. A zero-length side makes a ratio infinite or NaN, which fails
	 * the test.
	 */
	boolean isApproxRectangle(ArrayList<Vector3Df> vtxs) {
		boolean rect = false;
		if (vtxs.size() == 4) {
			float p = vtxs.get(0).distance(vtxs.get(1)) / vtxs.get(2).distance(vtxs.get(3));
			float q = vtxs.get(1).distance(vtxs.get(2)) / vtxs.get(3).distance(vtxs.get(0));

			// opposite sides differ at most by a factor of 2
			rect = 0.5f < p && p < 2.0f && 0.5f < q && q < 2.0f;
		}
		return rect;
	}

	/**
	 * Picks the edge to cut across. Each edge not in splitEdges gets up to five random lambdas
	 * until one leaves LOT_MIN_WIDTH on both sides, and among edges that found one, the longest in
	 * XZ wins, with edges touching the street marker scored at their length over the street
	 * factor. The cut uses the edge direction as its normal, so it stands perpendicular to the
	 * edge; edge (0,0,0)-(20,0,0) with lambda 0.4 gives the point (8,0,0) and the line x = 8.
	 */
	private boolean getSplitLine(Vector3Df vtxCross, Vector3Df crossNormal, int[] splitEdge, List<SubdivisionNode> vtxs, SortedIntSet splitEdges) {
		final int n = vtxs.size();

		// marks vertices with an angle of about 90 degrees
		boolean[] maxAngle = new boolean[n];
		Vector3Df v1 = new Vector3Df();
		Vector3Df v2 = new Vector3Df();
		for (int i = 0; i < n; ++i) {
			int i1 = (i + n - 1) % n;
			int i2 = (i + 1) % n;

			Vector3Df orig = vtxs.get(i1).pos;
			Vector3Df dest = vtxs.get(i).pos;
			Vector3Df dest2 = vtxs.get(i2).pos;
			orig.sub(dest, v1);
			dest2.sub(dest, v2);

			maxAngle[i] = Math.abs(v1.angle(v2) - 1.5707963267948966) < 0.0872664675116539;
		}

		float score = 0;
		int indexToSplit = -1;
		int index2 = -1;
		float splitLambda = 0.5f;
		final float streetFactor = 10.0f * attributes.FORCE_STREET_ACCESS + 1.0f;

		for (int i = 0; i < n; ++i) {
			if (splitEdges.contains(i)) {
				continue;
			}
			int i_next = (i + 1) % n;
			SubdivisionNode node1 = vtxs.get(i);
			SubdivisionNode node2 = vtxs.get(i_next);
			float edge_length = (float) Math.sqrt(Math.pow(node1.pos.c[0] - node2.pos.c[0], 2.0) + Math.pow(node1.pos.c[2] - node2.pos.c[2], 2.0));
			float requestedLambda = 0.5f;
			float irregularity = attributes.IRREGULARITY * 0.4f;
			// try a few random split positions leaving at least LOT_MIN_WIDTH on both sides
			int tries;
			for (tries = 0; tries < 5; ++tries) {
				requestedLambda = 0.5f - irregularity + 2.0f * (float) random.nextDouble() * irregularity;
				if (Math.min(1.0f - requestedLambda, requestedLambda) * edge_length >= attributes.LOT_MIN_WIDTH) {
					break;
				}
			}

			// tries stays at 5 only when every draw left a side under LOT_MIN_WIDTH; such edges
			// can't be chosen.
			if (tries != 5) {
				float pScore = edge_length;
				if (node1.split == 1 || node2.split == 1) {
					pScore /= streetFactor;
				}
				if (pScore > score) {
					score = pScore;
					splitLambda = requestedLambda;
					splitEdge[0] = i;
					indexToSplit = i;
					index2 = i_next;
				}
			}
		}

		if (indexToSplit == -1) { // no split found
			return false;
		}

		vtxs.get(indexToSplit).pos.mul(1.0f - splitLambda).add(vtxs.get(index2).pos.mul(splitLambda), vtxCross);
		vtxs.get(index2).pos.sub(vtxCross, crossNormal);
		crossNormal.normalize();
		return true;
	}

	/**
	 * Cuts the ring vtxs by the line through cutpnt with normal cutnrm. Each edge whose ends lie
	 * more than EPSILON on opposite sides yields a crossing node. The two crossings first along
	 * the line bound one part on each side, and a part still holding more than one crossed edge is
	 * cut again by the same line. Parts are appended to newShapes, and false comes back when the
	 * crossing count is odd or zero.
	 */
	private boolean split(ArrayList<ArrayList<SubdivisionNode>> newShapes, ArrayList<SubdivisionNode> vtxs, Vector3Df cutpnt, Vector3Df cutnrm) {
		ArrayList<SubdivisionNode> crossNodes = new ArrayList<SubdivisionNode>();
		final float EPSILON = 0.001f;
		IntList crossNodeIndices = new IntList();

		Vector3Df v1 = new Vector3Df();
		Vector3Df v2 = new Vector3Df();
		int n = vtxs.size();
		for (int i = 0; i < n; ++i) {
			int i0 = (i);
			int i1 = (i + 1) % n;
			SubdivisionNode v1Node = vtxs.get(i0);
			SubdivisionNode v2Node = vtxs.get(i1);
			Vector3Df p1 = v1Node.pos;
			Vector3Df p2 = v2Node.pos;
			p1.sub(cutpnt, v1);
			p2.sub(cutpnt, v2);
			float floatDistanceToSplitLine1 = v1.dot(cutnrm);
			float floatDistanceToSplitLine2 = v2.dot(cutnrm);
			// skip edges that don't cross the split line
			if (!((floatDistanceToSplitLine1 > EPSILON && floatDistanceToSplitLine2 < -EPSILON)
			|| (floatDistanceToSplitLine1 < -EPSILON && floatDistanceToSplitLine2 > EPSILON))) {
				continue;
			}
			float f1 = Math.abs(floatDistanceToSplitLine1), f2 = Math.abs(floatDistanceToSplitLine2);
			float k = f1 + f2;
			if (k == 0)
				return false;
			// The crossing point is weighted by the other end's distance: distances of 2 and 6
			// give 0.75 p1 + 0.25 p2, a quarter of the way from p1.
			Vector3Df vTripleVtx = (p1.mul(f2)).add((p2.mul(f1))).mul(1.0f / k);
			crossNodeIndices.add(i0);

			// All other crossings of this line take the same current splitId, so the two new nodes
			// on the cut share one id.
			int crossSplit = splitId;
			// street or shared-split edges keep the street marker
			if (v1Node.split == 1 || v2Node.split == 1 || ((v1Node.split == v2Node.split) && (v1Node.split > 2)))
				crossSplit = 1;

			SubdivisionNode crossPointNode = new SubdivisionNode(vTripleVtx, v1Node.idx, crossSplit);
			crossNodes.add(crossPointNode);
		}

		// The id advances even when the cut then fails, and again in each nested call below.
		++splitId;
		int cntI = crossNodes.size();
		if (cntI > 0 && cntI % 2 == 0) {
			// Create two shapes, one on each side of the split line
			float closestLeft = Float.MAX_VALUE;
			float closestRight = Float.MAX_VALUE;
			int iLeft = -1;
			int iRight = -1;
			SubdivisionNode leftCorner = crossNodes.get(0);
			SubdivisionNode rightCorner = crossNodes.get(1);

			Vector3Df side = new Vector3Df();
			// side runs along the cut line. The two crossings with the smallest position along it
			// bound one chord of the polygon, and iLeft and iRight keep the start indices of their
			// edges.
			side.set(cutnrm.c[2], cutnrm.c[1], -cutnrm.c[0]);

			// pick the two crossings with the smallest position along the split line
			for (int i = 0; i < crossNodeIndices.size(); i++) {
				SubdivisionNode crossNode = crossNodes.get(i);
				float pos = side.dot(crossNode.pos.sub(cutpnt));

				if (pos < closestRight) {
					if (pos < closestLeft) {
						closestRight = closestLeft;
						closestLeft = pos;
						iRight = iLeft;
						iLeft = crossNodeIndices.get(i);

						rightCorner = leftCorner;
						leftCorner = crossNode;
					} else {
						closestRight = pos;
						iRight = crossNodeIndices.get(i);

						rightCorner = crossNode;
					}
				}
			}

			ArrayList<SubdivisionNode> leftVtxs = new ArrayList<SubdivisionNode>();

			// The left part runs from the vertex after iLeft's edge start through iRight, then the
			// right crossing and the left crossing; the right part mirrors it. Each crossing node
			// object goes into one part, and a copy with idx -1 goes into the other.
			int i = (iLeft + 1) % vtxs.size();
			int tmpn = (iRight + 1) % vtxs.size();

			if (i < tmpn) {
				for (; i < tmpn; i++) {
					leftVtxs.add(vtxs.get(i));
				}
			} else {
				for (; i < vtxs.size(); i++) {
					leftVtxs.add(vtxs.get(i));
				}

				for (i = 0; i < tmpn; i++) {
					leftVtxs.add(vtxs.get(i));
				}
			}

			leftVtxs.add(new SubdivisionNode(new Vector3Df(rightCorner.pos), -1, rightCorner.split));
			leftVtxs.add(leftCorner);

			ArrayList<SubdivisionNode> rightVtxs = new ArrayList<SubdivisionNode>();
			rightVtxs.add(new SubdivisionNode(new Vector3Df(leftCorner.pos), -1, leftCorner.split));
			rightVtxs.add(rightCorner);

			i = (iRight + 1) % vtxs.size();
			tmpn = (iLeft + 1) % vtxs.size();

			if (i < tmpn) {
				for (; i < tmpn; i++) {
					rightVtxs.add(vtxs.get(i));
				}
			} else {
				for (; i < vtxs.size(); i++) {
					rightVtxs.add(vtxs.get(i));
				}

				for (i = 0; i < tmpn; i++) {
					rightVtxs.add(vtxs.get(i));
				}
			}

			// contains compares node objects by identity, since SubdivisionNode has no equals.
			// With exactly two crossings, each part holds the start vertex of one crossed edge,
			// giving a count of 1.
			int leftCount = 0;
			for (i = 0; i < crossNodeIndices.size(); i++) {
				if (leftVtxs.contains(vtxs.get(crossNodeIndices.get(i)))) {
					leftCount++;
				}
			}

			boolean leftOscillationCheck = leftCount == 1;

			int rightCount = 0;
			for (i = 0; i < crossNodeIndices.size(); i++) {
				if (rightVtxs.contains(vtxs.get(crossNodeIndices.get(i)))) {
					rightCount++;
				}
			}

			boolean rightOscillationCheck = rightCount == 1;

			// shapes still crossed more than once are split again
			if (leftOscillationCheck) {
				newShapes.add(leftVtxs);
			} else {
				split(newShapes, leftVtxs, cutpnt, cutnrm);
			}

			if (rightOscillationCheck) {
				newShapes.add(rightVtxs);
			} else {
				split(newShapes, rightVtxs, cutpnt, cutnrm);
			}

		} else {
			System.out.println("WARNING: Odd number of intersections. " + crossNodes.size() + " lots got lost.");
			return false;
		}
		return true;
	}

	private static int legalSplit(ArrayList<ArrayList<SubdivisionNode>> finalNewShape) {
		int cntFinal = 0;
		boolean headNecked = false;
		for (int i = 0; i < finalNewShape.size(); i++) {
			++cntFinal;
		}
		return (cntFinal <= 0 && headNecked ? 0 : 1);
	}
}
