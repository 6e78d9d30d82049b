// Stands in for the host application's com.talmetra.ceui.algos.Align.
package com.talmetra.ceui.algos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.esri.prt.clients.ce.DerivationContext;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.ScriptInterfaceCGA;

import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Aligns shapes or static models to the terrain. The stand-in scene has no height maps, so the terrain is the flat
 * ground y = 0: every object is moved up or down so that its lowest point lies at y = OFFSET.
 */
public class Align implements ICEAlgorithm<AbstractAlignAttributes> {
	public enum EAlignType {
		SHAPE, STATIC_MODEL
	}

	private final EAlignType type;
	private CEModel model;
	private final List<CEGeometry> objects = new ArrayList<>();
	private final List<float[]> before = new ArrayList<>();
	private final List<float[]> after = new ArrayList<>();
	private float offset;

	public Align(EAlignType type, boolean translate) {
		this.type = type;
	}

	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	@Override
	public void loadParams(Collection<?> selection, AbstractAlignAttributes attributes) {
		objects.clear();
		offset = attributes != null ? attributes.OFFSET : 0;
		for (Object o : selection) {
			if (o instanceof IC3DComponentObject c)
				o = c.getSuperObject();
			if (o instanceof DerivationContext d)
				o = d.getDerivable();
			for (Object x : ScriptInterfaceCGA.expandToList(o))
				if (x instanceof CEAbstractSingleDerivableSource g && (x instanceof CEStaticModel) == (type == EAlignType.STATIC_MODEL)
						&& !objects.contains(g)) {
					objects.add(g);
					if (model == null)
						model = g.getModel();
				}
		}
	}

	@Override
	public void run(IProgressMonitor monitor) {
		before.clear();
		after.clear();
		for (CEGeometry g : objects) {
			float[] p = g.getVertexAttr()[0];
			float min = Float.POSITIVE_INFINITY;
			for (int i = 1; i < p.length; i += 3)
				min = Math.min(min, p[i]);
			float[] q = p.clone();
			if (p.length > 0)
				for (int i = 1; i < q.length; i += 3)
					q[i] += offset - min;
			before.add(p.clone());
			after.add(q);
		}
	}

	/** Sets the positions after (dodo) or before (undo) the alignment. */
	private final class AlignOperation extends ShapeOperation {
		private final List<CEGeometry> objects = new ArrayList<>(Align.this.objects);
		private final List<float[]> before = new ArrayList<>(Align.this.before);
		private final List<float[]> after = new ArrayList<>(Align.this.after);

		AlignOperation() {
			super(model != null ? model.getOrigin() : null, getName());
		}

		private void apply(List<float[]> positions) {
			for (int i = 0; i < objects.size(); i++) {
				objects.get(i).getVertexAttr()[0] = positions.get(i).clone();
				objects.get(i).refresh();
			}
		}

		@Override
		public void dodo() {
			apply(after);
		}

		@Override
		public void undo() {
			apply(before);
		}

		@Override
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			for (List<float[]> l : List.of(before, after))
				for (float[] p : l)
					MutableObjectsState.relocateVertices(p, dx, dy, dz);
		}
	}

	@Override
	public void finish() {
		if (!objects.isEmpty())
			new AlignOperation().perform(OP.COMMIT, model);
	}

	/** Applies the result without an undo step. */
	public void finishNoUndo() {
		new AlignOperation().perform(OP.DO, model);
	}

	@Override
	public void dispose() {
		objects.clear();
	}

	@Override
	public String getName() {
		return type == EAlignType.SHAPE ? "Align Shapes" : "Align Static Models";
	}
}
