import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * The P3D sketch that the tests share, run as the example sketch runs: each frame draws
 * {@link #lib3d}, if set, and the applet's pointer and key events are passed to it. Work handed
 * to {@link #call(Supplier)} runs inside draw(), on the sketch's own thread.
 */
public class Sketch extends PApplet {

	private static Sketch s_pShared = null;

	/**
	 * Tests add work from their own thread while draw() polls on the sketch's thread, hence a
	 * concurrent queue.
	 */
	private final ConcurrentLinkedQueue<Runnable> m_aTasks = new ConcurrentLinkedQueue<Runnable>();

	/** The lib3D drawn each frame and given the applet's events, or null. */
	public volatile lib3D lib3d = null;

	/** The sketch, started on first use. */
	public static synchronized Sketch shared() {
		if (s_pShared == null) {
			s_pShared = new Sketch();
			PApplet.runSketch(new String[] { "Sketch" }, s_pShared);
			// Blocks until the first draw() has run, so the applet and its canvas s.g exist before
			// any caller uses them.
			s_pShared.call(() -> null);
		}
		return s_pShared;
	}

	@Override
	public void settings() {
		size(400, 300, P3D);
	}

	@Override
	public void draw() {
		if (lib3d != null) {
			background(lib3d.DisplaySettings.getBackgroundColor());
			lib3d.draw();
		} else {
			// the canvas's own camera, which a lib3D replaces with its view
			camera();
			perspective();
		}
		// only the work already waiting: work added meanwhile waits for the next frame
		for (int count = m_aTasks.size(); count > 0; count--) {
			m_aTasks.poll().run();
		}
	}

	/** Runs the work inside draw(), after the frame's drawing, and returns its result. */
	public <T> T call(Supplier<T> work) {
		CompletableFuture<T> result = new CompletableFuture<T>();
		m_aTasks.add(() -> {
			try {
				result.complete(work.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			// A sketch that stops drawing fails the call after 30 seconds, wrapped in a
			// RuntimeException, instead of hanging the test.
			return result.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwraps the work's own failure, such as an assertion error thrown inside it, and
			// gives it as the cause.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the work inside draw(). */
	public void run(Runnable work) {
		call(() -> { work.run(); return null; });
	}

	/** Sets the scene drawn each frame, or none for the canvas's own camera, and draws it once. */
	public void show(lib3D scene) {
		lib3d = scene;
		// The first run may end in a frame whose draw() read lib3d before it was set. The second
		// ends in a later frame, so at least one whole frame has drawn the scene.
		run(() -> {});
		run(() -> {});
	}

	/** Posts a pointer event with the left button; the applet handles it after the next draw(). */
	public void mouse(int action, int modifiers, float x, float y) {
		postEvent(new MouseEvent(null, millis(), action, modifiers, (int) x, (int) y, LEFT, 1));
	}

	/**
	 * Moves to the first of the points {x0, y0, x1, y1, ...} and presses there, drags through the
	 * others and releases at the last, with the given modifiers, and waits until the applet has
	 * handled them.
	 */
	public void drag(int modifiers, float... points) {
		// An odd trailing value is ignored. Fewer than two values throw
		// ArrayIndexOutOfBoundsException.
		int count = points.length / 2;
		mouse(MouseEvent.MOVE, modifiers, points[0], points[1]);
		for (int i = 0; i < count; i++) {
			mouse((i == 0) ? MouseEvent.PRESS : MouseEvent.DRAG, modifiers, points[2 * i], points[2 * i + 1]);
		}
		mouse(MouseEvent.RELEASE, modifiers, points[2 * count - 2], points[2 * count - 1]);
		settle();
	}

	/** Posts a press and release of the key code, and waits until the applet has handled them. */
	public void key(int keyCode) {
		// The key is CODED, so keyPressed() reads the code from keyCode, with no modifiers.
		postEvent(new KeyEvent(null, millis(), KeyEvent.PRESS, 0, (char) CODED, keyCode, false));
		postEvent(new KeyEvent(null, millis(), KeyEvent.RELEASE, 0, (char) CODED, keyCode, false));
		settle();
	}

	/** Waits for a frame to end, so that posted events have been handled, and for one more. */
	public void settle() {
		// The first run ends inside a draw(), before the applet handles the events posted so far.
		// The second ends in a later frame, after they have been handled.
		run(() -> {});
		run(() -> {});
	}

	@Override
	public void mousePressed() {
		if (lib3d != null) lib3d.handlePointerEvent(libVars.EVENT.POINTER_PRESSED, mouseButton);
	}

	@Override
	public void mouseDragged() {
		if (lib3d != null) lib3d.handlePointerEvent(libVars.EVENT.POINTER_DRAGGED, mouseButton);
	}

	@Override
	public void mouseMoved() {
		// No button is held while moving, so 0 is passed as the button.
		if (lib3d != null) lib3d.handlePointerEvent(libVars.EVENT.POINTER_MOVED, 0);
	}

	@Override
	public void mouseReleased() {
		if (lib3d != null) lib3d.handlePointerEvent(libVars.EVENT.POINTER_RELEASED, mouseButton);
	}

	@Override
	public void keyPressed() {
		// Only presses are passed on, with Shift, Control and Alt given as false.
		if (lib3d != null) lib3d.handleKeyEvent(libVars.EVENT.KEY_PRESSED, keyCode, false, false, false);
	}
}
