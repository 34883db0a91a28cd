import processing.core.PVector;

public class lib3D extends libVars
{
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

    /**
     * Axis arrows are drawn around m_pModelPosition on m_pCanvas, with ArrowSize setting each
     * dimension of the filled head and of the outline letter.
     */
    public class HotSpot3D extends BaseHotSpot3D<HotSpot3D>
    {

        /**
         * Draws the Y-axis arrow in the given plane, XY or YZ. Any other PLANE_AXIS value falls
         * through the switch and draws nothing.
         */
        protected void drawAxisArrow_Y( PVector ArrowSize, PLANE_AXIS theAxis )
        {
            float halfSizeY = ArrowSize.y * 0.5f;
            float x, y, z;

            // Translate positions according to the ModelPosition
            x = m_pModelPosition.x;
            // The fan's base starts two ArrowSize.y units above the model position. With
            // ArrowSize.y = 4 and a model y of 0, the base sits at y = 8 and the tip at y = 20.
            y = m_pModelPosition.y + 2.0f * ArrowSize.y;
            z = m_pModelPosition.z;

            m_pCanvas.noStroke();

            switch ( theAxis )
            {
                case XY:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            // The first vertex is the fan centre, the arrow tip. Every later
                            // vertex is relative to the running x/y/z, so reordering these steps
                            // changes the outline.
                            m_pCanvas.vertex( x, y + 3.0f * ArrowSize.y, z );

                            x -= ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x += 2 * ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        // The stroke is set only after the fan is closed, because the fill was
                        // drawn with noStroke.
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        // The outline letter is centred half a size above three ArrowSize.y units.
                        // With ArrowSize.y = 4 that is model y + 14.
                        y = m_pModelPosition.y + 3.f * ArrowSize.y + halfSizeY;
                        z = m_pModelPosition.z;

                        m_pCanvas.beginShape( LINES );

                        float halfSizeX = ArrowSize.x * 0.5f;
                        // Each pair of vertices is one LINES segment ending at the centre point,
                        // so the three pairs form the three strokes of the letter.
                        m_pCanvas.vertex( x - halfSizeX, y - halfSizeY, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x - halfSizeX, y + halfSizeY, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x + halfSizeX, y, z );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
                case YZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            // This is the same fan as the XY case, with the offsets on the z axis
                            // instead of x, so the arrowhead lies in the YZ plane.
                            m_pCanvas.vertex( x, y + 3.0f * ArrowSize.y, z );

                            z += ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z -= ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            z -= ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y + 3.f * ArrowSize.y + halfSizeY;
                        z = m_pModelPosition.z;

                        m_pCanvas.beginShape( LINES );

                        // abs() keeps the letter's strokes on the same side whatever the sign of
                        // ArrowSize.z, whereas the fan above follows that sign.
                        float halfSizeZ = abs( ArrowSize.z ) * 0.5f;
                        m_pCanvas.vertex( x, y - halfSizeY, z + halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y + halfSizeY, z + halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z - halfSizeZ );
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
            }
        }

        /**
         * Draws the Z-axis arrow in the given plane, YZ or XZ. Any other PLANE_AXIS value draws
         * nothing.
         */
        protected void drawAxisArrow_Z( PVector ArrowSize, PLANE_AXIS theAxis )
        {
            float halfSizeZ = ArrowSize.z * 0.5f;
            float x, y, z;

            // Translate positions according to the ModelPosition
            x = m_pModelPosition.x;
            y = m_pModelPosition.y;
            // The fan's base starts two ArrowSize.z units along z from the model position, so a
            // negative ArrowSize.z points the arrow the other way.
            z = m_pModelPosition.z + 2.0f * ArrowSize.z;

            m_pCanvas.noStroke();

            switch ( theAxis )
            {
                case YZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            m_pCanvas.vertex( x, y, z + 3.0f * ArrowSize.z );

                            y -= ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            y += 2 * ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y -= 2 * ArrowSize.y;
                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            y += ArrowSize.y;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y;
                        // The letter is centred at 2.5 sizes plus a half size, which is three
                        // ArrowSize.z units. With ArrowSize.z = 4 that is model z + 12.
                        z = m_pModelPosition.z + 2.5f * ArrowSize.z + halfSizeZ;

                        m_pCanvas.beginShape( LINES );

                        // Multiplying by sign(ArrowSize.z) mirrors the letter when the arrow
                        // points down -z, so it does not read reversed. When ArrowSize.z is 0,
                        // sign gives 0 and the horizontal strokes collapse.
                        float fullSizeY = sign( ArrowSize.z ) * ArrowSize.y;

                        // Left-handed display settings flip the letter again, to match the
                        // mirrored axis.
                        if ( DisplaySettings.getLeftHanded() )
                            fullSizeY = -fullSizeY;

                        float halfSizeY = fullSizeY * 0.5f;

                        y -= halfSizeY;
                        z += ArrowSize.z;
                        // The top stroke runs from here. Each repeated vertex starts the next
                        // LINES segment at the end of the previous one, which gives a connected
                        // three-stroke zigzag from two-vertex lines.
                        m_pCanvas.vertex( x, y, z );

                        y += fullSizeY;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        y -= fullSizeY;
                        z -= ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        y += fullSizeY;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
                case XZ:
                    {
                        m_pCanvas.beginShape( TRIANGLE_FAN );
                        {
                            m_pCanvas.vertex( x, y, z + 3.0f * ArrowSize.z );

                            x -= ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x += 2 * ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            z += 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x -= 2 * ArrowSize.x;
                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );

                            x += ArrowSize.x;
                            m_pCanvas.vertex( x, y, z );

                            z -= 2 * ArrowSize.z;
                            m_pCanvas.vertex( x, y, z );
                        }
                        m_pCanvas.endShape();

                        // Draw the outline
                        canvasStrokeWeight( 2.0f );
                        m_pCanvas.stroke( DisplaySettings.getOutlineColor() );

                        // Translate positions according to the ModelPosition
                        x = m_pModelPosition.x;
                        y = m_pModelPosition.y;
                        z = m_pModelPosition.z + 2.5f * ArrowSize.z + halfSizeZ;

                        m_pCanvas.beginShape( LINES );

                        // The sign is negated here, unlike the YZ case, because x lies the other
                        // way across the viewing direction. Both flips cancel when the arrow
                        // points -z in a left-handed setting.
                        float fullSizeX = -sign( ArrowSize.z ) * ArrowSize.x;

                        if ( DisplaySettings.getLeftHanded() )
                            fullSizeX = -fullSizeX;

                        float halfSizeX = fullSizeX * 0.5f;

                        // This traces the same three strokes as in the YZ case, but along x,
                        // starting on the +halfSizeX side.
                        x += halfSizeX;
                        z += ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        x -= fullSizeX;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        x += fullSizeX;
                        z -= ArrowSize.z;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.vertex( x, y, z );

                        x -= fullSizeX;
                        m_pCanvas.vertex( x, y, z );

                        m_pCanvas.endShape();

                    }
                    break;
            }

        }

    }
}
