import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * The emulator's core: the LR35902 CPU, the memory map with its cartridge banks, timer, LCD timing,
 * joypad and the colour machine's registers. It runs on its own thread and hands GB_MEM and VRAM
 * to the video, which draws each line when the LCD reaches it.
 */
public class GameBoyCPU implements Runnable {

	/** The 64K map as the video reads it: ROM bank 0, OAM, the IO registers and high RAM. */
	final char[] GB_MEM = new char[0x10000];
	/** Two 8 KB banks; bank 1 holds the colour machine's tile attributes and stays zero otherwise. */
	final char[] VRAM = new char[0x4000];
	/**
	 * Eight 4 KB banks: bank 0 is always at 0xC000, and SVBK picks one of banks 1-7 for 0xD000.
	 */
	private final char[] wram = new char[0x8000];
	/**
	 * This holds the 8 KB default until loadRom sizes it from the header.
	 */
	private char[] cartRam = new char[0x2000];
	/** 64 bytes of background palette, then 64 of sprite palette, as BCPD and OCPD write them. */
	private final char[] cgbPal = new char[128];
	private byte[] rom;

	private final GameBoyVideo video;
	private final boolean[] keys;
	LoadingDialog loadingDialog;
	AnimatedPanel romLoading, ramLoading;

	/** Twelve B&W shades: background, sprite palette 0, sprite palette 1, four each. */
	private Color[] shades = new Color[12];

	/** B, C, D, E, H, L, F, A: indexed as the opcodes' register fields are, with F where (HL) is. */
	final int[] R = new int[8];
	int sp, pc;
	private boolean ime, halted, cgb, hdmaOn;
	/**
	 * EI sets this to 2 and step counts it down first, so one more instruction runs before IME
	 * turns on.
	 */
	private int eiDelay;

	/**
	 * romOffset and ramOffset are byte offsets into rom and cartRam, kept up to date by mapBanks.
	 */
	private int mbc, romBank, bank2, mbcMode, romOffset, ramOffset;
	private boolean ramOn;
	/**
	 * vbk is a byte offset into VRAM, either 0 or 0x2000. svbk is a bank number from 1 to 7.
	 */
	private int vbk, svbk;
	/**
	 * divClock is the 16-bit clock counter, and DIV is its upper byte.
	 */
	private int divClock, lineClock, mode3End, lastKeys, hdmaSrc, hdmaDst;

	private volatile boolean running;
	private Thread thread;

	/** M-cycles of each opcode, conditional ones untaken; 0 for the ones that don't exist. */
	private static final String CYCLES =
		"1322112152221121" + "1322112132221121" + "2322112122221121" + "2322333122221121" +
		"1111112111111121" + "1111112111111121" + "1111112111111121" + "2222221211111121" +
		"1111112111111121" + "1111112111111121" + "1111112111111121" + "1111112111111121" +
		"2334344424313624" + "2330344424303024" + "3320044441400024" + "3321044432410024";
	/** TIMA counts when this bit of the clock counter turns over, by TAC bits 0-1. */
	private static final int[] TIMER_SHIFT = { 10, 4, 6, 8 };
	/** KEYS_PRESSED index of joypad bits 0-7: right, left, up, down, A, B, Select, Start. */
	private static final int[] KEY_ORDER = { 3, 2, 0, 1, 4, 5, 7, 6 };

	public GameBoyCPU(boolean[] keys, Image[] processImage) {
		this.keys = keys;
		video = new GameBoyVideo(GB_MEM, VRAM);
		Color[] grey = { Color.white, Color.lightGray, Color.darkGray, Color.black };
		for (int i = 0; i < 12; i++) {
			shades[i] = grey[i & 3];
		}
		loadingDialog = new LoadingDialog(this, new Frame(), "Loading", false);
		loadingDialog.setLayout(new GridLayout(2, 2));
		loadingDialog.add(new Label("Reading ROM"));
		loadingDialog.add(romLoading = new AnimatedPanel(processImage));
		loadingDialog.add(new Label("Setting up RAM"));
		loadingDialog.add(ramLoading = new AnimatedPanel(processImage));
	}

	public GameBoyVideo getVideo() {
		return video;
	}

	public int getMem(int address) {
		return rd(address);
	}

	public Color[] getShades() {
		// A copy, so edits reach the video only through setShades.
		return shades.clone();
	}

	public void setShades(Color[] shades) {
		this.shades = shades.clone();
		setPalettes();
	}

	/**
	 * Reads the whole ROM before anything is replaced, so a file that can't be read leaves the
	 * running game as it was.
	 */
	public boolean loadRom(URL base, String path) {
		loadingDialog.pack();
		loadingDialog.setVisible(true);
		try {
			InputStream in = new URL(base, path).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[0x4000];
			for (int n; (n = in.read(buffer)) > 0; out.write(buffer, 0, n)) {
				// Turns the cog once per 16 KB boundary crossed. A read is at most 16 KB, so it
				// crosses at most one.
				if ((out.size() + n) / 0x4000 > out.size() / 0x4000) {
					turn(romLoading);
				}
			}
			in.close();
			// Padded with zeros to whole 16 KB banks, and to the two banks a ROM has at least.
			byte[] data = Arrays.copyOf(out.toByteArray(), Math.max(0x8000, out.size() + 0x3FFF & ~0x3FFF));
			// The padding guarantees 0x8000 bytes, so header bytes 0x147 and 0x149 always exist.
			int type = data[0x147] & 0xFF, banks = "\0\1\1\4\20\10\0\0".charAt(data[0x149] & 7);
			// At least one bank is allocated, so mapBanks' modulo has a nonzero divisor and MBC2's
			// 512 cells fit.
			char[] ram = new char[Math.max(banks, 1) * 0x2000];
			for (int i = 0; i < banks; i++) {
				turn(ramLoading);
			}
			rom = data;
			cartRam = ram;
			// Types not listed get 0, which means no banking. Every type from 0x19 up is taken as
			// MBC5.
			mbc = type == 5 || type == 6 ? 2 : type >= 0x0F && type <= 0x13 ? 3 : type >= 0x19 ? 5 : type >= 1 && type <= 3 ? 1 : 0;
			// rd reads 0x0000-0x3FFF from GB_MEM, and writes there go to mbcWrite, so this copy
			// never changes.
			for (int i = 0; i < 0x4000; i++) {
				GB_MEM[i] = (char) (rom[i] & 0xFF);
			}
			cgb = GB_MEM[0x143] >= 0x80;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			loadingDialog.setVisible(false);
		}
	}

	// Paints the dialog from this thread, since the event thread is busy loading; the labels are
	// drawn by their peers, so they are painted through them.
	private void turn(AnimatedPanel cog) {
		cog.nextFrame();
		loadingDialog.paintAll(null);
		for (Component c : loadingDialog.getComponents()) {
			if (c instanceof Label) {
				Graphics g = c.getGraphics();
				c.paintAll(g);
				g.dispose();
			}
		}
	}

	/** The state the boot ROM leaves: registers, IO start values, RAM and banks cleared. */
	public void fullReset() {
		// Starts at 0x4000 so ROM bank 0 stays mapped.
		Arrays.fill(GB_MEM, 0x4000, 0x10000, (char) 0);
		Arrays.fill(VRAM, (char) 0);
		Arrays.fill(wram, (char) 0);
		Arrays.fill(cartRam, (char) 0);
		int[] start = { 0x00, 0x13, 0x00, 0xD8, 0x01, 0x4D, 0xB0, cgb ? 0x11 : 0x01 };
		System.arraycopy(start, 0, R, 0, 8);
		sp = 0xFFFE;
		pc = 0x100;
		ime = halted = ramOn = hdmaOn = false;
		eiDelay = bank2 = mbcMode = vbk = divClock = lineClock = lastKeys = 0;
		romBank = svbk = 1;
		// rom must already be loaded, because mapBanks divides by its length.
		mapBanks();
		GB_MEM[0xFF00] = 0x30;
		GB_MEM[0xFF55] = 0xFF;
		// Colour games start with every palette white; B&W ones then set palettes 0 and 1.
		wr(0xFF68, 0x80);
		wr(0xFF6A, 0x80);
		for (int i = 0; i < 64; i++) {
			wr(0xFF69, 0xFF);
			wr(0xFF6B, 0xFF);
		}
		// Goes through wr so the video's map and tile pointers follow LCDC. On colour games the
		// palette writes below change nothing.
		wr(0xFF40, 0x91);
		wr(0xFF47, 0xFC);
		wr(0xFF48, 0xFF);
		wr(0xFF49, 0xFF);
	}

	public void startThread() {
		if (thread == null && rom != null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stopThread() {
		running = false;
		if (thread != null) {
			try {
				// Returns only after the thread's current frame ends, so no step overlaps what the
				// caller does next.
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}

	/** Frames paced to 59.7 a second; a late frame starts the next at once without catching up. */
	public void run() {
		long next = System.nanoTime();
		while (running) {
			frame();
			// Nanoseconds per frame, about 1/59.73 of a second.
			next += 16742706;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
				}
			} else {
				next = System.nanoTime();
			}
		}
	}

	/** One frame of 70224 LCD clocks; in double speed the CPU gets twice as many. */
	void frame() {
		int k = keyBits();
		// Only keys newly pressed since the last frame raise the joypad interrupt.
		if ((k & ~lastKeys) != 0) {
			GB_MEM[0xFF0F] |= 0x10;
		}
		lastKeys = k;
		for (int t = 0; t < 70224;) {
			int c = step();
			// The timer gets the CPU's clocks before halving, so in double speed it runs twice as
			// fast against the LCD.
			timer(c);
			c = GB_MEM[0xFF4D] >= 0x80 ? c >> 1 : c;
			lcd(c);
			t += c;
		}
	}

	private int keyBits() {
		int k = 0;
		for (int i = 0; i < 8; i++) {
			k |= keys[KEY_ORDER[i]] ? 1 << i : 0;
		}
		return k;
	}

	private void timer(int c) {
		int tac = GB_MEM[0xFF07], shift = TIMER_SHIFT[tac & 3], old = divClock;
		divClock += c;
		// Counts turnovers of bit shift. With shift 4, old 0x0C and c 24, the counter goes to
		// 0x24: 2 - 0 = 2 ticks. This is computed before the mask below, so passing 0x10000 still
		// counts.
		for (int n = (tac & 4) == 0 ? 0 : (divClock >> shift) - (old >> shift); n > 0; n--) {
			// GB_MEM holds chars, so 0xFF + 1 is 0x100. At that point TIMA reloads from TMA and
			// requests the timer interrupt.
			if (++GB_MEM[0xFF05] > 0xFF) {
				GB_MEM[0xFF05] = GB_MEM[0xFF06];
				GB_MEM[0xFF0F] |= 4;
			}
		}
		divClock &= 0xFFFF;
		GB_MEM[0xFF04] = (char) (divClock >> 8);
	}

	/** Lines of 456 clocks: mode 2 for 80, mode 3 while the line is drawn, mode 0 to the end. */
	private void lcd(int c) {
		// While the LCD is off, LY and the line clock stay as the LCDC write left them.
		if (GB_MEM[0xFF40] < 0x80) {
			return;
		}
		lineClock += c;
		int ly = GB_MEM[0xFF44], stat = GB_MEM[0xFF41];
		if (lineClock >= 456) {
			lineClock -= 456;
			GB_MEM[0xFF44] = (char) (ly = (ly + 1) % 154);
			if (ly == 144) {
				GB_MEM[0xFF0F] |= 1;
				video.refresh();
			}
			// The coincidence bit changes only at a line's start. STAT bit 6 turns it into an
			// interrupt.
			stat = stat & ~4 | (ly == GB_MEM[0xFF45] ? 4 : 0);
			if ((stat & 0x44) == 0x44) {
				GB_MEM[0xFF0F] |= 2;
			}
		}
		// Mode 3 always follows mode 2, even if mode3End from the last line has already passed, so
		// drawLine runs once on every visible line.
		int mode = ly >= 144 ? 1 : lineClock < 80 ? 2 : (stat & 3) == 2 || lineClock < mode3End ? 3 : 0;
		if (mode != (stat & 3)) {
			if (mode == 3) {
				// Each sprite on the line lengthens the drawing.
				mode3End = 252 + video.drawLine() * 10;
			} else if ((stat >> 3 + mode & 1) != 0) {
				GB_MEM[0xFF0F] |= 2;
			}
			if (mode == 0 && hdmaOn) {
				hdmaBlock();
			}
		}
		GB_MEM[0xFF41] = (char) (stat & ~3 | mode);
	}

	int rd(int a) {
		switch (a >> 13) {
		case 2: case 3:
			return rom[romOffset + (a & 0x3FFF)] & 0xFF;
		case 4:
			return VRAM[vbk + (a & 0x1FFF)];
		case 5:
			return !ramOn ? 0xFF : mbc == 2 ? cartRam[a & 0x1FF] | 0xF0 : cartRam[ramOffset + (a & 0x1FFF)];
		case 6: case 7:
			if (a < 0xFE00) {
				return wram[wramIndex(a)];
			}
		}
		switch (a) {
		case 0xFF00:
			// Bits 6-7 and 0-3 start high. With s 0x20 and Right pressed, the result is 0xEF & ~1
			// = 0xEE.
			int s = GB_MEM[a], k = keyBits(), v = 0xCF | s;
			// Active low: a selected group's pressed keys read as 0.
			return v & ~((s & 0x10) == 0 ? k & 15 : 0) & ~((s & 0x20) == 0 ? k >> 4 : 0);
		case 0xFF0F:
			return GB_MEM[a] | 0xE0;
		case 0xFF41:
			return GB_MEM[a] | 0x80;
		case 0xFF69: case 0xFF6B:
			// A read leaves the index where it is.
			return cgbPal[(a == 0xFF6B ? 64 : 0) + (GB_MEM[a - 1] & 63)];
		}
		return GB_MEM[a];
	}

	// Work RAM bank 0 at 0xC000, the bank SVBK selects at 0xD000; the echo maps the same way.
	private int wramIndex(int a) {
		// For example, 0xD123 with SVBK 3 maps to 0x3123, and 0xE123 maps to 0x0123.
		return ((a & 0x1000) == 0 ? 0 : svbk << 12) | a & 0xFFF;
	}

	void wr(int a, int v) {
		v &= 0xFF;
		switch (a >> 13) {
		case 0: case 1: case 2: case 3:
			mbcWrite(a, v);
			return;
		case 4:
			VRAM[vbk + (a & 0x1FFF)] = (char) v;
			return;
		case 5:
			if (ramOn) {
				// MBC2 cells keep only the low four bits.
				cartRam[mbc == 2 ? a & 0x1FF : ramOffset + (a & 0x1FFF)] = (char) (mbc == 2 ? v & 15 : v);
			}
			return;
		case 6: case 7:
			if (a < 0xFE00) {
				wram[wramIndex(a)] = (char) v;
				return;
			}
		}
		switch (a) {
		case 0xFF00:
			// Only the select bits are stored. Key state is composed when the register is read.
			v &= 0x30;
			break;
		case 0xFF02:
			// No link partner: a transfer ends at once, shifting in 0xFF.
			if ((v & 0x81) == 0x81) {
				GB_MEM[0xFF01] = 0xFF;
				GB_MEM[0xFF0F] |= 8;
				v &= 0x7F;
			}
			break;
		case 0xFF04:
			divClock = v = 0;
			break;
		case 0xFF40:
			video.setBGPointers((v & 8) != 0 ? 0x1C00 : 0x1800);
			video.setWinPointers((v & 0x40) != 0 ? 0x1C00 : 0x1800);
			video.setTileArea((v & 0x10) != 0 ? 0 : 0x800);
			if (v < 0x80) {
				GB_MEM[0xFF44] = 0;
				GB_MEM[0xFF41] &= ~3;
				lineClock = 0;
			}
			break;
		case 0xFF41:
			// Only bits 3-6 are writable. Mode and coincidence bits keep their values.
			v = v & 0x78 | GB_MEM[a] & 7;
			break;
		case 0xFF44:
			return;
		case 0xFF46:
			for (int i = 0; i < 160; i++) {
				// Reads go through rd, so banked ROM and RAM are copied as currently mapped.
				GB_MEM[0xFE00 + i] = (char) rd(v << 8 | i);
			}
			break;
		case 0xFF4D:
			// Bit 7, the current speed, changes only through STOP.
			v = GB_MEM[a] & 0x80 | v & 1;
			break;
		case 0xFF4F:
			vbk = cgb ? (v & 1) << 13 : 0;
			break;
		case 0xFF55:
			hdma(v);
			return;
		case 0xFF69: case 0xFF6B:
			// Runs before the store, so it reads the index as it stood before this write.
			setCgbColour(a, v);
			break;
		case 0xFF70:
			svbk = cgb ? Math.max(v & 7, 1) : 1;
			break;
		}
		GB_MEM[a] = (char) v;
		if (a >= 0xFF47 && a <= 0xFF49) {
			setPalettes();
		}
	}

	private void mbcWrite(int a, int v) {
		if (mbc == 0) {
			return;
		}
		if (a < 0x2000) {
			// MBC2 takes RAM enable only with address bit 8 clear, the ROM bank only with it set.
			if (mbc != 2 || (a & 0x100) == 0) {
				// RAM is enabled only when the low four bits are 0xA.
				ramOn = (v & 15) == 10;
			}
		} else if (a < 0x4000) {
			if (mbc == 5) {
				// MBC5 can select bank 0 and takes its ninth bit from 0x3000-0x3FFF.
				romBank = a < 0x3000 ? romBank & 0x100 | v : romBank & 0xFF | (v & 1) << 8;
			} else if (mbc != 2 || (a & 0x100) != 0) {
				// A bank of 0 selects 1.
				romBank = Math.max(v & (mbc == 1 ? 31 : mbc == 2 ? 15 : 127), 1);
			}
		} else if (a < 0x6000) {
			bank2 = v & (mbc == 5 ? 15 : 3);
		} else {
			mbcMode = v & 1;
		}
		mapBanks();
	}

	// MBC1's two upper bits extend the ROM bank in mode 0 and pick the RAM bank in mode 1.
	private void mapBanks() {
		boolean upperRom = mbc == 1 && mbcMode == 0;
		// MBC1 mode 0, bank2 1 and romBank 3 give bank 35. The modulo wraps banks past the ROM's
		// end, so bank 9 of 8 reads bank 1.
		romOffset = ((upperRom ? bank2 << 5 : 0) | romBank) * 0x4000 % rom.length;
		ramOffset = (upperRom ? 0 : bank2) * 0x2000 % cartRam.length;
	}

	/** BGP, OBP0 and OBP1 pick, for each colour number, one of their palette's four shades. */
	private void setPalettes() {
		if (cgb) {
			return;
		}
		for (int c = 0; c < 4; c++) {
			// Two bits per colour number. BGP 0x1B maps colour 0 to shade 3 and colour 3 to shade
			// 0.
			video.setBackColour(c, 0, shades[GB_MEM[0xFF47] >> 2 * c & 3]);
			video.setForeColour(c, 0, shades[4 + (GB_MEM[0xFF48] >> 2 * c & 3)]);
			video.setForeColour(c, 1, shades[8 + (GB_MEM[0xFF49] >> 2 * c & 3)]);
		}
	}

	/** Colours of 15 bits, low byte first; the index register advances when its bit 7 is set. */
	private void setCgbColour(int a, int v) {
		// Each palette has 8 bytes. Byte i is part of colour i >> 1 & 3 of palette i >> 3.
		int index = GB_MEM[a - 1], i = index & 63, base = a == 0xFF6B ? 64 : 0;
		cgbPal[base + i] = (char) v;
		// Combines the written byte with the other byte of its pair. After a low-byte write alone,
		// the high byte is still the old one.
		int c = cgbPal[base + (i & 62)] | cgbPal[base + (i | 1)] << 8;
		// Scales 5 bits to 8: 31 becomes 255 and 16 becomes 131.
		Color colour = new Color((c & 31) * 255 / 31, (c >> 5 & 31) * 255 / 31, (c >> 10 & 31) * 255 / 31);
		if (base == 0) {
			video.setBackColour(i >> 1 & 3, i >> 3, colour);
		} else {
			video.setForeColour(i >> 1 & 3, i >> 3, colour);
		}
		if (index >= 0x80) {
			GB_MEM[a - 1] = (char) (0x80 | (i + 1) & 63);
		}
	}

	/** 0xFF55 holds what it reads back: blocks left less one while a transfer runs, else 0xFF. */
	private void hdma(int v) {
		// A write with bit 7 clear stops a running HBlank transfer. The blocks left stay in bits
		// 0-6.
		if (hdmaOn && v < 0x80) {
			hdmaOn = false;
			GB_MEM[0xFF55] |= 0x80;
			return;
		}
		// The source and destination are aligned to 16 bytes, and the destination is kept within
		// the 8 KB bank.
		hdmaSrc = GB_MEM[0xFF51] << 8 | GB_MEM[0xFF52] & 0xF0;
		hdmaDst = (GB_MEM[0xFF53] & 0x1F) << 8 | GB_MEM[0xFF54] & 0xF0;
		// Bits 0-6 give the blocks less one, so 0x01 copies 32 bytes.
		GB_MEM[0xFF55] = (char) (v & 0x7F);
		hdmaOn = true;
		// A general transfer copies everything at once; an HBlank one a block each HBlank.
		while (v < 0x80 && hdmaOn) {
			hdmaBlock();
		}
	}

	private void hdmaBlock() {
		for (int i = 0; i < 16; i++) {
			VRAM[vbk + (hdmaDst++ & 0x1FFF)] = (char) rd(hdmaSrc++ & 0xFFFF);
		}
		// Counting down past 0 reads 0xFF and ends the transfer.
		int left = GB_MEM[0xFF55] - 1;
		GB_MEM[0xFF55] = (char) (left < 0 ? 0xFF : left);
		hdmaOn = left >= 0;
	}

	private int imm() {
		int v = rd(pc);
		pc = pc + 1 & 0xFFFF;
		return v;
	}

	private int imm16() {
		// Java evaluates the left operand first, so the low byte is read first.
		return imm() | imm() << 8;
	}

	private void push(int v) {
		sp = sp - 2 & 0xFFFF;
		wr(sp, v);
		// High byte at sp+1. Both writes go through wr, so IO addresses see them.
		wr(sp + 1 & 0xFFFF, v >> 8);
	}

	private int pop() {
		int v = rd(sp) | rd(sp + 1 & 0xFFFF) << 8;
		sp = sp + 2 & 0xFFFF;
		return v;
	}

	// Register 6 is (HL) in the opcodes' register fields.
	private int get(int r) {
		return r == 6 ? rd(pair(2)) : R[r];
	}

	private void set(int r, int v) {
		if (r == 6) {
			wr(pair(2), v);
		} else {
			R[r] = v & 0xFF;
		}
	}

	// Pairs BC, DE, HL, SP.
	private int pair(int p) {
		return p == 3 ? sp : R[p * 2] << 8 | R[p * 2 + 1];
	}

	private void setPair(int p, int v) {
		if (p == 3) {
			sp = v & 0xFFFF;
		} else {
			R[p * 2] = v >> 8 & 0xFF;
			R[p * 2 + 1] = v & 0xFF;
		}
	}

	// (BC), (DE), (HL+), (HL-).
	private int indirect(int p) {
		int hl = pair(2);
		if (p < 2) {
			return pair(p);
		}
		// HL+ and HL- return HL as it was before the step.
		setPair(2, hl + (p == 2 ? 1 : -1));
		return hl;
	}

	// NZ, Z, NC, C.
	private boolean cond(int cc) {
		// cc 0 and 1 test Z, 2 and 3 test C. An odd cc wants the flag set.
		return (R[6] >> (cc < 2 ? 7 : 4) & 1) == (cc & 1);
	}

	/** ADD, ADC, SUB, SBC, AND, XOR, OR, CP of A and v. */
	private void alu(int op, int v) {
		// Flag bits: Z 0x80, N 0x40, H 0x20, C 0x10. Only ADC and SBC take the carry in.
		int a = R[7], carry = (op == 1 || op == 3) ? R[6] >> 4 & 1 : 0, r, f;
		if (op < 2) {
			r = a + v + carry;
			// For example, 0x3A + 0xC6 = 0x100, giving A 0x00 and F 0xB0.
			f = ((a & 15) + (v & 15) + carry > 15 ? 0x20 : 0) | (r > 255 ? 0x10 : 0);
		} else if (op < 4 || op == 7) {
			r = a - v - carry;
			f = 0x40 | ((a & 15) - (v & 15) - carry < 0 ? 0x20 : 0) | (r < 0 ? 0x10 : 0);
		} else {
			r = op == 4 ? a & v : op == 5 ? a ^ v : a | v;
			f = op == 4 ? 0x20 : 0;
		}
		R[6] = f | ((r & 0xFF) == 0 ? 0x80 : 0);
		if (op != 7) {
			R[7] = r & 0xFF;
		}
	}

	/** RLC, RRC, RL, RR, SLA, SRA, SWAP, SRL; Z set by the result. */
	private int rotate(int op, int v) {
		int c = R[6] >> 4 & 1, r;
		switch (op) {
		case 0: r = v << 1 | v >> 7; c = v >> 7; break;
		case 1: r = v >> 1 | v << 7; c = v & 1; break;
		case 2: r = v << 1 | c; c = v >> 7; break;
		case 3: r = v >> 1 | c << 7; c = v & 1; break;
		case 4: r = v << 1; c = v >> 7; break;
		case 5: r = v >> 1 | v & 0x80; c = v & 1; break;
		case 6: r = v >> 4 | v << 4; c = 0; break;
		default: r = v >> 1; c = v & 1;
		}
		r &= 0xFF;
		R[6] = (r == 0 ? 0x80 : 0) | c << 4;
		return r;
	}

	// ADD SP,e and LD HL,SP+e: H and C come from the unsigned add of the low byte.
	private int addSP() {
		int e = (byte) imm();
		R[6] = ((sp & 15) + (e & 15) > 15 ? 0x20 : 0) | ((sp & 255) + (e & 255) > 255 ? 0x10 : 0);
		return sp + e & 0xFFFF;
	}

	/** Runs one instruction or interrupt and returns its clocks. */
	int step() {
		int pending = GB_MEM[0xFFFF] & GB_MEM[0xFF0F] & 0x1F;
		// EI takes effect after the instruction that follows it.
		if (eiDelay > 0 && --eiDelay == 0) {
			ime = true;
		}
		if (pending != 0) {
			halted = false;
			if (ime) {
				// The lowest set bit wins. VBlank goes to 0x40, STAT to 0x48, timer to 0x50,
				// serial to 0x58 and joypad to 0x60. Only that IF bit is cleared.
				int i = Integer.numberOfTrailingZeros(pending);
				ime = false;
				GB_MEM[0xFF0F] &= ~(1 << i);
				push(pc);
				pc = 0x40 + i * 8;
				return 20;
			}
		}
		if (halted) {
			// A halted CPU still spends clocks, so the timer and LCD keep running and can wake it.
			return 4;
		}
		// The opcode splits as xx yyy zzz, and p is the upper two bits of y.
		int op = imm(), cycles = CYCLES.charAt(op) - '0', x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, v;
		if (x == 1) {
			// 0x76 falls inside the LD r,r block as LD (HL),(HL).
			if (op == 0x76) {
				halted = true;
			} else {
				set(y, get(z));
			}
		} else if (x == 2) {
			alu(y, get(z));
		} else if (x == 0 && z == 4) {
			set(y, v = get(y) + 1 & 0xFF);
			R[6] = R[6] & 0x10 | (v == 0 ? 0x80 : 0) | ((v & 15) == 0 ? 0x20 : 0);
		} else if (x == 0 && z == 5) {
			set(y, v = get(y) - 1 & 0xFF);
			R[6] = R[6] & 0x10 | 0x40 | (v == 0 ? 0x80 : 0) | ((v & 15) == 15 ? 0x20 : 0);
		} else if (x == 0 && z == 6) {
			set(y, imm());
		} else if (x == 0 && z == 1) {
			if ((y & 1) == 0) {
				setPair(p, imm16());
			} else {
				int hl = pair(2), r = hl + (v = pair(p));
				R[6] = R[6] & 0x80 | ((hl & 0xFFF) + (v & 0xFFF) > 0xFFF ? 0x20 : 0) | (r > 0xFFFF ? 0x10 : 0);
				setPair(2, r);
			}
		} else if (x == 0 && z == 2) {
			if ((y & 1) == 0) {
				wr(indirect(p), R[7]);
			} else {
				R[7] = rd(indirect(p));
			}
		} else if (x == 0 && z == 3) {
			setPair(p, pair(p) + ((y & 1) == 0 ? 1 : -1));
		} else if (x == 3 && z == 6) {
			alu(y, imm());
		} else if (x == 3 && z == 7) {
			push(pc);
			pc = y * 8;
		} else if (x == 3 && z == 5 && (y & 1) == 0) {
			// For p 3, PUSH and POP use AF, not SP.
			push(p == 3 ? R[7] << 8 | R[6] : pair(p));
		} else if (x == 3 && z == 1 && (y & 1) == 0) {
			v = pop();
			if (p == 3) {
				R[7] = v >> 8;
				// F's low four bits are always zero.
				R[6] = v & 0xF0;
			} else {
				setPair(p, v);
			}
		} else {
			switch (op) {
			case 0x07: case 0x0F: case 0x17: case 0x1F:
				R[7] = rotate(y, R[7]);
				// RLCA, RRCA, RLA and RRA keep only C.
				R[6] &= 0x10;
				break;
			case 0x08:
				v = imm16();
				wr(v, sp);
				wr(v + 1 & 0xFFFF, sp >> 8);
				break;
			case 0x10:
				imm();
				// STOP switches speed when KEY1 asked for it, else waits for an interrupt.
				if (cgb && (GB_MEM[0xFF4D] & 1) != 0) {
					// Sets bit 7 to the new speed and clears the request bit.
					GB_MEM[0xFF4D] = (char) (~GB_MEM[0xFF4D] & 0x80);
				} else {
					halted = true;
				}
				break;
			case 0x18: case 0x20: case 0x28: case 0x30: case 0x38:
				v = (byte) imm();
				if (op == 0x18 || cond(y & 3)) {
					pc = pc + v & 0xFFFF;
					// CYCLES holds the untaken cost. Taking the branch adds to it.
					cycles += op == 0x18 ? 0 : 1;
				}
				break;
			case 0x27:
				// After an add, the low digit is corrected by 6 when H is set or it exceeds 9. For
				// example, 0x15 + 0x27 = 0x3C becomes 0x42. After a subtract, only the flags
				// decide.
				int a = R[7], f = R[6], fix = (f & 0x20) != 0 || (f & 0x40) == 0 && (a & 15) > 9 ? 6 : 0;
				if ((f & 0x10) != 0 || (f & 0x40) == 0 && a > 0x99) {
					fix |= 0x60;
				}
				a = (f & 0x40) != 0 ? a - fix : a + fix;
				R[7] = a & 0xFF;
				R[6] = f & 0x40 | (fix >= 0x60 ? 0x10 : 0) | (R[7] == 0 ? 0x80 : 0);
				break;
			case 0x2F:
				R[7] ^= 0xFF;
				R[6] |= 0x60;
				break;
			case 0x37:
				R[6] = R[6] & 0x80 | 0x10;
				break;
			case 0x3F:
				R[6] = (R[6] & 0x90) ^ 0x10;
				break;
			case 0xC0: case 0xC8: case 0xD0: case 0xD8:
				if (cond(y)) {
					pc = pop();
					cycles += 3;
				}
				break;
			case 0xD9:
				// RETI: a RET that enables interrupts at once.
				ime = true;
			case 0xC9:
				pc = pop();
				break;
			case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xC3:
				v = imm16();
				if (op == 0xC3 || cond(y)) {
					pc = v;
					cycles += op == 0xC3 ? 0 : 1;
				}
				break;
			case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xCD:
				v = imm16();
				if (op == 0xCD || cond(y)) {
					push(pc);
					pc = v;
					cycles += op == 0xCD ? 0 : 3;
				}
				break;
			case 0xCB:
				op = imm();
				z = op & 7;
				y = op >> 3 & 7;
				v = get(z);
				// Register operands cost 2 cycles, BIT on (HL) costs 3, and other (HL) operations
				// cost 4.
				cycles = z != 6 ? 2 : op >> 6 == 1 ? 3 : 4;
				switch (op >> 6) {
				case 0: set(z, rotate(y, v)); break;
				case 1: R[6] = R[6] & 0x10 | 0x20 | ((v >> y & 1) == 0 ? 0x80 : 0); break;
				case 2: set(z, v & ~(1 << y)); break;
				default: set(z, v | 1 << y);
				}
				break;
			case 0xE0: wr(0xFF00 | imm(), R[7]); break;
			case 0xF0: R[7] = rd(0xFF00 | imm()); break;
			case 0xE2: wr(0xFF00 | R[1], R[7]); break;
			case 0xF2: R[7] = rd(0xFF00 | R[1]); break;
			case 0xEA: wr(imm16(), R[7]); break;
			case 0xFA: R[7] = rd(imm16()); break;
			case 0xE8: sp = addSP(); break;
			case 0xF8: setPair(2, addSP()); break;
			case 0xE9: pc = pair(2); break;
			case 0xF9: sp = pair(2); break;
			// DI also cancels an EI still waiting.
			case 0xF3: ime = false; eiDelay = 0; break;
			case 0xFB: eiDelay = 2; break;
			}
		}
		return cycles * 4;
	}
}
