import java.util.ArrayList;
import java.util.BitSet;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;

////
////  MAIN LIBRARY CLASS
////
public class lib3D extends libVars {

  //
  //--------------------------
  //  MEMBER VARIABLES
  //--------------------------
  // Settings
  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

  // Object Lists
  protected final ArrayList<UIElement3D> m_aUIElementList = new ArrayList<UIElement3D>();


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
      this(pos, normal, width, height, 3, 3);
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
      setShapeType(17);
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
          if (!this.getHideOutline() && m_iColor != 1) {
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
    protected boolean
        m_bModified = true,    // Has the screen been modified since the last draw call?
        m_bAutoRotate = false;
    libVars.DIRECTION m_eAutoRotateDirection = libVars.DIRECTION.Left;
    protected float m_fAutoFitZoomFactor = 1.0f;

    protected PVector m_pCameraPosition = new PVector();    // Camera position in world space
    protected CameraData m_pCamera = new CameraData();      // Camera definition

    // Pan and rotation momentum for scroll wheel etc.
    protected boolean m_bHasMomentum = false;
    protected PVector
        m_pMomentumPanDelta = new PVector(),
        m_pMomentumViewDelta = new PVector(),
        m_pMomentumDamping = new PVector( 0.9f, 0.9f, 0.9f );

    // Last camera values, for checking if view has been changed
    protected float
        m_fLastCameraAzi = 0,
        m_fLastCameraAlt = 0;
    protected float m_fAspectRatio = 1.0f;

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
    protected CameraData m_pTweenFrom = null, m_pTweenTo = null;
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
      // Perspective distortion is measured from the angle as passed in, not the clamped value.
      // With angle 1.2 it is about 1.2 - 1.0472 = 0.153, so a caller passing 3.0 gets a distortion
      // of about 1.95 while the view angle is held at 2.0944.
      m_pCamera.m_fPerspectiveDistortion = angle - (float)Math.PI*1.0f/3.0f;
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
        m_pCamera.m_fPerspectiveDistortion = m_pCamera.m_fViewAngle - (float)Math.PI*1.0f/3.0f;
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
    public float getCameraZenithAngle() { return (float)Math.PI/2.0f - m_pCamera.m_fAltitude; }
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
		public float getCameraAzimuthClockwiseFromY() { return (float)Math.PI/2.0f - m_pCamera.m_fAzimuth; }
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
          veryClose( abs(m_pCamera.m_fAltitude), 1.5707964f, 0.0174f) )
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
    protected static final int
        VERTEX_IsDuplicate     = 0,
        VERTEX_SharedPosition  = 1,
        VERTEX_MAX_INDEX       = 2;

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
      if (x > this.x + 1e-05f || x < this.x - 1e-05f ||
          y > this.y + 1e-05f || y < this.y - 1e-05f ||
          z > this.z + 1e-05f || z < this.z - 1e-05f )
      {
        return false;
      }
      else return true;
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
      if (pt.x > this.x + 1e-05f || pt.x < this.x - 1e-05f ||
          pt.y > this.y + 1e-05f || pt.y < this.y - 1e-05f ||
          pt.z > this.z + 1e-05f || pt.z < this.z - 1e-05f )
      {
        return false;
      }
      else return true;
    }

  }  // End of Vertex3D class

}
