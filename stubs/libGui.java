/*
 * libGui stand-in.
 *
 * The maker's GUI library is not in this repository and can't be had. This small replacement
 * holds only the members that lib3D calls, written from those calls: the applet and canvas it is
 * given, the modifier keys of the event being handled, redraw requests, sizes from the display
 * density, and GWorkspace3D, the 2D interface that a lib3D.UIElement3D shows.
 */
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

public class libGui extends libVars {

	/**
	 * The Shift and Control state of the key or pointer event being handled.
	 */
	public final ActiveEventState ActiveEvent = new ActiveEventState();

	/**
	 * @param applet the applet whose events are followed.
	 * @param canvas the canvas drawn into.
	 */
	public libGui(PApplet applet, PGraphics canvas) {
		m_pApplet = applet;
		m_pCanvas = canvas;
		applet.registerMethod("keyEvent", ActiveEvent);
		applet.registerMethod("mouseEvent", ActiveEvent);
	}

	/**
	 * Whether the canvas is an OpenGL renderer.
	 */
	public boolean usingOpenGL() {
		return m_pCanvas instanceof PGraphicsOpenGL;
	}

	/**
	 * Asks the applet to redraw.
	 * @param frames the number of frames asked for; the applet draws at least one.
	 */
	public void redraw(int frames) {
		m_pApplet.redraw();
	}

	/**
	 * Pointer drags are measured in pixels, which are smaller on a denser display.
	 */
	public float getAppropriateDragScale() {
		return 1.0f / m_pApplet.displayDensity();
	}

	/**
	 * The size in pixels of an item that the pointer picks: 16 pixels at a display density of 1.
	 */
	public float getAppropriateItemSize() {
		return 16.0f * m_pApplet.displayDensity();
	}

	/**
	 * The desktop renderers are never in Android mode.
	 */
	public boolean isAndroidMode() {
		return false;
	}

	/**
	 * Follows the applet's key and pointer events, which the applet hands to registered methods
	 * before the sketch's own handlers.
	 */
	public class ActiveEventState {
		protected boolean m_bShiftKeyPressed = false;
		protected boolean m_bControlKeyPressed = false;

		public boolean isShiftKeyPressed() { return m_bShiftKeyPressed; }
		public boolean isControlKeyPressed() { return m_bControlKeyPressed; }

		public void keyEvent(KeyEvent event) { take(event); }
		public void mouseEvent(MouseEvent event) { take(event); }

		protected void take(Event event) {
			m_bShiftKeyPressed = event.isShiftDown();
			m_bControlKeyPressed = event.isControlDown();
		}
	}

	/**
	 * A width and height in pixels.
	 */
	public static class GExtents {
		protected float m_fWidth;
		protected float m_fHeight;

		public GExtents(float width, float height) {
			m_fWidth = width;
			m_fHeight = height;
		}

		public float getWidth() { return m_fWidth; }
		public float getHeight() { return m_fHeight; }

		public boolean contains(int x, int y) {
			return x >= 0 && y >= 0 && x < m_fWidth && y < m_fHeight;
		}
	}

	/**
	 * A 2D interface of the given size in pixels, drawn on a lib3D.UIElement3D. A press inside it
	 * takes the pointer capture until the release, and the key focus until a press outside it.
	 */
	public class GWorkspace3D {
		public final GExtents Extents;
		protected int m_iColor;
		protected boolean m_bHasCapture = false;
		protected boolean m_bHasFocus = false;

		public GWorkspace3D(float width, float height, int colour) {
			Extents = new GExtents(width, height);
			m_iColor = colour;
		}

		public boolean hasActiveCapture() { return m_bHasCapture; }

		/**
		 * Draws the interface in its own pixels, from (0, 0) to its width and height, in a frame
		 * one of its pixels wide, two while it has the focus.
		 * @param pointSize the size of a point in the view, which this interface, drawn in its
		 * own pixels, does not need.
		 */
		public void draw3D(float pointSize) {
			m_pCanvas.pushStyle();
			m_pCanvas.fill(m_iColor);
			m_pCanvas.stroke(0);
			m_pCanvas.strokeWeight(m_bHasFocus ? 2.0f : 1.0f);
			m_pCanvas.rect(0, 0, Extents.getWidth(), Extents.getHeight());
			m_pCanvas.popStyle();
		}

		/**
		 * @return whether the pixel x, y lies inside the interface, or the interface holds the
		 * pointer capture.
		 */
		public boolean handlePointerEvent(EVENT event, int button, int x, int y) {
			boolean inside = Extents.contains(x, y);
			boolean captured = m_bHasCapture;
			if (event == EVENT.POINTER_PRESSED) {
				m_bHasCapture = inside;
				m_bHasFocus = inside;
			} else if (event == EVENT.POINTER_RELEASED) {
				m_bHasCapture = false;
			}
			return inside || captured;
		}

		/**
		 * @return whether the interface took the key, which it does while it has the focus.
		 */
		public boolean handleKeyEvent(EVENT event, int keyCode, boolean shift, boolean control, boolean alt) {
			return m_bHasFocus && event.isKeyEvent();
		}
	}
}
