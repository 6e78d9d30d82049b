/*
 * Creates a small square point shape around a given position, on the selected layer or, if none is
 * selected, on the highest visible mesh layer, and commits it through a shape-creation operation.
 */
package com.talmetra.ceshape;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.views.dnd.IShapeCreator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;

public class PointShapeCreator implements IShapeCreator {

  /**
   * Corners of a square in the y=0 plane; the static block scales them once by 0.05, so the
   * corners lie at ±0.05.
   */
  private static final List<Vector3Df> VERTICES =
      Arrays.asList(Vector3Df.arrayFromFloatArray(new float[] {-1, 0, 1, 1, 0, 1, 1, 0, -1, -1, 0, -1}));

  static {
    VERTICES.forEach(v -> v.mulEq(0.05f));
  }

  @Override
  public IDerivableSource createShape(CEModel ceModel, Vector3Df position, String name) {
    CELayer layer = ShapeOperationsUtils.getSelectedLayer(ceModel);

    // If no layer is selected, use the highest visible mesh layer
    if (layer == null) {
      layer = ShapeOperationsUtils.getHighestVisibleMeshLayer(ceModel);
    }

    final List<Vector3Df> points = VERTICES.stream()
        .map(v -> v.add(position))
        .collect(Collectors.toList());

    ShapeOperations.CreateShapeState createShape = new ShapeOperations.CreateShapeState(ceModel, layer, points, name);
    createShape.perform(OperationManager.OP.COMMIT, ceModel);

    // The geometry is read only after the operation has been performed.
    return createShape.getGeometry();
  }
}
