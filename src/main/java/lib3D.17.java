import static processing.core.PConstants.LINES;
import static processing.core.PConstants.QUADS;
import static processing.core.PConstants.TRIANGLE_FAN;

import processing.core.PVector;

public class lib3D extends libVars {
  public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
  public final View3D View = new View3D();
  public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

  public class HotSpot3D extends BaseHotSpot3D<HotSpot3D> {
    @Override
    public void drawAxisArrows() {
      // Every path out of this method must end in popStyle(): the early return in the
      // selected-arrow branch and the normal exit both do, so any new exit must too.
      pushStyle();

      // A position the camera is not looking down on is treated as a ground plane; this flips
      // which plane the handle and arrows lie in.
      boolean bIsGroundPlane = !View.isLookingDown(m_pModelPosition);

      // Sizes are scaled by the view; every offset below is a multiple of these, e.g. with
      // szSize.x = 10 the plane handle spans x + 15 to x + 35.
      PVector szSize = getViewModifiedArrowSizes(HotSpotManager.getAxisArrowSize() * 2, bIsGroundPlane);
      // On a ground plane, the handle lies in XZ when XZ is the major horizontal axis and in YZ
      // otherwise.
      boolean bFlatFlipXZ = (View.getMajorHorizontalAxis() == PLANE_AXIS.XZ);
      PLANE_AXIS eViewAxis = PLANE_AXIS.None;

      float degAzi = abs(radiansToDegrees(View.getCameraAzimuth()));
      float degAlt = abs(radiansToDegrees(View.getCameraAltitude()));

      // Orthographic views only: an azimuth within 5 degrees of 0 or 180 means the camera looks
      // along X, so the YZ plane faces the viewer edge-on to the X arrow.
      boolean bLookingAtYZ = !View.isPerspectiveView() && (degAzi < 5 || degAzi > 175);
      // Azimuth within 5 degrees of 90 means the camera looks along Y; the Y arrow would collapse
      // to a point and is hidden below.
      boolean bLookingAtXZ = !View.isPerspectiveView() && (degAzi > 85 && degAzi < 95);
      // Altitude near 90 degrees means looking straight down, so the Z arrow points at the viewer
      // and is suppressed.
      boolean bLookingAtXY = !View.isPerspectiveView() && veryClose(degAlt, 90, 5);

      if (bIsGroundPlane && bLookingAtYZ) {
        eViewAxis = PLANE_AXIS.YZ;
      } else if (bIsGroundPlane && bLookingAtXZ) {
        eViewAxis = PLANE_AXIS.XZ;
      } else if (!bIsGroundPlane && bLookingAtXY) {
        eViewAxis = PLANE_AXIS.XY;
      }

      PLANE_AXIS eActiveAxis = PLANE_AXIS.None;
      boolean bShowArrow;

      // When a hotspot is being moved by its plane handle (no arrow active), the arrows lying in
      // the pick plane are hidden; only the arrow normal to that plane stays.
      if (m_eStatus == HOTSPOT_STATUS.Moved && HotSpotManager.m_iActiveAxisArrows == 0) {
        eActiveAxis = HotSpotManager.m_pActivePickPlane.Axis;
      }

      canvasStrokeWeight(1);

      // Draw 3 arrows
      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == 1;

      // The X arrow is skipped when it would be edge-on to the view or lies in the plane being
      // dragged.
      if (bShowArrow && eActiveAxis != PLANE_AXIS.YZ && eViewAxis != PLANE_AXIS.YZ) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == 1) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        drawAxisArrow_X(szSize, (bIsGroundPlane) ? PLANE_AXIS.XZ : PLANE_AXIS.XY);
      }

      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == 2;

      if (bShowArrow && eActiveAxis != PLANE_AXIS.XZ && eViewAxis != PLANE_AXIS.XZ) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == 2) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        drawAxisArrow_Y(szSize, (bIsGroundPlane) ? PLANE_AXIS.YZ : PLANE_AXIS.XY);
      }

      bShowArrow = !m_bShowOnlySelectedArrowOnMove || m_eStatus != HOTSPOT_STATUS.Moved || HotSpotManager.m_iActiveAxisArrows == 4;

      if (bShowArrow && eActiveAxis != PLANE_AXIS.XY && eViewAxis != PLANE_AXIS.XY) {
        m_pCanvas.fill((HotSpotManager.m_iActiveAxisArrows == 4) ? DisplaySettings.getHiliteColor() : DisplaySettings.getCursorColor());
        // Z is the only arrow that picks its plane from the major horizontal axis rather than from
        // the ground-plane flag.
        drawAxisArrow_Z(szSize, (bFlatFlipXZ) ? PLANE_AXIS.XZ : PLANE_AXIS.YZ);
      }

      canvasStrokeWeight(1);

      // Draw plane
      switch (HotSpotManager.m_iActiveAxisArrows) {
      case 0:
      case 1:
      case 2:
      case 4:
        // While moving with only the selected arrow shown, outline the selection area and stop
        if (m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) {
          m_pCanvas.noFill();
          m_pCanvas.beginShape(QUADS);
          if (HotSpotManager.m_iActiveAxisArrows == 0)
            m_pCanvas.stroke(DisplaySettings.getHiliteColor());
          else
            m_pCanvas.stroke(DisplaySettings.getCursorColor());

          if (!bIsGroundPlane) {
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
          } else if (bFlatFlipXZ) {
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
          } else {
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z - szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z + szSize.z);
            m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z + szSize.z);
          }
          m_pCanvas.endShape();
          popStyle();
          return;
        }
        // falls through
      default:
        m_pCanvas.fill(DisplaySettings.getCursorColor());
        break;
      case 3:
      case 5:
      case 6:
        m_pCanvas.fill(DisplaySettings.getHiliteColor());
        break;
      }

      // The three branches draw the same geometry in XY, XZ and YZ respectively: a filled square
      // offset by 1.5 to 3.5 sizes, anchor lines, and an outline at the origin.
      if (!bIsGroundPlane) {
        float x0 = m_pModelPosition.x + (1.5f * szSize.x);
        float y0 = m_pModelPosition.y + (1.5f * szSize.y);
        float z0 = m_pModelPosition.z;

        // Stroke uses the current fill so the square's edges match its interior, whether cursor or
        // highlight.
        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0 += (szSize.x * 2), y0, z0);
        m_pCanvas.vertex(x0, y0 += (szSize.y * 2), z0);
        m_pCanvas.vertex(x0 -= (szSize.x * 2), y0, z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        // First line joins the origin outline corner to the handle square; the next two form the
        // corner mark at 4 sizes out.
        m_pCanvas.beginShape(LINES);
        x0 = m_pModelPosition.x + szSize.x;
        y0 = m_pModelPosition.y + szSize.y;
        m_pCanvas.vertex(x0 + (0.5f * szSize.x), y0 + (0.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x + (4 * szSize.x);
        y0 = m_pModelPosition.y + (4 * szSize.y);
        z0 = m_pModelPosition.z;
        m_pCanvas.vertex(x0 - (1.5f * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0 - (1.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        // This shape is left open here and closed by the single endShape after the branches.
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z);
      } else if (bFlatFlipXZ) {
        // Flat ground plane
        float x0 = m_pModelPosition.x + (1.5f * szSize.x);
        float y0 = m_pModelPosition.y;
        float z0 = m_pModelPosition.z + (1.5f * szSize.z);

        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0 += (szSize.x * 2), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 += (szSize.z * 2));
        m_pCanvas.vertex(x0 -= (szSize.x * 2), y0, z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        m_pCanvas.beginShape(LINES);
        x0 = m_pModelPosition.x + szSize.x;
        z0 = m_pModelPosition.z + szSize.z;
        m_pCanvas.vertex(x0 + (0.5f * szSize.x), y0, z0 + (0.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x + (4 * szSize.x);
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z + (4 * szSize.z);
        m_pCanvas.vertex(x0 - (1.5f * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0, z0 - (1.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x + szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x - szSize.x, m_pModelPosition.y, m_pModelPosition.z + szSize.z);
      } else {
        float x0 = m_pModelPosition.x;
        float y0 = m_pModelPosition.y + (1.5f * szSize.y);
        float z0 = m_pModelPosition.z + (1.5f * szSize.z);

        m_pCanvas.stroke(m_pCanvas.fillColor);
        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0 += (szSize.y * 2), z0);
        m_pCanvas.vertex(x0, y0, z0 += (szSize.z * 2));
        m_pCanvas.vertex(x0, y0 -= (szSize.y * 2), z0);
        m_pCanvas.endShape();

        // Arrow anchor
        m_pCanvas.noFill();
        m_pCanvas.beginShape(LINES);
        y0 = m_pModelPosition.y + szSize.y;
        z0 = m_pModelPosition.z + szSize.z;
        m_pCanvas.vertex(x0, y0 + (0.5f * szSize.y), z0 + (0.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);

        x0 = m_pModelPosition.x;
        y0 = m_pModelPosition.y + (4 * szSize.y);
        z0 = m_pModelPosition.z + (4 * szSize.z);
        m_pCanvas.vertex(x0, y0 - (1.5f * szSize.y), z0);
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.vertex(x0, y0, z0 - (1.5f * szSize.z));
        m_pCanvas.vertex(x0, y0, z0);
        m_pCanvas.endShape();

        // Selection area
        if (HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected))
          m_pCanvas.stroke(DisplaySettings.getHiliteColor());
        else
          m_pCanvas.stroke(m_pCanvas.fillColor);

        m_pCanvas.beginShape(QUADS);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z - szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y + szSize.y, m_pModelPosition.z + szSize.z);
        m_pCanvas.vertex(m_pModelPosition.x, m_pModelPosition.y - szSize.y, m_pModelPosition.z + szSize.z);
      }

      // Closes whichever selection-area quad the branch above began.
      m_pCanvas.endShape();

      popStyle();
    }

    /**
     * Draws the X arrow in the given plane; planes other than XY and XZ draw nothing.
     */
    protected void drawAxisArrow_X(PVector szSize, PLANE_AXIS eAxis) {
      float szSizeX = (szSize.x * 0.5f);
      float szSizeY, szSizeZ;

      // The arrow starts 2 sizes from the origin so it clears the selection square, which spans 1
      // size.
      float x0 = m_pModelPosition.x + (2 * szSize.x), y0 = m_pModelPosition.y, z0 = m_pModelPosition.z;

      m_pCanvas.noStroke();

      switch (eAxis) {
      case XY:
        m_pCanvas.beginShape(TRIANGLE_FAN);
        // Fan centre is the tip at 5 sizes out; the following vertices walk the shaft and head
        // outline around it.
        m_pCanvas.vertex(x0 + (3 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0 += szSize.y, z0);
        m_pCanvas.vertex(x0, y0 -= (2 * szSize.y), z0);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0 -= szSize.y, z0);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0 += (2 * szSize.y), z0);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0 += (2 * szSize.y), z0);
        m_pCanvas.vertex(x0, y0 -= szSize.y, z0);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0);
        m_pCanvas.endShape();

        // Selection area
        canvasStrokeWeight(2);
        m_pCanvas.stroke(DisplaySettings.getOutlineColor());

        // The cross sits at 3.5 sizes, centred on the shaft, and is half a size in each direction.
        x0 = m_pModelPosition.x + (3 * szSize.x) + szSizeX;
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z;

        m_pCanvas.beginShape(LINES);
        szSizeY = (szSize.y * 0.5f);
        m_pCanvas.vertex(x0 - szSizeX, y0 - szSizeY, z0);
        m_pCanvas.vertex(x0 + szSizeX, y0 + szSizeY, z0);
        m_pCanvas.vertex(x0 - szSizeX, y0 + szSizeY, z0);
        m_pCanvas.vertex(x0 + szSizeX, y0 - szSizeY, z0);
        m_pCanvas.endShape();
        break;
      case XZ:
        m_pCanvas.beginShape(TRIANGLE_FAN);
        m_pCanvas.vertex(x0 + (3 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 += szSize.z);
        m_pCanvas.vertex(x0, y0, z0 -= (2 * szSize.z));
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0);
        m_pCanvas.vertex(x0, y0, z0 -= szSize.z);
        m_pCanvas.vertex(x0 += (2 * szSize.x), y0, z0 += (2 * szSize.z));
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0 += (2 * szSize.z));
        m_pCanvas.vertex(x0, y0, z0 -= szSize.z);
        m_pCanvas.vertex(x0 -= (2 * szSize.x), y0, z0);
        m_pCanvas.endShape();

        // Selection area
        canvasStrokeWeight(2);
        m_pCanvas.stroke(DisplaySettings.getOutlineColor());

        x0 = m_pModelPosition.x + (3 * szSize.x) + szSizeX;
        y0 = m_pModelPosition.y;
        z0 = m_pModelPosition.z;

        m_pCanvas.beginShape(LINES);
        // Z size may be negative from the view adjustment, so its magnitude is used to keep the
        // cross symmetric.
        szSizeZ = abs(szSize.z) * 0.5f;
        m_pCanvas.vertex(x0 - szSizeX, y0, z0 - szSizeZ);
        m_pCanvas.vertex(x0 + szSizeX, y0, z0 + szSizeZ);
        m_pCanvas.vertex(x0 - szSizeX, y0, z0 + szSizeZ);
        m_pCanvas.vertex(x0 + szSizeX, y0, z0 - szSizeZ);
        m_pCanvas.endShape();
        break;
      default:
        break;
      }
    }
  }
}
