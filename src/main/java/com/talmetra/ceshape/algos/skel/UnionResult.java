/*
 * Holds a vertex array and an index array returned together.
 */
package com.talmetra.ceshape.algos.skel;

public class UnionResult
{
	public UnionResult(float[] verts, int[] idx)
	{
		this.verts = verts;
		this.idx = idx;
	}
	public float[] verts;
	public int[] idx;
}
