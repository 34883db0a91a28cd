import java.util.ArrayList;
import java.util.Iterator;
import processing.core.PVector;

public class lib3D extends libVars
{
  public interface IGeometry
  {
    public boolean isVisible();
    public void setVisible(boolean state);
    public boolean isSelectable();
    public void setSelectable(boolean state);
    public IGeometry getParent();
    public void setParent(IGeometry parent);
    public int getColor();
    public void setColor(int color);
    public boolean isTransparent();
    public int getElementType();
    public void setElementType(int type);
    public boolean isPlanar();
    /**
     * Get the surface normal for this element.
     *
     * @param normal (PVector) The Result to use, or null to create a new object.
     * @return (PVector) The surface normal.
     */
    public PVector getSurfaceNormal(PVector normal);
    public PVector getGeometricCenter(PVector center);
    public BoundingBox3D getExtents();
    public void update(boolean recursive);
    public void moveBy(float dx, float dy, float dz);
    public void scaleBy(float sx, float sy, float sz);
    public void scaleBy(float scale);
    public void rescale(PVector oldMin, PVector oldMax, PVector newMin, PVector newMax);
    public void transform(Transform3D transform);
    public int intersect(HitTestRay3D hitTest);
    public int select(HitTestRay3D hitTest);
    public boolean draw(RENDER_MODE mode, RENDER_COLOR renderColor);
    public void clear();  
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
  
  public class Geometry3D extends BaseGeometry3D
  {
    /*--------------------------------------------------------
     * Data Members
     *------------------------------------------------------*/
    public final ArrayList<Edge3D> EdgeList = new ArrayList<Edge3D>();

    protected ArrayList<Shape3D> m_pOutlineList = null;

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
        for (Iterator it = EdgeList.iterator(); it.hasNext();) {
          edge = (Edge3D)it.next();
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
      case 5:
        // assume 2 vertices per edge. 
        Vertex3D v1, v2;
        // Requires an even count; an odd count reads past the end of indexList.
        for (int ii = 0; ii < count; ii += 2) {
          v1 = VertexList.get(indexList[ii]);
          v2 = VertexList.get(indexList[ii + 1]);
          addEdge(v1, v2);
        }
        break;

      case 9:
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
      case 17:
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
      case 10:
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
      case 11:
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
      case 18:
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

      case 20:
      case 50:
      case 51:
        // at least 2 vertices - connect consecutive vertices. 
        if (count > 1) {  
          v1 = VertexList.get(indexList[0]);
          for (int ii = 1; ii < count; ii++) {
            v2 = VertexList.get(indexList[ii]);
            addEdge(v1, v2);                 
            v1 = v2;
          }
          // except for type 50, connect the last vertex to the first.
          if(shapeType != 50) {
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
      case 5:
        // assume 2 vertices per edge. 
        for (int ii = 0; ii < count; ii += 2) {
          v1 = shape.VertexList.get(ii);
          v2 = shape.VertexList.get(ii + 1);
          // Case 5 adds edges without the shape, so they get no adjacency data.
          addEdge(v1, v2);
        }
        break;

      case 9:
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

      case 17:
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

      case 10:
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

      case 11:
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

      case 18:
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

      case 20:
      case 50:
      case 51:
        // at least 2 vertices - connect consecutive vertices. 
        if (count > 1) {  
          v1 = shape.VertexList.get(0);
          for (int ii = 1; ii < count; ii++) {
            v2 = shape.VertexList.get(ii);
            addEdge(shape, v1, v2);                 
            v1 = v2;
          }
          // except for type 50, connect the last vertex to the first.
          if(shape.getShapeType() != 50) {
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
      // (int)-'a' is -97; passing -97 returns the last edge, and an empty list then gives index
      // -1, which fails validEdgeIndex and returns null.
      if(index == (int)-'a') {                 // index of last edge if -97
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
  }
}
