import java.util.ArrayList;
import java.util.Stack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.event.MouseEvent;
import processing.opengl.PGraphics3D;

public class Avalanche extends PApplet {

  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;

  boolean keyDown [];
  boolean lastKeyDown [];
  boolean keyCodeDown [];
  boolean lastKeyCodeDown [];



  class Vertex {
    float x, y, z;
    boolean selected;
    Vertex(float inX, float inY, float inZ) {
      x = inX; y = inY; z = inZ;
      selected = false;
    }
  }


  class Face {
    VertexRecord v1;
    VertexRecord v2;
    VertexRecord v3;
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






  ArrayList<UIElement> elements = new ArrayList<UIElement>();
  boolean isMousePressed = false;
  boolean wasMousePressed = false;


  class UIElement {
    int x, y;

    public boolean visible = true;
    public boolean anchorBottom = false;

    UIElement() {
      elements.add(this);
    }

    UIElement(UIGroup g) {
      elements.add(this);
      if (g != null) g.add(this);
    }

    public void setVisible(boolean b) {
      visible = b;
    }

    public void update() {
    }
    public void drawIfVisible() {
      if (visible) draw();
    }
    public void draw() {
    }
  }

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
      for (int i = elements.size()-1; i >= 0; i--) {
        UIElement e = elements.get(i);
        e.setVisible(b);
      }
    }
  }





  public interface Thunk {
    public void apply();
  }


  class ColorPicker extends UIElement {
    Thunk valueUpdated;

    float hue, saturation, value;
    float r, g, b;
    ColorPicker(int xIn, int yIn, int rIn, int gIn, int bIn, Thunk valueUpdatedIn, UIGroup group) {
      super(group);
      x = xIn;
      y = yIn;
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
      circle(x + 121, y + 151, 12);
      line(x + 118, y + 148, x+124, y + 154);
      line(x + 118, y + 154, x+124, y + 148);
    }
  }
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

      if (visible && focused && (frameCount % 8) < 4) {
        float c = 0;
        if (caretPos <= t.length()) c = textWidth(t.substring(0, caretPos));
        if (c < w-4) text("_", x + 2 + c, y, w, h);
      }
    }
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

      for ( int k = 0; k < 1024; k++) {
        if (keyDown[k] && !lastKeyDown[k]) {
          if (k != ENTER && k != BACKSPACE) {
            if (caretPos == t.length()) t += key;
            else t = t.substring(0, caretPos) + key + t.substring(caretPos, t.length());
            keyDown[k] = false;
            caretPos++;
          }
        }

        if (keyCodeDown[k] && !lastKeyCodeDown[k]) {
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


  Stack<UndoRecord> undoRecords = new Stack<UndoRecord>();

  public void undo() {
    if (!undoRecords.empty()) {
      undoRecords.pop().undo();
    }
  }

  class UndoRecord {
    UndoRecord() {
      undoRecords.push(this);
    }

    public void undo() {
    }
  }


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



  class UndoVertexMovementRecord {
    Vertex v;
    Vector3f pos;
  }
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



  class Window {
    int viewType;
    int x, y, w, h;
    boolean mouseInWindow;
    float mX, mY;

    boolean selecting;
    float selectMouseStartX, selectMouseStartY, selectMouseEndX, selectMouseEndY;
    Matrix4f modelViewMatrix;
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
      if (viewType != 4) {
        modelViewMatrix = modelViewMatrix.scale(0.1F, 0.1F, 0.1F);
      } else {
        modelViewMatrix.setLookAt(0, 0, 10, 0, 0, 0, 0, -1, 0);
      }

      selecting = false;

      g = createGraphics(w, h, P3D);

      if (viewType == 4) {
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

    public boolean processMousePosition() {
      mouseInWindow = (mouseX >= x) && (mouseX - x < w) && (mouseY >= y) && (mouseY - y < h);
      mX = mouseX - x - w / 2;
      mY = mouseY - y - h / 2;
      return mouseInWindow;
    }

    public void mouseWheel(MouseEvent event) {
      if (!processMousePosition()) return;
      float e = event.getCount();

      float s = (e > 0) ? 1.05F : 0.952381F;

      if (keyPressed && keyCode == 16) s *= 10;


      if (viewType == 4) {
        s = 0.2F;
        if (keyPressed && keyCode == 16) s *= 10;
        c.moveForward(e==0?0:(e>0?s:-s));
      } else {
        if (e != 0) modelViewMatrix = modelViewMatrix.scale(s, s, s);
      }
    }


    public Vector3f getEyePosition() {
      PMatrix3D mat = (PMatrix3D) g.getMatrix();
      mat.invert();
      return new Vector3f(mat.m03, mat.m13, mat.m23);
    }


    public Vector3f unProject(float winX, float winY) {

      float x = winX / (w / 2);
      float y = -(winY / (h / 2));
      float z = 1.0F;
      Vector3f ray_nds = new Vector3f(x, y, z);


      PMatrix3D projection = new PMatrix3D(((PGraphics3D)g).projection);
      PMatrix3D modelview = new PMatrix3D(((PGraphics3D)g).modelview);


      PMatrix3D mvp = new PMatrix3D();

      mvp.apply(projection);
      mvp.apply(modelview);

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

    public boolean rayIntersectsTriangle(Face f, Vector3f ray, Vector3f eye, Vector3f n, Vector3f result) {
      // distance along the ray to the face's plane
      float t = ( f.v1.v.x * n.x + f.v1.v.y * n.y + f.v1.v.z * n.z - (eye.x * n.x + eye.y * n.y + eye.z * n.z) ) / (ray.x * n.x + ray.y * n.y + ray.z * n.z);
      Vector3f q = new Vector3f(eye.x + ray.x * t, eye.y + ray.y * t, eye.z + ray.z * t);
      result.set(q);

      debugPoint = q;

      boolean r = triangleContainsPointInPlane(f, q, n);
      return r;
    }

    public boolean rayIntersects(Face f, Vector3f result) {

      Vector3f n = faceNormal(f);
      Vector3f eye = getEyePosition();

      switch (viewType) {
      case 1: 

        Vector3f ray = new Vector3f(0, 0, 1);
        Vector3f mousePos = new Vector3f(-(mX), -mY, 0);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.x = mousePos.x;
        eye.y = mousePos.y;

        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case 2: 

        ray = new Vector3f(0, 1, 0);
        mousePos = new Vector3f(mX, 0, -mY);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.x = mousePos.x;
        eye.z = mousePos.z;

        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case 3: 

        ray = new Vector3f(1, 0, 0);
        mousePos = new Vector3f(0, -mY, mX);

        mousePos =    modelViewMatrix.transformPosition(mousePos);

        eye.y = mousePos.y;
        eye.z = mousePos.z;


        return rayIntersectsTriangle(f, ray, eye, n, result); 

      case 4: 

        Vector3f pointOnScreen = unProject(selectMouseStartX, selectMouseStartY);
        ray = new Vector3f(pointOnScreen.x, pointOnScreen.y, pointOnScreen.z);
        ray.normalize();

        return rayIntersectsTriangle(f, ray, eye, n, result); 
      }
      return false;
    }
  }
}
