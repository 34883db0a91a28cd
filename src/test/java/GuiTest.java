import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PVector;
import processing.event.Event;
import processing.event.MouseEvent;

/**
 * lib3D driven by a libGui: modifier keys from the applet's events, and a 2D interface on a
 * UIElement3D that takes pointer and key events.
 */
public class GuiTest {

	private final Sketch s = Sketch.shared();

	/** A 200 x 100 pixel interface that records the pixel and key it is handed. */
	static class Panel extends libGui.GWorkspace3D {
		int x = -1, y = -1, keyCode = -1;

		Panel(libGui gui) { gui.super(200, 100, 0xFF00FF00); }

		@Override
		public boolean handlePointerEvent(libVars.EVENT event, int button, int px, int py) {
			x = px;
			y = py;
			return super.handlePointerEvent(event, button, px, py);
		}

		@Override
		public boolean handleKeyEvent(libVars.EVENT event, int code, boolean shift, boolean control, boolean alt) {
			keyCode = code;
			return super.handleKeyEvent(event, code, shift, control, alt);
		}
	}

	private lib3D withGui() {
		return s.call(() -> new lib3D(new libGui(s, s.g)));
	}

	@Test
	public void shiftDragPansWhereAPlainDragOrbits() {
		lib3D g = withGui();
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		s.show(g);
		float azimuth = g.View.getCameraAzimuth();
		PVector pan = g.View.getCameraPanOffset().copy();

		// each drag ends holding still, so that no momentum carries on after it
		s.drag(Event.SHIFT, 20, 20, 60, 30, 100, 40, 100, 40);
		assertEquals(azimuth, g.View.getCameraAzimuth(), 0.0001f);
		assertNotEquals(pan, g.View.getCameraPanOffset());

		pan.set(g.View.getCameraPanOffset());
		s.drag(0, 20, 20, 60, 30, 100, 40, 100, 40);
		assertNotEquals(azimuth, g.View.getCameraAzimuth(), 0.01f);
		assertEquals(pan, g.View.getCameraPanOffset());
	}

	@Test
	public void uiElementHandsItsInterfaceThePixelAndKeys() {
		lib3D g = withGui();
		g.View.setView(libVars.VIEW.Plan);
		libGui gui = g.getParentGui();
		Panel panel = s.call(() -> new Panel(gui));
		lib3D.UIElement3D element = g.new UIElement3D(new PVector(50, 50, 0), new PVector(0, 0, 1), 100, 50);
		element.setInterface(panel);
		g.Scene.addChild(element);
		s.show(g);

		PVector centre = g.View.modelToCanvas(new PVector(50, 50, 0), null);
		s.mouse(MouseEvent.MOVE, 0, centre.x, centre.y);
		s.mouse(MouseEvent.PRESS, 0, centre.x, centre.y);
		s.settle();
		assertEquals(100, panel.x, 2);
		assertEquals(50, panel.y, 2);
		assertTrue(panel.hasActiveCapture());
		s.mouse(MouseEvent.RELEASE, 0, centre.x, centre.y);
		s.settle();
		assertFalse(panel.hasActiveCapture());

		// the key goes to the interface that has the focus, not to the view
		float azimuth = g.View.getCameraAzimuth();
		s.key(processing.core.PConstants.LEFT);
		assertEquals(processing.core.PConstants.LEFT, panel.keyCode);
		assertEquals(azimuth, g.View.getCameraAzimuth(), 0.0001f);
	}
}
