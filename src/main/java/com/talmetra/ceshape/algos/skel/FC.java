/*
 * Holds a chain of skeleton faces linked to neighbouring chains through next and prev, and
 * measures distances along the chain of their supporting edges. The HCP fields are set first by
 * cacheSimpleHCP or cacheNextHCP. loseStart and loseEnd are then derived from the previous chain's
 * HCP and this chain's own. synchronise reads those cached distances, and cacheNextHCP consults it
 * on the neighbours.
 */
package com.talmetra.ceshape.algos.skel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.math.Vector2Df;

import com.talmetra.ceshape.algos.skel.Skel.Edge;
import com.talmetra.ceshape.algos.skel.Skel.Face;

public class FC {
	SkelSubdivider.CornerType	cornerType	= SkelSubdivider.CornerType.None;
	public List<Face>						faces;
	FC												next;
	FC												prev;

	float												lotWidth;
	Vector2Df									hcpPoint			= null;
	Edge											hcpAscendingEdge	= null;
	float												loseStart			= 0.0f;
	float												loseEnd				= 0.0f;

	public FC(float lotWidth) {
		this.lotWidth = lotWidth;
		faces = new ArrayList<>();
	}

	/**
	 * Walks the supporting edges, forward or from the last face back, until the summed length
	 * passes dist, then interpolates on that edge. Example, forward, lengths 4 and 6, dist 7: the
	 * sum reaches 10, (10-7)/6 = 0.5, flipped to 0.5 from the edge start. If dist is not below the
	 * total length, the parameter-0.5 point of the first supporting edge is returned.
	 */
	public EdgePoint findEdgePointAtDist(float dist, boolean forwardSearch) {
		Edge edge = faces.get(0).supporting;
		Vector2Df pt = edge.tween(0.5f);
		float ld = 0;
		for (final Face face : (forwardSearch ? faces : new ReverseListIterator<>(faces))) {
			final float len = face.supporting.length();
			ld += len;
			if (ld > dist) {
				float prozent = (ld - dist) / len;
				if (forwardSearch)
					prozent = 1 - prozent;
				pt = face.supporting.tween(prozent);
				edge = face.supporting;
				return new EdgePoint(edge, pt);
			}
		}
		return new EdgePoint(edge, pt);
	}

	public FC(List<Face> faces) {
		this.faces = faces;
	}

	public float area() {
		float ret = 0;
		for (final Face face : faces) {
			ret += face.area();
		}
		return ret;
	}

	public float totalSupportingLength() {
		float totalSupportingLen = 0;
		for (final Face f : faces) {
			totalSupportingLen += f.supporting.length();
		}
		return totalSupportingLen;
	}

	public void cacheLStart() {
		loseStart = fL(prev.hcpPoint, prev.hcpAscendingEdge, true);
	}

	public void cacheLEnd() {
		loseEnd = fL(hcpPoint, hcpAscendingEdge, false);
	}

	/**
	 * Returns 0 when there is no edge or no intersection. Otherwise it returns the length along
	 * the supporting chain, from its start, to where the line from start toward the point at
	 * start's offset meets a supporting edge. It returns -1 if that edge is not one of this
	 * chain's.
	 */
	public float fL(Vector2Df start, Edge edge, boolean forwardSearch) {
		if (edge == null)
			return 0.0f;

		SkelUtils.Intersection intersection = SkelUtils.findFirstIntersectionWithSupporting(start, findEdgePointAtDist(edge.face.findOffset(start), forwardSearch).pt, this);
		if (intersection == null)
			return 0.0f;
		float tl = 0.0f;
		for (final Face face : faces) {
			if (face.supporting == intersection.edge) {
				return tl + face.supporting.start.distance(intersection.pt);
			}
			tl += face.supporting.length();
		}
		return -1.0f;
	}

	public void oldfindLStart() {
		loseStart = oldFindL(prev.hcpPoint);
	}

	public void oldfindLEnd() {
		loseEnd = oldFindL(hcpPoint);
	}

	/**
	 * Picks the junction between consecutive supporting edges, chain ends included, that lies
	 * closest to start. It prefers a projection of start onto either neighbouring edge if that is
	 * closer, then returns the length along the chain to the chosen point.
	 */
	private float oldFindL(Vector2Df start) {

		Face left = null, right = null;
		float bestD = Float.MAX_VALUE;
		for (int i = -1; i < faces.size(); i++) {
			final Face l = i >= 0 ? faces.get(i) : null;
			final Face r = i + 1 < faces.size() ? faces.get(i + 1) : null;
			assert (l != null || r != null);
			float sqDist = (l != null ? l.supporting.end : r.supporting.start).distanceSquared(start);
			if (sqDist < bestD) {
				bestD = sqDist;
				left = l;
				right = r;
			}
		}
		Vector2Df point = left == null ? right.supporting.start : left.supporting.end;
		Face fB = left != null ? left : right;
		for (final Face f : Arrays.asList(left, right)) {
			if (f == null)
				continue;
			final Vector2Df projectPoint = f.supporting.project(start);
			float sqDist = projectPoint.distanceSquared(start);
			if (sqDist < bestD) {
				bestD = sqDist;
				fB = f;
				point = projectPoint;
			}
		}
		float tl = 0.0f;
		for (final Face face : faces) {
			if (face == fB) {
				return tl + face.supporting.start.distance(point);
			}
			tl += face.supporting.length();
		}
		return -1.0f;
	}

	public void cacheSimpleHCP(final float MIN_ANGLE_KILL, float max) {
		this.hcpPoint = null;
		EdgePoint ep = findSimpleHCP(MIN_ANGLE_KILL);
		hcpPoint = ep.pt;
		this.hcpAscendingEdge = ep.edge;
	}

	public void cacheNextHCP(final float MIN_ANGLE_KILL, float max) {
		this.hcpPoint = null;
		this.hcpAscendingEdge = null;
		EdgePoint ep = findSimpleHCP(MIN_ANGLE_KILL);
		if (ep.pt == null)
			return;
		hcpPoint = ep.pt;
		this.hcpAscendingEdge = ep.edge;

		// The point is averaged with a neighbour's only when synchronise, using distances cached
		// in an earlier pass, accepts the next chain or else this one. The stored edge stays this
		// chain's own.
		if (next.synchronise(max)) {
			EdgePoint ep2 = next.findSimpleHCP(MIN_ANGLE_KILL);
			if (ep2.pt == null)
				return;
			hcpPoint = hcpPoint.add(ep2.pt);
			hcpPoint.mulEq(0.5f);
		}

		else if (this.synchronise(max)) {
			EdgePoint ep2 = prev.findSimpleHCP(MIN_ANGLE_KILL);
			if (ep2.pt == null)
				return;
			hcpPoint = hcpPoint.add(ep2.pt);
			hcpPoint.mulEq(0.5f);
		}
	}

	public EdgePoint findSimpleHCP(final float MIN_ANGLE_KILL) {
		EdgePoint ep = new EdgePoint(null, null);
		if (faces.isEmpty() || this.next == null) {
			return ep;
		}
		// Starts on the edge after the last face's supporting edge and follows next links, hopping
		// through shared edges into this chain's own faces. It keeps going while the far side
		// belongs to the next chain and the offset does not drop. The last such edge and its end
		// are returned; a null point means the walk could not start.
		Edge firstSup = faces.get(faces.size() - 1).supporting;
		firstSup = firstSup.next;
		if (firstSup.over == null)
			return ep;
		List<Edge> initial = new ArrayList<>();
		initial.add(firstSup);
		while (true) {
			firstSup = firstSup.next;
			// crossing into one of our own faces: continue on the other side
			if (firstSup.over != null && faces.contains(firstSup.over.face)) {
				firstSup = firstSup.over.next;
			}
			// stop when leaving the next FC or when the curb starts descending
			if (firstSup.over == null || !next.faces.contains(firstSup.over.face)
					|| firstSup.face.findOffset(firstSup.start) > firstSup.face.findOffset(firstSup.end)) {
				break;
			}
			initial.add(firstSup);
		}
		firstSup = initial.get(initial.size() - 1);
		ep.set(firstSup, firstSup.end);
		return ep;
	}

	/**
	 * This is a length-weighted mean: width 10 over length 2 and width 20 over length 6 give
	 * (20+120)/8 = 17.5.
	 */
	public float calculateStreetWidths() {
		float sum = 0.0f;
		float dist = 0.0f;
		for (final Face f : faces) {
			float length = f.supporting.length();
			sum += f.streetWidth * length;
			dist += length;
		}
		return sum / dist;
	}

	public float boundaryShared(FC fc) {
		float sharedDist = 0.0f;
		Set<Face> oF = new HashSet<>(fc.faces);
		for (Face f : faces) {
			for (Edge e : f.edges()) {
				if (e.over != null) {
					if (oF.contains(e.over.face)) {
						sharedDist += e.length();
					}
				}
			}
		}
		return sharedDist;
	}

	/**
	 * Example with max 5: loseStart 3 and loseEnd 20 give 17 < 20, so the result is true. If
	 * either distance is not positive, the result is false.
	 */
	public boolean synchronise(float max) {
		if (loseEnd > 0.0f && loseStart > 0.0f && (loseEnd - loseStart) < max * 4) {
			return true;
		}
		return false;
	}

	public float findHightestOffset() {
		float ret = -Float.MAX_VALUE;
		for (Face f : faces) {
			for (Edge e : f.edges()) {
				float off = f.findOffset(e.start);
				if (off > ret) {
					ret = off;
				}
			}
		}
		return ret;
	}

}
