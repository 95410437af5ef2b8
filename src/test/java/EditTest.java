/*
 * Drives the editing tools of the running sketch through Sketch's simulated buttons, clicks, drags
 * and keys, then checks the model's vertex and face lists directly. Every test starts from
 * Sketch.fresh(), so each starts with an empty model, Select Vertex active, Snap To Grid off,
 * Center of Mass and Back Facing on, and every view at its starting matrix. Click and drag offsets
 * are pixels from a viewport's centre, and the expected coordinates assume one pixel is a tenth of
 * a unit, with each view choosing which axes and signs the pixels map to.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class EditTest {
  /**
   * View type codes that Sketch.view looks up in a.windows; they are the indexes StartTest checks
   * in Avalanche.VIEW_NAMES.
   */
  static final int FRONT = 1, TOP = 2, LEFT = 3, PERSPECTIVE = 4;

  /**
   * Counts vertices whose selected flag is set; the selection tests compare it after each click or
   * drag.
   */
  static long selected(Avalanche a) {
    return a.vertices.stream().filter(v -> v.selected).count();
  }

  static long selectedFaces(Avalanche a) {
    return a.faces.stream().filter(f -> f.selected).count();
  }

  /**
   * Each coordinate is compared within 1e-4, so float rounding through the view matrices does not
   * fail a test.
   */
  static void assertVertex(float x, float y, float z, Avalanche.Vertex v) {
    assertEquals(x, v.x, 1e-4);
    assertEquals(y, v.y, 1e-4);
    assertEquals(z, v.z, 1e-4);
  }

  @Test
  void placeAddsAVertexInTheClickedPlaneAndUndoRemovesIt() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Place");
    Sketch.click(FRONT, 30, -20);
    Sketch.click(TOP, 30, -20);
    Sketch.click(LEFT, 30, -20);
    // FRONT maps (30, -20) to (-3, 2, 0), TOP to (3, 0, 2) and LEFT to (0, 2, 3): the pixel
    // offsets become tenths of a unit and the view's depth axis stays at zero.
    assertVertex(-3, 2, 0, a.vertices.get(0));
    assertVertex(3, 0, 2, a.vertices.get(1));
    assertVertex(0, 2, 3, a.vertices.get(2));
    // One undo removes only the last placed vertex, leaving the first two.
    Sketch.ctrl('z');
    assertEquals(2, a.vertices.size());
  }

  @Test
  void snapToGridRoundsPlacedAndMovedVerticesToFive() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Snap To Grid");
    Sketch.press("Place");
    // (33, -27) lands at (-3.3, 2.7), and snapping rounds each coordinate to the nearest multiple
    // of five, giving (-5, 5).
    Sketch.click(FRONT, 33, -27);
    assertVertex(-5, 5, 0, a.vertices.get(0));
    Sketch.press("Select Vertex");
    // (50, -50) is the pixel position of (-5, 5), so this click selects the placed vertex.
    Sketch.click(FRONT, 50, -50);
    Sketch.press("Move");
    // The drag moves it by (4.3, -1.2) to (-0.7, 3.8), which snaps to (0, 5).
    Sketch.drag(FRONT, 0, 0, -43, 12);
    assertVertex(0, 5, 0, a.vertices.get(0));
  }

  @Test
  void selectVertexByClickAndRectangleWithShiftAddingAndCtrlRemoving() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.click(FRONT, -10, -10); // x = 1, y = 1: two corners, one behind the other
    // The click picks every vertex under the cursor, not only the nearest, so both corners are
    // selected.
    assertEquals(2, selected(a));
    a.vertices.stream().filter(v -> v.selected).forEach(v -> assertVertex(1, 1, v.z, v));
    Sketch.hold(PApplet.SHIFT);
    Sketch.drag(LEFT, -15, 5, 0, 15); // z < 0, y < 0
    Sketch.hold(0);
    // With shift held, the rectangle's two corners join the two already selected, making four.
    assertEquals(4, selected(a));
    Sketch.hold(PApplet.CONTROL);
    Sketch.click(TOP, 10, 10); // x = 1, z = -1
    Sketch.hold(0);
    // Ctrl takes away (1, 1, -1) and (1, -1, -1), both selected, leaving two.
    assertEquals(2, selected(a));
    // r keeps the rectangle five pixels inside the perspective viewport's shorter side, so a drag
    // from (-r, -r) to (r, r) covers the whole cube.
    int r = Math.min(Sketch.view(PERSPECTIVE).w, Sketch.view(PERSPECTIVE).h) / 2 - 5;
    Sketch.drag(PERSPECTIVE, -r, -r, r, r);
    assertEquals(8, selected(a));
    // A plain drag replaces the selection instead of adding to it, so one quarter of the view
    // leaves two corners.
    Sketch.drag(PERSPECTIVE, 0, 0, r, r);
    assertEquals(2, selected(a));
    Sketch.ctrl('a');
    assertEquals(8, selected(a));
  }

  @Test
  void selectFacePicksTheNearestFaceOrARectangleAndBackFacingOffSkipsBackFaces() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    // (3, -5) falls on the cube's z = 1 side, and the nearest face under the cursor is the one
    // chosen.
    Sketch.click(FRONT, 3, -5);
    assertEquals(1, selectedFaces(a));
    Avalanche.Face f = a.faces.stream().filter(x -> x.selected).findFirst().get();
    assertEquals(List.of(1f, 1f, 1f), List.of(f.v1.v.z, f.v2.v.z, f.v3.v.z));
    Sketch.hold(PApplet.SHIFT);
    // (5, 3) falls on the other triangle of that side, which shift adds.
    Sketch.click(FRONT, 5, 3);
    Sketch.hold(0);
    assertEquals(2, selectedFaces(a));
    Sketch.hold(PApplet.CONTROL);
    Sketch.click(FRONT, 3, -5);
    Sketch.hold(0);
    assertEquals(1, selectedFaces(a));
    int r = Math.min(Sketch.view(PERSPECTIVE).w, Sketch.view(PERSPECTIVE).h) / 2 - 5;
    Sketch.drag(PERSPECTIVE, -r, -r, r, r);
    assertEquals(12, selectedFaces(a));
    // Turns off picking of faces that point away from the camera, so the same rectangle now gets
    // only some of the 12.
    Sketch.press("Back Facing");
    Sketch.drag(PERSPECTIVE, -r, -r, r, r);
    long front = selectedFaces(a);
    assertTrue(front > 0 && front < 12, "" + front);
  }

  @Test
  void moveDragsSelectedVerticesInTheViewPlaneAndUndoPutsThemBack() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.click(FRONT, -10, -10);
    Sketch.press("Move");
    // The selected corners (1, 1, ±1) move by (2, -1) to (3, 0), while the other six stay on the
    // cube.
    Sketch.drag(FRONT, 0, 0, -20, 10);
    for (Avalanche.Vertex v : a.vertices) {
      if (v.selected) assertVertex(3, 0, v.z, v);
      else assertTrue(Math.abs(v.x) == 1 && Math.abs(v.y) == 1);
    }
    // Dragging in TOP moves the same vertices along z instead.
    Sketch.drag(TOP, 0, 0, 0, -10);
    a.vertices.stream().filter(v -> v.selected).forEach(v -> assertEquals(Math.signum(v.z) + 1, v.z, 1e-4));
    // Each drag is one undo step, so two undos restore the cube.
    Sketch.ctrl('z');
    Sketch.ctrl('z');
    a.vertices.forEach(v -> assertTrue(Math.abs(v.x) == 1 && Math.abs(v.y) == 1 && Math.abs(v.z) == 1));
  }

  @Test
  void scaleAllAfterSelectAllScalesAboutTheCentreOfMassOrTheOrigin() throws Exception {
    Avalanche a = Sketch.fresh();
    a.makeVertex(10, 0, 0);
    a.makeVertex(12, 2, 0);
    // Clicking empty space clears the selection before Select All.
    Sketch.click(FRONT, 200, 200); // nothing selected: the centre of mass is NaN
    Sketch.ctrl('a');
    Sketch.press("Scale (All)");
    // A drag of 100 pixels gives the factor s = 1.001^100, about 1.105, applied about the centre
    // (11, 1, 0), so offsets of ±1 become ±s.
    Sketch.drag(FRONT, 0, 0, 100, 0);
    float s = (float) Math.pow(1.001, 100);
    assertVertex(11 - s, 1 - s, 0, a.vertices.get(0));
    assertVertex(11 + s, 1 + s, 0, a.vertices.get(1));
    // Toggles Center of Mass off, so the opposite drag divides every coordinate by s about the
    // origin.
    Sketch.press("Center of Mass");
    Sketch.drag(FRONT, 0, 0, -100, 0);
    assertVertex((11 - s) / s, (1 - s) / s, 0, a.vertices.get(0));
  }

  @Test
  void scalePerViewAxisWithCtrlOnOneAxisAndRotateAboutTheViewAxis() throws Exception {
    Avalanche a = Sketch.fresh();
    Avalanche.Vertex v = a.makeVertex(2, 2, 2);
    Sketch.ctrl('a');
    Sketch.press("Center of Mass"); // off: scale about the origin
    Sketch.press("Scale");
    // In FRONT the across drag of 100 scales x by 1.001^100 and the upward drag of 50 scales y by
    // 1.001^50; z is left alone.
    Sketch.drag(FRONT, 0, 0, 100, -50);
    assertVertex(2 * (float) Math.pow(1.001, 100), 2 * (float) Math.pow(1.001, 50), 2, v);
    v.x = v.y = 2;
    // Holds ctrl through keyPressed() and keyReleased() rather than Sketch.hold, and with it the
    // TOP drag scales only along the axis the drag mostly follows.
    a.key = PApplet.CODED;
    a.keyCode = PApplet.CONTROL;
    a.keyPressed();
    Sketch.drag(TOP, 0, 0, 100, -10);
    a.keyReleased();
    assertVertex(2 * (float) Math.pow(1.001, 100), 2, 2, v); // mostly across: only the across axis
    v.x = 10;
    v.y = v.z = 0;
    Sketch.press("Rotate");
    // A drag of 100 pixels to the left turns (10, 0, 0) by one radian about the FRONT view's axis,
    // to (10 cos 1, -10 sin 1, 0).
    Sketch.drag(FRONT, 0, 0, -100, 0);
    assertVertex(10 * (float) Math.cos(1), -10 * (float) Math.sin(1), 0, v);
  }

  @Test
  void faceMakesAFaceOfThreeSelectedVerticesOrRemovesThatFaceAndUndoRevertsBoth() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Place");
    // The three clicks place (0, 5, 0), (5, -5, 0) and (-5, -5, 0).
    Sketch.click(FRONT, 0, -50);
    Sketch.click(FRONT, -50, 50);
    Sketch.click(FRONT, 50, 50);
    Sketch.press("Select Vertex");
    Sketch.ctrl('a');
    Sketch.press("Face");
    assertEquals(1, a.faces.size());
    // Undo removes the face but keeps its three vertices.
    Sketch.ctrl('z');
    assertEquals(0, a.faces.size());
    assertEquals(3, a.vertices.size());
    Sketch.press("Face");
    Avalanche.Face f = a.faces.get(0);
    // Pressing Face with the same three vertices selected removes the existing face instead of
    // making a second one.
    Sketch.press("Face");
    assertEquals(0, a.faces.size());
    // Undoing the removal brings back the same Face object, not a copy.
    Sketch.ctrl('z');
    assertEquals(List.of(f), a.faces);
    Sketch.hold(PApplet.CONTROL);
    Sketch.click(FRONT, 0, -50);
    Sketch.hold(0);
    Sketch.press("Face"); // two vertices make no face
    assertEquals(List.of(f), a.faces);
  }

  @Test
  void cubeAndSphereHotkeysAddTheirMeshesAndTheSphereRingsAreSymmetric() throws Exception {
    Avalanche a = Sketch.fresh();
    // Holding '/' by hand rather than through Sketch.hotkey lets the test let go while it holds
    // the sketch's monitor.
    a.key = '/';
    a.keyPressed = true;
    Thread.sleep(100);
    synchronized (a) { // as while a frame is drawn: the sidebar's thread waits for it
      a.keyPressed = false;
      Thread.sleep(100);
      assertEquals(0, a.vertices.size());
    }
    // Once the monitor is released, the sidebar thread acts on the press and adds the cube's 8
    // corners and 12 triangles.
    Thread.sleep(100);
    a.key = PApplet.CODED;
    assertEquals(8, a.vertices.size());
    assertEquals(12, a.faces.size());
    // Clears the model again before the sphere; a is still the same sketch object.
    Sketch.fresh();
    a.commandBox.focused = true; // hotkeys wait while a text box has focus
    Sketch.hotkey('.');
    a.commandBox.focused = false;
    assertEquals(0, a.vertices.size());
    Sketch.hotkey('.');
    // The expected sphere has two poles plus 49 rings of 15 vertices, a 15-triangle fan at each
    // pole and 30 triangles between each pair of neighbouring rings: 737 vertices and 1470 faces.
    assertEquals(2 + 49 * 15, a.vertices.size());
    assertEquals(15 + 48 * 30 + 15, a.faces.size());
    // Each triangle must have non-zero area: the cross product of two of its edges must be longer
    // than 1e-4.
    for (Avalanche.Face f : a.faces) {
      org.joml.Vector3f e1 = new org.joml.Vector3f(f.v2.v.x - f.v1.v.x, f.v2.v.y - f.v1.v.y, f.v2.v.z - f.v1.v.z);
      org.joml.Vector3f e2 = new org.joml.Vector3f(f.v3.v.x - f.v1.v.x, f.v3.v.y - f.v1.v.y, f.v3.v.z - f.v1.v.z);
      assertTrue(e1.cross(e2).length() > 1e-4);
    }
    // x coordinates rounded to hundredths must take 51 distinct values that mirror about zero,
    // with 0.96 the largest below 1.
    java.util.TreeSet<Long> xs = new java.util.TreeSet<>();
    a.vertices.forEach(v -> xs.add(Math.round(v.x * 100.0)));
    assertEquals(51, xs.size());
    xs.forEach(x -> assertTrue(xs.contains(-x), "" + x));
    assertEquals(96, xs.lower(100L));
  }

  @Test
  void toggleNormalGivesSelectedFacesTheirFlatNormalOrTakesItAway() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    Sketch.click(FRONT, 3, -5);
    Sketch.press("Toggle Normal");
    // Only the selected face's three records get a normal.
    for (Avalanche.Face f : a.faces) {
      assertEquals(f.selected, f.v1.hasNormal && f.v2.hasNormal && f.v3.hasNormal);
    }
    Avalanche.Face f = a.faces.stream().filter(x -> x.selected).findFirst().get();
    // The flat normal of a triangle on the z = 1 side points along z.
    assertEquals(1, Math.abs(f.v3.nz), 1e-6);
    assertEquals(0, f.v3.nx, 1e-6);
    Sketch.press("Toggle Normal");
    assertFalse(f.v1.hasNormal);
  }

  @Test
  void joinVertsMakesOneVertexAtTheirCentreAndFacesFollowIt() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.click(FRONT, -10, -10); // (1, 1, 1) and (1, 1, -1)
    assertTrue(Sketch.button("Join Verts").visible);
    Sketch.press("Join Verts");
    // The two corners become one vertex, appended after the six that remain.
    assertEquals(7, a.vertices.size());
    Avalanche.Vertex joined = a.vertices.get(6);
    assertVertex(1, 1, 0, joined);
    int onJoined = 0;
    // Every face corner must point at a vertex still in the list, and the 8 corner references that
    // used either joined corner now use the new vertex.
    for (Avalanche.Face f : a.faces) {
      for (Avalanche.VertexRecord r : new Avalanche.VertexRecord[] {f.v1, f.v2, f.v3}) {
        assertTrue(a.vertices.contains(r.v));
        if (r.v == joined) onJoined++;
      }
    }
    assertEquals(8, onJoined);
  }

  @Test
  void vertexEditorShowsTheSingleSelectedVertexAndMovesItToTheTypedValue() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Place");
    Sketch.click(FRONT, 30, -20);
    Sketch.press("Select Vertex");
    Sketch.click(FRONT, 30, -20);
    // With one vertex selected the editor is visible, and whole numbers show without a decimal
    // part.
    assertTrue(a.vEditor.x.visible);
    assertEquals(List.of("-3", "2", "0"), List.of(a.vEditor.x.t, a.vEditor.y.t, a.vEditor.z.t));
    // Sketch.enter waits for the box to lose focus, so the vertex has moved by the time it
    // returns.
    Sketch.enter(a.vEditor.y, "7.5");
    assertVertex(-3, 7.5f, 0, a.vertices.get(0));
  }

  @Test
  void faceEditorShowsAndEditsTheNormalsAndUvsOfTheSingleSelectedFace() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    Sketch.click(FRONT, 3, -5);
    // Apply A Material gives the face normals and texture coordinates, which the face editors then
    // show.
    Sketch.press("Apply A Material");
    Avalanche.Face f = a.singleSelectedFace;
    assertTrue(f.selected);
    assertTrue(a.n1Editor.x.visible && a.t3Editor.y.visible);
    // The expected text is made through a.floatToString, so it uses the sketch's own number
    // formatting.
    assertEquals(a.floatToString(f.v1.nz), a.n1Editor.z.t);
    assertEquals(a.floatToString(f.v2.ty), a.t2Editor.y.t);
    Sketch.enter(a.n2Editor.x, "0.5");
    assertEquals(0.5f, f.v2.nx);
    Sketch.enter(a.t3Editor.y, "0.25");
    assertEquals(0.25f, f.v3.ty);
  }

  @Test
  void applyAMaterialThenItsEditorsColourPickerThumbnailAndDropDown() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    Sketch.ctrl('a');
    // With faces selected, the Apply A Material button is visible.
    assertTrue(Sketch.button("Apply A Material").visible);
    Sketch.press("Apply A Material");
    Avalanche.Material m = a.materials.get("Avalanche1");
    a.faces.forEach(f -> assertTrue(f.m == m && f.v1.hasNormal && f.v3.hasTexture));
    assertEquals(List.of("Avalanche1"), a.materialSelector.options);
    assertTrue(a.materialSelector.visible && a.kdEditor.x.visible);

    Sketch.enter(a.kdEditor.x, "0.5");
    assertEquals(0.5f, m.Kd.x);
    Avalanche.TextBox ks = a.ksEditor.x;
    // The test expects the colour swatch at (190, -7) from the Ks text box's corner; clicking it
    // opens the picker.
    Sketch.uiClick(ks.x + 190, ks.y - 7); // the swatch
    assertTrue(a.ksEditor.cp.visible);
    Avalanche.ColorPicker cp = a.ksEditor.cp;
    // A click inside the picker sets Ks to the picker's r, g and b divided by 255.
    Sketch.uiClick(cp.x + 60, cp.y + 80);
    assertTrue(m.Ks.y > 0.4f, "" + m.Ks);
    assertEquals(new org.joml.Vector3f(cp.r, cp.g, cp.b).div(255), m.Ks);
    Sketch.uiClick(cp.x + 121, cp.y + 151); // close
    assertFalse(cp.visible);

    // With a diffuse texture set, reselecting the face shows that image in the material panel.
    m.texture_diffuse = a.createImage(2, 2, PApplet.RGB);
    Sketch.click(FRONT, 3, -5);
    assertSame(m.texture_diffuse, a.materialDiffuseImage.image);

    // Adds a second material by hand; resetMaterials makes the selector list it.
    Avalanche.Material other = a.new Material("Other");
    other.Ka.set(0.3f, 0, 0);
    a.materials.put("Other", other);
    a.resetMaterials();
    Avalanche.DropDownList d = a.materialSelector;
    // Opens the drop-down, in which row i + 1 below its top holds option i, so the second click
    // picks "Other".
    Sketch.uiClick(d.x + 50, d.y + 10);
    assertTrue(d.open);
    Sketch.uiClick(a.kdEditor.x.x + 68, d.y + d.h * (d.options.indexOf("Other") + 1) + 12);
    Avalanche.Face f = a.singleSelectedFace;
    assertEquals("Other", f.m.name);
    // Only the single selected face takes the new material; its Ka shows in the editor, and with
    // no texture the image is cleared.
    a.faces.forEach(x -> assertEquals(x == f ? "Other" : "Avalanche1", x.m.name));
    assertEquals("0.3", a.kaEditor.x.t);
    assertNull(a.materialDiffuseImage.image);

    for (String n : List.of("P", "Q", "R")) a.materials.put(n, a.new Material(n));
    a.resetMaterials(); // five: the list shows four and scrolls
    Sketch.uiClick(d.x + 50, d.y + 10);
    a.mouseY = d.y + d.h * 2 + 12; // over the open list
    // One wheel step over the open list scrolls it by one row, so the fourth visible row holds
    // option 4, the last of the five.
    a.mouseWheel(new processing.event.MouseEvent(null, 0, processing.event.MouseEvent.WHEEL, 0, a.mouseX, a.mouseY, PApplet.LEFT, 1));
    Thread.sleep(100);
    Sketch.uiClick(a.kdEditor.x.x + 68, d.y + d.h * 4 + 12); // the fourth row, now the last option
    assertEquals(d.options.get(4), f.m.name);
  }

  @Test
  void commandBoxRunsRandompointsAndClears() throws Exception {
    Avalanche a = Sketch.fresh();
    // A known command runs and empties the box; an unknown one leaves the model as it was and
    // still empties the box.
    Sketch.enter(a.commandBox, "randompoints");
    assertEquals(100, a.vertices.size());
    assertEquals("", a.commandBox.t);
    Sketch.enter(a.commandBox, "nothing");
    assertEquals(100, a.vertices.size());
    assertEquals("", a.commandBox.t);
  }

  @Test
  void deleteRemovesSelectedFacesAndVerticesWithTheirFacesAndUndoBringsThemBack() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    List<Avalanche.Face> cube = List.copyOf(a.faces);
    Sketch.click(FRONT, -10, -10);
    a.commandBox.focused = true; // Del while typing is the text box's
    // 127 is Delete, passed as both the char and the key code.
    Sketch.type((char) 127, 127);
    a.commandBox.focused = false;
    assertEquals(8, a.vertices.size());
    Sketch.type((char) 127, 127);
    // Deleting the two selected corners removes them and the six triangles that use either one.
    assertEquals(6, a.vertices.size());
    assertEquals(6, a.faces.size());
    Sketch.ctrl('z');
    assertEquals(8, a.vertices.size());
    // Undo restores the same Face objects as before.
    assertTrue(a.faces.containsAll(cube) && a.faces.size() == 12);
    Sketch.press("Select Face");
    Sketch.click(FRONT, 3, -5);
    // Deleting a selected face removes only that face and keeps every vertex.
    Sketch.type((char) 127, 127);
    assertEquals(11, a.faces.size());
    assertEquals(8, a.vertices.size());
  }
}
