import processing.core.PVector;

public class lib3D extends libVars {

  // DISPLAY SETTINGS AND VIEW
  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
  public final View3D View = new View3D();
  
  // INTERNAL CLASSES
  public class BoundingBox3D {
    
    public PLANE_AXIS Axis = PLANE_AXIS.XY;
   
    /**
     * Defines the minimum and maximum coordinates used by
     * the 3D bounding box. 
     */
    public PVector ptMin = new PVector(0, 0, 0), 
                   ptMax = new PVector(1, 1, 1);
    
    /**
     * Based on the values in ptMin and ptMax derive the
     * most applicable PLANE_AXIS.
     * 
     * Note 1. This method will initialise the 
     * BoundingBox3D axis.
     * 
     * Note 2. Neither ptMin or ptMax need be valid before
     * calling this method.
     */
    public void deriveAxis() {
      
      // Set to default. For this method,
      // assume the min coordinates must be less than max,
      // which may not end up being the case.
      float dx = abs(ptMax.x - ptMin.x), 
            dy = abs(ptMax.y - ptMin.y), 
            dz = abs(ptMax.z - ptMin.z);
      // Chooses the plane normal to the smallest extent. dx is reused to hold the smaller of dx
      // and dy, so dz is compared with that minimum; e.g. sizes 5, 3, 1 give XY, and sizes 1, 3, 5
      // give YZ. Ties keep the earlier choice.
      Axis = PLANE_AXIS.YZ;
      if (dy < dx) {
        Axis = PLANE_AXIS.XZ;
        dx = dy;
      }
      if (dz < dx) {
        Axis = PLANE_AXIS.XY;
      }
      
      // Axis Initialised
      setAxisInitialised(true);
    }

    /**
     * @return The distance between ptMax and ptMin.
     */
    public float getMinMaxDistance() {
      return ptMin.dist(ptMax);
    }
    
    /**
     * @return The largest xy dimension of the bounding box.
     */
    public float getMaxWidth() {
      return max(getSizeX(), getSizeY());
    }
    
    /**
     * @return The largest radius of the bounding box.
     */
    public float getMaxRadius() {
      float r = max(getSizeX(), getSizeY());
      r = max(r, getSizeZ());
      // Half the largest size, not the half diagonal; e.g. sizes 4, 6, 2 give 3.
      return r * 0.5f;
    }
    
    /**
     * 
     * @return The geometric center of the bounding box
     */
    public PVector getGeometricCenter() {
      
      // Return value
      return new PVector((ptMax.x + ptMin.x) * 0.5f,
              (ptMax.y + ptMin.y) * 0.5f,
              (ptMax.z + ptMin.z) * 0.5f);      
    }
    
    /**
     * @return The coordinate on the x-axis of the center of the bounding box.
     */
    public float getCenterX() {
      return (ptMax.x + ptMin.x) * 0.5f;
    }
    
    /**
     * @return The coordinate on the y-axis of the center of the bounding box.
     */    
    public float getCenterY() {
      return (ptMax.y + ptMin.y) * 0.5f;
    } 

   /**
     * @return The coordinate on the z-axis of the center of the bounding box.
     */    
    public float getCenterZ() {
      return (ptMax.z + ptMin.z) * 0.5f;
    }  
    
    /**
     * @return The size of the box along the x axis
     */    
    public float getSizeX() {
      return abs(ptMax.x - ptMin.x);
    }
    
    /**
     * @return The size of the box along the y axis
     */    
    public float getSizeY() {
      return abs(ptMax.y - ptMin.y);
    }
   
    /**
     * @return The size of the box along the z axis
     */    
    public float getSizeZ() {
      return abs(ptMax.z - ptMin.z);
    }
    
    /** 
     * Update the values of the input coordinate to acknowledge 
     * the BoundingBox3D.
     * 
     * Note. A dimension is only clipped where the box is
     * wider than epsilon along that dimension.
     * 
     * Note. For the sake of precision, clip the input point 
     * 1 step in from the edges of the bounding box.
     * @param pt
     * @param epsilon   1 unit
     */
    public void clip(PVector pt, float epsilon) {
      if (pt != null) {
        // Each dimension is clipped only when the box is wider than epsilon along it; otherwise
        // ptMin + epsilon would exceed ptMax - epsilon and the two tests would fight. With min 0,
        // max 10, epsilon 1, x = -3 becomes 1 and x = 12 becomes 9.
        if (abs(ptMax.x - ptMin.x) > epsilon) {
          if (pt.x < ptMin.x + epsilon) 
            pt.x = ptMin.x + epsilon;
          if (pt.x > ptMax.x - epsilon) 
            pt.x = ptMax.x - epsilon;
        }
        if (abs(ptMax.y - ptMin.y) > epsilon) {
          if (pt.y < ptMin.y + epsilon) 
            pt.y = ptMin.y + epsilon;
          if (pt.y > ptMax.y - epsilon) 
            pt.y = ptMax.y - epsilon;
        }
        if (abs(ptMax.z - ptMin.z) > epsilon) {
          if (pt.z < ptMin.z + epsilon) 
            pt.z = ptMin.z + epsilon;
          if (pt.z > ptMax.z - epsilon) 
            pt.z = ptMax.z - epsilon;
        }        
      }
    }
    
    /**
     * Update the values of the input coordinates to lie within
     * the current bounding box. 
     * 
     * Note. For the sake of precision, clip the input points 
     * 1 step in from the edges of the bounding box.
     * @param innerMin
     * @param innerMax
     * @param epsilon   1 unit
     */    
    public void clip(PVector innerMin, PVector innerMax, float epsilon) {
      // Unlike the single point clip, no width check is made and no null check, so a box narrower
      // than 2 * epsilon can leave innerMin above innerMax.
      if (innerMin.x < ptMin.x + epsilon) 
        innerMin.x = ptMin.x + epsilon;
      if (innerMin.y < ptMin.y + epsilon) 
        innerMin.y = ptMin.y + epsilon;
      if (innerMin.z < ptMin.z + epsilon) 
        innerMin.z = ptMin.z + epsilon;
      if (innerMax.x > ptMax.x - epsilon) 
        innerMax.x = ptMax.x - epsilon;
      if (innerMax.y > ptMax.y - epsilon) 
        innerMax.y = ptMax.y - epsilon;
      if (innerMax.z > ptMax.z - epsilon) 
        innerMax.z = ptMax.z - epsilon;
    }
    
    /**
     * Update the values of the input bounding box to lie within
     * the current bounding box. 
     * 
     * @param innerBox
     * @param epsilon   1 unit
     */
    public void clip(BoundingBox3D innerBox, float epsilon) {
      clip(innerBox.ptMin, innerBox.ptMax, epsilon);
    }
    
    /**
     * Update the values of the input coordinates to lie within
     * the current min and max values ptMin and ptMax.
     * 
     * @param innerMin
     * @param innerMax
     * @param epsilon
     */
    public void constrain(PVector innerMin, PVector innerMax, float epsilon) {
      
      // For the sake of precision, constrain  1 step in from the edges of the bounding box.
      
      // Get the dimensions of innerMin and innerMax
      float dx = innerMax.x - innerMin.x,
            dy = innerMax.y - innerMin.y, 
            dz = innerMax.z - innerMin.z;
      
      // Adjust the values of innerMin and innerMax if they are outside of the existing bounding box.
      if (innerMin.x < ptMin.x + epsilon) {
        // Shifts the box by moving innerMax only; innerMin is left as it was, so the box grows
        // rather than moves. E.g. box min 0, epsilon 1, inner 0 to 4 (dx 4) sets innerMax.x to 5.
        innerMax.x = ptMin.x + dx + epsilon;
      }
      if (innerMin.y < ptMin.y + epsilon) { 
        innerMax.y = ptMin.y + dy + epsilon;
      }
      if (innerMin.z < ptMin.z + epsilon) {
        innerMax.z = ptMin.z + dz + epsilon;
      }
      // These tests run after the min side changes, so an inner box wider than the outer one ends
      // up aligned to the max side.
      if (innerMax.x > ptMax.x - epsilon) {
        innerMin.x = ptMax.x - dx - epsilon;
      }
      if (innerMax.y > ptMax.y - epsilon) {
        innerMin.y = ptMax.y - dy - epsilon;
      }
      if (innerMax.z > ptMax.z - epsilon) {
        innerMin.z = ptMax.z - dz - epsilon;
      }
    }
    
    /** 
     * Update the values of the coordinates in the input bounding box to lie within
     * the current min and max values ptMin and ptMax.
     * 
     * @param innerBox
     * @param epsilon   1 unit
     */
    public void constrain(BoundingBox3D innerBox, float epsilon) {
      constrain(innerBox.ptMin, innerBox.ptMax, epsilon);
    }
    
    /**
     * Determine whether the input point lies inside of
     * this bounding box.
     * @param pt
     * @return 
     */
    public boolean inside(PVector pt) {
      if (pt != null &&
              pt.x >= ptMin.x &&
              pt.x <= ptMax.x &&
              pt.y >= ptMin.y &&
              pt.y <= ptMax.y &&
              pt.z >= ptMin.z &&
              pt.z <= ptMax.z)
        return true;
      else 
        return false;
    }
    
    /**
     * Determine whether the input point lies inside of this
     * bounding box on the plane given by its axis.
     * @param pt
     * @return 
     */
    public boolean inside2D(PVector pt) {
      if (pt != null) {
        // Axis is derived lazily on first use, so a box whose points change later keeps its old
        // plane until deriveAxis is called again.
        if (!isAxisInitialised()) 
          deriveAxis();
        switch (Axis) {
          // default also covers XY, so any unrecognised axis tests x and y.
          default: 
            if (pt.x >= ptMin.x &&
                pt.x <= ptMax.x &&
                pt.y >= ptMin.y &&
                pt.y <= ptMax.y) 
              return true;
            break;
          case XZ:
            if (pt.x >= ptMin.x &&
                pt.x <= ptMax.x &&
                pt.z >= ptMin.z &&
                pt.z <= ptMax.z)
              return true;
            break;
          case YZ:
            if (pt.y >= ptMin.y &&
                pt.y <= ptMax.y &&
                pt.z >= ptMin.z &&
                pt.z <= ptMax.z)
              return true;
            break;          
        }
      }
      return false;
    }
    
    // Used in passesThrough()
    private PVector getExtentFromRay(boolean state) {
      // true returns ptMax and false returns ptMin; the returned vector is the box's own field, so
      // callers must not change it.
      if (state)
        return ptMax;
      else
        return ptMin;
    }
    
    /**
     * @param ray
     * @param nearPt
     * @param farPt
     * @return Return true if the input ray intersects the bounding box. 
     * 
     * If the method returns true:
     * a) set the value of the nearPt argument to be the value of the
     *    intersection point between the ray and the bounding box 
     *    which is closest to ray's starting point.
     * b) set the value of the farPt argument to be the value of the
     *    intersection point between the ray and the bounding box 
     *    which is furthest from the ray's starting point.
     */
    public boolean intersect(HitTestRay3D ray,
                             PVector nearPt,
                             PVector farPt) {
      
      final int NUM_TRIANGLES = 12;
      if (ray == null)
        return false;
      
      // Pseudo Code
      // 1. Test each of the 12 triangles which comprise the box surface.
      //    a) As soon as two intersections with the triangles are found 
      //       then the ray hits the box. 
      //    b) If two intersections cannot be found, the ray does not intersect 
      //       the bounding box.
      // 1.  To test each of the triangles:
      //    a) Triangle vertices will always be one of the corners built from:
      //       (xmin, ymin, zmin)
      //       (xmax, ymax, zmax)
      PVector pt0 = new PVector(), 
              pt1 = new PVector(),
              pt2 = new PVector(),
              hitPt = new PVector();
      PVector found1 = null,
              found2 = null;
      
      // STEP 1.
      for (int i = 0; i < NUM_TRIANGLES; i++) {
        // Two triangles per face, 12 in all, each built from min and max corners only. Cases 0-1
        // are the z min face, 2-3 z max, 4-5 y min, 6-7 y max, 8 and 10 x min, 9 and 11 x max.
        switch (i) {
          case 0:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMin.y, ptMin.z);
            break;
          case 1:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMin.z);            
            break;
          case 2:
            pt0.set(ptMin.x, ptMin.y, ptMax.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);             
            break;
          case 3:
            pt0.set(ptMax.x, ptMax.y, ptMax.z);
            pt1.set(ptMin.x, ptMax.y, ptMax.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);             
            break;
          case 4:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMin.y, ptMin.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);              
            break;
          case 5:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMin.y, ptMax.z);            
            break;
          case 6:
            pt0.set(ptMax.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);               
            break;
          case 7:
            pt0.set(ptMin.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMax.y, ptMax.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);                 
            break;
          case 8:
            pt0.set(ptMin.x, ptMin.y, ptMin.z);
            pt1.set(ptMin.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMax.y, ptMin.z);              
            break;
          case 9:
            pt0.set(ptMax.x, ptMin.y, ptMin.z);
            pt1.set(ptMax.x, ptMax.y, ptMin.z);
            pt2.set(ptMax.x, ptMax.y, ptMax.z);             
            break;
          case 10:
            pt0.set(ptMin.x, ptMax.y, ptMin.z);
            pt1.set(ptMin.x, ptMin.y, ptMax.z);
            pt2.set(ptMin.x, ptMax.y, ptMax.z);            
            break;
          case 11:
            pt0.set(ptMax.x, ptMax.y, ptMax.z);
            pt1.set(ptMax.x, ptMin.y, ptMax.z);
            pt2.set(ptMax.x, ptMin.y, ptMin.z);            
            break;
        } 

        // Hit test
        if (intersectTriangle3D(ray, pt0, pt1, pt2, hitPt)) {
          if (found1 != null) {
            // Store the intersection point in the 2nd found PVector.
            found2 = new PVector(hitPt.x, hitPt.y, hitPt.z);
            // Stop at the second hit, since a convex box has at most one entry and one exit.
            break;
          } else {
            // Store intersection point in first instance of PVector 
            found1 = new PVector(hitPt.x, hitPt.y, hitPt.z);
          }
        }
      }
      
      // Have found two corresponding intersections so the ray must hit the box...
      // choose the intersection which is nearest to the ray's starting point.
      if (found1 != null && found2 != null) {
        // Hits come in triangle order, not ray order, so they are sorted by distance from the
        // start position. On equal distances found2 becomes the near point.
        float d1 = ray.m_pStartPos.dist(found1),
              d2 = ray.m_pStartPos.dist(found2);
        if (d1 < d2) {
          if (nearPt != null) 
            nearPt.set(found1.x, found1.y, found1.z);
          if (farPt != null) 
            farPt.set(found2.x, found2.y, found2.z);
        } else {
          if (nearPt != null) 
            nearPt.set(found2.x, found2.y, found2.z);
          if (farPt != null) 
            farPt.set(found1.x, found1.y, found1.z);
        }
      }
      
      // RETURN VALUE. Did or didn't find an intersection point
      if (found2 != null)
        return true;
      else
        return false;
    }
    
    /**
     * Determine whether the input ray passes through the bounding box.
     * An invalid bounding box is always treated as passed through.
     * @param ray
     * @return 
     */
    public boolean passesThrough(HitTestRay3D ray) {
      
      if (ray == null)
        return false;
      
      // Assume:
      // 1. The ray conforms to the coordinate system, eg: (-1, 0, 0).
      // 2. A direction component above 0.999 is treated as axis aligned.
      if (isValid()) {
        // A direction component above 0.999 in magnitude is handled as axis aligned, since the
        // other two components are then near zero and their inverses would be huge. The ray must
        // then start inside the box's cross section on the other two axes.
        if (abs(ray.m_pDirectionVector.x) > 0.999f) {
          if (ray.m_pStartPos.y < ptMin.y ||
              ray.m_pStartPos.y > ptMax.y ||
              ray.m_pStartPos.z < ptMin.z ||
              ray.m_pStartPos.z > ptMax.z ||
              (ray.m_pStartPos.x > ptMax.x && ray.m_pEndPos.x > ptMax.x) ||
              (ray.m_pStartPos.x < ptMin.x && ray.m_pEndPos.x < ptMin.x))
            return false;          
          else
            return true;
        } else if (abs(ray.m_pDirectionVector.y) > 0.999f) {
          if (ray.m_pStartPos.x < ptMin.x ||
              ray.m_pStartPos.x > ptMax.x ||
              ray.m_pStartPos.z < ptMin.z ||
              ray.m_pStartPos.z > ptMax.z ||
              (ray.m_pStartPos.y > ptMax.y && ray.m_pEndPos.y > ptMax.y) || 
              (ray.m_pStartPos.y < ptMin.y && ray.m_pEndPos.y < ptMin.y))
            return false;          
          else
            return true;
        } else if (abs(ray.m_pDirectionVector.z) > 0.999f) {
          if (ray.m_pStartPos.x < ptMin.x ||
              ray.m_pStartPos.x > ptMax.x ||
              ray.m_pStartPos.y < ptMin.y ||
              ray.m_pStartPos.y > ptMax.y ||
              (ray.m_pStartPos.z > ptMax.z && ray.m_pEndPos.z > ptMax.z) ||
              (ray.m_pStartPos.z < ptMin.z && ray.m_pEndPos.z < ptMin.z))
            return false;          
          else
            return true;
        } else {
          // Slab test for a ray that is not axis aligned. Each t is the ray parameter where it
          // crosses a face plane; m_abSign picks which extent is entered first, so tmin is always
          // the near face and tmax the far face on that axis.
          float tmin, tmax, tymin, tymax;
          tmin = (getExtentFromRay(ray.m_abSign[0]).x - ray.m_pStartPos.x) * ray.m_pInvDirectionVector.x;
          tmax = (getExtentFromRay(!ray.m_abSign[0]).x - ray.m_pStartPos.x) * ray.m_pInvDirectionVector.x;
          tymin = (getExtentFromRay(ray.m_abSign[1]).y - ray.m_pStartPos.y) * ray.m_pInvDirectionVector.y;
          tymax = (getExtentFromRay(!ray.m_abSign[1]).y - ray.m_pStartPos.y) * ray.m_pInvDirectionVector.y;
          // The x interval and the y interval of t must overlap, or the ray misses the box; e.g. x
          // gives [2,4] and y gives [5,6], so 2 to 4 never meets 5 to 6.
          if ((tmin > tymax) || (tymin > tmax))
            return false;
          else {
            // Narrow the interval to the overlap of x and y before testing z, so the z test sees
            // the combined range.
            if (tymin > tmin) 
              tmin = tymin;
            if (tymax < tmax) 
              tmax = tymax;
            float tzmin = (getExtentFromRay(ray.m_abSign[2]).z - ray.m_pStartPos.z) * ray.m_pInvDirectionVector.z;
            float tzmax = (getExtentFromRay(!ray.m_abSign[2]).z - ray.m_pStartPos.z) * ray.m_pInvDirectionVector.z;
            // No check on tmax below zero, so a box lying wholly behind the start point can still
            // report a pass.
            if ((tmin > tzmax) || (tzmin > tmax))  
              return false;
            else
              return true;            
          }
        }
      } else
        return true;
    }

    /**
     * Expand all of the dimensions by following the pattern:
     * ptMax + ((ptMax - ptMin) * fraction)
     * ptMin - ((ptMax - ptMin) * fraction)
     * @param fraction 
     */
    public void expandByFraction(float fraction) {
      // The growth is added to both sides, so each size grows by twice the fraction; e.g. size 10
      // with fraction 0.1 becomes 12.
      PVector extra = new PVector((ptMax.x - ptMin.x) * fraction,
                                    (ptMax.y - ptMin.y) * fraction,
                                    (ptMax.z - ptMin.z) * fraction);
      
      ptMax.add(extra);
      ptMin.sub(extra);
    }    
    
    /**
     * Expand evenly by a fixed increment
     * @param increment 
     */
    public void expandBy(float increment) {
      // Each size grows by twice increment, one on each side.
      PVector extra = new PVector(increment, increment, increment);
      
      ptMax.add(extra);
      ptMin.sub(extra);      
    }
    
    /** 
     * Update this bounding box to reflect the values inside 
     * bbox with the additional input increment.
     * ptMax = bbox.ptMax + increment
     * ptMin = bbox.ptMin - increment
     * @param bbox 
     * @param increment
     */
    public void expandBy(BoundingBox3D bbox, float increment) {
      PVector extra = new PVector(increment, increment, increment);
      
      // Copies bbox rather than growing this box, along with its valid flag, axis flag and Axis,
      // so this box fully takes on bbox's state.
      ptMin.set(bbox.ptMin);
      ptMin.sub(extra);
      ptMax.set(bbox.ptMax);
      ptMax.add(extra);
      setAxisInitialised(bbox.isAxisInitialised());
      setValid(bbox.isValid());
      Axis = bbox.Axis;
    }
    
    /**
     * Draw the dimensions of the bounding box as defined by
     * the geometry in the class.
     * @param eachCorner Draw a dimension for all 3 sides meeting at each
     *        corner of the box.
     */
    public void drawDimensions(boolean eachCorner) {
      
      float azi = View.getCameraAzimuth();
      float offset = getDimensionOffsetInModelUnits();
      PVector ptmin = new PVector(), 
              ptmax = new PVector();
      // The camera azimuth picks which corner faces the viewer, in four quarter turns split at
      // -HALF_PI, 0 and HALF_PI, so dimension lines are drawn on the near side.
      if (eachCorner) {
        // OPTION A: dimension 3 directions of each corner
        // of the box. The surface normal passed to drawLinearDimension
        // does not need to be specific.
        if (azi < -HALF_PI) {
          ptmin.set(ptMin.x, ptMin.y, ptMin.z);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMin.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XZ);
        }
        else if (azi < 0) {
          ptmin.set(ptMax.x, ptMin.y, ptMin.z);
          ptmax.set(ptMin.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMin.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.YZ);
        }
        else if (azi < HALF_PI) {
          ptmin.set(ptMax.x, ptMax.y, ptMin.z);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMax.x, ptMax.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XZ);
        }
        else {
          ptmin.set(ptMin.x, ptMax.y, ptMin.z);
          ptmax.set(ptMax.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, -offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.XY);
          ptmax.set(ptMin.x, ptMax.y, ptMax.z);
          drawLinearDimension(ptmin, ptmax, offset, PLANE_AXIS.YZ);
        }
      } else {
        // OPTION B: dimension the top or side of the box,
        // and vertical axis if applicable.        
        float DEG_45 = (PI * 0.25f);
        PVector surfNorm = new PVector(0, 0, 1000);
        // Two halves split at -45 and 135 degrees decide whether the max-y/max-x edges or the min
        // edges are dimensioned.
        if (azi > -DEG_45 && azi < PI - DEG_45) {
          ptmin.set(ptMax.x, ptMax.y, ptMin.z);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmax, ptmin, surfNorm, offset);
          ptmax.set(ptMax.x, ptMax.y, ptMax.z);
          surfNorm.set(1000, -1000, 0);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);          
        }
        else {
          ptmin.set(ptMin.x, ptMin.y, ptMin.z);
          ptmax.set(ptMax.x, ptMin.y, ptMin.z);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
          ptmax.set(ptMin.x, ptMax.y, ptMin.z);
          drawLinearDimension(ptmax, ptmin, surfNorm, offset);
          ptmax.set(ptMin.x, ptMin.y, ptMax.z);
          surfNorm.set(-1000, 1000, 0);
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);            
        }       
        
        // Draw vertical axis if present
        if (ptMin.z < -DisplaySettings.getPointSize()) {
          ptmax.z = 0;        
          ptmin.z = ptMin.z;
          if (ptMax.z > -DisplaySettings.getPointSize())
            surfNorm.mult(-1);
          else
            ptmin.z = ptMax.z;
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
        } else if (ptMin.z > DisplaySettings.getPointSize()) {
          ptmin.z = 0;
          ptmax.z = ptMin.z;
          drawLinearDimension(ptmin, ptmax, surfNorm, offset);
        }
      }
    }
  };
}
