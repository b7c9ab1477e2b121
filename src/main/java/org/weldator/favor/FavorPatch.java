/*
 * Rewrites three client classes with Javassist so that every read of HealthBar's faithValue field
 * returns that value multiplied by k. Each class's rewrites are counted against an expected
 * number. apply sums the per-class results, and any mismatch contributes -1000, so the caller only
 * needs to check the sign.
 */
package org.weldator.favor;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;

/**
 * All the bytecode work for the favor bar. {@link FavorMod} is a thin wrapper around {@link #apply}.
 *
 * <p>Each read of {@code HealthBar.faithValue} in the favor-bar renderers and in
 * {@code HealthBar.pick} is multiplied by a fixed factor k.
 */
public final class FavorPatch {

  /**
   * This is the owner checked for each field read and also the class whose pick method is patched.
   */
  public static final String HB = "com.torrodex.client.renderer.gui.HealthBar";

  private FavorPatch() {}

  /** Scales all faithValue reads in both favor-bar renderers and the "pick" segment by k. */
  public static int apply(final ClassPool pool, final float k, final StringBuilder report) throws Exception {
    int total = 0;
    // A null method name instruments every declared method. With expected counts of 1, 2 and 1, a
    // clean run totals 4.
    total += patch(pool, "com.torrodex.client.renderer.gui.HealthBarClassicRenderer", null, 1, k, report);
    total += patch(pool, "com.torrodex.client.renderer.gui.HealthBarIronRenderer", null, 2, k, report);
    total += patch(pool, HB, "pick", 1, k, report);
    return total;
  }

  private static int patch(final ClassPool pool, final String className, final String methodName, final int expected, final float k,
      final StringBuilder report) throws Exception {
    final CtClass ctClass = pool.get(className);
    // A frozen CtClass rejects edits, so it is defrosted before instrumenting.
    if (ctClass.isFrozen())
      ctClass.defrost();

    // This is a one-element array because the anonymous editor can only capture effectively final
    // locals.
    final int[] count = { 0 };
    // k is spliced into the source text, so k=2.0 gives "$_ = $proceed($$) * 2.0f;". Here $proceed
    // performs the original field read.
    final String repl = "$_ = $proceed($$) * " + k + "f;";
    for (final CtMethod method : ctClass.getDeclaredMethods()) {
      if (methodName != null && !method.getName().equals(methodName))
        continue;
      method.instrument(new ExprEditor() {
        @Override
        public void edit(final FieldAccess access) throws CannotCompileException {
          // scale reads of HealthBar.faithValue
          if (access.isReader() && access.getFieldName().equals("faithValue") && access.getClassName().equals(HB)) {
            access.replace(repl);
            // The counter is incremented only after replace returns. A CannotCompileException
            // propagates out through apply.
            count[0]++;
          }
        }
      });
    }

    report.append(className).append(": ").append(count[0]).append(" read(s) scaled (expected ").append(expected).append(")\n");
    // -1000 keeps the total negative so an unexpected count is reported as a failure
    return count[0] == expected ? count[0] : -1000;
  }
}
