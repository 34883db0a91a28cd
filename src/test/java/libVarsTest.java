import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * The formatting and snapping helpers of libVars that lib3D's labels, dimensions and hot spots
 * rest on.
 */
public class libVarsTest {

	@Test
	public void formatPlaneEquation() {
		// An applet and canvas that never start are enough for formatting.
		lib3D g = new lib3D(new PApplet(), new PGraphics());
		// Normal (0, 1, 0) with d = -5 is the plane y = 5, parallel to XZ.
		assertEquals("PLANE: 0.0x + 1.0y + 0.0z + -5.0 = 0 [XZ]", libVars.formatPlaneEquation(g.new Plane3D(0, 1, 0, -5)));
		assertEquals("", libVars.formatPlaneEquation(null));
	}

	@Test
	public void dimensionsInMetricAndImperial() {
		assertEquals("1000", libVars.formatDimension(1000f, false, null));
		assertEquals("1.50 m", libVars.formatDimension(1.5f, false, "%.2f m"));
		// 1004 mm is 39.53 inches: 3 feet 3 inches and 8 sixteenths, reduced to a half
		assertEquals("3'3\"1/2", libVars.formatDimension(1004.062f, true, null));
		// 132.3 / 25.4 = 5.209 inches, and 0.209 * 16 = 3.3 rounds to 3 sixteenths.
		assertEquals("5\"3/16", libVars.formatDimension(132.3f, true, null));
		assertEquals("-1\"", libVars.formatDimension(-25.4f, true, null));
		// 0.5 mm is 0.3 of a sixteenth of an inch, which rounds to none.
		assertEquals("0\"", libVars.formatDimension(0.5f, true, null));
	}

	@Test
	public void valueFormatTokens() {
		// Angles over 180 degrees are shown as negative: 270 gives -90.
		assertEquals("-90.0 deg", libVars.formatValue(270f, "<?pi> deg"));
		assertEquals("+5:30", libVars.formatValue(5.5f, "<?hours>"));
		assertEquals("-5:30", libVars.formatValue(-5.5f, "<?hours>"));
		assertEquals("-0:30", libVars.formatValue(-0.5f, "<?hours>"));
		assertEquals("at 06:00", libVars.formatValue(5.9999f, "at <?time>"));
		// Day 60 is 31 + 28 + 1, 1 March.
		assertEquals("01 Mar", libVars.formatValue(60f, "<?date>"));
		assertEquals("2.5", libVars.formatValue(2.5f, ""));
	}

	/** A canvas that keeps the x, y of each vertex drawn into it. */
	static class VertexRecorder extends PGraphics {
		final ArrayList<float[]> vertices = new ArrayList<float[]>();

		@Override
		public void vertex(float x, float y) { vertices.add(new float[] { x, y }); }

		@Override
		public void vertex(float x, float y, float z) { vertices.add(new float[] { x, y, z }); }
	}

	@Test
	public void wordsAndVectorText() {
		assertEquals(4, libVars.wordCount("the quick brown fox"));
		// Leading, trailing and repeated spaces make no words.
		assertEquals(2, libVars.wordCount(" two  words "));

		VertexRecorder canvas = new VertexRecorder();
		lib3D g = new lib3D(new PApplet(), canvas);
		// the widest line, not the lines added up
		assertEquals(g.getVectorTextWidth("ab"), g.getVectorTextWidth("ab\ncd"), 0.0001f);
		assertEquals(g.getVectorTextWidth("bcd"), g.getVectorTextWidth("a\nbcd"), 0.0001f);
		// a second form feed ends the italic that the first began
		g.renderVectorText("I\f\fI");
		// Both letters are drawn alike, so the second half of the vertices is the first moved
		// right by one letter's advance. A skewed second letter would differ.
		int half = canvas.vertices.size() / 2;
		float advance = g.getVectorTextWidth("I");
		for (int i = 0; i < half; i++) {
			assertEquals(canvas.vertices.get(i)[0] + advance, canvas.vertices.get(half + i)[0], 0.0001f);
			assertEquals(canvas.vertices.get(i)[1], canvas.vertices.get(half + i)[1], 0.0001f);
		}
		// the aspect ratio reads back as it was set
		g.setVectorTextAspectRatio(2, 1, 0.8f);
		assertEquals(2, g.getVectorTextAspectRatio(), 0.0001f);
	}

	@Test
	public void mapAndConstrainKeepsAReversedRange() {
		// 2.5 is a quarter of 0 to 10, and a quarter of the way from 100 to 0 is 75.
		assertEquals(75f, libVars.mapAndConstrain(2.5f, 0, 10, 100, 0), 0.001f);
		// 20 is held to the range's end of 10, which maps to 0.
		assertEquals(0f, libVars.mapAndConstrain(20f, 0, 10, 100, 0), 0.001f);
	}

	@Test
	public void eventsComeBackFromTheirCodes() {
		for (libVars.EVENT event : libVars.EVENT.values())
			assertEquals(event, libVars.EVENT.fromIndex(event.toIndex()));
	}

	@Test
	public void snapRoundsHalfAwayFromZero() {
		assertEquals(200f, libVars.snapTo(150f, 100f));
		assertEquals(-200f, libVars.snapTo(-150f, 100f));
		// -149 / 100 = -1.49, which rounds to -1, so the result is -100.
		assertEquals(-100f, libVars.snapTo(-149f, 100f));
		// a snap of zero leaves the value as it is
		assertEquals(123.4f, libVars.snapTo(123.4f, 0f));
	}
}
