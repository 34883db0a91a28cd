import java.util.ArrayList;
import processing.core.PConstants;
import processing.core.PVector;

public class lib3D extends libVars
{
    // Library-internal global settings access
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
    
    public class Shape3D
    {
        protected int m_iShapeType = PConstants.POLYGON;
        public final ArrayList<Vertex3D> VertexList = new ArrayList<Vertex3D>();
        
        
        protected void drawDraftOutline()
        {
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            // Fewer than two vertices cannot form an edge, and a shape type of 0 means nothing is
            // drawn. The sketch outline uses its own test, which lets a single vertex through.
            if (iTotalCtrlPoints < 2 || this.m_iShapeType == 0)
                return;
            
            // Begin with separate line segments
            m_pCanvas.beginShape(PConstants.LINES);
            // The current point to plot
            PVector pCurrentPoint;
            // The prior point
            PVector pPriorPoint;
            // Now we iterate through the vertices creating edges for the given shape
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    // Starting at 1 and stepping by 2 pairs vertex i-1 with i. An odd trailing
                    // vertex is dropped; with 5 vertices the pairs are (0,1) and (2,3), and 4 is
                    // ignored.
                    for (int i = 1; i < iTotalCtrlPoints; i+=2)
                    {
                        pCurrentPoint = this.VertexList.get(i);
                        pPriorPoint = this.VertexList.get(i - 1);
                        drawExtendedDraftingLine3D(pCurrentPoint, pPriorPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    // Only complete triples are drawn, so 7 vertices give triangles 0-2 and 3-5,
                    // and vertex 6 is skipped.
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);
                        drawExtendedDraftingLine3D(point1, point2);
                        drawExtendedDraftingLine3D(point2, point3);
                        drawExtendedDraftingLine3D(point1, point3);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // The closed strip outlines only its boundary. It runs forwards along the odd
                    // vertices, then back along the even ones, and never draws the inner
                    // diagonals.
                    if (this.getShapeClosed())
                    {
                        // Closed tracing starts at vertex 1, so vertex 0 and the edges that touch
                        // it are only reached on the return pass.
                        pPriorPoint = this.VertexList.get(1);
                        // The bound is size-1 so the last vertex is left to the even/odd step
                        // below, which joins the two sides.
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // With an even count the last vertex is odd and ends the forward side.
                        // With 6 vertices the forward pass draws 1-3, then 3-5. The count is then
                        // lowered so the return pass starts at the last even index.
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            // Only the local count changes here, never VertexList. The return pass
                            // below relies on the reduced value.
                            --iTotalCtrlPoints;
                        }
                        // After the adjustment, index count-1 is always the last even vertex. With
                        // 6 vertices the count is now 5, so the pass starts at 4 and walks 4-2,
                        // then 2-0.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        // Starting at count-3 skips the start point itself, so the first edge
                        // joins two different even vertices.
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        // The open strip starts at vertex 0 and walks 0-1-3-5 along the odd side.
                        // Unlike the closed branch, it also turns back across the far end.
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // With an even count the last odd vertex closes the forward side. The
                        // prior point is carried over, so the return pass begins with an edge from
                        // it to the last even vertex.
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        // The pass starts at count-1, the last even vertex, so its first edge
                        // joins the two sides. It then steps back by 2 to vertex 0. With 5
                        // vertices it draws 3-4, 4-2, then 2-0.
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    // A fan needs a hub and at least two rim vertices to form any triangle.
                    if (iTotalCtrlPoints > 2)
                    {
                        // The start index picks whether vertex 0, the fan centre, is part of the
                        // traced path.
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        // For a closed fan the path starts at vertex 1, so vertex 0 is left out
                        // and only the rim between vertex 1 and the last vertex is drawn.
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // The surface outline needs at least two quads, since more than 7 means 8 or
                    // more. One quad, or a surface that is not planar, takes the per-quad branch
                    // that draws every edge.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        // The forward pass draws corners 0-1, then 1-2 for each quad. The prev
                        // point carries corner 2 into the next quad, so corner 2 of quad k is
                        // joined to corner 1 of quad k+1.
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i+2);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pCurrentPoint, prevPoint);
                        }
                    }
                    else
                    {
                        // Complete quads are drawn in 0-1-2-3-0 order. A trailing group of fewer
                        // than 4 vertices is ignored.
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            drawExtendedDraftingLine3D(corner1, top);
                            drawExtendedDraftingLine3D(top, corner2);
                            PVector bottom = this.VertexList.get(i+3);
                            drawExtendedDraftingLine3D(corner2, bottom);
                            drawExtendedDraftingLine3D(bottom, corner1);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // The closed quad strip draws only the odd side forwards and the even side
                    // backwards. It leaves out both end rungs, the edges that join each pair of
                    // vertices.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        // Odd vertices are joined from 1 up to the last odd index below the count.
                        // With 8 vertices this draws 1-3, 3-5 and 5-7.
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // The closed return pass starts at count-2, the last even vertex when the
                        // count is even, and walks down by 2 to vertex 0. This needs an even
                        // count; with an odd count these start points land on odd vertices.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        // The open quad strip starts at vertex 0, so the forward pass draws the
                        // first rung 0-1, then 1-3-5 along the odd side.
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Starting the return pass at count-1 joins the last odd vertex to the
                        // last even one, which is the closing rung. It then walks the even side
                        // back to vertex 0. With 8 vertices it draws 7-6, 6-4, 4-2, then 2-0.
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and other closed shapes (i.e. default behavior)
                default:
                    // Every type not listed above is drawn as a polyline through all the vertices
                    // in order.
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawExtendedDraftingLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawExtendedDraftingLine3D(pCurrentPoint, pPriorPoint);
                        }
                    }   break;
            }
            
            // Close the geometry
            m_pCanvas.endShape();
        }
        
        
        protected void drawSilhouetteOutline()
        {
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            // Same guard as the draft outline. Each edge here becomes two calls that extend it in
            // both directions.
            if (iTotalCtrlPoints < 2 || this.m_iShapeType == 0)
                return;
            
            // Begin with separate line segments
            m_pCanvas.beginShape(PConstants.LINES);
            // The current point to plot
            PVector pCurrentPoint;
            // The prior point
            PVector pPriorPoint;
            
            // Now we iterate through the vertices creating edges for the given shape
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    for (int i = 1; i < iTotalCtrlPoints; i+=2)
                    {
                        pCurrentPoint = this.VertexList.get(i);
                        pPriorPoint = this.VertexList.get(i - 1);
                        extendAndAddVertex(pPriorPoint, pCurrentPoint);
                        extendAndAddVertex(pCurrentPoint, pPriorPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);                        
                        // Each triangle edge is extended from both ends. The order of the six
                        // calls matches edges 1-2, 2-3 and 1-3 as in the draft outline.
                        extendAndAddVertex(point2, point1);
                        extendAndAddVertex(point1, point2);
                        extendAndAddVertex(point2, point3);
                        extendAndAddVertex(point3, point2);
                        extendAndAddVertex(point1, point3);
                        extendAndAddVertex(point3, point1);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // The edge sequence matches the draft outline for TRIANGLE_STRIP. Only the way
                    // each edge is emitted differs.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            // The count is lowered the same way as in the draft outline, so the
                            // return pass starts at the last even vertex.
                            --iTotalCtrlPoints;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    // Same fan tracing as the draft outline. Each rim edge is extended from both
                    // ends.
                    if (iTotalCtrlPoints > 2)
                    {
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // Same two-pass surface outline as the draft outline, including the need for
                    // at least 8 vertices.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                            prevPoint = this.VertexList.get(i+2);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                            prevPoint = this.VertexList.get(i);
                            extendAndAddVertex(pCurrentPoint, prevPoint);
                            extendAndAddVertex(prevPoint, pCurrentPoint);
                        }
                    }
                    else
                    {
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            extendAndAddVertex(corner1, top);
                            extendAndAddVertex(top, corner1);
                            extendAndAddVertex(top, corner2);
                            extendAndAddVertex(corner2, top);
                            PVector bottom = this.VertexList.get(i+3);
                            extendAndAddVertex(corner2, bottom);
                            extendAndAddVertex(bottom, corner2);
                            extendAndAddVertex(bottom, corner1);
                            extendAndAddVertex(corner1, bottom);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // Same quad strip path as the draft outline, with each edge extended from both
                    // ends.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and other closed shapes (i.e. default behavior)
                default:
                    // Here the extension order is the current vertex first, then the prior one,
                    // which is the reverse of the other cases. Both ends are still covered.
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            extendAndAddVertex(pCurrentPoint, pPriorPoint);
                            extendAndAddVertex(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
            }
            
            // Close the geometry
            m_pCanvas.endShape();
        }
        
        
        protected void drawSketchOutline()
        {            
            // The total number of control points
            int iTotalCtrlPoints = this.VertexList.size();
            // Unlike the other two outlines, this guard lets a single vertex through. Every case
            // still needs at least two vertices to draw anything, so the only visible effect is
            // the surface normal drawn below.
            if (iTotalCtrlPoints < 1 || this.m_iShapeType == 0)
                return;
            
            // Holds the current point to plot to
            PVector pCurrentPoint;
            // Holds the prior point
            PVector pPriorPoint;
            
            // Should we draw a line perpendicular to the surface normal?
            if (this.isSurface() && DisplaySettings.getShowSurfaceNormals())
                this.drawSurfaceNormal();
            
            // Now we iterate through the vertices creating edges for the given shape            
            switch (this.m_iShapeType)
            {
                // ------------------------------------------------
                // Plot unconnected Lines
                case PConstants.LINES:
                    // The bound is size-1, so an odd trailing vertex is skipped here just as in
                    // the other outlines.
                    for (int i = 0; i < iTotalCtrlPoints - 1; i+=2)
                    {
                        pPriorPoint = this.VertexList.get(i);
                        pCurrentPoint = this.VertexList.get(i+1);
                        drawSketchLine3D(pPriorPoint, pCurrentPoint);
                    }   break;
                // ------------------------------------------------
                // Plot connected Triangles
                case PConstants.TRIANGLES:
                    for (int i = 0; i <= iTotalCtrlPoints - 3; i+=3)
                    {
                        // Add all points
                        PVector point1 = this.VertexList.get(i);
                        PVector point2 = this.VertexList.get(i+1);
                        PVector point3 = this.VertexList.get(i+2);
                        drawSketchLine3D(point1, point2);
                        drawSketchLine3D(point2, point3);
                        // This triangle closes back to point1 going 3-1, where the draft outline
                        // draws 1-3. A sketch line may depend on direction.
                        drawSketchLine3D(point3, point1);
                    }   break;
                // ------------------------------------------------
                // Plot the Triangle strip
                case PConstants.TRIANGLE_STRIP:
                    // Same boundary path as the draft outline, drawn with sketch lines. No
                    // beginShape/endShape pair is used here, since drawSketchLine3D is called on
                    // its own each time.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            --iTotalCtrlPoints;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 3; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints - 1; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        if (iTotalCtrlPoints % 2 == 0)
                        {
                            pCurrentPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                            --iTotalCtrlPoints;
                        }
                        for (int i = iTotalCtrlPoints - 1; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    break;
                // ------------------------------------------------
                // Plot the Triangle Fan
                case PConstants.TRIANGLE_FAN:
                    if (iTotalCtrlPoints > 2)
                    {
                        int iStartAt;
                        // Check whether the fan is open or closed
                        if (this.getShapeClosed())
                            iStartAt = 1;
                        else // The fan is open
                            iStartAt = 0;
                        pPriorPoint = this.VertexList.get(iStartAt);
                        // Draw the spokes of the tris first
                        for (int i = iStartAt + 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // If we had an open triangle fan, we need to complete the visual line
                        if (iStartAt < 1)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad edges for all closed quads (closed by default)
                case PConstants.QUADS:
                    // Same planar surface outline as the draft outline, which needs at least two
                    // quads.
                    if (isPlanar() && iTotalCtrlPoints > 7)
                    {
                        // A planar surface of quads: trace corners 1 and 2 of each quad forwards,
                        // then corners 3 and 0 back, to outline the whole surface
                        PVector prevPoint = this.VertexList.get(0);
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+1);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i+2);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                        }
                        // Now create "edges" for the other side
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=4)
                        {
                            pCurrentPoint = this.VertexList.get(i+3);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                            prevPoint = this.VertexList.get(i);
                            drawSketchLine3D(pCurrentPoint, prevPoint);
                        }
                    }
                    else
                    {
                        for (int i = 0; i <= iTotalCtrlPoints - 4; i+=4)
                        {
                            // Add all points
                            PVector corner1 = this.VertexList.get(i);
                            PVector top = this.VertexList.get(i+1);
                            PVector corner2 = this.VertexList.get(i+2);
                            drawSketchLine3D(corner1, top);
                            drawSketchLine3D(top, corner2);
                            PVector bottom = this.VertexList.get(i+3);
                            drawSketchLine3D(corner2, bottom);
                            drawSketchLine3D(bottom, corner1);
                        }
                    }   break;
                // ------------------------------------------------
                // Plot Quad Strip edges for all closed strips (open by default)
                case PConstants.QUAD_STRIP:
                    // Same closed quad strip path as the draft outline. It leaves out the end
                    // rungs and assumes an even vertex count.
                    if (this.getShapeClosed())
                    {
                        pPriorPoint = this.VertexList.get(1);
                        for (int i = 3; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 2);
                        for (int i = iTotalCtrlPoints - 4; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }                        
                    }
                    else
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i+=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        pPriorPoint = this.VertexList.get(iTotalCtrlPoints - 1);
                        for (int i = iTotalCtrlPoints - 2; i >= 0; i-=2)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                    }
                    
                    break;
                // ------------------------------------------------
                // Plot the Close Shapes for Polygons and line strips / loops
                case PConstants.POLYGON:
                case PConstants.LINE_STRIP:
                case PConstants.LINE_LOOP:
                    if (iTotalCtrlPoints > 1)
                    {
                        pPriorPoint = this.VertexList.get(0);
                        for (int i = 1; i < iTotalCtrlPoints; i++)
                        {
                            pCurrentPoint = this.VertexList.get(i);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                            pPriorPoint = pCurrentPoint;
                        }
                        // Are we to close the shape?
                        if (this.m_iShapeType != PConstants.LINE_STRIP)
                        {
                            pCurrentPoint = this.VertexList.get(0);
                            drawSketchLine3D(pPriorPoint, pCurrentPoint);
                        }
                    }   break;
                // ------------------------------------------------
                // No rendering required
                default:
                    break;
            }
        }
    }
}
