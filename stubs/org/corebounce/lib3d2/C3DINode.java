// Stands in for the host application's org.corebounce.lib3d2.C3DINode.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.List;

/** An inner node of the render tree. */
public class C3DINode extends C3DNode {
	private final List<C3DNode> children = new ArrayList<>();

	public C3DINode(String name) {
		super(name);
	}

	public C3DINode(String name, C3DNode[] children) {
		super(name);
		add(children);
	}

	/** Appends the nodes and returns the first of them. */
	public C3DNode add(C3DNode... nodes) {
		for (C3DNode n : nodes)
			children.add(n);
		return nodes.length > 0 ? nodes[0] : null;
	}

	public void remove(C3DNode node) {
		children.remove(node);
	}

	public C3DNode getChild(int i) {
		return children.get(i);
	}

	public void disposeThisAndAllChildren() {
		for (C3DNode n : children)
			if (n instanceof C3DINode i)
				i.disposeThisAndAllChildren();
			else
				n.dispose();
		children.clear();
		dispose();
	}
}
