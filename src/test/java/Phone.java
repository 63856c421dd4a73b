import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the MIDlet in MicroEmulator's headless phone, its record store in memory, and drives it with the
// phone's buttons. Frames are asked for as fast as they paint, on top of the game's own frame thread.
final class Phone {
    private final Common emulator;

    Phone() {
        emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "UraniumIncMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        start();
    }

    // starts the MIDlet again, as the phone does after an exit; the record store stays
    void start() {
        emulator.initMIDlet(true);
        until(() -> UraniumIncMIDlet.gameScreen.state == 1);
    }

    // SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT
    void press(String... names) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (String name : names) {
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
                J2SEButton button = (J2SEButton) e.nextElement();
                if (button.getName().equals(name)) {
                    input.buttonPressed(button, '\0');
                    input.buttonReleased(button, '\0');
                }
            }
            frame();
        }
    }

    // one frame of the game, unless it has ended
    void frame() {
        if (MIDletBridge.getCurrentMIDlet() != UraniumIncMIDlet.instance) {
            return;
        }
        UraniumIncMIDlet.gameCanvas.repaint();
        CountDownLatch painted = new CountDownLatch(1);
        UraniumIncMIDlet.display.callSerially(painted::countDown);
        try {
            painted.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("the game did not get there in time", System.currentTimeMillis() < deadline);
            frame();
        }
    }

    // from the splash or any screen that leads back to it: the main menu
    void menu() {
        if (UraniumIncMIDlet.gameScreen.state == 1) {
            press("SELECT");
        }
        until(() -> UraniumIncMIDlet.gameScreen.state == 2 && current() == UraniumIncMIDlet.gameScreen);
        assertNotNull(UraniumIncMIDlet.gameScreen.background);
    }

    // moves the highlight down to a main menu item and fires
    void open(int item) {
        while (UraniumIncMIDlet.gameScreen.selection != item) {
            press("DOWN");
        }
        press("SELECT");
    }

    // from the splash to the first frames of level 1
    void startGame() {
        menu();
        open(0);
        until(() -> UraniumIncMIDlet.gameScreen.state == 97 && current() == UraniumIncMIDlet.gameScreen);
        press("SELECT");
        until(() -> current() == UraniumIncMIDlet.levelScreen);
    }

    // lets level 1 run out of time, then the left soft key on its summary: the submit prompt
    void loseGame() {
        until(() -> (Boolean) field(UraniumIncMIDlet.levelScreen, "summaryShown"));
        press("SOFT1");
        until(() -> UraniumIncMIDlet.gameScreen.state == 13 && current() == UraniumIncMIDlet.gameScreen);
    }

    static Object current() {
        return field(GameCanvas.class, null, "current");
    }

    static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
