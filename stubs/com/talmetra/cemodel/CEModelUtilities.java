// Stands in for the host application's com.talmetra.cemodel.CEModelUtilities.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.corebounce.lib3d2.IC3DComponentObject;

public class CEModelUtilities {
	/** Layers in the order of their scene's layer list. */
	public static final Comparator<CELayer> CELAYER_CMP = Comparator.comparingInt(CEModelUtilities::layerIndex);

	private static int layerIndex(CELayer l) {
		return l == null || l.model == null ? Integer.MAX_VALUE : l.model.getLayers().indexOf(l);
	}

	/** Scene order: layers in list order, then objects in layer order; objects in no layer last, by creation. */
	private static final Comparator<Object> SCENE_ORDER = (a, b) -> {
		CELayer la = a instanceof CELayer l ? l : a instanceof ICELayerObject o ? o.getLayer() : null;
		CELayer lb = b instanceof CELayer l ? l : b instanceof ICELayerObject o ? o.getLayer() : null;
		int c = Integer.compare(layerIndex(la), layerIndex(lb));
		if (c != 0)
			return c;
		if (a instanceof CELayer != b instanceof CELayer)
			return a instanceof CELayer ? -1 : 1;
		if (la != null && la == lb && a != b)
			return Integer.compare(la.objects.indexOf(a), la.objects.indexOf(b));
		long na = a instanceof CEGeometry g ? g.serial : Long.MAX_VALUE;
		long nb = b instanceof CEGeometry g ? g.serial : Long.MAX_VALUE;
		return Long.compare(na, nb);
	};

	/** Iterates the objects in scene order. */
	public static <T> Iterator<T> getSortedIterator(Collection<T> objects) {
		List<T> l = new ArrayList<>(objects);
		l.sort(SCENE_ORDER);
		return l.iterator();
	}

	/** Sorts the objects into scene order. */
	public static void sort(List<?> objects) {
		objects.sort(SCENE_ORDER);
	}

	/** The objects of type, with the objects of given layers and the shapes of given faces, edges or vertices. */
	private static <T> List<T> expand(Collection<?> objects, Class<T> type) {
		List<T> r = new ArrayList<>();
		for (Object o : objects) {
			if (o instanceof IC3DComponentObject c)
				o = c.getSuperObject();
			if (o instanceof CELayer l) {
				for (Object lo : l.objects)
					if (type.isInstance(lo) && !r.contains(lo))
						r.add(type.cast(lo));
			} else if (type.isInstance(o) && !r.contains(o))
				r.add(type.cast(o));
		}
		return r;
	}

	/** Puts into out the objects of type among objects (see expand) whose layer is displayed. */
	public static <T> void filterObjectsVisible(Collection<?> objects, Class<T> type, Collection<? super T> out, CEModel model) {
		for (T t : expand(objects, type)) {
			CELayer l = t instanceof ICELayerObject o ? o.getLayer() : null;
			if (l == null || l.hasToBeDisplayed())
				out.add(t);
		}
	}

	/**
	 * Puts into out the objects of type among objects (see expand) that lie in the layer of the first of them, and
	 * returns that layer (null when there is none).
	 */
	public static <T> CEGeometryLayer<?> filterObjectsOneLayer(Collection<?> objects, Class<T> type, Collection<? super T> out) {
		CELayer layer = null;
		boolean first = true;
		for (T t : expand(objects, type)) {
			CELayer l = t instanceof ICELayerObject o ? o.getLayer() : null;
			if (first)
				layer = l;
			first = false;
			if (l == layer)
				out.add(t);
		}
		return layer instanceof CEGeometryLayer<?> g ? g : null;
	}

	/** Copies the attributes of src (object and sub-object ones) to dst in the scene's attribute map. */
	public static void copyObjectAndSubobjectAttributes(CEGeometry src, CEGeometry dst) {
		CEObjectAttributeMap map = src.getModel().getAttributeMap();
		map.copyFrom(src, map, dst);
		map.update(dst);
	}

	/** Copies the attributes of obj in from to into. */
	public static void copyObjectAndSubobjectAttributesNoUpdate(CEGeometry obj, CEObjectAttributeMap from, CEObjectAttributeMap into) {
		into.copyFrom(obj, from, obj);
	}

	/** Copies the attributes of src in from to dst in into. */
	public static void copyObjectAndSubobjectAttributesNoUpdate(CEGeometry src, CEObjectAttributeMap from, CEGeometry dst, CEObjectAttributeMap into) {
		into.copyFrom(src, from, dst);
	}

	public static void copyObjectAndSubobjectAttributesNoUpdate(Collection<? extends ICELayerObject> objects, CEObjectAttributeMap from, CEObjectAttributeMap into) {
		for (ICELayerObject o : objects)
			if (o instanceof CEGeometry g)
				into.copyFrom(g, from, g);
	}

	/** A layer that shows debug markers; nothing renders, so markers go to the log. */
	public static DebugLayer getDebugLayer() {
		return new DebugLayer();
	}

	public static class DebugLayer {
		public void addDebugMarker(float[] xyz, String label) {
			Activator.getDefault().log.info("debug marker " + label);
		}
	}
}
