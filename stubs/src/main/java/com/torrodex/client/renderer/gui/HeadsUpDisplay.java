/*
 * Stand-in for the game client's heads-up display: the shown components (last = topmost), the
 * console, the chat panel, the world map, one stock window ("inventory") registered with the
 * SavePosManager, the health bar and the client's readings of target and fight.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.World;
import com.torrodex.client.settings.SavePosManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeadsUpDisplay {
    private final List<WurmComponent> components = new ArrayList<WurmComponent>();
    private final World world;
    private final TargetWindow targetWindow = new TargetWindow();
    private final SavePosManager savePosManager = new SavePosManager();
    private int lastXMouse;
    private int lastYMouse;
    final FightWindow fightWindow = new FightWindow();
    ConsoleComponent console;
    ChatPanelComponent chat;
    WorldMap worldMap;
    HealthBar healthBar;
    private int width;
    private int height;
    private boolean started;

    public HeadsUpDisplay(World world) {
        this.world = world;
    }

    public void init(int width, int height) {
        resize(width, height);
        WurmComponent.hud = this;
        console = new ConsoleComponent();
        chat = new ChatPanelComponent();
        worldMap = new WorldMap();
        WWindow inventory = new WWindow("Inventory");
        inventory.setLocation(20, 300, 300, 400);
        savePosManager.registerAndRefresh(inventory, "inventory");
        healthBar = new HealthBar();
        showComponent(worldMap);
        started = true;
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        WurmComponent.SCREEN_WIDTH = width;
    }

    public void gameTick() {
        if (isComponentEnabled(worldMap)) worldMap.update();
    }

    public void mouseWheeled(int mouseX, int mouseY, int clicks) {
        mouseMoved(mouseX, mouseY);
    }

    void mouseMoved(int mouseX, int mouseY) {
        lastXMouse = mouseX;
        lastYMouse = mouseY;
        if (getComponentAt(mouseX, mouseY) == worldMap) worldMap.mouseMoved(mouseX, mouseY);
    }

    void target(String name, float health) {
        targetWindow.targetName = name;
        targetWindow.targetHealth = health;
    }

    /** Shows or hides the console; when shown, it is put at its default place. */
    public void toggleConsoleVisible() {
        if (isComponentEnabled(console)) {
            hideComponent(console);
        } else {
            console.setLocation(0, height - 200, 600, 200);
            showComponent(console);
        }
    }

    public void showComponent(WurmComponent component) {
        if (!components.contains(component)) components.add(component);
    }

    public void hideComponent(WurmComponent component) {
        components.remove(component);
    }

    public boolean isComponentEnabled(WurmComponent component) {
        return components.contains(component);
    }

    public void toggleComponent(WurmComponent component) {
        if (isComponentEnabled(component)) hideComponent(component);
        else showComponent(component);
    }

    public void consoleOutput(String text) {
        System.out.println(text);
    }

    public World getWorld() {
        return world;
    }

    public List<WurmComponent> getComponents() {
        return components;
    }

    /** The topmost shown window at that point, or null. */
    public WurmComponent getComponentAt(int px, int py) {
        for (int i = components.size() - 1; i >= 0; i--) {
            WurmComponent c = components.get(i);
            if (c instanceof WWindow && c.contains(px, py)) return c.getComponentAt(px, py);
        }
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isStarted() {
        return started;
    }

    /** A window by its SavePosManager key or its title (or the start of it), or null. */
    WWindow window(String titleOrKey) {
        List<WurmComponent> all = new ArrayList<WurmComponent>(components);
        all.add(console);
        all.add(worldMap);
        for (Map.Entry<WindowSerializer, String> e : savePosManager.snapshot().entrySet()) {
            if (e.getValue().equalsIgnoreCase(titleOrKey)) return (WWindow) e.getKey();
            all.add((WurmComponent) e.getKey());
        }
        for (WurmComponent c : all) {
            if (c instanceof WWindow && ((WWindow) c).getTitle().toLowerCase().startsWith(titleOrKey.toLowerCase())) {
                return (WWindow) c;
            }
        }
        return null;
    }
}
