import java.util.ArrayList;
import java.util.EventListener;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

/**
 * The 3D graphics pipeline and core drawing support methods.
 * <p>The 3D pipeline is a data driven renderer. At the top most level it traverses the scene, which can contain
 * geometry groups and transforms. The basic building blocks include polyline collections,
 * 3D meshes, images, text, symbols and hot spots.
 * <p>Each rendering pass can be followed by custom drawing through the staged render event listeners.</p>
 */
public class lib3D extends libVars {

/**
 * The default display settings that can be used to adjust appearance of the model.
 */
public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

	/**
	 * The geometry group holding the model.
	 */
	public final GeometryGroup3D Scene = new GeometryGroup3D();
		
	/**
	 * Easy access to the view transform (camera) controls for the 3D representation
	 * of the drawing.
	 */
	public final View3D View = new View3D();
	
	/**
	 * Encapsulated hotspot system drawn as part of the scene.
	 */
	public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

	// internal event managers for the view and runtime object
	protected ArrayList<IViewEventListener> m_pViewEventListeners = new ArrayList<IViewEventListener>();

	protected ArrayList<IViewAnimationEventListener> m_pViewAnimationEventListeners = new ArrayList<IViewAnimationEventListener>();

	protected ArrayList<IBeginDrawEventListener> m_pBeginDrawEventListeners = new ArrayList<IBeginDrawEventListener>();

	protected ArrayList<IStagedRenderEventListener> m_pStagedRenderEventListeners = new ArrayList<IStagedRenderEventListener>();

	protected ArrayList<IEndDrawEventListener> m_pEndDrawEventListeners = new ArrayList<IEndDrawEventListener>();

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
	};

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
	};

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
	};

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
	};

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
	};

/*
 * 2D optimisations.
 */

	/**
	 * When set, the model is initialised in the view and the view is reset as drawing begins.
	 */
	protected boolean m_bInitialiseView = true;

	/**
	 * The distance spanned by the model extents, used to scale the ground grid.
	 */
	protected float m_fModelExtentsDistance = 100.0f;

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
	 * The jitter offset of the view modified sketch line (unitless and in virtual units).
	 */
	protected float m_fViewModifiedSketchJitter = 30;

	/**
	 * The range adjusted point size used by locating and symbolic representation within a range of view zoom (unitless and in virtual units).
	 */
	protected float m_fViewModifiedPointSize = 50;

	/**
	 * The global stroke weight modifier.
	 */
	protected float m_fStrokeWeightModifier = 1;
	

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

		// the passes are selected by their position in the RENDER_MODE declaration
		switch (renderMode.ordinal()) {

		// These passes keep whatever fill and stroke the caller set before calling render, as draw
		// does for shadows and silhouettes.
		case 0:
		case 1:
		case 8:
		case 9:
		{
			// no inclusive style change
		}
		break;

		case 2:
		case 3:
		case 4:
		{
			m_pCanvas.noStroke();
			// With no colour mode the caller's fill is kept, so shadow and background passes draw
			// in their own flat colour.
			if (renderColor != RENDER_COLOR.None) {
				m_pCanvas.fill(DisplaySettings.getSurfaceColor());
			}
		}
		break;

		case 5:
		{
			// draft outline.
			m_pCanvas.noFill();
			if (renderColor != RENDER_COLOR.None) {
				m_pCanvas.stroke(DisplaySettings.getDraftOutlineColor());
				canvasStrokeWeight(1);
			}
		}
		break;

		// Every position not listed above falls here, including the outline pass.
		default: {
			// outline
			if (DisplaySettings.getStrokeWeight() < 0.00001f) {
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
			float pwos = m_fViewModifiedLineExtension;
			m_fViewModifiedLineExtension = getZoomRelativePointSize() * (0.05f * thickness); // ensure solid view
			render(RENDER_MODE.Silhouette, RENDER_COLOR.None);
			m_fViewModifiedLineExtension = pwos;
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


}
