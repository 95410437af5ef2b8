import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.joml.Matrix4f;

import processing.core.PApplet;

/** Starts the real sketch once for all tests and drives it the way a user's mouse and keys do. */
class Sketch {
  /**
   * One sketch serves every test, so each test must reset it with fresh().
   */
  static Avalanche a;

  static synchronized Avalanche get() throws Exception {
    if (a == null) {
      // Makes the splash show at start, as StartTest expects.
      Preferences.userRoot().node("Avalanche").remove("SplashSeen");
      a = new Avalanche();
      PApplet.runSketch(new String[] {"Avalanche"}, a);
      // Waits up to 60 seconds for three frames.
      for (int i = 0; i < 600 && a.frameCount < 3; i++) Thread.sleep(100);
      if (a.frameCount < 3) throw new IllegalStateException("the sketch did not draw");
      a.noLoop(); // frames are drawn on demand by frame(), so no draw runs while a test changes the model
      // grab runs after every draw and copies the pixels.
      a.registerMethod("post", grab);
      frame();
    }
    return a;
  }

  /** The sketch with the splash clicked away, an empty model and Select Vertex mode. */
  static Avalanche fresh() throws Exception {
    get();
    // Any test that runs before StartTest still needs the splash gone.
    if (a.splashActive) a.mouseClicked();
    a.vertices.clear();
    a.faces.clear();
    a.materials.clear();
    a.undoRecords.clear();
    a.resetMaterials();
    a.keyPressed = false;
    a.key = PApplet.CODED;
    a.keyCode = 0;
    a.ctrlPressed = false;
    a.mouseButton = PApplet.LEFT;
    a.snapToGridCheckbox.selected = false;
    a.centerOfMassCheckbox.selected = true;
    a.selectBackFacingCheckbox.selected = true;
    for (Avalanche.Window w : a.windows) {
      // The perspective eye sits at (0, 0, 10) looking at the origin with y down. The orthographic
      // views go back to their starting scale.
      w.modelViewMatrix = w.viewType == Avalanche.VIEW_3D ? new Matrix4f().setLookAt(0, 0, 10, 0, 0, 0, 0, -1, 0) : new Matrix4f().scale(Avalanche.VIEW_SCALE);
    }
    press("Select Vertex");
    a.updateSelected();
    return a;
  }

  /** Reads the sketch's pixels after each frame. */
  public static class Grab {
    /**
     * Written on the animation thread and read on the test thread.
     */
    volatile int frames;
    volatile int[] pixels;

    public void post() {
      a.loadPixels();
      // A copy, so the array handed back stays as that frame left it.
      pixels = a.pixels.clone();
      frames++;
    }
  }

  static final Grab grab = new Grab();

  /** Draws one frame and returns its pixels. */
  static int[] frame() throws Exception {
    for (int n = 0; n < 2; n++) { // the second one begins after this call
      int f = grab.frames;
      a.redraw();
      // Waits up to five seconds for the frame counter to move.
      for (int i = 0; i < 100 && grab.frames == f; i++) Thread.sleep(50);
    }
    return grab.pixels;
  }

  static Avalanche.Button button(String label) {
    for (Avalanche.UIElement e : a.elements) {
      if (e instanceof Avalanche.Button && ((Avalanche.Button) e).t.equals(label)) return (Avalanche.Button) e;
    }
    throw new IllegalArgumentException(label);
  }

  /** What a click on the sidebar button (or its hotkey) does. */
  static void press(String label) {
    // Runs the action on the test thread, without going through the polling thread.
    button(label).apply();
  }

  /** A mouse click at x, y as the sidebar's polling thread sees it. */
  static void uiClick(int x, int y) throws Exception {
    a.mouseX = x;
    a.mouseY = y;
    a.mousePressed = true;
    // Both sleeps let the polling thread see the press and then the release.
    Thread.sleep(100);
    a.mousePressed = false;
    Thread.sleep(100);
  }

  /** A key pressed and let go as the sidebar's polling thread sees it (the buttons' hotkeys). */
  static void hotkey(char k) throws Exception {
    a.key = k;
    a.keyPressed = true;
    Thread.sleep(100);
    a.keyPressed = false;
    Thread.sleep(100);
    a.key = PApplet.CODED;
  }

  static Avalanche.Window view(int viewType) {
    for (Avalanche.Window w : a.windows) if (w.viewType == viewType) return w;
    throw new IllegalArgumentException("" + viewType);
  }

  /** Puts the mouse dx, dy pixels from the centre of a viewport. */
  static void mouse(int viewType, float dx, float dy) {
    Avalanche.Window w = view(viewType);
    // Offsets are in pixels from the viewport's centre, truncated to whole pixels.
    a.mouseX = (int) (w.x + w.w / 2 + dx);
    a.mouseY = (int) (w.y + w.h / 2 + dy);
  }

  static void click(int viewType, float dx, float dy) {
    mouse(viewType, dx, dy);
    a.mousePressed();
    a.mouseReleased();
    a.mouseClicked();
  }

  static void drag(int viewType, float x0, float y0, float x1, float y1) {
    mouse(viewType, x0, y0);
    a.mousePressed();
    // Five steps, so the handlers see positions in between. The last step lands exactly on x1, y1.
    for (int i = 1; i <= 5; i++) {
      mouse(viewType, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
      a.mouseDragged();
    }
    a.mouseReleased();
  }

  /** Holds shift or ctrl (a key code) as the mouse handlers see it; 0 lets go. */
  static void hold(int code) {
    a.key = PApplet.CODED;
    a.keyCode = code;
    a.keyPressed = code != 0;
  }

  static void type(char k, int code) {
    a.key = k;
    a.keyCode = code;
    a.keyPressed();
    a.keyReleased();
    a.key = PApplet.CODED;
    a.keyCode = 0;
  }

  static void ctrl(char k) {
    a.key = PApplet.CODED;
    a.keyCode = PApplet.CONTROL;
    a.keyPressed();
    // The key code of a letter is its upper case.
    type(k, Character.toUpperCase(k));
    a.key = PApplet.CODED;
    a.keyCode = PApplet.CONTROL;
    a.keyReleased();
  }

  /** Types text into a text box and presses Enter, as the UI thread reads the keys. */
  static void enter(Avalanche.TextBox box, String text) throws Exception {
    box.focused = true;
    box.t = text;
    box.caretPos = text.length();
    a.key = '\n';
    a.keyCode = PApplet.ENTER;
    a.keyPressed();
    // The UI thread clears focus once it has handled Enter. This waits up to two seconds for that.
    for (int i = 0; i < 100 && box.focused; i++) Thread.sleep(20);
    a.keyReleased();
    a.key = PApplet.CODED;
    a.keyCode = 0;
  }

  /** Presses Open or Save and answers its file chooser with f; returns when the file is read or written. */
  static void choose(String label, File f) throws Exception {
    press(label);
    JFileChooser chooser = null;
    // The chooser appears later on another thread, so this polls for up to ten seconds.
    for (int i = 0; i < 200 && chooser == null; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
          chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
        }
      }
      Thread.sleep(50);
    }
    JFileChooser c = chooser;
    // Swing components are changed on the event thread.
    EventQueue.invokeAndWait(() -> {
      c.setSelectedFile(f);
      c.approveSelection();
    });
    // An empty task returns only after the events queued before it have run.
    EventQueue.invokeAndWait(() -> { });
  }
}
