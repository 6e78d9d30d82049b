/*
 * A buffer layer that accepts only single derivable sources and supplies its own label and icons.
 * It can be built from a journal, from a given name, or with the localized meshes name. Its icon
 * path depends on the requested size and on whether the layer has sync data.
 */
package com.talmetra.ceshape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.CESingleDerivableSource;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public final class CEMeshLayer extends CEBufferLayer<CESingleDerivableSource> {

	/**
	 * important: shape names used for lots!!!
	 */
	public static final String LOT_STANDARD_NAME = I18N.LOTS.value();

	/**
	 * creates a new MeshLayer
	 * 
	 * @param journal the journal
	 */
	public CEMeshLayer(CEJournal journal) {
		super(journal);
	}

	/**
	 * Creates a new {@link CEMeshLayer}.
	 * 
	 * @param layerName the name of the layer
	 */
	public CEMeshLayer(String layerName) {
		super(layerName);
	}

	/**
	 * Creates a new {@link CEMeshLayer}.
	 */
	public CEMeshLayer() {
		super(I18N.MESHES.value());
	}

	@Override
	protected boolean isValid(ICELayerObject o) {
		// Objects of any other type are rejected by this check, so the layer holds only single
		// derivable sources.
		return o instanceof CESingleDerivableSource;
	}

	@Override
	public final Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return ImageRegistry.getPluginImage(com.talmetra.cemodel.Activator.ID, getImageKey(size));
	}

	@Override
	public final ImageDescriptor getImageDescriptor(Object object) {
		// The object argument plays no part here: the descriptor is always the 16x16 icon, so it
		// shows the sync state the same way as the small type image.
		return ImageRegistry.getPluginImageDescriptor(com.talmetra.cemodel.Activator.ID, getImageKey(ITypeLabelProvider.ImageSize.SMALL_16x16));
	}

	private String getImageKey(ITypeLabelProvider.ImageSize size) {
		// The wide inspector size always gets the shape svg, whatever the sync state.
		if (size == ITypeLabelProvider.ImageSize.WIDE_42x32) {
			return "/icons/layers/CE-inspector-shape.svg";
		}
		// Every other size picks between two icons: with no sync data the scene-editor svg,
		// otherwise the sync png. For example, a SMALL_16x16 request on a synced layer returns the
		// png.
		return getSyncData() == null ? "/icons/layers/CE-sceneEditor-shape.svg" : "/icons/layers/shapes_sync.png";
	}

	@Override
	public String getTypeLabel() {
		return I18N.SHAPE_LAYER.value();
	}

}
