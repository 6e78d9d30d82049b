/*
 * Edits a half-edge mesh of faces, where each edge links to `next`, `prev`, its twin `over` and
 * its `face`, and each face tracks one `supporting` edge and an edge count `eCount`. Vertices are
 * found or created along a face's boundary, either at a distance along supporting edges or where a
 * ray hits the boundary. `slice` then cuts a face in two between two such vertices.
 * `sliceDistanceFC` chains these cuts across the faces of an `FC` and moves the faces past the cut
 * into a new `FC` linked in after it. Unions trace the outer boundary of a group of faces, either
 * as flat vertex arrays or by relinking the existing edges into new faces.
 */
package com.talmetra.ceshape.algos.skel;

import com.talmetra.ceshape.algos.SubdivUtils;
import com.talmetra.ceshape.algos.skel.Skel.Edge;
import com.talmetra.ceshape.algos.skel.Skel.Face;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.collections.ItIt;
import org.corebounce.collections.MultiMap;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector2Df;

public class SkelUtils {

    /**
     * A ray hit: the boundary edge that was struck and the hit point on it.
     */
    public static class Intersection {
        public Skel.Edge edge;
        public Vector2Df pt;

        public Intersection(Skel.Edge edge, Vector2Df pt) {
            this.edge = edge;
            this.pt = pt;
        }
    }

    public static class VertexSearchResult {
        /**
         * The vertex meant is `pEdge.end`; slicing and snapping all work on the edge that ends at
         * the vertex.
         */
        Skel.Edge pEdge;
        /**
         * True when the vertex was made by `splitEdge`, so `remove` may undo it and `slice` can
         * tell when a supporting edge was split.
         */
        boolean created;

        public VertexSearchResult(Skel.Edge pEdge, boolean created) {
            this.pEdge = pEdge;
            this.created = created;
        }
    }


    /**
     * Cuts the face shared by both vertices with a pair of twin edges, `edge1` kept by the old
     * face and `edge2` on a new face. Returns null when the two vertices are one and the same or
     * already neighbours. The returned left/right order follows the caller's `from`/`to`, even if
     * they are swapped inside.
     */
    public static SliceResult slice(VertexSearchResult from, VertexSearchResult to) {

        if(to.pEdge == from.pEdge || to.pEdge == from.pEdge.next) {
            System.out.println("can' slice from a face to itself");
            Thread.dumpStack();
            return null;
        } 
        
        // Both vertices must lie on one loop, or the relinking below would join two different
        // faces.
        if(from.pEdge.face != to.pEdge.face) throw new Error("edges not on same face");


        Face nuFace = new Face();
        Face oldFace = from.pEdge.face;

        // Swaps so that `from` is next to the supporting edge. The supporting edge is then
        // `from.pEdge`, which stays in the old loop, or `from.pEdge.next`, which moves to the new
        // one.
        boolean swap = oldFace.supporting == to.pEdge || oldFace.supporting == to.pEdge.next;
        if(swap) {
            VertexSearchResult tmp = from;
            from = to;
            to = tmp;
        } 

        // If `from` was made by splitting the supporting edge, its two halves end up one on each
        // side. Neither side's support is then arbitrary, and both flags are cleared below.
        boolean createdOnSupport = from.created && oldFace.supporting == from.pEdge;

        
        Edge edge1 = new Edge(oldFace, from.pEdge.end, to.pEdge.end, -1);
        Edge edge2 = new Edge(nuFace, to.pEdge.end, from.pEdge.end, -1);

        edge1.over = edge2;
        edge2.over = edge1;

        // The new loop runs `to.pEdge`, `edge2`, `from.pEdge.next`… back to `to.pEdge`. The old
        // loop runs `from.pEdge`, `edge1`, `to.pEdge.next`… back to `from.pEdge`.
        edge2.prev = to.pEdge;
        edge2.next = from.pEdge.next;

        edge1.prev = from.pEdge;
        edge1.next = to.pEdge.next;

        from.pEdge.next = edge1;
        edge2.next.prev = edge2;

        to.pEdge.next = edge2;
        edge1.next.prev = edge1;

        // traverse nuFace

        SliceResult result = new SliceResult();
        // Default support for the new face is the edge just after the cut, which marks the right
        // side as arbitrary until the walk finds the old supporting edge in the new loop.
        nuFace.supporting = edge2.next;

        result.leftArbSupport = false;
        result.rightArbSupport = true;

        // Moves every edge of the new loop to `nuFace` and shifts its count over. If the old
        // supporting edge is among them, it is handed to the new face and the old face falls back
        // to `from.pEdge`.
        Edge e0 = edge2;
        Edge e = e0;
        do {
            e.face = nuFace;
            nuFace.eCount++;
            oldFace.eCount--;

            if(oldFace.supporting == e) {
                nuFace.supporting = e;
                oldFace.supporting = edge1.prev;
                result.leftArbSupport = true;
                result.rightArbSupport = false;
            }

            e = e.next;
        } while(e != e0);
        // The walk counted `edge2` as leaving the old face although it never belonged to it, and
        // `edge1` was never added. Hence the +2; for example, a 6-edge face cut into 3+3 loops
        // gives old 6−4+2=4 and new 4.
        oldFace.eCount += 2;

        if(SkelSubdivider.DBG) {
            SkelSubdivider.problemFace(oldFace);
            SkelSubdivider.problemFace(nuFace);
        }

        result.left = oldFace;
        result.right = nuFace;

        result.leftSliceEdge = edge1;
        result.rightSliceEdge = edge2;

        if(createdOnSupport) {
            result.rightArbSupport = false;
            result.leftArbSupport = false;
        }

        // Restores the caller's orientation, so left is the face holding the caller's `from`
        // vertex.
        if(swap) {
            result.swap();
        }


        return result;
    }

    /**
     * `end` is an offset from the vertex. The ray runs from `vsr`'s vertex to that vertex plus
     * `end`, and boundary vertices within `maxEdgeSize` of the hit may be reused instead of
     * splitting.
     */
    public static SliceResult slicePointDirection(VertexSearchResult vsr, Vector2Df end, float maxEdgeSize) {


        Vector2Df pt = new Vector2Df(vsr.pEdge.end).add(end);
        Edge edge = vsr.pEdge;

        VertexSearchResult other = getOrMakeVertexDirection(edge, pt, maxEdgeSize);

        if(other != null) {
            return slice(vsr, other);
        } else {
            return null;
        }
    }

    /**
     * Cuts through a run of faces in `face`, starting at the point `distance` along their
     * supporting edges and heading toward `direction`. Faces before the cut stay in `face`; faces
     * after it move to a new `FC`, which is inserted after `face` in the chain and returned.
     */
    public static FC sliceDistanceFC(FC face, float distance, Vector2Df direction, float maxEdgeSize, float edgeUse) {



        VertexSearchResult vsr = getOrMakeVertexDistance(face, distance, 0.01f);




        // `pt` is the offset from the start vertex to `direction`, used as the ray direction for
        // every later step.
        Vector2Df pt = direction.sub(vsr.pEdge.end, null);

        Edge first = findOutbound(vsr.pEdge, pt);

        // `findOutbound` gives the outgoing edge of the face that the direction enters. Its `prev`
        // is that face's edge ending at the start vertex.
        VertexSearchResult item = new VertexSearchResult(first.prev, vsr.created);
        
        Map<Face, SliceResult> srs = new HashMap<>();


        Face firstFace = item.pEdge.face;




        VertexSearchResult other;

        Set<Face> fs = new HashSet<>();
        // Stops when a face has already been cut (both halves go into `fs`) or when the walk
        // leaves the faces of this `FC`.
        while(!fs.contains(item.pEdge.face) && face.faces.contains(item.pEdge.face)) {

            
            // avoid going 'past' starting point
            Vector2Df pt1 = direction.add(pt);
            VertexSearchResult opt = getOrMakeVertexDirection(item.pEdge, pt1, 0.01f);
            if(opt != null) {
                // If the next vertex would be farther from the target than the current one (with
                // 0.01 slack), the walk has passed the target. Any vertex just created for it is
                // taken out again.
                float dd = opt.pEdge.end.distanceSquared(direction);
                float dd1 = item.pEdge.end.distanceSquared(direction) + 0.01f;
                
                if(dd > dd1) {
                    remove(opt);
                    break;
                }
            }
            
            
            
            
            

            SliceResult sr;

                if(opt == null) {
                    sr = null;
                    other = null;
                } else {
                    sr = slice(item, opt);
                    other = opt;
                }


                // A null entry still marks the face as reached, so the rebuild below splits the
                // face list from it onward.
                srs.put(item.pEdge.face, sr);

                if(sr == null || other == null) break;

                fs.add(sr.left);
                fs.add(sr.right);

                // From the far end of the cut, find the face that continues in the same direction
                // around that vertex.
                Edge e0 = sr.leftSliceEdge;
                Edge outBound = findOutbound(e0, pt);

                if(outBound == null) break;


                item = new VertexSearchResult(outBound.prev, other.created);


        }

        FC fc = new FC(edgeUse);
        fc.cornerType = face.cornerType;
        ListIterator<Face> iter = face.faces.listIterator();

        // Stays true until the first cut face is met. Faces seen while it is true remain in
        // `face`, and faces after it move to `fc`.
        boolean keep = true;

        List<Face> arbLeft = new ArrayList<>(), arbRight = new ArrayList<>();
        while(iter.hasNext()) {
            Face f = iter.next();

            SliceResult sr;
            if(srs.containsKey(f)) {

                // For the first cut face, `keep` turns false before its halves are placed. Its
                // left half still goes back into `face` through `iter.add`.
                if(f == firstFace) keep = false;


                sr = srs.get(f);

                if(sr != null) {

                    iter.remove();

                    if(sr.leftArbSupport) arbLeft.add(sr.left);
                    else iter.add(sr.left);
                    
                    // A half whose supporting edge was picked arbitrarily is not placed in either
                    // list. It is merged below into the face across that edge.
                    if(sr.rightArbSupport) arbRight.add(sr.right);
                    else fc.faces.add(sr.right);
                    
                } else {

                    if(!keep) {
                        fc.faces.add(f);
                        iter.remove();
                    }
                    continue;
                }
    
            } else {

                if(!keep) {
                    iter.remove();
                    fc.faces.add(f);
                }
                continue;
            }
        }

        // Folds each arbitrarily supported half into the neighbour across its supporting edge.
        // Halves with no twin there are dropped from both lists.
        for(Face f : new ItIt<>(arbLeft, arbRight)) {
            if(f.supporting.over != null) f.supporting.over.face.merge(f, f.supporting);
        }



        if(SkelSubdivider.DBG) SkelSubdivider.problemFC(face);

        // Splices `fc` into the doubly linked chain of `FC`s right after `face`.
        fc.prev = face;
        fc.next = face.next;
        fc.next.prev = fc;
        face.next = fc;

        if(SkelSubdivider.DBG) SkelSubdivider.problemFC(fc);

        return fc;

    }

    /**
     * Turns around the vertex `e.end` through `next.over` and returns the first outgoing edge
     * whose angle from the reversed `e` exceeds the angle of `pt`. That is the face whose corner
     * holds the direction `pt`. A boundary edge (no twin) ends the turn, and null means a full
     * turn with no match.
     */
    private static Edge findOutbound(Edge e, Vector2Df pt) {

        List<Edge> visited = new ArrayList<>();

        final Vector2Df from = e.direction().negate(null);

        Edge edge = e.next;

        float angle = from.angleSignedPositive(pt);
        while(!visited.contains(edge)) {
            Vector2Df dir = edge.direction();

            float ang = from.angleSignedPositive(dir);
            if(ang > angle) return edge;
            if(edge.over == null) return edge;

            visited.add(edge);
            edge = edge.over.next;
        }
        return null;

    }

    /**
     * Walks the supporting edges of `face.faces` in order, adding up their lengths. A running
     * total within `padding` of `distance` reuses that edge's end vertex; otherwise the edge
     * holding the point is split.
     */
    private static VertexSearchResult getOrMakeVertexDistance(FC face, float distance, float padding) {
        float d = 0;
        // A distance near zero is the start of the first supporting edge, reported through its
        // `prev`, whose end is that vertex.
        if(distance < padding) {
            return new VertexSearchResult(face.faces.get(0).supporting.prev, false);
        }

        Face p = null;
        for(Face f : face.faces) {
            float len = f.supporting.length();
            d += len;

            if(d > distance - padding && d < distance + padding) {
                return new VertexSearchResult(f.supporting, false);
            } else if(d > distance) {
                p = f;
                break;
            }
        }
        // A distance past the total length clamps to the end of the last supporting edge.
        if(p == null) return new VertexSearchResult(face.faces.get(face.faces.size() - 1).supporting, false);

        Edge edge = p.supporting;
        // `d` is the total through `p`, so the point lies `d - distance` before its end. For
        // example, lengths 4 and 6 with distance 7 give `d` 10 and `tween(1 - 3/6)`, which is 3
        // into the second edge.
        Vector2Df pt = edge.tween(1 - (d - distance) / edge.length());
        splitEdge(edge, pt);
        return new VertexSearchResult(edge, true);
    }

    /**
     * Starts from `pt` on `ein` and steps back through `prev`, adding lengths until at least
     * `maxEdgeLength` is covered or `olast` is reached. Returns the edge where it stopped;
     * `findForwards` is the same going through `next`.
     */
    private static Edge findBackwards(Edge ein, Vector2Df pt, Edge olast, float maxEdgeLength) {


        Edge e = ein;
        float ax = 0;
        ax += pt.distance(ein.start);

        while(ax < maxEdgeLength && e != olast) {

            e = e.prev;
            ax += e.length();
        }

        return e;
    }

    private static Edge findForwards(Edge ein, Vector2Df pt, Edge olast, float maxEdgeLength) {

        Edge e = ein;
        float ax = 0;
        ax += pt.distance(ein.end);

        while(ax < maxEdgeLength && e != olast) {

            e = e.next;
            ax += e.length();
        }

        return e;
    }


    // split an edge

    public static void splitEdge(Edge e1, Vector2Df nuPt) {

        // `e1` keeps its start and ends at `nuPt`, and the new edge runs from `nuPt` to the old
        // end with the same face and `idx`. Callers rely on `e1` being the edge whose end is the
        // new vertex.
        Edge edge = new Edge(e1.face, nuPt, e1.end, e1.idx);
        e1.end = nuPt;

        // link up
        edge.next = e1.next;
        e1.next.prev = edge;

        edge.prev = e1;
        e1.next = edge;
        e1.face.eCount++;

        // link over, also

        if(e1.over != null) {
            // The twin runs the other way, so it is split too. Each of the four halves is then
            // paired with the half that covers the same span in reverse.
            Edge oE = e1.over;
            Edge oEdge = new Edge(oE.face, nuPt, oE.end, oE.idx);

            oE.end = nuPt;

            oEdge.next = oE.next;
            oE.next.prev = oEdge;

            oEdge.prev = oE;

            oE.next = oEdge;
            oE.face.eCount++;

            // `oE` now runs old end→`nuPt`, matching the new `edge`. `oEdge` runs
            // `nuPt`→`e1.start`, matching `e1`.
            oE.over = edge;
            edge.over = oE;

            oEdge.over = e1;
            e1.over = oEdge;

            if(SkelSubdivider.DBG) SkelSubdivider.problemFace(oE.face);

        }

        if(SkelSubdivider.DBG) SkelSubdivider.problemFace(e1.face);

    }

    /**
     * Monte Carlo check of `pointTriangle2D`: 100000 points drawn uniformly in a 10×10 square
     * against the triangle (5,5),(7.5,5),(7.5,7.5). That triangle covers 3.125 of the 100 area
     * units, so about 3125 hits are expected, and that figure is printed next to the count.
     */
    public static void main(String[] args) {
        Random random = new Random();
        int a = 0;
        for (int i = 0; i < 100000; i++) {
            float x = (float) random.nextFloat() * 10;
            float y = (float) random.nextFloat() * 10;
            Vector2Df pt = new Vector2Df(x,y);

            float s = 5;
            float e = 7.5f;
            Vector2Df ca = new Vector2Df(e,s);
            Vector2Df cb = new Vector2Df(e,e);
            Vector2Df cc = new Vector2Df(s,s);


            boolean contains = OverlapUtilities.pointTriangle2D(pt.c[0], pt.c[1], cc.c[0], cc.c[1], ca.c[0], ca.c[1], cb.c[0], cb.c[1]);


            if(contains) {
                System.out.println(pt);
                a++;
            }

        }

        System.out.println(a + " " + 3125.0f);

    }


    /**
     * Ranks a boundary vertex (`edge.end`) as a snap target by how many faces meet there and how
     * sharply the boundary turns there.
     */
    static class VertexMerge implements Comparable<VertexMerge> {
        public Edge edge;
        /**
         * Starts at -1 so the first step of the loop makes it 0. It ends as the number of steps
         * through `next.over` around the vertex before a boundary or a return to `edge`, so an
         * interior vertex with n faces gives n−1.
         */
        public int maxOvers = -1;
        public float maxAngle;

        public VertexMerge(Edge edge) {
            this.edge =  edge;
            // Angle between this edge and the next one, i.e. the bend of the boundary at the
            // vertex.
            maxAngle = edge.direction().angle(edge.next.direction());

            Edge p = edge;
            do {
                maxOvers++;
                p = p.next.over;
            } while(p != null && p != edge && maxOvers < 999);
            if(maxOvers == 999) throw new Error("Vertex merge brake hit, broken mesh?");
        }

        /**
         * Sorts the most-connected vertices first and breaks ties by the larger bend first.
         */
        @Override
        public int compareTo(VertexMerge o) {
            if(maxOvers != o.maxOvers)
                return Integer.compare(o.maxOvers, maxOvers);
            return Float.compare(o.maxAngle, maxAngle);
        }

        /**
         * Kept consistent with `compareTo`, and `hashCode` uses `maxOvers`, which equal objects
         * always share.
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof VertexMerge)) return false;
            return compareTo((VertexMerge) obj) == 0;
        }

        @Override
        public int hashCode() {
            return maxOvers;
        }
    }
    
    /**
     * Undoes a vertex made by `splitEdge`. `pEdge` (the first half) is unlinked and its successor
     * is stretched back to `pEdge.start`. Vertices that were only found, not created, are left
     * alone.
     */
    public static void remove(VertexSearchResult o) {
        
        if(!o.created) return;
        


        Edge a = o.pEdge;
        a.prev.next = a.next;
        a.next.prev = a.prev;
        a.next.start = a.start;
        a.face.eCount--;
        // Moves support off the unlinked edge so the face never points at an edge outside its
        // loop.
        if(a.face.supporting == a) a.face.supporting = a.next;

        // On the twin side, the second half `o1` is unlinked and the first half is stretched to
        // `o1.end`. The surviving twins already point at each other from the split.
        if(a.over != null) {
            Edge o1 = a.over;
            o1.prev.next = o1.next;
            o1.next.prev = o1.prev;
            o1.prev.end = o1.end;
            o1.face.eCount--;
            if(o1.face.supporting == o1) o1.face.supporting = o1.prev;

            if(SkelSubdivider.DBG) SkelSubdivider.problemFace(a.face);
        }

        if(SkelSubdivider.DBG) SkelSubdivider.problemFace(a.face);
    }

    /**
     * Finds the vertex `distance` along `edge`. Within `error` of the start it gives the `prev`
     * edge, and within `error` of the end it gives `edge` itself. Otherwise it splits `edge` at
     * that fraction.
     */
    public static VertexSearchResult getOrMakeVertexDistance(Edge edge, float distance, float error) {

        float len = edge.length();

        if(distance < error) {
            return new VertexSearchResult(edge.prev, false);
        } else if(len - error < distance) {
            return new VertexSearchResult(edge, false);
        }

        // must make

        splitEdge(edge, edge.tween(distance / len));
        return new VertexSearchResult(edge, true);

    }

    /**
     * Casts a ray from `pEdge.end` through `next`, skipping the two edges that meet there. With
     * `len` > 0 it tries to reuse a nearby existing vertex before splitting the hit edge. Returns
     * null when the ray hits nothing.
     */
    public static VertexSearchResult getOrMakeVertexDirection(Edge pEdge, Vector2Df next, float len) {
        Intersection first = findFirstIntersection(pEdge.end, next, pEdge, pEdge.next);
        if(first == null) {
            return null;
        }

        Edge fe = first.edge;
        Vector2Df pt = first.pt;

        if(len > 0) {

            // The search window reaches about `len` each way along the boundary. It stops short of
            // the edges next to the start vertex so the start vertex and its neighbours are never
            // picked.
            Edge preferredA = findBackwards(fe, pt, pEdge.next.next, len);
            Edge preferredB = findForwards(fe, pt, pEdge.prev, len);
            
            List<VertexMerge> ms = new ArrayList();
            for(Edge cu = preferredA; cu != preferredB; cu = cu.next) {
                ms.add(new VertexMerge(cu));
            }
            // Best-ranked vertices come first. The first one that is visible from the start
            // vertex, and is not a nearly straight (under 0.1) vertex with `maxOvers` 1, wins.
            Collections.sort(ms);
            
            for(VertexMerge m : ms) {
                if(!isOccluded(pEdge, m.edge)) {
                    if(!(m.maxOvers == 1 && Math.abs(m.maxAngle) < 0.1)) {
                        pt = null;
                        fe = m.edge;
                        break;
                    }
                }
            }

        }

        // A non-null `pt` means no existing vertex was picked, so the hit edge is split at the hit
        // point.
        if(pt != null) {
            splitEdge(fe, pt);
            return new VertexSearchResult(fe, true);
        }

        return new VertexSearchResult(fe, false);

    }



        /**
         * Traces the outer boundary of `faces` as x,0,y vertex triples plus each edge's `idx`.
         * With several loops, it keeps the one of largest area.
         */
        public static UnionResult union(List<Face> faces) {

            MultiMap<Vector2Df, Edge> map = findUnionMap(faces);

            if(map.map.keySet().size() == 0) {
                return new UnionResult(new float[0], new int[0]);

            }

            List<UnionResult> results = new ArrayList<>();

            // Shared by all loops. Once 10000 steps are reached, every later inner walk stops
            // after a single step.
            int a = 0;
            do {
                
                // Any remaining start vertex begins a new loop. Edges are taken out of the map as
                // they are used, so the outer loop ends once every boundary edge is consumed.
                Vector2Df ref = map.map.keySet().iterator().next();
                Vector2Df cur = ref;
                FloatList fv = new FloatList();
                IntList iv = new IntList();
                
                do {
                    
                    fv.add(cur.c[0]);
                    fv.add(0);
                    fv.add(cur.c[1]);

                    List<Edge> candidates = map.get(cur);
                    Edge next = candidates.get(0);
                    map.remove(cur, next);
                    iv.add(next.idx);

                    cur = next.end;

                    a++;

                    if(a == 9999) {
                        System.out.println("union failed to terminate");
                        Thread.dumpStack();
                    }

                } while(a < 10000 && !cur.equals(ref));

                results.add(new UnionResult(fv.toSimpleArray(), iv.toSimpleArray()));

            } while(!map.map.isEmpty());

            if(results.size() > 1) {
                float max = -Float.MAX_VALUE;
                UnionResult r0 = null;
                for(UnionResult r : results) {

                    Face f = new Face(r.verts, r.idx);
                    float a1 = f.area();
                    if(a1 > max) {
                        r0 = r;
                        max = a1;
                    }

                }
                return r0;
            } else {
                return results.get(0);
            }
        }

        /**
         * Keys boundary edges by start point. An edge whose reverse (same end points swapped) is
         * already stored cancels it, so edges shared by two faces drop out and only the outline
         * remains. Zero-length edges are skipped.
         */
        private static MultiMap<Vector2Df, Edge> findUnionMap(List<Face> faces) {
            MultiMap<Vector2Df, Edge> map = new MultiMap<>();
            // quadratic

            for(Face f : faces) {
                for(Edge e : f.edges()) {

                    if(e.start.equals(e.end)) continue;

                    Edge er = null;
                    List<Edge> le = map.get(e.end);
                    for(Edge x : le) {
                        if(e.start.equals(x.end)) {
                            er = x;
                            break;
                        }   
                    }

                    if(er == null) {
                        map.put(e.start, e);
                    } else {
                        map.remove(e.end, er);
                    }

                }
            } return map;
        }

        /**
         * Relinks the boundary edges of `faces` into new faces. With several loops it returns the
         * one of largest area; with none it returns null. With exactly one, it points every twin
         * back at the reused edge.
         */
        public static Face unionUpdateHalfEdge(List<Face> faces) {

            List<Face> all = unionUpdateHalfEdgeAllResults(faces);

            if(all.size() > 1) {
                float max = -Float.MAX_VALUE;
                Face result = null;
                for(Face r : all) {

                    
                    float a = r.area();
                    if(a > max) {

                        max = a;
                        result = r;
                    }

                }
                return result;
            } else {
                if(all.size() == 0) return null;
                Face face = all.get(0);
                Iterable<Edge> fes = face.edges();

                for(Edge edge0 : fes) {
                    if(edge0.over != null) edge0.over.over = edge0;
                }
                return face;
            }
        }

        /**
         * Like `union`, but it reuses the existing `Edge` objects. It rewires their `next`/`prev`
         * and `face`, returns one new face per boundary loop, and sets each new face's support to
         * its starting edge.
         */
        public static List<Face> unionUpdateHalfEdgeAllResults(List<Face> faces) {

            MultiMap<Vector2Df, Edge> map = findUnionMap(faces);

            if(map.map.keySet().size() == 0) {
                return new ArrayList<>();
            }

            List<Face> results = new ArrayList<>();

            // Prefers the longest input supporting edge that is still on the boundary, so the
            // first result face keeps a real supporting edge.
            Edge prefer = null;
            float len = -Float.MAX_VALUE;
            for(Face f : faces) {
                float s0 = f.supporting.length();
                if(s0 > len) {
                    List<Edge> ls = map.get(f.supporting.start);
                    if(ls.contains(f.supporting)) {
                        len = s0;
                        prefer = f.supporting;
                    }
                }
            }

            do {
                

                Face resultFace = new Face();
                results.add(resultFace);

                Edge ref = prefer != null ? prefer : map.map.values().iterator().next().get(0);
                prefer = null;
                assert ref != null;
                resultFace.supporting = ref;
                
                Edge lastAdded = null;
                
                Vector2Df cur = ref.start;

                int a = 0;
                do {

                    List<Edge> candidates = map.get(cur);
                    Edge next = candidates.get(0);

                    resultFace.eCount++;
                    
                    // Chains each taken edge after the one before. The last one is closed back
                    // onto `ref` after the walk.
                    if(lastAdded != null) {
                        // set items in face edge list
                        lastAdded.next = next;
                        lastAdded.next.prev = lastAdded;
                    }

                    lastAdded = next;
                    
                    // Taking the edge out of the map keeps it from being walked again and lets the
                    // outer loop end.
                    map.remove(cur, next);

                    cur = next.end;
                    
                    next.face = resultFace;

                    a++;

                    if(a == 9999) {
                        System.out.println("union-update-half-edge failed to terminate");
                        Thread.dumpStack();
                    }

                } while(a < 10000 && !cur.equals(ref.start));

                lastAdded.next = ref;
                ref.prev = lastAdded;


            } while(!map.map.isEmpty());

            return results;
        }
        
        /**
         * Nearest hit, by squared distance, of the ray from `from` through `dir` with the
         * supporting edge of each face in `fc`. Returns null if none is hit.
         */
        public static Intersection findFirstIntersectionWithSupporting(Vector2Df from, Vector2Df dir, FC fc) {
            Vector2Df rPt = null;
            Edge rEdge = null;
            float d3 = Float.MAX_VALUE;
            for(Face edge : fc.faces) {

                Vector2Df pt = SubdivUtils.intersectRayLine(from, dir, edge.supporting.start, edge.supporting.end);
                if(pt == null) continue;

                float d2 = pt.distanceSquared(from);

                if(d2 < d3) {
                    d3 = d2;
                    rPt = pt;
                    rEdge = edge.supporting;
                }
            }
            if(rEdge == null) {
                return null;
            }
             
            return new Intersection(rEdge, rPt);
        }
        
        /**
         * Splits `under` at the end point of `over`, cuts the face between the two vertices at
         * that spot, then removes the zero-length cut edges. Returns the resulting faces split
         * into those with some edge `idx` other than -1 (first list) and those with all -1
         * (second).
         */
        public static List<List<Face>> joinVertexEdge(Edge over, Edge under) {
            
            // `under` must not be its face's supporting edge.
            if(under.face.supporting == under) {
                throw new Error();
            }
            
            if(SkelSubdivider.DBG) {
                SkelSubdivider.problemFace(under.face);
                if(under.over != null) SkelSubdivider.problemFace(under.over.face);
            }
            
            splitEdge(under, over.end);

            if(SkelSubdivider.DBG) {
                if(under.over != null) SkelSubdivider.problemFace(under.over.face);
                if(under.next.over!= null) SkelSubdivider.problemFace(under.next.over.face);
            }

            SliceResult slice = SkelUtils.slice(new VertexSearchResult(over, false), new VertexSearchResult(under, true));
            if(slice == null) {
                return null;
            }
            
            // The cut edge and its twin have zero length, since both ends lie on the same point.
            // Unlinking them closes each loop directly from one vertex to the other.
            removeEdge(slice.leftSliceEdge);

            if(SkelSubdivider.DBG) {
                SkelSubdivider.problemFace(slice.left);
                SkelSubdivider.problemFace(slice.right);
                for(Edge e : slice.left.edges()) if(e.over != null) SkelSubdivider.problemFace(e.over.face);
                for(Edge e : slice.right.edges()) if(e.over != null) SkelSubdivider.problemFace(e.over.face); 
            } 
            
            

            List<Face> fs = new ArrayList<>();
            List<Face> split = new ArrayList<>();
            for(Face f : Arrays.asList(slice.left, slice.right)) {
                
                boolean allNot = f.allIdx(-1);

                if(allNot) {
                    fs.add(f);
                } else {
                    split.add(f);
                }
            }
            
            return Arrays.asList(split, fs);

        }

        /**
         * Unlinks an edge and its twin from their loops and lowers each face's count. Neither
         * edge's `face` or `over` is changed.
         */
        public static void removeEdge(Edge e) {

            e.prev.next = e.next;
            e.next.prev = e.prev;
            e.face.eCount--;

            if(e.face.supporting == e) e.face.supporting = e.next;

            if(e.over != null) {
                Edge oo = e.over;
                oo.prev.next = oo.next;
                oo.next.prev = oo.prev;
                oo.face.eCount--;
                
                if(oo.face.supporting == oo) oo.face.supporting = oo.next;
                
                if(SkelSubdivider.DBG) {
                    SkelSubdivider.problemFace(oo.face);
                }
            }
            
            if(SkelSubdivider.DBG) {
                SkelSubdivider.problemFace(e.face);
            }
            
        }
        
        public static Intersection findFirstIntersection(Vector2Df from, Vector2Df dir, Edge... ignore) {
            
            return findFirstIntersection(from, dir, 0.001f, ignore);
        }
        
        /**
         * Searches only the face of `ignore[0]`, so at least one edge must be passed. Hits within
         * `eps` of `from` are skipped so the ray does not report the vertex it starts on.
         */
        private static Intersection findFirstIntersection(Vector2Df from, Vector2Df dir, float eps, Edge... ignore) {
            
            Face face = ignore[0].face;
            Vector2Df rPt = null;
            Edge rEdge = null;
            float d3 = Float.MAX_VALUE;
            edges: for(Edge edge : face.edges()) {
               
                for(Edge x : ignore) if(x == edge) continue edges;
                
                Vector2Df pt = SubdivUtils.intersectRayLine(from, dir, edge.start, edge.end);
                if(pt == null) continue;

                // only accept hits on the forward side of the ray
                Vector2Df ld = new Vector2Df(dir).sub(from, null);
                ld.perpCW();
                if(!new Vector2Df(pt).sub(from, null).toTheLeftOf(ld)) continue;

                float d2 = pt.distance(from);
                if(d2 < d3 && d2 > eps) {
                    d3 = d2;
                    rPt = pt;
                    rEdge = edge;
                }
            }
            if(rPt == null) {
                // retry without the minimum distance before giving up
                if(eps == 0) return null;
                return findFirstIntersection(from, dir, 0, ignore);
            }
            return new Intersection(rEdge, rPt);
        }

        /**
         * Tells whether the vertex `candidate.end` cannot be joined straight from `pe0.end`.
         * Endpoints of `pe0` and `pe0.next` never count as occluded.
         */
        public static boolean isOccluded(Edge pe0, Edge candidate) {
            if(candidate == pe0 || candidate == pe0.next) return false;

            Vector2Df to = new Vector2Df(candidate.end);
            to.sub(pe0.end, to);

            Vector2Df o = new Vector2Df(pe0.dir());
            o.negate(o);

            // Measured from the outgoing edge, a direction whose positive angle is less than that
            // of the reversed incoming edge counts as occluded.
            if(pe0.next.dir().angleSignedPositive(to) < pe0.next.dir().angleSignedPositive(o)) {
                return true;
            }

            // Casts a ray toward the candidate, and the first boundary hit must land on the
            // candidate vertex itself.
            Intersection pt = SkelUtils.findFirstIntersection(pe0.end, candidate.end, pe0, pe0.next);
            if(pt == null) {
                return true;
            }

            // Only a hit on one of the two edges meeting at the candidate, within a squared
            // distance of 0.1 of it, counts as visible.
            if(pt.edge == candidate || pt.edge == candidate.next) {
                if(pt.pt.distanceSquared(candidate.end) < 0.1) {
                    return false;
                }
                return true;
            }

            return true;

        }
        
        /**
         * Output of `slice`: the two faces, the cut edge on each, and flags for a side whose
         * supporting edge was picked arbitrarily rather than taken from the original supporting
         * edge.
         */
        public static class SliceResult {
            Face left;
            Face right;
            
            Edge leftSliceEdge;
            Edge rightSliceEdge;
            
            boolean leftArbSupport = false;
            boolean rightArbSupport = false;

            /**
             * Swaps every left value with its right value, so results match the caller's
             * `from`/`to` order after `slice` swapped them.
             */
            public void swap() {
                Face oLeft = left;
                left = right;
                right = oLeft;

                Edge tmp = leftSliceEdge;
                leftSliceEdge = rightSliceEdge;
                rightSliceEdge = tmp;
                
                boolean as = leftArbSupport;
                
                leftArbSupport = rightArbSupport;

                rightArbSupport = as;
            }
        }
}
