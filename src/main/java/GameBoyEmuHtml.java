/*
 * Applet front end that builds a GameBoyCPU and maps the page lifecycle, buttons and keys onto it.
 * init reads the ROM list from romnames.txt and waits for the cog frames and pictures to load. It
 * then creates the CPU with the shared key-state array, wires the buttons and the modal ROM
 * dialog, and places the CPU's video component in the centre. Picking a ROM stops the CPU thread,
 * loads the file from ./roms/, then resets and restarts the CPU. Key events turn the configurable
 * codes in KEYS into booleans in KEYS_PRESSED.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public class GameBoyEmuHtml extends Applet implements ActionListener, KeyListener {
	
	private GameBoyCPU CPU;
	
	/**
	 * Pressed state for each input, indexed like KEYS entries 0 to 7; the array is handed to
	 * GameBoyCPU at construction.
	 */
	private boolean[] KEYS_PRESSED = new boolean[] { 
		false, false, false, false, false, false, false, false
	};
	
	/**
	 * Codes are compared with KeyEvent.getKeyCode(). Entries 0 to 7 set the KEYS_PRESSED entry at
	 * the same index, and entry 8 sets or clears entries 4 to 7 together.
	 */
	private int[] KEYS = new int[] {
		38, 40, 37, 39, // up, down, left, right
		88, 90, 10, 16,
		32              // all buttons
	};

	/**
	 * Scale factor, 1 or 2, changed by the video buttons; the splash screen is drawn only at 1.
	 */
	private int vidSize = 1;
	private Image splashScreen;
	private Image gameboy;
	
	private Panel buttonPanel = new Panel(new GridLayout(2,3));
	private Button vidX1      = new Button("X1 Video Mode");
	private Button vidX2      = new Button("X2 Video Mode");
	private Button loadRom    = new Button("Load Rom");
	private Button paletteEditor = new Button("Edit B&W Palette");
	private Button keyConfig  = new Button("Configure Keys");
	
	private Dialog romSelector;
	private Panel romSelectButtonPanel = new Panel(new GridLayout(1, 2, 3, 3));
	private List roms         = new List(10);
	private Button romSelectOk     = new Button("OK");
	private Button romSelectCancel = new Button("Cancel");
	private String[] romStrings;
	
	private int DIK_UP;
	private int DIK_DOWN;
	private int DIK_LEFT;
	private int DIK_RIGHT;
	private int DIK_A;
	private int DIK_B;
	private int DIK_START;
	private int DIK_SELECT;
	private int DIK_ALL_BUTTONS;
	
	public void init() {
		setLayout(new BorderLayout());
		setBackground(Color.white);
		addKeyListener(this);
		
		loadRomNames();
		
		// Tracker ids 0 to 8 are the cog frames, 9 is the splash screen and 10 is the gameboy
		// picture. waitForAll blocks until each has loaded or failed, and an interrupt just moves
		// on.
		MediaTracker tracker = new MediaTracker(this);
		Image[] processImage = new Image[9];
		for (int i = 0; i < 9; i++) {
			processImage[i] = getImage(getDocumentBase(), "./images/" + "cog" + Integer.toString(i+1) + ".gif");
			tracker.addImage(processImage[i], i);
		}
		splashScreen = getImage(getDocumentBase(), "./images/screen.jpg");
		tracker.addImage(splashScreen, processImage.length);
		gameboy = getImage(getDocumentBase(), "./images/gameboy.gif");
		tracker.addImage(gameboy, processImage.length + 1);
		// wait for all images to load
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		
		// Built only after waitForAll returns, so it gets the key-state array and the nine frames
		// in the state the tracker left them.
		CPU = new GameBoyCPU(KEYS_PRESSED, processImage);
		CPU.getVideo().setVidMult(vidSize);
		
		// Stays disabled until a ROM loads; loadRom then sets it from the byte at 0x143.
		paletteEditor.setEnabled(false);
		vidX1.addActionListener(this);
		vidX2.addActionListener(this);
		loadRom.addActionListener(this);
		keyConfig.addActionListener(this);
		paletteEditor.addActionListener(this);
		romSelectOk.addActionListener(this);
		romSelectCancel.addActionListener(this);
		
		buttonPanel.add(loadRom);
		buttonPanel.add(keyConfig);
		buttonPanel.add(paletteEditor);
		buttonPanel.add(vidX1);
		buttonPanel.add(vidX2);
		buttonPanel.add(new Label("Alex Sample"));
		
		// Modal dialog owned by a new hidden Frame; setVisible(true) blocks the caller until OK,
		// Cancel or the close button hides it.
		romSelector = new Dialog(new Frame(), "Select Rom", true);
		romSelector.setResizable(false);
		romSelector.setLayout(new BorderLayout());
		romSelector.setLocation(300, 200);
		romSelectButtonPanel.add(romSelectOk);
		romSelectButtonPanel.add(romSelectCancel);
		romSelector.add(roms, BorderLayout.CENTER);
		romSelector.add(romSelectButtonPanel, BorderLayout.SOUTH);
		romSelector.pack();
		// The window's close button acts as Cancel.
		romSelector.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionPerformed(new ActionEvent(romSelectCancel, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		
		add(CPU.getVideo(), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Focus goes to the applet so its key listener receives keystrokes; actionPerformed
		// requests it again after every button press.
		requestFocus();
	}

	/** Leaving the page pauses the game and coming back resumes it; before a ROM loads, nothing runs. */
	public void start() {
		CPU.startThread();
	}

	public synchronized void stop() {
		CPU.stopThread();
	}

	public synchronized void destroy() {
		CPU = null;
		System.gc();
	}
	
	/**
	 * At scale 1 the splash screen is drawn onto the video component at 320 by 288 from its
	 * origin; at scale 2 this draws nothing.
	 */
	public void paint(Graphics screen) {
		if (vidSize == 1) {
			Graphics g = CPU.getVideo().getGraphics();
			g.drawImage(splashScreen, 0, 0, 320, 288, this);
			g.dispose();
		}
	}
	
	/**
	 * romnames.txt is read twice: once to count lines, then to parse. Each "file=title" line adds
	 * the title (all after the first '=') to the list and the file to romStrings at the same index.
	 */
	public void loadRomNames() {
		// Any IOException, such as a missing file, is swallowed, leaving romStrings and the list
		// as far as they got.
		try {
			DataInputStream in = new DataInputStream(new URL(getDocumentBase(), "romnames.txt").openStream());
			int count = 0;
			String line;
			while ((line = in.readLine()) != null) {
				count++;
			}
			romStrings = new String[count];
			in.close();
			in = new DataInputStream(new URL(getDocumentBase(), "romnames.txt").openStream());
			for (int i = 0; i < count; i++) {
				line = in.readLine();
				// Lines without '=' add nothing, so romStrings is indexed by list position rather
				// than by i. For example, lines "a.gb=A", "junk", "b.gb=B" give romStrings {a.gb,
				// b.gb, null} and list items A, B.
				for (int j = 0; j < line.length(); j++) {
					if (!line.equals("") && line.charAt(j) == '=') {
						romStrings[roms.getItemCount()] = line.substring(0, j);
						roms.add(line.substring(j+1, line.length()));
						break;
					}
				}
			}
			in.close();
		} catch (IOException e) {
		}
	}
	
	public void loadRom(String name) {
		if (vidSize == 1) {
			Graphics g = CPU.getVideo().getGraphics();
			g.drawImage(splashScreen, 0, 0, 320, 288, this);
			g.dispose();
		}
		// Only a successful load sets the palette editor, fully resets the CPU and restarts its
		// thread; on failure the thread stopped by the Load Rom button stays stopped.
		if (CPU.loadRom(getDocumentBase(), "./roms/" + name)) {
			// A header byte at or above 0x80 disables the B&W palette editor, and lower values
			// enable it.
			if (CPU.getMem(0x143) >= 0x80) {
				paletteEditor.setEnabled(false);
			}
			else {
				paletteEditor.setEnabled(true);
			}
			CPU.fullReset();
			CPU.startThread();
		}
		requestFocus();
	}
	
	/**
	 * Dispatches on the component that fired; the dialog's close handler also sends a synthetic
	 * Cancel event through here.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == loadRom) {
			// Paused while the dialog is open; Cancel restarts it, OK restarts it only if the
			// chosen ROM loads or nothing is chosen.
			CPU.stopThread();
			romSelector.setVisible(true);
		}
		else if (source == keyConfig) {
			// The configurator receives the same KEYS array that keyPressed and keyReleased read.
			new KeyConfigurator(new Frame(), KEYS, gameboy);
		}
		else if (source == paletteEditor) {
			new PaletteEditor(new Frame(), CPU);
		}
		else if (source == romSelectOk && roms.getSelectedIndex() >= 0) {
			romSelector.setVisible(false);
			loadRom(romStrings[roms.getSelectedIndex()]);
		}
		// With nothing selected, OK acts as Cancel.
		else if (source == romSelectCancel || source == romSelectOk) {
			romSelector.setVisible(false);
			CPU.startThread();
		}
		else if (source == vidX1 && vidSize == 1) {
			// X1 while already at scale 1 only repaints, so paint redraws the splash screen.
			repaint();
		}
		else if (source == vidX1 && vidSize != 1) {
			vidSize = 1;
			CPU.getVideo().setVidMult(1);
			// Repaints within 50 ms so paint draws the splash screen again; the X2 branch below
			// does not repaint.
			repaint(50);
		}
		else if (source == vidX2 && vidSize != 2) {
			vidSize = 2;
			CPU.getVideo().setVidMult(2);
		}
		requestFocus();
	}
	
	/**
	 * Checks KEYS in order and stops at the first match, so if two entries share a code only the
	 * lower index is set.
	 */
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (KEYS[0] == keyCode) {
			KEYS_PRESSED[0] = true;
		}
		else if (KEYS[1] == keyCode) {
			KEYS_PRESSED[1] = true;
		}
		else if (KEYS[2] == keyCode) {
			KEYS_PRESSED[2] = true;
		}
		else if (KEYS[3] == keyCode) {
			KEYS_PRESSED[3] = true;
		}
		else if (KEYS[4] == keyCode) {
			KEYS_PRESSED[4] = true;
		}
		else if (KEYS[5] == keyCode) {
			KEYS_PRESSED[5] = true;
		}
		else if (KEYS[6] == keyCode) {
			KEYS_PRESSED[6] = true;
		}
		else if (KEYS[7] == keyCode) {
			KEYS_PRESSED[7] = true;
		}
		else if (KEYS[8] == keyCode) {
			KEYS_PRESSED[4] = true;
			KEYS_PRESSED[5] = true;
			KEYS_PRESSED[6] = true;
			KEYS_PRESSED[7] = true;
		}
	}
	
	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * Mirrors keyPressed; releasing the entry-8 key clears entries 4 to 7 even while their own
	 * keys are still held.
	 */
	public void keyReleased(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (KEYS[0] == keyCode) {
			KEYS_PRESSED[0] = false;
		}
		else if (KEYS[1] == keyCode) {
			KEYS_PRESSED[1] = false;
		}
		else if (KEYS[2] == keyCode) {
			KEYS_PRESSED[2] = false;
		}
		else if (KEYS[3] == keyCode) {
			KEYS_PRESSED[3] = false;
		}
		else if (KEYS[4] == keyCode) {
			KEYS_PRESSED[4] = false;
		}
		else if (KEYS[5] == keyCode) {
			KEYS_PRESSED[5] = false;
		}
		else if (KEYS[6] == keyCode) {
			KEYS_PRESSED[6] = false;
		}
		else if (KEYS[7] == keyCode) {
			KEYS_PRESSED[7] = false;
		}
		else if (KEYS[8] == keyCode) {
			KEYS_PRESSED[4] = false;
			KEYS_PRESSED[5] = false;
			KEYS_PRESSED[6] = false;
			KEYS_PRESSED[7] = false;
		}
	}

}
