import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

// This file holds one section of the Avalanche class: its vertex and face holders, a
// window that draws the model from a chosen view, and the entry point with two callback
// interfaces. The section uses the members listed below, which are declared elsewhere in the class:
//   class Camera
//   class VertexRecord
//   class Material
//   class Button extends UIElement
//   public void drawGrid()
public class Avalanche extends PApplet {
  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;
  Button showVerticesCheckbox;
  Button darkModeCheckbox;
  Button showEdgesCheckbox;
  Button showFacesCheckbox;
  Button showLightingCheckbox;
  Button showNormalsCheckbox;
  Button showTexturesCheckbox;
  boolean saveNextDraw;

  class Vertex {

    Vertex(float inX, float inY, float inZ) {
      x = inX; y = inY; z = inZ; selected = false;
    }

    float x, y, z;
    boolean selected;
  }

  class Face {
    Face(Vertex inV1, Vertex inV2, Vertex inV3) {
      v1 = new VertexRecord(inV1);
      v2 = new VertexRecord(inV2);
      v3 = new VertexRecord(inV3);
      selected = false; m = null;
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

    
    VertexRecord v1, v2, v3;
    boolean selected;
    Material m;
  }
  
  class Window {
    int viewType;
    int x, y, w, h;
    boolean selecting;
    float selectMouseStartX, selectMouseStartY;
    float selectMouseEndX, selectMouseEndY;
    Matrix4f modelViewMatrix;
    PGraphics g;
    Camera c;

    
    // View types 1-3 are orthographic views along the axes, 4 is the free perspective camera.
    public void draw() {
      if(w <= 0 || h <= 0) return;
      if(viewType == 4) c.update();
      Vector3f scale = new Vector3f(1f, 1f, 1f);
      if(viewType != 4) modelViewMatrix.getScale(scale);
      
      g.beginDraw();
      g.pushMatrix();
      g.background(darkModeCheckbox.selected ? 0 : 192);
      if(viewType == 1) {
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(0f, 0f, 10f, 0f, 0f, 0f, 0f,-1f, 0f);
      }
      else if(viewType == 2) {
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(0f, 10f, 0f, 0f, 0f, 0f, 0f,0f, -1f);
      }
      else if(viewType == 3) {
        g.ortho(-w/2, w/2, -h/2, h/2, -10000, 10000);
        g.camera(10f, 0f, 0f, 0f, 0f, 0f, 0f, -1f, 0f);
      }
      else if(viewType == 4) {
        g.perspective(PI/3, ((float)w)/h, .01f, 10000);

        g.resetMatrix();
        g.applyMatrix(
            modelViewMatrix.m00(), modelViewMatrix.m10(), modelViewMatrix.m20(), modelViewMatrix.m30(), 
            modelViewMatrix.m01(), modelViewMatrix.m11(), modelViewMatrix.m21(), modelViewMatrix.m31(), 
            modelViewMatrix.m02(), modelViewMatrix.m12(), modelViewMatrix.m22(), modelViewMatrix.m32(), 
            modelViewMatrix.m03(), modelViewMatrix.m13(), modelViewMatrix.m23(), modelViewMatrix.m33());
      }
      
      if(viewType != 4) {
        Matrix4f modelViewMatrixInvert = new Matrix4f(modelViewMatrix).invert();
        g.applyMatrix(
            modelViewMatrixInvert.m00(), modelViewMatrixInvert.m10(), modelViewMatrixInvert.m20(), modelViewMatrixInvert.m30(), 
            modelViewMatrixInvert.m01(), modelViewMatrixInvert.m11(), modelViewMatrixInvert.m21(), modelViewMatrixInvert.m31(), 
            modelViewMatrixInvert.m02(), modelViewMatrixInvert.m12(), modelViewMatrixInvert.m22(), modelViewMatrixInvert.m32(), 
            modelViewMatrixInvert.m03(), modelViewMatrixInvert.m13(), modelViewMatrixInvert.m23(), modelViewMatrixInvert.m33());
      }
      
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
      
      g.beginShape(TRIANGLES);
      
      if(showLightingCheckbox.selected) {
        g.lights();
      }
      
      PImage curTexture = null;
      
      g.textureMode(NORMAL);
      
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
        if(f.v1.hasNormal) g.normal(f.v1.nx, f.v1.ny, f.v1.nz);
        if(!showFacesCheckbox.selected) g.noFill();
        
        if(showTexturesCheckbox.selected && f.v1.hasTexture) {
          // A texture change needs a new shape, so the current batch is closed first.
          if(         f.m != null &&      curTexture != f.m.texture_diffuse) {
            curTexture =                f.m.texture_diffuse;
            g.endShape();
            g.beginShape(TRIANGLES);
            g.texture                   (f.m.texture_diffuse);
          }
          else if(    f.m == null &&    curTexture != null) {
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
      
      image(g, x, y);
    }
  }
  
  public interface Thunk {
    public void apply();
  }
  
  public interface ThunkString {
    public void apply(String val);
  }

  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Avalanche" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
