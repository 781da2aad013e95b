import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The game running in MicroEmulator's headless phone (large device, records in memory), started
 * once for the JVM. The game's classes are the ones the emulator's class loader loaded, so they are
 * reached by name and reflection; keys go in through the emulator's display, as a player's do.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;

    /** GameCanvas's states that the tests wait for */
    public static final int MAP = 0, DIALOG = 2, MESSAGE = 3, CHOICE = 5, BATTLE = 6, TITLE = 9,
            PAGE = 10, INTRO = 12, GAME_MENU = 14, SYSTEM_MENU = 16, BATTLE_MENU = 20, BATTLE_NOTE = 21,
            VICTORY = 25, GAME_OVER = 26, SHOP = 39;

    private Phone() {
    }

    /** the GameCanvas on the phone's display; starts the phone the first time */
    public static synchronized Object canvas() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The phone is started only while no MIDlet of class Mid runs. Later calls in the same JVM
        // reuse the running game, so each test starts wherever the last one left it.
        if (midlet == null || !midlet.getClass().getName().equals("Mid")) {
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "Mid"});
            waitFor("the game on the display", 30000, () -> current() != null);
        }
        return current();
    }

    private static Object current() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("Mid")) {
            return null;
        }
        Object shown = Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent();
        // Returns null while something other than the GameCanvas is shown, such as the launcher.
        return shown != null && shown.getClass().getName().equals("GameCanvas") ? shown : null;
    }

    /** a class of the game, as the running game loaded it */
    public static Class<?> type(String name) {
        try {
            // The tests' own class loader would give separate classes with their own statics, not
            // the game's.
            return Class.forName(name, true, canvas().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(String field) {
        return get(canvas(), field);
    }

    public static Object get(Object target, String field) {
        try {
            // A Class target means a static field, which is read with no instance.
            return field(target instanceof Class ? (Class<?>) target : target.getClass(), field).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String field) {
        return (Integer) get(field);
    }

    public static int num(Object target, String field) {
        return (Integer) get(target, field);
    }

    public static void set(String field, Object value) {
        set(canvas(), field, value);
    }

    public static void set(Object target, String field, Object value) {
        try {
            field(target instanceof Class ? (Class<?>) target : target.getClass(), field).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on the class itself are found, not inherited ones; setAccessible
        // opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** calls a method of the game by name; static when target is a Class */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // The first method with this name and argument count is taken. Boxed arguments are
            // unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Reports the game's own exception rather than the reflection wrapper.
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object make(String type, Object... args) {
        // Only public constructors are tried. One that refuses the argument types lets the next
        // with as many parameters try.
        for (Constructor<?> c : type(type).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                try {
                    return c.newInstance(args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    continue; // another constructor with as many parameters
                }
            }
        }
        throw new AssertionError("no constructor for " + type);
    }

    public static int state() {
        return num("state");
    }

    /** party member i, actor i */
    public static Object member(int i) {
        return call(get("party"), "elementAt", i);
    }

    public static Object actor(int i) {
        return call(get("actors"), "elementAt", i);
    }

    public static int size(String vector) {
        return (Integer) call(get(vector), "size");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** presses and releases keys one after the other, a game frame apart */
    public static void press(int... keys) {
        canvas();
        for (int key : keys) {
            DisplayAccess display = display(); // kept for the release: a key that ends the game leaves the launcher on the phone
            display.keyPressed(key);
            display.keyReleased(key);
            // 150 ms gives the game a frame between keys.
            pause(150);
        }
    }

    /** holds a key down for some game frames */
    public static void hold(int key, int frames) {
        canvas();
        display().keyPressed(key);
        // A frame is counted as 100 ms.
        pause(frames * 100L);
        display().keyReleased(key);
        pause(150);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt stays set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public static void waitFor(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The deadline is checked only after a failed check, so a condition that is already
            // met passes even with no time left.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(50);
        }
    }

    public static void waitState(int state, long ms) {
        // The message shows the state as it was when the wait began.
        waitFor("state " + state + " (now " + state() + ")", ms, () -> state() == state);
    }

    /** waits for a SelectMenu of the game's, by its field name, to finish opening */
    public static void settle(String menu) {
        waitFor(menu, 3000, () -> get(menu) != null && (Boolean) get(get(menu), "animationDone"));
    }

    /** the title, its options shown and taking keys; from the game over screen's key when elsewhere */
    public static void title() {
        canvas();
        // 13 is the splash state.
        waitFor("the splash to end", 15000, () -> state() != 13);
        if (state() != TITLE) {
            set("gameOverImage", call(type("GameCanvas"), "loadImage", "/ui/gameover.png"));
            waitFor("the game over screen", 3000, () -> {
                set("state", GAME_OVER);
                pause(150);
                return state() == GAME_OVER;
            });
            press(FIRE);
        }
        // From titleStage 15 on, the options are shown and take keys.
        waitFor("the title's options", 15000, () -> num("titleStage") >= 15);
    }

    /** from the title: a new game, the intro skipped, the opening script played through to the map */
    public static void newGame() {
        title();
        // Cursor 0 is the new game option.
        while (num("titleCursor") != 0) {
            press(LEFT);
        }
        press(FIRE);
        waitState(INTRO, 3000);
        // BACK skips the intro.
        press(BACK);
        finishScript();
    }

    /** answers dialogs and messages with the fire key until the scripts have run out on the map */
    public static void finishScript() {
        waitFor("the script to end", 30000, () -> {
            int s = state();
            if (s == DIALOG || s == MESSAGE) {
                press(FIRE);
            }
            // Both conditions are needed: a script's lines can still be waiting while the map is
            // shown.
            return s == MAP && size("scriptLines") == 0;
        });
    }

    /** puts the hero on a map tile, facing a way (0 down, 1 left, 2 up, 3 right), as the 0 command does */
    public static void placeHero(int col, int row, int facing) {
        Object hero = actor(0);
        call(canvas(), "walkToTile", col, row);
        // The hero is moved first, then turned to the facing.
        call(hero, "setState", facing);
    }

    /** walks the hero from a tile towards a person until they stand face to face, and talks */
    public static void talk(int col, int row, int key) {
        placeHero(col, row, 0);
        // Eight frames of walking bring the hero face to face with the person before FIRE talks.
        hold(key, 8);
        press(FIRE);
        waitFor("the talk to start", 3000, () -> size("scriptLines") > 0);
    }

    /** the hero's map position */
    public static int heroX() {
        // posX is a screen position. Taking away scrollX, which goes negative as the view moves
        // right, gives the map position: posX 100 with scrollX -60 is 160.
        return num(actor(0), "posX") - num("scrollX");
    }

    public static int heroY() {
        return num(actor(0), "posY") - num("scrollY");
    }

    /** the colour of a pixel of the painted screen */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        org.microemu.device.j2se.J2SEMutableImage screen = (org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Only the RGB bytes are kept; the alpha byte is dropped.
        return rgb[0] & 0xffffff;
    }
}
