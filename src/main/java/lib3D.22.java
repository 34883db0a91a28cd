import processing.core.PConstants;
import processing.core.PVector;

public class lib3D extends libVars
{
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
    public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

    public class HotSpotSpherical3D extends BaseHotSpot3D<HotSpotSpherical3D>
    {
        protected PVector m_pArrowAxisLng = new PVector();
        protected PVector m_pArrowAxisLat = new PVector();
        protected boolean m_bUpdateRequired = true;

        protected boolean m_bIsDynamic = false;

        /**
         * Draw the hot spot on the canvas <br>
         * This method draws the longitude and latitude arrows, the rotation
         * handle and the outline of the hot spot.
         */
        @Override
        public void drawAxisArrows()
        {
            // Axis vectors are rebuilt every frame for a dynamic hot spot, and otherwise only
            // while m_bUpdateRequired is set. Every vertex below is placed along these two
            // vectors, so stale ones would draw the arrows in the wrong orientation.
            if (m_bIsDynamic || m_bUpdateRequired)
            {
                calculateAxisVectors();
            }

            // One scratch point is reused for every shape. It is reset to m_pModelPosition before
            // each shape, so the offsets below are measured from the hot spot centre.
            PVector pt = new PVector();

            // An arrow is hidden only when all three hold: m_bShowOnlySelectedArrowOnMove is set,
            // the status is Moved, and the active axis is not this one. Active axis codes here are
            // 1 for longitude, 2 for latitude, 3 for the rotation handle and 0 for none.
            boolean showArrowLng = (m_bShowOnlySelectedArrowOnMove == false
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved))
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 1);
            boolean showArrowLat = (m_bShowOnlySelectedArrowOnMove == false
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved))
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 2);

            float fMinArrowWidth = lib3D.this.HotSpotManager
                    .getAxisArrowSize();
            // The filled shapes use twice the manager's arrow size. The outline chevrons further
            // down use the base size fMinArrowWidth.
            float fArrowWidth = fMinArrowWidth * 2f;

            lib3D.this.m_pCanvas.noStroke();

            // Lng
            if (showArrowLng)
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 1 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // Each moveByVector3D call writes back into pt, so the offsets add up from one
                // vertex to the next. Reordering or dropping a move shifts every later vertex.
                // With a = fArrowWidth and coordinates as (lng, lat), the points are: tip (5a,0),
                // then (2a,a), (2a,-a), (4a,-a), (4a,-2a), (6a,0), (4a,2a), (4a,a), (2a,a).
                pt.set(this.m_pModelPosition);
                // A TRIANGLE_FAN fans every triangle out from vertex 1, the tip. The rest of the
                // outline must therefore stay in order around it.
                lib3D.this.m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisLng, 5f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, -3f * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                moveByVector3D(pt, m_pArrowAxisLat, -2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 5
                // ---
                moveByVector3D(pt, m_pArrowAxisLng, 2 * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 6
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 9
                lib3D.this.m_pCanvas.endShape();
            }

            // Lat
            if (showArrowLat)
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 2 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // This mirrors the longitude arrow with the axes swapped. The tip lands at (0,5a)
                // in (lng, lat), with a = fArrowWidth.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisLat, 5f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLat, -3f * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                moveByVector3D(pt, m_pArrowAxisLng, -2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLat, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 5
                // ---
                moveByVector3D(pt, m_pArrowAxisLat, 2 * fArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 6
                moveByVector3D(pt, m_pArrowAxisLat, -(2f * fArrowWidth), pt);
                moveByVector3D(pt, m_pArrowAxisLng, 2f * fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLat, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 9
                lib3D.this.m_pCanvas.endShape();
            }

            // Rotation handle
            if (!m_bShowOnlySelectedArrowOnMove
                    || (m_eStatus != libVars.HOTSPOT_STATUS.Moved)
                    || (lib3D.this.HotSpotManager.m_iActiveAxisArrows == 3))
            {
                lib3D.this.m_pCanvas
                        .fill(lib3D.this.HotSpotManager
                                .getActiveAxisArrows() == 3 ? lib3D.this.DisplaySettings
                                .getHiliteColor() : lib3D.this.DisplaySettings
                                .getCursorColor());

                // The filled handle is a square of side 2a, set diagonally off the centre. With a
                // = fArrowWidth its corners in (lng, lat) are (1.5a,1.5a), (3.5a,1.5a),
                // (3.5a,3.5a) and (1.5a,3.5a). QUADS needs exactly four vertices per quad.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.QUADS);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.5f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 1.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 2f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.endShape();

                lib3D.this.canvasStrokeWeight(1);
                if (lib3D.this.HotSpotManager.getActiveAxisArrows() == 3)
                    lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                            .getHiliteColor());
                else
                    lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                            .getCursorColor());

                pt.set(this.m_pModelPosition);
                // LINES joins vertices in pairs, 1-2 and 3-4. Vertex 2 is emitted twice so the
                // second segment starts where the first one ends.
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 1.f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 0.5f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 0.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1f, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 1.5f, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLat, -(1.5f * fArrowWidth), pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }

            // Hot spot outline

            if (lib3D.this.HotSpotManager.getActiveAxisArrows() == 3
                    || (lib3D.this.HotSpotManager.getActiveAxisArrows() == 0 && m_eStatus
                    .greaterThanOrEqual(libVars.HOTSPOT_STATUS.Selected)))
            {
                lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                        .getHiliteColor());
            }
            else
            {
                lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                        .getCursorColor());
            }

            lib3D.this.m_pCanvas.noFill();

            // The outline is a square of side 2a centred on the hot spot, with a = fArrowWidth.
            // Its corners run from (-a,-a) to (a,a) in (lng, lat).
            pt.set(this.m_pModelPosition);
            lib3D.this.m_pCanvas.beginShape(PConstants.QUADS);
            moveByVector3D(pt, m_pArrowAxisLng, -fArrowWidth, pt);
            moveByVector3D(pt, m_pArrowAxisLat, -fArrowWidth, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 7
            moveByVector3D(pt, m_pArrowAxisLng, fArrowWidth * 2f, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 8
            moveByVector3D(pt, m_pArrowAxisLat, fArrowWidth * 2f, pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
            moveByVector3D(pt, m_pArrowAxisLng, -(2f * fArrowWidth), pt);
            lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
            lib3D.this.m_pCanvas.endShape();

            // Control points

            lib3D.this.canvasStrokeWeight(2);
            lib3D.this.m_pCanvas.stroke(lib3D.this.DisplaySettings
                    .getOutlineColor());

            if (showArrowLng)
            {
                // The chevron is built from two LINES segments that share the repeated vertex 2/3.
                // With w = fMinArrowWidth it runs (7w,-w) to (8w,0), then (8w,0) to (7w,w). It is
                // drawn only when the longitude arrow itself is shown.
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, 7f * fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, -fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, -fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }

            if (showArrowLat)
            {
                // This is the latitude counterpart, again with w = fMinArrowWidth. It runs (-w,7w)
                // to (0,8w), then (0,8w) to (w,7w) in (lng, lat).
                pt.set(this.m_pModelPosition);
                lib3D.this.m_pCanvas.beginShape(PConstants.LINES);
                moveByVector3D(pt, m_pArrowAxisLng, -fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, 7f * fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 1
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 2
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 3
                moveByVector3D(pt, m_pArrowAxisLng, fMinArrowWidth, pt);
                moveByVector3D(pt, m_pArrowAxisLat, -fMinArrowWidth, pt);
                lib3D.this.m_pCanvas.vertex(pt.x, pt.y, pt.z); // 4
                lib3D.this.m_pCanvas.endShape();
            }
        }
    }

}
