import java.util.ArrayList;
import processing.core.PVector;

public class lib3D extends libVars {
	public final DefaultDisplaySettings		DisplaySettings = new DefaultDisplaySettings();
	protected libGui						m_pParentGui = null;
	protected PickSelection					m_pInteractiveSelection = new PickSelection();
	
	public interface IHotSpot3D {
		boolean								isEnabled();
		boolean								isVisible();
		libVars.HOTSPOT_STATUS				getStatus();
		
		void								updateExtents(BoundingBox3D extents);
		
		PVector								getModelPosition();
		PVector								getPreviousModelPosition();
		PVector								getCanvasPosition();
		boolean								moveBy(PVector move);
		boolean								moveTo(PVector pos);
		
		PVector								calcMovementVector();
		
		void								initialise();
		boolean								handlePointerEvent(EVENT event, int pointerButton, int pointerX, int pointerY);
		
		void								drawModelPosition();
		void								drawArrows();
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
	public final HotSpotManager3D			HotSpotManager	= new HotSpotManager3D();
	
	public class HotSpotPlanar3D extends BaseHotSpot3D<HotSpotPlanar3D> {
		@Override protected HotSpotPlanar3D	getThis() { return this; }
		
		protected PVector					m_pArrowAxisU = null;
		protected PVector					m_pArrowAxisV = null;
		protected PVector					m_pDynamicSurfacePoint = null;
		protected PVector					m_pDynamicSurfaceNormal = null;
		protected boolean					m_bIsDynamic = false;
		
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
													if (distanceU > distanceV) {						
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
	}
}
