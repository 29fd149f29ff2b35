/*
 * Pairs a CrossPoint fixed at construction with a DoublePoint that can be set or replaced later.
 */
package app.barcode;

class ScanContext {

  private CrossPoint modulePoint;
  private DoublePoint imagePoint;

  ScanContext(CrossPoint modulePoint) {
    this.modulePoint = modulePoint;
  }

  void setImagePoint(DoublePoint imagePoint) {
    this.imagePoint = imagePoint;
  }

  CrossPoint getModulePoint() {
    return modulePoint;
  }

  DoublePoint getImagePoint() {
    return imagePoint;
  }

}
