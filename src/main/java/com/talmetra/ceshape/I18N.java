/*
 * Localized text keys for this package, with one constant per message. The bundle is loaded once
 * when the class initializes, using the default locale, from the OSGI-INF/l10n path. Each
 * constant's name is its bundle key. If the bundle failed to load or a key is missing, the text
 * comes from I18Ncaf.flagText applied to that name.
 */
package com.talmetra.ceshape;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	NEW_SHAPES, SETHOLE, MODIFY, CLEANUP, CREATE_SHAPE, CLOSE_AND_COMBINE, INSERT_VERTEX, SPLIT_SHAPE, REVERSE_NORMAL, SET_FIRST_EDGE, SEPARATE_FACES, COMBINE_FACES,ref_getName__MERGED,
	SHAPE, SET_STREET_EDGES,
	EXTRUDE, EXTRUDE_FACE, EXTRUDE_EDGE, STATIC_MODELS, MESHES, LOTS,IMPORTING_ASSET, CREATING_STATIC_MODEL_, READING_ASSET_, CREATING_SHAPES_, UPDATING_LAYERS_, ALIGNING_SHAPES_, MESH,
	SUBDIVIDE, SUBDIVIDE_, LAYER_GROUP_SUBDIVIDE, CONVERTING_MODELS_TO_SHAPES_, SHAPES_FROM_CELayer_dc_getDerivable_getDerivableSource_getContainer_getLabel__MODELS, EDIT_AND_SPLIT, DRAW_RECTANGLE,
	DRAW_CIRCLE, FILTER_AND_EXPAND_SELECTION_, CREATING_AppName_APP_NAME_PROJECT_, CREATING_DIRECTORIES, KML_SCHEMA_V2_2_VALIDATION_FAILED_OF_FILE_kmlPath_N, KML_SCHEMA_V2_1_VALIDATION_FAILED_OF_FILE_kmlPath_N,
	FILE_IS_VALID_KML_2_0_BUT_TOO_OLD_FOR_CITYENGINE_MIN_V2_1_kmlPath, KML_SCHEMA_V2_0_VALIDATION_FAILED_OF_FILE_kmlPath_N,
	IMPORT_A_formatName_FILE_OR_A_FOLDER_CONTAINING_ONE_OR_MORE_formatName_FILES_FROM_THE_LOCAL_FILE_SYSTEM_INTO_THE_SCENE, STATIC_MODEL_LAYER, SHAPE_LAYER,
	UNION_SHAPES, SUBTRACT_SHAPES, WARNING_UNSUPPORTED_SHAPES, MOVE_TANGENT, FORCE_PLANAR, SNAPPING, OFFSET, RADIUS, SEGMENTS, MOUSE_WHEEL, EDGE_LENGTH, ARC_MODE, RESOLUTION, REMOVE_GUIDE, ADD_GUIDE,
	EXTRUDE_DIST, DELETE_ALL_GUIDES, AUTOMATIC_CLOSING,GEOMETRY, FORCE_NEW_SHAPE, FORCE_NEW_EDGES, FORCE_NEW_SHAPE_TOOLTIP;

	static {
		// The static block runs after the enum constants are created, so a value() call made while
		// a constant is being built would see a null bundle and fall back to the flagged text.
		RESOURCE_BUNDLE = I18N.getBundle();
	}
	private static final ResourceBundle RESOURCE_BUNDLE;

	static ResourceBundle getBundle() {
		try {
			// The custom Control only changes the resource path. Locale fallback stays the
			// standard one.
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					// Bundles live under OSGI-INF/l10n/, so "I18N_de" resolves to
					// "OSGI-INF/l10n/I18N_de".
					String bundleName = super.toBundleName(baseName, locale);
					return new StringBuilder().append("OSGI-INF/l10n/").append(bundleName).toString();
				}
			});
		} catch (Throwable e) {
			// Any failure, including a missing bundle, is printed and turned into null, so class
			// initialization does not fail.
			e.printStackTrace();
			return null;
		}
	}
	public String value() {
		// The enum name is the lookup key, for example SHAPE_LAYER.
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString()))
			return RESOURCE_BUNDLE.getString(toString());
		return I18Ncaf.flagText(toString());
	}

	/**
	 * Params fill MessageFormat placeholders such as {0}. On the fallback path the params are
	 * dropped and only the flagged key name comes back.
	 */
	public String value(Object... params) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString()))
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), params);
		return I18Ncaf.flagText(toString());
	}

}
