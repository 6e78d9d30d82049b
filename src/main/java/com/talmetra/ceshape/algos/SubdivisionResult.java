package com.talmetra.ceshape.algos;

import java.util.List;

import org.corebounce.collections.FloatList;

/**
 * The result of a block subdivision
 */
public class SubdivisionResult {

	/**
	 * Packed x, y, z triples with length 3 × origIndices.length. Index 1 of each triple is the
	 * height that setElevation flattens.
	 */
	public float[] vertices;
	public int[] origIndices; // indices into the block vertices, -1 if none
	public Type type;

	public static enum Type {
		Border, // i.e. on block border
		Inner, // i.e. inside block
		Corner; // leads to multiple street frontage
	}

	public SubdivisionResult(final List<Subdivider.SubdivisionNode> nodes, final Subdivision.ELotElevation lotElevation) {
		this.vertices = new float[nodes.size() * 3];
		this.origIndices = new int[nodes.size()];
		for (int i = 0, l = nodes.size(); i < l; i++) {
			final Subdivider.SubdivisionNode n = nodes.get(i);
			this.vertices[i * 3 + 0] = n.pos.c[0];
			this.vertices[i * 3 + 1] = n.pos.c[1];
			this.vertices[i * 3 + 2] = n.pos.c[2];
			this.origIndices[i] = n.idx;
		}
		this.type = computeType(nodes);

		setElevation(lotElevation);
	}

	/**
	 * The arrays are kept, not copied, so setElevation rewrites the caller's vertices array in
	 * place.
	 */
	public SubdivisionResult(final float[] vertices, final int[] origIndices, final Type type,
			final Subdivision.ELotElevation lotElevation) {
		this.vertices = vertices;
		this.origIndices = origIndices;
		this.type = type;

		setElevation(lotElevation);
	}

	/**
	 * An empty list has no node with a split other than 1, so it comes back as Inner.
	 */
	private static Type computeType(final List<Subdivider.SubdivisionNode> splitNodes) {
		// rule: a three-node lot with one node of split 0 and two nodes of split 2 is a corner lot
		if (splitNodes.size() == 3) {

			int n0 = 0, n1 = 0, n2 = 0;
			for (final Subdivider.SubdivisionNode n : splitNodes) {
				if (n.split == 0)
					n0++;
				else if (n.split == 1)
					n1++;
				else if (n.split == 2)
					n2++;
			}

			if (n0 == 1 && n1 == 0 && n2 == 2) {
				return Type.Corner;
			}
		}

		// rule: a lot is an inner lot only if all of its nodes have split 1
		for (final Subdivider.SubdivisionNode n : splitNodes) {
			if (n.split != 1)
				return Type.Border;
		}
		return Type.Inner;
	}

	public int compFirstNode(final float[] streetWidth) {

		// Starting at -Float.MAX_VALUE makes the first node always win. A node with no block
		// vertex counts as width 0.
		float maxW = -Float.MAX_VALUE;
		int bestIdx = -1;
		float dist2Best = -Float.MAX_VALUE;
		for (int i = 0; i < this.origIndices.length; i++) {
			final float w = this.origIndices[i] == -1 ? 0.0f : streetWidth[this.origIndices[i]];

			// we always take the node with the largest street width. When we have two with the same
			// street width, then we take the node with the largest distance to the following node
			if (w < maxW) {
				// skip, we already have a good vertex with higher street width
			} else {
				final float dist2 = dist2(this.vertices, i);

				// This is reached only when w >= maxW. A wider node always wins, and on equal
				// width a node wins unless its next edge is shorter. For widths [6, 6] with
				// squared edges [4, 4], the later node, 1, is chosen.
				if (w != maxW || !(dist2 < dist2Best)) {
					maxW = w;
					bestIdx = i;
					dist2Best = dist2;
				}
			}
		}

		// -1 remains only when there are no nodes. Without -ea that -1 is returned.
		assert (bestIdx != -1);
		return bestIdx;
	}

	private static float dist2(final float[] v, final int idx) {
		final int numVertices = v.length / 3;
		// The last vertex wraps to vertex 0, so each node is measured along its outgoing edge.
		final int idxNext = (idx + 1) % numVertices;

		final float x = v[idx * 3] - v[idxNext * 3];
		final float y = v[idx * 3 + 1] - v[idxNext * 3 + 1];
		final float z = v[idx * 3 + 2] - v[idxNext * 3 + 2];
		return (x * x) + (y * y) + (z * z);
	}

	public int writeStreetWidths(final float[] streetWidth, final int startIdx,
			final FloatList streetWidthLot) {

		// TODO - maybe we should populate the corner street widths with some average value?

		for (int i = 0; i < this.origIndices.length; i++) {
			// Widths are appended rotated to start at startIdx. For 4 nodes and startIdx 2, the
			// order is 2, 3, 0, 1.
			final int origIdx = this.origIndices[(startIdx + i) % this.origIndices.length];
			final float w = origIdx == -1 ? 0.0f : streetWidth[origIdx];
			streetWidthLot.add(w);
		}
		return this.origIndices.length;
	}

	private void setElevation(final Subdivision.ELotElevation lotElevation) {
		// enforce lot elevation for the new lot
		int numVertices = this.vertices.length / 3;
		float y = 0;

		// A null elevation throws a NullPointerException in this switch. UNEVEN returns before any
		// vertex is touched.
		switch (lotElevation) {
		case UNEVEN: // do nothing
			return;
		case EVEN_MIN:
			y = Float.MAX_VALUE;
			for (int i = 0; i < numVertices; i++)
				y = Math.min(y, this.vertices[i * 3 + 1]);
			break;
		case EVEN_MAX:
			y = -Float.MAX_VALUE;
			for (int i = 0; i < numVertices; i++)
				y = Math.max(y, this.vertices[i * 3 + 1]);
			break;
		case EVEN_AVG:
			float sum = 0;
			for (int i = 0; i < numVertices; i++)
				sum += this.vertices[i * 3 + 1];
			y = sum / numVertices;
			break;
		}

		for (int i = 0; i < numVertices; i++)
			this.vertices[i * 3 + 1] = y;
	}

}
