import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Avalanche extends PApplet {
	ArrayList<Vertex> vertices;
	ArrayList<Face> faces;
	Button darkModeCheckbox;
	Vertex centerOfMass;
	Button selectBackFacingCheckbox;
	int mode;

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
			selected = false;
			m = mIn;
		}
	}

	class Window {
		int viewType;
		int x;
		int y;
		int w;
		int h;
		boolean selecting;
		float selectMouseStartX;
		float selectMouseStartY;
		float selectMouseEndX;
		float selectMouseEndY;
		Matrix4f modelViewMatrix;
		UndoVertexMovement currentUvm = null;
		PGraphics g;
		Camera c;

		// checks rectangle select for face
		public boolean selectHelper(Face f) {
			switch (viewType) {
			case 1: // Front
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
			case 2: // Top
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
			case 3: // Side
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
			case 4: // perspective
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
			Vector3f startPos;
			Vector3f endPos;
			switch (viewType) {
			case 1: // Front
				startPos = new Vector3f(-selectMouseStartX, -selectMouseStartY, 0);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(-selectMouseEndX, -selectMouseEndY, 0);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.x, startPos.x, endPos.x) && between(v.y, startPos.y, endPos.y)) {
					return true;
				} else {
					return false;
				}
			case 2: // Top
				startPos = new Vector3f(selectMouseStartX, 0, -selectMouseStartY);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(selectMouseEndX, 0, -selectMouseEndY);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.x, startPos.x, endPos.x) && between(v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case 3: // Side
				startPos = new Vector3f(0, -selectMouseStartY, selectMouseStartX);
				startPos = modelViewMatrix.transformPosition(startPos);
				endPos = new Vector3f(0, -selectMouseEndY, selectMouseEndX);
				endPos = modelViewMatrix.transformPosition(endPos);
				if (between(v.y, startPos.y, endPos.y) && between(v.z, startPos.z, endPos.z)) {
					return true;
				} else {
					return false;
				}
			case 4:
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

		public void mouseReleased() {
			currentUvm = null;
			if (!processMousePosition()) {
				return;
			}
			if (selecting && mode == 2) { // vertex select mode
				if (viewType == 4) {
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
			} else if (selecting && mode == 3) { // face select mode
				if (viewType == 4) {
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
			if (viewType == 4) {
				c.keyPressed();
			}
		}

		public void keyReleased() {
			if (!processMousePosition()) {
				return;
			}
			if (viewType == 4) {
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
				scale = max(max.x - min.x, max(max.y - min.y, max.z - min.z));
				if (scale < 0.5f) {
					scale = 0.5f;
				}
				modelViewMatrix = new Matrix4f();
				if (viewType == 3) {
					modelViewMatrix.translate(0, centerOfMass.y, centerOfMass.z);
				} else if (viewType == 2) {
					modelViewMatrix.translate(centerOfMass.x, 0, centerOfMass.z);
				} else if (viewType == 1) {
					modelViewMatrix.translate(centerOfMass.x, centerOfMass.y, 0);
				}
				modelViewMatrix.scale(0.1f * scale * 0.05f, 0.1f * scale * 0.05f, 0.1f * scale * 0.05f);
			}
		}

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
			int gridStartX = (int) (zero.x / 5.0f);
			gridStartX *= 5.0f;
			int gridStartY = (int) (zero.y / 5.0f);
			gridStartY *= 5.0f;
			int wG = (int) (w / 5.0f);
			wG *= 5.0f;
			int hG = (int) (h / 5.0f);
			hG *= 5.0f;
			switch (viewType) {
			case 1: // Front
					// draw grid around the view's origin
				for (int x = (int) (-5.0f - wG); x < wG + 5.0f; x += 5.0f) {
					g.line(gridStartX + x, -5 + gridStartY - hG, 0, gridStartX + x, hG + gridStartY + 5, 0);
				}
				for (int y = (int) (-5.0f - hG); y < hG + 5.0f; y += 5.0f) {
					g.line(-5 + gridStartX - wG, gridStartY + y, 0, wG + gridStartX + 5, gridStartY + y, 0);
				}
				break;
			case 2: // Top
					// draw grid around the view's origin
				for (int x = (int) (-5.0f - wG); x < wG + 5.0f; x += 5.0f) {
					g.line(gridStartX + x, 0, -5 + gridStartY - hG, gridStartX + x, 0, hG + gridStartY + 5);
				}
				for (int y = (int) (-5.0f - hG); y < hG + 5.0f; y += 5.0f) {
					g.line(-5 + gridStartX - wG, 0, gridStartY + y, wG + gridStartX + 5, 0, gridStartY + y);
				}
				break;
			case 3: // Side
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
	}
}
