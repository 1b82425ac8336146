/*
 * Stand-in for the browser's Java plug-in, the applet's host. Start on the built classes:
 * java -cp target/classes stubs/AppletHost.java DOCUMENT_BASE [NAME=VALUE ...]
 * It hands ControlEvents an AppletStub (document and code base from DOCUMENT_BASE, parameters from
 * the NAME=VALUE arguments) and an AppletContext, shows it in a window, calls init and start, and
 * stop and destroy when the window is closed. showDocument prints the URL the browser would open.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {
  final ControlEvents applet = new ControlEvents();
  final Frame frame = new Frame("ControlEvents");
  private final URL documentBase;
  private final Map<String, String> parameters = new HashMap<>();

  public static void main(String[] args) throws Exception {
    AppletHost host = new AppletHost(args);
    host.frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        host.applet.stop();
        host.applet.destroy();
        System.exit(0);
      }
    });
    host.init();
    host.applet.start();
  }

  // init adds the list to the shown applet, a change that AWT only paints reliably from its event
  // thread.
  void init() throws Exception {
    EventQueue.invokeAndWait(applet::init);
  }

  // Shows the applet before init, which hands its parent to MyCursor.
  AppletHost(String[] args) throws Exception {
    documentBase = new URL(args[0]);
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      parameters.put(pair[0], pair[1]);
    }
    applet.setStub(this);
    frame.add(applet);
    frame.setSize(620, 380);
    frame.setVisible(true);
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return documentBase; }
  public String getParameter(String name) { return parameters.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public void showDocument(URL url) { System.out.println(url); }
  public void showDocument(URL url, String target) { showDocument(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
