package app.barcode;

/**
 * A compile-time constant, so code guarded by it can be dropped when it is false.
 */
final class DebugFlags {
   final static boolean enabled = false;

   public DebugFlags() {
   }
}
