import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PImage;

public class Avalanche extends PApplet {

	ArrayList<Vertex> vertices;
	ArrayList<Face> faces;
	ArrayList<Window> windows;
	HashMap<String, Material> materials;
	Button darkModeCheckbox;
	Vertex centerOfMass;
	Button fullScreenCheckbox;
	TextBox commandBox;
	boolean[] keyDown;
	boolean[] keyCodeDown;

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

	@Override
	public void draw() {
		background(darkModeCheckbox.selected ? 0 : 192);

		ortho(-width / 2, +width / 2, -height / 2, +height / 2);

		// draw viewports of model

		for (Window w : windows) {
			w.draw();
			fill(255, 0, 0);
			text(VIEW_NAMES[w.viewType], w.x, w.y + w.h - 10);
		}

		ortho(-width / 2, +width / 2, -height / 2, +height / 2);

		strokeWeight(2);
		if (darkModeCheckbox.selected) {
			stroke(192, 192, 255);
		} else {
			stroke(64, 64, 128);
		}

		if (!fullScreenCheckbox.selected) {
			line(0, height / 2, width - UI_COLUMN_WIDTH, height / 2);
			line((width - UI_COLUMN_WIDTH) / 2, 0, (width - UI_COLUMN_WIDTH) / 2, height);
		}

		drawUI();

		drawSplash();

	}

	class Camera {
		Window w;

		Camera(Window wIn) {
			w = wIn;
		}

		public void keyPressed() {

		}

		public void keyReleased() {

		}

		public void mouseDragged() {
			if (mouseButton == RIGHT) {
				if (keyPressed && keyCode == ALT) {
					Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
					modelViewMatrixInvert.invert();

					Vector3f up = new Vector3f();
					modelViewMatrixInvert.transformDirection(0, 1, 0, up);
					up.normalize(up);

					Vector3f right = new Vector3f();
					modelViewMatrixInvert.transformDirection(1, 0, 0, right);
					right.normalize(right);

					w.modelViewMatrix.rotate(-(w.selectMouseEndY - w.selectMouseStartY) * 0.0017452778f * ROTATE_SPEED,
					        right);

					w.modelViewMatrix.rotate((w.selectMouseEndX - w.selectMouseStartX) * 0.0017452778f * ROTATE_SPEED, up);

					w.selectMouseStartX = w.selectMouseEndX;
					w.selectMouseStartY = w.selectMouseEndY;
				} else {
					Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
					modelViewMatrixInvert.invert();

					Vector3f eye = new Vector3f();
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

		public void moveForward(float amount) {

			Matrix4f modelViewMatrixInvert = new Matrix4f(w.modelViewMatrix);
			modelViewMatrixInvert.invert();

			Vector3f forward = new Vector3f();
			modelViewMatrixInvert.transformDirection(0, 0, -1, forward);

			forward.mul(amount);
			w.modelViewMatrix.translate(forward);

		}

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
				for (Face f : faces) {
					centerOfMass.x += f.v1.v.x * (0.3333333333f / faces.size());
					centerOfMass.y += f.v1.v.y * (0.3333333333f / faces.size());
					centerOfMass.z += f.v1.v.z * (0.3333333333f / faces.size());
					min.x = min(min.x, f.v1.v.x);
					min.y = min(min.y, f.v1.v.y);
					min.z = min(min.z, f.v1.v.z);
					max.x = max(max.x, f.v1.v.x);
					max.y = max(max.y, f.v1.v.y);
					max.z = max(max.z, f.v1.v.z);

					centerOfMass.x += f.v2.v.x * (0.3333333333f / faces.size());
					centerOfMass.y += f.v2.v.y * (0.3333333333f / faces.size());
					centerOfMass.z += f.v2.v.z * (0.3333333333f / faces.size());
					min.x = min(min.x, f.v2.v.x);
					min.y = min(min.y, f.v2.v.y);
					min.z = min(min.z, f.v2.v.z);
					max.x = max(max.x, f.v2.v.x);
					max.y = max(max.y, f.v2.v.y);
					max.z = max(max.z, f.v2.v.z);

					centerOfMass.x += f.v3.v.x * (0.3333333333f / faces.size());
					centerOfMass.y += f.v3.v.y * (0.3333333333f / faces.size());
					centerOfMass.z += f.v3.v.z * (0.3333333333f / faces.size());
					min.x = min(min.x, f.v3.v.x);
					min.y = min(min.y, f.v3.v.y);
					min.z = min(min.z, f.v3.v.z);
					max.x = max(max.x, f.v3.v.x);
					max.y = max(max.y, f.v3.v.y);
					max.z = max(max.z, f.v3.v.z);

				}
			}

			scale = max(max.x - min.x, max(max.y - min.y, max.z - min.z));

			w.modelViewMatrix.setLookAt(centerOfMass.x, centerOfMass.y, centerOfMass.z + scale * 1.2f, centerOfMass.x,
			        centerOfMass.y, centerOfMass.z, 0, -1, 0);

		}

	}

	/**
	 * Convert an RGB color to HSB space.
	 */
	public Vector3f rgbToHsb(Vector3f c) {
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

		if (c.y <= 0) {

			r.x = c.z * 255f;
			r.y = c.z * 255f;
			r.z = c.z * 255f;
			return r;
		}
		float hh = c.x;
		if (hh >= 360.0)
			hh = 0.0f;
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
			default:
				r.x = 255f * c.z;
				r.y = 255f * p;
				r.z = 255f * q;
				break;

		}

		return r;
	}

	public interface Thunk {
		public void apply();
	}

	static final String[] VIEW_NAMES = { "", "FRONT", "TOP ", "LEFT", "PERSPECTIVE" };
	static final float VIEW_SCALE = 0.1f;
	static final float STARTING_SCALE = 5.0f;
	static final float SCROLL_MULTIPLIER = 1.05f;
	static final float SCROLL_3D_MOVE = 0.2f;
	static final float SCROLL_SHIFT_MULTIPLIER = 10.0f;
	static final float ROTATE_SPEED = 3.0f;
	static final float CAMERA_MOVEMENT_SCALE = 0.05f;
	static final float CAMERA_MOVEMENT_SHIFT_SCALE = 10.0f;
	static final int UI_COLUMN_WIDTH = 240;
	static final int UI_BAR_HEIGHT = 50;
	static final float PAN_SPEED_3D = 0.002f;
	static final float GEOM_SCALING_FACTOR = 1.001f;
	static final int DROP_DOWN_MAX = 4;
	static final int UI_BUTTON_HEIGHT = 25;
	static final int UI_BUTTON_BETWEEN = 7;
	static final int UI_BUTTON_TEXT = 15;

	HashMap<String, Thunk> commands = new HashMap<String, Thunk>();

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

	public void randomPoints() {
		for (int i = 0; i < 100; i++) {
			makeVertex(random(0, 1), random(0, 1), random(0, 1));
		}
	}

	class MyFileChooser extends JFileChooser {

		protected JDialog createDialog(Component parent) throws HeadlessException {
			final JDialog dialog = super.createDialog(parent);
			dialog.setAlwaysOnTop(true);
			new Timer().schedule(new TimerTask() {
				public void run() {
					dialog.toFront();
				}
			}, 100);
			return dialog;
		}

	}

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

		public void setNormal(float inNx, float inNy, float inNz) {
			hasNormal = true;
			nx = inNx;
			ny = inNy;
			nz = inNz;
		}

		public void setTexture(float inTx, float inTy) {
			hasTexture = true;
			tx = inTx;
			ty = inTy;
		}
	}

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

	class Face {
		VertexRecord v1, v2, v3; // Three points
		boolean selected; // Is the face selected?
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

	class Material {
		String name;
		Vector3f Ka, Kd, Ks;
		PImage texture_diffuse;

		Material(String nameIn) {
			name = nameIn;
			Ka = new Vector3f();
			Kd = new Vector3f();
			Ks = new Vector3f();
			texture_diffuse = null;
		}
	}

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
				m.texture_diffuse = loadImage(f.getParent() + "\\" + pieces[1]);
			}

		}

		scanner.close();
	}

	int curNormalIndex;
	int curTextureIndex;
	static final int NUM_AROUND = 15;
	static final int NUM_UP = 50;
}
