import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import processing.core.PVector;

public class lib3D extends libVars {
    
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
    
    protected float m_fViewModifiedPointSize = 50f;
    
    public static final PVector Origin = new PVector(0f, 0f, 0f);
    
    public final View3D View = new View3D();
    
    public interface IGeometry {
        public boolean isVisible();
        public void setVisible(boolean visible);
        
        public boolean isSelectable();
        public void setSelectable(boolean selectable);
        
        public IGeometry getParent();
        public void setParent(IGeometry parent);
        
        public int getColor();
        public void setColor(int colour);
        
        public boolean isTransparent();
        
        public int getElementType();
        public void setElementType(int type);
        
        public boolean isPlanar();
        public PVector getSurfaceNormal(PVector result);
        public PVector getGeometricCenter(PVector result);
        
        public BoundingBox3D getExtents();
        
        public void update(boolean recalculate);
        
        public void moveBy(float dx, float dy, float dz);
        public void scaleBy(float dx, float dy, float dz);
        public void scaleBy(float scale);
        public void rescale(PVector oldMin, PVector oldSize, PVector newMin,
                PVector newSize);
        
        public void transform(Transform3D xform);
        
        public int intersect(HitTestRay3D ray);
        public int select(HitTestRay3D ray);
        
        public boolean draw(RENDER_MODE mode, RENDER_COLOR colourMode);
        public void clear();
    }
    
    public class BaseGeometry3D extends GeometryGroup3D implements IGeometry {
        protected IGeometry m_pParent;
        protected int m_iColor;
        protected int m_iElementType;
        
        /**
        * Add a new vertex to the vertex list.
        * @param pos XYZ-Coordinates
        * @return
        */
        public Vertex3D addVertex(PVector pos) {
            if(pos != null) return addVertex(pos.x, pos.y, pos.z);
            return null;
        }
     /**
     * Add a new vertex to the vertex list.
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public Vertex3D addVertex(float x, float y, float z) {
            Vertex3D vtx = new Vertex3D(x, y, z);
            // The stored index is the list position the vertex is about to take.
            vtx.m_iIndex = VertexList.size();
            this.setShapeModified(true);
            VertexList.add(vtx);
            return vtx;
        }
     /**
     * Add a new vertex to the vertex list.
     * @param vtx Vertex
     * @return vertex
     */
        public Vertex3D addVertex(Vertex3D vtx) {
            if(vtx != null) {
                vtx.m_iIndex = VertexList.size();
                this.setShapeModified(true);
                VertexList.add(vtx);
                vtx.update();
            }
            return vtx;
        }
     /**
     * Add a new vertex reference to the vertex list.
     * 
     * This reference points to an existing vertex in some other parent 
     * geometry.
     * @param pos
     * @param referenceFlag
     * @return 
     */
        public Vertex3D addVertexAsReference(PVector pos, int referenceFlag) {
            if(pos != null) {
                Vertex3D vtx = new Vertex3D(pos,referenceFlag);
                if(vtx != null) {
                    VertexList.add(vtx);
                    // The vertex has already been added, so its position is size minus one.
                    vtx.m_iIndex = VertexList.size() - 1;
                    // A reference may repeat an existing vertex object, so the duplicate flags
                    // must be recomputed on the next update.
                    this.setCheckDuplicates(true);
                    this.setShapeModified(true);
                }
                return vtx;
            }
            return null;
        }
     /**
     * Add a new shared vertex reference to the vertex list.
     * @param pos
     * @return 
     */
        public Vertex3D addSharedVertex(PVector pos) {
            return addVertexAsReference(pos, 1);
        }
     /**
     * If this vertex already exists (and is very-close to other vertices in
     * this shape), return the index to that vertex, otherwise, add it to the
     * list and return the new vertex index.
     * 
     * Be careful with this method if 'snap-to' functions are used elsewhere
     * in an editor. If the 'leeway' for very close values is too large, you
     * might not get the snapped value.
     * @param x
     * @param y
     * @param z
     * @return index of vertex
     */
        public int addOrUseExistingVertex(float x, float y, float z) {
            int ii, vtxCount = VertexList.size();
            Vertex3D vtx;
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(x,y,z)) return ii;
            }
            vtx = addVertex(x,y,z);
            return vtx.m_iIndex;
        }
        
        public int addOrUseExistingVertex(PVector pt) {
            int ii, vtxCount = VertexList.size();
            Vertex3D vtx;
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(pt)) return ii;
            }
            vtx = addVertex(pt.x, pt.y, pt.z);
            return vtx.m_iIndex;
        }
     /**
     * Insert a new vertex into the vertex list at the specified index. This
     * method requires that any current duplicate or reference vertexes be
     * 're-checked' later on.
     * @param index
     * @param pos
     * @return new vertex (null if not inserted)
     */
        public PVector insertVertex(int index, PVector pos) {
            if(pos != null) return insertVertex(index, pos.x, pos.y, pos.z);
            return null;
        }
     /**
     * Insert a new vertex into the vertex list at the specified index. This
     * method requires that any current duplicate or reference vertexes be
     * 're-checked' later on.
     * @param index
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public PVector insertVertex(int index, float x, float y, float z) {
            Vertex3D vtx;
            // Because of validVertexIndex, this can only insert in front of an existing vertex.
            // Appending at the end goes through addVertex instead.
            if(validVertexIndex(index)) {
                vtx = new Vertex3D(x, y, z);
                vtx.m_iIndex = index;
                // Existing vertices from index onward move up one slot, so their stored indices
                // are raised before the add. This keeps m_iIndex equal to the list position.
                for(int i = VertexList.size() - 1; i >= index; i--) {
                    getVertex_Safe(i).m_iIndex++;
                }
                VertexList.add(index, vtx);
                this.setShapeModified(true);
                return vtx;
            }
            return null;
        }
     /**
     * Insert a new vertex-reference into the vertex list at the specified 
     * index. This method requires that any current duplicate or reference 
     * vertexes be 're-checked' later on.
     * @param index Index in vertex list to insert new verex
     * @param pos Position of vertex
     * @param referenceFlag Type of reference (SHARED, DUPLICATE)
     * @return true if successful
     */
        public boolean insertVertexAsReference(int index, 
                PVector pos, int referenceFlag) 
        {
            Vertex3D vtx;
            if(pos != null) {
                vtx = new Vertex3D(pos, referenceFlag);
                vtx.m_iIndex = index;
                // Unlike insertVertex, the index is not validated here. An out-of-range index
                // fails at the list add, after the stored indices have already been shifted.
                for(int i = VertexList.size() - 1; i >= index; i--) {
                    getVertex_Safe(i).m_iIndex++;
                }
                VertexList.add(index, vtx);
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Update the specified vertex
     * @param index Index in vertex list
     */
        public void updateVertex(int index) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = VertexList.get(index);
                vtx.update();
            }
        }
     /**
     * Update all the vertices
     */
        public void updateVertices() {
            Vertex3D vtx;
            for(int i = VertexList.size() - 1; i >= 0; i--) {
                vtx = getVertex_Safe(i);
                vtx.update();
            }
            this.setShapeModified(true);
        }
     /**
     * Change the position of the vertex to the new position. If the vertex
     * is part of a duplicate or shared relationship, then you should update
     * the relationships via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param pos
     * @return true if successful
     */
        public boolean setVertex(int index, PVector pos) {
            if(pos != null) {
                return setVertex(index, pos.x, pos.y, pos.z);
            }
            return false;
        }
     /**
     * Change the position of the vertex to the new position. If the vertex
     * is part of a duplicate or shared relationship, then you should update
     * the relationships via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param x
     * @param y
     * @param z
     * @return 
     */
        public boolean setVertex(int index, float x, float y, float z) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = VertexList.get(index);
                vtx.set(x, y, z);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Change the position of the vertex to the new position and change to
     * the specified reference state. If the vertex is part of a duplicate 
     * or shared relationship, then you should update the relationships 
     * via a call to <i>CheckForDuplicateVertexes</i>.
     * @param index
     * @param pos
     * @param referenceFlag
     * @return true if successful
     */
        public boolean setVertexAsReference(int index, PVector pos, int referenceFlag) {
            if(pos != null && validVertexIndex(index)) {
                // The old vertex object is replaced and not edited, so other shapes holding it
                // keep their own copy. The new vertex does not get m_iIndex set here.
                VertexList.set(index, new Vertex3D(pos, referenceFlag));
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Is this vertex an index to another vertex in this or some other shape?
     * Shared vertices cannot be edited other than to delete and re-add a new
     * vertex.
     * @param index Index in vertex list.
     * @return true if shared
     */
        public boolean isSharedVertex(int index) {
            if(validVertexIndex(index)) {
                return getVertex(index).isShared();
            }
            return false;
        }
     /**
     * Is this vertex flagged as a duplicate in this shape?
     * @param index Index in vertex list.
     * @return true if duplicate
     */
        public boolean isDuplicateVertex(int index) {
            if(validVertexIndex(index)) {
                return getVertex(index).isDuplicate();
            }
            return false;
        }
     /**
     * Remove a vertex from this shape. This requires updating the shape to
     * ensure duplicate and shared vertices are still correct.
     * @param index Index in vertex list of vertex to remove.
     * @return true if successful
     */
        public boolean removeVertex(int index) {
            if(validVertexIndex(index)) {
                VertexList.remove(index);
                // After a removal every later vertex shifts down, so all stored indices are
                // renumbered to match their list positions.
                for(int i = VertexList.size() - 1; i >= 0; i--) {
                    getVertex_Safe(i).m_iIndex = i;
                }
                this.setCheckDuplicates(true);
                this.setShapeModified(true);
                return true;
            }
            return false;
        }
     /**
     * Finds the existing index in the point list to the vertex.
     * @param x
     * @param y
     * @param z
     * @return index value or -1 if not found
     */
        public int getVertexIndex(float x, float y, float z) {
            int ii, vtxCount = VertexList.size();
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(x,y,z)) return ii;
            }
            return -1;
        }
        public int getVertexIndex(PVector pt) {
            int ii, vtxCount = VertexList.size();
            for(ii = 0; ii < vtxCount; ii++) {
                if(getVertex(ii).veryClose(pt)) return ii;
            }
            return -1;
        }
     /**
     * Finds the index in the vertex list to the vertex closest to the 
     * specified point.
     * @param x
     * @param y
     * @param z
     * @return index of vertex (-1 if invalid)
     */
        public int findClosestVertex(float x, float y, float z) {
            return findClosestVertex(new PVector(x, y, z));
        }
        public int findClosestVertex(PVector pt) {
            int ii, closestIndex = -1, vtxCount;
            float d, closestDist;
            if(pt != null) {
                vtxCount = VertexList.size();
                d = closestDist = 0f;
                for(ii = 0; ii < vtxCount; ii++) {
                    d = pt.dist(getVertex(ii));
                    // The first vertex seeds the running minimum. With an empty list the result
                    // stays -1.
                    if(ii == 0 || d < closestDist) {
                        closestIndex = ii;
                        closestDist = d;
                    }
                }
                return closestIndex;
            }
            return closestIndex;
        }
     /**
     * Change the vertex position to a logical point percentage between the
     * existing point and the specified end-point.
     * @param index Index in vertex list.
     * @param destination End-point of <i>move</i> operation
     * @param fraction Percent to move (0-1)
     * @return true if successful
     */
        public boolean interpolateVertex(int index, PVector destination, float fraction) {
            PVector pos;
            if(destination != null) {
                pos = new PVector();
                // The index is not validated before the read. On a bad index, the setVertex call
                // is what returns false.
                interpolate3D(getVertex(index), destination, fraction, pos);
                return this.setVertex(index, pos.x, pos.y, pos.z);
            }
            return false;
        }
     /**
     * Move only the specified vertex by the x,y,z amount. Shared vertices
     * are not moved.
     * @param index Index of vertex
     * @param dx
     * @param dy
     * @param dz
     */
        public void moveVertexBy(int index, float dx, float dy, float dz) {
            Vertex3D vtx;
            if(validVertexIndex(index)) {
                vtx = getVertex(index);
                // Shared vertices belong to another shape and are left in place. This also applies
                // during rescale, which moves vertices through this method.
                if(vtx != null && vtx.isShared() == false) {
                    this.setShapeModified(true);
                    vtx.add(dx, dy, dz);
                }
            }
        }
        public void moveVertexBy(int index, PVector vector) {
            if(vector != null) moveVertexBy(index, vector.x, vector.y, vector.z);
        }
     /**
     * Check for repeated references to the same vertex object in this shape.
     * The first occurrence is kept, every later one is flagged as a 
     * 'duplicate'.
     */
        protected void checkForDuplicateVertexes() {
            Vertex3D vtx1, vtx2;
            int i, j, refCount;
            int vtxCount = this.getVertexCount();
            if(vtxCount > 0) {
                for(i = 0; i < vtxCount; i++) {
                    vtx1 = getVertex(i);
                    if(vtx1 != null) vtx1.setDuplicate(false);
                }
                for(i = 0; i < vtxCount; i++) {
                    vtx1 = getVertex(i);
                    if(vtx1 != null && vtx1.isDuplicate() == false) {
                        refCount = 0;
                        for(j = 0; j < vtxCount; j ++) {
                            vtx2 = getVertex(j);
                            if(vtx1 == vtx2) {
                                // The first reference found in list order stays the original and
                                // later ones are flagged. An already flagged vertex is the same
                                // object, so the outer loop's skip only avoids repeating the scan.
                                if(refCount > 0) vtx2.setDuplicate(true);
                                refCount ++;
                            }
                        }
                    }
                }
            }
        }
     /** 
     * Used for testing to labels points with their index.<br>
     * If the camera azimuth is near 90 or -90 degrees, the text is drawn at
     * 0 (parallel to X-Axis), otherwise 90 degrees.
     * @param shape
     */
        public void drawVertexNumbers(Shape3D shape) {
            int ii, vtxCount;
            PVector vtx;
            Vertex3D cvtx;
            // This is about π/2. When the camera azimuth is within π/4 of ±π/2, the labels turn to
            // lie along X so they stay readable.
            float txtAzi = 1.5707964f;
            float cAzi = abs(View.getCameraAzimuth());
            if(veryClose(cAzi, 1.5707964f, 0.7853982f)) txtAzi = 0f;
            lib3D.this.canvasStrokeWeight(2f);
            // Yellow
            m_pCanvas.stroke(0xFFFFFF00);
            if(shape != null) {
                ArrayList<Vertex3D> list = shape.VertexList;
                vtxCount = shape.VertexList.size();
                if(vtxCount > 0) {
                    for(ii = 0; ii < vtxCount; ii++) {
                        cvtx = shape.VertexList.get(ii);
                        // A sub-shape labels each vertex with its stored index, while the shape
                        // itself labels each vertex with its list position.
                        if(cvtx != null) drawText3D(String.format("%1$d",cvtx.m_iIndex), 
                                cvtx.x, cvtx.y, cvtx.z, txtAzi, 0f, 3, 3, true);
                    }
                }
            }
            else {
                vtxCount = VertexList.size();
                if(vtxCount > 0) {
                    for(ii = 0; ii < vtxCount; ii++) {
                        vtx = VertexList.get(ii);
                        if(vtx != null) drawText3D(String.format("%1$d",ii), vtx.x, vtx.y, vtx.z,
                                txtAzi, 0f, 3, 3, true);
                    }
                }
            }
        }
     /** 
     * Draws the outer dim lines for the parent shape and optionally the 
     * specified sub-shape.
     * @param shape (null for only the parent shape)
     */
        public void drawOuterDimensions(Shape3D shape) {
            float offset = getDimensionOffsetInModelUnits();
            drawAxialDimensions(PLANE_AXIS.YZ, offset, shape);
            drawAxialDimensions(PLANE_AXIS.YZ, -offset, shape);
            drawAxialDimensions(PLANE_AXIS.XZ, offset, shape);
            drawAxialDimensions(PLANE_AXIS.XZ, -offset, shape);
            // The height dimension passes null, so it always measures this shape's own vertices
            // and never the sub-shape's.
            drawAxialDimensions(PLANE_AXIS.XY, -offset, null);
        }
     /**
     * Draws any outer or inner dim lines that can be aligned to the 
     * specified axis and offset <i>into model data</i>.
     * @param axis Axis to align against
     * @param offset -Model units offset from axis
     * @param facet Optional sub-shape use its vertices
     */
        public void drawAxialDimensions(PLANE_AXIS axis, float offset, 
                Shape3D facet) 
        {
            PVector center, edge;
            ArrayList<Vertex3D> vertexList;
            ArrayList<PVector> sortedList, finalList;
            int ii, count;
            PVector tmp, vClosest;
            float vertTol, incSize;
            int currentIndex, firstItem, index;
            vertexList = (facet != null) ? facet.VertexList: this.VertexList;
            count = vertexList.size();
            if(count > 0) {
                center = m_pExtents.getGeometricCenter();
                // Half the Z height is the tolerance for "near the bottom". In a flat shape, where
                // it is below 1e-05, the test is skipped and every vertex on the chosen side
                // counts.
                vertTol = abs(m_pExtents.getSizeZ()) * 0.5f;
                sortedList = new ArrayList<PVector>();
                for (ii = 0; ii < count; ii++){
                    tmp = (PVector)vertexList.get(ii);
                    switch(axis) {
                        case YZ:
                            if((vertTol < 1e-05f || 
                                    veryClose(tmp.z, m_pExtents.ptMin.z, vertTol)) &&
                                    ((offset >= 0f && tmp.x >= center.x)||
                                    (offset < 0f && tmp.x < center.x)))
                                sortedList.add(tmp);
                            break;
                        case XZ:
                            if((vertTol < 1e-05f || 
                                    veryClose(tmp.z, m_pExtents.ptMin.z, vertTol)) &&
                                    ((offset >= 0f && tmp.y > center.y)||
                                    (offset < 0f && tmp.y <= center.y)))
                                sortedList.add(tmp);
                            break;
                        case XY:
                            sortedList.add(tmp);
                            break;
                    }
                }
                // This is the extents corner on the offset side. Chunk winners are measured
                // against it to find the outermost vertex.
                edge = (offset < 0f) ? m_pExtents.ptMin : m_pExtents.ptMax;
                switch(axis) {
                    case YZ:
                        Collections.sort(sortedList,new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                // The float difference is truncated to int, so values less than
                                // one unit apart compare as equal and their order among themselves
                                // is not fixed. The bucketing pass below expects the list in
                                // ascending order.
                                return (int)(((PVector)o1).y-((PVector)o2).y);
                            }
                        });
                        break;
                    case XZ:
                        Collections.sort(sortedList,new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return (int)(((PVector)o1).x-((PVector)o2).x);
                            }
                        });
                        break;
                    default:
                        Collections.sort(sortedList,new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return (int)(((PVector)o1).z-((PVector)o2).z);
                            }
                        });
                        break;
                }
                // Fewer than two candidates cannot make a dimension, so nothing is drawn.
                if(sortedList.size() < 2) return;
                finalList = new ArrayList<PVector>();
                incSize = getAbsolutePointSize();
                currentIndex = firstItem = 0;
                // A point size near zero would put every coordinate in its own bucket or divide by
                // zero, so one model unit is used as the bucket size instead.
                if(incSize < 1e-05f) incSize = 1f;
                switch(axis) {
                    case YZ:
                        currentIndex = (int)(((PVector)sortedList.get(0)).y/incSize);
                        break;
                    case XZ:
                        currentIndex = (int)(((PVector)sortedList.get(0)).x/incSize);
                        break;
                    default:
                        currentIndex = (int)(((PVector)sortedList.get(0)).z/incSize);
                        break;
                }
                count = sortedList.size();
                for(ii = 0; ii < count; ii++) {
                    tmp = (PVector)sortedList.get(ii);
                    switch(axis) {
                        case YZ:
                            index = (int)(tmp.y/incSize);
                            break;
                        case XZ:
                            index = (int)(tmp.x/incSize);
                            break;
                        default:
                            index = (int)(tmp.z/incSize);
                            break;
                    }
                    if(ii == (count - 1) || index != currentIndex) {
                        // Find closest vertex in the chunk:
                        if(ii > firstItem) {
                            vClosest = null;
                            float minDiff = Float.MAX_VALUE;
                            for(int j = firstItem; j < ii; j++) {
                                PVector v = (PVector)sortedList.get(j);
                                float diff;
                                switch(axis) {
                                    case YZ:
                                        diff = abs(v.x - edge.x);
                                        break;
                                    case XZ:
                                        diff = abs(v.y - edge.y);
                                        break;
                                    default:
                                        diff = abs(v.z - edge.z);
                                        break;
                                }
                                if(minDiff > diff) {
                                    vClosest = v;
                                    minDiff = diff;
                                }
                            }
                            if(vClosest != null) {
                                switch(axis) {
                                    case YZ:
                                        finalList.add(new PVector(vClosest.x, vClosest.y, m_pExtents.ptMin.z));
                                        break;
                                    case XZ:
                                        finalList.add(new PVector(vClosest.x, vClosest.y, m_pExtents.ptMin.z));
                                        break;
                                    default:
                                        finalList.add(new PVector(edge.x, edge.y, vClosest.z));
                                        break;
                                }
                            }
                        }
                        // Set the last item too if it is a new chunk:
                        if(ii == (count - 1)) {
                            switch(axis) {
                                case YZ:
                                    finalList.add(new PVector(tmp.x, tmp.y, m_pExtents.ptMin.z));
                                    break;
                                case XZ:
                                    finalList.add(new PVector(tmp.x, tmp.y, m_pExtents.ptMin.z));
                                    break;
                                default:
                                    finalList.add(new PVector(edge.x, edge.y, tmp.z));
                                    break;
                            }
                        }
                        currentIndex = index;
                        firstItem = ii;
                    }
                }
                // At least two points are needed to form one dimension segment.
                if(finalList.size() > 1) {
                    // An XY (height) run always ends at the world origin, so the vertical
                    // dimension is measured from zero.
                    if(axis == PLANE_AXIS.XY) finalList.add(Origin);
                    drawAxialDimensionRun(axis, offset, this.getExtents(), 
                    (PVector[])finalList.toArray(new PVector[finalList.size()]));
                }
            }
        }
    //----------------------------------------------------------------------  
                
     /**
     * Get the parent shape (or null if this is a top-level shape)
     * @return 
     */
        @Override
        public IGeometry getParent() { return m_pParent; }
     /**
     * Set the parent shape (if any)
     * @param parent lib3D.IGeometry reference
     */
        @Override
        public void setParent(IGeometry parent) { m_pParent = parent; }
     /**
     * Returns this shape's stored color value (0=default, 1=ignored).
     * @return 
     */
        @Override
        public int getColor() { return m_iColor; }
     /**
     * Set the shape's surface color (0=default, 1=ignored)
     * @param colour 
     */
        @Override
        public void setColor(int colour) {
            // A color of 1 (ignored) or an alpha below 240 marks the shape transparent. A color of
            // 0 (default) is treated as opaque.
            this.setTransparent(
                    (colour == 1 || m_pCanvas.alpha(colour) < 240f));
            m_iColor = colour;
        }
        /**
         * Codes 0 and 1 map to the display settings' default and ignored colors. Every result goes
         * through the global transparency.
         */
        public int getSurfaceColor() {
            if(m_iColor == 0) {
                return applyGlobalTransparency(
                        DisplaySettings.getSurfaceColor());
            }
            if(m_iColor == 1) {
                return applyGlobalTransparency(
                        DisplaySettings.getIgnoredColor());
            }
            return applyGlobalTransparency(m_iColor);
        }
     /**
     * Returns the shape element type.
     * @return 
     */
        @Override
        public int getElementType() { return m_iElementType; }
     /**
     * Set the shapes element type, 0-62 range.
     * @param elementType 
     */
        @Override
        public void setElementType(int elementType) {
            // Values outside 0–62 are clamped to the nearest end and not rejected.
            m_iElementType = lib3D.constrainValue(elementType, 0, 62);
        }
    //----------------------------------------------------------------------
        /**
        * Transform each of the geometry's vertices by the new transformation 
        * matrix. This affects this geometry's children as well.
         * @param xform
        */
        @Override
        public void transform(Transform3D xform) {
            Vertex3D vtx;
            int i, count;
            // The updating flag is a re-entrancy lock, so a transform that reaches back into this
            // shape is ignored while one is running. The flag is released before the children are
            // transformed and the shape is updated, because update() takes the same lock.
            if(xform != null && this.isUpdating() == false) {
                this.setUpdating(true);
                count = this.getVertexCount();
                for(i = 0; i < count; i++) {
                    // Unlike moveBy, duplicates are not skipped, so a vertex repeated in the list
                    // has the transform applied once per entry.
                    vtx = this.getVertex(i);
                    xform.applyTo(vtx);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                transformChildren(xform);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        /**
        * Change the positions of all the geometry's vertices to the new position.
         * @param dx
         * @param dy
         * @param dz
        * @see <b>MoveChildren</b>
        */
        @Override
        public void moveBy(float dx, float dy, float dz) {
            Vertex3D vtx;
            int i, count;
            if(this.isUpdating() == false) {
                this.setUpdating(true);
                count = getVertexCount();
                for(i = 0; i < count; i++) {
                    vtx = getVertex(i);
                    // Duplicates are the same object as an earlier entry, so skipping them stops a
                    // vertex from being moved twice.
                    if(vtx.isDuplicate() == false) vtx.add(dx, dy, dz);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                moveChildren(dx, dy, dz);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        /**
         * Scale the geometry by the given factors along each axis.
         * @param dx
         * @param dy
         * @param dz
        */
        @Override
        public void scaleBy(float dx, float dy, float dz) {
            Transform3D xform = new Transform3D(TRANSFORM.Scale, dx, dy, dz);
            this.transform(xform);
        }
    //----------------------------------------------------------------------
        @Override
        public void scaleBy(float scale) {
            Transform3D xform = new Transform3D(TRANSFORM.Scale, scale, scale, scale);
            this.transform(xform);
        }
    //----------------------------------------------------------------------
        /**
        * Sets the position of the vertices based on the old and new bounding 
        * box coordinates.
        * @see <b>RescaleChildren</b>
        */
        @Override
        public void rescale(PVector oldMin, PVector oldSize, 
                PVector newMin, PVector newSize) 
        {
            PVector currentPos;
            float x, y, z;
            int i, count;
            if(this.isUpdating() == false) {
                count = this.getVertexCount();
                this.setUpdating(true);
                // Target sizes below one unit are raised to one, which changes the caller's
                // newSize vector. This stops a shape from collapsing to zero thickness.
                if(newSize.x < 1f) newSize.x = 1f;
                if(newSize.y < 1f) newSize.y = 1f;
                if(newSize.z < 1f) newSize.z = 1f;
                for(i = 0; i < count; i++) {
                    currentPos = getVertex(i);
                    // Each coordinate is turned into a 0–1 fraction of the old box and placed at
                    // the same fraction of the new box. For example, with old min 0, size 10, x 5
                    // and new min 20, size 40, the result is 40. An old axis of zero size maps
                    // everything to newMin.
                    x = veryClose(oldSize.x, 0f) ? 0f : (currentPos.x-oldMin.x)/oldSize.x;
                    y = veryClose(oldSize.y, 0f) ? 0f : (currentPos.y-oldMin.y)/oldSize.y;
                    z = veryClose(oldSize.z, 0f) ? 0f : (currentPos.z-oldMin.z)/oldSize.z;
                    moveVertexBy(i,newMin.x + x * newSize.x - currentPos.x,
                            newMin.y + y * newSize.y - currentPos.y,
                            newMin.z + z * newSize.z - currentPos.z);
                }
                this.setShapeModified(true);
                this.setUpdating(false);
                rescaleChildren(oldMin, oldSize, newMin, newSize);
                update(false);
            }
        }
    //----------------------------------------------------------------------
        // Hook for subclasses to fill the extents themselves; returning false
        // makes update() build them from the vertices.
        protected boolean processUpdate(boolean recalculate) { return false; }
        /**
        * Force recalculation of the plane equation for the shape.
        * @param recalculate  If true, the shape extents are recalculated even
        * if the shape has not been modified.
        */
        @Override
        public void update(boolean recalculate) {
            if(this.isUpdating() == false) {
                this.setUpdating(true);
                if(recalculate || this.getShapeModified()) {
                    
                    calculatePlaneEqn();
                    
                    // The duplicate check runs only when a reference change has requested it, and
                    // the request is cleared once the check is done.
                    if(this.getCheckDuplicates()) {
                        checkForDuplicateVertexes();
                        this.setCheckDuplicates(false);
                    }
                    
                    notifyGeometryEventListeners(recalculate);
                    m_pExtents.reset();
                    // The extents are rebuilt from the vertices when the subclass hook declines
                    // the job or leaves them invalid.
                    if(processUpdate(recalculate) == false || m_pExtents.isValid() == false) {
                        int i, count = this.getVertexCount();
                        for(i = 0; i < count; i++) {
                            m_pExtents.update(getVertex(i));
                        }
                    }
                    // Selection box always has a little more space around the 
                    // object's ranges:
                    m_pSelectionExtents.expandBy(m_pExtents, 3f * m_fViewModifiedPointSize);
                    // Reset flag:
                    this.setShapeModified(false);
                }
                // Unset lock:
                this.setUpdating(false);
                // The children are updated even when this shape was unchanged, because their own
                // flags decide what they do.
                updateChildren(recalculate);
            }
        }
    //----------------------------------------------------------------------
        /**
        * Get the intersection point to this ray.
        * @param ray  Ray to intersect against (includes hit info if intersected)
        * @return Number of hits on this shape and its children
        */
        @Override
        public int intersect(HitTestRay3D ray) {
            if(this.isVisible()) {
                // This is a cheap box test before the per-shape intersection. A hidden shape
                // reports no hits from its children either.
                if(m_pExtents.passesThrough(ray)) {
                    int hits = intersectShape(ray, this);
                    hits += intersectChildren(ray);
                    return hits;
                }
            }
            return 0;
        }
    //----------------------------------------------------------------------
        /**
        * Selection test of this shape and its children against the ray.
        * @param ray  Ray to intersect against (includes hit info if intersected)
        * @return Number of hits on this shape and its children
        */
        @Override
        public int select(HitTestRay3D ray) {
            if(this.isVisible() && this.isSelectable()) {
                // The selection box is wider than the extents, so a near miss can still select the
                // shape.
                if(m_pSelectionExtents.passesThrough(ray)) {
                    int hits = selectShape(ray, this);
                    hits += selectChildren(ray);
                    return hits;
                }
            }
            return 0;
        }
    //----------------------------------------------------------------------
    }
}
