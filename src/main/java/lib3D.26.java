import processing.core.PMatrix3D;
import processing.core.PVector;

//-----------------------------------------------------------------------------
//                             lib3D
//-----------------------------------------------------------------------------
/**
 * A <code>lib3D</code> object wrap all 3D functionality and members
 */
public class lib3D extends libVars
{
   //================================ MEMBERS ==============================
      /**
       * Default display settings
       * @see DefaultDisplaySettings
       */
      public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();

      /**
       * View/Scene related settings
       * @see View3D
       */
      public final View3D View = new View3D();

   //================================ CLASS FUNCTIONS =================================
   //----------------------------------------------------------------------------
   //                            <<class Text3D>>
   //----------------------------------------------------------------------------
      /**
       * @class Text3D
       * Provides 3D text support.
       *
       * @extends Billboard3D
       */
      public class Text3D extends Billboard3D
      {
         //============================= MEMBERS =========================
            /**
             * Text string
             * @see getText()
             * @see setText( String )
             */
            protected String m_sText = "";

            /**
             * Text font size
             * @see getTextSize()
             * @see setTextSize( float )
             */
            protected float m_fTextSize = 200;

            /**
             * Linework weight required
             * @see getLineWeight()
             * @see setLineWeight( int )
             */
            protected int m_iLineWeight = 1;

            /**
             * Position to draw arrow to
             * @see getArrowPos()
             * @see setArrowPos( PVector )
             */
            protected PVector m_pArrowPos = null;

            /**
             * Arrow style
             * @see ArrowPointerStyle
             */
            protected ArrowPointerStyle m_pArrowStyle;
         //============================= GETS/SETS =======================
            /**
             * Obtain text string
             * @return The text being displayed
             */
            public String getText()
            {
               return m_sText;
            }
            /**
             * Set text string
             * @param txtStr The text as a string
             */
            public void setText( String txtStr )
            {
               m_sText = txtStr;
               // Any new text, even an equal string, forces vertex regeneration, since the line
               // count and the widths depend on it.
               setShapeModified( true );
            }

            /**
             * Obtain text size
             * @return The size of the text string when displayed
             */
            public float getTextSize()
            {
               return m_fTextSize;
            }
            /**
             * Set text size
             * @param txtSize The size of the text to display
             */
            public void setTextSize( float txtSize )
            {
               // Only a real change in size flags a rebuild. The value is still stored in every
               // case.
               if( m_fTextSize != txtSize )
                  setShapeModified( true );
               m_fTextSize = txtSize;
            }

            /**
             * Obtain text line weight
             * @return The thickness of the line to use when drawing the text
             */
            public int getLineWeight()
            {
               return m_iLineWeight;
            }
            /**
             * Set text line weight
             * @param lineWeight Set the thickness of the line to use when drawing the text, 0 to use default camera weight
             */
            public void setLineWeight( int lineWeight )
            {
               // Line weight is not flagged as a shape change, because it only affects the stroke
               // when drawing.
               m_iLineWeight = lineWeight;
            }

            /**
             * Obtain arrow position used by text
             * @return The position of the end of the arrow pointer
             */
            public PVector getArrowPos()
            {
               return m_pArrowPos;
            }
            /**
             * Set arrow position
             * @param arrowPos Set the position of the end of the arrow pointer, set null to hide the arrow direction indicator
             */
            public void setArrowPos( PVector arrowPos )
            {
               m_pArrowPos = arrowPos;
            }

            /**
             * Get style information for direction indicator arrow
             * @return The style information of the arrow
             * @see ArrowPointerStyle
             * @see ARROW_STYLE
             */
            public ArrowPointerStyle getArrow()
            {
               return m_pArrowStyle;
            }
            /**
             * Obtain offset of arrow being used
             * @return The offset distance between the start point and arrowhead
             */
            public float getArrowOffset()
            {
               // The arrow style is created in every constructor, so the arrow accessors never see
               // a null style.
               return m_pArrowStyle.getOffset();
            }
            /**
             * Set arrow offset
             * @param offset The gap between the arrow head & start position
             */
            public void setArrowOffset( float offset )
            {
               m_pArrowStyle.setOffset( offset );
            }

            /**
             * Obtain size of arrow head being used
             * @return The width of the arrowhead
             */
            public float getArrowSize()
            {
               return m_pArrowStyle.getSize();
            }
            /**
             * Set size of arrow
             * @param arrowSize Arrows head width
             */
            public void setArrowSize( float arrowSize )
            {
               m_pArrowStyle.setSize( arrowSize );
            }

            /**
             * Obtain gap between arrow and the object it points to
             * @return The gap between the tip of the arrowhead and the object it points to
             */
            public float getArrowGap()
            {
               return m_pArrowStyle.getGap();
            }
            /**
             * Set gap between arrow head and the object it is pointing to
             * @param arrowGap Gap between tip of the arrowhead and the object it is pointing to
             */
            public void setArrowGap( float arrowGap )
            {
               m_pArrowStyle.setGap( arrowGap );
            }

            /**
             * Retrieve style of arrow head
             * @return Arrow Style being used
             */
            public ARROW_STYLE getArrowStyle()
            {
               return m_pArrowStyle.getStyle();
            }
            /**
             * Set type of arrow head
             * @param style The style of arrowhead to use
             */
            public void setArrowStyle( ARROW_STYLE style )
            {
               m_pArrowStyle.setStyle( style );
            }

            /**
             * Retrieve preference to attach arrow to the top/bottom or the left/right of billboard
             * @return True if arrow indicator attaches to top/bottom of text billboard, false if attaches to left/right
             */
            public boolean getArrowTopOrBottom()
            {
               return m_pArrowStyle.getTopOrBottom();
            }
            /**
             * Set preference to attach arrow to the top/bottom or the left/right of billboard
             * @param topOrBottom Set true to attach arrow indicator to top/bottom of text billboard, false to use left/right
             */
            public void setArrowTopOrBottom( boolean topOrBottom )
            {
               m_pArrowStyle.setTopOrBottom( topOrBottom );
            }

         //============================= METHODS =========================
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             */
            protected Text3D()
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             * @param text The 3D text string
             * @param pos The location for the text billboard plane
             * @param normal The billboard plane's surface normal
             * @param textSize The size of the text to display
             * @param horzAlign The horizontal alignment of the text, LEFT, CENTER or RIGHT
             * @param vertAlign The vertical alignment of the text, TOP, CENTER or BOTTOM
             * @param lineWeight The thickness of the line, or 0 to use default camera weight
             */
            public Text3D( String text, PVector pos, PVector normal, float textSize, int horzAlign, int vertAlign, int lineWeight )
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
               // initialise must run before the setters, because it sets the shape type and
               // element type that an update relies on.
               initialise();
               setText( text );
               setTextSize( textSize );
               setLineWeight( lineWeight );
               setHorizontalAlignment( horzAlign );
               setVerticalAlignment( vertAlign );
               setNormal( normal );
               // The position is set last, after the text, the size and the orientation are in
               // place.
               setPos( pos );
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new billboard text object
             * @param text The 3D text string
             * @param pos The location for the text billboard plane
             * @param textSize The size of the text to display
             */
            public Text3D( String text, PVector pos, float textSize )
            {
               super();
               m_pArrowStyle = new ArrowPointerStyle();
               initialise();
               setText( text );
               setTextSize( textSize );
               // This constructor has no normal argument, so the orientation must be derived
               // before the position is set.
               updateOrientation(); // ensures normal is generated
               setPos( pos );
            }
            //----------------------------------------------------------------------------
            //                               <<initialise>>
            //----------------------------------------------------------------------------
            /**
             * Initialise billboard Settings
             */
            protected void initialise()
            {
               // set billboard type
               setShapeType( 18 );
               // set normal color
               setColor(DisplaySettings.getDimensionTextColor());
               // treat as a label
               setElementType( 2 );
            }
            //----------------------------------------------------------------------------
            //                              <<update>>
            //----------------------------------------------------------------------------
            /**
             * Update the billboard vertices when the text or its placement has changed
             * @param recalculate True to force recalculation even if no modifications
             */
            @Override
            public void update( boolean recalculate )
            {
               // The isUpdating guard stops re-entry, because setters called during the update may
               // flag the shape as modified again.
               if( isUpdating() || ( recalculate == false && getShapeModified() == false ) ) return;
               setUpdating( true );

               // need to correctly reposition text points according to alignment & relative to main command
                  PVector alignVector = new PVector();
                  // Lines are split on CRLF, CR or LF, so an empty string still gives one line,
                  // and the billboard always gets at least 4 vertexes.
                  String[] lines = m_sText.split("\r\n|\r|\n");
                  // Each text line is followed by a blank line of equal height, so n lines span
                  // 2n-1 text heights. For example, 3 lines give 5 heights.
                  int equivalentLineCount = lines.length * 2 - 1;
                  float txtSize = getTextSize();
                  // Text billboards are made unselectable each time they are regenerated.
                  super.setShapeSelectable( false );

               // ensure correct number of vertexes in 3D text object for specified string
                  int required_vertexes = lines.length * 4;
                  // Each line owns 4 vertexes in the order top-left, top-right, bottom-left,
                  // bottom-right. The list is rebuilt only when the line count changes, so
                  // existing Vertex3D objects are reused and overwritten in place.
                  if( getVertexCount() != ( lines.length * 4 ) ) {
                     // release current vertexes if regenerate
                     VertexList.clear();
                     // update element type to represent the vector text being drawn
                     setShapeType( 18 );
                     // The list is reserved at full size before filling, so adding n*4 vertexes
                     // never grows it more than once.
                     VertexList.ensureCapacity( required_vertexes );
                     for( int i = 0; i < required_vertexes; ++i )
                        VertexList.add( new Vertex3D() );
                  }

               // The vertical offset moves the text block so that its chosen edge sits at the
               // position. For centre, half of the 2n-1 heights are used, e.g. 3 lines of size 10
               // give y = 25. For bottom, all 2n-1 heights are used. For top, the offset is 0. Any
               // other value uses one text height.
               switch( getVerticalAlignment() ) {
                  // centre of text block
                  case( 3 ) :
                     alignVector.y = equivalentLineCount * 0.5f * txtSize;
                     break;

                  // bottom of text block
                  case( 102 ) :
                     alignVector.y = equivalentLineCount * txtSize;
                     break;
                  // top of text block
                  case( 101 ) :
                     break;
                  default :
                     alignVector.y = txtSize;
                     break;
               }
               // Vertexes are built with the same translate, cached rotation and Z spin that
               // drawSurface applies to the canvas, so the stored corners line up with the drawn
               // text.
               PVector pt = getPos();
               PVector ptmp = new PVector();
               PMatrix3D matrix = new PMatrix3D();
               // translate to reference position first
               matrix.translate( pt.x, pt.y, pt.z );
               // rotate so up matches surface normal
               matrix.apply( m_pCachedMatrix3D );
               // finally rotate around spin angle on up axis
                  matrix.rotateZ( m_fUpVectorRotation );
               // update vector text line positions
                  // note: each line needs to extend left/right of alignment X position
               int vtx_index = 0, i;
               // Extents are reset before the loop so that only the corners of the current text
               // are counted.
               m_pExtents.reset();
               for( i = 0; i < lines.length; ++i ) {
                  String txtStr = lines[i].trim();
                  // calculate horizontal position
                  float txtWidth = ( getVectorTextWidth( txtStr ) + 1 ) * txtSize;
                  // The X offset is reset for every line, so each line is aligned on its own.
                  alignVector.x = 0;
                  switch( getHorizontalAlignment() ) {
                     // centred
                     case( 3 ) :
                        alignVector.x = -txtWidth * 0.5f;
                        break;

                     // right aligned
                     case( 39 ) :
                        alignVector.x = -txtWidth;
                        break;

                     default :
                        break;
                  }
                  // text line top left
                  pt = VertexList.get( vtx_index++ );
                  // The X offset is negative for centre and right alignment, so the line extends
                  // to the left of the position.
                  ptmp.set( alignVector.x, alignVector.y, alignVector.z );
                  // transform into current position
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // text line top right
                  pt = VertexList.get( vtx_index++ );
                  // Adding the width keeps the same Y, which gives the opposite end of the same
                  // edge.
                  ptmp.x += txtWidth;
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // next line
                  alignVector.y -= txtSize;
                  // text line bottom left
                  pt = VertexList.get( vtx_index++ );
                  // alignVector.y was just lowered by one text height, so this row is the line's
                  // bottom edge.
                  ptmp.set( alignVector.x, alignVector.y, alignVector.z );
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // text line bottom right
                  pt = VertexList.get( vtx_index++ );
                  ptmp.x += txtWidth;
                  // transform into current position
                  matrix.mult( ptmp, pt );
                  m_pExtents.update( pt.x, pt.y, pt.z );
                  // next line
                  alignVector.y -= txtSize;
               }
               // finally update plane equation with new normal and vertex
               if( getPlaneEqn() == null )
                  setPlaneEqn( new Plane3D() );
               // The plane is recalculated from the current position and normal on every update,
               // after the vertexes are placed.
               getPlaneEqn().calculateFromSurfaceNormal( getPos(), getNormal() );
               // ensure axis are pre-derived
               m_pExtents.deriveAxis();

               // The modified flag is cleared only after every vertex and the plane have been
               // rebuilt. If the flag were cleared earlier, a later update would skip the
               // regeneration.
               setShapeModified( false );
               setUpdating( false );
            }
            //----------------------------------------------------------------------------
            //                               <<clear>>
            //----------------------------------------------------------------------------
            /**
             * clear all data and reset to default settings
             */
            @Override
            public void clear()
            {
               // clear base class information
               super.clear();
               // clear text object settings
               setText( "" );
            }
            //----------------------------------------------------------------------------
            //                            <<draw>>
            //----------------------------------------------------------------------------
            /**
             * Render BillBoard
             * @param renderMode The render method, using OpenGL, Hidden Line or Canvas.
             * @param colourMode The rendering element being drawn, i.e. surface, shadow, text or selection
             * @return True if BillBoard can be seen, false if hidden
             */
            @Override
            public boolean draw( RENDER_MODE renderMode, RENDER_COLOR colourMode )
            {
               // don't draw if hidden
               if( !isVisible() ) return false;

               // render based on type
               switch( renderMode )
               {
                  case Shadows :
                     // finally draw shadow
                     m_pCanvas.stroke = true;
                     drawSurface();
                     m_pCanvas.stroke = false;
                     break;

                  case OpaqueOnly :
                  case Surface :
                     // Colour 1 is never drawn in surface passes. Colour 0 keeps the current
                     // stroke colour instead of setting one.
                     if( colourMode != RENDER_COLOR.None && m_iColor != 1 )
                     {
                        int lastColor = m_pCanvas.strokeColor;
                        if( m_iColor != 0 )
                           m_pCanvas.stroke( m_iColor );
                        drawSurface();
                        // The stroke colour is restored by direct assignment and then stroke is
                        // turned off, so later surfaces draw without an outline.
                        m_pCanvas.strokeColor = lastColor;
                        m_pCanvas.noStroke();
                     }
                     break;

                  case Selected :
                     drawSurface();
                     break;

                  default :
                     break;
               }
               return true;
            }
            //----------------------------------------------------------------------------
            //                            <<drawSurface>>
            //----------------------------------------------------------------------------
            /**
             * Render BillBoard
             */
            @Override
            protected void drawSurface()
            {
               // Empty text draws nothing, not even the arrow.
               if( m_sText.length() < 1 ) return;
               float lastWeight = m_pCanvas.strokeWeight;

               // matrix rotation caching
               if( hasFaceTowardsPointMoved() )
                  updateOrientation();

               int lineWeight = getLineWeight();
               // Weights above 1 are scaled by the square root of the camera zoom factor. For
               // example, weight 2 at zoom 4 gives a stroke of 4. A weight of 1 or any negative
               // weight is used as an absolute value. A weight of 0 keeps the current stroke.
               if( lineWeight > 1 ) {
                  // since cached pixel size is based on default stroke weight
                  // just scale from there
                  canvasStrokeWeight( (float)lineWeight * sqrt( View.getCameraZoomFactor() ) );
               } else if( lineWeight != 0 ) {
                  lineWeight = (int)Math.abs( lineWeight );
                  canvasStrokeWeight( (float)lineWeight );
               }

               PVector pt = getPos();
               final float txtSize = getTextSize();
               // The matrix push and pop enclose only the text. The arrow after it is drawn in
               // world coordinates, using the stored vertexes.
               m_pCanvas.pushMatrix();
               // translate to reference position first
               m_pCanvas.translate( pt.x, pt.y, pt.z );
               // rotate so up matches surface normal
               m_pCanvas.applyMatrix( m_pCachedMatrix3D );
               // finally rotate around spin angle on up axis
               m_pCanvas.rotateZ( m_fUpVectorRotation );

               drawVectorText( m_sText, getHorizontalAlignment(), getVerticalAlignment(), txtSize );
               m_pCanvas.popMatrix();

               if( m_pArrowPos != null )
               {
                  PVector from = new PVector();
                  PVector to   = new PVector();
                  PVector p1, p2;
                  // connect arrow to the top/bottom edge
                  if( getArrowTopOrBottom() == true )
                  {
                     // midway along the first line
                     p1 = VertexList.get( 0 );
                     p2 = VertexList.get( 1 );
                     from.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // midway along the last line
                     final int last = VertexList.size() - 1;
                     p1 = VertexList.get( last-1 );
                     p2 = VertexList.get( last );
                     to.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // extend outside of text bounding box
                     extendLine3D( from, to, 0.5f * txtSize, to );
                     extendLine3D( to, from, 0.5f * txtSize, from );
                     // A negative offset means unset. It is replaced once and then stored, so the
                     // default is kept in the style after the first draw.
                     if( m_pArrowStyle.getOffset() < 0 ) m_pArrowStyle.setOffset( 5.0f * txtSize );
                  } else { // arrow connects left/right
                     // midway along the left line
                     p1 = VertexList.get( 0 );
                     p2 = VertexList.get( 2 );
                     from.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     // midway along the right line
                     p1 = VertexList.get( 1 );
                     p2 = VertexList.get( 3 );
                     to.set( ( p1.x + p2.x ) * 0.5f, ( p1.y + p2.y ) * 0.5f, ( p1.z + p2.z ) * 0.5f );
                     if( m_pArrowStyle.getOffset() < 0 ) m_pArrowStyle.setOffset( 25.0f * getAbsolutePointSize() );
                  }
                  // swap ends so that 'to' is the end nearest the arrow position
                  if( from.dist( m_pArrowPos ) < to.dist( m_pArrowPos ) * 0.99f )
                  {
                     PVector tmp = from;
                     from = to;
                     to = tmp;
                  }
                  // default arrow size/gap from the point size in absolute units
                  if( m_pArrowStyle.getSize() < 0 ) m_pArrowStyle.setSize( 5.0f * getAbsolutePointSize() );
                  if( m_pArrowStyle.getGap() < 0 )  m_pArrowStyle.setGap( 2.5f * getAbsolutePointSize() );
                  // draw arrow line
                  PVector towards = new PVector();
                  // The arrow line starts at the end nearest the target and is extended by the
                  // offset towards the target.
                  extendLine3D( from, to, m_pArrowStyle.getOffset(), towards );
                  drawArrowPointer3D( to, towards, m_pArrowPos,
                                      m_pArrowStyle.getSize(), m_pArrowStyle.getGap(),
                                      m_pArrowStyle.getStyle(), true
                                    );
               }
               // The stroke weight saved at entry is restored, so the changes made for the text
               // and the arrow don't leak to later shapes.
               canvasStrokeWeight( lastWeight );
            }
      }
   //----------------------------------------------------------------------------
   //                            <<class Transform3D>>
   //----------------------------------------------------------------------------
      /**
       * @class <code>Transform3D</code> Class
       * <code>Transform3D</code> objects are used to transformation actions
       * These include translation, scale, polar and matrix transforms (Models & VertexList)
       */
      public class Transform3D
      {
         //================================ MEMBERS ==============================
            /**
             * The type transformation being performed
             * @see libVars.TRANSFORM
             * @see getType()
             * @see setType( TRANSFORM )
             */
            protected TRANSFORM m_iType = TRANSFORM.ByMatrix;

            /**
             * The transformation matrix to use (Can be null)
             * @see getMatrix()
             * @see setMatrix( PMatrix3D )
             */
            protected PMatrix3D m_pMatrix = null;

            /**
             * The polar matrix
             * @see getPolarMatrix()
             * @see setPolarMatrix( PolarMatrix3D )
             */
            protected PolarMatrix3D m_pPolarMatrix = null;

            /**
             * The source/reference origin used for scaling/rotation
             * @see getOrigin()
             * @see setOrigin( PVector )
             */
            protected PVector m_pOrigin = new PVector();

            /**
             * The vector of data necessary for the type
             * @see getData()
             * @see setData( PVector )
             */
            protected PVector m_pData = new PVector();
         //============================= FUNCTIONALITY =======================
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new transformation object with the specified data
             * @param type The type transformation being performed
             * @param vector The information to be transformed by
             */
            public Transform3D( TRANSFORM type, PVector vector )
            {
               // The components are copied, so later changes to the caller's vector don't affect
               // this transform.
               m_pData.set( vector.x, vector.y, vector.z );
               m_iType = type;
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new transformation object with the specified data
             * @param type The type transformation being performed
             * @param dx The X Data to be transformed by
             * @param dy The Y Data to be transformed by
             * @param dz The Z Data to be transformed by
             */
            public Transform3D( TRANSFORM type, float dx, float dy, float dz )
            {
               m_pData.set( dx, dy, dz );
               m_iType = type;
            }
            //----------------------------------------------------------------------------
            //                            <<constructor>>
            //----------------------------------------------------------------------------
            /**
             * Create a new polar matrix 3d Transformation object
             * @param azimuth Degree of rotation to rotate around central origin
             * @param altitude North-South Rotation
             */
            public Transform3D( float azimuth, float altitude )
            {
               // perform polar rotate
               m_pPolarMatrix = new PolarMatrix3D( azimuth, altitude );
               // use the polar matrix transformation
               m_iType = TRANSFORM.ByPolarMatrix;
            }

            //----------------------------------------------------------------------------
            //                           <<getType>>
            //----------------------------------------------------------------------------
            /**
             * Obtain the type of the transformation
             * @return Return Translate, Scale, etc...
             */
            public TRANSFORM getType()
            {
               return m_iType;
            }
            //----------------------------------------------------------------------------
            //                           <<setType>>
            //----------------------------------------------------------------------------
            /**
             * Set the type of the transformation
             * @param type Translate, Scale, etc...
             * @return Containing Transform3D
             */
            public Transform3D setType( TRANSFORM type )
            {
               m_iType = type;
               return this;
            }
            //----------------------------------------------------------------------------
            //                            <<getMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Retrieve the transform matrix
             * @return The transform matrix (Can Be Null)
             */
            public PMatrix3D getMatrix()
            {
               return m_pMatrix;
            }
            //----------------------------------------------------------------------------
            //                            <<setMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Set the transform matrix
             * @param matrix The transform matrix to use (null is ignored)
             * @return Containing Transform3D
             */
            public Transform3D setMatrix( PMatrix3D matrix )
            {
               // A null matrix leaves both the type and the matrix unchanged. A non-null matrix
               // switches the type to ByMatrix.
               if( matrix != null )
               {
                  m_iType = TRANSFORM.ByMatrix;
                  m_pMatrix = matrix;
               }
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getPolarMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Obtain the transformation to use azimuth/altitude along with origin
             * @return Return azimuth/altitude used for the polar transformation
             */
            public PolarMatrix3D getPolarMatrix()
            {
               return m_pPolarMatrix;
            }
            //----------------------------------------------------------------------------
            //                           <<setPolarMatrix>>
            //----------------------------------------------------------------------------
            /**
             * Set the transformation to use azimuth/altitude along with origin
             * @param polar azimuth/altitude used for the polar transformation
             * @return Containing Transform3D
             */
            public Transform3D setPolarMatrix( PolarMatrix3D polar )
            {
               // Setting a polar matrix also switches the type to ByPolarMatrix.
               if( polar != null )
               {
                  m_iType = TRANSFORM.ByPolarMatrix;
                  m_pPolarMatrix = polar;
               }
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Obtain source/reference origin position
             * @return Return the source/reference position for scaling/rotation
             */
            public PVector getOrigin()
            {
               return m_pOrigin;
            }
            //----------------------------------------------------------------------------
            //                           <<setOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set source/reference
             * @param x X component of source/reference position for scaling/rotation
             * @param y Y component of source/reference position for scaling/rotation
             * @param z Z component of source/reference position for scaling/rotation
             * @return Containing Transform3D
             */
            public Transform3D setOrigin( float x, float y, float z )
            {
               m_pOrigin.set( x, y, z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<setOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set source/reference
             * @param origin Source/reference position for scaling/rotation
             * @return Containing Transform3D
             */
            public Transform3D setOrigin( PVector origin )
            {
               // setOrigin copies the values, but useOrigin keeps the caller's vector. After
               // useOrigin, changes to that vector move the origin.
               if( origin != null )
                  m_pOrigin.set( origin.x, origin.y, origin.z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<useOrigin>>
            //----------------------------------------------------------------------------
            /**
             * Set Reference to source/reference position for scaling/rotation
             * @param origin  Position to directly reference
             * @return Containing Transform3D
             */
            public Transform3D useOrigin( PVector origin )
            {
               // The vector is stored by reference, so the transform follows any later edits to
               // it. A null argument keeps the current origin.
               if( origin != null )
                  m_pOrigin = origin;
               return this;
            }

            //----------------------------------------------------------------------------
            //                           <<getData>>
            //----------------------------------------------------------------------------
            /**
             * Obtain Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @return Return the vector data used by the transformation
             */
            public PVector getData()
            {
               return m_pData;
            }
            //----------------------------------------------------------------------------
            //                           <<setData>>
            //----------------------------------------------------------------------------
            /**
             * Set Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param x X Component of the vector data used by the transformation
             * @param y Y Component of the vector data used by the transformation
             * @param z Z Component of the vector data used by the transformation
             * @return Containing Transform3D
             */
            public Transform3D setData( float x, float y, float z )
            {
               m_pData.set( x, y, z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<setData>>
            //----------------------------------------------------------------------------
            /**
             * Set Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param data Vector data to copy for the transformation
             * @return Containing Transform3D
             */
            public Transform3D setData( PVector data )
            {
               // Unlike the other setters, a null argument here is not checked.
               m_pData.set( data.x, data.y, data.z );
               return this;
            }
            //----------------------------------------------------------------------------
            //                           <<useData>>
            //----------------------------------------------------------------------------
            /**
             * Set Reference to Vector of numeric data for DECIMAL types (Translate, Scale, etc...)
             * @param data Vector data to directly reference and use for the transformation
             * @return Containing Transform3D
             */
            public Transform3D useData( PVector data )
            {
               // The vector is stored by reference. A null argument keeps the current data.
               if( data != null )
                  m_pData = data;
               return this;
            }

            //----------------------------------------------------------------------------
            //                            <<applyToImpl>>
            //----------------------------------------------------------------------------
            /**
             * Implementation for applying transformation to the specified location
             * Note: Supports : Translate, Scale, polar, reverse polar and matrix transforms
             * @param pos The 3D position to apply the transformation to
             */
            protected void applyToImpl( PVector pos )
            {
               if( pos != null )
               {
                  switch( m_iType )
                  {
                     case Translate : pos.add( m_pData ); break;
                     case Scale :
                        // The scale is taken about the origin per axis. For example, a point at
                        // x=10 with origin 2 and factor 3 becomes 2 + 3*8 = 26.
                        pos.x = m_pOrigin.x + ( m_pData.x * ( pos.x - m_pOrigin.x ) );
                        pos.y = m_pOrigin.y + ( m_pData.y * ( pos.y - m_pOrigin.y ) );
                        pos.z = m_pOrigin.z + ( m_pData.z * ( pos.z - m_pOrigin.z ) );
                        break;

                     case ByPolarMatrix : {
                        if( m_pPolarMatrix != null )
                        {
                           // The result goes to a temporary vector and is copied back, so the
                           // input is not overwritten while it is still being read.
                           PVector tmp = new PVector();
                           // rotate about the origin
                           m_pPolarMatrix.rotate( pos, m_pOrigin, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;
                     case ByReversePolarMatrix : {
                        if( m_pPolarMatrix != null )
                        {
                           PVector tmp = new PVector();
                           // reverse rotate about the origin
                           m_pPolarMatrix.rotateReverse( pos, m_pOrigin, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;

                     // Every other type falls back to the matrix. With no matrix set, the position
                     // is left unchanged.
                     default : {
                        if( m_pMatrix != null )
                        {
                           PVector tmp = new PVector();
                           // transform by matrix values
                           m_pMatrix.mult( pos, tmp );
                           // update original vertex position
                           pos.set( tmp.x, tmp.y, tmp.z );
                        }
                        } break;
                  }
               }
            }
            //----------------------------------------------------------------------------
            //                            <<applyTo>>
            //----------------------------------------------------------------------------
            /**
             * Apply transformation to the specified vertex
             * @param vtx The vertex to apply the transformation to
             * @return Containing <code>Transform3D</code> object
             */
            public Transform3D applyTo( Vertex3D vtx )
            {
               // Shared vertexes are skipped. This keeps a vertex shared between shapes from being
               // transformed once per owner.
               if( !vtx.isShared() ) // ignore shared/duplicate vertexes
               {
                  applyToImpl( vtx );
               }
               return this;
            }
            //----------------------------------------------------------------------------
            //                            <<applyTo>>
            //----------------------------------------------------------------------------
            /**
             * Apply transformation to the specified position
             * @param pos The 3D position to apply the transformation to
             * @return Containing <code>Transform3D</code> object
             */
            public Transform3D applyTo( PVector pos )
            {
               applyToImpl( pos );
               return this;
            }
      }
   //================================ END OF lib3D =================================
}
