// Stands in for the host application's com.esri.renderer.tools.MatricesStack.
package com.esri.renderer.tools;

import java.util.ArrayDeque;
import java.util.Deque;

/** The model-view and projection matrices of a render pass (column-major 4x4). */
public class MatricesStack {
	private final Stack mv = new Stack();
	private final float[] proj = Stack.identity();

	/** A matrix stack; only translation is needed by the callers. */
	public static class Stack {
		private float[] current = identity();
		private final Deque<float[]> saved = new ArrayDeque<>();

		static float[] identity() {
			return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		}

		public void pushMatrix() {
			saved.push(current.clone());
		}

		public void popMatrix() {
			current = saved.pop();
		}

		public void translate(float x, float y, float z) {
			for (int r = 0; r < 4; r++)
				current[12 + r] += current[r] * x + current[4 + r] * y + current[8 + r] * z;
		}
	}

	public Stack getMv() {
		return mv;
	}

	/** The current model-view matrix, in dest or a new array. */
	public float[] getMvCurrent(float[] dest) {
		return copy(mv.current, dest);
	}

	public float[] getProjCurrent(float[] dest) {
		return copy(proj, dest);
	}

	private static float[] copy(float[] m, float[] dest) {
		float[] r = dest != null ? dest : new float[16];
		System.arraycopy(m, 0, r, 0, 16);
		return r;
	}
}
