/*
 * Shows the wait cursor on the applet's container while a fetch runs.
 */
import java.awt.Container;
import java.awt.Cursor;

public class MyCursor {
  private Container container;
  public MyCursor(Container container) {
    this.container = container;
  }
  public void WaitCursor() {
    container.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }
  public void DefaultCursor() {
    container.setCursor(Cursor.getDefaultCursor());
  }
}
