import processing.core.PConstants;
import processing.core.PVector;

public class lib3D extends libVars
{
  //------------------------------------------------------------------------------------------------------------------------
  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

  //------------------------------------------------------------------------------------------------------------------------
  // Adjustable parameters used for drawing line drawings
  //
  protected  float m_fModelExtentsDistance                  = 100.0F;
  protected float m_fViewModifiedLineSegmentSize            = 250.0F;
  protected float m_fViewModifiedLineExtension              = 75.0F;
  protected float m_fViewModifiedSketchJitter               = 30.0F;   // Used for sketch lines if visible

  //------------------------------------------------------------------------------------------------------------------------
  public final View3D View = new View3D();

  //------------------------------------------------------------------------------------------------------------------------
  // Used to cache/reuse generated random numbers for sketch lines
  //
  private int     m_iRandomNumberSeedValue  = -1;
  private int     m_iRandomNumberCacheIndex = 0;
  private float[] m_afRandomNumberCache     = new float[64];

  //------------------------------------------------------------------------------------------------------------------------
  private PVector pTmpVec = new PVector();

  //------------------------------------------------------------------------------------------------------------------------
  // Sketchiness refresh state
  //
  protected int               m_iSketchinessRefreshRate = 0;
  private int                 m_iSketchinessRefreshCount = 0;
  private int                 m_iSketchinessRefreshIndex = 0;

  //------------------------------------------------------------------------------------------------------------------------
  public static boolean intersectTriangle3D(PVector rayOrigin, PVector rayDirection, PVector pt0, PVector pt1, PVector pt2, PVector hitPt)
  {
    float   dx1          = (pt1.x - pt0.x);
    float   dy1          = (pt1.y - pt0.y);
    float   dz1          = (pt1.z - pt0.z);
    float   dx2          = (pt2.x - pt1.x);
    float   dy2          = (pt2.y - pt1.y);
    float   dz2          = (pt2.z - pt1.z);
    // Unnormalized normal from the cross product of edges pt0->pt1 and pt1->pt2; its direction
    // follows the vertex order, which the winding tests below depend on.
    PVector normalVec    = new PVector(dy1 * dz2 - dz1 * dy2, dz1 * dx2 - dx1 * dz2, dx1 * dy2 - dy1 * dx2);
    float   dotProduct   = normalVec.x * rayDirection.x + normalVec.y * rayDirection.y + normalVec.z * rayDirection.z;
    float   r            = 0.0F;

    // A ray parallel to the triangle's plane (normal·direction close to zero) has no single hit
    // point and is reported as a miss; hitPt is left untouched.
    if (!veryClose(dotProduct, 0.0F))
       {
         // Ray/plane parameter: r = -(n·(origin - pt0)) / (n·dir). The denominator is the same dot
         // product tested above, so it is never near zero here. With n = (0,0,1), origin z = 10,
         // pt0 z = 0 and dir = (0,0,-1), r = 10 and the hit point lies 10 units along the ray.
         r = -(normalVec.x * (rayOrigin.x - pt0.x) + normalVec.y * (rayOrigin.y - pt0.y) + normalVec.z * (rayOrigin.z - pt0.z))/
             (normalVec.x * rayDirection.x + normalVec.y * rayDirection.y + normalVec.z * rayDirection.z);
         // A negative r puts the plane behind the ray origin, so only hits in front of the origin
         // count.
         if (r < 0.0F)
         {
           // Not the correct algebraic sign;
           return false;
         } else {
           hitPt.set(rayOrigin.x + rayDirection.x * r, rayOrigin.y + rayDirection.y * r, rayOrigin.z +  rayDirection.z * r);
           // The hit point is inside only when it lies on the same side of all three edges
           // relative to the normal. hitPt is already written even when this test fails, so
           // callers must check the return value before using it.
           if ( clockwiseWinding(pt0, pt1, hitPt, normalVec) && clockwiseWinding(pt1, pt2, hitPt, normalVec) && clockwiseWinding(pt2, pt0, hitPt, normalVec))
           {
             return true;
           }
         }
       }
     return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public static boolean insideTriangle3D(PVector hitPt, PVector ptNormal, PVector pt0, PVector pt1, PVector pt2)
  {
    // Same edge-side test as intersectTriangle3D, for a point already known to be on the
    // triangle's plane; ptNormal must be oriented consistently with the vertex order.
    if ( clockwiseWinding(pt0, pt1, hitPt, ptNormal) && clockwiseWinding(pt1, pt2, hitPt, ptNormal) && clockwiseWinding(pt2, pt0, hitPt, ptNormal))
    {
      return true;
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawLine3D(PVector p1, PVector p2)
  {
    m_pCanvas.line(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Simple arrow pointer used for 2D
  //
  public void drawArrowPointer2D(PVector from, PVector to, ArrowPointerStyle style)
  {
    float       xDiff;
    float       yDiff;
    PVector     begin    = new PVector();
    ARROW_STYLE theStyle = null;


    // A null style gets defaults, and negative size or gap means "derive from the point size". The
    // passed style object is changed in place by these settings.
    if (style == null) style = new ArrowPointerStyle();
    if (style.getSize() < 0.0F)  style.setSize(5.0f * getAbsolutePointSize());
    if (style.getGap() < 0.0F)   style.setGap(2.5f * getAbsolutePointSize());
    float arrowOffset = style.getOffset();

    begin.set(from.x, from.y, from.z);
    xDiff = abs(to.x - from.x);
    yDiff = abs(to.y - from.y);
    theStyle = style.getStyle();

    switch (theStyle)
    {
      case ARROW_DIAGONAL:
      case ARROW_STRAIGHT:
      case ARROW_SWEEP:
        // The offset is applied along the dominant screen axis of from->to, giving the bend point
        // for the diagonal, straight and sweep styles.
        if (xDiff >= yDiff)
        {
          if (to.x < from.x) begin.x -= arrowOffset;
          else begin.x += arrowOffset;
        } else {
          if (to.y < from.y) begin.y -= arrowOffset;
           else begin.y += arrowOffset;
        }
        break;
      default:
        break;
    }
    drawArrowPointer3D(from, begin, to, style.getSize(), style.getGap(), theStyle, false);
  }

  public void drawArrowPointer3D(PVector from, PVector towards, PVector to, float arrowSize, float arrowGap, ARROW_STYLE style, boolean dynamic)
  {
    PVector p1 = new PVector();
    PVector p2 = new PVector();
    PVector p3 = new PVector();
    PVector p4 = new PVector();
    float   xDiff;
    float   yDiff;
    float   minSize;

    switch (style)
    {
      case ARROW_SWEEP:
        p2.set(from.x, from.y, from.z);
        break;

      case ARROW_DIAGONAL:
      case ARROW_STRAIGHT:
        p2.set(towards.x, towards.y, towards.z);
        break;

      case ARROW_NORMAL:
        xDiff = abs(to.x - from.x);
        yDiff = abs(to.y - from.y);
        // For ARROW_NORMAL the bend point is recomputed here, overwriting the caller's [towards].
        // The final leg is at least 1.25 arrow sizes plus the gap long, so the head never overlaps
        // the bend.
        minSize = arrowSize * 1.25F + arrowGap;
        if (xDiff >= yDiff)
        {
          if (from.x < to.x)
              towards.set(to.x - max(yDiff, minSize), from.y, from.z);
            else
              towards.set(to.x + max(yDiff, minSize), from.y, from.z);
        } else if (from.y < to.y)
            towards.set(from.x, to.y - max(xDiff, minSize), from.z);
          else
            towards.set(from.x, to.y + max(xDiff, minSize), from.z);
        p2.set(towards.x, towards.y, towards.z);
        break;

        default:
          break;
    }

    // Points along the line near [to] used for the arrow head
    // Also individual segments are needed to draw bezier arrows
    //
    extendLine3D(p2, to, -arrowGap, p4);
    extendLine3D(p2, p4, -arrowSize, p1);
    extendLine3D(p2, p4, -(arrowSize * .9F), p3);

    PVector crossProduct = new PVector();
    if (!dynamic)
    {
       // Use a point above p2 along the z axis to determine the up direction
       //
       crossProductAsNormalizedVector3D(p2, p4, new PVector(p2.x, p2.y, p2.z + 1000.0F), crossProduct);
    } else {
      //  Uses the camera position to find a vector perpendicular to the line
      //
      crossProductAsNormalizedVector3D(p2, p4, View.getCameraPosition(), crossProduct);
    }
    // The wings spread 25% of the arrow size on each side of the shaft.
    crossProduct.mult(arrowSize * .25F);

    pushStyle();
    canvasStrokeWeight(1.0F);
    m_pCanvas.noFill();
    switch (style)
    {
      case ARROW_DIAGONAL:
        drawLine3D(from, towards);  // Its a bent line
        drawLine3D(towards, p4);
        break;
      case ARROW_NORMAL:
        drawLine3D(from, towards);  // Its a bent line
        drawLine3D(towards, p4);
        break;
      case ARROW_STRAIGHT:
        m_pCanvas.bezier(from.x, from.y, from.z,
                      towards.x, towards.y, towards.z,
                      towards.x, towards.y, towards.z,
                      p3.x, p3.y, p3.z);
            break;
      case ARROW_SWEEP:  // bezier curve like a line sweep
        PVector halfWay = new PVector();
        interpolate3D(from, to, 0.4F, halfWay);
        m_pCanvas.bezier(from.x, from.y, from.z,
                      towards.x, towards.y, towards.z,
                      halfWay.x, halfWay.y, halfWay.z,
                      p3.x, p3.y, p3.z);
            break;
      default:
            break;
    }

    m_pCanvas.noStroke();
    m_pCanvas.fill(m_pCanvas.strokeColor);
    // The head is drawn as two triangles, tip->wing->notch and tip->notch->other wing, filled in
    // the stroke colour so it matches the line.
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    m_pCanvas.vertex(p4.x, p4.y, p4.z);
    // p2 is reused as scratch for the wing points at this stage; its earlier value is no longer
    // needed.
    p2.set(p1.x + crossProduct.x, p1.y + crossProduct.y, p1.z + crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(p4.x, p4.y, p4.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p2.set(p1.x - crossProduct.x, p1.y - crossProduct.y, p1.z - crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Draws a line with an arrow head at [to], oriented towards the camera.
  public void drawArrow3D(PVector from, PVector to, float arrowSize)
  {
    PVector p1 = new PVector();
    PVector p2 = new PVector();
    PVector p3 = new PVector();

    // Points along the line near [to] used for the arrow head
    //
    extendLine3D(from, to, -arrowSize, p1);
    extendLine3D(from, to, -(arrowSize * .9F), p3);

   //  Uses the camera position to find a vector perpendicular to the line
   //
    PVector crossProduct = new PVector();
    crossProductAsNormalizedVector3D(from, to, View.getCameraPosition(), crossProduct);
    crossProduct.mult(arrowSize * .30F);

    pushStyle();
    drawLine3D(from, to);
    m_pCanvas.noStroke();
    m_pCanvas.fill(m_pCanvas.strokeColor);
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    m_pCanvas.vertex(to.x, to.y, to.z);
    p2.set(p1.x + crossProduct.x, p1.y + crossProduct.y, p1.z + crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p2.set(p1.x - crossProduct.x, p1.y - crossProduct.y, p1.z - crossProduct.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }


  //------------------------------------------------------------------------------------------------------------------------
  public void drawArrow2D(PVector from, PVector to, float arrowSize)
  {
    float       distance = from.dist(to);
    float       wingOffset = arrowSize * .25F;
    PolarMatrix3D matrix = new PolarMatrix3D(from, to);
    // Geometry is built along +z from [from] and then rotated onto from->to by the polar matrix.
    // p3 is the notch at 0.9 of the arrow size back from the tip.
    PVector     p1 = new PVector(from.x, from.y, from.z + (distance - arrowSize * .9F));
    PVector     p2 = new PVector();
    PVector     p3 = new PVector();

    matrix.rotate(p1, from, p3);
    p1.set(from.x, from.y, from.z + (distance - arrowSize));
    drawLine3D(from, to);
    pushStyle();
    canvasStrokeWeight(1.0F);
    m_pCanvas.fill(m_pCanvas.strokeColor);
    m_pCanvas.beginShape(PConstants.TRIANGLES);
    // The wing x offsets are applied in the unrotated frame, before the rotation.
    p1.x = from.x + wingOffset;
    matrix.rotate(p1, from, p2);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    p1.x = from.x - wingOffset;
    matrix.rotate(p1, from, p2);
    m_pCanvas.vertex(to.x, to.y, to.z);
    m_pCanvas.vertex(p3.x, p3.y, p3.z);
    m_pCanvas.vertex(p2.x, p2.y, p2.z);
    m_pCanvas.endShape();
    popStyle();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSphere3D(float x, float y, float z, float radii)
  {
    m_pCanvas.pushMatrix();
    m_pCanvas.translate(x, y, z);
    // The stroke flag is saved and restored directly, because sphere() is drawn without an outline
    // and the caller's stroke setting must be kept.
    boolean stroke = m_pCanvas.stroke;
    m_pCanvas.noStroke();
    m_pCanvas.sphere(radii);
    m_pCanvas.stroke = stroke;
    m_pCanvas.popMatrix();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSphere3D(PVector center, float radii)
  {
    if (center != null)
    {
      drawSphere3D(center.x, center.y, center.z, radii);
    }
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawBox3D(float x, float y, float z, float radii)
  {
    // radii is a half-extent: the box spans center ± radii on every axis, so the shape is a cube
    // of side 2*radii.
    final float x1 = x + radii;
    final float y1 = y + radii;
    final float z1 = z + radii;
    x -= radii;
    y -= radii;
    z -= radii;

    // Box drawn as quads, one per face
    //
    m_pCanvas.beginShape(PConstants.QUADS);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.vertex(x1, y1, z1);
    m_pCanvas.vertex(x1, y1, z);
    m_pCanvas.vertex(x, y1, z);
    m_pCanvas.vertex(x, y1, z1);
    m_pCanvas.vertex(x1, y, z);
    m_pCanvas.vertex(x1, y, z1);
    m_pCanvas.vertex(x, y, z1);
    m_pCanvas.vertex(x, y, z);
    m_pCanvas.endShape();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawBox3D(PVector center, float radii)
  {
    if (center != null)
    {
      drawBox3D(center.x, center.y, center.z, radii);
    }
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Fills the random number cache from the given seed (only when the seed changes)
  //
  protected void seedRandomNumberCache(int seedValue)
  {
    // The cache is only regenerated when the seed changes; repeated calls with the same seed just
    // rewind the read position.
    if (seedValue != m_iRandomNumberSeedValue)
    {
        m_pApplet.randomSeed(seedValue);
        m_iRandomNumberSeedValue = seedValue;
        // All 64 slots are refilled from the new seed, so the same seed always yields the same
        // jitter pattern and the lines stay still between refreshes.
        for (int i = 0; i < 64; i++)
        {
          m_afRandomNumberCache[i] = m_pApplet.random(-1.0F, 1.0F);
        }
    }
    // Reading restarts at the current refresh index, so every redraw with the same seed replays
    // the same numbers until isRedrawRequired advances the index.
    m_iRandomNumberCacheIndex = m_iSketchinessRefreshIndex;
  }

  //------------------------------------------------------------------------------------------------------------------------
  protected float getRandomNumberFromCache()
  {
    // Pre-increment wraps within 0..63, so the first read after seeding returns the slot after the
    // refresh index.
    if (++m_iRandomNumberCacheIndex >= 64) m_iRandomNumberCacheIndex = 0;
    return m_afRandomNumberCache[m_iRandomNumberCacheIndex];
  }

  //------------------------------------------------------------------------------------------------------------------------
  public int getSketchinessRefreshRate()
  {
    return m_iSketchinessRefreshRate;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Used to control the rendering jitters
  //
  public lib3D setSketchinessRefreshRate(int frames)
  {
    // A rate of 0 turns periodic wiggling off; rates are capped at 32 frames. Counters reset so
    // the new rate starts from a clean cycle.
    m_iSketchinessRefreshRate = constrain(frames, 0, 32);
    m_iSketchinessRefreshCount = 0;
    m_iSketchinessRefreshIndex = 0;
    return this;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // This control when the model and sketchy lines need to wiggle.
  //
  protected boolean isRedrawRequired()
  {
    // Wiggling only happens when sketch lines are shown and the stroke weight is above a near-zero
    // threshold; otherwise no redraw is ever requested.
    if ( (m_iSketchinessRefreshRate > 0) && DisplaySettings.getShowSketchLines() && (DisplaySettings.getStrokeWeight() > 1e-05F))
    {
      // Returns true once every m_iSketchinessRefreshRate calls. With a rate of 4, calls 4, 8, 12
      // and so on return true.
      if (++m_iSketchinessRefreshCount >= m_iSketchinessRefreshRate)
      {
        // Shifting the start index by one changes which cached numbers each line reads, making the
        // lines move without reseeding the random generator.
        if (++m_iSketchinessRefreshIndex >= 64) m_iSketchinessRefreshIndex = 0;
        m_iSketchinessRefreshCount = 0;
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex beyond [to], along the direction from [from]
  //
  public void extendAndAddVertex(PVector from, PVector to)
  {
    // pTmpVec is shared scratch state, so these helpers are not reentrant; from and to must differ
    // or normalize leaves a zero vector and the vertex sits on [to].
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(to.x + pTmpVec.x * m_fViewModifiedLineExtension, to.y + pTmpVec.y * m_fViewModifiedLineExtension, to.z + pTmpVec.z * m_fViewModifiedLineExtension);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex the given distance beyond [to], along the direction from [from]
  //
  public void extendAndAddVertex(PVector from, PVector to, float distance)
  {
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(to.x + pTmpVec.x * distance, to.y + pTmpVec.y * distance, to.z + pTmpVec.z * distance);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Adds a vertex the given distance from [from], towards [to]
  //
  public void moveAndAddVertex(PVector from, PVector to, float distance)
  {
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    pTmpVec.normalize();
    m_pCanvas.vertex(from.x + pTmpVec.x * distance, from.y + pTmpVec.y * distance, from.z + pTmpVec.z * distance);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Lines to & from the model plane.
  //
  public void drawExtendedDraftingLine3D(PVector from, PVector to)
  {
    int   currentStrokeColor         = m_pCanvas.strokeColor;
    float distance;

    // Model line first ....
    m_pCanvas.vertex(from.x, from.y, from.z);
    m_pCanvas.vertex(  to.x, to.y, to.z);

    // Project draft lines in both directions ...
    pTmpVec.set(to.x - from.x, to.y - from.y, to.z - from.z);
    // The draft extension grows with the line length relative to the model extents but never drops
    // below the base extension. A 40-unit line with extents of 100 gives 75 * 2 = 150.
    distance = max(m_fViewModifiedLineExtension, m_fViewModifiedLineExtension * ((5.0F * pTmpVec.mag())/m_fModelExtentsDistance));
    pTmpVec.normalize();
    // These vertices are added in pairs inside a shape begun by the caller; the stroke colour
    // changes between vertices so the projected draft lines are drawn transparent, then the
    // caller's colour is restored for the closing vertex.
    m_pCanvas.vertex(from.x, from.y, from.z);
    m_pCanvas.stroke(DisplaySettings.getTransparentDraftOutlineColor());
    m_pCanvas.vertex(from.x - pTmpVec.x * distance, from.y - pTmpVec.y * distance, from.z - pTmpVec.z * distance);
    m_pCanvas.vertex( to.x + pTmpVec.x * distance, to.y + pTmpVec.y * distance, to.z + pTmpVec.z * distance);
    m_pCanvas.stroke(currentStrokeColor);
    m_pCanvas.vertex(  to.x, to.y, to.z);

  }


  //------------------------------------------------------------------------------------------------------------------------
  // Draws a jittered line made of short segments, using the cached random numbers.
  //
  public void drawSketchLine3D(PVector p1, PVector p2)
  {
    float inc      =  m_fViewModifiedLineSegmentSize;
    float f        = p1.dist(p2);
    float stop;
    // inc becomes a fraction of the line length. A 1000-unit line with a 250 segment size gives
    // inc = 0.25, so points fall at 0.25, 0.5 and 0.75. Lines no longer than one segment get a
    // single midpoint at 0.5.
    if (f > inc) inc /= f;
    else inc = 0.5F;

    m_pCanvas.beginShape();
    // A short overshoot before p1, scaled by the zoom-relative point size, gives the hand-drawn
    // look at the start; the matching one at the end is added after p2.
    extendAndAddVertex(p2, p1, getZoomRelativePointSize());

    // Endpoints get only 20% of the jitter so the line stays anchored near its true ends, while
    // interior points wander fully.
    m_pCanvas.vertex(p1.x + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p1.y + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p1.z + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter));
    // Stopping at 1 - 0.1*inc keeps an accumulated float step just under 1.0 from adding an extra
    // vertex on top of the p2 endpoint.
    stop = 1.0F - 0.1F * inc;

    PVector vector = new PVector(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);

    // stop is not strictly 1.0 due to floating point arithmetic
    for (f = inc; f < stop; f += inc)
    {
      m_pCanvas.vertex(p1.x + f * vector.x + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter),
                    p1.y + f * vector.y + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter),
                    p1.z + f * vector.z + (getRandomNumberFromCache() * m_fViewModifiedSketchJitter));
    }
    m_pCanvas.vertex(p2.x + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p2.y + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter),
                  p2.z + (getRandomNumberFromCache() * 0.2F * m_fViewModifiedSketchJitter));

    extendAndAddVertex(p1, p2, getZoomRelativePointSize());
    m_pCanvas.endShape();
  }

  //------------------------------------------------------------------------------------------------------------------------
  public void drawSpecialArrow3D(PVector from, PVector to, float arrowSize, boolean flat)
  {
    // Fish bone style arrow. Points to [to].... " >----"
    //
    float   len      = from.dist(to);
    // Wings spread along local x when flat or looking down, otherwise along local y, so the
    // fishbone faces the viewer.
    boolean yAxis    = flat || View.isLookingDown();

    // Line nearly parallel to the Z axis: choose the axis from the view's major horizontal axis
    //
    if ((abs(to.x - from.x) + abs(to.y - from.y)) < 0.1F) yAxis = (View.getMajorHorizontalAxis() == PLANE_AXIS.YZ);

    PolarMatrix3D  matrix   = new PolarMatrix3D(from, to);
    // Points are laid out along local +x from [from] and rotated onto the line; p1 sits three
    // arrow sizes back from the tip.
    PVector        p1       = new PVector(from.x + (len - arrowSize * 3.0F), from.y, from.z);
    PVector        p2       = new PVector();
    PVector        pt       = new PVector();

    m_pCanvas.beginShape();
    m_pCanvas.vertex(to.x, to.y, to.z);

    if (yAxis) p2.set(p1.x - 1.5F * arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y - 1.5F * arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x - arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y - arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    // Two identical tail vertices: the outline turns at the same point.
    if (yAxis) p2.set(from.x - arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y - arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(from.x - arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y - arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(from.x + arrowSize / 3.0F, from.y, from.z);
    else p2.set(from.x, from.y + arrowSize / 3.0F, from.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x + arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y + arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);

    if (yAxis) p2.set(p1.x + 1.5F * arrowSize, p1.y, p1.z);
    else p2.set(p1.x, p1.y + 1.5F * arrowSize, p1.z);
    matrix.rotate(p2, from, pt);
    m_pCanvas.vertex(pt.x, pt.y, pt.z);
    m_pCanvas.endShape(PConstants.CLOSE);
  }
}
