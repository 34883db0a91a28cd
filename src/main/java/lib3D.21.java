import processing.core.PConstants;
import processing.core.PVector;

//====================================================================================================================
// 3D library - Public Class Definition
//====================================================================================================================
public class lib3D extends libVars
{
	public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
	public final View3D View = new View3D();
	public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

	//--------------------------------------------------------------------------------------------------------------------------------------
	// HotSpotManager - Public Class Definitions
	//--------------------------------------------------------------------------------------------------------------------------------------

	public class HotSpotPlanar3D extends BaseHotSpot3D<HotSpotPlanar3D>
	{
		/**
		 * Arrow axis vector aligned with the U axis of the hotspot. 
		 */
		protected PVector m_pArrowAxisU = null;
		
		/**
		 * Arrow axis vector aligned with the V axis of the hotspot. 
		 */
		protected PVector m_pArrowAxisV = null;

		/**
		 * True if arrow axes needs to be recalculated on every draw loop.
		 */
		protected boolean m_bIsDynamic = false;
		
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
			
			// The shape begun here is ended by the following block
			if (showUArrow)
			{
				// The unit markers are scaled by baseSize, not arrowSize, so they are half the
				// scale of the arrows.
				pt.set(m_pModelPosition);
					
				m_pCanvas.beginShape(PConstants.LINES);
			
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
			
			if (showUArrow)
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

				m_pCanvas.endShape();			
			}
			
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
			else if (distanceToCenter < baseSize * 30) return 0.017453292f;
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
				if (m_pVector.mag() < 1e-5f) m_pVectorNormalised.set(1, 0, 0);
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
					if (m_pVectorNormalised.z < -1e-5f)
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
	}
}
