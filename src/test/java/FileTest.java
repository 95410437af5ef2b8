/*
 * Checks reading and writing model files through the sketch's Open and Save buttons, with
 * Sketch.choose answering the file chooser with a file in a JUnit temporary folder. OBJ and STL
 * files written by Save are opened again into a fresh model and compared with the model as it was
 * before saving, using text forms of its faces and vertices. printedWhile swaps System.out for a
 * buffer, so a test can read what Open or Save printed, such as the FBX reader's dump or a save
 * error.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PImage;

class FileTest {
  /**
   * JUnit creates a new empty folder for each test and fills this field with it.
   */
  @TempDir
  File dir;

  File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  /** What the console shows while Open or Save reads or writes f. */
  static String printedWhile(String label, File f) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, so everything printed is in the buffer when choose returns; the finally
    // block restores the console even if choose throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Sketch.choose(label, f);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  void openObjReadsFacesNormalsUvsAndTheMaterialsBesideIt() throws Exception {
    Avalanche a = Sketch.fresh();
    BufferedImage tex = new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB);
    tex.setRGB(1, 2, 0x00ff00);
    ImageIO.write(tex, "png", new File(dir, "tex.png"));
    write("cube.mtl", "newmtl red\nKa 0.1 0.2 0.3\nKd 1 0 0\nKs 0.5 0.6 0.7\nmap_Kd tex.png\n");
    // The single face line has four corners, which Open splits into two triangles.
    File obj = write("cube.obj", "mtllib cube.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
        + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\nusemtl red\nf 1/1/1 2/2/1 3/3/1 4/4/1\n");
    Sketch.choose("Open", obj);

    assertEquals(4, a.vertices.size());
    assertEquals(2, a.faces.size());
    Avalanche.Material red = a.materials.get("red");
    assertNotNull(red);
    assertEquals(List.of("red"), a.materialSelector.options);
    assertEquals(new Vector3f(0.1f, 0.2f, 0.3f), red.Ka);
    assertEquals(new Vector3f(1, 0, 0), red.Kd);
    assertEquals(new Vector3f(0.5f, 0.6f, 0.7f), red.Ks);
    assertEquals(3, red.texture_diffuse.height);
    // The png's green pixel at (1, 2) reads back with full alpha.
    assertEquals(0xff00ff00, red.texture_diffuse.get(1, 2));
    Avalanche.Face second = a.faces.get(1); // the quad's second half: corners 1, 3, 4
    assertSame(red, second.m);
    assertSame(a.faces.get(0).m, red);
    assertSame(a.vertices.get(0), second.v1.v);
    assertSame(a.vertices.get(3), second.v3.v);
    // The fourth corner uses vt 4, which is (0, 1), and the shared normal vn 1.
    assertEquals(0f, second.v3.tx);
    assertEquals(1f, second.v3.ty);
    assertTrue(second.v3.hasNormal);
    assertEquals(1f, second.v3.nz);
  }

  /**
   * Each face becomes a string of its material name, or "-" without one, and its three corners,
   * adding normal and texture coordinates only when present; the set makes the comparison ignore
   * face order.
   */
  static Set<String> faces(Avalanche a) {
    Set<String> s = new HashSet<>();
    for (Avalanche.Face f : a.faces) {
      String t = f.m == null ? "-" : f.m.name;
      for (Avalanche.VertexRecord r : new Avalanche.VertexRecord[] {f.v1, f.v2, f.v3}) {
        t += " " + r.v.x + "," + r.v.y + "," + r.v.z + (r.hasNormal ? " n" + r.nx + "," + r.ny + "," + r.nz : "")
            + (r.hasTexture ? " t" + r.tx + "," + r.ty : "");
      }
      s.add(t);
    }
    return s;
  }

  /**
   * Vertices keep their list order, so a round trip must keep vertex order as well.
   */
  static List<String> vertices(Avalanche a) {
    List<String> l = new ArrayList<>();
    for (Avalanche.Vertex v : a.vertices) l.add(v.x + "," + v.y + "," + v.z);
    return l;
  }

  @Test
  void savedObjOpensAgainAsTheSameModelAndMaterials() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    Sketch.ctrl('a');
    Sketch.press("Apply A Material");
    Avalanche.Material m = a.materials.get("Avalanche1");
    m.Kd.set(0.25f, 0.5f, 1);
    m.Ka.set(0.1f, 0, 0);
    m.Ks.set(0, 0, 0.75f);
    m.texture_diffuse = a.createImage(4, 2, PApplet.RGB);
    m.texture_diffuse.set(3, 1, 0xff123456);
    Set<String> faces = faces(a);
    List<String> vertices = vertices(a);

    Sketch.choose("Save", new File(dir, "model.obj"));
    // Saving model.obj also writes model.mtl and the diffuse texture as
    // model_Avalanche1_diffuse.png beside it.
    assertTrue(new File(dir, "model.mtl").exists());
    assertTrue(new File(dir, "model_Avalanche1_diffuse.png").exists());

    Sketch.fresh();
    Sketch.choose("Open", new File(dir, "model.obj"));
    assertEquals(vertices, vertices(a));
    assertEquals(faces, faces(a));
    Avalanche.Material back = a.materials.get("Avalanche1");
    assertNotSame(m, back);
    assertEquals(m.Ka, back.Ka);
    assertEquals(m.Kd, back.Kd);
    assertEquals(m.Ks, back.Ks);
    assertEquals(0xff123456, back.texture_diffuse.get(3, 1));
  }

  @Test
  void savedStlOpensAgainAsTheSameTrianglesAndNormals() throws Exception {
    Avalanche a = Sketch.fresh();
    Sketch.press("Cube");
    Sketch.press("Select Face");
    Sketch.ctrl('a');
    // Every face gets its flat normal first, so the saved triangles carry the normals the face
    // sets are compared on.
    Sketch.press("Toggle Normal");
    Set<String> faces = faces(a);
    Sketch.choose("Save", new File(dir, "cube.stl"));
    // Binary STL is an 80-byte header and a 4-byte triangle count, then 50 bytes for each of the
    // 12 triangles: 684 bytes.
    assertEquals(84 + 12 * 50, new File(dir, "cube.stl").length());

    Sketch.fresh();
    Sketch.choose("Open", new File(dir, "cube.stl"));
    // STL stores each triangle's three corners separately, so 12 triangles open as 36 vertices.
    assertEquals(36, a.vertices.size());
    assertEquals(faces, faces(a));

    // The missing folder makes the write fail.
    String printed = printedWhile("Save", new File(dir, "missing/cube.stl"));
    assertTrue(printed.contains("exception"), printed); // not a silent failure
  }

  @Test
  void openFbxPrintsTheVersionNodeAndItsProperty() throws Exception {
    Avalanche a = Sketch.fresh();
    // 61 bytes: the 23-byte magic and the 4-byte version, then one node record with end offset 61,
    // one property, a 5-byte property list and a 16-byte name, then the property 'I' holding the
    // int 1003.
    ByteBuffer b = ByteBuffer.allocate(61).order(ByteOrder.LITTLE_ENDIAN);
    b.put("Kaydara FBX Binary  \0\u001a\0".getBytes("ISO-8859-1"));
    b.putInt(7400).putInt(61).putInt(1).putInt(5).put((byte) 16).put("FBXHeaderVersion".getBytes());
    b.put((byte) 'I').putInt(1003);
    File fbx = new File(dir, "small.fbx");
    Files.write(fbx.toPath(), b.array());

    List<String> lines = List.of(printedWhile("Open", fbx).split("\\R"));
    assertTrue(lines.contains("FBX version = 7400"), lines.toString());
    assertTrue(lines.contains("name = FBXHeaderVersion"), lines.toString());
    // The dump ends with the property's type code and its value on lines of their own.
    assertEquals(List.of("I", "1003"), lines.subList(lines.indexOf("name = FBXHeaderVersion") + 1, lines.size()));
    assertEquals(1, lines.stream().filter("NODE"::equals).count());
    assertEquals(0, a.vertices.size());
  }
}
