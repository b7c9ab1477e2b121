package org.weldator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Boots the stand-in client with the seven mods in a child JVM, as stubs/play does, in a fresh
 * working folder inside the tests' own (under target/), types the given lines and returns all it printed.
 */
public final class Client {
    public final File dir;
    private final Map<String, StringBuilder> settings = new LinkedHashMap<String, StringBuilder>();

    public Client() throws IOException {
        dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "client").toFile();
    }

    /** Adds a setting to a mod's properties, e.g. set("tiranferthfavor", "factor", "3"). */
    public Client set(String mod, String key, String value) {
        if (!settings.containsKey(mod)) settings.put(mod, new StringBuilder());
        settings.get(mod).append('\n').append(key).append('=').append(value).append('\n');
        return this;
    }

    /** The printed text split at each :show's closing favor bar line. */
    public static String[] shows(String out) {
        return out.split("Favor bar:");
    }

    public static String hex(java.nio.ByteBuffer bytes) {
        StringBuilder hex = new StringBuilder();
        while (bytes.hasRemaining()) hex.append(String.format("%02x", bytes.get() & 0xff));
        return hex.toString();
    }

    /** Where in a picture pixels of a colour lie, within a tolerance: {minX, minY, maxX, maxY, count}. */
    public static int[] find(java.awt.image.BufferedImage image, int rgb, int tolerance) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) <= tolerance && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) <= tolerance
                        && Math.abs((p & 255) - (rgb & 255)) <= tolerance) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y), box[4] + 1};
                }
            }
        }
        return box;
    }

    public File file(String path) {
        return new File(dir, path);
    }

    public String run(String character, String... lines) throws Exception {
        File mods = file("mods");
        mods.mkdirs();
        for (File source : new File(System.getProperty("mods.dir")).listFiles()) {
            String mod = source.getName().replace(".properties", "");
            FileWriter out = new FileWriter(new File(mods, source.getName()));
            out.write(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            if (settings.containsKey(mod)) out.write(settings.get(mod).toString());
            out.close();
        }
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dmods.dir=" + mods.getPath(),
                "-cp", System.getProperty("java.class.path"),
                "org.gotti.wurmunlimited.modloader.Launcher", character)
                .directory(dir).redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        for (String line : lines) in.write((line + "\n").getBytes("UTF-8"));
        in.close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream printed = process.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n = printed.read(buffer); n >= 0; n = printed.read(buffer)) output.write(buffer, 0, n);
        process.waitFor(60, TimeUnit.SECONDS);
        return output.toString("UTF-8");
    }
}
