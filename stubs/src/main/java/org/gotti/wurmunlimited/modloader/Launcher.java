/*
 * Stand-in for the mod loader's launcher, the program's start. It reads every mods/*.properties
 * (the folder is the mods.dir system property, default "mods"), loads each mod's classname through
 * one javassist Loader over HookManager's class pool, configures all, inits all, and then runs the
 * stand-in client's main through the same Loader, so the hooks the mods registered apply to it.
 */
package org.gotti.wurmunlimited.modloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javassist.Loader;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        File[] files = new File(System.getProperty("mods.dir", "mods")).listFiles();
        if (files == null) throw new IllegalStateException("no mods folder: " + System.getProperty("mods.dir", "mods"));
        Arrays.sort(files);
        Loader loader = new Loader(Launcher.class.getClassLoader(), HookManager.getInstance().getClassPool());
        loader.delegateLoadingOf("org.gotti.wurmunlimited.modloader.");
        loader.delegateLoadingOf("javassist.");
        Thread.currentThread().setContextClassLoader(loader);
        List<Object> mods = new ArrayList<Object>();
        List<Properties> settings = new ArrayList<Properties>();
        for (File file : files) {
            if (!file.getName().endsWith(".properties")) continue;
            Properties p = new Properties();
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            mods.add(loader.loadClass(p.getProperty("classname").trim()).getDeclaredConstructor().newInstance());
            settings.add(p);
        }
        for (int i = 0; i < mods.size(); i++) {
            if (mods.get(i) instanceof Configurable) ((Configurable) mods.get(i)).configure(settings.get(i));
        }
        for (Object mod : mods) {
            if (mod instanceof Initable) ((Initable) mod).init();
        }
        try {
            loader.loadClass("com.torrodex.client.renderer.gui.StandInClient").getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
