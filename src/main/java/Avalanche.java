import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PJOGL;

public class Avalanche extends PApplet {
  class Vertex {
    float x;
    float y;
    float z;
    boolean selected;
    Vertex(float inX,float inY,float inZ) {x = inX;y = inY;z = inZ;selected = false;}
  }
  class Face {
    VertexRecord v1;
    VertexRecord v2;
    VertexRecord v3;
    boolean selected;
    Material m;
    Face(Vertex inV1,Vertex inV2,Vertex inV3) {v1 = new VertexRecord(inV1);v2 = new VertexRecord(inV2);v3 = new VertexRecord(inV3);selected = false;m=null;}
    Face(VertexRecord inV1,VertexRecord inV2,VertexRecord inV3) {v1 = inV1;v2 = inV2;v3 = inV3;selected = false;}
    Face(VertexRecord inV1,VertexRecord inV2,VertexRecord inV3,Material mIn) {v1 = inV1;v2 = inV2;v3 = inV3;m=mIn;selected = false;}
  }
  class Material {
    Material(String nameIn){name=nameIn;Ka=new Vector3f();Kd=new Vector3f();Ks=new Vector3f();texture_diffuse=null;}
    String name;
    Vector3f Ka;
    Vector3f Kd;
    Vector3f Ks;
    PImage texture_diffuse;
  }
  class UIGroup extends UIElement {
    private ArrayList<UIElement> elements = new ArrayList<UIElement>();
    UIGroup() {super();}
    UIGroup(UIGroup g) {super(g);}
    public void add(UIElement e) {elements.add(e);}
    public void setVisible(boolean b) {for(int i = elements.size() -1; i >=0;i--) {UIElement e = elements.get(i);e.setVisible(b);}}
  }
  class Label extends UIElement {
    Label(String tIn,int yIn,UIGroup g) {super(g);y = yIn;t = tIn;}
    String t;
    public void draw() {
      fill(0.0f,0.0f,0.0f);
      text(t,Avalanche.this.width - 240 + 5,y,240,20);
    }
  }
  
  class UIImage extends UIElement {
    int w;
    int h;
    UIImage(int xIn, int yIn, int wIn, int hIn, UIGroup group) {
      super(group);
      x = xIn;
      y = yIn;
      w = wIn;
      h = hIn;
    }
    PImage image;
    public void draw() {
      fill(228, 228, 228);
      rect(x-2,y-2,w+4,h+4);
      if (image != null) {
        image(image, x, y, w, h);
      }
    }
  }
  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;
  ArrayList<Window> windows;
  HashMap<String,Material> materials;
  Button snapToGridCheckbox;
  Button showVerticesCheckbox;
  Button centerOfMassCheckbox;
  Button darkModeCheckbox;
  Vertex centerOfMass;
  Vertex singleSelectedVertex;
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
  int mode;
  boolean saveNextDraw;
  float oldWidth;
  float oldHeight;
  boolean ctrlPressed = false;
  boolean dragWithoutPressInvalidatesClick = false;
  boolean[] keyDown;
  boolean[] lastKeyDown;
  boolean[] keyCodeDown;
  boolean[] lastKeyCodeDown;
  Preferences prefs;
  
  static final int MODE_PLACE = 1;
  static final int MODE_SELECT_VERTEX = 2;
  static final int MODE_SELECT_FACE = 3;
  static final int MODE_MOVE = 4;
  static final int MODE_SCALE_ALL = 5;
  static final int MODE_SCALE = 6;
  static final int MODE_ROTATE = 7;
  static final int VIEW_Z = 1;
  static final int VIEW_Y = 2;
  static final int VIEW_X = 3;
  static final int VIEW_3D = 4;
  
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
  
  public void clearSelected() {
    for(int i = vertices.size() - 1;i >= 0;i--) {Vertex v = vertices.get(i);v.selected = false;}
    for(int i = faces.size() - 1;i >= 0;i--) {Face f = faces.get(i);f.selected = false;}
  }
  
  public void updateSelected() {
   ArrayList<Vertex> selected = new ArrayList<Vertex>();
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
   
   multipleVertexEditGroup.setVisible(false);
   vertexEditGroup.setVisible(false);
   faceEditGroup.setVisible(false);
   materialEditGroup.setVisible(false);
   newMaterialGroup.setVisible(false);
   
   if(selected.size() == 1) {
     singleSelectedVertex = selected.get(0);
     vertexEditGroup.setVisible(true);
   }
   if(selected.size() > 0) {
     multipleVertexEditGroup.setVisible(true);
   }
   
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
   
   if(allSelectedFacesHaveNoMaterial) {
     newMaterialGroup.setVisible(true);
   } else if ((allSelectedFacesHaveSameMaterial) && (singleSelectedFace.m != null)) {
     materialEditGroup.setVisible(true);
     materialSelector.selectedOption = materialSelector.options.indexOf(singleSelectedFace.m.name);
   }
   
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
  
  public void updateMaterialChoice() {
    for(Face f : faces) {
     if(f.selected) {
       f.m = materials.get(materialSelector.options.get(materialSelector.selectedOption));
     }
    }
  }
  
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

  public void pre() {
    if((oldWidth != width) || (oldHeight != height)) {
      resizeUI(oldWidth,oldHeight,width,height);
      int windowWidth = ((width - 240) / 2) - 5;
      int windowHeight = (height / 2) - 5;
      windows.get(0).resize(0,0,windowWidth,windowHeight);
      windows.get(1).resize(windowWidth + 5,0,windowWidth,windowHeight);
      windows.get(2).resize(0,windowHeight + 5,windowWidth,windowHeight);
      windows.get(3).resize(windowWidth + 5,windowHeight + 5,windowWidth,windowHeight);
      oldWidth = width;
      oldHeight = height;
    }
  }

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

  public void toggleFullScreen() {
    if(!fullScreenCheckbox.selected) {
      int windowWidth = width - 240 - 5;
      int windowHeight = height - 5;
      for(Window w : windows) {
        if(w.viewType == VIEW_3D) {
          w.resize(0,0,windowWidth,windowHeight);
        } else {
          w.resize(0,0,0,0);
        }
      }
    } else {
      int windowWidth = ((width - 240) / 2) - 5;
      int windowHeight = (height / 2) - 5;
      windows.get(0).resize(0,0,windowWidth,windowHeight);
      windows.get(1).resize(windowWidth + 5,0,windowWidth,windowHeight);
      windows.get(2).resize(0,windowHeight + 5,windowWidth,windowHeight);
      windows.get(3).resize(windowWidth + 5,windowHeight + 5,windowWidth,windowHeight);
    }
  }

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
}
