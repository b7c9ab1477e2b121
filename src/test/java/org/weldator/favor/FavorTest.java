/*
 * Checks the favor bar patch end to end and against a made-up client layout. favor boots a
 * child-JVM client, gives it one player reading and prints the bar. With the default factor the
 * bar shows 60% where the stock bar shows 30%. The last test defines its own renderer classes in
 * the HookManager pool and captures the mod's log to see the mismatch reported.
 */
package org.weldator.favor;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.junit.Test;
import org.weldator.Client;

public class FavorTest {
    private static String favor(Client client) throws Exception {
        // The final 0.3 shows as 30% with the stock bar and as 60% with the default factor of 2.
        return client.run("Alice", ":player 0 0 0.3", ":show");
    }

    @Test
    public void thePatchedBarIsFullAtTheFactorTimesFaith() throws Exception {
        String out = favor(new Client());
        assertTrue(out, out.contains("tiranferthfavor: favor bar now full at 2.0 x faith (4 reads)"));
        assertTrue(out, out.contains("Favor bar: classic 60%, iron 60%, pick: Favor 60%"));
        // A factor of 15 is capped at 10, and unreadable text falls back to 2.
        out = favor(new Client().set("tiranferthfavor", "factor", "15"));
        assertTrue(out, out.contains("full at 10.0 x faith"));
        out = favor(new Client().set("tiranferthfavor", "factor", "abc"));
        assertTrue(out, out.contains("full at 2.0 x faith"));
    }

    @Test
    public void enabledFalseLeavesTheStockBar() throws Exception {
        String out = favor(new Client().set("tiranferthfavor", "enabled", "false"));
        assertTrue(out, out.contains("tiranferthfavor disabled by properties"));
        assertTrue(out, out.contains("Favor bar: classic 30%, iron 30%, pick: Favor 30%"));
    }

    /** A client layout whose iron renderer reads the favor once, where FavorPatch expects two reads. */
    private static void layout(ClassPool pool) throws Exception {
        String gui = "com.torrodex.client.renderer.gui.";
        // A bar class under FavorPatch.HB, with a faithValue field and a pick method that returns
        // it.
        CtClass bar = pool.makeClass(FavorPatch.HB);
        bar.addField(CtField.make("public float faithValue;", bar));
        bar.addMethod(CtNewMethod.make("public float pick() { return faithValue; }", bar));
        CtClass classic = pool.makeClass(gui + "HealthBarClassicRenderer");
        classic.addMethod(CtNewMethod.make("public float fill(" + FavorPatch.HB + " b) { return b.faithValue; }", classic));
        CtClass iron = pool.makeClass(gui + "HealthBarIronRenderer");
        // This iron renderer reads faithValue once, one read short of the two the patch expects
        // for it.
        iron.addMethod(CtNewMethod.make("public float fill(" + FavorPatch.HB + " b) { return b.faithValue; }", iron));
    }

    @Test
    public void anotherLayoutIsReportedAsUnexpected() throws Exception {
        layout(HookManager.getInstance().getClassPool());
        final List<String> logged = new ArrayList<String>();
        Logger log = Logger.getLogger("WeldatorFavor");
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler only collects message texts. Removing it in finally keeps it from outliving
        // the test even if init throws.
        log.addHandler(handler);
        try {
            FavorMod mod = new FavorMod();
            mod.configure(new Properties());
            mod.init();
        } finally {
            log.removeHandler(handler);
        }
        // The first message logged must name the unexpected layout and the iron renderer's 1 read
        // against the 2 expected.
        assertTrue(logged.toString(), logged.get(0).startsWith("tiranferthfavor: unexpected client layout, "));
        assertTrue(logged.toString(), logged.get(0).contains("HealthBarIronRenderer: 1 read(s) scaled (expected 2)"));
    }
}
