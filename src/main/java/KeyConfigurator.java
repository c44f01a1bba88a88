/*
 * A modal AWT dialog for rebinding nine controller keys. The user focuses a field and presses a
 * key, and keyPressed writes that key code straight into the array the caller passed in. The
 * constructor first copies that array into OLDKEYS, then builds the label/field grid, the picture
 * panel and the buttons, and finally blocks in setVisible until the dialog is disposed. OK keeps
 * the edits, while Cancel or the window's close button restores the copy. The caller reads the
 * result from its own array once the constructor returns.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;

/** User can use a configuration dialog to configure the key order <br /><b>up,
  *	 down, left, right, a, b, start, select, all</b><br /><b>
  *    Also provides an image of a GameBoy.</b>
  */
public class KeyConfigurator extends java.awt.Dialog implements java.awt.event.ActionListener, java.awt.event.KeyListener {
	/**
	 * The caller's own array, not a copy, so every binding change is visible to the caller at
	 * once. Its index order is up, down, left, right, A, B, start, select, all buttons.
	 */
	private int KEYS[];
	/**
	 * A snapshot of the bindings as they were on entry, used only by Cancel to undo edits.
	 */
	private int OLDKEYS[];
	private java.awt.Button ok = new java.awt.Button("OK");
	private java.awt.Button cancel = new java.awt.Button("Cancel");
	private java.awt.Panel buttonPanel = new java.awt.Panel(new java.awt.GridLayout(1,2,20,20));
	/**
	 * Nine rows by two columns: one label and one field per binding, added in the same order as
	 * the KEYS indices.
	 */
	private java.awt.Panel configPanel = new java.awt.Panel(new java.awt.GridLayout(9,2,3,3));
	private java.awt.Panel picturePanel;
	private java.awt.TextField up 		= new java.awt.TextField();
	private java.awt.TextField down 	= new java.awt.TextField();
	private java.awt.TextField left	 	= new java.awt.TextField();
	private java.awt.TextField right 	= new java.awt.TextField();
	private java.awt.TextField a 		= new java.awt.TextField();
	private java.awt.TextField b 		= new java.awt.TextField();
	private java.awt.TextField start	= new java.awt.TextField();
	private java.awt.TextField select 	= new java.awt.TextField();
	private java.awt.TextField allButtons 	= new java.awt.TextField();
	/**
	 * Drawn by picturePanel, and also sets that panel's preferred size.
	 */
	Image gameboy;
    /** Initialize and display this <code>KeyConfigurator</code> object
      * @param parent The <code>Frame</code> from which the KeyConfigurator was called from
      * @param CURRENTKEYS The int[] of the current key bindings.  This must be an int[9]
      * written as UP, DOWN, LEFT, RIGHT, A, B, START, SELECT, ALLBUTTONS
      * @param gameboy The <code>Image</code> object that is the picture of the gameboy
      */
	public KeyConfigurator(java.awt.Frame parent, int CURRENTKEYS[], Image gameboy) {
		super(parent, "Control Config", true);
		KEYS = CURRENTKEYS;
		this.gameboy = gameboy;
		// The snapshot is copied element by element so later writes to KEYS leave it unchanged.
		// The code below reads indices 0 to 8, so an array shorter than nine throws
		// ArrayIndexOutOfBoundsException here.
		OLDKEYS = new int[CURRENTKEYS.length];
		for (int i=0; i<OLDKEYS.length; i++) {
			OLDKEYS[i] = CURRENTKEYS[i];
		}
		setLayout(new java.awt.BorderLayout());
		// Places the dialog just beyond the parent's right edge, aligned with its top.
		setLocation(parent.getLocation().x+parent.getSize().width, parent.getLocation().y);
		setBackground(Color.lightGray);
		// The fields are read-only, so typed characters are not inserted. Each one shows only the
		// key name that keyPressed sets.
		up.setEditable(false);
		down.setEditable(false);
		left.setEditable(false);
		right.setEditable(false);
		a.setEditable(false);
		b.setEditable(false);
		start.setEditable(false);
		select.setEditable(false);
		allButtons.setEditable(false);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		up.addKeyListener(this);
		down.addKeyListener(this);
		left.addKeyListener(this);
		right.addKeyListener(this);
		a.addKeyListener(this);
		b.addKeyListener(this);	
		start.addKeyListener(this);	
		select.addKeyListener(this);
		allButtons.addKeyListener(this);
		up.setText(java.awt.event.KeyEvent.getKeyText(KEYS[0]));
		down.setText(java.awt.event.KeyEvent.getKeyText(KEYS[1]));
		left.setText(java.awt.event.KeyEvent.getKeyText(KEYS[2]));
		right.setText(java.awt.event.KeyEvent.getKeyText(KEYS[3]));
		a.setText(java.awt.event.KeyEvent.getKeyText(KEYS[4]));
		b.setText(java.awt.event.KeyEvent.getKeyText(KEYS[5]));
		start.setText(java.awt.event.KeyEvent.getKeyText(KEYS[6]));
		select.setText(java.awt.event.KeyEvent.getKeyText(KEYS[7]));
		allButtons.setText(java.awt.event.KeyEvent.getKeyText(KEYS[8]));
		picturePanel = new java.awt.Panel() {
			public void paint(Graphics g) {
				g.drawImage(KeyConfigurator.this.gameboy, 0, 0, this);
			}
			public Dimension getPreferredSize() {
				// Image.getWidth and getHeight return -1 while the size is still unknown, so the
				// panel's preferred size depends on the image being loaded before pack runs.
				return new Dimension(KeyConfigurator.this.gameboy.getWidth(this), 						     KeyConfigurator.this.gameboy.getHeight(this));
			}
		};
		picturePanel.setBackground(new Color(174, 168, 217));
		configPanel.setBackground(new Color(174, 168, 217));
		configPanel.add(new java.awt.Label("Up"));			configPanel.add(up);
		configPanel.add(new java.awt.Label("Down"));		configPanel.add(down);
		configPanel.add(new java.awt.Label("Left"));		configPanel.add(left);
		configPanel.add(new java.awt.Label("Right"));		configPanel.add(right);
		configPanel.add(new java.awt.Label("A"));			configPanel.add(a);
		configPanel.add(new java.awt.Label("B"));			configPanel.add(b);
		configPanel.add(new java.awt.Label("Start"));		configPanel.add(start);
		configPanel.add(new java.awt.Label("Select"));		configPanel.add(select);
		configPanel.add(new java.awt.Label("All Buttons"));	configPanel.add(allButtons);
		buttonPanel.setBackground(new Color(174, 168, 217));
		buttonPanel.add(ok);	buttonPanel.add(cancel);
		add(configPanel, BorderLayout.WEST);
		add(picturePanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// Sizes the dialog from the preferred sizes above; it must run after all components are
		// added.
		pack();
		// The window's close button acts as Cancel.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				// A synthetic event with cancel as its source sends closing through the same
				// restore-and-dispose path.
				actionPerformed(new java.awt.event.ActionEvent(cancel, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		// The dialog is modal, so this call blocks until OK or Cancel calls dispose. Only then
		// does the constructor return with KEYS final.
		setVisible(true);
	}

    /**
     * Left empty; only keyPressed assigns bindings.
     */
    public void keyReleased(KeyEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }

	/** Implemented from the <code>ActionListener</code> interface. 
	  * @param e <code>ActionEvent</code> to respond to
	  */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		Object obj = e.getSource();
		// Nothing needs to be stored on OK, because keyPressed already wrote each change into
		// KEYS.
		if (obj==ok) dispose();
		if (obj==cancel) {
			// Restores every slot in place, so all edits made in this session are undone, even
			// after several keys were changed.
			for (int i=0; i<KEYS.length; i++) KEYS[i] = OLDKEYS[i];
			dispose();
		}
	}

	/** Implemented from the <code>KeyListener</code> interface.  This function essentially sets the
	  * KEY for which ever text box is hit.
	  * @param e <code>KeyEvent</code> to work with
	  */
	public void keyPressed(java.awt.event.KeyEvent e) {
		Object obj = e.getSource();
		// The virtual key code, such as KeyEvent.VK_Z, is what gets stored. KeyEvent.getKeyText
		// turns it into a display name such as "Z".
		int keyCode = e.getKeyCode();
		if (obj==up)  {
			// Example: pressing Z in the Up field stores VK_Z in KEYS[0] and shows "Z".
			// transferFocus then moves to the next focusable component, so each field takes one
			// key press. Pressing the same key in another field is not checked, so two bindings
			// can share a code.
			KEYS[0]=keyCode; 		up.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); up.transferFocus();
		}
		if (obj==down)  {
			KEYS[1]=keyCode;		down.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); down.transferFocus();
		}
		if (obj==left)  {
			KEYS[2]=keyCode;		left.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); left.transferFocus();
		}
		if (obj==right)  {
			KEYS[3]=keyCode;		right.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); right.transferFocus();
		}
		if (obj==a)  {
			KEYS[4]=keyCode;		a.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); a.transferFocus();
		}
		if (obj==b)  {
			KEYS[5]=keyCode;		b.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); b.transferFocus();
		}
		if (obj==start)  {
			KEYS[6]=keyCode;		start.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); start.transferFocus();
		}
		if (obj==select)  {
			KEYS[7]=keyCode;		select.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); select.transferFocus();
		}
		if (obj==allButtons)  {
			// The last slot, index 8, is the binding for all buttons at once.
			KEYS[8]=keyCode;		allButtons.setText(java.awt.event.KeyEvent.getKeyText(keyCode)); allButtons.transferFocus();
		}
	}
}
