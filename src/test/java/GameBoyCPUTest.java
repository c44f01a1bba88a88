import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameBoyCPUTest {
	static boolean[] keys = new boolean[8];
	static GameBoyCPU cpu;

	@BeforeClass
	public static void start() throws Exception {
		cpu = Rig.cpu(keys);
	}

	@Before
	public void blackAndWhiteGame() throws Exception {
		Rig.load(cpu, Rig.rom(0x8000, 0, 0, 0, "18FE"));
	}

	/** Writes code and a jump to itself at 0x100, then resets. */
	static int put(String code) {
		byte[] bytes = Rig.hex(code + "18FE");
		for (int i = 0; i < bytes.length; i++) {
			cpu.GB_MEM[0x100 + i] = (char) (bytes[i] & 0xFF);
		}
		cpu.fullReset();
		return 0x100 + bytes.length - 2;
	}

	/** Runs code to its end and gives A and F, then HL and SP. */
	static String exec(String code) {
		for (int end = put(code); cpu.pc != end; cpu.step());
		return String.format("%02X%02X %02X%02X %04X", cpu.R[7], cpu.R[6], cpu.R[4], cpu.R[5], cpu.sp);
	}

	@Test
	public void romRunsOnItsThreadAndFailedLoadKeepsIt() throws Exception {
		// Adds 10 down to 1 in BCD through a subroutine: 55.
		Rig.load(cpu, Rig.rom(0x8000, 0, 0, 0, "31FEFF AF 060A CD2001 05 20FA EA00C0 18FE" + new String(new char[24]).replace("\0", "00") + "80 27 C9"));
		cpu.startThread();
		Rig.until(() -> cpu.getMem(0xC000) == 0x55);
		cpu.stopThread();
		assertFalse(cpu.loadRom(Rig.DIR.toURI().toURL(), "roms/missing.gb"));
		assertEquals(0xCD, cpu.getMem(0x106));
	}

	@Test
	public void instructionsSetTheirFlags() {
		String[] cases = {
			// ADD, ADC, SUB, SBC, CP, AND
			"3E3A C6C6", "00B0", "3E0F 37 CE01", "1120", "3E10 D601", "0F60",
			"AF 37 DE01", "FE70", "3E40 FE41", "4070", "3E0F E60F", "0F20",
			// DAA after an add, a subtraction and a carry out
			"3E15 C627 27", "4200", "3E42 D615 27", "2740", "3E99 C601 27", "0090",
			// INC and DEC keep C; RLCA clears Z where RLC sets it; SRA, SWAP, RRA, BIT, RES, SET
			"AF 3E0F 3C", "1020", "AF 3E10 3D", "0F60", "AF 07", "0000",
			"AF CB07", "0080", "3E81 CB2F", "C010", "3EF1 CB37", "1F00",
			"3E01 1F", "8010", "AF CB47", "00A0", "3EFF CB87", "FEB0", "AF CBC7", "0180",
			// SCF, CCF, CPL, POP AF drops F's low bits
			"37 3F", "0180", "2F", "FEF0", "01FF12 C5 F1", "12F0",
			// ADD HL half carry from bit 11 and carry from bit 15; INC HL sets no flags
			"B7 21FF8F 010180 09", "0130 1000", "21FFFF 23", "01B0 0000",
			// ADD SP,e and LD HL,SP+e: H and C from the low byte
			"31FFFF E801", "0130 014D 0000", "310100 F8FF", "0130 0000 0001",
		};
		for (int i = 0; i < cases.length; i += 2) {
			assertEquals(cases[i], cases[i + 1], exec(cases[i]).substring(0, cases[i + 1].length()));
		}
	}

	@Test
	public void branchesTakeTheirCycles() {
		// Z is set after reset: JR NZ is not taken, JR Z and RET Z are.
		String[] cases = { "1800", "12", "2000", "8", "2800", "12", "CD0000", "24", "C0", "8", "C8", "20",
			"CB46", "12", "CB06", "16", "E800", "16", "080000", "20" };
		for (int i = 0; i < cases.length; i += 2) {
			put(cases[i]);
			assertEquals(cases[i], Integer.parseInt(cases[i + 1]), cpu.step());
		}
	}

	/** Writes (address=value) and checks reads (address?value) in turn, in hex. */
	static void mem(String script) {
		for (String op : script.split(" ")) {
			int a = Integer.parseInt(op.substring(0, 4), 16), v = Integer.parseInt(op.substring(5), 16);
			if (op.charAt(4) == '=') {
				cpu.wr(a, v);
			} else {
				assertEquals(op, v, cpu.rd(a));
			}
		}
	}

	/** A ROM of these banks and header bytes, each bank starting with its number, low byte first. */
	static void cartridge(int banks, int type, int ram) throws Exception {
		byte[] rom = Rig.rom(banks * 0x4000, 0, type, ram, "18FE");
		for (int b = 1; b < banks; b++) {
			rom[b * 0x4000] = (byte) b;
			rom[b * 0x4000 + 1] = (byte) (b >> 8);
		}
		Rig.load(cpu, rom);
	}

	@Test
	public void cartridgesSwitchBanks() throws Exception {
		// MBC1: bank 0 selects 1, RAM off reads 0xFF, mode 1 banks the RAM.
		cartridge(8, 0x03, 3);
		mem("2000=03 4000?03 2000=00 4000?01 A000?FF 0000=0A 6000=01 4000=02 A000=55 4000=00 A000?00 4000=02 A000?55");
		// MBC3: seven bits of ROM bank, four RAM banks.
		cartridge(128, 0x13, 3);
		mem("2000=41 4000?41 0000=0A 4000=03 A000=33 4000=00 A000?00 4000=03 A000?33");
		// MBC5: the ninth ROM bank bit from 0x3000.
		cartridge(512, 0x19, 0);
		mem("2000=05 3000=01 4000?05 4001?01 3000=00 4001?00");
		// MBC2: half-byte RAM; address bit 8 tells the ROM bank register from RAM enable.
		cartridge(16, 0x06, 0);
		mem("0000=0A A000=AB A000?FB 2100=0F 4000?0F 2000=03 4000?0F");
		// A B&W game has one VRAM bank.
		mem("FF4F=01 8000=07 FF4F=00 8000?07");
	}

	@Test
	public void timerLcdAndVBlankInterruptsEndHalt() {
		// VBlank returns; LCD STAT counts in C, the timer in B.
		System.arraycopy("\u00D9\0\0\0\0\0\0\0\u000C\u00D9\0\0\0\0\0\0\u0004\u00D9".toCharArray(), 0, cpu.GB_MEM, 0x40, 18);
		// TMA 0xAB, TIMA 0xFE, TAC every 16 clocks; HALT until the timer, store TIMA; then LYC 16
		// with its STAT source, HALT, store LY; then VBlank, HALT, store LY.
		put("3EABE006 3EFEE005 3E05E007 3E04E0FF FB 76 F005EA00C0 3E10E045 3E40E041 3E02E0FF 76 F044EA01C0"
			+ " 3E01E0FF 76 F044EA02C0 E004 F004EA03C0");
		cpu.frame();
		cpu.frame();
		assertTrue(Integer.toHexString(cpu.getMem(0xC000)), cpu.getMem(0xC000) >= 0xAB && cpu.getMem(0xC000) < 0xB0);
		assertEquals(0x10, cpu.getMem(0xC001));
		assertEquals(0x90, cpu.getMem(0xC002));
		assertEquals(0, cpu.getMem(0xC003));
		assertEquals(1, cpu.R[0]);
		assertEquals(0x14, cpu.R[1]);
		// EI lets the instruction after it run before a pending VBlank is taken.
		put("3E01E0FF E00F FB 04");
		for (int i = 0; i < 5; i++) {
			cpu.step();
		}
		assertEquals(1, cpu.R[0]);
		cpu.step();
		assertEquals(0x40, cpu.pc);
	}

	@Test
	public void joypadReadsTheSelectedKeysAndAPressInterrupts() {
		// Right and A: bit 0 of the direction group, bit 0 of the button group.
		keys[3] = keys[4] = true;
		mem("FF00=20 FF00?EE FF00=10 FF00?DE FF00=30 FF00?FF");
		cpu.frame();
		cpu.GB_MEM[0xFF0F] = 0;
		cpu.frame();
		assertEquals(0, cpu.rd(0xFF0F) & 0x10);
		keys[6] = true;
		cpu.frame();
		java.util.Arrays.fill(keys, false);
		assertEquals(0x10, cpu.rd(0xFF0F) & 0x10);
	}

	@Test
	public void backgroundWrapsAt256() throws Exception {
		// Tile 1 has colour 3 in its top left pixel only; it sits at position 0 of the map LCDC bit 3 picks.
		mem("8010=80 8011=80 FF40=99 9C00=01 FF42=FF FF43=FF");
		cpu.GB_MEM[0xFF44] = 1;
		cpu.getVideo().drawLine();
		int[] colours = (int[]) Rig.field(cpu.getVideo(), "pixelColor");
		assertEquals(0, colours[160]);
		assertEquals(3, colours[161]);
		assertEquals(0, colours[162]);
	}

	@Test
	public void editedShadesStayThroughPaletteWrites() {
		Color[] shades = cpu.getShades();
		shades[0] = Color.red;
		shades[10] = Color.blue;
		cpu.setShades(shades);
		assertEquals(Color.red, cpu.getVideo().getBackColour(0, 0));
		cpu.wr(0xFF47, 0x1B);
		assertEquals(Color.red, cpu.getVideo().getBackColour(3, 0));
		cpu.wr(0xFF49, 0x20);
		assertEquals(Color.blue, cpu.getVideo().getForeColour(2, 1));
	}

	@Test
	public void colourGameSetsPaletteAndAttribute() throws Exception {
		// Store A, set background palette 1 colour 0 to red, give map tile 0 attribute palette 1.
		Rig.load(cpu, Rig.rom(0x8000, 0x80, 0, 0, "EA00C0 3E88E068 3E1FE069 AFE069 3E01E04F EA0098 AFE04F 18FE"));
		cpu.frame();
		cpu.frame();
		int[] pixels = ((DirectImage) Rig.field(cpu.getVideo(), "dImage")).pixels;
		assertEquals(0x11, cpu.getMem(0xC000));
		assertEquals(Color.red.getRGB(), pixels[0]);
		assertEquals(Color.white.getRGB(), pixels[8]);
		mem("FF68=08 FF69?1F");
	}

	@Test
	public void colourHdmaBanksAndDoubleSpeed() throws Exception {
		Rig.load(cpu, Rig.rom(0x8000, 0x80, 0, 0, "18FE"));
		for (int i = 0; i < 32; i++) {
			cpu.wr(0xC000 + i, i + 1);
		}
		// General HDMA into VRAM bank 1 copies both blocks at once; an HBlank one a block each HBlank.
		mem("FF4F=01 FF51=C0 FF54=10 FF55=01 FF55?FF 802F?20 FF54=40 FF55=81 FF55?01 8040?00");
		cpu.frame();
		mem("FF55?FF 805F?20 FF4F=00 8040?00");
		// SVBK picks work RAM banks 1-7 at 0xD000; 0 picks 1.
		mem("FF70=02 D000=22 FF70=03 D000=33 FF70=02 D000?22 FF70=00 D000?00");
		// STOP after KEY1 bit 0 doubles the CPU's clocks in a frame, seen through DIV.
		exec("3E01E04D 1000");
		assertEquals(0x80, cpu.rd(0xFF4D) & 0x80);
		int div = cpu.rd(0xFF04);
		cpu.frame();
		assertEquals(548, (cpu.rd(0xFF04) - div & 0xFF) + 512, 1);
	}
}
