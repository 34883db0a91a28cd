import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/**
 * Arrow pointers, view change notices and the sketch lines' refresh, in the shared P3D sketch.
 */
public class ViewTest {

	private final Sketch s = Sketch.shared();

	/** A libGui that counts the redraws asked of it. */
	static class CountingGui extends libGui {
		int redraws = 0;

		CountingGui(Sketch s) { super(s, s.g); }

		@Override
		public void redraw(int frames) { redraws++; }
	}

	/** Draws an arrow pointer on a white canvas and returns which pixels came out dark. */
	private boolean[] arrow(lib3D g, libVars.ARROW_STYLE style) {
		return s.call(() -> {
			s.background(255);
			s.stroke(0);
			g.drawArrowPointer3D(new PVector(50, 250), new PVector(50, 50), new PVector(350, 50), 12, 2, style, false);
			s.loadPixels();
			boolean[] dark = new boolean[s.pixels.length];
			// The low byte of an ARGB pixel is blue. On white, pixels whose blue is below 0xC0
			// (192) count as dark, so pale edge pixels do not; 0xFFFFFFFF is never dark.
			for (int i = 0; i < dark.length; i++) dark[i] = (s.pixels[i] & 0xFF) < 0xC0;
			return dark;
		});
	}

	/**
	 * Checks the 5 by 5 square around x, y. The point must be at least 2 pixels inside the canvas,
	 * or the index wraps to a neighbouring row or leaves the array.
	 */
	private boolean darkNear(boolean[] dark, int x, int y) {
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++)
				if (dark[(y + dy) * s.width + x + dx]) return true;
		return false;
	}

	@Test
	public void eachArrowStyleDrawsItsOwnShape() {
		s.show(null);
		lib3D g = s.call(() -> new lib3D(s, s.g));
		boolean[] linear = arrow(g, libVars.ARROW_STYLE.Linear);
		boolean[] linear45 = arrow(g, libVars.ARROW_STYLE.Linear45deg);
		boolean[] simpleCurve = arrow(g, libVars.ARROW_STYLE.SimpleCurve);
		boolean[] doubleCurve = arrow(g, libVars.ARROW_STYLE.DoubleCurve);

		// a bent line through the given bend point
		assertTrue(darkNear(linear, 50, 150));
		assertTrue(darkNear(linear, 200, 50));
		// a bent line whose last leg runs at 45 degrees, from a bend at (150, 250)
		assertTrue(darkNear(linear45, 100, 250));
		assertTrue(darkNear(linear45, 250, 150));
		assertFalse(darkNear(linear45, 50, 150));
		// curves that turn inside the bend point
		assertFalse(darkNear(simpleCurve, 50, 52));
		assertFalse(darkNear(doubleCurve, 50, 52));
		// all four end in the arrow head at the same point, and no two are alike
		for (boolean[] shape : new boolean[][] { linear, linear45, simpleCurve, doubleCurve })
			assertTrue(darkNear(shape, 345, 50));
		assertFalse(Arrays.equals(linear, linear45));
		assertFalse(Arrays.equals(simpleCurve, doubleCurve));
		assertFalse(Arrays.equals(linear, simpleCurve));
	}

	@Test
	public void viewListenersHearOfViewChangesOnly() {
		lib3D g = s.call(() -> new lib3D(s, s.g));
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		int[] changes = { 0 };
		g.addViewEventListener(g.new ViewEventListener() {
			@Override
			public void handleViewChanged(lib3D model) { changes[0]++; }
		});
		s.show(g);
		// Showing the scene draws frames, so only notices sent after this reset are counted.
		changes[0] = 0;
		s.settle();
		assertEquals(0, changes[0]);

		// The last point is repeated, so the pointer is still when released.
		s.drag(0, 20, 20, 60, 30, 100, 40, 100, 40);
		assertTrue(changes[0] > 0);
	}

	@Test
	public void viewListenersHearWhereMomentumLeavesTheCamera() {
		lib3D g = s.call(() -> new lib3D(s, s.g));
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		float[] heard = { Float.NaN };
		g.addViewEventListener(g.new ViewEventListener() {
			@Override
			public void handleViewChanged(lib3D model) { heard[0] = model.View.getCameraAzimuth(); }
		});
		s.show(g);
		// a drag released while moving leaves the camera turning for some frames
		s.drag(0, 20, 20, 60, 30, 100, 40);
		float azimuth;
		int settles = 0;
		// Loops until the azimuth stays the same across a settle. More than one settle shows the
		// camera kept turning after the drag returned.
		do {
			azimuth = s.call(() -> g.View.getCameraAzimuth());
			s.settle();
			settles++;
		} while (azimuth != s.call(() -> g.View.getCameraAzimuth()));
		assertTrue(settles > 1, "the camera turned on for " + settles + " settles");
		// The last notice must carry the azimuth the camera came to rest at.
		assertEquals(g.View.getCameraAzimuth(), heard[0], 0.0001f);
	}

	@Test
	public void sketchLinesAskForARedrawEveryRefresh() {
		CountingGui gui = s.call(() -> new CountingGui(s));
		lib3D g = s.call(() -> new lib3D(gui));
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		g.DisplaySettings.setShowSketchLines(true);
		g.setSketchinessRefreshRate(3);
		// With a refresh rate of 3, six draws give 2 redraw requests. With sketch lines off, six
		// more give none.
		int[] redraws = s.call(() -> {
			g.draw();
			gui.redraws = 0;
			for (int i = 0; i < 6; i++) g.draw();
			int withSketchLines = gui.redraws;
			g.DisplaySettings.setShowSketchLines(false);
			for (int i = 0; i < 6; i++) g.draw();
			return new int[] { withSketchLines, gui.redraws - withSketchLines };
		});
		assertEquals(2, redraws[0]);
		assertEquals(0, redraws[1]);
	}
}
