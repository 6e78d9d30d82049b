/*
 * Subdivides a block outline into lots using the faces of a Skel built from the outline vertices
 * and weights. Faces are grouped by their supporting edges into road chains (FC) linked in a ring
 * through prev/next. The code then settles which chain wins each corner, moves corner lots between
 * neighbouring chains, and strip-subdivides each chain. After that it optionally re-subdivides
 * shallow strips, folds triangle-like chains into neighbours and unions each chain into one lot.
 * Finally it simplifies, merges small lots and drapes every lot onto the block terrain. blockVerts
 * and blockTess are set in subdivide and read by addResult; roadSets is set by identifyRoads and
 * reshaped by assignCorners and takeCorner, so identifyRoads must run first.
 */
package com.talmetra.ceshape.algos.skel;

import static java.lang.Float.MAX_VALUE;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Arrays.asList;

import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceshape.algos.ISubdivider;
import com.talmetra.ceshape.algos.SubdivUtils;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionResult;
import com.talmetra.ceshape.algos.skel.Skel.Edge;
import com.talmetra.ceshape.algos.skel.Skel.Face;
import com.talmetra.ceshape.algos.skel.Skel.FaceCount;
import com.talmetra.ceshape.algos.skel.SkelUtils.SliceResult;
import com.talmetra.ceshape.algos.skel.SkelUtils.VertexSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.MultiMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.tesselator.C3DGLUTessellator;
import org.corebounce.math.Vector2Df;

/**
 * Subdivides a block into lots along the straight skeleton of its outline.
 */
public class SkelSubdivider implements ISubdivider
{
	/**
	 * Cleared at the start of every subdivide call and returned directly, so a list returned
	 * earlier is emptied and refilled by the next call.
	 */
	public List<SubdivisionResult> result = new ArrayList<>();
	/**
	 * Triangle indices of the block outline, paired with blockVerts so addResult can sample the
	 * terrain height under each lot vertex.
	 */
	int[] blockTess;
	float[] blockVerts;
	
	/**
	 * Ring of road chains shared by assignCorners and takeCorner; takeCorner removes chains from
	 * it or replaces them in place.
	 */
	public List<FC> roadSets;
	SubdivisionAttributes attributes;
	
	/**
	 * Slice tolerance passed to sliceDistanceFC, never below 0.001; with SIMPLIFY 1 and
	 * LOT_MIN_WIDTH 10 it is 1*4*0.15*10 = 6.
	 */
	float mergeTol;
	/**
	 * Three lot widths, so 30 for LOT_MIN_WIDTH 10; passed to the hcp caching calls in
	 * assignCorners.
	 */
	float triangleSetback;
	/**
	 * SIMPLIFY clamped to 0..10; zero skips the whole simplifying stage in subdivide.
	 */
	float simplify;
	
	/**
	 * When true, problemFC and problemFace run after most topology edits and throw Error as soon
	 * as links are inconsistent.
	 */
	static boolean DBG = false;
	/**
	 * Seeded from attributes.SEED, so the same seed gives the same random sequence.
	 */
	public Random randy;
	
	// orders roads by street width (if corners align to it), falling back to road length
	Comparator<FC> streetComparator = new Comparator<FC>()
	{
		// Width differences under 1 count as a tie and fall back to length: widths 8 and 8.5 give
		// diff 0.5, so supporting lengths decide. Without STREET_WIDTH alignment diff stays 0 and
		// only length is compared; only the sign of the float difference is returned.
		@Override
		public int compare(FC a, FC b)
		{
			float diff = 0;
			if( attributes.CORNER_ALIGNMENT == SubdivisionAttributes.CornerAlignment.STREET_WIDTH)
				diff = a.calculateStreetWidths() - b.calculateStreetWidths();
			if( abs( diff) < 1)
				diff = a.totalSupportingLength() - b.totalSupportingLength();
			return diff < 0 ? -1 : diff > 0 ? 1 : 0;
		}
	};
	
	public SkelSubdivider( SubdivisionAttributes attributes)
	{
		this.attributes = attributes;
		mergeTol = max(0.001f, attributes.SIMPLIFY * 4.0f * 0.15f * attributes.LOT_MIN_WIDTH);
		simplify = max(0.0f, min(10.0f, attributes.SIMPLIFY));
		triangleSetback = attributes.LOT_MIN_WIDTH * 3.0f;
		
		randy = new Random( attributes.SEED);
	}

	/**
	 * Returns an empty list when LOT_MIN_WIDTH is below 0.5, but null when the skeleton has no
	 * faces, so callers must handle both.
	 */
	@Override
	public List<SubdivisionResult> subdivide(float vertsFloat[], float weights[])
	{
		result.clear();
		if (attributes.LOT_MIN_WIDTH < 0.5f) 
			return result;
		// Tessellated once per call so addResult can look up heights from these triangles.
		blockTess = C3DGLUTessellator.tessellate( vertsFloat, new float[] { 0f, 1f, 0f }).indices;
		blockVerts = vertsFloat;
		C3DBoundingBox bb = new C3DBoundingBox();
		for(int i=0;i<vertsFloat.length; i+=3)
			bb.add( vertsFloat[i+0], vertsFloat[i+1], vertsFloat[i+2]);
		// Enlarged by 0.1 so lots lying on the outline still pass the isInside test below.
		bb.enlarge( 0.1f);
		Skel skel = new Skel(vertsFloat, weights);
		if( skel.faces.isEmpty())
			return null;
		
		// identifyRoads also stores this same list in the roadSets field, which assignCorners
		// works on, so the local and the field stay one list.
		List<FC> roadSets = identifyRoads(skel.faces);
		// Must run before strip subdivision: it moves corner lots between chains and can remove or
		// replace chains in the ring.
		assignCorners();

		List<FC> fcs = new ArrayList<>();
		for (FC roadFC : roadSets)
		{
			if( DBG) problemFC(roadFC);
			fcs.addAll( new StripLotSubdivide(this, roadFC).coreSkeletonSubdivide());
		}

		// identifyShallow removes shallow chains from fcs and appends re-subdivided or restored
		// chains, so fcs changes size here.
		if( attributes.SHALLOW_LOT_FRAC > 0)
			identifyShallow( fcs);
		
		if( DBG)
			for (FC roadFC : fcs)
				for (Face face : roadFC.faces)
					problemFace( face);
		
		// Ratio 1.5: an outer side edge counts as wall when it is more than 1.5 times longer than
		// its span along the road.
		removeTriangles( fcs, 1.5f );
		
		List<Skel.Face> lotFaces = new ArrayList<>();
		for (FC roadFC : fcs)
		{
			// Chains whose union fails or whose result leaves the enlarged bounding box produce no
			// lot.
			Face u = SkelUtils.unionUpdateHalfEdge( roadFC.faces);
			if( u == null || u.isInside( bb) == false)
				continue;
			lotFaces.add( u);

		}
		// ---------- SIMPLIFING -----------
		if( simplify > 0)
		{
			mergeSmall( lotFaces, attributes.LOT_AREA_MIN);
			
			if( DBG)
				for (Face lotFace : lotFaces)
					problemFace( lotFace);
			
			// Angle is simplify*40 degrees in radians; simplify 0.5 gives 20 degrees, about 0.349.
			Skel.relaxGraph( lotFaces, simplify * 4 * 10.0f * (float) PI / 180);
			
			// Width threshold: simplify 0.5 and LOT_MIN_WIDTH 10 give 0.5*4*10*0.33 = 6.6.
			new RemoveNarrow( lotFaces).remove( simplify * 4 * attributes.LOT_MIN_WIDTH * 0.33f);
			
			if( DBG)
				for (Face lotFace : lotFaces)
					problemFace( lotFace);
		}
		
		mergeSmall( lotFaces, attributes.LOT_AREA_MIN);      // extra tiny ones can form after relax or hull
		
		for (Face lotFace : lotFaces )
			addResult( lotFace);

		return( result);
	}
	
	/**
	 * Runs in four passes over the ring, each needing the previous one complete. The first caches
	 * hcp data and marks a chain Lose when it compares below its next neighbour, Win otherwise,
	 * ties included. The second sets lose lengths: a start when the previous chain won, an end
	 * when this chain lost. The third caches the next hcp; the fourth moves the lost corners.
	 */
	public void assignCorners()
	{
		for( FC fc: roadSets)
		{
			fc.cacheSimpleHCP( triangleSetback, attributes.LOT_MIN_WIDTH);
			fc.cornerType = streetComparator.compare( fc, fc.next) < 0 ? CornerType.Lose : CornerType.Win;
			
			if( DBG)
				problemFC( fc);
		}
		for( FC fc: roadSets)
		{
			if( fc.prev.cornerType == CornerType.Win)
				fc.cacheLStart();
			
			if( fc.cornerType == CornerType.Lose)
				fc.cacheLEnd();
			
			boolean same = fc.synchronise( attributes.LOT_MIN_WIDTH);
			if( same )
			{
				// When synchronise reports both lost corners as the same, both lengths become
				// their average, e.g. 12 and 18 become 15.
				fc.loseEnd = fc.loseStart = (fc.loseStart + fc.loseEnd)/2;
			}
		}
		for( FC fc: roadSets)
		{
			fc.cacheNextHCP( triangleSetback, attributes.LOT_MIN_WIDTH);
		}
		
		for( int i=0; i<roadSets.size(); i++)  // it shuffles roadsets around
		{
			FC fc = roadSets.get(i);
			// Equal nonzero lose lengths mean the second takeCorner call removes this chain
			// entirely, so the index is stepped back to revisit the slot that now holds the next
			// chain.
			boolean remSame = fc.loseStart > 0 && fc.loseEnd == fc.loseStart;
			if( fc.loseStart > 0)
				takeCorner( fc.prev, fc, fc.loseStart, false, mergeTol);
			
			// Stops once two or fewer chains remain, so the ring is never reduced further.
			if( roadSets.size() <= 2) break;
			
			// takeCorner may have replaced the element at this index, so it is fetched again.
			fc = roadSets.get(i);  // again just incase the set has shuffled
			if( fc.loseEnd > 0)
				takeCorner( fc.next, fc, fc.loseEnd, remSame, mergeTol);
			
			if( remSame)
				--i;
			
			if( roadSets.size() <= 2) break;
		}
	}
	
	/**
	 * Gives part of fcto, at the corner it shares with fcfrom, to fcfrom. Nothing happens unless
	 * the two are distinct ring neighbours. An empty chain on either side is only unlinked from
	 * the ring and the roads list.
	 */
	private void takeCorner(FC fcfrom, FC fcto, float takeLength, boolean remove0, float mergeTol)
	{
		if( fcfrom == fcto || (fcfrom.next != fcto && fcto.next != fcfrom))
			return;
		
		for (FC fc : asList(fcfrom, fcto))
		{
			if( fc.faces.size()  == 0)
			{
				fc.prev.next = fc.next;
				fc.next.prev = fc.prev;
				roadSets.remove( fc);
				return;
			}
		}
		Face union;
		boolean forward = fcfrom.next == fcto;
		// fcA is the chain before the corner whatever the direction; its hcpPoint anchors the
		// slice.
		FC fcA = (forward?fcfrom:fcto);

		Vector2Df point = fcA.hcpPoint;
		
		// remove0 hands over the whole of fcto: it is unlinked and removed, and the union of all
		// its faces goes to fcfrom.
		if( remove0)
		{
			fcto.prev.next = fcto.next;
			fcto.next.prev = fcto.prev;
			roadSets.remove( fcto);
			
			if( DBG) problemFC( fcfrom);
			union = SkelUtils.unionUpdateHalfEdge( fcto.faces);
			if( DBG) 
			{
				problemFC( fcfrom.prev);
				problemFC( fcfrom.next);
			}
		}
		else
		{
			if( DBG)
			{
				problemFC( fcto);
				problemFC( fcto.next);
			}

			// In the forward case fcl takes fcto's place in the ring and fcto's faces are given to
			// fcfrom; in the backward case fcto stays and fcl's faces are given away.
			FC fcl = SkelUtils.sliceDistanceFC( fcto, takeLength, point, mergeTol, attributes.LOT_MIN_WIDTH);  
			FC fcB = fcto;
			// An empty slice is unlinked and removed, and nothing is given to fcfrom.
			if( fcl.faces.size() == 0)
			{
				fcl.prev.next = fcl.next;
				fcl.next.prev = fcl.prev;
				roadSets.remove( fcl);
				return;
			}
			
			if( DBG)
			{
				problemFC( fcl);
				problemFC( fcl.next);
				problemFC( fcB);
				problemFC( fcB.next);
			}
			if( forward)
			{
				int idx = roadSets.indexOf( fcB);
				roadSets.remove( fcB);
				roadSets.add( idx, fcl);
				fcB.prev.next = fcl;
				fcl.prev = fcB.prev;
				fcl.hcpPoint = fcB.hcpPoint;
				fcl.hcpAscendingEdge = fcB.hcpAscendingEdge;
				
				// When both lose lengths were equal and nonzero, both ends are set to 1; otherwise
				// they shift by fcB's length, e.g. loseEnd 40 minus length 15 gives 25, while zero
				// stays zero.
				if( fcB.loseEnd == fcB.loseStart && fcB.loseStart != 0)
				{
					fcB.loseEnd = 1;
					fcl.loseEnd = 1;
				}
				else
				{
					fcl.loseStart = fcB.loseStart == 0 ? 0 : fcB.loseStart - fcB.totalSupportingLength();
					fcl.loseEnd = fcB.loseEnd == 0 ? 0 : fcB.loseEnd - fcB.totalSupportingLength();
				}
				if( DBG) 
				{
					problemFC( fcl);
					problemFC( fcl.prev);
				}
			}
			else
			{
				// fcl is bypassed in the ring; fcB's nonzero lose end shrinks by fcl's length.
				fcB.next = fcl.next;
				fcl.next.prev = fcB;
				
				if( fcB.loseEnd != 0)
					fcB.loseEnd -= fcl.totalSupportingLength();

				if( DBG)
				{
					problemFC( fcB);
					problemFC( fcB.prev);
				}
			}
			union = SkelUtils.unionUpdateHalfEdge( (forward ? fcB : fcl).faces);
		}
		if( DBG)
		{
			problemFace( union);
			problemFC( fcfrom);
		}
		// union may be null, which portionFace ignores.
		portionFace( fcfrom, union, forward);
	}
	
	/**
	 * Shares out lot among fc's faces, walking them forward or in reverse. For each face it finds
	 * the run of edges of the remaining shape that border that face. If another neighbouring edge
	 * follows the run, it slices perpendicular to the face's supporting edge, merges one side in
	 * and goes on with the other. Otherwise it merges the whole remainder and stops. A face with
	 * no bordering edge is skipped.
	 */
	private static void portionFace(FC fc, Skel.Face lot, boolean forward)
	{
		if( lot == null) return;
		Skel.Face right = lot;
		if( DBG)
		{
			problemFC( fc);
			problemFace( lot);
		}
		lots:
		for (Face lotFace: forward ? fc.faces : new ReverseListIterator<>( fc.faces ))
		{
			// perp is the supporting direction turned counter-clockwise and is the slice
			// direction.
			Vector2Df perp = lotFace.supporting.direction();
			perp.perpCCW();
			int ncount = 0;
			Iterator<Edge> rit = right.edges(forward).iterator();
			while( true)
			{
				if( !rit.hasNext() || ncount >= 100)
				{
					if( ncount > 100)
						Thread.dumpStack();
					continue lots;
				}
				if( forward)
				{
					Edge rin = rit.next();
					Edge rout = rin.next;
					if (rin.over == null || rin.over.face != lotFace)
						continue;
					
					// advance to the last edge that still borders this lot
					while( rout.over != null && rout.over.face == lotFace)
					{
						rin = rout;
						rout = rin.next;
					}
					
					// A following edge with a neighbour means the lot continues past this face, so
					// only the part up to the run's end is taken.
					if( rout.over != null)
					{
						// slice in the underlying shape
						SliceResult res = SkelUtils.slicePointDirection( new VertexSearchResult( rin, false), perp, 0.1f);
						if( res != null)
						{
							right = res.right;
							lotFace.merge( res.left, res.leftSliceEdge.prev);
							if( DBG)
							{
								problemFace( lotFace);
								problemFace( right);
							}
							right.edges(forward).iterator();
						}
						continue lots;
					}
					// No neighbour follows, so the entire remainder belongs to this face and the
					// walk ends.
					lotFace.merge( right, rin);
					if( DBG)
						problemFace( lotFace);
					break;
				}
				else  // backward
				{
					Edge rin = rit.next();
					Edge lin = rin.prev;
					
					if( DBG)
						problemFace( right);
					
					if (rin.over == null || rin.over.face != lotFace)
						continue;
					
					// step back to the first edge that still borders this lot
					while( lin.over != null && lin.over.face == lotFace)
					{
						rin = lin;
						lin = rin.prev;
					}
					// Mirror of the forward case: the slice starts at the edge before the run and
					// the right part is merged.
					if( lin.over != null)
					{
						// slice in the underlying shape
						SliceResult res = SkelUtils.slicePointDirection( new VertexSearchResult( lin, false), perp, 0.1f);
						if( res != null)
						{
							right = res.left;
							lotFace.merge( res.right, res.rightSliceEdge.next);
							right.edges(forward).iterator();
						}
						continue lots;
					}
					lotFace.merge( right, rin);
					break;
				}
			}
			break;
		}

		if( DBG)
			problemFC( fc);
	}
	
	/**
	 * Candidates are processed smallest area first; each is merged into the neighbour sharing more
	 * boundary, with ties going to next. The absorbing neighbour is dropped from the candidates so
	 * a chain is not both grown and merged away in one pass; a candidate with no shared boundary
	 * is kept.
	 */
	private static void removeTriangles(List<FC> fcs, float ratio)
	{
		List<FC> rem = new ArrayList<>();
		for( FC fc: fcs)
			if( isTriangle( fc, ratio))
				rem.add( fc);
		
		List<FC> trash = new ArrayList<>();
		Collections.sort( rem, new Comparator<FC>() {
			@Override
			public int compare(FC o1, FC o2) {
				return Double.compare( o1.area(), o2.area());
			}
		});
		
		while( ! rem.isEmpty())
		{
			FC	rc = rem.get(0);
			float chopRight = rc.prev != null ? rc.boundaryShared( rc.prev) : -1;
			float chopLeft = rc.next != null ? rc.boundaryShared( rc.next) : -1;
			
			if( chopRight > 0 || chopLeft > 0)
			{
				if( chopRight > chopLeft)
				{
					// Appended because prev comes before rc along the ring; for next the faces are
					// inserted at the front to keep their order.
					rc.prev.faces.addAll( rc.faces);
					rc.prev.next = rc.next;
					if( rc.next != null)
						rc.next.prev = rc.prev;
					
					rem.remove( rc.prev);
				}
				else
				{
					rc.next.faces.addAll( 0, rc.faces);
					rc.next.prev = rc.prev;
					if( rc.prev != null)
						rc.prev.next = rc.next;

					rem.remove( rc.next);
				}
				trash.add( rc);
			}
			rem.remove( 0);
		}
		fcs.removeAll( trash);
	}

	/**
	 * Sums three lengths over every face's edges: supporting edges as fronted, and edges not
	 * shared with a face of the same chain as nonWall. Those nonWall edges also count as wall when
	 * their length over their along-road span exceeds ratio, e.g. length 3 over span 1. A zero
	 * span yields infinity in float and counts as wall.
	 */
	private static boolean isTriangle(FC fc, float ratio)
	{
		Set<Face> lotSet = new HashSet<>( fc.faces);
		float nonWall = 0;
		float wall = 0;
		float fronted = 0;
		for( Face lot: fc.faces )
		{
			for( Edge e: lot.edges() )
			{
				if( e == lot.supporting )
				{
					fronted += e.length();
				}
				else if( e.over == null || lotSet.contains( e.over.face) == false)
				{
					float alongDist = abs(lot.findOffset( e.start) - lot.findOffset( e.end));
					float skewDist = e.length();
					
					nonWall += skewDist;
					
					if( skewDist/alongDist > ratio)
						wall += skewDist;
				}
			}
		}
		// Chains with almost no street frontage are never treated as triangles.
		if( fronted < 0.05 * nonWall)
			return false;
		
		// Under 2% steep side edges counts as triangle-like; with nonWall 0 the quotient is NaN
		// and the test fails.
		if( wall/nonWall < 0.02f)
		{
			return true;
		}
		return false;
	}

	/**
	 * Roads are found on the supporting edges as a closed ring, one FC per road holding the faces
	 * of its edges. The FCs are then linked circularly, and a single FC links to itself.
	 */
	public List<FC> identifyRoads( final Iterable<Skel.Face> lotSet)
	{
		List<FC> fcs = new ArrayList<FC>();
		roadSets = fcs;
		List<Skel.Edge> rawlots = new ArrayList<Skel.Edge>();
		for (Skel.Face lot : lotSet)
			rawlots.add( lot.supporting);
		
		List<List<Edge>> iroads = identifyRoads_(rawlots, true);
		for( List<Edge> iroad: iroads)
		{
			List<Skel.Face> adjoiningLots = new ArrayList<Skel.Face>();
			for( Skel.Edge ol: iroad)
				adjoiningLots.add( ol.face);
			
			fcs.add( new FC( adjoiningLots));
		}
		for (int i = 0; i < fcs.size(); i++)
		{
			FC fc = fcs.get(i);
			FC fcnext = fcs.get( (i + 1) % fcs.size());
			fc.next = fcnext;
			fcnext.prev = fc;
		}
		return fcs;
	}

	/**
	 * Groups consecutive edges into roads, merging neighbouring segments while
	 * the turn between them stays below 60 degrees.
	 */
	private List<List<Edge>> identifyRoads_(final Iterable<Edge> lotSet, boolean sharpenfirst)
	{
		// Every edge starts as its own segment; merging only ever grows segments taken from the
		// queue.
		List<RoadSegment> roadsegs = new ArrayList<>();
		
		for (Edge edge : lotSet)
		{
			RoadSegment roadseg = new RoadSegment( this);
			roadseg.add( edge);
			roadsegs.add( roadseg);
		}

		// add all edge adjacent excluding the last being added (if an outline not a pool)
		TreeSet<RoadSegment> segqueue = new TreeSet<RoadSegment>();
		// Without sharpenfirst the last segment is not linked to the first, leaving an open chain
		// with null ends.
		for( int i=0; i<roadsegs.size() - (sharpenfirst?0:1);i++)
		{
			RoadSegment a = roadsegs.get(i);
			RoadSegment b = roadsegs.get((i+1)%roadsegs.size());
			a.next = b;
			b.prev = a;
			segqueue.add( a);
		}
		if( sharpenfirst == false)
			segqueue.add( roadsegs.get( roadsegs.size() - 1));
		
		// 60 degrees is about 1.047 radians; merging stops once the queue's smallest delta reaches
		// it or one segment is left.
		while( segqueue.size() > 1 && segqueue.first().delta() < 60*PI/180)
		{
			RoadSegment a = segqueue.first();
			RoadSegment b = a.next;

			// Segments are taken out of the TreeSet before a changes and re-added after, because
			// an element's ordering must not change while it sits in a sorted set; a.prev is
			// handled the same way so its position is recomputed too.
			segqueue.remove( a);
			if( a.prev != null)
				segqueue.remove( a.prev);
			segqueue.remove( b);
			
			for( Edge e :  b)
				a.add( e);

			a.next = b.next;
			if( b.next != null)
				b.next.prev = a;
			
			segqueue.add( a);
			
			if( a.prev != b && a.prev != null)  // a.prev = b only when size == 2
				segqueue.add( a.prev);
		}
		
		List<List<Edge>> out = new ArrayList<List<Edge>>();
	
		if( segqueue.size() == 0)
			return out;
		
		RoadSegment a = segqueue.first();
		RoadSegment b = a;
		
		int lim = 0;
		// Walks the ring from the queue's first segment; lim stops a malformed ring after 10000
		// steps and triggers the Error below.
		do
		{
			out.add( b);
			b = b.next;
		}
		while( b != null && b != a && (lim++) < 10000);
		
		// An open chain may have segments before the start, so they are prepended in order.
		if( sharpenfirst == false)
		{
			b = a;
			while( b.prev != null)
			{
				b = b.prev;
				out.add( 0, b);
			}
		}
		
		if( lim > 10000)
		{
			throw new Error( "identifiy roads failed to terminate");
		}
		
		return( out);
	}
	
	/**
	 * With no roads the lot is returned as one chain. Otherwise the strip subdivider is steered
	 * along mainRoads: it only steps on while edges end at a road end point, and starts from the
	 * first road edge. lot.supporting is set to the edge before it.
	 */
	private List<FC> coreSkeletonSubdivideUnguided(final List<Edge> mainRoads, Skel.Face lot)
	{
		if( mainRoads.size() == 0)
			return asList( new FC( asList( lot)));
		
		
		final Set<Vector2Df> points = new HashSet<Vector2Df>();
		for( Skel.Edge r: mainRoads)
			points.add( r.end);
		
		lot.supporting = mainRoads.get(0).prev;
		
		
		StripLotSubdivide lotDivider = new StripLotSubdivide( this, new FC( asList( lot)))
		{
			@Override
			protected Edge getRightOnSplit( SliceResult sr) { return sr.rightSliceEdge.next; }

			@Override
			protected Edge getRightOnSplitToWedge( SliceResult sr) { return sr.rightSliceEdge.next; }
			
			@Override
			protected Edge getNextRight(Edge rightSlice)
			{
				if (points.contains(rightSlice.next.end) && rightSlice.next.idx != -1)
					return rightSlice.next;
				return null;
			}

			@Override
			protected Edge getNextLeft(Edge leftSlice)
			{
				if (points.contains(leftSlice.end))
					return leftSlice.prev;
				return null;
			}

			@Override
			protected Edge getStart()
			{
				return mainRoads.get(0);
			}

			@Override
			protected Vector2Df lastEnd()
			{
				return mainRoads.get(mainRoads.size() - 1).end;
			}

			@Override
			protected float roadLength()
			{
				float len = 0;
				for (Edge roadPt : mainRoads)
					len += roadPt.length();
				return len;
			}

			@Override
			protected boolean addOnCarryOver(Edge carryOver)
			{
				// Carry-over is added at the last road end or when no further right edge follows.
				if( carryOver.end.equals(lastEnd()) || getNextRight( carryOver) == null)
					return true;
				else 
					return false;
			}
		};
			
		return lotDivider.coreSkeletonSubdivide();
	}

	/**
	 * Takes small faces in insertion order and unions each with its best neighbour until none
	 * remain or one face is left. A union still below targetMin is queued again. If the union
	 * fails, both faces are removed from the list, not kept. A small face with no neighbours is
	 * left as it is.
	 */
	private static void mergeSmall(List<Skel.Face> fcs, float targetMin)
	{
		Set<Face> small = new LinkedHashSet<>();
		for( Face face: fcs)
			if( face.area() < targetMin)
				small.add( face);
		
		while( small.isEmpty() == false && fcs.size() > 1)
		{
			Face ssmall = small.iterator().next();
			small.remove( ssmall);
			
			List<FaceCount> adj = ssmall.findAdjacentFaceCounts();
			if( adj.isEmpty() == false)
			{
				// prefer long shared borders with small neighbours
				Collections.sort( adj, new Comparator<Skel.FaceCount>()
				{
					@Override
					public int compare(FaceCount o1, FaceCount o2)
					{
						// Score is 5 times shared length minus neighbour area, highest first:
						// shared 10 with area 30 scores 20 and beats shared 4 with area 5 at 15.
						final float lmul = 5;
						return - Double.compare(lmul * o1.length - o1.face.area(), lmul * o2.length - o2.face.area());
					}
				});
				
				Face biggest = adj.get(0).face;
				
				if( DBG)
				{
					problemFace( biggest);
					problemFace( ssmall);
				}
				
				Face lotF = SkelUtils.unionUpdateHalfEdge( asList( ssmall, biggest));
				if( lotF == null)
				{
					fcs.remove( ssmall);
					fcs.remove( biggest);
					small.remove( biggest);
					continue;
				}
				if( lotF.area() < targetMin)
				{
					small.add( lotF);
				}
				
				small.remove( biggest);

				fcs.remove( biggest);
				fcs.remove( ssmall);
				fcs.add( lotF);
				
				if( DBG)
					problemFace( lotF);
			}
		}
	}
	
	/**
	 * Pulls shallow strips out of roadLots, re-subdivides larger groups of them
	 * along their longest exterior street and adds the results back.
	 */
	private void identifyShallow( final List<FC> roadLots)
	{
		Set<FC> shallowStrips = new LinkedHashSet<>();
		
		Iterator<FC> ri = roadLots.iterator();
		
		// Maps each face to its original chain so groups that are not re-subdivided return as
		// their original strips; subDiv is a set, so each chain is added once.
		Map<Skel.Face, FC> transfer = new LinkedHashMap<>();
		/*
		 * divide main subdivision output into those regions 
		 * which have decent roads and those which don't
		 * for now just use a max height trigger
		 * to select unwalled regions
		 */
		
		float maxHeight = -MAX_VALUE;
		
		while( ri.hasNext())
		{
			FC fc = ri.next();
			
			for (Face face : fc.faces)
				transfer.put( face, fc);
			
			float blen = fc.findHightestOffset();
			// With LOT_MIN_WIDTH 10 and SHALLOW_LOT_FRAC 0.5, chains whose highest offset is below
			// 5 are shallow.
			if( blen < attributes.LOT_MIN_WIDTH * attributes.SHALLOW_LOT_FRAC )
			{
				shallowStrips.add( fc);
				ri.remove();
			}
			
			// maxHeight covers every chain, shallow or not.
			maxHeight = max( maxHeight, blen);  // will be used for thresholding wall split donwstream
		}
		
		Set<Set<Face>> split = adjacentise( shallowStrips);
		
		Set<FC> subDiv = new LinkedHashSet<>();
		
		while( split.isEmpty() == false)
		{
			Set<Face> group = split.iterator().next();
			split.remove( group);
			float area = 0;
			for (Face lot : group)
				area += lot.area();
			
			// Only groups above three minimum lot areas are re-subdivided; smaller ones return
			// unchanged.
			if ( area > attributes.LOT_AREA_MIN * 3 )
			{
				// recurse the above pruned lot set to create new roadLots via stripLotDivide
				Skel.Face lot = SkelUtils.unionUpdateHalfEdge( new ArrayList<>( group) ) ;
				if( lot == null)
				{
					// the union failed, so the group goes back as its former strips
					for (Face f : group)
						subDiv.add( transfer.containsKey( f) ? transfer.get( f) : new FC( asList( f)));
					continue;
				}
				if( DBG)
					problemFace( lot);
				List<Edge> longestRoad = longestExteriorStreet( lot);
				List<FC> newLotsSet = coreSkeletonSubdivideUnguided( longestRoad, lot);

				for( Iterator<FC> i = newLotsSet.iterator(); i.hasNext();)
				{
					// Pieces under 1e-5 area are dropped before the size checks below.
					if( i.next().area() < 1e-5)
					{
						if( DBG)
							System.out.println( "coreSkeletonSubdivideUnguided() created zero area face, ignored.");
						i.remove();
					}
				}
				for( FC newLots: newLotsSet)
				{
					float area0 = newLots.area();
					// With LOT_MIN_WIDTH 10 and maxHeight 20, pieces above 600 go back into split
					// for another round.
					if( newLotsSet.size() > 1 && area0 > 3 * attributes.LOT_MIN_WIDTH * maxHeight )  // iterate again -- only when we have multiple and they need dividing
						split.add( new LinkedHashSet<>( newLots.faces) );
					else
					{
						if( newLots.faces.size() > 0)
							roadLots.add( newLots );
					}
				}
			}
			else  // do no more subdividing
			{
				for (Face lot : group)
					if( transfer.containsKey( lot))
						subDiv.add( transfer.get( lot));  // otherwise garbage that was just made in last division above
					else
						subDiv.add( new FC( asList( lot)));
			}
		}
		
		// add the remaining FCs back into roadLots
		roadLots.addAll( subDiv);
	}
	
	/**
	 * Collects edges with no neighbour, keyed by both endpoints, and joins them into chains by
	 * walking forward from end to start and then backward from the first edge. Each chain is split
	 * into roads, treated as closed when its last edge's next is its first. The road with the
	 * greatest summed length is returned, or only the supporting edge when there is none.
	 */
	private List<Edge> longestExteriorStreet(Skel.Face face)
	{
		MultiMap<Vector2Df, Edge> map = new MultiMap<>();
		
		for (Edge edge : face.edges())
		{
			if( edge.over == null)
			{
				map.put( edge.start, edge);
				map.put( edge.end, edge);
			}
		}
		
		List<List<Edge>> chains = new ArrayList<>();
		
		while( map.map.isEmpty() == false)
		{
			List<Edge> chain = new ArrayList<>();
			chains.add( chain);
			
			Edge e = map.map.values().iterator().next().get(0);
			
			map.remove( e.start, e);
			map.remove( e.end, e);
			do
			{
				chain.add( e);
				Edge next = null;
				for (Edge cand : map.get(e.end))
					if( cand.start.equals(e.end))
						next = cand;
				
				if( next != null)
				{
					map.remove( next.start, next);
					map.remove( next.end, next);
				}
				e = next;
			}
			while( e != null);
			// No edges remain, so the backward walk could find nothing.
			if( map.map.values().isEmpty())  // are we done? save having to do pointless searches
				break;
			
			Edge first = chain.get(0);

			do
			{
				Edge prev = null;
				for (Edge cand : map.get( first.start))
					if( cand.end.equals(first.start))
						prev = cand;
				
				if( prev != null)
				{
					map.remove( prev.start, prev);
					map.remove( prev.end, prev);
					chain.add( 0, prev);
				}
				first = prev;
			}
			while( first != null);
		}
		
		
		List<List<Edge>> roads = new ArrayList<>();
	
		for (List<Edge> chain : chains)
		{
			// a chain that wraps around is treated as a closed outline
			roads.addAll( identifyRoads_( chain, chain.get( chain.size() - 1) . next == chain.get(0)));
		}
		
		if( roads.size() == 0)
			return asList( face.supporting);
		
		// select longest
		float topLen = -MAX_VALUE;
		List<Edge> road = roads.get(0);
		for( List<Edge> cand: roads)
		{
			float len = 0;
			for (Edge l : cand)
				len += l.length();
			if( len> topLen)
			{
				road = cand;
				topLen = len;
			}
		}
		
		return road;
	}
	
	/**
	 * Partitions the faces of all strips into adjacency groups by repeatedly taking the first
	 * remaining face and removing the set allAdjacentInSet returns.
	 */
	private static Set<Set<Face>> adjacentise(Set<FC> strips)
	{
		Set<Set<Face>> split = new LinkedHashSet<>();
		Set<Face> faces = new LinkedHashSet<>();
		
		for( FC fc: strips)
			for (Face lot : fc.faces)
				faces.add( lot);

		while( faces.isEmpty() == false)
		{
			Face face = faces.iterator().next();
			
			Set<Face> sub = face.allAdjacentInSet( faces);

			split.add( sub);
			faces.removeAll( sub);
		}
		return( split);
	}
	
	/**
	 * SkelUtils.union merges the chain's faces into one outline before storing it.
	 */
	public void addResult(FC fc)
	{
		// strip away internal edges and merge
		
		UnionResult union = SkelUtils.union( fc.faces);
		addResult( union);
	}
	
	public void addResult(Skel.Face union)
	{
		if( union == null)
			return;

		// Vertices are built at height 0; the private addResult replaces each height with the
		// terrain height.
		UnionResult poly = new UnionResult( union.verts3d( 0), union.idx());
		
		addResult( poly);
	}

	private void addResult(UnionResult poly)
	{
		// Fewer than 9 floats means fewer than three vertices, so no polygon is stored.
		if( poly.verts.length < 9)
			return;
		
		// drape the points onto the block's terrain
		for(int i=0; i<poly.verts.length/3; i++)
		{
			float x = poly.verts[i*3+0];
			float z = poly.verts[i*3+2];
			// Relies on blockVerts and blockTess from the current subdivide call.
			poly.verts[i*3+1] = SubdivUtils.getHeightAt(x, z, blockVerts, blockTess); 
		}
		
		result.add( new SubdivisionResult( poly.verts, poly.idx, SubdivisionResult.Type.Border, attributes.LOT_ELEVATION));
	}

	/**
	 * Set by assignCorners: Lose marks a chain that compared lower than its next neighbour at
	 * their shared corner.
	 */
	public static enum CornerType {Win, Lose, None}

	/**
	 * Throws Error when ring links do not point back to fc; otherwise checks each face, and so
	 * returns false or throws.
	 */
	public static boolean problemFC(FC fc)
	{
		if (!(fc.next.prev == fc & fc.prev.next == fc))
			throw new Error();
		
		for (Face face : fc.faces)
			if( problemFace( face ))
				return true;
		
		return false;
	}

	/**
	 * Each edge must have a neighbour pointing back to it, a next whose prev is the edge, and no
	 * repeat; the edge count must equal eCount. On a count mismatch, markers are placed at height
	 * 2 before the Error is thrown.
	 */
	static public boolean problemFace(Skel.Face face)
	{
		Set<Edge> ok = new HashSet<>();
		int lim = 0;

		if (face == null)
			throw new Error();

		for (Edge e : face.edges())
		{
			lim++;

			Edge en = e.next;
			
			if (!(((e.over == null || e.over.over == e)) & en.prev == e & !ok.contains(e)))
				throw new Error();

			ok.add(e);
		}
		

		if( lim != face.eCount)
		{
			List<Face> drawFaces = new ArrayList< >();

			for (Skel.Edge edge : face.edges())
					if (edge.over != null && !drawFaces.contains(edge.over.face)) 
						drawFaces.add(edge.over.face);
			
			drawFaces.add( face);
			
			debugFace( face, 2, "problemFace " + face.hashCode());
			
			throw new Error( lim + " != " + face.eCount);
		}
		return false;
	}
	
	/**
	 * Places a marker at each edge start, using c[0] as x, h as height and c[1] as z.
	 */
	public static void debugFace( Face face, float h, String msg)
	{
		for( Skel.Edge le: face.edges())
			CEModelUtilities.getDebugLayer().addDebugMarker( new float[] { le.start.c[0], h, le.start.c[1]}, msg + le.start);
	}
}
