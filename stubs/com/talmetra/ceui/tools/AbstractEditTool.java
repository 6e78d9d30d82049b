// Stands in for the host application's com.talmetra.ceui.tools.AbstractEditTool.
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;

/** A tool that edits the scene of its view, snapping with the view's CESnapper. */
public abstract class AbstractEditTool extends AbstractTool<CEModel> {
	/** The snapping types switched on in the host (all of them); the live set. */
	private static final Set<SnapTargets.SnappingType> ENABLED_TYPES = EnumSet.allOf(SnapTargets.SnappingType.class);

	protected SnapTargets snapTargets;

	public static Set<SnapTargets.SnappingType> getEnabledSnappingTypes() {
		return ENABLED_TYPES;
	}

	protected CESnapper getSnapper() {
		return (CESnapper) td.getSnapper();
	}

	protected boolean attachedToValidView() {
		return td != null && c3dctx != null;
	}

	/** The global snapping switch as an option row. */
	protected IToolOptionRow getSnappingToolOption() {
		return new ToolOptionRow("Snapping", ShortcutUtilities.getSnappingShortcut(), null, "snappingToggle") {
			@Override
			public boolean getToggleValue() {
				return getSnapper().isSnappingEnabled();
			}

			@Override
			protected void setToggleValueImpl(boolean on) {
				getSnapper().setSnappingEnabled(on);
			}
		};
	}

	protected static IToolOptionRow getSeparatorToolOption() {
		return new ToolOptionRow();
	}

	/** Shows the line from the eye to the point (null hides it); nothing is drawn. */
	protected void updateLaserLine(Vector3Df point) {
	}

	/** Refreshes the toolbar state of an Eclipse command; there is no toolbar. */
	protected void refreshCommand(String commandId) {
	}

	/** Adds new shapes to the isolation of views that isolate the reference shapes; views do not isolate here. */
	protected static void addToIsolationAllContexts(CEModel model, Collection<? extends IC3DObject> newShapes,
			Collection<?> reference) {
	}
}
