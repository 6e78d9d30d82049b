/*
 * A run of edges linked to neighbouring runs and ordered by how sharply its direction turns into
 * the next run. Ties are broken by the first start point, x before y.
 */
package com.talmetra.ceshape.algos.skel;

import java.util.ArrayList;

import org.corebounce.math.Vector2Df;

import com.talmetra.ceshape.algos.skel.Skel.Edge;

public class RoadSegment extends ArrayList<Edge> implements Comparable<RoadSegment> {
	private final transient SkelSubdivider						skelSubdivider;
	RoadSegment																next;
	RoadSegment																prev;
	@Override
	public int compareTo(RoadSegment o) {
		float d = delta() - o.delta();
		if (d < 0) {
			return -1;
		}
		if (d > 0) {
			return +1;
		}
		if (this == o)
			return 0;
		final float x0 = get(0).start.c[0];
		final float x1 = o.get(0).start.c[0];
		if (x0 < x1) {
			return -1;
		}
		if (x0 > x1) {
			return +1;
		}
		final float y0 = get(0).start.c[1];
		final float y1 = o.get(0).start.c[1];
		if (y0 < y1) {
			return -1;
		}
		if (y0 > y1) {
			return +1;
		}
		throw new Error();
	}

	/**
	 * Compares the direction over a window of three times LOT_MIN_WIDTH at the end of this run
	 * with the start of the next run. Positive turns count a third as much, and a run without next
	 * sorts last.
	 */
	public float delta() {
		if (next == null)
			return Float.MAX_VALUE;
		float f = lastAverage(skelSubdivider.attributes.LOT_MIN_WIDTH * 3.0f).angleSigned(next.firstAverage(skelSubdivider.attributes.LOT_MIN_WIDTH * 3.0f));
		if (f > 0)
			f /= 3;
		
		return Math.abs(f);
	}

	/**
	 * Example with edge lengths 2 and 4 and sTW 3: the running value goes to 1, then -3, giving
	 * parameter 1-3/4 = 0.25 on the second edge. That point is one unit into the second edge and
	 * three units along the run.
	 */
	public Vector2Df firstAverage(float sTW) {
		final Vector2Df firstTween = new Vector2Df(get(0).start);
		Vector2Df tw = null;
		for (final Edge edge : this) {
			sTW -= edge.length();
			if (sTW < 0) {
				tw = edge.tween(1 + sTW / edge.length());
				break;
			}
		}
		if (tw == null) {
			tw = new Vector2Df(get(size() - 1).end);
		}
		tw.sub(firstTween, tw);
		return tw;
	}

	public Vector2Df lastAverage(float sTW) {
		final Vector2Df lastTween = new Vector2Df(get(size() - 1).end);
		Vector2Df tw = null;
		for (final Edge edge : new ReverseListIterator<>(this)) {
			sTW -= edge.length();
			if (sTW < 0) {
				tw = edge.tween(-sTW / edge.length());
				break;
			}
		}
		if (tw == null) {
			tw = get(0).start;
		}
		lastTween.sub(tw, lastTween);
		return lastTween;
	}

	RoadSegment(SkelSubdivider skelSubdivider) {
		this.skelSubdivider = skelSubdivider;
	}

	private static final long	serialVersionUID	= -8011407731389748217L;
}
