// Stands in for the host application's org.corebounce.lib3d2.snapper.ISnapConstraint.
package org.corebounce.lib3d2.snapper;

import org.corebounce.math.Vector3Df;

/** A condition on snap positions. */
public interface ISnapConstraint {
	/** True when the point does not meet the condition (the snap is dropped). */
	boolean filterPoint(Vector3Df p);

	/** Points on the plane n.x = d (n need not be unit). */
	class Plane implements ISnapConstraint {
		private final Vector3Df n;
		private final float d;

		public Plane(Vector3Df n, float d) {
			this.n = n.vec();
			this.d = d;
		}

		@Override
		public boolean filterPoint(Vector3Df p) {
			float l = n.length();
			return l > 0 && Math.abs(n.dot(p) - d) / l > 1e-3f + 1e-5f * p.length();
		}
	}

	/** Points within the radius of the centre. */
	class Ball implements ISnapConstraint {
		private final Vector3Df center;
		private final float radius;

		public Ball(Vector3Df center, float radius) {
			this.center = center.vec();
			this.radius = radius;
		}

		@Override
		public boolean filterPoint(Vector3Df p) {
			return p.distance(center) > radius;
		}
	}
}
