import java.util.ArrayList;
import java.util.EventListener;
import processing.core.PVector;

// ------------------------------------------------------------------- 
// --------------------- 3D-specific Geometry Classes ---------------------
// ------------------------------------------------------------------- 
// -------------------------------------------------------------------

public class lib3D extends libVars
{
   // -------------------------------------------------------------------
   // ---------------------- IGeometry Interface ------------------------
   // -------------------------------------------------------------------
   public interface IGeometry
   {
      // Properties
      public boolean isVisible();
      public      void   setVisible(boolean visible);

      public boolean isSelectable();
      public      void   setSelectable(boolean selectable);

      public IGeometry getParent();
      public      void       setParent(IGeometry pParent);

      public       int getColor();
      public      void setColor(int rgbaColor);

      public boolean isTransparent();

      public       int getElementType();
      public      void setElementType(int eType);

      public boolean isPlanar();

      // Query methods
      public    PVector getSurfaceNormal(PVector ptReturn);   // return normal to surface (if applicable)
      public          PVector getGeometricCenter(PVector ptReturn); // return centroid
      public          BoundingBox3D getExtents();                     // return bounding box

      // Basic methods
      public     void   update(boolean recalculate); // update internal data as needed
      public     void   moveBy(float dX, float dY, float dZ);
      public     void   scaleBy(float sClamp, float sOrient, float sCap);
      public     void   scaleBy(float scale);
      public     void   rescale(PVector oldMin, PVector oldSize, PVector newMin, PVector newSize);

      // Transformation methods
      public      void transform(Transform3D xform);

      // Select/HitTest methods
      public         int   intersect(HitTestRay3D hitTestRay);
      public         int   select(HitTestRay3D hitTestRay);

      // Draw methods
      public boolean      draw(RENDER_MODE renderMode, RENDER_COLOR colourMode);
      public         void clear();
   }

   // -------------------------------------------------------------------
   // ---------------- IGeometry Event Listener Interface ----------------
   // -------------------------------------------------------------------
   public interface IGeometryEventListener extends EventListener
   {
      public void     handleUpdate(IGeometry pSource, boolean recalc);
   }
   public class GeometryEventListener implements IGeometryEventListener
   {
      public void     handleUpdate(IGeometry pSource, boolean recalc) {}
   }

   // -------------------------------------------------------------------
   // ------------------------ Geometry3D class --------------------------
   // -------------------------------------------------------------------
   public class Geometry3D extends BaseGeometry3D
   {
      public final ArrayList<Edge3D>         EdgeList    = new ArrayList<Edge3D>();
      protected    ArrayList<Shape3D>        m_pOutlineList     = null;
      protected    ArrayList<Shape3D>        m_pDraftingLines   = null;
      public final ArrayList<Shape3D>        FacetList   = new ArrayList<Shape3D>();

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

      // An index of -97 refers to the last facet in the list
      public Shape3D getFacet(int index)
      {
         // The sentinel -97 means the last facet. On an empty list it becomes -1, which fails
         // validFacetIndex, so the method returns null.
         if (index == -97) index = FacetList.size() - 1;

         if (validFacetIndex(index)) return FacetList.get(index);
         return null;
      }

      public int getFacetIndex(Shape3D facet)
      {
         return FacetList.indexOf(facet);
      }

      public void setFacetSelectable(int index, boolean selectable)
      {
         if (index == -97) index = FacetList.size() - 1;

         if (validFacetIndex(index)) FacetList.get(index).setShapeSelectable(selectable);
      }

      public boolean getFacetSelectable(int index)
      {
         if (index == -97) index = FacetList.size() - 1;

         if (validFacetIndex(index)) return FacetList.get(index).getShapeSelectable();

         return false;
      }

      public void setFacetPositionLocked(int index, boolean locked)
      {
         if (index == -97) index = FacetList.size() - 1;

         if (validFacetIndex(index)) FacetList.get(index).setShapePositionLocked(locked);
      }

      public boolean getFacetPositionLocked(int index)
      {
         if (index == -97) index = FacetList.size() - 1;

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
         super.transform(xform);
         transformChildren(xform);
         // Children are transformed before update(false) runs, so the refreshed data includes the
         // children.
         update(false);
      }

      public void moveBy(float dx, float dy, float dz)
      {
         super.moveBy(dx, dy, dz);
         moveChildren(dx, dy, dz);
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

         super.rescale(extents.ptMin, oldSize, newMin, newSize);
         rescaleChildren(extents.ptMin, oldSize, newMin, newSize);
      }

      public void rescale(PVector oldMin, PVector oldSize, PVector newMin, PVector newSize)
      {
         super.rescale(oldMin, oldSize, newMin, newSize);
         rescaleChildren(oldMin, oldSize, newMin, newSize);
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
         return m_pExtents;
      }
      public void setSelectionExtents(BoundingBox3D bbox)
      {
         m_pExtents.set(bbox);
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
}
