import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Image source backed by a public row-major array of default-RGB pixels, width*height long; write
 * into pixels, then start production to push the whole frame.
 */
class DirectImage implements ImageProducer {

	public int[] pixels;

	public int width;
	public int height;

	private ColorModel model = ColorModel.getRGBdefault();
	private Vector consumers = new Vector();
	
	// Constructor.
	DirectImage(int width, int height) {
		// width and Height of image
		this.width = width;
		this.height = height;
		// The pixel array
		pixels = new int[this.width*this.height];
	}
	
	// Adds a new ImageConsumer.
	public synchronized void addConsumer(ImageConsumer ic) {
		// A consumer already registered is ignored, so its header data is sent only once.
		if (!isConsumer(ic)) {
			consumers.addElement(ic);
			// Pixels are delivered top-down, left-right in a single pass
			ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS);
			
			ic.setDimensions(width, height);
			ic.setProperties(new Hashtable());
			ic.setColorModel(model);
			// Note: No pixels have been given at this point.
		}
	}
	
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}
	
	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
		Enumeration elements = consumers.elements();
		while (elements.hasMoreElements()) {
			ImageConsumer ic2 = (ImageConsumer)elements.nextElement();
			// Send ALL pixels to all Consumers
			ic2.setPixels(0, 0, width, height, model, pixels, 0, width);
			// SINGLEFRAMEDONE lets a consumer stay registered and receive later frames.
			ic2.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}
	
}
