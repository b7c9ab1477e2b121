package com.torrodex.client.renderer.gui;

import static org.junit.Assert.assertTrue;

import com.torrodex.client.game.World;

import java.lang.reflect.Method;

import org.junit.Test;
import org.weldator.skilladvisor.AdvisorState;

/** The skill advisor window's row order and its rebuild, drawn directly. */
public class SkillAdvisorHudTest {
    private static String refreshed(HeadsUpDisplay display) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12; i++) SkillAdvisorHud.tick(display);
        StringBuilder out = new StringBuilder();
        for (WurmComponent c : display.getComponents()) {
            if (c instanceof SkillAdvisorHud) c.describe(out);
        }
        return out.toString();
    }

    @Test
    public void rowsAreSortedByGainPerHourHighestFirstAndRebuiltWhenSkillsGo() throws Exception {
        HeadsUpDisplay display = new HeadsUpDisplay(new World("Alice"));
        display.init(1280, 800);
        SkillAdvisorHud.install(display);
        SkillAdvisorHud.setOpen(true);
        AdvisorState.reset();
        long now = System.currentTimeMillis();
        Method gain = AdvisorState.class.getDeclaredMethod("recordGain", String.class, double.class, double.class,
                String.class, long.class);
        gain.setAccessible(true);
        String[] skills = {"Archery", "Baking", "Carving"};
        double[] gains = {0.1, 0.3, 0.2};
        for (int i = 0; i < 3; i++) {
            gain.invoke(null, skills[i], 0.1, 10, "10", now - 600_000L);
            gain.invoke(null, skills[i], gains[i], 11, "11", now);
        }
        String out = refreshed(display);
        assertTrue(out, out.indexOf("Baking |") < out.indexOf("Carving |") && out.indexOf("Carving |") < out.indexOf("Archery |"));
        AdvisorState.reset();
        AdvisorState.onChatLine("Digging increased by 0.1 to 10");
        out = refreshed(display);
        assertTrue(out, out.contains("Digging |") && !out.contains("Baking"));
    }
}
