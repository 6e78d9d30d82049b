/*
 * Turns a polygon into the faces of a half-edge graph and then simplifies that graph. The
 * polygon's xyz points go to ThreadSafeDomain.computeSkeleton, and each
 * POSITIVE_INFINITY-separated group of triples it returns becomes a Face. A Face is a ring of Edge
 * objects linked by next and prev, and the edges of neighbouring faces are paired through over.
 * relaxGraph removes vertices where an edge barely turns, and rectilinearate moves vertices to
 * where the lines of neighbouring edges meet; both do the actual splice in kill and read the links
 * that setup builds. Faces, edges and shared Vector2Df point objects are all changed in place.
 */
package com.talmetra.ceshape.algos.skel;

import com.esri.prt.clients.ce.ThreadSafeDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.MultiMap;
import org.corebounce.collections.MultiMapSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ClassUtilities;

public class Skel {
	/**
	 * Tally of the edges a face shares with one neighbour and their summed length. Ordering,
	 * equality and hash all use length only, so two tallies for different faces with the same
	 * length compare equal.
	 */
	public static class FaceCount implements Comparable<FaceCount> {
		public Face face;
		public int  count  = 0;
		public float length = 0;

		public FaceCount(Face face) {
			this.face = face;
		}

		public int compareTo(FaceCount o) {
			return Float.compare(length, o.length);
		}

		public boolean equals(Object obj) {
			if (obj instanceof FaceCount) {
				FaceCount s = (FaceCount) obj;
				return length == s.length;
			}
			return false;
		}

		public int hashCode() {
			return Float.floatToIntBits(length);
		}
	}

	/**
	 * A ring of edges reached from supporting. eCount is kept by hand alongside the ring and must
	 * match its length, because verts3d and idx size their arrays from it.
	 */
	public static class Face {
		public Edge supporting;
		public int eCount = 0;
		public float streetWidth;

		/**
		 * Builds a ring from xyz triples, using x and z as the 2D point. After the loop the first
		 * edge (supporting, the only one given idx) runs from the last point to the first, and
		 * edge k runs from point k-1 to point k; the two edges meeting at a point share one point
		 * object. Example: points P0, P1, P2 give edges P2→P0, P0→P1 and P1→P2. The ring then goes
		 * through SkelUtils.unionUpdateHalfEdge, and a non-null result has each of its edges
		 * registered under both endpoints so that findOver can later look up twins.
		 */
		public static Face createFace(float pts[], MultiMap<Vector2Df, Edge> edges, int idx) {

			Face ret = new Face();
			Edge prev = new Edge(ret, null);
			prev.idx = idx;
			ret.supporting = prev;

			ret.eCount = pts.length / 3;
			for (int n = 0; n < ret.eCount; n++) {
				prev.end = new Vector2Df(pts[n * 3], pts[n * 3 + 2]);
				// Rewritten on every pass so that, once the loop ends, supporting starts at the
				// last point and closes the ring.
				ret.supporting.start = prev.end;

				prev.next = (n == ret.eCount - 1) ? ret.supporting : new Edge(ret, prev.end);
				prev.next.prev = prev;
				prev = prev.next;

			}

			ret = SkelUtils.unionUpdateHalfEdge(Arrays.asList(ret));
			if (ret != null) {

				for (Edge e : ret.edges()) {
					edges.put(e.start, e);
					edges.put(e.end, e);

				}
			}

			return ret;
		}

		/**
		 * Same ring layout as createFace, but each edge takes its own idx from idxs, which needs
		 * at least verts.length/3 entries. No union step or twin registration is done here.
		 */
		public Face(float verts[], int idxs[]) {
			Edge prev = new Edge(this, null);
			supporting = prev;

			eCount = verts.length / 3;
			for (int n = 0; n < eCount; n++) {
				prev.end = new Vector2Df(verts[n * 3], verts[n * 3 + 2]);
				prev.idx = idxs[n];
				supporting.start = prev.end;

				prev.next = (n == eCount - 1) ? supporting : new Edge(this, prev.end);
				prev.next.prev = prev;
				prev = prev.next;
			}
		}

		public Face() {

		}

		/**
		 * Walks the ring from supporting along next when right is true, else along prev. The
		 * iterator's remove does nothing.
		 */
		public Iterable<Edge> edges(final boolean right) {
			return new Iterable<Edge>() {
				public Iterator<Edge> iterator() {
					return new Iterator<Edge>() {
						Edge first = supporting;
						Edge next = supporting;
						public boolean hasNext() {
							return next != null;
						}

						public Edge next() {

							Edge ret = next;
							next = right ? next.next : next.prev;
							// stop once the ring is closed
							if (next == first)
								next = null;
							return ret;
						}

						public void remove() {

						}
					};

				}
			};
		}

		/**
		 * Returns each edge's start as x, at, y triples, putting the 2D y back into the third slot
		 * to match the input's x/z layout.
		 */
		public float[] verts3d(float at) {

			float ret[] = new float[eCount * 3];
			int idx = 0;
			for (Edge e : edges()) {
				ret[idx++] = e.start.c[0];
				ret[idx++] = at;
				ret[idx++] = e.start.c[1];

			}
			return ret;
		}

		public Iterable<Edge> edges() {
			return edges(true);
		}

		/**
		 * Collects each edge's idx in ring order; edges built by createFace other than supporting
		 * report -1.
		 */
		public int[] idx() {
			int ret[] = new int[eCount];
			int n = 0;
			for (Edge e : edges()) {
				ret[n++] = e.idx;
			}
			return ret;
		}

		/**
		 * Perpendicular distance from pt to the infinite line through supporting: the 2D cross
		 * product gives twice the triangle area, which is divided by the base length. Example:
		 * supporting (0,0)→(4,0) and pt (1,3) give |4·(0−3)|/4 = 3. A zero-length supporting edge
		 * gives infinity or NaN.
		 */
		public float findOffset(Vector2Df pt) {
			float A = (supporting.end.c[0] - supporting.start.c[0]) * (supporting.start.c[1] - pt.c[1])
					- (supporting.start.c[0] - pt.c[0]) * (supporting.end.c[1] - supporting.start.c[1]);
			return Math.abs(A) / supporting.start.distance(supporting.end);
		}

		/**
		 * Flood fill across twin links that only steps into faces contained in within. This face
		 * is always included even when it is not in within, and the recursion depth grows with the
		 * number of faces reached.
		 */
		public Set<Face> allAdjacentInSet(Set<Face> within) {
			LinkedHashSet<Face> s = new LinkedHashSet<Face>();
			_findAdjacentInSet(this, s, within);
			return s;
		}

		private void _findAdjacentInSet(Face f, Set<Face> ret, Set<Face> within) {
			ret.add(f);
			for (Edge s : f.edges()) {
				if (s.over == null)
					continue;

				Face f2 = s.over.face;
				if (within.contains(f2)) {
					if (!ret.contains(f2)) {
						_findAdjacentInSet(f2, ret, within);
					}
				}
			}
		}

		/**
		 * Signed area from the shoelace sum x_b·(y_a − y_c) over each vertex b with neighbours a
		 * and c. Example: the square (0,0),(1,0),(1,1),(0,1) in that order sums to −2, giving −1,
		 * so counter-clockwise order in x/y yields a negative value.
		 */
		public float area() {
			float sum = 0;
			for (Edge e : edges()) {
				Edge n = e.next;
				Vector2Df a = e.start;
				Vector2Df b = e.end;
				Vector2Df c = n.end;
				sum += (b.c[0] * (a.c[1] - c.c[1]));

			}
			return 0.5f * sum;
		}

		/**
		 * Absorbs from into this face across their shared boundary. over is an edge of from whose
		 * twin lies in this face; when it is null it is searched for, and the merge is abandoned
		 * with a message if none exists. fromLast and flip then extend over forward and backward
		 * along the run of edges whose twins are in this face, lowering eCount once per shared
		 * edge. ccl records whether supporting is among the twins being removed.
		 */
		public void merge(Face from, Edge over) {
			if ( SkelSubdivider.DBG ){
				SkelSubdivider.problemFace(this);
				SkelSubdivider.problemFace(from);
			}
			if (over == null) {
				search: for (Edge e : edges()) {
					if (e.over == null || e.over.face != from)
						continue;
					over = e.over;
					break search;
				}
			}
			if (over == null) {
				System.out.println("no interface between edges to merge");
				Thread.dumpStack();
				return;
			}

			Edge flip = over;
			Edge fromLast = over;
			boolean ccl = (over.over == supporting);
			eCount--;
			while (fromLast.next.over != null && fromLast.next.over.face == this && fromLast.next != over) {
				fromLast = fromLast.next;
				ccl |= (fromLast.over == supporting);
				eCount--;
			}

			while (flip.prev.over != null && flip.prev.over.face == this && flip.prev != over) {
				flip = flip.prev;
				ccl |= (flip.over == supporting);
				eCount--;
			}

			// Both walks came back to over, so every edge of from borders this face. Only this
			// face's copies of the shared edges are unlinked, and from's ring is not joined in.
			if (fromLast.next == over && flip.prev == over) {
				// the whole of from is enclosed by this face

				eCount += from.eCount - 1;
				for (Edge e : from.edges() ) {
					Edge o = e.over;
					if ( SkelSubdivider.DBG ){
						if ( e.over.face != this )
							throw new Error();
					}

					o.prev.next = o.next;
					o.next.prev = o.prev;
					if (supporting == o)
						supporting = o.next;
				}
			} else {
				// Reassigns the unshared edges of from, from the one after fromLast round to the
				// one before flip, to this face and counts them. The 1000 cap stops a ring that
				// never reaches flip.
				Edge next = fromLast.next;
				do {
					eCount++;
					next.face = this;
					next = next.next;
				} while (flip != next && eCount < 1000);
				if (eCount == 1000) throw new Error("merge failed to terminate");


				// Splices the two rings: the last unshared edge of from leads into this face's
				// edge after the shared run, and this face's edge before the run leads into the
				// first unshared edge of from. As a result the shared edges on both sides drop
				// out.
				flip.prev.next = flip.over.next;
				flip.over.next.prev = flip.prev;
				fromLast.next.prev = fromLast.over.prev;
				fromLast.over.prev.next = fromLast.next;
				// When a removed twin was this face's supporting edge, supporting moves to
				// flip.prev, which is kept in the merged ring.
				if (ccl )
					supporting = flip.prev;
				if ( SkelSubdivider.DBG ){
					SkelSubdivider.problemFace(this);
				}
			}

		}

		/**
		 * Distinct neighbours in ring order, one entry per face however many edges it shares.
		 */
		public List<Face> findAdjacentFaces() {
			Set<Face> r = new LinkedHashSet<Face>();
			for (Edge e : edges()) {
				if (e.over != null)
					r.add(e.over.face);
			}

			return new ArrayList<Face>(r);
		}

		/**
		 * Groups twinned edges by neighbouring face, counting them and summing their lengths; the
		 * LinkedHashMap keeps first-seen ring order.
		 */
		public List<FaceCount> findAdjacentFaceCounts() {

			Map<Face, FaceCount> map = new LinkedHashMap<Face, FaceCount>();
			for (Edge e : edges()) {
				if (e.over != null) {
					FaceCount c = map.get(e.over.face);
					if (c == null) {
						c = new FaceCount(e.over.face);

					}
					c.count++;
					c.length += e.length();
					map.put(e.over.face, c);
				}
			}
			return new ArrayList<FaceCount>(map.values());
		}

		/**
		 * Collections.sort is ascending by shared length and stable, so the last element is the
		 * longest; among ties it is the one first met latest in ring order. Returns null when no
		 * edge has a twin.
		 */
		public Face findNeighbourWithLongestSharedBoundary() {
			List<FaceCount> fc = findAdjacentFaceCounts();
			if (fc.isEmpty())
				return null;
			Collections.sort( fc );
			return fc.get(fc.size()-1).face;
		}

		/**
		 * True only when every edge borders one and the same face. The fresh Face marks the first
		 * edge; a first edge with no twin sets current to null, after which any later edge fails.
		 * Example: a face whose four edges all twin into F returns true, and if one of them twins
		 * into G it returns false.
		 */
		public boolean isEnclosed() {
			Face last = new Face();
			Face current=last;

			for (Edge e : edges() ){
				if ( current == last ){
					current = (e.over == null ) ? null : e.over.face;
				} else {
					if ( !(e.over != null && current == e.over.face ))
						return false;
				}
			}
			return true;
		}

		public boolean allIdx(int idx) {
			for (Edge e : edges() ){
				if ( e.idx!=idx) return false;
			}
			return true;
		}
		/**
		 * Tests each vertex, placed at height 0, with box.contains2d; a single vertex outside
		 * gives false.
		 */
		public boolean isInside(C3DBoundingBox box) {
			float verts[] = verts3d(0);
			Vector3Df v = new Vector3Df();
			for ( int n = 0;n < verts.length;n+=3) {
				v.set( verts[n],0,verts[n+2]);
				if ( !box.contains2d(v) ) return false;
			}
			return true;
		}
	}

	/**
	 * Wraps an edge so it can be placed by its end point; equality and hash follow the wrapped
	 * edge.
	 */
	public static class EdgePtQT {
		Edge edge;

		public EdgePtQT(Edge e) {
			edge = e;
		}

		/**
		 * Half-open box test: the minimum sides are excluded and the maximum sides included, so a
		 * point exactly on minX fails and one exactly on maxX passes.
		 */
		public boolean in(float minX, float minY, float maxX, float maxY) {
			float[] c = edge.end.c;
			return minX < c[0] && maxX >= c[0] && minY < c[1] && maxY >= c[1];
		}

		public Vector2Df pt() {
			return edge.end;
		}

		public boolean equals(Object obj) {
			if (obj instanceof EdgePtQT)
				return edge.equals(((EdgePtQT) obj).edge);
			return false;
		}

		public int hashCode() {
			return edge.hashCode();
		}
	}

	/**
	 * Directed half-edge from start to end inside face. over is the reverse edge of the
	 * neighbouring face, or null on the outer boundary, and idx defaults to -1.
	 */
	public static class Edge {
		public Vector2Df start;
		public Vector2Df    end;
		public Face face;
		public Edge next;
		public Edge prev;
		public Edge over;
		public int  idx=-1;

		public Edge(Face f, Vector2Df s) {
			face = f;
			start = s;
		}

		public Edge(Face f, Vector2Df s, Vector2Df e, int idx) {
			face = f;
			start = s;
			end = e;
			this.idx=idx;
		}

		public float offsetStart() {
			return 0;
		}

		public float offsetEnd() {
			return 1;
		}

		/**
		 * Searches the edges registered at this edge's end for one that runs end→start, the
		 * reverse of this edge, and keeps the first match. over is left untouched when nothing
		 * matches.
		 */
		public void findOver(MultiMap<Vector2Df, Edge> edges) {

			for (Edge e : edges.get(end)) {
				if (!e.end.equals(start))
					continue;
				if (!e.start.equals(end))
					continue;

				over = e;
				break;
			}
		}

		public String toString() {
			return "[" + start + ", " + end + "] " + idx;
		}

		/**
		 * Linear interpolation, where 0 gives start and 1 gives end. Example: (0,0)→(4,8) at 0.25
		 * gives (1,2).
		 */
		public Vector2Df tween(float intpValue) {
			Vector2Df A = new Vector2Df(this.start);
			A.mulEq(1 - intpValue);
			Vector2Df B = new Vector2Df(this.end);
			B.mulEq(intpValue);

			return A.add(B);
		}

		public Vector2Df direction() {
			return new Vector2Df(end.c[0] - start.c[0], end.c[1] - start.c[1]);
		}

		public float length() {
			return start.distance(end);

		}

		/**
		 * Nearest point on the segment. A projection beyond either end is clamped to start or end,
		 * and those are returned as the edge's own point objects.
		 */
		public Vector2Df project(Vector2Df pt) {
			StreetGeometryUtilities.Projection2DResult projection2dResult = new StreetGeometryUtilities.Projection2DResult();

			StreetGeometryUtilities.projectOnto2D(pt, start, end, 1, projection2dResult);
			if (projection2dResult.outside0) {
				return start;
			}
			if (projection2dResult.outside1) {
				return end;
			}
			final Vector2Df ptOnLine = new Vector2Df(projection2dResult.x, projection2dResult.y);
			return ptOnLine;
		}

		/**
		 * Squared distance from pt to its nearest point on the segment, not to the infinite line.
		 */
		public float distanceSq(Vector2Df pt) {
			return project(pt).distanceSquared(pt);
		}

		/**
		 * Counts the faces around this edge's end vertex. It steps from face to face through
		 * ce.next.over; if that reaches the boundary, it walks the other way from this.next
		 * through prev.over, with the count adjusted so this face is not counted twice. Example:
		 * faces F1 (this), F2 and F3 forward up to a boundary, plus one face G beyond this.over,
		 * give 3 forward and 4 in all. The 999 cap throws if the links never close.
		 */
		public int countEndAdjFaces() {
			Edge ce = this;
			int count = 0;
			int dbgCount = 0;
			do {
				count++;
				ce = ce.next.over;
				dbgCount++;
			} while (ce != null && ce != this && dbgCount < 999);
			if (dbgCount == 999)
				throw new Error("countEndAdjFaces brake hit");

			if (ce == null) {
				ce = this.next;
				count--;
				dbgCount--;
				do {
					count++;
					ce = ce.prev.over;
					dbgCount++;
				} while (ce != null && ce != this && dbgCount < 999);
				if (dbgCount == 999)
					throw new Error("countEndAdjFaces brake hit");

			}

			return count;
		}

		public List<Edge> collectEndOutbound() {
			return collectEndOutbound(false);
		}
		
		/**
		 * Lists the edges leaving this edge's end vertex: first each face's ce.next while rotating
		 * through next.over, then, if a boundary stops that rotation, the twins found by rotating
		 * the other way through prev.over. With all set, next is added before the loop adds it
		 * again, so it appears twice. The 999 cap throws on a ring that never closes.
		 */
		public List<Edge> collectEndOutbound( boolean all ) {
			int dbgCount = 0;
			List<Edge> ret = new ArrayList<Edge>();
			
			if ( all )
				ret.add(next);
			Edge ce = this;
			do {
				dbgCount++;
				ret.add(ce.next);
				ce = ce.next.over;
			} while (ce != null && ce != this && dbgCount < 999);
			if (dbgCount == 999)
				throw new Error("collectEndOutbound brake hit");

			if (ce == null) {
				ce = this.next;
				dbgCount--;
				do {
					dbgCount++;
					ce = ce.prev.over;
					if (ce != null)
						ret.add(ce);
				} while (ce != null && ce != this && dbgCount < 999);
				if (dbgCount == 999)
					throw new Error("collectEndOutbound brake hit");

			}
			return ret;
		}

		/**
		 * Faces on either side of the given edges, in first-seen order without repeats.
		 */
		public static Set<Face> collectFacesFrom(List<Edge> edges) {
			Set<Face> f = new LinkedHashSet<Face>();
			for (Edge e : edges) {
				f.add(e.face);
				if (e.over != null)
					f.add(e.over.face);
			}
			return f;
		}
		
		/**
		 * True when any listed edge has no twin and so lies on the outer boundary; false for an
		 * empty list.
		 */
		public static boolean isOnBoundary( List<Edge> edges ){
			for (Edge e : edges) {
				if ( e.over == null ) return true;
			}
			return false;
		}

		public Vector2Df dir() {
			Vector2Df ret = new Vector2Df();
			this.end.sub(this.start, ret);
			return ret;
		}
	}

	/**
	 * Chain of three twinned edges where a ends at b's start and b ends at c's start, as built by
	 * findETriplesStartingAt. Equality needs the same three edge objects in order, while the hash
	 * is their order-free sum.
	 */
	public static class ETriple implements Comparable<ETriple> {
		Edge a, b, c;
		/**
		 * Shared result buffer for lineLine2D; newLoc copies the point out right after the call.
		 */
		private static StreetGeometryUtilities.LineLine2DResult tmpIsect = new StreetGeometryUtilities.LineLine2DResult();
		public ETriple(Edge a, Edge b, Edge c) {
			this.a = a;
			this.b = b;
			this.c = c;
		}

		/**
		 * Cost of collapsing b to the point where a's and c's lines meet; lower is better, and
		 * Float.MAX_VALUE means unusable. It is unusable when sameSide2D is not positive for
		 * a.start and c.end against b's line, when the lines do not intersect, or when sameSide2D
		 * is positive for a.start and the new point. Otherwise it is b's length plus the distance
		 * from b's midpoint to the new point: b from (0,0) to (2,0) with the new point at (1,−1)
		 * scores 2 + 1 = 3.
		 */
		public static float score(ETriple b) {
			if ( OverlapUtilities.sameSide2D(b.b.start.c[0], b.b.start.c[1], b.b.end.c[0], b.b.end.c[1], b.a.start.c[0], b.a.start.c[1], b.c.end.c[0], b.c.end.c[1]) <= 0 )
				return Float.MAX_VALUE;
			
			Vector2Df nl = newLoc( b );
			if ( nl != null ) {
				boolean inPath = OverlapUtilities.sameSide2D(b.b.start.c[0], b.b.start.c[1], b.b.end.c[0], b.b.end.c[1], b.a.start.c[0], b.a.start.c[1], nl.c[0], nl.c[1]) > 0;
				if ( inPath ) return Float.MAX_VALUE;
				
				Vector2Df bm = new Vector2Df( b.b.start );
				bm.add( b.b.end, bm );
				bm.mulEq( 0.5f );
				return b.b.length() + bm.distance( nl );
			}
			return Float.MAX_VALUE;
		}
		/**
		 * Intersection of the infinite lines through a and c, or null unless lineLine2D reports
		 * INTERSECTING.
		 */
		public static Vector2Df newLoc( ETriple b ){
			StreetGeometryUtilities.lineLine2D(b.a.start.c, b.a.end.c, b.c.start.c, b.c.end.c, tmpIsect );
			if (tmpIsect.type != StreetGeometryUtilities.LineLine2DResult.Type.INTERSECTING ) return null;
			return new Vector2Df(tmpIsect.point[0], tmpIsect.point[1]);
		}
		public Vector2Df newLoc(){
			return newLoc( this );
		}
		public float score() {
			return score( this );
		}
		/**
		 * Scores are recomputed from the current geometry on every comparison, so moving vertices
		 * changes how triples already in a queue compare.
		 */
		@Override
		public int compareTo(ETriple another) {
			return Float.compare(score(this), score(another));
		}

		@Override
		public boolean equals(Object obj) {
			if ( obj instanceof ETriple ) {
				ETriple oo = (ETriple) obj;
				if ( oo.a.equals( a ) && oo.b.equals( b ) && oo.c.equals( c )) return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return a.hashCode() + b.hashCode() + c.hashCode();
		}
	}

	/**
	 * Unordered segment plus a point: swapping s and e keeps both the equality and the additive
	 * hash the same.
	 */
	public static class Done {
		Vector2Df s, e, pt;

		public Done(Vector2Df s, Vector2Df e, Vector2Df pt) {
			this.s = s;
			this.e = e;
			this.pt = pt;
		}

		@Override
		public boolean equals(Object obj) {
			if ( !(obj instanceof Done) )
				return false;
			Done o = (Done) obj;
			boolean sameEnds = (s.equals(o.s) && e.equals(o.e)) || (s.equals(o.e) && e.equals(o.s));
			return sameEnds && pt.equals(o.pt);
		}

		@Override
		public int hashCode() {
			return s.hashCode() + e.hashCode() + pt.hashCode();
		}
	}

	/**
	 * Orders wrapped edges by the squared distance from their end point to this comparator's
	 * segment, nearest first.
	 */
	public static class PointNearLineComparator implements Comparator<EdgePtQT> {
		Edge edge;

		public PointNearLineComparator(Edge e) {
			edge = e;
		}

		public int compare(EdgePtQT o1, EdgePtQT o2) {
			float ds = edge.distanceSq(o1.pt());
			float ds2 = edge.distanceSq(o2.pt());
			return Float.compare(ds, ds2);
		}
	}

	// walks xyz triples until a POSITIVE_INFINITY separator or the end of the array
	static class TripleIterator implements Iterable<float[]>, Iterator<float[]> {
		/**
		 * Position of the next value. Once iteration stops it rests on the separator or the array
		 * end, which setup skips with idx + 1.
		 */
		int    idx = 0;
		float val[];

		public TripleIterator(float[] pts, int i) {
			val = pts;
			idx = i;
		}

		public Iterator<float[]> iterator() {
			return this;
		}

		public boolean hasNext() {
			return idx < val.length && val[idx] != Float.POSITIVE_INFINITY;
		}

		/**
		 * Reads three values without checking hasNext, so the data must hold whole triples before
		 * each separator.
		 */
		public float[] next() {

			float[] ret = new float[] { val[idx++], val[idx++], val[idx++] };
			return ret;
		}

		public void remove() {
			throw new Error("Remove unimplemented from " + getClass().getSimpleName());

		}

	}

	
	/**
	 * Walks from an anchor point a and skips each next point b that is collinear with a and the
	 * point after b. The first b that is not collinear is emitted and becomes the next anchor.
	 * Collinearity is twice the triangle area below 10: for a=(0,0), b=(5,0.1), c=(10,0) this
	 * gives |10·(0−0.1)| = 1, so b is skipped. If the scan wraps back to its start without finding
	 * a corner, an empty array is returned.
	 */
	public float[] removeCollinear(float[] pts) {
		FloatList ret = new FloatList();

		int n = 0;
		while (n < pts.length / 3) {
			float ax = pts[n * 3];
			float ay = pts[n * 3 + 2];
			int og = n;
			int np;
			boolean collinear;
			do {
				np = (n + 1) % (pts.length / 3);
				int np2 = (n + 2) % (pts.length / 3);
				float bx = pts[np * 3];
				float by = pts[np * 3 + 2];
				float cx = pts[np2 * 3];
				float cy = pts[np2 * 3 + 2];
				collinear = (Math.abs(ax * (by - cy) + bx * (cy - ay) + cx * (ay - by)) < 10);
				if (++n % (pts.length / 3) == og)
					return new float[0];
			} while (collinear);

			ret.add(pts[np * 3]);
			ret.add(pts[np * 3 + 1]);
			ret.add(pts[np * 3 + 2]);

		}
		// Indexes wrap modulo the point count, so the last point emitted can repeat the first;
		// this compares the first and last triples before removing trailing entries.
		if (ret.get(0) == ret.get(ret.size() - 3) && ret.get(1) == ret.get(ret.size() - 2) && ret.get(2) == ret.get(ret.size() - 1)) {
			ret.remove(ret.size() - 3);
			ret.remove(ret.size() - 2);
			ret.remove(ret.size() - 1);
		}
		return ret.toSimpleArray();

	}

	/**
	 * Filled by setup; stays empty when computeSkeleton returns null.
	 */
	public List<Face> faces = new ArrayList<Face>();

	public Skel(float pts[], float streetWidth[]) {
		setup(pts, streetWidth);
	}
	/**
	 * Feeds the face's corner points back through setup as an xyz polygon at y = 0, giving every
	 * corner a street width of 14.
	 */
	public Skel(Face face) {
		float pts[] = new float[face.eCount*3];
		float streetWidth[] = new float[face.eCount];
		int idx = 0;
		for (Edge e : face.edges() ) {
			pts[idx*3] = e.start.c[0];
			pts[idx*3+1] = 0;
			pts[idx*3+2] = e.start.c[1];
			streetWidth[idx++] = 14;
		}
		setup(pts, streetWidth);
	}
	/**
	 * The k-th group returned by computeSkeleton is given idx (vc−1−k) mod vc, so with vc = 4 the
	 * groups get 3, 2, 1, 0. idx moves on even when createFace returns null, so a dropped group
	 * does not shift the indices of later groups.
	 */
	public void setup(float pts[], float streetWidth[]) {
		int vc = pts.length / 3;

		float skelResult[] = ThreadSafeDomain.computeSkeleton(pts);
		if (skelResult == null)
			return;

		int at = 0;
		Vector2Df firstStart = new Vector2Df( pts[0], pts[2]);
		int firstStartIdx = 0;
		int idx = vc-1;
		MultiMap<Vector2Df,Edge> edges = new MultiMap<>();
		while (at < skelResult.length) {

			TripleIterator at1 = new TripleIterator(skelResult, at);
			FloatList pt = new FloatList();
			while (at1.hasNext()) {
				float vals[] = at1.next();
				pt.add(vals[0]);
				pt.add(vals[1]);
				pt.add(vals[2]);
			}
			Face f = Face.createFace(pt.toSimpleArray(), edges,idx);

			if ( f != null ) {
				faces.add(f);
				if ( f.supporting.start.equals( firstStart))
					firstStartIdx = idx;
			}
			// Skips the POSITIVE_INFINITY separator after the group.
			at = at1.idx + 1;
			idx = (idx-1+vc ) %vc;
		}
		
		// Twins are resolved only after every face has been registered in edges, because a
		// neighbour's edge may come from a later group. Each face's street width is read from
		// streetWidth at its supporting edge's idx.
		for (int f = 0;f < faces.size();f++) {
			Face face = faces.get(f);
			face.streetWidth = streetWidth[face.supporting.idx];
			
			for ( Edge e : face.edges()) {
				e.findOver( edges);
			}
		}
		
		
		// Puts the faces in the opposite order to the groups returned. The check below then
		// rejects any ring where an edge's start equals the following edge's end, such as a
		// two-edge ring.
		Collections.reverse(faces);
		for (Face f : faces ) {
			for ( Edge e : f.edges() ){
				if ( e.start.equals(e.next.end) ) throw new Error();
			}
		}
	}
	
	/**
	 * Removes vertices where an edge turns only slightly into the next one. An edge's score is the
	 * angle between its direction and the next edge's direction. The score is Float.MAX_VALUE, so
	 * never below under, when e and e.next differ in idx, when its twin and the edge before the
	 * twin differ in idx, or when more than two edges leave its end vertex.
	 */
	public static void relaxGraph( List<Face> faces, final float under ) {
		relaxGraph_( faces, new EdgeEval() {
			public float eval(Edge e) {
				if (e == null )
					return Float.MAX_VALUE;
				if (e.next.idx != e.idx) return Float.MAX_VALUE;
				if ( e.over != null && e.over.idx != e.over.prev.idx )
						return Float.MAX_VALUE;
				
				
				if ( e.collectEndOutbound().size()>2 ) 
					return Float.MAX_VALUE;
				
				return e.direction().angle( e.next.direction() );
			}
		}, under );
	}

	interface EdgeEval {
		public float eval( Edge e );
	}
	/**
	 * Repeatedly takes the lowest-scoring edge while its score is below under and kills its end
	 * vertex. Scores depend on geometry, so every edge whose score may change is taken out of the
	 * TreeSet before the edit and put back afterwards, which keeps the tree's order valid. The
	 * 1000-step guard throws if the loop does not settle.
	 */
	private static void relaxGraph_(List<Face> faces, final EdgeEval eval, float under) {
		// Ties on score fall back to start x, then start y, then identity hash, so distinct edges
		// rarely compare equal and are seldom merged away by the TreeSet.
		Comparator<Edge> c = new Comparator<Edge>() {
			@Override
			public int compare(Edge o1, Edge o2) {
				int ret = 0;
				if ( o1==o2 ) return 0;
				
				ret = Float.compare( eval.eval(o1), eval.eval(o2));
				
				if ( ret == 0 ) ret= Float.compare(o1.start.c[0], o2.start.c[0] );
				if ( ret == 0 ) ret= Float.compare(o1.start.c[1], o2.start.c[1] );
				
				if ( ret == 0 ) ret= Integer.compare( ClassUtilities.identityHashCode( o1 ), ClassUtilities.identityHashCode(o2) );
				return ret;
			}
		};
		TreeSet<Edge> sorter = new TreeSet<Edge>( c); 
		
		for (Face f : faces ) {
			for ( Edge e : f.edges()) {
				sorter.add( e );
			}
		}
		int dbg = 0;
		top:
		while ( !sorter.isEmpty() && (eval.eval(sorter.first()) < under) && dbg++<1000) {
			Edge a = sorter.first();
			sorter.remove(a);
			// The chosen edge and its twin leave the set here and come back only if a later step
			// lists them in involved.
			if ( a.over != null ) sorter.remove(a.over);
			
			// Faces with four or fewer edges, on either side of a, are left alone.
			if ( a.face.eCount <= 4 ) continue top;
			
			Set<Edge> involved = new HashSet<Edge>();
			
			
			involved.add( a.prev );
			involved.add( a.next );
			
			if ( a.over != null && a.over.face.eCount<=4) continue top;
			if ( a.over != null ) {
				involved.add( a.over.prev );
				involved.add( a.over.prev.prev );
			}
			
			if ( SkelSubdivider.DBG ){
				SkelSubdivider.problemFace( a.face );
				if ( a.over != null )
					SkelSubdivider.problemFace(a.over.face);
			}
			
			List<Edge> edges = a.collectEndOutbound();
			// The vertex is removed only when every other outbound edge shares a's idx, and even
			// then kill may refuse.
			boolean clean = true;
			for ( Edge e : edges) {
				if ( e == a.next ) continue;
				involved.add(e);
				involved.add(e.prev);
				involved.add(e.prev.prev);
				
				if ( e.idx != a.idx )
					clean = false;
					
			}
			
			// Only edges that were actually in the set are kept for re-insertion.
			for ( Iterator<Edge> it = involved.iterator(); it.hasNext() ; ){
				if ( !sorter.remove(it.next()))
					it.remove();
			}
			
			if ( clean ) 
				clean = kill( a, edges);
			
			for ( Edge ii : involved ){
				sorter.add(ii);
			}
			
		}
		if ( dbg > 1000 ) throw new Error( "relax graph failed to terminate");;
		
	}

	/**
	 * Removes a's end vertex by merging a into a.next and reattaching other edges that left that
	 * vertex to a.start; edges is the outbound list at a.end from collectEndOutbound. It first
	 * refuses, returning false with nothing changed, when any vertex of a face on either side of
	 * an outbound edge e lies inside the triangle a.start, e.start, e.end. That triangle is the
	 * area e sweeps when its start moves to a.start.
	 */
	private static boolean kill(Edge a, List<Edge> edges) {
		if ( SkelSubdivider.DBG ){
			SkelSubdivider.problemFace( a.face );
			if ( a.over != null )
				SkelSubdivider.problemFace(a.over.face);
			for ( Edge e : edges ) {
				SkelSubdivider.problemFace( e.face );
			}
		}
		for ( Edge e : edges ){
			if ( e != a && e != a.over ) {
				Set<Face> faces = new LinkedHashSet<Face>();
				faces.add( e.face );
				if ( e.over != null )
					faces.add( e.over.face );
				
				for (Face f : faces ){
					boolean isInTri = false;
					for ( Edge ii : f.edges() ) {
						isInTri |= OverlapUtilities.pointTriangle2D( ii.start.c[0], ii.start.c[1], a.start.c[0], a.start.c[1], e.start.c[0], e.start.c[1], e.end.c[0], e.end.c[1]);
						
						if ( isInTri )
							return false;
					}
				}
				
				
			}
		}
		// Edges in a's face or in its twin's face are handled by the splices below; every other
		// edge gets its start and its prev's end moved to a.start.
		for ( Edge e : edges) {
			if ( e.face == a.face ) continue;
			if ( a.over != null ) {
				if ( e.face == a.over.face ) continue;
			}
			
			e.prev.end = e.start = a.start;
		}
		
		Edge pa = a.prev;
		if ( SkelSubdivider.DBG ){
			SkelSubdivider.problemFace( pa.face);
		}
		
		// pa now leads straight into a.next, which is stretched back to a.start. supporting moves
		// off a first, so iteration still starts on an edge in the ring.
		if ( pa.face.supporting==a ) {
			pa.face.supporting = a.next;
		}
		pa.face.eCount--;
		a.next.start = a.start;
		
		pa.next = a.next; 
		pa.next.prev = pa;
		
		// On the twin's side, the edge before a.over absorbs it and now ends at a.start;
		// supporting moves back to pb if it was a.over.
		if ( a.over != null ) {
			Edge pb = a.over.prev;
			if ( pb.face.supporting==pb.next ) {
				pb.face.supporting = pb;
			}
			pb.end = a.start;
			pb.next = pb.next.next;
			pb.next.prev = pb;
			pb.face.eCount--;
			
			if ( SkelSubdivider.DBG ){
				SkelSubdivider.problemFace( pb.face );
			}
		}
		
		if ( SkelSubdivider.DBG ){
			for ( Edge e : edges) {
				SkelSubdivider.problemFace( e.face );
			}
			SkelSubdivider.problemFace( pa.face );
		}
		
		return true;
	}


	/**
	 * Consistency check for rectilinearate's index and queue. Every twinned edge of the faces in
	 * fcs must have at least one triple, and every triple in edgeToTriple or priority may use only
	 * edges found in those faces. No set may hold two equal triples, and each triple must be filed
	 * under one of its own edges. All problems are printed, then a single Error is thrown.
	 */
	private static void checkEdgeToTriple(MultiMapSet<Edge, ETriple> edgeToTriple, List<FC> fcs, PriorityQueue<ETriple> priority

			) {
		boolean valid = true;
		for (FC fc : fcs) {
			for (Face f : fc.faces) {
				for (Edge e : f.edges()) {
					if (e.over != null) {
						if ( edgeToTriple.get(e).size()==0 ) {
							valid = false;
							System.out.println("interior edge without entry in edgeToTriple "+e);
						}
					}
				}
			}
		}
		
		Function<ETriple,Boolean> t = (a)->{boolean ev = true;
			for ( Edge e : Arrays.asList(a.a,a.b,a.c)) {
				boolean has = false;
				for (FC fc : fcs) {
					for (Face f : fc.faces)  {
						for (Edge ee : f.edges() ) {
							if ( ee == e ) has = true;
						}
					}
				}
				if ( !has ) {
					ev = false;
					System.out.println(a +" was in edgeToTriple/priority, but not fcs");
				}
			}
			return ev;
		};
		
		for ( Edge e : edgeToTriple.map.keySet() ) {
			Collection<ETriple> triples = edgeToTriple.get(e);
			for ( ETriple a : triples) {
				valid &= t.apply(a);
			}
		}
		
		for ( ETriple e : priority) {
			valid &= t.apply(e);
		}
		for ( Map.Entry<Edge,Set<ETriple>> e :  edgeToTriple.map.entrySet() ) {
			for ( ETriple es : e.getValue() ){
				int cnt = 0;
				for ( ETriple ee : e.getValue() ){
					if ( es.equals(ee)) cnt++;
					if ( cnt>1) {
						System.out.println("repeated value in edgeToTriple entry "+ClassUtilities.identityHashCode(es)+" "+ClassUtilities.identityHashCode( ee ));
						valid = false;
					}
				}
				if ( es.a!=e.getKey() && es.b!=e.getKey() && es.c!=e.getKey()) {
					valid = false;
					System.out.println("invalid entry in edgeToTriple");
				}
			}
		}
		if ( !valid ) throw new Error("checkEdgeToTriplePriority");
	}

	/**
	 * Collapses edges by moving vertices to line intersections, cheapest first, while the best
	 * score is below toScore. Each triple is filed under all three of its edges in edgeToTriple,
	 * so that when the geometry around a vertex changes, every triple touching it can be found,
	 * removed and rebuilt.
	 */
	public static void rectilinearate(List<FC> fcs,float toScore) {
		PriorityQueue<ETriple> priority = new PriorityQueue<ETriple>();
		MultiMapSet<Edge,ETriple> edgeToTriple = new MultiMapSet<>();
		
		
		for ( FC fc : fcs ) {
			for ( Face face : fc.faces ) {
				for ( Edge e : face.edges() ) {
					Set<ETriple> a = findETriplesStartingAt(e);
					for ( ETriple l : a ) {
						edgeToTriple.put(l.a, l);
						edgeToTriple.put(l.b, l);
						edgeToTriple.put(l.c, l);
						priority.add( l );
					}
				}
			}
		}
		
		checkEdgeToTriple( edgeToTriple, fcs, priority );
		ETriple best = null;
		
		// poll removes best before its score is checked, so the first triple at or above toScore
		// ends the loop and is not put back.
		while ( (best = priority.poll()) != null && best.score() < toScore ){
			choose : {
				Vector2Df nl = best.newLoc();
				
				
				Set<ETriple> removePlease = new HashSet<ETriple>();
				// Triples touching any edge at b's start or b's end, or the twins of those edges,
				// go stale once these vertices move, so they leave both structures first.
				removePlease.addAll( findTriplesInvolvedInOutbound( edgeToTriple, best.a ));
				removePlease.addAll( findTriplesInvolvedInOutbound( edgeToTriple, best.b ));
				
				for ( ETriple rm : removePlease ){
					priority.remove( rm );
					edgeToTriple.remove( rm.a, rm );
					edgeToTriple.remove( rm.b, rm );
					edgeToTriple.remove( rm.c, rm );
				}
				
				// Verifies that no remaining indexed triple still uses one of best's edges;
				// otherwise an Error is thrown.
				for ( Map.Entry<Edge,Set<ETriple>> entry : edgeToTriple.map.entrySet() ) {
					
					for ( ETriple x : entry.getValue() ){
						for ( Edge e : Arrays.asList( x.a,x.b,x.c ) ) {
							if ( e == best.a || e == best.b || e == best.c )
								throw new Error(); 
						}
					}
				}
				
				// clean the outbound edges
				List<Edge> be = best.b.collectEndOutbound();
				// kill merges b into its successor, so b's end vertex disappears and its other
				// edges attach at b's start.
				if ( !kill( best.b, be ) ) {
					// nothing moved, so the dropped triples still hold; only best stays out of the queue
					for ( ETriple rm : removePlease ) {
						edgeToTriple.put(rm.a, rm);
						edgeToTriple.put(rm.b, rm);
						edgeToTriple.put(rm.c, rm);
						if ( !rm.equals( best ) && !priority.contains(rm) )
							priority.add( rm );
					}
					break choose;
				}
				
				
				// Every edge at b's start, which now includes those reattached by kill, is moved
				// to nl. set changes the point objects in place, so edges sharing a point object
				// move with it.
				List<Edge> involved = best.a.collectEndOutbound(true);
				for ( Edge si : involved ){
					si.start.set( nl );
					if ( si.over != null )
						si.over.end.set( nl );
					
					si.prev.end.set( nl );
					if ( si.prev.over != null )
						si.prev.over.start.set( nl );
				}
				
				// New triples are rebuilt from the first edge of each dropped triple, except where
				// that edge is b or b's twin, which kill took out of their rings.
				// priority.contains keeps a triple from being queued twice.
				for ( ETriple removedInvolved : removePlease ) {
					if ( removedInvolved.a == best.b || removedInvolved.a == best.b.over )
						continue;
					
					
					Set<ETriple> makePlease = findETriplesStartingAt(removedInvolved.a);
					for ( ETriple makeIt : makePlease ) {
						if ( !priority.contains(makeIt) )
							priority.add( makeIt );
					}
					

					for ( ETriple makeIt : makePlease ) {
						edgeToTriple.put(makeIt.a, makeIt);
						edgeToTriple.put(makeIt.b, makeIt);
						edgeToTriple.put(makeIt.c, makeIt);
					}
				}
			
				checkEdgeToTriple( edgeToTriple, fcs, priority );
				
			}
		} 
		
	}


	/**
	 * Collects the triples filed under any edge leaving edge's end vertex, or under that edge's
	 * twin. The HashSet removes the repeated next that collectEndOutbound(true) adds.
	 */
	private static Set<ETriple> findTriplesInvolvedInOutbound(MultiMapSet<Edge, ETriple> edgeToTriple, Edge edge) {
		
		Set<ETriple> ret = new HashSet<ETriple>();
		for ( Edge e : new HashSet<Edge>( edge.collectEndOutbound(true))) {
			ret.addAll(edgeToTriple.get(e));
			if ( e.over != null )
				ret.addAll(edgeToTriple.get(e.over));
		}
		return ret;
	}

	/**
	 * Builds every a→b→c chain starting at e in which all three edges have twins: b ranges over
	 * the edges leaving e's end, and c over the edges leaving b's end other than e. A boundary
	 * edge e gives an empty set. Example: two twinned choices for b with two choices of c each
	 * give four triples.
	 */
	private static Set<ETriple> findETriplesStartingAt(Edge e) {
		List<ETriple> froms = new ArrayList<>();
		if ( e.over == null )
			return new HashSet<>();
		for ( Edge ee : e.collectEndOutbound() ){
			if ( ee.over == null ) continue;
			froms.add( new ETriple( e, ee, null));
		}
		
		Set<ETriple> rets = new HashSet<>();
		
		for ( ETriple from : froms ){
			List<Edge> endFrom = from.b.collectEndOutbound();
			for ( Edge ee : endFrom ) {
				if ( ee == from.a) continue;
				if ( ee.over == null ) continue;
				rets.add( new ETriple( from.a, from.b, ee ));
			}
		}
		
		return rets;
	}
}
