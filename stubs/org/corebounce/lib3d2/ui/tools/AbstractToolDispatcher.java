// Stands in for the host application's org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolKeyFilter;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * The tool dispatcher of a 3D view: it holds the view's model, context, snapper and tool UI, and hands pointer and
 * key events to the active tool the way the view does (the methods move ... wheel below are that input path).
 */
public abstract class AbstractToolDispatcher<M> implements ITargetToolDispatcher {
	private final M model;
	private final C3DContext context;
	private final Snapper snapper;
	private final UIRoot uiRoot = new UIRoot();
	private final Options options = new Options();
	private ToolCursor cursor;
	AbstractTool<M> tool;

	/** The tool UI nodes that the view draws over the scene. */
	public static class UIRoot {
		private final List<C3DNode> nodes = new ArrayList<>();

		public void addRenderNode(C3DNode node) {
			if (!nodes.contains(node))
				nodes.add(node);
		}

		public void removeRenderNode(C3DNode node) {
			nodes.remove(node);
		}

		/** Adds the node, or moves it, to be drawn last. */
		public void drawRenderNodeOnTop(C3DNode node) {
			nodes.remove(node);
			nodes.add(node);
		}
	}

	/** The modifier state of the current input event; set the fields to hold a modifier. */
	public static class Options {
		public boolean alternative;
		public boolean alternative2;
		public boolean doubleClick;

		public boolean isAlternative() {
			return alternative;
		}

		public boolean isAlternative2() {
			return alternative2;
		}

		public boolean isDoubleClick() {
			return doubleClick;
		}
	}

	protected AbstractToolDispatcher(M model, C3DContext context, Snapper snapper) {
		this.model = model;
		this.context = context;
		this.snapper = snapper;
	}

	public M getModel() {
		return model;
	}

	public C3DContext getContext() {
		return context;
	}

	public Snapper getSnapper() {
		return snapper;
	}

	public UIRoot getUIRoot() {
		return uiRoot;
	}

	public Options getOptions() {
		return options;
	}

	public void setToolCursor(ToolCursor cursor) {
		this.cursor = cursor;
	}

	/** Deactivates the active tool, then attaches and activates the given one. */
	public void setTool(AbstractTool<M> t) {
		if (tool != null)
			tool.deactivate();
		t.attachToolDispatcher(this);
		t.activate();
	}

	public AbstractTool<M> getTool() {
		return tool;
	}

	/** The pointer moves with no button held. */
	public boolean move(UIVector pos) {
		return tool.move(pos);
	}

	public boolean press(UIVector pos) {
		return tool.begin(pos);
	}

	/** The pointer moves with the button held. */
	public void drag(UIVector pos) {
		tool.drag(pos);
	}

	public void release(UIVector pos) {
		tool.end(pos);
	}

	/** Press and release at one position. */
	public void click(UIVector pos) {
		press(pos);
		release(pos);
	}

	/** The second click of a double-click (the first is an ordinary click). */
	public void doubleClick(UIVector pos) {
		options.doubleClick = true;
		try {
			click(pos);
		} finally {
			options.doubleClick = false;
		}
	}

	/**
	 * A key stroke: the event grabbers see the press first, then a tool that filters keys; an unused Esc cancels
	 * and an unused Enter accepts the tool's work. Then the grabbers see the release. True when something used it.
	 */
	public boolean key(int keyCode, int stateMask) {
		KeyEvent e = keyEvent(keyCode, stateMask);
		HIDTargetManager hid = HIDTargetManager.getDefault();
		boolean used = hid.grab(e, SWT.KeyDown) || tool instanceof IToolKeyFilter f && f.filterKeyEvent(e);
		if (!used && keyCode == SWT.ESC) {
			tool.cancel();
			used = true;
		} else if (!used && (keyCode == SWT.CR || keyCode == SWT.KEYPAD_CR)) {
			tool.accept();
			used = true;
		}
		return hid.grab(e, SWT.KeyUp) || used;
	}

	/** Mouse wheel by count notches; unless a grabber takes it the camera would dolly (it does not move here). */
	public boolean wheel(int count) {
		Event e = new Event();
		e.type = SWT.MouseWheel;
		e.count = count;
		e.widget = source();
		return HIDTargetManager.getDefault().grab(e);
	}

	private static KeyEvent keyEvent(int keyCode, int stateMask) {
		Event e = new Event();
		e.type = SWT.KeyDown;
		e.keyCode = keyCode;
		e.character = keyCode < 0x10000 ? (char) keyCode : 0;
		e.stateMask = stateMask;
		e.widget = source();
		return new KeyEvent(e);
	}

	private static Shell source;

	/** SWT events need a source widget: a shell of the view's display (so key and wheel input need a display). */
	private static synchronized Widget source() {
		if (source == null || source.isDisposed())
			source = new Shell(Display.getDefault());
		return source;
	}
}
