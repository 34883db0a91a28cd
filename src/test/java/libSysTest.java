/*
 * Checks three parts of libSys: a clipboard round trip, typed user preferences, and a geometry
 * cache that records drawing and replays it. The preference test names a node by path and key
 * name, then reads back what it stored. The cache test runs each step inside the shared sketch's
 * draw() through call, where the P3D canvas is usable.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The clipboard and the user preferences of libSys. The clipboard needs an X display.
 */
public class libSysTest {

	@Test
	public void copyThenPasteGivesBackTheText() {
		assertTrue(libSys.copyToClipboard("lib3D clipboard text"));
		assertEquals("lib3D clipboard text", libSys.pasteFromClipboard());
	}

	@Test
	public void userPrefsPutThenGet() throws Exception {
		libSys.UserPrefs.setPath("/lib3dtest");
		libSys.UserPrefs.setKeyName("Prefs Test");
		assertTrue(libSys.UserPrefs.open());
		// The key name is expected lowercased, with its space turned into an underscore.
		assertEquals("/lib3dtest/prefs_test", libSys.UserPrefs.getPrefs().absolutePath());
		try {
			libSys.UserPrefs.putBoolean("flag", true);
			libSys.UserPrefs.putInt("count", 42);
			libSys.UserPrefs.putFloat("scale", 1.5f);
			libSys.UserPrefs.putDouble("angle", 0.25);
			libSys.UserPrefs.putString("name", "Greenwich");
			assertTrue(libSys.UserPrefs.getBoolean("flag", false));
			assertEquals(42, libSys.UserPrefs.getInt("count", 0));
			assertEquals(1.5f, libSys.UserPrefs.getFloat("scale", 0f));
			assertEquals(0.25, libSys.UserPrefs.getDouble("angle", 0.0));
			assertEquals("Greenwich", libSys.UserPrefs.getString("name", ""));
			assertEquals("none", libSys.UserPrefs.getString("missing", "none"));
			assertEquals(7, libSys.UserPrefs.getInt("missing", 7));
		}
		finally {
			// This sits in finally so that a failed assertion still removes the node before the
			// next run.
			libSys.UserPrefs.getPrefs().removeNode();
		}
	}

	@Test
	public void geometryCacheReplaysWhatItRecorded() {
		Sketch s = Sketch.shared();
		s.show(null);
		libSys.GeometryCache cache = new libSys().new GeometryCache();
		// A cache with nothing recorded yet reports that it drew nothing.
		assertFalse(cache.draw());
		int recorded = s.call(() -> {
			s.background(255);
			assertTrue(cache.beginRecord(s.g));
			s.noStroke();
			s.fill(255, 0, 0);
			s.rect(100, 100, 100, 100);
			assertTrue(cache.endRecord());
			s.loadPixels();
			// Pixel (150, 150) is the centre of the 100 to 200 square.
			return s.pixels[150 * s.width + 150];
		});
		// recording compiles the drawing without showing it
		assertEquals(0xFFFFFFFF, recorded);
		assertTrue(cache.hasValidContent());

		int[] replayed = s.call(() -> {
			s.background(255);
			assertTrue(cache.draw());
			s.loadPixels();
			// Pixel (20, 20) lies outside the square, so it should stay white.
			return new int[] { s.pixels[150 * s.width + 150], s.pixels[20 * s.width + 20] };
		});
		assertEquals(0xFFFF0000, replayed[0]);
		assertEquals(0xFFFFFFFF, replayed[1]);

		s.run(cache::clear);
		assertFalse(cache.hasValidContent());
		assertFalse(s.call(cache::draw));
		// After clear, ending a recording that was never begun fails.
		assertFalse(cache.endRecord());
	}
}
