/*
 * Implements an interactive triangle-mesh editor on Processing. A shared list of vertices and
 * faces is edited through four viewports, three axis-aligned orthographic views and one
 * perspective camera, plus a sidebar of hand-built widgets; each face holds three per-corner
 * records with optional normal and texture coordinate, and an optional material. Mouse and key
 * callbacks from the sketch thread fan out to every Window, which uses the global mode to place,
 * select, move, rotate or scale vertices. A background thread started in setup polls each widget's
 * update under the applet's lock, and selection changes funnel through updateSelected, which
 * recomputes the center of mass and picks which edit groups the sidebar shows. Models are read
 * from and written to OBJ with MTL materials and to binary STL, and several edits push an
 * UndoRecord onto a stack that ctrl-z pops.
 */
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.event.MouseEvent;
import processing.opengl.PGraphics3D;
import processing.opengl.PJOGL;
import processing.opengl.PSurfaceJOGL;

public class Avalanche extends PApplet {
  /**
   * A mutable point in model space. Faces refer to the same Vertex object, so moving it moves
   * every face corner that uses it; selected is the per-vertex selection flag read by the
   * viewports and the edit panel.
   */
  class Vertex {
    float x, y, z;
    boolean selected;

    Vertex(float inX, float inY, float inZ) {
      x = inX;
      y = inY;
      z = inZ;
      selected = false;
    }
  }

  /**
   * A triangle whose corners are VertexRecords, so normals and texture coordinates belong to the
   * face corner rather than to the shared Vertex; m stays null until a material is applied or
   * loaded.
   */
  class Face {
    VertexRecord v1;
    VertexRecord v2;
    VertexRecord v3;
    boolean selected;
    Material m;

    /**
     * Wraps each vertex in a fresh record with no normal or texture; used by the primitive
     * builders, addFace and the STL loader.
     */
    Face(Vertex inV1, Vertex inV2, Vertex inV3) {
      v1 = new VertexRecord(inV1);
      v2 = new VertexRecord(inV2);
      v3 = new VertexRecord(inV3);
      selected = false;
      m = null;
    }

    /**
     * Takes existing records as they are; m keeps its default null.
     */
    Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3) {
      v1 = inV1;
      v2 = inV2;
      v3 = inV3;
      selected = false;
    }

    /**
     * Used by the OBJ loader, where mIn is the material named by the last usemtl line, or null.
     */
    Face(VertexRecord inV1, VertexRecord inV2, VertexRecord inV3, Material mIn) {
      v1 = inV1;
      v2 = inV2;
      v3 = inV3;
      m = mIn;
      selected = false;
    }
  }

	/**
	 * One corner of a face: the shared Vertex plus per-corner attributes. The has flags tell the
	 * renderer, the exporters and the edit panel whether nx..nz and tx, ty carry meaning; drawing
	 * and OBJ saving skip the floats while the matching flag is false.
	 */
	class VertexRecord {
		Vertex v;
		boolean hasNormal;
		boolean hasTexture;
		float nx, ny, nz;
		float tx, ty;

		VertexRecord(Vertex vIn) {
			v = vIn;
			hasNormal = false;
			hasTexture = false;
		}

		/**
		 * Sets the flag together with the values so a record does not claim a normal it was never
		 * given; toggleNormals clears the flag directly and leaves the old values in place.
		 */
		public void setNormal(float inNx, float inNy, float inNz) {
			hasNormal = true;
			nx = inNx;
			ny = inNy;
			nz = inNz;
		}

		/**
		 * Values go into OBJ vt lines and are passed to the renderer as UV coordinates in the 0..1
		 * range, since Window.draw sets textureMode(NORMAL).
		 */
		public void setTexture(float inTx, float inTy) {
			hasTexture = true;
			tx = inTx;
			ty = inTy;
		}
	}

	/**
	 * Named material as read from or written to an MTL file. Ka, Kd and Ks hold ambient, diffuse
	 * and specular colours in 0..1 per channel, multiplied by 255 when drawing; texture_diffuse is
	 * the optional map_Kd image.
	 */
	class Material {
		String name;
		Vector3f Ka, Kd, Ks;
		PImage texture_diffuse;

		/**
		 * Colours start as zero vectors, black, until Ka/Kd/Ks lines or the colour editors fill
		 * them in.
		 */
		Material(String nameIn) {
			name = nameIn;
			Ka = new Vector3f();
			Kd = new Vector3f();
			Ks = new Vector3f();
			texture_diffuse = null;
		}
	}

  /**
   * Shared model lists. Face records hold direct references into vertices, so code that removes
   * vertices has to deal with the faces still using them, as the Delete handler and joinVerts do.
   */
  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;
  /**
   * Four viewports created in setup in the order front, left, top, perspective; toggleFullScreen
   * addresses them by these indices.
   */
  ArrayList<Window> windows;
  /**
   * Keyed by material name. Being a HashMap, its iteration order, not load order, decides the
   * order of the drop-down options and of the MTL output.
   */
  HashMap<String, Material> materials;
  Button snapToGridCheckbox;
  Button showVerticesCheckbox;
  Button centerOfMassCheckbox;
  Button darkModeCheckbox;
  /**
   * Average of the selected vertices, recomputed by updateSelected and joinVerts; the scale modes
   * scale about it while the Center of Mass checkbox is on.
   */
  Vertex centerOfMass;
  /**
   * Set when exactly one vertex is selected and not cleared when the selection changes, so its
   * users check its selected flag before writing to it.
   */
  Vertex singleSelectedVertex;
  /**
   * First selected face found by updateSelected; like singleSelectedVertex it can outlive the
   * selection, so users check f.selected.
   */
  Face singleSelectedFace;
  Button showEdgesCheckbox;
  Button showFacesCheckbox;
  Button showLightingCheckbox;
  Button showNormalsCheckbox;
  Button showTexturesCheckbox;
  Button selectBackFacingCheckbox;
  Button fullScreenCheckbox;
  UIImage materialDiffuseImage;
  UIGroup vertexEditGroup;
  UIGroup multipleVertexEditGroup;
  UIGroup faceEditGroup;
  UIGroup materialEditGroup;
  UIGroup newMaterialGroup;
  VectorEditor vEditor;
  VectorEditor n1Editor;
  VectorEditor n2Editor;
  VectorEditor n3Editor;
  VectorEditor t1Editor;
  VectorEditor t2Editor;
  VectorEditor t3Editor;
  VectorEditor kaEditor;
  VectorEditor kdEditor;
  VectorEditor ksEditor;
  TextBox commandBox;
  Label editLabel;
  DropDownList materialSelector;
  /**
   * One of the MODE_ constants; decides what a Window does with clicks and drags.
   */
  int mode;
  /**
   * When true, the next viewport draw skips vertex points and wraps the mesh drawing in a raw DXF
   * recording; Window.draw clears it afterwards.
   */
  boolean saveNextDraw;
  /**
   * Size the UI was last laid out for; pre compares it against the live width and height to detect
   * a resize.
   */
  float oldWidth;
  float oldHeight;
  boolean ctrlPressed = false;
  /**
   * Set by a drag and cleared by a press, so a click that ends a drag is ignored by the viewports
   * except in place mode.
   */
  boolean dragWithoutPressInvalidatesClick = false;
  /**
   * Key state tables indexed by key char and by key code, sized 1024 in setup. The last arrays
   * hold the state before the latest event, so TextBox.update can tell a new press (down now, not
   * down before) from a held key.
   */
  boolean[] keyDown;
  boolean[] lastKeyDown;
  boolean[] keyCodeDown;
  boolean[] lastKeyCodeDown;
  Preferences prefs;
  
  /**
   * Editing modes; the Mode radio buttons set mode to one of these.
   */
  static final int MODE_PLACE = 1;
  static final int MODE_SELECT_VERTEX = 2;
  static final int MODE_SELECT_FACE = 3;
  static final int MODE_MOVE = 4;
  static final int MODE_SCALE_ALL = 5;
  static final int MODE_SCALE = 6;
  static final int MODE_ROTATE = 7;
  /**
   * View types double as indices into VIEW_NAMES, so index 0 is unused by the views.
   */
  static final int VIEW_Z = 1;
  static final int VIEW_Y = 2;
  static final int VIEW_X = 3;
  static final int VIEW_3D = 4;

  /**
   * Rebuilds the drop-down options from the material names in map iteration order and resets the
   * choice to the first entry. Call it after materials changes, otherwise the selector's index no
   * longer lines up with a name.
   */
  public void resetMaterials() {
    ArrayList<String> materialNames = new ArrayList<String>();
    Iterator<Material> v = materials.values().iterator();
    while(v.hasNext()) {
      Material vm = v.next();
      materialNames.add(vm.name);
    }
    materialSelector.options = materialNames;
    materialSelector.selectedOption = 0;
  }
  
  /**
   * Clears selection flags only; it does not refresh the edit panel, so callers that need the
   * sidebar updated must follow with updateSelected.
   */
  public void clearSelected() {
    for(int i = vertices.size() - 1;i >= 0;i--) {Vertex v = vertices.get(i);v.selected = false;}
    for(int i = faces.size() - 1;i >= 0;i--) {Face f = faces.get(i);f.selected = false;}
  }
  
  /**
   * Central refresh after a selection or geometry change: gathers the selected vertices and faces,
   * writes their values into the editors, recomputes centerOfMass and decides which edit groups
   * are visible. With several items selected the editors end up showing the last one the backwards
   * loops visit, which is the lowest list index.
   */
  public void updateSelected() {
   ArrayList<Vertex> selected = new ArrayList<Vertex>();
   // Summed over the selection here and divided by the count further down.
   centerOfMass = new Vertex(0,0,0);
   for(int i = vertices.size() - 1;i >= 0;i--) {
     Vertex v = vertices.get(i);
     if(v.selected) {
       selected.add(v);
       centerOfMass.x += v.x;
       centerOfMass.y += v.y;
       centerOfMass.z += v.z;
       vEditor.updateText(new Vector3f(v.x,v.y,v.z));
     }
   }
   ArrayList<Face> selectedFaces = new ArrayList<Face>();
   for(int i = faces.size() - 1;i >= 0;i--) {
     Face f = faces.get(i);
     if(f.selected) {
       selectedFaces.add(f);
       n1Editor.updateText(new Vector3f(f.v1.nx,f.v1.ny,f.v1.nz));
       n2Editor.updateText(new Vector3f(f.v2.nx,f.v2.ny,f.v2.nz));
       n3Editor.updateText(new Vector3f(f.v3.nx,f.v3.ny,f.v3.nz));
       
       t1Editor.updateText(new Vector3f(f.v1.tx,f.v1.ty,0));
       t2Editor.updateText(new Vector3f(f.v2.tx,f.v2.ty,0)); 
       t3Editor.updateText(new Vector3f(f.v3.tx,f.v3.ty,0)); 
       
       if (f.m != null) {
         kaEditor.updateText(f.m.Ka);
         kdEditor.updateText(f.m.Kd);
         ksEditor.updateText(f.m.Ks);
         materialDiffuseImage.image = f.m.texture_diffuse;
       }
     }
   }
   
   centerOfMass.x /= selected.size();
   centerOfMass.y /= selected.size();
   centerOfMass.z /= selected.size();
   
   // Every group is hidden first and then only the ones the selection calls for are switched back
   // on, so no panel lingers from an earlier selection.
   multipleVertexEditGroup.setVisible(false);
   vertexEditGroup.setVisible(false);
   faceEditGroup.setVisible(false);
   materialEditGroup.setVisible(false);
   newMaterialGroup.setVisible(false);
   
   // One selected vertex shows the X/Y/Z editor; a non-empty vertex selection of any size shows
   // the Join Verts group.
   if(selected.size() == 1) {
     singleSelectedVertex = selected.get(0);
     vertexEditGroup.setVisible(true);
   }
   if(selected.size() > 0) {
     multipleVertexEditGroup.setVisible(true);
   }
   
   // Classifies the selected faces. Faces [A, A, null] clear both flags; [A, A] keeps 'same
   // material' with jointMaterial A; [null, null] keeps 'no material'. An empty face selection
   // clears both, so neither material panel appears.
   boolean allSelectedFacesHaveNoMaterial = true;
   boolean allSelectedFacesHaveSameMaterial = true;
   Material jointMaterial = null;
   if (selectedFaces.size() != 0) {
     singleSelectedFace = selectedFaces.get(0);
     for(Face f : selectedFaces) {
       if(f.m != null) {
         allSelectedFacesHaveNoMaterial = false;
         if(jointMaterial == null) {
           jointMaterial = f.m;
         } else {
           if (jointMaterial != f.m) {
             allSelectedFacesHaveSameMaterial = false;
           }
         }
       } else {
         allSelectedFacesHaveSameMaterial = false;
       }
     }
   } else {
     allSelectedFacesHaveNoMaterial = false;
     allSelectedFacesHaveSameMaterial = false;
   }
   
   // 'No material' offers the Apply A Material button; a shared material shows the material
   // editors and points the drop-down at that material's name.
   if(allSelectedFacesHaveNoMaterial) {
     newMaterialGroup.setVisible(true);
   } else if ((allSelectedFacesHaveSameMaterial) && (singleSelectedFace.m != null)) {
     materialEditGroup.setVisible(true);
     materialSelector.selectedOption = materialSelector.options.indexOf(singleSelectedFace.m.name);
   }
   
   // Normal and UV editors come back only for a single selected face, and only when its first
   // corner has the attribute; faceEditGroup was hidden above, so these calls switch on just the
   // editors themselves.
   if(selectedFaces.size() == 1) {
     if (singleSelectedFace.v1.hasNormal) {
       n1Editor.setVisible(true);
       n2Editor.setVisible(true);
       n3Editor.setVisible(true);
     }
     if(singleSelectedFace.v1.hasTexture) {
       t1Editor.setVisible(true);
       t2Editor.setVisible(true);
       t3Editor.setVisible(true);
     }
   }
  }
  
  /**
   * Called by the X/Y/Z boxes when editing ends; copies the parsed text into singleSelectedVertex.
   * The selected check guards against a reference left over from an earlier selection.
   */
  public void updateSelectedVertexPosition() {
    Vertex v = singleSelectedVertex;
    if(v.selected) {
      Vector3f vec = new Vector3f();
      vEditor.updateValues(vec);
      v.x = vec.x;
      v.y = vec.y;
      v.z = vec.z;
    }
  }
  
  /**
   * Drop-down callback: gives every selected face the chosen material object, then refreshes the
   * panel so the colour editors show that material.
   */
  public void updateMaterialChoice() {
    for(Face f : faces) {
     if(f.selected) {
       f.m = materials.get(materialSelector.options.get(materialSelector.selectedOption));
     }
    }
    updateSelected();
  }
  
  /**
   * Writes the Ka/Kd/Ks editor text back into the material of singleSelectedFace. Materials are
   * shared objects, so the change reaches every face using that material, selected or not.
   */
  public void updateSelectedMaterial() {
    Face f = singleSelectedFace;
    if(f.selected) {
      Material m = f.m;
      if (m != null) {
        kaEditor.updateValues(singleSelectedFace.m.Ka);
        kdEditor.updateValues(singleSelectedFace.m.Kd);
        ksEditor.updateValues(singleSelectedFace.m.Ks);
      }
    }
    
  }
  
  /**
   * Copies the six editors back into the corners of singleSelectedFace with one scratch vector.
   * The U/V editors have no Z box, so updateValues leaves vec.z at the third normal's Z, which the
   * texture copy does not read.
   */
  public void updateSelectedFace() {
    Face f = singleSelectedFace;
    if(f.selected) {
      Vector3f vec = new Vector3f();
      n1Editor.updateValues(vec);
      f.v1.nx = vec.x;
      f.v1.ny = vec.y;
      f.v1.nz = vec.z;
      
      n2Editor.updateValues(vec);
      f.v2.nx = vec.x;
      f.v2.ny = vec.y;
      f.v2.nz = vec.z;
      
      n3Editor.updateValues(vec);
      f.v3.nx = vec.x;
      f.v3.ny = vec.y;
      f.v3.nz = vec.z;
      
      t1Editor.updateValues(vec);
      f.v1.tx = vec.x;
      f.v1.ty = vec.y;
      t2Editor.updateValues(vec);
      f.v2.tx = vec.x;
      f.v2.ty = vec.y;
      t3Editor.updateValues(vec);
      f.v3.tx = vec.x;
      f.v3.ty = vec.y;
    }
  }

  /**
   * Registered in setup to run before each draw. When the sketch size differs from the last
   * laid-out size it shifts the sidebar and relays out the viewports; being synchronized, it does
   * not overlap the event handlers or the UI thread's update pass.
   */
  public synchronized void pre() {
    if((oldWidth != width) || (oldHeight != height)) {
      // Moves the widgets by the size change; e.g. growing from 1280 to 1440 wide moves each
      // sidebar widget 160 px right.
      resizeUI(oldWidth,oldHeight,width,height);
      fullScreenCheckbox.selected = !fullScreenCheckbox.selected; // lay out the views as 3D Only is now
      // Button.apply runs the thunk before flipping selected, so toggleFullScreen reads the flag
      // inverted; flipping it around this call rebuilds the current layout at the new size.
      toggleFullScreen();
      fullScreenCheckbox.selected = !fullScreenCheckbox.selected;
      oldWidth = width;
      oldHeight = height;
    }
  }

  /**
   * Picks 1920x1080 when the display is larger than that in both dimensions, else 1280x1024, and
   * records the choice as the starting layout size for pre.
   */
  public void settings() {
    if( ( displayWidth > 1920 ) && ( displayHeight > 1080 ) ) {
      size(1920,1080,P3D);
      oldWidth = 1920.0f;
      oldHeight = 1080.0f;
    } else {
      size(1280,1024,P3D);
      oldWidth = 1280.0f;
      oldHeight = 1024.0f;
    }
    PJOGL.setIcon(new String[] {"Avalanche_Icon.png"});
  }

  /**
   * Runs from the 3D Only button before Button.apply flips its flag, so !selected here means the
   * box is being switched on: the perspective view then fills the area left of the sidebar and the
   * other views shrink to zero, which Window.draw skips. Otherwise the four views tile a 2x2 grid
   * with 5 px gaps.
   */
  public void toggleFullScreen() {
    if(!fullScreenCheckbox.selected) {
      int windowWidth = width - UI_COLUMN_WIDTH - 5;
      int windowHeight = height - 5;
      for(Window w : windows) {
        if(w.viewType == VIEW_3D) {
          w.resize(0,0,windowWidth,windowHeight);
        } else {
          w.resize(0,0,0,0);
        }
      }
    } else {
      // Example: at 1280x1024 each view is (1280-240)/2-5 = 515 wide and 1024/2-5 = 507 high, and
      // the second column starts at x = 520.
      int windowWidth = ((width - UI_COLUMN_WIDTH) / 2) - 5;
      int windowHeight = (height / 2) - 5;
      windows.get(0).resize(0,0,windowWidth,windowHeight);
      windows.get(1).resize(windowWidth + 5,0,windowWidth,windowHeight);
      windows.get(2).resize(0,windowHeight + 5,windowWidth,windowHeight);
      windows.get(3).resize(windowWidth + 5,windowHeight + 5,windowWidth,windowHeight);
    }
  }

  /**
   * For each selected face: with an empty library the first face creates a material and registers
   * it with the drop-down, and later faces take whatever the map iterator returns first. Each face
   * also gets its flat normal on all three corners and texture coordinates (0,0), (0,1), (1,0), so
   * the face editors have values to show.
   */
  public void addMaterial() {
    for(Face f : faces) {
      if(f.selected) {
        if (materials.size() == 0) {
          f.m = new Material("Avalanche1");
          materials.put(f.m.name,f.m);
          resetMaterials();
        } else {
          Iterator<Material> v = materials.values().iterator();
          f.m = v.next();
        }
        Vector3f n = faceNormal(f);
        f.v1.setNormal(n.x,n.y,n.z);
        f.v2.setNormal(n.x,n.y,n.z);
        f.v3.setNormal(n.x,n.y,n.z);
        f.v1.setTexture(0,0);
        f.v2.setTexture(0,1);
        f.v3.setTexture(1,0);
      }
    }
    updateSelected();
  }

  /**
   * No-argument callback the widgets run as their action.
   */
  public interface Thunk {
    public void apply();
  }

  /**
   * Builds the sidebar top to bottom with a running uiY, creates the four viewports and starts the
   * UI polling thread. Widgets register themselves in elements from their constructors, so
   * creation order is both draw order and the order in which TAB moves focus between text boxes.
   */
  public void setup() {
    // Per-user preference node keyed by the class name; it remembers whether the splash was
    // dismissed.
    prefs = Preferences.userRoot().node(this.getClass().getName());
    if(prefs.getBoolean("SplashSeen", false)) {
      splashActive = false;
    }
    
    surface.setTitle("Avalanche 3D Editor");
    frameRate(30);
    surface.setResizable(true);
    // Makes Processing call pre() before each draw, which is where window resizes are handled.
    registerMethod("pre", this);
  
    vertices = new ArrayList<Vertex>();
    faces = new ArrayList<Face>();
    windows = new ArrayList<Window>();
    materials = new HashMap<String, Material>();
    // Covers key chars and key codes below 1024; the handlers skip anything outside that range.
    keyDown = new boolean[1024];
    keyCodeDown = new boolean[1024];
    lastKeyDown = new boolean[1024];
    lastKeyCodeDown = new boolean[1024];
    
    int uiY = 10;
    
    // Captured for the anonymous thunks, where 'this' would be the Thunk itself.
    final PApplet myThis = this;
    
    // Positions are computed from the width at setup; resizeUI shifts them later when the window
    // size changes.
    new Button("Open", "o", false, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { openFile(myThis); }
    }, null);
    new Button("Save", "p", false, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { saveFile(myThis); }
    }, null);
    uiY += UI_BUTTON_HEIGHT;
    
    uiY += 7;
    new Line(uiY, null);
    uiY += 7;
    
    new Button("Place", "1", false, "Mode", width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { mode = MODE_PLACE; }
    }, null);
    // Buttons sharing the group 'Mode' act as radio buttons; this one starts selected to match the
    // mode set at the end of setup.
    new Button("Select Vertex", "2", false, "Mode", width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { clearSelected(); mode = MODE_SELECT_VERTEX; }
    }, null).selected = true;
    uiY += 32;
    
    new Button("Select Face", "3", false, "Mode", width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { clearSelected(); mode = MODE_SELECT_FACE; }
    }, null);
    new Button("Move", "4", false, "Mode", width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { mode = MODE_MOVE; }
    }, null);
    uiY += 32;
    new Button("Scale (All)", "5", false, "Mode", width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { mode = MODE_SCALE_ALL; }
    }, null);
    new Button("Scale", "6", false, "Mode", width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { mode = MODE_SCALE; }
    }, null);
    uiY += 32;
    new Button("Rotate", "7", false, "Mode", width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { mode = MODE_ROTATE; }
    }, null);

    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    
    // Checkboxes get empty thunks because Button.apply toggles selected itself and other code
    // reads the flag directly.
    snapToGridCheckbox = new Button("Snap To Grid", "g", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    centerOfMassCheckbox = new Button("Center of Mass", "h", true, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    centerOfMassCheckbox.selected = true;
    
    uiY += 32;
    darkModeCheckbox = new Button("Dark Mode", "i", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    darkModeCheckbox.selected = true;
    selectBackFacingCheckbox = new Button("Back Facing", "o", true, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    selectBackFacingCheckbox.selected = true;
    
    uiY += 32;
    // Its thunk runs before the flag flips; toggleFullScreen relies on that inversion.
    fullScreenCheckbox = new Button("3D Only", "=", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { toggleFullScreen(); }
    }, null);
    
    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    new Label("SHOW", uiY, null);
    uiY += 15;
    
    showVerticesCheckbox = new Button("Vertices", "z", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showVerticesCheckbox.selected = true;
    showEdgesCheckbox = new Button("Edges", "x", true, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showEdgesCheckbox.selected = true;
    
    uiY += 32;
    showFacesCheckbox = new Button("Faces", "c", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showFacesCheckbox.selected = true;
    showLightingCheckbox = new Button("Light", "v", true, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showLightingCheckbox.selected = true;
    
    uiY += 32;
    showNormalsCheckbox = new Button("Normals", "b", true, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showNormalsCheckbox.selected = true;
    showTexturesCheckbox = new Button("Texture", "n", true, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { }
    }, null);
    showTexturesCheckbox.selected = true;
    
    uiY += 32;
    new Line(uiY, null);
    uiY += 7;
    
    new Button("Face", "f", false, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { addFace(); }
    }, null);
    uiY += 32;
    
    new Button("Cube", "/", false, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { makeCube(); }
    }, null);
    new Button("Sphere", ".", false, null, width - UI_COLUMN_WIDTH + 10 + 110, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { makeSphere(); }
    }, null);
    uiY += 32;
    
    new Button("Toggle Normal", "\\", false, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { toggleNormals(); }
    }, null);
    uiY += 32;
    
    new Line(uiY, null);
    uiY += 7;
    
    editLabel = new Label("EDIT", uiY, null);
    uiY += 30;
    
    // Remembered so the Apply A Material button can be placed at the top of the edit area.
    int headOfGroupY = uiY;
    vertexEditGroup = new UIGroup();
    multipleVertexEditGroup = new UIGroup();
    
    new Button("Join Verts", "j", false, null, width - UI_COLUMN_WIDTH + 10, uiY, 100, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { joinVerts(); }
    }, multipleVertexEditGroup);
    uiY += 39;
    // The vertex editor and the first normal editor share this row; updateSelected decides which
    // of them is visible.
    vEditor = new VectorEditor("X", "Y", "Z", true, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedVertexPosition(); }
    }, vertexEditGroup);
    
    faceEditGroup = new UIGroup();
    n1Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    n2Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    n3Editor = new VectorEditor("NX", "NY", "NZ", true, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    
    uiY += 40;
    // U/V editors pass showZ false, so they have no z box and z stays null.
    t1Editor = new VectorEditor("U", "V", "", false, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    t2Editor = new VectorEditor("U", "V", "", false, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    uiY += 40;
    t3Editor = new VectorEditor("U", "V", "", false, false, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedFace(); }
    }, faceEditGroup);
    
    //Material section.
    uiY += 40;
        
    materialEditGroup = new UIGroup();
    new Line(uiY, materialEditGroup);
    uiY += 7;
    new Label("MATERIAL", uiY, materialEditGroup);
    uiY += 30;
    
    // The drop-down is placed at this row, above the three colour editors laid out next.
    int savedUIY = uiY;
    
    uiY += 40;
    // The fifth argument gives each colour editor a swatch and a ColorPicker.
    kaEditor = new VectorEditor("AR", "AG", "AB", true, true, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    kdEditor = new VectorEditor("DR", "DG", "DB", true, true, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    ksEditor = new VectorEditor("SR", "SG", "SB", true, true, width - UI_COLUMN_WIDTH + 10, uiY, new Thunk() {
      public void apply() { updateSelectedMaterial(); }
    }, materialEditGroup);
    uiY += 40;
    
    ArrayList<String> materialNames = new ArrayList<String>();
    // Starts with an empty list; resetMaterials replaces the options after a load or the first
    // Apply A Material.
    materialSelector = new DropDownList(materialNames, width - UI_COLUMN_WIDTH + 10, savedUIY, 200, 25, new Thunk() {
      public void apply() { updateMaterialChoice(); }
    }, materialEditGroup);
    
    materialDiffuseImage = new UIImage(width - UI_COLUMN_WIDTH + 10, uiY, 30, 30, materialEditGroup);
    
    newMaterialGroup = new UIGroup();
    new Button("Apply A Material", "m", false, null, width - UI_COLUMN_WIDTH + 10, headOfGroupY, 210, UI_BUTTON_HEIGHT, new Thunk() {
      public void apply() { addMaterial(); }
    }, newMaterialGroup);
    newMaterialGroup.setVisible(false);
    
    
    
    // Anchored to the bottom so resizeUI keeps it 27 px above the lower edge after a resize.
    commandBox = new TextBox("", "COMMAND", width - UI_COLUMN_WIDTH + 10, height - 27, 220, 25, new Thunk() {
      public void apply() { executeCommand(); }
    }, null);
    commandBox.anchorBottom = true;
    
    // Same 2x2 tiling as toggleFullScreen; the order added here fixes the indices it uses.
    final int windowWidth = (width - UI_COLUMN_WIDTH) / 2 - 5;
    final int windowHeight = height / 2 - 5;
    windows.add(new Window(0, 0, windowWidth, windowHeight, VIEW_Z));
    windows.add(new Window(windowWidth + 5, 0, windowWidth, windowHeight, VIEW_X));
    windows.add(new Window(0, windowHeight + 5, windowWidth, windowHeight, VIEW_Y));
    windows.add(new Window(windowWidth + 5, windowHeight + 5, windowWidth, windowHeight, VIEW_3D));
    
    // Sets the initial panel visibility from the empty selection.
    updateSelected();
    mode = MODE_SELECT_VERTEX; //Start on the 'Select Vertex' mode.
    
    registerCommands();
    // Runs updateUI on its own thread, where it loops for the life of the sketch.
    thread("updateUI");
    
    textSize(12);
  }

  /**
   * Stores the event for widgets to read on the next UI pass and also passes it to each viewport;
   * a Window ignores it unless the mouse is inside it.
   */
  public void mouseWheel(MouseEvent event) {
    uiMouseWheel(event);
    
    for(Window w: windows) {
      w.mouseWheel(event);
    }
  }

  /**
   * The first click anywhere only dismisses the splash and records that in preferences. Later
   * clicks go to the viewports unless a visible colour picker is under the mouse, or the click
   * ended a drag outside place mode.
   */
  public synchronized void mouseClicked() {
    if(splashActive) {
      prefs.putBoolean("SplashSeen", true);
      splashActive = false;
      return;
    }
    
    if(uiTakesMouseInput()) return;
    if(dragWithoutPressInvalidatesClick) {
      dragWithoutPressInvalidatesClick = false;
      if(mode != MODE_PLACE)
        return;
    }
    
    for(Window w: windows) {
      w.mouseClicked();
    }
  }

  /**
   * A fresh press clears the drag flag, so the following click counts unless a drag happens in
   * between.
   */
  public synchronized void mousePressed() {
    if(uiTakesMouseInput()) return;
    dragWithoutPressInvalidatesClick = false;
    for(Window w: windows) {
      w.mousePressed();
    }
  }

  public synchronized void mouseDragged() {
    if(uiTakesMouseInput()) return;
    dragWithoutPressInvalidatesClick = true;
    for(Window w: windows) {
      w.mouseDragged();
    }
  }

  public synchronized void mouseReleased() {
    if(uiTakesMouseInput()) return;
    for(Window w: windows) {
      w.mouseReleased();
    }
  }

  /**
   * Records key state before passing the event on; the previous value is copied into the last
   * arrays first so a text box can spot a new press.
   */
  public synchronized void keyPressed() {
    if(key < 1024) {
      lastKeyDown[key] = keyDown[key];
      keyDown[key] = true;
    }
    if(keyCode >= 0 && keyCode < 1024) {
      lastKeyCodeDown[keyCode] = keyCodeDown[keyCode];
      keyCodeDown[keyCode] = true;
    }


    // Viewports get keys only while no text box is focused and the splash is gone.
    if(!uiTakesKeyInput()) {
      for(Window w: windows) {
        w.keyPressed();
      }
    }
    if(key == ESC) //Keep ESC from closing the sketch.
      key = 0;
    
    // ctrlPressed is tracked here because key and keyCode describe only the latest key, and the
    // shortcuts in keyReleased need to know Ctrl is still held when another key is released.
    if(key == CODED && keyCode == CONTROL)
      ctrlPressed = true;
  }

  /**
   * Shortcuts act on release: Ctrl+Z pops the undo stack, Ctrl+A selects every face in face mode
   * or every vertex otherwise, and Delete removes the selection.
   */
  public synchronized void keyReleased() {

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
    
    if(ctrlPressed && keyCode == 65) { //ctrl-a
      if(mode == MODE_SELECT_FACE) {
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
      updateSelected();
    }
      
    // Removes every face that is selected or touches a selected vertex, then the selected
    // vertices, recording both in one UndoRecordDeletion so one undo restores them. Faces go
    // first, so no face left in the list points at a removed vertex.
    if(key == DELETE && !uiTakesKeyInput()) {
      UndoRecordDeletion urd = new UndoRecordDeletion();
      // Iterating backwards keeps the remaining indices valid as remove shifts later items down.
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

  /**
   * Toggles a face on exactly three selected vertices: if a face already uses all three it is
   * removed with a deletion record, otherwise a new face is made from them; other selection counts
   * do nothing. The vertices were collected in reverse list order, so that order sets the new
   * face's winding and normal direction.
   */
  public void addFace() {
    ArrayList<Vertex> selected = new ArrayList<Vertex>();
    for(int i = vertices.size()-1; i>=0; i--) {
      Vertex v = vertices.get(i);
      if(v.selected) selected.add(v);
    }
    if(selected.size() == 3) {
      for(int i = faces.size()-1; i>=0; i--) {
        Face f = faces.get(i);
        // contains compares Vertex objects by identity, as Vertex does not override equals, so a
        // face on the same three vertices in any corner order matches.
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

	/**
	 * Per frame: clears the screen, lets each viewport render into its own buffer and blit it,
	 * labels it, draws the split lines in four-view mode, then the sidebar and splash on top.
	 * Being synchronized, it does not run during a widget update pass or an input handler.
	 */
	@Override
	public synchronized void draw() {
		background(darkModeCheckbox.selected ? 0 : 192);

		// An orthographic projection spanning the window is set before and after the viewports so
		// the labels, split lines and sidebar use it.
		ortho(-width / 2, +width / 2, -height / 2, +height / 2);

		// draw viewports of model

		for (Window w : windows) {
			w.draw();
			fill(255, 0, 0);
			// VIEW_NAMES is indexed by viewType, so each label follows the view constants.
			text(VIEW_NAMES[w.viewType], w.x, w.y + w.h - 10);
		}

		ortho(-width / 2, +width / 2, -height / 2, +height / 2);

		strokeWeight(2);
		if (darkModeCheckbox.selected) {
			stroke(192, 192, 255);
		} else {
			stroke(64, 64, 128);
		}

		// Split lines are drawn only in four-view mode; e.g. at 1280x1024 they cross at (520,
		// 512).
		if (!fullScreenCheckbox.selected) {
			line(0, height / 2, width - UI_COLUMN_WIDTH, height / 2);
			line((width - UI_COLUMN_WIDTH) / 2, 0, (width - UI_COLUMN_WIDTH) / 2, height);
		}

		drawUI();

		drawSplash();

	}

	/**
	 * Fly camera for the perspective viewport that edits the owning Window's modelViewMatrix
	 * directly. Inverting that matrix gives the camera's own axes and position in world space,
	 * which is how each method finds its up, right and forward directions.
	 */
	class Camera {
		Window w;

		Camera(Window wIn) {
			w = wIn;
		}

		public void keyPressed() {

		}

		public void keyReleased() {

		}

		/**
		 * Right-drag only. With Alt held it turns the view about the camera's right and up axes;
		 * otherwise it rotates about a point two units ahead of the eye, damped by SCROLL_3D_MOVE.
		 * In both cases the drag start is reset to the current point so each event applies only
		 * the motion since the last one.
		 */
		public void mouseDragged() {
			if (mouseButton == RIGHT) {
				if (keyPressed && keyCode == ALT) {
					// The inverse maps camera-space axes into world space.
					Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
					modelViewMatrixInvert.invert();

					Vector3f up = new Vector3f();
					modelViewMatrixInvert.transformDirection(0, 1, 0, up);
					up.normalize(up);

					Vector3f right = new Vector3f();
					modelViewMatrixInvert.transformDirection(1, 0, 0, right);
					right.normalize(right);

					// Vertical drag turns about the right axis, horizontal drag about the up axis.
					w.modelViewMatrix.rotate(-(w.selectMouseEndY - w.selectMouseStartY) * 0.0017452778f * ROTATE_SPEED,
					        right);

					w.modelViewMatrix.rotate((w.selectMouseEndX - w.selectMouseStartX) * 0.0017452778f * ROTATE_SPEED, up);

					w.selectMouseStartX = w.selectMouseEndX;
					w.selectMouseStartY = w.selectMouseEndY;
				} else {
					Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
					modelViewMatrixInvert.invert();

					Vector3f eye = new Vector3f();
					// The translation of the inverse is the eye position in world space.
					modelViewMatrixInvert.getTranslation(eye);

					Vector3f forward = new Vector3f();
					modelViewMatrixInvert.transformDirection(0, 0, -1, forward);
					forward.mul(2.0f);

					eye.add(forward);

					Vector3f right = new Vector3f();
					modelViewMatrixInvert.transformDirection(-1, 0, 0, right);

					Vector3f up = new Vector3f();
					modelViewMatrixInvert.transformDirection(0, -1, 0, up);

					w.modelViewMatrix.translate(eye.x, eye.y, eye.z).rotate(
					        -(w.selectMouseEndY - w.selectMouseStartY) * 0.0017452778f * ROTATE_SPEED * SCROLL_3D_MOVE,
					        right).translate(-eye.x, -eye.y, -eye.z);

					w.modelViewMatrix.translate(eye.x, eye.y, eye.z).rotate(
					        -(w.selectMouseEndX - w.selectMouseStartX) * 0.0017452778f * ROTATE_SPEED * SCROLL_3D_MOVE,
					        up).translate(-eye.x, -eye.y, -eye.z);

					w.selectMouseStartX = w.selectMouseEndX;
					w.selectMouseStartY = w.selectMouseEndY;
				}
			}
		}

		/**
		 * Called at the start of each perspective draw. Held W/S/A/D move the camera along its own
		 * axes by CAMERA_MOVEMENT_SCALE per frame, or CAMERA_MOVEMENT_SHIFT_SCALE with Shift; at
		 * the 30 fps set in setup that is 1.5 units per second, or 300 with Shift.
		 */
		public void update() {

			Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
			modelViewMatrixInvert.invert();

			if (keyDown['w']) {
				Vector3f forward = new Vector3f();
				modelViewMatrixInvert.transformDirection(0, 0, 1, forward);
				forward.mul(keyCodeDown[SHIFT] ? CAMERA_MOVEMENT_SHIFT_SCALE : CAMERA_MOVEMENT_SCALE);
				w.modelViewMatrix.translate(forward);
			}
			if (keyDown['s']) {
				Vector3f backward = new Vector3f();
				modelViewMatrixInvert.transformDirection(0, 0, -1, backward);
				backward.mul(keyCodeDown[SHIFT] ? CAMERA_MOVEMENT_SHIFT_SCALE : CAMERA_MOVEMENT_SCALE);
				w.modelViewMatrix.translate(backward);
			}
			if (keyDown['a']) {
				Vector3f left = new Vector3f();
				modelViewMatrixInvert.transformDirection(1, 0, 0, left);
				left.mul(keyCodeDown[SHIFT] ? CAMERA_MOVEMENT_SHIFT_SCALE : CAMERA_MOVEMENT_SCALE);
				w.modelViewMatrix.translate(left);
			}
			if (keyDown['d']) {
				Vector3f right = new Vector3f();
				modelViewMatrixInvert.transformDirection(-1, 0, 0, right);
				right.mul(keyCodeDown[SHIFT] ? CAMERA_MOVEMENT_SHIFT_SCALE : CAMERA_MOVEMENT_SCALE);
				w.modelViewMatrix.translate(right);
			}
		}

		/**
		 * Moves the camera in its own plane by the drag in pixels times PAN_SPEED_3D; e.g. a 100
		 * px drag moves 0.2 units.
		 */
		public void pan(float x, float y) {

			Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
			modelViewMatrixInvert.invert();

			Vector3f up = new Vector3f();
			modelViewMatrixInvert.transformDirection(0, -1, 0, up);

			up.mul(y * PAN_SPEED_3D);
			w.modelViewMatrix.translate(up);

			Vector3f right = new Vector3f();
			modelViewMatrixInvert.transformDirection(1, 0, 0, right);

			right.mul(x * PAN_SPEED_3D);
			w.modelViewMatrix.translate(right);
		}

		/**
		 * Used by the mouse wheel: moves along the camera's forward axis by amount, and a negative
		 * amount backs away.
		 */
		public void moveForward(float amount) {

			Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
			modelViewMatrixInvert.invert();

			Vector3f forward = new Vector3f();
			modelViewMatrixInvert.transformDirection(0, 0, -1, forward);

			forward.mul(amount);
			w.modelViewMatrix.translate(forward);

		}

		/**
		 * Points the camera at the selection from the front: the selected vertices if any, else
		 * the corners of the selected faces, else every vertex. It looks at their average from 1.2
		 * times the largest bounding-box side along +Z; e.g. a 2-unit cube centred at the origin
		 * puts the eye at (0, 0, 2.4).
		 */
		public void frameModel() {

			// find selected vertices

			ArrayList<Vertex> selected = new ArrayList<Vertex>();
			for (Vertex v : vertices) {
				if (v.selected) {
					selected.add(v);
				}
			}

			ArrayList<Face> selectedFaces = new ArrayList<Face>();
			for (Face f : faces) {
				if (f.selected) {
					selectedFaces.add(f);
				}
			}

			// find center of selection

			Vertex centerOfMass = new Vertex(0, 0, 0);
			Vertex min = new Vertex(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
			Vertex max = new Vertex(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
			float scale = 1;

			if (selected.size() == 0 && selectedFaces.size() == 0) {
				for (Vertex v : vertices) {
					centerOfMass.x += v.x * (1f / vertices.size());
					centerOfMass.y += v.y * (1f / vertices.size());
					centerOfMass.z += v.z * (1f / vertices.size());
					min.x = min(min.x, v.x);
					min.y = min(min.y, v.y);
					min.z = min(min.z, v.z);
					max.x = max(max.x, v.x);
					max.y = max(max.y, v.y);
					max.z = max(max.z, v.z);
				}
			} else if (selected.size() > 0) {
				for (Vertex v : selected) {
					centerOfMass.x += v.x * (1f / selected.size());
					centerOfMass.y += v.y * (1f / selected.size());
					centerOfMass.z += v.z * (1f / selected.size());
					min.x = min(min.x, v.x);
					min.y = min(min.y, v.y);
					min.z = min(min.z, v.z);
					max.x = max(max.x, v.x);
					max.y = max(max.y, v.y);
					max.z = max(max.z, v.z);
				}
			} else {
				for (Face f : selectedFaces) {
					// Each face corner adds a third of 1/faceCount, so a corner shared by several
					// selected faces is counted once per face.
					centerOfMass.x += f.v1.v.x * (0.3333333333f / selectedFaces.size());
					centerOfMass.y += f.v1.v.y * (0.3333333333f / selectedFaces.size());
					centerOfMass.z += f.v1.v.z * (0.3333333333f / selectedFaces.size());
					min.x = min(min.x, f.v1.v.x);
					min.y = min(min.y, f.v1.v.y);
					min.z = min(min.z, f.v1.v.z);
					max.x = max(max.x, f.v1.v.x);
					max.y = max(max.y, f.v1.v.y);
					max.z = max(max.z, f.v1.v.z);

					centerOfMass.x += f.v2.v.x * (0.3333333333f / selectedFaces.size());
					centerOfMass.y += f.v2.v.y * (0.3333333333f / selectedFaces.size());
					centerOfMass.z += f.v2.v.z * (0.3333333333f / selectedFaces.size());
					min.x = min(min.x, f.v2.v.x);
					min.y = min(min.y, f.v2.v.y);
					min.z = min(min.z, f.v2.v.z);
					max.x = max(max.x, f.v2.v.x);
					max.y = max(max.y, f.v2.v.y);
					max.z = max(max.z, f.v2.v.z);

					centerOfMass.x += f.v3.v.x * (0.3333333333f / selectedFaces.size());
					centerOfMass.y += f.v3.v.y * (0.3333333333f / selectedFaces.size());
					centerOfMass.z += f.v3.v.z * (0.3333333333f / selectedFaces.size());
					min.x = min(min.x, f.v3.v.x);
					min.y = min(min.y, f.v3.v.y);
					min.z = min(min.z, f.v3.v.z);
					max.x = max(max.x, f.v3.v.x);
					max.y = max(max.y, f.v3.v.y);
					max.z = max(max.z, f.v3.v.z);

				}
			}

			// Only the largest extent matters; a single vertex gives 0, which puts the eye on the
			// point itself.
			scale = max(max.x - min.x, max(max.y - min.y, max.z - min.z));

			w.modelViewMatrix.setLookAt(centerOfMass.x, centerOfMass.y, centerOfMass.z + scale * 1.2f, centerOfMass.x,
			        centerOfMass.y, centerOfMass.z, 0, -1, 0);

		}

	}

	/**
	 * Convert an RGB color to HSB space.
	 */
	public Vector3f rgbToHsb(Vector3f c) {
		// Hue comes in degrees from the sector of the largest channel, and S and V follow the
		// input's scale. Example: (1, 0.5, 0) gives V = 1, S = 1 and H = 60 * (0.5 - 0) / 1 = 30.
		Vector3f r = new Vector3f();
		float V = max(max(c.x, c.y), c.z);
		float min = min(min(c.x, c.y), c.z);
		float S;
		if (V == 0) {
			S = 0;
		} else {
			S = (V - min) / V;
		}
		float H = 0;
		if (V == c.x) {
			H = 60f * ((c.y - c.z) / (V - min));
		} else if (V == c.y) {
			H = 60f * (2 + ((c.z - c.x) / (V - min)));
		} else {
			H = 60f * (4 + ((c.x - c.y) / (V - min)));
		}
		r.x = H;
		r.y = S;
		r.z = V;

		return r;
	}

	/**
	 * Converts an HSV color value to RGB.
	 * 
	 * Expects the hue in degrees and saturation and value in [0, 1]; returns r,
	 * g, and b in [0, 255].
	 *
	 * @param c
	 *            The color as (hue, saturation, value)
	 * @return The RGB representation
	 */
	public Vector3f hsvToRgb(Vector3f c) {
		Vector3f r = new Vector3f();

		// Zero or negative saturation returns grey at the value's level; e.g. V = 0.5 gives
		// (127.5, 127.5, 127.5).
		if (c.y <= 0) {

			r.x = c.z * 255f;
			r.y = c.z * 255f;
			r.z = c.z * 255f;
			return r;
		}
		float hh = c.x;
		if (hh >= 360.0)
			hh = 0.0f;
		// Hue is split into six 60-degree sectors: i picks the sector and ff the position inside
		// it. Example: H = 90, S = 1, V = 1 gives i = 1, ff = 0.5, p = 0, q = 0.5, so the result
		// is (127.5, 255, 0).
		hh /= 60.0f;
		int i = (int) hh;
		float ff = hh - i;
		float p = c.z * (1.0f - c.y);
		float q = c.z * (1.0f - (c.y * ff));
		float t = c.z * (1.0f - (c.y * (1.0f - ff)));

		switch (i) {
			case 0:
				r.x = 255f * c.z;
				r.y = 255f * t;
				r.z = 255f * p;
				break;
			case 1:
				r.x = 255f * q;
				r.y = 255f * c.z;
				r.z = 255f * p;
				break;
			case 2:
				r.x = 255f * p;
				r.y = 255f * c.z;
				r.z = 255f * t;
				break;
			case 3:
				r.x = 255f * p;
				r.y = 255f * q;
				r.z = 255f * c.z;
				break;
			case 4:
				r.x = 255f * t;
				r.y = 255f * p;
				r.z = 255f * c.z;
				break;
			case 5:
			// Sector 5 and any other value of i land here.
			default:
				r.x = 255f * c.z;
				r.y = 255f * p;
				r.z = 255f * q;
				break;

		}

		return r;
	}

	/**
	 * Indexed by the VIEW_ constants; entry 0 is not used by the four views.
	 */
	static final String[] VIEW_NAMES = { "", "FRONT", "TOP ", "LEFT", "PERSPECTIVE" };
	/**
	 * Starting scale of the orthographic views' matrices. draw applies the inverse, so one model
	 * unit shows as 1/0.1 = 10 px, and a mouse offset in pixels maps to 0.1 units per pixel.
	 */
	static final float VIEW_SCALE = 0.1f;
	static final float STARTING_SCALE = 5.0f;
	/**
	 * Orthographic zoom factor per wheel event; with Shift it is raised to
	 * SCROLL_SHIFT_MULTIPLIER, so 1.05^10 is about 1.63.
	 */
	static final float SCROLL_MULTIPLIER = 1.05f;
	/**
	 * Distance per wheel event for the perspective camera, also used to damp its orbit rotation.
	 */
	static final float SCROLL_3D_MOVE = 0.2f;
	static final float SCROLL_SHIFT_MULTIPLIER = 10.0f;
	static final float ROTATE_SPEED = 3.0f;
	static final float CAMERA_MOVEMENT_SCALE = 0.05f;
	static final float CAMERA_MOVEMENT_SHIFT_SCALE = 10.0f;
	/**
	 * Width of the sidebar on the right; viewport layout uses the rest of the window.
	 */
	static final int UI_COLUMN_WIDTH = 240;
	static final int UI_BAR_HEIGHT = 50;
	static final float PAN_SPEED_3D = 0.002f;
	/**
	 * Per-pixel drag factor for the scale modes; see getScaleFactor.
	 */
	static final float GEOM_SCALING_FACTOR = 1.001f;
	/**
	 * Number of drop-down rows shown at once.
	 */
	static final int DROP_DOWN_MAX = 4;
	static final int UI_BUTTON_HEIGHT = 25;
	static final int UI_BUTTON_BETWEEN = 7;
	static final int UI_BUTTON_TEXT = 15;

	/**
	 * Maps text typed in the command box to actions; filled by registerCommands in setup.
	 */
	HashMap<String, Thunk> commands = new HashMap<String, Thunk>();

	/**
	 * Runs when the command box is committed by a click elsewhere, Enter, Esc or Tab. An exact,
	 * case-sensitive match on the whole text runs the command, anything else is ignored, and the
	 * box is emptied in both cases.
	 */
	public void executeCommand() {
		String c = commandBox.t;
		println("'" + c + "'");
		Thunk t = commands.get(c);

		if (t != null) {
			println("go");
			t.apply();
		}

		commandBox.caretPos = 0;
		commandBox.t = "";
	}

	public void registerCommands() {
		registerCommand("randompoints", new Thunk() {
			@Override
			public void apply() {
				randomPoints();
			}
		});
	}

	public void registerCommand(String s, Thunk t) {
		commands.put(s, t);
	}

	/**
	 * Adds 100 unconnected vertices inside the cube from 0 to 1 on each axis, without undo
	 * records.
	 */
	public void randomPoints() {
		for (int i = 0; i < 100; i++) {
			makeVertex(random(0, 1), random(0, 1), random(0, 1));
		}
	}

	/**
	 * File chooser whose dialog stays on top and is brought to the front once, 100 ms after
	 * creation, so it comes up above the sketch window. The timer cancels itself after that single
	 * run.
	 */
	class MyFileChooser extends JFileChooser {

		protected JDialog createDialog(Component parent) throws HeadlessException {
			final JDialog dialog = super.createDialog(parent);
			dialog.setAlwaysOnTop(true);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					dialog.toFront();
					timer.cancel();
				}
			}, 100);
			return dialog;
		}

	}

	/**
	 * Parses one OBJ face token of the form v, v/t, v//n or v/t/n into a new VertexRecord. OBJ
	 * indices count from 1; vertex indices are also offset by startingCount so a second file
	 * appends without clashing. Example: with 8 vertices already loaded, '3/2/1' uses
	 * vertices[10], textureIndices[1] and normals[0].
	 */
	public VertexRecord vertexHelper(String s, int startingCount, ArrayList<Vector3f> textureIndices,
	        ArrayList<Vector3f> normals) {
		String[] subPieces = split(s, '/');
		VertexRecord v1 = new VertexRecord(vertices.get(parseInt(subPieces[0]) - 1 + startingCount));
		if (subPieces.length > 1 && subPieces[1].length() > 0) {
			v1.setTexture(textureIndices.get(parseInt(subPieces[1]) - 1).x, textureIndices.get(parseInt(subPieces[1]) - 1).y);
		}
		if (subPieces.length > 2 && subPieces[2].length() > 0) {
			v1.setNormal(normals.get(parseInt(subPieces[2]) - 1).x, normals.get(parseInt(subPieces[2]) - 1).y,
			        normals.get(parseInt(subPieces[2]) - 1).z);
		}
		return v1;
	}

	/**
	 * Reads an MTL file into the shared materials map and returns quietly when the file does not
	 * exist. Each newmtl starts a material that the following Ka, Kd, Ks and map_Kd lines fill in,
	 * a repeated name replaces the earlier entry, and texture paths resolve against the MTL file's
	 * folder.
	 */
	public void loadMaterials(String s) throws IOException {
		// load MTL file

		Material m = null;

		File f = new File(s);

		if (!f.exists()) {
			return;
		}

		Scanner scanner = new Scanner(f);

		String line = null;

		while (scanner.hasNextLine()) {
			line = scanner.nextLine();

			// Splitting is on spaces; the trim then strips tabs or other whitespace left at token
			// ends, so indented lines still match.
			String[] pieces = splitTokens(line, " ");
			for (int pn = 0; pn < pieces.length; pn++) {
				pieces[pn] = trim(pieces[pn]);
			}

			if (pieces.length == 0) {
				continue;
			}

			if (pieces[0].equals("newmtl")) {
				m = new Material(pieces[1]);
				materials.put(m.name, m);
			}

			// material properties

			if (pieces[0].equals("Ka")) {
				m.Ka = new Vector3f(parseFloat(pieces[1]), parseFloat(pieces[2]), parseFloat(pieces[3]));
			}

			if (pieces[0].equals("Kd")) {
				m.Kd = new Vector3f(parseFloat(pieces[1]), parseFloat(pieces[2]), parseFloat(pieces[3]));
			}

			if (pieces[0].equals("Ks")) {
				m.Ks = new Vector3f(parseFloat(pieces[1]), parseFloat(pieces[2]), parseFloat(pieces[3]));
			}

			// textures

			if (pieces[0].equals("map_Kd")) {
				m.texture_diffuse = loadImage(f.getParent() + File.separator + pieces[1]);
			}

		}

		scanner.close();
	}

	/**
	 * Running counters for writing an OBJ: saveFile resets them before the face lines and
	 * vertexRecordHelper advances them, so they index the vn and vt lines in the order those were
	 * written.
	 */
	int curNormalIndex;
	int curTextureIndex;
	/**
	 * Sphere resolution: NUM_AROUND vertices per ring; NUM_UP sets the ring count from pole to
	 * pole.
	 */
	static final int NUM_AROUND = 15;
	static final int NUM_UP = 50;

	/**
	 * Unit normal from the cross product of edges v1->v2 and v2->v3, so its direction follows the
	 * corner order. Example: (0,0,0), (1,0,0), (0,1,0) give e1 = (1,0,0), e2 = (-1,1,0) and n =
	 * (0,0,1).
	 */
	public Vector3f faceNormal(Face f)
	{
		Vector3f e1 = new Vector3f(f.v2.v.x - f.v1.v.x, f.v2.v.y - f.v1.v.y, f.v2.v.z - f.v1.v.z);
		Vector3f e2 = new Vector3f(f.v3.v.x - f.v2.v.x, f.v3.v.y - f.v2.v.y, f.v3.v.z - f.v2.v.z);
		
		Vector3f n = new Vector3f ( e1.y*e2.z - e1.z*e2.y,  e1.z*e2.x - e1.x*e2.z,  e1.x*e2.y - e1.y*e2.x );
		n.normalize();

		return n;
	}
	
	/**
	 * For each selected face the first corner acts as the switch: if it has a normal all three
	 * corners lose theirs, otherwise all three get the flat face normal. Old values stay in the
	 * fields while the flags are off.
	 */
	public void toggleNormals()
	{
		for (int i=0; i<faces.size(); i++)
		{
			Face f = faces.get(i);
			if (f.selected)
			{ 
				if (f.v1.hasNormal)
				{
					f.v1.hasNormal=f.v2.hasNormal=f.v3.hasNormal=false;
				} 
				else
				{
					Vector3f n = faceNormal(f);
					f.v1.setNormal(n.x, n.y, n.z);
					f.v2.setNormal(n.x, n.y, n.z);
					f.v3.setNormal(n.x, n.y, n.z);
				}
			}
		}
	}

	/**
	 * Runs the dialog and the load on the AWT event thread, so the sketch keeps drawing while the
	 * chooser is open. The extension picks the reader, .fbx and .stl by exact match and anything
	 * else as OBJ text; loaded data is appended to the current model and the material drop-down is
	 * rebuilt at the end.
	 */
	public void openFile(PApplet applet)
	{
		
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// A failure to set the system look and feel is ignored and the chooser keeps
					// the default one.
					UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) 
				{
				}
				MyFileChooser chooser = new MyFileChooser();
				
				// The sketch's JOGL surface component is the dialog's parent.
				int returnVal = chooser.showOpenDialog(((PSurfaceJOGL) applet.getSurface()).getComponent());
				
				if(returnVal == JFileChooser.APPROVE_OPTION) 
				{
					File f = chooser.getSelectedFile();
					
	                String ext = "";
	                // With no dot after the first character of the path, ext stays empty and the
	                // OBJ reader is used.
	                int i = f.getAbsolutePath().lastIndexOf('.');
	                if (i > 0) 
	                {
	                    ext = f.getAbsolutePath().substring(i+1);
	                }
					if (ext.equals("fbx")) loadFbx(f);
					else if (ext.equals("stl")) loadBinaryStl(f);
					else
					{	
						try (Scanner scanner = new Scanner( f ))
						{
							String line=null;
							
							// Vertex count before this file, passed to vertexHelper so the file's
							// 1-based indices land on the newly appended vertices.
							int startingCount=vertices.size();
							ArrayList<Vector3f> normals = new ArrayList<Vector3f>();
							ArrayList<Vector3f> textureIndices = new ArrayList<Vector3f>();
							
							// Faces read before any usemtl, or after one naming an unknown
							// material, get null.
							Material curMaterial=null;
							
							while (scanner.hasNextLine())
							{
								line = scanner.nextLine();
								String tokens[] = splitTokens(line, " ");
								if ((tokens.length==0)||(tokens[0].equals("#")))
								{ 
								}
								else 
								{
									if (tokens[0].equals("o")) // object name
									{ 
									}
									
									// The MTL name is resolved against the OBJ file's folder.
									if (tokens[0].equals("mtllib"))
									{
										loadMaterials(f.getParent() + File.separator + tokens[1]);
									}
									
									if (tokens[0].equals("usemtl"))
									{
										curMaterial=materials.get(tokens[1]);
									}
									
									if (tokens[0].equals("v"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										float z = parseFloat(tokens[3]);
										Vertex v=new Vertex(x,y,z);
										vertices.add(v);
									}
									
									if (tokens[0].equals("vn"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										float z = parseFloat(tokens[3]);
										normals.add( new Vector3f(x,y,z) );
									}
									
									if (tokens[0].equals("vt"))
									{
										float x = parseFloat(tokens[1]);
										float y = parseFloat(tokens[2]);
										textureIndices.add( new Vector3f(x,y,0) );
									}
									
									if (tokens[0].equals("f"))
									{
										// Faces with other corner counts are skipped.
										if (tokens.length==4) // triangle
										{
											VertexRecord v1 = vertexHelper(tokens[1], startingCount, textureIndices, normals);
											VertexRecord v2 = vertexHelper(tokens[2], startingCount, textureIndices, normals);
											VertexRecord v3 = vertexHelper(tokens[3], startingCount, textureIndices, normals);
											
											faces.add( new Face(v1,v2,v3,curMaterial));
										} 
										else if (tokens.length==5) // quad - turned into 2 triangles
										{
											VertexRecord v1 = vertexHelper(tokens[1], startingCount, textureIndices, normals);
											VertexRecord v2 = vertexHelper(tokens[2], startingCount, textureIndices, normals);
											VertexRecord v3 = vertexHelper(tokens[3], startingCount, textureIndices, normals);
											VertexRecord v4 = vertexHelper(tokens[4], startingCount, textureIndices, normals);
											
											// The quad v1 v2 v3 v4 is split along the v1-v3
											// diagonal, keeping the file's winding in both halves.
											faces.add( new Face(v1,v2,v3,curMaterial));
											faces.add( new Face(v1,v3,v4,curMaterial));
										}
									}
								}
							}
							
							println("read: "+vertices.size()+" , "+textureIndices.size()+" , "+normals.size());
							
							scanner.close();
						}
						
						catch (IOException ex)
						{
							print("exception " + ex);
				   			ex.printStackTrace();
						}
					
					}
					
					// Refreshes the drop-down from the map for the STL and FBX paths too.
					resetMaterials();
				}
			}
		});
	}

	/**
	 * Builds one OBJ face token. The vertex index is the vertex's current list position plus 1;
	 * texture and normal indices are the next unused numbers, which line up because saveFile
	 * writes the vn and vt lines in the same face and corner order as the f lines. E.g. '5/3/7'
	 * with both, '5//7' with only a normal.
	 */
	public String vertexRecordHelper(VertexRecord vr)
	{
		String result = "" + (vertices.indexOf(vr.v)+1);
		
		if (vr.hasTexture)
		{
			result = result + "/" + (curTextureIndex+1);
			curTextureIndex++;
		} 
		else if ( (!vr.hasTexture) && (vr.hasNormal) )
		{
			// Keeps the empty texture slot so the normal index lands in the third field.
			result = result + "/";
		}
		
		if (vr.hasNormal)
		{
			result = result + "/" + (curNormalIndex+1); 
			curNormalIndex++;
		}
		
		return result;
	}


	/**
	 * On the AWT thread, writes binary STL when the chosen name ends in .stl, otherwise OBJ. For
	 * OBJ with materials, an MTL with the same base name is written beside it, each diffuse
	 * texture is saved as a PNG there too, and the OBJ refers to the MTL by file name.
	 */
	public void saveFile(PApplet applet)
	{
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) 
				{
				}
				MyFileChooser chooser = new MyFileChooser();
				
				int returnVal = chooser.showSaveDialog(((PSurfaceJOGL) applet.getSurface()).getComponent());
				if(returnVal == JFileChooser.APPROVE_OPTION) 		
				{
					File f = chooser.getSelectedFile();
		            String ext = "";
		            int ie = f.getAbsolutePath().lastIndexOf('.');
		            if (ie > 0) 
		            {
		                ext = f.getAbsolutePath().substring(ie+1);
		            }
					if (ext.equals("stl")) 
					{
						saveBinaryStl(f);
					}
					else // save OBJ by default
					{
						PrintWriter pw = createWriter(f.getAbsolutePath());
						if (materials.size()>0) // write materials library; it's in the same folder as the .obj file
						{
							String s = f.getAbsolutePath();
							int ii = s.lastIndexOf('.');
			                if (ii > 0) 
			                {
			                    s = s.substring(0,ii);
			                }
							PrintWriter pwMaterials = createWriter(s+".mtl");
							
							Iterator<Material> mv = materials.values().iterator();
							while(mv.hasNext())
							{
								Material m = mv.next();
								pwMaterials.println("newmtl "+m.name);
								pwMaterials.println("Ka "+m.Ka.x+" "+m.Ka.y+" "+m.Ka.z);
								pwMaterials.println("Kd "+m.Kd.x+" "+m.Kd.y+" "+m.Kd.z);
								pwMaterials.println("Ks "+m.Ks.x+" "+m.Ks.y+" "+m.Ks.z);
								if (m.texture_diffuse!=null)
								{
									// E.g. saving model.obj with a material 'Red' writes
									// model_Red_diffuse.png and puts that bare file name in the
									// map_Kd line.
									String imgName = s+"_"+m.name+"_diffuse.png";
									m.texture_diffuse.save(imgName);
									pwMaterials.println("map_Kd "+new File(imgName).getName());
								} 
							}
							pwMaterials.flush();
							pwMaterials.close();
						
							pw.println("mtllib "+(new File(s+".mtl")).getName());
						}
						
						// vertices
						for (int i=0; i<vertices.size(); i++)
						{
							// Vertices are written in list order, which is what
							// vertexRecordHelper's indexOf + 1 refers to.
							Vertex v = vertices.get(i);
							pw.println("v "+v.x+" "+v.y+" "+v.z);
						}
							
						pw.println("");
						
						// normals
						for (int i=faces.size()-1;i>=0;i--)
						{
							// Normals and texture coordinates are written per corner with faces in
							// reverse list order, the same order the face loop below uses, so the
							// running counters line up. Corners are not merged: n faces whose
							// corners all have normals give 3n vn lines.
							Face f2 = faces.get(i);
							if (f2.v1.hasNormal) pw.println("vn "+f2.v1.nx+" "+f2.v1.ny+" "+f2.v1.nz);
							if (f2.v2.hasNormal) pw.println("vn "+f2.v2.nx+" "+f2.v2.ny+" "+f2.v2.nz);
							if (f2.v3.hasNormal) pw.println("vn "+f2.v3.nx+" "+f2.v3.ny+" "+f2.v3.nz);
						}
						
						pw.println("");
						
						// textures
						for (int i=faces.size()-1;i>=0;i--)
						{
							Face f2 = faces.get(i);
							if (f2.v1.hasTexture) pw.println("vt "+f2.v1.tx+" "+f2.v1.ty);
							if (f2.v2.hasTexture) pw.println("vt "+f2.v2.tx+" "+f2.v2.ty);
							if (f2.v3.hasTexture) pw.println("vt "+f2.v3.tx+" "+f2.v3.ty);
						}
						
						// Reset right before the face lines so the counters index the vn and vt
						// lines just written.
						curNormalIndex=0; curTextureIndex=0;
						
						String curMatName = "";
						
						// faces
						for (int i=faces.size()-1;i>=0;i--)
						{
							Face f2 = faces.get(i);
							
							// usemtl is written only when the name changes from the previous face,
							// so a run of faces with the same material shares one line.
							if ( (f2.m!=null) && (!f2.m.name.equals(curMatName)) )
							{
								curMatName = f2.m.name;
								
								pw.println("usemtl "+f2.m.name);
								
							}
							
							pw.println("f "+vertexRecordHelper(f2.v1)+" "+vertexRecordHelper(f2.v2)+" "+vertexRecordHelper(f2.v3));
						}
						
						pw.flush();
						pw.close();
					}
				}
			}
		});
	}

	/**
	 * Writes the binary STL layout: an 80-byte header, a little-endian triangle count, then 50
	 * bytes per face holding a normal, three corners and a zero attribute word. The first corner's
	 * normal is stored, or (0,0,0) when it has none; materials and texture coordinates are not
	 * written.
	 */
	public void saveBinaryStl(File f)
	{
		try (FileOutputStream fos = new FileOutputStream(f))
		{
			
			// 80-character header plus 4-byte triangle count
			
			fos.write("Armas V1.0 STL Export".getBytes());
			// Pads the 21-byte header text to 80 bytes, so a different text needs a different pad
			// length.
			fos.write(new byte[59]);
			
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(faces.size());
			
			fos.write(bb.array());
			
			// each triangle/face
			
			for (int i=0; i<faces.size(); i++)
			{
				Face face = faces.get(i);
				
				// Twelve 4-byte floats plus a 2-byte attribute count make 50 bytes.
				bb = ByteBuffer.allocate(50);
				
				bb.order(ByteOrder.LITTLE_ENDIAN);
				
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.nx):(0) );
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.ny):(0) );
				bb.putFloat( (face.v1.hasNormal) ? (face.v1.nz):(0) );
				
				bb.putFloat(face.v1.v.x);
				bb.putFloat(face.v1.v.y);
				bb.putFloat(face.v1.v.z);
				
				bb.putFloat(face.v2.v.x);
				bb.putFloat(face.v2.v.y);
				bb.putFloat(face.v2.v.z);
				
				bb.putFloat(face.v3.v.x);
				bb.putFloat(face.v3.v.y);
				bb.putFloat(face.v3.v.z);
				
				bb.putShort((short)0);
				
				fos.write(bb.array());
			}
			
			fos.flush();
			fos.close();
		} 
		catch (Exception e) 
		{
			print("exception " + e);
			e.printStackTrace();
		} 
	}
	
	/**
	 * Memory-maps the file and reads the count and records in the same layout saveBinaryStl
	 * writes. Each triangle gets three new vertices, so corners shared between triangles in the
	 * file stay separate vertices here until joined with Join Verts.
	 */
	public void loadBinaryStl(File f)
	{
		try 
		{
			RandomAccessFile aFile = new RandomAccessFile(f.getAbsolutePath(), "r");
			FileChannel inChannel = aFile.getChannel();
			MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.load(); 
			
			// 80-character header plus 4-byte triangle count
			
			byte[] header = new byte[80];
			buffer.get(header);
			int numTris = buffer.getInt();
			println("STL numTris = "+numTris);
			
			// each triangle/face
			for (int i=0; i<numTris; i++)
			{
				Vector3f n = new Vector3f(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				
				Vertex v1 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				Vertex v2 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				Vertex v3 = new Vertex(buffer.getFloat(),buffer.getFloat(),buffer.getFloat());
				
				buffer.getShort(); // attribute byte count, skipped
				
				vertices.add(v1);
				vertices.add(v2);
				vertices.add(v3);
			
				Face face = new Face(v1, v2, v3);
				faces.add(face);
				
				// should regenerate normals here but instead just copy the loaded normal into all three vertices
				
				face.v1.setNormal(n.x, n.y, n.z);
				face.v2.setNormal(n.x, n.y, n.z);
				face.v3.setNormal(n.x, n.y, n.z);
			}
			
			buffer.clear();
			
			inChannel.close();
			aFile.close();
		} 
		catch (Exception e) 
		{
			print("exception " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a 23-byte header and a little-endian version number, then walks the node records,
	 * printing their contents; no geometry is added to the model. A read error is caught and
	 * dropped without output.
	 */
	public void loadFbx(File f)
	{
		try 
		{
			RandomAccessFile aFile = new RandomAccessFile(f.getAbsolutePath(), "r");
			FileChannel inChannel = aFile.getChannel();
			MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.load(); 
			
			byte[] header = new byte[23];
			buffer.get(header);
			int version = buffer.getInt();
			
			println("FBX version = "+version);
			
			fbxReadNode(buffer);
			
			buffer.clear();
			
			inChannel.close();
			aFile.close();
		}
		catch (Exception e) 
		{

		}
	}
	
	/**
	 * Reads one node record: end offset, property count, property list length, a one-byte name
	 * length and the name, then its properties. While the buffer position is still below the end
	 * offset it reads one more node.
	 */
	public void fbxReadNode(ByteBuffer buffer) throws IOException
	{
		println("NODE");

		int endOffset = buffer.getInt();
		int numProperties  = buffer.getInt();
		int propertyListLen = buffer.getInt();
		int nameLen = buffer.get(); 
		byte[] name = new byte[nameLen];
		buffer.get(name);
		
		println("endOffset = "+endOffset);
		println("numProperties = "+numProperties);
		println("propertyListLen = "+propertyListLen);
		println("nameLen = "+nameLen);
		println("name = "+new String(name));
		
		// properties
		for (int i=0; i<numProperties; i++)
		{
			fbxReadProperty(buffer);
		}
		
		// nested nodes
		if ( buffer.position()<endOffset )
		{
			fbxReadNode(buffer);
		}
	}
	
	public void fbxReadProperty(ByteBuffer buffer) throws IOException
	{
		char propertyType = (char)buffer.get();
		
		println(propertyType);
		
		if (propertyType == 'Y')
		{
			short s = buffer.getShort();
			println(s);
		}
		else if (propertyType == 'C')
		{
			boolean boo = buffer.get()!=0;
			println(boo);
		}
		else if (propertyType == 'I')
		{
			int i = buffer.getInt();
			println(i);
		}
		else if (propertyType == 'F')
		{
			float f = buffer.getFloat();
			println(f);
		}
		else if (propertyType == 'D')
		{
			double d = buffer.getDouble();
			println(d);
		}
		else if (propertyType == 'L')
		{
			long l = buffer.getLong();
			println(l);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// JOIN MODE
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// Join selected verts together

	public void joinVerts() {
		// Merges the selected vertices into the first one found in list order: it moves to their
		// average, every face corner that used a selected vertex is pointed at it, and the others
		// are dropped from the list. The survivor is removed along with the rest and appended
		// again, so it ends up last and stays selected.
		ArrayList<Vertex> selected = new ArrayList<Vertex>();
		centerOfMass = new Vertex(0.0f, 0.0f, 0.0f);

		for (Vertex v : vertices) {
			if (v.selected) {
				selected.add(v);
				centerOfMass.x += v.x;
				centerOfMass.y += v.y;
				centerOfMass.z += v.z;
			}
		}

		// With nothing selected there is nothing to join, and returning here keeps the division
		// below away from zero.
		if (selected.size() == 0)
			return;

		centerOfMass.x /= selected.size();
		centerOfMass.y /= selected.size();
		centerOfMass.z /= selected.size();

		Vertex toSave = selected.get(0);
		toSave.x = centerOfMass.x;
		toSave.y = centerOfMass.y;
		toSave.z = centerOfMass.z;

		for (Face f : faces) {
			if (f.v1.v.selected) {
				f.v1.v = toSave;
			}
			if (f.v2.v.selected) {
				f.v2.v = toSave;
			}
			if (f.v3.v.selected) {
				f.v3.v = toSave;
			}
		}

		for (Vertex v : selected) {
			vertices.remove(v);
		}

		// Re-added at the end because the loop above removed it along with the others.
		vertices.add(toSave);

		updateSelected();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// LOAD STARTING SHAPES
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// add a cube to the scene

	public Vertex makeVertex(float x, float y, float z) {
		// Appends straight to the list without an undo record; the primitive builders and
		// randomPoints use it.
		Vertex result = new Vertex(x, y, z);
		vertices.add(result);
		return result;
	}

	/**
	 * Adds eight fresh vertices at the corners of the cube from -1 to 1 and twelve triangles, two
	 * per side, that share them.
	 */
	public void makeCube() {
		Vertex v1 = makeVertex(-1, -1, -1);
		Vertex v2 = makeVertex(-1, -1, 1);
		Vertex v3 = makeVertex(-1, 1, -1);
		Vertex v4 = makeVertex(-1, 1, 1);
		Vertex v5 = makeVertex(1, -1, -1);
		Vertex v6 = makeVertex(1, -1, 1);
		Vertex v7 = makeVertex(1, 1, -1);
		Vertex v8 = makeVertex(1, 1, 1);

		// left
		faces.add(new Face(v1, v2, v3));
		faces.add(new Face(v2, v4, v3));
		// bottom
		faces.add(new Face(v1, v5, v6));
		faces.add(new Face(v1, v6, v2));
		// top
		faces.add(new Face(v3, v7, v8));
		faces.add(new Face(v3, v8, v4));
		// right
		faces.add(new Face(v5, v7, v6));
		faces.add(new Face(v6, v7, v8));
		// front
		faces.add(new Face(v2, v4, v6));
		faces.add(new Face(v4, v6, v8));
		// back
		faces.add(new Face(v1, v3, v5));
		faces.add(new Face(v3, v5, v7));
	}

	// add a uv sphere to the scene

	public void makeSphere() {
		// Builds a radius-1 sphere along the X axis: a pole at x = -1, 49 rings of NUM_AROUND
		// vertices at x = -1 + k * 0.04 for k = 1..49, and a pole at x = +1, joined by fans at the
		// poles and two triangles per quad between rings, 737 vertices and 1470 faces in all. A
		// ring's radius is sqrt(1 - x^2), e.g. 0.28 at x = -0.96.
		Vertex b = makeVertex(-1.0f, 0, 0);
		ArrayList<Vertex> oldShelf = null;
		ArrayList<Vertex> shelf = new ArrayList<Vertex>();
		for (int i = 0; i < NUM_AROUND; i++) {
			float h = -1.0f + 1 * 0.04f;
			float d = (float) Math.sqrt(1 - (h * h));
			shelf.add(makeVertex(-1.0f + 1 * 0.04f, d * (float) Math.cos(i * 2.0f * (float) Math.PI / NUM_AROUND), d
					* (float) Math.sin(i * 2.0f * (float) Math.PI / NUM_AROUND)));
			if (i != 0) {
				// Fan triangles between consecutive ring vertices; the wrap from the last vertex
				// back to the first is added after the loop.
				faces.add(new Face(b, shelf.get(i), shelf.get(i - 1)));
			}
		}
		faces.add(new Face(b, shelf.get(0), shelf.get(NUM_AROUND - 1)));

		oldShelf = shelf;
		shelf = new ArrayList<Vertex>();

		for (int j = 0; j < NUM_UP - 2; j++) {
			float h = -1.0f + (j + 2) * 0.04f;
			float d = (float) Math.sqrt(1 - (h * h));
			for (int i = 0; i < NUM_AROUND; i++) {
				shelf.add(makeVertex(-1.0f + (j + 2) * 0.04f, d * (float) Math.cos(i * 2.0f * (float) Math.PI / NUM_AROUND),
						d * (float) Math.sin(i * 2.0f * (float) Math.PI / NUM_AROUND)));
			}
			for (int i = 0; i < NUM_AROUND - 1; i++) {
				// Two triangles per quad between vertices i and i+1 of the old and new rings; the
				// pair after this loop closes the seam between index NUM_AROUND-1 and 0.
				faces.add(new Face(oldShelf.get(i + 1), shelf.get(i + 1), oldShelf.get(i)));
				faces.add(new Face(oldShelf.get(i), shelf.get(i + 1), shelf.get(i)));
			}
			faces.add(new Face(oldShelf.get(NUM_AROUND - 1), oldShelf.get(0), shelf.get(NUM_AROUND - 1)));
			faces.add(new Face(oldShelf.get(0), shelf.get(0), shelf.get(NUM_AROUND - 1)));

			oldShelf = shelf;
			shelf = new ArrayList<Vertex>();
		}

		Vertex t = makeVertex(1.0f, 0.0f, 0.0f);
		for (int i = 0; i < NUM_AROUND; i++) {
			if (i != 0) {
				faces.add(new Face(t, oldShelf.get(i - 1), oldShelf.get(i)));
			}
		}
		faces.add(new Face(t, oldShelf.get(NUM_AROUND - 1), oldShelf.get(0)));

	}

	// draw a splash picture, if applicable

	boolean splashActive = true;
	/**
	 * Loaded on the first splash frame and kept afterwards.
	 */
	PImage splashImage = null;

	/**
	 * Draws a centred panel half the window's size over everything else until the first click
	 * dismisses it. While it shows, uiTakesKeyInput and uiTakesMouseInput return true, so viewport
	 * input and button hotkeys are ignored.
	 */
	public void drawSplash() {
		if (splashActive) {
			if (splashImage == null) {
				splashImage = this.loadImage("Avalanche_Header.png");
			}

			fill(255.0f, 255.0f, 255.0f);
			stroke(92, 92, 92);
			rect(width / 2 - width / 4, height / 2 - height / 4, width / 2, height / 2);

			image(splashImage, width / 2 - 128, height / 2 - height / 4 + 50, 256, 80);

			fill(0.0f, 0.0f, 0.0f);
			textSize(24);
			text("Welcome to Avalanche 3D!", width / 2 - width / 4 + 50, height / 2 - height / 4 + 200);
			text("Quick Tips:", width / 2 - width / 4 + 50, height / 2 - height / 4 + 250);
			text("- Every button has a hotkey in the upper left", width / 2 - width / 4 + 100, height / 2 - height / 4 + 280);
			text("- Hold space to pan the camera", width / 2 - width / 4 + 100, height / 2 - height / 4 + 310);
			text("- Right mouse rotates; hold alt to rotate model", width / 2 - width / 4 + 100, height / 2 - height / 4 + 340);

			// Restores the text size set in setup.
			textSize(12);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// UI
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// handles UI for the program

	ArrayList<UIElement> elements = new ArrayList<UIElement>();

	/**
	 * Mouse and key state sampled once per UI pass; a was flag true with the is flag false marks a
	 * release, which widgets treat as a click or key tap.
	 */
	boolean isMousePressed = false;
	boolean isKeyPressed = false;
	boolean wasMousePressed = false;
	boolean wasKeyPressed = false;

	/**
	 * Written by mouseWheel on the sketch thread and read by the UI thread; curMouseWheelEvent is
	 * the copy widgets use during one pass.
	 */
	MouseEvent uiLastMouseWheelEvent = null;
	MouseEvent curMouseWheelEvent = null;

	/**
	 * Up to four decimals without trailing zeros: 0.5 shows as '0.5' and 1/3 as '0.3333'.
	 */
	static final DecimalFormat df = new DecimalFormat("0.####");

	public String floatToString(float f) {
		return df.format(f);
	}

	public void uiMouseWheel(MouseEvent event) {
		// TODO: expand. For now just handy to set event. updateUI()
		// will set event to null after use to avoid losing it
		uiLastMouseWheelEvent = event;
	}

	/**
	 * True while the splash shows or a text box has focus; hotkeys and viewport key handling check
	 * it so typing in a box does not trigger them.
	 */
	public boolean uiTakesKeyInput() {
		// TODO: expand. For now just handy to check if textboxes are
		// focused
		if (splashActive) {
			return true;
		}

		for (int i = elements.size() - 1; i >= 0; i--) {
			UIElement e = elements.get(i);
			if (e instanceof TextBox) {
				TextBox tb = (TextBox) e;
				if (tb.focused) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True while the splash shows or a visible colour picker lies under the mouse, so a drag on
	 * the picker does not also select or move geometry in the viewport behind it.
	 */
	public boolean uiTakesMouseInput() {
		if (splashActive) {
			return true;
		}

		for (int i = elements.size() - 1; i >= 0; i--) {
			UIElement e = elements.get(i);
			if (e instanceof ColorPicker) {
				ColorPicker cp = (ColorPicker) e;
				if (cp.takesMouseInput()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loop of the UI thread: samples mouse, key and wheel state, then updates every element under
	 * the applet's lock, last-created first. It runs with no sleep, so widgets see many passes per
	 * frame, and the was/is edge test keeps a click to a single pass.
	 */
	public void updateUI() {
		while (true) {
			curMouseWheelEvent = uiLastMouseWheelEvent;
			isMousePressed = mousePressed;
			isKeyPressed = keyPressed;

			// update UI
			synchronized (this) { // not while a frame is drawn or an event is handled
				for (int i = elements.size() - 1; i >= 0; i--) {
					UIElement e = elements.get(i);
					e.update();
				}
			}

			wasMousePressed = isMousePressed;
			wasKeyPressed = isKeyPressed;

			// A wheel event that arrives while none was pending at the start of this pass is kept
			// for the next pass rather than cleared unseen.
			if (curMouseWheelEvent != null) {
				uiLastMouseWheelEvent = null;
			}
		}
	}

	/**
	 * Paints the white sidebar, then draws visible elements in creation order, so later widgets
	 * such as the colour pickers land on top of earlier ones.
	 */
	public void drawUI() {
		// draw sidebar
		hint(DISABLE_OPTIMIZED_STROKE);
		fill(255, 255, 255);
		rect(width - UI_COLUMN_WIDTH, 0, width, height);

		// draw UI elements, if appropriate
		for (int i = 0; i < elements.size(); i++) {
			UIElement e = elements.get(i);
			e.drawIfVisible();
		}
	}

	/**
	 * Elements are moved, not resized; e.g. shrinking the height by 100 moves the command box up
	 * by 100 and leaves the others where they are vertically.
	 */
	public void resizeUI(float oldW, float oldH, float newW, float newH) {
		// scroll elements to anchored positions
		for (int i = elements.size() - 1; i >= 0; i--) {
			UIElement e = elements.get(i);
			e.x = (int) (e.x + (newW - oldW));
			if (e.anchorBottom) {
				e.y = (int) (e.y + (newH - oldH));
			}
		}
	}

	// this class represents a UIElement
	class UIElement {
		int x;
		int y;
		public boolean visible;

		public boolean anchorBottom;

		UIElement() {
			visible = true;
			anchorBottom = false;
			elements.add(this);
		}

		UIElement(UIGroup g) {
			visible = true;
			anchorBottom = false;
			elements.add(this);
			if (g != null) {
				g.add(this);
			}
		}

		public void setVisible(boolean b) {
			visible = b;
		}

		public void update() {
		}

		public void drawIfVisible() {
			if (visible) {
				draw();
			}
		}

		public void draw() {
		}
	}

	/**
	 * Groups widgets so updateSelected can show or hide them together. setVisible forwards to the
	 * members without changing the group's own flag, and the group draws nothing itself.
	 */
	class UIGroup extends UIElement {
		/**
		 * Shadows the applet's elements list inside this class: add fills the group's own list,
		 * while the base constructor registers the group in the global one.
		 */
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
			for (int i = elements.size() - 1; i >= 0; i--) {
				UIElement e = elements.get(i);
				e.setVisible(b);
			}
		}
	}

	/**
	 * Text across the sidebar width at a fixed y; the x field is not used.
	 */
	class Label extends UIElement {
		String t;

		Label(String tIn, int yIn, UIGroup g) {
			super(g);
			y = yIn;
			t = tIn;
		}

		public void draw() {
			fill(0, 0, 0);
			text(t, width - UI_COLUMN_WIDTH + 5, y, UI_COLUMN_WIDTH, 20);
		}
	}

	/**
	 * Horizontal separator across the sidebar at y.
	 */
	class Line extends UIElement {
		Line(int yIn, UIGroup g) {
			super(g);
			y = yIn;
		}

		public void draw() {
			stroke(0, 0, 0);
			strokeWeight(2);
			line(width - UI_COLUMN_WIDTH, y, width, y);
		}
	}

	/**
	 * Push button, checkbox or radio button. tip is the one-character hotkey printed in the
	 * top-left corner, and group links radio buttons by name.
	 */
	class Button extends UIElement {
		int w;
		int h;
		String t;
		String tip;
		boolean highlight;

		Thunk onClick;
		boolean isCheckbox;
		public boolean selected;

		String group;

		Button(String tIn, String tipIn, boolean isCheckboxIn, String groupIn, int xIn, int yIn, int wIn, int hIn, Thunk onClickIn,
				UIGroup uigroup) {
			super(uigroup);
			x = xIn;
			y = yIn;
			w = wIn;
			h = hIn;
			t = tIn;
			tip = tipIn;
			highlight = false;
			onClick = onClickIn;
			isCheckbox = isCheckboxIn;
			group = groupIn;
			selected = false;
		}

		/**
		 * Runs the action before changing selected, so a checkbox thunk sees the old state. A
		 * grouped button clears every button of the same group, itself included, then selects
		 * itself; an ungrouped push button is not selected here.
		 */
		public void apply() {
			onClick.apply();
			if (isCheckbox) {
				this.selected = !this.selected;
			} else {
				if (group != null) {
					for (int i = elements.size() - 1; i >= 0; i--) {
						UIElement e = elements.get(i);
						if (e instanceof Button) {
							Button b = (Button) e;
							if (b.group != null && b.group.equals(group)) {
								b.selected = false;
							}
						}
					}
					selected = true;
				}
			}
		}

		/**
		 * A click is the press-to-release edge seen by one UI pass while the mouse is over the
		 * button. The hotkey fires when keys are released and the last key typed equals tip's
		 * first character, unless a text box or the splash takes keys.
		 */
		public void update() {

			if (mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
				highlight = true;

				// handle click
				if (wasMousePressed && !isMousePressed) {
					apply();
				}
			} else {
				highlight = false;
			}

			// add hotkeys
			if (!uiTakesKeyInput() && wasKeyPressed && !isKeyPressed && key == tip.charAt(0)) {
				apply();
			}
		}

		public void draw() {
			if (highlight) {
				fill(220, 220, 220);
			} else {
				fill(192, 192, 192);
			}
			stroke(0, 0, 0);
			rect(x, y, w, h);

			if (selected) {
				fill(255, 255, 255);
			} else {
				fill(0, 0, 0);
			}
			textAlign(CENTER, CENTER);
			text(t, x, y, w, h);

			// draw hotkey/tooltip
			textAlign(LEFT, TOP);
			text(tip, x + 1, y + 1, w, h);
		}
	}

	/**
	 * Same strict inside test the widgets use, for any rectangle in sketch coordinates.
	 */
	public boolean contains(float x, float y, float w, float h) {
		if (mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two or three text boxes 73 px apart that edit a Vector3f as text, all running the same thunk
	 * when editing ends. Colour editors add a swatch beside the third box and a ColorPicker 150 px
	 * to the left that writes picked RGB, scaled to 0..1, into the boxes.
	 */
	class VectorEditor extends UIGroup {
		TextBox x;
		TextBox y;
		TextBox z;
		ColorPicker cp;

		Thunk thunk;

		VectorEditor(String t1, String t2, String t3, boolean showZ, boolean useColorPickerIn, int xStart, int yStart, Thunk thunkIn, UIGroup group) {
			super(group);
			thunk = thunkIn;
			x = new TextBox("", t1, xStart, yStart, 63, 25, thunk, this);
			y = new TextBox("", t2, xStart + 73, yStart, 63, 25, thunk, this);
			if (showZ) {
				z = new TextBox("", t3, xStart + 73 + 73, yStart, 63, 25, thunk, this);
			}

			if (useColorPickerIn) {
				// The picker starts hidden; releasing the mouse over the swatch shows it.
				cp = new ColorPicker(xStart - 150, yStart, 255, 0, 0, new Thunk() {
					public void apply() {
						// Picker channels run 0..255 and the material fields 0..1; e.g. r = 127.5
						// becomes '0.5'.
						x.t = floatToString(cp.r / 255.0f);
						y.t = floatToString(cp.g / 255.0f);
						z.t = floatToString(cp.b / 255.0f);
						thunk.apply();
					}
				}, this);
				cp.visible = false;
			}
		}

		public void update() {
			// The swatch is 35x10 px, starting 181 px right of the first box and 12 px above the
			// row.
			if (cp != null && contains(x.x + 73 + 73 + 35, x.y - 12, 35, 10) && wasMousePressed && !isMousePressed) {
				cp.visible = true;
			}
		}

		/**
		 * Fills the swatch with the boxes' current values times 255.
		 */
		public void draw() {
			if (cp != null) {
				stroke(255, 255, 255);
				fill((PApplet.parseFloat(x.t) * 255.0f), (PApplet.parseFloat(y.t) * 255.0f), (PApplet.parseFloat(z.t) * 255.0f));
				rect(x.x + 73 + 73 + 35, x.y - 12, 35, 10);
			}
		}

		/**
		 * Toggles its text boxes and its own flag; the colour picker's visibility is left to the
		 * swatch and the picker's close button.
		 */
		public void setVisible(boolean b) {
			visible = b;
			x.setVisible(b);
			y.setVisible(b);
			if (z != null) {
				z.setVisible(b);
			}
		}

		/**
		 * Formats the vector into the boxes; z is ignored when there is no third box.
		 */
		public void updateText(Vector3f v) {
			x.t = floatToString(v.x);
			y.t = floatToString(v.y);
			if (z != null) {
				z.t = floatToString(v.z);
			}
		}

		/**
		 * Parses the boxes into v in place; with no third box v.z keeps its previous value.
		 */
		public void updateValues(Vector3f v) {
			v.x = PApplet.parseFloat(x.t);
			v.y = PApplet.parseFloat(y.t);
			if (z != null) {
				v.z = PApplet.parseFloat(z.t);
			}
		}
	}

	/**
	 * Shows an optional image inside a grey frame; updateSelected sets image to the selected
	 * material's diffuse texture.
	 */
	class UIImage extends UIElement {
		int w;
		int h;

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

			if (image != null) {
				image(image, x, y, w, h);
			}
		}
	}

	/**
	 * Closed, it shows the selected option; a click opens a list of up to DROP_DOWN_MAX rows
	 * starting at currentTopOptionShown, which the wheel scrolls. Picking a row sets
	 * selectedOption, scrolls that row to the top where the list allows, closes the list and runs
	 * valueChanged.
	 */
	class DropDownList extends UIElement {
		int w;
		int h;
		ArrayList<String> options;
		int selectedOption;
		boolean open;
		Thunk valueChanged;
		int currentTopOptionShown;

		DropDownList(ArrayList<String> optionsIn, int xIn, int yIn, int wIn, int hIn, Thunk valueChangedIn, UIGroup group) {
			super(group);
			x = xIn;
			y = yIn;
			w = wIn;
			h = hIn;

			options = optionsIn;
			open = false;
			valueChanged = valueChangedIn;
			selectedOption = 0;
			currentTopOptionShown = 0;
		}

		public void update() {
			int s = min(options.size(), DROP_DOWN_MAX);
			if (mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
				// handle click
				if (wasMousePressed && !isMousePressed) {
					open = !open;
				}
			} else {
				if (open && mouseX > x + 10 && mouseX < x + w - 10 && mouseY > y + h && mouseY < y + h + s * h) {
					if (wasMousePressed && !isMousePressed) {
						// Row from the mouse offset: with h = 25 and top row 2, a release 60 px
						// below the box gives 60/25 = 2 rows down, so option 4.
						selectedOption = (mouseY - (y + h)) / h + currentTopOptionShown;
						currentTopOptionShown = selectedOption;
						// Clamps so the shown window stays full: with 6 options the top row can be
						// at most 6 - 4 = 2. The lower clamp covers lists shorter than
						// DROP_DOWN_MAX, where that bound is negative.
						if (currentTopOptionShown > options.size() - DROP_DOWN_MAX) {
							currentTopOptionShown = options.size() - DROP_DOWN_MAX;
						}
						if (currentTopOptionShown < 0) {
							currentTopOptionShown = 0;
						}
						open = false;
						valueChanged.apply();
					} else {
						if (curMouseWheelEvent != null) {
							float e = curMouseWheelEvent.getCount();
							if (e > 0) {
								// scroll down
								currentTopOptionShown += 1;
								if (currentTopOptionShown > options.size() - DROP_DOWN_MAX) {
									currentTopOptionShown = options.size() - DROP_DOWN_MAX;
								}
								if (currentTopOptionShown < 0) {
									currentTopOptionShown = 0;
								}
							} else {
								// scroll up
								currentTopOptionShown -= 1;
								if (currentTopOptionShown < 0) {
									currentTopOptionShown = 0;
								}
							}
						}
					}
				} else {
					// A release anywhere else closes the list and keeps the choice.
					if (wasMousePressed && !isMousePressed) {
						open = false;
					}
				}
			}

		}

		public void draw() {
			fill(255, 255, 255);
			stroke(0, 0, 0);
			rect(x, y, w, h);
			fill(0, 0, 0);
			textAlign(LEFT, CENTER);
			int s = min(options.size(), DROP_DOWN_MAX);
			// Guards the empty list, where index 0 has no entry.
			if (selectedOption < options.size()) {
				text(options.get(selectedOption), x + 2, y, w, h);
			}
			triangle(x + w - 10, y + 5, x + w - 4, y + 5, x + w - 7, y + 11);
			if (open) {
				fill(255, 255, 255);
				rect(x + 10, y + h, w - 10, s * h);
				fill(0, 0, 0);
				for (int i = 0; i < s; i++) {
					// Rows come from options[currentTopOptionShown + i].
					text(options.get(i + currentTopOptionShown), x + 12, y + h + i * h, w - 10, h);
				}
			}
		}
	}

  /**
   * Popup of 130x160 px holding a 100x150 saturation/value square and a 10x100 hue bar. While the
   * mouse is held in either, each UI pass sets r, g, b through hsvToRgb and runs valueUpdated; a
   * release over the close box hides it.
   */
  class ColorPicker extends UIElement {
    Thunk valueUpdated;

    float hue, saturation, value;
    float r, g, b;
    ColorPicker(int xIn, int yIn, int rIn, int gIn, int bIn, Thunk valueUpdatedIn, UIGroup group) {
      super(group);
      x = xIn;
      y = yIn;
      // Moves the popup up so its 160 px height fits in the window.
      if (y + 160 > height) y = height - 160;
      r = rIn;
      g = gIn;
      b = bIn;
      valueUpdated = valueUpdatedIn;
      hue = 120;
      saturation = 0.5F;
      value = 0.5F;
    }

    public boolean takesMouseInput() {
      if (visible && contains(x, y, 130, 160)) return true;
      return false;
    }

    public void update() {

      if (visible) {
        // saturation/value square
        if (contains(x+10, y+5, 100, 150) && isMousePressed) {
          // Saturation grows left to right over 100 px and value grows downward; e.g. 50 px right
          // and 75 px down gives S = 0.5 and V = 75 * 0.006666667, about 0.5.
          Vector3f hsv = new Vector3f(hue, (mouseX - (x + 10)) / 100.0F, (mouseY - (y+5)) * 0.006666667F);
          Vector3f rgb = hsvToRgb(hsv);

          saturation  = (mouseX - (x + 10)) / 100.0F;
          value = (mouseY - (y+5)) * 0.006666667F;

          r = rgb.x;
          g = rgb.y;
          b = rgb.z;
          valueUpdated.apply();
        }

        // hue bar
        if (contains(x+115, y+5, 10, 100) && isMousePressed) {
          // Each pixel down the 100 px bar adds 3.6 degrees of hue, so the bar spans 0 to 360.
          Vector3f hsv = new Vector3f((mouseY - (y+5)) * 3.6F, saturation, value);
          Vector3f rgb = hsvToRgb(hsv);

          hue = (mouseY - (y+5)) * 3.6F;

          r = rgb.x;
          g = rgb.y;
          b = rgb.z;
          valueUpdated.apply();
        }
        
        // close button
        if (contains(x+115, y+145, 15, 15) && wasMousePressed && !isMousePressed) {
         visible = false; 
        }
      }
    }

    public void draw() {
      fill(128, 128, 128);
      stroke(255, 255, 255);
      rect(x, y, 130, 160);

      int d = 1;
      float dw = 100 * d;
      float dh = 150 * d;

      // Paints the square pixel by pixel with set() on each frame the picker is visible: 15,000
      // hsvToRgb calls for the square and 1,000 for the hue bar.
      for (int s = 0; s < dw; s++) {
        for (int v = 0; v < dh; v++) {
          Vector3f hsv = new Vector3f(hue, s / dw, v / dh );
          Vector3f rgb = hsvToRgb(hsv);

          set((x + 10) *d + s, (y + 5) * d + v, color(rgb.x, rgb.y, rgb.z));
        }
      }


      for (int h = 0; h < dw; h++) {
        for (int xh = 0; xh < 10*d; xh++) {
          Vector3f hsv = new Vector3f(h * (360 / dw), 1, 1);
          Vector3f rgb = hsvToRgb(hsv);

          set((x + 115) *d + xh, (y + 5) * d + h, color(rgb.x, rgb.y, rgb.z));
        }
      }


      fill(255, 255, 255);
      stroke(0, 0, 0);
      // The X drawn here lies inside the 15x15 region update treats as the close box.
      circle(x + 121, y + 151, 12);
      line(x + 118, y + 148, x+124, y + 154);
      line(x + 118, y + 154, x+124, y + 148);
    }
  }

  /**
   * Single-line text field with a caret. It gains focus when the mouse is released over it and
   * reports through valueUpdated when focus leaves by a click elsewhere, Enter, Esc or Tab.
   */
  class TextBox extends UIElement {
    int w, h;
    String t;
    String label;
    public boolean focused;
    Thunk valueUpdated;


    int caretPos;
    TextBox(String tIn, String labelIn, int xIn, int yIn, int wIn, int hIn, Thunk valueUpdatedIn, UIGroup group) {
      super(group);
      x = xIn;
      y = yIn;
      w = wIn;
      h = hIn;
      t = tIn;
      label = labelIn;
      caretPos = 0;
      focused = false;
      valueUpdated = valueUpdatedIn;
    }
    public void draw() {
      fill(192, 128, 128);
      stroke(0, 0, 0); 
      rect(x, y, w, h);

      fill(0, 0, 0); 

      textAlign(LEFT, CENTER);
      text(label, x, y - 22, w, h);

      text(t, x + 2, y, w, h);

      // The caret blinks, on for 4 frames out of 8, and is not drawn once it would pass the box's
      // right edge.
      if (visible && focused && (frameCount % 8) < 4) {
        float c = 0;
        if (caretPos <= t.length()) c = textWidth(t.substring(0, caretPos));
        if (c < w-4) text("_", x + 2 + c, y, w, h);
      }
    }
    /**
     * Runs on the UI thread. A keyDown slot that is down now and was not before counts as a new
     * press and inserts the latest key at the caret; the slot is then cleared so the next pass
     * does not insert it again.
     */
    public void update() {
      if (wasMousePressed && !isMousePressed) {
        if (visible && mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
          focused = true;
          caretPos = t.length();
        } else {
          if (focused) valueUpdated.apply();
          focused = false;
        }
      }

      if (!visible || !focused) return;

      // k indexes both tables: as a char in keyDown and as a key code in keyCodeDown.
      for ( int k = 0; k < 1024; k++) {
        if (keyDown[k] && !lastKeyDown[k]) {
          // Enter and Backspace chars are left to the key-code branch below.
          if (k != ENTER && k != BACKSPACE) {
            if (caretPos == t.length()) t += key;
            else t = t.substring(0, caretPos) + key + t.substring(caretPos, t.length());
            keyDown[k] = false;
            caretPos++;
          }
        }

        if (keyCodeDown[k] && !lastKeyCodeDown[k]) {
          // Tab gives focus to the next element in creation order when it is a text box, and
          // commits this one.
          if (k == TAB) {
            int i = elements.indexOf(this);
            if (i < elements.size() - 1) {
              UIElement uie = elements.get(i + 1);
              if (uie instanceof TextBox) {
                ((TextBox)uie).focused = true;
              }
            }

            valueUpdated.apply();
            keyCodeDown[k] = false;
            focused = false;
          } else if (k == ENTER || k == ESC) {
            valueUpdated.apply();
            keyCodeDown[k] = false;
            focused = false;
          } else if (k == LEFT) {
            if (caretPos > 0) caretPos--;
            keyCodeDown[k] = false;
          } else if (k == RIGHT) {
            if (caretPos < t.length()) caretPos++;
            keyCodeDown[k] = false;
          } else if (k == BACKSPACE) {
            // Backspace at the end trims the last char, in the middle removes the char before the
            // caret, and at position 0 does nothing.
            if (caretPos == t.length() && caretPos > 0) {
              t = t.substring(0, max(0, t.length()-1));
              caretPos --;
            } else if (caretPos > 0) {
              t = t.substring(0, caretPos - 1) + t.substring(caretPos, t.length());
              caretPos --;
            }
            keyCodeDown[k] = false;
          }
        }
      }
    }
  }


  /**
   * Undo stack; UndoRecord's constructor pushes the record, so creating one is what registers it.
   */
  Stack<UndoRecord> undoRecords = new Stack<UndoRecord>();

  /**
   * Pops and reverts the latest record; an empty stack does nothing.
   */
  public void undo() {
    if (!undoRecords.empty()) {
      undoRecords.pop().undo();
    }
  }

  /**
   * Base record whose undo does nothing; subclasses override it.
   */
  class UndoRecord {
    UndoRecord() {
      undoRecords.push(this);
    }

    public void undo() {
    }
  }


  /**
   * Faces and vertices removed together by one delete. Undo appends the vertices first, then the
   * faces, so restored items land at the end of the lists rather than at their old positions.
   */
  class UndoRecordDeletion extends UndoRecord {

    ArrayList<Face> deletedFaces = new ArrayList<Face>();
    ArrayList<Vertex> deletedVertices = new ArrayList<Vertex>();
    
    UndoRecordDeletion() {
     super(); 
    }

    public void addFace(Face f) {
      deletedFaces.add(f);
    }

    public void addVertex(Vertex v) {
      deletedVertices.add(v);
    }

    public void undo() {
      for (int i = 0; i < deletedVertices.size(); i++) {
        vertices.add(deletedVertices.get(i));
      } 

      for (int i = 0; i < deletedFaces.size(); i++) {
        faces.add(deletedFaces.get(i));
      }
    }
  }


  /**
   * Reverses addFace's creation of a face by removing that exact object.
   */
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


  /**
   * Removes the placed vertex object from the list.
   */
  class UndoVertexAddition extends UndoRecord {
    Vertex addedVertex;

    UndoVertexAddition(Vertex v) {
      super();
      addedVertex = v;
    }

    public void undo() {
      vertices.remove(addedVertex);
    }
  }



  /**
   * A vertex plus a copy of its position taken before a move.
   */
  class UndoVertexMovementRecord {
    Vertex v;
    Vector3f pos;
  }
  /**
   * One record per drag in move mode: Window.mouseDragged creates it on the first event and
   * snapshots each selected vertex before moving it, and mouseReleased drops the reference so the
   * next drag starts a new record.
   */
  class UndoVertexMovement extends UndoRecord {

    ArrayList<UndoVertexMovementRecord> movedVertices = new ArrayList<UndoVertexMovementRecord>();

    UndoVertexMovement() {
      super();
    }

    public void addVertex(Vertex v) {
      UndoVertexMovementRecord uvmr = new UndoVertexMovementRecord();
      uvmr.v = v;
      uvmr.pos = new Vector3f(v.x, v.y, v.z);
      movedVertices.add(uvmr);
    }

    public void undo() {
      for (UndoVertexMovementRecord uvmr : movedVertices) {
        println("undo " + uvmr.v.x + " , " + uvmr.pos.x);
        uvmr.v.x = uvmr.pos.x;
        uvmr.v.y = uvmr.pos.y;
        uvmr.v.z = uvmr.pos.z;
      }
    }
  }



  /**
   * One viewport with its own offscreen P3D buffer, view matrix and drag state. For the
   * orthographic views modelViewMatrix maps mouse offsets in pixels from the view centre to model
   * coordinates and draw applies its inverse; the perspective view uses it directly as the
   * camera's view matrix.
   */
  class Window {
    int viewType;
    int x, y, w, h;
    boolean mouseInWindow;
    /**
     * Mouse position relative to the view's centre, set by processMousePosition.
     */
    float mX, mY;

    boolean selecting;
    /**
     * Drag start and end in view-centred pixels; the edit modes reset the start after each event
     * so each applies only the new motion.
     */
    float selectMouseStartX, selectMouseStartY, selectMouseEndX, selectMouseEndY;
    Matrix4f modelViewMatrix;
    /**
     * Move undo record for the drag in progress; null between drags.
     */
    UndoVertexMovement currentUvm = null;
    PGraphics g;
    Camera c;
    Window(int xIn, int yIn, int wIn, int hIn, int viewTypeIn) {
      viewType = viewTypeIn;
      x = xIn;
      y = yIn;
      w = wIn;
      h = hIn;

      modelViewMatrix = new Matrix4f();
      if (viewType != VIEW_3D) {
        modelViewMatrix = modelViewMatrix.scale(VIEW_SCALE, VIEW_SCALE, VIEW_SCALE);
      } else {
        // The perspective view starts 10 units out on +Z, looking at the origin with -Y as up, the
        // same setup frameModel uses.
        modelViewMatrix.setLookAt(0, 0, 10, 0, 0, 0, 0, -1, 0);
      }

      selecting = false;

      // Each view renders into its own buffer sized to the view; resize disposes it and creates
      // one of the new size.
      g = createGraphics(w, h, P3D);

      if (viewType == VIEW_3D) {
        c = new Camera(this);
      }
    }

    public void resize(int xIn, int yIn, int wIn, int hIn) {
      x = xIn;
      y = yIn;
      w = wIn;
      h = hIn;
      g.dispose();
      g = createGraphics(w, h, P3D);
    }

    /**
     * Updates mX/mY and reports whether the mouse is inside; the handlers call it first. Example:
     * a 515x507 view at (520, 0) with the mouse at (800, 300) gives mX = 800 - 520 - 257 = 23 and
     * mY = 300 - 253 = 47.
     */
    public boolean processMousePosition() {
      mouseInWindow = (mouseX >= x) && (mouseX - x < w) && (mouseY >= y) && (mouseY - y < h);
      mX = mouseX - x - w / 2;
      mY = mouseY - y - h / 2;
      return mouseInWindow;
    }

    /**
     * Orthographic views zoom by rescaling the matrix, 1.05 per event one way and 0.952381 the
     * other, each raised to the 10th power with Shift; since draw applies the inverse, a larger
     * matrix scale makes the model look smaller. The perspective view moves the camera by
     * SCROLL_3D_MOVE instead, ten times that with Shift.
     */
    public void mouseWheel(MouseEvent event) {
      if (!processMousePosition()) return;
      float e = event.getCount();

      float s = (e > 0) ? SCROLL_MULTIPLIER : 0.952381F;

      if (keyPressed && keyCode == SHIFT) s = pow(s, SCROLL_SHIFT_MULTIPLIER);


      if (viewType == VIEW_3D) {
        s = SCROLL_3D_MOVE;
        if (keyPressed && keyCode == SHIFT) s *= SCROLL_SHIFT_MULTIPLIER;
        c.moveForward(e==0?0:(e>0?s:-s));
      } else {
        if (e != 0) modelViewMatrix = modelViewMatrix.scale(s, s, s);
      }
    }


    /**
     * Reads the eye from the inverse of g's current matrix, so it reflects whatever matrix was
     * last set on g; face picking sets the perspective matrix first.
     */
    public Vector3f getEyePosition() {
      PMatrix3D mat = (PMatrix3D) g.getMatrix();
      mat.invert();
      return new Vector3f(mat.m03, mat.m13, mat.m23);
    }


    /**
     * Turns a view-centred pixel into a world-space ray direction: divide by half the view size
     * for normalized device coordinates with y flipped, undo the projection for an eye-space
     * direction along -Z, then undo the modelview with w = 0 so translation is ignored. The centre
     * pixel (0, 0) gives the camera's forward axis.
     */
    public Vector3f unProject(float winX, float winY) {

      float x = winX / (w / 2);
      float y = -(winY / (h / 2));
      float z = 1.0F;
      Vector3f ray_nds = new Vector3f(x, y, z);


      PMatrix3D projection = new PMatrix3D(((PGraphics3D)g).projection);
      PMatrix3D modelview = new PMatrix3D(((PGraphics3D)g).modelview);


      projection.invert();
      modelview.invert();



      float[] in   = {ray_nds.x, ray_nds.y, -1.0F, 1.0F};
      float[] out  = new float[4];
      projection.mult(in, out);

      Vector4f ray_eye = new Vector4f(out[0], out[1], -1.0F, 0.0F);


      in[0] = ray_eye.x;
      in[1] = ray_eye.y;
      in[2] = ray_eye.z;
      in[3] = ray_eye.w;
      modelview.mult(in, out);


      Vector3f ray_wor = new Vector3f(out[0], out[1], out[2]);


      ray_wor.normalize();




      return ray_wor;
    }
    /**
     * Edge test for a point q already on the triangle's plane: each edge crossed with the vector
     * from that edge's start to q points along n or against it depending on the side. q is inside
     * when all three signs agree, so either winding works, and a point exactly on an edge gives 0
     * and counts as outside.
     */
    public boolean triangleContainsPointInPlane(Face f, Vector3f q, Vector3f n) {
      Vector3f e1 = new Vector3f(f.v2.v.x-f.v1.v.x, f.v2.v.y-f.v1.v.y, f.v2.v.z-f.v1.v.z);
      Vector3f e2 = new Vector3f(f.v3.v.x-f.v2.v.x, f.v3.v.y-f.v2.v.y, f.v3.v.z-f.v2.v.z);
      Vector3f e3 = new Vector3f(f.v1.v.x-f.v3.v.x, f.v1.v.y-f.v3.v.y, f.v1.v.z-f.v3.v.z);


      Vector3f c0 = new Vector3f(q.x-f.v1.v.x, q.y-f.v1.v.y, q.z-f.v1.v.z);
      Vector3f c1 = new Vector3f(q.x-f.v2.v.x, q.y-f.v2.v.y, q.z-f.v2.v.z);
      Vector3f c2 = new Vector3f(q.x-f.v3.v.x, q.y-f.v3.v.y, q.z-f.v3.v.z);

      Vector3f cp0 = new Vector3f(); 
      Vector3f cp1 = new Vector3f(); 
      Vector3f cp2 = new Vector3f(); 

      e1.cross(c0, cp0);
      e2.cross(c1, cp1);
      e3.cross(c2, cp2);


      float dp0 = n.dot(cp0);
      float dp1 = n.dot(cp1);
      float dp2 = n.dot(cp2);

      // inside when the point lies on the same side of all three edges
      if ( (dp0 > 0 && dp1 > 0 && dp2 > 0) || (dp0 < 0 && dp1 < 0 && dp2 < 0))
        return true;
      else
        return false;
    }

    Vector3f debugPoint = new Vector3f();
    Vector3f debugRayStart = new Vector3f();
    Vector3f debugRay = new Vector3f();

    /**
     * Stores the plane hit in result, whether or not it passes, and reports whether it lies inside
     * the triangle.
     */
    public boolean rayIntersectsTriangle(Face f, Vector3f ray, Vector3f eye, Vector3f n, Vector3f result) {
      // distance along the ray to the face's plane
      float t = ( f.v1.v.x * n.x + f.v1.v.y * n.y + f.v1.v.z * n.z - (eye.x * n.x + eye.y * n.y + eye.z * n.z) ) / (ray.x * n.x + ray.y * n.y + ray.z * n.z);
      Vector3f q = new Vector3f(eye.x + ray.x * t, eye.y + ray.y * t, eye.z + ray.z * t);
      result.set(q);

      debugPoint = q;

      return triangleContainsPointInPlane(f, q, n);
    }

    /**
     * Builds a pick ray for this view. Orthographic views cast along their axis from the mouse
     * point mapped into model space, keeping the eye's depth coordinate from getEyePosition; the
     * perspective view unprojects the press position and casts from the eye.
     */
    public boolean rayIntersects(Face f, Vector3f result) {

      Vector3f n = faceNormal(f);
      Vector3f eye = getEyePosition();

      switch (viewType) {
      case VIEW_Z: 

        Vector3f ray = new Vector3f(0, 0, 1);
        // Offsets are negated in the front view, the same mapping selectHelper and place mode use.
        Vector3f mousePos = new Vector3f(-(mX), -mY, 0);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.x = mousePos.x;
        eye.y = mousePos.y;

        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case VIEW_Y: 

        ray = new Vector3f(0, 1, 0);
        mousePos = new Vector3f(mX, 0, -mY);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.x = mousePos.x;
        eye.z = mousePos.z;

        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case VIEW_X: 

        ray = new Vector3f(1, 0, 0);
        mousePos = new Vector3f(0, -mY, mX);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.y = mousePos.y;
        eye.z = mousePos.z;


        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case VIEW_3D: 

        Vector3f pointOnScreen = unProject(selectMouseStartX, selectMouseStartY);
        ray = new Vector3f(pointOnScreen.x, pointOnScreen.y, pointOnScreen.z);
        ray.normalize();

        return rayIntersectsTriangle(f, ray, eye, n, result); 
      }
      return false;
    }

    /**
     * Single-click actions. Face mode picks the nearest face hit by the pick ray, where Shift
     * adds, Ctrl removes and a plain click replaces the selection. Vertex mode tests each vertex
     * against a small box around the click. Place mode adds a vertex on the view's plane with
     * undo, snapping to multiples of 5 with Snap To Grid; the perspective view does not place.
     */
    public void mouseClicked() {
      if (!processMousePosition()) {
        return;
      }
      if (mode == MODE_SELECT_FACE) {
        // Face selection: pick the closest face under the mouse
        if (viewType == VIEW_3D) {
          // getEyePosition and unProject read g's matrices, so the perspective projection and view
          // matrix are loaded into g before picking.
          g.perspective(PI/3.0f, (float) w / h, 0.01f, 10000);
          g.resetMatrix();
          g.applyMatrix(
              modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(), modelViewMatrix.m30(), 
              modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(), modelViewMatrix.m31(), 
              modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(), modelViewMatrix.m32(), 
              modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(), modelViewMatrix.m33()
              );
        }
        Vector3f eye = getEyePosition();
        Face closestIntersection = null;
        Vector3f result = new Vector3f();
        float curMinDistance = Float.MAX_VALUE;
        for (int i = faces.size() - 1; i >= 0; i--) {
          Face f = faces.get(i);
          if (rayIntersects(f, result)) {
            // Nearest hit wins; with no hit closestIntersection stays null and a plain click just
            // clears the selection.
            float d = result.distance(eye);
            if (d < curMinDistance) {
              curMinDistance = d;
              closestIntersection = f;
            }
          }
        }
        if (keyPressed && keyCode == SHIFT) {
          if (closestIntersection != null) {
            closestIntersection.selected = true;
          }
        } else if (keyPressed && keyCode == CONTROL) {
          if (closestIntersection != null) {
            closestIntersection.selected = false;
          }
        } else {
          for (int i = faces.size() - 1; i >= 0; i--) {
            Face f = faces.get(i);
            f.selected = false;
          }
          if (closestIntersection != null) {
            closestIntersection.selected = true;
          }
        }
        updateSelected();
      } else if (mode == MODE_SELECT_VERTEX) {
        // Vertex selection within a small box around the mouse
        selectMouseStartX -= 3.0f;
        selectMouseStartY -= 3.0f;
        selectMouseEndX += 3.0f;
        selectMouseEndY += 3.0f;

        if (viewType == VIEW_3D) {
          g.perspective(PI/3.0f, (float) w / h, 0.01f, 10000);
          g.resetMatrix();
          g.applyMatrix(
              modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(), modelViewMatrix.m30(), 
              modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(), modelViewMatrix.m31(), 
              modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(), modelViewMatrix.m32(), 
              modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(), modelViewMatrix.m33()
              );
        }

        for (int i = vertices.size() - 1; i >= 0; i--) {
          Vertex v = vertices.get(i);
          if (selectHelper(v)) {
            // If the mouse is in the box
            if (keyPressed && keyCode == SHIFT) {
              // Selecting
              v.selected = true;
            } else if (keyPressed && keyCode == CONTROL) {
              // Deselecting
              v.selected = false;
            } else {
              // Select just this one
              v.selected = true;
            }
          } else {
            // Outside the box: Shift keeps selected vertices, Ctrl keeps every flag as it is, and
            // a plain click deselects.
            if (keyPressed && keyCode == SHIFT && v.selected) {
              // Left as is
            } else if (keyPressed && keyCode == CONTROL) {
              // Left as is
            } else {
              v.selected = false;
            }
          }
        }
        updateSelected();
      } else if (mode == MODE_PLACE) {
        // Add a vertex at the mouse position in the current 2D view
        switch (viewType) {
        case VIEW_Z:
          {
            Vector3f mousePos = new Vector3f(-mX, -mY, 0);
            mousePos = modelViewMatrix.transformPosition(mousePos);

            if (snapToGridCheckbox.selected) {
              // Snap rounds to the nearest multiple of 5: 12.3 becomes round(2.46) * 5 = 10 and 13
              // becomes 15.
              mousePos.x = round(mousePos.x / 5.0f) * 5.0f;
              mousePos.y = round(mousePos.y / 5.0f) * 5.0f;
            }

            // The front view places on z = 0; the other views likewise put 0 on the axis they look
            // along.
            Vertex newVertex = new Vertex(mousePos.x, mousePos.y, 0);
            vertices.add(newVertex);
            new UndoVertexAddition(newVertex);
          }
          break;
        case VIEW_Y:
          {
            Vector3f mousePos = new Vector3f(mX, 0, -mY);
            mousePos = modelViewMatrix.transformPosition(mousePos);

            if (snapToGridCheckbox.selected) {
              mousePos.x = round(mousePos.x / 5.0f) * 5.0f;
              mousePos.z = round(mousePos.z / 5.0f) * 5.0f;
            }

            Vertex newVertex = new Vertex(mousePos.x, 0, mousePos.z);
            vertices.add(newVertex);
            new UndoVertexAddition(newVertex);
          }
          break;
        case VIEW_X:
          {
            Vector3f mousePos = new Vector3f(0, -mY, mX);
            mousePos = modelViewMatrix.transformPosition(mousePos);

            if (snapToGridCheckbox.selected) {
              mousePos.y = round(mousePos.y / 5.0f) * 5.0f;
              mousePos.z = round(mousePos.z / 5.0f) * 5.0f;
            }

            Vertex newVertex = new Vertex(0, mousePos.y, mousePos.z);
            vertices.add(newVertex);
            new UndoVertexAddition(newVertex);
          }
          break;
        }
      }
    }

    /**
     * Starts a drag by recording the press point as both start and end; a left press in a select
     * mode also begins rubber-band selection.
     */
    public void mousePressed() {
      if (!processMousePosition()) {
        return;
      }
      if (mouseButton == LEFT) {
        if (mode == MODE_SELECT_VERTEX || mode == MODE_SELECT_FACE) {
          selecting = true;
        } else if (mode == MODE_MOVE) {
        }
      }

      selectMouseStartX = mX;
      selectMouseStartY = mY;
      selectMouseEndX = mX;
      selectMouseEndY = mY;
    }

    /**
     * Exponential scale from a drag in pixels: GEOM_SCALING_FACTOR to the power of the distance,
     * or its reciprocal when negative, so equal drags in opposite directions cancel. A 100 px drag
     * gives 1.001^100, about 1.105, and -100 px about 0.905.
     */
    public float getScaleFactor(float start, float end) {
      float diff = end - start;

      float baseScale = 1.0f;
      if (diff > 0) {
        baseScale = pow(GEOM_SCALING_FACTOR, diff);
      } else if (diff < 0) {
        baseScale = 1.0f / pow(GEOM_SCALING_FACTOR, -diff);
      }
      return baseScale;
    }

    /**
     * Handles each drag event in this view. The perspective camera's right-drag runs first;
     * holding space pans instead of editing; otherwise move, rotate, scale and uniform scale apply
     * the motion since the last event to the selected vertices and reset the drag start.
     */
    public void mouseDragged() {
      if (!processMousePosition()) {
        return;
      }
      selectMouseEndX = mX;
      selectMouseEndY = mY;
      Vector3f scale = new Vector3f();
      // scale.z is the current zoom; at startup it is 0.1, so one pixel of drag is 0.1 model
      // units.
      modelViewMatrix.getScale(scale);

      float gridOffsetX = 0, gridOffsetY = 0;

      if (viewType == VIEW_3D) {
        c.mouseDragged();
      }

      // Holding space pans the view
      if (keyPressed && key == ' ') {
        switch (viewType) {
        case VIEW_Z:
          // JOML's translate multiplies on the right, so the pixel delta is scaled by the zoom
          // into model units.
          modelViewMatrix = modelViewMatrix.translate((selectMouseEndX - selectMouseStartX), (selectMouseEndY - selectMouseStartY), 0);
          break;
        case VIEW_Y:
          modelViewMatrix = modelViewMatrix.translate(-(selectMouseEndX - selectMouseStartX), 0, (selectMouseEndY - selectMouseStartY));
          break;
        case VIEW_X:
          modelViewMatrix = modelViewMatrix.translate(0, (selectMouseEndY - selectMouseStartY), -(selectMouseEndX - selectMouseStartX));
          break;
        case VIEW_3D:
          c.pan((selectMouseEndX - selectMouseStartX), -(selectMouseEndY - selectMouseStartY));
          break;
        }
        selectMouseStartX = selectMouseEndX;
        selectMouseStartY = selectMouseEndY;
        // Panning cancels any rubber band in progress.
        selecting = false;
      } else {
        if (mode == MODE_MOVE) {
          // Move selected vertices
          boolean needsAdding = currentUvm == null;
          // Only the first event of a drag creates the record and snapshots each selected vertex
          // before it moves; later events reuse it.
          if (needsAdding) {
            currentUvm = new UndoVertexMovement();
          }

          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = vertices.get(i);
            if (v.selected) {
              if (needsAdding) {
                currentUvm.addVertex(v);
              }

              switch (viewType) {
              case VIEW_Z:
                // Pixels times zoom gives model units; the signs follow the pixel-to-model mapping
                // used elsewhere in this view.
                v.x -= (selectMouseEndX - selectMouseStartX) * scale.z;
                v.y -= (selectMouseEndY - selectMouseStartY) * scale.z;

                // Snapping rounds the vertex to the 5-unit grid and keeps how far it jumped; that
                // offset, divided by the zoom, is folded into the new drag start below so the
                // motion lost to rounding carries into the next event, e.g. 2 units at zoom 0.1
                // shift the start by 20 px.
                if (snapToGridCheckbox.selected) {
                  float vGX = round(v.x / 5.0f) * 5.0f;
                  float vGY = round(v.y / 5.0f) * 5.0f;
                  gridOffsetX = -(v.x - vGX);
                  gridOffsetY = -(v.y - vGY);

                  v.x = vGX;
                  v.y = vGY;
                }
                break;
              case VIEW_Y:
                v.x += (selectMouseEndX - selectMouseStartX) * scale.z;
                v.z -= (selectMouseEndY - selectMouseStartY) * scale.z;

                if (snapToGridCheckbox.selected) {
                  float vGX, vGZ;
                  vGX = round(v.x / 5.0f) * 5.0f;
                  vGZ = round(v.z / 5.0f) * 5.0f;
                  gridOffsetX = v.x - vGX;
                  gridOffsetY = -(v.z - vGZ);

                  v.x = vGX;
                  v.z = vGZ;
                }
                break;
              case VIEW_X:
                v.z += (selectMouseEndX - selectMouseStartX) * scale.z;
                v.y -= (selectMouseEndY - selectMouseStartY) * scale.z;

                if (snapToGridCheckbox.selected) {
                  float vGY, vGZ;
                  vGY = round(v.y / 5.0f) * 5.0f;
                  vGZ = round(v.z / 5.0f) * 5.0f;
                  gridOffsetX = v.z - vGZ;
                  gridOffsetY = -(v.y - vGY);

                  v.y = vGY;
                  v.z = vGZ;
                }
                break;
              }
            }
          }
          // Refreshes the editors and centre of mass as vertices move.
          updateSelected();
          selectMouseStartX = selectMouseEndX - gridOffsetX / scale.z;
          selectMouseStartY = selectMouseEndY - gridOffsetY / scale.z;
        } else if (mode == MODE_ROTATE) {
          // Rotate selected vertices about the view axis
          println("hi1");
          // Rotates about the model origin, not the centre of mass, by the combined drag times the
          // zoom; e.g. a 10 px move right at zoom 0.1 gives (-10) * 0.1 * -0.1 = 0.1 radian about
          // the view axis.
          for (Vertex v : vertices) {
            if (v.selected) {
              switch (viewType) {
              case VIEW_Z:
                {
                  Vector3f ve = new Vector3f(v.x, v.y, v.z);
                  ve.rotateZ((selectMouseStartX - selectMouseEndX + (selectMouseEndY - selectMouseStartY)) * scale.z * -0.1f);
                  v.x = ve.x;
                  v.y = ve.y;
                  v.z = ve.z;
                }
                break;
              case VIEW_Y:
                {
                  Vector3f ve = new Vector3f(v.x, v.y, v.z);
                  ve.rotateY((selectMouseStartX - selectMouseEndX + (selectMouseEndY - selectMouseStartY)) * scale.z * -0.1f);
                  v.x = ve.x;
                  v.y = ve.y;
                  v.z = ve.z;
                }
                break;
              case VIEW_X:
                {
                  Vector3f ve = new Vector3f(v.x, v.y, v.z);
                  ve.rotateX((selectMouseStartX - selectMouseEndX + (selectMouseEndY - selectMouseStartY)) * scale.z * -0.1f);
                  v.x = ve.x;
                  v.y = ve.y;
                  v.z = ve.z;
                }
                break;
              }
            }
          }
          selectMouseStartX = selectMouseEndX;
          selectMouseStartY = selectMouseEndY;
        } else if (mode == MODE_SCALE) {
          // Scale selected vertices per axis of the view
          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = vertices.get(i);
            if (v.selected) {
              switch (viewType) {
              case VIEW_Z:
                {
                  // Dragging right grows the horizontal axis and dragging up grows the vertical
                  // one; with Ctrl only the axis with the larger drag changes.
                  float baseScaleX = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  float baseScaleY = getScaleFactor(selectMouseEndY, selectMouseStartY);

                  if (ctrlPressed) {
                    if (abs(selectMouseStartX - selectMouseEndX) > abs(selectMouseStartY - selectMouseEndY)) {
                      baseScaleY = 1.0f;
                    } else {
                      baseScaleX = 1.0f;
                    }
                  }

                  // Scales about centerOfMass from updateSelected, or about the model origin when
                  // Center of Mass is off.
                  if (centerOfMassCheckbox.selected) {
                    v.x = centerOfMass.x + (v.x - centerOfMass.x) * baseScaleX;
                    v.y = centerOfMass.y + (v.y - centerOfMass.y) * baseScaleY;
                  } else {
                    v.x *= baseScaleX;
                    v.y *= baseScaleY;
                  }
                }
                break;
              case VIEW_Y:
                {
                  float baseScaleX = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  float baseScaleZ = getScaleFactor(selectMouseEndY, selectMouseStartY);

                  if (ctrlPressed) {
                    if (abs(selectMouseStartX - selectMouseEndX) > abs(selectMouseStartY - selectMouseEndY)) {
                      baseScaleZ = 1.0f;
                    } else {
                      baseScaleX = 1.0f;
                    }
                  }

                  if (centerOfMassCheckbox.selected) {
                    v.x = centerOfMass.x + (v.x - centerOfMass.x) * baseScaleX;
                    v.z = centerOfMass.z + (v.z - centerOfMass.z) * baseScaleZ;
                  } else {
                    v.x *= baseScaleX;
                    v.z *= baseScaleZ;
                  }
                }
                break;
              case VIEW_X:
                {
                  float baseScaleZ = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  float baseScaleY = getScaleFactor(selectMouseEndY, selectMouseStartY);

                  if (ctrlPressed) {
                    if (abs(selectMouseStartX - selectMouseEndX) > abs(selectMouseStartY - selectMouseEndY)) {
                      baseScaleY = 1.0f;
                    } else {
                      baseScaleZ = 1.0f;
                    }
                  }

                  if (centerOfMassCheckbox.selected) {
                    v.y = centerOfMass.y + (v.y - centerOfMass.y) * baseScaleY;
                    v.z = centerOfMass.z + (v.z - centerOfMass.z) * baseScaleZ;
                  } else {
                    v.y *= baseScaleY;
                    v.z *= baseScaleZ;
                  }
                }
                break;
              }
            }
          }
          updateSelected();
          // gridOffset stays 0 in the scale modes, so the start simply catches up with the end.
          selectMouseStartX = selectMouseEndX - gridOffsetX / scale.z;
          selectMouseStartY = selectMouseEndY - gridOffsetY / scale.z;
        } else if (mode == MODE_SCALE_ALL) {
          // Scale selected vertices uniformly
          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = vertices.get(i);
            if (v.selected) {
              switch (viewType) {
              case VIEW_Z:
              case VIEW_Y:
              case VIEW_X:
                {
                  // Uniform scale reads only the horizontal drag; the perspective view has no case
                  // here.
                  float baseScale = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  if (centerOfMassCheckbox.selected) {
                    v.x = centerOfMass.x + (v.x - centerOfMass.x) * baseScale;
                    v.y = centerOfMass.y + (v.y - centerOfMass.y) * baseScale;
                    v.z = centerOfMass.z + (v.z - centerOfMass.z) * baseScale;
                  } else {
                    v.x *= baseScale;
                    v.y *= baseScale;
                    v.z *= baseScale;
                  }
                }
                break;
              }
            }
          }
          updateSelected();
          selectMouseStartX = selectMouseEndX - gridOffsetX / scale.z;
          selectMouseStartY = selectMouseEndY - gridOffsetY / scale.z;
        }
      }
    }

    /**
     * Strict and order-free: true when v lies strictly between x1 and x2 in either order, so a
     * zero-width box selects nothing; a vertex click widens the box for that reason.
     */
    public boolean between(float v, float x1, float x2) {
      if ((v > x1 && v < x2) || (v < x1 && v > x2)) {
        return true;
      }
      return false;
    }

		// checks rectangle select for face
		public boolean selectHelper(Face f) {
			// A face is selected when all three corners fall inside the rubber band. Orthographic
			// views map both drag corners into model space and compare the two in-plane
			// coordinates; the perspective view projects the corners to view-centred pixels with
			// g.screenX/Y, after an optional back-face test.
			switch (viewType) {
			case VIEW_Z: // Front
				Vector3f startPos = new Vector3f(-selectMouseStartX, -selectMouseStartY, 0);
				startPos = modelViewMatrix.transformPosition(startPos);
				Vector3f endPos = new Vector3f(-selectMouseEndX, -selectMouseEndY, 0);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(f.v1.v.x, startPos.x, endPos.x) && between(f.v1.v.y, startPos.y, endPos.y)
						&& between(f.v2.v.x, startPos.x, endPos.x) && between(f.v2.v.y, startPos.y, endPos.y)
						&& between(f.v3.v.x, startPos.x, endPos.x) && between(f.v3.v.y, startPos.y, endPos.y)) {
					return true;
				} else {
					return false;
				}
			case VIEW_Y: // Top
				startPos = new Vector3f(selectMouseStartX, 0, -selectMouseStartY);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(selectMouseEndX, 0, -selectMouseEndY);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(f.v1.v.x, startPos.x, endPos.x) && between(f.v1.v.z, startPos.z, endPos.z)
						&& between(f.v2.v.x, startPos.x, endPos.x) && between(f.v2.v.z, startPos.z, endPos.z)
						&& between(f.v3.v.x, startPos.x, endPos.x) && between(f.v3.v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case VIEW_X: // Side
				startPos = new Vector3f(0, -selectMouseStartY, selectMouseStartX);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(0, -selectMouseEndY, selectMouseEndX);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(f.v1.v.y, startPos.y, endPos.y) && between(f.v1.v.z, startPos.z, endPos.z)
						&& between(f.v2.v.y, startPos.y, endPos.y) && between(f.v2.v.z, startPos.z, endPos.z)
						&& between(f.v3.v.y, startPos.y, endPos.y) && between(f.v3.v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case VIEW_3D: // perspective
				// With Back Facing off, a face whose normal points along the press ray (positive
				// dot product) faces away from the camera and is rejected; the ray through the
				// drag start is used for every face.
				if (!selectBackFacingCheckbox.selected) { // check if face is front facing
					Vector3f n = faceNormal(f);
					Vector3f pointOnScreen = unProject(selectMouseStartX, selectMouseStartY);
					Vector3f ray = new Vector3f(pointOnScreen.x, pointOnScreen.y, pointOnScreen.z);
					ray.normalize();
					println("v = " + (ray.x * n.x + ray.y * n.y + ray.z * n.z));
					if (ray.x * n.x + ray.y * n.y + ray.z * n.z > 0) {
						return false;
					}
				}

				float vX1 = g.screenX(f.v1.v.x, f.v1.v.y, f.v1.v.z) - w / 2;
				float vY1 = g.screenY(f.v1.v.x, f.v1.v.y, f.v1.v.z) - h / 2;
				float vX2 = g.screenX(f.v2.v.x, f.v2.v.y, f.v2.v.z) - w / 2;
				float vY2 = g.screenY(f.v2.v.x, f.v2.v.y, f.v2.v.z) - h / 2;
				float vX3 = g.screenX(f.v3.v.x, f.v3.v.y, f.v3.v.z) - w / 2;
				float vY3 = g.screenY(f.v3.v.x, f.v3.v.y, f.v3.v.z) - h / 2;
				if (between(vX1, selectMouseStartX, selectMouseEndX)
						&& between(vY1, selectMouseStartY, selectMouseEndY)
						&& between(vX2, selectMouseStartX, selectMouseEndX)
						&& between(vY2, selectMouseStartY, selectMouseEndY)
						&& between(vX3, selectMouseStartX, selectMouseEndX)
						&& between(vY3, selectMouseStartY, selectMouseEndY)) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		}

		// checks rectangle select for vertices
		public boolean selectHelper(Vertex v) {
			// Same rectangle test as for faces, for a single point.
			Vector3f startPos;
			Vector3f endPos;
			switch (viewType) {
			case VIEW_Z: // Front
				startPos = new Vector3f(-selectMouseStartX, -selectMouseStartY, 0);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(-selectMouseEndX, -selectMouseEndY, 0);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.x, startPos.x, endPos.x) && between(v.y, startPos.y, endPos.y)) {
					return true;
				} else {
					return false;
				}
			case VIEW_Y: // Top
				startPos = new Vector3f(selectMouseStartX, 0, -selectMouseStartY);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(selectMouseEndX, 0, -selectMouseEndY);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.x, startPos.x, endPos.x) && between(v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case VIEW_X: // Side
				startPos = new Vector3f(0, -selectMouseStartY, selectMouseStartX);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(0, -selectMouseEndY, selectMouseEndX);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.y, startPos.y, endPos.y) && between(v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case VIEW_3D:
				float vX = g.screenX(v.x, v.y, v.z) - w / 2;
				float vY = g.screenY(v.x, v.y, v.z) - h / 2;
				if (between(vX, selectMouseStartX, selectMouseEndX) && between(vY, selectMouseStartY, selectMouseEndY)) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		}

		/**
		 * Ends a drag. The move record is dropped first, even when the mouse left the view, so the
		 * next move starts a new one. If a rubber band was active, what lies inside is selected:
		 * Shift keeps earlier selections, Ctrl deselects what is inside and leaves the rest, and a
		 * plain release replaces the selection.
		 */
		public void mouseReleased() {
			currentUvm = null;
			if (!processMousePosition()) {
				return;
			}
			if (selecting && mode == MODE_SELECT_VERTEX) { // vertex select mode
				if (viewType == VIEW_3D) {
					// need to recreate perspective matrix
					g.perspective(PI / 3.0f, (float) w / h, 0.01f, 10000);
					g.resetMatrix();
					g.applyMatrix(modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(),
							modelViewMatrix.m30(), modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(),
							modelViewMatrix.m31(), modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(),
							modelViewMatrix.m32(), modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(),
							modelViewMatrix.m33());
				}
				for (int i = vertices.size() - 1; i >= 0; i -= 1) {
					Vertex v = vertices.get(i);
					if (selectHelper(v) || (keyPressed && keyCode == SHIFT && v.selected)) {
						if (keyPressed && keyCode == CONTROL) {
							v.selected = false;
						} else {
							v.selected = true;
						}
					} else if (!keyPressed || keyCode != CONTROL) {
						v.selected = false;
					}
				}
				updateSelected();
			} else if (selecting && mode == MODE_SELECT_FACE) { // face select mode
				if (viewType == VIEW_3D) {
					// need to recreate perspective matrix
					g.perspective(PI / 3.0f, (float) w / h, 0.01f, 10000);
					g.resetMatrix();
					g.applyMatrix(modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(),
							modelViewMatrix.m30(), modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(),
							modelViewMatrix.m31(), modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(),
							modelViewMatrix.m32(), modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(),
							modelViewMatrix.m33());
				}
				for (int i = faces.size() - 1; i >= 0; i -= 1) {
					Face f = faces.get(i);
					if (selectHelper(f) || (keyPressed && keyCode == SHIFT && f.selected)) {
						if (keyPressed && keyCode == CONTROL) {
							f.selected = false;
						} else {
							f.selected = true;
						}
					} else if (!keyPressed || keyCode != CONTROL) {
						f.selected = false;
					}
				}
				updateSelected();
			}
			selecting = false;
		}

		public void keyPressed() {
			if (!processMousePosition()) {
				return;
			}
			if (viewType == VIEW_3D) {
				c.keyPressed();
			}
		}

		/**
		 * The backquote key reframes the view under the mouse: the perspective view calls
		 * frameModel, and an orthographic view rebuilds its matrix centred on the selection, or on
		 * everything, with a zoom proportional to the largest extent.
		 */
		public void keyReleased() {
			if (!processMousePosition()) {
				return;
			}
			if (viewType == VIEW_3D) {
				c.keyReleased();
				if (key == '`') { // frame whole model in view
					c.frameModel();
				}
			} else if (key == '`') { // center on what is selected
				ArrayList<Vertex> selected = new ArrayList<Vertex>();
				for (Vertex v : vertices) {
					if (v.selected)
						selected.add(v);
				}
				ArrayList<Face> selectedFaces = new ArrayList<Face>();
				for (Face f : faces) {
					if (f.selected)
						selectedFaces.add(f);
				}
				Vertex centerOfMass = new Vertex(0, 0, 0);
				Vertex min = new Vertex(MAX_FLOAT, MAX_FLOAT, MAX_FLOAT);
				Vertex max = new Vertex(-MAX_FLOAT, -MAX_FLOAT, -MAX_FLOAT);
				float scale = 1;
				if (selected.size() == 0 && selectedFaces.size() == 0) { // frame all objects
					println("hi1");
					for (Vertex v : vertices) {
						centerOfMass.x += v.x * (1.0f / vertices.size());
						centerOfMass.y += v.y * (1.0f / vertices.size());
						centerOfMass.z += v.z * (1.0f / vertices.size());
						min.x = min(min.x, v.x);
						min.y = min(min.y, v.y);
						min.z = min(min.z, v.z);
						max.x = max(max.x, v.x);
						max.y = max(max.y, v.y);
						max.z = max(max.z, v.z);
					}
				} else if (selected.size() > 0) { // frame selected vertices
					println("hi2");
					for (Vertex v : selected) {
						centerOfMass.x += v.x * (1.0f / selected.size());
						centerOfMass.y += v.y * (1.0f / selected.size());
						centerOfMass.z += v.z * (1.0f / selected.size());
						min.x = min(min.x, v.x);
						min.y = min(min.y, v.y);
						min.z = min(min.z, v.z);
						max.x = max(max.x, v.x);
						max.y = max(max.y, v.y);
						max.z = max(max.z, v.z);
					}
				} else { // frame selected faces
					println("hi3");
					for (Face f : selectedFaces) {
						centerOfMass.x += f.v1.v.x * (1.0f / 3 / selectedFaces.size());
						centerOfMass.y += f.v1.v.y * (1.0f / 3 / selectedFaces.size());
						centerOfMass.z += f.v1.v.z * (1.0f / 3 / selectedFaces.size());
						min.x = min(min.x, f.v1.v.x);
						min.y = min(min.y, f.v1.v.y);
						min.z = min(min.z, f.v1.v.z);
						max.x = max(max.x, f.v1.v.x);
						max.y = max(max.y, f.v1.v.y);
						max.z = max(max.z, f.v1.v.z);
						centerOfMass.x += f.v2.v.x * (1.0f / 3 / selectedFaces.size());
						centerOfMass.y += f.v2.v.y * (1.0f / 3 / selectedFaces.size());
						centerOfMass.z += f.v2.v.z * (1.0f / 3 / selectedFaces.size());
						min.x = min(min.x, f.v2.v.x);
						min.y = min(min.y, f.v2.v.y);
						min.z = min(min.z, f.v2.v.z);
						max.x = max(max.x, f.v2.v.x);
						max.y = max(max.y, f.v2.v.y);
						max.z = max(max.z, f.v2.v.z);
						centerOfMass.x += f.v3.v.x * (1.0f / 3 / selectedFaces.size());
						centerOfMass.y += f.v3.v.y * (1.0f / 3 / selectedFaces.size());
						centerOfMass.z += f.v3.v.z * (1.0f / 3 / selectedFaces.size());
						min.x = min(min.x, f.v3.v.x);
						min.y = min(min.y, f.v3.v.y);
						min.z = min(min.z, f.v3.v.z);
						max.x = max(max.x, f.v3.v.x);
						max.y = max(max.y, f.v3.v.y);
						max.z = max(max.z, f.v3.v.z);
					}
				}
				// The 0.5 floor keeps a tiny or single-point selection from zooming in without
				// limit. The zoom becomes 0.1 * extent * 0.05, so a 20-unit model gives 0.1, the
				// startup zoom.
				scale = max(max.x - min.x, max(max.y - min.y, max.z - min.z));
				if (scale < 0.5f) {
					scale = 0.5f;
				}
				// Translating by the centre on this view's two in-plane axes centres the view on
				// it; the depth axis stays at 0.
				modelViewMatrix = new Matrix4f();
				if (viewType == VIEW_X) {
					modelViewMatrix.translate(0, centerOfMass.y, centerOfMass.z);
				} else if (viewType == VIEW_Y) {
					modelViewMatrix.translate(centerOfMass.x, 0, centerOfMass.z);
				} else if (viewType == VIEW_Z) {
					modelViewMatrix.translate(centerOfMass.x, centerOfMass.y, 0);
				}
				modelViewMatrix.scale(VIEW_SCALE * scale * 0.05f, VIEW_SCALE * scale * 0.05f, VIEW_SCALE * scale * 0.05f);
			}
		}

		/**
		 * Draws 5-unit grid lines in this view's plane around the point the view centre maps to,
		 * truncated to a multiple of 5, from -wG-5 to wG+5 model units, where wG is the view width
		 * in pixels rounded down to a multiple of 5; a 515 px view draws vertical lines from -520
		 * to 515 around that point.
		 */
		public void drawGrid() {
			Vector3f scale = new Vector3f();
			modelViewMatrix.getScale(scale);
			g.strokeWeight(0.5f * scale.z);
			if (darkModeCheckbox.selected) {
				g.stroke(92, 92, 92);
			} else {
				g.stroke(0, 0, 0);
			}
			Vector3f zero = new Vector3f();
			zero = modelViewMatrix.transformPosition(zero);
			// (int) truncates toward zero: 12.3 / 5 becomes 2 and -12.3 / 5 becomes -2, giving 10
			// and -10.
			int gridStartX = (int) (zero.x / 5.0f);
			gridStartX *= 5.0f;
			int gridStartY = (int) (zero.y / 5.0f);
			gridStartY *= 5.0f;
			int wG = (int) (w / 5.0f);
			wG *= 5.0f;
			int hG = (int) (h / 5.0f);
			hG *= 5.0f;
			switch (viewType) {
			case VIEW_Z: // Front
					// draw grid around the view's origin
				for (int x = (int) (-5.0f - wG); x < wG + 5.0f; x += 5.0f) {
					g.line(gridStartX + x, -5 + gridStartY - hG, 0, gridStartX + x, hG + gridStartY + 5, 0);
				}
				for (int y = (int) (-5.0f - hG); y < hG + 5.0f; y += 5.0f) {
					g.line(-5 + gridStartX - wG, gridStartY + y, 0, wG + gridStartX + 5, gridStartY + y, 0);
				}
				break;
			case VIEW_Y: // Top
					// draw grid around the view's origin
				for (int x = (int) (-5.0f - wG); x < wG + 5.0f; x += 5.0f) {
					g.line(gridStartX + x, 0, -5 + gridStartY - hG, gridStartX + x, 0, hG + gridStartY + 5);
				}
				for (int y = (int) (-5.0f - hG); y < hG + 5.0f; y += 5.0f) {
					g.line(-5 + gridStartX - wG, 0, gridStartY + y, wG + gridStartX + 5, 0, gridStartY + y);
				}
				break;
			case VIEW_X: // Side
					// draw grid around the view's origin
				for (int x = (int) (-5.0f - wG); x < wG + 5.0f; x += 5.0f) {
					g.line(0, gridStartX + x, -5 + gridStartY - hG, 0, gridStartX + x, hG + gridStartY + 5);
				}
				for (int y = (int) (-5.0f - hG); y < hG + 5.0f; y += 5.0f) {
					g.line(0, -5 + gridStartX - wG, gridStartY + y, 0, wG + gridStartX + 5, gridStartY + y);
				}
				break;

			default: // do nothing
				break;

			}
		}

    // View types 1-3 are orthographic views along the axes, 4 is the free perspective camera.
    public void draw() {
      // Renders into the view's own buffer and blits it at (x, y). Views sized to zero by the 3D
      // Only layout are skipped. Order matters: axes, grid and vertex points first, then the faces
      // in one TRIANGLES shape restarted when the texture changes, then normals and the rubber
      // band on top.
      if(w <= 0 || h <= 0) return;
      // Held-key camera movement is applied once per frame, before the matrix is uploaded.
      if(viewType == VIEW_3D) c.update();
      Vector3f scale = new Vector3f(1f, 1f, 1f);
      if(viewType != VIEW_3D) modelViewMatrix.getScale(scale);
      
      g.beginDraw();
      g.pushMatrix();
      g.background(darkModeCheckbox.selected ? 0 : 192);
      if(viewType == VIEW_Z) {
        // Each orthographic view puts a fixed camera 10 units out on its axis; zoom and pan come
        // from the inverse matrix applied below.
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(0f, 0f, 10f, 0f, 0f, 0f, 0f,-1f, 0f);
      }
      else if(viewType == VIEW_Y) {
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(0f, 10f, 0f, 0f, 0f, 0f, 0f,0f, -1f);
      }
      else if(viewType == VIEW_X) {
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(10f, 0f, 0f, 0f, 0f, 0f, 0f, -1f, 0f);
      }
      else if(viewType == VIEW_3D) {
        g.perspective(PI/3, ((float)w)/h, .01f, 10000);

        g.resetMatrix();
        // Processing's applyMatrix takes rows in order while JOML's mXY accessors name column then
        // row, hence m00, m10, m20, m30 for the first row.
        g.applyMatrix(
            modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(), modelViewMatrix.m30(), 
            modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(), modelViewMatrix.m31(), 
            modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(), modelViewMatrix.m32(), 
            modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(), modelViewMatrix.m33());
      }
      
      if(viewType != VIEW_3D) {
        // Drawing through the inverse means the matrix that turns mouse pixels into model
        // coordinates also turns model coordinates back into pixels.
        Matrix4f modelViewMatrixInvert = new Matrix4f(modelViewMatrix).invert();
        g.applyMatrix(
            modelViewMatrixInvert.m00(), modelViewMatrixInvert.m10(), modelViewMatrixInvert.m20(), modelViewMatrixInvert.m30(), 
            modelViewMatrixInvert.m01(), modelViewMatrixInvert.m11(), modelViewMatrixInvert.m21(), modelViewMatrixInvert.m31(), 
            modelViewMatrixInvert.m02(), modelViewMatrixInvert.m12(), modelViewMatrixInvert.m22(), modelViewMatrixInvert.m32(), 
            modelViewMatrixInvert.m03(), modelViewMatrixInvert.m13(), modelViewMatrixInvert.m23(), modelViewMatrixInvert.m33());
      }
      
      // Axis gizmo: red X, green Y and blue Z, each 5 model units long.
      g.beginShape(LINES);
      
      g.strokeWeight(1f*scale.z);
      g.stroke(255f, 0f, 0f);
      g.vertex(0f, 0f, 0f);
      g.vertex(5f, 0f, 0f);
      g.stroke(0f, 255f, 0f);
      g.vertex(0f, 0f, 0f);
      g.vertex(0f, 5f, 0f);
      g.stroke(0f, 0f, 255f);
      g.vertex(0f, 0f, 0f);
      g.vertex(0f, 0f, 5f);
      
      g.endShape();
      
      drawGrid();

      if(!saveNextDraw && showVerticesCheckbox.selected) {
        g.strokeCap(PROJECT);
        g.strokeWeight(5f*scale.z);
        g.beginShape(POINTS);
        
        for(int i=vertices.size()-1;i>=0;i--) {
          Vertex v = vertices.get(i);
          if(v.selected) {
            g.stroke(255f, 0f, 0f);
            g.fill(255f, 0f, 0f);
          }
          else {
            if(darkModeCheckbox.selected) {
              g.stroke(255f, 255f, 255f);
              g.fill(255f, 255f, 255f);
            }
            else {
              g.stroke(0f, 0f, 0f);
              g.fill(0f, 0f, 0f);
            }
          }
          g.vertex(v.x, v.y, v.z);
        }
        
        g.endShape();
      }
      
      // beginRaw records the geometry drawn until the endRaw below into a DXF file.
      if(saveNextDraw) {
        beginRaw("processing.dxf.RawDXF", "output.dxf");
      }
      
      if(showEdgesCheckbox.selected) {
        g.strokeWeight(1f*scale.z);
        if(darkModeCheckbox.selected) g.stroke(255f, 255f, 255f);
        else g.stroke(0f, 0f, 0f);
      }
      else {
        g.noStroke();
      }
      
      // All faces go into one TRIANGLES shape, so each three vertex() calls make one face and
      // fill, normal and texture must be set before the vertex they apply to.
      g.beginShape(TRIANGLES);
      
      if(showLightingCheckbox.selected) {
        g.lights();
      }
      
      PImage curTexture = null;
      
      g.textureMode(NORMAL);
      
      // Reverse order, like the other face loops.
      for(int i=faces.size()-1;i>=0;i--) {
        Face f = faces.get(i);

        if(darkModeCheckbox.selected) {
          g.fill(128f, 128f, 128f);
          g.ambient(255f, 255f, 255f);
          g.specular(255f, 255f, 255f);
        }
        else {
          g.fill(64f, 64f, 64f);
          g.ambient(64f, 64f, 64f);
          g.specular(192f, 192f, 192f);
        }

        // Material colours in 0..1 are scaled to 0..255; a material overrides the default shading,
        // and selection below overrides both.
        if(f.m != null) {
          g.ambient(255*f.m.Ka.x, 255*f.m.Ka.y, 255*f.m.Ka.z);
          g.fill(255*f.m.Kd.x, 255*f.m.Kd.y, 255*f.m.Kd.z);
          g.specular(255*f.m.Ks.x, 255*f.m.Ks.y, 255*f.m.Ks.z);
        }
        
        
        
        
        
        
        if(showEdgesCheckbox.selected) {
          g.strokeWeight(1f*scale.z);
          if(f.selected) g.stroke(255f, 0f, 0f);
          else if(darkModeCheckbox.selected) g.stroke(255f, 255f, 255f);
          else g.stroke(0f, 0f, 0f);
        }
        else {
          g.noStroke();
        }
        if(f.selected) {
          g.fill(255f, 0f, 0f);
          g.ambient(255f, 0f, 0f);
          g.specular(255f, 0f, 0f);
        }
        // Normals are set before each corner's vertex; a corner without one uses whatever normal
        // was set last.
        if(f.v1.hasNormal) g.normal(f.v1.nx, f.v1.ny, f.v1.nz);
        // With Faces off, triangles keep only their outline when edges are on.
        if(!showFacesCheckbox.selected) g.noFill();
        
        if(showTexturesCheckbox.selected && f.v1.hasTexture) {
          // A texture change needs a new shape, so the current batch is closed first.
          if(f.m != null && curTexture != f.m.texture_diffuse) {
            curTexture = f.m.texture_diffuse;
            g.endShape();
            g.beginShape(TRIANGLES);
            g.texture(f.m.texture_diffuse);
          }
          else if(f.m == null && curTexture != null) {
            curTexture = null;
            g.endShape();
            g.beginShape(TRIANGLES);
            g.texture(null);
          }
          g.vertex(f.v1.v.x, f.v1.v.y, f.v1.v.z, f.v1.tx, f.v1.ty);
        }
        else {
          g.vertex(f.v1.v.x, f.v1.v.y, f.v1.v.z);
        }
        if(f.v2.hasNormal) g.normal(f.v2.nx, f.v2.ny, f.v2.nz);
        if(showTexturesCheckbox.selected && f.v2.hasTexture) {
          g.vertex(f.v2.v.x, f.v2.v.y, f.v2.v.z, f.v2.tx, f.v2.ty);
        }
        else {
          g.vertex(f.v2.v.x, f.v2.v.y, f.v2.v.z);
        }
        if(f.v3.hasNormal) g.normal(f.v3.nx, f.v3.ny, f.v3.nz);
        if(showTexturesCheckbox.selected && f.v3.hasTexture) {
          g.vertex(f.v3.v.x, f.v3.v.y, f.v3.v.z, f.v3.tx, f.v3.ty);
        }
        else {
          g.vertex(f.v3.v.x, f.v3.v.y, f.v3.v.z);
        }
      }
      g.endShape();
      
      if(showNormalsCheckbox.selected) {
        g.beginShape(LINES);
  
        for(int i=faces.size()-1;i>=0;i--) {
          Face f = faces.get(i);
          if(f.v1.hasNormal) {
            g.stroke(255f, 0f, 0f);
            g.vertex(f.v1.v.x, f.v1.v.y, f.v1.v.z);
            // Normals are drawn 0.2 units long from each corner.
            g.vertex(f.v1.v.x+f.v1.nx*.2f, f.v1.v.y+f.v1.ny*.2f, f.v1.v.z+f.v1.nz*.2f);
          }
          if(f.v2.hasNormal) {
            g.stroke(255f, 0f, 0f);
            g.vertex(f.v2.v.x, f.v2.v.y, f.v2.v.z);
            g.vertex(f.v2.v.x+f.v2.nx*.2f, f.v2.v.y+f.v2.ny*.2f, f.v2.v.z+f.v2.nz*.2f);
          }
          if(f.v3.hasNormal) {
            g.stroke(255f, 0f, 0f);
            g.vertex(f.v3.v.x, f.v3.v.y, f.v3.v.z);
            g.vertex(f.v3.v.x+f.v3.nx*.2f, f.v3.v.y+f.v3.ny*.2f, f.v3.v.z+f.v3.nz*.2f);
          }
        }
      
        g.endShape();
      }
      
      if(saveNextDraw) {
        endRaw();
        saveNextDraw = false;
      }
      
      // The rubber band is drawn in view-centred pixel space with a fresh orthographic camera and
      // depth testing off, so the mesh cannot hide it.
      if(selecting) {
        g.stroke(255f, 255f, 255f);
        g.ambient(255f, 255f, 255f);
        g.specular(255f, 255f, 255f);
        g.fill(255f, 228f, 228f, 92f);
        g.pushMatrix();
        g.resetMatrix();
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(0f, 0f, 10f, 0f, 0f, 0f, 0f, 1f, 0f);
        Vector3f startPos = new Vector3f(selectMouseStartX, selectMouseStartY, -10000);
        Vector3f endPos = new Vector3f(selectMouseEndX, selectMouseEndY, -10000);
        g.hint(DISABLE_DEPTH_TEST);
        g.rect(startPos.x, startPos.y, endPos.x - startPos.x, endPos.y - startPos.y);
        g.hint(ENABLE_DEPTH_TEST);
        g.popMatrix();
      }
      g.popMatrix();

      g.fill(255f, 255f, 255f);
      g.stroke(255f, 255f, 255f);
      g.endDraw();
      
      // Copies the finished buffer onto the sketch at the view's position.
      image(g, x, y);
    }
  }

  /**
   * Callback taking a single string argument.
   */
  public interface ThunkString {
    public void apply(String val);
  }

  /**
   * Launches the sketch by class name, passing any command-line arguments on to Processing.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Avalanche" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
