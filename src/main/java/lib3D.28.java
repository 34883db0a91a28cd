import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class lib3D extends libVars {

	// stuff for 3d view -----------------------------------------------------


	protected float   				m_fPointerDragScale = 1.0f;


	/*
	 * View3D class - camera state and view transforms
	 */
	public class View3D
	{
		protected boolean 				m_bModified = true;
		protected boolean				m_bAutoRotate = false;
		DIRECTION						m_eAutoRotateDirection = DIRECTION.Left;

		/** Camera position in model space. */
		protected PVector              m_pCameraPosition = new PVector();
		protected CameraData           m_pCamera = new CameraData();
		/** Camera has momentum. */
		protected boolean              m_bHasMomentum = false;
		/** Camera momentum pan delta. */
		protected PVector m_pMomentumPanDelta = new PVector();
		/** Camera momentum view delta (x: azimuth, y: altitude, z: zoom). */
		protected PVector m_pMomentumViewDelta = new PVector();
		protected float				m_fLastCameraAzi = 0.0f;
		protected float				m_fLastCameraAlt = 0.0f;

		protected float				m_fAspectRatio = 1.0f;
		protected boolean 				m_bLookingDown;
		protected PLANE_AXIS			m_eMajorHorizontalAxis;

		protected float					m_fTweenProgress;
		protected CameraData			m_pTweenFrom;
		protected CameraData			m_pTweenTo;

		/**
		 * Tween progress increment per frame.
		 */
		protected float					m_fTweenIncrement;

		private PMatrix3D				m_pViewMatrix;
		private PMatrix3D				m_pViewMatrixInvCache;
		// the viewport
		private int[] 					m_aiViewport;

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
			if( abs( m_pTweenTo.m_fAzimuth - m_pTweenFrom.m_fAzimuth ) > 3.1415927f )
			{
				if( m_pTweenTo.m_fAzimuth < m_pTweenFrom.m_fAzimuth )
					m_pTweenTo.m_fAzimuth += 6.2831855f;
				else
					m_pTweenTo.m_fAzimuth -= 6.2831855f;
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
			if( m_fTweenProgress > 0.00001f && m_pTweenTo != null && m_pTweenFrom != null &&
			  m_pTweenFrom.m_eViewType != m_pTweenTo.m_eViewType &&
			  (m_pTweenTo.m_eViewType == VIEW.Persp || m_pTweenFrom.m_eViewType == VIEW.Persp) )
			   return 0.5f + 0.5f * abs( cos( (m_fTweenProgress ) * 3.1415927f ) );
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
			if( m_fTweenProgress > 0.00001f )
				return true;
			else
				return false;
		}

		/**
		 * Return current animation progress.
		 * @return Animation progress (0..1).
		 */
		public float getAnimationProgress() { return ( 1.0f + sin( -1.5707964f + m_fTweenProgress * 3.1415927f ) ) * 0.5f; }

		/**
		 * Sets the view matrix based on current view settings.
		 */
		public void setViewMatrix()
		{
			float	verticalScale = 1.0f;

			// Both tween steps run before the projection is built, so this frame draws the
			// interpolated camera state.
			if( m_fTweenProgress > 0.00001f )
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
					if( m_pMomentumViewDelta.x < 0.00001f && m_eAutoRotateDirection != DIRECTION.Left )
						m_eAutoRotateDirection = DIRECTION.Left;
					else if( m_pMomentumViewDelta.x > 0.00001f && m_eAutoRotateDirection != DIRECTION.Right )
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
			m_pCanvas.rotateX( -1.5707964f + m_pCamera.m_fAltitude );
			m_pCanvas.rotateZ( -1.5707964f - m_pCamera.m_fAzimuth );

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
			winy = (int) m_aiViewport[ 3 ]- winy;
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

			// left button (37) is treated as right button (39)
			if( mouseButton == 37 )
			{
				mouseButton = 39;
				button = 39;
			}

			if( mouseButton == 39 )
			{
				if( m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey )
				{
					// adjust camera angle
					button = -98;
					dy *= -0.0025f;
					dx *= 0.0025f;
				}
				else
				{
					// set interaction scheme depending if user is in ortho or 3d view
					if( m_pCamera.m_eViewType.toIndex() > VIEW.Axon.toIndex() )
					{
						if( !controlKey )
							button = 3;
					}
					else if( shiftKey )
						button = 3;
					if( controlKey )
						button = 37;
				}
			}

			switch( button )
			{
			// No branch above produces -99, so this zoom case is reached only when -99 is passed
			// in directly.
			case -99:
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

			case -98:
				// camera angle
				incrementCameraAngle( -( dx + dy ) * 0.25f );
				redraw_now = true;
				break;

			case 3:
				// pan
				m_pMomentumPanDelta.x = dx * 0.5f * m_pCamera.m_fPanFactor;
				m_pMomentumPanDelta.y = dy * 0.5f * m_pCamera.m_fPanFactor;

				m_pCamera.m_pPanOffset.x += (m_pMomentumPanDelta.x * m_fPointerDragScale * 0.75f);
				m_pCamera.m_pPanOffset.y += (m_pMomentumPanDelta.y * m_fPointerDragScale * 0.75f);

				redraw_now = true;
				break;

			case 37:
			{
				// zoom
				float delta = ( dx - dy );
				// Because mouseButton was rewritten from 37 to 39 above, this inner block does not
				// run for that input.
				if( mouseButton == 37 )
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
	};
}
