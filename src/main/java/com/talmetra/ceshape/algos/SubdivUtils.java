package com.talmetra.ceshape.algos;

import org.corebounce.lib3d2.tesselator.C3DGLUTessellator;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

public class SubdivUtils {
	
	/**
	 * Shared static scratch buffers: concurrent calls to getHeightAt would overwrite each other's
	 * values.
	 */
	private static final double tmpX[] = new double[3];
	private static final double tmpY[] = new double[3];
	private static final double tmpZ[] = new double[3];
	private static final Vector3Df tmpV0 = new Vector3Df();
	private static final Vector3Df tmpV1 = new Vector3Df();
	private static final Vector3Df tmpCross = new Vector3Df();
	private static final Vector3Df tmpP = new Vector3Df();
	
	/**
	 * Calculates height at each point of blVertices from the triangulated vertices.
	 */
	public static void calculateHeights(float[] vertices, float[] blVertices) {
		// Tessellated with an up vector of (0,1,0), so triangles are taken in the XZ plane;
		// heights are written into blVertices in place.
		int[] blIndices = C3DGLUTessellator.tessellate(vertices, new float[]{0,1,0}).indices;
		
		for (int k=blVertices.length/3-1; k>=0; k--) {
			float height = getHeightAt(blVertices[3*k+0], blVertices[3*k+2], vertices, blIndices);
			blVertices[3*k+1] = height;
		}
	}

	/**
	 * Assume that the vertices are triangulated correctly
	 * @param X x coordinate of the point
	 * @param Z z coordinate of the point
	 * @param vertices triangle vertices
	 * @param indices triangle indices
	 * @return height at the given point
	 */
	public static float getHeightAt(float X, float Z, float[] vertices, int[] indices) {
		for (int pass=0; pass<2; ++pass)
		for (int t=0; t< indices.length/3; ++t) {
			tmpX[0] = vertices[3*indices[3*t+0]];
			tmpX[1] = vertices[3*indices[3*t+1]];
			tmpX[2] = vertices[3*indices[3*t+2]];

			tmpZ[0] = vertices[3*indices[3*t+0]+2];
			tmpZ[1] = vertices[3*indices[3*t+1]+2];
			tmpZ[2] = vertices[3*indices[3*t+2]+2];
			
			// A triangle containing the point is preferred; only if none contains it is a triangle
			// chosen that overlaps a 1x1 square around the point, and the first one wins.
			float offset = 0.5f;
			if (pass == 0 ? triangleContains(X, Z)
					: OverlapUtilities.polygonRectangle2D(tmpX, tmpZ, X-offset, Z-offset, X+offset, Z+offset, 3)) {
				tmpY[0] = vertices[3*indices[3*t+0]+1];
				tmpY[1] = vertices[3*indices[3*t+1]+1];
				tmpY[2] = vertices[3*indices[3*t+2]+1];
				
				tmpV0.set((float) (tmpX[1]-tmpX[0]), (float) (tmpY[1]-tmpY[0]), (float) (tmpZ[1]-tmpZ[0]));
				tmpV1.set((float) (tmpX[2]-tmpX[0]), (float) (tmpY[2]-tmpY[0]), (float) (tmpZ[2]-tmpZ[0]));
				
				// Plane through the triangle: n = (v1-v0) x (v2-v0), n·P + D = 0, solved for Y.
				// Example: a flat triangle at y=2 has n=(0,k,0) and D=-2k, so Y=2.
				tmpV0.cross(tmpV1, tmpCross);
				tmpP.set((float) tmpX[0], (float) tmpY[0], (float) tmpZ[0]);
				float D = -tmpCross.dot(tmpP);
				
				float Y = -(tmpCross.c[0]*X+tmpCross.c[2]*Z+D)/tmpCross.c[1];
				// A zero normal gives 0/0 and returns 0; only NaN is replaced.
				if (Float.isNaN(Y))
					return 0.0f;
				else
					return Y;
			}
		}
		
		// With no overlapping triangle, the height of the first triangle's second vertex is used;
		// needs at least two indices.
		return vertices[3*indices[1]+1];
	}
	
	private static boolean triangleContains(double X, double Z) {
		double area = (tmpX[1]-tmpX[0])*(tmpZ[2]-tmpZ[0]) - (tmpZ[1]-tmpZ[0])*(tmpX[2]-tmpX[0]);
		if (area == 0)
			return false;
		double d0 = (tmpX[1]-tmpX[0])*(Z-tmpZ[0]) - (tmpZ[1]-tmpZ[0])*(X-tmpX[0]);
		double d1 = (tmpX[2]-tmpX[1])*(Z-tmpZ[1]) - (tmpZ[2]-tmpZ[1])*(X-tmpX[1]);
		double d2 = (tmpX[0]-tmpX[2])*(Z-tmpZ[2]) - (tmpZ[0]-tmpZ[2])*(X-tmpX[2]);
		return (d0 >= 0 && d1 >= 0 && d2 >= 0) || (d0 <= 0 && d1 <= 0 && d2 <= 0);
	}
	
	/**
	 * Intersects the line through s1 and s2 with the segment s3-s4.
	 * Returns null if the lines are parallel or the intersection lies outside the segment.
	 */
	public static Vector2Df intersectRayLine(Vector2Df s1, Vector2Df s2, Vector2Df s3, Vector2Df s4) {
	  float a = s4.c[1] - s3.c[1];
	  float b = s3.c[0] - s4.c[0];
	  // Both lines are in the form a*x + b*y = c and are solved by Cramer's rule; gamma is x and
	  // lambda is y. Example: s1=(0,0), s2=(1,1), s3=(0,1), s4=(1,0) give det=2 and (0.5,0.5).
	  float c = (a * s3.c[0]) + (b * s3.c[1]);
	  float d = s2.c[1] - s1.c[1];
	  float p = s1.c[0] - s2.c[0];
	  float q = (d * s1.c[0]) + (p * s1.c[1]);
	  float det = (a * p) - (d * b);
	  float gamma;
	  float lambda;
	  // Only an exactly zero det counts as parallel.
	  if (det == 0) {
	    return null;
	  } else {
	    gamma = ((p * c) - (b * q)) / det;
	    lambda = ((a * q) - (d * c)) / det;
	      float x = gamma;
	      float y = lambda;
	      float tolerance = 1e-3f;
	      // Only the box of s3-s4, widened by 1e-3, is checked; the s1-s2 line is unbounded.
	      if (x >= Math.min(s3.c[0], s4.c[0])-tolerance && x <= Math.max(s3.c[0], s4.c[0])+tolerance
	      		&& y >= Math.min(s3.c[1], s4.c[1])-tolerance && y <= Math.max(s3.c[1], s4.c[1])+tolerance)
	      	return new Vector2Df(gamma,lambda);
	      else
	      	return null;
	  }
	}
}
