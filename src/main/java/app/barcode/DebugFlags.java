package app.barcode;

/**
 * A compile-time constant, so code guarded by it can be dropped when it is false.
 */
public final class DebugFlags {
   final static boolean enabled = false;

   public DebugFlags() {
   }

   /** Every debug flag is on exactly when enabled is set. */
   public static boolean isFlagSet(int flag) {
      return enabled;
   }
}
