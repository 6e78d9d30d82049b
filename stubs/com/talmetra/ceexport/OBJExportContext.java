// Stands in for the host application's exporter (the stand-in has one format: OBJ).
package com.talmetra.ceexport;

import com.talmetra.cemodel.CEGeometry;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.eclipse.jface.wizard.IWizardContainer;

/**
 * Writes the faces of the selected shapes to one OBJ file, one object a shape, in scene coordinates; hole faces
 * are left out and faces with fewer than 3 corners are skipped.
 */
public class OBJExportContext extends AbstractExportContext {
	@Override
	public ExportResult doExport(IWizardContainer container, ExportSelection selection) throws Exception {
		int shapes = 0, vBase = 1, tBase = 1;
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(Path.of(getPath())))) {
			for (Object o : selection) {
				if (!(o instanceof CEGeometry g))
					continue;
				float[] xyz = g.getVertexAttr()[0];
				float[] uv = g.hasTextures() ? g.getVertexAttr()[1] : null;
				int[] idx = g.getIndices()[0];
				int[] tidx = uv != null ? g.getIndices()[1] : null;
				int[] counts = g.getFaces()[0];
				HoleHelper holes = g.hasHoles() ? new HoleHelper(g.getFaces()[2]) : null;
				w.println("o " + String.valueOf(g.getName()).replaceAll("\\s+", "_"));
				for (int i = 0; i + 2 < xyz.length; i += 3)
					w.println("v " + xyz[i] + " " + xyz[i + 1] + " " + xyz[i + 2]);
				for (int i = 0; uv != null && i + 1 < uv.length; i += 2)
					w.println("vt " + uv[i] + " " + uv[i + 1]);
				for (int f = 0, corner = 0; f < counts.length; corner += counts[f++]) {
					if (counts[f] < 3 || holes != null && holes.isUnfilledHole(f))
						continue;
					StringBuilder line = new StringBuilder("f");
					for (int j = corner; j < corner + counts[f]; j++)
						line.append(' ').append(vBase + idx[j]).append(tidx != null ? "/" + (tBase + tidx[j]) : "");
					w.println(line);
				}
				vBase += xyz.length / 3;
				tBase += uv != null ? uv.length / 2 : 0;
				shapes++;
			}
		}
		return new ExportResult(shapes > 0);
	}
}
