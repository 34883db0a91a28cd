import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;
import static processing.core.PConstants.LINES;
import static processing.core.PConstants.QUADS;
import static processing.core.PConstants.TRIANGLE_FAN;

/**
 * The 3D graphics pipeline and core drawing support methods.
 * <p>The 3D pipeline is a data driven renderer. At the top most level it traverses the scene, which can contain
 * geometry groups and transforms. The basic building blocks include polyline collections,
 * 3D meshes, images, text, symbols and hot spots.
 * <p>Each rendering pass can be followed by custom drawing through the staged render event listeners.</p>
 */
public class lib3D extends libVars {


	/**
	 * Describes a subroutine that is executed in response to certain changes at a view level.
	 */
	public interface IViewEventListener extends EventListener {
		/**
		 * Executed when the view is initialised.
		 * @param view The drawing view renderer that is making the change.
		 */
		public void handleInitialiseToView(lib3D view);

		/**
		 * Executed when the view is modified.
		 * @param view The drawing view renderer that was changed.
		 */
		public void handleViewChanged(lib3D view);
	}

	/**
	 * Describes a subroutine that is executed in response to the rendering pipeline animating different views.
	 */
	public interface IViewAnimationEventListener extends EventListener {
		/**
		 * Executed when an animation event occurs.
		 * @param view The drawing view renderer.
		 * @param animEvent the animation event that is occuring.
		 */
		public void handleAnimationEvent(lib3D view, ANIMATION animEvent);
	}

	/**
	 * Describes a subroutine that is executed at the start of scene graph rendering allowing custom changes to be made
	 * to the data held in the scene graph and additional rendering to be included.
	 */
	public interface IBeginDrawEventListener extends EventListener
	{
		/**
		 * Executed when the scene is going to be drawn.
		 * @param view the drawing view renderer.
		 * @param canvas a reference to the canvas for drawing.
		 */
		public void handleBeginDraw(lib3D view, PGraphics canvas);
	}

	/**
	 * Describes a subroutine that is executed during scene graph rendering,
	 * allowing post processing effects to be applied during drawing passes of the pipeline.
	 */
	public interface IStagedRenderEventListener extends EventListener
	{
		/**
		 * Executed in between staged rendering  pipline rendering actions.
		 * @param view the drawing view renderer.
		 * @param canvas a reference to the canvas for drawing.
		 * @param renderMode what render strage is currently being executed.
		 * @param colourMode The colour rendering mode flag.
		 */
		public void handleStagedRender(lib3D view, PGraphics canvas, RENDER_MODE renderMode, RENDER_COLOR colourMode);
	}

	/**
	 * Describes a subroutine that is executed at the end of scene graph rendering, allowing any extra graphics to be drawn.
	 */
	public interface IEndDrawEventListener extends EventListener {
		/**
		 * Executed when the scene has been drawn.
		 * @param view The drawing view renderer.
		 * @param canvas A reference to the canvas for drawing.
		 */
		public void handleEndDraw(lib3D view, PGraphics canvas);
	}
    // ------------------------------------------------------------------------------------------------------------
    public interface IGeometry {
      // Properties
      public boolean isVisible();
      public      void   setVisible(boolean visible);
        
        public boolean isSelectable();
      public      void   setSelectable(boolean selectable);
        public lib3D.IGeometry getParent();
        public void setParent(lib3D.IGeometry objPar);
        
        public int getColor();
      public      void setColor(int rgbaColor);
        
        public boolean isTransparent();
        
        public int getElementType();
        public void setElementType(int iElemType);
        
        public boolean isPlanar();
    /**
     * Get the surface normal for this element.
     *
     * @param normal (PVector) The Result to use, or null to create a new object.
     * @return (PVector) The surface normal.
     */
    public PVector getSurfaceNormal(PVector normal);
      public          PVector getGeometricCenter(PVector ptReturn); // return centroid
      public          BoundingBox3D getExtents();                     // return bounding box

      // Basic methods
      public     void   update(boolean recalculate); // update internal data as needed
        public void moveBy(float fOffsetX, float fOffsetY, float fOffsetZ);
        public void scaleBy(float fFactorX, float fFactorY, float fFactorZ);
      public     void   scaleBy(float scale);
        public void rescale(PVector pRefPntA, PVector pRefPntB, PVector pRescalePntMin, PVector pRescalePntMax);

      // Transformation methods
      public      void transform(Transform3D xform);
        public int intersect(lib3D.HitTestRay3D ray);
        public int select(lib3D.HitTestRay3D ray);

      // Draw methods
      public boolean      draw(RENDER_MODE renderMode, RENDER_COLOR colourMode);
      public         void clear();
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

/*
 * 2D optimisations.
 */

	/**
	 * When set, the model is initialised in the view and the view is reset as drawing begins.
	 */
	protected boolean m_bInitialiseView = true;

  //------------------------------------------------------------------------------------------------------------------------
  // Adjustable parameters used for drawing line drawings
  //
  protected  float m_fModelExtentsDistance                  = 100.0F;

	/**
	 * Jitter (i.e. max +/- random shift) amount for vertex points in wire frame and facet views when
	 * view is being actively modified.
	 */
	protected float m_fViewModifiedSketchJitter = 30.0f;

	/**
	 * The line size of the view modified segments used by some representation code.
	 * (unitless and in virtual units)
	 */
	protected float m_fViewModifiedLineSegmentSize = 250;

	/**
	 * The line ordinance extension of the view modified 2D draft outline (unitless and in virtual units).
	 */
	protected float m_fViewModifiedLineExtension = 75;

	/**
	 * The range adjusted point size used by locating and symbolic representation within a range of view zoom (unitless and in virtual units).
	 */
	protected float m_fViewModifiedPointSize = 50;

	// stuff for 3d view -----------------------------------------------------


	protected float   				m_fPointerDragScale = 1.0f;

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

  //------------------------------------------------------------------------------------------------------------------------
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

  //------------------------------------------------------------------------------------------------------------------------
  // Used to cache/reuse generated random numbers for sketch lines
  //
  private int     m_iRandomNumberSeedValue  = -1;

	/**
	 * Current index into the random number cache - the index of the next value to be taken.
	 */
	private int m_iRandomNumberCacheIndex = 0;

	/**
	 * Array used to cache a block of random numbers.
	 */
	private float[] m_afRandomNumberCache = new float[64];

  //------------------------------------------------------------------------------------------------------------------------
  private PVector pTmpVec = new PVector();

  //------------------------------------------------------------------------------------------------------------------------
  // Sketchiness refresh state
  //
  protected int               m_iSketchinessRefreshRate = 0;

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
		if (tolerance > Epsilon) {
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
		if (m_fModelExtentsDistance < Epsilon) {
			m_fModelExtentsDistance = 1.0f;
		}
		// scale the model tolerance to the model size
		m_fModelTolerance = m_fModelExtentsDistance * Epsilon;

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
				if (pointerButton == LEFT) {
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
	 * Process keyboard events, passing them to the visible UI elements and then key presses to
	 * the {@link View3D} object, until one of them handles the event.
	 */
	public boolean handleKeyEvent(EVENT keyEvent, int keyCode, boolean shiftKey, boolean controlKey, boolean altKey) {
		boolean handled = false;
		for (UIElement3D elem: m_aUIElementList) {
			if (!handled && elem.isVisible()) {
				handled = elem.handleKeyEvent(keyEvent, keyCode, shiftKey, controlKey, altKey);
			}
		}
		// pass to the View object for shifting field of view, etc.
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
		m_pCanvas.textureMode(NORMAL);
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
			m_pCanvas.beginShape(QUADS);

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
			m_pCanvas.hint(PConstants.ENABLE_DEPTH_SORT);
		}
		// enable depth test
		m_pCanvas.hint(PConstants.ENABLE_DEPTH_TEST);
		// enable depth mask
		m_pCanvas.hint(PConstants.ENABLE_DEPTH_MASK);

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
			m_pCanvas.hint(PConstants.DISABLE_DEPTH_SORT);
		}
		// disable depth test
		m_pCanvas.hint(PConstants.DISABLE_DEPTH_TEST);
		// Depth sorting is switched off around disabling the depth test and then restored, so the
		// sort setting survives the change.
		if (this.DisplaySettings.getDepthSort()) {
			// enable depth sort
			m_pCanvas.hint(PConstants.ENABLE_DEPTH_SORT);
		}
	}
	

/*
 * Grid.
 */

	/**
	 * Intersparses the 2D grid lines in the ground plane.
	 */
	protected void drawGroundGridIn2D() {

		// Every push here is matched by the popMatrix at the end of the method, so the grid leaves
		// the matrix stack as it found it.
		m_pCanvas.pushMatrix();

		// The centre is rounded to whole pixels so the two axis lines, and every line offset from
		// them by whole gaps, fall on a pixel boundary instead of being split across two pixels.
		float xRef = round(m_pCanvas.width / 2.0f);
		float yRef = round(m_pCanvas.height / 2.0f);

		// quick and dirty screen coordinate grid

		int iGridColor = DisplaySettings.getGroundGridColor();
		int iLightColor = transparentColor(iGridColor, (int) (m_pCanvas.alpha(iGridColor) * 0.4f));
		// With a setting of 1 or less this becomes zero or negative, which turns off the light
		// colour and draws every line in the main grid colour.
		int iSecondaryLineCount = DisplaySettings.getGroundGridSecondaryLines() - 1; // as we draw the first line

		// The grid runs 5 pixels past each edge of the canvas so that lines reach the border with
		// no visible gap.
		float xMin = -5;
		float xMax = m_pCanvas.width - xMin;
		float yMin = -5;
		float yMax = m_pCanvas.height - yMin;

		// The grid size relative to the model extents picks the screen spacing, from 10 pixels up
		// to a tenth of the half width plus half height. For an 800 by 600 canvas the upper limit
		// is (400 + 300) * 0.1 = 70 pixels.
		float fGridStepFactor = mapAndConstrain(DisplaySettings.getGroundGridSize() / m_fModelExtentsDistance, 0, 0.5f, 10, (xRef + yRef) * 0.1f);
		// At least two gaps are always used. The count is cut to a whole number so the gap divides
		// the span exactly; for example a span of 810 with a step of 40 gives 20 gaps of 40.5
		// pixels.
		float fGridCount = (int) max(2, (xMax - xMin) / fGridStepFactor);
		float fGridGap = (xMax - xMin) / fGridCount;

		m_pCanvas.noFill();

		canvasStrokeWeight(m_pApplet.displayDensity() > 1 ? 0.5f : 1); // thinner lines on high density displays
		m_pCanvas.stroke(iGridColor);

		m_pCanvas.line(xRef, yMin, xRef, yMax);

		// Only when secondary lines are asked for do the lines switch colour.
		boolean bTrueCADlines = iSecondaryLineCount > 0;

		// Lines are counted outward from the centre line, which is always drawn in the main
		// colour. With 5 secondary lines (a count of 4 here) lines 1 to 4 are light, the 5th
		// switches back to the main colour and resets the index, so every 5th line from the centre
		// is a main line.
		int iLineIndex = bTrueCADlines ? 1 : 0; // start with the light colour when secondary lines are used
		// Each step draws the pair of lines mirrored about the centre, so the grid is always
		// symmetric about xRef.
		for (float x = fGridGap; x <= xRef; x += fGridGap) {

			if (bTrueCADlines == true && iLineIndex == 1) {
				m_pCanvas.stroke(iLightColor);
			}

			m_pCanvas.line((int) (xRef - x), yMin, (int) (xRef - x), yMax);
			m_pCanvas.line((int) (xRef + x), yMin, (int) (xRef + x), yMax);

			if (iSecondaryLineCount > 0 && ++iLineIndex > iSecondaryLineCount) {
				m_pCanvas.stroke(iGridColor);
				iLineIndex = 0;
			}

		}

		// The vertical span gets its own gap count, kept close to the horizontal gap, so both
		// directions end at the same distance from the border and cells stay near square.
		fGridCount = max(2, (int) (yMax - yMin) / fGridGap);
		fGridGap = (yMax - yMin) / fGridCount;

		// The colour is reset because the horizontal pass may have left the light colour set.
		m_pCanvas.stroke(iGridColor);
		m_pCanvas.line(xMin, yRef, xMax, yRef);
		iLineIndex = bTrueCADlines ? 1 : 0; // start with the light colour when secondary lines are used
		for (float y = fGridGap; y <= yRef; y += fGridGap) {

			if (bTrueCADlines == true && iLineIndex == 1) {
				m_pCanvas.stroke(iLightColor);
			}

			m_pCanvas.line(xMin, (int) (yRef - y), xMax, (int) (yRef - y));
			m_pCanvas.line(xMin, (int) (yRef + y), xMax, (int) (yRef + y));

			if (iSecondaryLineCount > 0 && ++iLineIndex > iSecondaryLineCount) {
				m_pCanvas.stroke(iGridColor);
				iLineIndex = 0;
			}

		}

		m_pCanvas.popMatrix();

	}

	/**
	 * Intersparses the 3D grid lines in the ground plane.
	 */
	protected void drawGroundGridIn3D() {

		float xMin, xMax, yMin, yMax;
		float fGridSize = DisplaySettings.getGroundGridSize();
		float fGridPadding = DisplaySettings.getGroundGridPadding();
		float fLevel = DisplaySettings.getGroundGridHeight();

		// A grid step below 1/500 of the model extents is skipped, because it would produce
		// hundreds of lines per model width. For extents of 1000 any grid size under 2 draws
		// nothing.
		if (fGridSize < m_fModelExtentsDistance / 500.0f) {
			return;
		}

		int iGridColor = DisplaySettings.getGroundGridColor();
		int iLightColor = transparentColor(iGridColor, (int) (m_pCanvas.alpha(iGridColor) * 0.4f));
		int iSecondaryLineCount = DisplaySettings.getGroundGridSecondaryLines() - 1; // as we draw the first line

		// Extents are snapped to the spacing between main lines, not single cells, so the grid
		// always starts and ends on a main line. A grid size of 10 with 5 secondary lines snaps to
		// 50.
		float fGridOffset = (iSecondaryLineCount + 1) * fGridSize;
		xMin = floor(snapTo(Scene.m_pExtents.ptMin.x - fGridPadding, fGridOffset));
		xMax = ceil(snapTo(Scene.m_pExtents.ptMax.x + fGridPadding, fGridOffset));
		yMin = floor(snapTo(Scene.m_pExtents.ptMin.y - fGridPadding, fGridOffset));
		yMax = ceil(snapTo(Scene.m_pExtents.ptMax.y + fGridPadding, fGridOffset));

		m_pCanvas.noFill();

		canvasStrokeWeight(1);

		// Lines are counted from the world origin, or from the near edge when the whole model lies
		// on the positive side, so main lines line up with zero whatever the model extents.
		float fXOrigin = xMin > 0 ? xMin : 0;
		// The loop must reach the farther of the two edges; lines past the nearer edge are
		// filtered out in the loop.
		float fLineLimit = max(abs(fXOrigin - xMin), abs(fXOrigin - xMax));

		m_pCanvas.stroke(iGridColor);
		// Each grid line is built as one polyline with a vertex at every cell, rather than one
		// long segment.
		m_pCanvas.beginShape();
		for (float fY = yMin; fY <= yMax; fY += fGridSize) {
			m_pCanvas.vertex(fXOrigin, fY, fLevel);
		}
		m_pCanvas.endShape();

		boolean bTrueCADlines = iSecondaryLineCount > 0;
		int iLineIndex = bTrueCADlines ? 1 : 0; // start with the light colour when secondary lines are used
		// The main-line colour pattern is the same one used by the 2D grid, counted outward from
		// the origin line.
		for (float d = fGridSize; d <= fLineLimit; d += fGridSize) {

			if (bTrueCADlines == true && iLineIndex == 1) {
				m_pCanvas.stroke(iLightColor);
			}

			float fCurrent = fXOrigin - d;
			if (fCurrent >= xMin) {
				m_pCanvas.beginShape();
				for (float fY = yMin; fY <= yMax; fY += fGridSize) {
					m_pCanvas.vertex(fCurrent, fY, fLevel);
				}
				m_pCanvas.endShape();
			}

			fCurrent = fXOrigin + d;
			if (fCurrent <= xMax) {
				m_pCanvas.beginShape();
				for (float fY = yMin; fY <= yMax; fY += fGridSize) {
					m_pCanvas.vertex(fCurrent, fY, fLevel);
				}
				m_pCanvas.endShape();
			}

			if (iSecondaryLineCount > 0 && ++iLineIndex > iSecondaryLineCount) {
				m_pCanvas.stroke(iGridColor);
				iLineIndex = 0;
			}

		}

		// The same origin rule as for x is used so the y lines also line up with zero.
		float fYMin = yMin > 0 ? yMin : 0;
		float fYLimitLength = max(abs(fYMin - yMin), abs(fYMin - yMax));

		// The colour is reset because the x pass may have left the light colour set.
		m_pCanvas.stroke(iGridColor);
		m_pCanvas.beginShape();
		for (float fX = xMin; fX <= xMax; fX += fGridSize) {
			m_pCanvas.vertex(fX, fYMin, fLevel);
		}
		m_pCanvas.endShape();
		iLineIndex = bTrueCADlines ? 1 : 0; // start with the light colour when secondary lines are used
		for (float d = fGridSize; d <= fYLimitLength; d += fGridSize) {

			if (bTrueCADlines == true && iLineIndex == 1) {
				m_pCanvas.stroke(iLightColor);
			}

			float fCurrent = fYMin - d;
			if (fCurrent >= yMin) {
				m_pCanvas.beginShape();
				for (float fX = xMin; fX <= xMax; fX += fGridSize) {
					m_pCanvas.vertex(fX, fCurrent, fLevel);
				}
				m_pCanvas.endShape();
			}

			fCurrent = fYMin + d;
			if (fCurrent <= yMax) {
				m_pCanvas.beginShape();
				for (float fX = xMin; fX <= xMax; fX += fGridSize) {
					m_pCanvas.vertex(fX, fCurrent, fLevel);
				}
				m_pCanvas.endShape();
			}

			if (iSecondaryLineCount > 0 && ++iLineIndex > iSecondaryLineCount) {
				m_pCanvas.stroke(iGridColor);
				iLineIndex = 0;
			}

		}

	}

	/**
	 * Applies the scene lighting held by the display settings.
	 */
	public void lights() {
		outputSceneLighting();
	}

	/**
	 * Sets the scene based on the current parameters held by the view.
	 */
	protected void outputSceneLighting() {

		// When lights are off, noLights is called so lighting left from an earlier frame does not
		// shade the model.
		if (DisplaySettings.getUseLights()) {

			if (DisplaySettings.getUseStandardLighting()) {
				m_pCanvas.lights();
			}

			m_pCanvas.ambientLight(
					DisplaySettings.m_iAmbientLightValue,
					DisplaySettings.m_iAmbientLightValue,
					DisplaySettings.m_iAmbientLightValue);

			// The specular colour is set before the directional light so it applies to that light.
			m_pCanvas.lightSpecular(204, 204, 204);

			m_pCanvas.directionalLight(
					DisplaySettings.m_iDirectLightValue,
					DisplaySettings.m_iDirectLightValue,
					DisplaySettings.m_iDirectLightValue,
					DisplaySettings.m_pDirectLightVector.x,
					DisplaySettings.m_pDirectLightVector.y,
					DisplaySettings.m_pDirectLightVector.z);

		} else {

			m_pCanvas.noLights();

		}

	}

	/**
	 * Outputs the renderer as a default or pre-set mode.
	 * <p>Called during draw, after beginDraw has persisted the required system settings.</p>
	 * @param renderMode The rendering mode pass to use.
	 * @param renderColor The rendering coloring mode flag.
	 */
	protected void render(RENDER_MODE renderMode, RENDER_COLOR renderColor) {

		switch (renderMode) {

		// These passes keep whatever fill and stroke the caller set before calling render, as draw
		// does for shadows and silhouettes.
		case Shadows:
		case Silhouette:
		case ToDXF:
		case ToPDF:
		{
			// no inclusive style change
		}
		break;

		case Surface:
		case TransparentOnly:
		case OpaqueOnly:
		{
			m_pCanvas.noStroke();
			// With no colour mode the caller's fill is kept, so shadow and background passes draw
			// in their own flat colour.
			if (renderColor != RENDER_COLOR.None) {
				m_pCanvas.fill(DisplaySettings.getSurfaceColor());
			}
		}
		break;

		case DraftLines:
		{
			// draft outline.
			m_pCanvas.noFill();
			if (renderColor != RENDER_COLOR.None) {
				m_pCanvas.stroke(DisplaySettings.getDraftOutlineColor());
				canvasStrokeWeight(1);
			}
		}
		break;

		// Every mode not listed above falls here, including the outline pass.
		default: {
			// outline
			if (DisplaySettings.getStrokeWeight() < Epsilon) {
				// A near-zero stroke weight ends the pass early, so neither the scene children nor
				// the staged render listeners are run for it.
				return;
			}
			m_pCanvas.noFill();
			canvasStrokeWeight(DisplaySettings.getStrokeWeight());
			m_pCanvas.stroke(DisplaySettings.getOutlineColor());
		}
		break;

		}

		// Listeners are notified only after the children are drawn, so they see the finished pass.
		Scene.drawChildren(renderMode, renderColor);

		notifyStagedRenderEventListeners(renderMode, renderColor);

	}

	/**
	 * Sets up the 3D drawing pipline and notifies any required event listeners.
	 */
	protected void beginDraw(float zoomViewModifier) {

		// preserve the drawing states

		m_pCanvas.pushStyle();
		// These pushes are popped in endDraw; beginDraw and endDraw must always run as a pair or
		// the style and matrix stacks grow every frame.
		m_pCanvas.pushMatrix();

		// update the view that is about to be implemented

		if (m_bInitialiseView) {
			// The view is reset only after the model has been placed in it, so the reset uses the
			// new model position.
			initialiseModelInView(true);
			View.reset();
		}

		// Reseeding with the same value each frame keeps random jitter in sketch lines the same
		// from frame to frame rather than shimmering.
		seedRandomNumberCache(0); // note, reset each draw.
		// Colour values below are in 0 to 255 RGB, whatever colour mode the sketch left set.
		m_pCanvas.colorMode(PConstants.RGB, 255);

		if (DisplaySettings.m_bDynamicPointSize && zoomViewModifier > 1) {
			m_fViewModifiedLineSegmentSize = DisplaySettings.m_fSketchSegmentSize;
			m_fViewModifiedLineExtension = DisplaySettings.m_fDraftOutlineExtension / zoomViewModifier;
			m_fViewModifiedSketchJitter = DisplaySettings.m_fSketchLineJitter / View.getCameraZoomFactor();
			// Sizes shrink with zoom so points keep a similar screen size. A camera zoom of 4
			// gives a modifier of 2, halving the point size.
			m_fViewModifiedPointSize = DisplaySettings.m_fPointSize / zoomViewModifier;
		} else {
			m_fViewModifiedLineSegmentSize = DisplaySettings.m_fSketchSegmentSize;
			m_fViewModifiedLineExtension = DisplaySettings.m_fDraftOutlineExtension / zoomViewModifier;
			m_fViewModifiedSketchJitter = DisplaySettings.m_fSketchLineJitter;
			m_fViewModifiedPointSize = DisplaySettings.m_fPointSize / zoomViewModifier;
		}

		m_fStrokeWeightModifier = 1;

		// Depth testing is off while the 2D grid and shadows are drawn, so they always sit behind
		// the model; draw turns it back on before the outline pass.
		m_pCanvas.hint(PConstants.DISABLE_DEPTH_SORT);
		m_pCanvas.hint(PConstants.DISABLE_DEPTH_TEST);

		m_pCanvas.noLights();

		// add a basic ground grid for visible reference

		if (DisplaySettings.getGroundGrid() && DisplaySettings.getGroundGrid2D()) {
			// The 2D grid is drawn before the camera matrix is applied, so it is laid out in
			// screen pixels.
			drawGroundGridIn2D();
		}

		// set a default camera perspective view for operations
		View.setViewMatrix();

		// perform custom operations such as draw geometry or modify the scene configuration

		notifyBeginDrawEventListeners();

	}

	/**
	 * Renders the scene graph. Manually add this onto the draw call of your sketch or library component.
	 */
	public void draw() {

		// The square root softens zoom scaling: a zoom factor of 9 scales sizes by 3, not 9.
		float zoomViewModifier = sqrt(View.getCameraZoomFactor());

		beginDraw(zoomViewModifier);

		/*
		 * Draw each of the scene generating elements.
		 */

		// cast the shadows of the objects onto the ground plane

		if (DisplaySettings.getGroundShadows() && !View.isElevationView() && DisplaySettings.getDirectLightVector().z > 0.1f) {
			m_pCanvas.fill(DisplaySettings.getGroundShadowColor());
			m_pCanvas.noStroke();
			m_pCanvas.pushMatrix();
			// The shadow is the model flattened along the light direction onto the plane at the
			// ground grid height.
			m_pCanvas.applyMatrix(generateShadowMatrix(new Plane3D(0, 0, 1, -DisplaySettings.getGroundGridHeight()), DisplaySettings.getDirectLightVector()));
			render(RENDER_MODE.Shadows, RENDER_COLOR.None);
			m_pCanvas.popMatrix();
		}

		if (DisplaySettings.getShowSilhouette() && DisplaySettings.getSilhouetteStrokeWeight() > 0) {
			float thickness = DisplaySettings.getSilhouetteStrokeWeight() * zoomViewModifier;
			// The silhouette line is held between 2 and 20 pixels whatever the zoom.
			thickness = constrain(thickness, 2, 20);
			m_pCanvas.noFill();
			canvasStrokeWeight(thickness);
			m_pCanvas.stroke(DisplaySettings.getOutlineColor());
			m_pCanvas.hint(PConstants.ENABLE_DEPTH_MASK);
			// The line extension is changed for the silhouette pass only and restored right after,
			// so later draft lines use the normal value.
			float savedLineExtension = m_fViewModifiedLineExtension;
			m_fViewModifiedLineExtension = getZoomRelativePointSize() * (0.05f * thickness); // ensure solid view
			render(RENDER_MODE.Silhouette, RENDER_COLOR.None);
			m_fViewModifiedLineExtension = savedLineExtension;
			// The silhouette strokes are flushed before the depth mask changes, so they are drawn
			// with depth writes still on.
			m_pCanvas.flush();
			m_pCanvas.noStroke();
			// The model surfaces are filled in the background colour over the thick silhouette
			// strokes, leaving only the outer edge showing.
			m_pCanvas.fill(DisplaySettings.getBackgroundColor());
			m_pCanvas.hint(PConstants.DISABLE_DEPTH_MASK); // the background filled surface does not write depth
			render(RENDER_MODE.Surface, RENDER_COLOR.None);
			m_pCanvas.hint(PConstants.ENABLE_DEPTH_MASK);
		}

		// Soft shadows and the 3D grid are drawn before depth testing is enabled, so the model is
		// always drawn over them.
		drawDiffuseGroundShadows();

		// add a grid for visible reference

		if (DisplaySettings.getGroundGrid() && !DisplaySettings.getGroundGrid2D()) {
			drawGroundGridIn3D();
		}

		enableDepthTest();

		// for each element add the data into the scene.

		render(RENDER_MODE.Outline, RENDER_COLOR.ByMaterial);
		// Lighting is applied after the outline pass so outlines are not shaded, and before the
		// surface passes that need it.
		outputSceneLighting();

		if (DisplaySettings.getGlobalTransparency() < 255) {
			render(DisplaySettings.getBetterOpacity() ? RENDER_MODE.OpaqueOnly : RENDER_MODE.Surface, RENDER_COLOR.ByMaterial);
		}
		if (DisplaySettings.getBetterOpacity()) {
			// When the better opacity setting is on, opaque and transparent surfaces are drawn in
			// separate passes, opaque first, so transparent surfaces blend over what is behind
			// them.
			render(RENDER_MODE.TransparentOnly, RENDER_COLOR.ByMaterial);
		}

		if (DisplaySettings.getShowDraftOutline()) {
			if (DisplaySettings.getDraftOutlinesOnTop()) {
				// Draft outlines on top are drawn with depth testing off so hidden edges also
				// show.
				disableDepthTest();
			}
			render(RENDER_MODE.DraftLines, RENDER_COLOR.ByMaterial);
		}

		/*
		 * Draw the hitTest data as required.
		 */

		// hot spots, as informational and active data

		if (HotSpotManager.hasContent()) {
			// Hot spots are drawn after all model passes so they sit over the model.
			HotSpotManager.draw();
		}

		/*
		 * Restore the graphics renderer to its initial state. 
		 */

		disableDepthTest();
		// Depth testing is turned off before endDraw so end draw listeners and the glow work in
		// 2D.
		endDraw();

	}

	/**
	 * Cleans up the scene after 3D generation.
	 */
	protected void endDraw() {

		// perform custom operations

		notifyEndDrawEventListeners();

		// reset the matrix stack

		m_pCanvas.popMatrix();
		// These pops match the pushes in beginDraw.
		m_pCanvas.popStyle();

		// The glow is only computed when the view is still, since blurring the full frame each
		// frame during motion would be costly; while moving, a redraw is asked for instead.
		if (!View.isAnimating() && !View.updateCameraMomentum()) {

			// process any post draw operations, such as the post processed glow

			if (!m_pApplet.mousePressed) {
				if (DisplaySettings.getPostProcessedGlowRadius() > 0) {
					PImage tempShadowEffect = m_pCanvas.get();
					// A width of 0 keeps the aspect ratio. On an 800 by 600 canvas the copy
					// becomes about 267 by 200, so the blur works on far fewer pixels.
					tempShadowEffect.resize(0, m_pCanvas.width / 4);
					tempShadowEffect.filter(PConstants.BLUR, DisplaySettings.getPostProcessedGlowRadius());
					// The small blurred copy is stretched back over the whole canvas; the lightest
					// blend only brightens pixels, giving a glow around light areas.
					m_pCanvas.blend(tempShadowEffect, 0, 0, tempShadowEffect.width, tempShadowEffect.height, 0, 0, m_pCanvas.width, m_pCanvas.height, PConstants.LIGHTEST);
				}
			}

			// wiggle the sketch lines at the sketchiness refresh rate
			if (isRedrawRequired()) {
				fireRedrawEvent();
			}

		} else {

			// ensure we continue to be rendered
			fireRedrawEvent();

		}

	}

	/**
	 * Adds a view event listener subroutines. Note that you can provide multiple listeners.
	 * @param eventListener A view event listener implementation.
	 * @return true of the listener was successfully added.
	 */
	public synchronized boolean addViewEventListener(IViewEventListener eventListener) {
		// Null and duplicate listeners are refused, so each listener is called at most once per
		// event.
		if (eventListener != null && !m_pViewEventListeners.contains(eventListener)) {
			return m_pViewEventListeners.add(eventListener);
		}
		return false;
	}

	
	/**
	 * Adds a view animation event listener subroutines.
	 * @param eventListener A view animation event listener implementation.
	 * @return true of the listener was successfully added.
	 */
	public synchronized boolean addViewAnimationEventListener(IViewAnimationEventListener eventListener) {
		if (eventListener != null && !m_pViewAnimationEventListeners.contains(eventListener)) {
			return m_pViewAnimationEventListeners.add(eventListener);
		}
		return false;
	}

	/**
	 * Adds a begin draw event listener subroutines. Note that you can provide multiple listeners.
	 * @param eventListener A being draw event listener implementation.
	 * @return true of the listener was successfully added.
	 */
	public synchronized boolean addBeginDrawEventListener(IBeginDrawEventListener eventListener) {
		if (eventListener != null && !m_pBeginDrawEventListeners.contains(eventListener)) {
			return m_pBeginDrawEventListeners.add(eventListener);
		}
		return false;
	}

	/**
	 * Adds a staged render event listener subroutines, notified after each rendering pass.
	 * @param eventListener A staged render event listener implementation.
	 * @return true of the listener was successfully added.
	 */
	public synchronized boolean addStagedRenderEventListener(IStagedRenderEventListener eventListener) {
		if (eventListener != null && !m_pStagedRenderEventListeners.contains(eventListener)) {
			return m_pStagedRenderEventListeners.add(eventListener);
		}
		return false;
	}

	/**
	 * Adds a end draw event listener subroutines. Note that you can provide multiple listeners.
	 * @param eventListener A end draw event listener implementation.
	 * @return true of the listener was successfully added.
	 */
	public synchronized boolean addEndDrawEventListener(IEndDrawEventListener eventListener) {
		if (eventListener != null && !m_pEndDrawEventListeners.contains(eventListener)) {
			return m_pEndDrawEventListeners.add(eventListener);
		}
		return false;
	}

	/**
	 * Removes a view event listener.
	 * @param eventListener A view event listener subroutine.
	 * @return true if the listener was successfully removed.
	 */
	public synchronized boolean removeViewEventListener(IViewEventListener eventListener) {
		// A null listener is refused rather than passed to the list.
		return eventListener == null ? false : m_pViewEventListeners.remove(eventListener);
	}

	
	/**
	 * Removes a view animation event listener.
	 * @param eventListener a view animation event listener subroutine.
	 * @return true if the listener was successfully removed.
	 */
	public synchronized boolean removeViewAnimationEventListener(IViewAnimationEventListener eventListener) {
		return eventListener == null ? false : m_pViewAnimationEventListeners.remove(eventListener);
	}

	/**
	 * Removes a begin draw event listener.
	 * @param eventListener A being draw event listener subroutine.
	 * @return true if the listener was successfully removed.
	 */
	public synchronized boolean removeBeginDrawEventListener(IBeginDrawEventListener eventListener) {
		return eventListener == null ? false : m_pBeginDrawEventListeners.remove(eventListener);
	}

	/**
	 * Removes a staged render event listener.
	 * @param eventListener A staged render event listener implementation.
	 * @return true if the listener was successfully removed.
	 */
	public synchronized boolean removeStagedRenderEventListener(IStagedRenderEventListener eventListener) {
		return eventListener == null ? false : m_pStagedRenderEventListeners.remove(eventListener);
	}

	/**
	 * Removes a end draw event listener.
	 * @param eventListener A end draw event listener subroutine.
	 * @return true if the listener was successfully removed.
	 */
	public synchronized boolean removeEndDrawEventListener(IEndDrawEventListener eventListener) {
		return eventListener == null ? false : m_pEndDrawEventListeners.remove(eventListener);
	}

	/**
	 * Clears all added view event listeners.
	 */
	public synchronized void clearViewEventListeners() {
		m_pViewEventListeners.clear();
	}

	
	/**
	 * Clears all added view animation event listeners.
	 */
	public synchronized void clearViewAnimationEventListener() {
		m_pViewAnimationEventListeners.clear();
	}

	/**
	 * Clears all added being draw event listeners.
	 */
	public synchronized void clearBeginDrawEventListeners() {
		m_pBeginDrawEventListeners.clear();
	}

	/**
	 * Clears all added staged render event listeners.
	 */
	public synchronized void clearStagedRenderEventListeners() {
		m_pStagedRenderEventListeners.clear();
	}

	/**
	 * Clears all added end draw event listeners.
	 */
	public synchronized void clearEndDrawEventListeners() {
		m_pEndDrawEventListeners.clear();
	}

	/**
	 * Notifies attached IViewEventListener instances that the view has been initialised.
	 */
	protected synchronized void notifyInitialiseToViewEventListeners() {
		// A listener must not add or remove listeners of the same kind from inside its callback;
		// the lock is re-entrant, so the list would change while it is being iterated and throw a
		// ConcurrentModificationException.
		for (IViewEventListener listener : m_pViewEventListeners) {
			listener.handleInitialiseToView(this);
		}
	}

	/**
	 * Notifies attached IViewEventListener instances that the view has been modified.
	 */
	protected synchronized void notifyViewChangedEventListeners() {
		for (IViewEventListener listener : m_pViewEventListeners) {
			listener.handleViewChanged(this);
		}
	}

	/**
	 * Notifies attached IViewAnimationEventListener instances that the view state has changed.
	 */
	protected synchronized void notifyViewAnimationEventListeners(ANIMATION animEvent) {
		for (IViewAnimationEventListener listener : m_pViewAnimationEventListeners) {
			listener.handleAnimationEvent(this, animEvent);
		}
	}

	/**
	 * Notifies attached IBeginDrawEventListener instances that the rendering action is about to start. 
	 */
	protected synchronized void notifyBeginDrawEventListeners() {
		for (IBeginDrawEventListener listener : m_pBeginDrawEventListeners) {
			listener.handleBeginDraw(this, m_pCanvas);
		}
	}

	/**
	 * Notifies attached IStagedRenderEventListener instances that a rendering stage has just been completed.
	 */
	protected synchronized void notifyStagedRenderEventListeners(RENDER_MODE renderMode, RENDER_COLOR renderColor) {
		for (IStagedRenderEventListener listener : m_pStagedRenderEventListeners) {
			listener.handleStagedRender(this, m_pCanvas, renderMode, renderColor);
		}
	}

	/**
	 * Notifies attached IEndDrawEventListener instances that the rendering action has just finished. 
	 */
	protected synchronized void notifyEndDrawEventListeners() {
		for (IEndDrawEventListener listener : m_pEndDrawEventListeners) {
			listener.handleEndDraw(this, m_pCanvas);
		}
	}

	/**
	 * Creates a basic 3D geometry object.
	 */
	public Geometry3D createGeometry3D() {
		return new Geometry3D();
	}

	/**
	 * Creates a boundary object.
	 */
	public Boundary3D createBoundary3D() {
		return new Boundary3D();
	}

	/**
	 * Creates an opening 3D geometry object.
	 */
	public Opening3D createOpening3D() {
		return new Opening3D();
	}

	/**
	 * Creates a hot spot object.
	 */
	public HotSpot3D createHotSpot3D() {
		return new HotSpot3D();
	}

	/**
	 * Creates a spherical coordinate hot spot object.
	 */
	public HotSpotSpherical3D createHotSpotSpherical3D() {
		return new HotSpotSpherical3D();
	}

	/**
	 * Creates a planar coordinate hot spot object.
	 */
	public HotSpotPlanar3D createHotSpotPlanar3D() {
		return new HotSpotPlanar3D();
	}

	/**
	 * Creates a planar directional hot spot object.
	 */
	public HotSpotVector3D createHotSpotVector3D() {
		return new HotSpotVector3D();
	}

	/**
	 * Creates a rotational hot spot object.
	 */
	public HotSpotCircular3D createHotSpotCircular3D() {
		return new HotSpotCircular3D();
	}

	/**
	 * Creates a polar coordinate hot spot object.
	 */
	public HotSpotPolar3D createHotSpotPolar3D() {
		return new HotSpotPolar3D();
	}

	/**
	 * Creates a billboard geometry object.
	 */
	public Billboard3D createBillboard3D() {
		return new Billboard3D();
	}

	/**
	 * Creates a UI element object.
	 */
	public UIElement3D createUIElement3D() {
		return new UIElement3D();
	}

	/**
	 * Creates a 3D text object.
	 * @param textLabel The text to use as content.
	 * @param position The location of the text.
	 * @param size The text size.
	 */
	public Text3D createText3D(String textLabel, PVector position, float size) {

		return new Text3D(textLabel, position, size);

	}

	/**
	 * Creates an object that can be manually configured as a polar reference matrix in the scene.
	 */
	public PolarMatrix3D createPolarMatrix3D() {
		return new PolarMatrix3D();
	}

	/**
	 * Creates a transform from a vector.
	 * @param type The transform type.
	 * @param obj The transform vector.
	 */
	public Transform3D createTransform3D(TRANSFORM type, PVector obj) {
		return new Transform3D(type, obj);
	}

	/**
	 * Creates a transform from vector components.
	 * @param type The transform type.
	 * @param dx The x component.
	 * @param dy The y component.
	 * @param dz The z component.
	 */
	public Transform3D createTransform3D(TRANSFORM type, float dx, float dy, float dz) {
		return new Transform3D(type, dx, dy, dz);
	}

	/**
	 * Creates a hit test result object.
	 */
	public HitTestResult3D createHitTestResult3D() {
		return new HitTestResult3D();
	}

	/**
	 * Creates a hit test ray object.
	 */
	public HitTestRay3D createHitTestRay3D() {
		return new HitTestRay3D();
	}

	/**
	 * Creates a bounding box object.
	 */
	public BoundingBox3D createBoundingBox3D() {
		return new BoundingBox3D();
	}

	/*
	 * Maths and Vector functionality.
	 */

	/**
	 * Moves the first value towards the second value.
	 * @param v1 point one.
	 * @param v2 point two.
	 * @param distance The distance to move, limited to 40% of the difference between the two values.
	 */
	public static float extend(float v1, float v2, float distance) {
		// The step is capped at 40 percent of the gap, so the value never reaches the second
		// value. For v1 = 0, v2 = 10 and distance 6 the cap is 4 and the result is 4.
		float d = (v2 - v1) * 0.4f;
		if (d >= 0) {
			return v1 + (distance < d ? distance : d);
		}
		// Going downward the cap is taken as positive. For v1 = 10, v2 = 0 and distance 6 the
		// result is 10 - 4 = 6.
		return v1 - (distance < -d ? distance : -d);
	}

	/**
	 * Snaps the vector to the nearest focus unit, this is to snap this vector to a 3D grid.
	 * @param pos The vector to snap.
	 * @param focus The snapping unit.
	 * @return A new snapped vector.
	 */
	public static PVector snapTo(PVector pos, float focus) {
		// Returns a new vector; the input is left unchanged.
		return new PVector(snapTo(pos.x, focus), snapTo(pos.y, focus), snapTo(pos.z, focus));
	}

	/**
	 * Snaps the vector the nearest focus unit, this is to snap this vector to a 3D grid.
	 * @param pos The vector to snap in place.
	 * @param focus The snapping unit.
	 * @return The given vector.
	 */
	public static PVector snapToAndSet(PVector pos, float focus) {
		// Unlike snapTo, this writes into the given vector, so any other holder of that vector
		// sees the snapped values.
		pos.x = snapTo(pos.x, focus);
		pos.y = snapTo(pos.y, focus);
		pos.z = snapTo(pos.z, focus);
		return pos;
	}

  /** Tests whether pt is equal to 'to', within a vary tight tolerance */
  public static boolean veryCloseXY(PVector pt, PVector to) {
    // The comparisons are inclusive, so a point exactly Epsilon away still counts as close.
    return veryCloseXY(pt, to, Epsilon);
  }
  /** Tests whether pt is equal to 'to', within the specified tolerance */
  public static boolean veryCloseXY(PVector pt, PVector to, float tolerance) {
    if (pt.x > to.x + tolerance || pt.x < to.x - tolerance) return false;
    if (pt.y > to.y + tolerance || pt.y < to.y - tolerance) return false;
    return true;
  }
  /** Tests whether pt is equal to 'to', within a vary tight tolerance */
  public static boolean veryClose3D(PVector pt, PVector to) {
    return veryClose3D(pt, to, Epsilon);
  }
  /** Tests whether pt is equal to 'to', within the specified tolerance */
  public static boolean veryClose3D(PVector pt, PVector to, float tolerance) {
    if (pt.x > to.x + tolerance || pt.x < to.x - tolerance) return false;
    if (pt.y > to.y + tolerance || pt.y < to.y - tolerance) return false;
    if (pt.z > to.z + tolerance || pt.z < to.z - tolerance) return false;
    return true;
  }
  /** Tests whether pt is equal to 'x,y,z', within a vary tight tolerance */
  public static boolean veryClose3D(PVector pt, float x, float y, float z) {
    if (pt.x > x + Epsilon || pt.x < x - Epsilon) return false;
    if (pt.y > y + Epsilon || pt.y < y - Epsilon) return false;
    if (pt.z > z + Epsilon || pt.z < z - Epsilon) return false;
    return true;
  }

  /** Tests whether pt lies between rectangular bounds
   * defined by from and to.
   * Returns true if pt is within, or on an edge, of the box
   */
  public static boolean isBetween3D(PVector pt, PVector from, PVector to) {
    // A coordinate is rejected only when it lies outside both from and to on the same side, so
    // from and to may be given in either order. Each test has a 0.00001 tolerance, which makes
    // points on an edge count as inside.
    if (pt.x > from.x + Epsilon && pt.x > to.x + Epsilon) return false;
    if (pt.x < from.x - Epsilon && pt.x < to.x - Epsilon) return false;
    if (pt.y > from.y + Epsilon && pt.y > to.y + Epsilon) return false;
    if (pt.y < from.y - Epsilon && pt.y < to.y - Epsilon) return false;
    if (pt.z > from.z + Epsilon && pt.z > to.z + Epsilon) return false;
    if (pt.z < from.z - Epsilon && pt.z < to.z - Epsilon) return false;
    return true;
  }

  /** Compute the (horizontal angle) of vector v relative to the X-axis, with result
   * in -PI..+PI (-180..+180 degrees)
   * @param vector The vector.
   * @see #altitude3D(PVector)
   */
  public static float azimuth3D(PVector vector) {
    // When x is near zero, atan2 is skipped and the exact ±PI/2 is returned. A vector that is near
    // zero in both x and y has no direction, and 0 is returned.
    if (veryClose(vector.x, 0f)) {
      if (veryClose(vector.y, 0f)) return 0f;
      return (vector.y < 0f)?-PI/2f:PI/2f;
    } else {
      return atan2(vector.y, vector.x);
    }
  }

  /** Compute the (horizontal angle) between from and to relative to the X-axis, with result
   * in -PI..+PI (-180..+180 degrees)
   * @param from,to The vectors.
   * @see #altitudeToPoint3D(PVector, PVector)
   */
  public static float azimuthToPoint3D(PVector from, PVector to) {
    float dx = to.x - from.x;
    float dy = to.y - from.y;
    if (veryClose(dx, 0f)) {
      if (veryClose(dy, 0f)) return 0f;
      return (dy < 0f)?-PI/2f:PI/2f;
    } else {
      return atan2(dy, dx);
    }
  }

  /** Compute the (vertical angle) of vector v relative to the XY-plane, with result
   * in -PI/2..+PI/2 (-90..+90 degrees)
   * @param vector The vector.
   * @see #azimuth3D(PVector)
   */
  public static float altitude3D(PVector vector) {
    float opp = vector.z;
    // Any z within the veryClose tolerance counts as level and gives exactly 0, even when the
    // horizontal length is also tiny.
    if (veryClose(opp, 0f)) return 0f;
    float adj = sqrt(vector.x * vector.x + vector.y * vector.y);
    // A vector that is straight up or straight down returns exactly ±PI/2.
    if (veryClose(adj, 0f)) return (opp < 0f)?-PI/2f:PI/2f;
    return atan2(opp, adj);
  }

  /** Compute the (vertical angle) between from and to relative to the XY-plane, with result
   * in -PI/2..+PI/2 (-90..+90 degrees)
   * @param from,to The vectors.
   * @see #azimuthToPoint3D(PVector, PVector)
   */
  public static float altitudeToPoint3D(PVector from, PVector to) {
    float opp = to.z - from.z;
    if (veryClose(opp, 0f)) return 0f;
    float adj = sqrt((to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y));
    if (veryClose(adj, 0f)) return (opp < 0f)?-PI/2f:PI/2f;
    return atan2(opp, adj);
  }

  /** The apex is the origin of the angle (in radians) formed between the two points (pt1 and pt2)
   * @param apex, pt1, the two points forming the arc
   * @return angle between the 3 points, relative to their origin (apex)
   */
  public static float angleBetweenPoints3D(PVector from, PVector pt1, PVector pt2) {
    float top = (pt1.x - from.x) * (pt2.x - from.x) + (pt1.y - from.y) * (pt2.y - from.y) + (pt1.z - from.z) * (pt2.z - from.z);
    float bot = from.dist(pt1) * from.dist(pt2);
    float cosine = 0f;
    // Products of distances at 1E38 or above are near float overflow, so the cosine is left at 0
    // and the angle comes out as PI/2.
    if (bot < 1E38f)
      cosine = safeDivide(top,bot);
    // Rounding can push the cosine just past ±1, where acos would return NaN. These values are
    // clamped to 0 or PI instead.
    if (cosine >= 1f) { // Handle precision errors
      return 0f;
    } else if (cosine <= -1f) {
      return PI;
    } else {
      return acos(cosine);
    }
  }
  /** The apex is the origin of the angle (in radians) formed between the two points (pt1 and pt2)
   * This variant returns the cross-product associated with these points
   * @param apex, pt1, the two points forming the arc
   * @param crossProduct The location of the cross-product when a-b and a-c vectors are folded. This represents the orientation of the 'up' direction.
   * @return angle between the 3 points, relative to their origin (apex)
   */
  public static float angleBetweenPoints3D(PVector from, PVector pt1, PVector pt2, PVector crossProduct) {
    float dx1 = pt1.x - from.x;
    float dy1 = pt1.y - from.y;
    float dz1 = pt1.z - from.z;
    float dx2 = pt2.x - from.x;
    float dy2 = pt2.y - from.y;
    float dz2 = pt2.z - from.z;
    float bot = from.dist(pt1) * from.dist(pt2);
    float top = dx1 * dx2 + dy1 * dy2 + dz1 * dz2;
    float cosine = 0f;
    // The cross product is written into the caller's vector whether or not the cosine was
    // computed. A zero-length leg gives a cross product of (0,0,0).
    if (bot < 1E38)
      cosine = safeDivide(top,bot);
    // Compute cross product
    crossProduct.x = dy1 * dz2 - dz1 * dy2;
    crossProduct.y = dz1 * dx2 - dx1 * dz2;
    crossProduct.z = dx1 * dy2 - dy1 * dx2;
    if (cosine >= 1f) { // Handle precision errors
      return 0f;
    } else if (cosine <= -1f) {
      return PI;
    } else {
      return acos(cosine);
    }
  }

  /** Returns a point that is the endpoint of the cross-product of two vectors:
   * (from,pt1) and (from,pt2)
   * @param from,pt1,pt2 the two vectors
   * @param result The resulting vector to be used as a return value
   */
  public static PVector crossProductAsOffset3D(PVector from, PVector pt1, PVector pt2, PVector result) {
    if (null == result) result = new PVector();
    // from is added back at the end, so the result is a point offset from from rather than a free
    // vector.
    result.x = ((pt1.y - from.y) * (pt2.z - from.z)) - ((pt1.z - from.z) * (pt2.y - from.y)) + from.x;
    result.y = ((pt1.z - from.z) * (pt2.x - from.x)) - ((pt1.x - from.x) * (pt2.z - from.z)) + from.y;
    result.z = ((pt1.x - from.x) * (pt2.y - from.y)) - ((pt1.y - from.y) * (pt2.x - from.x)) + from.z;
    return result;
  }

  /** Returns a vector that is the normalized cross-product of two vectors:
   * (from,pt1) and (from,pt2)
   * @param from,pt1,pt2 the two vectors
   * @param result The resulting vector to be used as a return value
   */
  public static PVector crossProductAsNormalizedVector3D(PVector from, PVector pt1, PVector pt2, PVector result) {
    if (null == result) result = new PVector();
    result.x = ((pt1.y - from.y) * (pt2.z - from.z)) - ((pt1.z - from.z) * (pt2.y - from.y));
    result.y = ((pt1.z - from.z) * (pt2.x - from.x)) - ((pt1.x - from.x) * (pt2.z - from.z));
    result.z = ((pt1.x - from.x) * (pt2.y - from.y)) - ((pt1.y - from.y) * (pt2.x - from.x));
    // When the three points are collinear or coincide, the cross product is zero, and normalizing
    // leaves it as zero instead of a unit vector.
    result.normalize();
    return result;
  }

  /** Interpolate between two points over the line segment toPoint
   * @param from,to The points to interpolate between
   * @param t Interpolation factor
   * @param result The point which is placed towards to of the segment by the factor t
   */
  public static PVector interpolate3D(PVector from, PVector to, float t, PVector result) {
    if (null == result) result = new PVector();
    result.x = from.x + t * (to.x - from.x);
    result.y = from.y + t * (to.y - from.y);
    result.z = from.z + t * (to.z - from.z);
    return result;
  }

  /** Extend the line (to,from) by distance units, returns this point along the line.
   * @param from,to The two points on the line
   * @param distance Distance to move along the line at 'to'.
   * @param result The endpoint extended from 'to', which is placed 'distance' units along the lines from-to direction vector.
   */
  public static PVector extendLine3D(PVector from, PVector to, float distance, PVector result) {
    PVector vector = new PVector(to.x - from.x, to.y - from.y, to.z - from.z);
    // When from equals to, the direction normalizes to zero and the result is simply to.
    // moveTowards3D behaves the same way and returns from.
    vector.normalize();
    if (null == result) result = new PVector();
    result.x = to.x + vector.x * distance;
    result.y = to.y + vector.y * distance;
    result.z = to.z + vector.z * distance;
    return result;
  }

  /** Move from 'from' by distance units in the direction of 'towards', returns this point along the line.
   * @param from,towards The two points on the line
   * @param distance Distance to move from 'from'.
   * @param result The point placed 'distance' units from 'from' along the from-towards direction vector.
   */
  public static PVector moveTowards3D(PVector from, PVector towards, float distance, PVector result) {
    PVector vector = new PVector(towards.x - from.x, towards.y - from.y, towards.z - from.z);
    vector.normalize();
    if (null == result) result = new PVector();
    result.x = from.x + vector.x * distance;
    result.y = from.y + vector.y * distance;
    result.z = from.z + vector.z * distance;
    return result;
  }

  /** Move from the specified distance along the vectorDirection vector.
   * @param from The point to move along.
   * @param vectorDirection The direction vector.
   * @param distance Distance to move
   * @param result The endpoint extended from 'from', which is placed along the vectorDirection vector by the specified distance.
   */
  public static PVector moveByVector3D(PVector from, PVector vectorDirection, float distance, PVector result) {
    if (null == result) result = new PVector();
    // vectorDirection is used as given and is not normalized, so the distance is scaled by its
    // length.
    result.x = from.x + vectorDirection.x * distance;
    result.y = from.y + vectorDirection.y * distance;
    result.z = from.z + vectorDirection.z * distance;
    return result;
  }

  /** The distance, from the point pt to the nearest point on the line defined by p1 and p2
   * @param pt The point
   * @param p1,p2 The two points that define the line
   */
  public static float distancePointToLine3D(PVector pt, PVector p1, PVector p2) {
    float u = p1.dist(pt);
    float v = p2.dist(pt);
    float w = p1.dist(p2);
    float top = (pt.x - p1.x) * (p2.x - p1.x) + (pt.y - p1.y) * (p2.y - p1.y) + (pt.z - p1.z) * (p2.z - p1.z);
    float bot = u * w;
    float cosine = safeDivide(top,bot);
    float angle;
    if (cosine >= 1f) { // Handle precision errors
      angle = 0f;
    } else if (cosine <= -1f) {
      angle = PI;
    } else {
      angle = acos(cosine);
    }
    // An angle beyond 90 degrees at p1 means pt lies behind p1, so the distance to p1 is the
    // nearest distance. A projection on the line, u times the cosine, longer than the line means
    // pt lies past p2.
    if (angle > HALF_PI) return u;
    if (u * cosine > w) return v;
    // Otherwise the perpendicular distance is the side opposite the angle. For example, with u = 5
    // and an angle whose sine is 0.6, the result is 3.
    return u * sin(angle);
  }

  /** The distance, from the point pt to the nearest point on the line defined by p1 and p2
   * @param pt The point
   * @param p1,p2 The two points that define the line
   */
  public static float distancePointToLine2D(PVector pt, PVector p1, PVector p2) {
    float xDelta = p2.x - p1.x;
    float yDelta = p2.y - p1.y;
    if (xDelta == 0 && yDelta == 0) {
      return pt.dist(p1); // p1 and p2 are the same point
    }
    // u is the projection parameter along p1 to p2, where 0 falls at p1 and 1 falls at p2. For
    // example, with p1 = (0,0), p2 = (10,0) and pt = (4,3), u is 0.4 and the distance is 3.
    float u = ((pt.x - p1.x) * xDelta + (pt.y - p1.y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);
    PVector closestPoint;
    if (u < 0f) { // before p1
      closestPoint = p1;
    } else if (u > 1f) { // after p2
      closestPoint = p2;
    } else { // on the line
      // The z coordinate is set to 0, so this is a purely 2D distance only when pt.z is also 0.
      // Otherwise pt.z adds to the result.
      closestPoint = new PVector(p1.x + u * xDelta, p1.y + u * yDelta, 0f);
    }
    return closestPoint.dist(pt);
  }

  /** Compute the shortest distance between two line segments
   * @param p1A,p1B Endpoints of line 1
   * @param p2A,p2B Endpoints of line 2
   */
  float distanceLineToLine3D(PVector p1A, PVector p1B, PVector p2A, PVector p2B) {
    PVector u = new PVector(p1B.x - p1A.x, p1B.y - p1A.y, p1B.z - p1A.z);
    PVector v = new PVector(p2B.x - p2A.x, p2B.y - p2A.y, p2B.z - p2A.z);
    PVector w = new PVector(p1A.x - p2A.x, p1A.y - p2A.y, p1A.z - p2A.z);
    float a = PVector.dot(u,u);
    float b = PVector.dot(u,v);
    float c = PVector.dot(v,v);
    float d = PVector.dot(u,w);
    float e = PVector.dot(v,w);
    float D = a * c - b * b;
    float sc, sN, sD = D;
    float tc, tN, tD = D;

    // compute the line parameters of the two closest points
    if (D < Epsilon) { // the lines are almost parallel
      sN = 0.0f;
      sD = 1.0f;
      tN = e;
      tD = c;
    } else {
      // get the closest points on the infinite lines
      sN = (b * e - c * d);
      tN = (a * e - b * d);
      // When the best s falls outside the range 0..1, it is clamped to the nearer endpoint of
      // segment 1, and t is recomputed against that endpoint.
      if (sN < 0.0f) {
        sN = 0.0f;
        tN = e;
        tD = c;
      }
      else if (sN > sD) {
        sN = sD;
        tN = e + b;
        tD = c;
      }
    }

    // A t outside the range 0..1 is clamped to an endpoint of segment 2. s is then recomputed
    // against that endpoint, using -d for t = 0 and -d + b for t = 1, and clamped again to 0..1.
    if (tN < 0.0f) {
      tN = 0.0f;
      // recompute sc for this edge
      if (-d < 0.0f)
        sN = 0.0f;
      else if (-d > a)
        sN = sD;
      else {
        sN = -d;
        sD = a;
      }
    }
    else if (tN > tD) {
      tN = tD;
      // recompute sc for this edge
      if ((-d + b) < 0.0f)
        sN = 0;
      else if ((-d + b) > a)
        sN = sD;
      else {
        sN = (-d + b);
        sD = a;
      }
    }
    // finally do the division to get sc and tc
    sc = (abs(sN) < Epsilon ? 0.0f : sN / sD);
    tc = (abs(tN) < Epsilon ? 0.0f : tN / tD);
    // get the difference of the two closest points
    PVector dP = new PVector(w.x + (sc * u.x) - (tc * v.x),w.y + (sc * u.y) - (tc * v.y),w.z + (sc * u.z) - (tc * v.z));
    // return the closest distance
    return sqrt(PVector.dot(dP,dP));
  }

  /** Generates a PMatrix3d that aligns the original vector to a new endpoint
   * @param fromAxis, The axis of rotation that represents the initial orientation
   * @param toAxis, The axis that the axis is to be rotated towards
   * @return A PMatrix3D that represents the rotation between the two axes
   * The algorithm used to generate the quaternion matrix is lib3D::quaternionRotateAboutAxis().
   */
  public PMatrix3D quaternionRotateAxis(PVector fromAxis, PVector toAxis, PMatrix3D result) {
    // Axes within 0.00001 on every component give the identity matrix, in the caller's result
    // matrix when there is one.
    if (veryClose3D(fromAxis,toAxis)) {
      if (null == result) return new PMatrix3D(); // Just set the identity matrix
      result.reset();
      return result;
    }
    PVector axis;
    // The sum of the product of the magnitudes and the dot product is zero when the two axes point
    // in opposite directions. In that case there is no usable cross product, and the rotation is a
    // half turn, a zero angle, about a unit axis at right angles to the original axis.
    float angle = sqrt(pow2(fromAxis.mag()) * pow2(toAxis.mag())) + PVector.dot(fromAxis,toAxis);
    if (veryClose(angle, 0f)) {
      axis = fromAxis.cross(abs(fromAxis.x) > abs(fromAxis.z) ? Z_Axis : X_Axis);
      axis.normalize();
    } else {
      axis = fromAxis.cross(toAxis);
      // The cross product and the scalar are treated as one four-component quantity and divided by
      // its length. For example, with a scalar of 3 and an axis of (0,0,4), w is 5, giving 0.6 and
      // (0,0,0.8).
      float w = sqrt(angle * angle + axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
      if (w > 0f) {
        axis.x /= w;
        axis.y /= w;
        axis.z /= w;
        angle /= w;
      }
      // The sign is flipped to match the sign convention that quaternionRotateAboutAxis uses in
      // its off-diagonal terms.
      angle = -angle;
    }
    return quaternionRotateAboutAxis(angle, axis, result);
  }

  /** Generates a PMatrix3d that represents the desired rotation
   * @param angle, The angle (in radians) of rotation
   * @param axis, The axis of rotation
   * @param result, a PMatrix3D to use as the result, or null for a new PMatrix3D
   */
  public PMatrix3D quaternionRotateAboutAxis(float angle, PVector axis, PMatrix3D result) {
    float x2 = axis.x + axis.x;
    float y2 = axis.y + axis.y;
    float z2 = axis.z + axis.z;
    float xx = axis.x * x2;
    float xy = axis.x * y2;
    float xz = axis.x * z2;
    float yy = axis.y * y2;
    float yz = axis.y * z2;
    float zz = axis.z * z2;
    float rx = angle * x2;
    float ry = angle * y2;
    float rz = angle * z2;
    if (null == result) result = new PMatrix3D();
    result.m00 = 1.0f - (yy + zz);
    result.m01 = xy + rz;
    result.m02 = xz - ry;
    result.m03 = 0f;
    result.m10 = xy - rz;
    result.m11 = 1.0f - (xx + zz);
    result.m12 = yz + rx;
    result.m13 = 0f;
    result.m20 = xz + ry;
    result.m21 = yz - rx;
    result.m22 = 1.0f - (xx + yy);
    result.m23 = 0f;
    result.m30 = 0f;
    result.m31 = 0f;
    result.m32 = 0f;
    result.m33 = 1.0f;
    return result;
  }

  /** Rotates a given vector about its axis by a specified angle
   * @param angle, The angle (in radians) of rotation
   * @param axis, The axis of rotation
   * @param result, a PVector to use as the result, or null for a new PVector
   * This uses the quaternion rotation matrix above.
   */
  public PVector quaternionRotateAboutAxis(float angle, PVector axis, PVector vector, PVector result) {
    if (null == result) result = new PVector();
    float len = vector.mag();
    PMatrix3D matrix = quaternionRotateAboutAxis(angle, axis, null);
    // The whole matrix, including m33, is scaled by -1 before the multiply. The result is then
    // normalized and rescaled to the original length, so only its direction is kept from the
    // matrix product.
    matrix.scale(-1f);
    result.set(matrix.mult(vector,(PVector)null));
    // A zero-length input vector gives a zero product. Normalizing it leaves it at zero, and
    // multiplying by a length of 0 keeps it at zero.
    result.normalize();
    result.mult(len);
    return result;
  }

  /** Rotate point pnt about the x-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateX(PVector pnt, PVector center, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float y = (pnt.y - center.y) * cosAngle - (pnt.z - center.z) * sinAngle + center.y;
    float z = (pnt.z - center.z) * cosAngle + (pnt.y - center.y) * sinAngle + center.z;
    if (null == result)
      result = new PVector(pnt.x, y, z);
    else
      result.set(pnt.x, y, z);
    return result;
  }

  /** Rotate point pnt about the y-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateY(PVector pnt, PVector center, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float x = (pnt.x - center.x) * cosAngle - (pnt.z - center.z) * sinAngle + center.x;
    float z = (pnt.z - center.z) * cosAngle + (pnt.x - center.x) * sinAngle + center.z;
    if (null == result)
      result = new PVector(x,pnt.y,z);
    else
      result.set(x,pnt.y,z);
    return result;
  }

  /** Rotate point pnt about the z-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateZ(PVector pnt, PVector about, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float x = (pnt.x - about.x) * cosAngle - (pnt.y - about.y) * sinAngle + about.x;
    float y = (pnt.y - about.y) * cosAngle + (pnt.x - about.x) * sinAngle + about.y;
    if (null == result)
      result = new PVector(x,y,pnt.z);
    else
      result.set(x,y,pnt.z);
    return result;
  }

  /** Convert a point to spherical, apply azimuth, altitude, and return the resulting cartesian coordinates
   * @param azimuth The angle along the X-Y plane
   * @param altitude The angle up from the X-Y plane
   * @param result(optional) A PVector in which to store the result
   * @return The new location of point 'pnt' in cartesian coordinates
   */
  public static PVector rotate3D(PVector pnt, PVector about, float azimuth, float altitude, PVector result) {
    if (null == result) result = new PVector();
    // When the point shares its y with about, a rotation about y gives the altitude change. When
    // it shares its x, a rotation about x does. Both cases then rotate about z for the azimuth.
    // Any other point goes through a spherical round trip about the center.
    if (veryClose(abs(pnt.y - about.y), 0f)) {
      rotateY(pnt,about,altitude,result); rotateZ(result,about,azimuth,result);
    } else
      if (veryClose(abs(pnt.x - about.x), 0f)) {
        rotateX(pnt,about,altitude,result); rotateZ(result,about,azimuth,result);
      } else {
      // Adding to the existing angles can push the altitude past ±PI/2. sphericalToCartesian3D
      // still accepts it, and the point wraps over the pole.
      return sphericalToCartesian3D(about,(azimuthToPoint3D(about,pnt) + azimuth),(altitudeToPoint3D(about,pnt) + altitude),about.dist(pnt), result);
    }
    return result;
  }

  /** Converts a point from Spherical to Cartesian coordinates
   * @param azimuth The angle along the X-Y plane
   * @param altitude The angle up from the X-Y plane
   * @param radius The distance from 0,0,0 to the point
   * @param result(optional) A PVector in which to store the result
   * @return The location of point 'pnt' in cartesian coordinates
   */
  public static PVector sphericalToCartesian3D(float azimuth, float altitude, float radius, PVector result) {
    if (null == result) result = new PVector();
    float cosAzi = cos(azimuth);
    float sinAzi = sin(azimuth);
    float cosAlt = cos(altitude);
    float sinAlt = sin(altitude);
    float x = radius * cosAlt;
    result.set(x * cosAzi, x * sinAzi, radius * sinAlt);
    return result;
  }

  /** Converts a point relative to a 0,0 origin, from Spherical to Cartesian coordinates.
   * @param center Where the sphere is centered.
   * @param azimuth The angle along the X-Y plane.
   * @param altitude The angle up from the X-Y plane.
   * @param radius The distance from the center to the point.
   * @param result(optional) A PVector in which to store the result.
   * @return The location of point 'pnt' in cartesian coordinates
   */
  public static PVector sphericalToCartesian3D(PVector center, float azimuth, float altitude, float radius, PVector result) {
    if (null == result) result = new PVector();
    float cosAzi = cos(azimuth);
    float sinAzi = sin(azimuth);
    float cosAlt = cos(altitude);
    float sinAlt = sin(altitude);
    float x = radius * cosAlt;
    result.set(x * cosAzi + center.x, x * sinAzi + center.y, radius * sinAlt + center.z);
    return result;
  }



  /** Finds the intersection point of a line (p1,p2) and a plane defined by Ax + By + Cz + d = 0
   * @param p1,p2 The line endpoints
   * @param A,B,C,D The plane coefficients
   * @param result (optional) Where to store the intersection point
   * @return The plane-line intersection point
   */
  public static PVector intersectPlane3D(PVector p1, PVector p2, float A, float B, float C, float D, PVector result) {
    if (result == null) result = new PVector();
    // t solves the equation A(p1 + t(p2 − p1)) + … + D = 0. t falls in 0..1 only when the crossing
    // lies between p1 and p2. A line parallel to the plane leaves the value of t up to safeDivide.
    float top = -(A * p1.x) - B * p1.y - C * p1.z - D;
    float bot = (A * p2.x) - (A * p1.x) + ((B * p2.y) - (B * p1.y)) + ((C * p2.z) - (C * p1.z));
    float t = safeDivide(top,bot);
    result.x = (t * (p2.x - p1.x)) + p1.x;
    result.y = (t * (p2.y - p1.y)) + p1.y;
    result.z = (t * (p2.z - p1.z)) + p1.z;
    return result;
  }

  /** Find the point on the surface of a sphere where a line (lineFrom,lineTo) is tangent
   * @param lineFrom,lineTo The line segment [lineFrom,lineTo]
   * @param center Center of the sphere
   * @param radius Radius of sphere
   * @param result, (optional) Where to place the tangent point
   */
  public static PVector tangentToSphere3D(PVector lineFrom, PVector lineTo, PVector center, float radius, PVector result) {
    if (null == result) result = new PVector();
    PVector vecRay = PVector.sub(lineTo, lineFrom, null);
    PVector vecCenter = PVector.sub(center, lineFrom, null);
    // This removes from vecCenter its projection onto the ray, leaving the perpendicular from the
    // line to the center. A zero-length ray divides by zero here.
    PVector direction = PVector.sub(vecCenter, PVector.mult(vecRay, (PVector.dot(vecCenter, vecRay) / (vecRay.mag() * vecRay.mag()))));
    PVector towards = PVector.sub(center, direction, null);
    // The point is taken radius units from the center, moving directly toward the line.
    moveTowards3D(center,towards,radius,result);
    return result;
  }

  /** Finds a the intersection point between a line (from,to) and a sphere
   * by substituting the line equation into the sphere equation
   * and solving the resulting quadratic for t
   * @param from,to The line segment [from,to]
   * @param center Center of the sphere
   * @param radius Radius of the sphere
   * @param closest true for the closest of two intersection points, false for the farthest
   * @param result, (optional) Where to place the intersection point
   * @return True when there is an intersection point, false otherwise
   */
  public static boolean intersectSphere3D(PVector from, PVector to, PVector center, float radius, boolean closest, PVector result) {
    PVector dp = new PVector((to.x - from.x), (to.y - from.y), (to.z - from.z));
    //calculate the equation in quadratic form:
    float a = (dp.x*dp.x) + (dp.y*dp.y) + (dp.z*dp.z);
    float b = ((2)*((dp.x * (from.x - center.x)) + (dp.y * (from.y - center.y)) + (dp.z * (from.z - center.z))));
    // c expands |from − center|² − r² term by term.
    float c = ((center.x * center.x) + (center.y * center.y) + (center.z * center.z));
    c = c + ((from.x * from.x) + (from.y * from.y) + (from.z * from.z));
    c = c - ((2) * ((center.x * from.x) + (center.y * from.y) + (center.z * from.z)));
    c = c - (radius*radius);
    float bb_4ac = b * b - ((4)*(a * c));
    // A zero-length segment (a ≈ 0) or a negative discriminant means there is no solution. In both
    // cases result is left untouched.
    if (abs(a) < Epsilon || (bb_4ac) < 0.0f) {
      return false;
    } else {
      float mu1 = (-b + sqrt((bb_4ac)))/((2) * a);
      float mu2 = (-b - sqrt((bb_4ac)))/((2) * a);
      // The roots are the line parameters. 'closest' picks the smaller one, which is the entry
      // point along from-to, and the other choice picks the exit point. Roots outside 0..1 are
      // still accepted, so the hit may lie beyond the segment.
      if (!closest && mu2 > mu1) {
        mu1 = mu2;
      }
      if (closest && mu2 < mu1) {
        mu1 = mu2;
      }
      // result may be null when only the yes-or-no answer is wanted.
      if (null != result) {
        result.x = from.x + mu1 * dp.x;
        result.y = from.y + mu1 * dp.y;
        result.z = from.z + mu1 * dp.z;
      }
    }
    return true;
  }

  /** Tests whether the triangle (pt1,pt2,pt3) winds the same way as the given normal.
   * Returns false when the cross product points away from the normal.
   */
  private static boolean clockwiseWinding(PVector pt1, PVector pt2, PVector pt3, PVector normal) {
    //Compute cross product det(3D) of (pt1 - pt2) and (pt1 - pt3)
    float testI = ((pt2.y - pt1.y) * (pt3.z - pt1.z)) - ((pt3.y - pt1.y) * (pt2.z - pt1.z));
    float testJ = ((pt2.z - pt1.z) * (pt3.x - pt1.x)) - ((pt3.z - pt1.z) * (pt2.x - pt1.x));
    float testK = ((pt2.x - pt1.x) * (pt3.y - pt1.y)) - ((pt3.x - pt1.x) * (pt2.y - pt1.y));
    float dotProduct = (testI * normal.x) + (testJ * normal.y) + (testK * normal.z);
    // A zero dot product, as for a degenerate triangle or a perpendicular normal, counts as the
    // right winding.
    if (dotProduct < 0f) {
      return false; // wrong winding
    } else {
      return true; // right winding
    }
  }

  /** Optimized intersection of a HitTest3D ray with a triangle */
  public static boolean intersectTriangle3D(lib3D.HitTestRay3D ray, PVector pt0, PVector pt1, PVector pt2, PVector hitPt) {
      // This delegates using the ray's start position and its direction vector.
      return intersectTriangle3D(ray.m_pStartPos, ray.m_pDirectionVector, pt0, pt1, pt2, hitPt);
  }

  //------------------------------------------------------------------------------------------------------------------------
  public static boolean intersectTriangle3D(PVector rayOrigin, PVector rayDirection, PVector pt0, PVector pt1, PVector pt2, PVector hitPt)
  {
    float   dx1          = (pt1.x - pt0.x);
    float   dy1          = (pt1.y - pt0.y);
    float   dz1          = (pt1.z - pt0.z);
    float   dx2          = (pt2.x - pt1.x);
    float   dy2          = (pt2.y - pt1.y);
    float   dz2          = (pt2.z - pt1.z);
    // Unnormalized normal from the cross product of edges pt0->pt1 and pt1->pt2; its direction
    // follows the vertex order, which the winding tests below depend on.
    PVector normalVec    = new PVector(dy1 * dz2 - dz1 * dy2, dz1 * dx2 - dx1 * dz2, dx1 * dy2 - dy1 * dx2);
    float   dotProduct   = normalVec.x * rayDirection.x + normalVec.y * rayDirection.y + normalVec.z * rayDirection.z;
    float   r            = 0.0F;

    // A ray parallel to the triangle's plane (normal·direction close to zero) has no single hit
    // point and is reported as a miss; hitPt is left untouched.
    if (!veryClose(dotProduct, 0.0F))
       {
         // Ray/plane parameter: r = -(n·(origin - pt0)) / (n·dir). The denominator is the same dot
         // product tested above, so it is never near zero here. With n = (0,0,1), origin z = 10,
         // pt0 z = 0 and dir = (0,0,-1), r = 10 and the hit point lies 10 units along the ray.
         r = -(normalVec.x * (rayOrigin.x - pt0.x) + normalVec.y * (rayOrigin.y - pt0.y) + normalVec.z * (rayOrigin.z - pt0.z))/
             (normalVec.x * rayDirection.x + normalVec.y * rayDirection.y + normalVec.z * rayDirection.z);
         // A negative r puts the plane behind the ray origin, so only hits in front of the origin
         // count.
         if (r < 0.0F)
         {
           // Not the correct algebraic sign;
           return false;
         } else {
           hitPt.set(rayOrigin.x + rayDirection.x * r, rayOrigin.y + rayDirection.y * r, rayOrigin.z +  rayDirection.z * r);
           // The hit point is inside only when it lies on the same side of all three edges
           // relative to the normal. hitPt is already written even when this test fails, so
           // callers must check the return value before using it.
           if ( clockwiseWinding(pt0, pt1, hitPt, normalVec) && clockwiseWinding(pt1, pt2, hitPt, normalVec) && clockwiseWinding(pt2, pt0, hitPt, normalVec))
           {
             return true;
           }
         }
       }
     return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public static boolean insideTriangle3D(PVector hitPt, PVector ptNormal, PVector pt0, PVector pt1, PVector pt2)
  {
    // Same edge-side test as intersectTriangle3D, for a point already known to be on the
    // triangle's plane; ptNormal must be oriented consistently with the vertex order.
    if ( clockwiseWinding(pt0, pt1, hitPt, ptNormal) && clockwiseWinding(pt1, pt2, hitPt, ptNormal) && clockwiseWinding(pt2, pt0, hitPt, ptNormal))
    {
      return true;
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawLine3D(PVector p1, PVector p2)
  {
    m_pCanvas.line(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Simple arrow pointer used for 2D
  //
  public void drawArrowPointer2D(PVector from, PVector to, ArrowPointerStyle style)
  {
    float       xDiff;
    float       yDiff;
    PVector     begin    = new PVector();
    ARROW_STYLE theStyle = null;


    // A null style gets defaults, and negative size or gap means "derive from the point size". The
    // passed style object is changed in place by these settings.
    if (style == null) style = new ArrowPointerStyle();
    if (style.getSize() < 0.0F)  style.setSize(5.0f * getAbsolutePointSize());
    if (style.getGap() < 0.0F)   style.setGap(2.5f * getAbsolutePointSize());
    float arrowOffset = style.getOffset();

    begin.set(from.x, from.y, from.z);
    xDiff = abs(to.x - from.x);
    yDiff = abs(to.y - from.y);
    theStyle = style.getStyle();

    switch (theStyle)
    {
      case Linear:
      case SimpleCurve:
      case DoubleCurve:
        // The offset is applied along the dominant screen axis of from->to, giving the bend point
        // for the Linear, SimpleCurve and DoubleCurve styles.
        if (xDiff >= yDiff)
        {
          if (to.x < from.x) begin.x -= arrowOffset;
          else begin.x += arrowOffset;
        } else {
          if (to.y < from.y) begin.y -= arrowOffset;
           else begin.y += arrowOffset;
        }
        break;
      default:
        break;
    }
    drawArrowPointer3D(from, begin, to, style.getSize(), style.getGap(), theStyle, false);
  }

  public void drawArrowPointer3D(PVector from, PVector towards, PVector to, float arrowSize, float arrowGap, ARROW_STYLE style, boolean dynamic)
  {
    PVector p1 = new PVector();
    PVector p2 = new PVector();
    PVector p3 = new PVector();
    PVector p4 = new PVector();
    float   xDiff;
    float   yDiff;
    float   minSize;

    switch (style)
    {
      case DoubleCurve:
        p2.set(from.x, from.y, from.z);
        break;

      case Linear:
      case SimpleCurve:
        p2.set(towards.x, towards.y, towards.z);
        break;

      case Linear45deg:
        xDiff = abs(to.x - from.x);
        yDiff = abs(to.y - from.y);
        // For Linear45deg the bend point is recomputed here, overwriting the caller's [towards].
        // The final leg is at least 1.25 arrow sizes plus the gap long, so the head never overlaps
        // the bend.
        minSize = arrowSize * 1.25F + arrowGap;
        if (xDiff >= yDiff)
        {
          if (from.x < to.x)
              towards.set(to.x - max(yDiff, minSize), from.y, from.z);
            else
              towards.set(to.x + max(yDiff, minSize), from.y, from.z);
        } else if (from.y < to.y)
            towards.set(from.x, to.y - max(xDiff, minSize), from.z);
          else
            towards.set(from.x, to.y + max(xDiff, minSize), from.z);
        p2.set(towards.x, towards.y, towards.z);
        break;

        default:
          break;
    }

    // Points along the line near [to] used for the arrow head
    // Also individual segments are needed to draw bezier arrows
    //
    extendLine3D(p2, to, -arrowGap, p4);
    extendLine3D(p2, p4, -arrowSize, p1);
    extendLine3D(p2, p4, -(arrowSize * .9F), p3);

    PVector crossProduct = new PVector();
    if (!dynamic)
    {
       // Use a point above p2 along the z axis to determine the up direction
       //
       crossProductAsNormalizedVector3D(p2, p4, new PVector(p2.x, p2.y, p2.z + 1000.0F), crossProduct);
    } else {
      //  Uses the camera position to find a vector perpendicular to the line
      //
      crossProductAsNormalizedVector3D(p2, p4, View.getCameraPosition(), crossProduct);
    }
    // The wings spread 25% of the arrow size on each side of the shaft.
    crossProduct.mult(arrowSize * .25F);

    pushStyle();
    canvasStrokeWeight(1.0F);
    m_pCanvas.noFill();
    switch (style)
    {
      case Linear:
        drawLine3D(from, towards);  // Its a bent line
        drawLine3D(towards, p4);
        break;
      case Linear45deg:
        drawLine3D(from, towards);  // Its a bent line
        drawLine3D(towards, p4);
        break;
      case SimpleCurve:
        m_pCanvas.bezier(from.x, from.y, from.z,
                      towards.x, towards.y, towards.z,
                      towards.x, towards.y, towards.z,
                      p3.x, p3.y, p3.z);
            break;
      case DoubleCurve:  // bezier curve like a line sweep
        PVector halfWay = new PVector();
        interpolate3D(from, to, 0.4F, halfWay);
        m_pCanvas.bezier(from.x, from.y, from.z,
                      towards.x, towards.y, towards.z,
                      halfWay.x, halfWay.y, halfWay.z,
                      p3.x, p3.y, p3.z);
            break;
      default:
            break;
    }

    m_pCanvas.noStroke();
    m_pCanvas.fill(m_pCanvas.strokeColor);
    // The head is drawn as two triangles, tip->wing->notch and tip->notch->other wing, filled in
    // the stroke colour so it matches the line.
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    m_pCanvas.vertex(p4.x, p4.y, p4.z);
    // p2 is reused as scratch for the wing points at this stage; its earlier value is no longer
    // needed.
    p2.set(p1.x + crossProduct.x, p1.y + crossProduct.y, p1.z + crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(p4.x, p4.y, p4.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p2.set(p1.x - crossProduct.x, p1.y - crossProduct.y, p1.z - crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Draws a line with an arrow head at [to], oriented towards the camera.
  public void drawArrow3D(PVector from, PVector to, float arrowSize)
  {
    PVector p1 = new PVector();
    PVector p2 = new PVector();
    PVector p3 = new PVector();

    // Points along the line near [to] used for the arrow head
    //
    extendLine3D(from, to, -arrowSize, p1);
    extendLine3D(from, to, -(arrowSize * .9F), p3);

   //  Uses the camera position to find a vector perpendicular to the line
   //
    PVector crossProduct = new PVector();
    crossProductAsNormalizedVector3D(from, to, View.getCameraPosition(), crossProduct);
    crossProduct.mult(arrowSize * .30F);

    pushStyle();
    drawLine3D(from, to);
    m_pCanvas.noStroke();
    m_pCanvas.fill(m_pCanvas.strokeColor);
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    m_pCanvas.vertex(to.x, to.y, to.z);
    p2.set(p1.x + crossProduct.x, p1.y + crossProduct.y, p1.z + crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p2.set(p1.x - crossProduct.x, p1.y - crossProduct.y, p1.z - crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }


  //------------------------------------------------------------------------------------------------------------------------
  public void drawArrow2D(PVector from, PVector to, float arrowSize)
  {
    float       distance = from.dist(to);
    float       wingOffset = arrowSize * .25F;
    PolarMatrix3D matrix = new PolarMatrix3D(from, to);
    // Geometry is built along +z from [from] and then rotated onto from->to by the polar matrix.
    // p3 is the notch at 0.9 of the arrow size back from the tip.
    PVector     p1 = new PVector(from.x, from.y, from.z + (distance - arrowSize * .9F));
    PVector     p2 = new PVector();
    PVector     p3 = new PVector();

    matrix.rotate(p1, from, p3);
    p1.set(from.x, from.y, from.z + (distance - arrowSize));
    drawLine3D(from, to);
    pushStyle();
    canvasStrokeWeight(1.0F);
    m_pCanvas.fill(m_pCanvas.strokeColor);
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    // The wing x offsets are applied in the unrotated frame, before the rotation.
    p1.x = from.x + wingOffset;
    matrix.rotate(p1, from, p2);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p1.x = from.x - wingOffset;
    matrix.rotate(p1, from, p2);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSphere3D(float x, float y, float z, float radii)
  {
    m_pCanvas.pushMatrix();
    m_pCanvas.translate(x, y, z);
    // The stroke flag is saved and restored directly, because sphere() is drawn without an outline
    // and the caller's stroke setting must be kept.
    boolean stroke = m_pCanvas.stroke;
    m_pCanvas.noStroke();
    m_pCanvas.sphere(radii);
    m_pCanvas.stroke = stroke;
    m_pCanvas.popMatrix();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSphere3D(PVector center, float radii)
  {
    if (center != null)
    {
      drawSphere3D(center.x, center.y, center.z, radii);
    }
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawBox3D(float x, float y, float z, float radii)
  {
    // radii is a half-extent: the box spans center ± radii on every axis, so the shape is a cube
    // of side 2*radii.
    final float x1 = x + radii;
    final float y1 = y + radii;
    final float z1 = z + radii;
    x -= radii;
    y -= radii;
    z -= radii;

    // Box drawn as quads, one per face
    //
    m_pCanvas.beginShape(PConstants.QUADS);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.endShape();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawBox3D(PVector center, float radii)
  {
    if (center != null)
    {
      drawBox3D(center.x, center.y, center.z, radii);
    }
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Fills the random number cache from the given seed (only when the seed changes)
  //
  protected void seedRandomNumberCache(int seedValue)
  {
    // The cache is only regenerated when the seed changes; repeated calls with the same seed just
    // rewind the read position.
    if (seedValue != m_iRandomNumberSeedValue)
    {
        m_pApplet.randomSeed(seedValue);
        m_iRandomNumberSeedValue = seedValue;
        // All 64 slots are refilled from the new seed, so the same seed always yields the same
        // jitter pattern and the lines stay still between refreshes.
        for (int i = 0; i < 64; i++)
        {
          m_afRandomNumberCache[i] = m_pApplet.random(-1.0F, 1.0F);
        }
    }
    // Reading restarts at the current refresh index, so every redraw with the same seed replays
    // the same numbers until isRedrawRequired advances the index.
    m_iRandomNumberCacheIndex = m_iSketchinessRefreshIndex;
  }

  //------------------------------------------------------------------------------------------------------------------------
  protected float getRandomNumberFromCache()
  {
    // Pre-increment wraps within 0..63, so the first read after seeding returns the slot after the
    // refresh index.
    if (++m_iRandomNumberCacheIndex >= 64) m_iRandomNumberCacheIndex = 0;
    return m_afRandomNumberCache[m_iRandomNumberCacheIndex];
  }

  //------------------------------------------------------------------------------------------------------------------------
  public int getSketchinessRefreshRate()
  {
    return m_iSketchinessRefreshRate;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Used to control the rendering jitters
  //
  public lib3D setSketchinessRefreshRate(int frames)
  {
    // A rate of 0 turns periodic wiggling off; rates are capped at 32 frames. Counters reset so
    // the new rate starts from a clean cycle.
    m_iSketchinessRefreshRate = constrain(frames, 0, 32);
    m_iSketchinessRefreshCount = 0;
    m_iSketchinessRefreshIndex = 0;
    return this;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // This control when the model and sketchy lines need to wiggle.
  //
  protected boolean isRedrawRequired()
  {
    // Wiggling only happens when sketch lines are shown and the stroke weight is above a near-zero
    // threshold; otherwise no redraw is ever requested.
    if ( (m_iSketchinessRefreshRate > 0) && DisplaySettings.getShowSketchLines() && (DisplaySettings.getStrokeWeight() > Epsilon))
    {
      // Returns true once every m_iSketchinessRefreshRate calls. With a rate of 4, calls 4, 8, 12
      // and so on return true.
      if (++m_iSketchinessRefreshCount >= m_iSketchinessRefreshRate)
      {
        // Shifting the start index by one changes which cached numbers each line reads, making the
        // lines move without reseeding the random generator.
        if (++m_iSketchinessRefreshIndex >= 64) m_iSketchinessRefreshIndex = 0;
        m_iSketchinessRefreshCount = 0;
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex beyond [to], along the direction from [from]
  //
  public void extendAndAddVertex(PVector from, PVector to)
  {
    // pTmpVec is shared scratch state, so these helpers are not reentrant; from and to must differ
    // or normalize leaves a zero vector and the vertex sits on [to].
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(to.x + pTmpVec.x * m_fViewModifiedLineExtension, to.y + pTmpVec.y * m_fViewModifiedLineExtension, to.z + pTmpVec.z * m_fViewModifiedLineExtension);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex the given distance beyond [to], along the direction from [from]
  //
  public void extendAndAddVertex(PVector from, PVector to, float distance)
  {
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(to.x + pTmpVec.x * distance, to.y + pTmpVec.y * distance, to.z + pTmpVec.z * distance);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex the given distance from [from], towards [to]
  //
  public void moveAndAddVertex(PVector from, PVector to, float distance)
  {
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(from.x + pTmpVec.x * distance, from.y + pTmpVec.y * distance, from.z + pTmpVec.z * distance);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Lines to & from the model plane.
  //
  public void drawExtendedDraftingLine3D(PVector from, PVector to)
  {
    int   currentStrokeColor         = m_pCanvas.strokeColor;
    float distance;

    // Model line first ....
    m_pCanvas.vertex(from.x, from.y, from.z);
    m_pCanvas.vertex(  to.x, to.y, to.z);

    // Project draft lines in both directions ...
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    // The draft extension grows with the line length relative to the model extents but never drops
    // below the base extension. A 40-unit line with extents of 100 gives 75 * 2 = 150.
    distance = max(m_fViewModifiedLineExtension, m_fViewModifiedLineExtension * ((5.0F * pTmpVec.mag())/m_fModelExtentsDistance));
    pTmpVec.normalize();
    // These vertices are added in pairs inside a shape begun by the caller; the stroke colour
    // changes between vertices so the projected draft lines are drawn transparent, then the
    // caller's colour is restored for the closing vertex.
    m_pCanvas.vertex(from.x, from.y, from.z);
    m_pCanvas.stroke(DisplaySettings.getTransparentDraftOutlineColor());
    m_pCanvas.vertex(from.x - pTmpVec.x * distance, from.y - pTmpVec.y * distance, from.z - pTmpVec.z * distance);
    m_pCanvas.vertex( to.x + pTmpVec.x * distance, to.y + pTmpVec.y * distance, to.z + pTmpVec.z * distance);
    m_pCanvas.stroke(currentStrokeColor);
    m_pCanvas.vertex(  to.x, to.y, to.z);

  }


  //------------------------------------------------------------------------------------------------------------------------
  // Draws a jittered line made of short segments, using the cached random numbers.
  //
  public void drawSketchLine3D(PVector p1, PVector p2)
  {
    float inc      =  m_fViewModifiedLineSegmentSize;
    float f        = p1.dist(p2);
    float stop;
    // inc becomes a fraction of the line length. A 1000-unit line with a 250 segment size gives
    // inc = 0.25, so points fall at 0.25, 0.5 and 0.75. Lines no longer than one segment get a
    // single midpoint at 0.5.
    if (f > inc) inc /= f;
    else inc = 0.5F;

    m_pCanvas.beginShape();
    // A short overshoot before p1, scaled by the zoom-relative point size, gives the hand-drawn
    // look at the start; the matching one at the end is added after p2.
    extendAndAddVertex(p2, p1, getZoomRelativePointSize());

    // Endpoints get only 20% of the jitter so the line stays anchored near its true ends, while
    // interior points wander fully.
    m_pCanvas.vertex(p1.x + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p1.y + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p1.z + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter));
    // Stopping at 1 - 0.1*inc keeps an accumulated float step just under 1.0 from adding an extra
    // vertex on top of the p2 endpoint.
    stop = 1.0F - 0.1F * inc;

    PVector vector = new PVector(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);

    // stop is not strictly 1.0 due to floating point arithmetic
    for (f = inc; f < stop; f += inc)
    {
      m_pCanvas.vertex(p1.x + f * vector.x + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter),
                    p1.y + f * vector.y + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter),
                    p1.z + f * vector.z + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter));
    }
    m_pCanvas.vertex(p2.x + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p2.y + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p2.z + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter));

    extendAndAddVertex(p1, p2, getZoomRelativePointSize());
    m_pCanvas.endShape();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSpecialArrow3D(PVector from, PVector to, float arrowSize, boolean flat)
  {
    // Fish bone style arrow. Points to [to].... " >----"
    //
    float   len      = from.dist(to);
    // Wings spread along local x when flat or looking down, otherwise along local y, so the
    // fishbone faces the viewer.
    boolean yAxis    = flat || View.isLookingDown();

    // Line nearly parallel to the Z axis: choose the axis from the view's major horizontal axis
    //
    if ((abs(to.x - from.x) + abs(to.y - from.y)) < 0.1F) yAxis = (View.getMajorHorizontalAxis() == PLANE_AXIS.YZ);

    PolarMatrix3D  matrix   = new PolarMatrix3D(from, to);
    // Points are laid out along local +z from [from] and rotated onto the line; p1 sits three
    // arrow sizes back from the tip.
    PVector        p1       = new PVector(from.x, from.y, from.z + (len - arrowSize * 3.0F));
    PVector        p2       = new PVector();
    PVector        pt       = new PVector();

    m_pCanvas.beginShape();
    m_pCanvas.vertex(to.x, to.y, to.z);

    if (yAxis) p2.set(p1.x - 1.5F * arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y - 1.5F * arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x - arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y - arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    // Two identical tail vertices: the outline turns at the same point.
    if (yAxis) p2.set(from.x - arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y - arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(from.x - arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y - arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(from.x + arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y + arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x + arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y + arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x + 1.5F * arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y + 1.5F * arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);
    m_pCanvas.endShape(PConstants.CLOSE);
  }


  /*======================================================================================
   *       METHOD: drawCompass
   *     RETURNS: void
   draw a compass ring of the specified radius at the center, rotated to face the direction if one is provided
   *-------------------------------------------------------------------------------------*/
  public void drawCompass(PVector center, PVector direction, float radii)
    {
    float wd = 0.975f;
    // The table is built on first use and reused for every later call; it is in unit size, and the
    // scale(radii) below sizes it.
    if (m_aCompassPts == null)
      {
      // Index layout: 0..36 hold the unit circle points over 0..180 degrees at 5 degree steps, and
      // 37..73 hold the matching inner tick ends, so entry i pairs with entry i + 37.
      m_aCompassPts = new PVector[74];
      float inc = PI / 36;        // 5 degrees
      for (int i = 0; i <= 36; i++)
        {
        float angle = i * inc;
        // Every third spoke (every 15 degrees) gets a longer tick at 0.95 of the radius; the
        // others stop at 0.975, so the outer circle reads with major and minor marks.
        float fraction = ((i % 3 == 0) ? 0.95f : wd);
        m_aCompassPts[i + 37] = new PVector(fraction * sin(angle), fraction * cos(angle), 0.f);
        m_aCompassPts[i] = new PVector(sin(angle), cos(angle), 0.f);
        }
      }
    boolean xAxis = View.isLookingDown();
    // A direction that is almost vertical (|x| + |y| under 0.1) gives no useful azimuth, so the
    // choice of drawing plane falls back to the view's major horizontal axis.
    if (direction != null && abs(direction.x) + abs(direction.y) < 0.1f)
      xAxis = (View.getMajorHorizontalAxis() == PLANE_AXIS.YZ);

    m_pCanvas.pushMatrix();
    m_pCanvas.translate(center.x, center.y, center.z);    // move to the destination location coordinates
    m_pCanvas.scale(radii);
    // normalize lineweight for scaling, as drawText3D does
    float lineWeight = m_pCanvas.strokeWeight;
    m_pCanvas.strokeWeight(lineWeight / radii);

    if (direction != null)
      {
      PVector pt = new PVector(direction.x, direction.y, direction.z);
      pt.add(center);

      // avoid rotates unless required
      float azimuth = azimuthToPoint3D(center, pt);
      float altitude = altitudeToPoint3D(center, pt);
      if (!veryClose(azimuth, 0.f))
        m_pCanvas.rotateZ(azimuth);
      if (!veryClose(altitude, 0.f))
        m_pCanvas.rotateY(-altitude);
      }

    m_pCanvas.beginShape();
    // With xAxis true the ring is laid in the XY plane; otherwise the stored y value goes into Z
    // and the ring stands in the XZ plane.
    if (xAxis)
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(m_aCompassPts[i].x, m_aCompassPts[i].y, 0.f);
      else
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(m_aCompassPts[i].x, 0.f, m_aCompassPts[i].y);
    m_pCanvas.endShape(CLOSE);
    m_pCanvas.beginShape();
    if (xAxis)
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(0.97f * m_aCompassPts[i].x, 0.97f * m_aCompassPts[i].y, 0.f);
      else
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(0.97f * m_aCompassPts[i].x, 0.f, 0.97f * m_aCompassPts[i].y);
    m_pCanvas.endShape();
    // Inner rings at 0.8, 0.6, 0.4 and 0.2 of the radius. In float, 0.2 minus 0.2 may leave a tiny
    // positive rest, which would add one more, almost zero-sized ring.
    for (float ring = 0.8f; ring > 0.f; ring -= 0.2f)
      {
      m_pCanvas.beginShape(LINES);
      if (xAxis)
        for (int i = 0; i <= 36; i++)
          m_pCanvas.vertex(ring * m_aCompassPts[i].x, ring * m_aCompassPts[i].y, 0.f);
        else
        for (int i = 0; i <= 36; i++)
          m_pCanvas.vertex(ring * m_aCompassPts[i].x, 0.f, ring * m_aCompassPts[i].y);
      m_pCanvas.endShape();
      }

    m_pCanvas.beginShape(LINES);
    if (xAxis)
      {
      // Spokes 1..35 only; the end points at 0 and 180 degrees get no tick.
      for (int i = 1; i < 36; i++)
        {
        m_pCanvas.vertex(m_aCompassPts[i + 37].x, m_aCompassPts[i + 37].y, 0.f);
        m_pCanvas.vertex(m_aCompassPts[i].x, m_aCompassPts[i].y, 0.f);
        }
      }
    else
      {
      for (int i = 1; i < 36; i++)
        {
        m_pCanvas.vertex(m_aCompassPts[i + 37].x, 0.f, m_aCompassPts[i + 37].y);
        m_pCanvas.vertex(m_aCompassPts[i].x, 0.f, m_aCompassPts[i].y);
        }
      }
    m_pCanvas.endShape();
    m_pCanvas.popMatrix();
    m_pCanvas.strokeWeight(lineWeight);
    }

  public String getRadialDimensionFormat()
    {
    return m_sRadialDimensionFormat;
    }
  public void setRadialDimensionFormat(String format)
    {
    // A null or empty format is ignored and the current format stays.
    if (format == null || format.length() == 0)
      return;
    m_sRadialDimensionFormat = format;
    }

  public float getDimensionTextSizeInModelUnits()
    {
    float txtSize = DisplaySettings.getDimensionTextSize3D();
    // A negative setting means a size in absolute point units, so its sign is flipped; a positive
    // one scales the relative point size. For example -2 gives 2 * absolute point size.
    return txtSize < 0.f ? -txtSize * getAbsolutePointSize() : txtSize * getRelativePointSize();
    }
  public float getDimensionOffsetInModelUnits()
    {
    return getDimensionTextSizeInModelUnits() + getRelativePointSize() +  DisplaySettings.getDraftOutlineExtension();
    }


  public void drawRadialDimension(final PVector center, final PVector from, final PVector to, final float radii, boolean drawLines)
    {
    float ptSize = getRelativePointSize();
    float txtSize = getDimensionTextSizeInModelUnits();
    float overShoot = txtSize;
    pushStyle();
    m_pCanvas.noFill();
    if (drawLines)
      {
      m_pCanvas.beginShape(LINES);

      // draw the radial lines from the center to the from and to points
      extendAndAddVertex(from, center, -overShoot);
      extendAndAddVertex(center, from);
      extendAndAddVertex(to, center, -overShoot);
      extendAndAddVertex(center, to);

      m_pCanvas.endShape();
      }

    // get the angle between the points, internal angle between them is the dimensioned angle
    PVector crossProduct = new PVector();
    float angle = angleBetweenPoints3D(center, from, to, crossProduct);

    float distance1 = center.dist(from);
    float distance2 = center.dist(to);
    float distance3 = from.dist(to);

    // Straight (PI) or zero angles, a radius within one point size of zero, or coincident points
    // give no usable rotation plane or arc, so nothing beyond the optional radial lines is drawn.
    if (veryClose(angle, PI, 0.001F)  || veryClose(angle, 0.f, 0.001F) || veryClose(radii, 0.f, getRelativePointSize()) ||
      distance1 < Epsilon  || distance2 < Epsilon || distance3 < Epsilon)
      {
      popStyle();
      return;    // impossible to find an angle between the points
      }

    m_pCanvas.pushMatrix();
    m_pCanvas.translate(center.x, center.y, center.z);
    crossProduct.normalize();      // convert the cross product to a unit vector for the rotate axis function
    // The canvas is rotated so that the local Z maps onto the normal of the from/center/to plane;
    // rotateToXY is the inverse, and it maps world points into that local frame so the arc can be
    // drawn in the plane z = 0.
    m_pCanvas.applyMatrix(quaternionRotateAxis(Z_Axis, crossProduct, null));
    PMatrix3D rotateToXY = quaternionRotateAxis(crossProduct, Z_Axis, null);
    rotateToXY.translate(-center.x, -center.y, -center.z);

    float circumference = 2.f * radii;
    // Step angle in radians that gives an arc segment about as long as one point size: ptSize /
    // radius. For example, a radius of 50 with a point size of 1 gives 0.02 rad.
    float incAngle = ptSize / circumference * 2.f;
    if (veryClose(incAngle, 0.f))
      incAngle = PI / 72.f;     // 2.5 degrees if point size is 0
    int incCount = (int)(angle / incAngle);
    if (incCount < 0)
      incCount = 1;
    // midWay is counted in steps from startAngle and marks the middle of the arc, where the text
    // gap is left.
    int midWay = incCount / 2;

    PVector ptFrom = rotateToXY.mult(from, null);
    float startAngle = wrapAngleAtPI(azimuthToPoint3D(Origin, ptFrom));
    ptFrom.normalize();
    ptFrom.mult(radii);

    PVector ptTo = rotateToXY.mult(to, null);
    float stopAngle = wrapAngleAtPI(azimuthToPoint3D(Origin, ptTo));
    ptTo.normalize();
    ptTo.mult(radii);

    // The azimuths are wrapped to plus or minus PI. A difference greater than PI means the short
    // arc crosses the wrap, so one end is moved up by TWO_PI. For example, 170 and -170 degrees
    // become 170 and 190.
    if (abs(stopAngle - startAngle) > PI)
      {
      if (stopAngle < startAngle)
        stopAngle += TWO_PI;
      else
        startAngle += TWO_PI;
      }


    if (stopAngle < startAngle)
      incAngle = -incAngle;    // iterate in the opposite direction over the angle

    String txtStr = formatValue(radiansToDegrees(angle), m_sRadialDimensionFormat);
    float txtLongDim = txtStr.length() * txtSize;
    // Text runs along the chord only when the chord is more than twice the text length; otherwise
    // it follows the center ray.
    boolean alignTextWithAngle = (distance3 > 2.f * txtLongDim);              // if false align text with the ray from the center

    // gap in the dimension line from the midpoint
    int gapSize = ceil((alignTextWithAngle ? txtLongDim * 0.4f : txtSize) / (radii * abs(incAngle))) + 1;
    m_pCanvas.beginShape(LINES);
    // Four extra steps on each end make the arc overshoot the from and to rays a little.
    incCount = (int)abs((stopAngle - startAngle) / incAngle) + 4;
    // i advances by 2 and each pass draws one step-long segment, so the arc comes out dashed.
    for (int i = -4; i < incCount; i += 2)
      {
      if (i < midWay - gapSize || i > midWay + gapSize)
        {
        float ang = startAngle + i * incAngle;
        m_pCanvas.vertex(radii * cos(ang), radii * sin(ang), 0.f);
        ang += incAngle;
        m_pCanvas.vertex(radii * cos(ang), radii * sin(ang), 0.f);
        }
      }

    float gap = overShoot * 0.5f;
    
    // display the draft outlines
    if (DisplaySettings.getShowDraftOutline())
      gap += m_fViewModifiedLineExtension;
    
    // When the arc lies beyond a point, a line runs from near the center out past the arc.
    // Otherwise a short mark across the arc is drawn only when the radial lines are not drawn.
    if (radii > distance1)
    {
      extendAndAddVertex(ptFrom, Origin, -gap);
      extendAndAddVertex(Origin, ptFrom, overShoot);
    }
    else
    if (!drawLines)
    {
      extendAndAddVertex(Origin, ptFrom, -overShoot);
      extendAndAddVertex(Origin, ptFrom, overShoot);
    }

    if (radii > distance2)
    {
      extendAndAddVertex(ptTo, Origin, -gap);
      extendAndAddVertex(Origin, ptTo, overShoot);
    }
    else
    if (!drawLines)
    {
      extendAndAddVertex(Origin, ptTo, -overShoot);
      extendAndAddVertex(Origin, ptTo, overShoot);
    }

    m_pCanvas.endShape();

    overShoot *= 0.5f;
    if (DisplaySettings.getDimensionTick())
      {
      // draw ticks at the 2 ends of the dimension
      PolarMatrix3D matrix = new PolarMatrix3D(-QUARTER_PI, 0.f);
      float cosFrom = cos(startAngle);
      float sinFrom = sin(startAngle);
      float cosTo = cos(stopAngle);
      float sinTo = sin(stopAngle);

      PVector pt = new PVector();
      canvasStrokeWeight(DisplaySettings.getStrokeWeight()* 2.f);
      m_pCanvas.beginShape(LINES);
      pt.set((radii + overShoot) * cosFrom, (radii + overShoot) * sinFrom, 0.f);
      matrix.rotateAzi(pt, ptFrom, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);
      pt.set((radii - overShoot) * cosFrom, (radii - overShoot) * sinFrom, 0.f);
      matrix.rotateAzi(pt, ptFrom, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);

      matrix.set(QUARTER_PI, 0.f);
      pt.set((radii + overShoot) * cosTo, (radii + overShoot) * sinTo, 0.f);
      matrix.rotateAzi(pt, ptTo, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);
      pt.set((radii - overShoot) * cosTo, (radii - overShoot) * sinTo, 0.f);
      matrix.rotateAzi(pt, ptTo, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);

      m_pCanvas.endShape();
      if (drawLines)
        {
        m_pCanvas.noStroke();
        m_pCanvas.fill(m_pCanvas.strokeColor);
        drawSphere3D(Origin, overShoot);
        // noStroke cleared the stroke flag; setting it back directly turns stroking on again with
        // the old stroke color still in place.
        m_pCanvas.stroke = true;
        }
      }
    else
      {
      // draw dimension dots on the origin end points of the dimension
      m_pCanvas.noStroke();
      m_pCanvas.fill(m_pCanvas.strokeColor);
      if (drawLines)
        drawSphere3D(Origin, overShoot);
      drawSphere3D(ptFrom, overShoot);
      drawSphere3D(ptTo, overShoot);
      m_pCanvas.stroke = true;
      }

    m_pCanvas.popMatrix();    // unrotate

    // The arc end points are set again in world space, at radius radii along each ray, for placing
    // the text. This divides by distance1 and distance2, which the early return keeps nonzero.
    interpolate3D(center, to, radii / distance2, ptTo);      // stretch out to the text radial
    interpolate3D(center, from, radii / distance1, ptFrom);
    PVector ptMidWay = new PVector((ptFrom.x + ptTo.x) * 0.5f, (ptFrom.y + ptTo.y) * 0.5f, (ptFrom.z + ptTo.z) * 0.5f);
    // The chord midpoint lies inside the arc, so it is pushed out along the center ray until it
    // sits on the arc radius.
    extendLine3D(center, ptMidWay, radii - center.dist(ptMidWay), ptMidWay);

    canvasStrokeWeight(max(1.f, DisplaySettings.getStrokeWeight()));
    drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z,
      alignTextWithAngle ? azimuthToPoint3D(ptFrom, ptTo) : azimuthToPoint3D(center, ptMidWay), 
      alignTextWithAngle ? altitudeToPoint3D(ptFrom, ptTo) : altitudeToPoint3D(center, ptMidWay),
      CENTER, CENTER, DisplaySettings.getDimensionTextFollowsView());

    popStyle();
    }


public void drawLinearDimension(PVector from, PVector to, PVector up)
  {
  drawLinearDimension(from, to, up, getDimensionOffsetInModelUnits());
  }

public void drawLinearDimension(PVector from, PVector to, PVector up, float offset)
  {
    float distance = from.dist(to);   // distance is in the drawing file units
    // Lengths shorter than one relative point size are not dimensioned.
    if (distance < getRelativePointSize())
      return;   // no dimension will be drawn

    // The offset direction is perpendicular to both the measured line and up. When it is zero (up
    // is zero or parallel to the line), the call falls back to the planar XY version.
    PVector vecDirection = PVector.sub(to, from).cross(up);
    vecDirection.normalize();     // direction of the extensions from line

    // if the points are parallel then just draw easy 2d dimension
    if (up.mag() < Epsilon || vecDirection.mag() < Epsilon)
      {
      drawLinearDimension(from, to, offset, PLANE_AXIS.XY);
      }
    else
      {
      // 3d dimensioning
      float txtSize = getDimensionTextSizeInModelUnits();
      PVector ptMidWay = new PVector((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
      if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility())
        txtSize *=  View.getViewDistanceModifier(ptMidWay);    // take into account the view modifier
      String txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
      float txtWidthRelative = getVectorTextWidth(txtStr);
      float txtWidth = txtSize * (txtWidthRelative + 1.f);      // add one character width gap around text
      int vertAlign = CENTER;
      float overShoot = txtSize;

      // construct a rotation matrix to match the from and to points plus all indents
      float azimuth = azimuthToPoint3D(from, to);
      float altitude = altitudeToPoint3D(from, to);

      PVector vecOffset = new PVector(vecDirection.x, vecDirection.y, vecDirection.z);
      float dz = vecDirection.z * overShoot;
      vecOffset.mult(offset);

      // The line is too short for the text, so the text gets a vertical alignment code and the
      // dimension line is drawn without a gap.
      if (txtWidth > distance)                    // if the line is too short for the text then move the text off the line
        {
        vertAlign = BOTTOM;
        txtWidth = 0.f;
        }
      PVector pt = new PVector();

      // vector line parallel extension lines
      PVector ptFrom = new PVector(from.x, from.y, from.z);
      PVector ptTo = new PVector(to.x, to.y, to.z);

      // For lines that are near vertical (altitude within 0.1 of plus or minus HALF_PI), the tick
      // z offset is set to the full overshoot.
      if (veryClose(abs(altitude), HALF_PI, 0.1f))
        dz = overShoot;

      pushStyle();
      canvasStrokeWeight(1.f);
      m_pCanvas.stroke(DisplaySettings.getDimensionColor());
      m_pCanvas.noFill();

      m_pCanvas.beginShape(LINES);
      ptMidWay.add(vecOffset);
      ptFrom.add(vecOffset);
      ptTo.add(vecOffset);
      txtWidth /= 2.f;
      // Each half of the line runs from the edge of the text gap (half the text width from the
      // midpoint) out to one overshoot past the far end.
      moveAndAddVertex(ptMidWay, ptFrom, txtWidth);
      extendAndAddVertex(ptTo, ptFrom, overShoot);
      moveAndAddVertex(ptMidWay, ptTo, txtWidth);
      extendAndAddVertex(ptFrom, ptTo, overShoot);

      // With no offset there are no extension lines; short crossbars are drawn at each end in
      // their place.
      if (veryClose(offset, Epsilon))
        {
        float dx = vecDirection.x * overShoot;
        float dy = vecDirection.y * overShoot;
        m_pCanvas.vertex(ptFrom.x - dx, ptFrom.y - dy, ptFrom.z - dz);
        m_pCanvas.vertex(ptFrom.x + dx, ptFrom.y + dy, ptFrom.z + dz);
        m_pCanvas.vertex(ptTo.x - dx, ptTo.y - dy, ptTo.z - dz);
        m_pCanvas.vertex(ptTo.x + dx, ptTo.y + dy, ptTo.z + dz);
        }
      else
        {
        float gap = overShoot * 0.4f;
        
        // display the draft outlines
        if (DisplaySettings.getShowDraftOutline())
        {
          gap += m_fViewModifiedLineExtension;    
        }

        // extension lines
        moveAndAddVertex(from, ptFrom, gap);
        extendAndAddVertex(from, ptFrom, overShoot);
        moveAndAddVertex(to, ptTo, gap);
        extendAndAddVertex(to, ptTo, overShoot);
        }
      m_pCanvas.endShape();

      overShoot *= 0.4f;
      m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());
      if (DisplaySettings.getDimensionTick())
        {
        canvasStrokeWeight(DisplaySettings.getStrokeWeight()* 2.f);
        dz *= 0.3f;   // reduces the z component of the end marks
        PolarMatrix3D matrix = new PolarMatrix3D(azimuth, altitude);
        // tick marks
        m_pCanvas.beginShape(LINES);
        pt.set(ptFrom.x + overShoot, ptFrom.y - overShoot, ptFrom.z - dz);
        matrix.rotate(pt, ptFrom, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptFrom.x - overShoot, ptFrom.y + overShoot, ptFrom.z + dz);
        matrix.rotate(pt, ptFrom, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptTo.x + overShoot, ptTo.y - overShoot, ptTo.z - dz);
        matrix.rotate(pt, ptTo, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptTo.x - overShoot, ptTo.y + overShoot, ptTo.z + dz);
        matrix.rotate(pt, ptTo, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        m_pCanvas.endShape();
        }
      else
        {
        // draw sphere ends
        m_pCanvas.noStroke();
        m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
        drawSphere3D(ptFrom, overShoot);
        drawSphere3D(ptTo, overShoot);
        m_pCanvas.stroke = true;
        }

      canvasStrokeWeight(max(1.f, DisplaySettings.getStrokeWeight()));
      drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z, azimuth, altitude,
        CENTER, vertAlign, DisplaySettings.getDimensionTextFollowsView());
      popStyle();
      }
  }

public void drawLinearDimension(PVector from, PVector to, float offset)
  {
  drawLinearDimension(from, to, offset, PLANE_AXIS.XY);
  }

public void drawLinearDimension(PVector from, PVector to, float offset, PLANE_AXIS axis) {
    final float distance = from.dist(to);

    // Spans shorter than one point size are skipped, which also keeps coincident points from
    // producing a zero-length dimension.
    if (distance < getRelativePointSize())
      return;

    float txtSize = getDimensionTextSizeInModelUnits();
    PVector ptMidWay = new PVector(0.5f * (from.x + to.x), 0.5f * (from.y + to.y), 0.5f * (from.z + to.z));

    if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
      // In perspective the text is scaled by distance from the camera so labels far away stay
      // readable.
      txtSize *= View.getViewDistanceModifier(ptMidWay);
    }

    final String txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
    final float txtWidthRelative = getVectorTextWidth(txtStr);
    // The extra 1.0 adds one text size of padding, half on each side of the gap cut into the
    // dimension line.
    float txtWidth = txtSize * (txtWidthRelative + 1.0f);

    int vertAlign = CENTER;
    float azimuth = azimuthToPoint3D(from, to);
    float altitude = altitudeToPoint3D(from, to);

    float overShoot = txtSize;

    // text does not fit between the extension lines
    if (txtWidth > distance) {
      vertAlign = BOTTOM;
      txtWidth = 0f;
    }

    PVector vecOffset = new PVector();
    PVector vecMargin = new PVector();

    switch (axis) {
    case YZ:
      vecMargin.x = overShoot;
      // 0.707 is about cos 45 degrees, so in YZ and XZ the offset and margin are split evenly
      // between y and z and point diagonally.
      vecMargin.y = offset < 0f ? (overShoot * 0.707f) : (-overShoot * 0.707f);
      vecMargin.z = vecMargin.y;
      vecOffset.y = offset * 0.707f;
      vecOffset.z = offset * 0.707f;
      break;
    case XZ:
      vecMargin.x = overShoot;
      vecMargin.y = offset < 0f ? (-overShoot * 0.707f) : (overShoot * 0.707f);
      vecMargin.z = vecMargin.y;
      vecOffset.y = -offset * 0.707f;
      vecOffset.z = offset * 0.707f;
      break;
    default:
      if (View.isElevationView()) {
        vecMargin.x = overShoot;
        vecMargin.z = -abs(overShoot);
        vecOffset.z = -abs(offset);
      } else {
        vecMargin.x = overShoot;
        vecMargin.y = offset < 0f ? overShoot : -overShoot;
        vecOffset.y = -offset;
      }
    }

    pushStyle();
    m_pCanvas.pushMatrix();
    // Everything after this is drawn in a local frame where the dimension runs along +x from the
    // origin, so vertices use x = 0 and x = distance.
    m_pCanvas.translate(from.x, from.y, from.z);
    if (!veryClose(azimuth, 0f))
      m_pCanvas.rotateZ(azimuth);

    if (!veryClose(altitude, 0))
      m_pCanvas.rotateY(-altitude);

    canvasStrokeWeight(1f);
    m_pCanvas.stroke(DisplaySettings.getDimensionColor());
    m_pCanvas.noFill();
    m_pCanvas.beginShape(LINES);
    // The dimension line is drawn as two halves with a gap of txtWidth centred on midWay, each
    // half extended past its end by overShoot; with txtWidth zeroed the halves meet.
    PVector p1 = new PVector(vecOffset.x, vecOffset.y, vecOffset.z);
    PVector p2 = new PVector(vecOffset.x + distance, vecOffset.y, vecOffset.z);
    final float midWay = distance * 0.5f;
    txtWidth /= 2f;
    m_pCanvas.vertex(midWay - txtWidth, vecOffset.y, vecOffset.z);
    extendAndAddVertex(p2, p1, overShoot);
    m_pCanvas.vertex(midWay + txtWidth, vecOffset.y, vecOffset.z);
    extendAndAddVertex(p1, p2, overShoot);
    // txtWidth is not read again after this point in this method.
    txtWidth -= 1f;

    // without an offset, short cross bars mark both ends
    if (veryClose(offset, Epsilon)) {
      m_pCanvas.vertex(p1.x, p1.y - overShoot, p1.z);
      m_pCanvas.vertex(p1.x, p1.y + overShoot, p1.z);
      m_pCanvas.vertex(p2.x, p2.y - overShoot, p2.z);
      m_pCanvas.vertex(p2.x, p2.y + overShoot, p2.z);
    } else {
      // Extension lines run from the measured point (origin, then distance along x) out to the
      // offset line and past it by overShoot.
      p2.set(0f, 0f, 0f);
      extendAndAddVertex(p2, p1, overShoot);
      extendAndAddVertex(p1, p2, -overShoot);
      p1.x += distance;
      p2.x += distance;
      extendAndAddVertex(p2, p1, overShoot);
      extendAndAddVertex(p1, p2, -overShoot);
    }

    m_pCanvas.endShape();
    m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

    if (DisplaySettings.getDimensionTick()) {
      canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);
      // Ticks use a third of the margin so they stay short compared with the extension lines.
      vecMargin.div(3f);
      m_pCanvas.beginShape(LINES);
      m_pCanvas.vertex(vecMargin.x, vecOffset.y - vecMargin.y, vecOffset.z + vecMargin.z);
      m_pCanvas.vertex(-vecMargin.x, vecOffset.y + vecMargin.y, vecOffset.z - vecMargin.z);
      m_pCanvas.vertex(distance + vecMargin.x, vecOffset.y - vecMargin.y, vecOffset.z + vecMargin.z);
      m_pCanvas.vertex(distance - vecMargin.x, vecOffset.y + vecMargin.y, vecOffset.z - vecMargin.z);
      m_pCanvas.endShape();
    } else {
      overShoot *= 0.4f;
      m_pCanvas.noStroke();
      m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
      p1.set(vecOffset.x, vecOffset.y, vecOffset.z);
      drawSphere3D(p1, overShoot);
      p1.x += distance;
      drawSphere3D(p1, overShoot);
      // Sets the field directly to bring stroke back after noStroke, so the text that follows is
      // drawn with lines.
      m_pCanvas.stroke = true;
    }

    canvasStrokeWeight(1f);

    // The text origin is moved to the middle of the offset dimension line before the text is
    // drawn.
    m_pCanvas.translate(distance * 0.5f, vecOffset.y, vecOffset.z);

    drawDimensionText(txtStr, txtWidthRelative, txtSize, azimuth, altitude, vertAlign);

    m_pCanvas.popMatrix();
    popStyle();
  }

  /**
   * Varargs form of drawAxialDimensions. The array passed in is sorted in place.
   */
  public void drawAxialDimensionRun(PLANE_AXIS axis, float offset, BoundingBox3D bbox, PVector ... pnts) {
    drawAxialDimensions(axis, offset, bbox, pnts);
  }

  public void drawAxialDimensions(PLANE_AXIS axis, float offset, BoundingBox3D bbox, PVector[] pnts) {
    // A run needs at least two points. Fewer draws nothing.
    if (pnts.length < 2) {
      return;
    }

    final float absCameraAzi = abs(View.getCameraAzimuth());
    final boolean elevationView = View.isElevationView();

    switch (axis) {
    case XY:
      // In a plan view a run along z would be seen end-on, so nothing is drawn.
      if (View.isPlanView()) {
        return;
      } else {
        // Points are sorted along the measured axis so that the first and last give the overall
        // extent and each neighbour pair gives one segment.
        Arrays.sort(pnts, new Comparator<PVector>() {
          public int compare(PVector o1, PVector o2) {
            return Float.compare(o1.z, o2.z);
          }
        });
      }
      break;
    case YZ:
      // Skipped in an elevation that looks along this run, or when the camera faces the side the
      // offset points away from (azimuth near 0 or PI within 0.1 rad).
      if (elevationView &&
          ((View.getMajorHorizontalAxis() == PLANE_AXIS.YZ) ||
          (offset > 0f && veryClose(absCameraAzi, 0f, 0.1f)) ||
          (offset < 0f && veryClose(absCameraAzi, PI, 0.1f)))) {
        return;
      } else {
        Arrays.sort(pnts, new Comparator<PVector>() {
          public int compare(PVector o1, PVector o2) {
            return Float.compare(o1.x, o2.x);
          }
        });
      }
      break;
    case XZ:
      if (elevationView &&
          ((View.getMajorHorizontalAxis() == PLANE_AXIS.XZ) ||
          (offset > 0f && veryClose(absCameraAzi, HALF_PI, 0.1f)) ||
      (offset < 0f && veryClose(absCameraAzi, 4.712389f, 0.1f))))
        return;
      else {
        Arrays.sort(pnts, new Comparator<PVector>() {
          public int compare(PVector o1, PVector o2) {
            return Float.compare(o1.y, o2.y);
          }
        });
      }
      break;
    }

    PVector from = new PVector();
    PVector to = new PVector();

    // from and to start out as the extreme points; inside the loop they are reused for each
    // segment's placed endpoints.
    from.set(pnts[0]);
    to.set(pnts[pnts.length - 1]);

    float distance = from.dist(to);

    if (distance < getRelativePointSize())
      return;

    float txtSize = getDimensionTextSizeInModelUnits();

    int vertAlign = CENTER;
    String txtStr = "";

    PVector overOffset = new PVector();
    PVector tickOffset = new PVector();

    PVector p1 = null;
    PVector p2 = null;

    PVector ptMidWay = new PVector();

    float overShoot = txtSize;
    float radii = overShoot * 0.4f;

    if (DisplaySettings.getShowDraftOutline()) {

    }

    float azimuth = 0f;
    float altitude = 0f;

    switch (axis) {
    case XY:
      altitude = HALF_PI;
      overOffset.y = overShoot;
      overOffset.x = overShoot;

      if (View.getMajorHorizontalAxis() == PLANE_AXIS.XZ) {
        tickOffset.x = radii;
      } else {
        tickOffset.y = radii;
      }

      tickOffset.z = radii;
      break;
    case YZ:
      azimuth = 0f;
      tickOffset.y = radii;
      tickOffset.x = radii;

      if (elevationView) {
        overOffset.z = -overShoot;
        tickOffset.z = -radii;
      } else {
        overOffset.y = overShoot;
      }

      break;

    case XZ:
      azimuth = HALF_PI;
      tickOffset.x = radii;
      tickOffset.y = radii;

      if (elevationView) {
        overOffset.z = -overShoot;
        tickOffset.z = -radii;
      } else {
        overOffset.x = overShoot;
      }

      break;
    }

    pushStyle();
    m_pCanvas.noFill();

    p1 = pnts[0];

    // p1 only moves forward when a segment is drawn, so points closer than the point size are
    // merged into the next segment and no zero-length label is drawn.
    for (int i = 1; i < pnts.length; i++) {
      p2 = pnts[i];

      switch (axis) {
      case XY:
        distance = abs(p2.z - p1.z);
        break;
      case YZ:
        distance = abs(p2.x - p1.x);
        break;
      case XZ:
        distance = abs(p2.y - p1.y);
        break;
      }

      if (distance > getRelativePointSize()) {
        switch (axis) {
        case XY:
          // The run is placed outside the bounding box: with a negative offset it sits past ptMin,
          // otherwise past ptMax, in the axes other than the measured one.
          from.set((offset < 0f) ? bbox.ptMin.x + offset : (bbox.ptMax.x + offset),
          (offset < 0f) ? bbox.ptMin.y + offset : (bbox.ptMax.y + offset),
          p1.z);
          to.set(from.x, from.y, p2.z);
          break;
        case YZ:
          from.set(p1.x,
          (offset < 0f) ? bbox.ptMin.y + offset : (bbox.ptMax.y + offset),
          p1.z + overOffset.z);
          to.set(p2.x, from.y, p2.z + overOffset.z);
          break;
        case XZ:
          from.set((offset < 0f) ? bbox.ptMin.x + offset : (bbox.ptMax.x + offset),
          p1.y,
          p1.z + overOffset.z);
          to.set(from.x, p2.y, p2.z + overOffset.z);
          break;
        }

        ptMidWay.set(0.5f * (to.x + from.x), 0.5f * (to.y + from.y), 0.5f * (to.z + from.z));

        if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
          txtSize = getDimensionTextSizeInModelUnits() * View.getViewDistanceModifier(ptMidWay);
        }

        txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
        final float txtWidthRelative = getVectorTextWidth(txtStr);
        float txtWidth = txtSize * (txtWidthRelative + 1.0f);

        vertAlign = CENTER;

        if (txtWidth > distance) {
          vertAlign = BOTTOM;
          txtWidth = 0f;
        }

        canvasStrokeWeight(1f);
        m_pCanvas.stroke(DisplaySettings.getDimensionColor());

        txtWidth /= 2f;
        m_pCanvas.beginShape(LINES);

        // Each segment is drawn as two pieces, from each end toward the midpoint, stopping
        // txtWidth/2 short of it to leave room for the label.
        extendAndAddVertex(ptMidWay, from, overShoot);
        extendAndAddVertex(from, ptMidWay, -txtWidth);
        extendAndAddVertex(to, ptMidWay, -txtWidth);
        extendAndAddVertex(ptMidWay, to, overShoot);

        // Only the start of each segment gets a cross bar and tick here. The end of the last
        // segment is closed after the loop.
        m_pCanvas.vertex(from.x - overOffset.x, from.y - overOffset.y, from.z - overOffset.z);
        m_pCanvas.vertex(from.x + overOffset.x, from.y + overOffset.y, from.z + overOffset.z);
        m_pCanvas.endShape();
        m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

        if (DisplaySettings.getDimensionTick()) {
          m_pCanvas.beginShape(LINES);
          canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);

          m_pCanvas.vertex(from.x - tickOffset.x, from.y - tickOffset.y, from.z - tickOffset.z);
          m_pCanvas.vertex(from.x + tickOffset.x, from.y + tickOffset.y, from.z + tickOffset.z);

          m_pCanvas.endShape();
        } else {
          m_pCanvas.noStroke();
          m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
          drawSphere3D(from, radii);
          m_pCanvas.stroke = true;
        }

        canvasStrokeWeight(max(1f, DisplaySettings.getStrokeWeight()));

        drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z, azimuth, altitude, CENTER, vertAlign, DisplaySettings.getDimensionTextFollowsView());

        p1 = p2;
      }
    }

    canvasStrokeWeight(1f);

    m_pCanvas.stroke(DisplaySettings.getDimensionColor());
    m_pCanvas.beginShape(LINES);

    // to still holds the far end of the last segment drawn. If no segment passed the size check it
    // holds the last sorted point.
    m_pCanvas.vertex(to.x - overOffset.x, to.y - overOffset.y, to.z - overOffset.z);
    m_pCanvas.vertex(to.x + overOffset.x, to.y + overOffset.y, to.z + overOffset.z);

    m_pCanvas.endShape();
    m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

    if (DisplaySettings.getDimensionTick()) {
      m_pCanvas.beginShape(LINES);
      canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);
      m_pCanvas.vertex(to.x - tickOffset.x, to.y - tickOffset.y, to.z - tickOffset.z);
      m_pCanvas.vertex(to.x + tickOffset.x, to.y + tickOffset.y, to.z + tickOffset.z);
      m_pCanvas.endShape();
    } else {
      m_pCanvas.noStroke();
      m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
      drawSphere3D(to, radii);
      m_pCanvas.stroke = true;
    }

    popStyle();
  }

  public void drawBoxDimensions(PVector v1, PVector v2, boolean eachCorner) {
    float offset = getDimensionOffsetInModelUnits();

    PVector p1 = new PVector();

    if (abs(v1.x - v2.x) > getRelativePointSize()) {
      // The width dimension is always drawn along the y of v2 and the z of v1. Its endpoints are
      // swapped depending on the quadrant so the offset side stays consistent.
      if (v1.y - v2.y >= 0f) {
        p1.set(v1.x, v2.y, v1.z);
        PVector p2 = new PVector(v2.x, v2.y, v1.z);
        if (v1.x - v2.x > 0f) {
          drawLinearDimension(p2, p1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p1, p2, offset, PLANE_AXIS.XY);
        }
      } else {
        p1.set(v1.x, v2.y, v1.z);
        PVector p2 = new PVector(v2.x, v2.y, v1.z);
        if (v1.x - v2.x > 0f) {
          drawLinearDimension(p1, p2, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p2, p1, offset, PLANE_AXIS.XY);
        }
      }
    }

    if (abs(v1.y - v2.y) > getRelativePointSize()) {
      if (v1.x - v2.x >= 0f) {
        p1.set(v1.x, v2.y, v1.z);
        if (v1.y - v2.y > 0f) {
          drawLinearDimension(p1, v1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(v1, p1, offset, PLANE_AXIS.XY);
        }
      } else {
        p1.set(v1.x, v2.y, v1.z);
        if (v1.y - v2.y > 0f) {
          drawLinearDimension(v1, p1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p1, v1, offset, PLANE_AXIS.XY);
        }
      }
    }

    if (abs(v1.z - v2.z) > getRelativePointSize()) {
      p1.set(v2.x, v2.y, v1.z);
      if (v1.z - v2.z >= 0f) {
        drawLinearDimension(v2, p1, offset, PLANE_AXIS.XZ);
      } else {
        drawLinearDimension(p1, v2, offset, PLANE_AXIS.XZ);
      }
    }
  }

  private void drawDimensionText(String txtString, float txtWidth, float txtSize, float azimuth, float altitude, int vertAlign) {
    float txtSizeX = txtSize;
    float txtSizeY = txtSize;

    if (DisplaySettings.getDimensionTextFollowsView()) {
      // A label lying vertical (altitude near ±HALF_PI) is spun about its own x axis by the camera
      // azimuth, and mirrored so it does not read backwards.
      if (veryClose(abs(altitude), HALF_PI, 0.1f)) {
        m_pCanvas.rotateX(-View.getCameraAzimuth());
        if (View.getCameraAltitude() < 0f) {
          txtSizeX = -txtSizeX;
        }
        txtSizeY = -txtSizeY;
      } else {
        // diff is the label direction relative to the camera, wrapped to ±PI; outside about
        // (-0.01, PI] the text would read backwards and is mirrored below.
        float diff = wrapAngleAtPI(azimuth - View.getCameraAzimuthClockwiseFromY());
        float cameraAltitude = View.getCameraAltitude();

        if (abs(altitude) > 0.5f) {
          m_pCanvas.rotateX(cameraAltitude + cos(cameraAltitude) * (HALF_PI - (azimuth - View.getCameraAzimuthClockwiseFromY())));
        } else if (veryClose(abs(cameraAltitude), 0f, 0.785f)) {
          // For camera altitudes within ±0.785 rad (45 degrees) of horizontal, the tilt is mapped
          // onto 0..PI. Example: altitude 0 gives an angle of HALF_PI.
          float angle = map(cameraAltitude, -0.785f, 0.785f, 0f, 1f) * PI;

          if (diff < -0.01f || diff > 3.1515927f) {
            m_pCanvas.rotateX(PI + angle);
          } else {
            m_pCanvas.rotateX(PI - angle);
          }
        } else if (veryClose(abs(cameraAltitude), PI, 0.785f)) {
          float angle;
          if (cameraAltitude < 0f) {
            // Near ±PI the camera is upside down, so the tilt is mapped onto 0..HALF_PI over the
            // last 0.785 rad.
            angle = map(cameraAltitude, -PI, -2.3566f, 1f, 0f) * HALF_PI;
          } else {
            angle = map(cameraAltitude, 2.3566f, PI, 0f, 1f) * HALF_PI;
            txtSizeY = -txtSizeY;
          }

          if (diff < -0.01f || diff > 3.1515927f) {
            m_pCanvas.rotateX(PI - angle);
          } else {
            m_pCanvas.rotateX(PI + angle);
          }
        } else if (cameraAltitude < -0.001f) {
          txtSizeY = -txtSizeY;
        }

        if (diff < -0.01f || diff > 3.1515927f) {
          txtSizeX = -txtSizeX;
          txtSizeY = -txtSizeY;
        }
      }
    }

    float alignY = 0f;

    // Offsets are in text-height units, after scaling, and measured from the baseline.
    if (vertAlign == CENTER) {
      alignY = -0.5f;
    } else if (vertAlign == BOTTOM) {
      alignY = 0.5f;
    } else if (vertAlign == TOP) {
      alignY = -1.75f;
    }

    m_pCanvas.scale(txtSizeX, txtSizeY, txtSize);
    m_pCanvas.translate(-txtWidth * 0.5f, alignY, 0f);

    float lineWeight = m_pCanvas.strokeWeight;
    // The stroke weight is divided by the scale so glyph lines keep their screen weight, and the
    // old weight is put back afterwards.
    m_pCanvas.strokeWeight(lineWeight / txtSize);
    renderVectorText(txtString);
    m_pCanvas.strokeWeight(lineWeight);
  }

  public void drawText3D(String textString, PVector from, PVector to, int horzAlign, int vertAlign, boolean faceCamera) {
    PVector pt = new PVector();

    // Any alignment other than CENTER or RIGHT anchors the text at from.
    switch (horzAlign) {
    case CENTER:
      pt.set(0.5f * (from.x + to.x), 0.5f * (from.y + to.y), 0.5f * (from.z + to.z));
      break;
    case RIGHT:
      pt.set(to);
      break;
    default:
      pt.set(from);
      break;
    }

    drawText3D(textString, pt.x, pt.y, pt.z, azimuthToPoint3D(from, to), altitudeToPoint3D(from, to), horzAlign, vertAlign, faceCamera);
  }
    // ------------------------------------------------------------------------------------------------------------
    public interface IGeometryEventListener extends EventListener {
        public void handleUpdate(lib3D.IGeometry pSubject, boolean bRedrawOnly);
    }
    // ------------------------------------------------------------------------------------------------------------
    // text
    // ------------------------------------------------------------------------------------------------------------
    // draw text in 3D centered in the model
    // use with canvas transform or matrix applied
    public void drawText3D(String txt, float locX, float locY, float locZ,
            float fAzimuth, float fAltitude, int iHorzAlign, int iVertAlign, boolean bFaceCamera) {

        float txtSize = getDimensionTextSizeInModelUnits();

        // if perspective view adjust text size by the view distance
        if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
            // Makes text further from the camera larger in perspective view so it keeps a readable
            // size.
            float fDistanceModifier = View.getViewDistanceModifier(new PVector(locX, locY, locZ));
            txtSize *= fDistanceModifier;
        }

        // The width is held in model units for now and changed to glyph units before alignment is
        // worked out.
        float txtWidth = txtSize * getVectorTextWidth(txt);
        float txtSizeX = txtSize;
        float txtSizeY = txtSize;
        float xRotate = 0.0f;
        float zRotate = 0.0f;

        // Every transform below lives inside this push/pop pair, so the caller's matrix is
        // unchanged afterwards.
        m_pCanvas.pushMatrix();
        // translate to the location in model units
        // we are expecting the canvas to be setup for working in model
        // units
        m_pCanvas.translate(locX, locY, locZ);

        // Camera looking almost straight along the text from behind (azimuth near ±PI, altitude
        // steeper than 1.22 rad, about 70 degrees): mirror X and turn half a turn about Z so the
        // text does not read backwards.
        if ((veryClose(Math.abs(fAzimuth), PI, 0.001f)) && (Math.abs(fAltitude) > 1.22f)) {
            txtSizeX = -txtSizeX;
            zRotate = PI;
        }

        // rotate azimuth
        if (!veryClose(fAzimuth, 0.0f)) {
            m_pCanvas.rotateZ(fAzimuth);
        }

        // normalize altitude
        if (Math.abs(fAltitude) > HALF_PI + 0.001f) {
            // An altitude past ±HALF_PI points the other way; adding PI and wrapping brings it
            // back into the half-plane facing forward, e.g. 2.0 becomes 2.0 + PI, which wraps to
            // about -1.14.
            fAltitude += PI;
            fAltitude = wrapAngleAtPI(fAltitude);
        }

        // rotate altitude
        if (!veryClose(fAltitude, 0.0f)) {
            m_pCanvas.rotateY(-fAltitude);
        }

        if (bFaceCamera) {
            // Within 0.3 rad of vertical the text lies nearly flat, so it is turned about X by the
            // gap between the camera azimuth and the text azimuth, and X is mirrored to keep the
            // reading order.
            if (veryClose(Math.abs(fAltitude), HALF_PI, 0.3f)) {
                // planar to slanted plane

                // make text flip the right way
                xRotate = -fAzimuth + View.getCameraAzimuth();
                txtSizeX = -txtSizeX;
            } else {
                // normalize sign
                float diff = wrapAngleAtPI(fAzimuth - View.getCameraAzimuth());

                // now based on camera altitude we need flip the text to
                // keep up-right
                float cameraAltitude = View.getCameraAltitude();

                // apply fix for horizontal text
                if (veryClose(cameraAltitude, 0.0f, 0.785f)) {
                    float angle = PI
                            * map(cameraAltitude, -0.785f, 0.785f, 0.0f, 1.0f);

                    if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                        xRotate = PI + angle;
                    } else {
                        xRotate = PI - angle;
                    }
                } else {
                    // apply fix for inverted text
                    if (veryClose(Math.abs(cameraAltitude), PI, 0.785f)) {
                        float angle;

                        if (cameraAltitude < 0.0f) {
                            angle = HALF_PI
                                    * map(cameraAltitude, -PI,
                                            -2.3566f, 1.0f, 0.0f);
                        } else {
                            angle = HALF_PI
                                    * map(cameraAltitude, 2.3566f, PI,
                                            0.0f, 1.0f);
                            // On the positive side the text would come out mirrored top to bottom,
                            // so Y is negated as well.
                            txtSizeY = -txtSizeY;
                        }

                        // apply fix for text camera pointing at text
                        if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                            xRotate = PI - angle;
                        } else {
                            xRotate = PI + angle;
                        }
                    } else {
                        // if down don't flip up
                        if (cameraAltitude < -0.001f) {
                            txtSizeY = -txtSizeY;
                        }
                    }
                }

                // normalize sign
                if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                    zRotate = PI;
                }
            }
        }

        // alignment adjustment
        PVector alignVector = new PVector();
        // Puts the width back into glyph units, because the offsets below are applied after the
        // scale.
        txtWidth *= 1.0f / txtSize;

        if (iHorzAlign != LEFT) {
            if (iHorzAlign == CENTER) {
                alignVector.x = -txtWidth * 0.5f;
            } else if (iHorzAlign == RIGHT) {
                alignVector.x = -txtWidth;
            }
        }

        if (iVertAlign != BASELINE) {
            if (iVertAlign == TOP) {
                // Vertical offsets are in glyph heights: TOP moves down 1.5, CENTER 0.5, BOTTOM
                // moves up 0.5, and BASELINE keeps 0.
                alignVector.y = -1.5f;
            } else if (iVertAlign == CENTER) {
                alignVector.y = -0.5f;
            } else if (iVertAlign == BOTTOM) {
                alignVector.y = 0.5f;
            }
        }

        // scale
        m_pCanvas.scale(txtSizeX, txtSizeY, txtSize);

        // translate alignment
        if (alignVector.mag() > Epsilon) {
            m_pCanvas.translate(alignVector.x, alignVector.y, alignVector.z);
        }

        // rotate fix here
        if (!veryClose(xRotate, 0.0f)) {
            m_pCanvas.translate(0, -alignVector.y, 0);
            m_pCanvas.rotateX(xRotate);
            m_pCanvas.translate(0, alignVector.y, 0);
        }

        // Turn half a turn about the middle of the text box, half the width across and half a
        // glyph up, so the text stays in the same place.
        if (!veryClose(zRotate, 0.0f)) {
            m_pCanvas.translate(txtWidth * 0.5f, 0.5f, 0.0f);
            m_pCanvas.rotateZ(zRotate);
            m_pCanvas.translate(-txtWidth * 0.5f, -0.5f, 0.0f);
        }

        // adjust line weight
        float lineWeight = m_pCanvas.strokeWeight;
        // normalize lineweight for scaling
        m_pCanvas.strokeWeight(lineWeight / txtSize);

        renderVectorText(txt);

        m_pCanvas.popMatrix();
        m_pCanvas.strokeWeight(lineWeight);
    }
    // ------------------------------------------------------------------------------------------------------------
    // draw fixed size text in 3D centered in the model
    // use with canvas transform or matrix applied
    public void drawFixedText3D(String txt, PVector pntA, PVector pntB,
            int iHorzAlign, int iVertAlign, float txtSize) {
        PVector pt = new PVector();

        switch (iHorzAlign) {
        case CENTER:
            pt.set((pntA.x + pntB.x) * 0.5f, (pntA.y + pntB.y) * 0.5f,
                   (pntA.z + pntB.z) * 0.5f);
            break;
        case RIGHT:
            pt.set(pntB);
            break;
        default:
            pt.set(pntA);
            break;
        }

        drawFixedText3D(txt, pt.x, pt.y, pt.z, azimuthToPoint3D(pntA, pntB),
                altitudeToPoint3D(pntA, pntB), iHorzAlign, iVertAlign, txtSize);
    }
    // ------------------------------------------------------------------------------------------------------------
    public void drawFixedText3D(String txt, float locX, float locY, float locZ,
            float fAzimuth, float fAltitude, int iHorzAlign, int iVertAlign, float txtSize) {

        m_pCanvas.pushMatrix();
        // translate to the location in model units
        // we are expecting the canvas to be setup for working in model
        // units
        m_pCanvas.translate(locX, locY, locZ);

        // rotate azimuth
        if (!veryClose(fAzimuth, 0.0f)) {
            m_pCanvas.rotateZ(fAzimuth);
        }

        // rotate altitude
        if (!veryClose(fAltitude, 0.0f)) {
            m_pCanvas.rotateY(-fAltitude);
        }

        // alignment adjustment
        PVector alignVector = new PVector();
        float txtWidth = getVectorTextWidth(txt);

        if (iHorzAlign != LEFT) {
            if (iHorzAlign == CENTER) {
                alignVector.x = -txtWidth * 0.5f;
            } else if (iHorzAlign == RIGHT) {
                alignVector.x = -txtWidth;
            }
        }

        if (iVertAlign != BASELINE) {
            if (iVertAlign == TOP) {
                alignVector.y = -1.5f;
            } else if (iVertAlign == CENTER) {
                alignVector.y = -0.5f;
            } else if (iVertAlign == BOTTOM) {
                alignVector.y = 0.5f;
            }
        }

        // scale
        m_pCanvas.scale(abs(txtSize), txtSize, abs(txtSize));

        // translate alignment
        if (alignVector.mag() > Epsilon) {
            m_pCanvas.translate(alignVector.x, alignVector.y, alignVector.z);
        }

        // adjust line weight
        float lineWeight = m_pCanvas.strokeWeight;
        // normalize lineweight for scaling
        m_pCanvas.strokeWeight(lineWeight / abs(txtSize));

        renderVectorText(txt);

        m_pCanvas.popMatrix();
        m_pCanvas.strokeWeight(lineWeight);
    }
    // ------------------------------------------------------------------------------------------------------------
    public class AttributeDefinition {
        public int MapId;
        public String Name;
        public String Description;
        public int ElementType;
        public String Units;
        public float RangeMin;
        public float RangeMax;
        public String[] PossibleValues;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeDefinition() {
            MapId = 0;
            Name = "";
            Description = "";
            ElementType = 0;
            Units = "";
            // Float.MIN_VALUE is the smallest positive float, not the most negative one, so this
            // default lower bound is just above zero.
            RangeMin = Float.MIN_VALUE;
            RangeMax = Float.MAX_VALUE;
            PossibleValues = null;
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    public class AttributeList {
        protected HashMap<String, String> m_pHashMap;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeList() {
            super();
            m_pHashMap = new HashMap<String, String>();
        }
        // ------------------------------------------------------------------------------------------------------------
        public HashMap<String, String> getHashMap() {
            return m_pHashMap;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void set(String strAttrName, String strAttrValue) {
            if ((strAttrValue == null) || (strAttrValue.length() < 1)) {
                if (m_pHashMap.containsKey(strAttrName)) {
                    m_pHashMap.remove(strAttrName);
                }
            } else {
                m_pHashMap.put(strAttrName, strAttrValue);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public String get(String strAttrName) {
            if (m_pHashMap.containsKey(strAttrName)) {
                return m_pHashMap.get(strAttrName);
            }

            return "";
        }
        // ------------------------------------------------------------------------------------------------------------
        public float getAsFloat(String strAttrName) {
            float value = 0.0f;
            String result = get(strAttrName);

            if (result.length() > 0) {
                try {
                    value = Float.parseFloat(result);
                } catch (Exception ex) {
                }
            }

            return value;
        }
        // ------------------------------------------------------------------------------------------------------------
        public int getAsInt(String strAttrName) {
            int value = 0;
            String result = get(strAttrName);

            if (result.length() > 0) {
                try {
                    value = Integer.parseInt(result);
                } catch (Exception ex) {
                }
            }

            return value;
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean contains(String strAttrName) {
            return m_pHashMap.containsKey(strAttrName);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clear() {
            m_pHashMap.clear();
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    public class AttributeRegistry {
        protected int m_iCurrentMapId;
        protected HashMap<Integer, AttributeDefinition> m_pHashMap;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeRegistry() {
            super();
            m_iCurrentMapId = 1000;
            m_pHashMap = new HashMap<Integer, AttributeDefinition>();
        }
        // ------------------------------------------------------------------------------------------------------------
        public HashMap<Integer, AttributeDefinition> getHashMap() {
            return m_pHashMap;
        }
        // ------------------------------------------------------------------------------------------------------------
        public int add(AttributeDefinition attrDefn)
        throws NullPointerException {
            if (attrDefn == null) {
                throw new NullPointerException("ERROR: AttributeRegistry.add() cannot have a null AttributeDefinition parameter.");
            }

            // The definition is stored under the current id before the counter moves on, so the
            // returned id is the key it was stored under.
            m_pHashMap.put(m_iCurrentMapId, attrDefn);
            attrDefn.MapId = m_iCurrentMapId++;

            return attrDefn.MapId;
        }
        // ------------------------------------------------------------------------------------------------------------
        public AttributeDefinition get(int iMapId) {
            if (m_pHashMap.containsKey(iMapId)) {
                return m_pHashMap.get(iMapId);
            }

            return null;
        }
        // ------------------------------------------------------------------------------------------------------------
        public ArrayList<AttributeDefinition> getByElementType(int iElemType) {
            ArrayList<AttributeDefinition> items = new ArrayList<AttributeDefinition>();

            for (AttributeDefinition entry : m_pHashMap.values()) {
                if (entry.ElementType == iElemType) {
                    items.add(entry);
                }
            }

            return items;
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean contains(int iMapId) {
            return m_pHashMap.containsKey(iMapId);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clear() {
            m_pHashMap.clear();
        }
    }
    
    public class BaseGeometry3D extends GeometryGroup3D implements IGeometry {
        // ------------------------------------------------------------------------------------------------------------
        public Object Data;
        public AttributeList Attributes;

        // geometry update listeners
        protected ArrayList<IGeometryEventListener> m_apGeometryEventListeners;

        // status bit flags
        protected static final int STATUS_Hidden = 0;
        protected static final int STATUS_Modified = 1;
        protected static final int STATUS_Disabled = 2;
        protected static final int STATUS_Updating = 3;
        protected static final int STATUS_Transparent = 4;
        protected static final int STATUS_CheckDuplicates = 5;
        protected static final int STATUS_NoLighting = 6;
        protected static final int STATUS_MAX_INDEX = 7;

        protected BitSet m_pBitFlags;
        protected IGeometry m_pParent;
		protected int m_iColor = 0;
        protected int m_iElementType;

        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D() {
            super();

            Data = null; // no external data attached
            Attributes = new AttributeList();

            m_apGeometryEventListeners = null;
            m_pBitFlags = new BitSet(STATUS_MAX_INDEX);

            m_pParent = null;
            m_iColor = 0;
            // Element type starts at 19 until setElementType is called.
            m_iElementType = 19;
        }
        // ------------------------------------------------------------------------------------------------------------
        // returns this geometry as its IGeometry
        protected IGeometry getParentIGeometry() {
            return this;
        }
        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D clone() {
            return new BaseGeometry3D().copyFrom(this);
        }
        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D copyFrom(BaseGeometry3D geo) {
            if (geo != null) {
                super.copyFrom(geo);

                Data = geo.Data; // shallow copy
                Attributes = geo.Attributes; // shallow copy

                // shallow copy of the listener list
                m_apGeometryEventListeners = geo.m_apGeometryEventListeners;

                // The flags are copied one by one into this object's own BitSet, so each copy can
                // change its flags on its own.
                for (int flag = 0; flag < STATUS_MAX_INDEX; flag++) {
                    m_pBitFlags.set(flag, geo.m_pBitFlags.get(flag));
                }

                // shallow copy of the parent reference
                setParent(geo.getParent());

                setElementType(geo.getElementType());
                setColor(geo.getColor());
            }

            return this;
        }
        // ------------------------------------------------------------------------------------------------------------
        // geometry event listeners support
        // ------------------------------------------------------------------------------------------------------------
        public boolean hasGeometryEventListeners() {
            if ((m_apGeometryEventListeners != null)
                    && (m_apGeometryEventListeners.size() > 0)) {
                return true;
            }

            return false;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected ArrayList<IGeometryEventListener> getGeometryEventListeners() {
            return m_apGeometryEventListeners;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void addGeometryEventListener(IGeometryEventListener listener) {
            if (listener != null) {
                if (m_apGeometryEventListeners == null) {
                    m_apGeometryEventListeners = new ArrayList<IGeometryEventListener>();
                }

                m_apGeometryEventListeners.add(listener);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void removeGeometryEventListener(IGeometryEventListener listener) {
            if (listener != null) {
                if ((m_apGeometryEventListeners != null)
                        && m_apGeometryEventListeners.contains(listener)) {
                    m_apGeometryEventListeners.remove(listener);
                }
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clearGeometryEventListeners() {
            if (m_apGeometryEventListeners != null) {
                m_apGeometryEventListeners.clear();
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void notifyGeometryEventListeners(boolean bRedrawOnly) {
            if (hasGeometryEventListeners()) {
                // The loop walks a copy of the list, so a listener may add or remove listeners on
                // this geometry while handling the update.
                for (IGeometryEventListener value : new ArrayList<IGeometryEventListener>(getGeometryEventListeners())) {
                    value.handleUpdate(this, bRedrawOnly);
                }
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        // status bit flags array access
        // ------------------------------------------------------------------------------------------------------------
        protected boolean isValidFlag(int iFlag) {
            if ((iFlag < STATUS_Hidden) || (iFlag >= STATUS_MAX_INDEX)) {
                return false;
            }

            return true;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected boolean getFlag(int iFlag) {
            if (isValidFlag(iFlag)) {
                return m_pBitFlags.get(iFlag);
            }

            return false;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setFlag(int iFlag, boolean bState) {
            if (isValidFlag(iFlag)) {
                m_pBitFlags.set(iFlag, bState);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isVisible() {
            // if we have been explicitly hidden then no need to check anything
            // else
            if (m_pBitFlags.get(STATUS_Hidden) == true) {
                return false;
            }

            // otherwise check my parent is not hidden
            IGeometry parent = getParent();

            if (parent != null) {
                return parent.isVisible();
            }

            return true;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setVisible(boolean bVis) {
            // The bit stores hidden, the opposite of visible, so a new BitSet, all false, means
            // visible.
            m_pBitFlags.set(STATUS_Hidden, !bVis);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean getShapeModified() {
            return m_pBitFlags.get(STATUS_Modified);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setShapeModified(boolean modified) {
            m_pBitFlags.set(STATUS_Modified, modified);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isSelectable() {
            // The bit stores disabled, so a new geometry can be selected.
            return !m_pBitFlags.get(STATUS_Disabled);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setSelectable(boolean bSel) {
            m_pBitFlags.set(STATUS_Disabled, !bSel);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isUpdating() {
            return m_pBitFlags.get(STATUS_Updating);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setUpdating(boolean bState) {
            m_pBitFlags.set(STATUS_Updating, bState);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isTransparent() {
            return m_pBitFlags.get(STATUS_Transparent);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setTransparent(boolean bTrans) {
            m_pBitFlags.set(STATUS_Transparent, bTrans);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected boolean getCheckDuplicates() {
            return m_pBitFlags.get(STATUS_CheckDuplicates);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setCheckDuplicates(boolean check) {
            m_pBitFlags.set(STATUS_CheckDuplicates, check);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean getNoLighting() {
            return m_pBitFlags.get(STATUS_NoLighting);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setNoLighting(boolean check) {
            m_pBitFlags.set(STATUS_NoLighting, check);
        }
        
        /**
        * Add a new vertex to the vertex list.
        * @param pos XYZ-Coordinates
        * @return
        */
        public Vertex3D addVertex(PVector pos) {
            if(pos != null) return addVertex(pos.x, pos.y, pos.z);
            return null;
        }
     /**
     * Add a new vertex to the vertex list.
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public Vertex3D addVertex(float x, float y, float z) {
            Vertex3D vtx = new Vertex3D(x, y, z);
            // The stored index is the list position the vertex is about to take.
            vtx.m_iIndex = VertexList.size();
            this.setShapeModified(true);
            VertexList.add(vtx);
            return vtx;
        }
     /**
     * Add a new vertex to the vertex list.
     * @param vtx Vertex
     * @return vertex
     */
        public Vertex3D addVertex(Vertex3D vtx) {
            if(vtx != null) {
                vtx.m_iIndex = VertexList.size();
                this.setShapeModified(true);
                VertexList.add(vtx);
                vtx.update();
            }
            return vtx;
        }
     /**
     * Add a new vertex reference to the vertex list.
     * 
     * This reference points to an existing vertex in some other parent 
     * geometry.
     * @param pos
     * @param referenceFlag
     * @return 
     */
        public Vertex3D addVertexAsReference(PVector pos, int referenceFlag) {
            if(pos != null) {
                Vertex3D vtx = new Vertex3D(pos,referenceFlag);
                if(vtx != null) {
                    VertexList.add(vtx);
                    // The vertex has already been added, so its position is size minus one.
                    vtx.m_iIndex = VertexList.size() - 1;
                    // A reference may repeat an existing vertex object, so the duplicate flags
                    // must be recomputed on the next update.
                    this.setCheckDuplicates(true);
                    this.setShapeModified(true);
                }
                return vtx;
            }
            return null;
        }
     /**
     * Add a new shared vertex reference to the vertex list.
     * @param pos
     * @return 
     */
        public Vertex3D addSharedVertex(PVector pos) {
            return addVertexAsReference(pos, 1);
        }
     /**
     * If this vertex already exists (and is very-close to other vertices in
     * this shape), return the index to that vertex, otherwise, add it to the
     * list and return the new vertex index.
     * 
     * Be careful with this method if 'snap-to' functions are used elsewhere
     * in an editor. If the 'leeway' for very close values is too large, you
     * might not get the snapped value.
     * @param x
     * @param y
     * @param z
     * @return index of vertex
     */
        public int addOrUseExistingVertex(float x, float y, float z) {
            int ii, vtxCount = VertexList.size();
            Vertex3D vtx;
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(x,y,z)) return ii;
            }
            vtx = addVertex(x,y,z);
            return vtx.m_iIndex;
        }
        
        public int addOrUseExistingVertex(PVector pt) {
            int ii, vtxCount = VertexList.size();
            Vertex3D vtx;
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(pt)) return ii;
            }
            vtx = addVertex(pt.x, pt.y, pt.z);
            return vtx.m_iIndex;
        }
     /**
     * Insert a new vertex into the vertex list at the specified index. This
     * method requires that any current duplicate or reference vertexes be
     * 're-checked' later on.
     * @param index
     * @param pos
     * @return new vertex (null if not inserted)
     */
        public PVector insertVertex(int index, PVector pos) {
            if(pos != null) return insertVertex(index, pos.x, pos.y, pos.z);
            return null;
        }
     /**
     * Insert a new vertex into the vertex list at the specified index. This
     * method requires that any current duplicate or reference vertexes be
     * 're-checked' later on.
     * @param index
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public PVector insertVertex(int index, float x, float y, float z) {
            Vertex3D vtx;
            // Because of validVertexIndex, this can only insert in front of an existing vertex.
            // Appending at the end goes through addVertex instead.
            if(validVertexIndex(index)) {
                vtx = new Vertex3D(x, y, z);
                vtx.m_iIndex = index;
                // Existing vertices from index onward move up one slot, so their stored indices
                // are raised before the add. This keeps m_iIndex equal to the list position.
                for(int i = VertexList.size() - 1; i >= index; i--) {
                    getVertex_Safe(i).m_iIndex++;
                }
                VertexList.add(index, vtx);
                this.setShapeModified(true);
                return vtx;
            }
            return null;
        }
     /**
     * Insert a new vertex-reference into the vertex list at the specified 
     * index. This method requires that any current duplicate or reference 
     * vertexes be 're-checked' later on.
     * @param index Index in vertex list to insert new verex
     * @param pos Position of vertex
     * @param referenceFlag Type of reference (SHARED, DUPLICATE)
     * @return true if successful
     */
        public boolean insertVertexAsReference(int index, 
                PVector pos, int referenceFlag) 
        {
            Vertex3D vtx;
            if(pos != null) {
                vtx = new Vertex3D(pos, referenceFlag);
                vtx.m_iIndex = index;
                // Unlike insertVertex, the index is not validated here. An out-of-range index
                // fails at the list add, after the stored indices have already been shifted.
                for(int i = VertexList.size() - 1; i >= index; i--) {
                    getVertex_Safe(i).m_iIndex++;
                }
                VertexList.add(index, vtx);
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Update the specified vertex
     * @param index Index in vertex list
     */
        public void updateVertex(int index) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = VertexList.get(index);
                vtx.update();
            }
        }
     /**
     * Update all the vertices
     */
        public void updateVertices() {
            Vertex3D vtx;
            for(int i = VertexList.size() - 1; i >= 0; i--) {
                vtx = getVertex_Safe(i);
                vtx.update();
            }
            this.setShapeModified(true);
        }
     /**
     * Change the position of the vertex to the new position. If the vertex
     * is part of a duplicate or shared relationship, then you should update
     * the relationships via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param pos
     * @return true if successful
     */
        public boolean setVertex(int index, PVector pos) {
            if(pos != null) {
                return setVertex(index, pos.x, pos.y, pos.z);
            }
            return false;
        }
     /**
     * Change the position of the vertex to the new position. If the vertex
     * is part of a duplicate or shared relationship, then you should update
     * the relationships via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public boolean setVertex(int index, float x, float y, float z) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = VertexList.get(index);
                vtx.set(x, y, z);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Change the position of the vertex to the new position and change to
     * the specified reference state. If the vertex is part of a duplicate 
     * or shared relationship, then you should update the relationships 
     * via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param pos
     * @param referenceFlag
     * @return true if successful
     */
        public boolean setVertexAsReference(int index, PVector pos, int referenceFlag) {
            if(pos != null && validVertexIndex(index)) {
                // The old vertex object is replaced and not edited, so other shapes holding it
                // keep their own copy. The new vertex takes the stored index of its position.
                Vertex3D vtx = new Vertex3D(pos, referenceFlag);
                vtx.m_iIndex = index;
                VertexList.set(index, vtx);
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Is this vertex an index to another vertex in this or some other shape?
     * Shared vertices cannot be edited other than to delete and re-add a new
     * vertex.
     * @param index Index in vertex list.
     * @return true if shared
     */
        public boolean isSharedVertex(int index) {
            if(validVertexIndex(index)) {
                return getVertex(index).isShared();
            }
            return false;
        }
     /**
     * Is this vertex flagged as a duplicate in this shape?
     * @param index Index in vertex list.
     * @return true if duplicate
     */
        public boolean isDuplicateVertex(int index) {
            if(validVertexIndex(index)) {
                return getVertex(index).isDuplicate();
            }
            return false;
        }
     /**
     * Remove a vertex from this shape. This requires updating the shape to
     * ensure duplicate and shared vertices are still correct.
     * @param index Index in vertex list of vertex to remove.
     * @return true if successful
     */
        public boolean removeVertex(int index) {
            if(validVertexIndex(index)) {
                VertexList.remove(index);
                // After a removal every later vertex shifts down, so all stored indices are
                // renumbered to match their list positions.
                for(int i = VertexList.size() - 1; i >= 0; i--) {
                    getVertex_Safe(i).m_iIndex = i;
                }
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Finds the existing index in the point list to the vertex.
     * @param x
     * @param y
     * @param z
     * @return index value or -1 if not found
     */
        public int getVertexIndex(float x, float y, float z) {
            int ii, vtxCount = VertexList.size();
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(x,y,z)) return ii;
            }
            return -1;
        }
        public int getVertexIndex(PVector pt) {
            int ii, vtxCount = VertexList.size();
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(pt)) return ii;
            }
            return -1;
        }
     /**
     * Finds the index in the vertex list to the vertex closest to the 
     * specified point.
     * @param x
     * @param y
     * @param z
     * @return index of vertex (-1 if invalid)
     */
        public int findClosestVertex(float x, float y, float z) {
            return findClosestVertex(new PVector(x, y, z));
        }
        public int findClosestVertex(PVector pt) {
            int ii, closestIndex = -1, vtxCount;
            float d, closestDist;
            if(pt != null) {
                vtxCount = VertexList.size();
                d = closestDist = 0f;
                for(ii = 0; ii < vtxCount; ii++) {
                    d = pt.dist(getVertex(ii));
                    // The first vertex seeds the running minimum. With an empty list the result
                    // stays -1.
                    if(ii == 0 || d < closestDist) {
                        closestIndex = ii;
                        closestDist = d;
                    }
                }
                return closestIndex;
            }
            return closestIndex;
        }
     /**
     * Change the vertex position to a logical point percentage between the
     * existing point and the specified end-point.
     * @param index Index in vertex list.
     * @param destination End-point of <i>move</i> operation
     * @param fraction Percent to move (0-1)
     * @return true if successful
     */
        public boolean interpolateVertex(int index, PVector destination, float fraction) {
            PVector pos;
            if(destination != null) {
                pos = new PVector();
                // The index is not validated before the read. On a bad index, the setVertex call
                // is what returns false.
                interpolate3D(getVertex(index), destination, fraction, pos);
                return this.setVertex(index, pos.x, pos.y, pos.z);
            }
            return false;
        }
     /**
     * Move only the specified vertex by the x,y,z amount. Shared vertices
     * are not moved.
     * @param index Index of vertex
     * @param dx
     * @param dy
     * @param dz
     */
        public void moveVertexBy(int index, float dx, float dy, float dz) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = getVertex(index);
                // Shared vertices belong to another shape and are left in place. This also applies
                // during rescale, which moves vertices through this method.
                if(vtx != null && vtx.isShared() == false) {
                    this.setShapeModified(true);
                    vtx.add(dx, dy, dz);
                }
            }
        }
        public void moveVertexBy(int index, PVector vector) {
            if(vector != null) moveVertexBy(index, vector.x, vector.y, vector.z);
        }
     /**
     * Check for repeated references to the same vertex object in this shape.
     * The first occurrence is kept, every later one is flagged as a 
     * 'duplicate'.
     */
        protected void checkForDuplicateVertexes() {
            Vertex3D vtx1, vtx2;
            int i, j, refCount;
            int vtxCount = this.getVertexCount();
            if(vtxCount > 0) {
                for(i = 0; i < vtxCount; i++) {
                    vtx1 = getVertex(i);
                    if(vtx1 != null) vtx1.setDuplicate(false);
                }
                for(i = 0; i < vtxCount; i++) {
                    vtx1 = getVertex(i);
                    if(vtx1 != null && vtx1.isDuplicate() == false) {
                        refCount = 0;
                        for(j = 0; j < vtxCount; j ++) {
                            vtx2 = getVertex(j);
                            if(vtx1 == vtx2) {
                                // The first reference found in list order stays the original and
                                // later ones are flagged. An already flagged vertex is the same
                                // object, so the outer loop's skip only avoids repeating the scan.
                                if(refCount > 0) vtx2.setDuplicate(true);
                                refCount ++;
                            }
                        }
                    }
                }
            }
        }
     /** 
     * Used for testing to labels points with their index.<br>
     * If the camera azimuth is near 90 or -90 degrees, the text is drawn at
     * 0 (parallel to X-Axis), otherwise 90 degrees.
     * @param shape
     */
        public void drawVertexNumbers(Shape3D shape) {
            int ii, vtxCount;
            PVector vtx;
            Vertex3D cvtx;
            // This is about π/2. When the camera azimuth is within π/4 of ±π/2, the labels turn to
            // lie along X so they stay readable.
            float txtAzi = HALF_PI;
            float cAzi = abs(View.getCameraAzimuth());
            if(veryClose(cAzi, HALF_PI, QUARTER_PI)) txtAzi = 0f;
            lib3D.this.canvasStrokeWeight(2f);
            // Yellow
            m_pCanvas.stroke(0xFFFFFF00);
            if(shape != null) {
                ArrayList<Vertex3D> list = shape.VertexList;
                vtxCount = shape.VertexList.size();
                if(vtxCount > 0) {
                    for(ii = 0; ii < vtxCount; ii++) {
                        cvtx = shape.VertexList.get(ii);
                        // A sub-shape labels each vertex with its stored index, while the shape
                        // itself labels each vertex with its list position.
                        if(cvtx != null) drawText3D(String.format("%1$d",cvtx.m_iIndex), 
                                cvtx.x, cvtx.y, cvtx.z, txtAzi, 0f, CENTER, CENTER, true);
                    }
                }
            }
            else {
                vtxCount = VertexList.size();
                if(vtxCount > 0) {
                    for(ii = 0; ii < vtxCount; ii++) {
                        vtx = VertexList.get(ii);
                        if(vtx != null) drawText3D(String.format("%1$d",ii), vtx.x, vtx.y, vtx.z,
                                txtAzi, 0f, CENTER, CENTER, true);
                    }
                }
            }
        }
     /** 
     * Draws the outer dim lines for the parent shape and optionally the 
     * specified sub-shape.
     * @param shape (null for only the parent shape)
     */
        public void drawOuterDimensions(Shape3D shape) {
            float offset = getDimensionOffsetInModelUnits();
            drawAxialDimensions(PLANE_AXIS.YZ, offset, shape);
            drawAxialDimensions(PLANE_AXIS.YZ, -offset, shape);
            drawAxialDimensions(PLANE_AXIS.XZ, offset, shape);
            drawAxialDimensions(PLANE_AXIS.XZ, -offset, shape);
            // The height dimension passes null, so it always measures this shape's own vertices
            // and never the sub-shape's.
            drawAxialDimensions(PLANE_AXIS.XY, -offset, null);
        }
     /**
     * Draws any outer or inner dim lines that can be aligned to the 
     * specified axis and offset <i>into model data</i>.
     * @param axis Axis to align against
     * @param offset -Model units offset from axis
     * @param facet Optional sub-shape use its vertices
     */
        public void drawAxialDimensions(PLANE_AXIS axis, float offset, 
                Shape3D facet) 
        {
            PVector center, edge;
            ArrayList<Vertex3D> vertexList;
            ArrayList<PVector> sortedList, finalList;
            int ii, count;
            PVector tmp, vClosest;
            float vertTol, incSize;
            int currentIndex, firstItem, index;
            vertexList = (facet != null) ? facet.VertexList: this.VertexList;
            count = vertexList.size();
            if(count > 0) {
                center = m_pExtents.getGeometricCenter();
                // Half the Z height is the tolerance for "near the bottom". In a flat shape, where
                // it is below 1e-05, the test is skipped and every vertex on the chosen side
                // counts.
                vertTol = abs(m_pExtents.getSizeZ()) * 0.5f;
                sortedList = new ArrayList<PVector>();
                for (ii = 0; ii < count; ii++){
                    tmp = (PVector)vertexList.get(ii);
                    switch(axis) {
                        case YZ:
                            if((vertTol < Epsilon || 
                                    veryClose(tmp.z, m_pExtents.ptMin.z, vertTol)) &&
                                    ((offset >= 0f && tmp.x >= center.x)||
                                    (offset < 0f && tmp.x < center.x)))
                                sortedList.add(tmp);
                            break;
                        case XZ:
                            if((vertTol < Epsilon || 
                                    veryClose(tmp.z, m_pExtents.ptMin.z, vertTol)) &&
                                    ((offset >= 0f && tmp.y > center.y)||
                                    (offset < 0f && tmp.y <= center.y)))
                                sortedList.add(tmp);
                            break;
                        case XY:
                            sortedList.add(tmp);
                            break;
                    }
                }
                // This is the extents corner on the offset side. Chunk winners are measured
                // against it to find the outermost vertex.
                edge = (offset < 0f) ? m_pExtents.ptMin : m_pExtents.ptMax;
                switch(axis) {
                    case YZ:
                        Collections.sort(sortedList,new Comparator<PVector>() {
                            @Override
                            public int compare(PVector o1, PVector o2) {
                                // The bucketing pass below expects the list in ascending order.
                                return Float.compare(o1.y, o2.y);
                            }
                        });
                        break;
                    case XZ:
                        Collections.sort(sortedList,new Comparator<PVector>() {
                            @Override
                            public int compare(PVector o1, PVector o2) {
                                return Float.compare(o1.x, o2.x);
                            }
                        });
                        break;
                    default:
                        Collections.sort(sortedList,new Comparator<PVector>() {
                            @Override
                            public int compare(PVector o1, PVector o2) {
                                return Float.compare(o1.z, o2.z);
                            }
                        });
                        break;
                }
                // Fewer than two candidates cannot make a dimension, so nothing is drawn.
                if(sortedList.size() < 2) return;
                finalList = new ArrayList<PVector>();
                incSize = getAbsolutePointSize();
                currentIndex = firstItem = 0;
                // A point size near zero would put every coordinate in its own bucket or divide by
                // zero, so one model unit is used as the bucket size instead.
                if(incSize < Epsilon) incSize = 1f;
                switch(axis) {
                    case YZ:
                        currentIndex = (int)(sortedList.get(0).y/incSize);
                        break;
                    case XZ:
                        currentIndex = (int)(sortedList.get(0).x/incSize);
                        break;
                    default:
                        currentIndex = (int)(sortedList.get(0).z/incSize);
                        break;
                }
                count = sortedList.size();
                for(ii = 0; ii < count; ii++) {
                    tmp = sortedList.get(ii);
                    switch(axis) {
                        case YZ:
                            index = (int)(tmp.y/incSize);
                            break;
                        case XZ:
                            index = (int)(tmp.x/incSize);
                            break;
                        default:
                            index = (int)(tmp.z/incSize);
                            break;
                    }
                    if(ii == (count - 1) || index != currentIndex) {
                        // The last vertex ends the chunk it shares a bucket with.
                        int chunkEnd = (index == currentIndex) ? ii + 1 : ii;
                        // Find closest vertex in the chunk:
                        if(chunkEnd > firstItem) {
                            vClosest = null;
                            float minDiff = Float.MAX_VALUE;
                            for(int j = firstItem; j < chunkEnd; j++) {
                                PVector v = sortedList.get(j);
                                float diff;
                                switch(axis) {
                                    case YZ:
                                        diff = abs(v.x - edge.x);
                                        break;
                                    case XZ:
                                        diff = abs(v.y - edge.y);
                                        break;
                                    default:
                                        diff = abs(v.z - edge.z);
                                        break;
                                }
                                if(minDiff > diff) {
                                    vClosest = v;
                                    minDiff = diff;
                                }
                            }
                            if(vClosest != null) {
                                switch(axis) {
                                    case YZ:
                                        finalList.add(new PVector(vClosest.x, vClosest.y, m_pExtents.ptMin.z));
                                        break;
                                    case XZ:
                                        finalList.add(new PVector(vClosest.x, vClosest.y, m_pExtents.ptMin.z));
                                        break;
                                    default:
                                        finalList.add(new PVector(edge.x, edge.y, vClosest.z));
                                        break;
                                }
                            }
                        }
                        // Set the last item too if it is a new chunk:
                        if(ii == (count - 1) && index != currentIndex) {
                            switch(axis) {
                                case YZ:
                                    finalList.add(new PVector(tmp.x, tmp.y, m_pExtents.ptMin.z));
                                    break;
                                case XZ:
                                    finalList.add(new PVector(tmp.x, tmp.y, m_pExtents.ptMin.z));
                                    break;
                                default:
                                    finalList.add(new PVector(edge.x, edge.y, tmp.z));
                                    break;
                            }
                        }
                        currentIndex = index;
                        firstItem = ii;
                    }
                }
                // At least two points are needed to form one dimension segment.
                if(finalList.size() > 1) {
                    // An XY (height) run always ends at the world origin, so the vertical
                    // dimension is measured from zero.
                    if(axis == PLANE_AXIS.XY) finalList.add(Origin);
                    drawAxialDimensionRun(axis, offset, this.getExtents(), 
                    finalList.toArray(new PVector[finalList.size()]));
                }
            }
        }
    //----------------------------------------------------------------------  
                
     /**
     * Get the parent shape (or null if this is a top-level shape)
     * @return 
     */
        @Override
        public IGeometry getParent() { return m_pParent; }
     /**
     * Set the parent shape (if any)
     * @param parent lib3D.IGeometry reference
     */
        @Override
        public void setParent(IGeometry parent) { m_pParent = parent; }
     /**
     * Returns this shape's stored color value (0=default, 1=ignored).
     * @return 
     */
        @Override
        public int getColor() { return m_iColor; }
     /**
     * Set the shape's surface color (0=default, 1=ignored)
     * @param colour 
     */
        @Override
        public void setColor(int colour) {
            // A color of 1 (ignored) or an alpha below 240 marks the shape transparent. A color of
            // 0 (default) is treated as opaque.
            this.setTransparent(colour != SPECIAL_COLOR.None &&
                    (colour == SPECIAL_COLOR.Ignore || m_pCanvas.alpha(colour) < 240f));
            m_iColor = colour;
        }
        /**
         * Codes 0 and 1 map to the display settings' default and ignored colors. Every result goes
         * through the global transparency.
         */
        public int getSurfaceColor() {
            if(m_iColor == SPECIAL_COLOR.None) {
                return applyGlobalTransparency(
                        DisplaySettings.getSurfaceColor());
            }
            if(m_iColor == SPECIAL_COLOR.Ignore) {
                return applyGlobalTransparency(
                        DisplaySettings.getIgnoredColor());
            }
            return applyGlobalTransparency(m_iColor);
        }
     /**
     * Returns the shape element type.
     * @return 
     */
        @Override
        public int getElementType() { return m_iElementType; }
     /**
     * Set the shapes element type, 0-62 range.
     * @param elementType 
     */
        @Override
        public void setElementType(int elementType) {
            // Values outside 0–62 are clamped to the nearest end and not rejected.
            m_iElementType = lib3D.constrainValue(elementType, 0, 62);
        }
    //----------------------------------------------------------------------
        /**
        * Transform each of the geometry's vertices by the new transformation 
        * matrix. This affects this geometry's children as well.
         * @param xform
        */
        @Override
        public void transform(Transform3D xform) {
            Vertex3D vtx;
            int i, count;
            // The updating flag is a re-entrancy lock, so a transform that reaches back into this
            // shape is ignored while one is running. The flag is released before the children are
            // transformed and the shape is updated, because update() takes the same lock.
            if(xform != null && this.isUpdating() == false) {
                this.setUpdating(true);
                count = this.getVertexCount();
                // A vertex object listed more than once is transformed once.
                Set<PVector> done = Collections.newSetFromMap(new IdentityHashMap<PVector, Boolean>());
                for(i = 0; i < count; i++) {
                    vtx = this.getVertex(i);
                    if(done.add(vtx)) xform.applyTo(vtx);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                transformChildren(xform);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        /**
        * Change the positions of all the geometry's vertices to the new position.
         * @param dx
         * @param dy
         * @param dz
        * @see <b>MoveChildren</b>
        */
        @Override
        public void moveBy(float dx, float dy, float dz) {
            Vertex3D vtx;
            int i, count;
            if(this.isUpdating() == false) {
                this.setUpdating(true);
                count = getVertexCount();
                Set<PVector> done = Collections.newSetFromMap(new IdentityHashMap<PVector, Boolean>());
                for(i = 0; i < count; i++) {
                    vtx = getVertex(i);
                    // A vertex object listed more than once is moved once.
                    if(done.add(vtx)) vtx.add(dx, dy, dz);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                moveChildren(dx, dy, dz);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        /**
         * Scale the geometry by the given factors along each axis.
         * @param dx
         * @param dy
         * @param dz
        */
        @Override
        public void scaleBy(float dx, float dy, float dz) {
            Transform3D xform = new Transform3D(TRANSFORM.Scale, dx, dy, dz);
            this.transform(xform);
        }
    //----------------------------------------------------------------------
        @Override
        public void scaleBy(float scale) {
            Transform3D xform = new Transform3D(TRANSFORM.Scale, scale, scale, scale);
            this.transform(xform);
        }
    //----------------------------------------------------------------------
        /**
        * Sets the position of the vertices based on the old and new bounding 
        * box coordinates.
        * @see <b>RescaleChildren</b>
        */
        @Override
        public void rescale(PVector oldMin, PVector oldSize, 
                PVector newMin, PVector newSize) 
        {
            PVector currentPos;
            float x, y, z;
            int i, count;
            if(this.isUpdating() == false) {
                count = this.getVertexCount();
                this.setUpdating(true);
                // Target sizes below one unit are raised to one, which changes the caller's
                // newSize vector. This stops a shape from collapsing to zero thickness.
                if(newSize.x < 1f) newSize.x = 1f;
                if(newSize.y < 1f) newSize.y = 1f;
                if(newSize.z < 1f) newSize.z = 1f;
                Set<PVector> done = Collections.newSetFromMap(new IdentityHashMap<PVector, Boolean>());
                for(i = 0; i < count; i++) {
                    currentPos = getVertex(i);
                    // A vertex object listed more than once is placed once.
                    if(!done.add(currentPos)) continue;
                    // Each coordinate is turned into a 0–1 fraction of the old box and placed at
                    // the same fraction of the new box. For example, with old min 0, size 10, x 5
                    // and new min 20, size 40, the result is 40. An old axis of zero size maps
                    // everything to newMin.
                    x = veryClose(oldSize.x, 0f) ? 0f : (currentPos.x-oldMin.x)/oldSize.x;
                    y = veryClose(oldSize.y, 0f) ? 0f : (currentPos.y-oldMin.y)/oldSize.y;
                    z = veryClose(oldSize.z, 0f) ? 0f : (currentPos.z-oldMin.z)/oldSize.z;
                    moveVertexBy(i,newMin.x + x * newSize.x - currentPos.x,
                            newMin.y + y * newSize.y - currentPos.y,
                            newMin.z + z * newSize.z - currentPos.z);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                rescaleChildren(oldMin, oldSize, newMin, newSize);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        // Hook for subclasses to fill the extents themselves; returning false
        // makes update() build them from the vertices.
        protected boolean processUpdate(boolean recalculate) { return false; }
        /**
        * Force recalculation of the plane equation for the shape.
        * @param recalculate  If true, the shape extents are recalculated even
        * if the shape has not been modified.
        */
        @Override
        public void update(boolean recalculate) {
            if(this.isUpdating() == false) {
                this.setUpdating(true);
                if(recalculate || this.getShapeModified()) {
                    
                    calculatePlaneEqn();
                    
                    // The duplicate check runs only when a reference change has requested it, and
                    // the request is cleared once the check is done.
                    if(this.getCheckDuplicates()) {
                        checkForDuplicateVertexes();
                        this.setCheckDuplicates(false);
                    }
                    
                    notifyGeometryEventListeners(recalculate);
                    m_pExtents.reset();
                    // The extents are rebuilt from the vertices when the subclass hook declines
                    // the job or leaves them invalid.
                    if(processUpdate(recalculate) == false || m_pExtents.isValid() == false) {
                        int i, count = this.getVertexCount();
                        for(i = 0; i < count; i++) {
                            m_pExtents.update(getVertex(i));
                        }
                    }
                    // Selection box always has a little more space around the 
                    // object's ranges:
                    m_pSelectionExtents.expandBy(m_pExtents, 3f * m_fViewModifiedPointSize);
                    // Reset flag:
                    this.setShapeModified(false);
                }
                // Unset lock:
                this.setUpdating(false);
                // The children are updated even when this shape was unchanged, because their own
                // flags decide what they do.
                updateChildren(recalculate);
            }
        }
    //----------------------------------------------------------------------
        /**
        * Get the intersection point to this ray.
        * @param ray  Ray to intersect against (includes hit info if intersected)
        * @return Number of hits on this shape and its children
        */
        @Override
        public int intersect(HitTestRay3D ray) {
            if(this.isVisible()) {
                // This is a cheap box test before the per-shape intersection. A hidden shape
                // reports no hits from its children either.
                if(m_pExtents.passesThrough(ray)) {
                    int hits = intersectShape(ray, this);
                    hits += intersectChildren(ray);
                    return hits;
                }
            }
            return 0;
        }
    //----------------------------------------------------------------------
        /**
        * Selection test of this shape and its children against the ray.
        * @param ray  Ray to intersect against (includes hit info if intersected)
        * @return Number of hits on this shape and its children
        */
        @Override
        public int select(HitTestRay3D ray) {
            if(this.isVisible() && this.isSelectable()) {
                // The selection box is wider than the extents, so a near miss can still select the
                // shape.
                if(m_pSelectionExtents.passesThrough(ray)) {
                    int hits = selectShape(ray, this);
                    hits += selectChildren(ray);
                    return hits;
                }
            }
            return 0;
        }

		public boolean draw(RENDER_MODE eRenderMode, RENDER_COLOR eColorMode)
		{ 
			if (isVisible() == false) return false;

			switch (eRenderMode)
			{
				default:
				{
					if (eColorMode != RENDER_COLOR.None)
					{
						// A colour value of 1 suppresses drawing of the surface, but children are
						// still drawn below.
						if (m_iColor != SPECIAL_COLOR.Ignore)
						{
							m_pCanvas.fill(getSurfaceColor());
							// Lights are switched off only around this surface and then restored,
							// so later items are lit again.
							if (getNoLighting() == true && DisplaySettings.getUseLights())
							{
								m_pCanvas.noLights();
								drawSurface();
								lights(); 
							}
							else
							{
								drawSurface();
							}
						} // End if color is not 1
					}
					else
					{
						drawSurface(); 
					}
					break;
				} // End default case

				case Shadows:
				{
					drawSurface();
				} break;

				case Silhouette:
				{
					drawSilhouetteOutline(); 
				} break;

				case TransparentOnly:
				{
					if (isTransparent() == true)
					{
						if (m_iColor != SPECIAL_COLOR.Ignore) 
						{
							if (eColorMode != RENDER_COLOR.None)
							{
								m_pCanvas.fill(getSurfaceColor());
							}
							drawSurface();
						} // End if color is not 1
					} // End if transparent

					break;
				} // End case TransparentOnly

				case OpaqueOnly:
				{
					if (isTransparent() == false)
					{
						if (m_iColor != SPECIAL_COLOR.Ignore) 
						{
							if (eColorMode != RENDER_COLOR.None)
							{
								m_pCanvas.fill(getSurfaceColor());
							}
							drawSurface();
						} // End if color is not 1
					}

					break;
				} // End case OpaqueOnly

				case DraftLines:
				{
					drawDraftOutline(); 
				} break;

				case Outline:
				{
					if (getHideOutline() == false)
					{
						if (DisplaySettings.getShowSketchLines())
						{
							drawSketchOutline();
						}
						else
						{
							drawOutline();
						}
					} // End if this item has an outline

						break;
				} // End case Outline

				case Selected: { drawSurface(); } break; // Selected
			} // End switch on rendering type


			// Children are drawn in every mode, even when this item draws nothing itself; only an
			// invisible item skips them.
			drawChildren(eRenderMode, eColorMode);
			return true; 
		}

		/// Deletes the vertices, the ground shadow and the children.
		public void clear() 
		{
			// The shape is marked modified so the next update rebuilds from the empty vertex list.
			VertexList.clear();
			removeDiffuseGroundShadow(this);
			setCheckDuplicates(false);
			setShapeModified(true);
			clearChildren();
		}
    //----------------------------------------------------------------------
    }

	// Handler class used by hot spots to notify any interested party of position and status changes.
	public class HotSpotEventHandler
	{
		// Called before the status of a hot spot changes.
		// `hotSpot` : The hot spot that is changing state
		// `newStatus` : The new status
		// return : True to allow the status change, false to veto it.
		public boolean handleStatusChanging(IHotSpot3D hotSpot, HOTSPOT_STATUS newStatus) { return true; }
        
        /**
         * Signals when the state changes AFTER the change occurs.
         * <p>
         * Default implementation does nothing.
         * </p>
         * @param hotSpot
         * @param oldStatus
         * @param newStatus
         */
        public void handleStatusChanged(IHotSpot3D hotSpot, HOTSPOT_STATUS oldStatus, HOTSPOT_STATUS newStatus) {
        }

		// Allows the owner to control and veto movement of the hot spot.
		//
		// `hotSpot` : The hot spot that is moving
		// `pt` : The new 3d model coordinates for the hot spot.
		// return : True to allow position change. Return false to prevent any movement at all.
		public boolean handlePositionChanging(IHotSpot3D hotSpot, PVector pt) { return true; }
	}
	
	public interface IHotSpot3D {
        boolean isEnabled();  // Whether the hot spot can be interacted with.
        boolean isVisible();  // Whether the hot spot is drawn
		libVars.HOTSPOT_STATUS				getStatus();
        void updateExtents(BoundingBox3D bb);   // Updates the Bounding Box 
        PVector getModelPosition();  // Returns CurrentPosition as a fixed location in 3D model space.
        PVector getPreviousModelPosition(); // Returns the position at start of drag, in model 3D coords
        PVector getCanvasPosition();         // The current location of the hotspot in 2D canvas coords
        boolean moveBy(PVector deltaMovement); // Moves relative to the current position (in model coords)
        boolean moveTo(PVector newPos); // Sets the absolute position (in model coords)
        PVector calcMovementVector();    // The movement vector needed to move to a new position
        void initialise();  // Called when the pointer is initially clicked on the HotSpot.
        boolean handlePointerEvent(EVENT pointerEvent, int x, int y, int pid); // Called to update the HotSpot for every pointer event
        void drawModelPosition(); // Draws the key Feature of the HotSpot
        void drawArrows();        // May draw Arrows as appropriate for the HotSpot
	}

	// The base hot spot object. Abstract so that position calculation and axis arrow handling are done in the subclass.
	public abstract class BaseHotSpot3D<T extends BaseHotSpot3D<T>> implements IHotSpot3D
	{
		protected HOTSPOT_STATUS m_eStatus = HOTSPOT_STATUS.Normal; // The current status.
		protected boolean m_bVisible = true;
		protected float m_fIndicatorSize = -1;
		protected int m_iColor = 0xFFFF9933;		   // Colour of the unselected model position indicator.

		protected PVector m_pModelPosition = new PVector(); 			   // The coordinates of this hot spot in model space
		
		protected PVector m_pPreviousPosition = new PVector();			   // The last coordinate of the hot spot, before it was moved.
		protected PVector m_pCanvasPosition = new PVector();			   // The coordinates of this hot spot in canvas pixels.

		protected HotSpotEventHandler m_pEventHandler = null; // Reference to the event handler that should be fired by the hot spot object.

		protected boolean m_bShowOnlySelectedArrowOnMove = false; // If true, only the axis arrow for the selected axis is displayed.

		protected abstract T getThis();

		// Re-initialises anything needed when this item is activated.
		public abstract void initialise();

		// Calculates the new position of the hot spot from the given 3d model coordinates.
		// Returns true if the position may change.
		public abstract boolean calculateNewPosition(PVector c);

		// Updates which axis the user is dragging the hot spot on.
		public abstract int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY);

		// Draws the axis drag handles.
		public abstract void drawAxisArrows();

		public HOTSPOT_STATUS getStatus() { return m_eStatus; }

		protected T setStatus(HOTSPOT_STATUS eNewStatus) 
		{
			HOTSPOT_STATUS oldStatus = m_eStatus;
			// The status is stored before the handler runs, so handleStatusChanged sees the new
			// status through getStatus(). No veto is checked here; callers ask canStatusChange
			// first.
			m_eStatus = eNewStatus;

			// The Moved status passes this test even when unchanged, so every drag step fires the
			// changed event and a redraw; other repeated statuses are silent.
			if (oldStatus != eNewStatus || eNewStatus == HOTSPOT_STATUS.Moved)
			{
				// The cursor is left alone while moving, so the drag keeps whatever cursor was set
				// on selection.
				if (eNewStatus != HOTSPOT_STATUS.Moved)
				{
					// Hovered and any status ordered at or above it show the hand cursor; lower
					// ones show the arrow.
					if (eNewStatus.greaterThanOrEqual(HOTSPOT_STATUS.Hovered))
					{
						m_pApplet.cursor(PConstants.HAND);
					}
					else
						m_pApplet.cursor(PConstants.ARROW);
				}

				// 1. Notify the handler if the status changed (or it was Moved, in which case notify again even though same status).
				if (m_pEventHandler != null)
				{
					m_pEventHandler.handleStatusChanged(this, oldStatus, eNewStatus);
				}

				// 2. Redraw so that the new state is rendered.
				fireRedrawEvent();
			} // End if status has just changed, or it was Moved

			return getThis();
		} // End method setter for status


		// Get or set `enabled` property, whether the user can interact with the hot spot.
		public boolean isEnabled()
		{
			if (m_eStatus != HOTSPOT_STATUS.Disabled)
				return true;
			else
				return false;
		}

		/**
		 * The status is set directly: no veto is asked for, no changed event fires and no redraw
		 * happens. Enabling always returns to Normal, whatever the status was before disabling.
		 */
		public T setEnabled(boolean enabled)
		{

			// Disable
			if (!enabled && m_eStatus != HOTSPOT_STATUS.Disabled)
			{
				m_eStatus = HOTSPOT_STATUS.Disabled;
			}

			// Enable if not enabled
			if (enabled && m_eStatus == HOTSPOT_STATUS.Disabled)
			{
				m_eStatus = HOTSPOT_STATUS.Normal;
			}

			return getThis();
		} // End method setEnabled()

		public boolean isVisible() { return m_bVisible; }

		public T setVisible(boolean value)
		{
			m_bVisible = value;
			return getThis();
		}

		// A negative size is scaled by the zoom relative point size.
		public float getIndicatorSize()
		{
			// A negative size means "relative": for example -2 with a zoom relative point size of
			// 3 gives -6. The result keeps the negative sign, so drawSphere3D receives a negative
			// radius.
			if (m_fIndicatorSize < 0)
				return m_fIndicatorSize * getZoomRelativePointSize();
			else
				return m_fIndicatorSize;
		} // End method getter for indicator size

		public T setIndicatorSize(float size)
		{
			m_fIndicatorSize = size;
			return getThis();
		}

		public int getColor() { return m_iColor; }

		public T setColor(int colour)
		{
			m_iColor = colour;
			return getThis();
		}

		public PVector getModelPosition()
		{
			return m_pModelPosition;
		} // End method getter for model position

		public T setModelPosition(float x, float y, float z)
		{
			m_pModelPosition.set(x, y, z);
			return getThis();
		}

		// Allow setting model position directly via a PVector
		public T setModelPosition(PVector p)
		{
			if (p != null) m_pModelPosition.set(p);
			return getThis();
		}

		// Copies reference
		public T useModelPosition(PVector p)
		{
			if (p != null) m_pModelPosition = p;
			return getThis();
		}

		public PVector getPreviousModelPosition()
		{
			return m_pPreviousPosition;
		} // End method getter for previous model position

		public PVector getCanvasPosition()
		{
			return m_pCanvasPosition;
		} // End method getter for canvas position

		public boolean isInSelectionRadius(int x, int y, int radius)
		{
			// A negative canvas coordinate cannot be hit, so such a hot spot is never within the
			// selection radius.
			if (m_pCanvasPosition.x >= 0 && m_pCanvasPosition.y >= 0)
			{
				// The test is a square of side 2 * radius centred on the canvas position, with the
				// edges included, not a circle.
				if (x >= m_pCanvasPosition.x - radius && x <= m_pCanvasPosition.x + radius
						&& y >= m_pCanvasPosition.y - radius && y <= m_pCanvasPosition.y + radius)
				{
					return true;
				} // End if in radius
			} // End if canvas coords are not negative

			return false;
		} // End method isInSelectionRadius()

		public HotSpotEventHandler getEventHandler()
		{
			return m_pEventHandler;
		} // End method property getter for EventHandler

		public T setEventHandler(HotSpotEventHandler value)
		{
			m_pEventHandler = value;
			return getThis();
		} // End method property setter for EventHandler

		// If true, only the axis arrow for the selected axis is displayed.
		public boolean getShowOnlySelectedArrowOnMove() { return m_bShowOnlySelectedArrowOnMove; }

		public T setShowOnlySelectedArrowOnMove(boolean value)
		{
			m_bShowOnlySelectedArrowOnMove = value;
			return getThis();
		}

		// Updates hot spot status between hovered and normal as the pointer moves over it.
		// Returns false if the status didn't change.
		protected boolean checkForHoverHelper(boolean isOver, boolean isAndroidMode) 
		{
			// Android mode has no hover, so a hover is only set without it, and Android mode
			// always falls back to Normal.
			if (isOver && !isAndroidMode && m_eStatus != HOTSPOT_STATUS.Hovered && m_eStatus != HOTSPOT_STATUS.Selected
					&& canStatusChange(HOTSPOT_STATUS.Hovered) == true)
			{
				setStatus(HOTSPOT_STATUS.Hovered);
				return true;
			}
			else if ((!isOver || isAndroidMode) && m_eStatus != HOTSPOT_STATUS.Normal 
				&& canStatusChange(HOTSPOT_STATUS.Normal) == true)
			{
				setStatus(HOTSPOT_STATUS.Normal);
				return true;
			}

			return false;
		}

		/**
		 * Includes the model position of this hot spot in the given extents, if the hot spot is visible.
		 **/
		public void updateExtents(BoundingBox3D extents)
		{
			if (extents != null && isVisible() == true)
				extents.update(m_pModelPosition);
		} // End method updateExtents()

		// Detects whether the pointer position is within the selection radius of the hot spot and acts accordingly.
		// Returns true if the event was handled.
		public boolean handlePointerEvent(EVENT pointerEvent, int pointerButton, int pointerX, int pointerY)
		{
			// Only react to the left button (or no button) while visible and enabled.
			if (!isVisible() || !isEnabled() || (pointerButton > 0 && pointerButton != PConstants.LEFT)) 
			{
				if (pointerEvent == EVENT.POINTER_PRESSED)
				{
					if (HotSpotManager.isActiveHotSpot(this) == true)
					{
						HotSpotManager.setActiveAxisArrows(0);
					}
				}
				return false;
			}

			boolean isOver = isInSelectionRadius(pointerX, pointerY, HotSpotManager.getSelectionRadius());

			// With no parent GUI, desktop behaviour is used.
			boolean isAndroidMode = m_pParentGui != null ? m_pParentGui.isAndroidMode() : false;

			// Branch off and handle the kind of pointer action that has occured.
			switch (pointerEvent)
			{
				case POINTER_PRESSED:
					{
						if (HotSpotManager.isActiveHotSpot(this)) 
						{
							// Arrows are updated before the selection test, because that test
							// reads the active axis arrows set here.
							updateAxisArrows(pointerEvent, pointerX, pointerY);

							// Select if the pointer is over the hot spot or over one of its axis arrows.
							if ((isOver == true || HotSpotManager.m_iActiveAxisArrows != 0) && canStatusChange(HOTSPOT_STATUS.Selected) == true)
							{
								setStatus(HOTSPOT_STATUS.Selected);
								// Reset the previous model position.
								m_pPreviousPosition.set(m_pModelPosition);
								return true;	
							}
						}
						else // End if hotspot is active
						{
							// Hotspot is not already active but pointer is inside.
							if (isOver == true && m_eStatus != HOTSPOT_STATUS.Selected
								&& canStatusChange(HOTSPOT_STATUS.Selected) == true)
							{
								setStatus(HOTSPOT_STATUS.Selected);
								return true;
							}
						}
					} 
					break; // Pointer pressed

				case POINTER_RELEASED:
					{
						if (HotSpotManager.isActiveHotSpot(this)) 
						{
							updateAxisArrows(pointerEvent, pointerX, pointerY);

							// Released away from the hot spot and its arrows without moving: deactivate.
							if (isOver == false && m_eStatus != HOTSPOT_STATUS.Moved 
								&& HotSpotManager.m_iActiveAxisArrows == 0)
							{
								HotSpotManager.setActiveHotSpot(null);

								if (m_eStatus != HOTSPOT_STATUS.Normal 
									&& canStatusChange(HOTSPOT_STATUS.Normal) == true)
								this.setStatus(HOTSPOT_STATUS.Normal);	

								fireRedrawEvent();

								return false;
							} else {
								// The arrows are cleared after every release that keeps the hot
								// spot active.
								HotSpotManager.setActiveAxisArrows(0);

								if (isOver == true)
								{
									HOTSPOT_STATUS newStatus = isAndroidMode ? HOTSPOT_STATUS.Normal : HOTSPOT_STATUS.Hovered;
									if (m_eStatus == newStatus)
										; // Status already set
									else if (canStatusChange(newStatus) == true)
									{
										setStatus(newStatus);
										return true;
									}
								}
							}
						} // end if this was the active hotspot
						else
						{
							// Released over a selected hot spot: activate it.
							if (isOver == true && m_eStatus == HOTSPOT_STATUS.Selected)
							{
								HotSpotManager.setActiveHotSpot(this);
								// initialise() runs before updateAxisArrows so that the arrows are
								// computed for the newly active state.
								initialise();
								updateAxisArrows(pointerEvent, pointerX, pointerY);
								fireRedrawEvent();

								HOTSPOT_STATUS newStatus = isAndroidMode ? HOTSPOT_STATUS.Normal : HOTSPOT_STATUS.Hovered;
								if (m_eStatus != newStatus && canStatusChange(newStatus) == true)
								setStatus(newStatus);

								return true;
										
							}
						} // End if hotspot is not active

						// Reached by an active hot spot released on its arrows or while vetoed,
						// and by an inactive one not completing a click.
						if (checkForHoverHelper(isOver, isAndroidMode) == true)
						return true;
					} // Pointer released
					break;

				case POINTER_MOVED:
				{

					if (HotSpotManager.isActiveHotSpot(this)) 
					{
						updateAxisArrows(pointerEvent, pointerX, pointerY);
					}

					if (checkForHoverHelper(isOver, isAndroidMode) == true)
					return true;

				} // Pointer moved
					break;

				case POINTER_DRAGGED:
				{
					if (HotSpotManager.isActiveHotSpot(this))
					{
						// Only a hot spot selected by the press, or already moving, follows the
						// drag; a hovered active hot spot does not.
						if (m_eStatus == HOTSPOT_STATUS.Selected || m_eStatus == HOTSPOT_STATUS.Moved)
						{
							// Move to the current drag point, whether or not it is within the hot spot radius.
							PVector newPos = HotSpotManager.m_pCurrentDragPoint;
							if (calculateNewPosition(newPos) == true) // Update the new position of the hot spot.
							{
								// Allow the event handler to veto the position
								if (m_pEventHandler == null || m_pEventHandler.handlePositionChanging(this, newPos) == true)
								{
									// setModelPosition copies the values, so the hot spot does not
									// keep the manager's drag vector.
									setModelPosition(newPos);
									// The canvas position is refreshed at once so that hit tests
									// during the drag use the new location.
									View.modelToCanvas(m_pModelPosition, m_pCanvasPosition);
									
									// Setting Moved again each step fires the changed event for
									// every drag step.
									if (canStatusChange(HOTSPOT_STATUS.Moved) == true)
										setStatus(HOTSPOT_STATUS.Moved);

									return true;			
								}
							} // End if position changed
						} // End if status was Selected or Moved
						
					} // End if this is the active hot spot
				} // Pointer dragged
					break;
			} // End switch on event

			return false;
		} // End method handlePointerEvent()

		// Returns true if the hot spot's status can be changed.
		// The optional event handler can veto the change.
		protected boolean canStatusChange(HOTSPOT_STATUS eNewStatus)
		{
			// A disabled hot spot refuses every change, including enabling; use setEnabled to
			// leave Disabled. The handler is asked only when the status is not Disabled.
			if (m_eStatus != HOTSPOT_STATUS.Disabled && (m_pEventHandler == null || m_pEventHandler.handleStatusChanging(this, eNewStatus) == true))
				return true;
			else
				return false;
		}

		 /**
		  * Moves the hot spot by the specified delta.
		  * If there is an EventHandler and handlePositionChanging returns false, no position setting will happen.
		  */
		public boolean moveBy(PVector direction)
		{
			// The move is built as a new vector, so the caller's delta is not changed.
			if (direction == null) return false;

			return this.moveTo( 
						new PVector( m_pModelPosition.x + direction.x,
									m_pModelPosition.y + direction.y,
									m_pModelPosition.z + direction.z ) 
				);
		}

		// Moves the hot spot to the given position.
		// If there is an EventHandler and handlePositionChanging returns false, no position setting will happen.
		public boolean moveTo(PVector newPos)
		{
			if (newPos == null) return false;

			if (m_pEventHandler == null || m_pEventHandler.handlePositionChanging(this, newPos) == true)
			{
				setModelPosition(newPos);
				View.modelToCanvas(m_pModelPosition, m_pCanvasPosition);
				// The result is ignored and the status is not set here, so moveTo asks the handler
				// whether Moved is allowed but never changes the status.
				canStatusChange(HOTSPOT_STATUS.Moved);
				fireRedrawEvent();
				return true;
			}
			else
			{
				return false;
			}
		} // End method moveTo()

		// Calculates the difference between the current model position and the last model position.
		public PVector calcMovementVector()
		{
			// The vector is measured from the position saved on the last press of the active hot
			// spot; moveTo and moveBy do not update that position.
			return new PVector(
				m_pModelPosition.x - m_pPreviousPosition.x,
				m_pModelPosition.y - m_pPreviousPosition.y,
				m_pModelPosition.z - m_pPreviousPosition.z
			);
		}

		public void drawModelPosition()
		{
			// The canvas position is refreshed on every draw, so hit tests follow view changes.
			View.modelToCanvas(m_pModelPosition, m_pCanvasPosition);

			// Hovered and any status ordered at or above it are drawn in the highlight colour.
			if (m_eStatus.toIndex() >= HOTSPOT_STATUS.Hovered.toIndex())
				m_pCanvas.fill(DisplaySettings.getHiliteColor());
			else
				m_pCanvas.fill(m_iColor); 

			drawPositionIndicator();
		}

		public void drawArrows()
		{
			drawAxisArrows();
			drawCursor();
		}

		protected void drawPositionIndicator()
		{
			// Drawn in 3d model space, so that it matches the axis arrows, which are also drawn in 3d space.
			drawSphere3D(m_pModelPosition, getIndicatorSize());
		}

		// Inheriting classes can implement, and this will be called by drawArrows()
		protected void drawCursor() { }
	}
  
  /** 
   * class Billboard3D
   * class to render a simple 2D Billboard in global 3D space.
   */

  public class Billboard3D extends BaseGeometry3D {
    
     protected float m_fWidth = 1000.f;
     protected float m_fHeight = 500.f;
     protected PVector m_pPos = new PVector();
     protected PVector m_pNormal = new PVector(0,-1,0);
     protected float m_fRotation = 0.f;
     protected int m_iHorizontalAlignment = CENTER;
     protected int m_iVertAlign = CENTER;
     protected PVector m_pAlwaysFaceTowards = null;
     protected PVector m_pCachedAlwaysFaceTowards = null;
     protected PMatrix3D m_pCachedMatrixUV = null;
     protected PMatrix3D m_pCachedMatrix3D = new PMatrix3D();
     protected float m_fUpVectorRotation = 0.f;
     protected PVector m_pAxisU = null;
     protected PVector m_pAxisV = null;
     protected boolean m_bCheckOrientation = true;
     
     public Billboard3D() { }

     public float getWidth() { return m_fWidth; }
     
     public Billboard3D setWidth(float width) {
       if (!veryClose(m_fWidth, width))
         setShapeModified(true);
       m_fWidth = width;
       return this;
     }
     
     public float getHeight() { return m_fHeight; }
     
     public Billboard3D setHeight(float height) {
       if (!veryClose(m_fHeight, height))
         setShapeModified(true);
       m_fHeight = height;
       return this;
     }
     
     public PVector getPos() { return m_pPos; }

     public Billboard3D setPos(float x, float y, float z) { 
       m_pPos.set(x,y,z);
       updateOrientation();
       return this;
     }
     
     public Billboard3D setPos(PVector pos) {
       if (pos != null) {
         m_pPos.set(pos.x, pos.y, pos.z); 
         updateOrientation();
       }
       return this;
     }
     
     public Billboard3D usePos(PVector pos) {
       if (pos != null) {
         // The caller's vector is kept by reference. Later changes the caller makes to it move the
         // billboard, but the orientation is not recomputed until something calls
         // updateOrientation.
         m_pPos = pos;
         updateOrientation();
       }
       return this;
     }

     public PVector getNormal() { return m_pNormal; }
     
     public Billboard3D setNormal(float x, float y, float z) { 
       m_pNormal.set(x,y,z);
       updateOrientation();
       return this;
     }

     public Billboard3D setNormal(PVector direction) {
       if (direction != null)
         return setNormal(direction.x, direction.y, direction.z);
       return this;
     }
     
     public Billboard3D useNormal(PVector direction) {
       if (direction != null) {
         // The normal is kept by reference, and updateOrientation overwrites it in place whenever
         // a face-towards target is set, so the caller's vector is modified too.
         m_pNormal = direction;
         updateOrientation();
       }
       return this;
     }
     
     public float getRotation() { return m_fRotation; }
     
     public Billboard3D setRotation(float rotation) {
       m_fRotation = rotation;
       updateOrientation();
       return this;
     }
     
     public int getHorizontalAlignment() { return m_iHorizontalAlignment; }
     
     public Billboard3D setHorizontalAlignment(int horzAlign) {
       if (m_iHorizontalAlignment != horzAlign)
         setShapeModified(true);
       m_iHorizontalAlignment = horzAlign;
       return this;
     }
     
     public int getVerticalAlignment() { return m_iVertAlign; }

     public Billboard3D setVerticalAlignment(int vertAlign) {
       if (m_iVertAlign != vertAlign)
         setShapeModified(true);
       m_iVertAlign = vertAlign;
       return this;
     }
     
     public PVector getAlwaysFaceTowards() { return m_pAlwaysFaceTowards; }
     
     public Billboard3D setAlwaysFaceTowards(PVector lookAt) {
       m_pAlwaysFaceTowards = lookAt;
       updateOrientation();
       return this;
     }

     public Billboard3D alwaysFaceTowardsCamera() { 
       m_pAlwaysFaceTowards = View.getCameraPosition();
       updateOrientation();
       return this;
     }
     
     protected boolean hasFaceTowardsPointMoved() {
       // A null cache never counts as close, so the first draw after the target is set always
       // triggers a reorientation.
       if (m_pAlwaysFaceTowards != null && !veryClose3D(m_pAlwaysFaceTowards, m_pCachedAlwaysFaceTowards))
           return true;
       return false;
     }
         
     protected void updateOrientation() {
       PVector pos = getPos();
       PVector surfNormal = getNormal();

       if (m_pAlwaysFaceTowards != null) {
          // Camera tracking is detected by value equality with the current camera position, not by
          // identity. Any other point that happens to equal the camera position also takes this
          // branch.
          if (m_pAlwaysFaceTowards.equals(View.getCameraPosition())) {
             PVector cameraPosition = View.getCameraPosition();
             if (View.isPerspectiveView()) {
               // The normal points from the billboard to the camera. If the two positions coincide
               // this is a zero vector, which normalize leaves as zero.
               surfNormal.set(cameraPosition.x - pos.x, 
                              cameraPosition.y - pos.y, 
                              cameraPosition.z - pos.z);
             } else {
               // In an orthographic view the camera position is used as a direction, not a point,
               // so the billboard's own position is not subtracted.
               surfNormal.set(cameraPosition.x, cameraPosition.y, cameraPosition.z);
             }
          } else {
            surfNormal.set(m_pAlwaysFaceTowards.x, m_pAlwaysFaceTowards.y, m_pAlwaysFaceTowards.z);
            surfNormal.sub(pos);
          }
          // The cached copy is what hasFaceTowardsPointMoved compares against. It must be a
          // separate vector, because the target itself may be mutated by its owner, for example
          // the live camera position.
          if (m_pCachedAlwaysFaceTowards == null)
            m_pCachedAlwaysFaceTowards = new PVector();
          m_pCachedAlwaysFaceTowards.set(m_pAlwaysFaceTowards);
        }

        surfNormal.normalize();
        
        // Derive the billboard's U and V axes from the normal and the camera altitude
        if (abs(surfNormal.z) < 0.99999f) {
          // A normal that is almost parallel to Z would give a near-zero cross product with the Z
          // axis, so the Y axis is used for it in the else branch. The sign of the helper axis
          // follows the camera altitude, so the billboard's up direction flips once the camera
          // passes HALF_PI.
          m_pAxisU = surfNormal.cross(new PVector(0, 0, abs(View.getCameraAltitude()) > HALF_PI ? 1 : -1)); 
          m_pAxisV = surfNormal.cross(m_pAxisU);
          // V = -(N x U) points down the billboard, as image rows do, so that the corners
          // offset along +V (p2, p3) lie below p0, p1.
          m_pAxisV.mult(-1);
        }
        else {
          // Fallback for a normal within 0.99999 of the Z axis. Crossing with Y keeps U
          // non-degenerate, and U is negated for altitude >= 0 so the texture stays upright when
          // viewed from above.
          m_pAxisU = surfNormal.cross(new PVector(0,View.getCameraAltitude() < 0 ? -1 : 1,0));  
          m_pAxisV = surfNormal.cross(m_pAxisU);
          if (View.getCameraAltitude() >= 0)
            m_pAxisU.mult(-1);
        }
        
        // Now ensure axis vectors are normalised
        m_pAxisU.normalize();
        m_pAxisV.normalize();   

        // The drawing frame: local x along U, local y up, against V, which runs from the top
        // corners p0, p1 down to p3, p2, and local z along the normal.
        m_pCachedMatrix3D.set(m_pAxisU.x, -m_pAxisV.x, surfNormal.x, 0,
                              m_pAxisU.y, -m_pAxisV.y, surfNormal.y, 0,
                              m_pAxisU.z, -m_pAxisV.z, surfNormal.z, 0,
                              0, 0, 0, 1);

       update(true);
     }
         
     public Billboard3D setSize(float width, float height) {
       setHeight(height);
       return setWidth(width);
     }

     public Billboard3D setAlignment(int horzAlign, int vertAlign) {
       setHorizontalAlignment(horzAlign);
       return setVerticalAlignment(vertAlign);
     }
     
     public Billboard3D faceTowards(PVector pos) {
       PVector nrml = new PVector(pos.x, pos.y, pos.z);
       nrml.sub(getPos());
       return setNormal(nrml);
     }

     public Billboard3D(PVector pos, PVector normal, float width, float height) {
       this(pos, normal, width, height, CENTER, CENTER);
     }

     public Billboard3D(PVector pos, PVector normal, float width, float height, int horzAlign, int vertAlign) {
       setWidth(width);
       setHeight(height);
       setHorizontalAlignment(horzAlign);
       setVerticalAlignment(vertAlign);
       setNormal(normal);
       setPos(pos);        
     }
     
     @Override
     public boolean isPlanar() { return false; }

     @Override
     public int intersect(HitTestRay3D ray) {
       return 0;
     }
     
     @Override
     public int select(HitTestRay3D ray) {
       if (isVisible() && isSelectable())
         return selectShape(ray, this);
       return 0;
     }
     
     @Override
     public PVector getGeometricCenter(PVector result) {
       if (result == null)
         result = new PVector();
       result.set(m_pPos);
       return result;
     }
     
     @Override
     public void moveBy(float dx, float dy, float dz) {
       m_pPos.add(dx, dy, dz);
       updateOrientation();
     }
     
     @Override
     public void rescale(PVector oldMin, PVector oldSize, PVector newMin, PVector newSize) {
       // The billboard is centred in the new box and takes its X and Y sizes; newSize.z is
       // ignored. For example, min (0,0,0) and size (10,4,2) give pos (5,2,1), width 10 and height
       // 4.
       m_pPos.set(newMin.x + newSize.x * 0.5f, newMin.y + newSize.y * 0.5f, newMin.z + newSize.z * 0.5f);
       setWidth(newSize.x);
       setHeight(newSize.y);
       updateOrientation();
     }
     
     @Override
     public void transform(Transform3D xform) {
       xform.applyTo(m_pPos);
       // A pure translation must not move a direction vector, so the normal is transformed only
       // for rotations, scales and other non-translate types.
       if (xform.getType() != TRANSFORM.Translate)
         xform.applyTo(m_pNormal);
       updateOrientation();
     }

     @Override
     public void update(boolean recalculate) {
       // The updating flag guards against re-entry while listeners, notified below, react to the
       // change.
       if (!isUpdating()) {
         if (recalculate || getShapeModified()) {
           setUpdating(true);
           super.setShapeSelectable(false);
           // The four vertices and texture coordinates are allocated only once. Later updates just
           // move the existing vertices, which avoids new allocations.
           if (getVertexCount() != 4) {
             VertexList.clear();
             TexCoordList.clear();

             TexCoordList.ensureCapacity(4);
             VertexList.ensureCapacity(4);

             setShapeType(QUADS);
             // Ensure we prime the internal list with any points we might need in advance,
             // that way subsequent calls to setVertex() etc. will avoid new() overhead
             for (int i=0; i < 4; i++) 
               VertexList.add(new Vertex3D());

             // Add texture co-ordinates
             TexCoordList.add(new PVector(0,0));
             TexCoordList.add(new PVector(1,0));
             TexCoordList.add(new PVector(1,1));
             TexCoordList.add(new PVector(0,1));
           }

           // Determine the corner points of the billboard polygon
           PVector pos = getPos();
           PVector p0 = VertexList.get(0);
           PVector p1 = VertexList.get(1);
           PVector p2 = VertexList.get(2);
           PVector p3 = VertexList.get(3);

           p0.set(pos);
           p1.set(pos);
           p2.set(pos);
           p3.set(pos);
           
           // First offset the corners along the vertical axis
           switch (getVerticalAlignment()) {
             case CENTER : {
               float halfHt = getHeight() * 0.5f;
               moveByVector3D(p0, m_pAxisV, -halfHt, p0);
               moveByVector3D(p1, m_pAxisV, -halfHt, p1);
               moveByVector3D(p2, m_pAxisV, halfHt, p2);
               moveByVector3D(p3, m_pAxisV, halfHt, p3);
               break;
             }
             // V points down, from the top corners p0, p1 to the bottom corners p3, p2. With
             // BOTTOM alignment the position lies on the bottom edge, and only the top corners p0
             // and p1 are raised by the full height. Any value other than CENTER or BOTTOM anchors
             // at the top edge, and the bottom corners p2 and p3 are lowered.
             case BOTTOM : {
               float ht = getHeight();
               moveByVector3D(p0, m_pAxisV, -ht, p0);
               moveByVector3D(p1, m_pAxisV, -ht, p1);
               break;
             }
             default: {
               float ht = getHeight();
               moveByVector3D(p2, m_pAxisV, ht, p2);
               moveByVector3D(p3, m_pAxisV, ht, p3);
               break;
             }
           }    
           
           // Next offset the corners along the horizontal axis
           switch (getHorizontalAlignment()) {
             case CENTER : {
               // For example, with width 1000 the corners sit 500 units either side of the
               // position along U.
               float halfWd = getWidth() * 0.5f;
               moveByVector3D(p0, m_pAxisU, -halfWd, p0);
               moveByVector3D(p1, m_pAxisU, halfWd, p1);
               moveByVector3D(p2, m_pAxisU, halfWd, p2);
               moveByVector3D(p3, m_pAxisU, -halfWd, p3);
               break;
             }
             // With RIGHT alignment the position lies on the right edge, so the left corners p0
             // and p3 move by -width. Any value other than CENTER or RIGHT anchors at the left
             // edge.
             case RIGHT : {
               float wd = getWidth();
               moveByVector3D(p0, m_pAxisU, -wd, p0);
               moveByVector3D(p3, m_pAxisU, -wd, p3);
               break;
             }
             default: {
               float wd = getWidth();
               moveByVector3D(p1, m_pAxisU, wd, p1);
               moveByVector3D(p2, m_pAxisU, wd, p2);
               break;
             }
           }    

           // Recalculate our extents
           m_pExtents.reset();
           m_pExtents.update(p0.x, p0.y, p0.z);
           m_pExtents.update(p1.x, p1.y, p1.z);
           m_pExtents.update(p2.x, p2.y, p2.z);
           m_pExtents.update(p3.x, p3.y, p3.z);
           m_pExtents.deriveAxis();
           
           if (getPlaneEqn() == null)
             setPlaneEqn(new Plane3D());
           
           // The plane goes through the anchor position rather than the polygon centre. Both lie
           // in the same plane, so the equation is the same.
           getPlaneEqn().calculateFromSurfaceNormal(getPos(), getNormal());

           // The UV matrix takes points into the drawing frame at the top-left corner p0.
           if (m_pCachedMatrixUV != null) {
             m_pCachedMatrixUV.reset();
             m_pCachedMatrixUV.translate(p0.x, p0.y, p0.z);
             m_pCachedMatrixUV.apply(m_pCachedMatrix3D);
             m_pCachedMatrixUV.rotateZ(m_fUpVectorRotation);
             m_pCachedMatrixUV.invert();
           }

           // Notify any listeners
           notifyGeometryEventListeners(recalculate);
           setShapeModified(false);
           setUpdating(false);
         }
       }
     }    

     @Override
     public boolean draw(RENDER_MODE mode, RENDER_COLOR colour) {
       if (!isVisible())
         return false;

       // Re-calculate the orientation if the point the billboard
       // should face towards has moved

       if (m_bCheckOrientation)
         if (hasFaceTowardsPointMoved()) {
           // The flag is cleared before updateOrientation, so the orientation is recomputed at
           // most once per draw cycle. A later pass sets it back to true after the billboard has
           // been drawn.
           m_bCheckOrientation = false;
           updateOrientation();
         }
        
       switch (mode) {
         case Surface: {
           if (colour != RENDER_COLOR.None) {
             // A colour value of 0 is drawn as fill -1, which is opaque white in Processing's ARGB
             // int form.
             m_pCanvas.fill(m_iColor == SPECIAL_COLOR.None ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               // Lights are turned back on only because the global lighting setting is on. This
               // pairs with the getUseLights check above.
               lights();
             } else {
               drawSurface();
             }
             // Orientation checks are re-enabled only after a surface or transparent pass, and the
             // opaque and outline passes do not reset the flag. This keeps one frame's several
             // passes from each recomputing the orientation.
             m_bCheckOrientation = true;
           }
           break;
         }
         case TransparentOnly: {
           // Only textured billboards are drawn in the transparent pass
           if (this.m_pTexture != null) {
             m_pCanvas.fill(m_iColor == SPECIAL_COLOR.None ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               lights();
             } else {
               drawSurface();
             }
           }
           m_bCheckOrientation = true;
           break;
           }
         case OpaqueOnly: {
           // Only untextured billboards are drawn in the opaque pass
           if (this.m_pTexture == null) {
             m_pCanvas.fill(m_iColor == SPECIAL_COLOR.None ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               lights();
             } else {
               drawSurface();
             }
           }

           break;
         }   
         case Outline:
           // A colour value of 1 suppresses the outline, matching the test in Boundary3D.draw.
           if (!getHideOutline() && m_iColor != SPECIAL_COLOR.Ignore) {
             if (DisplaySettings.getShowSketchLines()) {
               drawSketchOutline();
             } else {
               drawOutline();
             }
           }
           break;
         case Selected:
           drawOutline();
           break;
         default:
           break;
       }
       return true;
     }
  }

  /** 
   * class Boundary3D
   * class Boundary3D represents the edge of a surface, with an optional opening. 
   */

  public class Boundary3D extends Geometry3D {
    
     protected Opening3D m_pOpening = null;
     
     public Boundary3D() { }
     
     public Opening3D getOpening() { return m_pOpening; }
             
     public boolean hasValidOpening() {
       if (m_pOpening != null)
         return true;
       return false;
     }
     
     public Opening3D addOpening() {
       if (m_pOpening == null)
         m_pOpening = new Opening3D();
       return m_pOpening;
     }
     
     public Opening3D addOpening(int shapeType) {
       addOpening();
       m_pOpening.setShapeType(shapeType);
       return m_pOpening;
     }
     
     public Opening3D addOpening(int shapeType, int colour) {
       addOpening();
       m_pOpening.setColor(colour);
       m_pOpening.setShapeType(shapeType);
       return m_pOpening;
     }
     
    /**
     * Check if the opening will be fully contained within the 
     * boundary extents at the specified displacement.
     *
     * @param   dx - change in X vertex
     * @param   dy - change in Y vertex
     * @param   dz - change in Z vertex
     * @return  true if opening is fully contained, otherwise false
     */

     public boolean checkOpeningWithinBounds(float dx, float dy, float dz) {
       // With no opening this returns false, the same result as an opening that lies outside the
       // bounds.
       if (m_pOpening != null) {
        PVector pt = new PVector();
        int count = m_pOpening.getVertexCount();
        // The vertex is copied into pt before the offset is added, so the opening itself is never
        // moved by this check.
        for (int i=0;i<count;i++) {
         pt.set(m_pOpening.getVertex(i));
         pt.add(dx,dy,dz);
         if (!getExtents().inside(pt))
           return false;
        }
        return true;
       }
       return false;
     }
     
    /**
     * To be called when vertex list has finished being updated; also updates
     * the opening, if any.
     */
     
     @Override
     public void update(boolean recalculate) {
       super.update(recalculate);
       if (m_pOpening != null)
         m_pOpening.update(recalculate);
     }
     
     /**
      * Allow any matrix transformation to be applied to entity
      * @param   xform - matrix transform to apply to entity co-ordinates
      */
      
     @Override
     public void  transform(Transform3D xform) {
       // The opening is transformed first. Whatever the superclass transform triggers, such as an
       // update, then sees the opening already in place.
       if (m_pOpening != null)
         m_pOpening.transform(xform);
       super.transform(xform);
     }
     
     @Override
     public void moveBy(float dx, float dy, float dz) {
       if (m_pOpening != null)
         m_pOpening.moveBy(dx, dy, dz);
       super.moveBy(dx, dy, dz);
     }
     
    /**
     * Draw the boundary and opening as a quad strip if both have the same
     * number of vertices, otherwise draw as standard filled polygon.
     */

     @Override
     protected void drawSurface() {
       // An opening needs at least 3 vertices to be drawn. With fewer, the plain polygon is drawn
       // instead.
       if (m_pOpening != null && m_pOpening.getVertexCount() > 2) {
       
        int outerCount = getVertexCount();
        int innerCount = m_pOpening.getVertexCount();
        // If both boundary and opening have same number of vertices we can draw as a quad strip
        // else draw as single polygon  
        if (outerCount == innerCount) {
          PVector v;
          // Outer and inner vertices are interleaved, so each pair of consecutive vertices on the
          // strip forms one quad of the ring between boundary and opening.
          m_pCanvas.beginShape(QUAD_STRIP); 
          includeSurfaceNormal();
          for (int i=0;i<outerCount;i++) {
            if ((v = getVertex(i)) != null)
              m_pCanvas.vertex(v.x, v.y, v.z);
            if ((v = m_pOpening.getVertex(i)) != null)
              m_pCanvas.vertex(v.x, v.y, v.z);
          }
          // Repeat first points to close straggling end
          if ((v = getVertex(0)) != null)
            m_pCanvas.vertex(v.x, v.y, v.z);
          if ((v = m_pOpening.getVertex(0)) != null)
            m_pCanvas.vertex(v.x, v.y, v.z);
          m_pCanvas.endShape();
        } else {
          // We could not draw as a quad strip
          super.drawSurface();
        }
       } else {
         // No opening so draw as normal filled polygon
         super.drawSurface();
       }
     }
          
     @Override
     public boolean draw(RENDER_MODE mode, RENDER_COLOR colour) {
       if (super.draw(mode, colour)) {
        // The opening is drawn only if the boundary itself drew, which excludes an invisible
        // boundary.
        if (m_pOpening != null && m_pOpening.getVertexCount() > 2 && m_iColor != SPECIAL_COLOR.Ignore)
          m_pOpening.draw(mode,colour);
        return true;
       }
       return false;
     }
  }
  
  /**
   * class Opening3D represents an opening, such as a window, within a Boundary3D.
   */
  public class Opening3D extends Geometry3D { }

  // INTERNAL CLASSES
  public class BoundingBox3D {
    
    public PLANE_AXIS Axis = PLANE_AXIS.XY;
   
    /**
     * Defines the minimum and maximum coordinates used by
     * the 3D bounding box. 
     */
    public PVector ptMin = new PVector(0, 0, 0);
    public PVector ptMax = new PVector(1, 1, 1);
    private BitSet m_pBitFlags = new BitSet(2);
    private static final int BBOX_AxisInitialised = 0;
    private static final int BBOX_IsValid = 1;

    /**
     * Returns true if the axis facet has been initialised for bounding box
     * @return true if axis field has been initialised, otherwise false
     */
     
    public boolean isAxisInitialised() { return m_pBitFlags.get(BBOX_AxisInitialised); }

    /**
     * Set axis initialised state.
     * @param state - new initialised state for axis field
     */
     
    protected void setAxisInitialised(boolean state) { m_pBitFlags.set(BBOX_AxisInitialised, state); }

    /**
     * Returns true if the extents are valid
     * @return true if extents are in a valid state, otherwise false
     */
     
    public boolean isValid() { return m_pBitFlags.get(BBOX_IsValid); }
    
    /**
     * Set extents valid flag.
     * @param state - new initialised state for valid field
     */
     
    protected void setValid(boolean state) { m_pBitFlags.set(BBOX_IsValid, state); }

    /**
     * Reset to un-initialised state.
     */
     
    public void reset() { setValid(false); }

    /**
     * Update extents bounding box based on the passed co-ordinates.
     * If the extents are not yet valid they are set to the point.
     * @param x - X co-ordinate to include
     * @param y - Y co-ordinate to include
     * @param z - Z co-ordinate to include
     */
     
    public void update(float x, float y, float z) {
      // The first point after reset sets both corners, giving a zero-size box. The axis is marked
      // uninitialised because a single point defines no plane.
      if (!isValid()) {
        ptMax.set(x, y, z);
        ptMin.set(x, y, z);
        setAxisInitialised(false);
        setValid(true);
      } else {
        // Is this point outside the current bbox
        // if so adjust the points defining it
        if (x > ptMax.x)
          ptMax.x = x;
        if (y > ptMax.y)
          ptMax.y = y;
        if (z > ptMax.z)
          ptMax.z = z;
        if (x < ptMin.x)
          ptMin.x = x;
        if (y < ptMin.y)
          ptMin.y = y;
        if (z < ptMin.z)
          ptMin.z = z;
      }
    }
    
    public void update(PVector pt) {
      if (pt != null)
        update(pt.x, pt.y, pt.z);
    }

    /**
     * Update extents bounding box based on the passed bounding box.
     */

    public void update(BoundingBox3D bbox) {
      if (bbox != null && bbox.isValid()) {
        // The min and max corners are folded in as two points, which covers the whole of the other
        // box. A box that is not valid holds no points, and adds none.
        update(bbox.ptMin.x, bbox.ptMin.y, bbox.ptMin.z);
        update(bbox.ptMax.x, bbox.ptMax.y, bbox.ptMax.z);
      }
    }
    
    /**
     * Sets this instance of bounding box to the passed in points.
     *
     * @param p1      - absolute min or max point of bbox.
     * @param p2      - absolute min or max point of bbox.
     * @param axis    - plane axis of the box, or None to derive it.
     */
     
    public void set(PVector p1, PVector p2, PLANE_AXIS axis) {
      // The corners are sorted per component, so p1 and p2 can be any two opposite corners. For
      // example, (3,0,5) and (1,2,4) give min (1,0,4) and max (3,2,5).
      ptMin.x = min(p1.x, p2.x);
      ptMax.x = max(p1.x, p2.x);
      ptMin.y = min(p1.y, p2.y);
      ptMax.y = max(p1.y, p2.y);
      ptMin.z = min(p1.z, p2.z);
      ptMax.z = max(p1.z, p2.z);
      // PLANE_AXIS.None asks for the axis to be derived from the corner spread, while any other
      // value is taken as given.
      if (axis != PLANE_AXIS.None) {
        setAxisInitialised(true);
        Axis = axis;
      } else {
        deriveAxis();
      }
      setValid(true);
    }     
    
    /**
     * Sets this instance of bounding box to the passed in extents.
     */
     
    public void set(BoundingBox3D bbox) {
      if (bbox != null) {
        ptMin.set(bbox.ptMin);
        ptMax.set(bbox.ptMax);
        setAxisInitialised(bbox.isAxisInitialised());
        setValid(bbox.isValid());
        Axis = bbox.Axis;
      }
    }     

    /**
     * Transform the bounding box based on the passed matrix.
     * @param   xform - the transformation matrix to apply to co-ordinates.
     */
     
    public void transform(Transform3D xform) {
      if (xform != null) {
        // Only the two corners are transformed. Under a rotation they may no longer be the min and
        // max, so they are sorted again per component.
        xform.applyTo(ptMin);
        xform.applyTo(ptMax);
        PVector p1 = ptMin.copy(), p2 = ptMax.copy();
        ptMin.set(min(p1.x, p2.x), min(p1.y, p2.y), min(p1.z, p2.z));
        ptMax.set(max(p1.x, p2.x), max(p1.y, p2.y), max(p1.z, p2.z));
        deriveAxis();
      }
    }
    
    /**
     * Move the bounding box by the specified offset.
     */
     
    public void moveBy(float dx, float dy, float dz) {
      // This does not check the valid flag, so an invalid box is shifted as well.
      PVector extra = new PVector(dx, dy, dz);
      ptMax.add(extra);
      ptMin.add(extra);
    }
    
    /**
     * Based on the values in ptMin and ptMax derive the
     * most applicable PLANE_AXIS.
     * 
     * Note 1. This method will initialise the 
     * BoundingBox3D axis.
     * 
     * Note 2. Neither ptMin or ptMax need be valid before
     * calling this method.
     */
    public void deriveAxis() {
      
      // Set to default. For this method,
      // assume the min coordinates must be less than max,
      // which may not end up being the case.
      float dx = abs(ptMax.x - ptMin.x), 
            dy = abs(ptMax.y - ptMin.y), 
            dz = abs(ptMax.z - ptMin.z);
      // Chooses the plane normal to the smallest extent. dx is reused to hold the smaller of dx
      // and dy, so dz is compared with that minimum; e.g. sizes 5, 3, 1 give XY, and sizes 1, 3, 5
      // give YZ. Ties keep the earlier choice.
      Axis = PLANE_AXIS.YZ;
      if (dy < dx) {
        Axis = PLANE_AXIS.XZ;
        dx = dy;
      }
      if (dz < dx) {
        Axis = PLANE_AXIS.XY;
      }
      
      // Axis Initialised
      setAxisInitialised(true);
    }

    /**
     * @return The distance between ptMax and ptMin.
     */
    public float getMinMaxDistance() {
      return ptMin.dist(ptMax);
    }
    
    /**
     * @return The largest xy dimension of the bounding box.
     */
    public float getMaxWidth() {
      return max(getSizeX(), getSizeY());
    }
    
    /**
     * @return The largest radius of the bounding box.
     */
    public float getMaxRadius() {
      float r = max(getSizeX(), getSizeY());
      r = max(r, getSizeZ());
      // Half the largest size, not the half diagonal; e.g. sizes 4, 6, 2 give 3.
      return r * 0.5f;
    }
    
    /**
     * 
     * @return The geometric center of the bounding box
     */
    public PVector getGeometricCenter() {
      
      // Return value
      return new PVector((ptMax.x + ptMin.x) * 0.5f,
              (ptMax.y + ptMin.y) * 0.5f,
              (ptMax.z + ptMin.z) * 0.5f);      
    }
    
    /**
     * @return The coordinate on the x-axis of the center of the bounding box.
     */
    public float getCenterX() {
      return (ptMax.x + ptMin.x) * 0.5f;
    }
    
    /**
     * @return The coordinate on the y-axis of the center of the bounding box.
     */    
    public float getCenterY() {
      return (ptMax.y + ptMin.y) * 0.5f;
    } 

   /**
     * @return The coordinate on the z-axis of the center of the bounding box.
     */    
    public float getCenterZ() {
      return (ptMax.z + ptMin.z) * 0.5f;
    }  
    
    /**
     * @return The size of the box along the x axis
     */    
    public float getSizeX() {
      return abs(ptMax.x - ptMin.x);
    }
    
    /**
     * @return The size of the box along the y axis
     */    
    public float getSizeY() {
      return abs(ptMax.y - ptMin.y);
    }
   
    /**
     * @return The size of the box along the z axis
     */    
    public float getSizeZ() {
      return abs(ptMax.z - ptMin.z);
    }
    
    /** 
     * Update the values of the input coordinate to acknowledge 
     * the BoundingBox3D.
     * 
     * Note. A dimension is only clipped where the box is
     * wider than epsilon along that dimension.
     * 
     * Note. For the sake of precision, clip the input point 
     * 1 step in from the edges of the bounding box.
     * @param pt
     * @param epsilon   1 unit
     */
    public void clip(PVector pt, float epsilon) {
      if (pt != null) {
        // Each dimension is clipped only when the box is wider than epsilon along it; otherwise
        // ptMin + epsilon would exceed ptMax - epsilon and the two tests would fight. With min 0,
        // max 10, epsilon 1, x = -3 becomes 1 and x = 12 becomes 9.
        if (abs(ptMax.x - ptMin.x) > epsilon) {
          if (pt.x < ptMin.x + epsilon) 
            pt.x = ptMin.x + epsilon;
          if (pt.x > ptMax.x - epsilon) 
            pt.x = ptMax.x - epsilon;
        }
        if (abs(ptMax.y - ptMin.y) > epsilon) {
          if (pt.y < ptMin.y + epsilon) 
            pt.y = ptMin.y + epsilon;
          if (pt.y > ptMax.y - epsilon) 
            pt.y = ptMax.y - epsilon;
        }
        if (abs(ptMax.z - ptMin.z) > epsilon) {
          if (pt.z < ptMin.z + epsilon) 
            pt.z = ptMin.z + epsilon;
          if (pt.z > ptMax.z - epsilon) 
            pt.z = ptMax.z - epsilon;
        }        
      }
    }
    
    /**
     * Update the values of the input coordinates to lie within
     * the current bounding box. 
     * 
     * Note. For the sake of precision, clip the input points 
     * 1 step in from the edges of the bounding box.
     * @param innerMin
     * @param innerMax
     * @param epsilon   1 unit
     */    
    public void clip(PVector innerMin, PVector innerMax, float epsilon) {
      // Unlike the single point clip, no width check is made and no null check, so a box narrower
      // than 2 * epsilon can leave innerMin above innerMax.
      if (innerMin.x < ptMin.x + epsilon) 
        innerMin.x = ptMin.x + epsilon;
      if (innerMin.y < ptMin.y + epsilon) 
        innerMin.y = ptMin.y + epsilon;
      if (innerMin.z < ptMin.z + epsilon) 
        innerMin.z = ptMin.z + epsilon;
      if (innerMax.x > ptMax.x - epsilon) 
        innerMax.x = ptMax.x - epsilon;
      if (innerMax.y > ptMax.y - epsilon) 
        innerMax.y = ptMax.y - epsilon;
      if (innerMax.z > ptMax.z - epsilon) 
        innerMax.z = ptMax.z - epsilon;
    }
    
    /**
     * Update the values of the input bounding box to lie within
     * the current bounding box. 
     * 
     * @param innerBox
     * @param epsilon   1 unit
     */
    public void clip(BoundingBox3D innerBox, float epsilon) {
      clip(innerBox.ptMin, innerBox.ptMax, epsilon);
    }
    
    /**
     * Update the values of the input coordinates to lie within
     * the current min and max values ptMin and ptMax.
     * 
     * @param innerMin
     * @param innerMax
     * @param epsilon
     */
    public void constrain(PVector innerMin, PVector innerMax, float epsilon) {
      
      // For the sake of precision, constrain  1 step in from the edges of the bounding box.
      
      // Get the dimensions of innerMin and innerMax
      float dx = innerMax.x - innerMin.x,
            dy = innerMax.y - innerMin.y, 
            dz = innerMax.z - innerMin.z;
      
      // Adjust the values of innerMin and innerMax if they are outside of the existing bounding box.
      if (innerMin.x < ptMin.x + epsilon) {
        // Shifts the box inside, keeping its size. E.g. box min 0, epsilon 1, inner 0 to 4 (dx 4)
        // becomes 1 to 5.
        innerMin.x = ptMin.x + epsilon;
        innerMax.x = ptMin.x + dx + epsilon;
      }
      if (innerMin.y < ptMin.y + epsilon) { 
        innerMin.y = ptMin.y + epsilon;
        innerMax.y = ptMin.y + dy + epsilon;
      }
      if (innerMin.z < ptMin.z + epsilon) {
        innerMin.z = ptMin.z + epsilon;
        innerMax.z = ptMin.z + dz + epsilon;
      }
      // These tests run after the min side changes, so an inner box wider than the outer one ends
      // up aligned to the max side.
      if (innerMax.x > ptMax.x - epsilon) {
        innerMax.x = ptMax.x - epsilon;
        innerMin.x = ptMax.x - dx - epsilon;
      }
      if (innerMax.y > ptMax.y - epsilon) {
        innerMax.y = ptMax.y - epsilon;
        innerMin.y = ptMax.y - dy - epsilon;
      }
      if (innerMax.z > ptMax.z - epsilon) {
        innerMax.z = ptMax.z - epsilon;
        innerMin.z = ptMax.z - dz - epsilon;
      }
    }
    
    /** 
     * Update the values of the coordinates in the input bounding box to lie within
     * the current min and max values ptMin and ptMax.
     * 
     * @param innerBox
     * @param epsilon   1 unit
     */
    public void constrain(BoundingBox3D innerBox, float epsilon) {
      constrain(innerBox.ptMin, innerBox.ptMax, epsilon);
    }
    
    /**
     * Determine whether the input point lies inside of
     * this bounding box.
     * @param pt
     * @return 
     */
    public boolean inside(PVector pt) {
      if (pt != null &&
              pt.x >= ptMin.x &&
              pt.x <= ptMax.x &&
              pt.y >= ptMin.y &&
              pt.y <= ptMax.y &&
              pt.z >= ptMin.z &&
              pt.z <= ptMax.z)
        return true;
      else 
        return false;
    }
    
    /**
     * Determine whether the input point lies inside of this
     * bounding box on the plane given by its axis.
     * @param pt
     * @return 
     */
    public boolean inside2D(PVector pt) {
      if (pt != null) {
        // Axis is derived lazily on first use, so a box whose points change later keeps its old
        // plane until deriveAxis is called again.
        if (!isAxisInitialised()) 
          deriveAxis();
        switch (Axis) {
          // default also covers XY, so any unrecognised axis tests x and y.
          default: 
            if (pt.x >= ptMin.x &&
                pt.x <= ptMax.x &&
                pt.y >= ptMin.y &&
                pt.y <= ptMax.y) 
              return true;
            break;
          case XZ:
            if (pt.x >= ptMin.x &&
                pt.x <= ptMax.x &&
                pt.z >= ptMin.z &&
                pt.z <= ptMax.z)
              return true;
            break;
          case YZ:
            if (pt.y >= ptMin.y &&
                pt.y <= ptMax.y &&
                pt.z >= ptMin.z &&
                pt.z <= ptMax.z)
              return true;
            break;          
        }
      }
      return false;
    }
    
    // Used in passesThrough()
    private PVector getExtentFromRay(boolean state) {
      // true returns ptMax and false returns ptMin; the returned vector is the box's own field, so
      // callers must not change it.
      if (state)
        return ptMax;
      else
        return ptMin;
    }
    
    /**
     * @param ray
     * @param nearPt
     * @param farPt
     * @return Return true if the input ray intersects the bounding box. 
     * 
     * If the method returns true:
     * a) set the value of the nearPt argument to be the value of the
     *    intersection point between the ray and the bounding box 
     *    which is closest to ray's starting point.
     * b) set the value of the farPt argument to be the value of the
     *    intersection point between the ray and the bounding box 
     *    which is furthest from the ray's starting point.
     */
    public boolean intersect(HitTestRay3D ray,
                             PVector nearPt,
                             PVector farPt) {
      
      final int NUM_TRIANGLES = 12;
      if (ray == null)
        return false;
      
      // Pseudo Code
      // 1. Test each of the 12 triangles which comprise the box surface.
      //    a) As soon as two intersections with the triangles are found 
      //       then the ray hits the box. 
      //    b) If two intersections cannot be found, the ray does not intersect 
      //       the bounding box.
      // 1.  To test each of the triangles:
      //    a) Triangle vertices will always be one of the corners built from:
      //       (xmin, ymin, zmin)
      //       (xmax, ymax, zmax)
      PVector pt0 = new PVector(), 
              pt1 = new PVector(),
              pt2 = new PVector(),
              hitPt = new PVector();
      PVector found1 = null,
              found2 = null;
      
      // STEP 1.
      for (int i = 0; i < NUM_TRIANGLES; i++) {
        // Two triangles per face, 12 in all, each built from min and max corners only. Cases 0-1
        // are the z min face, 2-3 z max, 4-5 y min, 6-7 y max, 8 and 10 x min, 9 and 11 x max.
        switch (i) {
          case 0:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMin.y, ptMin.z);
            break;
          case 1:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMin.z);            
            break;
          case 2:
            pt0.set(ptMin.x, ptMin.y, ptMax.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);             
            break;
          case 3:
            pt0.set(ptMax.x, ptMax.y, ptMax.z);
            pt1.set(ptMin.x, ptMax.y, ptMax.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);             
            break;
          case 4:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMin.y, ptMin.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);              
            break;
          case 5:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);            
            break;
          case 6:
            pt0.set(ptMax.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);               
            break;
          case 7:
            pt0.set(ptMin.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMax.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);                 
            break;
          case 8:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMax.y, ptMin.z);              
            break;
          case 9:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);             
            break;
          case 10:
            pt0.set(ptMin.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMax.y, ptMax.z);            
            break;
          case 11:
            pt0.set(ptMax.x, ptMax.y, ptMax.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMax.x, ptMin.y, ptMin.z);            
            break;
        } 

        // Hit test
        if (intersectTriangle3D(ray, pt0, pt1, pt2, hitPt)) {
          if (found1 != null) {
            // Store the intersection point in the 2nd found PVector.
            found2 = new PVector(hitPt.x, hitPt.y, hitPt.z);
            // Stop at the second hit, since a convex box has at most one entry and one exit.
            break;
          } else {
            // Store intersection point in first instance of PVector 
            found1 = new PVector(hitPt.x, hitPt.y, hitPt.z);
          }
        }
      }
      
      // Have found two corresponding intersections so the ray must hit the box...
      // choose the intersection which is nearest to the ray's starting point.
      if (found1 != null && found2 != null) {
        // Hits come in triangle order, not ray order, so they are sorted by distance from the
        // start position. On equal distances found2 becomes the near point.
        float d1 = ray.m_pStartPos.dist(found1),
              d2 = ray.m_pStartPos.dist(found2);
        if (d1 < d2) {
          if (nearPt != null) 
            nearPt.set(found1.x, found1.y, found1.z);
          if (farPt != null) 
            farPt.set(found2.x, found2.y, found2.z);
        } else {
          if (nearPt != null) 
            nearPt.set(found2.x, found2.y, found2.z);
          if (farPt != null) 
            farPt.set(found1.x, found1.y, found1.z);
        }
      }
      
      // RETURN VALUE. Did or didn't find an intersection point
      if (found2 != null)
        return true;
      else
        return false;
    }
    
    /**
     * Determine whether the input ray passes through the bounding box.
     * An invalid bounding box is always treated as passed through.
     * @param ray
     * @return 
     */
    public boolean passesThrough(HitTestRay3D ray) {
      
      if (ray == null)
        return false;
      
      // Assume:
      // 1. The ray conforms to the coordinate system, eg: (-1, 0, 0).
      // 2. A direction component above 0.999 is treated as axis aligned.
      if (isValid()) {
        // A direction component above 0.999 in magnitude is handled as axis aligned, since the
        // other two components are then near zero and their inverses would be huge. The ray must
        // then start inside the box's cross section on the other two axes.
        if (abs(ray.m_pDirectionVector.x) > 0.999f) {
          if (ray.m_pStartPos.y < ptMin.y ||
              ray.m_pStartPos.y > ptMax.y ||
              ray.m_pStartPos.z < ptMin.z ||
              ray.m_pStartPos.z > ptMax.z ||
              (ray.m_pStartPos.x > ptMax.x && ray.m_pEndPos.x > ptMax.x) ||
              (ray.m_pStartPos.x < ptMin.x && ray.m_pEndPos.x < ptMin.x))
            return false;          
          else
            return true;
        } else if (abs(ray.m_pDirectionVector.y) > 0.999f) {
          if (ray.m_pStartPos.x < ptMin.x ||
              ray.m_pStartPos.x > ptMax.x ||
              ray.m_pStartPos.z < ptMin.z ||
              ray.m_pStartPos.z > ptMax.z ||
              (ray.m_pStartPos.y > ptMax.y && ray.m_pEndPos.y > ptMax.y) || 
              (ray.m_pStartPos.y < ptMin.y && ray.m_pEndPos.y < ptMin.y))
            return false;          
          else
            return true;
        } else if (abs(ray.m_pDirectionVector.z) > 0.999f) {
          if (ray.m_pStartPos.x < ptMin.x ||
              ray.m_pStartPos.x > ptMax.x ||
              ray.m_pStartPos.y < ptMin.y ||
              ray.m_pStartPos.y > ptMax.y ||
              (ray.m_pStartPos.z > ptMax.z && ray.m_pEndPos.z > ptMax.z) ||
              (ray.m_pStartPos.z < ptMin.z && ray.m_pEndPos.z < ptMin.z))
            return false;          
          else
            return true;
        } else {
          // Slab test for a ray that is not axis aligned. Each t is the ray parameter where it
          // crosses a face plane; m_abSign picks which extent is entered first, so tmin is always
          // the near face and tmax the far face on that axis.
          float tmin, tmax, tymin, tymax;
          tmin = (getExtentFromRay(ray.m_abSign[0]).x - ray.m_pStartPos.x) * ray.m_pInvDirectionVector.x;
          tmax = (getExtentFromRay(!ray.m_abSign[0]).x - ray.m_pStartPos.x) * ray.m_pInvDirectionVector.x;
          tymin = (getExtentFromRay(ray.m_abSign[1]).y - ray.m_pStartPos.y) * ray.m_pInvDirectionVector.y;
          tymax = (getExtentFromRay(!ray.m_abSign[1]).y - ray.m_pStartPos.y) * ray.m_pInvDirectionVector.y;
          // The x interval and the y interval of t must overlap, or the ray misses the box; e.g. x
          // gives [2,4] and y gives [5,6], so 2 to 4 never meets 5 to 6.
          if ((tmin > tymax) || (tymin > tmax))
            return false;
          else {
            // Narrow the interval to the overlap of x and y before testing z, so the z test sees
            // the combined range.
            if (tymin > tmin) 
              tmin = tymin;
            if (tymax < tmax) 
              tmax = tymax;
            float tzmin = (getExtentFromRay(ray.m_abSign[2]).z - ray.m_pStartPos.z) * ray.m_pInvDirectionVector.z;
            float tzmax = (getExtentFromRay(!ray.m_abSign[2]).z - ray.m_pStartPos.z) * ray.m_pInvDirectionVector.z;
            // No check on tmax below zero, so a box lying wholly behind the start point can still
            // report a pass.
            if ((tmin > tzmax) || (tzmin > tmax))  
              return false;
            else
              return true;            
          }
        }
      } else
        return true;
    }

    /**
     * Expand all of the dimensions by following the pattern:
     * ptMax + ((ptMax - ptMin) * fraction)
     * ptMin - ((ptMax - ptMin) * fraction)
     * @param fraction 
     */
    public void expandByFraction(float fraction) {
      // The growth is added to both sides, so each size grows by twice the fraction; e.g. size 10
      // with fraction 0.1 becomes 12.
      PVector extra = new PVector((ptMax.x - ptMin.x) * fraction,
                                    (ptMax.y - ptMin.y) * fraction,
                                    (ptMax.z - ptMin.z) * fraction);
      
      ptMax.add(extra);
      ptMin.sub(extra);
    }    
    
    /**
     * Expand evenly by a fixed increment
     * @param increment 
     */
    public void expandBy(float increment) {
      // Each size grows by twice increment, one on each side.
      PVector extra = new PVector(increment, increment, increment);
      
      ptMax.add(extra);
      ptMin.sub(extra);      
    }
    
    /** 
     * Update this bounding box to reflect the values inside 
     * bbox with the additional input increment.
     * ptMax = bbox.ptMax + increment
     * ptMin = bbox.ptMin - increment
     * @param bbox 
     * @param increment
     */
    public void expandBy(BoundingBox3D bbox, float increment) {
      PVector extra = new PVector(increment, increment, increment);
      
      // Copies bbox rather than growing this box, along with its valid flag, axis flag and Axis,
      // so this box fully takes on bbox's state.
      ptMin.set(bbox.ptMin);
      ptMin.sub(extra);
      ptMax.set(bbox.ptMax);
      ptMax.add(extra);
      setAxisInitialised(bbox.isAxisInitialised());
      setValid(bbox.isValid());
      Axis = bbox.Axis;
    }
    
    /**
     * Draw the dimensions of the bounding box as defined by
     * the geometry in the class.
     * @param eachCorner Draw a dimension for all 3 sides meeting at each
     *        corner of the box.
     */
    public void drawDimensions(boolean eachCorner) {
      
      float azi = View.getCameraAzimuth();
      float offset = getDimensionOffsetInModelUnits();
      PVector ptmin = new PVector(), 
              ptmax = new PVector();
      // The camera azimuth picks which corner faces the viewer, in four quarter turns split at
      // -HALF_PI, 0 and HALF_PI, so dimension lines are drawn on the near side.
      if (eachCorner) {
        // OPTION A: dimension 3 directions of each corner
        // of the box. The surface normal passed to drawLinearDimension
        // does not need to be specific.
        if (azi < -HALF_PI) {
          ptmin.set(ptMin.x, ptMin.y, ptMin.z);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMin.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XZ);
        }
        else if (azi < 0) {
          ptmin.set(ptMax.x, ptMin.y, ptMin.z);
          ptmax.set(ptMin.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMin.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.YZ);
        }
        else if (azi < HALF_PI) {
          ptmin.set(ptMax.x, ptMax.y, ptMin.z);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMax.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XZ);
        }
        else {
          ptmin.set(ptMin.x, ptMax.y, ptMin.z);
          ptmax.set(ptMax.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMax.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.YZ);
        }
      } else {
        // OPTION B: dimension the top or side of the box,
        // and vertical axis if applicable.        
        float DEG_45 = (PI * 0.25f);
        PVector surfNorm = new PVector(0, 0, 1000);
        // Two halves split at -45 and 135 degrees decide whether the max-y/max-x edges or the min
        // edges are dimensioned.
        if (azi > -DEG_45 && azi < PI - DEG_45) {
          ptmin.set(ptMax.x, ptMax.y, ptMin.z);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmax, ptmin, surfNorm, offset);
          ptmax.set(ptMax.x, ptMax.y, ptMax.z);
          surfNorm.set(1000, -1000, 0);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);          
        }
        else {
          ptmin.set(ptMin.x, ptMin.y, ptMin.z);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmax, ptmin, surfNorm, offset);
          ptmax.set(ptMin.x, ptMin.y, ptMax.z);
          surfNorm.set(-1000, 1000, 0);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);            
        }       
        
        // Draw vertical axis if present
        if (ptMin.z < -DisplaySettings.getPointSize()) {
          ptmax.z = 0;        
          ptmin.z = ptMin.z;
          if (ptMax.z > -DisplaySettings.getPointSize())
            surfNorm.mult(-1);
          else
            ptmin.z = ptMax.z;
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
        } else if (ptMin.z > DisplaySettings.getPointSize()) {
          ptmin.z = 0;
          ptmax.z = ptMin.z;
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
        }
      }
    }
		
		public void drawOutline (float padding) {
			// Padding grows the box outward on every axis. A negative padding shrinks it, and can
			// reverse min and max if it exceeds half the extent.
			PVector pmin = new PVector(ptMin.x - padding, ptMin.y - padding, ptMin.z - padding);
			PVector pmax = new PVector(ptMax.x + padding, ptMax.y + padding, ptMax.z + padding);
			m_pCanvas.beginShape(PConstants.LINES);
			// draw fullframe outline
			// draw lines around front face
			m_pCanvas.vertex(pmin.x, pmin.y, pmin.z);
			m_pCanvas.vertex(pmax.x, pmin.y, pmin.z);
			m_pCanvas.vertex(pmax.x, pmin.y, pmin.z);
			m_pCanvas.vertex(pmax.x, pmax.y, pmin.z);
			m_pCanvas.vertex(pmax.x, pmax.y, pmin.z);
			m_pCanvas.vertex(pmin.x, pmax.y, pmin.z);
			m_pCanvas.vertex(pmin.x, pmax.y, pmin.z);
			m_pCanvas.vertex(pmin.x, pmin.y, pmin.z);
			// For a flat box, where z min and z max are within tolerance, only the front rectangle
			// is drawn. This avoids connecting edges of zero length and a duplicate back face.
			if (!veryClose(pmin.z, pmax.z))
			{
				// draw edges joining front and back faces
				m_pCanvas.vertex(pmin.x, pmin.y, pmin.z);
				m_pCanvas.vertex(pmin.x, pmin.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmin.y, pmin.z);
				m_pCanvas.vertex(pmax.x, pmin.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmax.y, pmin.z);
				m_pCanvas.vertex(pmax.x, pmax.y, pmax.z);
				m_pCanvas.vertex(pmin.x, pmax.y, pmin.z);
				m_pCanvas.vertex(pmin.x, pmax.y, pmax.z);
				// draw lines around back face
				m_pCanvas.vertex(pmin.x, pmin.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmin.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmin.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmax.y, pmax.z);
				m_pCanvas.vertex(pmax.x, pmax.y, pmax.z);
				m_pCanvas.vertex(pmin.x, pmax.y, pmax.z);
				m_pCanvas.vertex(pmin.x, pmax.y, pmax.z);
				m_pCanvas.vertex(pmin.x, pmin.y, pmax.z);
			}
			m_pCanvas.endShape();
		}
		
		public void drawCorners (float padding) {
			PVector pmin = new PVector(ptMin.x - padding, ptMin.y - padding, ptMin.z - padding);
			PVector pmax = new PVector(ptMax.x + padding, ptMax.y + padding, ptMax.z + padding);
			// The default tick length is one tenth of the padded box diagonal. Any positive
			// padding overrides this with five times the padding; for example, a padding of 2
			// gives a tick length of 10.
			float distance = pmin.dist(pmax) / 10;
			if (padding > 0) distance = padding * 5;

			m_pCanvas.beginShape(PConstants.LINES);
			// draw corner ticks on two faces
			for (int i = 0; i < 2; i++)
			{
				float z1;
				float z0;
				if (i == 0)
				{
					// On each face, z1 is the face plane and z0 is the end of the tick, pointing
					// towards the opposite face. The loop runs for i = 0 on the min z face and for
					// i = 1 on the max z face.
					z0 = extend(pmin.z, pmax.z, distance);
					z1 = pmin.z;
				}
				else
				{
					z0 = extend(pmax.z, pmin.z, distance);
					z1 = pmax.z;
				}

				// Each corner emits three vertex pairs in LINES mode: a tick along x, a tick along
				// y, and a tick along z towards the other face.
				m_pCanvas.vertex(pmin.x, pmin.y, z1);
				m_pCanvas.vertex(extend(pmin.x, pmax.x, distance), pmin.y, z1);
				m_pCanvas.vertex(pmin.x, pmin.y, z1);
				m_pCanvas.vertex(pmin.x, extend(pmin.y, pmax.y, distance), z1);
				m_pCanvas.vertex(pmin.x, pmin.y, z1);
				m_pCanvas.vertex(pmin.x, pmin.y, z0);
	
				m_pCanvas.vertex(pmax.x, pmin.y, z1);
				m_pCanvas.vertex(extend(pmax.x, pmin.x, distance), pmin.y, z1);
				m_pCanvas.vertex(pmax.x, pmin.y, z1);
				m_pCanvas.vertex(pmax.x, extend(pmin.y, pmax.y, distance), z1);
				m_pCanvas.vertex(pmax.x, pmin.y, z1);
				m_pCanvas.vertex(pmax.x, pmin.y, z0);
	
				m_pCanvas.vertex(pmax.x, pmax.y, z1);
				m_pCanvas.vertex(extend(pmax.x, pmin.x, distance), pmax.y, z1);
				m_pCanvas.vertex(pmax.x, pmax.y, z1);
				m_pCanvas.vertex(pmax.x, extend(pmax.y, pmin.y, distance), z1);
				m_pCanvas.vertex(pmax.x, pmax.y, z1);
				m_pCanvas.vertex(pmax.x, pmax.y, z0);
	
				m_pCanvas.vertex(pmin.x, pmax.y, z1);
				m_pCanvas.vertex(extend(pmin.x, pmax.x, distance), pmax.y, z1);
				m_pCanvas.vertex(pmin.x, pmax.y, z1);
				m_pCanvas.vertex(pmin.x, extend(pmax.y, pmin.y, distance), z1);
				m_pCanvas.vertex(pmin.x, pmax.y, z1);
				m_pCanvas.vertex(pmin.x, pmax.y, z0);
			}
			m_pCanvas.endShape();
		}
  }

	/** Object to hold defaults for 3D display */
	public class DefaultDisplaySettings
	{
		/** whether to use left-handed coordinate system */
		protected boolean m_bLeftHanded = false;
		public boolean getLeftHanded() { return m_bLeftHanded; }
		public void setLeftHanded(boolean leftHanded) { m_bLeftHanded = leftHanded; }

		/** whether to depth sort overlapping triangles */
		protected boolean m_bDepthSort = false;
		public boolean getDepthSort() { return m_bDepthSort; }
		public void setDepthSort(boolean depthSort) { m_bDepthSort = depthSort; }

		/** whether point drawing is distance-dependent */
		protected boolean m_bDynamicPointSize = true;
		public boolean getDynamicPointSize() { return m_bDynamicPointSize; }
		public void setDynamicPointSize(boolean dynamic) { m_bDynamicPointSize = dynamic; }

		/** whether special algorithm is used to calculate opacity */
		protected boolean m_bBetterOpacity = false;
		public boolean getBetterOpacity() { return m_bBetterOpacity; }
		public void setBetterOpacity(boolean better) { m_bBetterOpacity = better; }

		/** whether to draw a grid on the ground plane */
		protected boolean m_bGroundGrid = true;
		public boolean getGroundGrid() { return m_bGroundGrid; }
		public void setGroundGrid(boolean show) { m_bGroundGrid = show; }

		/** whether to draw the ground grid on the ground plane in 2D mode */
		protected boolean m_bGroundGrid2D = false;
		public boolean getGroundGrid2D() { return m_bGroundGrid2D; }
		public void setGroundGrid2D(boolean is2D) { m_bGroundGrid2D = is2D; }

		/** how many secondary lines in ground grid */
		protected int m_iGroundGridSecondaryLines = 5;
		public int getGroundGridSecondaryLines() { return m_iGroundGridSecondaryLines; }
		/**
		 * The line count is clamped to the range 1 to 1000.
		 */
		public void setGroundGridSecondaryLines(int lineCount) { m_iGroundGridSecondaryLines = constrain(lineCount, 1, 1000); };

		/** size of ground grid around center of model */
		protected float m_fGroundGridSize = 1000;
		public float getGroundGridSize() { return m_fGroundGridSize; }
		public void setGroundGridSize(float groundGridSize) {
			// Values below the model tolerance, including zero and negative values, are raised to
			// the tolerance so the grid always has a positive size.
			if (groundGridSize < m_fModelTolerance) groundGridSize = m_fModelTolerance;
			m_fGroundGridSize = groundGridSize;
		}

		/** default padding for view including ground grid */
		protected float m_fGroundGridPadding = 1000;
		public float getGroundGridPadding() { return m_fGroundGridPadding; }
		public void setGroundGridPadding(float groundGridPadding) { m_fGroundGridPadding = groundGridPadding; }

		/** Elevation of ground plane, relative to World origin */
		protected float m_fGroundGridHeight = 0;
		public float getGroundGridHeight() { return m_fGroundGridHeight; }
		public void setGroundGridHeight(float groundGridHeight) { m_fGroundGridHeight = groundGridHeight; }


		/** color of ground grid lines */
		protected int m_iGroundGridColor = 0x44444444;
		public int getGroundGridColor() { return m_iGroundGridColor; }
		public void setGroundGridColor(int colour) { m_iGroundGridColor = colour; }

		/** whether to show ground shadows */
		protected boolean m_bGroundShadows = true;
		public boolean getGroundShadows() { return m_bGroundShadows; }
		public void setGroundShadows(boolean show) { m_bGroundShadows = show; }
		/** color of ground shadows */
		protected int m_iGroundShadowColor = 0xFF555555;
		/** Ground shadow color by day, that simulated dusk blends from */
		protected int m_iGroundShadowColorDay = m_iGroundShadowColor;
		public int getGroundShadowColor() { return m_iGroundShadowColor; }
		public void setGroundShadowColor(int colour) { m_iGroundShadowColor = m_iGroundShadowColorDay = colour; }

		/** whether to show imported sketch lines */
		protected boolean m_bShowSketchLines = false;
		public boolean getShowSketchLines() { return m_bShowSketchLines; }
		public void setShowSketchLines(boolean show) { m_bShowSketchLines = show; }

		/** segment size to break up sketch input into lines */
		protected float m_fSketchSegmentSize = -1;
		public float getSketchSegmentSize() { return m_fSketchSegmentSize; }
		public void setSketchSegmentSize(float segmentSize) {
			// The minimum segment size depends on the point size at the time of the call. While
			// the point size still has its default of -1, the minimum is negative, so no clamping
			// takes place.
			float minValue = m_fPointSize / 5.0f;
			if (segmentSize < minValue) segmentSize = minValue;
			m_fSketchSegmentSize = segmentSize;
		}
		
		/** maximum jitter value for line segments */
		protected float m_fSketchLineJitter = -1;
		public float getSketchLineJitter() { return m_fSketchLineJitter; }
		public void setSketchLineJitter(float lineJitter) {
			// Jitter below the model tolerance is raised to the tolerance.
			if (lineJitter < m_fModelTolerance) lineJitter = m_fModelTolerance;
			m_fSketchLineJitter = lineJitter;
		}

		/** whether to draw solid extension to 0 on draft model/sketch */
		protected boolean m_bShowDraftOutline = true;
		public boolean getShowDraftOutline() { return m_bShowDraftOutline; }
		public void setShowDraftOutline(boolean outline) { m_bShowDraftOutline = outline; }

		/** whether to draw draft models in front of actual model */
		protected boolean m_bDraftOutlinesOnTop = false;
		public boolean getDraftOutlinesOnTop() { return m_bDraftOutlinesOnTop; }
		public void setDraftOutlinesOnTop(boolean over) { m_bDraftOutlinesOnTop = over; }

		/** length of sketch extension to 0 */
		protected float m_fDraftOutlineExtension = -1;
		public float getDraftOutlineExtension() { return m_fDraftOutlineExtension; }
		public void setDraftOutlineExtension(float lineExtension) {
			// Negative extensions are treated as zero. The field's initial value of -1 is only
			// replaced once this setter is called.
			if (lineExtension < 0) lineExtension = 0;
			m_fDraftOutlineExtension = lineExtension;
		}

		/** size of points in sketch */
		protected float m_fPointSize = -1;
		public float getPointSize() { return m_fPointSize; }
		public void setPointSize(float fSize) {
			// Sizes below the model tolerance are raised to the tolerance.
			if (fSize < m_fModelTolerance) fSize = m_fModelTolerance;
			m_fPointSize = fSize;
		}

		/** size of stroke lines in sketch */
		protected float m_fStrokeWeight = 2;
		public float getStrokeWeight() { return m_fStrokeWeight; }
		public void setStrokeWeight(float weight) {
			// Stroke weight is clamped to the range 0 to 20.
			m_fStrokeWeight = lib3D.constrainValue(weight, 0.0f, 20.0f);
		}

		/** whether to draw silhouette outlines */
		protected boolean m_bShowSilhouette = true;
		public boolean getShowSilhouette() { return m_bShowSilhouette; }
		public void setShowSilhouette(boolean show) { m_bShowSilhouette = show; }
		
		/** Weight of silhouette lines */
		protected float m_fSilhouetteStrokeWeight = 7;
		public float getSilhouetteStrokeWeight() { return m_fSilhouetteStrokeWeight; }
		public void setSilhouetteStrokeWeight(float weight) {
			// Silhouette stroke weight is clamped to the range 0 to 20.
			m_fSilhouetteStrokeWeight = lib3D.constrainValue(weight, 0.0f, 20.0f);
		}

		protected int m_iBackgroundColor = 0xffffffff;
		public int getBackgroundColor() { return m_iBackgroundColor; }
		public void setBackgroundColor(int colour) {
			// Derived colors are recomputed here from the new background, so they follow it only
			// when set through this setter. Assigning the field directly would leave the ignored
			// color and transparent draft outline color stale.
			m_iIgnoredColor = transparentColor(colour, 128);
			// The transparent draft outline color mixes the current draft outline color halfway
			// with the new background, then takes alpha 32. setDraftOutlineColor does the same mix
			// from the other side, so both stay consistent whichever is set last.
			m_iTransparentDraftOutlineColor = transparentColor(interpolateColor(m_iDraftOutlineColor, colour, 0.5f), 32);
			m_iBackgroundColor = colour;
		}
		
		protected int m_iBackgroundColorDay = 0xffffffff;
		/** Daytime background color */
		public int getBackgroundColorDay() { return m_iBackgroundColorDay; }
		/** Daytime background color */
		public void setBackgroundColorDay(int colour) { m_iBackgroundColorDay = colour; }
		
		protected int m_iBackgroundColorDusk = 0xffcccccc;
		/** Dusk (or dawn) background color, between Day and Night */
		public int getBackgroundColorDusk() { return m_iBackgroundColorDusk; }
		/** Dusk (or dawn) background color, between Day and Night */
		public void setBackgroundColorDusk(int colour) { m_iBackgroundColorDusk = colour; }

		protected int m_iBackgroundColorNight = 0xff999999;
		/** Nighttime background color */
		public int getBackgroundColorNight() { return m_iBackgroundColorNight; }
		/** Nighttime background color */
		public void setBackgroundColorNight(int colour) { m_iBackgroundColorNight = colour; }

		/** Draw lines indicating surface normals? */
		protected boolean m_bShowSurfaceNormals = false;
		/** Draw lines indicating surface normals? */
		public boolean getShowSurfaceNormals() { return m_bShowSurfaceNormals; }
		/** Draw lines indicating surface normals? */
		public void setShowSurfaceNormals(boolean show) { m_bShowSurfaceNormals = show; }

		/**
		 *  Update simulated background colors and ground shadow colors to
		 *  simulate night and day. Any simulated state can be overridden
		 *  simply by using the setter for that state.
		 * @param sunDirection Direction the sun comes from, or whatever you want to use as directional light vector
		 */
		public void updateSimulatedNightAndDay(PVector sunDirection) {
			// Only the z component is read, so the vector is expected to be normalized with z
			// pointing up. For example, the default light vector (1, 1, 1) normalizes to z of
			// about 0.577, which counts as full day.
			float altitude = sunDirection.z;
			if (altitude > 0.2f)
			{
				// Day, using full day color
				m_iGroundShadowColor = m_iGroundShadowColorDay;
				setBackgroundColor(getBackgroundColorDay());
			}
			else if (altitude > 0.1f)
			{
				// Dawn/Dusk: interpolate between dusk at 0.1 and day at 0.2
				float fraction = (altitude - 0.1f) * 10;
				// The blend starts from the day shadow color, so repeated calls during dusk give
				// the same color.
				m_iGroundShadowColor = interpolateColor(getBackgroundColorDusk(), m_iGroundShadowColorDay, fraction);
				setBackgroundColor(interpolateColor(getBackgroundColorDusk(), getBackgroundColorDay(), fraction));
			}
			else if (altitude > 0.0f)
			{
				// Dawn/Dusk: interpolate between night at 0 and dusk at 0.1
				setBackgroundColor(interpolateColor(getBackgroundColorNight(), getBackgroundColorDusk(), altitude * 10));
			}
			else
			{
				// Night, all color the same
				setBackgroundColor(getBackgroundColorNight());
			}
		}
		
		protected int m_iSurfaceColor = 0xff999999;
		public int getSurfaceColor() { return m_iSurfaceColor; }
		public void setSurfaceColor(int colour) { m_iSurfaceColor = colour; }

		/** Color of ignored points or body parts */
		protected int m_iIgnoredColor = 0x88ffffff;
		/** Color of ignored points or body parts */
		public int getIgnoredColor() { return m_iIgnoredColor; }
		/** Color of ignored points or body parts */
		public void setIgnoredColor(int colour) { m_iIgnoredColor = colour; }
		/** Color of windows in models */
		protected int m_iWindowColor = 0x224466FF;
		/** Color of windows in models */
		public int getWindowColor() { return m_iWindowColor; }
		/** Color of windows in models */
		public void setWindowColor(int colour) { m_iWindowColor = colour; }
		/** Color for outlines around solid things */
		protected int m_iOutlineColor = 0xFF000000;
		/** Color for outlines around solid things */
		public int getOutlineColor() { return m_iOutlineColor; }
		/** Color for outlines around solid things */
		public void setOutlineColor(int colour) { m_iOutlineColor = colour; }

		/** Color for draft model outline details */
		protected int m_iDraftOutlineColor = 0x33000000;
		/** Color for draft model outline details */
		public int getDraftOutlineColor() { return m_iDraftOutlineColor; }
		/** Color for draft model outline details */
		public void setDraftOutlineColor(int colour) {
			// This mirrors setBackgroundColor: it mixes the new outline color halfway with the
			// current background and applies alpha 32. The order of arguments to interpolateColor
			// is the reverse of the one in setBackgroundColor, but both use a 0.5 fraction.
			m_iTransparentDraftOutlineColor = transparentColor(interpolateColor(colour, m_iBackgroundColor, 0.5f), 32);
			m_iDraftOutlineColor = colour;
		}

		protected int m_iTransparentDraftOutlineColor = 0x88ffffff;
		/** Color of less important draft model (lines) over background color */
		public int getTransparentDraftOutlineColor() { return m_iTransparentDraftOutlineColor; }
		/** Color of less important draft model (lines) over background color */
		public void setTransparentDraftOutlineColor(int colour) { m_iTransparentDraftOutlineColor = colour; }

		/**
		 * Color used to highlight things as available for selection, or as hovered over, etc.
		 */
		protected int m_iHiliteColor = 0xffff0000;
		/**
		 * Color used to highlight things as available for selection, or as hovered over, etc.
		 */
		public int getHiliteColor() { return m_iHiliteColor; }
		/**
		 * Color used to highlight things as available for selection, or as hovered over, etc.
		 */
		public void setHiliteColor(int colour) { m_iHiliteColor = colour; }

		protected int m_iCursorColor = 0x88ffffff;
		/** Color to fill cursors with */
		public int getCursorColor() { return m_iCursorColor; }
		/** Color to fill cursors with */
		public void setCursorColor(int colour) { m_iCursorColor = colour; }
		/** Global transparency (0 - 255, default 0) */
		protected int m_iGlobalTransparency = 0;
		/** Global transparency (0 - 255, default 0) */
		public int getGlobalTransparency() { return m_iGlobalTransparency; }
		/** Global transparency (0 - 255, default 0) */
		public void setGlobalTransparency(int transp) {
			// Transparency is clamped to the range 0 to 255.
			m_iGlobalTransparency = lib3D.constrainValue(transp, 0, 255);
		}

		// Colors for 3D object dimensioning:
		/** Base color for dimension lines */
		protected int m_iDimensionColor = 0xcc888888;
		/** Base color for dimension lines */
		public int getDimensionColor() { return m_iDimensionColor; }
		/** Base color for dimension lines */
		public void setDimensionColor(int colour) { m_iDimensionColor = colour; }

		/** Color for text associated with dimension lines (not including dimension tick) */
		protected int m_iDimensionTextColor = 0xff444444;
		/** Color for text associated with dimension lines (not including dimension tick) */
		public int getDimensionTextColor() { return m_iDimensionTextColor; }
		/** Color for text associated with dimension lines (not including dimension tick) */
		public void setDimensionTextColor(int colour) { m_iDimensionTextColor = colour; }
		
		/** Whether to draw a tick at the end of dimension lines */
		protected boolean m_bDimensionTick = true;
		public boolean getDimensionTick() { return m_bDimensionTick; }
		/**
		 * This setter returns the value just assigned, unlike most setters in this class.
		 */
		public boolean setDimensionTick(boolean tick) { return m_bDimensionTick = tick; }
		
		/** Format to use to display dimensons in metric */
		protected String m_sDimensionMetricFormat = "%.0f";
		public String getDimensionMetricFormat() { return m_sDimensionMetricFormat; }
		public String setDimensionMetricFormat(String format) { return m_sDimensionMetricFormat = format; }

		/** Whether to display dimensons in imperial units instead of metric */
		protected boolean m_bDimensionsAsImperial = false;
		public boolean getDimensionsAsImperial() { return m_bDimensionsAsImperial; }
		public boolean setDimensionsAsImperial(boolean imperial) { return m_bDimensionsAsImperial = imperial; }

		// Parameters for updating 3D dimension text
		/** Whether to make dimension text more readable */
		protected boolean m_bDimensionTextReadbility = true;
		/** Whether to make dimension text more readable */
		public boolean getDimensionTextReadbility() { return m_bDimensionTextReadbility; }
		/** Whether to make dimension text more readable */
		public void setDimensionTextReadbility(boolean update) { m_bDimensionTextReadbility = update; }

		/** Whether dimension text is drawn readable from view angle */
		protected boolean m_bDimensionTextFollowsView = true;
		/** Whether dimension text is drawn readable from view angle */
		public boolean getDimensionTextFollowsView() { return m_bDimensionTextFollowsView; }
		/** Whether dimension text is drawn readable from view angle */
		public void setDimensionTextFollowsView(boolean follow) { m_bDimensionTextFollowsView = follow; }

		/** What size to rasterize 3D text at */
		protected float m_fDimensionTextSize3D = 2.5f;
		/** What size to rasterize 3D text at */
		public float getDimensionTextSize3D() { return m_fDimensionTextSize3D; }
		/** What size to rasterize 3D text at */
		public void setDimensionTextSize3D(float textSize) { m_fDimensionTextSize3D = textSize; }
		
		// Parameters for lighting

		/** whether to apply custom lighting */
		protected boolean m_bUseLights = false;
		public boolean getUseLights() { return m_bUseLights; }
		public void setUseLights(boolean useLights) { m_bUseLights = useLights; }

		/** ambient light value (0 - 255) */
		protected int m_iAmbientLightValue = 0x60;
		public int getAmbientLightValue() { return m_iAmbientLightValue; }
		/**
		 * Intensity is clamped to the range 0 to 255.
		 */
		public void setAmbientLightValue(int intensity) { m_iAmbientLightValue = lib3D.constrainValue(intensity, 0, 255); }

		/** direct light value (0 - 255) - used as scale factor of directional light vector */
		protected int m_iDirectLightValue = 0xd0;
		public int getDirectLightValue() { return m_iDirectLightValue; }
		/**
		 * Intensity is clamped to the range 0 to 255.
		 */
		public void setDirectLightValue(int intensity) { m_iDirectLightValue = lib3D.constrainValue(intensity, 0, 255); }

		/** vector to apply custom lights */
		protected PVector m_pDirectLightVector = new PVector(1, 1, 1);
		/**
		 * Vector to apply directional lighting. Use setDirectLightVector to
		 * set it in different ways.
		 */
		public PVector getDirectLightVector() { return m_pDirectLightVector; }
		/** 
		 * Copy a vector to apply directional lighting to the geometry
		 * @param vector Vector to copy in
		 */
		public void setDirectLightVector(PVector vector) {
			if (vector != null) {
				// The given vector's components are copied into the existing object, so the
				// caller's vector is never normalized or retained. A null argument is ignored.
				m_pDirectLightVector.set(vector);
				m_pDirectLightVector.normalize();
			}
		}
		/**
		 * Directly set vector to apply directional lighting to the geometry
		 * @param x X  component of vector the geometry is lit from
		 * @param y Y  component of vector the geometry is lit from
		 * @param z Z  component of vector the geometry is lit from
		 */
		public void setDirectLightVector(float x, float y, float z) {
			// A zero vector passed here is normalized as well. No guard is applied, unlike the
			// null check in the PVector overload.
			m_pDirectLightVector.set(x, y, z);
			m_pDirectLightVector.normalize();
		}
		/**
		 * Set direction to apply directional lighting to the geometry
		 * @param azimuthInRadians Angle in 3D sphere around model where light comes in parallel to X/Y plane - in radians
		 * @param altitudeInRadians Angle in 3D sphere around model where light comes in parallel to Z axis - in radians
		 */
		public void setDirectLightVector(float azimuthInRadians, float altitudeInRadians) {
			// The result is written into the existing light vector object, so any caller holding a
			// reference from getDirectLightVector or useDirectLightVector sees the change.
			sphericalToCartesian3D(Origin, azimuthInRadians, altitudeInRadians, 1, m_pDirectLightVector);
		}
		/**
		 * Set direction to apply directional lighting to the geometry as standard compass and angle above horizon
		 * @param azimuthInRadians Angle in 3D sphere around model where light comes in parallel to X/Y plane - measured clockwise from North/Y axis - in radians
		 * @param altitudeInRadians Angle in 3D sphere around model where light comes in parallel to Z axis - in radians
		 */
		public void setDirectLightVectorClockwiseFromY(float azimuthInRadians, float altitudeInRadians) {
			// This converts a compass bearing, clockwise from Y, into the angle
			// sphericalToCartesian3D expects by taking HALF_PI minus the bearing. For example, a
			// bearing of 0 (north) becomes HALF_PI, and a bearing of HALF_PI (east) becomes 0.
			sphericalToCartesian3D(Origin, PConstants.HALF_PI - azimuthInRadians, altitudeInRadians, 1, m_pDirectLightVector);
		}

		/**
		 * Use the given vector as direction to apply directional lighting to the geometry.
		 * This is similar to setDirectLightVector but not identical:
		 *   setDirectLightVector copies the items from the PVector given, while
		 *   useDirectLightVector keeps a reference to the given PVector (and normalizes it).
		 * @param vector Vector to use as reference for directional applied lighting
		 */
		public void useDirectLightVector(PVector vector) {
			if (vector != null) {
				// After this call the caller's vector is shared: it is normalized in place here,
				// and later changes made by the caller also change the lighting. A null argument
				// leaves the current vector in place.
				m_pDirectLightVector = vector;
				m_pDirectLightVector.normalize();
			}
		}
		
		public void updateSimulatedNightAndDayFromDirectLightVector() {
			updateSimulatedNightAndDay(m_pDirectLightVector);
		}

		/** Whether to use default Processing lights() setting */
		protected boolean m_bUseStandardLighting = true;
		public boolean getUseStandardLighting() { return m_bUseStandardLighting; }
		public void setUseStandardLighting(boolean useDefault) { m_bUseStandardLighting = useDefault; }

		/** Post-processed glow radius around silhouettes */
		protected int m_iPostProcessedGlowRadius = 0;
		public int getPostProcessedGlowRadius() { return m_iPostProcessedGlowRadius; }
		public void setPostProcessedGlowRadius(int pixelRadius) {
			// The glow radius is clamped to the range 0 to 8 pixels.
			m_iPostProcessedGlowRadius = lib3D.constrain(pixelRadius, 0, 8);
		}
	}

  public class Edge3D
  {
    /*-------------------------------------------------
     * Data Members
     *-----------------------------------------------*/
    protected Vertex3D m_pVertex1;
    protected Vertex3D m_pVertex2;

    /*-------------------------------------------------
     * Constructor & Initialize
     *-----------------------------------------------*/
    public Edge3D()
    {
      // allocate vertices
      m_pVertex1 = new Vertex3D();
      m_pVertex2 = new Vertex3D();
    }

    /**
     * A null vertex is replaced by a fresh Vertex3D, so the vertex fields are never null.
     */
    public Edge3D(Vertex3D v1, Vertex3D v2)
    {
      // a valid edge must have two valid vertices. 
      m_pVertex1 = (v1 != null) ? v1 : new Vertex3D();
      m_pVertex2 = (v2 != null) ? v2 : new Vertex3D();
    }

    public Edge3D clone() {
      return ((new Edge3D()).copyFrom(this));
    }

    /**
     * Vertices and adjacent shapes are copied by reference, so a clone moved with moveBy also
     * moves the source edge's vertices.
     */
    public Edge3D copyFrom(Edge3D edge)
    {
      if (edge != null) {
        m_pVertex1 = edge.m_pVertex1;
        m_pVertex2 = edge.m_pVertex2;
        m_pAdjacentShape1 = edge.m_pAdjacentShape1;
        m_pAdjacentShape2 = edge.m_pAdjacentShape2;     
        m_bDraftingLine = edge.m_bDraftingLine;
      }
      return(this);
    }

    /*-----------------------------------------------------
     * Set / Get
     *---------------------------------------------------*/
    // vertices
    public Vertex3D getVertex1() {
      return(m_pVertex1);
    }

    public Edge3D setVertex1(Vertex3D v1)
    {
      m_pVertex1 = (v1 != null) ? v1 : new Vertex3D();
      return(this);
    }

    public Vertex3D getVertex2() {
      return(m_pVertex2);
    }

    public Edge3D setVertex2(Vertex3D v2)
    {
      m_pVertex2 = (v2 != null) ? v2 : new Vertex3D();
      return(this);
    }

    // adjacent shapes
    protected Shape3D m_pAdjacentShape1 = null;
    public Shape3D getAdjacentShape1() {
      return(m_pAdjacentShape1);
    }

    public Edge3D setAdjacentShape1(Shape3D shape)
    {
      m_pAdjacentShape1 = shape;
      return(this);
    }

    protected Shape3D m_pAdjacentShape2 = null;
    public Shape3D getAdjacentShape2() {
      return(m_pAdjacentShape2);
    }

    public Edge3D setAdjacentShape2(Shape3D shape)
    {
      m_pAdjacentShape2 = shape;
      return(this);
    }

    protected boolean m_bDraftingLine = true;

    public boolean isDraftingLine() {
      return(m_bDraftingLine);
    }

    public Edge3D setDraftingLine(boolean state)
    {
      m_bDraftingLine = state;
      return(this);
    }

    /*-------------------------------------------------
     * General Functions
     *-----------------------------------------------*/
    public float distanceTo(PVector v)
    {
      float dist = 0.f;

      if (v != null) {
        dist = distancePointToLine3D(v, m_pVertex1, m_pVertex2);
      } 
      else {
        dist = Float.MAX_VALUE;
      }
      return(dist);
    }

    public float distanceTo(Edge3D edge)
    {
      float dist = 0.f;

      if (edge != null) {
        dist = distanceLineToLine3D(edge.m_pVertex1, edge.m_pVertex2, m_pVertex1, m_pVertex2);
      } 
      else {
        dist = Float.MAX_VALUE;
      }
      return(dist);
    }

    public float distanceTo(HitTestRay3D ray)
    {
      float dist = 0.f;

      if (ray != null) {
        dist = distanceLineToLine3D(ray.m_pStartPos, ray.m_pEndPos, m_pVertex1, m_pVertex2);
      } 
      else {
        dist = Float.MAX_VALUE;
      }
      return(dist);
    }

    /**
     * Counts one hit when the ray passes within getRelativePointSize() of the edge. The hit point
     * lies on the plane of the first planar adjacent shape, trying shape 1 before shape 2, and
     * falls back to the edge midpoint when neither is planar.
     */
    protected int selectEdge(HitTestRay3D ray, IGeometry parent)
    {
      int hitCount = 0;

      if (ray != null) 
      {
        float d = distanceLineToLine3D(ray.m_pStartPos, ray.m_pEndPos, m_pVertex1, m_pVertex2);
        // The hit point is taken from the plane of an adjacent planar shape where there is one.
        if (d < getRelativePointSize()) 
        {
          Shape3D shape = null;
          PVector intersection = new PVector();

          // test for adjacent shapes
          if ((m_pAdjacentShape1 != null) && m_pAdjacentShape1.isPlanar()) {
            m_pAdjacentShape1.getPlaneEqn().intersect(ray, intersection);
            shape = m_pAdjacentShape1;
          }
          else if ((m_pAdjacentShape2 != null) && m_pAdjacentShape2.isPlanar()) {
            m_pAdjacentShape2.getPlaneEqn().intersect(ray, intersection);
            shape = m_pAdjacentShape2;
          }
          // Otherwise, just use the midpoint. 
          else {
            getMidPoint(intersection);
          }
          // shape stays null when the midpoint was used, so the hit entry then has no shape.
          ray.addHitEdge(intersection, 0, parent, shape, this);
          hitCount++;
        }
      }
      return(hitCount);
    }

    /**
     * Fills result when given, else allocates; e.g. vertices (0,0,0) and (2,4,6) give (1,2,3).
     */
    public PVector getMidPoint(PVector result)
    {
      if (result == null) {
        result = new PVector(
        (m_pVertex1.x + m_pVertex2.x) * .5f, 
        (m_pVertex1.y + m_pVertex2.y) * .5f, 
        (m_pVertex1.z + m_pVertex2.z) * .5f);
      }
      else {
        result.set((m_pVertex1.x + m_pVertex2.x) * .5f, 
        (m_pVertex1.y + m_pVertex2.y) * .5f, 
        (m_pVertex1.z + m_pVertex2.z) * .5f);
      }
      return(result);
    }

    public void moveBy(float dx, float dy, float dz)
    {
      m_pVertex1.add(dx, dy, dz);
      m_pVertex2.add(dx, dy, dz);
    }

    // test whether the vertices of this edge are the same as the supplied vertices.
    public boolean hasSameVertices(int vtxIndex1, int vtxIndex2) {
      if ((((m_pVertex1.m_iIndex == vtxIndex1) && (m_pVertex2.m_iIndex == vtxIndex2)) ||
        ((m_pVertex1.m_iIndex == vtxIndex2) && (m_pVertex2.m_iIndex == vtxIndex1)))) {
        return(true);
      }
      else {
        return(false);
      }
    }

    // Test whether the vertices of this edge have the same indices as the supplied vertices.
    public boolean hasSameVertices(Vertex3D v1, Vertex3D v2) {
      if ((((m_pVertex1.m_iIndex == v1.m_iIndex) && (m_pVertex2.m_iIndex == v2.m_iIndex)) ||
        ((m_pVertex1.m_iIndex == v2.m_iIndex) && (m_pVertex2.m_iIndex == v1.m_iIndex)))) {
        return(true);
      }
      else {
        return(false);
      }
    }


    // render functions
    public void drawDraftOutline()
    {
      drawExtendedDraftingLine3D(m_pVertex1, m_pVertex2);
    }

    public void drawSketchOutline()
    {
      drawSketchLine3D(m_pVertex1, m_pVertex2);
    }

    /**
     * Each vertex is passed once as the first argument, so both ends are handled in turn.
     */
    public void drawSilhouetteOutline()
    {
      extendAndAddVertex(m_pVertex2, m_pVertex1);
      extendAndAddVertex(m_pVertex1, m_pVertex2);
    }

    /**
     * Emits only the two vertices; the caller must open and close the canvas shape around this.
     */
    public void drawOutline() 
    {
      m_pCanvas.vertex(m_pVertex1.x, m_pVertex1.y, m_pVertex1.z);
      m_pCanvas.vertex(m_pVertex2.x, m_pVertex2.y, m_pVertex2.z);
    }
  }

   // -------------------------------------------------------------------
   // ------------------------ Geometry3D class --------------------------
   // -------------------------------------------------------------------
   public class Geometry3D extends BaseGeometry3D
   {
    /*--------------------------------------------------------
     * Data Members
     *------------------------------------------------------*/
    public final ArrayList<Edge3D> EdgeList = new ArrayList<Edge3D>();
      protected    ArrayList<Shape3D>        m_pOutlineList     = null;

    // Drafting lines of the element, or null.
    protected ArrayList<Shape3D> m_pDraftingLines = null;

    // List of shapes (facets) that describes the element.
    public final ArrayList<Shape3D> FacetList = new ArrayList<Shape3D>();
    /**------------------------------------------------------
     * Constructor & Initialize
     *----------------------------------------------------*/
    public Geometry3D()
    {
      super();
    }

    public Geometry3D clone() {
      return((new Geometry3D()).copyFrom(this));
    }

    /**
     * Facets are deep-cloned and replace any existing facets; EdgeList is not copied here and must
     * be rebuilt, for example with detectEdges.
     */
    public Geometry3D copyFrom(Geometry3D geo) 
    {
      if (geo != null) 
      {
        super.copyFrom(geo);
        // clear the facet list to start
        FacetList.clear();
        // clone and add all the facets
        int facetCount = geo.getFacetCount();
        for (int ii = 0; ii < facetCount; ii++) {
          Shape3D facet = geo.getFacet(ii);
          if (facet != null) {
            FacetList.add(facet.clone());
          }
        }
      }
      return(this);
    }

    /*-------------------------------------------------------
     * Set / Get
     *-----------------------------------------------------*/
    // !+! Edges
    public boolean validEdgeIndex(int index) {
      if ((index >= 0) && (index < EdgeList.size())) {
        return(true);
      } 
      else {
        return(false);
      }      
    }

    // add an edge unrelated to a shape
    public Edge3D addEdge(Vertex3D v1, Vertex3D v2)
    {
      if ((v1 == null) || (v2 == null) || (v1 == v2)) {
        return(null);
      } 
      else {
        Edge3D edge = new Edge3D(v1, v2);
        if (edge != null) {
          EdgeList.add(edge);
        }
        return(edge);
      }
    }

    // add an edge to the edge list
    public Edge3D addEdge(Shape3D shape, Vertex3D v1, Vertex3D v2)
    {
      if ((v1 == null) || (v2 == null) || (shape == null) || (v1 == v2)) {
        return(null);
      } 
      else {
        Edge3D edge;
        // check to see if the edge already exists, if so update ajacency information
        for (Iterator<Edge3D> it = EdgeList.iterator(); it.hasNext();) {
          edge = it.next();
          if (edge.hasSameVertices(v1.m_iIndex, v2.m_iIndex)) {
            // A third shape sharing the edge overwrites adjacent shape 2; only the last two shapes
            // to share it are kept.
            if (edge.getAdjacentShape1() != shape) {
              edge.setAdjacentShape2(shape);
            }
            // edge already exists
            return(null);
          }
        }
        // create a new edge and set its parent.
        edge = (new Edge3D(v1, v2)).setAdjacentShape1(shape);
        if (edge != null) {
          EdgeList.add(edge);
        }
        return(edge);
      }
    }

    // add an edge unrelated to a shape
    public Edge3D addEdge(int vtxIndex1, int vtxIndex2)
    {
      if (vtxIndex1 != vtxIndex2) {
        return(addEdge(getVertex(vtxIndex1), getVertex(vtxIndex2)));
      } 
      else {
        return(null);
      }
    }

    // add an edge to the edge list
    public Edge3D addEdge(Shape3D shape, int vtxIndex1, int vtxIndex2)
    {
      if (vtxIndex1 != vtxIndex2) {
        return(addEdge(shape, getVertex(vtxIndex1), getVertex(vtxIndex2)));
      } 
      else {
        return(null);
      }
    }

    /**
     * Add the edges described by a shape type and a list of vertex indices
     * to the edge list.
     */
    public void addEdges(int shapeType, int... indexList)
    {
      int count = indexList.length;

      // verify that the array contains sufficient vertices
      if (count < 2) {
        return;
      }

      boolean shapeClosed = false;

      switch(shapeType) {
      case LINES:
        // assume 2 vertices per edge. 
        Vertex3D v1, v2;
        // Requires an even count; an odd count reads past the end of indexList.
        for (int ii = 0; ii < count; ii += 2) {
          v1 = VertexList.get(indexList[ii]);
          v2 = VertexList.get(indexList[ii + 1]);
          addEdge(v1, v2);
        }
        break;

      case TRIANGLES:
        // assume 3 vertices per triangle 0(ii), 1(ii+1) and 2(ii+2) 
        for (int ii = 0; ii < count; ii += 3) {
          v1 = VertexList.get(indexList[ii]);
          v2 = VertexList.get(indexList[ii + 1]);
          Vertex3D v3 = VertexList.get(indexList[ii + 2]);
          addEdge(v1, v2);
          addEdge(v2, v3);
          addEdge(v3, v1);
        }
        break;

      // With a planar element and more than 7 indices, v2 carries over between the two loops, so
      // the reverse pass starts from the last even-slot vertex of the forward pass; reordering
      // these loops breaks the closed outline.
      case QUADS:
        // assume 4 vertices per rectangle, but set odd and even edges according to 
        // the rectangle's layout.
        if (isPlanar() && (count > 7)) {
          v2 = VertexList.get(indexList[0]);          // *** assume DX7 layout ***
          for (int ii = 0; ii <= (count - 4); ii += 4) 
          {
            v1 = VertexList.get(indexList[ii + 1]);
            addEdge(v1, v2);                       // edge 1
            v2 = VertexList.get(indexList[ii + 2]);
            addEdge(v1, v2);                       // edge 2
          }
          // reverse sequence
          for (int ii = count - 4; ii >= 0; ii -= 4) {
            v1 = VertexList.get(indexList[ii + 3]);
            addEdge(v1, v2);
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
          }
        }
        else {                                             // *** assume DX9 layout ***
          for (int ii = 0; ii <= (count - 4); ii += 4) 
          {
            // edge 1
            v1 = VertexList.get(indexList[ii]);
            v2 = VertexList.get(indexList[ii + 1]);
            addEdge(v1, v2);
            // edge 2
            v1 = v2;
            v2 = VertexList.get(indexList[ii + 2]);
            addEdge(v1, v2);
            // edge 3
            v1 = v2; 
            v2 = VertexList.get(indexList[ii + 3]);
            addEdge(v1, v2);
            // edge 4
            v1 = v2; 
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
          }
        }
        break;

      // In the index-list overload, shapeClosed compares the first two indices with the last two;
      // with count of 4 and indices 0,1,0,1 the shape counts as closed, and the reverse pass
      // starts at indexList[count - 1].
      case TRIANGLE_STRIP:
        // a closed shape repeats its first two indices at the end
        shapeClosed = ((count > 3) && (indexList[0] == indexList[indexList.length - 2]) &&
          (indexList[1] == indexList[indexList.length - 1]));
        // for a closed shape, connect the second vertex (index 1) to the fourth vertex
        if(shapeClosed) {
          v1 = VertexList.get(indexList[1]);
          for (int ii = 3; ii < (count - 1); ii += 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);                       // edge 1
            v1 = v2;
          }
          // if an even number of vertices, add one to connnect to the end and then adjust the array size
          if (count % 2 == 0) {
            v2 = VertexList.get(indexList[count - 1]);
            addEdge(v1, v2);  
            count--;
          }
          // reverse sequence
          v1 = VertexList.get(indexList[count - 1]);
          for (int ii = count - 3; ii >= 0; ii -= 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);  
            v1 = v2;
          }
        }
        // for a non-closed shape, connect the first vertex to the third vertex
        else {
          v1 = VertexList.get(indexList[0]);
          for (int ii = 1; ii < (count - 1); ii += 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);                       // edge 1
            v1 = v2;
          }
          // if an even number of vertices, add one to connnect to the end and then adjust the array size
          if (count % 2 == 0) {
            v2 = VertexList.get(indexList[count - 1]);
            addEdge(v1, v2);  
            v1 = v2;
            count--;
          }
          // reverse the sequence
          for (int ii = count - 1; ii >= 0; ii -= 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);  
            v1 = v2;
          }
        }
        break;

      // A closed fan repeats indexList[1] at the end and starts at slot 1, so slot 0 is left out
      // of the outline.
      case TRIANGLE_FAN:
        // at least 3 vertices
        if (count > 2) {
          // a closed shape repeats its second index at the end; it starts at index 1
          shapeClosed = (count > 3) && (indexList[1] == indexList[indexList.length - 1]);
          int startAt = (shapeClosed) ? 1 : 0; 
                    
          v1 = VertexList.get(indexList[startAt]);
          for (int ii = startAt + 1; ii < count; ii++) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2); 
            v1 = v2;
          }
          // if not closed, connect the last vertex to the first
          if (startAt < 1) {
            v2 = VertexList.get(indexList[0]);
            addEdge(v1, v2);
          }
        }
        break;

      // In the index-list overload, a closed strip needs count > 3 and its last two indices equal
      // to its first two; the forward pass walks odd slots 1,3,5... and the reverse pass walks
      // even slots back from count - 2.
      case QUAD_STRIP:
        // a closed shape repeats its first two indices at the end
        shapeClosed = ((count > 3) && (indexList[0] == indexList[indexList.length - 2]) &&
          (indexList[1] == indexList[indexList.length - 1]));
        if(shapeClosed) {
          // for a closed shape, connect the second vertex (index 1) to the fourth vertex
          v1 = VertexList.get(indexList[1]);
          for (int ii = 3; ii < count; ii += 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
            v1 = v2;
          }
          // reverse sequence
          v1 = VertexList.get(indexList[count - 2]);
          for (int ii = count - 4; ii >= 0; ii -= 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
            v1 = v2;
          }
        }
        else {
          // for a non-closed shape, connect the first vertex (index 0) to the third vertex
          v1 = VertexList.get(indexList[0]);
          for (int ii = 1; ii < count; ii += 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
            v1 = v2;
          }
          // reverse sequence
          v1 = VertexList.get(indexList[count - 1]);
          for (int ii = count - 2; ii >= 0; ii -= 2) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);
            v1 = v2;
          }
        }
        break;

      case POLYGON:
      case LINE_STRIP:
      case LINE_LOOP:
        // at least 2 vertices - connect consecutive vertices. 
        if (count > 1) {  
          v1 = VertexList.get(indexList[0]);
          for (int ii = 1; ii < count; ii++) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);                 
            v1 = v2;
          }
          // except for type 50, connect the last vertex to the first.
          if(shapeType != LINE_STRIP) {
            v2 = VertexList.get(indexList[0]);   
            addEdge(v1, v2);
          }
        }          
        break;

      default:
        break;
      }
    }

    /**
     * Supporting function for 'EdgeDetection'. Add the edges of the specified shape 
     * to the edge list. Generally, this function is called from 'detectEdges'.
     */
    public void addEdges(Shape3D shape)
    {
      int count = shape.VertexList.size();

      // verify that the array contains sufficient vertices
      if (count < 2) {
        return;
      }
      // only surfaces are handled; calculate the shape plane if it isn't known yet
      if(shape.isSurface()) {
        if(!shape.isPlanar()) shape.calculatePlaneEqn();
      }
      else {
        return;
      }

      Vertex3D v1, v2;
      switch(shape.getShapeType()) {
      case LINES:
        // assume 2 vertices per edge. 
        for (int ii = 0; ii < count; ii += 2) {
          v1 = shape.VertexList.get(ii);
          v2 = shape.VertexList.get(ii + 1);
          // Case 5 adds edges without the shape, so they get no adjacency data.
          addEdge(v1, v2);
        }
        break;

      case TRIANGLES:
        // assume 3 vertices per triangle 0(ii), 1(ii+1) and 2(ii+2) 
        for (int ii = 0; ii < count; ii += 3) {
          // addEdge will check for and update an existing edge.  
          v1 = shape.VertexList.get(ii);
          v2 = shape.VertexList.get(ii + 1);
          Vertex3D v3 = shape.VertexList.get(ii + 2);
          // pass in the current shape 
          addEdge(shape, v1, v2);
          addEdge(shape, v2, v3);
          addEdge(shape, v3, v1);
        }
        break;

      case QUADS:
        // assume 4 vertices per rectangle, but set odd and even edges according to 
        // the rectangle's layout.
        if (shape.isPlanar() && (count > 7)) {
          v2 = shape.VertexList.get(0);                     // *** assume DX7 layout ***
          for (int ii = 0; ii <= (count - 4); ii += 4) 
          {
            v1 = shape.VertexList.get(ii + 1);
            addEdge(shape, v1, v2);                  // edge 1
            v2 = shape.VertexList.get(ii + 2);
            addEdge(shape, v1, v2);                  // edge 2
          }
          // reverse sequence
          for (int ii = count - 4; ii >= 0; ii -= 4) {
            v1 = shape.VertexList.get(ii + 3);
            addEdge(shape, v1, v2);
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
          }
        }
        // *** assume DX9 layout ***
        else {
          for (int ii = 0; ii <= (count - 4); ii += 4) 
          {
            // edge 1
            v1 = shape.VertexList.get(ii);
            v2 = shape.VertexList.get(ii + 1);
            addEdge(shape, v1, v2);
            // edge 2
            v1 = v2;
            v2 = shape.VertexList.get(ii + 2);
            addEdge(shape, v1, v2);
            // edge 3
            v1 = v2; 
            v2 = shape.VertexList.get(ii + 3);
            addEdge(shape, v1, v2);
            // edge 4
            v1 = v2; 
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
          }
        }
        break;

      case TRIANGLE_STRIP:
        // Here closedness comes from the shape's own flag rather than repeated indices.
        if(shape.getShapeClosed()) {
          // for a closed shape, connect the second vertex (index 1) to the fourth vertex
          v1 = shape.VertexList.get(1);
          for (int ii = 3; ii < (count - 1); ii += 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);                       // edge 1
            v1 = v2;
          }
          // if an even number of vertices, add one to connnect to the end and then adjust the array size
          if (count % 2 == 0) {
            v2 = shape.VertexList.get(count - 1);
            addEdge(shape, v1, v2);  
            count--;
          }
          // reverse sequence
          v1 = shape.VertexList.get(count - 1);
          for (int ii = count - 3; ii >= 0; ii -= 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);  
            v1 = v2;
          }
        }
        else {
          // for a non-closed shape, connect the first vertex to the third vertex
          v1 = shape.VertexList.get(0);
          for (int ii = 1; ii < (count - 1); ii += 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);                       // edge 1
            v1 = v2;
          }
          // if an even number of vertices, add one to connnect to the end and then adjust the 
          // array size
          if (count % 2 == 0) {
            v2 = shape.VertexList.get(count - 1);
            addEdge(shape, v1, v2);  
            v1 = v2;
            count--;
          }
          // reverse the sequence
          for (int ii = count - 1; ii >= 0; ii -= 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);  
            v1 = v2;
          }
        }
        break;

      case TRIANGLE_FAN:
        // at least 3 vertices
        if (count > 2) {
          // a closed shape starts at index 1
          int startAt = (shape.getShapeClosed()) ? 1 : 0; 
                    
          v1 = shape.VertexList.get(startAt);
          for (int ii = startAt + 1; ii < count; ii++) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2); 
            v1 = v2;
          }
          // if not closed, connect the last vertex to the first
          if (startAt < 1) {
            v2 = shape.VertexList.get(0);
            addEdge(shape, v1, v2);
          }
        }
        break;

      case QUAD_STRIP:
        if(shape.getShapeClosed()) {
          // for a closed shape, connect the second vertex (index 1) to the fourth vertex
          v1 = shape.VertexList.get(1);
          for (int ii = 3; ii < count; ii += 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
            v1 = v2;
          }
          // reverse sequence
          v1 = shape.VertexList.get(count - 2);
          for (int ii = count - 4; ii >= 0; ii -= 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
            v1 = v2;
          }
        }
        else {
          // for a non-closed shape, connect the first vertex (index 0) to the third vertex
          v1 = shape.VertexList.get(0);
          for (int ii = 1; ii < count; ii += 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
            v1 = v2;
          }
          // reverse sequence
          v1 = shape.VertexList.get(count - 1);
          for (int ii = count - 2; ii >= 0; ii -= 2) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);
            v1 = v2;
          }
        }
        break;

      case POLYGON:
      case LINE_STRIP:
      case LINE_LOOP:
        // at least 2 vertices - connect consecutive vertices. 
        if (count > 1) {  
          v1 = shape.VertexList.get(0);
          for (int ii = 1; ii < count; ii++) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);                 
            v1 = v2;
          }
          // except for type 50, connect the last vertex to the first.
          if(shape.getShapeType() != LINE_STRIP) {
            v2 = shape.VertexList.get(0);   
            addEdge(shape, v1, v2);
          }
        }          
        break;

      default:
        break;
      }
    }

    /**
     * Facets sharing an edge become its two adjacent shapes, which selectEdge uses for hit points;
     * existing edges are not cleared first.
     */
    public void detectEdges()
    {
      for(Shape3D facet : FacetList) {
        addEdges(facet);
      }
    }

    public int getEdgeCount() {
      return(EdgeList.size());
    }

    public Edge3D getEdge(int index)
    {
      // Passing LAST_ADDED returns the last edge, and an empty list then gives index
      // -1, which fails validEdgeIndex and returns null.
      if(index == LAST_ADDED) {
        index = EdgeList.size() - 1;
      }
      if(validEdgeIndex(index)) {
        return(EdgeList.get(index));
      }
      else {
        return(null);
      }
    }

    // find an edge by its object reference
    public int getEdgeIndex(Edge3D edge)
    {
      return(EdgeList.indexOf(edge));
    }

    // remove an edge from the edge list. True if removed, false if not
    public boolean removeEdge(int index)
    {
      int count = EdgeList.size();

      if(validEdgeIndex(index)) {
        EdgeList.remove(index);
      }

      if(count > EdgeList.size()) {
        return(true);
      }
      else {
        return(false);
      }
    }

    /*-----------------------------------------------------
     * Add/Remove/Get Outline Shapes 
     *---------------------------------------------------*/
    /**
     * Add an outline shape to the element.
     */
    public void addOutlineShape(Shape3D shape) 
    {
      if(shape != null) {
        // create the outline list on first use
        if(m_pOutlineList == null) {
          m_pOutlineList = new ArrayList<Shape3D>();
        }
        m_pOutlineList.add(shape);
      }
    }

    /**
     * The list is dropped back to null once empty, so readers must handle null.
     */
    public void removeOutlineShape(Shape3D shape)
    {
      if((shape != null) && (m_pOutlineList != null)) {
        m_pOutlineList.remove(shape);
        if(m_pOutlineList.size() == 0) {
          m_pOutlineList = null;
        }
      }
    }

      // -------------------------------------------------------------------
      public void addDraftingLines(Shape3D shape)
      {
         if (shape != null)
         {
            // The list is created lazily the first time a shape is added. A null shape is ignored.
            if (m_pDraftingLines == null) m_pDraftingLines = new ArrayList<Shape3D>();
            m_pDraftingLines.add(shape);
         }
      }

      public void removeDraftingLines(Shape3D shape)
      {
         if ((shape != null) && (m_pDraftingLines != null))
         {
            m_pDraftingLines.remove(shape);
            // The list is set back to null when it empties. drawDraftOutline treats a null list as
            // having no drafting shapes and falls back to the edges.
            if (m_pDraftingLines.size()==0)
               m_pDraftingLines = null;
         }
      }

      // Facet methods
      public boolean validFacetIndex(int index)
      {
         if ((index < 0) || (index >= FacetList.size())) return false;
         return true;
      }

      public Shape3D addFacet(int shapeType, int... indexList)
      {
         Shape3D facet = new Shape3D(shapeType);
         if (facet == null) return facet;

         // The closure test further down compares the raw indices, including any that were skipped
         // here.
         for(int index: indexList)
         {
            // Invalid indices are skipped without notice, so the facet can hold fewer vertices
            // than indexList.
            if (validVertexIndex(index)) facet.VertexList.add(getVertex(index));
         }

         switch(shapeType)
         {
            case LINES:
            case LINE_STRIP:
            case LINE_LOOP:
               // Line-type facets are also registered as outline shapes. removeFacet unregisters
               // them.
               addOutlineShape(facet);
               break;

            case TRIANGLE_STRIP:
            case QUAD_STRIP:
               // A strip counts as closed when its last two indices repeat its first two. Example:
               // 0,1,2,3,0,1 has six entries, ends with 0,1 and starts with 0,1, so it is closed.
               // Lists of three or fewer entries are never closed.
               if ((indexList.length > 3) && (indexList[0] == indexList[indexList.length-2]) && (indexList[1] == indexList[indexList.length-1])) facet.setShapeClosed(true);
               break;

            case TRIANGLE_FAN:
               // A fan counts as closed when its last index repeats its first rim index. Index 0
               // is the hub, so it is not compared. Example: 0,1,2,3,1 is closed.
               if ((indexList.length > 3) && (indexList[1] == indexList[indexList.length-1])) facet.setShapeClosed(true);
               break;

            default:
               break;
         }

         // The geometry's own shape type is reset to 0 after each facet is added.
         setShapeType(0);
         FacetList.add(facet);
         return facet;
      }

      public Shape3D addFacet(int shapeType, ArrayList<Integer> indexList)
      {
         Shape3D facet = new Shape3D(shapeType);
         if (facet == null) return facet;

         for(int index: indexList)
         {
            if (validVertexIndex(index)) facet.VertexList.add(getVertex(index));
         }

         switch(shapeType)
         {
            case LINES:
            case LINE_STRIP:
            case LINE_LOOP:
               addOutlineShape(facet);
               break;

            case TRIANGLE_STRIP:
            case QUAD_STRIP:
               // Integer.equals compares the values. Using == on boxed Integers compares identity
               // and can fail for values outside the small cached range.
               if ((indexList.size() > 3) && (indexList.get(0).equals(indexList.get(indexList.size()-2))) && (indexList.get(1).equals(indexList.get(indexList.size()-1)))) facet.setShapeClosed(true);
               break;

            case TRIANGLE_FAN:
               if ((indexList.size() > 3) && (indexList.get(1).equals(indexList.get(indexList.size()-1)))) facet.setShapeClosed(true);
               break;

            default:
               break;
         }

         setShapeType(0);
         FacetList.add(facet);
         return facet;
      }

      public Shape3D addFacetByPosition(int shapeType, float... coordList)
      {
         Shape3D facet = new Shape3D(shapeType);
         if (facet == null) return facet;

         // Coordinates are read as x,y,z triples. If coordList.length is not a multiple of 3, the
         // last pass reads past the end and throws ArrayIndexOutOfBoundsException.
         for(int ii=0; ii<coordList.length; ii+=3)
         {
            int index = addOrUseExistingVertex(coordList[ii], coordList[ii+1], coordList[ii+2]);
            if (validVertexIndex(index)) facet.VertexList.add(getVertex(index));
         }

         int vertexCount = facet.VertexList.size();
         switch(shapeType)
         {
            case LINES:
            case LINE_STRIP:
            case LINE_LOOP:
               addOutlineShape(facet);
               break;

            case TRIANGLE_STRIP:
            case QUAD_STRIP:
               // Closure is tested on the vertices' m_iIndex, after addOrUseExistingVertex has
               // turned the coordinates into shared vertices. A repeated position therefore maps
               // to the same index and closes the shape.
               if ((vertexCount > 3) && (facet.getVertex(0).m_iIndex == facet.getVertex(vertexCount-2).m_iIndex) && (facet.getVertex(1).m_iIndex == facet.getVertex(vertexCount-1).m_iIndex)) facet.setShapeClosed(true);
               break;

            case TRIANGLE_FAN:
               if ((vertexCount > 3) && (facet.getVertex(1).m_iIndex == facet.getVertex(vertexCount-1).m_iIndex)) facet.setShapeClosed(true);
               break;

            default:
               break;
         }

         setShapeType(0);
         FacetList.add(facet);
         return facet;
      }

      public Shape3D addFacetByPosition(int shapeType, PVector... vtxList)
      {
         if (vtxList.length > 0)
         {
            ArrayList<Integer> indexList = new ArrayList<Integer>(vtxList.length);
            for(int ii=0; ii<vtxList.length; ii++)
            {
               indexList.add(addOrUseExistingVertex(vtxList[ii]));
            }

            return addFacet(shapeType, indexList);
         }
         return null;
      }

      public int addFacets(int shapeType, int... indexList)
      {
         int vtxPerFacet;
         int facetCount;
         int vtxIndex = 0;

         vtxPerFacet = indexList.length;
         switch(shapeType)
         {
            case POINTS:
               vtxPerFacet = 1;
               break;
            case LINES:
               vtxPerFacet = 2;
               break;
            case TRIANGLES:
               vtxPerFacet = 3;
               break;
            case QUADS:
               vtxPerFacet = 4;
               break;
            default:
               break;
         }
         // Facets are taken whole, in order; leftover indices are dropped. Example: TRIANGLES with
         // 8 indices gives floor(8/3) = 2 facets using indices 0-5, and 6-7 are ignored. For any
         // other shape type vtxPerFacet stays at the full list length, so all indices go into a
         // single facet, and an empty list divides by zero.
         facetCount = floor(indexList.length / vtxPerFacet);
         for(int ii=0; ii<facetCount; ii++)
         {
            ArrayList<Integer> facetIndices = new ArrayList<Integer>(vtxPerFacet);
            for(int jj=0; jj<vtxPerFacet; jj++)
            {
               facetIndices.add(indexList[vtxIndex++]);
            }

            addFacet(shapeType, facetIndices);
         }
         return facetCount;
      }

      public int getFacetCount()
      {
         return FacetList.size();
      }

      // An index of LAST_ADDED refers to the last facet in the list
      public Shape3D getFacet(int index)
      {
         // The sentinel LAST_ADDED means the last facet. On an empty list it becomes -1, which fails
         // validFacetIndex, so the method returns null.
         if (index == LAST_ADDED) index = FacetList.size() - 1;

         if (validFacetIndex(index)) return FacetList.get(index);
         return null;
      }

      public int getFacetIndex(Shape3D facet)
      {
         return FacetList.indexOf(facet);
      }

      public void setFacetSelectable(int index, boolean selectable)
      {
         if (index == LAST_ADDED) index = FacetList.size() - 1;

         if (validFacetIndex(index)) FacetList.get(index).setShapeSelectable(selectable);
      }

      public boolean getFacetSelectable(int index)
      {
         if (index == LAST_ADDED) index = FacetList.size() - 1;

         if (validFacetIndex(index)) return FacetList.get(index).getShapeSelectable();

         return false;
      }

      public void setFacetPositionLocked(int index, boolean locked)
      {
         if (index == LAST_ADDED) index = FacetList.size() - 1;

         if (validFacetIndex(index)) FacetList.get(index).setShapePositionLocked(locked);
      }

      public boolean getFacetPositionLocked(int index)
      {
         if (index == LAST_ADDED) index = FacetList.size() - 1;

         if (validFacetIndex(index)) return FacetList.get(index).getShapePositionLocked();

         return false;
      }

      public boolean removeFacet(int index)
      {
         int count = FacetList.size();
         if (validFacetIndex(index))
         {
            removeOutlineShape(FacetList.get(index));
            FacetList.remove(index);
         }
         // The method reports success by comparing list sizes. It returns false for an invalid
         // index, and then the outline list is left untouched.
         if (count > FacetList.size()) return true;
         return false;
      }

      // -------------------------------------------------------------------
      // Similar method to getParent(), but returns "parent" as a Geometry3D object
      // -------------------------------------------------------------------
      public Geometry3D getParentAsGeometry3D()
      {
         if (m_pParent instanceof Geometry3D)
            return (Geometry3D)m_pParent;

         return null;
      }

      // -------------------------------------------------------------------
      // ------------------------ Overridden methods -----------------------
      // -------------------------------------------------------------------
      protected boolean calcFacesCamera(PVector cameraPos)
      {
         for(Shape3D facet: FacetList)
         {
            facet.calcFacesCamera(cameraPos);
         }
         return true;
      }

      protected boolean processUpdate(boolean recalculate)
      {
         super.processUpdate(recalculate);
         // Extents and plane equations are rebuilt only on a forced recalculation or after a shape
         // change. The extents are widened here and are not reset first, so shrinking relies on
         // the super call.
         if ((recalculate == true) || (getShapeModified()))
         {
            for(Shape3D facet: FacetList)
            {
               for(Vertex3D vtx: facet.VertexList)
               {
                  m_pExtents.update(vtx);
               }
               facet.calculatePlaneEqn();
            }
         }
         return false;
      }

      public void transform(Transform3D xform)
      {
         // The base transform moves the children too.
         super.transform(xform);
         update(false);
      }

      public void moveBy(float dx, float dy, float dz)
      {
         // The base move moves the children too.
         super.moveBy(dx, dy, dz);
         // The shape is marked modified so that update(false) still rebuilds extents and plane
         // equations even though no recalculation is forced.
         setShapeModified(true);
         update(false);
      }

      public void rescale(PVector newMin, PVector newMax)
      {
         BoundingBox3D extents = getExtents();
         getVertexCount();

         PVector oldSize = new PVector();
         // The old size comes from the current extents. A zero size on any axis is passed straight
         // on to the scaling in super.rescale.
         oldSize.x = extents.ptMax.x - extents.ptMin.x;
         oldSize.y = extents.ptMax.y - extents.ptMin.y;
         oldSize.z = extents.ptMax.z - extents.ptMin.z;

         PVector newSize = new PVector();
         newSize.x = newMax.x - newMin.x;
         newSize.y = newMax.y - newMin.y;
         newSize.z = newMax.z - newMin.z;

         // The base rescale rescales the children too.
         super.rescale(extents.ptMin, oldSize, newMin, newSize);
      }
      
      public void clear()
      {
         // Facets, edges, outline shapes and drafting lines are dropped before the base clear
         // runs.
         FacetList.clear();
         EdgeList.clear();
         if (m_pOutlineList != null) m_pOutlineList.clear();
         m_pOutlineList = null;
         if (m_pDraftingLines != null) m_pDraftingLines.clear();
         m_pDraftingLines = null;
         super.clear();
      }

      // -------------------------------------------------------------------
      // ------------------------- IntersectShape methods ------------------
      // -------------------------------------------------------------------
      // Hit-tests this shape, each of its facets and then its children
      public int intersect(HitTestRay3D ray)
      {
         // Hit testing is skipped entirely when the shape is hidden or the ray misses the bounding
         // box. Children inside the box are then not tested either.
         if ((isVisible()) && (m_pExtents.passesThrough(ray)))
         {
            int hits = intersectShape(ray, this);
            for(Shape3D facet: FacetList)
            {
               hits += facet.intersectShape(ray, this);
            }
            hits += intersectChildren(ray);
            return hits;
         }
         return 0;
      }

      // -------------------------------------------------------------------
      // ------------------------- SelectShape methods ---------------------
      // -------------------------------------------------------------------
      public int select(HitTestRay3D ray)
      {
         int hits = 0;

         // Selection uses m_pSelectionExtents instead of m_pExtents for the early reject test.
         if ((isVisible()) && (isSelectable()) && (m_pSelectionExtents.passesThrough(ray)))
         {
            if (ray.checkGeometry(GEOM_FILTER.Vertices))
            {
               hits += selectVertices(ray, this);
            }

            if (ray.checkGeometry(GEOM_FILTER.Edges))
            {
               for(Edge3D edge: EdgeList)
               {
                  hits += edge.selectEdge(ray, this);
               }
            }

            if (ray.checkGeometry(GEOM_FILTER.Facets))
            {
               // The shape itself and each of its facets are hit-tested only when the ray's filter
               // includes Facets.
               hits += selectShape(ray, this);
               for(Shape3D facet: FacetList)
               {
                  hits += facet.selectShape(ray, this);
               }
            }
            // Children are tested regardless of the geometry filter, but only when this shape
            // passed the visibility, selectable and extents tests.
            hits += selectChildren(ray);
         }

         return hits;
      }

      // -------------------------------------------------------------------
      protected void drawDraftOutline()
      {
         super.drawDraftOutline();
         // Drafting line shapes take priority when present. Edges and facets are then not drawn.
         if (m_pDraftingLines != null)
         {
            for(Shape3D shape: m_pDraftingLines)
            {
               shape.drawDraftOutline();
            }
            return;
         }
         
         // Without drafting line shapes, draw the edges marked as drafting lines
         if (!EdgeList.isEmpty()) 
         {
            // Edge segments are drawn inside one LINES batch, so each edge must emit exactly two
            // vertices.
            m_pCanvas.beginShape(lib3D.LINES);
            for(Edge3D edge: EdgeList)
            {
               if (edge.isDraftingLine()) edge.drawDraftOutline();
            }
            m_pCanvas.endShape();
            // When edges exist, the facet outlines are never drawn.
            return;
         }
         
         for(Shape3D facet: FacetList)
         {
            facet.drawDraftOutline();
         }
      }

      // -------------------------------------------------------------------
      protected void drawSilhouetteOutline()
      {
         super.drawSilhouetteOutline();
         if (!EdgeList.isEmpty()) 
         {
            m_pCanvas.beginShape(lib3D.LINES);
            for(Edge3D edge: EdgeList)
            {
               edge.drawSilhouetteOutline();
            }
            m_pCanvas.endShape();
            return;
         }
      }

      // -------------------------------------------------------------------
      protected void drawSketchOutline()
      {
         super.drawSketchOutline();
         for(Shape3D facet: FacetList)
         {
            facet.drawSketchOutline();
         }
      }

      // -------------------------------------------------------------------
      protected void drawOutline()
      {
         super.drawOutline();
         if (!EdgeList.isEmpty()) 
         {
            m_pCanvas.beginShape(lib3D.LINES);
            for(Edge3D edge: EdgeList)
            {
               edge.drawOutline();
            }
            m_pCanvas.endShape();
            return;
         }

         for(Shape3D facet: FacetList)
         {
            facet.drawOutline();
         }
      }

      // -------------------------------------------------------------------
      protected void drawSurface()
      {
         super.drawSurface();
         for(Shape3D facet: FacetList)
         {
            facet.drawSurface();
         }
      }
   }
   public class GeometryEventListener implements IGeometryEventListener
   {
      public void     handleUpdate(IGeometry pSource, boolean recalc) {}
   }

   // -------------------------------------------------------------------
   // ---------------------- GeometryGroup3D class ----------------------
   // -------------------------------------------------------------------
   public class GeometryGroup3D extends Shape3D
   {
      protected ArrayList<IGeometry>   m_aChildList = new ArrayList<IGeometry>();
      protected BoundingBox3D   m_pExtents;
      protected BoundingBox3D   m_pSelectionExtents;

      // -------------------------------------------------------------------
      // -------------------------- Constructor method ---------------------
      // -------------------------------------------------------------------
      public GeometryGroup3D() 
      { 
         super(); 
         m_pExtents = new BoundingBox3D();
         m_pSelectionExtents = new BoundingBox3D();
      }
      
      // -------------------------------------------------------------------
      protected IGeometry getParentIGeometry()
      {
         return null;
      }

      // -------------------------------------------------------------------
      public GeometryGroup3D clone()
      {
         GeometryGroup3D group = new GeometryGroup3D();
         return group.copyFrom(this);
      }

      // -------------------------------------------------------------------
      public GeometryGroup3D copyFrom(GeometryGroup3D group)
      {
         if (group != null)
         {
            super.copyFrom(group);

            // This copy is shallow: the children are shared with the source group, not cloned.
            m_aChildList.clear();
            for(IGeometry geom: group.m_aChildList)
            {
               m_aChildList.add(geom);
            }
            m_pSelectionExtents.set(group.m_pSelectionExtents);
            m_pExtents.set(group.m_pExtents);
            return this;
         }
         return this;
      }  

      // -------------------------------------------------------------------
      // --------------------------- Child methods -------------------------
      // -------------------------------------------------------------------
      public Geometry3D addChildAsGeometry3D()
      {
         // The default parent comes from getParentIGeometry, which is null in this class.
         return addChildAsGeometry3D(POLYGON, getParentIGeometry());
      }

      public Geometry3D addChildAsGeometry3D(int shapeType)
      {
         return addChildAsGeometry3D(shapeType, getParentIGeometry());
      }

      public Geometry3D addChildAsGeometry3D(IGeometry parent)
      {
         return addChildAsGeometry3D(POLYGON, parent);
      }

      public Geometry3D addChildAsGeometry3D(int shapeType, IGeometry parent)
      {
         Geometry3D geo = new Geometry3D();
         if (addChild(geo, parent))
         {
            geo.setShapeType(shapeType);
            geo.setParent(parent);
            return geo;
         }

         return null;
      }

      public Boundary3D addChildAsBoundary3D()
      {
         // The Boundary3D overloads default to a null parent, not getParentIGeometry.
         return addChildAsBoundary3D(POLYGON, null);
      }

      public Boundary3D addChildAsBoundary3D(int shapeType)
      {
         return addChildAsBoundary3D(shapeType, null);
      }

      public Boundary3D addChildAsBoundary3D(IGeometry parent)
      {
         return addChildAsBoundary3D(POLYGON, parent);
      }

      public Boundary3D addChildAsBoundary3D(int shapeType, IGeometry parent)
      {
         Boundary3D bndry = new Boundary3D();
         // The one-argument addChild sets the parent from getParentIGeometry. The setParent call
         // that follows then replaces it with the requested parent.
         if (addChild(bndry))
         {
            bndry.setShapeType(shapeType);
            bndry.setParent(parent);
            return bndry;
         }

         return null;
      }

      public boolean addChild(IGeometry obj)
      {
         return addChild(obj, getParentIGeometry());
      }

      public boolean addChild(IGeometry obj, IGeometry parent)
      {
         if (obj != null)
         {
            obj.setParent(parent);
            return m_aChildList.add(obj);
         }
         return false;
      }

      public boolean insertChild(int index, IGeometry obj)
      {
         int count = m_aChildList.size();
         // An index outside 0..size throws IndexOutOfBoundsException. Unlike addChild, this method
         // does not set the child's parent.
         if (obj != null) m_aChildList.add(index, obj);
         if (count < m_aChildList.size()) return true;
         return false;
      }

      public boolean removeChild(IGeometry item)
      {
         // indexOf returns -1 for an item that is not present, and validChildIndex rejects -1, so
         // the result is false.
         return removeChild(m_aChildList.indexOf(item));
      }

      public boolean removeChild(int index)
      {
         int count = m_aChildList.size();
         if (validChildIndex(index)) m_aChildList.remove(index);
         if (count > m_aChildList.size()) return true;
         return false;
      }

      public IGeometry getChild(int index)
      {
         if ((index >= 0) && (index < m_aChildList.size())) return m_aChildList.get(index);
         return null;
      }

      public Geometry3D getChildAsGeometry3D(int index)
      {
         IGeometry geo = getChild(index);
         if (geo instanceof Geometry3D)
            return (Geometry3D)geo;

         return null;
      }

      public Boundary3D getChildAsBoundary3D(int index)
      {
         IGeometry geo = getChild(index);
         if (geo instanceof Boundary3D)
            return (Boundary3D)geo;

         return null;
      }

      public int getChildCount()
      {
         return m_aChildList.size();
      }

      public boolean validChildIndex(int index)
      {
         if ((index < 0) || (index >= m_aChildList.size())) return false;
         return true;
      }

      public void setChildColor(int index, int colour)
      {
         // Any negative index recolours every child and recurses into nested groups with -1.
         if (index < 0)
         {
            for(IGeometry geo: m_aChildList)
            {
               if (geo instanceof GeometryGroup3D)
                  ((GeometryGroup3D)geo).setChildColor(-1, colour);

               geo.setColor(colour);
            }
            return;
         }

         if (validChildIndex(index))
         {
            m_aChildList.get(index).setColor(colour);
         }
      }

      // -------------------------------------------------------------------
      public void drawChildren(RENDER_MODE renderMode, RENDER_COLOR colourMode)
      {
         for(IGeometry geo: m_aChildList)
         {
            geo.draw(renderMode, colourMode);
         }
      }

      // -------------------------------------------------------------------
      public int intersectChildren(HitTestRay3D ray)
      {
         int hits = 0;
         if (ray != null)
         {
            for(IGeometry geo : m_aChildList)
            {
               hits += geo.intersect(ray);
            }
            return hits;
         }
         return hits;
      }

      // -------------------------------------------------------------------
      public int selectChildren(HitTestRay3D ray)
      {
         int hits = 0;
         if (ray != null)
         {
            for(IGeometry geo : m_aChildList)
            {
               hits += geo.select(ray);
            }
            return hits;
         }
         return hits;
      }


      // -------------------------------------------------------------------
      // ---------------------------- Extents methods ----------------------
      // -------------------------------------------------------------------
      public BoundingBox3D getExtents()
      {
         return m_pExtents;
      }
      public void setExtents(BoundingBox3D bbox)
      {
         m_pExtents.set(bbox);
      }
      public void replaceExtents(BoundingBox3D bbox)
      {
         // The box is stored by reference, so later updates change the caller's box. setExtents
         // copies the values instead.
         m_pExtents = bbox;
      }
      public void updateExtents(BoundingBox3D bbox)
      {
         m_pExtents.update(bbox);
      }
      public void updateExtents(float x, float y, float z)
      {
         m_pExtents.update(x,y,z);
      }
      public void updateExtents(PVector pt)
      {
         m_pExtents.update(pt);
      }

      public BoundingBox3D getSelectionExtents()
      {
         return m_pSelectionExtents;
      }
      public void setSelectionExtents(BoundingBox3D bbox)
      {
         m_pSelectionExtents.set(bbox);
      }

      // -------------------------------------------------------------------
      protected void calcCameraFacingSurfaces(PVector cameraPos)
      {
         for(IGeometry geo : m_aChildList)
         {
            // Only Geometry3D children get their camera-facing state computed. Nested groups are
            // not visited.
            if (geo instanceof Geometry3D)
               ((Geometry3D)geo).calcFacesCamera(cameraPos);
         }
      }

      // -------------------------------------------------------------------
      public void transformChildren(Transform3D xform)
      {
         for(IGeometry geo : m_aChildList)
         {
            geo.transform(xform);
         }
      }

      // -------------------------------------------------------------------
      public void moveChildren(float dx, float dy, float dz)
      {
         for(IGeometry geo : m_aChildList)
         {
            geo.moveBy(dx, dy, dz);
         }
      }

      // -------------------------------------------------------------------
      public void rescaleChildren(PVector oldMin, PVector oldSize, PVector newMin, PVector newSize)
      {
         for(IGeometry geo : m_aChildList)
         {
            geo.rescale(oldMin, oldSize, newMin, newSize);
         }
      }

      // -------------------------------------------------------------------
      public void updateChildren(boolean recalculate)
      {
         for(IGeometry geo : m_aChildList)
         {
            // Each child is updated before its extents are read. Hidden children do not widen this
            // group's extents.
            geo.update(recalculate);
            if (geo.isVisible()) m_pExtents.update(geo.getExtents());
         }
      }

      // -------------------------------------------------------------------
      public void clearChildren()
      {
         for(IGeometry child : m_aChildList)
         {
            child.clear();
         }
         // Each child is cleared before the list is emptied. Children shared with a copied group
         // are cleared for that group too.
         m_aChildList.clear();
      }
   }

	public class HitTestRay3D
	{
		protected PVector m_pStartPos = new PVector();
		public PVector getStartPos() { return this.m_pStartPos; }
		protected PVector m_pEndPos = new PVector();
		public PVector getEndPos() { return this.m_pEndPos; }
		protected PVector m_pDirectionVector = new PVector();
		public PVector getDirectionVector() { return this.m_pDirectionVector; }
		protected PVector m_pInvDirectionVector = new PVector();
		public PVector getInvDirectionVector() { return this.m_pInvDirectionVector; }
		protected BitSet m_pGeometryFilter = new BitSet(3);
		public boolean checkGeometry(GEOM_FILTER eGeomFilter) { return this.m_pGeometryFilter.get(eGeomFilter.toIndex()); }
		public BitSet getGeometryFilter() { return this.m_pGeometryFilter; }
		public void setGeometryFilter(GEOM_FILTER eGeomFilter, boolean state) { this.m_pGeometryFilter.set(eGeomFilter.toIndex(), state); };
		public void setGeometryFilters(GEOM_FILTER...eGeomFilter)
		{
			this.m_pGeometryFilter.clear();
			for (GEOM_FILTER filterFlags : eGeomFilter) this.m_pGeometryFilter.set(filterFlags.toIndex());
		}
		protected ArrayList<HitTestResult3D> m_pHitList = new ArrayList<HitTestResult3D>();
		protected boolean[] m_abSign = new boolean[3];

		// CONSTRUCTOR //
		public HitTestRay3D()
		{
			m_pGeometryFilter.set(GEOM_FILTER.Facets.toIndex(), true);
		}

		// CONSTRUCTOR //
		public HitTestRay3D(PVector startPt, PVector endPt)
		{
			m_pGeometryFilter.set(GEOM_FILTER.Facets.toIndex(), true);
			set(startPt, endPt);
		}

		// Set hit-ray, resetting HitTestResult list.
		public void set(PVector startPt, PVector endPt)
		{
			m_pStartPos.set(startPt);
			m_pEndPos.set(endPt);
			// Direction runs from start to end and is normalised; if both points coincide the
			// direction stays zero.
			m_pDirectionVector.set(endPt.x - startPt.x, endPt.y - startPt.y, endPt.z - startPt.z);
			m_pDirectionVector.normalize();
			m_pHitList.clear();
			// A zero direction component gives an infinite inverse, so the slab test in
			// BoundingBox3D.passesThrough never leaves that axis's slab.
			m_pInvDirectionVector.set(1 / m_pDirectionVector.x, 1 / m_pDirectionVector.y, 1 / m_pDirectionVector.z);
			// Sign flags record which axis directions run negative; they are derived from the
			// inverse.
			m_abSign[0] = (m_pInvDirectionVector.x < 0);
			m_abSign[1] = (m_pInvDirectionVector.y < 0);
			m_abSign[2] = (m_pInvDirectionVector.z < 0);
		}

		// Returns <b>true</b> if 'hitPos' is in front of the hit-ray.
		public boolean isInFront(PVector hitPos)
		{
			// Each axis rejects the point only when its offset from the start clearly opposes the
			// ray direction beyond 1e-05; axes where the direction is near zero never reject, so a
			// point level with the start counts as in front.
			float dx = hitPos.x - m_pStartPos.x;
			if ((m_pDirectionVector.x < -Epsilon && dx > Epsilon)
				|| (m_pDirectionVector.x > Epsilon && dx < -Epsilon))
				return false;
			float dy = hitPos.y - m_pStartPos.y;
			if ((m_pDirectionVector.y < -Epsilon && dy > Epsilon)
				|| (m_pDirectionVector.y > Epsilon && dy < -Epsilon))
				return false;
			float dz = hitPos.z - m_pStartPos.z;
			if ((m_pDirectionVector.z < -Epsilon && dz > Epsilon)
				|| (m_pDirectionVector.z > Epsilon && dz < -Epsilon))
				return false;

			return true;
		}

		// Calculates pick-point on specified plane (within view-frame).
		protected PVector getPointOnPlane(Plane3D plane)
		{
			PVector v = new PVector();
			// With a null plane, or when the intersect call fails, the returned vector is left at
			// the origin.
			if (plane != null) plane.intersect(this.m_pStartPos, this.m_pEndPos, v);
			return v;
		}

		// Calclates pick-point from line using 'best' plane (within view-frame).
		protected PVector getPointOnLine(PVector v1, PVector v2)
		{
			PVector v3 = new PVector(v1.x, v1.y, v1.z);
			// Below 45 or from 135 degrees of camera altitude the third point is offset along Z;
			// otherwise it is offset along whichever of X or Y the line spans less, so the plane
			// through the line stays as far as possible from edge-on to the view.
			float cameraAltInDegrees = radiansToDegrees(View.getCameraAltitude());
			if (abs(cameraAltInDegrees) < 45.0f || abs(cameraAltInDegrees) >= 135.0f)
				v3.add(0, 0, getAbsolutePointSize());
			else if (abs(v2.y - v1.y) > abs(v2.x - v1.x))
				v3.add(getAbsolutePointSize(), 0, 0);
			else
				v3.add(0, getAbsolutePointSize(), 0);
			Plane3D plane = new Plane3D();
			// If the three points give no plane or the ray misses it, the line's midpoint is
			// returned instead.
			if (plane.calculateFromThreePoints(v1, v2, v3))
			{
				PVector pt = new PVector();
				if (plane.intersect(this.m_pStartPos, this.m_pEndPos, pt)) return pt;
			}
			return interpolate3D(v1, v2, 0.5f, null);
		}

		// Recalculates hit-distances (if necessary) to support sorting.
		public void recalculateDistances()
		{
			HitTestResult3D hit = null;
			int count = this.m_pHitList.size();
			for (int i = 0; i < count; ++i)
			{
				hit = this.m_pHitList.get(i);
				// Only hits whose stored distance is below 1e-05 are recomputed from the start
				// position, so a hit that already has a distance keeps it.
				if (hit != null && hit.m_fDistance < Epsilon)
					hit.m_fDistance = this.m_pStartPos.dist(hit.m_pHitPos);
			}
		}

		// Sorts hit-elements by distance from start position (closest 1st).		
		public void sortByDistance()
		{
			// Sorting uses the stored distances, so recalculateDistances should run first when
			// results were added with zero distance.
			Collections.sort(this.m_pHitList, new Comparator<HitTestResult3D>()
			{
				@Override
				public int compare(HitTestResult3D h1, HitTestResult3D h2)
				{
					return Float.compare(h1.m_fDistance, h2.m_fDistance);
				}
			});
		}

		// Add hit-surface to list (if not culled from behind). Returns <b>true</b> if added.
		public boolean addHitSurface(PVector pos, int indexKey, IGeometry hitGeometry, Shape3D hitFacet) throws NullPointerException
		{
			if (pos == null) throw new NullPointerException("ERROR: A valid 'pos' parameter is required.");
			float distance = this.m_pStartPos.dist(pos);
			// Hits at the start position itself (distance not above 1e-05) or behind the ray are
			// dropped; the boolean tells the caller whether the list grew.
			if (distance > Epsilon && isInFront(pos))
			{
				this.m_pHitList.add(new HitTestResult3D(pos, indexKey, hitGeometry, hitFacet, null, distance));
				return true;
			}
			return false;
		}

		// Add hit-edge to list (if not culled from behind). Returns <b>true</b> if added.
		public boolean addHitEdge(PVector pos, int indexKey, IGeometry hitGeometry, Shape3D hitFacet, Edge3D hitEdge) throws NullPointerException
		{
			if (pos == null) throw new NullPointerException("ERROR: A valid 'pos' parameter is required.");
			float distance = this.m_pStartPos.dist(pos);
			if (distance > Epsilon && isInFront(pos))
			{
				this.m_pHitList.add(new HitTestResult3D(pos, indexKey, hitGeometry, hitFacet, hitEdge, distance));
				return true;
			}
			return false;
		}

		// Add hit-vertex to list (if not culled from behind). Returns <b>true</b> if added.
		public boolean addHitVertex(int indexKey, IGeometry hitGeometry, Vertex3D hitVertex) throws NullPointerException
		{
			if (hitVertex == null) throw new NullPointerException("ERROR: A valid 'hitVertex' parameter is required.");
			float distance = this.m_pStartPos.dist(hitVertex);
			if (distance > Epsilon && isInFront(hitVertex))
			{
				this.m_pHitList.add(new HitTestResult3D(indexKey, hitGeometry, hitVertex, distance));
				return true;
			}
			return false;
		}

		public int getHitCount() { return this.m_pHitList.size(); }

		public HitTestResult3D getHitResult(int index)
		{
			if (index >= 0 && index < this.m_pHitList.size())
				return this.m_pHitList.get(index);
			return null;
		}

		public HitTestResult3D getLastHitResult()
		{
			int index = this.m_pHitList.size() - 1;
			if (index >= 0)
				return this.m_pHitList.get(index);
			return null;
		}

		public HitTestResult3D getNextHitResult(int index, boolean forwards)
		{
			int count = this.m_pHitList.size();
			if (forwards)
			{
				// Forward stepping wraps: an index of -1, out of range, or on the last entry
				// restarts at entry 0; an empty list returns null.
				if (index < -1 || index >= count - 1) index = -1;
				return getHitResult(index + 1);
			}

			// Backward stepping wraps the same way: an index of 0 or out of range restarts at the
			// last entry.
			if (index <= 0 || index > count) index = count;
			return getHitResult(index - 1);
		}

		public int findGeometryInHitList(IGeometry obj)
		{
			if (obj != null)
			{
				HitTestResult3D hit = null;
				int count = this.m_pHitList.size();
				for (int i = 0; i < count; ++i)
				{
					hit = this.m_pHitList.get(i);
					// Matching is by reference, and only the first entry for the object is
					// returned, so later hits on the same object are not reported.
					if (hit != null && hit.m_pHitGeometry == obj) return i;
				}
			}
			return -1;
		}

		public int findFacetInHitList(Shape3D facet)
		{
			if (facet != null)
			{
				HitTestResult3D hit = null;
				int count = this.m_pHitList.size();
				for (int i = 0; i < count; ++i)
				{
					hit = this.m_pHitList.get(i);
					if (hit != null && hit.m_pHitFacet == facet) return i;
				}
			}
			return -1;
		}

		public int findEdgeInHitList(Edge3D edge)
		{
			if (edge != null)
			{
				HitTestResult3D hit = null;
				int count = this.m_pHitList.size();
				for (int i = 0; i < count; ++i)
				{
					hit = this.m_pHitList.get(i);
					if (hit != null && hit.m_pHitEdge == edge) return i;
				}
			}
			return -1;
		}
	}

	public class HitTestResult3D
	{
		protected PVector m_pHitPos = new PVector();
		public PVector getHitPos() { return this.m_pHitPos; };
		protected IGeometry m_pHitGeometry = null;
		public IGeometry getHitGeometry() { return this.m_pHitGeometry; };
		protected Shape3D m_pHitFacet = null;
		public Shape3D getHitFacet() { return this.m_pHitFacet; };
		protected Edge3D m_pHitEdge = null;
		public Edge3D getHitEdge() { return this.m_pHitEdge; };
		protected Vertex3D m_pHitVertex = null;
		public Vertex3D getHitVertex() { return this.m_pHitVertex; };
		protected int m_iIndexKey = 0;
		public int getIndexKey() { return this.m_iIndexKey; }
		protected float m_fDistance = 0.0f;
		public float getDistance() { return this.m_fDistance; };

		// CONSTRUCTOR //
		public HitTestResult3D() { } // Default Constructor

		// CONSTRUCTOR //
		public HitTestResult3D(HitTestResult3D result) // Copy Constructor
		{
			copy(result);
		}

		// CONSTRUCTOR //
		public HitTestResult3D(
			PVector pos,
			int indexKey,
			IGeometry hitGeometry,
			Shape3D hitFacet,
			Edge3D hitEdge,
			float distance)
		{
			this.m_pHitPos.set(pos);
			this.m_iIndexKey = indexKey;
			this.m_pHitGeometry = hitGeometry;
			this.m_pHitFacet = hitFacet;
			this.m_pHitEdge = hitEdge;
			this.m_fDistance = distance;
		}

		// CONSTRUCTOR //
		public HitTestResult3D(
			int indexKey,
			IGeometry hitGeometry,
			Vertex3D hitVertex,
			float distance)
		{
			// The hit position is copied from the vertex, so later edits to this result's position
			// do not move the vertex.
			this.m_pHitPos.set(hitVertex);
			this.m_iIndexKey = indexKey;
			this.m_pHitGeometry = hitGeometry;
			this.m_pHitVertex = hitVertex;
			this.m_fDistance = distance;
		}

		// CLONE //
		@Override
		public HitTestResult3D clone()
		{
			HitTestResult3D result = new HitTestResult3D();
			result.copy(this);
			return result;
		}

		// COPY //
		public boolean copy(HitTestResult3D result)
		{
			if (result != null)
			{
				// Geometry, facet, edge and vertex are shared references, while the position is
				// copied into this result's own vector.
				this.m_pHitEdge = result.m_pHitEdge;
				this.m_pHitFacet = result.m_pHitFacet;
				this.m_pHitGeometry = result.m_pHitGeometry;
				this.m_pHitVertex = result.m_pHitVertex;
				this.m_pHitPos.set(result.m_pHitPos);
				this.m_iIndexKey = result.m_iIndexKey;
				this.m_fDistance = result.m_fDistance;
				return true;
			}
			 
		    return false;
		}
	}


	public class HotSpot3D extends BaseHotSpot3D<HotSpot3D>
	{
		public HotSpot3D() { super(); }

		@Override
		protected HotSpot3D getThis() { return this; }

		@Override
		protected void drawCursor()
		{
			if (m_eStatus.greaterThanOrEqual(libVars.HOTSPOT_STATUS.Selected))
			{
				float gndHeight = DisplaySettings.m_fGroundGridHeight;
				float gndPadding = DisplaySettings.getGroundGridPadding();
				canvasStrokeWeight(1.0f);
				m_pCanvas.stroke(DisplaySettings.getHiliteColor());
				// The vertical drop line to the ground grid is drawn only when the hot spot lies
				// further than the view-modified point size from the grid height.
				if (!veryClose(m_pModelPosition.z, DisplaySettings.m_fGroundGridHeight, m_fViewModifiedPointSize))
					m_pCanvas.line(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z,
						m_pModelPosition.x, m_pModelPosition.y, gndHeight);
				// The two ground lines span the scene extents plus the grid padding on each side,
				// crossing at the hot spot's X and Y.
				m_pCanvas.line(Scene.m_pExtents.ptMin.x - gndPadding, m_pModelPosition.y, gndHeight,
					Scene.m_pExtents.ptMax.x + gndPadding, m_pModelPosition.y, gndHeight);
				m_pCanvas.line(m_pModelPosition.x, Scene.m_pExtents.ptMin.y - gndPadding, gndHeight,
					m_pModelPosition.x, Scene.m_pExtents.ptMax.y + gndPadding, gndHeight);
			}
		}

		protected PVector getViewModifiedArrowSizes(float arrowSize, boolean horizontalView)
		{
			// Octant of the camera azimuth (45 degree steps).
			int octant = floor(View.getCameraAzimuth() / QUARTER_PI);
			boolean lookingUp = (!horizontalView && (View.getCameraAltitude() < 0.0f));
			PVector result = new PVector(arrowSize, arrowSize, arrowSize);
			// Each octant flips arrow signs so they point the right way from the current camera
			// side; left-handed and right-handed settings need different flips.
			if (DisplaySettings.getLeftHanded())
			{
				switch (octant)
				{
					case -4: { if (!horizontalView && !lookingUp) result.x = -result.x; } break;
					case -3: { result.x = -result.x; if (!lookingUp) result.y = -result.y; } break;
					case -2: { result.x = -result.x; if (!horizontalView && !lookingUp) result.y = -result.y; } break;
					case -1: { if (lookingUp) result.x = -result.x; result.y = -result.y; } break;
					case 0: { if (horizontalView || lookingUp) result.x = -result.x; result.y = -result.y; } break;
					case 1: { if (lookingUp) result.y = -result.y; } break;
					case 2: { if (horizontalView || lookingUp) result.y = -result.y; } break;
					case 3: case 4: { if (!lookingUp) result.x = -result.x; } break;
				}
				if (horizontalView) result.z = -result.z;
			}
			else
			{
				switch (octant)
				{
					case -4: { if (!lookingUp) result.x = -result.x; result.y = -result.y; } break;
					case -3: { if (!horizontalView && !lookingUp) result.y = -result.y; } break;
					case -2: { if (!lookingUp) result.y = -result.y; } break;
					case -1: { if (horizontalView || lookingUp) result.x = -result.x; } break;
					case 0: { if (!horizontalView && lookingUp) result.x = -result.x; } break;
					case 1: { result.x = -result.x; if (horizontalView || lookingUp) result.y = -result.y; } break;
					case 2: { result.x = -result.x; if (lookingUp) result.y = -result.y; } break;
					case 3: case 4: { if (!horizontalView && !lookingUp) result.x = -result.x; result.y = -result.y; } break;
				}
				if (horizontalView) result.z = -result.z;
			}
			// Camera altitude beyond 90 degrees (upside down).
			if (abs(View.getCameraAltitude()) > HALF_PI) result.z = -result.z;
			return result;
		}

		@Override
		public void initialise()
		{
			// The previous position is refreshed only when the hot spot has not yet moved, so it
			// keeps the drag's origin for later updates.
			if (this.getStatus() != libVars.HOTSPOT_STATUS.Moved)
				this.m_pPreviousPosition.set(this.m_pModelPosition);
		}

		@Override
		public boolean calculateNewPosition(PVector newPos)
		{
			newPos.set(m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.m_pActivePickPlane));
			// With no axis arrow active, the pick point is snapped directly; holding Shift then
			// locks the axis with the smaller change to its previous value, restricting motion to
			// one axis of the active plane.
			if (HotSpotManager.m_iActiveAxisArrows == 0)
			{
				snapToAndSet(newPos, HotSpotManager.m_fCoordinateSnap);
				if (m_pParentGui != null && m_pParentGui.ActiveEvent.isShiftKeyPressed())
				{
					switch (HotSpotManager.m_pActivePickPlane.Axis)
					{
						case XY:
						default:
						{
							if (abs(this.m_pPreviousPosition.x - newPos.x) > abs(this.m_pPreviousPosition.y - newPos.y))
								newPos.y = this.m_pPreviousPosition.y;
							else newPos.x = this.m_pPreviousPosition.x;
						}
						break;
						case XZ:
						{
							if (abs(this.m_pPreviousPosition.x - newPos.x) > abs(this.m_pPreviousPosition.z - newPos.z))
								newPos.z = this.m_pPreviousPosition.z;
							else newPos.x = this.m_pPreviousPosition.x;
						}
						break;
						case YZ:
						{
							if (abs(this.m_pPreviousPosition.y - newPos.y) > abs(this.m_pPreviousPosition.z - newPos.z))
								newPos.z = this.m_pPreviousPosition.z;
							else newPos.y = this.m_pPreviousPosition.y;
						}
						break;
					}
				}
			}
			else
			{
				if (HotSpotManager.checkActiveAxisArrow(HOTSPOT_AXIS_ARROW.X)) 
				{
					// For each active arrow the drag offset from the start point is added to the
					// previous position, then snapped; inactive axes keep their previous value.
					// For example, previous x 10, drag from 2 to 5 gives x 13 before snapping.
					newPos.x = snapTo(this.m_pPreviousPosition.x + (newPos.x - HotSpotManager.m_pStartDragPoint.x),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.x = this.m_pPreviousPosition.x;
				if (HotSpotManager.checkActiveAxisArrow(HOTSPOT_AXIS_ARROW.Y)) 
				{
					newPos.y = snapTo(this.m_pPreviousPosition.y + (newPos.y - HotSpotManager.m_pStartDragPoint.y),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.y = this.m_pPreviousPosition.y;
				if (HotSpotManager.checkActiveAxisArrow(HOTSPOT_AXIS_ARROW.Z)) 
				{
					newPos.z = snapTo(this.m_pPreviousPosition.z + (newPos.z - HotSpotManager.m_pStartDragPoint.z),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.z = this.m_pPreviousPosition.z;
			}
			return true;
		}
      @Override
      public int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY)
         {
         // This is a half-width. With an axis arrow size of 5, the button box spans 15 either side
         // of its center.
         float buttonSize = 3.0f * HotSpotManager.getAxisArrowSize();//size of hit area for buttons.
         // When the view is not looking down, the tilt button is replaced by a rotate button, and
         // the X and Y arrows are picked on vertical planes.
         boolean horizontalView = !View.isLookingDown(m_pModelPosition);
         PVector arrowSize = getViewModifiedArrowSizes(2.0f * HotSpotManager.getAxisArrowSize(), horizontalView);
         // This choice decides both the rotate button's plane and the plane used for the Z arrow.
         boolean useXZ = View.getMajorHorizontalAxis() == PLANE_AXIS.XZ;//use xz plane if true yz plane otherwise.
         Plane3D pickedPlane = new Plane3D();
         PVector pickedPoint = new PVector();
         PVector extents = new PVector();
         PVector center = new PVector();
         int pickedAxis = 0;
         int closestAxis = 0;
         // Starting at the largest float means the first hit is always taken. Later hits replace
         // it only if strictly closer, so on equal distances the earlier test wins.
         float minDist = Float.MAX_VALUE;
         // Check tilt button ( only if not looking horizontally )
         // ==================
         if (!horizontalView)
            {
            pickedAxis = HOTSPOT_AXIS_ARROW.X | HOTSPOT_AXIS_ARROW.Y;
            // For plane normal (0,0,1), d = -z puts the plane at the model's height, so the pick
            // lands level with the model.
            pickedPlane.set(0, 0, 1, -m_pModelPosition.z, PLANE_AXIS.XY);
            center.set(m_pModelPosition.x + 3 * arrowSize.x, m_pModelPosition.y + 3 * arrowSize.y, m_pModelPosition.z);
            extents.set(buttonSize, buttonSize, 1f);
            }

         // Check rotate button 
         // ==================
         else if (useXZ)
            {
            pickedAxis = HOTSPOT_AXIS_ARROW.X | HOTSPOT_AXIS_ARROW.Z;
            pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
            center.set(m_pModelPosition.x + 3 * arrowSize.x, m_pModelPosition.y, m_pModelPosition.z + 3 * arrowSize.z);
            extents.set(buttonSize, 1f, buttonSize);
            }
         else
            {
            pickedAxis = HOTSPOT_AXIS_ARROW.Y | HOTSPOT_AXIS_ARROW.Z;
            pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
            center.set(m_pModelPosition.x, m_pModelPosition.y + 3 * arrowSize.y, m_pModelPosition.z + 3 * arrowSize.z);
            extents.set(1f, buttonSize, buttonSize);
            }

         pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
         // The box half-widths are extents, and every comparison is strict. The 1f extent on the
         // plane's normal axis lets a point lying on the plane pass that test.
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               // The drag start and the active pick plane are overwritten only by a closer hit, so
               // after all tests they belong to the chosen axis.
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = pickedAxis;
               minDist = d;
               }
            }

         // Check X axis  
         buttonSize = 4.0f * HotSpotManager.getAxisArrowSize();//size of hit area for buttons.
         // The arrows get a wider box than the buttons: 4 times the arrow size against 3. With an
         // arrow size of 5 that is 20 instead of 15.
         if (horizontalView)
            {
            pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
            extents.set(buttonSize, 1f, buttonSize);//larger area to pick
            }
         else
               extents.set(buttonSize, buttonSize, 1f);//larger area to pick
         center.set(m_pModelPosition.x + 4 * arrowSize.x, m_pModelPosition.y, m_pModelPosition.z);
         pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = HOTSPOT_AXIS_ARROW.X;
               minDist = d;
               }
            }

         // Check Y axis (looking down, the point picked on the XY plane above is reused)
         if (horizontalView)
            {
            pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
            pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
            extents.set(1f, buttonSize, buttonSize);
            }
         else
               extents.set(buttonSize, buttonSize, 1f);//larger area to pick
         // When looking down, the plane and picked point are still the XY ones from the X test, so
         // only the box changes here.
         center.set(m_pModelPosition.x, m_pModelPosition.y + 4 * arrowSize.y, m_pModelPosition.z);
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = HOTSPOT_AXIS_ARROW.Y;
               minDist = d;
               }
            }

         // Check Z axis
         float camAltInDegrees = abs(radiansToDegrees(View.getCameraAltitude()));//get view altitude of camera
         // The Z arrow is not testable when the camera altitude is within 15 degrees of vertical,
         // in either direction, because of the abs.
         if (!veryClose(camAltInDegrees, 90, 15))// no Z axis if nearly vertical
            {
            if (useXZ)
               {
               pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
               extents.set(buttonSize, 1f, buttonSize);
               }
            else
               {
               pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
               extents.set(1f, buttonSize, buttonSize);
               }
            center.set(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z + 4 * arrowSize.z);
            pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
            if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                    && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                    && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
               {
               float d = PVector.dist(View.getCameraPosition(), pickedPoint);
               if (d < minDist)
                  {
                  HotSpotManager.m_pStartDragPoint.set(pickedPoint);
                  HotSpotManager.m_pActivePickPlane.set(pickedPlane);
                  closestAxis = HOTSPOT_AXIS_ARROW.Z;
                  minDist = d;
                  }
               }
            }

         // Set the hover axis from pick test
         if (closestAxis != 0)
            {
            // This returns early, so the fallback plane below is set only when nothing was hit.
            return HotSpotManager.setActiveAxisArrows(closestAxis);
            }

         // Nothing hit: fall back to the pick plane that matches the view
         if (!horizontalView)
            HotSpotManager.m_pActivePickPlane.set(0, 0, 1, -m_pModelPosition.z, PLANE_AXIS.XY);
         else if (useXZ)
            HotSpotManager.m_pActivePickPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
         else
            HotSpotManager.m_pActivePickPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);

         // With no hit, the active pick plane matches the view, so dragging still has a plane
         // through the model.
         return HotSpotManager.setActiveAxisArrows(0);
         }
    @Override
    public void drawAxisArrows() {
      // Every path out of this method must end in popStyle(): the early return in the
      // selected-arrow branch and the normal exit both do, so any new exit must too.
      pushStyle();

      // A position the camera is not looking down on is treated as a ground plane; this flips
      // which plane the handle and arrows lie in.
      boolean bIsGroundPlane = !View.isLookingDown(m_pModelPosition);

      // Sizes are scaled by the view; every offset below is a multiple of these, e.g. with
      // szSize.x = 10 the plane handle spans x + 15 to x + 35.
      PVector szSize = getViewModifiedArrowSizes(HotSpotManager.getAxisArrowSize() * 2, bIsGroundPlane);
      // On a ground plane, the handle lies in XZ when XZ is the major horizontal axis and in YZ
      // otherwise.
      boolean bFlatFlipXZ = (View.getMajorHorizontalAxis() == PLANE_AXIS.XZ);
      PLANE_AXIS eViewAxis = PLANE_AXIS.None;

      float degAzi = abs(radiansToDegrees(View.getCameraAzimuth()));
      float degAlt = abs(radiansToDegrees(View.getCameraAltitude()));

      // Orthographic views only: an azimuth within 5 degrees of 0 or 180 means the camera looks
      // along X, so the YZ plane faces the viewer edge-on to the X arrow.
      boolean bLookingAtYZ = !View.isPerspectiveView() && (degAzi < 5 || degAzi > 175);
      // Azimuth within 5 degrees of 90 means the camera looks along Y; the Y arrow would collapse
      // to a point and is hidden below.
      boolean bLookingAtXZ = !View.isPerspectiveView() && (degAzi > 85 && degAzi < 95);
      // Altitude near 90 degrees means looking straight down, so the Z arrow points at the viewer
      // and is suppressed.
      boolean bLookingAtXY = !View.isPerspectiveView() && veryClose(degAlt, 90, 5);

      if (bIsGroundPlane && bLookingAtYZ) {
        eViewAxis = PLANE_AXIS.YZ;
      } else if (bIsGroundPlane && bLookingAtXZ) {
        eViewAxis = PLANE_AXIS.XZ;
      } else if (!bIsGroundPlane && bLookingAtXY) {
        eViewAxis = PLANE_AXIS.XY;
      }

      PLANE_AXIS eActiveAxis = PLANE_AXIS.None;
      boolean bShowArrow;

      // When a hotspot is being moved by its plane handle (no arrow active), the arrows lying in
      // the pick plane are hidden; only the arrow normal to that plane stays.
      if (m_eStatus == HOTSPOT_STATUS.Moved && HotSpotManager.m_iActiveAxisArrows == 0) {
        eActiveAxis = HotSpotManager.m_pActivePickPlane.Axis;
      }

      canvasStrokeWeight(1);

      // Draw 3 arrows
      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.X;

      // The X arrow is skipped when it would be edge-on to the view or lies in the plane being
      // dragged.
      if (bShowArrow && eActiveAxis != PLANE_AXIS.YZ && eViewAxis != PLANE_AXIS.YZ) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.X) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        drawAxisArrow_X(szSize, (bIsGroundPlane) ? PLANE_AXIS.XZ : PLANE_AXIS.XY);
      }

      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.Y;

      if (bShowArrow && eActiveAxis != PLANE_AXIS.XZ && eViewAxis != PLANE_AXIS.XZ) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.Y) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        drawAxisArrow_Y(szSize, (bIsGroundPlane) ? PLANE_AXIS.YZ : PLANE_AXIS.XY);
      }

      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.Z;

      if (bShowArrow && eActiveAxis != PLANE_AXIS.XY && eViewAxis != PLANE_AXIS.XY) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == HOTSPOT_AXIS_ARROW.Z) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        // Z is the only arrow that picks its plane from the major horizontal axis rather than from
        // the ground-plane flag.
        drawAxisArrow_Z(szSize, (bFlatFlipXZ) ? PLANE_AXIS.XZ : PLANE_AXIS.YZ);
      }

      canvasStrokeWeight(1);

      // Draw plane
      switch (HotSpotManager.m_iActiveAxisArrows) {
      case 0:
      case HOTSPOT_AXIS_ARROW.X:
      case HOTSPOT_AXIS_ARROW.Y:
      case HOTSPOT_AXIS_ARROW.Z:
        // While moving with only the selected arrow shown, outline the selection area and stop
        if (m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) {
          m_pCanvas.noFill();
          m_pCanvas.beginShape(QUADS);
          if (HotSpotManager.m_iActiveAxisArrows == 0)
            m_pCanvas.stroke(DisplaySettings.getHiliteColor());
          else
            m_pCanvas.stroke(DisplaySettings.getCursorColor());

          if (!bIsGroundPlane) {
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
          } else if (bFlatFlipXZ) {
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
          } else {
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z + szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z + szSize.z);
          }
          m_pCanvas.endShape();
          popStyle();
          return;
        }
        // falls through
      default:
        m_pCanvas.fill(DisplaySettings.getCursorColor());
        break;
      case HOTSPOT_AXIS_ARROW.X | HOTSPOT_AXIS_ARROW.Y:
      case HOTSPOT_AXIS_ARROW.X | HOTSPOT_AXIS_ARROW.Z:
      case HOTSPOT_AXIS_ARROW.Y | HOTSPOT_AXIS_ARROW.Z:
        m_pCanvas.fill(DisplaySettings.getHiliteColor());
        break;
      }

      // The three branches draw the same geometry in XY, XZ and YZ respectively: a filled square
      // offset by 1.5 to 3.5 sizes, anchor lines, and an outline at the origin.
      if (!bIsGroundPlane) {
        float x0 = m_pModelPosition.x + (1.5f * szSize.x);
        float y0 = m_pModelPosition.y + (1.5f * szSize.y);
        float z0 = m_pModelPosition.z;

        // Stroke uses the current fill so the square's edges match its interior, whether cursor or
        // highlight.
        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0 += (szSize.x * 2), y0, z0);
        m_pCanvas.vertex(x0, y0 += (szSize.y * 2), z0);
        m_pCanvas.vertex(x0 -= (szSize.x * 2), y0, z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        // First line joins the origin outline corner to the handle square; the next two form the
        // corner mark at 4 sizes out.
        m_pCanvas.beginShape(LINES);
        x0 = m_pModelPosition.x + szSize.x;
        y0 = m_pModelPosition.y + szSize.y;
        m_pCanvas.vertex(x0 + (0.5f * szSize.x), y0 + (0.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x + (4 * szSize.x);
        y0 = m_pModelPosition.y + (4 * szSize.y);
        z0 = m_pModelPosition.z;
        m_pCanvas.vertex(x0 - (1.5f * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0 - (1.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        // This shape is left open here and closed by the single endShape after the branches.
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
      } else if (bFlatFlipXZ) {
        // Flat ground plane
        float x0 = m_pModelPosition.x + (1.5f * szSize.x);
        float y0 = m_pModelPosition.y;
        float z0 = m_pModelPosition.z + (1.5f * szSize.z);

        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0 += (szSize.x * 2), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 += (szSize.z * 2));
        m_pCanvas.vertex(x0 -= (szSize.x * 2), y0, z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        m_pCanvas.beginShape(LINES);
        x0 = m_pModelPosition.x + szSize.x;
        z0 = m_pModelPosition.z + szSize.z;
        m_pCanvas.vertex(x0 + (0.5f * szSize.x), y0, z0 + (0.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x + (4 * szSize.x);
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z + (4 * szSize.z);
        m_pCanvas.vertex(x0 - (1.5f * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0, z0 - (1.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
      } else {
        float x0 = m_pModelPosition.x;
        float y0 = m_pModelPosition.y + (1.5f * szSize.y);
        float z0 = m_pModelPosition.z + (1.5f * szSize.z);

        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0 += (szSize.y * 2), z0);
        m_pCanvas.vertex(x0, y0, z0 += (szSize.z * 2));
        m_pCanvas.vertex(x0, y0 -= (szSize.y * 2), z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        m_pCanvas.beginShape(LINES);
        y0 = m_pModelPosition.y + szSize.y;
        z0 = m_pModelPosition.z + szSize.z;
        m_pCanvas.vertex(x0, y0 + (0.5f * szSize.y), z0 + (0.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x;
        y0 = m_pModelPosition.y + (4 * szSize.y);
        z0 = m_pModelPosition.z + (4 * szSize.z);
        m_pCanvas.vertex(x0, y0 - (1.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0, z0 - (1.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z + szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z + szSize.z);
      }

      // Closes whichever selection-area quad the branch above began.
      m_pCanvas.endShape();

      popStyle();
    }

    /**
     * Draws the X arrow in the given plane; planes other than XY and XZ draw nothing.
     */
    protected void drawAxisArrow_X(PVector szSize, PLANE_AXIS eAxis) {
      float szSizeX = (szSize.x * 0.5f);
      float szSizeY, szSizeZ;

      // The arrow starts 2 sizes from the origin so it clears the selection square, which spans 1
      // size.
      float x0 = m_pModelPosition.x + (2 * szSize.x), y0 = m_pModelPosition.y, z0 = m_pModelPosition.z;

      m_pCanvas.noStroke();

      switch (eAxis) {
      case XY:
        m_pCanvas.beginShape(TRIANGLE_FAN);
        // Fan centre is the tip at 5 sizes out; the following vertices walk the shaft and head
        // outline around it.
        m_pCanvas.vertex(x0 + (3 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0 += szSize.y, z0);
        m_pCanvas.vertex(x0, y0 -= (2 * szSize.y), z0);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0 -= szSize.y, z0);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0 += (2 * szSize.y), z0);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0 += (2 * szSize.y), z0);
        m_pCanvas.vertex(x0, y0 -= szSize.y, z0);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0);
        m_pCanvas.endShape();

        // Selection area
        canvasStrokeWeight(2);
        m_pCanvas.stroke(DisplaySettings.getOutlineColor());

        // The cross sits at 3.5 sizes, centred on the shaft, and is half a size in each direction.
        x0 = m_pModelPosition.x + (3 * szSize.x) + szSizeX;
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z;

        m_pCanvas.beginShape(LINES);
        szSizeY = (szSize.y * 0.5f);
        m_pCanvas.vertex(x0 - szSizeX, y0 - szSizeY, z0);
        m_pCanvas.vertex(x0 + szSizeX, y0 + szSizeY, z0);
        m_pCanvas.vertex(x0 - szSizeX, y0 + szSizeY, z0);
        m_pCanvas.vertex(x0 + szSizeX, y0 - szSizeY, z0);
        m_pCanvas.endShape();
        break;
      case XZ:
        m_pCanvas.beginShape(TRIANGLE_FAN);
        m_pCanvas.vertex(x0 + (3 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 += szSize.z);
        m_pCanvas.vertex(x0, y0, z0 -= (2 * szSize.z));
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 -= szSize.z);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0 += (2 * szSize.z));
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0 += (2 * szSize.z));
        m_pCanvas.vertex(x0, y0, z0 -= szSize.z);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0);
        m_pCanvas.endShape();

        // Selection area
        canvasStrokeWeight(2);
        m_pCanvas.stroke(DisplaySettings.getOutlineColor());

        x0 = m_pModelPosition.x + (3 * szSize.x) + szSizeX;
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z;

        m_pCanvas.beginShape(LINES);
        // Z size may be negative from the view adjustment, so its magnitude is used to keep the
        // cross symmetric.
        szSizeZ = abs(szSize.z) * 0.5f;
        m_pCanvas.vertex(x0 - szSizeX, y0, z0 - szSizeZ);
        m_pCanvas.vertex(x0 + szSizeX, y0, z0 + szSizeZ);
        m_pCanvas.vertex(x0 - szSizeX, y0, z0 + szSizeZ);
        m_pCanvas.vertex(x0 + szSizeX, y0, z0 - szSizeZ);
        m_pCanvas.endShape();
        break;
      default:
        break;
      }
    }

        /**
         * Draws the Y-axis arrow in the given plane, XY or YZ. Any other PLANE_AXIS value falls
         * through the switch and draws nothing.
         */
        protected void drawAxisArrow_Y( PVector ArrowSize, PLANE_AXIS theAxis )
        {
            float halfSizeY = ArrowSize.y * 0.5f;
            float x, y, z;

            // Translate positions according to the ModelPosition
            x = m_pModelPosition.x;
            // The fan's base starts two ArrowSize.y units above the model position. With
            // ArrowSize.y = 4 and a model y of 0, the base sits at y = 8 and the tip at y = 20.
            y = m_pModelPosition.y + 2.0f * ArrowSize.y;
            z = m_pModelPosition.z;

            m_pCanvas.noStroke();

            switch ( theAxis )
            {
                case XY:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            // The first vertex is the fan centre, the arrow tip. Every later
                            // vertex is relative to the running x/y/z, so reordering these steps
                            // changes the outline.
                            m_pCanvas.vertex( x, y + 3.0f * ArrowSize.y, z );

                            x -= ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x += 2 * ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        // The stroke is set only after the fan is closed, because the fill was
                        // drawn with noStroke.
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        // The outline letter is centred half a size above three ArrowSize.y units.
                        // With ArrowSize.y = 4 that is model y + 14.
                        y = m_pModelPosition.y + 3.f * ArrowSize.y + halfSizeY;
                        z = m_pModelPosition.z;

                        m_pCanvas.beginShape( LINES );

                        float halfSizeX = ArrowSize.x * 0.5f;
                        // Each pair of vertices is one LINES segment ending at the centre point,
                        // so the three pairs form the three strokes of the letter.
                        m_pCanvas.vertex( x - halfSizeX, y - halfSizeY, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x - halfSizeX, y + halfSizeY, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x + halfSizeX, y, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
                case YZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            // This is the same fan as the XY case, with the offsets on the z axis
                            // instead of x, so the arrowhead lies in the YZ plane.
                            m_pCanvas.vertex( x, y + 3.0f * ArrowSize.y, z );

                            z += ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z -= ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            z -= ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y + 3.f * ArrowSize.y + halfSizeY;
                        z = m_pModelPosition.z;

                        m_pCanvas.beginShape( LINES );

                        // abs() keeps the letter's strokes on the same side whatever the sign of
                        // ArrowSize.z, whereas the fan above follows that sign.
                        float halfSizeZ = abs( ArrowSize.z ) * 0.5f;
                        m_pCanvas.vertex( x, y - halfSizeY, z + halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y + halfSizeY, z + halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z - halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
            }
        }

        /**
         * Draws the Z-axis arrow in the given plane, YZ or XZ. Any other PLANE_AXIS value draws
         * nothing.
         */
        protected void drawAxisArrow_Z( PVector ArrowSize, PLANE_AXIS theAxis )
        {
            float halfSizeZ = ArrowSize.z * 0.5f;
            float x, y, z;

            // Translate positions according to the ModelPosition
            x = m_pModelPosition.x;
            y = m_pModelPosition.y;
            // The fan's base starts two ArrowSize.z units along z from the model position, so a
            // negative ArrowSize.z points the arrow the other way.
            z = m_pModelPosition.z + 2.0f * ArrowSize.z;

            m_pCanvas.noStroke();

            switch ( theAxis )
            {
                case YZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            m_pCanvas.vertex( x, y, z + 3.0f * ArrowSize.z );

                            y -= ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y;
                        // The letter is centred at 2.5 sizes plus a half size, which is three
                        // ArrowSize.z units. With ArrowSize.z = 4 that is model z + 12.
                        z = m_pModelPosition.z + 2.5f * ArrowSize.z + halfSizeZ;

                        m_pCanvas.beginShape( LINES );

                        // Multiplying by sign(ArrowSize.z) mirrors the letter when the arrow
                        // points down -z, so it does not read reversed. When ArrowSize.z is 0,
                        // sign gives 0 and the horizontal strokes collapse.
                        float fullSizeY = sign( ArrowSize.z ) * ArrowSize.y;

                        // Left-handed display settings flip the letter again, to match the
                        // mirrored axis.
                        if ( DisplaySettings.getLeftHanded() )
                            fullSizeY = -fullSizeY;

                        float halfSizeY = fullSizeY * 0.5f;

                        y -= halfSizeY;
                        z += ArrowSize.z;
                        // The top stroke runs from here. Each repeated vertex starts the next
                        // LINES segment at the end of the previous one, which gives a connected
                        // three-stroke zigzag from two-vertex lines.
                        m_pCanvas.vertex( x, y, z );

                        y += fullSizeY;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        y -= fullSizeY;
                        z -= ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        y += fullSizeY;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
                case XZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            m_pCanvas.vertex( x, y, z + 3.0f * ArrowSize.z );

                            x -= ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x += 2 * ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y;
                        z = m_pModelPosition.z + 2.5f * ArrowSize.z + halfSizeZ;

                        m_pCanvas.beginShape( LINES );

                        // The sign is negated here, unlike the YZ case, because x lies the other
                        // way across the viewing direction. Both flips cancel when the arrow
                        // points -z in a left-handed setting.
                        float fullSizeX = -sign( ArrowSize.z ) * ArrowSize.x;

                        if ( DisplaySettings.getLeftHanded() )
                            fullSizeX = -fullSizeX;

                        float halfSizeX = fullSizeX * 0.5f;

                        // This traces the same three strokes as in the YZ case, but along x,
                        // starting on the +halfSizeX side.
                        x += halfSizeX;
                        z += ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        x -= fullSizeX;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        x += fullSizeX;
                        z -= ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        x -= fullSizeX;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
            }

        }
	}

////////////////////////////////////////////////////////////////////////////////////////

    public class HotSpotCircular3D extends BaseHotSpot3D<HotSpotCircular3D> {

        @Override
        protected HotSpotCircular3D getThis() {
          return this;
        }
        
        protected Plane3D m_pPlaneOfRotation;
        protected PMatrix3D m_pRotateFromXY;    // Rotates from the XY plane to the Plane Of Rotation
        protected PMatrix3D m_pRotateToXY;      // Rotates from the Plane Of Rotation to the XY plane
        protected PVector m_pArrowAxisU;        // Tangent to the circle at the model position
        protected PVector m_pArrowAxisV;        // Towards the center from the model position
        protected float   m_fRotationAngleOnStartDrag;
        protected float   m_fRotationAngleCorrection;
        protected boolean m_bUpdateRequired;    // Whether to call calculateRotationMatrices()
        protected PVector m_pCenter;            // Model Space
        protected float   m_fRadius;            // Model Space
        protected PVector m_pAxisOfRotation;    // Model Space
        protected float   m_fRotationAngle;     // Model Space
        protected boolean m_bIsDynamic;
        
////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Primary Constructor
         *
         * @param position
         * @param radius
         * @param axis
         */
        public HotSpotCircular3D(PVector position, float radius, PVector axis) {
            super();
            m_pPlaneOfRotation = new Plane3D();
            m_pRotateFromXY = null;
            m_pRotateToXY = null;
            m_pArrowAxisU = null;
            m_pArrowAxisV = null;
            m_fRotationAngleOnStartDrag = 0.0f;
            m_fRotationAngleCorrection = 0.0f;
            m_bUpdateRequired = true;
            m_pCenter = new PVector();
            m_fRadius = 1000;
            m_pAxisOfRotation = new PVector(0, 0, 1);
            m_fRotationAngle = 0.0f;
            m_bIsDynamic = false;
            // The setters only mark the matrices stale; calculateRotationMatrices() is then called
            // to build them and set the initial model position.
            setCenter(position);
            setRadius(radius);
            setAxisOfRotation(axis);
            calculateRotationMatrices();
        }

        /**
         * Leaves the matrices null; calculateModelPosition() builds them on first use.
         */
        public HotSpotCircular3D() {
            super();
            m_pPlaneOfRotation = new Plane3D();
            m_pRotateFromXY = null;
            m_pRotateToXY = null;
            m_pArrowAxisU = null;
            m_pArrowAxisV = null;
            m_fRotationAngleOnStartDrag = 0.0f;
            m_fRotationAngleCorrection = 0.0f;
            m_bUpdateRequired = true;
            m_pCenter = new PVector();
            m_fRadius = 1000;
            m_pAxisOfRotation = new PVector(0, 0, 1);
            m_fRotationAngle = 0.0f;
            m_bIsDynamic = false;
        }

        /**
         * Returns the Center position
         *
         * @return
         */
        public PVector getCenter() {
            return m_pCenter;
        }

        /**
         * Sets the center by Value
         * @param center
         * @return This instance
         */
        public HotSpotCircular3D setCenter(PVector center) {
            if (center != null) {
                // Only a real change marks the matrices as stale; the value is copied, so later
                // changes to the caller's vector are not seen.
                if (!veryClose3D(m_pCenter, center)) {
                    m_bUpdateRequired = true;
                }
                m_pCenter.set(center);
            }
            return this;
        }

        /**
         * Sets the center by Reference
         * @param center
         * @return This instance
         */
        public HotSpotCircular3D useCenter(PVector center) {
            if (center != null) {
                if (!veryClose3D(m_pCenter, center)) {
                    m_bUpdateRequired = true;
                }
                // The caller's vector is kept by reference, so later changes to it move the circle
                // but do not set m_bUpdateRequired; setIsDynamic(true) makes drawAxisArrows
                // rebuild the matrices every frame to follow such changes.
                m_pCenter = center;
            }
            return this;
        }

        /**
         * Returns the radius
         *
         * @return
         */
        public float getRadius() {
            return m_fRadius;
        }

        /**
         * Set the radius; values that are not positive are ignored
         *
         * @param radius
         */
        public HotSpotCircular3D setRadius(float radius) {
            // Zero and negative radii are ignored and the previous radius is kept.
            if (radius > 0) {
                if (!veryClose(m_fRadius, radius)) {
                    m_bUpdateRequired = true;
                }
                m_fRadius = radius;
            }
            return this;
        }

        /**
         * Returns the normalised axis of rotation
         *
         * @return
         */
        public PVector getAxisOfRotation() {
            return m_pAxisOfRotation;
        }

        /**
         * <p>Sets the axis of rotation to (x, y, z). Vector is normalised.</p>
         * @param x axis direction for rotation
         * @param y axis direction for rotation
         * @param z axis direction for rotation
         * @return This instance
         */
        public HotSpotCircular3D setAxisOfRotation(float x, float y, float z) {
            // The unnormalised input is compared with the stored unit axis, so a parallel axis of
            // a different length still marks the matrices for update.
            if (!veryClose3D(m_pAxisOfRotation, x, y, z)) {
                m_bUpdateRequired = true;
            }
            m_pAxisOfRotation.set(x, y, z);
            m_pAxisOfRotation.normalize();
            return this;
        }

        /**
         * Sets the axis of rotation to a vector passed by value
         * @param axis value for rotation
         * @return This instance
         */
        public HotSpotCircular3D setAxisOfRotation(PVector axis) {
            if (axis != null) {
                if (!veryClose3D(m_pAxisOfRotation, axis)) {
                    m_bUpdateRequired = true;
                }
                m_pAxisOfRotation.set(axis);
                m_pAxisOfRotation.normalize();
            }
            return this;
        }

        /**
         * Sets the axis of rotation to a vector passed by reference
         * @param axis value for rotation
         * @return This instance
         */
        public HotSpotCircular3D useAxisOfRotation(PVector axis) {
            if (axis != null) {
                if (!veryClose3D(m_pAxisOfRotation, axis)) {
                    m_bUpdateRequired = true;
                }
                m_pAxisOfRotation = axis;
                // The caller's vector is normalised in place, because it is held by reference.
                m_pAxisOfRotation.normalize();
            }
            return this;
        }
        
////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Returns rotation angle in radians
         *
         * @return
         */
        public float getRotationAngle() {
            return m_fRotationAngle;
        }

        /**
         * Sets the angle of rotation in Radians, then sets the position to match
         * Does not change center, radius or axis of rotation
         * @param angle
         * @return This instance
         */
        public HotSpotCircular3D setRotationAngle(float angle) {
            PVector newPos = new PVector();

            // force these to be exactly equal, to avoid small differences in tests using veryClose()
            m_fRotationAngle = m_fRotationAngleOnStartDrag = wrapAngleAtPI(angle);

            // recalc
            calculateModelPosition(m_fRotationAngle, newPos);
            // The handler can veto the move. If it returns false the stored angle has still
            // changed but the model position has not, and no Moved status is reported.
            if (m_pEventHandler == null || m_pEventHandler.handlePositionChanging(this, newPos)) {
                setModelPosition(newPos);
                if (m_pEventHandler != null) {
                    m_pEventHandler.handleStatusChanged(this, m_eStatus, HOTSPOT_STATUS.Moved);
                }
            }
            return this;
        }

        public boolean getIsDynamic() {
            return m_bIsDynamic;
        }

        public HotSpotCircular3D setIsDynamic(boolean b) {
            m_bIsDynamic = b;
            return this;
        }

////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public boolean moveBy(PVector newPos) {
            if (newPos != null) {
                // A vector movement is treated as an angle: its components are summed, so (0.1,
                // 0.2, 0) rotates 0.3 radians from the angle at the start of the drag.
                return moveTo(m_fRotationAngleOnStartDrag + (newPos.x + newPos.y + newPos.z));
            }
            return false;
        }

        @Override
        public boolean moveTo(PVector newPos) {
            if (newPos != null) {
                // The components are summed into an absolute angle in radians, not treated as a
                // position.
                return moveTo(newPos.x + newPos.y + newPos.z);
            }
            return false;
        }

        public boolean moveBy(float angleInRadians) {
            return moveTo(m_fRotationAngleOnStartDrag + angleInRadians);
        }

        /**
         * Moves to the given angle; returns false if the position did not actually change
         *
         * @param angleInRadians
         * @return
         */
        public boolean moveTo(float angleInRadians) {
            // The old position is copied because setRotationAngle updates m_pModelPosition in
            // place.
            PVector oldPos = new PVector(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z);
            setRotationAngle(angleInRadians);
            // Returns false when the handler vetoed the move or the new angle gives the same
            // point, for example 0 and 2*PI after wrapping.
            return !veryClose3D(oldPos, m_pModelPosition);
        }

////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Calculates the rotation matrices, then the model position.
         */
        protected void calculateRotationMatrices() {
            m_pPlaneOfRotation.calculateFromSurfaceNormal(m_pCenter, m_pAxisOfRotation);
            // This matrix rotates a point on the XY plane to the Plane Of Rotation
            m_pRotateFromXY = quaternionRotateAxis(Z_Axis, m_pAxisOfRotation, null);
            // then moves it to the center: translate() would move it before the rotation
            m_pRotateFromXY.preApply(1, 0, 0, m_pCenter.x, 0, 1, 0, m_pCenter.y, 0, 0, 1, m_pCenter.z, 0, 0, 0, 1);
            // And its Inverse
            m_pRotateToXY = quaternionRotateAxis(m_pAxisOfRotation, Z_Axis, null);
            m_pRotateToXY.translate(-m_pCenter.x, -m_pCenter.y, -m_pCenter.z);
            // The 0 radian direction after rotating into the Plane Of Rotation is not known in advance,
            // so get a point on the circle at the 0 radian angle of rotation and measure its
            // angle from a reference axis to find the correction.
            PVector zeroAxis = calculateModelPosition(0.0f, null);
            zeroAxis.sub(m_pCenter);
            float modifier = 1.0f;
            PVector refAxis;
            // When the axis is almost parallel to Z, crossing it with Z would give a near-zero
            // vector that cannot be normalised, so Y is used instead; the negated radius and the
            // sign modifier keep the angle direction consistent between the two branches.
            if (abs(m_pAxisOfRotation.z) > 0.99f) {
                // don't create a near zero vector!
                refAxis = m_pAxisOfRotation.cross(Y_Axis);
                refAxis.normalize();
                refAxis.mult(-m_fRadius);
            } else {
                // horizontal reference axis
                refAxis = m_pAxisOfRotation.cross(Z_Axis);
                refAxis.normalize();
                refAxis.mult(m_fRadius);
                if (m_pAxisOfRotation.x > 0) {
                    modifier = -1.0f;
                }
            }
            // The correction makes angle 0 line up with a fixed reference direction, so the same
            // angle gives the same point whatever rotation the quaternion produced. Both matrices
            // get the opposite correction so m_pRotateToXY stays the inverse of m_pRotateFromXY.
            m_fRotationAngleCorrection = wrapAngleAtPI(PVector.angleBetween(refAxis, zeroAxis) * modifier);
            // rotate the matrices to take account of the now known correction
            m_pRotateFromXY.rotateZ(m_fRotationAngleCorrection);
            m_pRotateToXY.rotateZ(-m_fRotationAngleCorrection);
            // Cleared before calculateModelPosition() so that call takes the direct path and does
            // not recurse back into this method.
            m_bUpdateRequired = false;        // set to false now
            calculateModelPosition();         // recalculate model position from matrix
        }

        /**
         * Calculates the 3D world space position of the HotSpot for the specified angle
         * of rotation. Doesn't check whether rotation matrix needs update.
         *
         * @return
         */
        protected PVector calculateModelPosition(float angleOfRotation, PVector result) {
            if (result == null) {
                result = new PVector();
            }
            // The point starts at (radius, 0, 0) on the XY plane, is turned by the angle about the
            // Z axis, and is then carried by m_pRotateFromXY into the plane of rotation around the
            // center.
            PVector xyPos = new PVector(m_fRadius, 0, 0);
            rotateZ(xyPos, Origin, angleOfRotation, xyPos);
            m_pRotateFromXY.mult(xyPos, result); // include radius and center position
            return result;
        }

        /**
         * Calculates the 3D world space position of the HotSpot for current angle
         * of rotation
         * @return 
         */
        protected PVector calculateModelPosition() {
            // A null matrix is also checked so an instance from the no-argument constructor builds
            // its matrices on first use; calculateRotationMatrices() already updates
            // m_pModelPosition.
            if (m_bUpdateRequired || m_pRotateFromXY == null) {
                calculateRotationMatrices();
                return m_pModelPosition;
            }
            return calculateModelPosition(m_fRotationAngle, m_pModelPosition);
        }

        @Override
        public void initialise() {
            m_pPreviousPosition.set(m_pModelPosition);
            calculateAxisVectors();
        }

        /**
         * Calculates the Axis Arrow directions and sets the active pick plane to the
         * Plane Of Rotation.
         */
        protected void calculateAxisVectors() {
            if (m_bUpdateRequired) {
                calculateRotationMatrices();
            }
            // A point one radius along the axis from the center, so the cross product gives the
            // tangent at the model position.
            PVector axis = new PVector(m_pCenter.x + (m_pAxisOfRotation.x * m_fRadius),
                    m_pCenter.y + (m_pAxisOfRotation.y * m_fRadius),
                    m_pCenter.z + (m_pAxisOfRotation.z * m_fRadius));
            // Get the perpendicular axis to the m_pCenter/m_pModelPosition line and the axisOfRotation
            m_pArrowAxisU = crossProductAsOffset3D(m_pModelPosition, m_pCenter, axis, null);
            // and from the model position towards m_pCenter
            m_pArrowAxisV = new PVector(m_pCenter.x - m_pModelPosition.x,
                    m_pCenter.y - m_pModelPosition.y,
                    m_pCenter.z - m_pModelPosition.z);
            m_pArrowAxisU.normalize();
            m_pArrowAxisV.normalize();
            // Dragging picks points on the plane of rotation from here on, so pointer positions
            // are projected into the plane of the circle.
            HotSpotManager.m_pActivePickPlane.set(m_pPlaneOfRotation);
        }

        @Override
        public boolean calculateNewPosition(PVector newPos) {
            newPos.set(m_pInteractiveSelection.getPickPointOnPlane(m_pPlaneOfRotation));
            PVector crossProduct = new PVector();
            // The sign of the cross product shows the direction of the drag. When it lines up with
            // the axis within 0.1 the angle is negated, so the hot spot follows the pointer around
            // the ring.
            float angle = angleBetweenPoints3D(m_pCenter, newPos, HotSpotManager.m_pStartDragPoint, crossProduct);
            crossProduct.normalize();
            if (!veryClose(angle, 0) && veryClose3D(crossProduct, m_pAxisOfRotation, 0.1f)) {
                angle = -angle;
            }
            // apply the Common Modifier Keys
            m_fRotationAngle = snapTo(wrapAngleAtPI(m_fRotationAngleOnStartDrag + angle), HotSpotManager.keyboardModifiedAngleSnap());
            // recalc
            calculateModelPosition(m_fRotationAngle, newPos);
            return true; // newPos has been updated
        }

        /**
         * @see BaseHotSpot3D for Doco
         */
        @Override
        public int updateAxisArrows(EVENT pointerEvent, final int pointerX, final int pointerY) {
            if (pointerEvent == EVENT.POINTER_PRESSED) {
                // Pressing the pointer records the angle that later relative moves are measured
                // from.
                m_fRotationAngleOnStartDrag = m_fRotationAngle;
            }
            // implement axis arrows changing colour if hit
            if (m_pArrowAxisU != null && HotSpotManager.m_pActivePickPlane != null) {
                PVector pt = new PVector();
                float baseSize = 2 * HotSpotManager.getAxisArrowSize();
                // axisU points around the ring
                // axisV is the straight line towards the center point
                HotSpotManager.m_pStartDragPoint.set(
                        m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.m_pActivePickPlane));
                // +4 * baseSize in the AxisU direction is the Plus arrow
                moveByVector3D(m_pModelPosition, m_pArrowAxisU, 4 * baseSize, pt);
                // Hit test: the plus arrow centre is 4*baseSize along the tangent, and the pick
                // counts if it lands within 2.5*baseSize of it. With an arrow size of 5, baseSize
                // is 10, so the centre is 40 away and the radius is 25.
                if (HotSpotManager.m_pStartDragPoint.dist(pt) < (2.5f * baseSize)) {
                    return HotSpotManager.setActiveAxisArrows(1);
                }
                // 4 * baseSize in the -AxisU direction is the Minus arrow
                moveByVector3D(m_pModelPosition, m_pArrowAxisU, -(4 * baseSize), pt);
                if (HotSpotManager.m_pStartDragPoint.dist(pt) < (2.5f * baseSize)) {
                    return HotSpotManager.setActiveAxisArrows(2);
                }
            }
            // 0 means no arrow was hit; 1 is plus and 2 is minus, as used by drawAxisArrows.
            return HotSpotManager.setActiveAxisArrows(0);
        }

        /**
         * @see version in Base Class for further Doco
         */
        @Override
        public void drawAxisArrows() {
            // A dynamic hot spot rebuilds its matrices every frame, because a center or axis held
            // by reference may have changed without setting m_bUpdateRequired.
            if (m_bIsDynamic || m_bUpdateRequired) {
                calculateRotationMatrices();
            }
            calculateAxisVectors();
            PVector pt = new PVector();
            // Draw any arrows for Moving along the Axis
            boolean b_plusArrow = !(m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) || HotSpotManager.m_iActiveAxisArrows == 1;
            boolean b_minusArrow = !(m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) || HotSpotManager.m_iActiveAxisArrows == 2;
            float baseSize = HotSpotManager.getAxisArrowSize();
            float arrowSize = 2 * baseSize;
            canvasStrokeWeight(1.0f);
            m_pCanvas.noStroke();
            if (b_plusArrow) {
                m_pCanvas.fill((HotSpotManager.getActiveAxisArrows() == 1
                        ? DisplaySettings.getHiliteColor()
                        : DisplaySettings.getCursorColor()));
                // The solid arrowhead at the plus end of the HotSpot
                pt.set(m_pModelPosition);
                // A fan from the tip, 5*arrowSize along the tangent, back around the arrowhead and
                // the shaft outline; the minus arrow mirrors it along -U.
                m_pCanvas.beginShape(PApplet.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 5, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 3), pt);
                moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, 2 * arrowSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.endShape();
            }
            if (b_minusArrow) {
                // solid arrowhead at the minus end of the HotSpot
                m_pCanvas.fill((HotSpotManager.getActiveAxisArrows() == 2
                        ? DisplaySettings.getHiliteColor()
                        : DisplaySettings.getCursorColor()));

                pt.set(m_pModelPosition);
                m_pCanvas.beginShape(PApplet.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 5), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 3, pt);
                moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -(arrowSize * 2), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 2), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 2), pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.endShape();
            }
            // The square outline around the model position
            m_pCanvas.noFill();
            // The square is highlighted only when the hot spot is selected and no arrow is active,
            // so a hit arrow takes the highlight instead.
            if (HotSpotManager.getActiveAxisArrows() == 0
                    && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected)) {
                m_pCanvas.stroke(DisplaySettings.getHiliteColor());
            } else {
                m_pCanvas.stroke(DisplaySettings.getCursorColor());
            }
            pt.set(m_pModelPosition);
            m_pCanvas.beginShape(PApplet.QUADS);
            moveByVector3D(pt, m_pArrowAxisU, -arrowSize, pt);
            moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisU, 2 * arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            m_pCanvas.endShape();
            canvasStrokeWeight(2.0f);
            m_pCanvas.stroke(DisplaySettings.getOutlineColor());
            m_pCanvas.beginShape(PApplet.LINES);
            // Draw arrow perpendicular stems
            if (b_plusArrow) {
                pt.set(m_pModelPosition);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 3.5f, pt);
                moveByVector3D(pt, m_pArrowAxisV, -baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
            }
            if (b_minusArrow) {
                pt.set(m_pModelPosition);
                moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 3.5f, pt);
                moveByVector3D(pt, m_pArrowAxisV, -baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
            }
            m_pCanvas.endShape();
        }
    }
	
	public class HotSpotManager3D {
		protected IHotSpot3D				m_pActiveHotSpot = null;
		protected int						m_iActiveAxisArrows = 0;
		
		protected Plane3D					m_pActivePickPlane = new Plane3D();
		protected PVector					m_pStartDragPoint = new PVector();
		protected PVector					m_pCurrentDragPoint = new PVector();
		
		protected float						m_fCoordinateSnap = 100f;
		// one degree in radians
		protected float						m_fAngleSnap = PI/180;
		protected float						m_fAxisArrowSize = -2f;
		protected int						m_iSelectionRadius = -1;
		protected boolean					m_bNodesAlwaysVisible = true;
		
		protected ArrayList<IHotSpot3D>		m_pList = new ArrayList<IHotSpot3D>();
		
	  	public IHotSpot3D					getActiveHotSpot() { return this.m_pActiveHotSpot; }
	  	public boolean						hasActiveHotSpot() {
	  											if (m_pActiveHotSpot != null) return true;
	  											return false;
	  										}
	  	public boolean						isActiveHotSpot(IHotSpot3D hotSpot) {
	  											if (hotSpot != null && hotSpot.equals(m_pActiveHotSpot))
	  												return true;
	  											return false;
	  										}
		public HotSpotManager3D				setActiveHotSpot(IHotSpot3D hotSpot) { m_pActiveHotSpot = hotSpot; return this; }
		
		public int							getActiveAxisArrows() { return m_iActiveAxisArrows; }
		public int							setActiveAxisArrows(int axisArrow) {
												// A redraw is requested only when the arrow
												// selection actually changes.
												if (m_iActiveAxisArrows != axisArrow) fireRedrawEvent();
												m_iActiveAxisArrows = axisArrow;
												return m_iActiveAxisArrows;
											}
	  	public boolean						checkActiveAxisArrow(int axisArrow) {
	  											// All bits of axisArrow must be set. Checking 1 or 2
	  											// therefore also matches the free-drag value 3.
	  											if ((m_iActiveAxisArrows & axisArrow) == axisArrow) return true;
	  											return false;
	  										}
		
		public Plane3D						getActivePickPlane() { return m_pActivePickPlane; }
		public PVector						getStartDragPoint() { return m_pStartDragPoint; }
		public PVector						getCurrentDragPoint() { return m_pCurrentDragPoint; }
		
		public float						getCoordinateSnap() { return m_fCoordinateSnap; }
		public HotSpotManager3D				setCoordinateSnap(float snap) { m_fCoordinateSnap = snap; return this; }
		public float						getAngleSnap() { return m_fAngleSnap; }
		public HotSpotManager3D				setAngleSnap(float snap) { m_fAngleSnap = snap; return this; }
		/**
		 * Shift multiplies the angle snap by 5 (5 degrees at the default), and Control divides it
		 * by 10 (0.1 degrees). Shift takes precedence when both keys are held.
		 */
		protected float						keyboardModifiedAngleSnap() {
	  											float angleSnap = m_fAngleSnap;
	  											if (m_pParentGui != null) {
	  												if (m_pParentGui.ActiveEvent.isShiftKeyPressed()) angleSnap *= 5;
	  												else if (m_pParentGui.ActiveEvent.isControlKeyPressed()) angleSnap *= 0.1f;
	  											}
	  											return angleSnap;
	  										}
		public float						getAxisArrowSize() {
												// A negative size is a multiplier of the
												// zoom-relative point size, so the default of -2
												// means twice the point size. A positive size is an
												// absolute value.
												if (m_fAxisArrowSize < 0) return -m_fAxisArrowSize*getZoomRelativePointSize();
												return m_fAxisArrowSize;
											}
		public HotSpotManager3D				setAxisArrowSize(float arrowSize) { m_fAxisArrowSize = arrowSize; return this; }
		public int							getSelectionRadius() {
												// The radius is computed lazily and cached on first
												// use. It is never below 8, and is half the GUI's
												// item size rounded up when that is larger.
												if (m_iSelectionRadius <= 0) m_iSelectionRadius = max(8, (m_pParentGui != null) ? ceil(m_pParentGui.getAppropriateItemSize()/2f) : 8);
												return m_iSelectionRadius;
											}
		public HotSpotManager3D				setSelectionRadius(int selectionRadius) { m_iSelectionRadius = selectionRadius; return this; }
		public boolean						getNodesAlwaysVisible() { return m_bNodesAlwaysVisible; }
		public HotSpotManager3D				setNodesAlwaysVisible(boolean alwaysVisible) { m_bNodesAlwaysVisible = alwaysVisible; return this; }

		/**
		 * Null and duplicate hotspots are ignored, so each hotspot is stored at most once.
		 */
		public void							add(IHotSpot3D hotSpot) {
												if (hotSpot != null && !m_pList.contains(hotSpot))
													m_pList.add(hotSpot);
											}
		
		/**
	  	 * Removes the given hotspot from the manager if it exists and returns
	  	 * <b>true</b> if successfully removed, otherwise returns <b>false</b>.
	  	 * 
	  	 * @param hotSpot
	  	 *            The hotspot to be removed
	  	 * @return True if successfully removed, else False
	  	 */
	  	public boolean						remove(IHotSpot3D hotSpot) {
												// Success is detected by comparing list sizes before
												// and after. A null or absent hotspot returns false.
												int listSize = m_pList.size();
												if (hotSpot != null && m_pList.contains(hotSpot))
													m_pList.remove(m_pList.indexOf(hotSpot));
												if (listSize > m_pList.size()) return true;
												else return false;
											}
	  	public void							clear() { m_pList.clear(); }
	  	public boolean						hasContent() {
	  											// An active hotspot counts as content even when the
	  											// list is empty.
	  											if (m_pList.size() <= 0 &&
	  												m_pActiveHotSpot == null)
	  												return false;
	  											return true;
	  										}
	  	
		public void							updateExtents(BoundingBox3D extents) {
												if (extents == null) return;
												for (IHotSpot3D hotSpot : m_pList) {
													hotSpot.updateExtents(extents);
												}
											}

		protected void						draw() {	
												// With depth testing off, nodes draw over the
												// geometry. The hint is not re-enabled here.
												if (m_bNodesAlwaysVisible) m_pCanvas.hint(DISABLE_DEPTH_TEST);
												
												// draw each attached node
												for (IHotSpot3D hotSpot : m_pList) {
				        							if (hotSpot.isVisible()) {
														hotSpot.drawModelPosition();
				        							}
				        						}
												
				        						// Lights are turned off before the arrows are drawn,
				        						// so arrows are unlit. Lights are not restored here.
				        						m_pCanvas.noLights();
				        						
				        						// draw any selection arrows
				        						if (m_pActiveHotSpot != null) {
				        							if (m_pActiveHotSpot.isVisible()
				        								&& m_pActiveHotSpot.isEnabled()) {
				        								m_pActiveHotSpot.drawArrows();
				        							}
				        						}
											}

		public boolean						handlePointerEvent(EVENT pointerEvent, int pointerButton, int pointerX, int pointerY) {
												// pass the event to each attached hotspot
												for (IHotSpot3D hotSpot : m_pList) {
													// Dispatch stops at the first hotspot that consumes
													// the event, so list order sets priority.
													if (hotSpot.handlePointerEvent(pointerEvent, pointerButton, pointerX, pointerY)) return true;
				        						}
												
												return false;
											}
	}
	
	public class HotSpotPlanar3D extends BaseHotSpot3D<HotSpotPlanar3D> {
		@Override protected HotSpotPlanar3D	getThis() { return this; }
		/**
		 * Arrow axis vector aligned with the U axis of the hotspot. 
		 */
		protected PVector m_pArrowAxisU = null;
		
		/**
		 * Arrow axis vector aligned with the V axis of the hotspot. 
		 */
		protected PVector m_pArrowAxisV = null;
		protected PVector					m_pDynamicSurfacePoint = null;
		protected PVector					m_pDynamicSurfaceNormal = null;

		/**
		 * True if arrow axes needs to be recalculated on every draw loop.
		 */
		protected boolean m_bIsDynamic = false;
		
		public boolean						getIsDynamic() { return m_bIsDynamic; }
		public HotSpotPlanar3D				setIsDynamic(boolean isDynamic) { m_bIsDynamic = isDynamic; return this.getThis(); }
		
		protected Plane3D					m_pPlane = null;

		public Plane3D						getPlane() { return m_pPlane; }
		public HotSpotPlanar3D				setPlane(Plane3D plane) { m_pPlane = plane; return this.getThis(); }
		
		public HotSpotPlanar3D(PVector point, PVector surfaceNormal) {
			super();
			m_pPlane = new Plane3D();
			m_pPlane.calculateFromSurfaceNormal(point, surfaceNormal);
			// The given vectors are stored by reference for dynamic recalculation, so later
			// changes to them alter the plane.
			m_pDynamicSurfaceNormal = surfaceNormal;
			m_pDynamicSurfacePoint = point;
		}
		
		public HotSpotPlanar3D(Plane3D plane) {
			super();
			m_pPlane = plane;
		}
		
		public HotSpotPlanar3D() {
			super();
			m_pPlane = new Plane3D();
		}
		
		@Override
		public void							initialise() {
												// Previous position is the reference that drag
												// offsets are added to. It must be captured before
												// any movement.
												m_pPreviousPosition.set(m_pModelPosition);
												
												// calculate the arrow axis vectors
												calculateAxisVectors();
											}
		
		protected void						calculateAxisVectors() {
												// With no plane, the arrows default to the world X
												// and Y axes. Existing axes are left unchanged.
												if (m_pPlane == null) {
													if (m_pArrowAxisU == null) m_pArrowAxisU = new PVector(1,0,0);
													if (m_pArrowAxisV == null) m_pArrowAxisV = new PVector(0,1,0);
													return;
												}
							        			
							        			// A dynamic hotspot rebuilds its plane from the
							        			// stored surface point and normal. Those are set
							        			// only by the point/normal constructor, so otherwise
							        			// this step is skipped.
							        			if (m_bIsDynamic && (m_pDynamicSurfaceNormal != null) && (m_pDynamicSurfacePoint != null)) {
							        			   // configure 'plane' as a surface plane orthogonal to surface normal
							        			   m_pPlane.calculateFromSurfaceNormal(m_pDynamicSurfacePoint, m_pDynamicSurfaceNormal);
							        			}
												
												// determine a new U's direction
												PVector uAxis = new PVector();
							        			// The helper axis must not be near-parallel to the
							        			// normal, or the cross product below collapses
							        			// towards zero. Z is used unless the normal's z
							        			// component is 0.9 or more in magnitude, and then Y
							        			// is used.
							        			if (abs(m_pPlane.C) < 0.9f) uAxis.z = 1; else uAxis.y = 1;
							        			
												// remember axis plane - for movement "snap" support
							        			HotSpotManager.m_pActivePickPlane.set(m_pPlane);
							        			
												/* calculate the axis vectors (normalised) */
							        			PVector surfNormal = new PVector(m_pPlane.A, m_pPlane.B, m_pPlane.C);
							        			// U is perpendicular to the normal, and V is
							        			// perpendicular to both the normal and U. This gives
							        			// an orthogonal pair lying in the plane.
							        			m_pArrowAxisU = surfNormal.cross(uAxis);
							        			m_pArrowAxisV = surfNormal.cross(m_pArrowAxisU);
							        			
							        			// fix chirality of U (so it fits with V and surfNormal)
							        			if (!DisplaySettings.getLeftHanded()) m_pArrowAxisU.mult(-1);
							        			
												m_pArrowAxisU.normalize();
												m_pArrowAxisV.normalize();
											}
		
		@Override
		public boolean						calculateNewPosition(PVector position) {
												// Returns true without touching position when no
												// axes are available, so the caller sees success
												// with an unmoved point.
												if ((HotSpotManager.getActivePickPlane() == null) || (m_pArrowAxisU == null) || (m_pArrowAxisV == null)) {
													return true;
												}
												
												position.set(m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.getActivePickPlane()));
												
												// Arrow codes are bit flags: 1 is the U arrow, 2 is
												// the V arrow, and 3 (both bits) is the free-drag
												// handle that moves across the whole plane. Any
												// other value falls through to the SHIFT-constrained
												// branch or leaves the raw pick point unchanged.
												if (HotSpotManager.getActiveAxisArrows() == 3) {
													// snap the moved position to the coordinate snap, relative to the drag start point
													position.x = snapTo(m_pPreviousPosition.x + (position.x - HotSpotManager.m_pStartDragPoint.x), HotSpotManager.m_fCoordinateSnap);
													position.y = snapTo(m_pPreviousPosition.y + (position.y - HotSpotManager.m_pStartDragPoint.y), HotSpotManager.m_fCoordinateSnap);
													position.z = snapTo(m_pPreviousPosition.z + (position.z - HotSpotManager.m_pStartDragPoint.z), HotSpotManager.m_fCoordinateSnap);
												} else if (HotSpotManager.getActiveAxisArrows() == 1) {
													// calculate a point that is at the end of an arrow U in the normalised axis direction
													PVector v1 = new PVector(m_pArrowAxisU.x, m_pArrowAxisU.y, m_pArrowAxisU.z);
													// The arrow tip is built only to get a direction
													// from the drag start. Its length (point size) does
													// not affect the angle, so any positive scale gives
													// the same result.
													v1.mult(DisplaySettings.getPointSize());
													v1.add(HotSpotManager.m_pStartDragPoint);
													
													// calculate angle of movement from axis between centre point and snapped cursor position
													float angleU = PVector.angleBetween(new PVector(v1.x - HotSpotManager.m_pStartDragPoint.x, v1.y - HotSpotManager.m_pStartDragPoint.y, v1.z - HotSpotManager.m_pStartDragPoint.z),
															new PVector(position.x - HotSpotManager.m_pStartDragPoint.x, position.y - HotSpotManager.m_pStartDragPoint.y, position.z - HotSpotManager.m_pStartDragPoint.z));
													// Scalar projection of the cursor offset onto U:
													// |offset| * cos(angle). It is negative when the
													// cursor is behind the arrow, so the hotspot can
													// move backwards along the axis.
													float distanceU = HotSpotManager.m_pStartDragPoint.dist(position) * cos(angleU);
													
													// snap the distance to the coordinate snap
													distanceU = snapTo(distanceU, HotSpotManager.m_fCoordinateSnap);
													
													// move the hotspot origin point by the calculated value along U
													lib3D.moveByVector3D(m_pPreviousPosition, m_pArrowAxisU, distanceU, position);
												} else if (HotSpotManager.getActiveAxisArrows() == 2) {
													// calculate a point that is at the end of an arrow V in the normalised axis direction
													PVector v2 = new PVector(m_pArrowAxisV.x, m_pArrowAxisV.y, m_pArrowAxisV.z);
													v2.mult(DisplaySettings.getPointSize());
													v2.add(HotSpotManager.m_pStartDragPoint);
													
													// calculate angle of movement from axis between centre point and snapped cursor position
													float angleV = PVector.angleBetween(new PVector(v2.x - HotSpotManager.m_pStartDragPoint.x, v2.y - HotSpotManager.m_pStartDragPoint.y, v2.z - HotSpotManager.m_pStartDragPoint.z),
															new PVector(position.x - HotSpotManager.m_pStartDragPoint.x, position.y - HotSpotManager.m_pStartDragPoint.y, position.z - HotSpotManager.m_pStartDragPoint.z));
													float distanceV = HotSpotManager.m_pStartDragPoint.dist(position) * cos(angleV);
													
													// snap the distance to the coordinate snap
													distanceV = snapTo(distanceV, HotSpotManager.m_fCoordinateSnap);
													
													// move the hotspot origin point by the calculated value along V
													lib3D.moveByVector3D(m_pPreviousPosition, m_pArrowAxisV, distanceV, position);
												} else if (m_pParentGui != null && m_pParentGui.ActiveEvent.isShiftKeyPressed()) {
													// SHIFT - constrain the movement to the axis that is being changed most
													
													// calculate a point that is at the end of an arrow U in the normalised axis direction
													PVector v1 = new PVector(m_pArrowAxisU.x, m_pArrowAxisU.y, m_pArrowAxisU.z);
													v1.mult(DisplaySettings.getPointSize());
													v1.add(HotSpotManager.m_pStartDragPoint);
													
													// calculate angle of movement from axis between centre point and snapped cursor position
													float angleU = PVector.angleBetween(new PVector(v1.x - HotSpotManager.m_pStartDragPoint.x, v1.y - HotSpotManager.m_pStartDragPoint.y, v1.z - HotSpotManager.m_pStartDragPoint.z),
															new PVector(position.x - HotSpotManager.m_pStartDragPoint.x, position.y - HotSpotManager.m_pStartDragPoint.y, position.z - HotSpotManager.m_pStartDragPoint.z));
													float distanceU = HotSpotManager.m_pStartDragPoint.dist(position) * cos(angleU);
													
													// calculate a point that is at the end of an arrow V in the normalised axis direction
													PVector v2 = new PVector(m_pArrowAxisV.x, m_pArrowAxisV.y, m_pArrowAxisV.z);
													v2.mult(DisplaySettings.getPointSize());
													v2.add(HotSpotManager.m_pStartDragPoint);
													
													// calculate angle of movement from axis between centre point and snapped cursor position
													float angleV = PVector.angleBetween(new PVector(v2.x - HotSpotManager.m_pStartDragPoint.x, v2.y - HotSpotManager.m_pStartDragPoint.y, v2.z - HotSpotManager.m_pStartDragPoint.z),
															new PVector(position.x - HotSpotManager.m_pStartDragPoint.x, position.y - HotSpotManager.m_pStartDragPoint.y, position.z - HotSpotManager.m_pStartDragPoint.z));
													float distanceV = HotSpotManager.m_pStartDragPoint.dist(position) * cos(angleV);
													
													// determine the dominant movement axis
													if (abs(distanceU) > abs(distanceV)) {						
														// snap the distance to the coordinate snap
														distanceU = snapTo(distanceU, HotSpotManager.m_fCoordinateSnap);
														
														// move the hotspot origin point by the calculated value in the dominant axis
														lib3D.moveByVector3D(m_pPreviousPosition, m_pArrowAxisU, distanceU, position);
													} else {
														// snap the distance to the coordinate snap
														distanceV = snapTo(distanceV, HotSpotManager.m_fCoordinateSnap);
														
														// move the hotspot origin point by the calculated value in the dominant axis
														lib3D.moveByVector3D(m_pPreviousPosition, m_pArrowAxisV, distanceV, position);
													}
												}
												
												return true;
											}
		
		@Override
		public int							updateAxisArrows(EVENT pointerEvent, int pX, int pY) {
												if ((HotSpotManager.getActivePickPlane() == null) || (m_pArrowAxisU == null) || (m_pArrowAxisV == null)) {
													return HotSpotManager.setActiveAxisArrows(0);
												}
												
												PVector pt = new PVector();
												// Every hit-test distance below scales with this
												// doubled arrow size, so the handles keep the same
												// on-screen proportions as the zoom changes.
												float arrowSize = 2 * HotSpotManager.getAxisArrowSize();
												
												// remember this point as the start drag selection point
												HotSpotManager.m_pStartDragPoint.set(m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.getActivePickPlane()));
												
												/* Check the mouse location against the arrow heads allowing a little leeway */
												
												// check whether the mouse is hovering over the handle that
												// represents free dragging on the plane
												lib3D.moveByVector3D(m_pModelPosition, m_pArrowAxisU, 3 * arrowSize, pt);
												lib3D.moveByVector3D(pt, m_pArrowAxisV, 3 * arrowSize, pt);
												if (HotSpotManager.m_pStartDragPoint.dist(pt) < 1.65f * arrowSize) {
													return HotSpotManager.setActiveAxisArrows(3);
												}
												
												// check whether the mouse is hovering over the U directional arrow
												lib3D.moveByVector3D(m_pModelPosition, m_pArrowAxisU, 4 * arrowSize, pt);
												// The U arrow is tested before V, so where both
												// radii overlap, U takes priority.
												if (HotSpotManager.m_pStartDragPoint.dist(pt) < 2.5f * arrowSize) {
													return HotSpotManager.setActiveAxisArrows(1);
												} else {
													// check whether the mouse is hovering over the V directional arrow
													lib3D.moveByVector3D(m_pModelPosition, m_pArrowAxisV, 4 * arrowSize, pt);
													if (HotSpotManager.m_pStartDragPoint.dist(pt) < 2.5f * arrowSize) {
														return HotSpotManager.setActiveAxisArrows(2);
													}
												}
												
												// no hits, clear and update
												return HotSpotManager.setActiveAxisArrows(0);
											}
		
		/**
		 * Draw the axis arrows at the position held by the hotspot.
		 * 
		 * Draws the U and V axis arrows, the center marker, the boundary around the
		 * arrows and the unit markers at the model position of the hotspot, orientated
		 * to the U and V axes of the hotspot.
		 */
		@Override
		public void drawAxisArrows()
		{
			// Axes are rebuilt on every frame only when the hotspot is dynamic; otherwise they are
			// built once, on the first draw, when either axis is still null.
			if (m_bIsDynamic || m_pArrowAxisU == null || m_pArrowAxisV == null) 
				calculateAxisVectors();
			
			PVector pt = new PVector();
			
			// An arrow is hidden only when hiding on move is enabled, the hotspot is in Moved
			// status and this arrow is not the active one. Active axis 1 is U and 2 is V.
			boolean showUArrow = !m_bShowOnlySelectedArrowOnMove || 
					(m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == 1); 
			boolean showVArrow = !m_bShowOnlySelectedArrowOnMove || 
					(m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == 2);
			
			float baseSize = HotSpotManager.getAxisArrowSize();
			// The arrow unit is twice the base size. For example, a base size of 5 gives arrowSize
			// 10, so the U arrow tip sits 50 units from the model position.
			float arrowSize = 2 * baseSize;

			//-- U-AXIS ----------------------------
			canvasStrokeWeight(1);
			m_pCanvas.noStroke();
			
			// Draw the U AXIS arrow
			if (showUArrow)
			{
				m_pCanvas.fill(HotSpotManager.getActiveAxisArrows() == 1 ? 
									DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());	
				
				// Each moveByVector3D call writes back into pt, so moves add up from the previous
				// vertex. pt must be reset to the model position before every shape.
				pt.set(m_pModelPosition);
				
				m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
					
					// The first vertex, at the tip 5 × arrowSize along U, is the hub that every
					// triangle of the fan shares.
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 5, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 3, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);		
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 2, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);	
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 2, pt);	
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					
				m_pCanvas.endShape();
			}
			
			//-- V-AXIS ----------------------------
			// Draw the V AXIS arrow
			if (showVArrow)
			{
				m_pCanvas.fill(HotSpotManager.getActiveAxisArrows() == 2 ? 
									DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());	
				
				// Reset the point, because the U arrow left pt displaced.
				pt.set(m_pModelPosition);
				
				m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
					
					// This mirrors the U arrow with the U and V axes swapped. The hub is the tip 5
					// × arrowSize along V.
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 5, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 3, pt);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);		
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 2, pt);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);	
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 2, pt);	
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					
				m_pCanvas.endShape();			
			}			

			//-- CENTER ----------------------------
			// Draw the CENTER arrow indentifier
			if (!m_bShowOnlySelectedArrowOnMove || 
				m_eStatus != HOTSPOT_STATUS.Moved || 
				HotSpotManager.getActiveAxisArrows() == 3) 
			{
				m_pCanvas.fill(HotSpotManager.getActiveAxisArrows() == 3 ? 
									DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
								
				pt.set(m_pModelPosition);
				
				m_pCanvas.beginShape(PConstants.QUADS);
					
					// The filled centre square runs from (1.5, 1.5) to (3.5, 3.5) in arrowSize
					// units along U and V.
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 1.5f, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 1.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					
				m_pCanvas.endShape();
				
				//Draw the outline of the cross hair
				if (HotSpotManager.getActiveAxisArrows() == 3) 
					m_pCanvas.stroke(DisplaySettings.getHiliteColor());
				else
					m_pCanvas.stroke(DisplaySettings.getCursorColor());
	
				pt.set(m_pModelPosition);
				
				// LINES takes vertices in pairs. Each segment needs its own start vertex, which is
				// why points are sometimes emitted twice.
				m_pCanvas.beginShape(PConstants.LINES);
					
					moveByVector3D(pt, m_pArrowAxisU, arrowSize, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 0.5f, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 0.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize, pt);
					moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 1.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, -(arrowSize * 1.5f), pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);

				m_pCanvas.endShape();
			}

			//Draw the boundary around the arrows
			m_pCanvas.noFill();
			
			// The boundary is highlighted when the centre handle is active, or when no handle is
			// active and the status is Selected or higher.
			if (HotSpotManager.getActiveAxisArrows() == 3 ||
				(HotSpotManager.getActiveAxisArrows() == 0 && 
				m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected)))
			{
				m_pCanvas.stroke(DisplaySettings.getHiliteColor());
			}
			else
				m_pCanvas.stroke(DisplaySettings.getCursorColor());
			
			pt.set(m_pModelPosition);
			
			m_pCanvas.beginShape(PConstants.QUADS);
				
				// The boundary square spans −1 to +1 arrowSize on both axes around the model
				// position.
				moveByVector3D(pt, m_pArrowAxisU, -arrowSize, pt);
				moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);	
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				moveByVector3D(pt, m_pArrowAxisV, arrowSize * 2, pt);
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 2, pt);
				m_pCanvas.vertex(pt.x, pt.y, pt.z);
				
			m_pCanvas.endShape();


			//-- UNITS ----------------------------
			canvasStrokeWeight(2);
						
			// Draw the UNIT MARKERS
			m_pCanvas.stroke(DisplaySettings.getOutlineColor());	
			
			// One shape holds the markers of both arrows
			m_pCanvas.beginShape(PConstants.LINES);
			if (showUArrow)
			{
				// The unit markers are scaled by baseSize, not arrowSize, so they are half the
				// scale of the arrows.
				pt.set(m_pModelPosition);
			
					moveByVector3D(pt, m_pArrowAxisU, arrowSize * 3, pt);
					moveByVector3D(pt, m_pArrowAxisV, -baseSize, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, baseSize * 1.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
					
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, baseSize * 0.5f, pt);
					moveByVector3D(pt, m_pArrowAxisV, baseSize * 0.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				

					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, baseSize * 0.75f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
				
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisU, baseSize * 0.5f, pt);
					moveByVector3D(pt, m_pArrowAxisV, - baseSize * 0.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
				
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(pt, m_pArrowAxisV, - baseSize * 1.5f, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
			}
			
			if (showVArrow)
			{
				pt.set(m_pModelPosition);
				
				moveByVector3D(pt, m_pArrowAxisU, -baseSize, pt);
				moveByVector3D(pt, m_pArrowAxisV, arrowSize * 3, pt);
				
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
				
					moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
					moveByVector3D(pt, m_pArrowAxisV, baseSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
					
					m_pCanvas.vertex(pt.x, pt.y, pt.z);

					moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
					moveByVector3D(pt, m_pArrowAxisV, - baseSize * 2, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);				
			}
			m_pCanvas.endShape();
			
			// Restore the default weight, since the unit markers were drawn at weight 2.
			canvasStrokeWeight(1);
		}
	}
	
	/**
	 * This class is used to represent and hold data of polar hot spots, described
	 * by azimuth and altitude angles.
	 * 
	 * Polar hotspots can be defined with either an existing PVector, or with
	 * x, y, z values.
	 */
	public class HotSpotPolar3D extends BaseHotSpot3D<HotSpotPolar3D>
	{
		/**
		 * Returns this hotspot as its own type, for chaining setters.
		 */
		@Override
		protected HotSpotPolar3D getThis() { return this; }

		/**
		 * Constructs a polar hot spot whose vector is given by x, y, z values. 
		 * 
		 * @param x The x component of the polar vector. 
		 * @param y The y component of the polar vector. 
		 * @param z The z component of the polar vector. 
		 */
		public HotSpotPolar3D(float x, float y, float z)
		{
			// Base initialisation runs first. The fields below then overwrite any defaults it set.
			super();

			// Create dummy plane objects for plane initialisation
			m_pRotationPlane = new Plane3D();	
			// Both helper objects are created up front, so later calculations never see them null.
			m_pPolarMatrix = new PolarMatrix3D();	
			
			//Initialise flags
			m_bIsDynamic = false;
			m_bIsEditable = true;
			
			//Clear private variables
			m_pVector = null;
			m_apInnerTicks = null;
			m_apOuterTicks = null;
			
			// Create the polar vector with x, y, z values
			m_pVector = new PVector(x, y, z);		
		}

		/**
		 * Constructs a polar hot spot using an existing vector. 
		 * 
		 * @param vector The polar vector, or null to leave it unset. 
		 */
		public HotSpotPolar3D(PVector vector)
		{
			super();

			// Create dummy plane objects for plane initialisation
			m_pRotationPlane = new Plane3D();	
			m_pPolarMatrix = new PolarMatrix3D();	

			//Initialise flags
			m_bIsDynamic = false;
			m_bIsEditable = true;
			
			//Clear private variables
			m_pVector = null;
			m_apInnerTicks = null;
			m_apOuterTicks = null;
			
			// Assign the 3D vector
			if (vector != null) m_pVector = vector;
		}

		/**
		 * Constructs a polar hot spot whose vector points along the x axis. 
		 */
		public HotSpotPolar3D()
		{
			// With no argument, the vector defaults to the unit x axis (1, 0, 0).
			super();

			// Create dummy plane objects for plane initialisation
			m_pRotationPlane = new Plane3D();	
			m_pPolarMatrix = new PolarMatrix3D();	

			//Initialise flags
			m_bIsDynamic = false;
			m_bIsEditable = true;
			
			//Clear private variables
			m_pVector = null;
			m_apInnerTicks = null;
			m_apOuterTicks = null;
			
			// Assign the 3D vector
			m_pVector = new PVector(1, 0, 0);
		}


		/**
		 * Contains a normalised copy of the polar (hotspot) vector.
		 */		
		protected PVector m_pVectorNormalised = new PVector();

		/**
		 * This variable represents the arrow axis vector aligned with
		 * the V axis of the active plane. 
		 */
		protected PVector m_pArrowAxisV = null;
		
		/**
		 * This variable represents the arrow axis vector for azimuth rotations.
		 */
		protected PVector m_pArrowAxisAzi = null;
		
		/**
		 * This variable represents the arrow axis vector for altitude rotations.
		 */
		protected PVector m_pArrowAxisAlt = null;
		
		/**
		 * This variable holds the azimuth angle of the polar vector.
		 */
		protected float m_fAzimuthAngle = 0;

		/**
		 * For interactive polar hotspots, this variable holds the azimuth angle of the
		 * hotspot at the start of a drag.
		 */
		protected float m_fAzimuthOnStartDrag = 0;
		
		/**
		 * This variable holds the altitude angle of the polar vector.
		 */
		protected float m_fAltitudeAngle = 0;
		
		/**
		 * For interactive polar hotspots, this variable holds the altitude angle of the
		 * hotspot at the start of a drag.
		 */
		protected float m_fAltitudeOnStartDrag = 0;		

		/**
		 * Model plane of rotation for polar hot spots.
		 */
		protected Plane3D m_pRotationPlane;

		/**
		 * Polar matrix used to convert between standard cartesian XYZ and polar RTP coordinates.
		 */
		protected PolarMatrix3D m_pPolarMatrix;

		/**
		 * True if arrow axes needs to be recalculated on every draw loop.
		 */
		protected boolean m_bIsDynamic;
		
		/**
		 * True if the polar vector is not fixed, so that it can be adjusted by the user.
		 */
		protected boolean m_bIsEditable;
		
		/**
		 * Vector from origin to polar point.
		 */
		protected PVector m_pVector;

		private PVector[] m_apInnerTicks;
		private PVector[] m_apOuterTicks;
		
		/**
		 * Getters and setters for the dynamic and editable flags.
		 */
		public boolean getIsDynamic() { return m_bIsDynamic; }
		/**
		 * The setters return getThis() so calls can be chained on the concrete hotspot type.
		 */
		public HotSpotPolar3D setIsDynamic(boolean dynamic) { m_bIsDynamic = dynamic; return getThis(); }

		public boolean getIsEditable() { return m_bIsEditable; }
		public HotSpotPolar3D setIsEditable(boolean editable) { m_bIsEditable = editable; return getThis(); }

		public PVector getVector() { return m_pVector; }
		public HotSpotPolar3D setVector(PVector vector)   { m_pVector = vector; return getThis(); }   

		public float getAbsoluteAzimuthAngle() { return m_fAzimuthAngle; }
		/**
		 * The relative angle is the change since the drag started. For example, a current angle of
		 * 1.2 and a start angle of 0.5 give 0.7.
		 */
		public float getRelativeAzimuthAngle() { return m_fAzimuthAngle - m_fAzimuthOnStartDrag; }

		protected float getAbsoluteAltitudeAngle() { return m_fAltitudeAngle; }
		public float getRelativeAltitudeAngle() { return m_fAltitudeAngle - m_fAltitudeOnStartDrag; }


		/**
		 * Calculates the degree of snapping to apply. The further away from the model position
		 * the pointer is, the smaller the angle will be.
		 * 
		 * @param pointerPos The pointer position.
		 * @return The snap angle in radians.
		 */
		protected float calculateAngleSnapByDistance(PVector pointerPos)
		{
			float baseSize = HotSpotManager.getAxisArrowSize();
			float distanceToCenter =  m_pModelPosition.dist(pointerPos);
			
			// The thresholds lie at 8, 20, 30 and 40 times the base size, and the snap shrinks at
			// each step outward, so finer control comes from dragging farther away. For example, a
			// base size of 5 and a distance of 60 fall below 100, which gives the second value.
			if (distanceToCenter < baseSize * 8) return 0.2617994f;
			else if (distanceToCenter < baseSize * 20) return 0.08726647f;
			else if (distanceToCenter < baseSize * 30) return DEG_TO_RAD;
			else if (distanceToCenter < baseSize * 40) return 0.0017453294f;
			else return 0.00017453294f;
		}

		/**
		 * Stores the current model position and recalculates the axis vectors.
		 */
		@Override
		public void initialise()
		{
			//Copy model position to previous position
			m_pPreviousPosition.set(m_pModelPosition);
			
			// Re-calculate the axis vectors
			calculateAxisVectors();
		}

		/**
		 * Recalculates the azimuth and altitude angles, the arrow axis vectors and
		 * the active pick plane of the hotspot.
		 */
		protected void calculateAxisVectors()
		{
			//Calculate rotation axis
			if (m_pVector == null)
			{
				// With no vector, existing axes are kept and only missing ones get defaults. The V
				// arrow then follows the azimuth axis.
				if (m_pArrowAxisAzi == null) m_pArrowAxisAzi = new PVector(0, 1, 0);
				if (m_pArrowAxisAlt == null) m_pArrowAxisAlt = new PVector(0, 0, 1);
				m_pVectorNormalised.set(1, 0, 0);
				m_pArrowAxisV = m_pArrowAxisAzi;
				return;
			}
			
			//If hotspot is in moved status, then keep axis vectors the same as when 
			//they were initially taken out during the move event
			if (m_eStatus != HOTSPOT_STATUS.Moved)	
			{
				// A near-zero vector is replaced by the x axis, so that normalising never divides
				// by a vanishing length.
				if (m_pVector.mag() < Epsilon) m_pVectorNormalised.set(1, 0, 0);
				else m_pVectorNormalised.set(m_pVector);
				m_pVectorNormalised.normalize();
				
				// Near the poles, crossing with the z axis gives an almost zero vector. Fixed axes
				// are used there instead of computed ones.
				if (abs(m_pVectorNormalised.z) < 0.9999f)
				{
					//Calculate the initial altitude and azimuth angles
					m_fAltitudeAngle = altitude3D(m_pVectorNormalised);
					m_fAzimuthAngle = azimuth3D(m_pVectorNormalised);	
					
					//Calculate the vertical arrow axis (normal to the plane of rotation polar hotspots)
					PVector vert = new PVector(0, 0, 1);
					// The azimuth axis is the normal cross z. It lies horizontal and perpendicular
					// to the vector, and the altitude axis is perpendicular to both.
					m_pArrowAxisAzi = m_pVectorNormalised.cross(vert);
					
					//Calculate the horizontal arrow axis (axis of elevation rotation polar hotspots)
					m_pArrowAxisAlt = m_pVectorNormalised.cross(m_pArrowAxisAzi);
					
					//Reverse the direction of the axis arrow
					m_pArrowAxisAzi.normalize();
					// Each axis is normalised before it is negated, so both end up as unit vectors
					// pointing the opposite way.
					m_pArrowAxisAzi.mult(-1);
					m_pArrowAxisAlt.normalize();
					m_pArrowAxisAlt.mult(-1);
				}
				else
				{
					// A vector pointing down gets azimuth PI. A vector pointing up, including one
					// with z exactly at the threshold, gets azimuth 0.
					if (m_pVectorNormalised.z < -Epsilon)
					{
						m_pArrowAxisAzi = new PVector(0, -1, 0);
						m_pArrowAxisAlt = new PVector(-1, 0, 0);
						m_fAltitudeAngle = altitude3D(m_pVectorNormalised);
						m_fAzimuthAngle = PConstants.PI;
					}
					else
					{
						m_pArrowAxisAzi = new PVector(0, 1, 0);
						m_pArrowAxisAlt = new PVector(-1, 0, 0);
						m_fAltitudeAngle = altitude3D(m_pVectorNormalised);
						m_fAzimuthAngle = 0;
					}
				}
				
				//Calculate the perpendicular active pick plane
				PVector directionToCamera = new PVector();
				PVector cameraPosition = View.getCameraPosition();
				// In perspective the view direction runs from the hotspot to the camera. Otherwise
				// the camera position itself is used as the direction.
				if (View.isPerspectiveView())
					directionToCamera.set(
							cameraPosition.x - m_pModelPosition.x,	
							cameraPosition.y - m_pModelPosition.y,	
							cameraPosition.z - m_pModelPosition.z);
				else directionToCamera.set(cameraPosition.x, cameraPosition.y, cameraPosition.z);
				
				// angleBetween lies in 0..PI. Folding the result into 0..HALF_PI makes an axis and
				// its negation count the same.
				float vertAngle = abs(PVector.angleBetween(m_pArrowAxisAlt, directionToCamera));
				float horzAngle = abs(PVector.angleBetween(m_pArrowAxisAzi, directionToCamera));
				if (vertAngle > PConstants.HALF_PI) vertAngle = PConstants.PI - vertAngle;
				if (horzAngle > PConstants.HALF_PI) horzAngle = PConstants.PI - horzAngle;
	
				// The axis closer to the view direction becomes the pick plane normal, so the
				// plane faces the camera as much as possible. The other axis drives the V arrow.
				if (vertAngle < horzAngle)
				{
					//Set the active pick plane along the altitude axis vector, and the arrow axis along the xy vector  
					HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pArrowAxisAlt);
					m_pArrowAxisV = m_pArrowAxisAzi;
				}
				else
				{
					//Set the active pick plane along the xy vector, and the arrow axis along the altitude axis vector
					HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pArrowAxisAzi);
					m_pArrowAxisV = m_pArrowAxisAlt;
				}
			}
			else 
			{
				// During a move, only active axes 4 and 2 re-derive the pick plane. Any other
				// value leaves both the plane and m_pArrowAxisV as they were.
				if (HotSpotManager.getActiveAxisArrows() == 4)
				{
					//Set the active pick plane along the altitude axis vector, and the arrow axis along the xy vector  
					HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pArrowAxisAlt);
					m_pArrowAxisV = m_pArrowAxisAzi;
				}
				else if (HotSpotManager.getActiveAxisArrows() == 2)
				{
					//Set the active pick plane along the xy vector, and the arrow axis along the altitude axis vector
					HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pArrowAxisAzi);
					m_pArrowAxisV = m_pArrowAxisAlt;
				}				
			}
		}

		/**
		 * Turns the polar vector by the angle that the pointer sweeps about the model position,
		 * in the plane of rotation, from the drag start point. The azimuth arrow (4) drives the
		 * azimuth and the altitude arrow (2) the altitude; the model position does not move.
		 * 
		 * @param newPos Receives the model position.
		 * @return False when no arrow is active or the vector cannot be edited.
		 */
		@Override
		public boolean calculateNewPosition(PVector newPos)
		{
			newPos.set(m_pModelPosition);
			int activeArrow = HotSpotManager.getActiveAxisArrows();
			if (m_pVector == null || !m_bIsEditable || (activeArrow != 2 && activeArrow != 4)) return false;

			PVector pointerPos = m_pInteractiveSelection.getPickPointOnPlane(m_pRotationPlane);
			PVector crossProduct = new PVector();
			float angle = angleBetweenPoints3D(m_pModelPosition, HotSpotManager.m_pStartDragPoint, pointerPos, crossProduct);
			float snap = calculateAngleSnapByDistance(pointerPos);

			if (activeArrow == 4)
			{
				// A turn about the altitude axis moves the vector towards the azimuth arrow.
				if (crossProduct.dot(m_pArrowAxisAlt) < 0) angle = -angle;
				m_fAzimuthAngle = snapTo(wrapAngleAtPI(m_fAzimuthOnStartDrag + angle), snap);
			}
			else
			{
				// A turn about the azimuth axis moves the vector down, away from the altitude arrow.
				if (crossProduct.dot(m_pArrowAxisAzi) > 0) angle = -angle;
				m_fAltitudeAngle = constrain(snapTo(m_fAltitudeOnStartDrag + angle, snap), -HALF_PI, HALF_PI);
			}

			// convert the polar angles back to the cartesian vector, keeping its length
			m_pPolarMatrix.set(m_fAzimuthAngle, m_fAltitudeAngle);
			m_pPolarMatrix.rotate(new PVector(m_pVector.mag(), 0, 0), Origin, m_pVector);
			return true;
		}

		/**
		 * Hit tests the handle at the tip of the direction line. Pressing it starts a turn of
		 * the angle whose arrow lies in the active pick plane: azimuth (4) or altitude (2).
		 */
		@Override
		public int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY)
		{
			calculateAxisVectors();
			if (pointerEvent == EVENT.POINTER_PRESSED)
			{
				// Pressing the pointer records the angles that the drag is measured from.
				m_fAzimuthOnStartDrag = m_fAzimuthAngle;
				m_fAltitudeOnStartDrag = m_fAltitudeAngle;
			}
			if (m_pVector == null || !m_bIsEditable) return HotSpotManager.setActiveAxisArrows(0);

			float baseSize = 2 * HotSpotManager.getAxisArrowSize();
			HotSpotManager.m_pStartDragPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, HotSpotManager.m_pActivePickPlane));
			PVector tip = moveByVector3D(m_pModelPosition, m_pVector.copy().normalize(), 5 * baseSize, null);
			if (HotSpotManager.m_pStartDragPoint.dist(tip) < 2.5f * baseSize)
			{
				m_pRotationPlane.set(HotSpotManager.m_pActivePickPlane);
				return HotSpotManager.setActiveAxisArrows((m_pArrowAxisV == m_pArrowAxisAzi) ? 4 : 2);
			}
			return HotSpotManager.setActiveAxisArrows(0);
		}

		/**
		 * Draws the direction line with its turning arrows at the tip and, while an angle is
		 * being turned, a ring of ticks in the plane of rotation.
		 */
		@Override
		public void drawAxisArrows()
		{
			if (m_pVector == null) return;
			if (m_bIsDynamic || m_pArrowAxisV == null) calculateAxisVectors();

			float baseSize = 2 * HotSpotManager.getAxisArrowSize();
			float radius = 5 * baseSize;
			int activeArrow = HotSpotManager.getActiveAxisArrows();
			PVector direction = m_pVector.copy().normalize();
			PVector tip = moveByVector3D(m_pModelPosition, direction, radius, null);

			pushStyle();
			canvasStrokeWeight(1);
			m_pCanvas.stroke(DisplaySettings.getOutlineColor());
			drawArrow3D(m_pModelPosition, tip, baseSize);

			// the turning arrows, either side of the tip
			m_pCanvas.stroke((activeArrow == 2 || activeArrow == 4) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
			drawArrow3D(tip, moveByVector3D(tip, m_pArrowAxisV, 2 * baseSize, null), baseSize);
			drawArrow3D(tip, moveByVector3D(tip, m_pArrowAxisV, -2 * baseSize, null), baseSize);

			if (m_eStatus == HOTSPOT_STATUS.Moved && (activeArrow == 2 || activeArrow == 4))
			{
				// ticks every 10 degrees on the unit circle, the longer ones every 30 degrees
				if (m_apInnerTicks == null)
				{
					m_apInnerTicks = new PVector[36];
					m_apOuterTicks = new PVector[36];
					for (int i = 0; i < 36; i++)
					{
						float angle = i * TWO_PI / 36;
						float inner = (i % 3 == 0) ? 0.85f : 0.93f;
						m_apOuterTicks[i] = new PVector(cos(angle), sin(angle));
						m_apInnerTicks[i] = new PVector(inner * cos(angle), inner * sin(angle));
					}
				}
				// the ring lies in the plane of the vector at the drag start and the turning arrow
				m_pCanvas.stroke(DisplaySettings.getCursorColor());
				m_pCanvas.beginShape(LINES);
				PVector pt = new PVector();
				for (int i = 0; i < 36; i++)
				{
					moveByVector3D(m_pModelPosition, m_pVectorNormalised, m_apInnerTicks[i].x * radius, pt);
					moveByVector3D(pt, m_pArrowAxisV, m_apInnerTicks[i].y * radius, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
					moveByVector3D(m_pModelPosition, m_pVectorNormalised, m_apOuterTicks[i].x * radius, pt);
					moveByVector3D(pt, m_pArrowAxisV, m_apOuterTicks[i].y * radius, pt);
					m_pCanvas.vertex(pt.x, pt.y, pt.z);
				}
				m_pCanvas.endShape();
			}
			popStyle();
		}
	}

    public class HotSpotSpherical3D extends BaseHotSpot3D<HotSpotSpherical3D>
    {
        protected PVector m_pArrowAxisLng = new PVector();
        protected PVector m_pArrowAxisLat = new PVector();
        protected boolean m_bUpdateRequired = true;

        protected boolean m_bIsDynamic = false;

        /**
         * The centre of the sphere that the hot spot moves on, held by value.
         */
        protected PVector m_pCenter = new PVector();
        protected float m_fRadius = 0;
        protected float m_fLongitudeAngle = 0;
        protected float m_fLatitudeAngle = 0;
        protected float m_fLongitudeOnStartDrag = 0;
        protected float m_fLatitudeOnStartDrag = 0;

        @Override
        protected HotSpotSpherical3D getThis() { return this; }

        /**
         * A hot spot that moves on the sphere about the origin through its model position.
         */
        public HotSpotSpherical3D() { super(); }

        /**
         * A hot spot that moves on the sphere about the given centre through its model position.
         */
        public HotSpotSpherical3D(PVector center)
        {
            super();
            m_pCenter.set(center);
        }

        public PVector getCenter() { return m_pCenter; }

        @Override
        public void initialise()
        {
            m_pPreviousPosition.set(m_pModelPosition);
            calculateAxisVectors();
        }

        /**
         * Recalculates the radius, longitude and latitude of the model position about the
         * centre, the arrow axes along which they grow, and the active pick plane, which touches
         * the sphere at the model position.
         */
        protected void calculateAxisVectors()
        {
            PVector radial = PVector.sub(m_pModelPosition, m_pCenter);
            m_fRadius = radial.mag();
            // A hot spot on the centre is treated as lying straight above it.
            if (m_fRadius < Epsilon) radial.set(0, 0, 1);
            m_fLongitudeAngle = azimuth3D(radial);
            m_fLatitudeAngle = altitude3D(radial);
            m_pArrowAxisLng.set(-sin(m_fLongitudeAngle), cos(m_fLongitudeAngle), 0);
            m_pArrowAxisLat.set(-sin(m_fLatitudeAngle) * cos(m_fLongitudeAngle), -sin(m_fLatitudeAngle) * sin(m_fLongitudeAngle), cos(m_fLatitudeAngle));
            HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, radial);
            m_bUpdateRequired = false;
        }

        /**
         * Sets result to the point of the sphere under the canvas point x, y, or where the pick
         * ray passes closest to it.
         */
        protected PVector pickOnSphere(int x, int y, PVector result)
        {
            m_pInteractiveSelection.calculatePickRay(x, y);
            PVector start = m_pInteractiveSelection.getStartPos();
            PVector end = m_pInteractiveSelection.getEndPos();
            if (!intersectSphere3D(start, end, m_pCenter, m_fRadius, true, result))
                tangentToSphere3D(start, end, m_pCenter, m_fRadius, result);
            return result;
        }

        /**
         * Moves the hot spot over its sphere by the longitude and latitude that the pointer has
         * moved from the drag start point: the longitude arrow (1) changes only the longitude,
         * the latitude arrow (2) only the latitude, and the handle (3) or the hot spot itself
         * both.
         */
        @Override
        public boolean calculateNewPosition(PVector newPos)
        {
            PVector pointerPos = pickOnSphere(m_pApplet.mouseX, m_pApplet.mouseY, new PVector());
            PVector startPos = HotSpotManager.m_pStartDragPoint;
            float angleSnap = HotSpotManager.keyboardModifiedAngleSnap();
            float lng = m_fLongitudeOnStartDrag;
            float lat = m_fLatitudeOnStartDrag;
            if (HotSpotManager.getActiveAxisArrows() != 2)
                lng = snapTo(wrapAngleAtPI(lng + wrapAngleAtPI(azimuthToPoint3D(m_pCenter, pointerPos) - azimuthToPoint3D(m_pCenter, startPos))), angleSnap);
            if (HotSpotManager.getActiveAxisArrows() != 1)
                lat = constrain(snapTo(lat + altitudeToPoint3D(m_pCenter, pointerPos) - altitudeToPoint3D(m_pCenter, startPos), angleSnap), -HALF_PI, HALF_PI);
            sphericalToCartesian3D(m_pCenter, lng, lat, m_fRadius, newPos);
            m_bUpdateRequired = true;
            return true;
        }

        /**
         * Hit tests the handle (3), the longitude arrow (1) and the latitude arrow (2), which lie
         * in the plane touching the sphere at the model position.
         */
        @Override
        public int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY)
        {
            if (m_bUpdateRequired) calculateAxisVectors();
            if (pointerEvent == EVENT.POINTER_PRESSED)
            {
                // Pressing the pointer records the angles that the drag is measured from.
                m_fLongitudeOnStartDrag = m_fLongitudeAngle;
                m_fLatitudeOnStartDrag = m_fLatitudeAngle;
            }
            pickOnSphere(pointerX, pointerY, HotSpotManager.m_pStartDragPoint);

            PVector picked = m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, HotSpotManager.m_pActivePickPlane);
            float arrowWidth = 2 * HotSpotManager.getAxisArrowSize();
            PVector pt = new PVector();
            // the handle square spans 1.5 to 3.5 arrow widths along both axes
            moveByVector3D(m_pModelPosition, m_pArrowAxisLng, 2.5f * arrowWidth, pt);
            moveByVector3D(pt, m_pArrowAxisLat, 2.5f * arrowWidth, pt);
            if (picked.dist(pt) < 1.65f * arrowWidth) return HotSpotManager.setActiveAxisArrows(3);
            moveByVector3D(m_pModelPosition, m_pArrowAxisLng, 4 * arrowWidth, pt);
            if (picked.dist(pt) < 2.5f * arrowWidth) return HotSpotManager.setActiveAxisArrows(1);
            moveByVector3D(m_pModelPosition, m_pArrowAxisLat, 4 * arrowWidth, pt);
            if (picked.dist(pt) < 2.5f * arrowWidth) return HotSpotManager.setActiveAxisArrows(2);
            return HotSpotManager.setActiveAxisArrows(0);
        }

        /**
         * Draw the hot spot on the canvas <br>
         * This method draws the longitude and latitude arrows, the rotation
         * handle and the outline of the hot spot.
         */
        @Override
        public void drawAxisArrows()
        {
            // Axis vectors are rebuilt every frame for a dynamic hot spot, and otherwise only
            // while m_bUpdateRequired is set. Every vertex below is placed along these two
            // vectors, so stale ones would draw the arrows in the wrong orientation.
            if (m_bIsDynamic || m_bUpdateRequired)
            {
                calculateAxisVectors();
            }

            // One scratch point is reused for every shape. It is reset to m_pModelPosition before
            // each shape, so the offsets below are measured from the hot spot centre.
            PVector pt = new PVector();

            // An arrow is hidden only when all three hold: m_bShowOnlySelectedArrowOnMove is set,
            // the status is Moved, and the active axis is not this one. Active axis codes here are
            // 1 for longitude, 2 for latitude, 3 for the rotation handle and 0 for none.
            boolean showArrowLng = (m_bShowOnlySelectedArrowOnMove == false
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved))
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 1);
            boolean showArrowLat = (m_bShowOnlySelectedArrowOnMove == false
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved))
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 2);

            float fMinArrowWidth = lib3D.this.HotSpotManager
                    .getAxisArrowSize();
            // The filled shapes use twice the manager's arrow size. The outline chevrons further
            // down use the base size fMinArrowWidth.
            float fArrowWidth = fMinArrowWidth * 2f;

            lib3D.this.m_pCanvas.noStroke();

            // Lng
            if (showArrowLng)
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 1 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // Each moveByVector3D call writes back into pt, so the offsets add up from one
                // vertex to the next. Reordering or dropping a move shifts every later vertex.
                // With a = fArrowWidth and coordinates as (lng, lat), the points are: tip (5a,0),
                // then (2a,a), (2a,-a), (4a,-a), (4a,-2a), (6a,0), (4a,2a), (4a,a), (2a,a).
                pt.set(this.m_pModelPosition);
                // A TRIANGLE_FAN fans every triangle out from vertex 1, the tip. The rest of the
                // outline must therefore stay in order around it.
                lib3D.this.m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisLng, 5f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, -3f * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                moveByVector3D(pt, m_pArrowAxisLat, -2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 5
                // ---
                moveByVector3D(pt, m_pArrowAxisLng, 2 * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 6
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 9
                lib3D.this.m_pCanvas.endShape();
            }

            // Lat
            if (showArrowLat)
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 2 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // This mirrors the longitude arrow with the axes swapped. The tip lands at (0,5a)
                // in (lng, lat), with a = fArrowWidth.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisLat, 5f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLat, -3f * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                moveByVector3D(pt, m_pArrowAxisLng, -2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 5
                // ---
                moveByVector3D(pt, m_pArrowAxisLat, 2 * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 6
                moveByVector3D(pt, m_pArrowAxisLat, -(2f * fArrowWidth), pt);
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLat, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 9
                lib3D.this.m_pCanvas.endShape();
            }

            // Rotation handle
            if (!m_bShowOnlySelectedArrowOnMove
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved)
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 3))
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 3 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // The filled handle is a square of side 2a, set diagonally off the centre. With a
                // = fArrowWidth its corners in (lng, lat) are (1.5a,1.5a), (3.5a,1.5a),
                // (3.5a,3.5a) and (1.5a,3.5a). QUADS needs exactly four vertices per quad.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.QUADS);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.5f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 1.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 2f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.endShape();

                lib3D.this.canvasStrokeWeight(1);
                if (lib3D.this.HotSpotManager.getActiveAxisArrows() == 3)
                    lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                            .getHiliteColor());
                else
                    lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                            .getCursorColor());

                pt.set(this.m_pModelPosition);
                // LINES joins vertices in pairs, 1-2 and 3-4. Vertex 2 is emitted twice so the
                // second segment starts where the first one ends.
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 1.f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 0.5f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 0.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLat, -(1.5f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }

            // Hot spot outline

            if (lib3D.this.HotSpotManager.getActiveAxisArrows() == 3
                    || (lib3D.this.HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus
                    .greaterThanOrEqual(libVars.HOTSPOT_STATUS.Selected)))
            {
                lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                        .getHiliteColor());
            }
            else
            {
                lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                        .getCursorColor());
            }

            lib3D.this.m_pCanvas.noFill();

            // The outline is a square of side 2a centred on the hot spot, with a = fArrowWidth.
            // Its corners run from (-a,-a) to (a,a) in (lng, lat).
            pt.set(this.m_pModelPosition);
            lib3D.this.m_pCanvas.beginShape(PConstants.QUADS);
            moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
            moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
            moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 2f, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
            moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2f, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
            moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
            lib3D.this.m_pCanvas.endShape();

            // Control points

            lib3D.this.canvasStrokeWeight(2);
            lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                    .getOutlineColor());

            if (showArrowLng)
            {
                // The chevron is built from two LINES segments that share the repeated vertex 2/3.
                // With w = fMinArrowWidth it runs (7w,-w) to (8w,0), then (8w,0) to (7w,w). It is
                // drawn only when the longitude arrow itself is shown.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, 7f * fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, -fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, -fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }

            if (showArrowLat)
            {
                // This is the latitude counterpart, again with w = fMinArrowWidth. It runs (-w,7w)
                // to (0,8w), then (0,8w) to (w,7w) in (lng, lat).
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, -fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, 7f * fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, -fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }
        }
    }

	/**
	 * A planar directional hot spot: it moves along one direction, which lies in its plane.
	 */
	public class HotSpotVector3D extends BaseHotSpot3D<HotSpotVector3D>
	{
		/**
		 * The normalised direction of movement.
		 */
		protected PVector m_pDirection = new PVector(1, 0, 0);

		/**
		 * The normal of the plane, through the model position, in which the pointer is picked.
		 */
		protected PVector m_pSurfaceNormal = new PVector(0, 0, 1);

		@Override
		protected HotSpotVector3D getThis() { return this; }

		/**
		 * A hot spot that moves along the X axis, in the XY plane.
		 */
		public HotSpotVector3D() { super(); }

		/**
		 * A hot spot that moves along the direction, laid into the plane of the surface normal.
		 */
		public HotSpotVector3D(PVector direction, PVector surfaceNormal)
		{
			super();
			m_pSurfaceNormal.set(surfaceNormal);
			m_pSurfaceNormal.normalize();
			// remove any part of the direction along the normal
			m_pDirection.set(direction);
			m_pDirection.sub(PVector.mult(m_pSurfaceNormal, direction.dot(m_pSurfaceNormal)));
			m_pDirection.normalize();
		}

		@Override
		public void initialise()
		{
			m_pPreviousPosition.set(m_pModelPosition);
			HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pSurfaceNormal);
		}

		/**
		 * Moves the hot spot from its position at the drag start, along its direction, by the
		 * distance that the pointer has moved along it in the plane.
		 */
		@Override
		public boolean calculateNewPosition(PVector newPos)
		{
			PVector pointerPos = m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.m_pActivePickPlane);
			float distance = snapTo(PVector.sub(pointerPos, HotSpotManager.m_pStartDragPoint).dot(m_pDirection), HotSpotManager.m_fCoordinateSnap);
			moveByVector3D(m_pPreviousPosition, m_pDirection, distance, newPos);
			return true;
		}

		/**
		 * Hit tests the two arrow heads (1), at 4 arrow sizes either side of the model position.
		 */
		@Override
		public int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY)
		{
			float arrowSize = 2 * HotSpotManager.getAxisArrowSize();
			HotSpotManager.m_pActivePickPlane.calculateFromSurfaceNormal(m_pModelPosition, m_pSurfaceNormal);
			HotSpotManager.m_pStartDragPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, HotSpotManager.m_pActivePickPlane));
			float distance = abs(PVector.sub(HotSpotManager.m_pStartDragPoint, m_pModelPosition).dot(m_pDirection));
			if (distancePointToLine3D(HotSpotManager.m_pStartDragPoint, moveByVector3D(m_pModelPosition, m_pDirection, -5 * arrowSize, null), moveByVector3D(m_pModelPosition, m_pDirection, 5 * arrowSize, null)) < 1.5f * arrowSize
					&& abs(distance - 4 * arrowSize) < 1.5f * arrowSize)
				return HotSpotManager.setActiveAxisArrows(1);
			return HotSpotManager.setActiveAxisArrows(0);
		}

		/**
		 * Draws an arrow each way along the direction from the model position.
		 */
		@Override
		public void drawAxisArrows()
		{
			float arrowSize = 2 * HotSpotManager.getAxisArrowSize();
			pushStyle();
			canvasStrokeWeight(1);
			m_pCanvas.stroke((HotSpotManager.getActiveAxisArrows() == 1) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
			drawArrow3D(m_pModelPosition, moveByVector3D(m_pModelPosition, m_pDirection, 5 * arrowSize, null), arrowSize);
			drawArrow3D(m_pModelPosition, moveByVector3D(m_pModelPosition, m_pDirection, -5 * arrowSize, null), arrowSize);
			popStyle();
		}
	}
			
	/**
	 * The interactive pick ray under the pointer, running through a canvas point from the near
	 * plane to the far plane of the view.
	 */
	public class PickSelection extends HitTestRay3D
	{
		/**
		 * Sets the ray through the canvas point x, y, from the near plane to the far plane.
		 */
		public void calculatePickRay(int x, int y)
		{
			PVector nearPt = new PVector();
			PVector farPt = new PVector();
			View.canvasToModel(x, y, 0.0f, nearPt);
			View.canvasToModel(x, y, 1.0f, farPt);
			set(nearPt, farPt);
		}

		/**
		 * Returns the point of the plane that lies under the canvas point x, y.
		 */
		public PVector getPickPointOnPlane(int x, int y, Plane3D plane)
		{
			calculatePickRay(x, y);
			return getPointOnPlane(plane);
		}

		/**
		 * Returns the point of the plane that lies under the applet's pointer.
		 */
		public PVector getPickPointOnPlane(Plane3D plane)
		{
			return getPickPointOnPlane(m_pApplet.mouseX, m_pApplet.mouseY, plane);
		}

		/**
		 * Picks the Scene under the applet's pointer, with the hits sorted nearest first.
		 * @return The number of hits.
		 */
		public int pickSelect()
		{
			calculatePickRay(m_pApplet.mouseX, m_pApplet.mouseY);
			Scene.selectChildren(this);
			recalculateDistances();
			sortByDistance();
			return getHitCount();
		}
	}

	/**
	 * A plane <code>Ax + By + Cz + D = 0</code>. Axis is the principal plane that it lies
	 * closest to, as with {@link BoundingBox3D#Axis}.
	 */
	public class Plane3D
	{
		public float A = 0.0f;
		public float B = 0.0f;
		public float C = 1.0f;
		public float D = 0.0f;
		public PLANE_AXIS Axis = PLANE_AXIS.XY;

		public Plane3D() { }

		public Plane3D(float a, float b, float c, float d)
		{
			set(a, b, c, d, Axis);
			deriveAxis();
		}

		public void set(Plane3D plane)
		{
			set(plane.A, plane.B, plane.C, plane.D, plane.Axis);
		}

		public void set(float a, float b, float c, float d, PLANE_AXIS axis)
		{
			A = a;
			B = b;
			C = c;
			D = d;
			Axis = axis;
		}

		/**
		 * Sets the plane through the point, at right angles to the normal, which is normalised.
		 */
		public void calculateFromSurfaceNormal(PVector point, PVector normal)
		{
			PVector n = normal.copy().normalize();
			set(n.x, n.y, n.z, -n.dot(point), Axis);
			deriveAxis();
		}

		/**
		 * Sets the plane through three points, with its normal facing the side from which
		 * p1, p2, p3 wind anticlockwise.
		 * @return false, leaving the plane as it was, when the points lie on one line.
		 */
		public boolean calculateFromThreePoints(PVector p1, PVector p2, PVector p3)
		{
			PVector normal = crossProductAsNormalizedVector3D(p1, p2, p3, null);
			float angle = angleBetweenPoints3D(p1, p2, p3);
			if (normal.mag() < 0.5f || veryClose(angle, 0.0f) || veryClose(angle, PI)) return false;
			calculateFromSurfaceNormal(p1, normal);
			return true;
		}

		/**
		 * Intersects the line through start and end with the plane.
		 * @return false, leaving result as it was, when the line is parallel to the plane.
		 */
		public boolean intersect(PVector start, PVector end, PVector result)
		{
			if (veryClose(A * (end.x - start.x) + B * (end.y - start.y) + C * (end.z - start.z), 0.0f)) return false;
			intersectPlane3D(start, end, A, B, C, D, result);
			return true;
		}

		public boolean intersect(HitTestRay3D ray, PVector result)
		{
			return intersect(ray.m_pStartPos, ray.m_pEndPos, result);
		}

		/**
		 * Tests whether a point of the plane lies within the triangle v1, v2, v3, wound
		 * anticlockwise about the plane's normal.
		 */
		public boolean insideTriangle(PVector pt, PVector v1, PVector v2, PVector v3)
		{
			return insideTriangle3D(pt, new PVector(A, B, C), v1, v2, v3);
		}

		/**
		 * Tests whether two points lie on the same side of the plane.
		 */
		public boolean isSameSide(PVector p1, PVector p2)
		{
			return (A * p1.x + B * p1.y + C * p1.z + D >= 0.0f) == (A * p2.x + B * p2.y + C * p2.z + D >= 0.0f);
		}

		/**
		 * Sets Axis to the principal plane whose normal is nearest the plane's normal.
		 */
		protected void deriveAxis()
		{
			float max = abs(A);
			Axis = PLANE_AXIS.YZ;
			if (abs(B) > max) {
				Axis = PLANE_AXIS.XZ;
				max = abs(B);
			}
			if (abs(C) > max) {
				Axis = PLANE_AXIS.XY;
			}
		}
	}

	/**
	 * A rotation given by an azimuth about the Z axis and an altitude up from the XY plane. It
	 * turns the local +X axis to the direction of those angles, as the canvas rotations
	 * rotateZ(azimuth) and rotateY(-altitude) do.
	 */
	public class PolarMatrix3D
	{
		protected float m_fAzimuth = 0.0f;
		protected PMatrix3D m_pMatrix = new PMatrix3D();
		protected PMatrix3D m_pReverseMatrix = new PMatrix3D();

		public PolarMatrix3D() { }

		public PolarMatrix3D(float azimuth, float altitude)
		{
			set(azimuth, altitude);
		}

		/**
		 * The rotation that turns the local +Z axis onto the direction from -> to.
		 */
		public PolarMatrix3D(PVector from, PVector to)
		{
			set(azimuthToPoint3D(from, to), altitudeToPoint3D(from, to) - HALF_PI);
		}

		public void set(float azimuth, float altitude)
		{
			m_fAzimuth = azimuth;
			m_pMatrix.reset();
			m_pMatrix.rotateZ(azimuth);
			m_pMatrix.rotateY(-altitude);
			m_pReverseMatrix.set(m_pMatrix);
			m_pReverseMatrix.invert();
		}

		/**
		 * Rotates pt about the point about; result may be pt itself, or null for a new vector.
		 */
		public PVector rotate(PVector pt, PVector about, PVector result)
		{
			return rotate(m_pMatrix, pt, about, result);
		}

		/**
		 * Undoes {@link #rotate(PVector, PVector, PVector)}.
		 */
		public PVector rotateReverse(PVector pt, PVector about, PVector result)
		{
			return rotate(m_pReverseMatrix, pt, about, result);
		}

		/**
		 * Rotates pt about the vertical through the point about, by the azimuth alone.
		 */
		public PVector rotateAzi(PVector pt, PVector about, PVector result)
		{
			return rotateZ(pt, about, m_fAzimuth, result);
		}

		protected PVector rotate(PMatrix3D matrix, PVector pt, PVector about, PVector result)
		{
			PVector offset = matrix.mult(PVector.sub(pt, about), null);
			if (result == null) result = new PVector();
			result.set(offset.x + about.x, offset.y + about.y, offset.z + about.z);
			return result;
		}
	}

	//========================================================================
	// Public Class: Shape3D
	//========================================================================	
	public class Shape3D {
        protected int m_iShapeType = PConstants.POLYGON; 

		public Shape3D() { }

		public Shape3D(int shapeType) {
			setShapeType(shapeType);
		}

		public int getShapeType() {
			return m_iShapeType;
		}

		public Shape3D clone() {
			return new Shape3D().copyFrom(this);
		}

		/**
		 * Copies the shape type, flags, plane equation and texture, with copies of the vertices
		 * and texture coordinates of the given shape.
		 */
		public Shape3D copyFrom(Shape3D shape) {
			if (shape != null) {
				m_iShapeType = shape.m_iShapeType;
				m_pShapeFlags = (BitSet) shape.m_pShapeFlags.clone();
				VertexList.clear();
				for (Vertex3D vtx : shape.VertexList) {
					VertexList.add(vtx.clone());
				}
				TexCoordList.clear();
				for (PVector uv : shape.TexCoordList) {
					TexCoordList.add(uv.copy());
				}
				copyPlaneEqn(shape.m_pPlaneEqn);
				m_pTexture = shape.m_pTexture;
			}
			return this;
		}
		
		public Shape3D setShapeType(int iType) {
			switch(iType) {
			case 0:
			case POINTS:
			case LINES:
			case TRIANGLES:
			case TRIANGLE_STRIP:
			case TRIANGLE_FAN:
			case QUADS:
			case QUAD_STRIP:
			case POLYGON:
			case SPHERE:
			case LINE_STRIP:
			case LINE_LOOP:
				m_iShapeType = iType; 
				break;

			case PATH:
			case RECT:
			case ELLIPSE:
			case ARC:
			case BOX:
				// Types listed here are recognised but leave m_iShapeType unchanged, as does any
				// invalid type.
				PApplet.println("Shape type (" + iType + ") not yet implemented in setShapeType().");
				break;
				
			default:
				PApplet.println("Invalid hape type (" + iType + ") specified in setShapeType().");
			}
			return this;
		}
		
		public boolean isSurface() {
			// Surface types are the accepted values strictly between 5 and 50: 9, 10, 11, 17, 18,
			// 20 and 40.
			if((m_iShapeType > 5) && 
			   (m_iShapeType < 50)    ) { 
				return true; 
			}
			return false;
		}
		
		public boolean isOutline() {
			if (m_iShapeType == LINES || 
				m_iShapeType == LINE_STRIP || 
				m_iShapeType == LINE_LOOP    ) { 
				return true; 
			}
			return false;
		}
		
		/**
		 * Six flag bits, indices 0 to 5, one per getter/setter pair below.
		 */
		protected BitSet m_pShapeFlags = new BitSet(6);
		
		protected boolean isValidShapeFlag(final int iFlag) {
			if ( (iFlag >= 0) && (iFlag < 6) ) {
				return true;
			}
			return false;
		}

		public boolean getShapeSelectable() { 
			return !m_pShapeFlags.get(0);
		}
		
		public Shape3D setShapeSelectable(final boolean bFlag) {
			// Bit 0 stores "not selectable", so a fresh BitSet (all clear) makes every shape
			// selectable by default.
			m_pShapeFlags.set(0, !bFlag); 
			return this;
		}
			
		public boolean getShapePositionLocked() { 
			return m_pShapeFlags.get(1);
		}
		
		public Shape3D setShapePositionLocked(final boolean bFlag) {
			m_pShapeFlags.set(1, bFlag); 
			return this;
		}

		public boolean getShapeClosed() { 
			return m_pShapeFlags.get(2);
		}
		
		public Shape3D setShapeClosed(final boolean bFlag) {
			m_pShapeFlags.set(2, bFlag); 
			return this;
		}
		
		public boolean getHideOutline() { 
			return m_pShapeFlags.get(3);
		}
		
		public Shape3D setHideOutline(final boolean bFlag) {
			m_pShapeFlags.set(3, bFlag); 
			return this;
		}
		
		public boolean getHideSurface() { 
			return m_pShapeFlags.get(4);
		}
		
		public Shape3D setHideSurface(final boolean bFlag) {
			m_pShapeFlags.set(4, bFlag); 
			return this;
		}
		
		public boolean getFacesCamera() { 
			return m_pShapeFlags.get(5);
		}
		
		public Shape3D setFacesCamera(final boolean bFlag) {
			m_pShapeFlags.set(5, bFlag); 
			return this;
		}
		
		/**
		 * Offsets the first vertex along the plane normal and tests whether the camera is on the
		 * same side as that point. Non-planar or non-surface shapes always end up flagged as not
		 * facing the camera.
		 */
		protected boolean calcFacesCamera(PVector cameraPos) {
			boolean bFlag = false;
			if (isSurface() && isPlanar()) {
				PVector v = VertexList.get(0);
				float fLen = getRelativePointSize();
				PVector vNormal = new PVector(v.x + (m_pPlaneEqn.A * fLen), 
								 			  v.y + (m_pPlaneEqn.B * fLen), 
						 				      v.z + (m_pPlaneEqn.C * fLen) );
				bFlag = m_pPlaneEqn.isSameSide(cameraPos, vNormal);
			}
			setFacesCamera(bFlag);
			return bFlag;
		}
        
        public final ArrayList<PVector> TexCoordList = new ArrayList<PVector>();
        public final ArrayList<Vertex3D> VertexList = new ArrayList<Vertex3D>();
		
		public boolean validVertexIndex(final int iIndex) { 
			if (iIndex >= 0 && iIndex < VertexList.size()) {
				return true;
			}
			return false;
		}
		
		public boolean hasVertices() { 
			if (VertexList.size() > 0) {
				return true;
			}
			return false;
		}
		
		public int getVertexCount() { 
			return VertexList.size(); 
		}
		
		public Vertex3D getVertex(final int iIndex) {
			if (validVertexIndex(iIndex)) {
				return VertexList.get(iIndex);
			}
			return null; 
		}

		public Vertex3D getVertex_Safe(final int iIndex) {
			if (validVertexIndex(iIndex)) {
				return VertexList.get(iIndex);
			}
			// Returns a new origin vertex instead of null, so edits to it do not affect the shape.
			return new Vertex3D(0, 0, 0); 
		}

		public Shape3D reverse() {
			Collections.reverse(TexCoordList);
			// Both lists are reversed together so texture coordinates stay matched to their
			// vertices.
			Collections.reverse(VertexList);
			return this;
		}
		
		public Shape3D storeReferenceVectors() {
			int vCount = VertexList.size();
			Vertex3D vtx;
			for(int ii=0; ii<vCount; ++ii) {
				if((vtx = getVertex(ii)) != null) {
					vtx.setReferenceVector(new PVector(vtx.x, vtx.y, vtx.z));
		    	}
			}
			return this;
		}
		
		protected Plane3D m_pPlaneEqn = null;
		
		public Plane3D getPlaneEqn() { 
			return m_pPlaneEqn; 
		}
		
		public Shape3D setPlaneEqn(Plane3D plnEqn) {
			m_pPlaneEqn = plnEqn; 
			return this;
		}
		
		public Shape3D copyPlaneEqn(Plane3D plnEqn) {
			if (plnEqn == null) {
				m_pPlaneEqn = null;
			} else {
				if (m_pPlaneEqn == null) {
					m_pPlaneEqn = new Plane3D();
				}
				m_pPlaneEqn.set(plnEqn);
			}
			return this;
		}
		
		public boolean hasPlaneEqn() {
			if (m_pPlaneEqn != null) {
				return true;
			}
			return false;
		}

		public boolean calculatePlaneEqn() {
			boolean bPlanar = false;
			int vCount = 0;
			int ii = 0;

			switch(m_iShapeType) {
			case TRIANGLES:
			case TRIANGLE_STRIP:
			case TRIANGLE_FAN:
			case QUADS:
			case QUAD_STRIP:
			case POLYGON:
				vCount = VertexList.size();
				// Fewer than three vertices cannot define a plane, so any stored plane is dropped.
				if (vCount < 3) {
					if (m_pPlaneEqn != null) {
						m_pPlaneEqn = null; 
					}
					return false;
				}
				// Reuses the existing plane object when there is one, so callers holding it see
				// the new values.
				Plane3D planeEqn = (m_pPlaneEqn != null) ? m_pPlaneEqn : new Plane3D();
				PVector ptZero = VertexList.get(0); 
				PVector ptLast = VertexList.get(1);
				// Keeps vertex 0 fixed and walks the others until a triple gives a plane
				// (calculateFromThreePoints returning true), skipping collinear or duplicate
				// points. If every triple fails, the shape is treated as non-planar.
				for(ii=2; ii<vCount; ++ii) {
					PVector ptNext = VertexList.get(ii);
					if (planeEqn.calculateFromThreePoints(ptZero, ptLast, ptNext)) {
						bPlanar = true;
						break;
					}
					ptLast = ptNext;
				}
				m_pPlaneEqn = bPlanar ? planeEqn : null;
				return bPlanar;

			default:
				if (m_pPlaneEqn != null) {
					m_pPlaneEqn = null; 
				}
				return false;
			}
		}
        protected PImage m_pTexture = null;

		public PImage getTexture() { 
			return m_pTexture; 
		}

		public Shape3D setTexture(PImage imageMap) {
			m_pTexture = imageMap; 
			return this; 
		}
		
		public boolean isPlanar() {
			if (m_pPlaneEqn != null) {
				return true;
			}
			return false;
		}
		
		public PVector getSurfaceNormal(PVector vtxNrml) {
			if (vtxNrml == null) {    
				vtxNrml = new PVector();
			}
			if (isPlanar()) {
				// Uses the plane coefficients A, B, C as the normal.
				vtxNrml.set(m_pPlaneEqn.A, m_pPlaneEqn.B, m_pPlaneEqn.C); // copy to vtxNrml
			} else {
				// Non-planar shapes fall back to the +Z axis.
				vtxNrml.set(0, 0, 1); // (0,0,1) 
			}
			return vtxNrml;
		}
		
		public PVector getGeometricCenter(PVector vtxCtr) {
			if (vtxCtr == null) {    
				vtxCtr = new PVector();
			} else {
				// Reset before summing because the caller's vector is reused as the accumulator.
				vtxCtr.set(0, 0, 0);
			}

			float fCount = VertexList.size();
			// With no vertices the result stays at the origin rather than dividing by zero.
			if (fCount > 0) {
				for (PVector v : VertexList) {
					vtxCtr.x += v.x; 
					vtxCtr.y += v.y; 
					vtxCtr.z += v.z; 
				}
				vtxCtr.x /= fCount;
				vtxCtr.y /= fCount;
				vtxCtr.z /= fCount;
				return  vtxCtr;
			}
			return vtxCtr;
		}
			
		public void moveBy(float dx, float dy, float dz) {
			int vCount = this.getVertexCount();
			int i = 0;
			
			// A list entry that is the same object as an earlier one is moved only once. Without
			// this, a shared vertex would be shifted twice.
			Set<PVector> uniqueList = Collections.newSetFromMap(new IdentityHashMap<PVector, Boolean>());
			for (i=0; i< vCount; ++i) {
				PVector tmp = VertexList.get(i);
				if (uniqueList.add(tmp)) {
					tmp.add(dx, dy, dz);
				}
			}
			uniqueList.clear();
		}
		
		/**
		 * Returns the number of vertices lying within the relative point size of the ray. Each hit
		 * is recorded with its list index.
		 */
		protected int selectVertices(HitTestRay3D R, IGeometry gmtOwner) {
			int vCount = 0;
			int hitCount = 0;
			
			vCount = VertexList.size();
			if (R.checkGeometry(GEOM_FILTER.Vertices) && this.getShapeSelectable() && (vCount > 0)) {
				for (int i=0; i< vCount; ++i) {
					Vertex3D v = VertexList.get(i); 
					if (distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < getRelativePointSize()) {
						R.addHitVertex(i, gmtOwner, v);
						hitCount++;
					}
				}
			}
			return hitCount;
		}
		
		protected int selectShape(HitTestRay3D R, IGeometry gmtOwner) {
			PVector v, v1, v2;
			int ii = 0;
			int count = VertexList.size();

			// Closed and open outlines and points are tested here directly; every other type falls
			// through to intersectShape.
			if (R.checkGeometry(GEOM_FILTER.Facets) && this.getShapeSelectable() && (count > 0)) {
				switch (m_iShapeType) {
				case POINTS:
					for(ii=0; ii<count; ++ii) {
						v = VertexList.get(ii);
				        if(distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < getRelativePointSize()) { 
				        	R.addHitSurface(v, ii, gmtOwner, this);
				        	return 1; 
				        }
					}
					break;
					
				case LINES:
			    	// Test for intersection with line segment:
					for(ii=1; ii<count; ii+=2) { 
						v2 = VertexList.get(ii); 
						v1 = VertexList.get(ii - 1); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							R.addHitSurface(R.getPointOnLine(v1, v2), ii - 1, gmtOwner, this);
							return 1; // Line hit
						} 
					}
			    	break;
			    	
				case SPHERE:
					v = VertexList.get(0);
					// Points use three times the absolute point size as their hit radius; every
					// other type uses the relative size.
					if(distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < (3 * getAbsolutePointSize())) { 
						R.addHitSurface(v, 0, gmtOwner, this);
						return 1; // Point hit
					}
					break;

				case LINE_STRIP:
				case LINE_LOOP:
					v1 = VertexList.get(0);
					// Test for intersection with line segment:
					for(ii=1; ii<count; ++ii) { 
						v2 = VertexList.get(ii); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							// The segment index reported is that of the segment's first vertex (ii
							// - 1).
							R.addHitSurface(R.getPointOnLine(v1, v2), ii - 1, gmtOwner, this);
							return 1; // Line hit
						}
						v1 = v2;
					}
					// Test final line segment of the loop:
					if (m_iShapeType == LINE_LOOP && count > 1) {
						v2 = VertexList.get(0); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							// The closing segment of a loop reports count as its index, one past
							// the last vertex.
							R.addHitSurface(R.getPointOnLine(v1, v2), count, gmtOwner, this);
							return 1; // Line hit
						} 
					}
					break;

				default: 
					return intersectShape(R, gmtOwner);
				}
			}
			return 0;
		}
		
		protected int intersectShape(HitTestRay3D R, IGeometry gmtOwner) {
			int ii, iCount = 0;
			PVector ptIntr = new PVector(); 
				
			// Planar shapes take one plane hit and then test containment. The per-triangle loops
			// below run only when the shape is not planar.
			if (isPlanar()) {
				m_pPlaneEqn.intersect(R.m_pStartPos, R.m_pEndPos, ptIntr);
				if (insidePlanarSurface(ptIntr)) {
					R.addHitSurface(ptIntr, 0, gmtOwner, this);
					iCount++;
				}
				return iCount;
			}
			
			int vCount = VertexList.size();
			if (vCount > 2) {
				PVector v1, v2, v3;
				
			    switch(m_iShapeType) {
			    case TRIANGLES:
			        // Independent triangles: vertices 0-1-2, 3-4-5, ...; leftover vertices are
			        // ignored.
			        for(ii=0; ii<=vCount-3; ii+=3) {
			        	v1 = VertexList.get(ii); 
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
			        }
			        break;
			        
			    case TRIANGLE_STRIP:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
				        	// Odd-numbered strip triangles swap two vertices to keep a consistent
				        	// winding. For example, ii=3 tests (v1, v3, v2).
				        	if(ii % 2 == 0) {
								if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
									R.addHitSurface(ptIntr, ii, gmtOwner, this);
									iCount++;
								}
				        	} else {
								if(intersectTriangle3D(R, v1, v3, v2, ptIntr)) {
									R.addHitSurface(ptIntr, ii, gmtOwner, this);
									iCount++;
								}
				        	}
		                    v1 = v2; 
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case TRIANGLE_FAN:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        // Fan: vertex 0 stays as the hub, and each new vertex pairs with the
				        // previous one.
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
							if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
								R.addHitSurface(ptIntr, ii, gmtOwner, this);
				            	iCount++;
							}
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case QUADS:
			        // Quads: vertices ii..ii+3 are split into triangles (ii, ii+1, ii+2) and
			        // (ii+2, ii+3, ii).
			        for(ii=0; ii<=vCount-4; ii+=4) {
			        	v1 = VertexList.get(ii);
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
		                v2 = VertexList.get(ii+3);
						if(intersectTriangle3D(R, v3, v2, v1, ptIntr)) {
							R.addHitSurface(ptIntr, ii+2, gmtOwner, this);
							iCount++;
						}
			        }
			        break;
			        
			    case QUAD_STRIP:
					// Quad strip steps by 2. Each quad gives triangles (ii, ii+1, ii+2) and (ii+1,
					// ii+3, ii+2).
					for(ii=0; ii<=vCount-4; ii+=2) {
						v1 = VertexList.get(ii);
						v2 = VertexList.get(ii+1);
						v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
						v1 = VertexList.get(ii+3);
						if(intersectTriangle3D(R, v2, v1, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii+3, gmtOwner, this);
							iCount++;
						}
					}
			        break;
			        
			    default:
			        break;
			    }
			}
			return iCount;
		}
		
		/**
		 * Assumes m_pPlaneEqn is non-null; only called after isPlanar() succeeds.
		 */
		protected boolean insidePlanarSurface(PVector testPt) {
			int ii, vCount = 0;
			PVector v1, v2, v3;
			
			vCount = VertexList.size();
			if (vCount > 2) {
			    switch(m_iShapeType) {
			    case TRIANGLES:
			        for(ii=0; ii<=vCount-3; ii+=3) {
			        	v1 = VertexList.get(ii); 
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
			        }
			        break;
			        
			    case TRIANGLE_STRIP:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
				        	if(ii % 2 == 0) {
								if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
									return true;
								}
				        	} else {
								if(m_pPlaneEqn.insideTriangle(testPt, v1, v3, v2)) {
									return true;
								}
				        	}
		                    v1 = v2; 
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case TRIANGLE_FAN:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
							if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
								return true;
							}
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case QUADS:
			        for(ii=0; ii<=vCount-4; ii+=4) {
			        	v1 = VertexList.get(ii);
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
		                v2 = VertexList.get(ii+3);
						if(m_pPlaneEqn.insideTriangle(testPt, v3, v2, v1)) {
							return true;
						}
			        }
			        break;
			        
			    case QUAD_STRIP:
					for(ii=0; ii<=vCount-4; ii+=2) {
						v1 = VertexList.get(ii);
						v2 = VertexList.get(ii+1);
						v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
						v1 = VertexList.get(ii+3);
						if(m_pPlaneEqn.insideTriangle(testPt, v2, v1, v3)) {
							return true;
						}
					}
			        break;
			        
			    // Polygon test by summing the angles the edges subtend at testPt. Each angle's
			    // sign comes from which side its cross product lies on, relative to the first
			    // edge.
			    case POLYGON:
		            float fTheta = 0;  	// returned angle between the input vector and coface vector
				    float fSum = 0;    	// Summation
			    	PVector vr = new PVector(); 	// Reference vector perpendicular to coface
				    PVector vc = new PVector();  	// Closure vector perpendicular to coface
				    
				    v1 = VertexList.get(0);
				    for (ii = 0; ii < vCount; ii++) {
				        if(ii >= vCount-1) {
				            v2 = VertexList.get(0);
				        } else {
				            v2 = VertexList.get(ii+1);
				        }
				        fTheta = angleBetweenPoints3D(testPt, v1, v2);
						// An angle of pi means testPt lies on an edge, which counts as inside.
						if(veryClose(abs(fTheta), PApplet.PI)) {
							return true;
						}
						crossProductAsOffset3D(testPt, v1, v2, vc);
				        if(ii == 0) { 
				        	vr.set(vc); 
				        	fSum += fTheta;
				        } else if (m_pPlaneEqn.isSameSide(vr, vc)) {
	                        fSum += fTheta;
	                    } else {
	                    	// Angles on opposite sides of plane formed by 'v1' and 'v2' vectors
				            fSum -= fTheta; 
				        }
		                v1 = v2;  			
				    }

			    	fSum = abs(fSum);
			        // An inside point sums to about 2*pi, an outside one to about 0. The 0.99
			        // factor allows for float rounding.
			        if(fSum > PApplet.TWO_PI * 0.99) {
			        	return true;
			        }
			        break;
			        
			    default:
			        break;
			    }
			}
			return false;
		}
		
		protected void drawSurfaceNormal() {
			PVector vtxNrml;
			PVector ptCtr;
			if (isPlanar()) {
		    	vtxNrml = getSurfaceNormal(null);
		    	ptCtr = getGeometricCenter(null);
		        PVector v3 = new PVector(vtxNrml.x, vtxNrml.y, vtxNrml.z); 
		        // The arrow length is ten point sizes from the center, with a head of two point
		        // sizes.
		        v3.mult(10 * getRelativePointSize());
		        v3.add(ptCtr);
		        drawArrow3D(ptCtr, v3, 2 * getRelativePointSize());
			}
		}
		
		public void includeSurfaceNormal() {
			if (isPlanar()) {
				// Sends the plane normal to the canvas. It is meant to go before the vertices it
				// should apply to; nothing is sent for non-planar shapes.
				m_pCanvas.normal(m_pPlaneEqn.A, m_pPlaneEqn.B, m_pPlaneEqn.C);
			}
		}
        
        
        protected void drawDraftOutline()
        {
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            // Fewer than two vertices cannot form an edge, and a shape type of 0 means nothing is
            // drawn. The sketch outline uses its own test, which lets a single vertex through.
            if (iTotalCtrlPoints < 2 || this.m_iShapeType == 0)
                return;
            
            // Begin with separate line segments
            m_pCanvas.beginShape(PConstants.LINES);
            // The current point to plot
            PVector pCurrentPoint;
            // The prior point
            PVector pPriorPoint;
            // Now we iterate through the vertices creating edges for the given shape
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    // Starting at 1 and stepping by 2 pairs vertex i-1 with i. An odd trailing
                    // vertex is dropped; with 5 vertices the pairs are (0,1) and (2,3), and 4 is
                    // ignored.
                    for (int i = 1; i < iTotalCtrlPoints; i+=2)
                    {
                        pCurrentPoint = this.VertexList.get(i);
                        pPriorPoint = this.VertexList.get(i - 1);
                        drawExtendedDraftingLine3D(pCurrentPoint, pPriorPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    // Only complete triples are drawn, so 7 vertices give triangles 0-2 and 3-5,
                    // and vertex 6 is skipped.
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);
                        drawExtendedDraftingLine3D(point1, point2);
                        drawExtendedDraftingLine3D(point2, point3);
                        drawExtendedDraftingLine3D(point1, point3);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // The closed strip outlines only its boundary. It runs forwards along the odd
                    // vertices, then back along the even ones, and never draws the inner
                    // diagonals.
                    if (this.getShapeClosed())
                    {
                        // Closed tracing starts at vertex 1, so vertex 0 and the edges that touch
                        // it are only reached on the return pass.
                        pPriorPoint = this.VertexList.get(1);
                        // The bound is size-1 so the last vertex is left to the even/odd step
                        // below, which joins the two sides.
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // With an even count the last vertex is odd and ends the forward side.
                        // With 6 vertices the forward pass draws 1-3, then 3-5. The count is then
                        // lowered so the return pass starts at the last even index.
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            // Only the local count changes here, never VertexList. The return pass
                            // below relies on the reduced value.
                            --iTotalCtrlPoints;
                        }
                        // After the adjustment, index count-1 is always the last even vertex. With
                        // 6 vertices the count is now 5, so the pass starts at 4 and walks 4-2,
                        // then 2-0.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        // Starting at count-3 skips the start point itself, so the first edge
                        // joins two different even vertices.
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        // The open strip starts at vertex 0 and walks 0-1-3-5 along the odd side.
                        // Unlike the closed branch, it also turns back across the far end.
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // With an even count the last odd vertex closes the forward side. The
                        // prior point is carried over, so the return pass begins with an edge from
                        // it to the last even vertex.
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        // The pass starts at count-1, the last even vertex, so its first edge
                        // joins the two sides. It then steps back by 2 to vertex 0. With 5
                        // vertices it draws 3-4, 4-2, then 2-0.
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    // A fan needs a hub and at least two rim vertices to form any triangle.
                    if (iTotalCtrlPoints > 2)
                    {
                        // The start index picks whether vertex 0, the fan centre, is part of the
                        // traced path.
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        // For a closed fan the path starts at vertex 1, so vertex 0 is left out
                        // and only the rim between vertex 1 and the last vertex is drawn.
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // The surface outline needs at least two quads, since more than 7 means 8 or
                    // more. One quad, or a surface that is not planar, takes the per-quad branch
                    // that draws every edge.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        // The forward pass draws corners 0-1, then 1-2 for each quad. The prev
                        // point carries corner 2 into the next quad, so corner 2 of quad k is
                        // joined to corner 1 of quad k+1.
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i+2);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                        }
                    }
                    else
                    {
                        // Complete quads are drawn in 0-1-2-3-0 order. A trailing group of fewer
                        // than 4 vertices is ignored.
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            drawExtendedDraftingLine3D(corner1, top);
                            drawExtendedDraftingLine3D(top, corner2);
                            PVector bottom = this.VertexList.get(i+3);
                            drawExtendedDraftingLine3D(corner2, bottom);
                            drawExtendedDraftingLine3D(bottom, corner1);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // The closed quad strip draws only the odd side forwards and the even side
                    // backwards. It leaves out both end rungs, the edges that join each pair of
                    // vertices.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        // Odd vertices are joined from 1 up to the last odd index below the count.
                        // With 8 vertices this draws 1-3, 3-5 and 5-7.
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // The closed return pass starts at count-2, the last even vertex when the
                        // count is even, and walks down by 2 to vertex 0. This needs an even
                        // count; with an odd count these start points land on odd vertices.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        // The open quad strip starts at vertex 0, so the forward pass draws the
                        // first rung 0-1, then 1-3-5 along the odd side.
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Starting the return pass at count-1 joins the last odd vertex to the
                        // last even one, which is the closing rung. It then walks the even side
                        // back to vertex 0. With 8 vertices it draws 7-6, 6-4, 4-2, then 2-0.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and other closed shapes (i.e. default behavior)
                default:
                    // Every type not listed above is drawn as a polyline through all the vertices
                    // in order.
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawExtendedDraftingLine3D(pCurrentPoint, pPriorPoint);
                        }
                    }   break;
            }
            
            // Close the geometry
            m_pCanvas.endShape();
        }
        
        
        protected void drawSilhouetteOutline()
        {
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            // Same guard as the draft outline. Each edge here becomes two calls that extend it in
            // both directions.
            if (iTotalCtrlPoints < 2 || this.m_iShapeType == 0)
                return;
            
            // Begin with separate line segments
            m_pCanvas.beginShape(PConstants.LINES);
            // The current point to plot
            PVector pCurrentPoint;
            // The prior point
            PVector pPriorPoint;
            
            // Now we iterate through the vertices creating edges for the given shape
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    for (int i = 1; i < iTotalCtrlPoints; i+=2)
                    {
                        pCurrentPoint = this.VertexList.get(i);
                        pPriorPoint = this.VertexList.get(i - 1);
                        extendAndAddVertex(pPriorPoint, pCurrentPoint);
                        extendAndAddVertex(pCurrentPoint, pPriorPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);                        
                        // Each triangle edge is extended from both ends. The order of the six
                        // calls matches edges 1-2, 2-3 and 1-3 as in the draft outline.
                        extendAndAddVertex(point2, point1);
                        extendAndAddVertex(point1, point2);
                        extendAndAddVertex(point2, point3);
                        extendAndAddVertex(point3, point2);
                        extendAndAddVertex(point1, point3);
                        extendAndAddVertex(point3, point1);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // The edge sequence matches the draft outline for TRIANGLE_STRIP. Only the way
                    // each edge is emitted differs.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            // The count is lowered the same way as in the draft outline, so the
                            // return pass starts at the last even vertex.
                            --iTotalCtrlPoints;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    // Same fan tracing as the draft outline. Each rim edge is extended from both
                    // ends.
                    if (iTotalCtrlPoints > 2)
                    {
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // Same two-pass surface outline as the draft outline, including the need for
                    // at least 8 vertices.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                            prevPoint = this.VertexList.get(i+2);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                            prevPoint = this.VertexList.get(i);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                        }
                    }
                    else
                    {
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            extendAndAddVertex(corner1, top);
                            extendAndAddVertex(top, corner1);
                            extendAndAddVertex(top, corner2);
                            extendAndAddVertex(corner2, top);
                            PVector bottom = this.VertexList.get(i+3);
                            extendAndAddVertex(corner2, bottom);
                            extendAndAddVertex(bottom, corner2);
                            extendAndAddVertex(bottom, corner1);
                            extendAndAddVertex(corner1, bottom);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // Same quad strip path as the draft outline, with each edge extended from both
                    // ends.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and other closed shapes (i.e. default behavior)
                default:
                    // Here the extension order is the current vertex first, then the prior one,
                    // which is the reverse of the other cases. Both ends are still covered.
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
            }
            
            // Close the geometry
            m_pCanvas.endShape();
        }
        
        
        protected void drawSketchOutline()
        {            
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            if (iTotalCtrlPoints < 2 || this.m_iShapeType == 0)
                return;
            
            // Holds the current point to plot to
            PVector pCurrentPoint;
            // Holds the prior point
            PVector pPriorPoint;
            
            // Should we draw a line perpendicular to the surface normal?
            if (this.isSurface() && DisplaySettings.getShowSurfaceNormals())
                this.drawSurfaceNormal();
            
            // Now we iterate through the vertices creating edges for the given shape            
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    // The bound is size-1, so an odd trailing vertex is skipped here just as in
                    // the other outlines.
                    for (int i = 0; i < iTotalCtrlPoints - 1; i+=2)
                    {
                        pPriorPoint = this.VertexList.get(i);
                        pCurrentPoint = this.VertexList.get(i+1);
                        drawSketchLine3D(pPriorPoint, pCurrentPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);
                        drawSketchLine3D(point1, point2);
                        drawSketchLine3D(point2, point3);
                        // This triangle closes back to point1 going 3-1, where the draft outline
                        // draws 1-3. A sketch line may depend on direction.
                        drawSketchLine3D(point3, point1);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // Same boundary path as the draft outline, drawn with sketch lines. No
                    // beginShape/endShape pair is used here, since drawSketchLine3D is called on
                    // its own each time.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            --iTotalCtrlPoints;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    if (iTotalCtrlPoints > 2)
                    {
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // Same planar surface outline as the draft outline, which needs at least two
                    // quads.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i+2);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                        }
                    }
                    else
                    {
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            drawSketchLine3D(corner1, top);
                            drawSketchLine3D(top, corner2);
                            PVector bottom = this.VertexList.get(i+3);
                            drawSketchLine3D(corner2, bottom);
                            drawSketchLine3D(bottom, corner1);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // Same closed quad strip path as the draft outline. It leaves out the end
                    // rungs and assumes an even vertex count.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and line strips / loops
                case PConstants.POLYGON:
                case PConstants.LINE_STRIP:
                case PConstants.LINE_LOOP:
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // No rendering required
                default:
                    break;
            }
        }

        protected void drawOutline()
        {
            int iNumPoints = VertexList.size();
            Vertex3D vVertex = null;

            // A shape type of 0 means there is nothing to draw.
            if(iNumPoints < 1 || m_iShapeType == 0)
                return;

            if(isSurface() && DisplaySettings.getShowSurfaceNormals())
                drawSurfaceNormal();
            switch(m_iShapeType)
            {
                case PApplet.POINTS:
                case PApplet.LINES:
                case PApplet.TRIANGLES:
                    m_pCanvas.beginShape(m_iShapeType);
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    m_pCanvas.endShape();
                    break;

                case PApplet.TRIANGLE_STRIP:
                    m_pCanvas.beginShape();

                    // A triangle strip is outlined as a ring: odd indices along one side, then
                    // even indices back along the other. When closed, index 0 is left out and each
                    // side becomes its own closed loop.
                    vVertex = VertexList.get(0);
                    if(!getShapeClosed())
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    for(int ii = 1; ii < (iNumPoints - 1); ii+=2)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    // A closed strip ends the odd-index side as a separate loop here and begins a
                    // new shape for the even side below.
                    if(getShapeClosed())
                        m_pCanvas.endShape(PApplet.CLOSE);

                    // With an even count the last vertex has no odd partner in the loop above, so
                    // it is emitted here and the count drops by one so the return walk starts on
                    // an even index.
                    if(iNumPoints % 2 == 0)
                    {
                        vVertex = VertexList.get(iNumPoints - 1);
                        if(!getShapeClosed())
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        iNumPoints--; 
                    }
                    if(getShapeClosed())
                        m_pCanvas.beginShape();
                    // Walks back down the even indices to finish the boundary; for 6 points the
                    // count becomes 5 and this visits 4 and 2, while index 0 only appears at the
                    // start when the shape is open.
                    for(int ii = (iNumPoints - 1); ii > 0; ii -= 2)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    m_pCanvas.endShape(PApplet.CLOSE);
                    break;

                case PApplet.TRIANGLE_FAN:
                    if(iNumPoints > 2)
                    {
                        m_pCanvas.beginShape();

                        // A closed fan skips its first vertex, the centre, when outlining, as the
                        // dimensions below do.
                        int iStart = getShapeClosed() ? 1 : 0;

                        for(int ii = iStart; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        }
                        m_pCanvas.endShape(PApplet.CLOSE);
                    }
                    break;

                case PApplet.QUADS:
                    if(iNumPoints > 3)
                    {
                        // Planar quads with at least two quads (eight vertices) are outlined as
                        // one outer ring instead of separate quads. This assumes each quad's
                        // vertices 1 and 2 lie on one side and 3 and 0 on the other, so
                        // neighbouring quads share edges.
                        if(!isPlanar() || iNumPoints <= 7)
                        {
                            m_pCanvas.beginShape(PApplet.QUADS);

                            // Reads four vertices per step, so a vertex count that is not a
                            // multiple of four throws on the last partial quad.
                            for(int ii = 0; ii < iNumPoints; ii+=4)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 1);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 2);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 3);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape();
                        }
                        else
                        {
                            m_pCanvas.beginShape();

                            // The top edge runs forward through vertices 1 and 2 of each quad; the
                            // next loop returns through vertices 3 and 0 in reverse quad order to
                            // close the ring.
                            for(int ii = 0; ii < iNumPoints; ii+=4)
                            {
                                vVertex = VertexList.get(ii + 1);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 2);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            for(int ii = (iNumPoints - 4); ii >= 0; ii-=4)
                            {
                                vVertex = VertexList.get(ii + 3);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                    }
                    break;

                case PApplet.QUAD_STRIP:
                    if(iNumPoints > 3)
                    {
                        // A closed quad strip is drawn as two separate loops, one of odd and one
                        // of even indices; an open strip is one ring going forward over the evens
                        // and back over the odds.
                        if(getShapeClosed())
                        {
                            m_pCanvas.beginShape();
                            for(int ii = 1; ii < iNumPoints; ii+=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);

                            m_pCanvas.beginShape();
                            for(int ii = (iNumPoints - 2); ii >= 0; ii-=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                        else
                        {
                            m_pCanvas.beginShape();
                            for(int ii = 0; ii < iNumPoints; ii+=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            // Starting at the last index assumes an even count; with 8 points this
                            // visits 7, 5, 3, 1.
                            for(int ii = (iNumPoints - 1); ii >= 0; ii-=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                    }
                    break;

                case PApplet.POLYGON:
                case PApplet.LINE_STRIP:
                case PApplet.LINE_LOOP:
                    if(iNumPoints > 1)
                    {
                        m_pCanvas.beginShape();
                        for(int ii = 0; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        }
                        // LINE_STRIP is the only type in this group left open; POLYGON and
                        // LINE_LOOP are closed back to the first vertex.
                        if(m_iShapeType != PApplet.LINE_STRIP)
                            m_pCanvas.endShape(PApplet.CLOSE);
                        else
                            m_pCanvas.endShape();
                    }
                    break;

                default:
                    break;
            }
        }

        protected void drawSurface()
        {
            int iNumPoints = VertexList.size();
            PVector vTexCoord = null;
            Vertex3D vVertex = null;
            float fRadii = 0;
            PVector vSurfaceNormal = new PVector();

            if(iNumPoints < 1 || getHideSurface() || m_iShapeType == 0)
                return;

            if(m_iShapeType == PApplet.SPHERE)
            {
                // With a single vertex the sphere uses the current point size; a second vertex
                // sets the radius to its distance from the centre.
                fRadii = m_fViewModifiedPointSize;
                if(iNumPoints > 1)
                    fRadii = VertexList.get(0).dist(VertexList.get(1));

                drawSphere3D(VertexList.get(0), fRadii);
            }
            else if(m_iShapeType == PApplet.QUADS && (!isPlanar() || iNumPoints < 4))
            {
                m_pCanvas.fill(DisplaySettings.getHiliteColor());
                m_pCanvas.beginShape(PApplet.TRIANGLES);

                // A texture is applied only when there is exactly one texture coordinate per
                // vertex; otherwise the surface is drawn without a texture.
                if(m_pTexture != null && TexCoordList.size() == iNumPoints)
                {
                    m_pCanvas.textureMode(PApplet.NORMAL);
                    m_pCanvas.texture(m_pTexture);
                    
                    // Each quad is split into two triangles sharing its first vertex.
                    for(int ii = 0; ii < iNumPoints - 3; ii+=4)
                    {
                        vTexCoord = TexCoordList.get(ii);
                        vVertex = VertexList.get(ii);
                        PVector vTexCoord1 = TexCoordList.get(ii + 1);
                        PVector vVertex1 = VertexList.get(ii + 1);
                        PVector vTexCoord2 = TexCoordList.get(ii + 2);
                        PVector vVertex2 = VertexList.get(ii + 2);

                        // Normal of the first triangle (0,1,2). The second triangle (0,2,3) gets
                        // its own normal below, which matters when the quad is not planar.
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z, vTexCoord1.x, vTexCoord1.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z, vTexCoord2.x, vTexCoord2.y);

                        // Move the shared edge along so the second triangle reuses vertices 0 and
                        // 2 with vertex 3.
                        vTexCoord1 = vTexCoord2;
                        vVertex1 = vVertex2;
                        vTexCoord2 = TexCoordList.get(ii + 3);
                        vVertex2 = VertexList.get(ii + 3);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z, vTexCoord1.x, vTexCoord1.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z, vTexCoord2.x, vTexCoord2.y);
                    }
                }
                else
                {
                    // As in the textured branch, this reads four vertices per step, and a partial
                    // quad at the end, or a shape of fewer than four points, is not drawn.
                    for(int ii = 0; ii < iNumPoints - 3; ii+=4)
                    {
                        vVertex = VertexList.get(ii);
                        PVector vVertex1 = VertexList.get(ii + 1);
                        PVector vVertex2 = VertexList.get(ii + 2);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z);

                        vVertex1 = vVertex2;
                        vVertex2 = VertexList.get(ii + 3);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z);
                    }
                }
                m_pCanvas.endShape();
            }
            else if(iNumPoints > 2 && m_iShapeType > PApplet.LINES && m_iShapeType <= PApplet.POLYGON)
            {
                // Types below POLYGON are passed through as the drawing mode; POLYGON uses the
                // default mode and is closed at the end.
                if(m_iShapeType < PApplet.POLYGON)
                    m_pCanvas.beginShape(m_iShapeType);
                else
                    m_pCanvas.beginShape();

                // The single surface normal is set before any vertices are added, so every vertex
                // of this shape shares it.
                includeSurfaceNormal();

                if(m_pTexture != null && TexCoordList.size() == iNumPoints)
                {
                    m_pCanvas.textureMode(PApplet.NORMAL);
                    m_pCanvas.texture(m_pTexture);
                    
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vTexCoord = TexCoordList.get(ii);
                        vVertex = VertexList.get(ii);
                        // Null entries are skipped rather than throwing, so a partly filled list
                        // still draws.
                        if(vTexCoord != null && vVertex != null)
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                    }
                }
                else
                {
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vVertex = VertexList.get(ii);
                        if(vVertex != null)
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                }
                if(m_iShapeType == PApplet.POLYGON)
                    m_pCanvas.endShape(PApplet.CLOSE);
                else
                    m_pCanvas.endShape();
            }
        }

        /**
         * Draws a linear dimension for each boundary edge, walking the edges in the same order the
         * outline is drawn. All dimensions share one surface normal and one offset.
         */
        public void drawBoundaryDimensions()
        {
            int iNumPoints = VertexList.size();
            Vertex3D vVertex = null;

            if(iNumPoints < 1 || m_iShapeType == 0)
                return;
            
            float fOffset = getDimensionOffsetInModelUnits();
            PVector vSurfaceNormal = getSurfaceNormal(null);
            switch(m_iShapeType)
            {
                case PApplet.LINES:
                {
                    // Pairs are (0,1), (2,3) and so on; an unpaired last vertex in an odd count is
                    // ignored.
                    for(int ii = 1; ii < iNumPoints; ii+=2)
                    {
                        vVertex = VertexList.get(ii);
                        PVector vLineStart = vVertex;
                        vVertex = VertexList.get(ii - 1);
                        PVector vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);
                    }
                }
                break;

                case PApplet.TRIANGLES:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    // The bound iNumPoints - 3 skips an incomplete trailing triangle instead of
                    // reading past the end.
                    for(int ii = 0; ii <= iNumPoints - 3; ii+=3)
                    {
                        vVertex = VertexList.get(ii);
                        vLineStart = vVertex;
                        vVertex = VertexList.get(ii + 1);
                        vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);

                        vLineStart = vLineEnd;
                        vVertex = VertexList.get(ii + 2);
                        vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);

                        vLineStart = vLineEnd;
                        vLineEnd = VertexList.get(ii);

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);
                    }
                }
                break;

                case PApplet.TRIANGLE_STRIP:
                {
                    // A closed strip measures the odd side starting at index 1, then the even
                    // side. Index 0 is never included, matching the outline above.
                    if(getShapeClosed())
                    {
                        vVertex = VertexList.get(1);
                        PVector vLineStart = vVertex;
                        for(int ii = 3; ii < (iNumPoints - 1); ii+=2)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // Same even-count handling as the outline: the last vertex finishes the
                        // first side and the count is reduced before the walk back.
                        if(iNumPoints % 2 == 0)
                        {
                            PVector vLineEnd = VertexList.get(iNumPoints - 1);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            iNumPoints--;
                        }

                        // The return walk restarts from the last vertex, so no dimension joins the
                        // two sides; for 6 points (reduced to 5) this measures 4 to 2 and 2 to 0.
                        vLineStart = VertexList.get(iNumPoints - 1);
                        for(int ii = iNumPoints - 3; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                    else
                    {
                        vVertex = VertexList.get(0);
                        PVector vLineStart = vVertex;
                        for(int ii = 1; ii < (iNumPoints - 1); ii+=2)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        if(iNumPoints % 2 == 0)
                        {
                            PVector vLineEnd = VertexList.get(iNumPoints - 1);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            iNumPoints--;
                        }
                        for(int ii = iNumPoints - 1; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                }
                break;

                case PApplet.TRIANGLE_FAN:
                    if(iNumPoints > 2)
                    {
                        int iStart = getShapeClosed() ? 1 : 0;

                        vVertex = VertexList.get(iStart);
                        PVector vLineStart = vVertex;
                        for(int ii = iStart + 1; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                        
                        // Only an open fan gets a closing edge back to vertex 0.
                        if(iStart < 1)
                        {
                            PVector vLineEnd = VertexList.get(0);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                    break;

                case PApplet.QUADS:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    // Matches the ring outline used for planar quads with eight or more vertices.
                    // The sign of the offset alternates so that dimensions on both sides of each
                    // edge pair are pushed outward.
                    if(isPlanar() && (iNumPoints > 7))
                    {
                        // vLineEnd carries over between iterations, so each side edge connects to
                        // the end of the previous quad.
                        vVertex = VertexList.get(0);
                        vLineEnd = vVertex;
                        
                        for(int ii = 0; ii <= iNumPoints - 4; ii+=4)
                        {
                            vVertex = VertexList.get(ii + 1);
                            vLineStart = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, -fOffset);

                            vVertex = VertexList.get(ii + 2);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }

                        for(int ii = (iNumPoints - 4); ii >= 0; ii-=4)
                        {
                            vVertex = VertexList.get(ii + 3);
                            vLineStart = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, -fOffset);

                            vVertex = VertexList.get(ii);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                    else
                    {
                        // Each quad is dimensioned on all four edges, so edges shared by
                        // neighbouring quads are measured twice.
                        for(int ii = 0; ii <= iNumPoints - 4; ii+=4)
                        {
                            PVector vFirst = VertexList.get(ii);
                            vLineStart = vFirst;
                            vVertex = VertexList.get(ii + 1);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vVertex = VertexList.get(ii + 2);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vVertex = VertexList.get(ii + 3);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vLineEnd = vFirst;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                }
                break;

                case PApplet.QUAD_STRIP:
                {
                    if(getShapeClosed())
                    {
                        PVector vLineStart = VertexList.get(1);
                        for(int ii = 3; ii < iNumPoints; ii+=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // For a closed strip the even side starts at iNumPoints - 2 and counts
                        // down by two; with 8 points this visits 6, 4, 2, 0.
                        vLineStart = VertexList.get(iNumPoints - 2);
                        for(int ii = iNumPoints - 4; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                    else
                    {
                        PVector vLineStart = VertexList.get(0);
                        for(int ii = 1; ii < iNumPoints; ii+=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // An open strip returns from the last vertex down the even indices, which
                        // connects the two sides into one ring.
                        vLineStart = VertexList.get(iNumPoints - 1);
                        for(int ii = iNumPoints - 2; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                }
                break;

                case PApplet.POLYGON:
                case PApplet.LINE_STRIP:
                case PApplet.LINE_LOOP:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    if(iNumPoints > 1)
                    {
                        vVertex = VertexList.get(0);
                        vLineStart = vVertex;
                        for(int ii = 1; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                        // close the polygon
                        if(m_iShapeType != PApplet.LINE_STRIP)
                        {
                            vVertex = VertexList.get(0);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
	}

   //================================ CLASS FUNCTIONS =================================
   //----------------------------------------------------------------------------
   //                            <<class Text3D>>
   //----------------------------------------------------------------------------
      /**
       * @class Text3D
       * Provides 3D text support.
       *
       * @extends Billboard3D
       */
      public class Text3D extends Billboard3D
      {
         //============================= MEMBERS =========================
            /**
             * Text string
             * @see getText()
             * @see setText( String )
             */
            protected String m_sText = "";

            /**
             * Text font size
             * @see getTextSize()
             * @see setTextSize( float )
             */
            protected float m_fTextSize = 200;

            /**
             * Linework weight required
             * @see getLineWeight()
             * @see setLineWeight( int )
             */
            protected int m_iLineWeight = 1;

            /**
             * Position to draw arrow to
             * @see getArrowPos()
             * @see setArrowPos( PVector )
             */
            protected PVector m_pArrowPos = null;

            /**
             * Arrow style
             * @see ArrowPointerStyle
             */
            protected ArrowPointerStyle m_pArrowStyle;
         //============================= GETS/SETS =======================
            /**
             * Obtain text string
             * @return The text being displayed
             */
            public String getText()
            {
               return m_sText;
            }
            /**
             * Set text string
             * @param txtStr The text as a string
             */
            public void setText( String txtStr )
            {
               m_sText = txtStr;
               // Any new text, even an equal string, forces vertex regeneration, since the line
               // count and the widths depend on it.
               setShapeModified( true );
            }

            /**
             * Obtain text size
             * @return The size of the text string when displayed
             */
            public float getTextSize()
            {
               return m_fTextSize;
            }
            /**
             * Set text size
             * @param txtSize The size of the text to display
             */
            public void setTextSize( float txtSize )
            {
               // Only a real change in size flags a rebuild. The value is still stored in every
               // case.
               if( m_fTextSize != txtSize )
                  setShapeModified( true );
               m_fTextSize = txtSize;
            }

            /**
             * Obtain text line weight
             * @return The thickness of the line to use when drawing the text
             */
            public int getLineWeight()
            {
               return m_iLineWeight;
            }
            /**
             * Set text line weight
             * @param lineWeight Set the thickness of the line to use when drawing the text, 0 to use default camera weight
             */
            public void setLineWeight( int lineWeight )
            {
               // Line weight is not flagged as a shape change, because it only affects the stroke
               // when drawing.
               m_iLineWeight = lineWeight;
            }

            /**
             * Obtain arrow position used by text
             * @return The position of the end of the arrow pointer
             */
            public PVector getArrowPos()
            {
               return m_pArrowPos;
            }
            /**
             * Set arrow position
             * @param arrowPos Set the position of the end of the arrow pointer, set null to hide the arrow direction indicator
             */
            public void setArrowPos( PVector arrowPos )
            {
               m_pArrowPos = arrowPos;
            }

            /**
             * Get style information for direction indicator arrow
             * @return The style information of the arrow
             * @see ArrowPointerStyle
             * @see ARROW_STYLE
             */
            public ArrowPointerStyle getArrow()
            {
               return m_pArrowStyle;
            }
            /**
             * Obtain offset of arrow being used
             * @return The offset distance between the start point and arrowhead
             */
            public float getArrowOffset()
            {
               // The arrow style is created in every constructor, so the arrow accessors never see
               // a null style.
               return m_pArrowStyle.getOffset();
            }
            /**
             * Set arrow offset
             * @param offset The gap between the arrow head & start position
             */
            public void setArrowOffset( float offset )
            {
               m_pArrowStyle.setOffset( offset );
            }

            /**
             * Obtain size of arrow head being used
             * @return The width of the arrowhead
             */
            public float getArrowSize()
            {
               return m_pArrowStyle.getSize();
            }
            /**
             * Set size of arrow
             * @param arrowSize Arrows head width
             */
            public void setArrowSize( float arrowSize )
            {
               m_pArrowStyle.setSize( arrowSize );
            }

            /**
             * Obtain gap between arrow and the object it points to
             * @return The gap between the tip of the arrowhead and the object it points to
             */
            public float getArrowGap()
            {
               return m_pArrowStyle.getGap();
            }
            /**
             * Set gap between arrow head and the object it is pointing to
             * @param arrowGap Gap between tip of the arrowhead and the object it is pointing to
             */
            public void setArrowGap( float arrowGap )
            {
               m_pArrowStyle.setGap( arrowGap );
            }

            /**
             * Retrieve style of arrow head
             * @return Arrow Style being used
             */
            public ARROW_STYLE getArrowStyle()
            {
               return m_pArrowStyle.getStyle();
            }
            /**
             * Set type of arrow head
             * @param style The style of arrowhead to use
             */
            public void setArrowStyle( ARROW_STYLE style )
            {
               m_pArrowStyle.setStyle( style );
            }

            /**
             * Retrieve preference to attach arrow to the top/bottom or the left/right of billboard
             * @return True if arrow indicator attaches to top/bottom of text billboard, false if attaches to left/right
             */
            public boolean getArrowTopOrBottom()
            {
               return m_pArrowStyle.getTopOrBottom();
            }
            /**
             * Set preference to attach arrow to the top/bottom or the left/right of billboard
             * @param topOrBottom Set true to attach arrow indicator to top/bottom of text billboard, false to use left/right
             */
            public void setArrowTopOrBottom( boolean topOrBottom )
            {
               m_pArrowStyle.setTopOrBottom( topOrBottom );
            }

         //============================= METHODS =========================
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             */
            protected Text3D()
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             * @param text The 3D text string
             * @param pos The location for the text billboard plane
             * @param normal The billboard plane's surface normal
             * @param textSize The size of the text to display
             * @param horzAlign The horizontal alignment of the text, LEFT, CENTER or RIGHT
             * @param vertAlign The vertical alignment of the text, TOP, CENTER or BOTTOM
             * @param lineWeight The thickness of the line, or 0 to use default camera weight
             */
            public Text3D( String text, PVector pos, PVector normal, float textSize, int horzAlign, int vertAlign, int lineWeight )
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
               // initialise must run before the setters, because it sets the shape type and
               // element type that an update relies on.
               initialise();
               setText( text );
               setTextSize( textSize );
               setLineWeight( lineWeight );
               setHorizontalAlignment( horzAlign );
               setVerticalAlignment( vertAlign );
               setNormal( normal );
               // The position is set last, after the text, the size and the orientation are in
               // place.
               setPos( pos );
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             * @param text The 3D text string
             * @param pos The location for the text billboard plane
             * @param textSize The size of the text to display
             */
            public Text3D( String text, PVector pos, float textSize )
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
               initialise();
               setText( text );
               setTextSize( textSize );
               // This constructor has no normal argument, so the orientation must be derived
               // before the position is set.
               updateOrientation(); // ensures normal is generated
               setPos( pos );
            }
            //----------------------------------------------------------------------------
            //                               <<initialise>>
            //----------------------------------------------------------------------------
            /**
             * Initialise billboard Settings
             */
            protected void initialise()
            {
               // set billboard type
               setShapeType( QUAD_STRIP );
               // set normal color
               setColor(DisplaySettings.getDimensionTextColor());
               // treat as a label
               setElementType( 2 );
            }
            //----------------------------------------------------------------------------
            //                              <<update>>
            //----------------------------------------------------------------------------
            /**
             * Update the billboard vertices when the text or its placement has changed
             * @param recalculate True to force recalculation even if no modifications
             */
            @Override
            public void update( boolean recalculate )
            {
               // The isUpdating guard stops re-entry, because setters called during the update may
               // flag the shape as modified again.
               if( isUpdating() || ( recalculate == false && getShapeModified() == false ) ) return;
               setUpdating( true );

               // need to correctly reposition text points according to alignment & relative to main command
                  PVector alignVector = new PVector();
                  // Lines are split on CRLF, CR or LF, so an empty string still gives one line.
                  // Text of line breaks alone splits into none, and is taken as one empty line, so
                  // the billboard always gets at least 4 vertexes.
                  String[] lines = m_sText.split("\r\n|\r|\n");
                  if( lines.length == 0 ) lines = new String[] { "" };
                  // Each text line is followed by a blank line of equal height, so n lines span
                  // 2n-1 text heights. For example, 3 lines give 5 heights.
                  int equivalentLineCount = lines.length * 2 - 1;
                  float txtSize = getTextSize();
                  // Text billboards are made unselectable each time they are regenerated.
                  super.setShapeSelectable( false );

               // ensure correct number of vertexes in 3D text object for specified string
                  int required_vertexes = lines.length * 4;
                  // Each line owns 4 vertexes in the order top-left, top-right, bottom-left,
                  // bottom-right. The list is rebuilt only when the line count changes, so
                  // existing Vertex3D objects are reused and overwritten in place.
                  if( getVertexCount() != ( lines.length * 4 ) ) {
                     // release current vertexes if regenerate
                     VertexList.clear();
                     // update element type to represent the vector text being drawn
                     setShapeType( QUAD_STRIP );
                     // The list is reserved at full size before filling, so adding n*4 vertexes
                     // never grows it more than once.
                     VertexList.ensureCapacity( required_vertexes );
                     for( int i = 0; i < required_vertexes; ++i )
                        VertexList.add( new Vertex3D() );
                  }

               // The vertical offset moves the text block so that its chosen edge sits at the
               // position. For centre, half of the 2n-1 heights are used, e.g. 3 lines of size 10
               // give y = 25. For bottom, all 2n-1 heights are used. For top, the offset is 0. Any
               // other value uses one text height.
               switch( getVerticalAlignment() ) {
                  // centre of text block
                  case CENTER :
                     alignVector.y = equivalentLineCount * 0.5f * txtSize;
                     break;

                  // bottom of text block
                  case BOTTOM :
                     alignVector.y = equivalentLineCount * txtSize;
                     break;
                  // top of text block
                  case TOP :
                     break;
                  default :
                     alignVector.y = txtSize;
                     break;
               }
               // Vertexes are built with the same translate, cached rotation and Z spin that
               // drawSurface applies to the canvas, so the stored corners line up with the drawn
               // text.
               PVector pt = getPos();
               PVector ptmp = new PVector();
               PMatrix3D matrix = new PMatrix3D();
               // translate to reference position first
               matrix.translate( pt.x, pt.y, pt.z );
               // rotate so up matches surface normal
               matrix.apply( m_pCachedMatrix3D );
               // finally rotate around spin angle on up axis
                  matrix.rotateZ( m_fUpVectorRotation );
               // update vector text line positions
                  // note: each line needs to extend left/right of alignment X position
               int vtx_index = 0, i;
               // Extents are reset before the loop so that only the corners of the current text
               // are counted.
               m_pExtents.reset();
               for( i = 0; i < lines.length; ++i ) {
                  String txtStr = lines[i].trim();
                  // calculate horizontal position
                  float txtWidth = ( getVectorTextWidth( txtStr ) + 1 ) * txtSize;
                  // The X offset is reset for every line, so each line is aligned on its own.
                  alignVector.x = 0;
                  switch( getHorizontalAlignment() ) {
                     // centred
                     case CENTER :
                        alignVector.x = -txtWidth * 0.5f;
                        break;

                     // right aligned
                     case RIGHT :
                        alignVector.x = -txtWidth;
                        break;

                     default :
                        break;
                  }
                  // text line top left
                  pt = VertexList.get( vtx_index++ );
                  // The X offset is negative for centre and right alignment, so the line extends
                  // to the left of the position.
                  ptmp.set( alignVector.x, alignVector.y, alignVector.z );
                  // transform into current position
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // text line top right
                  pt = VertexList.get( vtx_index++ );
                  // Adding the width keeps the same Y, which gives the opposite end of the same
                  // edge.
                  ptmp.x += txtWidth;
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // next line
                  alignVector.y -= txtSize;
                  // text line bottom left
                  pt = VertexList.get( vtx_index++ );
                  // alignVector.y was just lowered by one text height, so this row is the line's
                  // bottom edge.
                  ptmp.set( alignVector.x, alignVector.y, alignVector.z );
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // text line bottom right
                  pt = VertexList.get( vtx_index++ );
                  ptmp.x += txtWidth;
                  // transform into current position
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // next line
                  alignVector.y -= txtSize;
               }
               // finally update plane equation with new normal and vertex
               if( getPlaneEqn() == null )
                  setPlaneEqn( new Plane3D() );
               // The plane is recalculated from the current position and normal on every update,
               // after the vertexes are placed.
               getPlaneEqn().calculateFromSurfaceNormal( getPos(), getNormal() );
               // ensure axis are pre-derived
               m_pExtents.deriveAxis();

               // The modified flag is cleared only after every vertex and the plane have been
               // rebuilt. If the flag were cleared earlier, a later update would skip the
               // regeneration.
               setShapeModified( false );
               setUpdating( false );
            }
            //----------------------------------------------------------------------------
            //                               <<clear>>
            //----------------------------------------------------------------------------
            /**
             * clear all data and reset to default settings
             */
            @Override
            public void clear()
            {
               // clear base class information
               super.clear();
               // clear text object settings
               setText( "" );
            }
            //----------------------------------------------------------------------------
            //                            <<draw>>
            //----------------------------------------------------------------------------
            /**
             * Render BillBoard
             * @param renderMode The render method, using OpenGL, Hidden Line or Canvas.
             * @param colourMode The rendering element being drawn, i.e. surface, shadow, text or selection
             * @return True if BillBoard can be seen, false if hidden
             */
            @Override
            public boolean draw( RENDER_MODE renderMode, RENDER_COLOR colourMode )
            {
               // don't draw if hidden
               if( !isVisible() ) return false;

               // render based on type
               switch( renderMode )
               {
                  case Shadows :
                     // finally draw shadow
                     m_pCanvas.stroke = true;
                     drawSurface();
                     m_pCanvas.stroke = false;
                     break;

                  case OpaqueOnly :
                  case Surface :
                     // Colour 1 is never drawn in surface passes. Colour 0 keeps the current
                     // stroke colour instead of setting one.
                     if( colourMode != RENDER_COLOR.None && m_iColor != SPECIAL_COLOR.Ignore )
                     {
                        int lastColor = m_pCanvas.strokeColor;
                        if( m_iColor != SPECIAL_COLOR.None )
                           m_pCanvas.stroke( m_iColor );
                        drawSurface();
                        // The stroke colour is restored by direct assignment and then stroke is
                        // turned off, so later surfaces draw without an outline.
                        m_pCanvas.strokeColor = lastColor;
                        m_pCanvas.noStroke();
                     }
                     break;

                  case Selected :
                     drawSurface();
                     break;

                  default :
                     break;
               }
               return true;
            }
            //----------------------------------------------------------------------------
            //                            <<drawSurface>>
            //----------------------------------------------------------------------------
            /**
             * Render BillBoard
             */
            @Override
            protected void drawSurface()
            {
               // Empty text draws nothing, not even the arrow.
               if( m_sText.length() < 1 ) return;
               float lastWeight = m_pCanvas.strokeWeight;

               // matrix rotation caching
               if( hasFaceTowardsPointMoved() )
                  updateOrientation();

               int lineWeight = getLineWeight();
               // Weights above 1 are scaled by the square root of the camera zoom factor. For
               // example, weight 2 at zoom 4 gives a stroke of 4. A weight of 1 or any negative
               // weight is used as an absolute value. A weight of 0 keeps the current stroke.
               if( lineWeight > 1 ) {
                  // since cached pixel size is based on default stroke weight
                  // just scale from there
                  canvasStrokeWeight( lineWeight * sqrt( View.getCameraZoomFactor() ) );
               } else if( lineWeight != 0 ) {
                  lineWeight = Math.abs( lineWeight );
                  canvasStrokeWeight( lineWeight );
               }

               PVector pt = getPos();
               final float txtSize = getTextSize();
               // The matrix push and pop enclose only the text. The arrow after it is drawn in
               // world coordinates, using the stored vertexes.
               m_pCanvas.pushMatrix();
               // translate to reference position first
               m_pCanvas.translate( pt.x, pt.y, pt.z );
               // rotate so up matches surface normal
               m_pCanvas.applyMatrix( m_pCachedMatrix3D );
               // finally rotate around spin angle on up axis
               m_pCanvas.rotateZ( m_fUpVectorRotation );

               drawVectorText( m_sText, getHorizontalAlignment(), getVerticalAlignment(), txtSize );
               m_pCanvas.popMatrix();

               if( m_pArrowPos != null )
               {
                  PVector from = new PVector();
                  PVector to   = new PVector();
                  PVector p1, p2;
                  // connect arrow to the top/bottom edge
                  if( getArrowTopOrBottom() == true )
                  {
                     // midway along the first line
                     p1 = VertexList.get( 0 );
                     p2 = VertexList.get( 1 );
                     from.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // midway along the last line
                     final int last = VertexList.size() - 1;
                     p1 = VertexList.get( last-1 );
                     p2 = VertexList.get( last );
                     to.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // extend outside of text bounding box
                     extendLine3D( from, to, 0.5f * txtSize, to );
                     extendLine3D( to, from, 0.5f * txtSize, from );
                     // A negative offset means unset. It is replaced once and then stored, so the
                     // default is kept in the style after the first draw.
                     if( m_pArrowStyle.getOffset() < 0 ) m_pArrowStyle.setOffset( 5.0f * txtSize );
                  } else { // arrow connects left/right
                     // midway along the left line
                     p1 = VertexList.get( 0 );
                     p2 = VertexList.get( 2 );
                     from.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // midway along the right line
                     p1 = VertexList.get( 1 );
                     p2 = VertexList.get( 3 );
                     to.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     if( m_pArrowStyle.getOffset() < 0 ) m_pArrowStyle.setOffset( 25.0f * getAbsolutePointSize() );
                  }
                  // swap ends so that 'to' is the end nearest the arrow position
                  if( from.dist( m_pArrowPos ) < to.dist( m_pArrowPos ) * 0.99f )
                  {
                     PVector tmp = from;
                     from = to;
                     to = tmp;
                  }
                  // default arrow size/gap from the point size in absolute units
                  if( m_pArrowStyle.getSize() < 0 ) m_pArrowStyle.setSize( 5.0f * getAbsolutePointSize() );
                  if( m_pArrowStyle.getGap() < 0 )  m_pArrowStyle.setGap( 2.5f * getAbsolutePointSize() );
                  // draw arrow line
                  PVector towards = new PVector();
                  // The arrow line starts at the end nearest the target and is extended by the
                  // offset towards the target.
                  extendLine3D( from, to, m_pArrowStyle.getOffset(), towards );
                  drawArrowPointer3D( to, towards, m_pArrowPos,
                                      m_pArrowStyle.getSize(), m_pArrowStyle.getGap(),
                                      m_pArrowStyle.getStyle(), true
                                    );
               }
               // The stroke weight saved at entry is restored, so the changes made for the text
               // and the arrow don't leak to later shapes.
               canvasStrokeWeight( lastWeight );
            }
      }
   //----------------------------------------------------------------------------
   //                            <<class Transform3D>>
   //----------------------------------------------------------------------------
      /**
       * @class <code>Transform3D</code> Class
       * <code>Transform3D</code> objects are used to transformation actions
       * These include translation, scale, polar and matrix transforms (Models & VertexList)
       */
      public class Transform3D
      {
         //================================ MEMBERS ==============================
            /**
             * The type transformation being performed
             * @see libVars.TRANSFORM
             * @see getType()
             * @see setType( TRANSFORM )
             */
            protected TRANSFORM m_eType = TRANSFORM.ByMatrix;

            /**
             * The transformation matrix to use (Can be null)
             * @see getMatrix()
             * @see setMatrix( PMatrix3D )
             */
            protected PMatrix3D m_pMatrix = null;

            /**
             * The polar matrix
             * @see getPolarMatrix()
             * @see setPolarMatrix( PolarMatrix3D )
             */
            protected PolarMatrix3D m_pPolarMatrix = null;

            /**
             * The source/reference origin used for scaling/rotation
             * @see getOrigin()
             * @see setOrigin( PVector )
             */
            protected PVector m_pOrigin = new PVector();

            /**
             * The vector of data necessary for the type
             * @see getData()
             * @see setData( PVector )
             */
            protected PVector m_pData = new PVector();
         //============================= FUNCTIONALITY =======================
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new transformation object with the specified data
             * @param type The type transformation being performed
             * @param vector The information to be transformed by
             */
            public Transform3D( TRANSFORM type, PVector vector )
            {
               // The components are copied, so later changes to the caller's vector don't affect
               // this transform.
               m_pData.set( vector.x, vector.y, vector.z );
               m_eType = type;
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new transformation object with the specified data
             * @param type The type transformation being performed
             * @param dx The X Data to be transformed by
             * @param dy The Y Data to be transformed by
             * @param dz The Z Data to be transformed by
             */
            public Transform3D( TRANSFORM type, float dx, float dy, float dz )
            {
               m_pData.set( dx, dy, dz );
               m_eType = type;
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new polar matrix 3d Transformation object
             * @param azimuth Degree of rotation to rotate around central origin
             * @param altitude North-South Rotation
             */
            public Transform3D( float azimuth, float altitude )
            {
               // perform polar rotate
               m_pPolarMatrix = new PolarMatrix3D( azimuth, altitude );
               // use the polar matrix transformation
               m_eType = TRANSFORM.ByPolarMatrix;
            }

            //----------------------------------------------------------------------------
            //                           <<getType>>
            //----------------------------------------------------------------------------
            /**
             * Obtain the type of the transformation
             * @return Return Translate, Scale, etc...
             */
            public TRANSFORM getType()
            {
               return m_eType;
            }
            //----------------------------------------------------------------------------
            //                           <<setType>>
            //----------------------------------------------------------------------------
            /**
             * Set the type of the transformation
             * @param type Translate, Scale, etc...
             * @return Containing Transform3D
             */
            public Transform3D setType( TRANSFORM type )
            {
               m_eType = type;
               return this;
            }
            //----------------------------------------------------------------------------
            //                            <<getMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Retrieve the transform matrix
             * @return The transform matrix (Can Be Null)
             */
            public PMatrix3D getMatrix()
            {
               return m_pMatrix;
            }
            //----------------------------------------------------------------------------
            //                            <<setMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Set the transform matrix
             * @param matrix The transform matrix to use (null is ignored)
             * @return Containing Transform3D
             */
            public Transform3D setMatrix( PMatrix3D matrix )
            {
               // A null matrix leaves both the type and the matrix unchanged. A non-null matrix
               // switches the type to ByMatrix.
               if( matrix != null )
               {
                  m_eType = TRANSFORM.ByMatrix;
                  m_pMatrix = matrix;
               }
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getPolarMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Obtain the transformation to use azimuth/altitude along with origin
             * @return Return azimuth/altitude used for the polar transformation
             */
            public PolarMatrix3D getPolarMatrix()
            {
               return m_pPolarMatrix;
            }
            //----------------------------------------------------------------------------
            //                           <<setPolarMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Set the transformation to use azimuth/altitude along with origin
             * @param polar azimuth/altitude used for the polar transformation
             * @return Containing Transform3D
             */
            public Transform3D setPolarMatrix( PolarMatrix3D polar )
            {
               // Setting a polar matrix also switches the type to ByPolarMatrix.
               if( polar != null )
               {
                  m_eType = TRANSFORM.ByPolarMatrix;
                  m_pPolarMatrix = polar;
               }
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Obtain source/reference origin position
             * @return Return the source/reference position for scaling/rotation
             */
            public PVector getOrigin()
            {
               return m_pOrigin;
            }
            //----------------------------------------------------------------------------
            //                           <<setOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set source/reference
             * @param x X component of source/reference position for scaling/rotation
             * @param y Y component of source/reference position for scaling/rotation
             * @param z Z component of source/reference position for scaling/rotation
             * @return Containing Transform3D
             */
            public Transform3D setOrigin( float x, float y, float z )
            {
               m_pOrigin.set( x, y, z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<setOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set source/reference
             * @param origin Source/reference position for scaling/rotation
             * @return Containing Transform3D
             */
            public Transform3D setOrigin( PVector origin )
            {
               // setOrigin copies the values, but useOrigin keeps the caller's vector. After
               // useOrigin, changes to that vector move the origin.
               if( origin != null )
                  m_pOrigin.set( origin.x, origin.y, origin.z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<useOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set Reference to source/reference position for scaling/rotation
             * @param origin  Position to directly reference
             * @return Containing Transform3D
             */
            public Transform3D useOrigin( PVector origin )
            {
               // The vector is stored by reference, so the transform follows any later edits to
               // it. A null argument keeps the current origin.
               if( origin != null )
                  m_pOrigin = origin;
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getData>>
            //----------------------------------------------------------------------------
            /**
             * Obtain Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @return Return the vector data used by the transformation
             */
            public PVector getData()
            {
               return m_pData;
            }
            //----------------------------------------------------------------------------
            //                           <<setData>>
            //----------------------------------------------------------------------------
            /**
             * Set Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param x X Component of the vector data used by the transformation
             * @param y Y Component of the vector data used by the transformation
             * @param z Z Component of the vector data used by the transformation
             * @return Containing Transform3D
             */
            public Transform3D setData( float x, float y, float z )
            {
               m_pData.set( x, y, z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<setData>>
            //----------------------------------------------------------------------------
            /**
             * Set Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param data Vector data to copy for the transformation
             * @return Containing Transform3D
             */
            public Transform3D setData( PVector data )
            {
               // Unlike the other setters, a null argument here is not checked.
               m_pData.set( data.x, data.y, data.z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<useData>>
            //----------------------------------------------------------------------------
            /**
             * Set Reference to Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param data Vector data to directly reference and use for the transformation
             * @return Containing Transform3D
             */
            public Transform3D useData( PVector data )
            {
               // The vector is stored by reference. A null argument keeps the current data.
               if( data != null )
                  m_pData = data;
               return this;
            }

            //----------------------------------------------------------------------------
            //                            <<applyToImpl>>
            //----------------------------------------------------------------------------
            /**
             * Implementation for applying transformation to the specified location
             * Note: Supports : Translate, Scale, polar, reverse polar and matrix transforms
             * @param pos The 3D position to apply the transformation to
             */
            protected void applyToImpl( PVector pos )
            {
               if( pos != null )
               {
                  switch( m_eType )
                  {
                     case Translate : pos.add( m_pData ); break;
                     case Scale :
                        // The scale is taken about the origin per axis. For example, a point at
                        // x=10 with origin 2 and factor 3 becomes 2 + 3*8 = 26.
                        pos.x = m_pOrigin.x + ( m_pData.x * ( pos.x - m_pOrigin.x ) );
                        pos.y = m_pOrigin.y + ( m_pData.y * ( pos.y - m_pOrigin.y ) );
                        pos.z = m_pOrigin.z + ( m_pData.z * ( pos.z - m_pOrigin.z ) );
                        break;

                     case ByPolarMatrix : {
                        if( m_pPolarMatrix != null )
                        {
                           // The result goes to a temporary vector and is copied back, so the
                           // input is not overwritten while it is still being read.
                           PVector tmp = new PVector();
                           // rotate about the origin
                           m_pPolarMatrix.rotate( pos, m_pOrigin, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;
                     case ByReversePolarMatrix : {
                        if( m_pPolarMatrix != null )
                        {
                           PVector tmp = new PVector();
                           // reverse rotate about the origin
                           m_pPolarMatrix.rotateReverse( pos, m_pOrigin, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;

                     // Every other type falls back to the matrix. With no matrix set, the position
                     // is left unchanged.
                     default : {
                        if( m_pMatrix != null )
                        {
                           PVector tmp = new PVector();
                           // transform by matrix values
                           m_pMatrix.mult( pos, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;
                  }
               }
            }
            //----------------------------------------------------------------------------
            //                            <<applyTo>>
            //----------------------------------------------------------------------------
            /**
             * Apply transformation to the specified vertex
             * @param vtx The vertex to apply the transformation to
             * @return Containing <code>Transform3D</code> object
             */
            public Transform3D applyTo( Vertex3D vtx )
            {
               // Shared vertexes are skipped. This keeps a vertex shared between shapes from being
               // transformed once per owner.
               if( !vtx.isShared() ) // ignore shared/duplicate vertexes
               {
                  applyToImpl( vtx );
               }
               return this;
            }
            //----------------------------------------------------------------------------
            //                            <<applyTo>>
            //----------------------------------------------------------------------------
            /**
             * Apply transformation to the specified position
             * @param pos The 3D position to apply the transformation to
             * @return Containing <code>Transform3D</code> object
             */
            public Transform3D applyTo( PVector pos )
            {
               applyToImpl( pos );
               return this;
            }
      }


  //----------------------------
  //  Billboard and Basic Shapes
  //----------------------------
  public class UIElement3D extends Billboard3D {
    protected libGui.GWorkspace3D m_pInterface = null;  // 2D interface to render on
    public libGui.GWorkspace3D getInterface() { return m_pInterface; }
    public void setInterface(libGui.GWorkspace3D uiElem) {
      m_pInterface = uiElem;
      if (m_pInterface != null) {
        // The height follows the interface aspect ratio at the current width. A 200x100 interface
        // on a width of 4 gives scale 0.02 and height 2. A zero-width interface divides by zero
        // here.
        float scale = getWidth()  / m_pInterface.Extents.getWidth();
        setHeight( m_pInterface.Extents.getHeight() * scale );

        // If required, add this interface to the lib3D.m_aUIElementList list
        if (m_aUIElementList.contains(this) == false)
          m_aUIElementList.add(this);
      }
    }

    public UIElement3D() {
      super();
      // The default constructor skips initialise() and the alignment setup, so the cached UV
      // matrix is left as an identity matrix.
      this.m_pCachedMatrixUV = new PMatrix3D(); // ensure cached UV matrix is created
      m_aUIElementList.add(this);
    }

    public UIElement3D(PVector pos, PVector normal, float width, float height) {
      this(pos, normal, width, height, CENTER, CENTER);
    }
    public UIElement3D(PVector pos, PVector normal, float width, float height, int horzAlign, int vertAlign) {
      super();
      // The element and shape types must be set before sizing and alignment.
      this.initialise();
      this.setWidth(width);
      this.setHeight(height);
      // Add to lib3D.m_aUIElementList list whether or not they're rendered so
      // mouse/keyboard events can be passed on correctly
      m_aUIElementList.add(this);

      // The UV matrix has to exist before the alignment setters run, since they keep it correct.
      this.m_pCachedMatrixUV = new PMatrix3D(); // ensure cached UV matrix is created
      this.setHorizontalAlignment(horzAlign);   // make sure alignment and
      this.setVerticalAlignment(vertAlign);     // cached UV matrix are correct

      // Re-set data for correct alignment
      this.setNormal(normal);
      this.setPos(pos);
    }

    protected void initialise() {
      setElementType(2);
      setShapeType(QUADS);
    }

    // A billboard is made unselectable on each update, but the interface is picked to take the
    // pointer presses that lib3D.handlePointerEvent hands to it.
    @Override
    public void update(boolean recalculate) {
      super.update(recalculate);
      setShapeSelectable(true);
    }

    @Override
    public void clear() {
      // clear() only unregisters this element from the list. The interface reference and geometry
      // are left untouched.
      if (m_aUIElementList.contains(this)) {
        m_aUIElementList.remove(this);
      }
    }

    // Render this Interface3D
    @Override
    public boolean draw(RENDER_MODE renderMode, RENDER_COLOR colourMode) {
      if (!this.isVisible()) return false;  // skip if not set to be rendered

      // Render according to type of pass being performed
      switch (renderMode) {
        case Surface:
        case OpaqueOnly:
          // Only render interface on first pass of shape (no outlines)
          if (colourMode != RENDER_COLOR.None) {
            // The interface is drawn unlit only when both the element asks for no lighting and
            // lights are in use. In every other case it is drawn with the current lighting.
            if (!this.getNoLighting() || !DisplaySettings.getUseLights())
              drawInterface();
            else {
              // Disable lights while rendering, then re-enable afterwards
              m_pCanvas.noLights();
              drawInterface();
              // This re-enables lights, calling lights() rather than going through m_pCanvas.
              lights();
            }
          }
          break;

        case Outline:
          // If anchor face (ie. camera) has moved, update top vector direction
          if (hasFaceTowardsPointMoved()) updateOrientation();  // calculates new top vector direction

          // Outlines are skipped when hidden or when m_iColor is 1. The Selected pass below draws
          // the outline without checking either condition.
          if (!this.getHideOutline() && m_iColor != SPECIAL_COLOR.Ignore) {
            if (DisplaySettings.getShowSketchLines()) drawSketchOutline();
            else                                      drawOutline();
          }
          break;

        case Selected:
          drawOutline();
          break;

        default:
          break;
      }
      // Returns true for every visible element, including render modes that draw nothing.
      return true;  // shape drawn
    }

    // Called internally for updating and drawing 2D interface
    protected void drawInterface() {
      // Draw interface by geting cache matrix/RefVector from billboard class
      if (m_pInterface != null) {
        // The orientation must be current before the cached matrix and up-vector rotation are
        // applied below.
        if (hasFaceTowardsPointMoved()) updateOrientation();  // calculates new top vector direction

        m_pCanvas.pushMatrix();
        // The interface is anchored at the first vertex, so VertexList must not be empty.
        PVector pt = VertexList.get(0);
        m_pCanvas.translate(pt.x, pt.y, pt.z);
        m_pCanvas.applyMatrix(this.m_pCachedMatrix3D);
        m_pCanvas.rotateZ(this.m_fUpVectorRotation);

        float scale = getWidth()  / m_pInterface.Extents.getWidth();
        // The Y axis is flipped because interface Y runs down while the surface's local Y runs up.
        // The same sign flip appears in getUVCoordinates and handlePointerEvent.
        m_pCanvas.scale(scale,-scale, scale);

        // The point size passed in is relative to the view, not in interface pixels.
        m_pInterface.draw3D( getRelativePointSize() );
        m_pCanvas.popMatrix();
      }
    }

    protected boolean hasActiveCapture() {
      if (m_pInterface != null && m_pInterface.hasActiveCapture())
        return true;

      return false;
    }

    //
    // User interaction
    //
    // Convert a point on the surface into UV coordinates.
    public PVector getUVCoordinates(PVector ptOnSurface, boolean fractional) {
      PVector pt = new PVector();
      // With no UV matrix this returns (0,0,0).
      if (this.m_pCachedMatrixUV != null) {
        m_pCachedMatrixUV.mult(ptOnSurface, pt);
        if (fractional) {
          pt.x = lib3D.veryClose(this.getWidth(), 0) ? 0 : pt.x / this.getWidth();
          // Y is negated so it grows downward across the surface. For example, a local y of -1 on
          // a height of 2 gives 0.5. A near-zero size yields 0 instead of dividing by zero.
          pt.y = lib3D.veryClose(this.getHeight(),0) ? 0 : pt.y / -this.getHeight();
        }
        // The depth component is discarded, so the result is always a 2D coordinate.
        pt.z = 0;    // always 0
      }
      return pt;
    }

    // Handle mouse event
    protected boolean handlePointerEvent(EVENT pointerEvent, int pointerButton, PVector ptOnSurface) {
      boolean result = false;

      if (ptOnSurface != null && m_pInterface != null) {
        PVector pt = getUVCoordinates(ptOnSurface, false);  // NOT fractional coordinates

        // Scale according to render resolution, rather than interface resolution
        float scale = getWidth()  / m_pInterface.Extents.getWidth();
        pt.x /= scale;
        pt.y /= -scale;
        // The casts truncate toward zero, so slightly negative positions map to pixel 0.
        result = m_pInterface.handlePointerEvent(pointerEvent, pointerButton, (int)pt.x, (int)pt.y);
      }
      return result;
    }

    // Handle key event
    public boolean handleKeyEvent(EVENT keyEvent, int keyCode, boolean shiftKey, boolean controlKey, boolean altKey) {
      boolean result = false;
      if ( m_pInterface != null &&
        m_pInterface.handleKeyEvent(keyEvent, keyCode, shiftKey, controlKey, altKey)) {
          return true;
        }

      return result;
    }
  }


  //--------------------------
  //  View3D
  //--------------------------
  // Defines camera settings
  public class View3D {
    /**
     * Starts as modified so the first draw builds the camera matrix.
     */
    protected boolean m_bModified = true;
    // Has the screen been modified since the last draw call?
    protected boolean m_bAutoRotate = false;
    libVars.DIRECTION m_eAutoRotateDirection = libVars.DIRECTION.Left;
    protected float m_fAutoFitZoomFactor = 1.0f;

		/** Camera position in model space. */
		protected PVector              m_pCameraPosition = new PVector();
    protected CameraData m_pCamera = new CameraData();      // Camera definition

    // Pan and rotation momentum for scroll wheel etc.
    protected boolean m_bHasMomentum = false;
		/** Camera momentum pan delta. */
		protected PVector m_pMomentumPanDelta = new PVector();
		/** Camera momentum view delta (x: azimuth, y: altitude, z: zoom). */
		protected PVector m_pMomentumViewDelta = new PVector();
    protected PVector m_pMomentumDamping = new PVector( 0.9f, 0.9f, 0.9f );

    // Last camera values, for checking if view has been changed
    protected float m_fLastCameraAzi = 0;
		protected float				m_fLastCameraAlt = 0.0f;

		protected float				m_fAspectRatio = 1.0f;

    // Extents
    public BoundingBox3D Extents = new BoundingBox3D();
    protected boolean m_bExtentsValid = false;        // If true, extents have been calculated and are valid
    // If on the 3D view, the following is true if looking down on the XY plane,
    // if not, this value is undefined.
    protected boolean m_bLookingDown = false;
    // The major horizontal XY, XZ, or ZY plane currently being looked at (if in plan of elevation view)
    protected libVars.PLANE_AXIS m_eMajorHorizontalAxis = libVars.PLANE_AXIS.XZ;

    // View changing
    protected float m_fTweenProgress = 0;       // incremental value
    /**
     * Both stay null while no tween is running, so getAnimationTarget can return null.
     */
    protected CameraData m_pTweenFrom = null;
    protected CameraData m_pTweenTo = null;
    protected float m_fTweenIncrement = 0.075f;

    // View matrix
    private PMatrix3D m_pViewMatrix = new PMatrix3D();
    /**
     * Null means the inverse has not been computed for the current view matrix.
     */
    private PMatrix3D m_pViewMatrixInvCache = null;   // Inverted view matrix cache
    /**
     * Holds four ints: x, y, width and height of the viewport.
     */
    private int[] m_aiViewport = new int[4];


    //--------------------------
    // Properties
    //--------------------------
    protected View3D() { }

    // Main
    public boolean isModified() { return m_bModified; }
    public void      setModified(boolean modified) { m_bModified = modified; }

    public boolean  getAutoRotate() { return m_bAutoRotate; }
    public void      setAutoRotate(boolean state) { m_bAutoRotate = state; }

    // Camera view
    // Basic Settings
    public libVars.VIEW  getCameraViewType() { return m_pCamera.m_eViewType; }
    // Angle and zoom
    public float getCameraAngle() { return m_pCamera.m_fViewAngle; }
    public void  setCameraAngle(float angle) {
      // Note! m_fZoomFactor remains unaltered
      m_pCamera.m_fViewAngle = constrainValue( angle, 0.34906587f, 2.0943952f );
      // Perspective distortion is measured from the clamped angle. With angle 1.2 it is about
      // 1.2 - 1.0472 = 0.153.
      m_pCamera.m_fPerspectiveDistortion = m_pCamera.m_fViewAngle - THIRD_PI;
      // update camera matrix on next draw() call
      setModified(true);
    }
    public void incrementCameraAngle(float delta) {
      m_pCamera.m_fViewAngle -= delta;
      // Hitting either clamp returns early, so the distortion and zoom factor keep their previous
      // values. They only follow the angle while it stays strictly inside 0.349 to 2.094.
      if      (m_pCamera.m_fViewAngle > 2.0943952f) m_pCamera.m_fViewAngle = 2.0943952f;
      else if (m_pCamera.m_fViewAngle < 0.34906587f) m_pCamera.m_fViewAngle = 0.34906587f;
      else {
        m_pCamera.m_fPerspectiveDistortion = m_pCamera.m_fViewAngle - THIRD_PI;
        // The zoom factor moves by the same delta as the angle, but in the opposite sense to
        // m_fViewAngle, and has a floor of 0.1.
        m_pCamera.m_fZoomFactor -= delta;
        if (m_pCamera.m_fZoomFactor < 0.1f)
          m_pCamera.m_fZoomFactor = 0.1f;
      }
    }

    // Distance rotation
    public float getCameraDistance() { return m_pCamera.m_fDistance; }
    // Rotation about x axis (front and rear views)
    public float getCameraAltitude() { return m_pCamera.m_fAltitude; }
    public float getCameraZenithAngle() { return HALF_PI - m_pCamera.m_fAltitude; }
    public void  setCameraAltitude(float altitude) {
      m_pCamera.m_fAltitude = altitude;
      m_pCamera.checkConstraints();     // check constraints
      // update camera matrix on next draw() call
      setModified(true);
    }
    public void  rotateCameraAltitudeBy(float angle) {
      m_pMomentumViewDelta.y = angle;   // for momentum'd scrolling
      m_pCamera.m_fAltitude += angle;   // for immediate effect
      m_pCamera.checkConstraints();     // apply constraints
      // update camera matrix on next draw() call
      setModified(true);
    }

    // Rotation about z axis
    public float getCameraAzimuth() { return m_pCamera.m_fAzimuth; }
		public float getCameraAzimuthClockwiseFromY() { return HALF_PI - m_pCamera.m_fAzimuth; }
    public void  setCameraAzimuth(float azimuth) {
      m_pCamera.m_fAzimuth = azimuth;
      m_pCamera.checkConstraints();     // check constraints
      // update camera matrix on next draw() call
      setModified(true);
    }
    public void  rotateCameraAzimuthBy(float angle) {
      m_pMomentumViewDelta.x = angle;   // for momentum'd scrolling
      m_pCamera.m_fAzimuth += angle;    // for immediate effect    
      m_pCamera.checkConstraints();     // apply constraints
      // update camera matrix on next draw() call
      setModified(true);
    }
    public void  setCameraAzimuthAndAltitude(float azimuth, float altitude) {
      m_pCamera.m_fAzimuth = azimuth;
      m_pCamera.m_fAltitude = altitude;
      m_pCamera.checkConstraints();     // check constraints
      // update camera matrix on next draw() call
      setModified(true);
    }

    // Vertical centering
    public float getCameraHeightOffset() { return m_pCamera.m_fHeightOffset; }
    public void  setCameraHeightOffset(float offset) {
      m_pCamera.m_fHeightOffset = offset;
      // update camera matrix on next draw() call
      setModified(true);
    }

    // Zoom
    public float getCameraZoomFactor() { 
		  // Inverse of setCameraZoomFactor, which adds the perspective distortion in Persp view.
		  // Other view types store the factor unchanged.
		  return (m_pCamera.m_eViewType == libVars.VIEW.Persp) ? 
        m_pCamera.m_fZoomFactor - m_pCamera.m_fPerspectiveDistortion : 
        m_pCamera.m_fZoomFactor; 
    }
    public void  setCameraZoomFactor(float factor) {
      // Keeps m_fZoomFactor and m_fPerspectiveDistortion independent
      // in regards to their effects on the frustum FOV.
      if (m_pCamera.m_eViewType == libVars.VIEW.Persp)
        m_pCamera.m_fZoomFactor = factor + m_pCamera.m_fPerspectiveDistortion;
      else
        m_pCamera.m_fZoomFactor = factor;
      m_pCamera.checkConstraints();     // check constraints

      // Flag frustum/camera (perspective) matrix as requiring an update
      setModified(true);
    }

    // Zoom factor applied after AutoFit
    public float getAutoFitZoomFactor() { return this.m_fAutoFitZoomFactor; }
    public void  setAutoFitZoomFactor(float factor) {
      this.m_fAutoFitZoomFactor = constrain(factor, 0.1f, 10.0f);
    }

    // Pan
    public float getCameraPanFactor() { return m_pCamera.m_fPanFactor; }
    public PVector getCameraCenterOffset() { return m_pCamera.m_pCenterOffset; }
    public PVector getCameraPanOffset() { return m_pCamera.m_pPanOffset; }

    // Camera position
    public PVector getCameraPosition() { return this.m_pCameraPosition; }
    // Return unitized direction from position to camera
    public PVector calcRelativeCameraDirection(PVector pos) {
      PVector direction = PVector.sub(this.m_pCameraPosition, pos);

      // If pos equals the camera position, this normalizes a zero vector.
      direction.normalize();
      return direction;
    }
    // Distance to camera translates into a multiplier
    public float getViewDistanceModifier( PVector pos ) {
      // The ratio is 1 at the nominal camera distance and 2 at twice that distance. A zero camera
      // distance divides by zero.
      return (pos != null) ? pos.dist(getCameraPosition()) / getCameraDistance() : 1.0f;
    }


    //--------------------------
    // Functions for basic, immediate changes
    //--------------------------
    // Reset (update) camera based on current settings
    public void reset() {
      setView(m_pCamera.m_eViewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_pCamera.m_fZoomFactor);
    }
    // Set view based on static index
    public void setView(libVars.VIEW viewType) {
      setView(viewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_pCamera.m_fZoomFactor);
    }
    // Sets camera and view based on view type, angles and zoom factor
    public void setView(libVars.VIEW viewType, float cameraAzimuth, float cameraAltitude, float zoomFactor) {
      // Kill any momentum
      if (m_bHasMomentum) resetCameraMomentum();

      // Set cameradata to the new settings
      m_pCamera.setView(viewType, cameraAzimuth, cameraAltitude, zoomFactor);

      // Cache aspect ratio
      m_fAspectRatio = (float)m_pCanvas.height / (float)m_pCanvas.width;

      // clear modified flag
      setModified(false);
    }

    // Looking down on 3D view
    public boolean isLookingDown() { return m_bLookingDown; }
    public boolean isLookingDown(PVector pos) {
      if (m_pCamera.m_eViewType == libVars.VIEW.Persp && pos != null) {
        float altitude = altitudeToPoint3D(pos, m_pCameraPosition);
        // Accepts altitudes between 15 and 165 degrees in magnitude.
        return isBetween( abs(altitude), 0.2617994f, 2.8797932f);
      }
      else return m_bLookingDown;
    }
    // Get the major horizontal axis combination currently being viewed as a plan or elevation view.
    public libVars.PLANE_AXIS getMajorHorizontalAxis() { return m_eMajorHorizontalAxis; }

    // Plan or Axon view
    public boolean isPlanView() {
      if (m_pCamera.m_eViewType == libVars.VIEW.Plan &&
          veryClose( abs(m_pCamera.m_fAltitude), HALF_PI, 0.0174f) )
        return true;
      else return false;
    }

    // One of the elevation views
    public boolean isElevationView() {
      // This relies on the enum order placing every view at or after Axon, and no others, as
      // orthographic views.
      if (m_pCamera.m_eViewType.toIndex() >= libVars.VIEW.Axon.toIndex() &&
          veryClose( abs(m_pCamera.m_fAltitude), 0, 0.2f) )
        return true;
      else return false;
    }

    // Perspective view
    public boolean isPerspectiveView() {
      if (m_pCamera.m_eViewType == libVars.VIEW.Persp) return true;
      else return false;
    }

    // 3D View (persp, or rotating) as opposed to 2D (plan, elevation)
    public boolean is3DView() {
      // Only view types ordered before Plan count as 3D.
      if (m_pCamera.m_eViewType.toIndex() < libVars.VIEW.Plan.toIndex()) return true;
      else return false;
    }


    //--------------------------
    // Zoom-to and animation
    //--------------------------
    // Tween target camera animation data value
    public CameraData getAnimationTarget() { return m_pTweenTo; }

    // Animation step
    public float getTweenIncrement() { return m_fTweenIncrement; }
    // Constrained between 0.25 (fast zoom) and 0.01 (very slow zoom)
    public View3D setTweenIncrement(float increment) {
      // Larger steps finish the tween in fewer frames, so 0.25 takes 4 steps and 0.01 takes 100.
      this.m_fTweenIncrement = constrain(increment, 0.01f, 0.25f);
      return this;
    }

    // Set camera angles, used at end of constrain routines etc.
    public void setLastStoredAngles(float azi, float alt) {
      this.m_fLastCameraAlt = alt;
      this.m_fLastCameraAzi = azi;
    }

		/**
		 * Animate camera position to specified view.
		 * @param viewType View to animate to.
		 * @param cameraAzimuth Camera azimuth along the Z axis.
		 * @param cameraAltitude Camera altitude along the Y axis.
		 * @param zoomFactor Camera zoom factor.
		 * @return Always true.
		 */
		public boolean animateTo( VIEW viewType, float cameraAzimuth, float cameraAltitude, float zoomFactor )
		{
			if( m_bHasMomentum )
				resetCameraMomentum();

			if( m_pTweenFrom == null )
				m_pTweenFrom = m_pCamera.clone();
			else
				m_pCamera.copyTo( m_pTweenFrom );

			if( m_pTweenTo == null )
				m_pTweenTo = m_pCamera.clone();
			else
				m_pCamera.copyTo( m_pTweenTo );

			m_pTweenTo.setView( viewType, cameraAzimuth, cameraAltitude, zoomFactor );

			// A progress above zero marks the animation as running, so it starts at one increment
			// instead of zero; at zero, isAnimating would report false.
			m_fTweenProgress = m_fTweenIncrement;

			// take the shorter way round when the azimuths are more than 180 degrees apart
			if( abs( m_pTweenTo.m_fAzimuth - m_pTweenFrom.m_fAzimuth ) > PI )
			{
				if( m_pTweenTo.m_fAzimuth < m_pTweenFrom.m_fAzimuth )
					m_pTweenTo.m_fAzimuth += TWO_PI;
				else
					m_pTweenTo.m_fAzimuth -= TWO_PI;
			}

			// if switching to/from ortho/perspective, preserve view
			if( m_pCamera.m_eViewType == VIEW.Persp && viewType.toIndex() > VIEW.Axon.toIndex() )
			{
				// going from persp -> axon/iso
				m_fLastCameraAlt = m_pCamera.m_fAltitude;
				m_fLastCameraAzi = m_pCamera.m_fAzimuth;
			}
			else if( m_pCamera.m_eViewType.toIndex() > VIEW.Axon.toIndex() && viewType == VIEW.Persp )
			{
				// persp <- axon/iso
				m_pTweenTo.m_fAltitude = m_fLastCameraAlt;
				m_pTweenTo.m_fAzimuth = m_fLastCameraAzi;
			}

			notifyViewAnimationEventListeners( ANIMATION.START );
			fireRedrawEvent();

			return true;
		}

		/**
		 * Overloaded function to animate camera position to specified view, using current azimuth and altitude.
		 * @param viewType View to animate to.
		 * @param zoomFactor Camera zoom factor.
		 * @return Always true.
		 */
		public boolean animateTo( VIEW viewType, float zoomFactor ) { return animateTo( viewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, zoomFactor ); }

		/**
		 * Overloaded function to animate camera position to specified view, using current azimuth and altitude and zoom factor.
		 * @param viewType View to animate to.
		 * @return Always true.
		 */
		public boolean animateTo( VIEW viewType )
		{
			return animateTo( viewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_pCamera.m_fZoomFactor );
		}

		/**
		 * Emulate canvas camera tween when firing between Ortho and Persp states.
		 * @return Tween scale factor.
		 */
		protected float tweenOrthoAndPerspective()
		{
			// Dips from 1 to 0.5 at mid tween and back to 1, shrinking the scene while the
			// projection type switches so the jump is less visible.
			if( m_fTweenProgress > Epsilon && m_pTweenTo != null && m_pTweenFrom != null &&
			  m_pTweenFrom.m_eViewType != m_pTweenTo.m_eViewType &&
			  (m_pTweenTo.m_eViewType == VIEW.Persp || m_pTweenFrom.m_eViewType == VIEW.Persp) )
			   return 0.5f + 0.5f * abs( cos( (m_fTweenProgress ) * PI ) );
			else
			   return 1.0f;
		}

		/**
		 * Interpolate camera state between two views.
		 */
		protected void tweenView()
		{
			// Progress is advanced before interpolating, so the first tween frame already uses
			// twice the increment set in animateTo.
			m_fTweenProgress += m_fTweenIncrement;

			if( m_pTweenTo != null && m_pTweenFrom != null )
			{
				// Eased progress; an overshoot past 1 is pinned so the last frame lands exactly on
				// the target.
				float	t = ( m_fTweenProgress < 1.0f ) ? getAnimationProgress() : 1.0f;

				// The projection type switches at the halfway point, where the field of view angle
				// has been brought to its 20 degree meeting value.
				if( m_fTweenProgress > 0.5f )
					// reset view mode
					m_pCamera.m_eViewType = m_pTweenTo.m_eViewType;

				m_pCamera.m_fViewAngle = t * m_pTweenTo.m_fViewAngle + (1 - t) * m_pTweenFrom.m_fViewAngle;
				m_pCamera.m_fPerspectiveDistortion = t * m_pTweenTo.m_fPerspectiveDistortion + (1 - t) * m_pTweenFrom.m_fPerspectiveDistortion;
				m_pCamera.m_fZoomFactor = t * m_pTweenTo.m_fZoomFactor + (1 - t) * m_pTweenFrom.m_fZoomFactor;
				m_pCamera.m_fDistance = t * m_pTweenTo.m_fDistance + (1 - t) * m_pTweenFrom.m_fDistance;
				m_pCamera.m_fAltitude = t * m_pTweenTo.m_fAltitude + (1 - t) * m_pTweenFrom.m_fAltitude;
				m_pCamera.m_fAzimuth = t * m_pTweenTo.m_fAzimuth + (1 - t) * m_pTweenFrom.m_fAzimuth;
				m_pCamera.m_fHeightOffset = t * m_pTweenTo.m_fHeightOffset + (1 - t) * m_pTweenFrom.m_fHeightOffset;
				m_pCamera.m_fPanFactor = t * m_pTweenTo.m_fPanFactor + (1 - t) * m_pTweenFrom.m_fPanFactor;
				m_pCamera.m_pCenterOffset.x = t * m_pTweenTo.m_pCenterOffset.x + (1 - t) * m_pTweenFrom.m_pCenterOffset.x;
				m_pCamera.m_pCenterOffset.y = t * m_pTweenTo.m_pCenterOffset.y + (1 - t) * m_pTweenFrom.m_pCenterOffset.y;
				m_pCamera.m_pCenterOffset.z = t * m_pTweenTo.m_pCenterOffset.z + (1 - t) * m_pTweenFrom.m_pCenterOffset.z;
				m_pCamera.m_pPanOffset.x = t * m_pTweenTo.m_pPanOffset.x + (1 - t) * m_pTweenFrom.m_pPanOffset.x;
				m_pCamera.m_pPanOffset.y = t * m_pTweenTo.m_pPanOffset.y + (1 - t) * m_pTweenFrom.m_pPanOffset.y;
				m_pCamera.m_pPanOffset.z = t * m_pTweenTo.m_pPanOffset.z + (1 - t) * m_pTweenFrom.m_pPanOffset.z;

				// fake some camera tweens...
				if( m_pTweenFrom.m_eViewType == VIEW.Persp && m_pTweenTo.m_eViewType != VIEW.Persp )
				{
					// incrementally bring the field of view angle to 20 degrees
					if( m_fTweenProgress <= 0.5f )
						incrementCameraAngle( m_pCamera.m_fViewAngle - ( m_fTweenProgress * 2.0f * 0.34906587f + (1.0f - m_fTweenProgress * 2.0f ) * m_pTweenFrom.m_fViewAngle ) );
					else
						m_pCamera.m_fViewAngle = ( m_fTweenProgress - 0.5f ) * 2.0f * m_pTweenTo.m_fViewAngle + (1.0f - ( m_fTweenProgress - 0.5f ) * 2.0f ) * 0.34906587f;

					if( m_pCamera.m_eViewType != VIEW.Persp )
						// tween zoom factor
						m_pCamera.m_fZoomFactor = ( t * m_pTweenTo.m_fZoomFactor + (1 - t) * m_pTweenFrom.m_fZoomFactor );
				}
				else if( m_pTweenFrom.m_eViewType != VIEW.Persp && m_pTweenTo.m_eViewType == VIEW.Persp )
				{
					// incrementally increase field of view angle
					if( m_fTweenProgress > 0.5f )
						incrementCameraAngle( m_pCamera.m_fViewAngle - ( ( m_fTweenProgress - 0.5f ) * 2.0f * m_pTweenTo.m_fViewAngle + ( 1.0f - ( m_fTweenProgress - 0.5f ) * 2.0f ) * 0.34906587f ) );
					else
						m_pCamera.m_fViewAngle = m_fTweenProgress * 2.0f * 0.34906587f + ( 1.0f - m_fTweenProgress * 2.0f ) * m_pTweenFrom.m_fViewAngle;

					if( m_pCamera.m_eViewType != VIEW.Persp )
						// tween zoom factor
						m_pCamera.m_fZoomFactor = ( t * m_pTweenTo.m_fZoomFactor + (1 - t) * m_pTweenFrom.m_fZoomFactor );
				}

				// notify callback
				notifyViewAnimationEventListeners( ANIMATION.FRAME );
			}

			// The final values are written exactly, then progress is forced back to 0 so that
			// isAnimating turns false and no further tween frames run.
			if( m_fTweenProgress >= 1.0f )
			{
				m_fTweenProgress = 1.0f;
				m_pCamera.m_eViewType = m_pTweenTo.m_eViewType;
				m_pCamera.m_fViewAngle = m_pTweenTo.m_fViewAngle;
				m_pCamera.m_fPerspectiveDistortion = m_pTweenTo.m_fPerspectiveDistortion;
				m_pCamera.m_fZoomFactor = m_pTweenTo.m_fZoomFactor;

				notifyViewAnimationEventListeners( ANIMATION.STOP );

				// force zero
				m_fTweenProgress = 0.0f;

				setModified( false );
				fireRedrawEvent();
			}
		}

		/**
		 * Query if a view animation is currently running.
		 * @return True if animation is currently running.
		 */
		public boolean isAnimating()
		{
			if( m_fTweenProgress > Epsilon )
				return true;
			else
				return false;
		}

		/**
		 * Return current animation progress.
		 * @return Animation progress (0..1).
		 */
		public float getAnimationProgress() { return ( 1.0f + sin( -HALF_PI + m_fTweenProgress * PI ) ) * 0.5f; }

		/**
		 * Sets the view matrix based on current view settings.
		 */
		public void setViewMatrix()
		{
			float	verticalScale = 1.0f;

			// Both tween steps run before the projection is built, so this frame draws the
			// interpolated camera state.
			if( m_fTweenProgress > Epsilon )
			{
				verticalScale = tweenOrthoAndPerspective();
				// interpolate between two views
				tweenView();
			}

			// reapply momentum
			if( m_bAutoRotate )
			{
				// While a spin from dragging is still noticeable, its sign sets the auto-rotate
				// direction; once the spin dies out, steady orbiting takes over.
				if( !veryClose( m_pMomentumViewDelta.x, 0.0f, 0.01f ) )
				{
					// follow the direction of the current spin
					if( m_pMomentumViewDelta.x < Epsilon && m_eAutoRotateDirection != DIRECTION.Left )
						m_eAutoRotateDirection = DIRECTION.Left;
					else if( m_pMomentumViewDelta.x > Epsilon && m_eAutoRotateDirection != DIRECTION.Right )
						m_eAutoRotateDirection = DIRECTION.Right;
				}
				else
					// keep orbiting
					orbit( m_eAutoRotateDirection, false, true );
			}

			// set the view camera
			m_pCanvas.camera( 0.0f, 0.0f, m_pCamera.m_fDistance, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f );
			// set the view
			m_fAspectRatio = (float)(m_pCanvas.height) / m_pCanvas.width;

			float sfactor = m_pCamera.m_fZoomFactor * verticalScale;

			// Near and far planes scale with distance (distance/25 up to distance*25), which keeps
			// the depth ratio fixed at 625.
			if( m_pCamera.m_eViewType == VIEW.Persp )
				m_pCanvas.perspective( m_pCamera.m_fViewAngle, 1 / m_fAspectRatio, m_pCamera.m_fDistance / 25.0f, m_pCamera.m_fDistance * 25.0f );
			else
			{
				float dz = m_pCamera.m_fDistance * 0.5f;
				m_pCanvas.ortho( -dz, dz, -dz * m_fAspectRatio, dz * m_fAspectRatio, -m_pCamera.m_fDistance, m_pCamera.m_fDistance * ( 1 + sfactor ));

				float aspect_scale = m_fAspectRatio * 1.1f;

				// scale canvas to fill tiled buffers
				canvasStrokeWeightScale( aspect_scale );
				m_pCanvas.scale( aspect_scale );
			}

			// pan, zoom, set lookats
			m_pCanvas.translate( m_pCamera.m_pPanOffset.x, m_pCamera.m_pPanOffset.y, m_pCamera.m_pPanOffset.z );
			// Y is negated to flip the canvas's downward Y axis into an upward model axis.
			m_pCanvas.scale( sfactor, -sfactor, sfactor );

			canvasStrokeWeightScale( sfactor );

			// The transform order matters: pan, then zoom, then altitude and azimuth rotations,
			// then center offset; the center offset is applied in rotated model space.
			m_pCanvas.rotateX( -HALF_PI + m_pCamera.m_fAltitude );
			m_pCanvas.rotateZ( -HALF_PI - m_pCamera.m_fAzimuth );

			m_pCanvas.translate( m_pCamera.m_pCenterOffset.x, m_pCamera.m_pCenterOffset.y, m_pCamera.m_pCenterOffset.z );

			// Must follow every canvas transform above, or picking and projection would use a
			// stale matrix.
			storeViewMatrix();

			// just store the calculated position
			PVector lookAtPoint = new PVector( m_pCamera.m_pPanOffset.x - m_pCamera.m_pCenterOffset.x,
			   									m_pCamera.m_pPanOffset.y - m_pCamera.m_pCenterOffset.y,
			   									m_pCamera.m_pPanOffset.z - m_pCamera.m_pCenterOffset.z );
			sphericalToCartesian3D( lookAtPoint, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_pCamera.m_fDistance, m_pCameraPosition );

			// looking down: altitude between 15 and 165 degrees
			m_bLookingDown = isBetween( abs( m_pCamera.m_fAltitude ), 0.2617994f, 2.8797932f );

			// pick the horizontal plane the camera faces most
			if( abs( sin( m_pCamera.m_fAzimuth ) ) < 0.707f )
				m_eMajorHorizontalAxis = PLANE_AXIS.YZ;
			else
				m_eMajorHorizontalAxis = PLANE_AXIS.XZ;

			if( m_bModified )
				notifyViewChangedEventListeners();
			m_bModified = false;
		}

		/**
		 * Return cached view projection matrix.
		 * @return View matrix.
		 */
		public PMatrix3D getViewMatrix() { return m_pViewMatrix; }

		/**
		 * Store the combined projection and modelview matrix and the viewport.
		 */
		protected void storeViewMatrix()
		{
			// The cast requires an OpenGL renderer; the projection and modelview fields it reads
			// are what make the stored matrix match what gets drawn.
			PGraphicsOpenGL p3d = (PGraphicsOpenGL)m_pCanvas;
			if( p3d != null )
			{
				m_pViewMatrix.set( p3d.projection );
				m_pViewMatrix.apply( p3d.modelview );
			}

			// the viewport always covers the whole canvas
			m_aiViewport[ 0 ] = 0;
			m_aiViewport[ 1 ] = 0;
			m_aiViewport[ 2 ] = m_pCanvas.width;
			m_aiViewport[ 3 ] = m_pCanvas.height;

			// Any cached inverse belongs to the previous matrix, so it is dropped here to keep
			// canvasToModel in step with the current view.
			if( m_pViewMatrixInvCache != null )
				m_pViewMatrixInvCache = null;
		}

		/**
		 * Transform the canvas location from the object location in canvas space (2D)
		 * to model coordinates (3D)
		 *
		 * It is assumed that ModelView and Projection matrices have been set with the same
		 * transformations that were applied when the canvas position was located.
		 *
		 * @param winx Canvas X location.
		 * @param winy Canvas Y location.
		 * @param zDepth Model Z coordinate, acting as the Z-buffer which determines how
		 * 	far into the model we want the vertex, from 0.0f..1.0f, 0.0f being on the
		 * 	near clipping plane, 1.0f being on the far clipping plane
		 *
		 * @param result Output location in model coordinates.
		 * @return True if transform is valid.
		 */
		public boolean canvasToModel( int winx, int winy, float zDepth, PVector result )
		{
			float[] in = new float[3];
			float[] out = new float[4];

			// The inverse is computed lazily and only once per stored view matrix; storeViewMatrix
			// clears it so the next call inverts the new matrix.
			if( m_pViewMatrixInvCache == null )
			{
				m_pViewMatrixInvCache = new PMatrix3D( m_pViewMatrix );
				m_pViewMatrixInvCache.invert();
			}

			// transformation of normalized coordinates between -1 and 1
			winy = m_aiViewport[ 3 ]- winy;
			// Maps the canvas X onto normalized device range -1..1: with a width of 800, winx 0
			// gives -1, 400 gives 0 and 800 gives 1.
			in[ 0 ] = (float)(winx - m_aiViewport[ 0 ]) / (float)(m_aiViewport[ 2 ]) * 2.0f - 1.0f;
			in[ 1 ] = (float)(winy - m_aiViewport[ 1 ]) / (float)(m_aiViewport[ 3 ]) * 2.0f - 1.0f;
			// zDepth is clamped to -1..1 and then remapped with *2-1, so the documented 0..1 depth
			// gives -1 on the near plane and 1 on the far plane.
			in[ 2 ] = constrainValue( zDepth, -1.0f, 1.0f ) * 2.0f - 1.0f;

			out[ 0 ] = m_pViewMatrixInvCache.m00*in[ 0 ] + m_pViewMatrixInvCache.m01*in[ 1 ] + m_pViewMatrixInvCache.m02*in[ 2 ] + m_pViewMatrixInvCache.m03;
			out[ 1 ] = m_pViewMatrixInvCache.m10*in[ 0 ] + m_pViewMatrixInvCache.m11*in[ 1 ] + m_pViewMatrixInvCache.m12*in[ 2 ] + m_pViewMatrixInvCache.m13;
			out[ 2 ] = m_pViewMatrixInvCache.m20*in[ 0 ] + m_pViewMatrixInvCache.m21*in[ 1 ] + m_pViewMatrixInvCache.m22*in[ 2 ] + m_pViewMatrixInvCache.m23;
			out[ 3 ] = m_pViewMatrixInvCache.m30*in[ 0 ] + m_pViewMatrixInvCache.m31*in[ 1 ] + m_pViewMatrixInvCache.m32*in[ 2 ] + m_pViewMatrixInvCache.m33;

			// A zero homogeneous W cannot be divided out; the result is zeroed and false is
			// returned so the caller can tell the point is invalid.
			if( out[ 3 ] == 0.0f )
			{
				result.x = 0.0f;
				result.y = 0.0f;
				result.z = 0.0f;
				return false;
			}

			out[ 3 ] = 1.0f / out[ 3 ];
			result.x = out[ 0 ] * out[ 3 ];
			result.y = out[ 1 ] * out[ 3 ];
			result.z = out[ 2 ] * out[ 3 ];

			return true;
		}

		/**
		 * Convert a point in model space to a point in screen space.
		 *
		 * @param worldPos Position in world space.
		 * @param result Result position in canvas space.
		 * @return Result position in canvas space.
		 */
		public PVector modelToCanvas( PVector worldPos, PVector result )
		{
			if( worldPos != null )
			{
				if( result == null )
					result = new PVector();
				result.set(
						m_pViewMatrix.m00 * worldPos.x + m_pViewMatrix.m01 * worldPos.y + m_pViewMatrix.m02 * worldPos.z + m_pViewMatrix.m03,
						m_pViewMatrix.m10 * worldPos.x + m_pViewMatrix.m11 * worldPos.y + m_pViewMatrix.m12 * worldPos.z + m_pViewMatrix.m13,
						m_pViewMatrix.m20 * worldPos.x + m_pViewMatrix.m21 * worldPos.y + m_pViewMatrix.m22 * worldPos.z + m_pViewMatrix.m23 );

				// Clip-space W; dividing by it below performs the perspective divide, and it is 1
				// for an orthographic projection.
				float tw = m_pViewMatrix.m30 * worldPos.x + m_pViewMatrix.m31 * worldPos.y + m_pViewMatrix.m32 * worldPos.z + m_pViewMatrix.m33;

				result.x *= ( m_aiViewport[ 2 ] - m_aiViewport[ 0 ] ) * 0.5f / tw;
				result.y *= ( m_aiViewport[ 3 ] - m_aiViewport[ 1 ] ) * 0.5f / tw;

				result.x += ( m_aiViewport[ 0 ] + m_aiViewport[ 2 ] ) * 0.5f;
				result.y += ( m_aiViewport[ 1 ] + m_aiViewport[ 3 ] ) * 0.5f;

				// Flipped back so Y grows downward, matching the canvas coordinates that
				// canvasToModel takes as input.
				result.y = m_aiViewport[ 3 ] - result.y;
			}

			return result;
		}

		/**
		 * Handle mouse drag event.
		 *
		 * @param mouseButton Button pressed for drag.
		 * @param dx Delta x.
		 * @param dy Delta y.
		 * @param shiftKey True if SHIFT key down.
		 * @param controlKey True if CTRL key down.
		 * @return True if view changed.
		 */
		public boolean handleMouseDrag( int mouseButton, float dx, float dy, boolean shiftKey, boolean controlKey )
		{
			boolean redraw_now = false;

			// stop any running momentum
			if( m_bHasMomentum )
				resetCameraMomentum();

			int button = mouseButton;

			// the left button is treated as the right button
			if( mouseButton == LEFT )
			{
				mouseButton = RIGHT;
				button = RIGHT;
			}

			if( mouseButton == RIGHT )
			{
				if( m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey )
				{
					// adjust camera angle
					button = VIEW.DISTORT;
					dy *= -0.0025f;
					dx *= 0.0025f;
				}
				else
				{
					// set interaction scheme depending if user is in ortho or 3d view
					if( m_pCamera.m_eViewType.toIndex() > VIEW.Axon.toIndex() )
					{
						if( !controlKey )
							button = CENTER;
					}
					else if( shiftKey )
						button = CENTER;
					if( controlKey )
						button = LEFT;
				}
			}

			switch( button )
			{
			// No branch above produces VIEW.ZOOM, so this zoom case is reached only when it is passed
			// in directly.
			case VIEW.ZOOM:
			{
				// zoom
				float delta = dx + dy;
				m_pCamera.m_fZoomFactor += delta * m_fPointerDragScale;

				// The zoom floor of 0.05 keeps the scale factor positive, so the scene cannot
				// collapse or mirror.
				if( m_pCamera.m_fZoomFactor < 0.05f )
					m_pCamera.m_fZoomFactor = 0.05f;

				redraw_now = true;
				break;
			}

			case VIEW.DISTORT:
				// camera angle
				incrementCameraAngle( -( dx + dy ) * 0.25f );
				redraw_now = true;
				break;

			case CENTER:
				// pan
				m_pMomentumPanDelta.x = dx * 0.5f * m_pCamera.m_fPanFactor;
				m_pMomentumPanDelta.y = dy * 0.5f * m_pCamera.m_fPanFactor;

				m_pCamera.m_pPanOffset.x += (m_pMomentumPanDelta.x * m_fPointerDragScale * 0.75f);
				m_pCamera.m_pPanOffset.y += (m_pMomentumPanDelta.y * m_fPointerDragScale * 0.75f);

				redraw_now = true;
				break;

			case LEFT:
			{
				// zoom
				float delta = ( dx - dy );
				// Because mouseButton was rewritten from LEFT to RIGHT above, this inner block does not
				// run for that input.
				if( mouseButton == LEFT )
				{
					if( controlKey )
						delta *= 0.25f;
					else if( shiftKey )
					{
						m_pMomentumPanDelta.x = dx * m_pCamera.m_fPanFactor;
						m_pMomentumPanDelta.y = dy * m_pCamera.m_fPanFactor;
						m_pCamera.m_pPanOffset.x += (m_pMomentumPanDelta.x * m_fPointerDragScale);
						m_pCamera.m_pPanOffset.y += (m_pMomentumPanDelta.y * m_fPointerDragScale);

						delta = 0.0f;
					}
				}

				if( controlKey )
					delta *= 0.25f;

				// Stored as momentum so the zoom can keep going after the drag.
				m_pMomentumViewDelta.z = 0.01f * delta;
				m_pCamera.m_fZoomFactor += m_pMomentumViewDelta.z;

				if( m_pCamera.m_fZoomFactor < 0.05f )
					m_pCamera.m_fZoomFactor = 0.05f;

				redraw_now = true;
				break;
			}

			default:
				// rotate
				m_pMomentumViewDelta.x = -dx * 0.004f;
				m_pMomentumViewDelta.y = dy * 0.004f;
				m_pCamera.m_fAzimuth += (m_pMomentumViewDelta.x * m_fPointerDragScale);
				m_pCamera.m_fAltitude += (m_pMomentumViewDelta.y * m_fPointerDragScale);
				redraw_now = true;
				break;
			}

			// constrain
			if( redraw_now )
			{
				// Constraints are applied after every change, before the modified flag and redraw,
				// so a redraw never shows an out-of-range camera.
				m_pCamera.checkConstraints();
				setModified( true );
				fireRedrawEvent();
			}

			return redraw_now;
		}

	// protected types:
	protected class CameraData
	{
		
		//*****************************************************************************************************
		//** 
		//**	Clone()
		//**	
		//**	
		protected CameraData clone()
		{
		// The two PVector offsets are copied by value through set(), so the clone shares no
		// vectors with this camera.
		CameraData v = new CameraData();
			copyTo(v);
			return v;
		}
		
		//*****************************************************************************************************
		//** 
		//**	CopyTo()
		//**	
		//**	
		protected void copyTo(CameraData v)
		{
			v.m_eViewType = m_eViewType;
			v.m_fViewAngle = m_fViewAngle;
			v.m_fPerspectiveDistortion = m_fPerspectiveDistortion;
			v.m_fDistance = m_fDistance;
			v.m_fAltitude = m_fAltitude;
			v.m_fAzimuth = m_fAzimuth;
			v.m_fHeightOffset = m_fHeightOffset;
			v.m_fZoomFactor = m_fZoomFactor;
			v.m_fPanFactor = m_fPanFactor;
			v.m_pCenterOffset.set(m_pCenterOffset);
			v.m_pPanOffset.set(m_pPanOffset);
		}
		
		//*****************************************************************************************************
		//** 
		//**	CopyFrom()
		//**	
		protected void copyFrom(CameraData v)
		{
			m_eViewType = v.m_eViewType;
			m_fViewAngle = v.m_fViewAngle;
			m_fPerspectiveDistortion = v.m_fPerspectiveDistortion;
			m_fDistance = v.m_fDistance;
			m_fAltitude = v.m_fAltitude;
			m_fAzimuth = v.m_fAzimuth;
			m_fHeightOffset = v.m_fHeightOffset;
			m_fZoomFactor = v.m_fZoomFactor;
			m_fPanFactor = v.m_fPanFactor;
			m_pCenterOffset.set(v.m_pCenterOffset);
			m_pPanOffset.set(v.m_pPanOffset);
		}
		
		//*****************************************************************************************************
		//** 
		//**	CheckConstraints()
		//**	
		protected void checkConstraints()
		{
			m_fAzimuth = wrapAngleAtPI(m_fAzimuth);
			m_fAltitude = wrapAngleAtPI(m_fAltitude);
			// Zoom must stay positive, because zoom() divides by it and scales it; these bounds
			// hold after every orbit, pan, zoom and distort.
			m_fZoomFactor = constrain(m_fZoomFactor, 0.005f, 200.f);
		}
		
		//*****************************************************************************************************
		//** 
		//**	SetView()
		//**	
		protected void setView(VIEW viewType, float cameraAzimuth, float cameraAltitude, float zoomFactor)
		{
			m_eViewType = viewType;
			m_fPerspectiveDistortion = m_fViewAngle - THIRD_PI;
			
			// This range of 0.1 to 100 is narrower than the 0.005 to 200 that checkConstraints
			// allows, so a view set here starts well inside the limits that interactive zooming
			// keeps.
			m_fZoomFactor = constrainValue(zoomFactor, 0.1f, 100.f);
			
			m_fDistance = Extents.ptMin.dist(Extents.ptMax);
			// A degenerate box, with a single point or coincident corners, would give zero
			// distance and so a zero pan factor; 1 keeps panning usable.
			if (m_fDistance < 1e-6f)
				m_fDistance = 1;
			// Pan speed scales with the size of the model: a diagonal of 400 gives a pan factor of
			// 1.
			m_fPanFactor = m_fDistance * 0.0025f;
			
			switch (m_eViewType)
			{
				case Ortho:
					m_fAzimuth = cameraAzimuth;
					m_fAltitude = cameraAltitude;
					// Ortho keeps the angles it was given but is stored as Axon, so no camera ever
					// holds Ortho after this call.
					m_eViewType = VIEW.Axon;
					break;
					
				case Persp:
					m_fAzimuth = cameraAzimuth;
					m_fAltitude = cameraAltitude;
					// Only a perspective camera folds the distortion into zoom: with the default
					// view angle of PI/3 the distortion is 0 and zoom is unchanged, while a wider
					// angle of PI/2 adds about 0.52.
					m_fZoomFactor += m_fPerspectiveDistortion;
					break;
					
				case Axon:
					m_fAzimuth = -QUARTER_PI;
					m_fAltitude = QUARTER_PI;
					break;
					
				case Plan:
					m_fAzimuth = -HALF_PI;
					m_fAltitude = HALF_PI;
					break;
					
				case Front:
					m_fAzimuth = -HALF_PI;
					m_fAltitude = 0.f;
					break;
					
				case Right:
					m_fAzimuth = 0.f;
					m_fAltitude = 0.f;
					break;
					
				case Left:
					m_fAzimuth = PI;
					m_fAltitude = 0.f;
					break;

				case Rear:
					m_fAzimuth = HALF_PI;
					m_fAltitude = 0.f;
					break;
					
			}	// switch (m_eViewType)
			
			// set offsets:
			m_pPanOffset.set(0, 0, 0);
			// apply scale and translate information to center offset data;
			// take into account distortion of z dimension:
			m_pCenterOffset.set(-Extents.getCenterX(),
								-Extents.getCenterY(),
								-Extents.getSizeZ() * m_fHeightOffset * pow(cos(m_fAltitude), 4.f));

			// set modified so stuff is redrawn:
			m_bModified = true;
			
		}		// SetView()
		
		
		// protected members:
		protected VIEW m_eViewType = VIEW.Persp;
		protected float m_fViewAngle = THIRD_PI;
		protected float m_fPerspectiveDistortion = 0;
		protected float m_fDistance = 1000;
		protected float m_fAltitude = 0;
		protected float m_fAzimuth = 0;
		protected float m_fHeightOffset = 0.5f;
		protected float m_fZoomFactor = 1;
		protected float m_fPanFactor = 1;
		protected PVector m_pCenterOffset = new PVector();
		protected PVector m_pPanOffset = new PVector();
	}

	
	//*****************************************************************************************************
	//** 
	//**	HandleMouseRelease()
	//**	
	public boolean handleMouseRelease(int mouseButton, float dx, float dy, 
									  boolean shiftKey, boolean controlKey)
	{
		
		// cancel momentum:
		m_bHasMomentum = false;
		
		// small drags leave no momentum:
		if (abs(dx) < 5 && abs(dy) < 5)
		{
			// Drags under 5 pixels on both axes clear every delta and the damping, so no earlier
			// motion carries on.
			resetCameraMomentum();
			fireRedrawEvent();
			return false;
		}
		
		// Momentum starts only if the drag left a pan or view delta. Otherwise m_bHasMomentum
		// stays false and the old deltas are kept as they are.
		if ((m_pMomentumPanDelta.mag() > 0.001f) ||
		    (m_pMomentumViewDelta.mag() > 0.001f))
		{
			// set new momentum:
			m_pMomentumDamping.x = 1 - (1/(dx != 0 ? abs(dx) : 10));
			m_pMomentumDamping.y = 1 - (1/(dy != 0 ? abs(dy) : 10));
			m_pMomentumDamping.x = constrainValue(m_pMomentumDamping.x, 0, 0.9f);
			m_pMomentumDamping.y = constrainValue(m_pMomentumDamping.y, 0, 0.9f);
			// Zoom damping is the mean of the two axis dampings, capped at 0.9 like them.
			m_pMomentumDamping.z = 0.5f * (m_pMomentumDamping.x + m_pMomentumDamping.y);
			m_pMomentumDamping.z = constrainValue(m_pMomentumDamping.z, 0, 0.9f);
			m_bHasMomentum = true;
			// A right drag counts as a pan of the center unless the control key flips the mode.
			// This applies to views past Axon without control, and to Axon or earlier with
			// control.
			int button = mouseButton;
			// check for special case pan center:
			if (button == PConstants.RIGHT &&
			    ((m_pCamera.m_eViewType.toIndex() > VIEW.Axon.toIndex() && !controlKey) || 
			     (m_pCamera.m_eViewType.toIndex() <= VIEW.Axon.toIndex() && controlKey)))
				   	button = PConstants.CENTER;

			// check for button:
			if (button == PConstants.CENTER)
			{
				// Center pans die out faster: 0.9 becomes 0.765.
				m_pMomentumDamping.x *= 0.85f;
				m_pMomentumDamping.y *= 0.85f;
				m_pMomentumDamping.z *= 0.85f;
			}
		}
		
		fireRedrawEvent();
		return m_bHasMomentum;
		
	}		// HandleMouseRelease()

	
	//*****************************************************************************************************
	//** 
	//**	ResetCameraMomentum()
	//**	
	public void resetCameraMomentum()
	{
		// reset camera momentum:
		m_pMomentumDamping.set(0, 0, 0);
		m_pMomentumViewDelta.set(0, 0, 0);
		m_pMomentumPanDelta.set(0, 0, 0);
		m_bHasMomentum = false;
	}		// ResetCameraMomentum()
	
	
	//*****************************************************************************************************
	//** 
	//**	Orbit()
	//**	
	public boolean orbit(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
		// set increment based on frame rate:
		float angleInc = PI / (3 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			angleInc /= 5;
		else if (shiftKey)
			angleInc *= 5;

		// check for direction:
		switch (direction)
		{
			case Left:
				// inc angle:
				m_pCamera.m_fAzimuth -= angleInc;
				// Without the control key the angle is snapped to a multiple of the step, so
				// repeated presses land on a regular grid. Fine control with the control key skips
				// snapping.
				if (!controlKey)
					m_pCamera.m_fAzimuth = snapTo(m_pCamera.m_fAzimuth, angleInc);
				break;
				
			case Right:
				// inc angle:
				m_pCamera.m_fAzimuth += angleInc;
				if (!controlKey)
					m_pCamera.m_fAzimuth = snapTo(m_pCamera.m_fAzimuth, angleInc);
				break;

			case Out:
			case Down:
				// inc altitude:
				m_pCamera.m_fAltitude -= angleInc;
				if (!controlKey)
					m_pCamera.m_fAltitude = snapTo(m_pCamera.m_fAltitude, angleInc);
				break;

			case Up:
			default:				
				// inc altitude:
				m_pCamera.m_fAltitude += angleInc;
				if (!controlKey)
					m_pCamera.m_fAltitude = snapTo(m_pCamera.m_fAltitude, angleInc);
				break;
		}
		
		// set modified:
		setModified(true);
		
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// Orbit()
	
	//*****************************************************************************************************
	//** 
	//**	Pan()
	//**	
	public boolean pan(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	// set increment based on frame rate:
	float panInc = 1 / (3 * constrain(m_pApplet.frameRate, 1, 60));
	
		// check for fine control:
		if (controlKey)
			panInc /= 5;
		else if (shiftKey)
			panInc *= 5;

		// check for direction:
		switch (direction)
		{
			case Left:
				m_pCamera.m_pPanOffset.x += m_pCamera.m_fDistance * panInc;
				break;
				
			case Right:
				m_pCamera.m_pPanOffset.x -= m_pCamera.m_fDistance * panInc;
				break;

			case In:
			case Up:
				m_pCamera.m_pPanOffset.y += m_pCamera.m_fDistance * panInc;
				break;

			case Out:
			case Down:				
				m_pCamera.m_pPanOffset.y -= m_pCamera.m_fDistance * panInc;
				break;
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;
		
	}		// Pan()
	
	//*****************************************************************************************************
	//** 
	//**	Zoom()
	//**	
	public boolean zoom(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	// set increment based on frame rate:
	float zoomInc = 1 / (2 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			zoomInc /= 5;
		else if (shiftKey)
			zoomInc *= 5;
			
		switch (direction)
		{
			case Out:
			case Down:
				// This division is safe because checkConstraints keeps zoom at 0.005 or more.
				m_pCamera.m_fZoomFactor /= 1 + zoomInc;
				break;
				
			case In:				
			case Up:
			default:
				m_pCamera.m_fZoomFactor *= 1 + zoomInc;
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// Zoom()
	
	//*****************************************************************************************************
	//** 
	//**	Distort()
	//**	
	public boolean distort(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	
		// if we're not perspective, forward to zoom:
		if (m_pCamera.m_eViewType != VIEW.Persp)
			return zoom(direction, shiftKey, controlKey);

	// set increment based on frame rate:
	float distortInc = 1 / (2 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			distortInc /= 5;
		else if (shiftKey)
			distortInc *= 5;
			
		switch (direction)
		{
			case Out:
			case Down:
				// increase the view angle:
				incrementCameraAngle(distortInc);
				break;
				
			case In:				
			case Up:
			default:
				// decrease the view angle: 
				incrementCameraAngle(-distortInc);
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// distort()
	
	
	//*****************************************************************************************************
	//** 
	//**	HandleKeyPress()
	//**	
	public boolean handleKeyPress(int keyCode, boolean shiftKey, boolean controlKey)
	{
	
		switch (keyCode)
		{
			case PConstants.UP:
				// Plan and later views are fixed projections, so the arrow keys pan there, and
				// shift pans in any view.
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Up, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Up, shiftKey, controlKey);
				
			case PConstants.DOWN:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Down, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Down, shiftKey, controlKey);
				
			case PConstants.LEFT:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Left, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Left, shiftKey, controlKey);
				
			case PConstants.RIGHT:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Right, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Right, shiftKey, controlKey);
				
			// The '-' and '_' keys both zoom out, and '=' and '+' both zoom in, so zoom works with
			// or without shift. Distortion needs shift and control together in a perspective view.
			case '-':
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.Out, shiftKey, controlKey);
				else
					return zoom(DIRECTION.Out, shiftKey, controlKey);
				
			case '=':
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.In, shiftKey, controlKey);
				else
					return zoom(DIRECTION.In, shiftKey, controlKey);

			case '_':
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.Out, shiftKey, controlKey);
				else
					return zoom(DIRECTION.Out, shiftKey, controlKey);
				
			case '+':
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.In, shiftKey, controlKey);
				else
					return zoom(DIRECTION.In, shiftKey, controlKey);
				
			case 'F':
				// init model in view:
				if (controlKey)
					initialiseModelInView(true);
				// animate to auto-fit zoom factor:
				animateTo(m_pCamera.m_eViewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_fAutoFitZoomFactor); 
				return true;
        }
		return false;

	}		// HandleKeyPress()
	
	
	//*****************************************************************************************************
	//** 
	//**	HandleMouseWheel()
	//**	
	public boolean handleMouseWheel(float delta, boolean shiftKey, boolean controlKey)
	{
	float increment;
		
		// set magnitude of wheel based on delta:
		increment = delta * 0.05f;
		// check shift key to speed up:
		if (shiftKey)
			increment *= 5;
		else if (controlKey)
    		increment *= 0.1f;
    		
		// inc zoom:
		m_pCamera.m_fZoomFactor -= increment;
		// set a min:
		if (m_pCamera.m_fZoomFactor < 0.05f)
			m_pCamera.m_fZoomFactor = 0.05f;
		
		// set modified to recalc projection:
		setModified(true);
		// redraw the display:
		fireRedrawEvent();			
		return true;
		
	}		// HandleMouseWheel()
	 
	
	//*****************************************************************************************************
	//** 
	//**	UpdateCameraMomentum()
	//**	
	//**	applies the damped momentum to the camera's pan offset, zoom and angles.
	//**	Returns true while there is momentum left.
	public boolean updateCameraMomentum()
	{
		// check for momentum corrections:
		if (m_bHasMomentum)
		{
			// apply damping:
			m_pMomentumPanDelta.x *= m_pMomentumDamping.x;
			m_pMomentumPanDelta.y *= m_pMomentumDamping.y;
			
			m_pMomentumViewDelta.x *= m_pMomentumDamping.x;
			m_pMomentumViewDelta.y *= m_pMomentumDamping.y;
			m_pMomentumViewDelta.z *= m_pMomentumDamping.z;
			
			// decay the damping itself:
			m_pMomentumDamping.x *= 0.995f;
			m_pMomentumDamping.y *= 0.995f;
			m_pMomentumDamping.z *= 0.995f;
			
			// The flag is cleared here and set again only if a delta is still above 0.001, so once
			// both deltas fall below it the motion ends.
			m_bHasMomentum = false;
			if (m_pMomentumPanDelta.mag() > 0.001f)
			{
				m_pCamera.m_pPanOffset.x += m_pMomentumPanDelta.x;
				m_pCamera.m_pPanOffset.y += m_pMomentumPanDelta.y;
				m_bHasMomentum = true;
			}
			
			// check how much momentum we should apply:
			if (m_pMomentumViewDelta.mag() > 0.001f)
			{
				// Angles that change here are not wrapped and the zoom is not capped above, since
				// checkConstraints is not called in this method.
				m_pCamera.m_fZoomFactor += m_pMomentumViewDelta.z;
				if (m_pCamera.m_fZoomFactor < 0.05f)
					m_pCamera.m_fZoomFactor = 0.05f;
					
				m_pCamera.m_fAltitude += m_pMomentumViewDelta.y;
				m_pCamera.m_fAzimuth += m_pMomentumViewDelta.x;
				m_bHasMomentum = true;
			}
			
			// a camera moved by momentum is a modified view, as it is during the drag
			if (m_bHasMomentum)
				setModified(true);
			// reset momentum if we don't have any more:
			if (!m_bHasMomentum)
			{
				// Clearing everything here keeps a later release from reusing old deltas.
				m_pMomentumDamping.set(0, 0, 0);
				m_pMomentumViewDelta.set(0, 0, 0);
				m_pMomentumPanDelta.set(0, 0, 0);
			}
		}
	
		// return results:
		return m_bHasMomentum;
		
	}		// UpdateCameraMomentum()
  }


  //
  //======================
  //
  //  PRIVATE CLASSES
  //
  //======================
  //

  // Vertex3D class
  // Basic Vertex using PVector properties
  // Main difference to PVector are bitflags and index
  protected class Vertex3D extends PVector {
    // Bitflags constants
    protected static final int VERTEX_IsDuplicate     = 0;
    protected static final int VERTEX_SharedPosition  = 1;
    protected static final int VERTEX_MAX_INDEX       = 2;

    public Vertex3D() { }
    public Vertex3D(PVector pos) {
      this.set(pos);
    }
    public Vertex3D(Vertex3D vtx) {
      this.copyFrom(vtx);
    }
    public Vertex3D(PVector pos, int flag) {
      this.set(pos, flag);
    }
    public Vertex3D(Vertex3D vtx, int flag) {
      this.copyFrom(vtx);
      // An out-of-range flag here throws for a negative index or grows the BitSet, since it is not
      // validated.
      m_pBitFlags.set(flag);
    }
    public Vertex3D(float x, float y, float z, int flag) {
      this.set(x, y, z, flag);
    }
    public Vertex3D(float x, float y, float z) {
      this.set(x, y, z);
    }
    @Override
    public Vertex3D clone() {
      return new Vertex3D().copyFrom(this);
    }
    // Duplicate vertex defined by given vertex
    public Vertex3D copyFrom(Vertex3D vtx) {
      if (vtx != null) {
        this.set( vtx );
        // Flags, reference and index are copied along with the position. The reference vector is
        // shared, not cloned.
        this.setDuplicate( vtx.isDuplicate() );
        this.setShared( vtx.isShared() );
        this.setReferenceVector( vtx.getReferenceVector() );
        this.m_iIndex = vtx.getIndex();
      }
      return this;
    }

    // Bitflags
    protected BitSet m_pBitFlags = new BitSet(VERTEX_MAX_INDEX);
    // Ensures flag value falls within valid range of available flags.
    protected boolean isValidFlag(int flag) {
      if (flag >= 0 && flag < VERTEX_MAX_INDEX) {
        return true;
      } else return false;
    }
    protected boolean getFlag(int flag) {
      // Out-of-range flags read as false and are ignored on write.
      return (isValidFlag(flag)) ? m_pBitFlags.get(flag) : false;
    }
    protected void setFlag(int flag, boolean state) {
      if ( isValidFlag(flag) ) m_pBitFlags.set(flag, state);
    }
    // Prints bitflag error to console, naming the calling function.
    protected void printBitFlagError(String functionName) {
      PApplet.println("ERROR: Invalid vertex flag value given in " + functionName + "().");
    }

    // Vertex flags
    // 1. If vertex is a duplicate of another or not
    // 2. Shared position or not
    public boolean isDuplicate() { return m_pBitFlags.get(VERTEX_IsDuplicate); }
    public Vertex3D setDuplicate(boolean duplicate) {
      m_pBitFlags.set(VERTEX_IsDuplicate, duplicate);
      return this;
    }
    public boolean isShared() { return m_pBitFlags.get(VERTEX_SharedPosition); }
    public Vertex3D setShared(boolean shared) {
      m_pBitFlags.set(VERTEX_SharedPosition, shared);
      return this;
    }

    // Reference vector
    protected PVector m_pReferenceVector = null;
    public PVector getReferenceVector() { return m_pReferenceVector; }
    public Vertex3D setReferenceVector(PVector refVector) {
      // The reference is not copied, so the vertex follows changes made through it.
      if (refVector != m_pReferenceVector) m_pReferenceVector = refVector;

      return this;
    }

    // Internal array index
    protected int m_iIndex = -1;
    public int getIndex() { return m_iIndex; }
    // Does nothing
    public void update() { }

    // Set properties using PVector
    public Vertex3D set(PVector pos, int flag) {
      if (pos != null) {
        // The reference is kept even when the flag is invalid and only an error is printed.
        m_pReferenceVector = pos;
        super.set(pos.x, pos.y, pos.z);
        if ( !isValidFlag(flag) ) printBitFlagError("Vertex3D.set");
        else m_pBitFlags.set(flag);
      }
      return this;
    }
    // Set properties using float values
    public Vertex3D set(float x, float y, float z, int flag) {
      super.set(x, y, z);
      if ( !isValidFlag(flag) ) printBitFlagError("Vertex3D.set");
      else m_pBitFlags.set(flag);
      return this;
    }
    // Turns this into free vertex
    public Vertex3D detach() {
      // Detaching clears both flags and the reference together.
      if (m_pBitFlags.get(VERTEX_IsDuplicate) ||
        m_pBitFlags.get(VERTEX_SharedPosition) )
      {
        m_pBitFlags.set(VERTEX_SharedPosition, false);
        m_pBitFlags.set(VERTEX_IsDuplicate, false);
        m_pReferenceVector = null;
      }
      return this;
    }

    //==================
    // Modification
    //==================
    // Direct transformation (warp)
    public Vertex3D transform(Transform3D xform) {
      if (xform != null) {
        // Transform only non-shared, NON-duplicate vertices
        if (!this.isShared() && !this.isDuplicate()) xform.applyTo(this);
      }
      return this;
    }

    // Moves vertex by given delta value.
    // Note that non-shared is ignored, as otherwise entire function simply wraps add() point function.
    public Vertex3D moveBy(float dx, float dy, float dz) {
      // Duplicates stay put, while shared vertices still move.
      if (!this.isDuplicate()) super.add(dx, dy, dz);
      return this;
    }

    // Returns true if vertex is considered very close to given bounds of tolerance.
    public boolean veryClose(float x, float y, float z, float tolerance) {
      // The test is inclusive on each axis separately, a box rather than a sphere.
      if (x > this.x + tolerance || x < this.x - tolerance ||
          y > this.y + tolerance || y < this.y - tolerance ||
          z > this.z + tolerance || z < this.z - tolerance )
      {
        return false;
      }
      else return true;
    }
    // Overload using default tolerance value.
    public boolean veryClose(float x, float y, float z) {
      return veryClose(x, y, z, Epsilon);
    }
    // As per veryClose(4 * float), this time using PVector.
    public boolean veryClose(PVector pt, float tolerance) {
      if (pt.x > this.x + tolerance || pt.x < this.x - tolerance ||
          pt.y > this.y + tolerance || pt.y < this.y - tolerance ||
          pt.z > this.z + tolerance || pt.z < this.z - tolerance )
      {
        return false;
      }
      else return true;
    }
    // Overload using default tolerance value.
    public boolean veryClose(PVector pt) {
      return veryClose(pt, Epsilon);
    }
  }

// this stub can be used for inner classes which implement only
// some event handlers of the interface:
public class ViewEventListener implements IViewEventListener
{

	// IViewEventListener events:
	public void handleInitialiseToView(lib3D model){}
	
	public void handleViewChanged(lib3D model){}
}
}
