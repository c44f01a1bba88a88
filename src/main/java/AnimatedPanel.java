/*
 * Shows one image of a sequence at a time. nextFrame advances a wrapping index, and paint draws
 * that frame into an off-screen buffer of the component's size, then copies the buffer to the
 * screen.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class AnimatedPanel extends Component {

	private Image[] animation;
	private int currentFrame;
	private Image backBuffer;
	private Graphics backSurface;
	
	public AnimatedPanel (Image[] animation) {
		this.animation = animation;
		currentFrame = 0;
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(animation[0].getWidth(this), animation[0].getHeight(this));
	}

	public void nextFrame() {
		// Wraps to 0 after the last frame; with 9 frames, index 8 goes back to 0.
		if (currentFrame == animation.length - 1) {
			currentFrame = 0;
		}
		else {
			currentFrame++;
		}
	}
	
	public void paint(Graphics screen) {
		if (backBuffer == null) {
			if (getSize().width > 0 && getSize().height > 0) {
				backBuffer = createImage(getSize().width, getSize().height);
				backSurface = backBuffer.getGraphics();
			}
		}
		backSurface.clearRect(0, 0, getSize().width, getSize().height);
		backSurface.drawImage(animation[currentFrame], 0, 10, this);
		screen.drawImage(backBuffer, 0, 0, Color.gray, this);
	}
	

}
