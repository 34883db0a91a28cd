import processing.core.PConstants;
import processing.core.PVector;

public class lib3D extends libVars {
	/** Tolerance for distances (in model units) */
	protected float m_fModelTolerance = 0.001f;
	/** Vector to <0, 0, 0> - constant */
	public static final PVector Origin = new PVector(0, 0, 0);
	
	/**
	 * An axis-aligned box stored as min and max corners. It defaults to the unit cube from (0, 0,
	 * 0) to (1, 1, 1).
	 */
	public class BoundingBox3D
	{
		public PVector ptMin = new PVector(0, 0, 0);
		public PVector ptMax = new PVector(1, 1, 1);
		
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
		public int getGroundShadowColor() { return m_iGroundShadowColor; }
		public void setGroundShadowColor(int colour) { m_iGroundShadowColor = colour; }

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
				setGroundShadowColor(getGroundShadowColor());
				setBackgroundColor(getBackgroundColorDay());
			}
			else if (altitude > 0.1f)
			{
				// Dawn/Dusk: interpolate between dusk at 0.1 and day at 0.2
				float fraction = (altitude - 0.1f) * 10;
				// This blends from the current shadow color and writes the result back. Repeated
				// calls during dusk therefore compound the blend instead of starting from a fixed
				// shadow color.
				setGroundShadowColor(interpolateColor(getBackgroundColorDusk(), getGroundShadowColor(), fraction));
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
	};
	}
