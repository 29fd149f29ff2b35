package app.barcode;

class ScanContext {

  private CrossPoint settings;
  private DoublePoint collider;

  ScanContext(CrossPoint settings) {
    this.settings = settings;
  }

  void setCollider(DoublePoint collider) {
    this.collider = collider;
  }

  CrossPoint getSettings() {
    return settings;
  }

  DoublePoint getCollider() {
    return collider;
  }

}
