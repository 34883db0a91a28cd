import java.util.Arrays;
import java.util.Comparator;
import processing.core.PVector;

public class lib3D extends libVars {

  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

  public final View3D View = new View3D();

public void drawLinearDimension(PVector from, PVector to, float offset, PLANE_AXIS axis) {
    final float distance = from.dist(to);

    // Spans shorter than one point size are skipped, which also keeps coincident points from
    // producing a zero-length dimension.
    if (distance < getRelativePointSize())
      return;

    float txtSize = getDimensionTextSizeInModelUnits();
    PVector ptMidWay = new PVector(0.5f * (from.x + to.x), 0.5f * (from.y + to.y), 0.5f * (from.z + to.z));

    if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
      // In perspective the text is scaled by distance from the camera so labels far away stay
      // readable.
      txtSize *= View.getViewDistanceModifier(ptMidWay);
    }

    final String txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
    final float txtWidthRelative = getVectorTextWidth(txtStr);
    // The extra 1.0 adds one text size of padding, half on each side of the gap cut into the
    // dimension line.
    float txtWidth = txtSize * (txtWidthRelative + 1.0f);

    int vertAlign = CENTER;
    float azimuth = azimuthToPoint3D(from, to);
    float altitude = altitudeToPoint3D(from, to);

    float overShoot = txtSize;

    // text does not fit between the extension lines
    if (txtWidth > distance) {
      vertAlign = BOTTOM;
      txtWidth = 0f;
    }

    PVector vecOffset = new PVector();
    PVector vecMargin = new PVector();

    switch (axis) {
    case YZ:
      vecMargin.x = overShoot;
      // 0.707 is about cos 45 degrees, so in YZ and XZ the offset and margin are split evenly
      // between y and z and point diagonally.
      vecMargin.y = offset < 0f ? (overShoot * 0.707f) : (-overShoot * 0.707f);
      vecMargin.z = vecMargin.y;
      vecOffset.y = offset * 0.707f;
      vecOffset.z = offset * 0.707f;
      break;
    case XZ:
      vecMargin.x = overShoot;
      vecMargin.y = offset < 0f ? (-overShoot * 0.707f) : (overShoot * 0.707f);
      vecMargin.z = vecMargin.y;
      vecOffset.y = -offset * 0.707f;
      vecOffset.z = offset * 0.707f;
      break;
    default:
      if (View.isElevationView()) {
        vecMargin.x = overShoot;
        vecMargin.z = -abs(overShoot);
        vecOffset.z = -abs(offset);
      } else {
        vecMargin.x = overShoot;
        vecMargin.y = offset < 0f ? overShoot : -overShoot;
        vecOffset.y = -offset;
      }
    }

    pushStyle();
    m_pCanvas.pushMatrix();
    // Everything after this is drawn in a local frame where the dimension runs along +x from the
    // origin, so vertices use x = 0 and x = distance.
    m_pCanvas.translate(from.x, from.y, from.z);
    if (!veryClose(azimuth, 0f))
      m_pCanvas.rotateZ(azimuth);

    if (!veryClose(altitude, 0))
      m_pCanvas.rotateY(-altitude);

    canvasStrokeWeight(1f);
    m_pCanvas.stroke(DisplaySettings.getDimensionColor());
    m_pCanvas.noFill();
    m_pCanvas.beginShape(LINES);
    // The dimension line is drawn as two halves with a gap of txtWidth centred on midWay, each
    // half extended past its end by overShoot; with txtWidth zeroed the halves meet.
    PVector p1 = new PVector(vecOffset.x, vecOffset.y, vecOffset.z);
    PVector p2 = new PVector(vecOffset.x + distance, vecOffset.y, vecOffset.z);
    final float midWay = distance * 0.5f;
    txtWidth /= 2f;
    m_pCanvas.vertex(midWay - txtWidth, vecOffset.y, vecOffset.z);
    extendAndAddVertex(p2, p1, overShoot);
    m_pCanvas.vertex(midWay + txtWidth, vecOffset.y, vecOffset.z);
    extendAndAddVertex(p1, p2, overShoot);
    // txtWidth is not read again after this point in this method.
    txtWidth -= 1f;

    // without an offset, short cross bars mark both ends
    if (veryClose(offset, 0.00001f)) {
      m_pCanvas.vertex(p1.x, p1.y - overShoot, p1.z);
      m_pCanvas.vertex(p1.x, p1.y + overShoot, p1.z);
      m_pCanvas.vertex(p2.x, p2.y - overShoot, p2.z);
      m_pCanvas.vertex(p2.x, p2.y + overShoot, p2.z);
    } else {
      // Extension lines run from the measured point (origin, then distance along x) out to the
      // offset line and past it by overShoot.
      p2.set(0f, 0f, 0f);
      extendAndAddVertex(p2, p1, overShoot);
      extendAndAddVertex(p1, p2, -overShoot);
      p1.x += distance;
      p2.x += distance;
      extendAndAddVertex(p2, p1, overShoot);
      extendAndAddVertex(p1, p2, -overShoot);
    }

    m_pCanvas.endShape();
    m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

    if (DisplaySettings.getDimensionTick()) {
      canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);
      // Ticks use a third of the margin so they stay short compared with the extension lines.
      vecMargin.div(3f);
      m_pCanvas.beginShape(LINES);
      m_pCanvas.vertex(vecMargin.x, vecOffset.y - vecMargin.y, vecOffset.z + vecMargin.z);
      m_pCanvas.vertex(-vecMargin.x, vecOffset.y + vecMargin.y, vecOffset.z - vecMargin.z);
      m_pCanvas.vertex(distance + vecMargin.x, vecOffset.y - vecMargin.y, vecOffset.z + vecMargin.z);
      m_pCanvas.vertex(distance - vecMargin.x, vecOffset.y + vecMargin.y, vecOffset.z - vecMargin.z);
      m_pCanvas.endShape();
    } else {
      overShoot *= 0.4f;
      m_pCanvas.noStroke();
      m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
      p1.set(vecOffset.x, vecOffset.y, vecOffset.z);
      drawSphere3D(p1, overShoot);
      p1.x += distance;
      drawSphere3D(p1, overShoot);
      // Sets the field directly to bring stroke back after noStroke, so the text that follows is
      // drawn with lines.
      m_pCanvas.stroke = true;
    }

    canvasStrokeWeight(1f);

    // The text origin is moved to the middle of the offset dimension line before the text is
    // drawn.
    m_pCanvas.translate(distance * 0.5f, vecOffset.y, vecOffset.z);

    drawDimensionText(txtStr, txtWidthRelative, txtSize, azimuth, altitude, vertAlign);

    m_pCanvas.popMatrix();
    popStyle();
  }

  /**
   * Varargs form of drawAxialDimensions. The array passed in is sorted in place.
   */
  public void drawAxialDimensionRun(PLANE_AXIS axis, float offset, BoundingBox3D bbox, PVector ... pnts) {
    drawAxialDimensions(axis, offset, bbox, pnts);
  }

  public void drawAxialDimensions(PLANE_AXIS axis, float offset, BoundingBox3D bbox, PVector[] pnts) {
    // A run needs at least two points. Fewer draws nothing.
    if (pnts.length < 2) {
      return;
    }

    final float absCameraAzi = abs(View.getCameraAzimuth());
    final boolean elevationView = View.isElevationView();

    switch (axis) {
    case XY:
      // In a plan view a run along z would be seen end-on, so nothing is drawn.
      if (View.isPlanView()) {
        return;
      } else {
        // Points are sorted along the measured axis so that the first and last give the overall
        // extent and each neighbour pair gives one segment.
        Arrays.sort(pnts, new Comparator() {
          public int compare(Object o1, Object o2) {
            return Float.compare(((PVector) o1).z, ((PVector) o2).z);
          }
        });
      }
      break;
    case YZ:
      // Skipped in an elevation that looks along this run, or when the camera faces the side the
      // offset points away from (azimuth near 0 or PI within 0.1 rad).
      if (elevationView &&
          ((View.getMajorHorizontalAxis() == PLANE_AXIS.YZ) ||
          (offset > 0f && veryClose(absCameraAzi, 0f, 0.1f)) ||
          (offset < 0f && veryClose(absCameraAzi, PI, 0.1f)))) {
        return;
      } else {
        Arrays.sort(pnts, new Comparator() {
          public int compare(Object o1, Object o2) {
            return Float.compare(((PVector) o1).x, ((PVector) o2).x);
          }
        });
      }
      break;
    case XZ:
      if (elevationView &&
          ((View.getMajorHorizontalAxis() == PLANE_AXIS.XZ) ||
          (offset > 0f && veryClose(absCameraAzi, HALF_PI, 0.1f)) ||
      (offset < 0f && veryClose(absCameraAzi, 4.712389f, 0.1f))))
        return;
      else {
        Arrays.sort(pnts, new Comparator() {
          public int compare(Object o1, Object o2) {
            return Float.compare(((PVector) o1).y, ((PVector) o2).y);
          }
        });
      }
      break;
    }

    PVector from = new PVector();
    PVector to = new PVector();

    // from and to start out as the extreme points; inside the loop they are reused for each
    // segment's placed endpoints.
    from.set(pnts[0]);
    to.set(pnts[pnts.length - 1]);

    float distance = from.dist(to);

    if (distance < getRelativePointSize())
      return;

    float txtSize = getDimensionTextSizeInModelUnits();

    int vertAlign = CENTER;
    String txtStr = "";

    PVector overOffset = new PVector();
    PVector tickOffset = new PVector();

    PVector p1 = null;
    PVector p2 = null;

    PVector ptMidWay = new PVector();

    float overShoot = txtSize;
    float radii = overShoot * 0.4f;

    if (DisplaySettings.getShowDraftOutline()) {

    }

    float azimuth = 0f;
    float altitude = 0f;

    switch (axis) {
    case XY:
      altitude = HALF_PI;
      overOffset.y = overShoot;
      overOffset.x = overShoot;

      if (View.getMajorHorizontalAxis() == PLANE_AXIS.XZ) {
        tickOffset.x = radii;
      } else {
        tickOffset.y = radii;
      }

      tickOffset.z = radii;
      break;
    case YZ:
      azimuth = 0f;
      tickOffset.y = radii;
      tickOffset.x = radii;

      if (elevationView) {
        overOffset.z = -overShoot;
        tickOffset.z = -radii;
      } else {
        overOffset.y = overShoot;
      }

      break;

    case XZ:
      azimuth = HALF_PI;
      tickOffset.x = radii;
      tickOffset.y = radii;

      if (elevationView) {
        overOffset.z = -overShoot;
        tickOffset.z = -radii;
      } else {
        overOffset.x = overShoot;
      }

      break;
    }

    pushStyle();
    m_pCanvas.noFill();

    p1 = pnts[0];

    // p1 only moves forward when a segment is drawn, so points closer than the point size are
    // merged into the next segment and no zero-length label is drawn.
    for (int i = 1; i < pnts.length; i++) {
      p2 = pnts[i];

      switch (axis) {
      case XY:
        distance = abs(p2.z - p1.z);
        break;
      case YZ:
        distance = abs(p2.x - p1.x);
        break;
      case XZ:
        distance = abs(p2.y - p1.y);
        break;
      }

      if (distance > getRelativePointSize()) {
        switch (axis) {
        case XY:
          // The run is placed outside the bounding box: with a negative offset it sits past ptMin,
          // otherwise past ptMax, in the axes other than the measured one.
          from.set((offset < 0f) ? bbox.ptMin.x + offset : (bbox.ptMax.x + offset),
          (offset < 0f) ? bbox.ptMin.y + offset : (bbox.ptMax.y + offset),
          p1.z);
          to.set(from.x, from.y, p2.z);
          break;
        case YZ:
          from.set(p1.x,
          (offset < 0f) ? bbox.ptMin.y + offset : (bbox.ptMax.y + offset),
          p1.z + overOffset.z);
          to.set(p2.x, from.y, p2.z + overOffset.z);
          break;
        case XZ:
          from.set((offset < 0f) ? bbox.ptMin.x + offset : (bbox.ptMax.x + offset),
          p1.y,
          p1.z + overOffset.z);
          to.set(from.x, p2.y, p2.z + overOffset.z);
          break;
        }

        ptMidWay.set(0.5f * (to.x + from.x), 0.5f * (to.y + from.y), 0.5f * (to.z + from.z));

        if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
          txtSize = getDimensionTextSizeInModelUnits() * View.getViewDistanceModifier(ptMidWay);
        }

        txtStr = formatDimension(distance, DisplaySettings.getDimensionsAsImperial(), DisplaySettings.getDimensionMetricFormat());
        final float txtWidthRelative = getVectorTextWidth(txtStr);
        float txtWidth = txtSize * (txtWidthRelative + 1.0f);

        vertAlign = CENTER;

        if (txtWidth > distance) {
          vertAlign = BOTTOM;
          txtWidth = 0f;
        }

        canvasStrokeWeight(1f);
        m_pCanvas.stroke(DisplaySettings.getDimensionColor());

        txtWidth /= 2f;
        m_pCanvas.beginShape(LINES);

        // Each segment is drawn as two pieces, from each end toward the midpoint, stopping
        // txtWidth/2 short of it to leave room for the label.
        extendAndAddVertex(ptMidWay, from, overShoot);
        extendAndAddVertex(from, ptMidWay, -txtWidth);
        extendAndAddVertex(to, ptMidWay, -txtWidth);
        extendAndAddVertex(ptMidWay, to, overShoot);

        // Only the start of each segment gets a cross bar and tick here. The end of the last
        // segment is closed after the loop.
        m_pCanvas.vertex(from.x - overOffset.x, from.y - overOffset.y, from.z - overOffset.z);
        m_pCanvas.vertex(from.x + overOffset.x, from.y + overOffset.y, from.z + overOffset.z);
        m_pCanvas.endShape();
        m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

        if (DisplaySettings.getDimensionTick()) {
          m_pCanvas.beginShape(LINES);
          canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);

          m_pCanvas.vertex(from.x - tickOffset.x, from.y - tickOffset.y, from.z - tickOffset.z);
          m_pCanvas.vertex(from.x + tickOffset.x, from.y + tickOffset.y, from.z + tickOffset.z);

          m_pCanvas.endShape();
        } else {
          m_pCanvas.noStroke();
          m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
          drawSphere3D(from, radii);
          m_pCanvas.stroke = true;
        }

        canvasStrokeWeight(max(1f, DisplaySettings.getStrokeWeight()));

        drawText3D(txtStr, ptMidWay.x, ptMidWay.y, ptMidWay.z, azimuth, altitude, CENTER, vertAlign, DisplaySettings.getDimensionTextFollowsView());

        p1 = p2;
      }
    }

    canvasStrokeWeight(1f);

    m_pCanvas.stroke(DisplaySettings.getDimensionColor());
    m_pCanvas.beginShape(LINES);

    // to still holds the far end of the last segment drawn. If no segment passed the size check it
    // holds the last sorted point.
    m_pCanvas.vertex(to.x - overOffset.x, to.y - overOffset.y, to.z - overOffset.z);
    m_pCanvas.vertex(to.x + overOffset.x, to.y + overOffset.y, to.z + overOffset.z);

    m_pCanvas.endShape();
    m_pCanvas.stroke(DisplaySettings.getDimensionTextColor());

    if (DisplaySettings.getDimensionTick()) {
      m_pCanvas.beginShape(LINES);
      canvasStrokeWeight(DisplaySettings.getStrokeWeight() * 2f);
      m_pCanvas.vertex(to.x - tickOffset.x, to.y - tickOffset.y, to.z - tickOffset.z);
      m_pCanvas.vertex(to.x + tickOffset.x, to.y + tickOffset.y, to.z + tickOffset.z);
      m_pCanvas.endShape();
    } else {
      m_pCanvas.noStroke();
      m_pCanvas.fill(DisplaySettings.getDimensionTextColor());
      drawSphere3D(to, radii);
      m_pCanvas.stroke = true;
    }

    popStyle();
  }

  public void drawBoxDimensions(PVector v1, PVector v2, boolean eachCorner) {
    float offset = getDimensionOffsetInModelUnits();

    PVector p1 = new PVector();

    if (abs(v1.x - v2.x) > getRelativePointSize()) {
      // The width dimension is always drawn along the y of v2 and the z of v1. Its endpoints are
      // swapped depending on the quadrant so the offset side stays consistent.
      if (v1.y - v2.y >= 0f) {
        p1.set(v1.x, v2.y, v1.z);
        PVector p2 = new PVector(v2.x, v2.y, v1.z);
        if (v1.x - v2.x > 0f) {
          drawLinearDimension(p2, p1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p1, p2, offset, PLANE_AXIS.XY);
        }
      } else {
        p1.set(v1.x, v2.y, v1.z);
        PVector p2 = new PVector(v2.x, v2.y, v1.z);
        if (v1.x - v2.x > 0f) {
          drawLinearDimension(p1, p2, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p2, p1, offset, PLANE_AXIS.XY);
        }
      }
    }

    if (abs(v1.y - v2.y) > getRelativePointSize()) {
      if (v1.x - v2.x >= 0f) {
        p1.set(v1.x, v2.y, v1.z);
        if (v1.y - v2.y > 0f) {
          drawLinearDimension(p1, v1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(v1, p1, offset, PLANE_AXIS.XY);
        }
      } else {
        p1.set(v1.x, v2.y, v1.z);
        if (v1.y - v2.y > 0f) {
          drawLinearDimension(v1, p1, offset, PLANE_AXIS.XY);
        } else {
          drawLinearDimension(p1, v1, offset, PLANE_AXIS.XY);
        }
      }
    }

    if (abs(v1.z - v2.z) > getRelativePointSize()) {
      p1.set(v2.x, v2.y, v1.z);
      if (v1.z - v2.z >= 0f) {
        drawLinearDimension(v2, p1, offset, PLANE_AXIS.XZ);
      } else {
        drawLinearDimension(p1, v2, offset, PLANE_AXIS.XZ);
      }
    }
  }

  private void drawDimensionText(String txtString, float txtWidth, float txtSize, float azimuth, float altitude, int vertAlign) {
    float txtSizeX = txtSize;
    float txtSizeY = txtSize;

    if (DisplaySettings.getDimensionTextFollowsView()) {
      // A label lying vertical (altitude near ±HALF_PI) is spun about its own x axis by the camera
      // azimuth, and mirrored so it does not read backwards.
      if (veryClose(abs(altitude), HALF_PI, 0.1f)) {
        m_pCanvas.rotateX(-View.getCameraAzimuth());
        if (View.getCameraAltitude() < 0f) {
          txtSizeX = -txtSizeX;
        }
        txtSizeY = -txtSizeY;
      } else {
        // diff is the label direction relative to the camera, wrapped to ±PI; outside about
        // (-0.01, PI] the text would read backwards and is mirrored below.
        float diff = wrapAngleAtPI(azimuth - View.getCameraAzimuthClockwiseFromY());
        float cameraAltitude = View.getCameraAltitude();

        if (abs(altitude) > 0.5f) {
          m_pCanvas.rotateX(cameraAltitude + cos(cameraAltitude) * (HALF_PI - (azimuth - View.getCameraAzimuthClockwiseFromY())));
        } else if (veryClose(abs(cameraAltitude), 0f, 0.785f)) {
          // For camera altitudes within ±0.785 rad (45 degrees) of horizontal, the tilt is mapped
          // onto 0..PI. Example: altitude 0 gives an angle of HALF_PI.
          float angle = map(cameraAltitude, -0.785f, 0.785f, 0f, 1f) * PI;

          if (diff < -0.01f || diff > 3.1515927f) {
            m_pCanvas.rotateX(PI + angle);
          } else {
            m_pCanvas.rotateX(PI - angle);
          }
        } else if (veryClose(abs(cameraAltitude), PI, 0.785f)) {
          float angle;
          if (cameraAltitude < 0f) {
            // Near ±PI the camera is upside down, so the tilt is mapped onto 0..HALF_PI over the
            // last 0.785 rad.
            angle = map(cameraAltitude, -PI, -2.3566f, 1f, 0f) * HALF_PI;
          } else {
            angle = map(cameraAltitude, 2.3566f, PI, 0f, 1f) * HALF_PI;
            txtSizeY = -txtSizeY;
          }

          if (diff < -0.01f || diff > 3.1515927f) {
            m_pCanvas.rotateX(PI - angle);
          } else {
            m_pCanvas.rotateX(PI + angle);
          }
        } else if (cameraAltitude < -0.001f) {
          txtSizeY = -txtSizeY;
        }

        if (diff < -0.01f || diff > 3.1515927f) {
          txtSizeX = -txtSizeX;
          txtSizeY = -txtSizeY;
        }
      }
    }

    float alignY = 0f;

    // Offsets are in text-height units, after scaling, and measured from the baseline.
    if (vertAlign == CENTER) {
      alignY = -0.5f;
    } else if (vertAlign == BOTTOM) {
      alignY = 0.5f;
    } else if (vertAlign == TOP) {
      alignY = -1.75f;
    }

    m_pCanvas.scale(txtSizeX, txtSizeY, txtSize);
    m_pCanvas.translate(-txtWidth * 0.5f, alignY, 0f);

    float lineWeight = m_pCanvas.strokeWeight;
    // The stroke weight is divided by the scale so glyph lines keep their screen weight, and the
    // old weight is put back afterwards.
    m_pCanvas.strokeWeight(lineWeight / txtSize);
    renderVectorText(txtString);
    m_pCanvas.strokeWeight(lineWeight);
  }

  public void drawText3D(String textString, PVector from, PVector to, int horzAlign, int vertAlign, boolean faceCamera) {
    PVector pt = new PVector();

    // Any alignment other than CENTER or RIGHT anchors the text at from.
    switch (horzAlign) {
    case CENTER:
      pt.set(0.5f * (from.x + to.x), 0.5f * (from.y + to.y), 0.5f * (from.z + to.z));
      break;
    case RIGHT:
      pt.set(to);
      break;
    default:
      pt.set(from);
      break;
    }

    drawText3D(textString, pt.x, pt.y, pt.z, azimuthToPoint3D(from, to), altitudeToPoint3D(from, to), horzAlign, vertAlign, faceCamera);
  }
}
