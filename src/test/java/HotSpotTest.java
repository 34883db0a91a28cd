import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.Event;

/**
 * Dragging each kind of hot spot with the applet's pointer, seen from straight above, as a user
 * does: a click makes the hot spot active, then a press and drag moves it.
 */
public class HotSpotTest {

	private final Sketch s = Sketch.shared();
	private lib3D g;

	/** Records what a hot spot tells its handler, and vetoes moves when asked. */
	static class Recorder extends lib3D.HotSpotEventHandler {
		final ArrayList<PVector> positions = new ArrayList<PVector>();
		final ArrayList<libVars.HOTSPOT_STATUS> statuses = new ArrayList<libVars.HOTSPOT_STATUS>();
		boolean veto = false;

		Recorder(lib3D g) { g.super(); }

		@Override
		public boolean handlePositionChanging(lib3D.IHotSpot3D hotSpot, PVector pt) {
			positions.add(pt.copy());
			return !veto;
		}

		@Override
		public void handleStatusChanged(lib3D.IHotSpot3D hotSpot, libVars.HOTSPOT_STATUS oldStatus, libVars.HOTSPOT_STATUS newStatus) {
			statuses.add(newStatus);
		}
	}

	@BeforeEach
	public void scene() {
		g = SceneTest.planView(s);
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		g.HotSpotManager.setCoordinateSnap(0);
	}

	private PVector canvas(PVector model) {
		return g.View.modelToCanvas(model, null);
	}

	/** Clicks the hot spot to make it active, then presses at one model point and drags to another. */
	private void clickThenDrag(lib3D.BaseHotSpot3D<?> hotSpot, PVector press, PVector to) {
		g.HotSpotManager.add(hotSpot);
		s.show(g);
		PVector at = hotSpot.getCanvasPosition().copy();
		s.drag(0, at.x, at.y);
		assertTrue(g.HotSpotManager.isActiveHotSpot(hotSpot));
		PVector from = canvas(press);
		PVector end = canvas(to);
		s.drag(0, from.x, from.y, (from.x + end.x) / 2, (from.y + end.y) / 2, end.x, end.y);
	}

	private static void assertNear(PVector expected, PVector actual, float tolerance) {
		assertTrue(expected.dist(actual) < tolerance, actual + " is not within " + tolerance + " of " + expected);
	}

	@Test
	public void hotSpotFollowsTheDragAndTellsItsHandler() {
		lib3D.HotSpot3D hotSpot = g.createHotSpot3D().setModelPosition(50, 50, 50);
		Recorder handler = new Recorder(g);
		hotSpot.setEventHandler(handler);
		clickThenDrag(hotSpot, new PVector(50, 50, 50), new PVector(70, 40, 50));
		assertNear(new PVector(70, 40, 50), hotSpot.getModelPosition(), 1.5f);
		assertEquals(new PVector(50, 50, 50), hotSpot.getPreviousModelPosition());
		assertEquals(hotSpot.getModelPosition(), handler.positions.get(handler.positions.size() - 1));
		assertTrue(handler.statuses.contains(libVars.HOTSPOT_STATUS.Moved));
	}

	@Test
	public void vetoedMoveLeavesTheHotSpotWhereItWas() {
		lib3D.HotSpot3D hotSpot = g.createHotSpot3D().setModelPosition(50, 50, 50);
		Recorder handler = new Recorder(g);
		handler.veto = true;
		hotSpot.setEventHandler(handler);
		clickThenDrag(hotSpot, new PVector(50, 50, 50), new PVector(70, 40, 50));
		assertFalse(handler.positions.isEmpty());
		assertEquals(new PVector(50, 50, 50), hotSpot.getModelPosition());
		assertFalse(handler.statuses.contains(libVars.HOTSPOT_STATUS.Moved));
	}

	@Test
	public void planarHotSpotMovesAlongItsArrowWithinItsPlane() {
		lib3D.HotSpotPlanar3D hotSpot = g.new HotSpotPlanar3D(new PVector(50, 50, 50), new PVector(0, 0, 1));
		hotSpot.setModelPosition(50, 50, 50);
		g.HotSpotManager.add(hotSpot);
		s.show(g);
		// the U arrow points along +x, with its head 4 arrow sizes out
		float arrowHead = 8 * g.HotSpotManager.getAxisArrowSize();
		clickThenDrag(hotSpot, new PVector(50 + arrowHead, 50, 50), new PVector(50 + arrowHead + 15, 60, 50));
		assertNear(new PVector(65, 50, 50), hotSpot.getModelPosition(), 1.5f);
	}

	@Test
	public void shiftDragMovesAPlanarHotSpotAlongTheAxisThatChangesMost() {
		g = s.call(() -> new lib3D(new libGui(s, s.g)));
		g.View.setView(libVars.VIEW.Plan);
		SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFCCCCCC);
		g.HotSpotManager.setCoordinateSnap(0);
		lib3D.HotSpotPlanar3D hotSpot = g.new HotSpotPlanar3D(new PVector(50, 50, 50), new PVector(0, 0, 1));
		hotSpot.setModelPosition(50, 50, 50);
		g.HotSpotManager.add(hotSpot);
		s.show(g);
		PVector at = hotSpot.getCanvasPosition().copy();
		s.drag(0, at.x, at.y);
		// from the hot spot itself, 30 back along x and 10 across
		PVector end = canvas(new PVector(20, 60, 50));
		s.drag(Event.SHIFT, at.x, at.y, (at.x + end.x) / 2, (at.y + end.y) / 2, end.x, end.y);
		assertNear(new PVector(20, 50, 50), hotSpot.getModelPosition(), 1.5f);
	}

	@Test
	public void circularHotSpotTurnsAboutItsCentre() {
		PVector centre = new PVector(50, 50, 50);
		lib3D.HotSpotCircular3D hotSpot = g.new HotSpotCircular3D(centre, 40, new PVector(0, 0, 1));
		PVector start = hotSpot.getModelPosition().copy();
		PVector quarterTurn = lib3D.rotateZ(start, centre, PApplet.HALF_PI, null);
		clickThenDrag(hotSpot, start, quarterTurn);
		assertEquals(PApplet.HALF_PI, hotSpot.getRotationAngle(), 0.05f);
		assertNear(quarterTurn, hotSpot.getModelPosition(), 1.5f);
	}

	@Test
	public void circularHotSpotAboutATiltedAxisStaysOnItsCircle() {
		PVector centre = new PVector(50, 50, 25);
		PVector axis = new PVector(0, 1, 1);
		lib3D.HotSpotCircular3D hotSpot = g.new HotSpotCircular3D(centre, 30, axis);
		PVector offset = PVector.sub(hotSpot.getModelPosition(), centre);
		assertEquals(30, offset.mag(), 0.01f);
		assertEquals(0, offset.dot(axis), 0.01f);
	}

	@Test
	public void polarHotSpotTurnsItsVector() {
		PVector vector = new PVector(2, 0, 0);
		lib3D.HotSpotPolar3D hotSpot = g.new HotSpotPolar3D(vector);
		hotSpot.setModelPosition(50, 50, 50);
		g.HotSpotManager.add(hotSpot);
		s.show(g);
		// the handle is at the tip of the direction line, 10 arrow sizes out along the vector
		float tip = 10 * g.HotSpotManager.getAxisArrowSize();
		clickThenDrag(hotSpot, new PVector(50 + tip, 50, 50), new PVector(50, 50 + tip, 50));
		// seen from above the azimuth turns, by a quarter turn snapped to 5 degrees
		assertEquals(PApplet.HALF_PI, hotSpot.getRelativeAzimuthAngle(), 0.0001f);
		assertEquals(0, hotSpot.getRelativeAltitudeAngle(), 0.0001f);
		assertSame(vector, hotSpot.getVector());
		assertNear(new PVector(0, 2, 0), vector, 0.001f);
		assertEquals(new PVector(50, 50, 50), hotSpot.getModelPosition());
	}

	@Test
	public void sphericalHotSpotMovesOverItsSphere() {
		PVector centre = new PVector(50, 50, 0);
		lib3D.HotSpotSpherical3D hotSpot = g.new HotSpotSpherical3D(centre);
		PVector start = lib3D.sphericalToCartesian3D(centre, 0, PApplet.QUARTER_PI, 40, null);
		hotSpot.setModelPosition(start);
		clickThenDrag(hotSpot, start, new PVector(start.x, start.y + 20, start.z));
		PVector end = hotSpot.getModelPosition();
		assertEquals(40, end.dist(centre), 0.1f);
		// the hot spot moves to the point of the sphere under the pointer
		assertEquals(Math.atan2(20, start.x - centre.x), lib3D.azimuthToPoint3D(centre, end), 0.03f);
		assertEquals(start.x, end.x, 1.5f);
	}

	@Test
	public void vectorHotSpotMovesOnlyAlongItsDirection() {
		lib3D.HotSpotVector3D hotSpot = g.new HotSpotVector3D(new PVector(1, 1, 0), new PVector(0, 0, 1));
		hotSpot.setModelPosition(50, 50, 50);
		clickThenDrag(hotSpot, new PVector(50, 50, 50), new PVector(70, 50, 50));
		assertNear(new PVector(60, 60, 50), hotSpot.getModelPosition(), 1.5f);
	}

	@Test
	public void vectorHotSpotIsDraggedByEitherArrowHead() {
		lib3D.HotSpotVector3D hotSpot = g.new HotSpotVector3D(new PVector(1, 0, 0), new PVector(0, 0, 1));
		hotSpot.setModelPosition(50, 50, 50);
		// the arrow heads are 4 arrow sizes either side of the hot spot
		float arrowHead = 8 * g.HotSpotManager.getAxisArrowSize();
		clickThenDrag(hotSpot, new PVector(50 - arrowHead, 50, 50), new PVector(65 - arrowHead, 55, 50));
		assertNear(new PVector(65, 50, 50), hotSpot.getModelPosition(), 1.5f);
		PVector from = canvas(new PVector(65 + arrowHead, 50, 50));
		PVector to = canvas(new PVector(50 + arrowHead, 45, 50));
		s.drag(0, from.x, from.y, to.x, to.y);
		assertNear(new PVector(50, 50, 50), hotSpot.getModelPosition(), 1.5f);
	}
}
