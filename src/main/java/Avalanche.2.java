import java.util.ArrayList;
import java.util.HashMap;
import java.util.prefs.Preferences;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

public class Avalanche extends PApplet {
  
  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;

  ArrayList<Window> windows;
  
  HashMap<String, Material> materials;
  
  public interface Thunk {
    void apply();
  }
  
  public void setup() {
    prefs = Preferences.userRoot().node(this.getClass().getName());
    if(prefs.getBoolean("SplashSeen", false)) {
      splashActive = false;
    }
    
    surface.setTitle("Avalanche 3D Editor");
    frameRate(30);
    surface.setResizable(true);
    registerMethod("pre", this);
  
    vertices = new ArrayList<Vertex>();
    faces = new ArrayList<Face>();
    windows = new ArrayList<Window>();
    materials = new HashMap<String, Material>();
    keyDown = new boolean[1024];
    keyCodeDown = new boolean[1024];
    lastKeyDown = new boolean[1024];
    lastKeyCodeDown = new boolean[1024];
    
    int uiY = 10;
    
    final PApplet myThis = this;
    
    new Button("Open", "o", false, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { openFile(myThis); }
    }, null);
    new Button("Save", "p", false, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { saveFile(myThis); }
    }, null);
    uiY += 25;
    
    uiY += 7;
    new Line(uiY, null);
    uiY += 7;
    
    new Button("Place", "1", false, "Mode", width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { mode = 1; }
    }, null);
    new Button("Select Vertex", "2", false, "Mode", width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { clearSelected(); mode = 2; }
    }, null).selected = true;
    uiY += 32;
    
    new Button("Select Face", "3", false, "Mode", width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { clearSelected(); mode = 3; }
    }, null);
    new Button("Move", "4", false, "Mode", width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { mode = 4; }
    }, null);
    uiY += 32;
    new Button("Scale (All)", "5", false, "Mode", width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { mode = 5; }
    }, null);
    new Button("Scale", "6", false, "Mode", width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { mode = 6; }
    }, null);
    uiY += 32;
    new Button("Rotate", "7", false, "Mode", width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { mode = 7; }
    }, null);

    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    
    snapToGridCheckbox = new Button("Snap To Grid", "g", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    centerOfMassCheckbox = new Button("Center of Mass", "h", true, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    centerOfMassCheckbox.selected = true;
    
    uiY += 32;
    darkModeCheckbox = new Button("Dark Mode", "i", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    darkModeCheckbox.selected = true;
    selectBackFacingCheckbox = new Button("Back Facing", "o", true, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    selectBackFacingCheckbox.selected = true;
    
    uiY += 32;
    fullScreenCheckbox = new Button("3D Only", "=", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { toggleFullScreen(); }
    }, null);
    
    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    new Label("SHOW", uiY, null);
    uiY += 15;
    
    showVerticesCheckbox = new Button("Vertices", "z", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showVerticesCheckbox.selected = true;
    showEdgesCheckbox = new Button("Edges", "x", true, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showEdgesCheckbox.selected = true;
    
    uiY += 32;
    showFacesCheckbox = new Button("Faces", "c", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showFacesCheckbox.selected = true;
    showLightingCheckbox = new Button("Light", "v", true, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showLightingCheckbox.selected = true;
    
    uiY += 32;
    showNormalsCheckbox = new Button("Normals", "b", true, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showNormalsCheckbox.selected = true;
    showTexturesCheckbox = new Button("Texture", "n", true, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { }
    }, null);
    showTexturesCheckbox.selected = true;
    
    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    
    new Button("Face", "f", false, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { addFace(); }
    }, null);
    uiY += 32;
    
    new Button("Cube", "/", false, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { makeCube(); }
    }, null);
    new Button("Sphere", ".", false, null, width - 240 + 10 + 110, uiY, 100, 25, new Thunk() {
      public void apply() { makeSphere(); }
    }, null);
    uiY += 32;
    
    new Button("Toggle Normal", "\\", false, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { toggleNormals(); }
    }, null);
    uiY += 32;
    
    new Line(uiY, null);
    uiY += 7;
    
    editLabel = new Label("EDIT", uiY, null);
    uiY += 30;
    
    int headOfGroupY = uiY;
    vertexEditGroup = new UIGroup();
    multipleVertexEditGroup = new UIGroup();
    
    new Button("Join Verts", "j", false, null, width - 240 + 10, uiY, 100, 25, new Thunk() {
      public void apply() { joinVerts(); }
    }, multipleVertexEditGroup);
    uiY += 39;
    vEditor = new VectorEditor("X", "Y", "Z", true, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedVertexPosition(); }
    }, vertexEditGroup);
    
    faceEditGroup = new UIGroup();
    n1Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    n2Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    n3Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    
    uiY += 40;
    t1Editor = new VectorEditor("U", "V", "", false, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    t2Editor = new VectorEditor("U", "V", "", false, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    t3Editor = new VectorEditor("U", "V", "", false, false, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    
    //Material section.
    uiY += 40;
        
    materialEditGroup = new UIGroup();
    new Line(uiY, materialEditGroup);
    uiY += 7;
    new Label("MATERIAL", uiY, materialEditGroup);
    uiY += 30;
    
    int savedUIY = uiY;
    
    uiY += 40;
    kaEditor = new VectorEditor("AR", "AG", "AB", true, true, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    kdEditor = new VectorEditor("DR", "DG", "DB", true, true, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    ksEditor = new VectorEditor("SR", "SG", "SB", true, true, width - 240 + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    
    ArrayList<String> materialNames = new ArrayList<String>();
    materialSelector = new DropDownList(materialNames, width - 240 + 10, savedUIY, 200, 25, new Thunk() {
      public void apply() { updateMaterialChoice(); }
    }, materialEditGroup);
    
    materialDiffuseImage = new UIImage(width - 240 + 10, uiY, 30, 30, materialEditGroup);
    
    newMaterialGroup = new UIGroup();
    new Button("Apply A Material", "m", false, null, width - 240 + 10, headOfGroupY, 210, 25, new Thunk() {
      public void apply() { addMaterial(); }
    }, newMaterialGroup);
    newMaterialGroup.setVisible(false);
    
    
    
    commandBox = new TextBox("", "COMMAND", width - 240 + 10, height - 27, 220, 25, new Thunk() {
      public void apply() { executeCommand(); }
    }, null);
    commandBox.anchorBottom = true;
    
    final int windowWidth = (width - 240) / 2 - 5;
    final int windowHeight = height / 2 - 5;
    windows.add(new Window(0, 0, windowWidth, windowHeight, 1));
    windows.add(new Window(windowWidth + 5, 0, windowWidth, windowHeight, 3));
    windows.add(new Window(0, windowHeight + 5, windowWidth, windowHeight, 2));
    windows.add(new Window(windowWidth + 5, windowHeight + 5, windowWidth, windowHeight, 4));
    
    updateSelected();
    mode = 2; //Start on the 'Select Vertex' mode.
    
    registerCommands();
    thread("updateUI");
    
    textSize(12);
  }
  
  boolean splashActive = true;
  
  class UIGroup extends UIElement {
    private ArrayList<UIElement> elements = new ArrayList<UIElement>();
    
    UIGroup() {
      super();
    }
    
    UIGroup(UIGroup g) {
      super(g);
    }
    
    public void add(UIElement e) {
      elements.add(e);
    }
    
    public void setVisible(boolean b) {
      for(int i = elements.size()-1; i>=0; i--) {
        UIElement e = elements.get(i);
        e.setVisible(b);
      }
    }
  }
  
  class Label extends UIElement {
    String t;
    Label(String tIn, int yIn, UIGroup g) {
      super(g);
      y = yIn;
      t = tIn;
    }
    
    public void draw() {
      fill(0, 0, 0);
      text(t, width - 240 + 5, y, 240, 20);
    }
  }
  
  class Line extends UIElement {
    Line(int yIn, UIGroup g) {
      super(g);
      y = yIn;
    }
    
    public void draw() {
      stroke(0, 0, 0);
      strokeWeight(2);
      line(width - 240, y, width, y);
    }
  }
  
  class UIImage extends UIElement {
    int w, h;
    PImage image;
    
    UIImage(int xIn, int yIn, int wIn, int hIn, UIGroup group) {
      super(group);
      x = xIn;
      y = yIn;
      w = wIn;
      h = hIn;
    }
    
    public void draw() {
      fill(228, 228, 228);
      rect(x - 2, y - 2, w + 4, h + 4);
      if(image != null) {
        image(image, x, y, w, h);
      }
    }
  }
  
  class Vertex {
    float x, y, z;
    boolean selected;
  
    Vertex(float inX, float inY, float inZ) {
      x = (float) inX;
      y = (float) inY;
      z = (float) inZ;
      selected = false;
    }
    
  }
    
  class Face {
    VertexRecord v1, v2, v3;
    boolean selected;
    Material m;
    
    Face(Vertex inV1, Vertex inV2, Vertex inV3) {
      v1 = new VertexRecord(inV1);
      v2 = new VertexRecord(inV2);
      v3 = new VertexRecord(inV3);
      selected = false;
      m = null;
    }
    
    Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3) {
      v1 = inV1;
      v2 = inV2;
      v3 = inV3;
      selected = false;
    }
    
    Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3, Material mIn) {
      v1 = inV1;
      v2 = inV2;
      v3 = inV3;
      m = mIn;
      selected = false;
    }
  }

  class UndoFaceAddition extends UndoRecord {
    Face addedFace;
    UndoFaceAddition(Face f) {
      super();
      addedFace = f;
    }
    
    public void undo() {
      faces.remove(addedFace);
    }
  }
  
  UIGroup vertexEditGroup, multipleVertexEditGroup, faceEditGroup, materialEditGroup, newMaterialGroup;
  
  Button snapToGridCheckbox;
  Button centerOfMassCheckbox;
  
  Button showVerticesCheckbox;
  Button showEdgesCheckbox;
  Button showFacesCheckbox;
  Button showLightingCheckbox;
  Button showNormalsCheckbox;
  
  Button darkModeCheckbox;
  Button showTexturesCheckbox;
  Button selectBackFacingCheckbox;
  
  Button fullScreenCheckbox;
  
  UIImage materialDiffuseImage;
  
  VectorEditor vEditor, n1Editor, n2Editor, n3Editor, t1Editor, t2Editor, t3Editor, kaEditor, kdEditor, ksEditor;
  TextBox commandBox;
  Label editLabel;
  DropDownList materialSelector;

  int mode; //1=place, 2=select individual vertex, 3=select face, 4=move, 5=scaleAll, 6=scale, 7=rotate.

  public void mouseWheel(MouseEvent event) {
    uiMouseWheel(event);
    
    for(Window w: windows) {
      w.mouseWheel(event);
    }
  }

  boolean dragWithoutPressInvalidatesClick = false;
  
  public void mouseClicked() {
    if(splashActive) {
      prefs.putBoolean("SplashSeen", true);
      splashActive = false;
      return;
    }
    
    if(uiTakesMouseInput()) return;
    if(dragWithoutPressInvalidatesClick) {
      dragWithoutPressInvalidatesClick = false;
      if(mode != 1)
        return;
    }
    
    for(Window w: windows) {
      w.mouseClicked();
    }
  }
  
  public void mousePressed() {
    if(uiTakesMouseInput()) return;
    dragWithoutPressInvalidatesClick = false;
    for(Window w: windows) {
      w.mousePressed();
    }
  }
  
  public void mouseDragged() {
    if(uiTakesMouseInput()) return;
    dragWithoutPressInvalidatesClick = true;
    for(Window w: windows) {
      w.mouseDragged();
    }
  }
  
  public void mouseReleased() {
    if(uiTakesMouseInput()) return;
    for(Window w: windows) {
      w.mouseReleased();
    }
  }
  
  boolean[] keyDown, lastKeyDown, keyCodeDown, lastKeyCodeDown;
  
  public void keyPressed() {
    if(key < 1024) {
      lastKeyDown[key] = keyDown[key];
      keyDown[key] = true;
    }
    if(keyCode >= 0 && keyCode < 1024) {
      lastKeyCodeDown[keyCode] = keyCodeDown[keyCode];
      keyCodeDown[keyCode] = true;
    }


    if(!uiTakesKeyInput()) {
      for(Window w: windows) {
        w.keyPressed();
      }
    }
    if(key == ESC) //Keep ESC from closing the sketch.
      key = 0;
    
    if(key == CODED && keyCode == CONTROL)
      ctrlPressed = true;
  }
  
  boolean ctrlPressed = false;
  
  public void keyReleased() {

    if(key < 1024) {
      lastKeyDown[key] = keyDown[key];
      keyDown[key] = false;
    }
    if(keyCode >= 0 && keyCode < 1024) {
      lastKeyCodeDown[keyCode] = keyCodeDown[keyCode];
      keyCodeDown[keyCode] = false;
    }


    for(Window w: windows) {
      w.keyReleased();
    }
    
    if(key == CODED && keyCode == CONTROL)
      ctrlPressed = false;
    
    if(ctrlPressed && keyCode == 90) //ctrl-z
      undo();
    
    if(ctrlPressed && keyCode == 65) //ctrl-a
      if(mode == 3) {
        for(int i = faces.size()-1; i>=0; i--) {
          Face f = faces.get(i);
          f.selected = true;
        }
      } else {
        for(int i = vertices.size()-1; i>=0; i--) {
          Vertex v = vertices.get(i);
          v.selected = true;
        }
      }
      
    if(key == 127) {
      UndoRecordDeletion urd = new UndoRecordDeletion();
      for(int i = faces.size()-1; i>=0; i--) {
        Face f = faces.get(i);
        if(f.selected || f.v1.v.selected || f.v2.v.selected || f.v3.v.selected) {
          f.selected = false;
          urd.addFace(f);
          faces.remove(f);
        }
      }
      
      for(int i = vertices.size()-1; i>=0; i--) {
        Vertex v = vertices.get(i);
        if(v.selected) {
          v.selected = false;
          urd.addVertex(v);
          vertices.remove(v);
        }
      }
    }
  }

  public void addFace() {
    ArrayList<Vertex> selected = new ArrayList<Vertex>();
    for(int i = vertices.size()-1; i>=0; i--) {
      Vertex v = vertices.get(i);
      if(v.selected) selected.add(v);
    }
    if(selected.size() == 3) {
      for(int i = faces.size()-1; i>=0; i--) {
        Face f = faces.get(i);
        if(selected.contains(f.v1.v) && selected.contains(f.v2.v) && selected.contains(f.v3.v)) {
          new UndoRecordDeletion().addFace(f); //Existing face: remove it instead.
          faces.remove(f);
          return;
        }
      }
    
      Face newFace = new Face(selected.get(0), selected.get(1), selected.get(2));
      new UndoFaceAddition(newFace);
      faces.add(newFace);
    }
  }
  
  Preferences prefs;
}
