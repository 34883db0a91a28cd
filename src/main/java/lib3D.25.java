import java.util.ArrayList;
import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

// The Shape3D inner class outlines, fills and dimensions its vertex list according to the shape type.

public class lib3D extends libVars
{
    public class Shape3D
    {
        protected int m_iShapeType = PApplet.POLYGON;
        protected PImage m_pTexture = null;
        
        public final ArrayList<PVector> TexCoordList = new ArrayList<PVector>();
        public final ArrayList<Vertex3D> VertexList = new ArrayList<Vertex3D>();

        protected void drawOutline()
        {
            int iNumPoints = VertexList.size();
            Vertex3D vVertex = null;

            // A shape type of 0 means there is nothing to draw.
            if(iNumPoints < 1 || m_iShapeType == 0)
                return;

            if(isSurface() && DisplaySettings.getShowSurfaceNormals())
                drawSurfaceNormal();
            switch(m_iShapeType)
            {
                case PApplet.POINTS:
                case PApplet.LINES:
                case PApplet.TRIANGLES:
                    m_pCanvas.beginShape(m_iShapeType);
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    m_pCanvas.endShape();
                    break;

                case PApplet.TRIANGLE_STRIP:
                    m_pCanvas.beginShape();

                    // A triangle strip is outlined as a ring: odd indices along one side, then
                    // even indices back along the other. When closed, index 0 is left out and each
                    // side becomes its own closed loop.
                    vVertex = VertexList.get(0);
                    if(!getShapeClosed())
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    for(int ii = 1; ii < (iNumPoints - 1); ii+=2)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    // A closed strip ends the odd-index side as a separate loop here and begins a
                    // new shape for the even side below.
                    if(getShapeClosed())
                        m_pCanvas.endShape(PApplet.CLOSE);

                    // With an even count the last vertex has no odd partner in the loop above, so
                    // it is emitted here and the count drops by one so the return walk starts on
                    // an even index.
                    if(iNumPoints % 2 == 0)
                    {
                        vVertex = VertexList.get(iNumPoints - 1);
                        if(!getShapeClosed())
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        iNumPoints--; 
                    }
                    if(getShapeClosed())
                        m_pCanvas.beginShape();
                    // Walks back down the even indices to finish the boundary; for 6 points the
                    // count becomes 5 and this visits 4 and 2, while index 0 only appears at the
                    // start when the shape is open.
                    for(int ii = (iNumPoints - 1); ii > 0; ii -= 2)
                    {
                        vVertex = VertexList.get(ii);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                    m_pCanvas.endShape(PApplet.CLOSE);
                    break;

                case PApplet.TRIANGLE_FAN:
                    if(iNumPoints > 2)
                    {
                        m_pCanvas.beginShape();

                        // A closed fan skips the first two vertices when outlining; the dimensions
                        // below skip only the first, so the two must change together.
                        int iStart = getShapeClosed() ? 2 : 0;

                        for(int ii = iStart; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        }
                        m_pCanvas.endShape(PApplet.CLOSE);
                    }
                    break;

                case PApplet.QUADS:
                    if(iNumPoints > 3)
                    {
                        // Planar quads with at least two quads (eight vertices) are outlined as
                        // one outer ring instead of separate quads. This assumes each quad's
                        // vertices 1 and 2 lie on one side and 3 and 0 on the other, so
                        // neighbouring quads share edges.
                        if(!isPlanar() || iNumPoints <= 7)
                        {
                            m_pCanvas.beginShape(PApplet.QUADS);

                            // Reads four vertices per step, so a vertex count that is not a
                            // multiple of four throws on the last partial quad.
                            for(int ii = 0; ii < iNumPoints; ii+=4)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 1);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 2);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 3);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape();
                        }
                        else
                        {
                            m_pCanvas.beginShape();

                            // The top edge runs forward through vertices 1 and 2 of each quad; the
                            // next loop returns through vertices 3 and 0 in reverse quad order to
                            // close the ring.
                            for(int ii = 0; ii < iNumPoints; ii+=4)
                            {
                                vVertex = VertexList.get(ii + 1);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii + 2);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            for(int ii = (iNumPoints - 4); ii >= 0; ii-=4)
                            {
                                vVertex = VertexList.get(ii + 3);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                    }
                    break;

                case PApplet.QUAD_STRIP:
                    if(iNumPoints > 3)
                    {
                        // A closed quad strip is drawn as two separate loops, one of odd and one
                        // of even indices; an open strip is one ring going forward over the evens
                        // and back over the odds.
                        if(getShapeClosed())
                        {
                            m_pCanvas.beginShape();
                            for(int ii = 1; ii < iNumPoints; ii+=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);

                            m_pCanvas.beginShape();
                            for(int ii = (iNumPoints - 2); ii >= 0; ii-=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                        else
                        {
                            m_pCanvas.beginShape();
                            for(int ii = 0; ii < iNumPoints; ii+=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            // Starting at the last index assumes an even count; with 8 points this
                            // visits 7, 5, 3, 1.
                            for(int ii = (iNumPoints - 1); ii >= 0; ii-=2)
                            {
                                vVertex = VertexList.get(ii);
                                m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                            }
                            m_pCanvas.endShape(PApplet.CLOSE);
                        }
                    }
                    break;

                case PApplet.POLYGON:
                case PApplet.LINE_STRIP:
                case PApplet.LINE_LOOP:
                    if(iNumPoints > 1)
                    {
                        m_pCanvas.beginShape();
                        for(int ii = 0; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        }
                        // LINE_STRIP is the only type in this group left open; POLYGON and
                        // LINE_LOOP are closed back to the first vertex.
                        if(m_iShapeType != PApplet.LINE_STRIP)
                            m_pCanvas.endShape(PApplet.CLOSE);
                        else
                            m_pCanvas.endShape();
                    }
                    break;

                default:
                    break;
            }
        }

        protected void drawSurface()
        {
            int iNumPoints = VertexList.size();
            PVector vTexCoord = null;
            Vertex3D vVertex = null;
            float fRadii = 0;
            PVector vSurfaceNormal = new PVector();

            if(iNumPoints < 1 || getHideSurface() || m_iShapeType == 0)
                return;

            if(m_iShapeType == PApplet.SPHERE)
            {
                // With a single vertex the sphere uses the current point size; a second vertex
                // sets the radius to its distance from the centre.
                fRadii = m_fViewModifiedPointSize;
                if(iNumPoints > 1)
                    fRadii = VertexList.get(0).dist(VertexList.get(1));

                drawSphere3D(VertexList.get(0), fRadii);
            }
            else if(m_iShapeType == PApplet.QUADS && (!isPlanar() || iNumPoints < 4))
            {
                m_pCanvas.fill(DisplaySettings.getHiliteColor());
                m_pCanvas.beginShape(PApplet.TRIANGLES);

                // A texture is applied only when there is exactly one texture coordinate per
                // vertex; otherwise the surface is drawn without a texture.
                if(m_pTexture != null && TexCoordList.size() == iNumPoints)
                {
                    m_pCanvas.textureMode(PApplet.NORMAL);
                    m_pCanvas.texture(m_pTexture);
                    
                    // Each quad is split into two triangles sharing its first vertex.
                    for(int ii = 0; ii < iNumPoints; ii+=4)
                    {
                        vTexCoord = TexCoordList.get(ii);
                        vVertex = VertexList.get(ii);
                        PVector vTexCoord1 = TexCoordList.get(ii + 1);
                        PVector vVertex1 = VertexList.get(ii + 1);
                        PVector vTexCoord2 = TexCoordList.get(ii + 2);
                        PVector vVertex2 = VertexList.get(ii + 2);

                        // Normal of the first triangle (0,1,2). The second triangle (0,2,3) gets
                        // its own normal below, which matters when the quad is not planar.
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z, vTexCoord1.x, vTexCoord1.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z, vTexCoord2.x, vTexCoord2.y);

                        // Move the shared edge along so the second triangle reuses vertices 0 and
                        // 2 with vertex 3.
                        vTexCoord1 = vTexCoord2;
                        vVertex1 = vVertex2;
                        vTexCoord2 = TexCoordList.get(ii + 3);
                        vVertex2 = VertexList.get(ii + 3);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z, vTexCoord1.x, vTexCoord1.y);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z, vTexCoord2.x, vTexCoord2.y);
                    }
                }
                else
                {
                    // As in the textured branch, this reads four vertices per step and throws if
                    // the count is not a multiple of four. With fewer than four points, which this
                    // branch can receive, the read of index ii+3 or earlier fails.
                    for(int ii = 0; ii < iNumPoints; ii+=4)
                    {
                        vVertex = VertexList.get(ii);
                        PVector vVertex1 = VertexList.get(ii + 1);
                        PVector vVertex2 = VertexList.get(ii + 2);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z);

                        vVertex1 = vVertex2;
                        vVertex2 = VertexList.get(ii + 3);
                        crossProductAsNormalizedVector3D(vVertex, vVertex1, vVertex2, vSurfaceNormal);

                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex1.x, vVertex1.y, vVertex1.z);
                        m_pCanvas.normal(vSurfaceNormal.x, vSurfaceNormal.y, vSurfaceNormal.z);
                        m_pCanvas.vertex(vVertex2.x, vVertex2.y, vVertex2.z);
                    }
                }
                m_pCanvas.endShape();
            }
            else if(iNumPoints > 2 && m_iShapeType > PApplet.LINES && m_iShapeType <= PApplet.POLYGON)
            {
                // Types below POLYGON are passed through as the drawing mode; POLYGON uses the
                // default mode and is closed at the end.
                if(m_iShapeType < PApplet.POLYGON)
                    m_pCanvas.beginShape(m_iShapeType);
                else
                    m_pCanvas.beginShape();

                // The single surface normal is set before any vertices are added, so every vertex
                // of this shape shares it.
                includeSurfaceNormal();

                if(m_pTexture != null && TexCoordList.size() == iNumPoints)
                {
                    m_pCanvas.textureMode(PApplet.NORMAL);
                    m_pCanvas.texture(m_pTexture);
                    
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vTexCoord = TexCoordList.get(ii);
                        vVertex = VertexList.get(ii);
                        // Null entries are skipped rather than throwing, so a partly filled list
                        // still draws.
                        if(vTexCoord != null && vVertex != null)
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z, vTexCoord.x, vTexCoord.y);
                    }
                }
                else
                {
                    for(int ii = 0; ii < iNumPoints; ii++)
                    {
                        vVertex = VertexList.get(ii);
                        if(vVertex != null)
                            m_pCanvas.vertex(vVertex.x, vVertex.y, vVertex.z);
                    }
                }
                if(m_iShapeType == PApplet.POLYGON)
                    m_pCanvas.endShape(PApplet.CLOSE);
                else
                    m_pCanvas.endShape();
            }
        }

        /**
         * Draws a linear dimension for each boundary edge, walking the edges in the same order the
         * outline is drawn. All dimensions share one surface normal and one offset.
         */
        public void drawBoundaryDimensions()
        {
            int iNumPoints = VertexList.size();
            Vertex3D vVertex = null;

            if(iNumPoints < 1 || m_iShapeType == 0)
                return;
            
            float fOffset = getDimensionOffsetInModelUnits();
            PVector vSurfaceNormal = getSurfaceNormal(null);
            switch(m_iShapeType)
            {
                case PApplet.LINES:
                {
                    // Pairs are (0,1), (2,3) and so on; an unpaired last vertex in an odd count is
                    // ignored.
                    for(int ii = 1; ii < iNumPoints; ii+=2)
                    {
                        vVertex = VertexList.get(ii);
                        PVector vLineStart = vVertex;
                        vVertex = VertexList.get(ii - 1);
                        PVector vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);
                    }
                }
                break;

                case PApplet.TRIANGLES:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    // The bound iNumPoints - 3 skips an incomplete trailing triangle instead of
                    // reading past the end.
                    for(int ii = 0; ii <= iNumPoints - 3; ii+=3)
                    {
                        vVertex = VertexList.get(ii);
                        vLineStart = vVertex;
                        vVertex = VertexList.get(ii + 1);
                        vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);

                        vLineStart = vLineEnd;
                        vVertex = VertexList.get(ii + 2);
                        vLineEnd = vVertex;

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);

                        vLineStart = vLineEnd;
                        vLineEnd = VertexList.get(ii);

                        drawLinearDimension(vLineStart, vLineEnd, 
                                vSurfaceNormal, fOffset);
                    }
                }
                break;

                case PApplet.TRIANGLE_STRIP:
                {
                    // A closed strip measures the odd side starting at index 1, then the even
                    // side. Index 0 is never included, matching the outline above.
                    if(getShapeClosed())
                    {
                        vVertex = VertexList.get(1);
                        PVector vLineStart = vVertex;
                        for(int ii = 3; ii < (iNumPoints - 1); ii+=2)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // Same even-count handling as the outline: the last vertex finishes the
                        // first side and the count is reduced before the walk back.
                        if(iNumPoints % 2 == 0)
                        {
                            PVector vLineEnd = VertexList.get(iNumPoints - 1);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            iNumPoints--;
                        }

                        // The return walk restarts from the last vertex, so no dimension joins the
                        // two sides; for 6 points (reduced to 5) this measures 4 to 2 and 2 to 0.
                        vLineStart = VertexList.get(iNumPoints - 1);
                        for(int ii = iNumPoints - 3; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                    else
                    {
                        vVertex = VertexList.get(0);
                        PVector vLineStart = vVertex;
                        for(int ii = 1; ii < (iNumPoints - 1); ii+=2)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        if(iNumPoints % 2 == 0)
                        {
                            PVector vLineEnd = VertexList.get(iNumPoints - 1);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            iNumPoints--;
                        }
                        for(int ii = iNumPoints - 1; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                }
                break;

                case PApplet.TRIANGLE_FAN:
                    if(iNumPoints > 2)
                    {
                        int iStart = getShapeClosed() ? 1 : 0;

                        vVertex = VertexList.get(iStart);
                        PVector vLineStart = vVertex;
                        for(int ii = iStart + 1; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            PVector vLineEnd = vVertex;
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                        
                        // Only an open fan gets a closing edge back to vertex 0.
                        if(iStart < 1)
                        {
                            PVector vLineEnd = VertexList.get(0);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                    break;

                case PApplet.QUADS:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    // Matches the ring outline used for planar quads with eight or more vertices.
                    // The sign of the offset alternates so that dimensions on both sides of each
                    // edge pair are pushed outward.
                    if(isPlanar() && (iNumPoints > 7))
                    {
                        // vLineEnd carries over between iterations, so each side edge connects to
                        // the end of the previous quad.
                        vVertex = VertexList.get(0);
                        vLineEnd = vVertex;
                        
                        for(int ii = 0; ii <= iNumPoints - 4; ii+=4)
                        {
                            vVertex = VertexList.get(ii + 1);
                            vLineStart = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, -fOffset);

                            vVertex = VertexList.get(ii + 2);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }

                        for(int ii = (iNumPoints - 4); ii >= 0; ii-=4)
                        {
                            vVertex = VertexList.get(ii + 3);
                            vLineStart = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, -fOffset);

                            vVertex = VertexList.get(ii);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                    else
                    {
                        // Each quad is dimensioned on all four edges, so edges shared by
                        // neighbouring quads are measured twice.
                        for(int ii = 0; ii <= iNumPoints - 4; ii+=4)
                        {
                            PVector vFirst = VertexList.get(ii);
                            vLineStart = vFirst;
                            vVertex = VertexList.get(ii + 1);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vVertex = VertexList.get(ii + 2);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vVertex = VertexList.get(ii + 3);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                            vLineEnd = vFirst;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                }
                break;

                case PApplet.QUAD_STRIP:
                {
                    if(getShapeClosed())
                    {
                        PVector vLineStart = VertexList.get(1);
                        for(int ii = 3; ii < iNumPoints; ii+=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // For a closed strip the even side starts at iNumPoints - 2 and counts
                        // down by two; with 8 points this visits 6, 4, 2, 0.
                        vLineStart = VertexList.get(iNumPoints - 2);
                        for(int ii = iNumPoints - 4; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                    else
                    {
                        PVector vLineStart = VertexList.get(0);
                        for(int ii = 1; ii < iNumPoints; ii+=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }

                        // An open strip returns from the last vertex down the even indices, which
                        // connects the two sides into one ring.
                        vLineStart = VertexList.get(iNumPoints - 1);
                        for(int ii = iNumPoints - 2; ii >= 0; ii-=2)
                        {
                            PVector vLineEnd = VertexList.get(ii);
                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                    }
                }
                break;

                case PApplet.POLYGON:
                case PApplet.LINE_STRIP:
                case PApplet.LINE_LOOP:
                {
                    PVector vLineStart;
                    PVector vLineEnd;

                    if(iNumPoints > 1)
                    {
                        vVertex = VertexList.get(0);
                        vLineStart = vVertex;
                        for(int ii = 1; ii < iNumPoints; ii++)
                        {
                            vVertex = VertexList.get(ii);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);

                            vLineStart = vLineEnd;
                        }
                        // close the polygon
                        if(m_iShapeType != PApplet.LINE_STRIP)
                        {
                            vVertex = VertexList.get(0);
                            vLineEnd = vVertex;

                            drawLinearDimension(vLineStart, vLineEnd, 
                                                vSurfaceNormal, fOffset);
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

    /**
     * Fallback sphere radius when a SPHERE shape has only its centre vertex.
     */
    protected float m_fViewModifiedPointSize = 50.0F;

}
