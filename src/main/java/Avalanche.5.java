import java.text.DecimalFormat;
import java.util.ArrayList;
import org.joml.Vector3f;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

public class Avalanche extends PApplet {

	// data
	ArrayList<Vertex> vertices;
	ArrayList<Face> faces;

	Vertex centerOfMass;

	// helper classes
	class Vertex {
		float x, y, z;
		boolean selected;

		Vertex(float inX, float inY, float inZ) {
			x = inX;
			y = inY;
			z = inZ;
			selected = false;
		}
	};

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

	public interface Thunk {
		void apply();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// JOIN MODE
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// Join selected verts together

	public void joinVerts() {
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

		if (selected.size() == 0)
			return;

		centerOfMass.x /= (float) selected.size();
		centerOfMass.y /= (float) selected.size();
		centerOfMass.z /= (float) selected.size();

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

		vertices.add(toSave);

		updateSelected();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// LOAD STARTING SHAPES
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// add a cube to the scene

	public Vertex makeVertex(float x, float y, float z) {
		Vertex result = new Vertex(x, y, z);
		vertices.add(result);
		return result;
	}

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
		Vertex b = makeVertex(-1.0f, 0, 0);
		ArrayList<Vertex> oldShelf = null;
		ArrayList<Vertex> shelf = new ArrayList<Vertex>();
		for (int i = 0; i < 15; i++) {
			float h = -1.0f + 1 * 0.04f;
			float d = (float) Math.sqrt(1 - (h * h));
			shelf.add(makeVertex(-1.0f + 1 * 0.04f, d * (float) Math.cos((float) i * 2.0f * (float) Math.PI / 15.0f), d
					* (float) Math.sin((float) i * 2.0f * (float) Math.PI / 15.0f)));
			if (i != 0) {
				faces.add(new Face(b, shelf.get(i), shelf.get(i - 1)));
			}
		}
		faces.add(new Face(b, shelf.get(0), shelf.get(14)));

		oldShelf = shelf;
		shelf = new ArrayList<Vertex>();

		for (int j = 0; j < 48; j++) {
			float h = -1.0f + (j + 1) * 0.04f;
			float d = (float) Math.sqrt(1 - (h * h));
			for (int i = 0; i < 15; i++) {
				shelf.add(makeVertex(-1.0f + (j + 1) * 0.04f, d * (float) Math.cos((float) i * 2.0f * (float) Math.PI / 15.0f),
						d * (float) Math.sin((float) i * 2.0f * (float) Math.PI / 15.0f)));
			}
			for (int i = 0; i < 14; i++) {
				faces.add(new Face(oldShelf.get(i + 1), shelf.get(i + 1), oldShelf.get(i)));
				faces.add(new Face(oldShelf.get(i), shelf.get(i + 1), shelf.get(i)));
			}
			faces.add(new Face(oldShelf.get(14), oldShelf.get(0), shelf.get(14)));
			faces.add(new Face(oldShelf.get(0), shelf.get(0), shelf.get(14)));

			oldShelf = shelf;
			shelf = new ArrayList<Vertex>();
		}

		Vertex t = makeVertex(1.0f, 0.0f, 0.0f);
		for (int i = 0; i < 15; i++) {
			if (i != 0) {
				faces.add(new Face(t, oldShelf.get(i - 1), oldShelf.get(i)));
			}
		}
		faces.add(new Face(t, oldShelf.get(14), oldShelf.get(0)));

	}

	// draw a splash picture, if applicable

	boolean splashActive = true;
	PImage splashImage = null;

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

			textSize(12);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// UI
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	// handles UI for the program

	ArrayList<UIElement> elements = new ArrayList<UIElement>();

	boolean isMousePressed = false;
	boolean isKeyPressed = false;
	boolean wasMousePressed = false;
	boolean wasKeyPressed = false;

	MouseEvent uiLastMouseWheelEvent = null;
	MouseEvent curMouseWheelEvent = null;

	static final DecimalFormat df = new DecimalFormat("0.####");

	public String floatToString(float f) {
		return df.format(f);
	}

	public void uiMouseWheel(MouseEvent event) {
		// TODO: expand. For now just handy to set event. updateUI()
		// will set event to null after use to avoid losing it
		uiLastMouseWheelEvent = event;
	}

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

	public void updateUI() {
		while (true) {
			curMouseWheelEvent = uiLastMouseWheelEvent;
			isMousePressed = mousePressed;
			isKeyPressed = keyPressed;

			// update UI
			for (int i = elements.size() - 1; i >= 0; i--) {
				UIElement e = elements.get(i);
				e.update();
			}

			wasMousePressed = isMousePressed;
			wasKeyPressed = isKeyPressed;

			if (curMouseWheelEvent != null) {
				uiLastMouseWheelEvent = null;
			}
		}
	}

	public void drawUI() {
		// draw sidebar
		hint(6);
		fill(255, 255, 255);
		rect(width - 240, 0, width, height);

		// draw UI elements, if appropriate
		for (int i = 0; i < elements.size(); i++) {
			UIElement e = elements.get(i);
			e.drawIfVisible();
		}
	}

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
			for (int i = elements.size() - 1; i >= 0; i--) {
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

	public boolean contains(float x, float y, float w, float h) {
		if (mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
			return true;
		} else {
			return false;
		}
	}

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
				cp = new ColorPicker(xStart - 150, yStart, 255, 0, 0, new Thunk() {
					public void apply() {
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
			if (cp != null && contains(x.x + 73 + 73 + 35, x.y - 12, 35, 10) && wasMousePressed && !isMousePressed) {
				cp.visible = true;
			}
		}

		public void draw() {
			if (cp != null) {
				stroke(255, 255, 255);
				fill((PApplet.parseFloat(x.t) * 255.0f), (PApplet.parseFloat(y.t) * 255.0f), (PApplet.parseFloat(z.t) * 255.0f));
				rect(x.x + 73 + 73 + 35, x.y - 12, 35, 10);
			}
		}

		public void setVisible(boolean b) {
			visible = b;
			x.setVisible(b);
			y.setVisible(b);
			if (z != null) {
				z.setVisible(b);
			}
		}

		public void updateText(Vector3f v) {
			x.t = floatToString(v.x);
			y.t = floatToString(v.y);
			if (z != null) {
				z.t = floatToString(v.z);
			}
		}

		public void updateValues(Vector3f v) {
			v.x = PApplet.parseFloat(x.t);
			v.y = PApplet.parseFloat(y.t);
			if (z != null) {
				v.z = PApplet.parseFloat(z.t);
			}
		}
	}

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
			int s = min(options.size(), 4);
			if (mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h) {
				// handle click
				if (wasMousePressed && !isMousePressed) {
					open = !open;
				}
			} else {
				if (open && mouseX > x + 10 && mouseX < x + w - 10 && mouseY > y + h && mouseY < y + h + s * h) {
					if (wasMousePressed && !isMousePressed) {
						selectedOption = (mouseY - (y + h)) / h + currentTopOptionShown;
						currentTopOptionShown = selectedOption;
						if (currentTopOptionShown > options.size() - 4 - 1) {
							currentTopOptionShown = options.size() - 4 - 1;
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
								if (currentTopOptionShown > options.size() - 4 - 1) {
									currentTopOptionShown = options.size() - 4 - 1;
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
			int s = min(options.size(), 4);
			if (selectedOption < options.size()) {
				text(options.get(selectedOption), x + 2, y, w, h);
			}
			triangle(x + w - 10, y + 5, x + w - 4, y + 5, x + w - 7, y + 11);
			if (open) {
				fill(255, 255, 255);
				rect(x + 10, y + h, w - 10, s * h);
				fill(0, 0, 0);
				for (int i = 0; i < s; i++) {
					text(options.get(i + currentTopOptionShown), x + 12, y + h + i * h, w - 10, h);
				}
			}
		}
	}

}
