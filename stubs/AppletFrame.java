/*
 * Stand-in for the browser's Java plug-in, which no current JDK has: reads the page named on the
 * command line, takes its <applet> tag's code, archive, width and height, and runs that applet in
 * a window. Run it as a source file: java stubs/AppletFrame.java web/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletFrame {
	public static void main(String[] args) throws Exception {
		URL page = new File(args[0]).toURI().toURL();
		Matcher tag = Pattern.compile("<applet([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(new String(Files.readAllBytes(new File(args[0]).toPath())));
		tag.find();
		Map<String, String> attributes = new HashMap<>();
		for (Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(tag.group(1)); m.find();) {
			attributes.put(m.group(1).toLowerCase(), m.group(2));
		}
		ClassLoader loader = new URLClassLoader(new URL[] { new URL(page, attributes.get("archive")) });
		Applet applet = (Applet) loader.loadClass(attributes.get("code").replace(".class", "")).getDeclaredConstructor().newInstance();
		// One object is both stub and context: document and code base are the page, images come
		// through the Toolkit, and the rest answers nothing.
		Object host = Proxy.newProxyInstance(loader, new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) -> {
			switch (method.getName()) {
			case "getDocumentBase": case "getCodeBase": return page;
			case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
			case "getAppletContext": return proxy;
			case "isActive": return true;
			// Every other call, getParameter included, gives null here, whereas a browser plug-in
			// returns the values of the tag's param elements.
			default: return null;
			}
		});
		applet.setStub((AppletStub) host);
		applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
		Frame frame = new Frame(attributes.get("code"));
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setVisible(true);
		applet.start();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
	}
}
