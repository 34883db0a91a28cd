import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * A building in the sun: lib3D on a P3D canvas, driven by a libGui, with its ground shadow cast
 * from the sun's direction that libSolar gives for a place, date and time of day.
 */
public class BuildingExample extends PApplet {

	libGui gui;
	lib3D g3d;
	lib3D.Geometry3D building;

	public static void main(String[] args) {
		PApplet.main("BuildingExample");
	}

	public void settings() {
		size(800, 600, P3D);
	}

	public void setup() {
		gui = new libGui(this, g);
		g3d = new lib3D(gui);

		// a 10 x 8 x 6 m building of Geometry3D facets, standing on the ground (units are mm)
		building = g3d.Scene.addChildAsGeometry3D();
		building.setColor(0xFFE8D8B0);
		float[][] corner = { {0, 0, 0}, {10000, 0, 0}, {10000, 8000, 0}, {0, 8000, 0},
		                     {0, 0, 6000}, {10000, 0, 6000}, {10000, 8000, 6000}, {0, 8000, 6000} };
		int[][] faces = { {0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7} };
		for (int[] face : faces) {
			building.addFacetByPosition(POLYGON, new PVector(corner[face[0]][0], corner[face[0]][1], corner[face[0]][2]),
				new PVector(corner[face[1]][0], corner[face[1]][1], corner[face[1]][2]),
				new PVector(corner[face[2]][0], corner[face[2]][1], corner[face[2]][2]),
				new PVector(corner[face[3]][0], corner[face[3]][1], corner[face[3]][2]));
		}

		// a garden wall with a window opening
		lib3D.Boundary3D wall = g3d.Scene.addChildAsBoundary3D(POLYGON);
		wall.setColor(0xFFB0B8C0);
		wall.addVertex(-2000, -4000, 0);
		wall.addVertex(12000, -4000, 0);
		wall.addVertex(12000, -4000, 3000);
		wall.addVertex(-2000, -4000, 3000);
		lib3D.Opening3D window = wall.addOpening(POLYGON, 0xFF6090C0);
		window.addVertex(4000, -4000, 1000);
		window.addVertex(6000, -4000, 1000);
		window.addVertex(6000, -4000, 2200);
		window.addVertex(4000, -4000, 2200);

		g3d.Scene.addChild(g3d.createText3D("Building", new PVector(5000, 4000, 7500), 1200));

		// a hot spot on the roof: dragging it moves the building
		lib3D.HotSpot3D handle = g3d.createHotSpot3D();
		handle.setModelPosition(5000, 4000, 6000);
		handle.setEventHandler(g3d.new HotSpotEventHandler() {
			public boolean handlePositionChanging(lib3D.IHotSpot3D hotSpot, PVector pt) {
				PVector from = hotSpot.getModelPosition();
				building.moveBy(pt.x - from.x, pt.y - from.y, pt.z - from.z);
				return true;
			}
		});
		g3d.HotSpotManager.add(handle);

		// the sun over Sydney on 21 December (day 355) at 4 pm
		libSolar sun = new libSolar(this, "Sydney", -33.87, 151.21, 10.0);
		sun.setDayOfTheYear(355, 16.0);
		g3d.DisplaySettings.setDirectLightVector(lib3D.sphericalToCartesian3D(
			(float) sun.getSunAzimuthCCWFromX(), (float) sun.getSunAltitude(), 1, null));

		g3d.View.setView(libVars.VIEW.Persp, -PI / 3, PI / 6, 1);
	}

	public void draw() {
		background(g3d.DisplaySettings.getBackgroundColor());
		g3d.draw();
	}

	public void mousePressed() { g3d.handlePointerEvent(libVars.EVENT.POINTER_PRESSED, mouseButton); }
	public void mouseDragged() { g3d.handlePointerEvent(libVars.EVENT.POINTER_DRAGGED, mouseButton); }
	public void mouseReleased() { g3d.handlePointerEvent(libVars.EVENT.POINTER_RELEASED, mouseButton); }
	public void mouseMoved() { g3d.handlePointerEvent(libVars.EVENT.POINTER_MOVED, 0); }

	public void mouseWheel(MouseEvent event) {
		g3d.View.handleMouseWheel(event.getCount(), gui.ActiveEvent.isShiftKeyPressed(), gui.ActiveEvent.isControlKeyPressed());
	}

	public void keyPressed() {
		g3d.handleKeyEvent(libVars.EVENT.KEY_PRESSED, keyCode, gui.ActiveEvent.isShiftKeyPressed(), gui.ActiveEvent.isControlKeyPressed(), false);
	}
}
