import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Avalanche extends PApplet {

  ArrayList<Vertex> vertices;
  ArrayList<Face> faces;
  Button snapToGridCheckbox;
  Button centerOfMassCheckbox;
  Vertex centerOfMass;

  int mode;

  boolean ctrlPressed = false;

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

  // Undo records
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

  class UndoVertexMovement extends UndoRecord {
    ArrayList<UndoVertexMovementRecord> movedVertices;

    UndoVertexMovement() {
      super();
      movedVertices = new ArrayList<UndoVertexMovementRecord>();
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
    float mX, mY;
    boolean selecting;
    float selectMouseStartX;
    float selectMouseStartY;
    float selectMouseEndX;
    float selectMouseEndY;
    Matrix4f modelViewMatrix;
    UndoVertexMovement currentUvm = null;

    PGraphics g;
    Camera c;

    public void mouseClicked() {
      if (!processMousePosition()) {
        return;
      }
      if (mode == 3) {
        // Face selection: pick the closest face under the mouse
        if (viewType == 4) {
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
          Face f = (Face)faces.get(i);
          if (rayIntersects(f, result)) {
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
            Face f = (Face)faces.get(i);
            f.selected = false;
          }
          if (closestIntersection != null) {
            closestIntersection.selected = true;
          }
        }
        updateSelected();
      } else if (mode == 2) {
        // Vertex selection within a small box around the mouse
        selectMouseStartX -= 3.0f;
        selectMouseStartY -= 3.0f;
        selectMouseEndX += 3.0f;
        selectMouseEndY += 3.0f;

        if (viewType == 4) {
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
          Vertex v = (Vertex)vertices.get(i);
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
      } else if (mode == 1) {
        // Add a vertex at the mouse position in the current 2D view
        switch (viewType) {
        case 1:
          {
            Vector3f mousePos = new Vector3f(-mX, -mY, 0);
            mousePos = modelViewMatrix.transformPosition(mousePos);

            if (snapToGridCheckbox.selected) {
              mousePos.x = round(mousePos.x / 5.0f) * 5.0f;
              mousePos.y = round(mousePos.y / 5.0f) * 5.0f;
            }

            Vertex newVertex = new Vertex(mousePos.x, mousePos.y, 0);
            vertices.add(newVertex);
            new UndoVertexAddition(newVertex);
          }
          break;
        case 2:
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
        case 3:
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

    public void mousePressed() {
      if (!processMousePosition()) {
        return;
      }
      if (mouseButton == LEFT) {
        if (mode == 2 || mode == 3) {
          selecting = true;
        } else if (mode == 4) {
        }
      }

      selectMouseStartX = mX;
      selectMouseStartY = mY;
      selectMouseEndX = mX;
      selectMouseEndY = mY;
    }

    public float getScaleFactor(float start, float end) {
      float diff = end - start;

      float baseScale = 1.0f;
      if (diff > 0) {
        baseScale = pow(1.001f, diff);
      } else if (diff < 0) {
        baseScale = 1.0f / pow(1.001f, -diff);
      }
      return baseScale;
    }

    public void mouseDragged() {
      if (!processMousePosition()) {
        return;
      }
      selectMouseEndX = mX;
      selectMouseEndY = mY;
      Vector3f scale = new Vector3f();
      modelViewMatrix.getScale(scale);

      float gridOffsetX = 0, gridOffsetY = 0;

      if (viewType == 4) {
        c.mouseDragged();
      }

      // Holding space pans the view
      if (keyPressed && key == ' ') {
        switch (viewType) {
        case 1:
          modelViewMatrix = modelViewMatrix.translate((selectMouseEndX - selectMouseStartX), (selectMouseEndY - selectMouseStartY), 0);
          break;
        case 2:
          modelViewMatrix = modelViewMatrix.translate(-(selectMouseEndX - selectMouseStartX), 0, (selectMouseEndY - selectMouseStartY));
          break;
        case 3:
          modelViewMatrix = modelViewMatrix.translate(0, (selectMouseEndY - selectMouseStartY), -(selectMouseEndX - selectMouseStartX));
          break;
        case 4:
          c.pan((selectMouseEndX - selectMouseStartX), -(selectMouseEndY - selectMouseStartY));
          break;
        }
        selectMouseStartX = selectMouseEndX;
        selectMouseStartY = selectMouseEndY;
        selecting = false;
      } else {
        if (mode == 4) {
          // Move selected vertices
          boolean needsAdding = currentUvm == null;
          if (needsAdding) {
            currentUvm = new UndoVertexMovement();
          }

          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = (Vertex)vertices.get(i);
            if (v.selected) {
              if (needsAdding) {
                currentUvm.addVertex(v);
              }

              switch (viewType) {
              case 1:
                v.x -= (selectMouseEndX - selectMouseStartX) * scale.z;
                v.y -= (selectMouseEndY - selectMouseStartY) * scale.z;

                if (snapToGridCheckbox.selected) {
                  float vGX = round(v.x / 5.0f) * 5.0f;
                  float vGY = round(v.y / 5.0f) * 5.0f;
                  gridOffsetX = -(v.x - vGX);
                  gridOffsetY = -(v.y - vGY);

                  v.x = vGX;
                  v.y = vGY;
                }
                break;
              case 2:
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
              case 3:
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
          updateSelected();
          selectMouseStartX = selectMouseEndX - gridOffsetX / scale.z;
          selectMouseStartY = selectMouseEndY - gridOffsetY / scale.z;
        } else if (mode == 7) {
          // Rotate selected vertices about the view axis
          println("hi1");
          for (Vertex v : vertices) {
            if (v.selected) {
              switch (viewType) {
              case 1:
                {
                  Vector3f ve = new Vector3f(v.x, v.y, v.z);
                  ve.rotateZ((selectMouseStartX - selectMouseEndX + (selectMouseEndY - selectMouseStartY)) * scale.z * -0.1f);
                  v.x = ve.x;
                  v.y = ve.y;
                  v.z = ve.z;
                }
                break;
              case 2:
                {
                  Vector3f ve = new Vector3f(v.x, v.y, v.z);
                  ve.rotateY((selectMouseStartX - selectMouseEndX + (selectMouseEndY - selectMouseStartY)) * scale.z * -0.1f);
                  v.x = ve.x;
                  v.y = ve.y;
                  v.z = ve.z;
                }
                break;
              case 3:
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
        } else if (mode == 6) {
          // Scale selected vertices per axis of the view
          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = (Vertex)vertices.get(i);
            if (v.selected) {
              switch (viewType) {
              case 1:
                {
                  float baseScaleX = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  float baseScaleY = getScaleFactor(selectMouseEndY, selectMouseStartY);

                  if (ctrlPressed) {
                    if (abs(selectMouseStartX - selectMouseEndX) > abs(selectMouseStartY - selectMouseEndY)) {
                      baseScaleX = 1.0f;
                    } else {
                      baseScaleY = 1.0f;
                    }
                  }

                  if (centerOfMassCheckbox.selected) {
                    v.x = centerOfMass.x + (v.x - centerOfMass.x) * baseScaleX;
                    v.y = centerOfMass.y + (v.y - centerOfMass.y) * baseScaleY;
                  } else {
                    v.x *= baseScaleX;
                    v.y *= baseScaleY;
                  }
                }
                break;
              case 2:
                {
                  float baseScaleX = getScaleFactor(selectMouseStartX, selectMouseEndX);
                  float baseScaleZ = getScaleFactor(selectMouseEndY, selectMouseStartY);

                  if (ctrlPressed) {
                    if (abs(selectMouseStartX - selectMouseEndX) > abs(selectMouseStartY - selectMouseEndY)) {
                      baseScaleX = 1.0f;
                    } else {
                      baseScaleZ = 1.0f;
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
              case 3:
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
          selectMouseStartX = selectMouseEndX - gridOffsetX / scale.z;
          selectMouseStartY = selectMouseEndY - gridOffsetY / scale.z;
        } else if (mode == 5) {
          // Scale selected vertices uniformly
          for (int i = vertices.size() - 1; i >= 0; i--) {
            Vertex v = (Vertex)vertices.get(i);
            if (v.selected) {
              switch (viewType) {
              case 1:
              case 2:
              case 3:
                {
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

    public boolean between(float v, float x1, float x2) {
      if ((v > x1 && v < x2) || (v < x1 && v > x2)) {
        return true;
      }
      return false;
    }
  }
}
