import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Edits the B&W palette: the four shades of the background and of each of the two sprite
 * palettes, as hex RRGGBB fields shown in their colour. Modal, like KeyConfigurator.
 */
public class PaletteEditor extends Dialog implements ActionListener {
	private GameBoyCPU cpu;
	/**
	 * Indexed as palette * 4 + shade, the order of the CPU's shades.
	 */
	private TextField[] fields = new TextField[12];
	private Button ok = new Button("OK");
	private Button cancel = new Button("Cancel");

	public PaletteEditor(Frame parent, GameBoyCPU cpu) {
		super(parent, "B&W Palette", true);
		this.cpu = cpu;
		Color[] shades = cpu.getShades();
		setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		// A header row, then one row per shade. Cells fill row by row.
		Panel grid = new Panel(new GridLayout(5, 4, 3, 3));
		grid.add(new Label(""));
		grid.add(new Label("Background"));
		grid.add(new Label("Sprites 0"));
		grid.add(new Label("Sprites 1"));
		for (int shade = 0; shade < 4; shade++) {
			grid.add(new Label("Shade " + shade));
			for (int palette = 0; palette < 3; palette++) {
				Color c = shades[palette * 4 + shade];
				// Shows only the low 24 bits of RGB; alpha is not shown.
				TextField field = fields[palette * 4 + shade] = new TextField(String.format("%06X", c.getRGB() & 0xFFFFFF));
				field.setBackground(c);
				// Dark shades get white text so the value stays readable.
				field.setForeground(c.getRed() + c.getGreen() + c.getBlue() < 384 ? Color.white : Color.black);
				grid.add(field);
			}
		}
		Panel buttonPanel = new Panel(new GridLayout(1, 2, 20, 20));
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		add(grid, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		// The window's close button acts as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		// Blocks until OK or Cancel disposes the dialog.
		setVisible(true);
	}

	/** OK applies every field that holds a colour; the others keep their shade. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			// Starts from the current shades, so fields that fail to parse keep their colour.
			Color[] shades = cpu.getShades();
			for (int i = 0; i < 12; i++) {
				String text = fields[i].getText().trim();
				if (text.matches("[0-9A-Fa-f]{6}")) {
					// The one-argument Color constructor gives an opaque colour.
					shades[i] = new Color(Integer.parseInt(text, 16));
				}
			}
			cpu.setShades(shades);
		}
		dispose();
	}
}
