import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import processing.core.PVector;

public class lib3D extends libVars
{
	//////////////////////////////////////////////////////////////////////////
	// Data Types
	//////////////////////////////////////////////////////////////////////////
	public interface IGeometry 
	{ 
		boolean isVisible(); 
		void setVisible(boolean visible);
		boolean isSelectable(); 
		void setSelectable(boolean selectable);
		IGeometry getParent(); 
		void setParent(IGeometry parent);
		
		int getColor();
		void setColor(int u32Color);
		public boolean isTransparent();
		public int getElementType();
		public void setElementType(int elementType);
		boolean isPlanar();
		PVector getSurfaceNormal(PVector ptNormalVector);
		PVector getGeometricCenter(PVector ptCenterPos);
		public BoundingBox3D getExtents();
		void update(boolean updateProperties);
		void moveBy(float fOffsetX, float fOffsetY, float fOffsetZ);
		void scaleBy(float fScaleX, float fScaleY, float fScaleZ);
		void scaleBy(float fScale);
		void rescale(PVector ptOldOrigin, PVector ptOldScale,
			PVector ptNewOrigin, PVector ptNewScale);
		void transform(Transform3D matXForm);		
		int intersect(HitTestRay3D hitTest);
		int select(HitTestRay3D hitTest);
		public boolean draw(RENDER_MODE eRenderMode, RENDER_COLOR eRenderColor);
		public void clear();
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
			// direction stays zero and every inverse component stays 0.
			m_pDirectionVector.set(endPt.x - startPt.x, endPt.y - startPt.y, endPt.z - startPt.z);
			m_pDirectionVector.normalize();
			m_pHitList.clear();
			m_pInvDirectionVector.set(0, 0, 0);
			// A near-zero direction component leaves its inverse at 0 instead of producing
			// infinity, so the matching sign flag stays false for that axis.
			if (!veryClose(m_pDirectionVector.x, 0)) m_pInvDirectionVector.x = (1 / m_pDirectionVector.x);
			if (!veryClose(m_pDirectionVector.y, 0)) m_pInvDirectionVector.y = (1 / m_pDirectionVector.y);
			if (!veryClose(m_pDirectionVector.z, 0)) m_pInvDirectionVector.z = (1 / m_pDirectionVector.z);
			// Sign flags record which axis directions run negative; they are derived from the
			// inverse, so an axis with a near-zero direction always reads as non-negative.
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
			if ((m_pDirectionVector.x < -1e-05f && dx > 1e-05f)
				|| (m_pDirectionVector.x > 1e-05f && dx < -1e-05f))
				return false;
			float dy = hitPos.y - m_pStartPos.y;
			if ((m_pDirectionVector.y < -1e-05f && dy > 1e-05f)
				|| (m_pDirectionVector.y > 1e-05f && dy < -1e-05f))
				return false;
			float dz = hitPos.z - m_pStartPos.z;
			if ((m_pDirectionVector.z < -1e-05f && dz > 1e-05f)
				|| (m_pDirectionVector.z > 1e-05f && dz < -1e-05f))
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
				if (hit != null && hit.m_fDistance < 1e-05f)
					hit.m_fDistance = this.m_pStartPos.dist(hit.m_pHitPos);
			}
		}

		// Sorts hit-elements by distance from start position (closest 1st).		
		public void sortByDistance()
		{
			// Sorting uses the stored distances, so recalculateDistances should run first when
			// results were added with zero distance.
			Collections.sort(this.m_pHitList, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					HitTestResult3D h1 = (HitTestResult3D)o1;
					HitTestResult3D h2 = (HitTestResult3D)o2;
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
			if (distance > 1e-05f && isInFront(pos))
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
			if (distance > 1e-05f && isInFront(pos))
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
			if (distance > 1e-05f && isInFront(hitVertex))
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

	//////////////////////////////////////////////////////////////////////////
	// Data Members
	//////////////////////////////////////////////////////////////////////////
	public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
	protected libGui m_pParentGui = null;

	protected float m_fViewModifiedPointSize = 50.0f;
	public final GeometryGroup3D Scene = new GeometryGroup3D();
	public final View3D View = new View3D();
	protected PickSelection m_pInteractiveSelection = new PickSelection();
	public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();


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
			int octant = floor(View.getCameraAzimuth() / 0.7853982f);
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
			if (abs(View.getCameraAltitude()) > 1.5707964f) result.z = -result.z;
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
						case XY_PLANE:
						default:
						{
							if (abs(this.m_pPreviousPosition.x - newPos.x) > abs(this.m_pPreviousPosition.y - newPos.y))
								newPos.y = this.m_pPreviousPosition.y;
							else newPos.x = this.m_pPreviousPosition.x;
						}
						break;
						case XZ_PLANE:
						{
							if (abs(this.m_pPreviousPosition.x - newPos.x) > abs(this.m_pPreviousPosition.z - newPos.z))
								newPos.z = this.m_pPreviousPosition.z;
							else newPos.x = this.m_pPreviousPosition.x;
						}
						break;
						case YZ_PLANE:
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
				// Axis arrow flags: 1 = X, 2 = Y, 4 = Z.
				if (HotSpotManager.checkActiveAxisArrow(1)) 
				{
					// For each active arrow the drag offset from the start point is added to the
					// previous position, then snapped; inactive axes keep their previous value.
					// For example, previous x 10, drag from 2 to 5 gives x 13 before snapping.
					newPos.x = snapTo(this.m_pPreviousPosition.x + (newPos.x - HotSpotManager.m_pStartDragPoint.x),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.x = this.m_pPreviousPosition.x;
				if (HotSpotManager.checkActiveAxisArrow(2)) 
				{
					newPos.y = snapTo(this.m_pPreviousPosition.y + (newPos.y - HotSpotManager.m_pStartDragPoint.y),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.y = this.m_pPreviousPosition.y;
				if (HotSpotManager.checkActiveAxisArrow(4)) 
				{
					newPos.z = snapTo(this.m_pPreviousPosition.z + (newPos.z - HotSpotManager.m_pStartDragPoint.z),
						HotSpotManager.m_fCoordinateSnap);
				}
				else newPos.z = this.m_pPreviousPosition.z;
			}
			return true;
		}
	};
}
