import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D extends libVars 
  {
  // 3D display drawing functions
  final public DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
  protected float m_fViewModifiedLineExtension = 75.f;                             // extra gap added to the extension lines when the draft outlines are shown
  public static final PVector Origin = new PVector(0.f, 0.f, 0.f);                 // the origin
  public static final PVector Z_Axis = new PVector(0.f, 0.f, 1.f);                 // unit vector for the positive Z axis

  final public View3D View = new View3D();
  private PVector[] m_aCompassPts = null;

  protected String m_sRadialDimensionFormat = "%.1f`";                             // the format to represent the radial dimension in degrees


  /*======================================================================================
   *       METHOD: drawCompass
   *     RETURNS: void
   draw a compass ring of the specified radius at the center, rotated to face the direction if one is provided
   *-------------------------------------------------------------------------------------*/
  public void drawCompass(PVector center, PVector direction, float radii)
    {
    float wd = 0.975f;
    // The table is built on first use and reused for every later call; it is in unit size, and the
    // scale(radii) below sizes it.
    if (m_aCompassPts == null)
      {
      // Index layout: 0..36 hold the unit circle points over 0..180 degrees at 5 degree steps, and
      // 37..73 hold the matching inner tick ends, so entry i pairs with entry i + 37.
      m_aCompassPts = new PVector[74];
      float inc = (float)Math.PI / 36;        // 5 degrees
      for (int i = 0; i <= 36; i++)
        {
        float angle = i * inc;
        // Every third spoke (every 15 degrees) gets a longer tick at 0.95 of the radius; the
        // others stop at 0.975, so the outer circle reads with major and minor marks.
        float fraction = ((i % 3 == 0) ? 0.95f : wd);
        m_aCompassPts[i + 37] = new PVector(fraction * sin(angle), fraction * cos(angle), 0.f);
        m_aCompassPts[i] = new PVector(sin(angle), cos(angle), 0.f);
        }
      }
    boolean xAxis = View.isLookingDown();
    // A direction that is almost vertical (|x| + |y| under 0.1) gives no useful azimuth, so the
    // choice of drawing plane falls back to the view's major horizontal axis.
    if (direction != null && abs(direction.x) + abs(direction.y) < 0.1f)
      xAxis = (View.getMajorHorizontalAxis() == PLANE_AXIS.YZ);

    m_pCanvas.pushMatrix();
    m_pCanvas.translate(center.x, center.y, center.z);    // move to the destination location coordinates
    m_pCanvas.scale(radii);

    if (direction != null)
      {
      PVector pt = new PVector(direction.x, direction.y, direction.z);
      pt.add(center);

      // avoid rotates unless required
      float azimuth = azimuthToPoint3D(center, pt);
      float altitude = altitudeToPoint3D(center, pt);
      if (!veryClose(azimuth, 0.f))
        m_pCanvas.rotateZ(azimuth);
      if (!veryClose(altitude, 0.f))
        m_pCanvas.rotateY(-altitude);
      }

    m_pCanvas.beginShape();
    // With xAxis true the ring is laid in the XY plane; otherwise the stored y value goes into Z
    // and the ring stands in the XZ plane.
    if (xAxis)
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(m_aCompassPts[i].x, m_aCompassPts[i].y, 0.f);
      else
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(m_aCompassPts[i].x, 0.f, m_aCompassPts[i].y);
    m_pCanvas.endShape(CLOSE);
    m_pCanvas.beginShape();
    if (xAxis)
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(0.97f * m_aCompassPts[i].x, 0.97f * m_aCompassPts[i].y, 0.f);
      else
      for (int i = 0; i <= 36; i++)
        m_pCanvas.vertex(0.97f * m_aCompassPts[i].x, 0.f, 0.97f * m_aCompassPts[i].y);
    m_pCanvas.endShape();
    // Inner rings at 0.8, 0.6, 0.4 and 0.2 of the radius. In float, 0.2 minus 0.2 may leave a tiny
    // positive rest, which would add one more, almost zero-sized ring.
    for (float ring = 0.8f; ring > 0.f; ring -= 0.2f)
      {
      m_pCanvas.beginShape(LINES);
      if (xAxis)
        for (int i = 0; i <= 36; i++)
          m_pCanvas.vertex(ring * m_aCompassPts[i].x, ring * m_aCompassPts[i].y, 0.f);
        else
        for (int i = 0; i <= 36; i++)
          m_pCanvas.vertex(ring * m_aCompassPts[i].x, 0.f, ring * m_aCompassPts[i].y);
      m_pCanvas.endShape();
      }

    m_pCanvas.beginShape(LINES);
    if (xAxis)
      {
      // Spokes 1..35 only; the end points at 0 and 180 degrees get no tick.
      for (int i = 1; i < 36; i++)
        {
        m_pCanvas.vertex(m_aCompassPts[i + 37].x, m_aCompassPts[i + 37].y, 0.f);
        m_pCanvas.vertex(m_aCompassPts[i].x, m_aCompassPts[i].y, 0.f);
        }
      }
    else
      {
      for (int i = 1; i < 36; i++)
        {
        m_pCanvas.vertex(m_aCompassPts[i + 37].x, 0.f, m_aCompassPts[i + 37].y);
        m_pCanvas.vertex(m_aCompassPts[i].x, 0.f, m_aCompassPts[i].y);
        }
      }
    m_pCanvas.endShape();
    m_pCanvas.popMatrix();
    }

  public String getRadialDimensionFormat()
    {
    return m_sRadialDimensionFormat;
    }
  public void setRadialDimensionFormat(String format)
    {
    // A null or empty format is ignored and the current format stays.
    if (format == null || format.length() == 0)
      return;
    m_sRadialDimensionFormat = format;
    }

  public float getDimensionTextSizeInModelUnits()
    {
    float txtSize = DisplaySettings.getDimensionTextSize3D();
    // A negative setting means a size in absolute point units, so its sign is flipped; a positive
    // one scales the relative point size. For example -2 gives 2 * absolute point size.
    return txtSize < 0.f ? -txtSize * getAbsolutePointSize() : txtSize * getRelativePointSize();
    }
  public float getDimensionOffsetInModelUnits()
    {
    return getDimensionTextSizeInModelUnits() + getRelativePointSize() +  DisplaySettings.getDraftOutlineExtension();
    }


  public void drawRadialDimension(final PVector center, final PVector from, final PVector to, final float radii, boolean drawLines)
    {
    float ptSize = getRelativePointSize();
    float txtSize = getDimensionTextSizeInModelUnits();
    float overShoot = txtSize;
    pushStyle();
    m_pCanvas.noFill();
    if (drawLines)
      {
      m_pCanvas.beginShape(LINES);

      // draw the radial lines from the center to the from and to points
      extendAndAddVertex(from, center, -overShoot);
      extendAndAddVertex(center, from);
      extendAndAddVertex(to, center, -overShoot);
      extendAndAddVertex(center, to);

      m_pCanvas.endShape();
      }

    // get the angle between the points, internal angle between them is the dimensioned angle
    PVector crossProduct = new PVector();
    float angle = angleBetweenPoints3D(center, from, to, crossProduct);

    float distance1 = center.dist(from);
    float distance2 = center.dist(to);
    float distance3 = from.dist(to);

    // Straight (PI) or zero angles, a radius within one point size of zero, or coincident points
    // give no usable rotation plane or arc, so nothing beyond the optional radial lines is drawn.
    if (veryClose(angle, PI, 0.001F)  || veryClose(angle, 0.f, 0.001F) || veryClose(radii, 0.f, getRelativePointSize()) ||
      distance1 < 0.00001f  || distance2 < 0.00001f || distance3 < 0.00001f)
      {
      popStyle();
      return;    // impossible to find an angle between the points
      }

    m_pCanvas.pushMatrix();
    m_pCanvas.translate(center.x, center.y, center.z);
    crossProduct.normalize();      // convert the cross product to a unit vector for the rotate axis function
    // The canvas is rotated so that the local Z maps onto the normal of the from/center/to plane;
    // rotateToXY is the inverse, and it maps world points into that local frame so the arc can be
    // drawn in the plane z = 0.
    m_pCanvas.applyMatrix(quaternionRotateAxis(Z_Axis, crossProduct, null));
    PMatrix3D rotateToXY = quaternionRotateAxis(crossProduct, Z_Axis, null);
    rotateToXY.translate(-center.x, -center.y, -center.z);

    float circumference = 2.f * radii;
    // Step angle in radians that gives an arc segment about as long as one point size: ptSize /
    // radius. For example, a radius of 50 with a point size of 1 gives 0.02 rad.
    float incAngle = ptSize / circumference * 2.f;
    if (veryClose(incAngle, 0.f))
      incAngle = PI / 72.f;     // 2.5 degrees if point size is 0
    int incCount = (int)(angle / incAngle);
    if (incCount < 0)
      incCount = 1;
    // midWay is counted in steps from startAngle and marks the middle of the arc, where the text
    // gap is left.
    int midWay = incCount / 2;

    PVector ptFrom = rotateToXY.mult(from, null);
    float startAngle = wrapAngleAtPI(azimuthToPoint3D(Origin, ptFrom));
    ptFrom.normalize();
    ptFrom.mult(radii);

    PVector ptTo = rotateToXY.mult(to, null);
    float stopAngle = wrapAngleAtPI(azimuthToPoint3D(Origin, ptTo));
    ptTo.normalize();
    ptTo.mult(radii);

    // The azimuths are wrapped to plus or minus PI. A difference greater than PI means the short
    // arc crosses the wrap, so one end is moved up by TWO_PI. For example, 170 and -170 degrees
    // become 170 and 190.
    if (abs(stopAngle - startAngle) > PI)
      {
      if (stopAngle < startAngle)
        stopAngle += TWO_PI;
      else
        startAngle += TWO_PI;
      }


    if (stopAngle < startAngle)
      incAngle = -incAngle;    // iterate in the opposite direction over the angle

    String txtStr = formatValue(radiansToDegrees(angle), m_sRadialDimensionFormat);
    float txtLongDim = txtStr.length() * txtSize;
    // Text runs along the chord only when the chord is more than twice the text length; otherwise
    // it follows the center ray.
    boolean alignTextWithAngle = (distance3 > 2.f * txtLongDim);              // if false align text with the ray from the center

    // gap in the dimension line from the midpoint
    int gapSize = (int)ceil((alignTextWithAngle ? txtLongDim * 0.4f : txtSize) / ptSize) + 1;
    m_pCanvas.beginShape(LINES);
    // Four extra steps on each end make the arc overshoot the from and to rays a little.
    incCount = (int)abs((stopAngle - startAngle) / incAngle) + 4;
    // i advances by 2 and each pass draws one step-long segment, so the arc comes out dashed.
    for (int i = -4; i < incCount; i += 2)
      {
      if (i < midWay - gapSize || i > midWay + gapSize)
        {
        float ang = startAngle + i * incAngle;
        m_pCanvas.vertex(radii * cos(ang), radii * sin(ang), 0.f);
        ang += incAngle;
        m_pCanvas.vertex(radii * cos(ang), radii * sin(ang), 0.f);
        }
      }

    float gap = overShoot * 0.5f;
    
    // display the draft outlines
    if (DisplaySettings.getShowDraftOutline())
      gap += m_fViewModifiedLineExtension;
    
    // When the arc lies beyond a point, a line runs from near the center out past the arc.
    // Otherwise a short mark across the arc is drawn only when the radial lines are not drawn.
    if (radii > distance1)
    {
      extendAndAddVertex(ptFrom, Origin, -gap);
      extendAndAddVertex(Origin, ptFrom, overShoot);
    }
    else
    if (!drawLines)
    {
      extendAndAddVertex(Origin, ptFrom, -overShoot);
      extendAndAddVertex(Origin, ptFrom, overShoot);
    }

    if (radii > distance2)
    {
      extendAndAddVertex(ptTo, Origin, -gap);
      extendAndAddVertex(Origin, ptTo, overShoot);
    }
    else
    if (!drawLines)
    {
      extendAndAddVertex(Origin, ptTo, -overShoot);
      extendAndAddVertex(Origin, ptTo, overShoot);
    }

    m_pCanvas.endShape();

    overShoot *= 0.5f;
    if (DisplaySettings.getDimensionTick())
      {
      // draw ticks at the 2 ends of the dimension
      PolarMatrix3D matrix = new PolarMatrix3D(-QUARTER_PI, 0.f);
      float cosFrom = cos(startAngle);
      float sinFrom = sin(startAngle);
      float cosTo = cos(stopAngle);
      float sinTo = sin(stopAngle);

      PVector pt = new PVector();
      canvasStrokeWeight(DisplaySettings.getStrokeWeight()* 2.f);
      m_pCanvas.beginShape(LINES);
      pt.set((radii + overShoot) * cosFrom, (radii + overShoot) * sinFrom, 0.f);
      matrix.rotateAzi(pt, ptFrom, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);
      pt.set((radii - overShoot) * cosFrom, (radii - overShoot) * sinFrom, 0.f);
      matrix.rotateAzi(pt, ptFrom, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);

      matrix.set(QUARTER_PI, 0.f);
      pt.set((radii + overShoot) * cosTo, (radii + overShoot) * sinTo, 0.f);
      matrix.rotateAzi(pt, ptTo, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);
      pt.set((radii - overShoot) * cosTo, (radii - overShoot) * sinTo, 0.f);
      matrix.rotateAzi(pt, ptTo, pt);
      m_pCanvas.vertex(pt.x, pt.y, pt.z);

      m_pCanvas.endShape();
      if (drawLines)
        {
        m_pCanvas.noStroke();
        m_pCanvas.fill(m_pCanvas.strokeColor);
        drawSphere3D(Origin, overShoot);
        // noStroke cleared the stroke flag; setting it back directly turns stroking on again with
        // the old stroke color still in place.
        m_pCanvas.stroke = true;
        }
      }
    else
      {
      // draw dimension dots on the origin end points of the dimension
      m_pCanvas.noStroke();
      m_pCanvas.fill(m_pCanvas.strokeColor);
      if (drawLines)
        drawSphere3D(Origin, overShoot);
      drawSphere3D(ptFrom, overShoot);
      drawSphere3D(ptTo, overShoot);
      m_pCanvas.stroke = true;
      }

    m_pCanvas.popMatrix();    // unrotate

    // The arc end points are set again in world space, at radius radii along each ray, for placing
    // the text. This divides by distance1 and distance2, which the early return keeps nonzero.
    interpolate3D(center, to, radii / distance2, ptTo);      // stretch out to the text radial
    interpolate3D(center, from, radii / distance1, ptFrom);
    PVector ptMidWay = new PVector((ptFrom.x + ptTo.x) * 0.5f, (ptFrom.y + ptTo.y) * 0.5f, (ptFrom.z + ptTo.z) * 0.5f);
    // The chord midpoint lies inside the arc, so it is pushed out along the center ray until it
    // sits on the arc radius.
    extendLine3D(center, ptMidWay, radii - center.dist(ptMidWay), ptMidWay);

    canvasStrokeWeight(max(1.f, DisplaySettings.getStrokeWeight()));
    drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z,
      alignTextWithAngle ? azimuthToPoint3D(ptFrom, ptTo) : azimuthToPoint3D(center, ptMidWay), 
      alignTextWithAngle ? altitudeToPoint3D(ptFrom, ptTo) : altitudeToPoint3D(center, ptMidWay),
      CENTER, CENTER, DisplaySettings.getDimensionTextFollowsView());

    popStyle();
    }


public void drawLinearDimension(PVector from, PVector to, PVector up)
  {
  drawLinearDimension(from, to, up, getDimensionOffsetInModelUnits());
  }

public void drawLinearDimension(PVector from, PVector to, PVector up, float offset)
  {
    float distance = from.dist(to);   // distance is in the drawing file units
    // Lengths shorter than one relative point size are not dimensioned.
    if (distance < getRelativePointSize())
      return;   // no dimension will be drawn

    // The offset direction is perpendicular to both the measured line and up. When it is zero (up
    // is zero or parallel to the line), the call falls back to the planar XY version.
    PVector vecDirection = PVector.sub(to, from).cross(up);
    vecDirection.normalize();     // direction of the extensions from line

    // if the points are parallel then just draw easy 2d dimension
    if (up.mag() < 0.00001f || vecDirection.mag() < .00001f)
      {
      drawLinearDimension(from, to, offset, PLANE_AXIS.XY);
      }
    else
      {
      // 3d dimensioning
      float txtSize = getDimensionTextSizeInModelUnits();
      PVector ptMidWay = new PVector((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
      if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility())
        txtSize *=  View.getViewDistanceModifier(ptMidWay);    // take into account the view modifier
      String txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
      float txtWidthRelative = getVectorTextWidth(txtStr);
      float txtWidth = txtSize * (txtWidthRelative + 1.f);      // add one character width gap around text
      int vertAlign = CENTER;
      float overShoot = txtSize;

      // construct a rotation matrix to match the from and to points plus all indents
      float azimuth = azimuthToPoint3D(from, to);
      float altitude = altitudeToPoint3D(from, to);

      PVector vecOffset = new PVector(vecDirection.x, vecDirection.y, vecDirection.z);
      float dz = vecDirection.z * overShoot;
      vecOffset.mult(offset);

      // The line is too short for the text, so the text gets a vertical alignment code and the
      // dimension line is drawn without a gap.
      if (txtWidth > distance)                    // if the line is too short for the text then move the text off the line
        {
        vertAlign = 102;
        txtWidth = 0.f;
        }
      PVector pt = new PVector();

      // vector line parallel extension lines
      PVector ptFrom = new PVector(from.x, from.y, from.z);
      PVector ptTo = new PVector(to.x, to.y, to.z);

      // For lines that are near vertical (altitude within 0.1 of plus or minus HALF_PI), the tick
      // z offset is set to the full overshoot.
      if (veryClose(abs(altitude), HALF_PI, 0.1f))
        dz = overShoot;

      pushStyle();
      canvasStrokeWeight(1.f);
      m_pCanvas.stroke(DisplaySettings.getDimensionColor());
      m_pCanvas.noFill();

      m_pCanvas.beginShape(LINES);
      ptMidWay.add(vecOffset);
      ptFrom.add(vecOffset);
      ptTo.add(vecOffset);
      txtWidth /= 2.f;
      // Each half of the line runs from the edge of the text gap (half the text width from the
      // midpoint) out to one overshoot past the far end.
      moveAndAddVertex(ptMidWay, ptFrom, txtWidth);
      extendAndAddVertex(ptTo, ptFrom, overShoot);
      moveAndAddVertex(ptMidWay, ptTo, txtWidth);
      extendAndAddVertex(ptFrom, ptTo, overShoot);

      // With no offset there are no extension lines; short crossbars are drawn at each end in
      // their place.
      if (veryClose(offset, 0.00001f))
        {
        float dx = vecDirection.x * overShoot;
        float dy = vecDirection.y * overShoot;
        m_pCanvas.vertex(ptFrom.x - dx, ptFrom.y - dy, ptFrom.z - dz);
        m_pCanvas.vertex(ptFrom.x + dx, ptFrom.y + dy, ptFrom.z + dz);
        m_pCanvas.vertex(ptTo.x - dx, ptTo.y - dy, ptTo.z - dz);
        m_pCanvas.vertex(ptTo.x + dx, ptTo.y + dy, ptTo.z + dz);
        }
      else
        {
        float gap = overShoot * 0.4f;
        
        // display the draft outlines
        if (DisplaySettings.getShowDraftOutline())
        {
          gap += m_fViewModifiedLineExtension;    
        }

        // extension lines
        moveAndAddVertex(from, ptFrom, gap);
        extendAndAddVertex(from, ptFrom, overShoot);
        moveAndAddVertex(to, ptTo, gap);
        extendAndAddVertex(to, ptTo, overShoot);
        }
      m_pCanvas.endShape();

      overShoot *= 0.4f;
      m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());
      if (DisplaySettings.getDimensionTick())
        {
        canvasStrokeWeight(DisplaySettings.getStrokeWeight()* 2.f);
        dz *= 0.3f;   // reduces the z component of the end marks
        PolarMatrix3D matrix = new PolarMatrix3D(azimuth, altitude);
        // tick marks
        m_pCanvas.beginShape(LINES);
        pt.set(ptFrom.x + overShoot, ptFrom.y - overShoot, ptFrom.z - dz);
        matrix.rotate(pt, ptFrom, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptFrom.x - overShoot, ptFrom.y + overShoot, ptFrom.z + dz);
        matrix.rotate(pt, ptFrom, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptTo.x + overShoot, ptTo.y - overShoot, ptTo.z - dz);
        matrix.rotate(pt, ptTo, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        pt.set(ptTo.x - overShoot, ptTo.y + overShoot, ptTo.z + dz);
        matrix.rotate(pt, ptTo, pt);
        m_pCanvas.vertex(pt.x, pt.y, pt.z);
        m_pCanvas.endShape();
        }
      else
        {
        // draw sphere ends
        m_pCanvas.noStroke();
        m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
        drawSphere3D(ptFrom, overShoot);
        drawSphere3D(ptTo, overShoot);
        m_pCanvas.stroke = true;
        }

      canvasStrokeWeight(max(1.f, DisplaySettings.getStrokeWeight()));
      drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z, azimuth, altitude,
        CENTER, vertAlign, DisplaySettings.getDimensionTextFollowsView());
      popStyle();
      }
  }

public void drawLinearDimension(PVector from, PVector to, float offset)
  {
  drawLinearDimension(from, to, offset, PLANE_AXIS.XY);
  }

  }
