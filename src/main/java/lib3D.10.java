import java.util.BitSet;
import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D extends libVars {

  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
  public final View3D View = new View3D();
  
  /** 
   * class Billboard3D
   * class to render a simple 2D Billboard in global 3D space.
   */

  public class Billboard3D extends BaseGeometry3D {
    
     protected float m_fWidth = 1000.f;
     protected float m_fHeight = 500.f;
     protected PVector m_pPos = new PVector();
     protected PVector m_pNormal = new PVector(0,-1,0);
     protected float m_fRotation = 0.f;
     protected int m_fHorizontalAlignment = CENTER;
     protected int m_fVertAlign = CENTER;
     protected PVector m_pAlwaysFaceTowards = null;
     protected PVector m_pCachedAlwaysFaceTowards = null;
     protected PMatrix3D m_pCachedMatrixUV = null;
     protected PMatrix3D m_pCachedMatrix3D = new PMatrix3D();
     protected float m_fUpVectorRotation = 0.f;
     protected PVector m_pAxisU = null;
     protected PVector m_pAxisV = null;
     protected boolean m_bCheckOrientation = true;
     
     public Billboard3D() { }

     public float getWidth() { return m_fWidth; }
     
     public Billboard3D setWidth(float width) {
       if (!veryClose(m_fWidth, width))
         setShapeModified(true);
       m_fWidth = width;
       return this;
     }
     
     public float getHeight() { return m_fHeight; }
     
     public Billboard3D setHeight(float height) {
       if (!veryClose(m_fHeight, height))
         setShapeModified(true);
       m_fHeight = height;
       return this;
     }
     
     public PVector getPos() { return m_pPos; }

     public Billboard3D setPos(float x, float y, float z) { 
       m_pPos.set(x,y,z);
       updateOrientation();
       return this;
     }
     
     public Billboard3D setPos(PVector pos) {
       if (pos != null) {
         m_pPos.set(pos.x, pos.y, pos.z); 
         updateOrientation();
       }
       return this;
     }
     
     public Billboard3D usePos(PVector pos) {
       if (pos != null) {
         // The caller's vector is kept by reference. Later changes the caller makes to it move the
         // billboard, but the orientation is not recomputed until something calls
         // updateOrientation.
         m_pPos = pos;
         updateOrientation();
       }
       return this;
     }

     public PVector getNormal() { return m_pNormal; }
     
     public Billboard3D setNormal(float x, float y, float z) { 
       m_pNormal.set(x,y,z);
       updateOrientation();
       return this;
     }

     public Billboard3D setNormal(PVector direction) {
       if (direction != null)
         return setNormal(direction.x, direction.y, direction.z);
       return this;
     }
     
     public Billboard3D useNormal(PVector direction) {
       if (direction != null) {
         // The normal is kept by reference, and updateOrientation overwrites it in place whenever
         // a face-towards target is set, so the caller's vector is modified too.
         m_pNormal = direction;
         updateOrientation();
       }
       return this;
     }
     
     public float getRotation() { return m_fRotation; }
     
     public Billboard3D setRotation(float rotation) {
       m_fRotation = rotation;
       updateOrientation();
       return this;
     }
     
     public int getHorizontalAlignment() { return m_fHorizontalAlignment; }
     
     public Billboard3D setHorizontalAlignment(int horzAlign) {
       if (m_fHorizontalAlignment != horzAlign)
         setShapeModified(true);
       m_fHorizontalAlignment = horzAlign;
       return this;
     }
     
     public int getVerticalAlignment() { return m_fVertAlign; }

     public Billboard3D setVerticalAlignment(int vertAlign) {
       if (m_fVertAlign != vertAlign)
         setShapeModified(true);
       m_fVertAlign = vertAlign;
       return this;
     }
     
     public PVector getAlwaysFaceTowards() { return m_pAlwaysFaceTowards; }
     
     public Billboard3D setAlwaysFaceTowards(PVector lookAt) {
       m_pAlwaysFaceTowards = lookAt;
       updateOrientation();
       return this;
     }

     public Billboard3D alwaysFaceTowardsCamera() { 
       m_pAlwaysFaceTowards = View.getCameraPosition();
       updateOrientation();
       return this;
     }
     
     protected boolean hasFaceTowardsPointMoved() {
       // A null cache never counts as close, so the first draw after the target is set always
       // triggers a reorientation.
       if (m_pAlwaysFaceTowards != null && !veryClose3D(m_pAlwaysFaceTowards, m_pCachedAlwaysFaceTowards))
           return true;
       return false;
     }
         
     protected void updateOrientation() {
       PVector pos = getPos();
       PVector surfNormal = getNormal();

       if (m_pAlwaysFaceTowards != null) {
          // Camera tracking is detected by value equality with the current camera position, not by
          // identity. Any other point that happens to equal the camera position also takes this
          // branch.
          if (m_pAlwaysFaceTowards.equals(View.getCameraPosition())) {
             PVector cameraPosition = View.getCameraPosition();
             if (View.isPerspectiveView()) {
               // The normal points from the billboard to the camera. If the two positions coincide
               // this is a zero vector, which normalize leaves as zero.
               surfNormal.set(cameraPosition.x - pos.x, 
                              cameraPosition.y - pos.y, 
                              cameraPosition.z - pos.z);
             } else {
               // In an orthographic view the camera position is used as a direction, not a point,
               // so the billboard's own position is not subtracted.
               surfNormal.set(cameraPosition.x, cameraPosition.y, cameraPosition.z);
             }
          } else {
            surfNormal.set(m_pAlwaysFaceTowards.x, m_pAlwaysFaceTowards.y, m_pAlwaysFaceTowards.z);
            surfNormal.sub(pos);
          }
          // The cached copy is what hasFaceTowardsPointMoved compares against. It must be a
          // separate vector, because the target itself may be mutated by its owner, for example
          // the live camera position.
          if (m_pCachedAlwaysFaceTowards == null)
            m_pCachedAlwaysFaceTowards = new PVector();
          m_pCachedAlwaysFaceTowards.set(m_pAlwaysFaceTowards);
        }

        surfNormal.normalize();
        
        // Derive the billboard's U and V axes from the normal and the camera altitude
        if (abs(surfNormal.z) < 0.99999f) {
          // A normal that is almost parallel to Z would give a near-zero cross product with the Z
          // axis, so the Y axis is used for it in the else branch. The sign of the helper axis
          // follows the camera altitude, so the billboard's up direction flips once the camera
          // passes HALF_PI.
          m_pAxisU = surfNormal.cross(new PVector(0, 0, abs(View.getCameraAltitude()) > HALF_PI ? 1 : -1)); 
          m_pAxisV = surfNormal.cross(m_pAxisU);
          // V = -(N x U), which gives a right-handed U, V, N frame, so that offsetting along +V
          // moves the top corners (p2, p3) upward.
          m_pAxisV.mult(-1);
        }
        else {
          // Fallback for a normal within 0.99999 of the Z axis. Crossing with Y keeps U
          // non-degenerate, and U is negated for altitude >= 0 so the texture stays upright when
          // viewed from above.
          m_pAxisU = surfNormal.cross(new PVector(0,View.getCameraAltitude() < 0 ? -1 : 1,0));  
          m_pAxisV = surfNormal.cross(m_pAxisU);
          if (View.getCameraAltitude() >= 0)
            m_pAxisU.mult(-1);
        }
        
        // Now ensure axis vectors are normalised
        m_pAxisU.normalize();
        m_pAxisV.normalize();   

       update(true);
     }
         
     public Billboard3D setSize(float width, float height) {
       setHeight(height);
       return setWidth(width);
     }

     public Billboard3D setAlignment(int horzAlign, int vertAlign) {
       setHorizontalAlignment(horzAlign);
       return setVerticalAlignment(vertAlign);
     }
     
     public Billboard3D faceTowards(PVector pos) {
       PVector nrml = new PVector(pos.x, pos.y, pos.z);
       nrml.sub(getPos());
       return setNormal(nrml);
     }

     public Billboard3D(PVector pos, PVector normal, float width, float height) {
       this(pos, normal, width, height, CENTER, CENTER);
     }

     public Billboard3D(PVector pos, PVector normal, float width, float height, int horzAlign, int vertAlign) {
       setWidth(width);
       setHeight(height);
       setHorizontalAlignment(horzAlign);
       setVerticalAlignment(vertAlign);
       setNormal(normal);
       setPos(pos);        
     }
     
     @Override
     public boolean isPlanar() { return false; }

     @Override
     public int intersect(HitTestRay3D ray) {
       return 0;
     }
     
     @Override
     public int select(HitTestRay3D ray) {
       if (isVisible() && isSelectable())
         return selectShape(ray, this);
       return 0;
     }
     
     @Override
     public PVector getGeometricCenter(PVector result) {
       if (result == null)
         result = new PVector();
       result.set(m_pPos);
       return result;
     }
     
     @Override
     public void moveBy(float dx, float dy, float dz) {
       m_pPos.add(dx, dy, dz);
       updateOrientation();
     }
     
     @Override
     public void rescale(PVector oldMin, PVector oldSize, PVector newMin, PVector newSize) {
       // The billboard is centred in the new box and takes its X and Y sizes; newSize.z is
       // ignored. For example, min (0,0,0) and size (10,4,2) give pos (5,2,1), width 10 and height
       // 4.
       m_pPos.set(newMin.x + newSize.x * 0.5f, newMin.y + newSize.y * 0.5f, newMin.z + newSize.z * 0.5f);
       setWidth(newSize.x);
       setHeight(newSize.y);
       updateOrientation();
     }
     
     @Override
     public void transform(Transform3D xform) {
       xform.applyTo(m_pPos);
       // A pure translation must not move a direction vector, so the normal is transformed only
       // for rotations, scales and other non-translate types.
       if (xform.getType() != TRANSFORM.Translate)
         xform.applyTo(m_pNormal);
       updateOrientation();
     }

     @Override
     public void update(boolean recalculate) {
       // The updating flag guards against re-entry while listeners, notified below, react to the
       // change.
       if (!isUpdating()) {
         if (recalculate || getShapeModified()) {
           setUpdating(true);
           super.setShapeSelectable(false);
           // The four vertices and texture coordinates are allocated only once. Later updates just
           // move the existing vertices, which avoids new allocations.
           if (getVertexCount() != 4) {
             VertexList.clear();
             TexCoordList.clear();

             TexCoordList.ensureCapacity(4);
             VertexList.ensureCapacity(4);

             setShapeType(QUADS);
             // Ensure we prime the internal list with any points we might need in advance,
             // that way subsequent calls to setVertex() etc. will avoid new() overhead
             for (int i=0; i < 4; i++) 
               VertexList.add(new Vertex3D());

             // Add texture co-ordinates
             TexCoordList.add(new PVector(0,0));
             TexCoordList.add(new PVector(1,0));
             TexCoordList.add(new PVector(1,1));
             TexCoordList.add(new PVector(0,1));
           }

           // Determine the corner points of the billboard polygon
           PVector pos = getPos();
           PVector p0 = VertexList.get(0);
           PVector p1 = VertexList.get(1);
           PVector p2 = VertexList.get(2);
           PVector p3 = VertexList.get(3);

           p0.set(pos);
           p1.set(pos);
           p2.set(pos);
           p3.set(pos);
           
           // First offset the corners along the vertical axis
           switch (getVerticalAlignment()) {
             case CENTER : {
               float halfHt = getHeight() * 0.5f;
               moveByVector3D(p0, m_pAxisV, -halfHt, p0);
               moveByVector3D(p1, m_pAxisV, -halfHt, p1);
               moveByVector3D(p2, m_pAxisV, halfHt, p2);
               moveByVector3D(p3, m_pAxisV, halfHt, p3);
               break;
             }
             // With BOTTOM alignment the position lies on the bottom edge, and only the top
             // corners p2 and p3 are raised by the full height. Any value other than CENTER or
             // BOTTOM anchors at the top edge.
             case BOTTOM : {
               float ht = getHeight();
               moveByVector3D(p2, m_pAxisV, ht, p2);
               moveByVector3D(p3, m_pAxisV, ht, p3);
               break;
             }
             default: {
               float ht = getHeight();
               moveByVector3D(p0, m_pAxisV, ht, p0);
               moveByVector3D(p1, m_pAxisV, ht, p1);
               break;
             }
           }    
           
           // Next offset the corners along the horizontal axis
           switch (getHorizontalAlignment()) {
             case CENTER : {
               // For example, with width 1000 the corners sit 500 units either side of the
               // position along U.
               float halfWd = getWidth() * 0.5f;
               moveByVector3D(p0, m_pAxisU, -halfWd, p0);
               moveByVector3D(p1, m_pAxisU, halfWd, p1);
               moveByVector3D(p2, m_pAxisU, halfWd, p2);
               moveByVector3D(p3, m_pAxisU, -halfWd, p3);
               break;
             }
             // With RIGHT alignment the position lies on the right edge, so the left corners p0
             // and p3 move by -width. Any value other than CENTER or RIGHT anchors at the left
             // edge.
             case RIGHT : {
               float wd = getWidth();
               moveByVector3D(p0, m_pAxisU, -wd, p0);
               moveByVector3D(p3, m_pAxisU, -wd, p3);
               break;
             }
             default: {
               float wd = getWidth();
               moveByVector3D(p1, m_pAxisU, wd, p1);
               moveByVector3D(p2, m_pAxisU, wd, p2);
               break;
             }
           }    

           // Recalculate our extents
           m_pExtents.reset();
           m_pExtents.update(p0.x, p0.y, p0.z);
           m_pExtents.update(p1.x, p1.y, p1.z);
           m_pExtents.update(p2.x, p2.y, p2.z);
           m_pExtents.update(p3.x, p3.y, p3.z);
           m_pExtents.deriveAxis();
           
           if (getPlaneEqn() == null)
             setPlaneEqn(new Plane3D());
           
           // The plane goes through the anchor position rather than the polygon centre. Both lie
           // in the same plane, so the equation is the same.
           getPlaneEqn().calculateFromSurfaceNormal(getPos(), getNormal());

           // Notify any listeners
           notifyGeometryEventListeners(recalculate);
           setShapeModified(false);
           setUpdating(false);
         }
       }
     }    

     @Override
     public boolean draw(RENDER_MODE mode, RENDER_COLOR colour) {
       if (!isVisible())
         return false;

       // Re-calculate the orientation if the point the billboard
       // should face towards has moved

       if (m_bCheckOrientation)
         if (hasFaceTowardsPointMoved()) {
           // The flag is cleared before updateOrientation, so the orientation is recomputed at
           // most once per draw cycle. A later pass sets it back to true after the billboard has
           // been drawn.
           m_bCheckOrientation = false;
           updateOrientation();
         }
        
       switch (mode) {
         case Surface: {
           if (colour != RENDER_COLOR.None) {
             // A colour value of 0 is drawn as fill -1, which is opaque white in Processing's ARGB
             // int form.
             m_pCanvas.fill(m_iColor == 0 ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               // Lights are turned back on only because the global lighting setting is on. This
               // pairs with the getUseLights check above.
               lights();
             } else {
               drawSurface();
             }
             // Orientation checks are re-enabled only after a surface or transparent pass, and the
             // opaque and outline passes do not reset the flag. This keeps one frame's several
             // passes from each recomputing the orientation.
             m_bCheckOrientation = true;
           }
           break;
         }
         case TransparentOnly: {
           // Only textured billboards are drawn in the transparent pass
           if (this.m_pTexture != null) {
             m_pCanvas.fill(m_iColor == 0 ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               lights();
             } else {
               drawSurface();
             }
           }
           m_bCheckOrientation = true;
           break;
           }
         case OpaqueOnly: {
           // Only untextured billboards are drawn in the opaque pass
           if (this.m_pTexture == null) {
             m_pCanvas.fill(m_iColor == 0 ? -1 : this.getSurfaceColor());

             // Draw unlit if lighting is disabled for this billboard
             if (getNoLighting() && DisplaySettings.getUseLights()) {
               m_pCanvas.noLights();
               drawSurface();
               lights();
             } else {
               drawSurface();
             }
           }

           break;
         }   
         case Outline:
           // A colour value of 1 suppresses the outline, matching the test in Boundary3D.draw.
           if (!getHideOutline() && m_iColor != 1) {
             if (DisplaySettings.getShowSketchLines()) {
               drawSketchOutline();
             } else {
               drawOutline();
             }
           }
           break;
         case Selected:
           drawOutline();
           break;
         default:
           break;
       }
       return true;
     }     
  }

  /** 
   * class Boundary3D
   * class Boundary3D represents the edge of a surface, with an optional opening. 
   */

  public class Boundary3D extends Geometry3D {
    
     protected Opening3D m_Opening = null;
     
     public Boundary3D() { }
     
     public Opening3D getOpening() { return m_Opening; }
             
     public boolean hasValidOpening() {
       if (m_Opening != null)
         return true;
       return false;
     }
     
     public Opening3D addOpening() {
       if (m_Opening == null)
         m_Opening = new Opening3D();
       return m_Opening;
     }
     
     public Opening3D addOpening(int shapeType) {
       addOpening();
       m_Opening.setShapeType(shapeType);
       return m_Opening;
     }
     
     public Opening3D addOpening(int shapeType, int colour) {
       addOpening();
       m_Opening.setColor(colour);
       m_Opening.setShapeType(shapeType);
       return m_Opening;
     }
     
    /**
     * Check if the opening will be fully contained within the 
     * boundary extents at the specified displacement.
     *
     * @param   dx - change in X vertex
     * @param   dy - change in Y vertex
     * @param   dz - change in Z vertex
     * @return  true if opening is fully contained, otherwise false
     */

     public boolean checkOpeningWithinBounds(float dx, float dy, float dz) {
       // With no opening this returns false, the same result as an opening that lies outside the
       // bounds.
       if (m_Opening != null) {
        PVector pt = new PVector();
        int count = m_Opening.getVertexCount();
        // The vertex is copied into pt before the offset is added, so the opening itself is never
        // moved by this check.
        for (int i=0;i<count;i++) {
         pt.set(m_Opening.getVertex(i));
         pt.add(dx,dy,dz);
         if (!getExtents().inside(pt))
           return false;
        }
        return true;
       }
       return false;
     }
     
    /**
     * To be called when vertex list has finished being updated; also updates
     * the opening, if any.
     */
     
     @Override
     public void update(boolean recalculate) {
       super.update(recalculate);
       if (m_Opening != null)
         m_Opening.update(recalculate);
     }
     
     /**
      * Allow any matrix transformation to be applied to entity
      * @param   xform - matrix transform to apply to entity co-ordinates
      */
      
     @Override
     public void  transform(Transform3D xform) {
       // The opening is transformed first. Whatever the superclass transform triggers, such as an
       // update, then sees the opening already in place.
       if (m_Opening != null)
         m_Opening.transform(xform);
       super.transform(xform);
     }
     
     @Override
     public void moveBy(float dx, float dy, float dz) {
       if (m_Opening != null)
         m_Opening.moveBy(dx, dy, dz);
       super.moveBy(dx, dy, dz);
     }
     
    /**
     * Draw the boundary and opening as a quad strip if both have the same
     * number of vertices, otherwise draw as standard filled polygon.
     */

     @Override
     protected void drawSurface() {
       // An opening needs at least 3 vertices to be drawn. With fewer, the plain polygon is drawn
       // instead.
       if (m_Opening != null && m_Opening.getVertexCount() > 2) {
       
        int outerCount = getVertexCount();
        int innerCount = m_Opening.getVertexCount();
        // If both boundary and opening have same number of vertices we can draw as a quad strip
        // else draw as single polygon  
        if (outerCount == innerCount) {
          PVector v;
          // Outer and inner vertices are interleaved, so each pair of consecutive vertices on the
          // strip forms one quad of the ring between boundary and opening.
          m_pCanvas.beginShape(QUAD_STRIP); 
          includeSurfaceNormal();
          for (int i=0;i<outerCount;i++) {
            if ((v = getVertex(i)) != null)
              m_pCanvas.vertex(v.x, v.y, v.z);
            if ((v = m_Opening.getVertex(i)) != null)
              m_pCanvas.vertex(v.x, v.y, v.z);
          }
          // Repeat first points to close straggling end
          if ((v = getVertex(0)) != null)
            m_pCanvas.vertex(v.x, v.y, v.z);
          if ((v = m_Opening.getVertex(0)) != null)
            m_pCanvas.vertex(v.x, v.y, v.z);
          m_pCanvas.endShape();
        } else {
          // We could not draw as a quad strip
          super.drawSurface();
        }
       } else {
         // No opening so draw as normal filled polygon
         super.drawSurface();
       }
     }
          
     @Override
     public boolean draw(RENDER_MODE mode, RENDER_COLOR colour) {
       if (super.draw(mode, colour)) {
        // The opening is drawn only if the boundary itself drew, which excludes an invisible
        // boundary.
        if (m_Opening != null && m_Opening.getVertexCount() > 2 && m_iColor != 1)
          m_Opening.draw(mode,colour);
        return true;
       }
       return false;
     }
  }

  /**
   * class BoundingBox3D 
   * A bounding box structure .. not really a 'class' as such. Still, 
   * It can be extended by any class needing to a encapsulate a bounding
   * box around their object. 
   */
   
  public class BoundingBox3D {
    
    public PLANE_AXIS Axis = PLANE_AXIS.XY;
    public PVector ptMin = new PVector(0,0,0);
    public PVector ptMax = new PVector(1,1,1);
    private BitSet m_pBitFlags = new BitSet(2);
    private static final int BBOX_AxisInitialised = 0;
    private static final int BBOX_IsValid = 1;

    /**
     * Returns true if the axis facet has been initialised for bounding box
     * @return true if axis field has been initialised, otherwise false
     */
     
    public boolean isAxisInitialised() { return m_pBitFlags.get(BBOX_AxisInitialised); }

    /**
     * Set axis initialised state.
     * @param state - new initialised state for axis field
     */
     
    protected void setAxisInitialised(boolean state) { m_pBitFlags.set(BBOX_AxisInitialised, state); }

    /**
     * Returns true if the extents are valid
     * @return true if extents are in a valid state, otherwise false
     */
     
    public boolean isValid() { return m_pBitFlags.get(BBOX_IsValid); }
    
    /**
     * Set extents valid flag.
     * @param state - new initialised state for valid field
     */
     
    protected void setValid(boolean state) { m_pBitFlags.set(BBOX_IsValid, state); }

    /**
     * Reset to un-initialised state.
     */
     
    public void reset() { setValid(false); }

    /**
     * Update extents bounding box based on the passed co-ordinates.
     * If the extents are not yet valid they are set to the point.
     * @param x - X co-ordinate to include
     * @param y - Y co-ordinate to include
     * @param z - Z co-ordinate to include
     */
     
    public void update(float x, float y, float z) {
      // The first point after reset sets both corners, giving a zero-size box. The axis is marked
      // uninitialised because a single point defines no plane.
      if (!isValid()) {
        ptMax.set(x, y, z);
        ptMin.set(x, y, z);
        setAxisInitialised(false);
        setValid(true);
      } else {
        // Is this point outside the current bbox
        // if so adjust the points defining it
        if (x > ptMax.x)
          ptMax.x = x;
        if (y > ptMax.y)
          ptMax.y = y;
        if (z > ptMax.z)
          ptMax.z = z;
        if (x < ptMin.x)
          ptMin.x = x;
        if (y < ptMin.y)
          ptMin.y = y;
        if (z < ptMin.z)
          ptMin.z = z;
      }
    }
    
    public void update(PVector pt) {
      if (pt != null)
        update(pt.x, pt.y, pt.z);
    }

    /**
     * Update extents bounding box based on the passed bounding box.
     */

    public void update(BoundingBox3D bbox) {
      if (bbox != null) {
        // The min and max corners are folded in as two points, which covers the whole of the other
        // box. If that box is invalid, its stale corners are still used.
        update(bbox.ptMin.x, bbox.ptMin.y, bbox.ptMin.z);
        update(bbox.ptMax.x, bbox.ptMax.y, bbox.ptMax.z);
      }
    }
    
    /**
     * Sets this instance of bounding box to the passed in points.
     *
     * @param p1      - absolute min or max point of bbox.
     * @param p2      - absolute min or max point of bbox.
     * @param axis    - plane axis of the box, or None to derive it.
     */
     
    public void set(PVector p1, PVector p2, PLANE_AXIS axis) {
      // The corners are sorted per component, so p1 and p2 can be any two opposite corners. For
      // example, (3,0,5) and (1,2,4) give min (1,0,4) and max (3,2,5).
      ptMin.x = min(p1.x, p2.x);
      ptMax.x = max(p1.x, p2.x);
      ptMin.y = min(p1.y, p2.y);
      ptMax.y = max(p1.y, p2.y);
      ptMin.z = min(p1.z, p2.z);
      ptMax.z = max(p1.z, p2.z);
      // PLANE_AXIS.None asks for the axis to be derived from the corner spread, while any other
      // value is taken as given.
      if (axis != PLANE_AXIS.None) {
        setAxisInitialised(true);
        Axis = axis;
      } else {
        deriveAxis();
      }
      setValid(true);
    }     
    
    /**
     * Sets this instance of bounding box to the passed in extents.
     */
     
    public void set(BoundingBox3D bbox) {
      if (bbox != null) {
        ptMin.set(bbox.ptMin);
        ptMax.set(bbox.ptMax);
        setAxisInitialised(bbox.isAxisInitialised());
        setValid(bbox.isValid());
        Axis = bbox.Axis;
      }
    }     

    /**
     * Transform the bounding box based on the passed matrix.
     * @param   xform - the transformation matrix to apply to co-ordinates.
     */
     
    public void transform(Transform3D xform) {
      if (xform != null) {
        // Only the two corners are transformed. Under a rotation they may no longer be the min and
        // max, and this method does not re-sort them.
        xform.applyTo(ptMin);
        xform.applyTo(ptMax);
        deriveAxis();
      }
    }
    
    /**
     * Move the bounding box by the specified offset.
     */
     
    public void moveBy(float dx, float dy, float dz) {
      // This does not check the valid flag, so an invalid box is shifted as well.
      PVector extra = new PVector(dx, dy, dz);
      ptMax.add(extra);
      ptMin.add(extra);
    }
  }

};
