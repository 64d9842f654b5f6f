import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The built MIDlet jar started in MicroEmulator's headless runtime, in this JVM, through its
 * MIDlet class loader, with an in-memory record store that a later start may keep. Keys go in
 * through the game's canvas, and the game's state is read through that class loader.
 */
final class Phone {
    static final int LEFT = 1, RIGHT = 2, UP = 3, DOWN = 4, FIRE = 5, GAME_A = 6, GAME_C = 8;
    static final int RIGHT_SOFT = 10, LEFT_SOFT = 11;

    final Common emulator;
    final MIDlet midlet;
    final ClassLoader loader;

    Phone() throws Exception {
        this(null);
    }

    /** Starts the game; with the record store of an earlier start, when one is given. */
    Phone(RecordStoreManager store) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/tower.jad",
            "--appclasspath", "target/tower.jar", "TowerMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (store != null) {
            emulator.setRecordStoreManager(store);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("the game's loop", () -> get("GameEngine", "thread") != null);
    }

    RecordStoreManager store() {
        return emulator.getRecordStoreManager();
    }

    /** Holds a key over two frames (the loop samples keys every 100 ms), then lets it go. */
    void press(int key) throws Exception {
        Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        int code = key == RIGHT_SOFT ? -7 : key == LEFT_SOFT ? -6 : canvas.getKeyCode(new int[] {0, Canvas.LEFT, Canvas.RIGHT,
            Canvas.UP, Canvas.DOWN, Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D}[key]);
        invoke(canvas, "keyPressed", code);
        Thread.sleep(220);
        waitForKey(key, true);
        invoke(canvas, "keyReleased", code);
        Thread.sleep(220);
        waitForKey(key, false);
    }

    /** A slow frame could miss a press or a release: waits until the loop's key snapshot holds it. */
    private void waitForKey(int key, boolean down) throws Exception {
        Object engine = get("GameEngine", "instance");
        Thread thread = (Thread) get("GameEngine", "thread");
        waitFor("the loop to see key " + key, () -> !thread.isAlive() || ((Integer) get(engine, "keysCurrent") >> key & 1) == (down ? 1 : 0));
    }

    private static void invoke(Object target, String name, int code) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(target, code);
    }

    Object get(String className, String name) throws Exception {
        return get(loader.loadClass(className), null, name);
    }

    Object get(Object target, String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a static method of the game's, or one of an object's when target is not a class name. */
    Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object screen() throws Exception {
        return get("Screen", "current");
    }

    /** The menu id of the tournament screen, or -2 while another screen is shown. */
    int menuId() throws Exception {
        Object screen = screen();
        return screen != null && screen.getClass().getName().equals("TournamentScreen") ? (Integer) get(screen, "menuId") : -2;
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 15000, condition);
    }

    void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** From the language picker, picks a language and waits through the start-up screens. */
    void toMainMenu(int language) throws Exception {
        waitFor("the language picker", () -> menuId() == 23);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the main menu", () -> menuId() == 0 || menuId() == 18);
    }

    /** Main menu row n (friendly, tournament, records, options, help, quit), chosen with FIRE. */
    void chooseRow(int row) throws Exception {
        Object menu = get(screen(), "menu");
        while ((Integer) get(menu, "selected") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A friendly match between the first two teams, up to the kick-off. */
    void startFriendly() throws Exception {
        toMainMenu(0);
        chooseRow(0);
        waitFor("the team choice", () -> menuId() == 5);
        press(RIGHT_SOFT);
        waitForMatch();
    }

    void waitForMatch() throws Exception {
        waitFor("the match", () -> screen() != null && screen().getClass().getName().equals("Match"));
    }

    /** Takes the kick-off once the players have taken their places. */
    void kickOff() throws Exception {
        waitFor("the players in place", () -> (Integer) get("Match", "phaseState") == 1 && !(Boolean) get("Match", "active"));
        press(GAME_A);
        waitFor("the kick-off", () -> (Integer) get("Match", "phaseState") == 5);
    }

    /** Plays on until done: GAME_A takes each restart that waits for the player's side. */
    void playUntil(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, 40000, () -> {
            if (Boolean.TRUE.equals(done.call())) {
                return true;
            }
            if ((Integer) get("Match", "phaseState") != 5 && !(Boolean) get("Match", "active")) {
                press(GAME_A);
            }
            return false;
        });
    }

    /** At a kick-off, the left soft key (after the records' key sequence) ends the match. */
    void endAtKickOff() throws Exception {
        waitFor("the players in place", () -> (Integer) get("Match", "phaseState") == 1 && !(Boolean) get("Match", "active"));
        press(LEFT_SOFT);
        press(GAME_A);
        waitFor("the result", () -> menuId() == 9);
    }

    Object side(int side) throws Exception {
        return ((Object[]) get("Match", "sides"))[side];
    }

    /** Plays on (the ball may go into touch first) until a side runs with the ball in open play; gives its number. */
    int waitForCarrier() throws Exception {
        playUntil("a ball carrier", () -> (Integer) get("Match", "phaseState") == 5 && (Integer) get("Match", "currentSide") >= 0
            && (Boolean) get(side((Integer) get("Match", "currentSide")), "moving"));
        return (Integer) get("Match", "currentSide");
    }

    /** The carrier dives with the ball over the line its side attacks; gives the scoring side. */
    int diveOverTheLine() throws Exception {
        int side = waitForCarrier();
        Object squad = side(side);
        Object carrier = ((Object[]) get(squad, "slots"))[(Integer) get(squad, "slotIndex")];
        int y = (Boolean) get(squad, "attacksUp") ? 14000 : 93000;
        setField(carrier, "posY", y);
        set("Ball", "posY", y);
        setField(carrier, "stateTimer", (short) 7);
        setField(carrier, "state", (short) 11);
        return side;
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The records screen's key sequence, which lets the left soft key end a match at once. */
    void enterCheat() throws Exception {
        chooseRow(2);
        waitFor("the records", () -> menuId() == 15);
        for (int key : new int[] {LEFT, RIGHT, UP, UP, DOWN, RIGHT}) {
            press(key);
        }
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menuId() == 0);
    }

    int[] scores() throws Exception {
        return ((int[]) get("TournamentScreen", "currentScores")).clone();
    }

    /** Ends the game from its own thread: a screen id that builds nothing stops the loop. */
    void stop() throws Exception {
        call("Screen", "requestScreen", 99, 0);
        Thread thread = (Thread) get("GameEngine", "thread");
        thread.join(5000);
    }
}
