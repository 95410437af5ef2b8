/*
 * Checks what the viewports draw and how the view matrices respond to the wheel, panning, camera
 * keys and the frame key. Drawing checks call Sketch.frame() to draw one frame and read its
 * pixels, then sample them at offsets from a viewport's centre. Matrix checks read each Window's
 * modelViewMatrix, whose inverse holds the camera position.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

class ViewTest {
  static final int FRONT = 1, TOP = 2, PERSPECTIVE = 4;

  /**
   * The pixel index is row times a.width plus column; the mask drops alpha, so colours compare as
   * 0xRRGGBB.
   */
  static int at(Avalanche a, int[] pixels, int viewType, int dx, int dy) {
    Avalanche.Window w = Sketch.view(viewType);
    return pixels[(w.y + w.h / 2 + dy) * a.width + w.x + w.w / 2 + dx] & 0xffffff;
  }

  /** Whether a pixel near dx, dy in FRONT is red (a selected vertex) or, with red false, light grey or white (an edge). */
  static boolean near(Avalanche a, int[] pixels, int dx, int dy, boolean red) {
    // Searches the 5×5 block centred on dx, dy: i % 5 gives the column offset and i / 5 the row,
    // each from -2 to 2.
    for (int i = 0; i < 25; i++) {
      int c = at(a, pixels, FRONT, dx - 2 + i % 5, dy - 2 + i / 5);
      // Red needs red above 0xe0 and green below 0x40; an edge needs both red and blue above 0x80.
      if (red ? c >> 16 > 0xe0 && (c >> 8 & 0xff) < 0x40 : c >> 16 > 0x80 && (c & 0xff) > 0x80) return true;
    }
    return false;
  }

  @Test
  void showTogglesDarkModeAnd3DOnlyChangeWhatIsDrawn() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.click(FRONT, -10, -10);
    int[] p = Sketch.frame();
    assertEquals(0x000000, at(a, p, FRONT, 27, 33)); // empty space, dark mode
    // The selected corner (1, 1) sits about (-10, -10) pixels from the centre.
    assertTrue(near(a, p, -11, -11, true)); // the selected vertex
    int face = at(a, p, FRONT, 5, 5);
    assertNotEquals(0x000000, face);

    // Faces and Vertices are toggled off, leaving only the edges.
    Sketch.press("Faces");
    Sketch.press("Vertices");
    p = Sketch.frame();
    assertEquals(0x000000, at(a, p, FRONT, 5, 5));
    assertFalse(near(a, p, -11, -11, true));
    assertTrue(near(a, p, 10, 5, false)); // an edge
    Sketch.press("Edges");
    assertFalse(near(a, Sketch.frame(), 10, 5, false));
    Sketch.press("Edges");
    Sketch.press("Faces");
    Sketch.press("Vertices");
    Sketch.press("Dark Mode");
    p = Sketch.frame();
    assertEquals(0xc0c0c0, at(a, p, FRONT, 27, 33));
    Sketch.press("Dark Mode");

    Sketch.press("3D Only");
    Sketch.frame();
    // With 3D Only on, the perspective view takes all the width left of the sidebar less 5, and
    // the other views get zero width.
    for (Avalanche.Window w : a.windows) assertEquals(w.viewType == PERSPECTIVE ? a.width - 245 : 0, w.w);
    Sketch.press("3D Only");
    Sketch.frame();
    for (Avalanche.Window w : a.windows) assertEquals((a.width - 240) / 2 - 5, w.w);
    assertTrue(near(a, Sketch.frame(), -11, -11, true));
  }

  static MouseEvent wheel(Avalanche a, int count) {
    return new MouseEvent(null, 0, MouseEvent.WHEEL, 0, a.mouseX, a.mouseY, PApplet.LEFT, count);
  }

  static Vector3f eye(Avalanche.Window w) {
    // The model-view matrix maps the world into camera space, so the translation of its inverse is
    // the eye position.
    return new Matrix4f(w.modelViewMatrix).invert().getTranslation(new Vector3f());
  }

  @Test
  void wheelZoomsSpaceDragPansAndThePerspectiveCameraTurnsAndMoves() throws Exception {
    Avalanche a = Sketch.fresh();
    Avalanche.Window front = Sketch.view(FRONT), persp = Sketch.view(PERSPECTIVE);
    Sketch.mouse(FRONT, 0, 0);
    a.mouseWheel(wheel(a, 1));
    // One wheel step multiplies the scale by 1.05, from 0.1 to 0.105; with shift held it counts as
    // ten steps, 1.05^10.
    assertEquals(0.105f, front.modelViewMatrix.getScale(new Vector3f()).x, 1e-5);
    Sketch.hold(PApplet.SHIFT);
    a.mouseWheel(wheel(a, 1));
    Sketch.hold(0);
    assertEquals(0.105f * (float) Math.pow(1.05, 10), front.modelViewMatrix.getScale(new Vector3f()).x, 1e-4);
    Sketch.hold(PApplet.SHIFT);
    a.mouseWheel(wheel(a, -1));
    Sketch.hold(0);
    assertEquals(0.105f, front.modelViewMatrix.getScale(new Vector3f()).x, 1e-4);

    // Sets the scale back to exactly 0.1, so the 20 and -10 pixel pan becomes a translation of 2
    // and -1.
    front.modelViewMatrix.scale(0.1f / front.modelViewMatrix.getScale(new Vector3f()).x);
    // Holding space turns the drag into a pan.
    a.key = ' ';
    a.keyPressed = true;
    Sketch.drag(FRONT, 0, 0, 20, -10);
    a.keyPressed = false;
    a.key = PApplet.CODED;
    assertEquals(new Vector3f(2, -1, 0), front.modelViewMatrix.getTranslation(new Vector3f()));

    Sketch.mouse(PERSPECTIVE, 0, 0);
    // In perspective a wheel step moves the eye 0.2 along its axis, from 10 to 9.8, and shift
    // makes it ten steps, up 2 to 11.8.
    a.mouseWheel(wheel(a, -1));
    assertEquals(9.8f, eye(persp).z, 1e-4);
    Sketch.hold(PApplet.SHIFT);
    a.mouseWheel(wheel(a, 1));
    Sketch.hold(0);
    assertEquals(11.8f, eye(persp).z, 1e-4);

    // Holding 'w' across one drawn frame moves the camera forward by more than 0.04.
    a.key = 'w';
    a.keyPressed();
    Sketch.frame();
    a.keyReleased();
    assertTrue(eye(persp).z < 11.8f - 0.04f, "" + eye(persp));

    // A right drag with alt orbits the camera about the origin; without alt it turns the camera in
    // place, keeping the eye within 0.5.
    a.mouseButton = PApplet.RIGHT;
    Sketch.hold(PApplet.ALT);
    Sketch.drag(PERSPECTIVE, 0, 0, 40, 0);
    Sketch.hold(0);
    Vector3f origin = persp.modelViewMatrix.transformPosition(new Vector3f());
    assertEquals(0, origin.x, 1e-4); // turned about the model: it stays ahead
    assertEquals(eye(persp).length(), -origin.z, 1e-4);
    assertNotEquals(0, eye(persp).x, 1e-2);
    Vector3f before = eye(persp);
    Sketch.drag(PERSPECTIVE, 0, 0, 40, 0);
    a.mouseButton = PApplet.LEFT;
    assertNotEquals(0, persp.modelViewMatrix.transformPosition(new Vector3f()).x, 1e-2); // the camera turned away
    assertEquals(before.distance(eye(persp)), 0, 0.5);
  }

  @Test
  void frameKeyCentresOnTheSelectedFaceInPerspectiveAndTop() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    a.makeVertex(20, 20, 20);
    a.makeVertex(23, 20, 20);
    // makeVertex returns the vertex, so the third is selected directly; with vertices 8 and 9 also
    // selected, Face adds face 12.
    a.makeVertex(20, 23, 20).selected = true;
    a.vertices.get(8).selected = a.vertices.get(9).selected = true;
    Sketch.press("Face");
    Sketch.press("Select Face");
    // (-205, -205) in FRONT is (20.5, 20.5), inside the new triangle and away from the cube.
    Sketch.click(FRONT, -205, -205);
    assertTrue(a.faces.get(12).selected);
    assertEquals(1, a.faces.stream().filter(f -> f.selected).count());

    Sketch.mouse(PERSPECTIVE, 0, 0);
    // Backtick, key code 192, frames the selected face in the view under the mouse; the face's
    // centre is (21, 21, 20).
    Sketch.type('`', 192);
    Vector3f centre = Sketch.view(PERSPECTIVE).modelViewMatrix.transformPosition(new Vector3f(21, 21, 20));
    assertEquals(0, centre.x, 1e-3);
    assertEquals(0, centre.y, 1e-3);
    assertTrue(centre.z < 0);

    Sketch.mouse(TOP, 0, 0);
    Sketch.type('`', 192);
    // In TOP the framing leaves the view's translation at (21, 0, 20).
    assertEquals(new Vector3f(21, 0, 20), Sketch.view(TOP).modelViewMatrix.getTranslation(new Vector3f()));
  }
}
