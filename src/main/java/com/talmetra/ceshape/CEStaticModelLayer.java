/*
 * A buffer layer that accepts only static models and supplies its label and icons. It can be built
 * from a journal or with the localized static models name. It adds no 3D shapes to the scene
 * collection, and its visibility update reports false.
 */
package com.talmetra.ceshape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.CEStaticModel;

import java.util.Collection;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public final class CEStaticModelLayer extends CEBufferLayer<CEStaticModel> {
	public CEStaticModelLayer(CEJournal journal) {
		super(journal);
	}

	public CEStaticModelLayer() {
		super(I18N.STATIC_MODELS.value());
	}

	@Override
	protected boolean isValid(ICELayerObject o) {
		return o instanceof CEStaticModel;
	}

	@Override
	final public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		// SMALL_16x16 gets the scene-editor svg, and every other size, including the wide one,
		// gets the inspector svg.
		return ImageRegistry.getPluginImage(com.talmetra.cemodel.Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/layers/CE-sceneEditor-model.svg" : "/icons/layers/CE-inspector-model.svg");
	}

	@Override
	final public ImageDescriptor getImageDescriptor(Object object) {
		// The object argument is not used, and the result is the same icon as a small type image.
		return ImageRegistry.getPluginImageDescriptor(com.talmetra.cemodel.Activator.ID, "/icons/layers/CE-sceneEditor-model.svg");
	}

	@Override
	protected void getScene3DShapes(Collection<IC3DObject> list) {

	}

	protected boolean updateVisiblity() {
		return false;
	}

	@Override
	public String getTypeLabel() {
		return I18N.STATIC_MODEL_LAYER.value();
	}

}
