/*
 * Drives the emulator applet through its page's controls. A one-time setup writes two ROMs and a
 * title list into the shared temporary directory, hosts the applet in a frame through a proxy
 * stub, and starts it. Tests press its buttons through the event queue, answer the dialogs those
 * buttons open, send key events to the applet, and read game RAM through the CPU held in the
 * applet's private field. The single static applet outlives each test, so anything a test loads or
 * rebinds is still in place for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The applet as its page starts it, with romnames.txt, roms/ and images/ in its document base. */
public class GameBoyEmuHtmlTest {
	/**
	 * Set once by start() and shared by every test, so the loaded game, key bindings and palette
	 * carry over from test to test.
	 */
	static GameBoyEmuHtml applet;

	@BeforeClass
	public static void start() throws Exception {
		// Selects the buttons, then loops: pressed buttons to 0xC000, a count in 0xC001.
		Rig.write("game.gb", Rig.rom(0x8000, 0, 0, 0, "3E10E000 F000 2F E60F EA00C0 2101C0 34 18F2"));
		// Header byte 0x80 at 0x143 makes this the colour game, for which the palette test expects
		// the editor button to be disabled.
		Rig.write("colour.gbc", Rig.rom(0x8000, 0x80, 0, 0, "18FE"));
		// Each line maps a file under roms/ to the title shown; the selector test expects the
		// titles in this same order.
		Files.write(new File(Rig.DIR, "romnames.txt").toPath(), "game.gb=Test Game\ncolour.gbc=Colour Game\n".getBytes());
		URL page = new File(Rig.DIR, "index.html").toURI().toURL();
		applet = new GameBoyEmuHtml();
		// One proxy serves as both stub and context: getAppletContext returns the proxy itself,
		// any method ending in Base (document and code base) returns the page in the temporary
		// directory, images load through the Toolkit, and every other call returns null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(GameBoyEmuHtmlTest.class.getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) ->
				method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) a[0])
				: method.getName().equals("getAppletContext") ? proxy : method.getName().endsWith("Base") ? page : null));
		Frame frame = new Frame();
		frame.add(applet);
		applet.init();
		frame.setSize(340, 400);
		frame.setVisible(true);
		applet.start();
	}

	static GameBoyCPU cpu() throws ReflectiveOperationException {
		// Re-read by reflection on each call, so it returns whichever CPU the field holds at that
		// moment.
		return (GameBoyCPU) Rig.field(applet, "CPU");
	}

	/** Loads on the event thread, as Load Rom does. */
	static void load(String name) throws Exception {
		// invokeAndWait blocks until loadRom returns, so the game is loaded before the test goes
		// on.
		EventQueue.invokeAndWait(() -> applet.loadRom(name));
	}

	static void key(int id, int code) {
		// dispatchEvent delivers synchronously on the calling thread; only the key code is set,
		// with no character.
		applet.dispatchEvent(new KeyEvent(applet, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Waits until the game has stored these pressed buttons. */
	static void buttons(int expected) throws InterruptedException {
		Rig.until(() -> {
			try {
				// Rig.until polls every 10 ms and fails after 5 seconds; the checked reflection
				// exception is wrapped because BooleanSupplier cannot throw it.
				return cpu().getMem(0xC000) == expected;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void loadRomListsTheTitlesAndKeysDriveTheGame() throws Exception {
		// OK loads the selected game; with nothing selected it keeps the game running, as Cancel does.
		for (boolean select : new boolean[] { true, false }) {
			Rig.press(Rig.button(applet, "Load Rom"));
			Dialog selector = Rig.dialog("Select Rom");
			java.awt.List roms = Rig.all(selector, java.awt.List.class).get(0);
			assertArrayEquals(new String[] { "Test Game", "Colour Game" }, roms.getItems());
			if (select) {
				roms.select(0);
			}
			else {
				roms.deselect(0);
			}
			Rig.press(Rig.button(selector, "OK"));
			Rig.until(() -> !selector.isShowing());
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_X);
			// X is bound to the button the game stores as 1, whichever pass loaded it.
			buttons(1);
			key(KeyEvent.KEY_RELEASED, KeyEvent.VK_X);
			buttons(0);
		}
		// Leaving the page and coming back resumes the game.
		applet.stop();
		applet.start();
		// paint is called with no Graphics, so the test fails if painting after a restart cannot
		// cope with null.
		applet.paint(null);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		// Space drives all four buttons the game reads, 15 in total.
		buttons(15);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
		buttons(0);
	}

	@Test
	public void configureKeysRebindsAndCancelRestores() throws Exception {
		load("game.gb");
		for (int code : new int[] { KeyEvent.VK_Q, KeyEvent.VK_W }) {
			Rig.press(Rig.button(applet, "Configure Keys"));
			Dialog config = Rig.dialog("Control Config");
			// The sixth text field holds the key for the button stored as 2.
			TextField b = Rig.all(config, TextField.class).get(5);
			b.dispatchEvent(new KeyEvent(b, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			Rig.press(Rig.button(config, code == KeyEvent.VK_Q ? "OK" : "Cancel"));
			Rig.until(() -> !config.isShowing());
		}
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// An absence cannot be waited for, so a fixed pause gives the game time to store a press
		// that should not happen.
		Thread.sleep(100);
		assertEquals(0, cpu().getMem(0xC000));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Q);
		buttons(2);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_Q);
	}

	@Test
	public void videoModesSetTheScale() throws Exception {
		for (int scale = 2; scale > 0; scale--) {
			Button mode = Rig.button(applet, "X" + scale + " Video Mode");
			// Dispatched directly rather than posted, so the scale is set before the next line
			// reads vidMult.
			mode.dispatchEvent(new ActionEvent(mode, ActionEvent.ACTION_PERFORMED, ""));
			assertEquals(scale, Rig.field(cpu().getVideo(), "vidMult"));
		}
	}

	@Test
	public void editPaletteChangesTheGameColoursOnlyOnOk() throws Exception {
		Button edit = Rig.button(applet, "Edit B&W Palette");
		load("game.gb");
		for (String button : new String[] { "OK", "Cancel" }) {
			Rig.press(edit);
			Dialog editor = Rig.dialog("B&W Palette");
			// Fields by shade, then background, sprites 0, sprites 1.
			List<TextField> fields = Rig.all(editor, TextField.class);
			// On the Cancel pass the field still shows FF0000 from the OK pass, and its new 00FF00
			// is discarded.
			assertEquals(button.equals("OK") ? "FFFFFF" : "FF0000", fields.get(0).getText());
			fields.get(0).setText(button.equals("OK") ? "FF0000" : "00FF00");
			// Text that is not hex; the white expected in shades[4] below is checked after this
			// input.
			fields.get(1).setText("nothing");
			Rig.press(Rig.button(editor, button));
			Rig.until(() -> !editor.isShowing());
		}
		// Colour 0 is shade 0 through the game's BGP 0xFC.
		assertEquals(Color.red, cpu().getVideo().getBackColour(0, 0));
		assertEquals(Color.white, cpu().getShades()[4]);
		load("colour.gbc");
		// Only the colour game disables the editor; loading the black-and-white game again
		// re-enables it.
		assertFalse(edit.isEnabled());
		load("game.gb");
		assertTrue(edit.isEnabled());
	}
}
