import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D extends libVars {

	/* ******************************************************** */
	/* Events pattern section.                                  */
	/* ******************************************************** */

	/**
	 * Listener that receives notification when geometry objects are being initialised for
	 * display within the current view, or need to update their display settings, etc.
	 * within the current view.
	 */
	public interface IViewEventListener extends EventListener {
		/**
		 * 	Handler called by higher level {@link lib3D} processing to initialise the transformation
		 * 	matrices and parameters of the <code>lib3D</code> object and its sub-component objects when
		 * 	getting ready to display.
		 */
		void handleInitialiseToView(lib3D g);

		/**
		 * 	Handler called by higher level {@link lib3D} processing to update the transformation
		 * 	matrices and parameters of the <code>lib3D</code> object and its sub-component objects when
		 * 	something has changed.
		 */
		void handleViewChanged(lib3D g);
	}

	/**
	 * Listener that receives notification when geometry objects need to update their
	 * animation-based transformation matrices.
	 */
	public interface IViewAnimationEventListener extends EventListener {
		/**
		 * Handler called by higher level {@link lib3D} processing to update the animation-based
		 * transformation matrices and parameters of some, or all, of the <code>lib3D</code>
		 * sub-component objects.
		 */
		void handleAnimationEvent(lib3D g, ANIMATION animationState);
	}

	/**
	 * Listener that receives notification just before drawing starts.
	 */
	public interface IBeginDrawEventListener extends EventListener {
		/**
		 * Handler called just before drawing starts, so that prepared geometry objects can
		 * also start being rendered.
		 * @param g	The {@link lib3D} object requesting rendering.
		 * @param canvas the {@link processing.core.PGraphics} canvas to draw into.
		 */
		void handleBeginDraw(lib3D g, PGraphics canvas);
	}

	/**
	 * Listener that receives notification during staged rendering, when prepared geometry
	 * objects are expected to render themselves.
	 */
	public interface IStagedRenderEventListener extends EventListener {
		/**
		 * Handler called during staged rendering, when prepared geometry objects are expected
		 * to render themselves.
		 * @param g	The {@link lib3D} object requesting rendering.
		 * @param canvas the {@link processing.core.PGraphics} canvas to draw into.
		 * @param renderMode States what type of surface primitives are expected from geometry
		 * objects being displayed, e.g. sketch-based or faceted normal rendering.
		 * @param renderColour The rendering colour expected to be used for this rendering pass.
		 */
		void handleStagedRender(lib3D g, PGraphics canvas, RENDER_MODE renderMode, RENDER_COLOR renderColour);
	}

	/**
	 * Listener that receives notification after drawing has finished.
	 * Use if you need to do some 2D image overlay action after the 3D geometry is complete.
	 */
	public interface IEndDrawEventListener extends EventListener {
		/**
		 * Handler called when drawing has finished.
		 * @param g	The {@link lib3D} object requesting rendering.
		 * @param canvas the {@link processing.core.PGraphics} canvas to draw into.
		 */
		void handleEndDraw(lib3D g, PGraphics canvas);
	}

	/**
	 * Common interface of the geometry objects held in the 3D scene.
	 */
	public interface IGeometry {
		boolean isVisible();

		void setVisible(boolean visible);

		boolean isSelectable();

		void setSelectable(boolean selectable);

		IGeometry getParent();

		void setParent(IGeometry parent);

		int getColor();

		void setColor(int color);

		boolean isTransparent();

		int getElementType();

		void setElementType(int elementType);

		boolean isPlanar();

		PVector getSurfaceNormal(PVector pos);

		PVector getGeometricCenter(PVector result);

		BoundingBox3D getExtents();

		void update(boolean reset);

		void moveBy(float dx, float dy, float dz);

		void scaleBy(float sx, float sy, float sz);

		void scaleBy(float factor);

		void rescale(PVector oldMin, PVector oldMax, PVector newMin, PVector newMax);

		void transform(Transform3D transform);

		int intersect(HitTestRay3D ray);

		int select(HitTestRay3D ray);

		boolean draw(RENDER_MODE renderMode, RENDER_COLOR renderColour);

		void clear();
	}


	/* ******************************************************** */
	/* 3D Drawing & OpenGL section.                             */
	/* ******************************************************** */

	/**
	 *	The default display settings for the entire 3D scene and other objects in the view.
	 */
	public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

	/**
	 * Parent {@link libGui} object, or <code>null</code> if none was given.
	 */
	protected libGui m_pParentGui = null;

	/**
	 * Controls the need to initialise the view when drawing for the first time.
	 */
	protected boolean  m_bInitialiseView = true;

	/**
	 * The maximum bounding diagonal distance of the extents stored in Scene. This is used by some
	 * operations to scale minimum movement distances, etc.
	 */
	protected float m_fModelExtentsDistance = 100.0f;

	/**
	 * Jitter (i.e. max +/- random shift) amount for vertex points in wire frame and facet views when
	 * view is being actively modified.
	 */
	protected float m_fViewModifiedSketchJitter = 30.0f;

	/**
	 * Segment length for split sub-divisions of lines when view is being actively modified.
	 */
	protected float m_fViewModifiedLineSegmentSize = 250.0f;

	/**
	 * Segment length to be added on to the end of line segments when view is being actively modified.
	 */
	protected float m_fViewModifiedLineExtension = 75.0f;

	/**
	 * Size of point marks when view is being actively modified.
	 */
	protected float m_fViewModifiedPointSize = 50.0f;

	/**
	 * Scale value used to alter the meaning of pointer drags.
	 */
	protected float m_fPointerDragScale = 1.0f;

	/**
	 * Global modelling tolerance value used when comparing spatial location magnitudes.
	 * <p>The {@link lib3D} recalculates this value in its {@link #initialiseModelInView} method.
	 * It is meant to identify a small distance in model space that you can safely ignore, or as
	 * a basic tolerance value for comparisons.
	 */
	protected float m_fModelTolerance = 0.001f;

	/**
	 * Flag to divide the point size by the square of the camera zoom factor, rather than by
	 * the zoom factor itself (see {@link #getZoomRelativePointSize()} for more details).
	 */
	protected boolean m_bUsePow2ForZoomRelativePointSize = false;

	/**
	 * Modifier applied to all stroke weights set through {@link #canvasStrokeWeight(float)}.
	 */
	protected float m_fStrokeWeightModifier = 1;

	/**
	 * Origin location vector to be used locally.
	 */
	public static final PVector Origin = new PVector(0.0f, 0.0f, 0.0f);

	/**
	 * Semantic X axis vector to be used locally.
	 */
	public static final PVector X_Axis= new PVector(1.0f, 0.0f, 0.0f);;

	/**
	 * Semantic Y axis vector to be used locally.
	 */
	public static final PVector Y_Axis= new PVector(0.0f, 1.0f, 0.0f);;

	/**
	 * Semantic Z axis vector to be used locally.
	 */
	public static final PVector Z_Axis= new PVector(0.0f, 0.0f, 1.0f);;

	/**
	 * The scene object that is to be displayed.
	 */
	public final GeometryGroup3D Scene = new GeometryGroup3D();

	/**
	 * Viewing characteristics and procedures.
	 */
	public final View3D View = new View3D();

	// IdGroupMap to keep active model parts

	/**
	 * A {@link HashMap} of geometry objects in the model, keyed by ID strings.
	 * The key is a String generated as an ID when calling {@code generateMapId(…)} and added
	 * using {@code addIdToMap(…)}. This can be looked up using the {@code getById(…)} methods.
	 */
	protected HashMap<String,IGeometry> m_aIdMap = new HashMap<String,IGeometry>();

	/**
	 * Tracker for Map IDs.
	 */
	protected int m_iIdMapCounter = 0;

	/**
	 * Defines an interactive selection manager object, {@link PickSelection}.
	 */
	protected PickSelection m_pInteractiveSelection = new PickSelection();

	/**
	 * Texture image used to draw the diffuse ground shadows.
	 */
	protected PImage m_pDiffuseShadowTexture = null;

	/**
	 * Geometry objects which have diffuse shadow textures drawn under them on the ground plane.
	 */
	protected ArrayList<BaseGeometry3D> m_aDiffuseGroundShadows = new ArrayList<BaseGeometry3D>();

	/**
	 * Set of objects that want to receive View event notifications when camera or viewport is
	 * changed.
	 */
	protected ArrayList<IViewEventListener> m_pViewEventListeners = new ArrayList<IViewEventListener>();

	/**
	 * Set of objects that want to receive View event notifications when animation of camera occurs.
	 */
	protected ArrayList<IViewAnimationEventListener> m_pViewAnimationEventListeners = new ArrayList<IViewAnimationEventListener>();

	/**
	 * Set of objects that receive event notifications just before drawing starts.
	 */
	protected ArrayList<IBeginDrawEventListener> m_pBeginDrawEventListeners = new ArrayList<IBeginDrawEventListener>();

	/**
	 * Set of objects that receive event notifications during the staged render process.
	 */
	protected ArrayList<IStagedRenderEventListener> m_pStagedRenderEventListeners = new ArrayList<IStagedRenderEventListener>();

	/**
	 * Set of objects that receive event notifications after drawing has finished.
	 */
	protected ArrayList<IEndDrawEventListener> m_pEndDrawEventListeners = new ArrayList<IEndDrawEventListener>();

	/**
	 * Defines a manager object for all the active HotSpots in the 3D model.
	 */
	public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

	/**
	 * List of user interface elements displayed within the 3D environment, which receive
	 * pointer events.
	 */
	protected final ArrayList<UIElement3D> m_aUIElementList = new ArrayList<UIElement3D>();

	/**
	 * Global interactive {@link PickSelection} object.
	 */
	public PickSelection Selection = new PickSelection();

	/**
	 * Random number generation seed value.
	 */
	private int m_iRandomNumberSeedValue = -1;

	/**
	 * Current index into the random number cache - the index of the next value to be taken.
	 */
	private int m_iRandomNumberCacheIndex = 0;

	/**
	 * Array used to cache a block of random numbers.
	 */
	private float[] m_afRandomNumberCache = new float[64];

	/**
	 * Set a reusable temporary vector element to use.
	 */
	private PVector pTmpVec = new PVector();

	/**
	 * Refresh rate used in certain sketch operations.
	 */
	protected int m_iSketchinessRefreshRate = 0;

	/**
	 * Refresh counter used in certain sketch operations.
	 */
	private int m_iSketchinessRefreshCount = 0;

	/**
	 * Refresh index used in certain sketch operations.
	 */
	private int m_iSketchinessRefreshIndex = 0;

	/**
	 * Temporary storage used for compass point locations.
	 */
	private PVector[] m_aCompassPts = null;

	/**
	 * Numeric label format template used for radial dimensions.
	 * <p>This defaults to <code>"%.1f`"</code>.
	 */
	protected String m_sRadialDimensionFormat = "%.1f`";


	/**
	 * Set all canvas drawing to take place on the specified
	 * {@link PApplet}.
	 * @param applet the {@link PApplet} being used.
	 * @exception NullPointerException If the applet object is <code>null</code>.
	 */
	public void setParentApplet(PApplet applet) throws NullPointerException {

		if (applet == null) {
			throw new NullPointerException("ERROR: applet parameter must be a valid PApplet object.");
		}
		m_pApplet = applet;
	}

	/**
	 * Set all canvas drawing to take place on the specified
	 * {@link PGraphics} canvas.
	 * @param canvas the {@link PGraphics} canvas being drawn into.
	 * @exception NullPointerException If the canvas object is <code>null</code>.
	 */
	public void setGraphicsCanvas(PGraphics canvas) throws NullPointerException {

		if (canvas == null) {
			throw new NullPointerException("ERROR: canvas parameter must be a valid PGraphics canvas.");
		}
		m_pCanvas = canvas;
	}

	/**
	 * Get a reference to a parent {@link libGui} object.
	 * @return a reference to the parent {@link libGui}
	 * object, or <code>null</code>.
	 */
	public libGui getParentGui() { return this.m_pParentGui; }

	/**
	 * Set the relative {@link libGui} object.
	 * @param parentGui reference to a {@link libGui} object
	 * instance that will be driving this instrument.
	 * @throws NullPointerException If any of these objects
	 * are <code>null</code>, or not a valid object reference.
	 */
	public void setParentGui(libGui parentGui) throws NullPointerException {

		if (parentGui == null) {
			throw new NullPointerException("ERROR: parentGui parameter must be a valid libGui object.");
		}

		this.m_pParentGui = parentGui;
		// The drag scale and canvas are taken from the GUI at this point; later changes in the GUI
		// are not picked up.
		this.m_fPointerDragScale = this.m_pParentGui.getAppropriateDragScale();
		// These setters throw if the GUI returns a null canvas or applet, but the GUI reference is
		// already stored by then.
		this.setGraphicsCanvas(this.m_pParentGui.getGraphicsCanvas());
		this.setParentApplet(this.m_pParentGui.getParentApplet());
	}

	/**
	 * Public method to set the model tolerance value.
	 * The model tolerance is an absolute value typically used to determine equality between
	 * floating point values representing geometry in the model.
	 * Values of <code>1.0E-5</code> or less are ignored.
	 * @param tolerance The new model tolerance value.
	 */
	public void setModelTolerance(float tolerance) {
		// Values at or below 1e-5, including zero and negatives, are silently ignored.
		// initialiseModelInView recomputes the tolerance anyway.
		if (tolerance > 1.0E-5f) {
			m_fModelTolerance = tolerance;
		}
	}

	/**
	 * Get the absolute point size for all rendering methods.
	 */
	public float getAbsolutePointSize() { return DisplaySettings.getPointSize(); }

	/**
	 * Get the relative point size for all rendering methods.
	 */
	public float getRelativePointSize() { return m_fViewModifiedPointSize; }

	/**
	 * Get the point size relative to the camera zoom factor.
	 * If {@link #m_bUsePow2ForZoomRelativePointSize} is true, the point size is divided
	 * by the square of the zoom factor, constrained to the range 0.2 to 10000.
	 * Otherwise it is divided by the zoom factor.
	 */
	public float getZoomRelativePointSize() {
		if (m_bUsePow2ForZoomRelativePointSize) {
			// Trying to zoom the size of the points
			    float fPower = pow2(View.getCameraZoomFactor());
			// Constrain it for acceptable screen sizes of points
		    fPower = constrain(fPower, 0.2f, 10000.f);
		    return DisplaySettings.getPointSize()/fPower;
		} else {
			// No clamp is applied here, so a zero zoom factor gives an infinite size.
			return DisplaySettings.getPointSize()/View.getCameraZoomFactor();
		}
	}

	/**
	 * Get whether the zoom relative point size uses the square of the zoom factor.
	 */
	public boolean getUsePow2ForZoomRelativePointSize() {
		return m_bUsePow2ForZoomRelativePointSize;
	}

	public void setUsePow2ForZoomRelativePointSize(boolean state) {
		m_bUsePow2ForZoomRelativePointSize = state;
	}

	/**
	 * Method to provide stroke weight adjustment on the canvas.
	 * <p>This function obeys the current scaling set by {@link #canvasStrokeWeightScale(float)}.
	 */
	public void canvasStrokeWeight(float weight) {
		m_pCanvas.strokeWeight(weight * m_fStrokeWeightModifier);
	}

	/**
	 * Method to provide a factor for stroke weight adjustment on the canvas.
	 * The stroke weight modifier used in future calls to {@link #canvasStrokeWeight(float)}
	 * is divided by the factor provided. Calls to {@link #canvasStrokeWeight(float)}
	 * do NOT change the internal scaling.
	 * <p>This function does nothing if passed <code>0.0f</code> (or near that value).
	 */
	public void canvasStrokeWeightScale(float factor) {
		// The modifier accumulates across calls: scaling by 2 twice leaves weights at a quarter.
		// Factors within 1e-6 of zero are ignored to avoid dividing by zero.
		if (!veryClose(factor, 0f, 1e-6f)) {
			m_fStrokeWeightModifier /= factor;
		}
	}

	/**
	 * Default constructor is unused.
	 */
	private lib3D() {
		// The private constructor skips setting the applet and canvas, so an instance built this
		// way has neither set.
		this.initialise();
	}

	/**
	 * Constructor.
	 * @param applet to draw into.
	 * @param canvas to draw with.
	 * @exception NullPointerException If any of these objects are <code>null</code>, or not a valid object reference.
	 */
	public lib3D(PApplet applet, PGraphics canvas) throws NullPointerException {
		super();

		if (applet == null) {
			throw new NullPointerException("ERROR: lib3D() cannot have a null applet parameter.");
		}
		if (canvas == null) {
			throw new NullPointerException("ERROR: lib3D() cannot have a null canvas parameter.");
		}

		// Both are checked above so that the specific error message is thrown before the setters
		// run.
		this.setParentApplet(applet);
		this.setGraphicsCanvas(canvas);

		this.initialise();
	}

	/**
	 * Constructor.
	 * @param parentGui reference to a {@link libGui} object
	 * instance that will be driving this instrument.
	 * @exception NullPointerException If any of these objects are <code>null</code>, or not a valid object reference.
	 */
	public lib3D(libGui parentGui) throws NullPointerException {
		super();

		if (parentGui == null) {
			throw new NullPointerException("ERROR: lib3D() cannot have a null parentGui parameter.");
		}
		// The GUI's applet and canvas are checked up front because setParentGui would otherwise
		// fail with a less specific message.
		if (parentGui.getParentApplet() == null) {
			throw new NullPointerException("ERROR: lib3D() cannot have a null parentGui.getParentApplet().");
		}
		if (parentGui.getGraphicsCanvas() == null) {
			throw new NullPointerException("ERROR: lib3D() cannot have a null parentGui.getGraphicsCanvas().");
		}

		this.setParentGui(parentGui);

		this.initialise();
	}

	/**
	 * Initialise or recover various internal objects.
	 */
	public void initialise() {

		// clear out the Scene instance graph contents
		this.Scene.clearChildren();

		// the View instance extents refer to the Scene extents
		this.View.Extents = Scene.getExtents();

		// flag Scene as needing to be initialised in View
		this.m_bInitialiseView = true;

		this.setVectorTextAspectRatio(0.75f, 1.0f, 1.0f);

		// Reseeding with 0 on every initialise makes the cached random sequence repeat after a
		// clear.
		this.seedRandomNumberCache(0);

		m_iIdMapCounter = 0;
		m_aIdMap.clear();
	}

	/**
	 * Clear all child geometry held by this object.
	 */
	public void clear() {

		// Clearing also resets the ID map, the random cache and the view-initialisation flag, not
		// only the scene.
		this.initialise();
	}

	/**
	 * Convenience method to add some text to a prefix so that it can be used as an added Map key.
	 */
	protected String generateMapId(String prefix) {
		// A null or empty prefix falls back to "elem". The counter is incremented before use, so
		// the first ID is "elem:01"; the counter is reset by initialise().
		if (prefix == null || prefix.length() < 1) {
			prefix = "elem";
		}
		return prefix.trim() + ":" + String.format ("%1$02d", ++m_iIdMapCounter);
	}

	/**
	 * Add the specified geometry into the internal map index, indexed as the specified
	 * String label. This method does not add the geometry to the Scene.
	 */
	public void addIdToMap(String id, IGeometry obj) {
		// An existing entry under the same ID is replaced without warning.
		m_aIdMap.put(id, obj);
	}

	/**
	 * Return the map entry by index. This will return any were assigned under that index at time
	 * of call. Otherwise, returns <code>null</code>.
	 */
	public IGeometry getById(String id) {
		return m_aIdMap.get(id);
	}

	/**
	 * Return the map entry by index, restricted to the specified geometry class. This will return
	 * any geometry were assigned under that index at time of call. Otherwise, returns <code>null</code>.
	 */
	public IGeometry getById(String id, String type) {
		IGeometry obj = m_aIdMap.get(id);
		// The type must equal the fully qualified runtime class name, so subclasses do not match.
		// A null type throws when an entry exists.
		if (obj != null && type.equals(obj.getClass().getName())) {
			return obj;
		}
		return null;
	}

	/**
	 * Update the Scene extents and the model dependent settings (tolerance, sketch and point
	 * sizes, ground grid height), then notify the view event listeners to initialise themselves
	 * for display.
	 */
	public void initialiseModelInView(boolean reset) {

		// The extents are reset before the children update so that they are rebuilt from the
		// current geometry rather than grown from stale bounds.
		Scene.getExtents().reset();
		Scene.updateChildren(reset);
		HotSpotManager.updateExtents(Scene.getExtents());
		m_fModelExtentsDistance = Scene.getExtents().getMinMaxDistance();
		// A degenerate or empty scene would give a zero distance; falling back to 1 keeps the
		// derived tolerances and sizes below non-zero.
		if (m_fModelExtentsDistance < 1.0E-5f) {
			m_fModelExtentsDistance = 1.0f;
		}
		// scale the model tolerance to the model size
		m_fModelTolerance = m_fModelExtentsDistance * 1.0E-5f;

		// Negative settings mean "derive from the model size"; explicit non-negative settings are
		// kept. For a 200-unit model this gives an outline extension and segment size of 4 and a
		// jitter of 0.25.
		if (this.DisplaySettings.getDraftOutlineExtension() < 0) {
			this.DisplaySettings.m_fDraftOutlineExtension = m_fModelExtentsDistance / 50;
		}

		if (this.DisplaySettings.getSketchSegmentSize() < 0) {
			this.DisplaySettings.setSketchSegmentSize(m_fModelExtentsDistance / 50);
		}

		if (this.DisplaySettings.getSketchLineJitter() < 0) {
			this.DisplaySettings.setSketchLineJitter(m_fModelExtentsDistance / 800);
		}

		// On reset the point size is always recomputed, for example to 1 for a 200-unit model,
		// even if it was set explicitly.
		if (reset || this.DisplaySettings.getPointSize() < 0) {
			this.DisplaySettings.setPointSize(m_fModelExtentsDistance / 200);
		}

		// The grid is lowered slightly only when it sits at zero, so that it does not coincide
		// with geometry resting on the ground plane.
		if (reset && veryClose(this.DisplaySettings.getGroundGridHeight(), 0.0f)) {
			this.DisplaySettings.setGroundGridHeight(-m_fModelExtentsDistance / 1000);
		}

		// broadcast the actual initialise call to ensure that Geometry get their lines
		// created and models things to be drawn appropriately.
		notifyInitialiseToViewEventListeners();


		// the view is now initialised
		m_bInitialiseView = false;
	}

	/**
	 * Return the interactive selection object.
	 * @return The interactive selection object.
	 */
	public PickSelection getInteractiveSelection() {
		return this.m_pInteractiveSelection;
	}

	/**
	 * Process pointer events, passing them to the UI elements, the HotSpot manager and
	 * finally the {@link View3D} object, until one of them handles the event.
	 */
	public boolean handlePointerEvent(EVENT pointerEvent, int pointerButton) {

		boolean result = false;

		// UI elements get first refusal on the event; the HotSpot manager and then the View only
		// see it if nothing earlier handled it.
		if (m_aUIElementList.size() > 0) {

			if (pointerEvent == EVENT.POINTER_MOVED) {

				// Moves compute the pick ray once, then intersect it with each visible element's
				// plane. The first element that handles the event wins, and the method returns at
				// once.
				m_pInteractiveSelection.calculatePickRay(m_pApplet.mouseX, m_pApplet.mouseY);

				for (UIElement3D elem: m_aUIElementList) {
					if (elem.isVisible()) {
						PVector pos3D = m_pInteractiveSelection.getPointOnPlane(elem.getPlaneEqn());
						if (elem.handlePointerEvent(pointerEvent, pointerButton, pos3D)) {
							return true;
						}
					}
				}

			} else {
				// left pointer button
				if (pointerButton == 37) {
					// Elements holding an active capture receive the event even when the pointer
					// is off them, which keeps drags going.
					for (UIElement3D elem: m_aUIElementList) {
						if (elem.isVisible() && elem.hasActiveCapture()) {
							PVector pos3D = m_pInteractiveSelection.getPickPointOnPlane(m_pApplet.mouseX, m_pApplet.mouseY, elem.getPlaneEqn());
							if (elem.handlePointerEvent(pointerEvent, pointerButton, pos3D)) {
								return true;
							}
						}
					}

					// OK, try to capture a hit on the next elements down below.
					m_pInteractiveSelection.setGeometryFilters(GEOM_FILTER.Facets);
					int iResults = m_pInteractiveSelection.pickSelect();
					if (iResults > 0) {
						HitTestResult3D hitResult = m_pInteractiveSelection.getHitResult(0);
						// Only the nearest facet hit is used, and hits closer than 0.5 are
						// ignored.
						if (hitResult != null && hitResult.m_fDistance > 0.5f) {
							if (hitResult.m_pHitGeometry instanceof UIElement3D) {
								UIElement3D elem = (UIElement3D) hitResult.m_pHitGeometry;
								if (elem.handlePointerEvent(pointerEvent, pointerButton, hitResult.m_pHitPos)) {
									result = true;
								}
							}
						}
					}
				}
			}
		}

		if (!result) {
			if (HotSpotManager.handlePointerEvent(pointerEvent, pointerButton, m_pApplet.mouseX, m_pApplet.mouseY)) {
				result = true;
			}
		}

		// The View only receives events with a positive button code; other pointer events are not
		// passed to it.
		if (!result && pointerButton > 0) {
			// pass to the View object for camera dragging, etc.
			switch (pointerEvent) {
				case POINTER_RELEASED:
					// The movement passed is the pointer delta since the previous frame. Modifier
					// keys count as released when there is no parent GUI.
					result = View.handleMouseRelease(pointerButton, m_pApplet.mouseX - m_pApplet.pmouseX, m_pApplet.mouseY - m_pApplet.pmouseY, m_pParentGui !=null? m_pParentGui.ActiveEvent.isShiftKeyPressed(): false, m_pParentGui !=null? m_pParentGui.ActiveEvent.isControlKeyPressed(): false);
					break;
				case POINTER_DRAGGED:
					result = View.handleMouseDrag(pointerButton, m_pApplet.mouseX - m_pApplet.pmouseX, m_pApplet.mouseY - m_pApplet.pmouseY, m_pParentGui !=null? m_pParentGui.ActiveEvent.isShiftKeyPressed(): false, m_pParentGui !=null? m_pParentGui.ActiveEvent.isControlKeyPressed(): false);
					break;
			}
		}

		return result;
	}

	/**
	 * Process keyboard events, passing key presses to the {@link View3D} object.
	 */
	public boolean handleKeyEvent(EVENT keyEvent, int keyCode, boolean shiftKey, boolean controlKey, boolean altKey) {
		// pass to the View object for shifting field of view, etc.
		boolean handled = false;
		if (!handled && keyEvent == EVENT.KEY_PRESSED) {
			handled = View.handleKeyPress(keyCode, shiftKey, controlKey);
		}
		return handled;
	}


	/**
	 * Get the texture image to be used for diffuse ground shadows.
	 * @return {@link PImage} to be used for diffuse ground shadows.
	 */
	public PImage getDiffuseShadowTexture() { return this.m_pDiffuseShadowTexture; }

	/**
	 * Set the texture to be used for diffuse ground shadows.
	 * A reference to the image is kept, but no additional work is done on it.
	 * <p>This can be changed at any time, including replacing an existing one.</p>
	 * @param textureImg {@link PImage} to be used for diffuse ground shadows.
	 * <p>This can be <code>null</code> if you want to disable this feature.</p>
	 * @see #addDiffuseGroundShadow(BaseGeometry3D)
	 * @see #removeDiffuseGroundShadow(BaseGeometry3D)
	 */
	public PImage setDiffuseShadowTexture(PImage textureImg) {
		m_pDiffuseShadowTexture = textureImg;
		return textureImg;
	}

	/**
	 * Associates a reference to a geometry object with the set of diffuse ground shadow casters.
	 * Once added, this geometry will cast a diffuse shadow on the ground plane.
	 * @see #removeDiffuseGroundShadow(BaseGeometry3D)
	 * @see #setDiffuseShadowTexture(PImage)
	 */
	public void addDiffuseGroundShadow(BaseGeometry3D obj) {
		if (obj != null) {
			// Duplicates are skipped so that each caster draws one shadow.
			if (!m_aDiffuseGroundShadows.contains(obj)) {
				m_aDiffuseGroundShadows.add(obj);
			}
		}
	}

	/**
	 * Removes a reference to a geometry object from the set of diffuse ground shadow casters.
	 * Once removed, this geometry will no longer cast a diffuse ground shadow.
	 * @return <code>boolean</code>, <code>true</code> if the geometry removed,
	 * or <code>false</code> if the geometry was not registered as a ground shadow caster.
	 * @see #addDiffuseGroundShadow(BaseGeometry3D)
	 * @see #setDiffuseShadowTexture(PImage)
	 */
	public boolean removeDiffuseGroundShadow(BaseGeometry3D obj) {

		// Success is detected by a change in the size of the list, so a null or unregistered
		// object returns false.
		int count = m_aDiffuseGroundShadows.size();
		if (obj != null) {
			if (m_aDiffuseGroundShadows.contains(obj)) {
				m_aDiffuseGroundShadows.remove(m_aDiffuseGroundShadows.indexOf(obj));
			}
		}
		if (count > m_aDiffuseGroundShadows.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Draw the diffuse shadow texture on the ground plane under each visible geometry object
	 * registered as a diffuse ground shadow caster. Nothing is drawn if there is no shadow
	 * texture, no shadow casters, or the camera is not above the ground.
	 */
	protected void drawDiffuseGroundShadows() {

		float ht = DisplaySettings.getGroundGridHeight();
		if (m_pDiffuseShadowTexture == null
			|| m_aDiffuseGroundShadows.size() <= 0
			|| View.getCameraPosition().z <= ht) {
			return;
		}

		// Shadow sizes are tied to the model's diagonal, so a model whose extents span 75 units
		// gets a horizontal size of 10.
		float horSize = m_fModelExtentsDistance / 7.5f;

		// The shadow fades in as the camera rises above the ground; it reaches full alpha once the
		// camera is two horizontal sizes above the ground height.
		float baseTintAlpha = 255.0f * constrain((View.getCameraPosition().z - ht) / (2.0f * horSize), 0f, 1.0f);
		PVector offset = DisplaySettings.getDirectLightVector();

		boolean  isOpenGL = (m_pParentGui !=null && m_pParentGui.usingOpenGL());
		boolean tintChanged = false;
		BoundingBox3D bbox = new BoundingBox3D();

		// normalised texture coordinates
		m_pCanvas.textureMode(1);
		m_pCanvas.fill(0x99EEEEEE);
		m_pCanvas.noStroke();

		for (BaseGeometry3D geo: m_aDiffuseGroundShadows) {

			bbox.set(geo.getExtents());

			// Objects that are hidden or lie entirely at or below the ground height cast no
			// shadow.
			if (! (geo.isVisible() && bbox.ptMax.z > ht)) {
				continue;
			}

			// height of the bottom of the geometry above the ground
			float diff = (bbox.ptMin.z - ht) * 0.75f;

			// vertical size of the geometry above the ground
			float verSize = abs(bbox.ptMax.z  - max(bbox.ptMin.z, ht));

			// shadow scale from the vertical size relative to the horizontal size
			float htScale;
			if (verSize < horSize) {
				// Below the horizontal size the scale grows linearly up to 0.20; above it the
				// growth is logarithmic, so very tall objects do not get huge shadows. With
				// horSize 10, verSize 5 gives 0.10 and verSize 100 gives about 0.43, both then
				// multiplied by horSize.
				htScale = 0.20f * (verSize / horSize);
			} else {
				htScale = 0.20f + 0.1f * log(verSize / horSize);
			}
			htScale *= horSize;

			if (isOpenGL) {
				// shift the shadow away from the light direction and enlarge it
				bbox.moveBy(-offset.x * htScale, -offset.y * htScale, 0.f);
				bbox.expandBy(max(4.0f * htScale, horSize * 0.5f));
			} else {
				bbox.expandByFraction(0.25f);
			}

			// Raised geometry gets its shadow shifted further, faded and enlarged with height. For
			// example, diff of 1% of the model distance divides the base alpha by 0.25, which
			// raises it above 255, and enlarges the box by a fraction of 0.02.
			if (diff > 0 && isOpenGL) {

				bbox.moveBy(-offset.x * diff, -offset.y * diff, 0.f);

				// fade the shadow with the height above the ground
				m_pCanvas.tint(255.0f, baseTintAlpha / (25.0f * (diff / m_fModelExtentsDistance)));

				float kScale = 2.0f * (diff / m_fModelExtentsDistance);
				bbox.expandByFraction(kScale);

				tintChanged = true;
			} else if (baseTintAlpha < 254.0f) {
				m_pCanvas.tint(255.0f, baseTintAlpha);
			}

			// quads
			m_pCanvas.beginShape(17);

			m_pCanvas.texture(m_pDiffuseShadowTexture);

			// Texture coordinates run from 0 to 1 over the box corners because normalised texture
			// mode was set above.
			m_pCanvas.vertex(bbox.ptMin.x, bbox.ptMin.y, ht, 0, 0);
			m_pCanvas.vertex(bbox.ptMax.x, bbox.ptMin.y, ht, 1.0f, 0);
			m_pCanvas.vertex(bbox.ptMax.x, bbox.ptMax.y, ht, 1.0f, 1.0f);
			m_pCanvas.vertex(bbox.ptMin.x, bbox.ptMax.y, ht, 0, 1.0f);

			m_pCanvas.endShape();

			// Restores an opaque tint after a height-faded shadow so that the next caster does not
			// inherit its alpha.
			if (tintChanged) {
				m_pCanvas.tint(255);
			}
		}

		// Leaves the canvas untinted so that later drawing is not affected by the shadow alpha.
		m_pCanvas.noTint();
	}

	/**
	 * Generates a matrix that projects points onto the given plane along the given light
	 * vector, e.g. to draw shadows projected on the ground.
	 */
	public PMatrix3D generateShadowMatrix(Plane3D plane, PVector lightVector) {

		// The dot product of the plane and the light vector forms the diagonal and the homogeneous
		// w term. When the light is parallel to the plane it is zero and the matrix cannot be used
		// for projection.
		float dotp = plane.A * lightVector.x + plane.B * lightVector.y + plane.C * lightVector.z;
		PMatrix3D shadowMat = new PMatrix3D();

		shadowMat.m00 = dotp - lightVector.x * plane.A; shadowMat.m01 = -lightVector.x * plane.B; shadowMat.m02 = -lightVector.x * plane.C; shadowMat.m03 = -lightVector.x * plane.D;
		shadowMat.m10 = -lightVector.y * plane.A; shadowMat.m11 = dotp - lightVector.y * plane.B; shadowMat.m12 = -lightVector.y * plane.C; shadowMat.m13 = -lightVector.y * plane.D;
		shadowMat.m20 = -lightVector.z * plane.A; shadowMat.m21 = -lightVector.z * plane.B; shadowMat.m22 = dotp - lightVector.z * plane.C; shadowMat.m23 = -lightVector.z * plane.D;
		shadowMat.m30 = 0.0f; shadowMat.m31 = 0.0f; shadowMat.m32 = 0.0f; shadowMat.m33 = dotp;

		return shadowMat;
	}

	/**
	 * Adjust the given colour value to apply the global transparency as needed.
	 */
	protected int applyGlobalTransparency(int colour) {
		// Values below 4 leave the colour unchanged. Otherwise the alpha is scaled from 0-255 down
		// to 0-(255-transparency), so with a global transparency of 128, an alpha of 255 becomes
		// 127.
		if (DisplaySettings.m_iGlobalTransparency >= 4) {
			// scale the colour's alpha down by the global transparency
			int transp = (int) ((m_pCanvas.alpha(colour) ) / (255.0f) * (255 - DisplaySettings.m_iGlobalTransparency));
			return transparentColor(colour, transp);
		} else {
			return colour;
		}
	}

	/**
	 * Request a redraw, either from the {@link libGui} object instance, or from the
	 * {@link PApplet} otherwise.
	 * @see #m_pParentGui
	 * @see libGui#redraw(int)
	 * @see processing.core.PApplet
	 */
	protected void fireRedrawEvent() {

		// With a GUI the redraw goes through it; otherwise the applet is asked directly, which
		// requires the applet to be set.
		if (m_pParentGui != null) {
			m_pParentGui.redraw(1);
		} else {
			m_pApplet.redraw();
		}
	}

	/**
	 * Enables the depth test, and depth sorting if set in the display settings,
	 * then flushes the canvas.
	 */
	public void enableDepthTest() {

		// Depth sorting is turned on only when the settings request it; depth test and depth mask
		// are always enabled.
		if (this.DisplaySettings.getDepthSort()) {
			// enable depth sort
			m_pCanvas.hint(3);
		}
		// enable depth test
		m_pCanvas.hint(-2);
		// enable depth mask
		m_pCanvas.hint(-5);

		// The flush makes the hint changes take effect on geometry that was already batched.
		m_pCanvas.flush();
	}

	/**
	 * Disables the depth test. If depth sorting is set in the display settings,
	 * it is disabled and enabled again around this.
	 */
	public void disableDepthTest() {

		if (this.DisplaySettings.getDepthSort()) {
			// disable depth sort
			m_pCanvas.hint(-3);
		}
		// disable depth test
		m_pCanvas.hint(2);
		// Depth sorting is switched off around disabling the depth test and then restored, so the
		// sort setting survives the change.
		if (this.DisplaySettings.getDepthSort()) {
			// enable depth sort
			m_pCanvas.hint(3);
		}
	}

}
