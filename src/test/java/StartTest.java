/*
 * Starts the sketch through Sketch.get and checks the first screen: the window title, the order of
 * the four viewports, the sidebar buttons, where the command box sits and the splash, then the
 * layout after a resize. The splash check holds only before Sketch.fresh has run, since fresh
 * clicks the splash away and get clears the SplashSeen preference only when it first starts the
 * sketch.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(0)
class StartTest {
  @Test
  void startShowsViewsSidebarAndSplashThatOneClickDismisses() throws Exception {
    Avalanche a = Sketch.get();
    assertEquals("Avalanche 3D Editor", ((com.jogamp.newt.opengl.GLWindow) a.getSurface().getNative()).getTitle());
    int[] types = new int[4];
    for (int i = 0; i < 4; i++) types[i] = a.windows.get(i).viewType;
    // Viewports in a.windows run FRONT, LEFT, TOP, PERSPECTIVE.
    assertArrayEquals(new int[] {1, 3, 2, 4}, types);
    assertEquals("FRONT", Avalanche.VIEW_NAMES[types[0]]);
    assertEquals("LEFT", Avalanche.VIEW_NAMES[types[1]]);
    assertEquals("PERSPECTIVE", Avalanche.VIEW_NAMES[types[3]]);
    for (String b : new String[] {"Open", "Save", "Place", "Select Vertex", "Cube", "Sphere", "Face", "3D Only"}) {
      assertTrue(Sketch.button(b).visible, b);
    }
    // The sidebar is 240 pixels wide at the right, and the command box sits 10 pixels inside it.
    assertEquals(a.width - 240 + 10, a.commandBox.x);

    assertTrue(a.splashActive);
    assertTrue(a.uiTakesMouseInput());
    a.mouseClicked();
    assertFalse(a.splashActive);
    // Dismissing the splash stores SplashSeen in the user preferences.
    assertTrue(Preferences.userRoot().node("Avalanche").getBoolean("SplashSeen", false));
  }

  @Test
  void resizingRelaysViewportsAndSidebar() throws Exception {
    Avalanche a = Sketch.get();
    int oldWidth = a.width, oldHeight = a.height;
    a.getSurface().setSize(oldWidth - 200, oldHeight - 100);
    // The new size reaches width only as frames are drawn, so frames are drawn until it changes,
    // then one more.
    for (int i = 0; i < 50 && a.width == oldWidth; i++) Sketch.frame();
    Sketch.frame();
    assertEquals(oldWidth - 200, a.width);
    // Each viewport takes half the space left of the sidebar, less a 5-pixel gap.
    int half = (a.width - 240) / 2 - 5;
    assertEquals(half, a.windows.get(0).w);
    assertEquals(half + 5, a.windows.get(1).x);
    assertEquals((a.height / 2) - 5, a.windows.get(2).h);
    assertEquals(a.width - 240 + 10, a.commandBox.x);
    assertEquals(a.height - 27, a.commandBox.y);
    a.getSurface().setSize(oldWidth, oldHeight); // the other tests work at the starting size
    for (int i = 0; i < 50 && a.width != oldWidth; i++) Sketch.frame();
    Sketch.frame();
  }
}
