import processing.core.PConstants;
import processing.core.PVector;

public class lib3D extends libVars
{
	public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

	protected libGui m_pParentGui = null; // Parent GUI, if any.

	public final View3D View = new View3D();

	public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

	// Handler class used by hot spots to notify any interested party of position and status changes.
	public class HotSpotEventHandler
	{
		// Called before the status of a hot spot changes.
		// `hotSpot` : The hot spot that is changing state
		// `newStatus` : The new status
		// return : True to allow the status change, false to veto it.
		public boolean handleStatusChanging(IHotSpot3D hotSpot, HOTSPOT_STATUS newStatus) { return true; }
		
		// Called after the status of a hot spot has changed.
		// `hotSpot` : The hot spot that changed state
		// `oldStatus` : The previous status
		// `newStatus` : The new status
		public void handleStatusChanged(IHotSpot3D hotSpot, HOTSPOT_STATUS oldStatus, HOTSPOT_STATUS newStatus) {}

		// Allows the owner to control and veto movement of the hot spot.
		//
		// `hotSpot` : The hot spot that is moving
		// `pt` : The new 3d model coordinates for the hot spot.
		// return : True to allow position change. Return false to prevent any movement at all.
		public boolean handlePositionChanging(IHotSpot3D hotSpot, PVector pt) { return true; }
	}; // End class HotSpotEventHandler

	// Interface that groups together all lib3D model elements derived as a generic (3D) geometry.
	public interface IGeometry 
	{
		boolean isVisible();
		public void setVisible(boolean value);

		// True if the item can be selected.
		boolean isSelectable();
		public void setSelectable(boolean value);

		// The parent group of this item, or null if this item is the root.
		IGeometry getParent();
		void setParent(IGeometry pParent);

		int getColor();
		public void setColor(int value);

		boolean isTransparent();

		int getElementType();
		public void setElementType(int value);

		/// True if the geometry is planar.
		boolean isPlanar();

		PVector getSurfaceNormal(PVector pNormal);

		PVector getGeometricCenter(PVector pCenter);

		/// Extents of the current geometry.
		BoundingBox3D getExtents();

		/// Updates the structure after its vertices have changed.
		void update(boolean bForce);

		/// Moves just this single item (not the whole group)
		void moveBy(float dx, float dy, float dz);

		/// Scales just this single item (not the whole group)
		void scaleBy(float dx, float dy, float dz);
		void scaleBy(float scaleFactor);
		
		/// Rescales just this single item (not the whole group)
		void rescale(PVector oldMin, PVector oldMax, PVector maxNewMin, PVector newMax);

		/// Transforms just this single item (not the whole group)
		void transform(Transform3D T);

		 /// Tests the given `ray` for an intersection with this item.
		int intersect(HitTestRay3D pRay);

		/// Tests for, and processes a selection of this object by the given ray.
		int select(HitTestRay3D pRay);

		/// Draws the item.
		boolean draw(RENDER_MODE eRenderMode, RENDER_COLOR eColorMode);
			
		/// Deletes the item's contents.
		void clear();
	}; // End interface IGeometry

	// Interface for interactive 3D hot spots that can be selected and dragged with the pointer.
	public interface IHotSpot3D
	{
		boolean isEnabled();

		boolean isVisible();

		HOTSPOT_STATUS getStatus();

		void updateExtents(BoundingBox3D extents);

		PVector getModelPosition();

		PVector getPreviousModelPosition();

		PVector getCanvasPosition();

		boolean moveBy(PVector direction);

		boolean moveTo(PVector newPos);

		PVector calcMovementVector();

		void initialise();

		boolean handlePointerEvent(EVENT pointerEvent, int pointerButton, int pointerX, int pointerY);

		void drawModelPosition();

		void drawArrows();
	}; // End interface IHotSpot3D

	// Contains the shared functionality for all individual vertices, line segments and planar shapes, like colour.
	public class BaseGeometry3D extends GeometryGroup3D implements IGeometry
	{
		protected int m_iColor = 0;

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
						if (m_iColor != 1)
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
						if (m_iColor != 1) 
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
						if (m_iColor != 1) 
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
	} // End class BaseGeometry3D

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
	}; // End class BaseHotSpot3D

}
