import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PVector;

/**
 * Planes, polar rotations and shapes: the geometry that shadows, picking and transforms rest on.
 * None of it draws, so a lib3D on a plain applet is enough.
 */
public class GeometryTest {

	private final lib3D g = new lib3D(new PApplet(), new PGraphics());

	private static void assertVector(float x, float y, float z, PVector v) {
		assertEquals(x, v.x, 0.01f, "x of " + v);
		assertEquals(y, v.y, 0.01f, "y of " + v);
		assertEquals(z, v.z, 0.01f, "z of " + v);
	}

	/** A unit square facet in the plane z = 10, wound anticlockwise seen from above. */
	private lib3D.Geometry3D square() {
		lib3D.Geometry3D geo = g.createGeometry3D();
		geo.addFacetByPosition(PApplet.POLYGON, 0, 0, 10, 100, 0, 10, 100, 100, 10, 0, 100, 10);
		geo.update(true);
		return geo;
	}

	@Test
	public void groundShadowFallsAlongTheLight() {
		PVector light = new PVector(1, 2, 4);
		PMatrix3D shadow = g.generateShadowMatrix(g.new Plane3D(0, 0, 1, -5), light);
		float[] out = shadow.mult(new float[] { 10, 20, 45, 1 }, new float[4]);
		// the point is 40 above the ground at z = 5, so it slides 10 light lengths back down
		assertVector(10 - 10, 20 - 20, 5, new PVector(out[0] / out[3], out[1] / out[3], out[2] / out[3]));
	}

	@Test
	public void facetHitTest() {
		lib3D.Geometry3D geo = square();
		lib3D.HitTestRay3D hit = g.new HitTestRay3D(new PVector(25, 75, 50), new PVector(25, 75, -50));
		assertEquals(1, geo.select(hit));
		assertVector(25, 75, 10, hit.getHitResult(0).getHitPos());
		assertSame(geo.getFacet(0), hit.getHitResult(0).getHitFacet());

		lib3D.HitTestRay3D beside = g.new HitTestRay3D(new PVector(101, 50, 50), new PVector(101, 50, -50));
		assertEquals(0, geo.select(beside));
		// the plane lies behind a ray that points away from it
		lib3D.HitTestRay3D away = g.new HitTestRay3D(new PVector(50, 50, 50), new PVector(50, 50, 150));
		geo.select(away);
		assertEquals(0, away.getHitCount());
	}

	@Test
	public void rayInAnAxisPlanePicksTheBox() {
		lib3D.Geometry3D box = SceneTest.box(g, 0, 0, 0, 100, 100, 50, 0xFFFF0000);
		box.update(true);
		// the ray runs at y = 50: into the roof at x = 50 and out of the side at x = 100
		lib3D.HitTestRay3D ray = g.new HitTestRay3D(new PVector(-950, 50, 550), new PVector(450, 50, -150));
		assertEquals(2, g.Scene.selectChildren(ray));
	}

	@Test
	public void distanceFromAPointToASegment() {
		PVector p1 = new PVector(0, 0, 0);
		PVector p2 = new PVector(10, 0, 0);
		// beside the segment, though farther from p1 than p2 is
		assertEquals(20, lib3D.distancePointToLine3D(new PVector(5, 20, 0), p1, p2), 0.001f);
		// past p2, and behind p1
		assertEquals(5, lib3D.distancePointToLine3D(new PVector(13, 4, 0), p1, p2), 0.001f);
		assertEquals(5, lib3D.distancePointToLine3D(new PVector(-3, 0, 4), p1, p2), 0.001f);
	}

	@Test
	public void childGeometryIsEditedOnceWithItsParent() {
		lib3D.Geometry3D parent = g.Scene.addChildAsGeometry3D();
		parent.addVertex(100, 100, 0);
		lib3D.Geometry3D child = parent.addChildAsGeometry3D();
		child.addVertex(0, 0, 0);
		parent.moveBy(10, 0, 0);
		assertVector(10, 0, 0, child.getVertex(0));
		parent.transform(g.new Transform3D(libVars.TRANSFORM.Translate, 0, 10, 0));
		assertVector(10, 10, 0, child.getVertex(0));
		parent.scaleBy(2);
		assertVector(20, 20, 0, child.getVertex(0));
		parent.rescale(new PVector(0, 0, 0), new PVector(100, 100, 100), new PVector(0, 0, 0), new PVector(200, 200, 200));
		assertVector(40, 40, 0, child.getVertex(0));
	}

	@Test
	public void shapeMovesEachVertexObjectOnce() {
		lib3D.Shape3D strip = g.new Shape3D(PApplet.LINES);
		PVector[] points = { new PVector(0, 0, 0), new PVector(10, 0, 0), new PVector(20, 0, 0) };
		for (PVector point : points) strip.VertexList.add(g.new Vertex3D(point));
		// a vertex shared with itself, as where two lines meet
		strip.VertexList.add(strip.getVertex(1));
		strip.moveBy(10, 0, 0);
		assertVector(10, 0, 0, strip.getVertex(0));
		assertVector(20, 0, 0, strip.getVertex(1));
		assertVector(30, 0, 0, strip.getVertex(2));
		assertSame(strip.getVertex(1), strip.getVertex(3));
	}

	@Test
	public void geometryEditsEachVertexObjectOnce() {
		lib3D.Geometry3D geo = g.createGeometry3D();
		lib3D.Vertex3D twice = geo.addVertex(2, 0, 0);
		geo.addVertex(twice);
		geo.addVertexAsReference(new PVector(10, 0, 0), 0);
		geo.update(true);
		geo.moveBy(5, 0, 0);
		assertVector(7, 0, 0, twice);
		assertVector(15, 0, 0, geo.getVertex(2));
		geo.scaleBy(2);
		assertVector(14, 0, 0, twice);
		geo.rescale(new PVector(0, 0, 0), new PVector(100, 100, 100), new PVector(0, 0, 0), new PVector(50, 50, 50));
		assertVector(7, 0, 0, twice);
	}

	@Test
	public void shapesTooShortForTheirTypeDrawNothing() {
		lib3D.Geometry3D geo = g.createGeometry3D();
		lib3D.Shape3D strip = geo.addFacetByPosition(PApplet.TRIANGLE_STRIP, 0, 0, 0);
		strip.setShapeClosed(true);
		strip.drawSketchOutline();
		lib3D.Shape3D quad = geo.addFacetByPosition(PApplet.QUADS, 0, 0, 0, 10, 0, 0, 10, 10, 0);
		quad.drawSurface();
	}

	@Test
	public void closedFanIsOutlinedRoundAllButItsCentre() {
		libVarsTest.VertexRecorder canvas = new libVarsTest.VertexRecorder();
		lib3D r = new lib3D(new PApplet(), canvas);
		lib3D.Shape3D fan = r.createGeometry3D().addFacetByPosition(PApplet.TRIANGLE_FAN, 0, 0, 0, 10, 0, 0, 0, 10, 0, -10, 0, 0);
		fan.setShapeClosed(true);
		fan.drawOutline();
		assertEquals(3, canvas.vertices.size());
		assertEquals(10, canvas.vertices.get(0)[0], 0.001f);
		assertEquals(-10, canvas.vertices.get(2)[0], 0.001f);
	}

	@Test
	public void fishboneArrowSpreadsItsWingsAcrossTheShaft() {
		libVarsTest.VertexRecorder canvas = new libVarsTest.VertexRecorder();
		lib3D r = new lib3D(new PApplet(), canvas);
		r.drawSpecialArrow3D(new PVector(0, 0, 0), new PVector(100, 0, 0), 10, true);
		// the tip, then a wing 15 out from the shaft, three arrow sizes back
		assertEquals(100, canvas.vertices.get(0)[0], 0.01f);
		float[] wing = canvas.vertices.get(1);
		assertEquals(70, wing[0], 0.01f);
		assertEquals(15, PApplet.dist(0, 0, wing[1], wing[2]), 0.01f);
	}

	@Test
	public void heightDimensionsTakeOnePointFromEachBucket() {
		ArrayList<PVector[]> runs = new ArrayList<PVector[]>();
		lib3D d = new lib3D(new PApplet(), new PGraphics()) {
			@Override
			public void drawAxialDimensionRun(libVars.PLANE_AXIS axis, float offset, lib3D.BoundingBox3D bbox, PVector... pnts) {
				runs.add(pnts);
			}
		};
		// buckets of one point size: the last vertex shares the bucket before it
		d.DisplaySettings.setPointSize(10);
		lib3D.Geometry3D geo = d.createGeometry3D();
		for (float z : new float[] { 0, 3, 50, 54 }) geo.addVertex(0, 0, z);
		geo.update(true);
		geo.drawAxialDimensions(libVars.PLANE_AXIS.XY, -10, null);
		// heights less than a unit apart, listed out of order
		d.DisplaySettings.setPointSize(0.1f);
		lib3D.Geometry3D fine = d.createGeometry3D();
		for (float z : new float[] { 0, 0.5f, 0.05f }) fine.addVertex(0, 0, z);
		fine.update(true);
		fine.drawAxialDimensions(libVars.PLANE_AXIS.XY, -10, null);

		assertEquals(2, runs.size());
		float[][] heights = { { 0, 50 }, { 0, 0.5f } };
		for (int i = 0; i < 2; i++) {
			// one point a bucket, then the origin
			assertEquals(3, runs.get(i).length);
			assertEquals(heights[i][0], runs.get(i)[0].z, 0.001f);
			assertEquals(heights[i][1], runs.get(i)[1].z, 0.001f);
		}
	}

	@Test
	public void polarTransformAndItsReverse() {
		lib3D.Geometry3D geo = g.createGeometry3D();
		geo.addVertex(100, 0, 0);
		geo.addVertex(0, 0, 100);
		geo.transform(g.new Transform3D(PApplet.HALF_PI, PApplet.QUARTER_PI));
		// +X turns to azimuth 90 degrees and altitude 45 degrees; +Z tilts back over
		assertVector(0, 70.71f, 70.71f, geo.getVertex(0));
		assertVector(0, -70.71f, 70.71f, geo.getVertex(1));
		geo.transform(g.new Transform3D(PApplet.HALF_PI, PApplet.QUARTER_PI).setType(libVars.TRANSFORM.ByReversePolarMatrix));
		assertVector(100, 0, 0, geo.getVertex(0));
		assertVector(0, 0, 100, geo.getVertex(1));
	}

	@Test
	public void polarMatrixFromTwoPointsTurnsZOntoTheDirection() {
		PVector from = new PVector(1, 2, 3);
		PVector to = new PVector(4, 6, 3);
		lib3D.PolarMatrix3D matrix = g.new PolarMatrix3D(from, to);
		assertVector(4, 6, 3, matrix.rotate(new PVector(1, 2, 8), from, null));
		// turning by the azimuth alone keeps the height
		assertVector(1 + 4 * 0.6f, 2 + 4 * 0.8f, 7, matrix.rotateAzi(new PVector(5, 2, 7), from, null));
	}

	@Test
	public void axisTurnedOntoItsOppositeIsReversed() {
		PMatrix3D turn = g.quaternionRotateAxis(new PVector(0, 0, 2), new PVector(0, 0, -3), null);
		assertVector(0, 0, -1, turn.mult(new PVector(0, 0, 1), null));
		// a half turn, which keeps lengths
		assertEquals(1, turn.mult(new PVector(1, 0, 0), null).mag(), 0.001f);
	}

	@Test
	public void boundingBoxKeepsItsCornersInOrder() {
		lib3D.BoundingBox3D outer = g.createBoundingBox3D();
		outer.update(0, 0, 0);
		outer.update(100, 100, 100);
		// a box across the low side, then one across the high side, moves inside whole
		PVector min = new PVector(-5, 10, 10), max = new PVector(15, 20, 20);
		outer.constrain(min, max, 1);
		assertVector(1, 10, 10, min);
		assertVector(21, 20, 20, max);
		min.set(90, 10, 10);
		max.set(110, 20, 20);
		outer.constrain(min, max, 1);
		assertVector(79, 10, 10, min);
		assertVector(99, 20, 20, max);
		// a half turn about z swaps the corners round
		lib3D.BoundingBox3D box = g.createBoundingBox3D();
		box.update(1, 2, 3);
		box.update(4, 6, 5);
		box.transform(g.new Transform3D(libVars.TRANSFORM.Scale, -1, -1, 1));
		assertVector(-4, -6, 3, box.ptMin);
		assertVector(-1, -2, 5, box.ptMax);
	}

	@Test
	public void billboardHangsFromATopAnchorAndStandsOnABottomOne() {
		// facing -y, the top corners 0 and 1 are the ones higher up z
		PVector anchor = new PVector(0, 0, 0), facing = new PVector(0, -1, 0);
		lib3D.Billboard3D centred = g.new Billboard3D(anchor, facing, 10, 4);
		assertEquals(2, centred.getVertex(0).z, 0.01f);
		assertEquals(-2, centred.getVertex(3).z, 0.01f);
		lib3D.Billboard3D top = g.new Billboard3D(anchor, facing, 10, 4, PApplet.CENTER, PApplet.TOP);
		assertEquals(0, top.getVertex(0).z, 0.01f);
		assertEquals(0, top.getVertex(1).z, 0.01f);
		assertEquals(-4, top.getVertex(2).z, 0.01f);
		assertEquals(-4, top.getVertex(3).z, 0.01f);
		lib3D.Billboard3D bottom = g.new Billboard3D(anchor, facing, 10, 4, PApplet.CENTER, PApplet.BOTTOM);
		assertEquals(4, bottom.getVertex(0).z, 0.01f);
		assertEquals(0, bottom.getVertex(3).z, 0.01f);
	}

	@Test
	public void duskShadowIsBlendedFromTheDayShadow() {
		int day = g.DisplaySettings.getGroundShadowColor();
		g.DisplaySettings.updateSimulatedNightAndDay(new PVector(0, 0, 0.15f));
		int dusk = g.DisplaySettings.getGroundShadowColor();
		assertNotEquals(day, dusk);
		g.DisplaySettings.updateSimulatedNightAndDay(new PVector(0, 0, 0.15f));
		assertEquals(dusk, g.DisplaySettings.getGroundShadowColor());
		g.DisplaySettings.updateSimulatedNightAndDay(new PVector(0, 0, 0.5f));
		assertEquals(day, g.DisplaySettings.getGroundShadowColor());
	}

	@Test
	public void planeRules() {
		lib3D.Plane3D plane = g.new Plane3D();
		assertFalse(plane.calculateFromThreePoints(new PVector(0, 0, 0), new PVector(1, 1, 1), new PVector(3, 3, 3)));
		assertFalse(plane.calculateFromThreePoints(new PVector(0, 0, 0), new PVector(0, 0, 0), new PVector(3, 1, 3)));
		assertTrue(plane.calculateFromThreePoints(new PVector(0, 0, 2), new PVector(0, 4, 2), new PVector(0, 0, 6)));
		// x = 0, with the normal towards +x, from where the points wind anticlockwise
		assertVector(1, 0, 0, new PVector(plane.A, plane.B, plane.C));
		assertEquals(0, plane.D, 0.0001f);
		assertEquals(libVars.PLANE_AXIS.YZ, plane.Axis);

		assertTrue(plane.isSameSide(new PVector(-1, 5, 5), new PVector(-9, -3, 0)));
		assertFalse(plane.isSameSide(new PVector(-1, 5, 5), new PVector(2, 5, 5)));

		PVector result = new PVector(7, 7, 7);
		assertFalse(plane.intersect(new PVector(1, 0, 0), new PVector(1, 5, 5), result));
		assertVector(7, 7, 7, result);
		assertTrue(plane.intersect(new PVector(-2, 1, 1), new PVector(2, 3, 1), result));
		assertVector(0, 2, 1, result);

		// points on the plane, against triangles wound either way round its normal
		assertTrue(plane.insideTriangle(new PVector(0, 1, 3), new PVector(0, 0, 2), new PVector(0, 4, 2), new PVector(0, 0, 6)));
		assertFalse(plane.insideTriangle(new PVector(0, 1, 3), new PVector(0, 0, 2), new PVector(0, 0, 6), new PVector(0, 4, 2)));
		assertFalse(plane.insideTriangle(new PVector(0, 5, 5), new PVector(0, 0, 2), new PVector(0, 4, 2), new PVector(0, 0, 6)));
	}

	@Test
	public void shapeCloneHasItsOwnVertices() {
		lib3D.Shape3D facet = square().getFacet(0);
		lib3D.Shape3D copy = facet.clone();
		assertEquals(PApplet.POLYGON, copy.getShapeType());
		assertEquals(4, copy.getVertexCount());
		assertTrue(copy.isPlanar());
		copy.getVertex(0).add(1, 1, 1);
		assertVector(0, 0, 10, facet.getVertex(0));
		assertVector(1, 1, 11, copy.getVertex(0));
		assertNotSame(facet.getPlaneEqn(), copy.getPlaneEqn());
	}

	@Test
	public void groupSelectionExtentsAreItsOwn() {
		lib3D.GeometryGroup3D group = g.new GeometryGroup3D();
		lib3D.BoundingBox3D box = g.createBoundingBox3D();
		box.update(new PVector(1, 2, 3));
		box.update(new PVector(4, 5, 6));
		group.setSelectionExtents(box);
		assertVector(4, 5, 6, group.getSelectionExtents().ptMax);
		assertNotSame(group.getExtents(), group.getSelectionExtents());
		assertFalse(group.getExtents().isValid());
	}
}
