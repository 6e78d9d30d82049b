/*
 * Cuts a strip of faces into lots of about equal width along their supporting edges. It walks from
 * the first face's supporting edge to the end of the last face's. Faces, or the pieces left of
 * each cut, go into the current FC; each cut opens a new FC, chained to the last through
 * prev/next, and every FC created is returned in order. The protected methods choose the length,
 * start, end and how the walk steps, and can be overridden.
 */
package com.talmetra.ceshape.algos.skel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.corebounce.math.Vector2Df;

public class StripLotSubdivide{
	SkelSubdivider sSub;
	FC fc;
	public StripLotSubdivide(SkelSubdivider skelSubdivider, FC nextFc)
	{
		sSub = skelSubdivider;
		fc = nextFc;
	}
	public List<FC> coreSkeletonSubdivide()
	{
		List<FC> fcOut = new ArrayList();
		if(fc.faces.size()==0) return fcOut;
		
		
		// nSplits is the truncated length / LOT_MIN_WIDTH and splitWidth spreads the length over
		// it: 35 with a minimum of 10 gives 3 lots of about 11.67. If the length is below the
		// minimum, nSplits is 0 and no cut is made.
		float length = roadLength(); //has to be supporting
		float randomParam = Math.max(Math.min(1.0f, sSub.attributes.IRREGULARITY), 0.0f);
		
		Vector2Df lastEnd = lastEnd();
		
		int nSplits = (int)(length/sSub.attributes.LOT_MIN_WIDTH);
		float splitWidth = length/nSplits;
		
		Skel.Edge currEdge = getStart();
		FC newBuildingFaces = new FC(sSub.attributes.LOT_MIN_WIDTH);
		fcOut.add(newBuildingFaces);
		
		float curLenSoFar = 0.0f;
		int iters = 0;
		int splitNum = 0;
		// Random shortening of the current lot, from zero up to IRREGULARITY (clamped to 0…1)
		// times LOT_MIN_WIDTH.
		float edgeStepBack = randomParam * sSub.randy.nextFloat() * sSub.attributes.LOT_MIN_WIDTH;
		do
		{
			iters++;
			curLenSoFar += currEdge.length();
			// While the lot is not yet full, or the final lot has been reached, whole faces are
			// added and the walk moves on.
			if((curLenSoFar+edgeStepBack)<=splitWidth||splitNum>=(nSplits-1))
			{
				if(addOnCarryOver(currEdge)&&!newBuildingFaces.faces.contains(currEdge.face))
				{
					newBuildingFaces.faces.add(currEdge.face);
				}
				if(SkelSubdivider.DBG)
				{ 
					SkelSubdivider.problemFace(currEdge.face);
				}
				currEdge = getNextRight(currEdge);
			}
			else
			{
				// Where the cut falls along the current edge. E.g. splitWidth 10, step-back 2, 5
				// carried in and an edge of 8: 13+2 > 10, dist = 8−13−2+10 = 3, so the lot ends 8
				// = splitWidth−2 from its start.
				float dist = (currEdge.length()-curLenSoFar-edgeStepBack+splitWidth);
				SkelUtils.SliceResult out = subdivideFace(currEdge, dist, sSub.randy, randomParam);
				if(out!=null)
				{
					if(SkelSubdivider.DBG)
					{ 
						SkelSubdivider.problemFace(out.left);
						SkelSubdivider.problemFace(out.right);
					}
					newBuildingFaces.faces.add(out.left);
					FC lotSub = new FC(sSub.attributes.LOT_MIN_WIDTH);
					lotSub.prev = newBuildingFaces;
					newBuildingFaces.next = lotSub;
					newBuildingFaces = lotSub;
					if(SkelSubdivider.DBG)
					{ 
						for(Skel.Face f: lotSub.prev.faces) SkelSubdivider.problemFace(f);
					}
					fcOut.add(lotSub);

					// If the right piece's support is arbitrary, the walk continues from the face
					// across its supporting edge, and the right piece itself joins the new lot.
					if(out.rightArbSupport)
					{
						currEdge = getRightOnSplitToWedge(out);
						if(addOnCarryOver(currEdge)&&!newBuildingFaces.faces.contains(out.right))
						{
							newBuildingFaces.faces.add(out.right);
						}
					}
					else
					{
						currEdge = getRightOnSplit(out);
					}
					splitNum++;
					// The new lot's count starts below zero by the old step-back, so the width the
					// last lot lost is added to the next one.
					curLenSoFar = 0.0f-edgeStepBack;
					edgeStepBack = randomParam * sSub.randy.nextFloat() * sSub.attributes.LOT_MIN_WIDTH;
				}
				else
				{
					if(SkelSubdivider.DBG)
					{ 
						SkelSubdivider.problemFace(currEdge.face);
					}
					// If the slice fails, the whole face goes to the current lot; a new lot is
					// still begun if the cut would have passed the edge's midpoint.
					if(!newBuildingFaces.faces.contains(currEdge.face))
					{
						newBuildingFaces.faces.add(currEdge.face);
					}
					if(dist>currEdge.length()/2.0f)
					{
						FC lotSub = new FC(sSub.attributes.LOT_MIN_WIDTH);
						lotSub.prev = newBuildingFaces;
						newBuildingFaces.next = lotSub;
						newBuildingFaces = lotSub;
						fcOut.add(lotSub);
					}
					if(currEdge.next.over!=null)
					{
						currEdge = getNextRight(currEdge);
						curLenSoFar = 0.0f-edgeStepBack;
						splitNum++;
						edgeStepBack = randomParam * sSub.randy.nextFloat() * sSub.attributes.LOT_MIN_WIDTH;
					}
					else
					{
						// The walk stops when the next edge has no twin to cross to.
						break;
					}
				}
			}
		}
		while(currEdge!=null&&!currEdge.start.equals(lastEnd)&&iters<1000);

		// A walk that reaches 1000 steps is reported with a stack dump and thrown as an Error.
		if(iters>=1000)
		{
			System.out.println("skel subdivide failed to terminate");
		    Thread.dumpStack();
		    throw new Error();			
		}
		return fcOut;
	}
	protected boolean addOnCarryOver(Skel.Edge currEdge) {
		return true;
	}
	protected float roadLength() {
		return fc.totalSupportingLength();
	}
	protected Skel.Edge getRightOnSplit(SkelUtils.SliceResult out) {
		return out.right.supporting;
	}
	
	protected Skel.Edge getRightOnSplitToWedge(SkelUtils.SliceResult out) {
		return out.right.supporting.over.face.supporting;
	}
	
	/**
	 * Takes the successor of the face's supporting edge, crosses to its twin and returns that
	 * twin's next edge, or null when there is no twin; getNextLeft does the same with
	 * predecessors.
	 */
	protected Skel.Edge getNextRight(Skel.Edge currEdge) {
		if(currEdge.face.supporting.next.over==null) return null;
		return currEdge.face.supporting.next.over.next;
	}
	protected Skel.Edge getNextLeft(Skel.Edge currEdge) {
		if(currEdge.face.supporting.prev.over==null) return null;
		return currEdge.face.supporting.prev.over.prev;
	}
	
	protected Skel.Edge getStart() {
		return fc.faces.get(0).supporting;
	}
	protected Vector2Df lastEnd() {
		return fc.faces.get(fc.faces.size()-1).supporting.end;
	}
	


	/**
	 * Slices perpendicular (counter-clockwise) to the edge, at a vertex at distance along it,
	 * found within 0.01 or created.
	 */
	private SkelUtils.SliceResult subdivideFace(Skel.Edge toSlice, float distance, Random randy, float randomParam) {
		SkelUtils.VertexSearchResult reference = SkelUtils.getOrMakeVertexDistance(toSlice, distance, 0.01f);
		Vector2Df dir = toSlice.direction();
		dir.normalize();
		// At an existing vertex the direction is averaged with the next edge's direction near the
		// far end, or the previous edge's near the start, so the cut bisects the corner. If the
		// two cancel, the left edge's direction is used instead.
		if(!reference.created)
		{
			// slicing at an existing vertex: bisect with the neighbouring edge's direction
			if(distance>0.1)
			{ 
				Skel.Edge next = getNextRight(toSlice);
				if(next!=null)
				{
					dir.add(next.direction().normalized(), dir);
				}
			}
			else
			{
				Skel.Edge next = getNextLeft(toSlice);
				if(next!=null)
				{
					dir.add(next.direction().normalized(), dir);
				}
			}
			dir.normalize();
		}
		if(dir.lengthSquared()==0)
		{
			dir = getNextLeft(toSlice).direction();
		}
		dir.perpCCW();

		SkelUtils.SliceResult out = SkelUtils.slicePointDirection(reference, dir, sSub.mergeTol);
		return out;

	}


}
