package dranolio;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator without a window (as org.microemu.app.Headless does), on a
 * 128x128 resizable device, with an in-memory record store that lives as long as the harness,
 * so a second start() checks what survives a restart. The MIDlet's classes come from the test
 * class path (system class loader), so a test uses them directly; their static fields are not
 * reset by a new start.
 */
public class GameHarness {

    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    private final String midletClass;
    private MIDlet midlet;

    public GameHarness(String midletClass) {
        this.midletClass = midletClass;
    }

    /** MicroEmulator's log, cut down to its errors; the last one explains a failed start. */
    private static volatile LoggingEvent lastError;

    static {
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getLevel() >= LoggingEvent.ERROR) {
                    lastError = event;
                    System.err.println("MicroEmulator: " + event.getMessage());
                }
            }
        });
    }

    /** Starts (or starts again) the MIDlet in a fresh emulator that keeps this harness's record store. */
    public MIDlet start() {
        lastError = null;
        Common emulator = new Common(new HeadlessContext());
        emulator.setRecordStoreManager(store);
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--appclassloader", "system",
                "--resizableDevice", "128", "128", midletClass));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            LoggingEvent error = lastError;
            throw new IllegalStateException("MIDlet did not start: "
                    + (error == null ? midlet : error.getMessage()),
                    error == null ? null : error.getThrowable());
        }
        sync(); // Display.setCurrent takes effect on the event thread
        return midlet;
    }

    /**
     * Calls destroyApp(true) on the MIDlet's event thread, between two frames, unless it has ended
     * already. That cancels the event thread, so the frame the game loop has queued never runs and
     * cannot reschedule itself on the next MIDlet that sets MainClass.instance.
     */
    public void stop() throws Exception {
        if (!ended()) {
            final MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
            final Exception[] failure = new Exception[1];
            onEventThread(new Runnable() {
                public void run() {
                    try {
                        access.destroyApp(true);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
        }
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** True once the MIDlet has called notifyDestroyed (or been stopped). */
    public boolean ended() {
        return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** The current Displayable, or null when none is shown or the MIDlet has ended. */
    public Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Key presses and releases are queued on the MIDlet's event thread, like the game loop. */
    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Waits until the MIDlet's event thread has run everything queued before this call. */
    public void sync() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    private void onEventThread(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                task.run();
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread stuck");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private DisplayAccess display() {
        MIDletAccess access = ended() ? null : MIDletBridge.getMIDletAccess(midlet);
        return access == null ? null : access.getDisplayAccess();
    }

    /** The emulator context of org.microemu.app.Headless: no window, Java SE graphics and fonts. */
    private static class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
