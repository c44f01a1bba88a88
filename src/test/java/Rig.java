import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: ROMs written byte by byte, and finding and pressing AWT components. */
class Rig {
	static final File DIR;
	static {
		try {
			// This temporary folder is the document base: romnames.txt, roms/ and the images link
			// all live here.
			DIR = Files.createTempDirectory("gameboy").toFile();
			// The applet and the loading dialog need the page's images.
			Files.createSymbolicLink(new File(DIR, "images").toPath(), new File("web/images").getAbsoluteFile().toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A ROM of the given size with the header bytes 0x143, 0x147 and 0x149, and code at 0x100. */
	static byte[] rom(int size, int colour, int type, int ram, String code) {
		byte[] rom = new byte[size];
		rom[0x143] = (byte) colour;
		rom[0x147] = (byte) type;
		rom[0x149] = (byte) ram;
		byte[] bytes = hex(code);
		System.arraycopy(bytes, 0, rom, 0x100, bytes.length);
		return rom;
	}

	static byte[] hex(String hex) {
		hex = hex.replace(" ", "");
		// Spaces only group the digits, and an odd digit at the end is dropped, so "3E10 E0" gives
		// three bytes and "3E1" gives one.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static void write(String name, byte[] data) throws IOException {
		new File(DIR, "roms").mkdir();
		try (FileOutputStream out = new FileOutputStream(new File(new File(DIR, "roms"), name))) {
			out.write(data);
		}
	}

	/** A CPU as the applet makes it, its video shown in a window. */
	static GameBoyCPU cpu(boolean[] keys) throws InterruptedException {
		Image[] cogs = new Image[9];
		MediaTracker tracker = new MediaTracker(new Canvas());
		for (int i = 0; i < 9; i++) {
			// These paths are relative to the working directory, like the images link above, so
			// the tests must run from the project root. Waiting for all nine hands the CPU fully
			// loaded images.
			tracker.addImage(cogs[i] = Toolkit.getDefaultToolkit().getImage("web/images/cog" + (i + 1) + ".gif"), 0);
		}
		tracker.waitForAll();
		GameBoyCPU cpu = new GameBoyCPU(keys, cogs);
		Frame frame = new Frame();
		frame.add(cpu.getVideo());
		frame.setSize(340, 320);
		frame.setVisible(true);
		return cpu;
	}

	/** Loads on the event thread, as the applet does: the loading dialog paints on it too. */
	static void load(GameBoyCPU cpu, byte[] rom) throws Exception {
		write("test.gb", rom);
		URL base = DIR.toURI().toURL();
		boolean[] loaded = new boolean[1];
		// The one-element array carries the result out of the lambda.
		EventQueue.invokeAndWait(() -> loaded[0] = cpu.loadRom(base, "roms/test.gb"));
		if (!loaded[0]) {
			throw new IOException("not loaded");
		}
		cpu.fullReset();
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		// Only fields declared on the object's own class are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms for up to 5 seconds, and a condition that is already true returns at
		// once.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Presses the button as a click does, on the event thread, so a modal dialog it opens blocks no test. */
	static void press(Button button) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	static Dialog dialog(String title) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs count, so a dialog with the same title that closed in an
				// earlier round is not picked up.
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title)) {
					found[0] = (Dialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The components of a type below a container, in the order they were added. */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				list.add(type.cast(child));
			}
			if (child instanceof Container) {
				list.addAll(all((Container) child, type));
			}
		}
		return list;
	}

	static Button button(Container c, String label) {
		for (Button b : all(c, Button.class)) {
			if (b.getLabel().equals(label)) {
				return b;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
