// Stands in for the host application's com.talmetra.cemodel.CEModel.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.coords.CoordSys;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;

/**
 * A scene: its layers (with their shapes), render origin, selection, attribute map and variants. It is the undo
 * context of its operations in Eclipse's operation history.
 */
public class CEModel implements IUndoContext {
	private final List<CELayer> layers = new ArrayList<>();
	private final C3DOrigin<CEModel> origin = new C3DOrigin<>(this::originMoved);
	private final CESelectionProvider selection = new CESelectionProvider();
	private final CEObjectAttributeMap attributes = new CEObjectAttributeMap();
	private final CEVariants variants = new CEVariants();
	private final ChangeCore changeCore = new ChangeCore();
	private final UI ui = new UI();
	private final ObjectSet objectSet = new ObjectSet();
	private CoordSys sceneCS;

	public CEModel() {
		OperationHistoryFactory.getOperationHistory().setLimit(this, 1000);
		addLayer(new CEGuideLayer());
	}

	/** Keeps every shape and guide at its world position when the render origin moves by the world delta d. */
	private void originMoved(double[] d) {
		for (CELayer l : layers)
			for (ICELayerObject o : l.objects)
				if (o instanceof CEGeometry g)
					g.relocate(-d[0], -d[1], -d[2]);
		for (CEGuideLayer gl : findLayers(CEGuideLayer.class))
			for (CEGuide g : gl.getGuides())
				g.relocate(-d[0], -d[1], -d[2]);
	}

	@Override
	public String getLabel() {
		return "Scene";
	}

	@Override
	public boolean matches(IUndoContext context) {
		return context == this;
	}

	public List<CELayer> getLayers() {
		return Collections.unmodifiableList(layers);
	}

	public void addLayer(CELayer layer) {
		if (!layers.contains(layer))
			layers.add(layer);
		layer.model = this;
	}

	/** Removes the layer; its shapes stay in it, so adding it again restores them. */
	public void removeLayer(CELayer layer, boolean deselect) {
		layers.remove(layer);
		if (deselect)
			selection.deselect(Collections.singleton(layer));
	}

	@SuppressWarnings("unchecked")
	public <T extends CELayer> List<T> findLayers(Class<T> type) {
		List<T> r = new ArrayList<>();
		for (CELayer l : layers)
			if (type.isInstance(l))
				r.add((T) l);
		return r;
	}

	/** Attribute (e.g. height map) layers of that type and name; the stand-in scene has none. */
	public Collection<CELayer> findAttributeLayers(CGABackendInfo.Type type, String name) {
		return new ArrayList<>();
	}

	public C3DOrigin<CEModel> getOrigin() {
		return origin;
	}

	public void preventRelocate() {
		origin.preventRelocate();
	}

	public void allowRelocate(boolean relocateNow) {
		origin.allowRelocate();
	}

	public CESelectionProvider getSelectionProvider() {
		return selection;
	}

	public CEObjectAttributeMap getAttributeMap() {
		return attributes;
	}

	public CEVariants getVariants() {
		return variants;
	}

	public ChangeCore getChangeCore() {
		return changeCore;
	}

	public UI getUI() {
		return ui;
	}

	public ObjectSet getC3DObjectSet() {
		return objectSet;
	}

	public boolean hasSceneCS() {
		return sceneCS != null;
	}

	/** The scene coordinate system, or fallback when the scene has none yet. */
	public CoordSys getSceneCS(CoordSys fallback) {
		return sceneCS != null ? sceneCS : fallback;
	}

	public void setSceneCS(CoordSys cs) {
		sceneCS = cs;
	}

	/** The host asks the user to accept the proposed coordinate system; the stand-in takes it. */
	public static CoordSys getSceneCoordSysFromDialog(CoordSys proposed) throws UserDoesntWantACoordinateSystemException {
		return proposed;
	}

	public static CEModelTreeAdapter getCEModelTreeAdapter(CEModel model) {
		return model == null ? null : new CEModelTreeAdapter();
	}

	/** Scene rendering hooks; nothing renders. */
	public static class UI {
		private final Scene scene = new Scene();

		public Scene getScene() {
			return scene;
		}
	}

	public static class Scene {
		public void moveBufferObjectToDynamic(Object bufferObject) {
		}

		public void moveAllDynamicBufferObjectsToStatic() {
		}
	}

	/** The render and pick data of the scene objects; nothing to refresh in the stand-in. */
	public static class ObjectSet {
		public void updateAll(Collection<?> objects) {
		}
	}

	public static class UserDoesntWantACoordinateSystemException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
