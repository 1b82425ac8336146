/*
 * Forwards mouse movements over the event list to ControlEvents, so each one resets its idle
 * timer.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ControlEvents_mouseMotionAdapter extends MouseMotionAdapter {
  ControlEvents adaptee;
  ControlEvents_mouseMotionAdapter(ControlEvents adaptee) {
    this.adaptee = adaptee;
  }
  public void mouseMoved(MouseEvent e) {
    adaptee.mouseMoved(e);
  }
}
