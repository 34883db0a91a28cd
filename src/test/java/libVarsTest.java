import static org.junit.jupiter.api.Assertions.*;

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
		lib3D g = new lib3D(new PApplet(), new PGraphics());
		assertEquals("PLANE: 0.0x + 1.0y + 0.0z + -5.0 = 0 [XZ]", libVars.formatPlaneEquation(g.new Plane3D(0, 1, 0, -5)));
		assertEquals("", libVars.formatPlaneEquation(null));
	}

	@Test
	public void dimensionsInMetricAndImperial() {
		assertEquals("1000", libVars.formatDimension(1000f, false, null));
		assertEquals("1.50 m", libVars.formatDimension(1.5f, false, "%.2f m"));
		// 1004 mm is 39.53 inches: 3 feet 3 inches and 8 sixteenths, reduced to a half
		assertEquals("3'3\"1/2", libVars.formatDimension(1004.062f, true, null));
		assertEquals("5\"3/16", libVars.formatDimension(132.3f, true, null));
		assertEquals("-1\"", libVars.formatDimension(-25.4f, true, null));
		assertEquals("0\"", libVars.formatDimension(0.5f, true, null));
	}

	@Test
	public void valueFormatTokens() {
		assertEquals("-90.0 deg", libVars.formatValue(270f, "<?pi> deg"));
		assertEquals("+5:30", libVars.formatValue(5.5f, "<?hours>"));
		assertEquals("-6:30", libVars.formatValue(-5.5f, "<?hours>"));
		assertEquals("at 06:00", libVars.formatValue(5.9999f, "at <?time>"));
		assertEquals("01 Mar", libVars.formatValue(60f, "<?date>"));
		assertEquals("2.5", libVars.formatValue(2.5f, ""));
	}

	@Test
	public void snapRoundsHalfAwayFromZero() {
		assertEquals(200f, libVars.snapTo(150f, 100f));
		assertEquals(-200f, libVars.snapTo(-150f, 100f));
		assertEquals(-100f, libVars.snapTo(-149f, 100f));
		// a snap of zero leaves the value as it is
		assertEquals(123.4f, libVars.snapTo(123.4f, 0f));
	}
}
