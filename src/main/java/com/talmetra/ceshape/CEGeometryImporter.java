/*
 * Imports a geometry file into a CEModel, either as one static model or as one shape per mesh,
 * scaled uniformly and placed at a user offset. internalImportLayers reads the import parameters
 * into the instance fields, checks that the scaled extent and the resulting scene fit the origin's
 * precision limits (recentering the scene once if needed), and converts the world offset to render
 * coordinates. It then builds the sources, adds them to a selected, visible or new buffer layer,
 * and may align them to terrain. alignShapes reads the AS_STATIC_MODEL value that
 * internalImportLayers sets, so it depends on that call having run first.
 */
package com.talmetra.ceshape;

import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CEAbstractLayerVariantImporter;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceui.algos.AbstractAlignAttributes;
import com.talmetra.ceui.algos.Align;
import com.talmetra.ceui.algos.ShapeAlignAttributes;
import com.talmetra.ceui.algos.StaticModelAlignAttributes;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Matrix3x3;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEGeometryImporter extends CEAbstractLayerVariantImporter {

	/**
	 * Bound once, at class initialisation, to the log of the Activator's shared instance.
	 */
	protected static final Log LOG = Activator.getDefault().log;

	
	// ==========================================================================
	// PROPERTIES
	// ==========================================================================

	protected double SCALE;
	/**
	 * SCALE, OFFSET, AS_STATIC_MODEL and ALIGN_TO_TERRAIN are overwritten on each import call and
	 * read later by alignShapes.
	 */
	protected double[] OFFSET;
	protected boolean AS_STATIC_MODEL;
	protected boolean ALIGN_TO_TERRAIN;
	
	
	
	
	// ==========================================================================
	// METHODS
	// ==========================================================================

	public CEGeometryImporter(String fileFormat) {
		super(fileFormat);
	}
	
	
	
	
  @Override
	protected List<? extends ICEModelProvider> internalImportLayers(CEModel ceModel, IImportParams importParams, IProgressMonitor monitor) throws Exception {
		monitor.beginTask(I18N.IMPORTING_ASSET.value(), -1);

		// If any of the three required keys is missing, the call returns an empty list without
		// changing the model.
		if(! importParams.containsKey("Scale")) return Collections.emptyList();
		if(! importParams.containsKey("Offset")) return Collections.emptyList();
		if(! importParams.containsKey("Import as static model")) return Collections.emptyList();
		SCALE = ((Double)importParams.get("Scale")).doubleValue();
		OFFSET = (double[])importParams.get("Offset");
		AS_STATIC_MODEL = ((Boolean)importParams.get("Import as static model")).booleanValue();
		ALIGN_TO_TERRAIN = ((Boolean)importParams.get("Align to terrain")).booleanValue();
		
		float[] scaleF3 = new float[] { (float)SCALE, (float)SCALE, (float)SCALE };
		Tuple2 bboxAndCoordSys = importParams.getBoundingBoxAndCoordSys();
		
		// check if the model extent is too large for precision reasons
		C3DBoundingBox bboxTemp = new C3DBoundingBox();
		// Builds a box centred on the origin from plus and minus half the scaled extent; for
		// example, extent 10 with SCALE 2 gives corners at -10 and 10.
		bboxTemp.add(((C3DBoundingBox)bboxAndCoordSys.left).getExtent().mulEq((float)SCALE / 2f)); // half extent toward positive direction
		bboxTemp.add(((C3DBoundingBox)bboxAndCoordSys.left).getExtent().mulEq(-(float)SCALE / 2f)); // half extent toward negative direction
		// Static models are anchored at their bottom, so the box is raised by half its height; a
		// height of 20 moves it from -10..10 to 0..20.
		if(AS_STATIC_MODEL) bboxTemp.move(0, bboxTemp.getExtentY() / 2f, 0); // static models are anchored at their bottom center
		
		// This check runs before the origin or any layer is touched, so a failure leaves the model
		// unchanged.
		if(C3DOrigin.isBBoxTooLarge(bboxTemp)) {
			warnForImportFailure(WOBBLE_MSG_SCENE_TOO_LARGE);
			return Collections.emptyList();
		}

		// compute re-centering offset
		Vector3D offset;
		Vector3Df offset3Df;
		
		// The world-space anchor is the source box's bottom centre or centre, plus the user
		// offset.
		if(AS_STATIC_MODEL)
			offset = ((C3DBoundingBox)bboxAndCoordSys.left).getBottomCenter().toVector3D().addEq(OFFSET); // anchor at the bottom center
		else
			offset = ((C3DBoundingBox)bboxAndCoordSys.left).getCenter().toVector3D().addEq(OFFSET); // anchor at the center

		// The scene box that would result is checked; when it is too large, a scene offset is
		// tried instead, and a second failure aborts the import. A null box skips the check.
		C3DBoundingBox newModelBBox = computeNewModelBBox(ceModel, offset, bboxTemp);
		if( (newModelBBox != null) && C3DOrigin.isBBoxTooLarge(newModelBBox)) {
			// recenter the new layer (scene)
			offset = CEAbstractLayerImporter.computeSceneOffset();

			newModelBBox = computeNewModelBBox(ceModel, offset, bboxTemp);
			if( (newModelBBox != null) && C3DOrigin.isBBoxTooLarge(newModelBBox)) {
				// the model could not be fit. Return a warning message to indicate failure
				warnForImportFailure(WOBBLE_MSG);
				return Collections.emptyList();
			} else {
				Activator.getDefault().log.warning(WOBBLE_RECENTERED);
			}
		}
		// The origin is adjusted to the new box and then frozen, so wc2render and the layer
		// changes below all see the same origin; the finally block unfreezes it.
		adjustOrigin(ceModel, newModelBBox);
		ceModel.getOrigin().preventRelocate();
		try { // now import the model
			offset3Df = ceModel.getOrigin().wc2render(offset);
			
			// Shape vertices keep their scaled source coordinates, so subtracting the scaled
			// source centre moves that centre onto the offset; a centre of (5,0,0) with SCALE 2
			// subtracts (10,0,0).
			if(! AS_STATIC_MODEL) {
				// shift by the scaled bounding box center
				offset3Df.subEq(((C3DBoundingBox)bboxAndCoordSys.left).getCenter().mulEq((float)SCALE));
			}

			// When the path is not a file, the finally block still runs and an empty list is
			// returned.
			if(importParams.getFile().isFile()) {
				IFile file = (IFile)XFile.getIResource(importParams.getFile());
				ArrayList<CEAbstractSingleDerivableSource> importSources = null;

				if (AS_STATIC_MODEL) {
					monitor.subTask(I18N.CREATING_STATIC_MODEL_.value());
					importSources = createStaticModel(ceModel, file, offset3Df.c, scaleF3, monitor);
				} else {
					monitor.subTask(I18N.READING_ASSET_.value());
					MeshWrapper[] models = CGAUtilities.getGeometry(file);

					monitor.subTask(I18N.CREATING_SHAPES_.value());
					importSources = createShapes(ceModel, models, offset3Df.c, scaleF3, monitor);
				}

				// now update the shape layer ###################################
				monitor.subTask(I18N.UPDATING_LAYERS_.value());

				CEBufferLayer layer = null;

				// The layer type follows the import mode: static models go into static-model
				// layers and shapes into mesh layers.
				Class layerClass = AS_STATIC_MODEL ? CEStaticModelLayer.class : CEMeshLayer.class;

				// Target layer preference: the selected layer of that class, then the highest
				// visible one in the target variant, then a new layer labelled with the file name
				// without its extension.
				layer = (CEBufferLayer)ShapeOperationsUtils.getSelectedLayer(ceModel, layerClass);
				CEVariant targetVariant = (CEVariant)importParams.get("targetVariant");
				if(layer == null)
					layer = (CEBufferLayer)ShapeOperationsUtils.getHighestVisibleLayer(ceModel, layerClass, targetVariant);

				
				if(layer == null) {
					layer = AS_STATIC_MODEL ? new CEStaticModelLayer() : new CEMeshLayer(CEMeshLayer.LOT_STANDARD_NAME);
					layer.setLabel(TextUtilities.stripFileExtension(importParams.getFile().getName()));
					ceModel.addLayer(layer);
					// a new layer created in a non-default variant is made visible only in that variant
					if(targetVariant != null)
						layer.setVariant(targetVariant.getExclusiveValue());
				}
				
				// Each source is added to the layer in its own modify call with a one-element set.
				for (CEAbstractSingleDerivableSource shape : importSources)
					layer.modify(Collections.singleton(shape), null, false);

				// now, if alignment is requested update alignment and offset values
				if (ALIGN_TO_TERRAIN) {
					monitor.subTask(I18N.ALIGNING_SHAPES_.value());

					alignShapes(ceModel, importSources, 0);
				}

				// Returning from inside the try still runs the finally block, which re-allows
				// relocation and ends the monitor.
				return importSources;
			}
		} finally {
			ceModel.getOrigin().allowRelocate();
			monitor.done();
		}

		return Collections.emptyList();
	}
	
	/**
	 * Static models use the static-model alignment, and shapes use shape alignment translated to
	 * the heightmap maximum. An exception from run is only logged, and finishNoUndo is still
	 * called.
	 */
	protected void alignShapes(CEModel ceModel, ArrayList<CEAbstractSingleDerivableSource> importSources, float offset)
	{
		Align assetAlignAlgo = AS_STATIC_MODEL ? new Align(Align.EAlignType.STATIC_MODEL, false) : new Align(Align.EAlignType.SHAPE, true);
		assetAlignAlgo.init(ceModel);
		
		AbstractAlignAttributes alignAlgoAttributes = null;
		
		if(AS_STATIC_MODEL) {
			alignAlgoAttributes = new StaticModelAlignAttributes();
		} else {
			alignAlgoAttributes = new ShapeAlignAttributes();
			((ShapeAlignAttributes)alignAlgoAttributes).ALIGN_FUNCTION = IHeightmapAlignable.EAlignFunction.TRANSLATE_TO_MAX;
		}
		
		alignAlgoAttributes.heightmapLayer = getAlignmentLayer(ceModel);
		alignAlgoAttributes.OFFSET = offset;
		
		assetAlignAlgo.loadParams((List)importSources, alignAlgoAttributes);

		try {
			assetAlignAlgo.run(null);
		} catch (Exception e) {
			LOG.warning(e);
		}
		assetAlignAlgo.finishNoUndo();
	}
	
  
	/**
	 * Drops the invisible heightmap layers of the active variant and returns the last one after
	 * sorting with CELAYER_CMP; when none is visible, the string "y = 0" is returned instead.
	 */
	private static Object getAlignmentLayer(CEModel model) {
  	List<CELayer> heightmapLayers = ShapeOperationsUtils.getHeightmapLayers(model, model.getVariants().getActiveVariant());
  	Iterator<CELayer> iter = heightmapLayers.iterator();
		
		while(iter.hasNext()) {
			CELayer hl = iter.next();
			if( !hl.isVisible() ) {
				iter.remove();
			}
		}
  	
  	if(heightmapLayers.isEmpty()) {
  		return "y = 0"; 
  	} else {
  		Collections.sort(heightmapLayers,CEModelUtilities.CELAYER_CMP);
  		return heightmapLayers.get(heightmapLayers.size()-1);
  	}
  }

  
	/**
	 * Rotation is applied only when some entry is non-zero, but only rotations[0] is used, as a
	 * rotation in degrees about Y; with {90,0,0}, c=0 and s=1, so (1,0,0) maps to (0,0,-1). The
	 * offset is added after rotation.
	 */
	public static float[] buildUnitCube(double[] rotations, float[] scale, float[] offset) {
		final float[] vertices = CEStaticModel.unitCube(scale);
		
		// check if rotation necessary
		boolean rotate = false;
		// With {0,45,0} this sets rotate to true, yet the matrix built from rotations[0] is the
		// identity.
		for(double r : rotations) rotate |= (r != 0);
		
		if(rotate) {
			double c = Math.cos(rotations[0] / 180.0 * Math.PI);
			double s = Math.sin(rotations[0] / 180.0 * Math.PI);

			// rotate around Y axis
			Matrix3x3 m = new Matrix3x3(new double[] { c, 0.0, s, 0.0, 1.0, 0.0, -s, 0.0, c });
			
			float v[] = new float[3];
			
			for(int i = 0; i < vertices.length; i += 3) {
				v[0] = vertices[i+0];
				v[1] = vertices[i+1];
				v[2] = vertices[i+2];
				
				m.multiply(v, v);
				
				vertices[i+0] = v[0];
				vertices[i+1] = v[1];
				vertices[i+2] = v[2];
			}
		}

		// apply offset
		for(int i = 0; i < vertices.length; i += 3) {
			vertices[i+0] += offset[0];
			vertices[i+1] += offset[1];
			vertices[i+2] += offset[2];
		}
		
		return vertices;
	}

	
	
	
	/**
	 * Convenience overload with no rotation and bsAsset set to true.
	 */
	public static ArrayList<CEAbstractSingleDerivableSource> createStaticModel(CEModel model, IFile resource, float[] offsets, float[] scales,
			IProgressMonitor monitor) throws IOException {
		return createStaticModel(model, resource, offsets, new double[] {0.0, 0.0, 0.0}, scales, monitor, true);
	}

	
	public static ArrayList<CEAbstractSingleDerivableSource> createStaticModel(CEModel model, IFile resource, float[] offsets, double[] rotations, float[] scales,
			IProgressMonitor monitor, boolean bsAsset) throws IOException {
		ArrayList<CEAbstractSingleDerivableSource> importedObjects = new ArrayList<CEAbstractSingleDerivableSource>();
		
		// scaled, rotated and offset vertices of the unit cube
		float[] vertices = buildUnitCube(rotations, scales, offsets);
		
		CEStaticModel importedObject = null;
		
		// Any Throwable from building the static model is rethrown wrapped in an IOException.
		try {
			importedObject = new CEStaticModel(model, vertices, resource, bsAsset);
		} catch (Throwable e) {
			throw new IOException(e);
		}
		
		importedObjects.add(importedObject);
		
		// A null monitor is tolerated here, unlike in createShapes, which calls worked on it
		// unconditionally.
		if (monitor != null)
			monitor.worked(1);
		
		return importedObjects;
	}

	
	
	public static ArrayList<CEAbstractSingleDerivableSource> createShapes(CEModel model, MeshWrapper[] models, float[] offset, float[] scale,
			IProgressMonitor monitor) throws IOException {
		ArrayList<CEAbstractSingleDerivableSource> importedObjects = new ArrayList<CEAbstractSingleDerivableSource>();
		
		for (MeshWrapper mesh : models) {
			// Each mesh becomes one source named after the mesh, and getGeometryData is given the
			// scale and offset to apply.
			CESingleDerivableSource shapeSource = new CESingleDerivableSource(model, mesh.getName(), mesh.getGeometryData(scale, offset, CEGeometry.MAT_RESOLVER));
			shapeSource.setStartRule(format(mesh.getName()));

			importedObjects.add(shapeSource);

			monitor.worked(1);
		}
		
		return importedObjects;
	}

	


	/**
	 * Format input text so that it can be used as CGA rule name.
	 * <p>
	 * According to the CGA specification a CGA rule name may 
	 * contain any letter or digit (or '_'), but may not start with a digit. 
	 * <p>
	 * This method tries to keep the most meaningful characters of the input
	 * text.
	 * <p>
	 * If the result is an empty string, the localized mesh name is returned. 
	 * 
	 * @param input text to be formatted
	 * @return formatted String
	 */
	protected static String format(String input) {
		// Example: "roof_top 2" splits at '_' to "roof", becomes "Roof" and is then filtered.
		// Input that starts with a separator, such as "_x", leaves an empty first part and yields
		// the localized mesh name. Input made only of separators, such as "__", splits to an empty
		// array, and the resulting exception also yields that name, as does null input.
		try {
			// keep the part before the first separator character
			String[] parts = input.trim().split("[ \t\n\r_$@/|\\<>(){},;:+-]");
			String formattedInput = parts[0];

			if(formattedInput.length() > 0) {
				if (Character.isLowerCase(formattedInput.charAt(0)))
					formattedInput = Character.toUpperCase(formattedInput.charAt(0)) + formattedInput.substring(1);

				return TextUtilities.filterFirstNotNumber(formattedInput, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_");
			} else {
				return I18N.MESH.value();
			}
		} catch (Exception e) {
			//the name might not be computable
			return I18N.MESH.value();
		}
	}

	
	
	/**
	 * Returns true whatever the file is.
	 */
	protected boolean checkIsZUp(File file) {
		// geometry is always treated as z up
		return true;
	}
}
