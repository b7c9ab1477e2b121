/*
 * Reads an on/off switch and a scale factor from the mod properties, then at init hands the factor
 * to FavorPatch, which rewrites the client's favor-bar classes in the hook manager's class pool.
 * configure must run before init for the settings to apply; otherwise the defaults are enabled and
 * a factor of 2. The outcome is only logged: a negative total logs a layout warning, and any
 * throwable leaves the stock bar in place.
 */
package org.weldator.favor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

public class FavorMod implements WurmClientMod, Initable, Configurable {
  private static final Logger LOG = Logger.getLogger("WeldatorFavor");

  private boolean enabled = true;
  private float factor = 2.0f;

  @Override
  public void configure(final Properties props) {
    // parseBoolean yields false for anything other than "true" in any case, so a misspelt value
    // disables the mod.
    enabled = Boolean.parseBoolean(props.getProperty("enabled", "true"));
    // The factor is trimmed, parsed and clamped, so "15" gives 10 and "0.5" gives 1.
    try {
      // clamp to 1..10 (1 = stock scaling)
      factor = Math.max(1f, Math.min(10f, Float.parseFloat(props.getProperty("factor", "2").trim())));
    } catch (final NumberFormatException e) {
      // A non-numeric factor such as "abc" falls back to 2 instead of failing configure.
      factor = 2.0f;
    }
  }

  @Override
  public void init() {
    if (!enabled) {
      LOG.info("tiranferthfavor disabled by properties");
      return;
    }
    try {
      final StringBuilder report = new StringBuilder();
      // The report gets one line per class, and its newlines are turned into ';' so each log entry
      // stays on one line.
      final int total = FavorPatch.apply(HookManager.getInstance().getClassPool(), factor, report);
      if (total < 0)
        LOG.warning("tiranferthfavor: unexpected client layout, " + report.toString().trim().replace('\n', ';'));
      else
        LOG.info("tiranferthfavor: favor bar now full at " + factor + " x faith (" + total + " reads) "
            + report.toString().trim().replace('\n', ';'));
    } catch (final Throwable t) {
      // Throwable is caught so that a missing class or a compile error never stops the mod
      // loading.
      LOG.log(Level.WARNING, "tiranferthfavor: patch failed, stock bar stays", t);
    }
  }
}
