// Stands in for the host application's com.talmetra.cemodel.guides.CEGuideLayer.
package com.talmetra.cemodel.guides;

import com.talmetra.cemodel.CELayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.ui.hid.UIVector;

/** The layer of a scene's ad hoc guides, at most MAX_GUIDES; the oldest guide goes when one more is added. */
public class CEGuideLayer extends CELayer {
	public static final int MAX_GUIDES = 100;

	private final List<CEGuide> guides = new ArrayList<>();

	public CEGuideLayer() {
		super("Guides");
	}

	public List<CEGuide> getGuides() {
		return Collections.unmodifiableList(guides);
	}

	public int getAdHocGuideId(CEGuide guide) {
		return guides.indexOf(guide);
	}

	public void removeAdHocGuide(CEGuide guide) {
		guides.remove(guide);
	}

	/** Appends the guide; returns the oldest one if it had to go, else null. */
	public CEGuide appendAdHocGuide(CEGuide guide) {
		guides.add(guide);
		return guides.size() > MAX_GUIDES ? guides.remove(0) : null;
	}

	/** Inserts the guide at the index (clamped); returns the newest one if it had to go, else null. */
	public CEGuide insertAdHocGuide(CEGuide guide, int index) {
		guides.add(Math.max(0, Math.min(index, guides.size())), guide);
		return guides.size() > MAX_GUIDES ? guides.remove(guides.size() - 1) : null;
	}

	/** The guide nearest to the pointer on screen within the pixel tolerance, or null. */
	public CEGuide intersectAdHocGuide(C3DContext context, UIVector pos, int pixels) {
		CEGuide best = null;
		float bestDist = pixels;
		for (CEGuide g : guides) {
			UIVector a = context.mapToViewport(g.getLine().getV0()).getScreenPos();
			UIVector b = context.mapToViewport(g.getLine().getV1()).getScreenPos();
			float dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
			float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((pos.x - a.x) * dx + (pos.y - a.y) * dy) / l2));
			float d = pos.distanceSWT(new UIVector(a.x + t * dx, a.y + t * dy));
			if (d <= bestDist) {
				bestDist = d;
				best = g;
			}
		}
		return best;
	}
}
