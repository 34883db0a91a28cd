/*
 * Gathers the shared vocabulary of a Processing-based library: PConstants values brought in by
 * implementing the interface, enums that map to and from int codes, groups of plain int constants,
 * and static helpers for math, packed ARGB colours, angles and text formatting. Instances also
 * carry canvas-bound state: an applet and a graphics canvas reference, a style stack whose
 * pushStyle and popStyle calls must pair up, and the metrics of a stroked vector font. Vector text
 * starts in drawVectorText, which scales and places the text block and measures each line with
 * getVectorTextWidth to align it. Each line then goes to renderVectorText, which walks the
 * characters and emits line strips through the two vertex helpers while advancing a shared pen
 * offset. getVectorTextWidth and renderVectorText must agree on every character advance, or
 * aligned text drifts.
 */
import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PStyle;
import processing.core.PVector;

/**
 Provides basic variables for library classes. 
*/

public class libVars implements PConstants {

  /**
   * Both references start null and nothing in this class assigns them; pushStyle, popStyle and all
   * vector text drawing dereference m_pCanvas, so it has to be set before any of them runs.
   */
  protected PApplet m_pApplet = null;
  protected PGraphics m_pCanvas = null;

  //constants
  public static final float Epsilon = 0.00001f;
  /**
   * DEG_45 is derived as pi/4 when the class loads, while DEG_60 and DEG_30 are pi/3 and pi/6
   * written out as float literals.
   */
  public static final float DEG_45 = (float)(java.lang.Math.PI * 0.25);
  public static final float DEG_60 = 1.0471976f;
  public static final float DEG_30 = 0.5235988f;
  /**
   * Negative int markers kept clear of valid indices and sizes. JUSTIFIED and REDRAW_NOW share
   * -99, as does VIEW.ZOOM, so a bare int equal to one of them also equals the others and its
   * meaning depends on where it is passed.
   */
  public static final int LAST_ADDED = -97;
  public static final int JUSTIFIED = -99;
  public static final int REDRAW_NOW = -99;
  public static final int IGNORE = -999;

  //style stack items
  private final int STYLE_STACK_DEPTH = 8;
  /**
   * Grows in pushStyle when full; slots past the current depth keep their PStyle objects so later
   * pushes reuse them instead of allocating.
   */
  private PStyle[] m_aStyleStack = new PStyle[STYLE_STACK_DEPTH];
  /**
   * Number of saved styles and also the index of the next free slot; pushStyle post-increments it
   * and popStyle pre-decrements it.
   */
  private int m_iStyleStackDepth = 0; 

  //lookup tables
  private static String[] m_asMonthNames = { 
    "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
  };
  /**
   * February is fixed at 28 days, so formatDateString treats every year as a 365-day year.
   */
  private static int[] m_aiMonthDays = { 
    31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };

  //ENUMS
  public enum ACTION {
    KEY_PRESSED, POINTER_CLICKED, VALUE_CHANGED
  }

  /**
   * Nine anchor positions numbered 1 to 9 row by row, top-left first, with None as 0; the index
   * round-trips through toIndex and fromIndex.
   */
  public enum ALIGN {
    None(0), TopLeft(1), TopCenter(2), TopRight(3), CenterLeft(4), Center(5), CenterRight(6), BottomLeft(7), BottomCenter(8), BottomRight(9);
    protected static final int COUNT = 10;
    ALIGN(int index) {
      this.m_iIndex = index;
    }
    private int m_iIndex = 0;
    public int toIndex() {
      return m_iIndex;
    }
    /**
     * Any value outside 1 to 9, including 0 and negatives, gives None.
     */
    public static ALIGN fromIndex(int value) {
      switch(value) {
      case 1: 
        return ALIGN.TopLeft;
      case 2: 
        return ALIGN.TopCenter;
      case 3: 
        return ALIGN.TopRight;
      case 4: 
        return ALIGN.CenterLeft;
      case 5: 
        return ALIGN.Center;
      case 6: 
        return ALIGN.CenterRight;
      case 7: 
        return ALIGN.BottomLeft;
      case 8: 
        return ALIGN.BottomCenter;
      case 9: 
        return ALIGN.BottomRight;
      default: 
        return ALIGN.None;
      }
    } //fromIndex

    /**
     * Takes PConstants alignment codes. Horizontally only CENTER and RIGHT are recognised and
     * anything else counts as left; vertically only CENTER and BOTTOM, with anything else counting
     * as top. For example (RIGHT, BOTTOM) gives BottomRight and (LEFT, BASELINE) gives TopLeft.
     */
    public static ALIGN fromComponents(int horAlign, int verAlign) {
      //return appropriate ALIGN value
      switch(horAlign) {
      case CENTER: // Horizontal
        switch(verAlign) {
        case CENTER: // Vertical
          return ALIGN.Center;
        case BOTTOM: 
          return ALIGN.BottomCenter;
        default: 
          return ALIGN.TopCenter;
        }
      case RIGHT: // Horizontal
        switch(verAlign) {
        case CENTER: // Vertical
          return ALIGN.CenterRight;
        case BOTTOM: 
          return ALIGN.BottomRight;
        default: 
          return ALIGN.TopRight;
        }
      default: 
        switch(verAlign) {
        case CENTER: // Vertical
          return ALIGN.CenterLeft;
        case BOTTOM: 
          return ALIGN.BottomLeft;
        default: 
          return ALIGN.TopLeft;
        }
      }
    } //fromComponents

    /**
     * Inverse of the vertical part of fromComponents; None and the top row both report TOP, so
     * fromComponents(getHorizontal(), getVertical()) returns the same value for every member
     * except None, which comes back as TopLeft.
     */
    public int getVertical() {
      switch(this) {
      case CenterLeft: 
      case Center: 
      case CenterRight: 
        return CENTER;
      case BottomLeft: 
      case BottomCenter: 
      case BottomRight: 
        return BOTTOM;
      default: 
        return TOP;
      }
    } //getVertical

    /**
     * None and the left column both report LEFT, matching the default branch of fromComponents.
     */
    public int getHorizontal() {
      switch(this) {
      case TopCenter: 
      case Center: 
      case BottomCenter: 
        return CENTER;
      case TopRight: 
      case CenterRight: 
      case BottomRight: 
        return RIGHT;
      default: 
        return LEFT;
      }
    } //getHorizontal
  } //enum ALIGN

  public enum ANIMATION{START, FRAME, STOP}

  public enum ARROW_BOX_STYLE{Centric, EdgeAligned}

  public enum ARROW_HEAD{None, Architectural, Circular, Square, Triangular}

  public enum ARROW_STYLE{None, Linear, Linear45deg, SimpleCurve, DoubleCurve}

  public enum AXIAL_LINES{X, Y, Z, XY, YZ, XZ}

  /**
   * A non-static inner class, so each instance belongs to a libVars object and is created through
   * one. Every setter returns this, so calls chain, for example new
   * ArrowPointerStyle().setSize(8).setGap(4).
   */
  public class ArrowPointerStyle{

    /**
     * Offset, size and gap all start at -1 until a setter is called; none of the setters clamps
     * the value passed in.
     */
    private float m_fOffset = -1;
    public float getOffset(){ return this.m_fOffset; } 
    public ArrowPointerStyle setOffset(float offset){ this.m_fOffset = offset;
      return this;
    }

    private float m_fSize = -1f;
    public float getSize(){ return this.m_fSize; } 
    public ArrowPointerStyle setSize(float arrowSize){ this.m_fSize = arrowSize;
      return this;
    }

    private float m_fGap = -1f;
    public float getGap(){ return this.m_fGap; } 
    public ArrowPointerStyle setGap(float arrowGap){ this.m_fGap = arrowGap;
      return this;
    }

    private ARROW_STYLE m_eStyle = ARROW_STYLE.DoubleCurve;
    public ARROW_STYLE getStyle(){ return this.m_eStyle; } 
    public ArrowPointerStyle setStyle(ARROW_STYLE style){ this.m_eStyle = style;
      return this;
    }

    private boolean m_bTopOrBottom = false;
    public boolean getTopOrBottom(){ return this.m_bTopOrBottom; } 
    public ArrowPointerStyle setTopOrBottom(boolean TopOrBottom){ this.m_bTopOrBottom = TopOrBottom;
      return this;
    }

  } //class ArrowPointerStyle

  /**
   * Eleven styles coded 0 to 10 in declaration order; COUNT matches that number.
   */
  public enum BORDER_STYLE {
    None(0), Hidden(1), Dotted(2), Dashed(3), Solid(4), Double(5), Groove(6), Ridge(7), Inset(8), Outset(9), Inherit(10);
    protected static final int COUNT = 11;
    BORDER_STYLE(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    public int toIndex() {
      return m_iValue;
    }
    /**
     * Unknown codes, 0 included, give None.
     */
    public static BORDER_STYLE fromIndex(int value) {
      switch(value) {
        case 1: 
          return Hidden;
        case 2: 
          return Dotted;
        case 3: 
          return Dashed;
        case 4: 
          return Solid;
        case 5: 
          return Double;
        case 6: 
          return Groove;
        case 7: 
          return Ridge;
        case 8: 
          return Inset;
        case 9: 
          return Outset;
        case 10: 
          return Inherit;
      }
      return None;
    } //fromIndex
  } //BORDER_STYLE

  /**
   * Renderer kinds coded 0 to 6 in declaration order; fromIndex returns None for any other code.
   */
  public enum CANVAS_TYPE {
    None(0), P2D(1), JAVA2D(2), P3D(3), OPENGL(4), A3D(5), OTHER(6);
    protected static final int COUNT = 7;
    CANVAS_TYPE(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    /**
     * True only for OPENGL and A3D; P2D, P3D and the rest report false here.
     */
    public boolean usingOpenGL() {
      return ((m_iValue == OPENGL.m_iValue) || (m_iValue == A3D.m_iValue));
    }
    public int toIndex() {
      return m_iValue;
    }
    public static CANVAS_TYPE fromIndex(int value) {
      switch(value) {
      case 1: 
        return P2D;
      case 2: 
        return JAVA2D;
      case 3: 
        return P3D;
      case 4: 
        return OPENGL;
      case 5: 
        return A3D;
      case 6: 
        return OTHER;
      }
      return None;
    }
  } //enum CANVAS_TYPE

  public enum DIRECTION{Left, Right, Up, Down, In, Out}

  /**
   * Plain int codes rather than an enum, so values can be stored and compared as ints. Codes
   * cluster by name prefix, mostly starting at multiples of ten, with unused codes between the
   * clusters.
   */
  public static class ELEMENT_TYPE {
    public static final int None = 0;
    public static final int DETAIL_Linework = 1;
    public static final int DETAIL_Annotation = 2;
    public static final int SENSOR_Point = 10;
    public static final int SOLID_Geometry = 19;
    public static final int SURFACE_InteriorWall = 20;
    public static final int SURFACE_ExteriorWall = 21;
    public static final int SURFACE_Roof = 22;
    public static final int SURFACE_InteriorFloor = 23;
    public static final int SURFACE_Shade = 24;
    public static final int SURFACE_UndergroundWall = 25;
    public static final int SURFACE_UndergroundSlab = 26;
    public static final int SURFACE_Ceiling = 27;
    public static final int SURFACE_Air = 28;
    public static final int SURFACE_UndergroundCeiling = 29;
    public static final int SURFACE_RaisedFloor = 30;
    public static final int SURFACE_SlabOnGrade = 31;
    public static final int SURFACE_FreestandingColumn = 32;
    public static final int SURFACE_EmbeddedColumn = 33;
    public static final int OPENING_FixedWindow = 40;
    public static final int OPENING_OperableWindow = 41;
    public static final int OPENING_FixedSkylight = 42;
    public static final int OPENING_OperableSkylight = 43;
    public static final int OPENING_SlidingDoor = 44;
    public static final int OPENING_NonSlidingDoor = 45;
    public static final int OPENING_Air = 46;
    public static final int GENERAL_Fixture = 50;
    public static final int GENERAL_Furniture = 51;
    public static final int GENERAL_Equipment = 52;
    public static final int GBXML_Building = 60;
    public static final int GBXML_Storey = 61;
    public static final int GBXML_Space = 62;
    /**
     * Highest code defined, 62; a range check against it still passes unused codes in the gaps,
     * such as 3 or 47.
     */
    public static final int MaxIndex = GBXML_Space;
  } //ELEMENT_TYPE

  /**
   * Each event carries a fixed int code, not its ordinal, so codes are sparse: key events in the
   * 400s, item events in the 300s, pointer events in the 500s, focus events at 1004 and 1005, and
   * NONE at 0.
   */
  public enum EVENT {
    KEY_PRESSED(401), 
    KEY_RELEASED(402), 
    ITEM_MOVED(300), 
    ITEM_RESIZED(301), 
    ITEM_SHOWN(302), 
    ITEM_HIDDEN(303), 
    ITEM_LAYOUT_CHANGED(310), 
    POINTER_CLICKED(500), 
    POINTER_PRESSED(501), 
    POINTER_RELEASED(502), 
    POINTER_MOVED(503), 
    POINTER_ENTERED(504), 
    POINTER_EXITED(505), 
    POINTER_DRAGGED(506), 
    SCROLL_WHEEL(507), 
    DOUBLE_CLICKED(510), 
    FOCUS_GAINED(1004), 
    FOCUS_LOST(1005), 
    NONE(0);

    EVENT(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    public int toIndex() {
      return m_iValue;
    }
    /**
     * Reverse lookup by code; any code without a case, such as 509, gives NONE.
     */
    public static EVENT fromIndex(int value) {
      switch(value) {
      case 401: 
        return KEY_PRESSED;
      case 402: 
        return KEY_RELEASED;
      case 300: 
        return ITEM_MOVED;
      case 301: 
        return ITEM_RESIZED;
      case 302: 
        return ITEM_SHOWN;
      case 303: 
        return ITEM_HIDDEN;
      case 310: 
        return ITEM_LAYOUT_CHANGED;
      case 500: 
        return POINTER_CLICKED;
      case 501: 
        return POINTER_PRESSED;
      case 502: 
        return POINTER_RELEASED;
      case 503: 
        return POINTER_MOVED;
      case 504: 
        return POINTER_ENTERED;
      case 505: 
        return POINTER_EXITED;
      case 506: 
        return POINTER_DRAGGED;
      case 507: 
        return SCROLL_WHEEL;
      case 510: 
        return DOUBLE_CLICKED;
      case 1004: 
        return FOCUS_GAINED;
      case 1005: 
        return FOCUS_LOST;
      }
      return NONE;
    } //fromIndex

    /**
     * Nine members count as pointer events, the scroll wheel and double click among them.
     */
    public boolean isPointerEvent() {
      switch(this) {
      case POINTER_CLICKED:
      case POINTER_PRESSED:
      case POINTER_RELEASED:
      case POINTER_MOVED:
      case POINTER_ENTERED:
      case POINTER_EXITED:
      case POINTER_DRAGGED:
      case SCROLL_WHEEL:
      case DOUBLE_CLICKED:
        return true;
      default:
        return false;
      }
    } //isPointerEvent

    /**
     * Only pressed, released, dragged and double-clicked count; POINTER_CLICKED, moves, enter,
     * exit and wheel events are pointer events but not button events.
     */
    public boolean isPointerButtonEvent() {
      switch(this) {
      case POINTER_PRESSED:
      case POINTER_RELEASED:
      case POINTER_DRAGGED:
      case DOUBLE_CLICKED:
        return true;
      default:
        return false;
      }
    } //isPointerButtonEvent

    public boolean isKeyEvent() {
      switch(this) {
      case KEY_PRESSED:
      case KEY_RELEASED:
        return true;
      default:
        return false;
      }
    } //isKeyEvent

    /**
     * ITEM_LAYOUT_CHANGED is not in this group; only moved, resized, shown and hidden return true.
     */
    public boolean isItemEvent() {
      switch(this) {
      case ITEM_MOVED:
      case ITEM_RESIZED:
      case ITEM_SHOWN:
      case ITEM_HIDDEN:
        return true;
      default:
        return false;
      }
    } //isItemEvent

    public boolean isFocusEvent() {
      switch(this) {
      case FOCUS_GAINED:
      case FOCUS_LOST:
        return true;
      default:
        return false;
      }
    } //isFocusEvent
  } //enum EVENT

/**
 Define methods for getting access to, and setting the values of, the four bytes 
 in a 32 bit word.
*/

  protected static class FOUR_BYTES_IN_WORD {

    /**
     * Every byte is 0x80, which the signed getters read as 0, so a fresh word holds four signed
     * zeros.
     */
    protected static int initialise() { return 0x80808080; }
  
    // getSignedValue1-4() methods are only for 4 byte pixels values 
    // packed in a 32 bit word (argb)
    protected static int getSignedValue1(int hostValue) { return (hostValue & 0xFF) - 0x80; }
    /**
     * Each signed getter shifts its byte to the bottom, masks it to 0..255 and subtracts 128,
     * giving -128..127; the mask also strips the sign extension that >> copies in for the top
     * byte. For 0x80FF0080 the first byte reads 0, the second -128 and the third 127.
     */
    protected static int getSignedValue2(int hostValue) { return ((hostValue >> 8) & 0xFF) - 0x80; }
    protected static int getSignedValue3(int hostValue) { return ((hostValue >> 16) & 0xFF) - 0x80; }
    protected static int getSignedValue4(int hostValue) { return ((hostValue >> 24) & 0xFF) - 0x80; }

    /**
     * Unsigned getters return the raw byte, 0..255, with byte 1 as the lowest eight bits of the
     * word.
     */
    protected static int getUnsignedValue1(int hostValue) { return hostValue & 0xFF; }
    protected static int getUnsignedValue2(int hostValue) { return (hostValue >> 8) & 0xFF; }
    protected static int getUnsignedValue3(int hostValue) { return (hostValue >> 16) & 0xFF; }
    protected static int getUnsignedValue4(int hostValue) { return (hostValue >> 24) & 0xFF; }

    /**
     * Shifts each signed value up by 128 and lets setUnsigned clamp it, so set(0, 0, 0, 0) equals
     * initialise() and set(-200, 0, 0, 300) stores bytes 0, 128, 128 and 255.
     */
    protected static int set(int v1, int v2, int v3, int v4) {//for -128 to 127 range
      return setUnsigned(v1 + 128, v2 + 128, v3 + 128, v4 + 128);
    }

    /**
     * Each argument is clamped to 0..255 before packing, so no value can spill into a neighbouring
     * byte.
     */
    protected static int setUnsigned(int v1, int v2, int v3, int v4) {
      if(v1 > 255) v1 = 255; else if(v1 < 0) v1 = 0;//0 to 255 range
      if(v2 > 255) v2 = 255; else if(v2 < 0) v2 = 0;//0 to 255 range
      if(v3 > 255) v3 = 255; else if(v3 < 0) v3 = 0;//0 to 255 range
      if(v4 > 255) v4 = 255; else if(v4 < 0) v4 = 0;//0 to 255 range
      // v4 lands in the top byte; when it is 128 or more the returned int is negative, which the
      // getters undo by masking.
      return (v4 << 24) | (v3 << 16) | (v2 << 8) | v1; 
    }

    /**
     * Each setSignedValueN offsets and clamps one signed value, then rebuilds the word with the
     * other three bytes of hostValue unchanged; for example setSignedValue1(initialise(), -1)
     * replaces only the lowest byte, with 127.
     */
    protected static int setSignedValue1(int hostValue, int value) {
      value += 128;
      if(value > 255) value = 255; else if(value < 0) value = 0;//0 to 255 range
      return (getUnsignedValue4(hostValue) << 24) | (getUnsignedValue3(hostValue) << 16)
             | (getUnsignedValue2(hostValue) << 8) | value;
    }
    protected static int setSignedValue2(int hostValue, int value) {
      value += 128;
      if(value > 255) value = 255; else if(value < 0) value = 0;//0 to 255 range
      return (getUnsignedValue4(hostValue) << 24) | (getUnsignedValue3(hostValue) << 16)
             | (value << 8) | getUnsignedValue1(hostValue);
    }

    protected static int setSignedValue3(int hostValue, int value) {
      value += 128;
      if(value > 255) value = 255; else if(value < 0) value = 0;//0 to 255 range
      return (getUnsignedValue4(hostValue) << 24) | (value << 16) 
             | (getUnsignedValue2(hostValue) << 8) | getUnsignedValue1(hostValue);
    }
    
    protected static int setSignedValue4(int hostValue, int value) {
      value += 128;
      if(value > 255) value = 255; else if(value < 0) value = 0;//0 to 255 range
      return (value << 24) | (getUnsignedValue3(hostValue) << 16)
             | (getUnsignedValue2(hostValue) << 8) | getUnsignedValue1(hostValue);
    }

  } //FOUR_BYTES_IN_WORD

  public enum GEOM_FILTER {
    Facets(0), Edges(1), Vertices(2);
    protected static final int COUNT = 3;
    GEOM_FILTER(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    public int toIndex() {
      return m_iValue;
    }
    /**
     * Codes 1 and 2 give Edges and Vertices; everything else, 0 and unknown codes alike, gives
     * Facets.
     */
    public static GEOM_FILTER fromIndex(int value) {
      switch(value) {
      case 1: 
        return Edges;
      case 2: 
        return Vertices;
      }
      return Facets;
    } //fromIndex
  } //enum GEOM_FILTER

  public enum HELP_INFO_STYLE{Tooltips, ShadowTooltips, TextAndArrows}

  /**
   * Bit flags that can be ORed together, so X | Z is 5 and a test such as (axes & Y) != 0 picks
   * out one axis.
   */
  public static class HOTSPOT_AXIS_ARROW {
    public static final int None = 0;
    public static final int X = 0x01;
    public static final int Y = 0x02;
    public static final int Z = 0x04;
  } //HOTSPOT_AXIS_ARROW

  /**
   * Ordered by code from Disabled 0 to Moved 4; the comparison methods below compare these codes,
   * so changing a code changes how states rank.
   */
  public enum HOTSPOT_STATUS {
    Disabled(0), Normal(1), Hovered(2), Selected(3), Moved(4);
    HOTSPOT_STATUS(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    public int toIndex() {
      return m_iValue;
    }
    /**
     * Unknown codes fall back to Disabled, the lowest state.
     */
    public static HOTSPOT_STATUS fromIndex(int value) {
      switch(value) {
      case 1: 
        return Normal;
      case 2: 
        return Hovered;
      case 3: 
        return Selected;
      case 4: 
        return Moved;
      }
      return Disabled;
    } //fromIndex

    /**
     * Compares codes, so Selected.greaterThan(Hovered) is true and
     * Hovered.greaterThanOrEqual(Hovered) is true.
     */
    public boolean greaterThan(HOTSPOT_STATUS status){
      if(this.m_iValue > status.m_iValue) return true;
      return false;
    } //greaterThan

    public boolean greaterThanOrEqual(HOTSPOT_STATUS status){
      if(this.m_iValue >= status.m_iValue) return true;
      return false;
    } //greaterThanOrEqual

    public boolean lessThan(HOTSPOT_STATUS status){
      if(this.m_iValue < status.m_iValue) return true;
      return false;
    } //lessThan

    public boolean lessThanOrEqual(HOTSPOT_STATUS status){
      if(this.m_iValue <= status.m_iValue) return true;
      return false;
    } //lessThanOrEqual

  } //enum HOTSPOT_STATUS

  public enum IMAGE_REPEAT{NoRepeat, Repeat, RepeatX, RepeatY, Stretch, StretchX, StretchY, Skinned, SkinnedX, SkinnedY, None};

  /**
   * Indices 0 to 7 follow declaration order, and COUNT, 8, matches the member count.
   */
  public enum ITEM_STATE {
    Disabled(0), Hidden(1), Hovered(2), Checked(3), Pressed(4), ShowBackground(5), Floating(6), FlexiFlag(7);

    protected static final int COUNT = 8;

    ITEM_STATE(int index) {
          this.m_iIndex = index;
            }

            private int m_iIndex = 0;

            public int toIndex() {
                return m_iIndex;
                }

      /**
       * Unknown indices fall back to Disabled.
       */
      public static ITEM_STATE fromIndex(int value) {
      switch(value) {
      case 1: 
        return Hidden;
      case 2: 
        return Hovered;
      case 3: 
        return Checked;
      case 4: 
        return Pressed;
      case 5: 
        return ShowBackground;
      case 6: 
        return Floating;
      case 7: 
        return FlexiFlag;
      }
      return Disabled;
    } //fromIndex

  } //ITEM_STATE

  /**
   * Int key codes with one helper; ENTER is the newline character, 10, while RETURN is 13, so the
   * two are different codes.
   */
  public static class KEY_CODES {
    public static final int CANCEL = 0x3;//constant for control-break key
    public static final int BACKSPACE = 0x8;//this constant indicates that the BACK SPACE key
    public static final int TAB = 0x9;////this constant indicates that the TAB key
    public static final int ENTER = '\n';//this constant indicates that the ENTER key was pressed
    public static final int RETURN = 0xD;////this constant indicates that the RETURN key was pressed
    public static final int ALT = 0x12;
    public static final int CONTROL = 0x11;
    public static final int META = 0x9D;
    public static final int SHIFT = 0x10;
    public static final int ESCAPE = 0x1B;
    public static final int ACCEPT = 0x1E;
    public static final int MODECHANGE = 0x1F;
    public static final int SPACE = 0x20;
    public static final int PAGE_UP = 0x21;
    public static final int PAGE_DOWN = 0x22;
    public static final int END = 0x23;
    public static final int HOME = 0x24;
    public static final int LEFT = 0x25;
    public static final int UP = 0x26;
    public static final int RIGHT = 0x27;
    public static final int DOWN = 0x28;
    public static final int F1 = 0x70;
    public static final int F2 = 0x71;
    public static final int F3 = 0x72;
    public static final int F4 = 0x73;
    public static final int F5 = 0x74;
    public static final int F6 = 0x75;
    public static final int F7 = 0x76;
    public static final int F8 = 0x77;
    public static final int F9 = 0x78;
    public static final int F10 = 0x79;
    public static final int F11 = 0x7A;
    public static final int F12 = 0x7B;
    public static final int DELETE = 127;
    public static final int MAX = 128;
    /**
     * Inclusive range PAGE_UP to DOWN, 0x21 to 0x28, which covers exactly PAGE_UP, PAGE_DOWN, END,
     * HOME and the four arrow keys.
     */
    public static boolean isNavigationKey(int keyCode){
      if(keyCode < PAGE_UP) return false;
      if(keyCode > DOWN) return false;
      return true;
    }
  } //KEY_CODES

  public enum LAYOUT{None, NotYetSet, Alignment, Row, Column, Grid}

  public enum LINK_STYLE{None, Outline, ByArrow}

  public enum LISTITEM_TYPE{Invalid, Selectable, Separator, Title}

  /**
   * Indices 0 to 6 in declaration order; fromIndex maps anything outside 1 to 6 to IsVertical.
   */
  public enum LIST_OPTIONS {
    IsVertical(0), HilightSelection(1), AllowMultipleSelect(2), Scrollable(3), Scrolled(4), FitToContents(5), CheckToResize(6);
    protected static final int COUNT = 7;
    LIST_OPTIONS(int index) {
          this.m_iIndex = index;
            }
            private int m_iIndex = 0;
            public int toIndex() {
                return m_iIndex;
                }
    public static LIST_OPTIONS fromIndex(int value) {
      switch(value) {
      case 1: 
        return HilightSelection;
      case 2: 
        return AllowMultipleSelect;
      case 3: 
        return Scrollable;
      case 4: 
        return Scrolled;
      case 5: 
        return FitToContents;
      case 6: 
        return CheckToResize;
      }
      return IsVertical;
    } //fromIndex
  } //LIST_OPTIONS

  public enum LOCATION_ANGLE_TYPE {Latitude, Longitude, Undefined}

  public enum PLANE_AXIS {XY, YZ, XZ, None}

  /**
   * Each density carries its dots-per-inch figure as its code.
   */
  public enum PixelDensity{
    DENSITY_LOW(120), DENSITY_MEDIUM(160), DENSITY_HIGH(240),
    DENSITY_XHIGH(320), DENSITY_XXHIGH(480), DENSITY_XXXHIGH(640);
    PixelDensity(int index) {
      this.m_iIndex = index;
    }
    private int m_iIndex = 0;
    public int toIndex() {
      return m_iIndex;
    }
    /**
     * 160 has no case, but the default branch returns DENSITY_MEDIUM, so 160 and every unknown
     * figure give medium.
     */
    public static PixelDensity fromIndex(int value) {
      switch(value) {
      case 120: 
        return DENSITY_LOW;
      case 240: 
        return DENSITY_HIGH;
      case 320: 
        return DENSITY_XHIGH;
      case 480: 
        return DENSITY_XXHIGH;
      case 640: 
        return DENSITY_XXXHIGH;
      }
      return DENSITY_MEDIUM;
    } //fromIndex
    /**
     * Buckets by thresholds between neighbouring densities: below 140 is low, below 200 medium,
     * below 280 high, below 380 extra high, below 560 the next step, and anything else the
     * highest. For example 150 gives DENSITY_MEDIUM and 400 gives DENSITY_XXHIGH.
     */
    public static PixelDensity getFromDPI(float dotsPerInch){
      if(dotsPerInch < 140) return DENSITY_LOW;
      if(dotsPerInch < 200) return DENSITY_MEDIUM;
      if(dotsPerInch < 280) return DENSITY_HIGH;
      if(dotsPerInch < 380) return DENSITY_XHIGH;
      if(dotsPerInch < 560) return DENSITY_XXHIGH;
      return DENSITY_XXXHIGH;
    } //getFromDPI
  } //enum PixelDensity

  public enum RENDER_COLOR {
    ByFill, 
    ByMaterial, 
    ByAttribute, 
    None
  } //RENDER_COLOR

  public enum RENDER_MODE{
    Shadows, 
    Silhouette, 
    Surface, 
    TransparentOnly, 
    OpaqueOnly, 
    DraftLines, 
    Outline, 
    Selected,
    ToDXF,
    ToPDF;
    //helper method
    public static boolean isSurfaceOrOpaqueOnly(RENDER_MODE mode){
      // Only Surface and OpaqueOnly pass; every other mode, Silhouette and TransparentOnly
      // included, returns false.
      if((mode == Surface) || (mode == OpaqueOnly)) return true;
      return false;
    } //isSurfaceOrOpaqueOnly
  } //RENDER_MODE

  public enum RenderStage { 
    Underlay2D, 
    SilhouetteOutlines, 
    SilhouetteSurfaces, 
    Background, 
    OpaqueSurfaces, 
    TransparentSurfaces, 
    ObjectOutlines, 
    DraftingLines, 
    VolumeShadows, 
    Overlay2D
  }

  /**
   * hasValue is true for every increment except None.
   */
  public enum SLIDER_INCREMENT{None, PlusLarge, PlusSmall, MinusSmall, MinusLarge;
    public boolean hasValue(){
      return (this != None);
    }
  } //SLIDER_INCREMENT

  /**
   * Fourteen options indexed 0 to 13 in declaration order; fromIndex returns ShowTicks for 0 and
   * for any unknown index.
   */
  public enum SLIDER_OPTIONS{
    ShowTicks(0), ShowScale(1), ShowIncrementButtons(2), ShowHint(3), ShowCaption(4),
    IsVertical(5), HasMomentum(6), NotifyOnlyOnRelease(7), ValueHasChanged(8), Initialised(9),
    WrapAtLimits(10), HardLimits(11), DimensionValue(12), UseSimpleCalculator(13);
    protected static final int COUNT = 14;
    SLIDER_OPTIONS(int index) {
          this.m_iIndex = index;
            }
            private int m_iIndex = 0;
            public int toIndex() {
                return m_iIndex;
                }
    public static SLIDER_OPTIONS fromIndex(int value) {
      switch(value) {
      case 1: 
        return ShowScale;
      case 2: 
        return ShowIncrementButtons;
      case 3: 
        return ShowHint;
      case 4: 
        return ShowCaption;
      case 5: 
        return IsVertical;
      case 6: 
        return HasMomentum;
      case 7: 
        return NotifyOnlyOnRelease;
      case 8: 
        return ValueHasChanged;
      case 9: 
        return Initialised;
      case 10: 
        return WrapAtLimits;
      case 11: 
        return HardLimits;
      case 12: 
        return DimensionValue;
      case 13: 
        return UseSimpleCalculator;
      }
      return ShowTicks;
    } //fromIndex
  } //SLIDER_OPTIONS

  public static class SPECIAL_COLOR {
    public static final int None = 0;
    public static final int Ignore = 1;
  } //SPECIAL_COLOR

  public enum STATUS {Disabled, Normal, Hovered, Checked, Pressed;
    /**
     * True for Pressed and Checked only; Hovered, Normal and Disabled return false.
     */
    public boolean isPressedOrChecked(){
      if((this == Pressed) || (this == Checked)) return true;
      return false;
    } //isPressedOrChecked
  } //STATUS

  /**
   * Indices 0 to 6 in declaration order; unknown indices map back to LockedPositionX.
   */
  public enum TRACKING_OPTIONS{
    LockedPositionX(0), LockedPositionY(1), ConstrainToBoundaryX(2), ConstrainToBoundaryY(3), 
    InterpolateEdgePosition(4), AllowDynamicAlignment(5), DynamicallyAligned(6);
    protected static final int COUNT = 7;
    TRACKING_OPTIONS(int index) {
          this.m_iIndex = index;
            }
            private int m_iIndex = 0;
            public int toIndex() {
                return m_iIndex;
                }
    public static TRACKING_OPTIONS fromIndex(int value) {
      switch(value) {
      case 1: 
        return LockedPositionY;
      case 2: 
        return ConstrainToBoundaryX;
      case 3: 
        return ConstrainToBoundaryY;
      case 4: 
        return InterpolateEdgePosition;
      case 5: 
        return AllowDynamicAlignment;
      case 6: 
        return DynamicallyAligned;
      }
      return LockedPositionX;
    } //fromIndex
  } //TRACKING_OPTIONS

  public enum TRACKING_STYLE{None, Arrow, ArrowEdgeLine, ArrowEdgeScale, IndicatorBox, SpeechBox, SpeechOutline, SpeechEdgeLine}

  public enum TRANSFORM {ByMatrix, Translate, Rotate, Scale, ByPolarMatrix, ByReversePolarMatrix}

  public enum VECTOR_GLYPH {
    None, Radio, CheckBox, TickBox, Tick, Slider, 
    LeftArrow, RightArrow, UpArrow, DownArrow,//direction
    RotateLeft, RotateRight, RotateUp, RotateDown,//rotation
    PlusSign, MinusSign, Fit, Options, Display, ViewShade, ViewColors, Solar, SelectObj, SelectAll,//display
    ViewPersp, ViewOrtho, ViewPlan, ViewFront, ViewRight, ViewLeft, ViewRear, LookDown,Play
  } //VECTOR_GLYPH

  /**
   * Each view carries a code starting at -1 for Ortho; ZOOM and DISTORT are int constants on the
   * enum, not members, so fromIndex never returns them.
   */
  public enum VIEW{
    Ortho(-1), Persp(0), Axon(1), Plan(2), Front(3), Right(4), Rear(5), Left(6);
    public static final int ZOOM = -99;
    public static final int DISTORT = -98;
    VIEW(int value) {
      this.m_iValue = value;
    }
    private int m_iValue = 0;
    public int toIndex() {
      return m_iValue;
    }
    /**
     * Codes 2 to 6 map to their views; 0 and any code without a case give Persp.
     */
    public static VIEW fromIndex(int value) {
      switch(value) {
      case -1:
      case 1: 
        return Axon;
      case 2: 
        return Plan;
      case 3: 
        return Front;
      case 4: 
        return Right;
      case 5: 
        return Rear;
      case 6: 
        return Left;
      }
      return Persp;
    } //fromIndex
  } //enum VIEW

  public enum WORKSPACE_TRANSITION{None, SlideOutLeft, SlideOutRight, SlideOutTop, SlideOutBottom,
    SlideInFromLeft, SlideInFromRight, SlideInFromTop, SlideInFromBottom,
    RotateLeft, RotateRight, RotateUp, RotateDown,
    RotateIn, RotateOut
  }

  /** Print the given objects on one line, separated by commas.
   *
   *  @param objs list of objects to print.
   */
  protected void debug(Object... objs) {
    // Each argument is followed by a comma and a space, the last one too, so debug(1, "a") prints
    // 1, a, with a trailing separator through PApplet.println.
    StringBuilder sb = new StringBuilder();
    for(Object obj : objs) {
      sb.append(obj.toString());
      sb.append(", ");
    }
    PApplet.println(sb.toString());
  } //debug

  public PApplet getParentApplet(){ return m_pApplet; }

  public PGraphics getGraphicsCanvas(){ return m_pCanvas; }

  /**
   * Packed ARGB layout: alpha in bits 24 to 31, red 16 to 23, green 8 to 15, blue 0 to 7. The mask
   * after the shift removes the sign bits that >> copies in for opaque colours, so an alpha of 255
   * reads as 255 rather than -1.
   */
  public static final int getAlpha(int colour) {//colour can be rgb() or color
    return (colour >> 24) & 0xFF;
  }

  public static final int getRed(int colour){ 
    return(colour >> 16) & 0xFF;
  }

  public static final int getGreen(int colour){
    return (colour >> 8) & 0xFF;
  }

  public static final int getBlue(int colour) {
    return colour & 0xFF;
  }

  /**
   * Keeps red, green and blue and replaces alpha with the given value clamped to 0..255, so an
   * alpha of 300 becomes 255 and -5 becomes 0.
   */
  public static int transparentColor(int colour, int alpha) {
    int r = getRed(colour);
    int g = getGreen(colour);
    int b = getBlue(colour);
    int a = constrainValue(alpha, 0, 0xFF);
    return((a << 24) | (r << 16) | (g << 8) | b);
  } //transparentColor

  /**
   * Blends each channel linearly and truncates toward zero; t above 0.999 or below 0.001 returns
   * that end colour unchanged, which also covers t outside 0..1. At t = 0.5 between red channels 0
   * and 255 the result is 127.
   */
  public static int interpolateColor(int fromColor, int toColor, float t) {
    if(t > 0.999f) return toColor;
    if(t < 0.001f) return fromColor;
    int r = (int) (((1f - t) * getRed(fromColor) + t * getRed(toColor)));
    int g = (int) (((1f - t) * getGreen(fromColor) + t * getGreen(toColor)));
    int b = (int) (((1f - t) * getBlue(fromColor) + t * getBlue(toColor)));
    int a = (int) (((1f - t) * getAlpha(fromColor) + t * getAlpha(toColor)));
    return ((a << 24) | (r << 16) | (g << 8) | b);
  } //interpolateColor

  /** Get relative brightness of a color
   * @param colour Integer encoded RGB color
   */
  public static int relativeBrightness(int colour) {
    // Perceived brightness as the square root of weighted squared channels; the weights sum to 1,
    // so white gives 255 and black 0. Alpha is ignored.
    int r = getRed(colour);
    int g = getGreen(colour);
    int b = getBlue(colour);
    return (int) sqrt(r * r * 0.241f + g * g * 0.691f + b * b * 0.068f);
  }

  /** Choose a text colour that contrasts with a given colour
   * @param colour Input colour
   * @param lightColor the colour to use if colour is relatively dark
   * @param darkColor the colour to use if colour is sufficiently light
   */
  public static int getContrastingTextColor(int colour, int lightColor, int darkColor){
    // Threshold 130 on relativeBrightness: pure red gives about 125 and takes lightColor, pure
    // green about 211 and takes darkColor.
    if(relativeBrightness(colour) < 130) return lightColor;//0 = black 
    return darkColor;
  }

  /**
   * Saves only the fill and stroke flags, their colours and the stroke weight, not text, tint or
   * other PStyle fields. Each push must be matched by a popStyle.
   */
  public void pushStyle() { // Part of style stack functionality
    // PApplet.expand doubles the array and carries the existing entries over, so the stack has no
    // fixed depth limit.
    if(m_iStyleStackDepth == m_aStyleStack.length) {
      m_aStyleStack = (PStyle[])PApplet.expand(m_aStyleStack);
    }
    // Slots are filled lazily and kept after popping, so repeated push and pop cycles allocate
    // only once per depth.
    if(m_aStyleStack[m_iStyleStackDepth] == null) {
      m_aStyleStack[m_iStyleStackDepth] = new PStyle();
    }
    PStyle s = m_aStyleStack[m_iStyleStackDepth++];
    s.fill = m_pCanvas.fill;
    s.fillColor = m_pCanvas.fillColor;
    s.stroke = m_pCanvas.stroke;
    s.strokeColor = m_pCanvas.strokeColor;
    s.strokeWeight = m_pCanvas.strokeWeight;
  } //pushStyle

  /**
   * Restores the most recent pushStyle snapshot onto m_pCanvas and frees its slot for reuse.
   */
  public void popStyle() { // Part of style stack functionality
    // An empty stack throws rather than returning quietly, so an unbalanced pop shows up at once.
    if(m_iStyleStackDepth <= 0) {
      throw new RuntimeException("libGui.DisplayManager: Too many popStyle() without enough pushStyle().");
    }
    PStyle s = m_aStyleStack[--m_iStyleStackDepth];
    // Fill and stroke are re-enabled through fill() and stroke() with the saved colour, or
    // switched off, so the canvas flags match the snapshot.
    if(s.fill) m_pCanvas.fill(s.fillColor);
    else m_pCanvas.noFill();
    if(s.stroke) m_pCanvas.stroke(s.strokeColor);
    else m_pCanvas.noStroke();
    m_pCanvas.strokeWeight(s.strokeWeight);
  } //popStyle

  /** Get absolute value.
   * @param n Input value
   * @return Absolute float value
   */
  public static final float abs(float n) {
    // Negates only when n is below zero; -0f is not below zero, so it comes back as -0f.
    return(n < 0) ? -n : n;
  }

  /** Get absolute value.
   * @param n Input value
   * @return Absolute integer value
   */
  public static final int abs(int n) {
    return(n < 0) ? -n : n;
  }

  public static final float pow2(float n) {
    return (n * n);
  }

  /** Get square root.
   * @param n Input value
   * @return Square root as a float
   */
  public static final float sqrt(float n) {
    return (float) Math.sqrt(n);
  }

  /**
   * Values within Epsilon of zero count as zero: sign(0.000005f) is 0, while sign(0.001f) is 1.
   */
  public static final float sign(float n) {
    if(n > Epsilon) return 1;
    if(n < -Epsilon) return -1;
    return 0;
  }

  public static final float log(float n) {
    return (float) Math.log(n);
  }

  public static final float exp(float n) {
    return (float) Math.exp(n);
  }

  public static final float pow(float a, float b) {
    return(float) Math.pow(a, b);
  }

  /**
   * Ties return b in both max and min; for floats, a NaN in a also returns b because every
   * comparison with it is false.
   */
  public static final int max(int a, int b) {
    return(a > b) ? a : b;
  }

  public static final float max(float a, float b) {
    return(a > b) ? a : b;
  }

  public static final int min(int a, int b) {
    return(a < b) ? a : b;
  }

  public static final float min(float a, float b) {
    return(a < b) ? a : b;
  }

  /**
   * Tests low first, so with reversed limits such as constrain(5, 10, 0) the result is 10;
   * mapAndConstrain orders its limits for this reason.
   */
  public static final int constrain(int value, int low, int high) {
    return(value < low) ? low : ((value > high) ? high : value);
  }

  public static final float constrain(float value, float low, float high) {
    return(value < low) ? low : ((value > high) ? high : value);
  }

  public static final float sin(float angleInRadians) {
    return(float) Math.sin(angleInRadians);
  }

  public static final float cos(float angleInRadians) {
    return(float)Math.cos(angleInRadians);
  }

  public static final float tan(float angleInRadians) {
    return (float) Math.tan(angleInRadians);
  }

  public static final float asin(float angleInRadians) {
    return (float) Math.asin(angleInRadians);
  }

  public static final float acos(float angleInRadians) {
    return (float) Math.acos(angleInRadians);
  }

  public static final float atan(float angleInRadians) {
    return (float) Math.atan(angleInRadians);
  }

  public static final float atan2(float a, float b) {
    return (float) Math.atan2(a, b);
  }

  public static final int ceil(float n) {
    return (int) Math.ceil(n);
  }

  public static final int floor(float n) {
    return (int) Math.floor(n);
  }

  /**
   * Math.round on a float rounds halves up and returns an int, so round(2.5f) is 3 and
   * round(-2.5f) is -2.
   */
  public static final int round(float n) {
    return Math.round(n);
  }

  public static final float mag(float dx, float dy) {
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  public static final float mag(float dx, float dy, float dz) {
    return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /**
   * Squares each difference with pow2, so dist(0, 0, 3, 4) is 5.
   */
  public static final float dist(float x1, float y1, float x2, float y2) {
    return sqrt(pow2(x2 - x1) + pow2(y2 - y1));
  }

  public static final float dist(float x1, float y1, float z1, float x2, float y2, float z2) {
    return sqrt(pow2(x2 - x1) + pow2(y2 - y1) + pow2(z2 - z1));
  }

  /**
   * fraction is not clamped: lerp(0, 10, 1.5f) is 15.
   */
  public static final float lerp(float start, float stop, float fraction) {
    return(start + (stop - start) * fraction);
  }

  /**
   * Returns 0 when start and stop are within Epsilon rather than dividing by a near-zero span;
   * otherwise norm(5, 0, 10) is 0.5.
   */
  public static final float norm(float value, float start, float stop) {
    return veryClose(start, stop) ? 0 : (value - start) / (stop - start);
  }

  /**
   * Linear remap from the input range to the output range, not clamped: map(5, 0, 10, 100, 200) is
   * 150 and map(15, 0, 10, 100, 200) is 250. A zero-width input range returns the output midpoint.
   */
  public static final float map(float value, float istart, float istop, float ostart, float ostop) {
    float diff = istop - istart;
    if(abs(diff) < Epsilon) return(ostart + ostop) * 0.5f;//avoid divide by zero
    return ostart + (ostop - ostart) * ((value - istart) / diff);
  }

  /**
   * Same remap as map, then clamped into the output range: with output 200 to 100, an input of 15
   * over 0 to 10 maps to 50 and is raised to 100.
   */
  public static final float mapAndConstrain(float value, float istart, float istop, float ostart, float ostop) {
    float diff = istop - istart;
    if(abs(diff) < Epsilon) return(ostart + ostop) * 0.5f;//avoid divide by zero
    // constrain needs its low limit first, so a reversed output range is constrained the other way
    // round.
    return constrain(ostart + (ostop - ostart) * ((value - istart) / diff), min(ostart, ostop), max(ostart, ostop));
  }

  /**
   * Inclusive at both ends and order-insensitive: between(5, 10, 0) and between(5, 0, 10) are both
   * true. This differs from isBetween, which passes every value when the limits are reversed.
   */
  public static final boolean between(int value, int lowerLimit, int upperLimit) {
    if(lowerLimit > upperLimit) {
      if((value >= upperLimit) && (value <= lowerLimit)) return true;
      return false;
    }
    if((value >= lowerLimit) && (value <= upperLimit)) return true;
    return false;
  } //between

  /**
   * PI is the float constant from PConstants, so radiansToDegrees(PI) gives 180.
   */
  public static float radiansToDegrees(float angleInRadians) {
    return(angleInRadians / PI) * 180.0f;
  }

  public static double radiansToDegrees(double angleInRadians) {
    return(angleInRadians / PI) * 180.0d;
  }

  public static float degreesToRadians(float angleInDegrees) {
    return(angleInDegrees / 180.0f) * PI;
  }

  public static double degreesToRadians(double angleInDegrees) {
    return(angleInDegrees / 180.0d) * PI;
  }

  /**
   * Wraps both angles into 0..2pi, subtracts, then folds the difference into -pi..pi so the
   * shorter way round comes back with its sign. From 350 to 10 degrees the raw difference is -340
   * and becomes +20; from 10 to 350 it is +340 and becomes -20.
   */
  public static float calculateAngularDifference(float angleInRadians1, float angleInRadians2) {
    angleInRadians1 = wrapAngleAtTwoPI(angleInRadians1);
    angleInRadians2 = wrapAngleAtTwoPI(angleInRadians2);
    float dif = angleInRadians2 - angleInRadians1;
    if(dif > PI) dif = -(TWO_PI - dif);
    else if(dif < -PI) dif = dif + TWO_PI;
    return dif;
  } 

  /**
   * Adds or subtracts one full turn at most, so it only brings back angles within one turn of
   * -pi..pi; 4pi comes out as 2pi.
   */
  public static float wrapAngleAtPI(float angleInRadians) {
    if(angleInRadians < -PI) return angleInRadians + TWO_PI;
    else if(angleInRadians > PI) return angleInRadians - TWO_PI;
    return angleInRadians;
  }

  /**
   * Same single-step wrap onto 0..2pi: -pi/2 becomes 3pi/2.
   */
  public static float wrapAngleAtTwoPI(float angleInRadians) {
    if(angleInRadians < 0) return angleInRadians + TWO_PI;
    else if(angleInRadians > TWO_PI) return angleInRadians - TWO_PI;
    return angleInRadians;
  }

  /**
   * Splits a decimal angle into whole degrees, minutes and seconds, each truncated, and prefixes a
   * hemisphere letter for latitude or longitude. For -33.5 as latitude, degs is -33, the minutes
   * are 30 and the seconds 0, giving S 33 30' 0".
   */
  public static String getDegMinSecString(float angleInDegrees, LOCATION_ANGLE_TYPE type) {
    //output format: DD MM' SS"
    int degs, mins, secs;
    // Brings the angle into -180..180 with one step, so 190 becomes -170 and -180 becomes 180.
    if(angleInDegrees <= -180.0f) angleInDegrees += 360.0f;
    else if(angleInDegrees > 180.0) angleInDegrees -= 360.0f;
    // Rounds the whole degrees toward zero on both sides, so the fractional part keeps the sign of
    // the angle and abs() turns it into positive minutes.
    degs = angleInDegrees < 0.0f ? ceil(angleInDegrees) : floor(angleInDegrees);
    float leftoverMinutes = abs((angleInDegrees - degs) * 60.0f);
    mins = floor(leftoverMinutes);
    float leftoverSeconds = abs((leftoverMinutes - mins) * 60f);//remaining seconds
    secs = floor(leftoverSeconds);
    //correct possible rounding error
    if((leftoverSeconds > 59.5f) && (leftoverMinutes > 59.5f)) {
      // When both leftovers exceed 59.5, float error has left the value just under the next whole
      // degree, so the degree steps away from zero and minutes and seconds reset; about 29.99999
      // reads as 29 degrees 59 minutes and about 59.96 seconds and becomes 30 0' 0".
      if(degs < 0) --degs; else ++degs;//(+/-)
      mins = 0;
      secs = 0;
    }
    //construct output string
    String prefix = "";
    // Undefined has no case, so it keeps an empty prefix and a signed degree count.
    switch(type) {
    case Latitude: 
      if(angleInDegrees < 0) {
        degs = abs(degs);
        prefix = "S ";
      }
      else prefix = "N ";
      break;
    case Longitude: 
      if(angleInDegrees < 0) {
        degs = abs(degs);
        prefix = "W ";
      }
      else prefix = "E ";
      break;
    }
    // The prefix is joined into the format pattern itself; it holds only a letter and a space, so
    // it adds no format specifiers.
    return String.format(prefix + "%1$d %2$d' %3$d\"", degs, mins, secs);
  }

  /**
   * Turns a 1-based day of a 365-day year into a zero-padded day and a month abbreviation: day 45
   * passes January's 31 days and lands in February as 14 Feb.
   */
  public static String formatDateString(int dayOfYear){
    int dayCount = 0;
    int dayOfMonth;
    int monthOfYear;
    int daysInMonth;
    // Stops at December at the latest, so every day count past 334 falls in December.
    for(monthOfYear = 0; monthOfYear < 11; ++monthOfYear){
      daysInMonth = m_aiMonthDays[monthOfYear];
      if(dayCount + daysInMonth >= dayOfYear) break;
      dayCount += daysInMonth;
    }
    // For day 0 this gives 0, which prints as 00 Jan; it is not raised to 1.
    dayOfMonth = dayOfYear - dayCount;
    if(dayOfMonth > m_aiMonthDays[monthOfYear]) dayOfMonth = m_aiMonthDays[monthOfYear];
    // %1$02d pads single-digit days with a zero, so day 5 prints as 05 Jan.
    return String.format("%1$02d %2$s",//create the final string
      dayOfMonth, m_asMonthNames[monthOfYear].substring(0, 3));
   }

  /**
   * Formats value with a String.format pattern, except where the pattern holds one of the <?...>
   * tokens. The angle tokens convert the value and then fall through to the normal format; the
   * hours, time, date and feet tokens build their own text and return at once. An empty format
   * gives String.valueOf(value).
   */
  public static String formatValue(float value, String format){
    if(format.length() > 0){//option for converting output string
      if(format.indexOf("<?") >= 0){
        if(format.indexOf("<?pi>") >= 0){
          // Round trip through radians only to apply wrapAngleAtPI, so 270 becomes -90 and prints
          // as -90.0 where the token stood.
          value = radiansToDegrees(wrapAngleAtPI(degreesToRadians(value)));
          format = format.replace("<?pi>", "%.1f");
        }
        else
        if(format.indexOf("<?2pi>") >= 0){
          // Same round trip onto 0..360 degrees: -90 prints as 270.0.
          value = radiansToDegrees(wrapAngleAtTwoPI(degreesToRadians(value)));
          format = format.replace("<?2pi>", "%.1f");
        }
        else{//time related options
         // The token is replaced by a signed hours-and-minutes string, so 5.5 gives +5:30.
         if(format.indexOf("<?hours>") >= 0){
           // Rounds to the nearest minute, so 5.999 gives 6:00. The hours and minutes are those
           // of the value's size, so -5.5 is printed "-5:30".
           int mins = round(value*60f);
           String s = String.format("%1$s%2$d:%3$02d", (mins < 0) ? "-" : "+", abs(mins) / 60, abs(mins) % 60);
           return format.replace("<?hours>", s);
          }//with sign always shown, e.g. -5:00
          if(format.indexOf("<?time>") >= 0){
            // floor keeps the hour at or below the value so the minutes stay positive; the minutes
            // round half up, so 10.35 gives 21.5 and then 21.
            int hrs = floor(value);
            int mins = (int)((value-hrs)*60f + 0.5f);
            // Rounding can reach 60, as for 9.999, which carries into the hour and prints 10:00.
            if(mins >= 60){ ++hrs; mins = 0;}
            String s = String.format("%1$02d:%2$02d", hrs, mins);
            return format.replace("<?time>", s);
          }//e.g. 10:21
          if(format.indexOf("<?date>") >= 0){
            // Shifts by one year at each end before clamping, so 0 becomes 365 (31 Dec), 366
            // becomes 1 (01 Jan) and 400 becomes 35; values more than a year out are then clamped
            // to 1 or 365.
            if(value < 1){ value += 365f;}
            if(value > 365){ value -= 365f;}
            // The cast truncates, so 45.9 is day 45.
            int dayIndex = (int)constrainValue(value, 1f, 365f);
            return format.replace("<?date>", formatDateString(dayIndex));
          } 
          // Treats value as millimetres and writes feet, inches and sixteenths in place of the
          // token, exactly as formatDimension does.
          if(format.indexOf("<?feet>") >= 0){
            return format.replace("<?feet>", formatDimension(value, true, ""));
          } 
        }//end time options
      }//end format options      
      //if we get here, then process the value and format string
      return String.format(format, value);
    }
    return String.valueOf(value);
  }

  /**
   * Imperial output treats value as millimetres and builds feet, inches and sixteenths of an inch
   * from its magnitude; otherwise value goes through format, or %.0f when format is null. For 1000
   * mm: 39.37 inches, 3 feet, 3 inches and 0.37 of an inch, which truncates to 5 sixteenths,
   * giving 3'3"5/16.
   */
  public static String formatDimension(float value, boolean imperial, String format){
    if(imperial){
      float decimalInches = abs(value) / 25.4f;
      //sort out the tweens (feet, inches, 16ths)
      int feet = (int)(decimalInches / 12f);
      decimalInches -= (feet * 12f);
      int inches = (int)decimalInches;
      decimalInches -= inches;
      // Truncated, not rounded, so a length just under the next sixteenth is shown at the lower
      // one.
      int sixteenths = (int)(decimalInches * 16f);
      // Carry steps keep each part in range: 16 sixteenths become an inch and 12 inches become a
      // foot.
      if(sixteenths > 15){ sixteenths -= 16; inches++;}
      if(inches > 11){ inches -= 12; feet++;}
      //construct output string
      String s = "";
      // Zero parts are left out: a length under a foot prints no feet, and whole inches print with
      // no fraction.
      if(feet > 0 ) s += String.format("%1$d'", feet);
      // Inches print whenever there is a fraction, so half an inch shows as 0"1/2.
      if(inches > 0 || sixteenths > 0) s += String.format("%1$d\"", inches);
      if(sixteenths > 0) {
              // Even sixteenths are reduced to eighths, quarters or a half; odd ones stay in
              // sixteenths, such as 5/16.
              switch (sixteenths) {
                 case 2:
                     s += "1/8";
                     break;
                 case 4:
                     s += "1/4";
                     break;
                 case 6:
                     s += "3/8";
                     break;
                 case 8:
                     s += "1/2";
                    break;
                 case 10:
                     s += "5/8";
                     break;
                 case 12:
                     s += "3/4";
                     break;
                 case 14:
                     s += "7/8";
                     break;
                default:
                    s += String.format("%1$d/16", sixteenths);
                }
          }
          // A length under one sixteenth leaves nothing to print, so 0" is used instead.
          if(s.length() < 1) s = "0\"";
          // The sign goes back in front here, since the parts were built from the absolute value.
          if(value < 0f) return "-" + s;
          return s;
      }
      // Metric branch: format receives the raw float, so it needs exactly one float specifier.
      if(format != null) return String.format(format, value);
      return String.format("%.0f", value);
  }

  /**
   * Three labelled lines with each axis passed to formatDimension with a null format, so metric
   * axes print as whole numbers; a null vector gives an empty string.
   */
  public static String formatCoordinate(PVector vector, boolean imperial){
    if(vector == null) return "";
    return "X: " + formatDimension(vector.x, imperial, null)+
           "\nY: " + formatDimension(vector.y, imperial, null)+
           "\nZ: " + formatDimension(vector.z, imperial, null);		   
  } //formatCoordinate

  /**
   * Writes the plane's A, B and C coefficients as x, y and z terms with D as the constant, in the
   * form PLANE: Ax + By + Cz + D = 0, followed by its Axis field in brackets. Negative
   * coefficients keep their own minus after the plus signs. A null plane gives an empty string.
   */
  public static String formatPlaneEquation(lib3D.Plane3D plane){
    if(plane == null) return "";
         return "PLANE: " + String.valueOf(plane.A) + "x + "+
                        String.valueOf(plane.B) + "y + "+
                              String.valueOf(plane.C) + "z + "+
                                    String.valueOf(plane.D) + " = 0"+
                                         " [" + plane.Axis + "]";
  } //formatPlaneEquation(Plane3D)

  /**
   * Counts where each word starts, after whitespace or at the start, so "a b" and "a b " both
   * give 2.
   */
  public static int wordCount(String txt) {//method for calculating number of words in a string
    boolean prevCharIsSpace = true;
    boolean thisCharIsSpace = false;
    int wordCount = 0;
    for(int i = 0; i < txt.length(); ++i) {
      char c = txt.charAt(i);
      // isWhitespace catches tabs and line breaks, and isSpaceChar adds Unicode space separators
      // such as the no-break space, which isWhitespace excludes.
      thisCharIsSpace = Character.isWhitespace(c) || Character.isSpaceChar(c);
      if(!thisCharIsSpace && prevCharIsSpace) ++wordCount;
      prevCharIsSpace = thisCharIsSpace;
    }
    return wordCount;
  }

  /**
   * Divisors within Epsilon of zero return 0 instead of a huge or infinite quotient: safeDivide(1,
   * 0.000001f) is 0.
   */
  public static float safeDivide(float top, float bottom) {
    if(abs(bottom) > Epsilon) return top / bottom;
    return 0.0f;
  }

  /** Check if 2 values are equal (within tolerance).
   * <i>(Integer values)</i>
   * @iparam v1 value to compare
   * @iparam v2 value to compare to
   * @iparam tolerance tolerance used in comparison
   */
  public static boolean veryClose(int v1, int v2, int tolerance) {
    // Inclusive on both sides: veryClose(10, 12, 2) is true, veryClose(10, 13, 2) is false.
    if(v1 > v2 + tolerance) return false;
    if(v1 < v2 - tolerance) return false;
    return true;
  }

  /** Check if 2 floating point values are equal (within Epsilon value).
   * <i>(Float values)</i>
   * @iparam v1 value to compare
   * @iparam v2 value to compare to
   */
  public static boolean veryClose(float v1, float v2) {
    // The fixed tolerance is Epsilon, so values that differ by 0.00001 or less count as equal.
    if(v1 > v2 + Epsilon) return false;
    if(v1 < v2 - Epsilon) return false;
    return true;
  }

  /** Check if 2 floating point values are equal (within tolerance).
   * <i>(Float values)</i>
   * @iparam v1 value to compare
   * @iparam v2 value to compare to
   * @iparam tolerance tolerance used in comparison
   */
  public static boolean veryClose(float v1, float v2, float tolerance) {
    if(v1 > v2 + tolerance) return false;
    if(v1 < v2 - tolerance) return false;
    return true;
  }

  /** Constrain value within 2 limits.
   * All equal in second tuple means no limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return value constrained to limits
   */
  public static int constrainValue(int value, int minValue, int maxValue) {
    // Limits apply only when maxValue is above minValue; equal or reversed limits return value
    // unchanged, so constrainValue(5, 10, 0) is 5.
    if(maxValue > minValue) {
      if(value > maxValue) return maxValue;
      if(value < minValue) return minValue;
    }
    return value;
  }

  /** Constrain value within 2 limits.
   * All equal in second tuple means no limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return value constrained to limits
   */
  public static float constrainValue(float value, float minValue, float maxValue) {
    // Same rule as the int version: constrainValue(7.5f, 0f, 0f) returns 7.5f.
    if(maxValue > minValue) {
      if(value > maxValue) return maxValue;
      if(value < minValue) return minValue;
    }
    return value;
  }

  /** Wrap value within 2 limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return value wrapped to limits
   */
  public static int wrapValue(int value, int minValue, int maxValue) {
    while(value < minValue) value = maxValue - (minValue - value);
    while(value > maxValue) value = minValue + (value - maxValue);
    // Each loop pass moves the value by one span, maxValue minus minValue, until it lies inside
    // the limits: wrapValue(370, 0, 360) gives 10, and wrapValue(750, 0, 360) gives 390 and then
    // 30. maxValue must be above minValue for a pass to bring the value closer.
    return value;
  }

  /** Wrap value within 2 limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return value wrapped to limits
   */
  public static float wrapValue(float value, float minValue, float maxValue) {
    while(value < minValue) value = maxValue - (minValue - value);
    while(value > maxValue) value = minValue + (value - maxValue);
    // Float version with the same passes: wrapValue(-30f, 0f, 360f) gives 330.
    return value;
  }

  /** Test if value is within 2 limits.
   * All equal in second tuple means no limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return true if value is between limits
   */
  public static boolean isBetween(int value, int minValue, int maxValue) {
    // Inclusive limits; equal or reversed limits mean no limits, so isBetween(50, 10, 0) is true.
    if(maxValue > minValue) {
      if(value > maxValue) return false;
      if(value < minValue) return false;
    }
    return true;
  }

  /** Test if value is within 2 limits.
   * All equal in second tuple means no limits.
   * @iparam value input value
   * @iparam min lower limit
   * @iparam max upper limit
   * @return true if value is between limits
   */
  public static boolean isBetween(float value, float minValue, float maxValue) {
    // Widens both limits by Epsilon so values off a limit only by float error still count as
    // inside.
    if(maxValue > minValue) {
      if(value > maxValue + Epsilon) return false;
      if(value < minValue - Epsilon) return false;
    }
    return true;
  }

  /**
   * Same test with a caller-chosen margin: isBetween(10.4f, 0f, 10f, 0.5f) is true.
   */
  public static boolean isBetween(float value, float minValue, float maxValue, float tolerance) {
    if(maxValue > minValue) {
      if(value > maxValue + tolerance) return false;
      if(value < minValue - tolerance) return false;
    }
    return true;
  }

  /** Snap value to nearest value (rounding so, negative values snapped away from zero).
   * @iparam value value to snap
   * @iparam snapInterval Distance between snap points
   */
  public static int snapTo(int value, int snapInterval) {
    // Rounds to the nearest multiple, with halves going away from zero: snapTo(14, 10) is 10,
    // snapTo(15, 10) is 20, snapTo(-14, 10) is -10 and snapTo(-15, 10) is -20. An interval of 1 or
    // less returns the value as it is.
    if(snapInterval <= 1) return value;
    // The int cast truncates toward zero, so negative values subtract the half interval instead of
    // adding it; with the positive formula -16 would become -1.1 and truncate to -10 instead of
    // -20.
    if(value < -snapInterval / 2.0f) {
      return((int)((value - snapInterval / 2.0f) / snapInterval)) * snapInterval;
    }
    return((int)((value + snapInterval / 2.0f) / snapInterval)) * snapInterval;
  }

  /** Snap value to nearest value (rounding so, negative values snapped away from zero).
   * @iparam value value to snap
   * @iparam snapInterval Distance between snap points
   */
  public static float snapTo(float value, float snapInterval) {
    // Intervals below 0.000001 leave the value untouched; otherwise rounding follows the int
    // version, so snapTo(0.37f, 0.25f) gives 0.25f.
    if(snapInterval < 0.000001f) return value;
    if(value < -snapInterval / 2.0f) {
      return((int)((value - snapInterval / 2.0f) / snapInterval)) * snapInterval;
    }
    return((int)((value + snapInterval / 2.0f) / snapInterval)) * snapInterval;
  }
  
  /** Interpolate.
   * @param from First value
   * @param to Second value
   * @param t Interpolation parameter [0:1]
   * @return Interpolated value (based on input weighting)
   */
  public static float interpolate(float from, float to, float t){
    // Same formula as lerp, unclamped in t, so t = 2 doubles the step past to.
    return from + t*(to - from);
  } //interpolate

  // ----------------- VECTOR TEXT RENDERING UTILITIES -------------- //

  private float m_fFontXOffset = 0;
  /**
   * Glyph grid in normalised units. The X values are the horizontal stops every glyph uses and are
   * scaled by setVectorTextAspectRatio; the Y values run from the baseline at 0 to cap height at
   * 1, with fontYn2 and fontY12 reaching below and above for tails and brackets.
   */
  private float fontX00 = 0f;
  private float fontX03 = 0.30f;
  private float fontX04 = 0.40f;
  private float fontX05 = 0.50f;
  private float fontX07 = 0.70f;
  private float fontX10 = 1.00f;
  private float fontY00 = 0f;
  private float fontY03 = 0.25f;
  private float fontY04 = 0.40f;
  private float fontY05 = 0.50f;
  private float fontY06 = 0.60f;
  private float fontY07 = 0.75f;
  private float fontY10 = 1.00f;
  private float fontYn2 = -0.20f;
  private float fontY12 = 1.20f;
  /**
   * fontXSlant adds a small vertical shear in the vertex helpers that grows with height and with
   * distance from x = 0.5; fontYSlant is the horizontal italic shear about y = 0.5, set through
   * setVectorTextItalic.
   */
  private float fontXSlant = 0.15f;
  private float fontYSlant = 0.0f;
  /**
   * Size of the dots and of the insets used by punctuation and by the fallback box.
   */
  private float fontDot = 0.1f;
  /**
   * Multiplies every advance, in renderVectorText and getVectorTextWidth alike.
   */
  private float fontCharWidth = 1.2f;//normalised character advance
  private float fontWordSpacing = 0.8f;

  public float getFontCharWidth(){ return fontCharWidth; }
  /**
   * Clamped to 0.1..10; setFontWordSpacing, by contrast, takes any value.
   */
  public void setFontCharWidth(float charWidth){
    fontCharWidth = constrain(charWidth, 0.1f, 10f);
  }
  public float getFontWordSpacing(){ return fontWordSpacing; }
  public void setFontWordSpacing(float wordSpacing){ fontWordSpacing = wordSpacing; }
  /**
   * Restores every glyph stop, slant, dot size and spacing to the values the fields start with,
   * undoing aspect ratio and italic settings.
   */
  public void resetFontMetrics(){//restore default metrics
    fontX00 = 0f;
    fontX03 = 0.30f;
    fontX04 = 0.40f;
    fontX05 = 0.50f;
    fontX07 = 0.70f;
    fontX10 = 1.00f;
    fontY00 = 0f;
    fontY03 = 0.25f;
    fontY04 = 0.40f;
    fontY05 = 0.50f;
    fontY06 = 0.60f;
    fontY07 = 0.75f;
    fontY10 = 1.00f;
    fontYn2 = -0.20f;
    fontY12 = 1.20f;
    fontXSlant = 0.15f;
    fontYSlant = 0.0f;
    fontDot = 0.1f;
    fontCharWidth = 1.2f;//normalised character advance
    fontWordSpacing = 0.8f;
  } //resetFontMetrics
  
  /**
   * The x scale, as setVectorTextAspectRatio sets it: setVectorTextAspectRatio(2, ...) makes this
   * return 2.
   */
  public float getVectorTextAspectRatio(){ return fontX10; }
  /** Set the aspect ratio of the vector text font.
  *  1.0 is default, variations produce condensed or expanded effect
  * @param aspect the new aspect ratio
  * @param charWidth requested charcter width (normalised)
  * @param spaceWidth requested space width (normalised)
  */
  public void setVectorTextAspectRatio(float aspect, float charWidth, float spaceWidth){
      // fontX00 stays 0 and the other X stops scale with the clamped aspect, so aspect 2 puts
      // fontX07 at 1.4 and fontX10 at 2; the Y stops, dot size and slants are left alone.
      fontX00 = 0f;
            aspect = constrain(aspect, 0.1f, 10f);
      fontX03 = 0.30f * aspect;
      fontX04 = 0.40f * aspect;
      fontX05 = 0.50f * aspect;
      fontX07 = 0.70f * aspect;
      fontX10 = 1.00f * aspect;
      fontCharWidth = constrain(charWidth, 0.1f, 10f);//for normalised text width and letter separation
      fontWordSpacing = spaceWidth;//for text justification
  } //setVectorTextAspectRatio
  
    /**
     * The italic shear, clamped to -1..1 when set; renderVectorText adds its own temporary shear
     * on top for a form feed and puts this value back afterwards.
     */
    public float getVectorTextItalic(){ return fontYSlant; }
    public void setVectorTextItalic(float slant){
      fontYSlant = constrain(slant, -1f, 1f); 
  } //setVectorTextItalic
  
  /**
   * Must mirror the advances used in renderVectorText, or alignment in drawVectorText drifts. A
   * line break starts the width again, and maxWidth keeps the widest line. Example: "ii" with
   * fontCharWidth 1.2 gives 0.8*1.2*2 = 1.92.
   */
  public float getVectorTextWidth(String textString){
    float width = 0f;
    float advance = 0f;//set below
    float maxWidth = 0f;
    // Walks the string backwards; each line break closes the current line's width, so the result
    // is the widest line whatever the order.
    for(int i = textString.length()-1; i >= 0; --i){
      switch(textString.charAt(i)){
        case ' ': advance = fontWordSpacing; break;
        // Backspace and form feed are the bold and italic toggles in renderVectorText, and take no
        // width here either.
        case '\b'://backspace
        case '\f': advance = 0f; break;
        case '\n'://line feed
        case '\r': 
          if(maxWidth < width) maxWidth = width;
          width = 0f;
          advance = 0f; 
          break;
        // Narrow glyphs advance 0.8 and the dot-like ones 0.4, the same values renderVectorText
        // sets; every other character, the fallback box included, advances 1.
        case '!':
        case '1':
        case 'i':
        case 'I':
        case '[':
        case ']':
        case '{':
        case '}':
        case '\\':
        case'/':
          advance = 0.8f;
          break;
        case '.':
        case ',':
        case '`':
          advance = 0.4f;
          break;
        default:
          advance = 1f;
      } //switch
      width += advance*fontCharWidth;
    } //for each character
    if(maxWidth < width) maxWidth = width;
    return maxWidth;
  } //getVectorTextWidth
  
  /** Add vector text to the current Processing rendering canvas.
      If a string contains line breaks then multiple lines of
      text will be drawn sequentially.
      txtSize scales the text; its sign sets the direction of the y axis.
   */
  public void drawVectorText(String textString, int horzAlign, int vertAlign, float txtSize){
    PVector alignVector = new PVector();
    // The CR LF pair is tried first so it counts as one break rather than two; split also drops
    // trailing empty lines.
    String[] lines = textString.split("\r\n|\r|\n"); 
    // Lines sit 2 units apart and each is 1 unit tall, so n lines span 2n - 1 units: three lines
    // give 5.
    int equivalentLineCount = lines.length*2 - 1;
    // Scales x and z by the size's magnitude and y by the signed size, so a negative txtSize flips
    // only the vertical direction. This scale and the block translations below stay on the canvas
    // matrix after the method returns; only each line's horizontal offset is undone by pushMatrix
    // and popMatrix.
    m_pCanvas.scale(abs(txtSize), txtSize, abs(txtSize));
    //position text block to required reference/origin
    switch(vertAlign){
      // For three lines this moves by 5 * 0.5 - 1 = 1.5 units, so the lines span 1.5 to 2.5, -0.5
      // to 0.5 and -2.5 to -1.5, centring the block on the origin.
      case CENTER: 
        m_pCanvas.translate(0f, equivalentLineCount*0.5f - 1f, 0f);
        alignVector.y = -0.5f; 
        break;
      // Shifts by -1 so the first line's cap height, y = 1, lands on the origin.
      case TOP: m_pCanvas.translate(0f, -1f, 0f); break;
      // For three lines this shifts by 4, which puts the last line's baseline on the origin after
      // the two line steps of -2.
      case BOTTOM: m_pCanvas.translate(0f, equivalentLineCount-1f, 0f); break;
      default: break;
    } //switch
    // normalize lineweight for scaling, as drawText3D does
    float lineWeight = m_pCanvas.strokeWeight;
    // The canvas scale also scales line width, so the stroke is divided by the size first: weight
    // 2 at size 20 is set to 0.1 and draws about 2 units wide.
    m_pCanvas.strokeWeight(lineWeight / abs(txtSize));
    //draw each line of text with required alignment
    for(int i = 0; i < lines.length; ++i){
      // Trimmed before measuring, so leading or trailing spaces do not shift centred or
      // right-aligned lines.
      String txtStr = lines[i].trim();
      float txtWidth = getVectorTextWidth(txtStr);
      //get appropriate offsets
      alignVector.set(0f, 0f, 0f);
      // Offsets the line by its measured width: CENTER by half, RIGHT by all of it, and LEFT or
      // any other code not at all.
      switch(horzAlign){
        case CENTER: alignVector.x = -txtWidth*0.5f; break;
        case RIGHT: alignVector.x = -txtWidth; break;
        case LEFT: break;
      }
      m_pCanvas.pushMatrix();
      // Skips the translate when there is no offset to apply.
      if(alignVector.mag() > Epsilon) m_pCanvas.translate(alignVector.x, alignVector.y, alignVector.z);
      renderVectorText(txtStr);
      m_pCanvas.popMatrix();
      // Steps two glyph units toward negative y for the next line; unlike the alignment offset
      // this step stays in effect for the following lines.
      m_pCanvas.translate(0f, -2f, 0f);
    }
    // Puts back the stroke weight read before the scale was applied.
    m_pCanvas.strokeWeight(lineWeight);
  } //drawVectorText  

  /**
   * Maps a glyph-grid point to the canvas: x moves by the pen offset of the characters already
   * drawn and by the italic shear fontYSlant*(y - 0.5), and y gets the fontXSlant shear. With
   * default slants a point at (1, 1) has its y grow by 0.075.
   */
  protected void addVectorTextVertex(float x, float y){
    m_pCanvas.vertex(x + m_fFontXOffset + fontYSlant*(y-0.5f), y + fontXSlant*y*(x-0.5f));
  } //addVectorTextVertex

/**
 * Takes x, y pairs and applies the same transform as addVectorTextVertex, so the two must be kept
 * in step; with an odd count the last value is ignored because the loop stops before len.
 */
protected void addVectorTextVertices(float ... vertexList){  
   int len = vertexList.length-1;
   for(int i = 0; i < len; i += 2){
     float x = vertexList[i]; float y = vertexList[i+1];
     m_pCanvas.vertex(x + m_fFontXOffset + fontYSlant*(y-0.5f), y + fontXSlant*y*(x-0.5f));
    }
  } //addVectorTextVertices

    /**
     * Draws one line of text at the current origin, each character as its own shape begun with
     * LINE_STRIP and ended after its case. Control characters change state instead of drawing, and
     * m_fFontXOffset carries the pen forward. The caller's slants, fill flag and stroke weight are
     * put back at the end.
     */
    protected void renderVectorText(String textString){
    int len = textString.length();
    // Slants are saved because the form feed toggle edits the fields in place.
    float storedXSlant = fontXSlant;
    float storedYSlant = fontYSlant;
    float italicOffset = 0.0f;//for temporary italic controls (0.0 for NO offset)
    // The pen starts at zero for each call, so every line begins at the current origin.
    m_fFontXOffset = 0;
    float lineWeight = m_pCanvas.strokeWeight;
    boolean fillState = m_pCanvas.fill;
    // Outlines only: noFill keeps closed strips such as O from being filled; the original fill
    // flag is written back directly at the end.
    m_pCanvas.noFill();
    for(int i = 0; i < len; ++i){
      m_pCanvas.beginShape(LINE_STRIP);
        // Default advance is 1; narrow glyphs override it, and each override must match
        // getVectorTextWidth.
        float advance = 1f;//advance for next character
        switch(textString.charAt(i)){
          case ' ': advance = fontWordSpacing; break;
          case '\b'://backspace toggles bold
            // Compares against 1.9 times the base weight instead of 2 to allow for float error:
            // with base 1 the first backspace sets 2 and the next restores 1.
            if(m_pCanvas.strokeWeight < lineWeight * 1.9f) m_pCanvas.strokeWeight(lineWeight * 2f);
            else m_pCanvas.strokeWeight(lineWeight);
            advance = 0f;
            break;
          case '\f'://form feed toggles italic
            // The first '\f' adds 0.15 to fontYSlant and zeroes fontXSlant. The second restores
            // both slants.
            if(veryClose(italicOffset, 0f)){ italicOffset = 0.15f; fontXSlant = 0.0f;}
            else{ fontXSlant = storedXSlant; fontYSlant = storedYSlant; italicOffset = 0.0f;}
            // Runs in both branches; after a restore italicOffset is 0, so it adds nothing to the
            // restored slant.
            fontYSlant += italicOffset;
            advance = 0f;
            break;
          case '/': 
               addVectorTextVertex(fontX07, fontY12);
               addVectorTextVertex(fontX00, fontYn2);
               advance = 0.8f;
               break;
          case '\\': 
               addVectorTextVertex(fontX00, fontY12);
               addVectorTextVertex(fontX07, fontYn2);
               advance = 0.8f;
               break;
            case '@': 
               addVectorTextVertex(fontX10, fontY00);
               addVectorTextVertex(fontX03, fontY00);
               addVectorTextVertex(fontX00, fontY03);
               addVectorTextVertex(fontX00, fontY07);
               addVectorTextVertex(fontX03, fontY10);
               addVectorTextVertex(fontX07, fontY10);
               addVectorTextVertex(fontX10, fontY07);
               addVectorTextVertex(fontX10, fontY03);
               addVectorTextVertex(fontX05, fontY03);
               addVectorTextVertex(fontX03, fontY05);
               addVectorTextVertex(fontX05, fontY07);
               addVectorTextVertex(fontX07, fontY07);
               addVectorTextVertex(fontX07, fontY03);
               break; 
            // The strip ends on a diagonal from lower left to upper right across the oval.
            case '0':
              addVectorTextVertices(
                fontX00, fontY03,//5
                fontX00, fontY07,//6
                fontX03, fontY10,//7
                fontX07, fontY10,//8
                fontX10, fontY07,//9
                fontX10, fontY03,//10
                fontX07, fontY00,//2
                fontX03, fontY00,//1
                fontX00, fontY03,//5
                fontX10, fontY07//9
              );
              break;
            case '1':
              float mid = (fontX00+fontX07)*0.5f;
              addVectorTextVertices(
                fontX00, fontY00, fontX07, fontY00,//1.2
                mid, fontY00, mid, fontY10,//2.8
                fontX00, fontY07//3
              );
              advance = 0.8f;
              break;
            case '2':
              addVectorTextVertices(
                fontX00, fontY07,//3
                fontX03, fontY10,//7
                fontX07, fontY10,//8
                fontX10, fontY07,//9
                fontX00, fontY00,//3
                fontX10, fontY00//4
              );
              break;
            case '3':
              addVectorTextVertices(
                fontX00, fontY07,//3
                fontX03, fontY10,//7
                fontX07, fontY10,//8
                fontX10, fontY07,//9
                fontX07, fontY05,//8
                fontX03, fontY05,//7
                fontX07, fontY05,//8
                fontX10, fontY03,//9
                fontX07, fontY00,//2
                fontX03, fontY00,//1
                fontX00, fontY03//3
              );
              break;
            case '4':
              addVectorTextVertices(
                fontX07, fontY10,//8
                fontX00, fontY03,//3
                fontX10, fontY03,//4
                fontX07, fontY03,//5
                fontX07, fontY05,//6
                fontX07, fontY00//2
              );
              break;
            case '5':
              addVectorTextVertices(
                fontX10-fontDot, fontY10,//8
                fontX00, fontY10,//7
                fontX00, fontY06,//6
                fontX07, fontY06,//5
                fontX10, fontY03,//9
                fontX07, fontY00,//2
                fontX03, fontY00,//1
                fontX00, fontY03//3
              );
              break;
            case '6':
              addVectorTextVertices(
                fontX10-fontDot, fontY10-fontDot,//8
                fontX07, fontY10,//8
                fontX03, fontY10,//7
                fontX00, fontY07,//3
                fontX00, fontY03,//3
                fontX03, fontY00,//1
                fontX07, fontY00,//2
                fontX10, fontY03,//9
                fontX07, fontY06,//6
                fontX03, fontY06,//4
                fontX00, fontY03//3
              );
              break;
            case '7':
              addVectorTextVertices(
                fontX00, fontY07,//5
                fontX00, fontY10,//7
                fontX10, fontY10,//8
                fontX03, fontY00//1
              );
              break;
            case '8':
              addVectorTextVertices(
                fontX03, fontY00,//1
                fontX00, fontY03,//3
                fontX03, fontY05,//7
                fontX07, fontY05,//8
                fontX10, fontY07,//9
                fontX07, fontY10,//8
                fontX03, fontY10,//7
                fontX00, fontY07,//3
                fontX03, fontY05,//7
                fontX07, fontY05,//8
                fontX10, fontY03,//9
                fontX07, fontY00,//2
                fontX03, fontY00//1
              );
              break;
              case '9': 
                 addVectorTextVertices(                
                      fontX00+fontDot, fontY00+fontDot,//8
                      fontX03, fontY00,//1
                      fontX07, fontY00,//2
                      fontX10, fontY03,//9
                      fontX10, fontY07,//9
                      fontX07, fontY10,//8
                      fontX03, fontY10,//7
                      fontX00, fontY07,//3
                      fontX03, fontY04,//7
                      fontX07, fontY04,//8
                      fontX10, fontY07//9
                 );
              break;
          case ':': 
            addVectorTextVertex(fontX03, fontY06);
            addVectorTextVertex(fontX03, fontY06 - fontDot);
            addVectorTextVertex(fontX05, fontY06 - fontDot);
            addVectorTextVertex(fontX05, fontY06);
            addVectorTextVertex(fontX03, fontY06);
            // endShape and a fresh beginShape lift the pen, so the two dots of the colon are
            // separate strips; the endShape after the switch closes the second one.
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX03, fontY00 + fontDot);
            addVectorTextVertex(fontX05, fontY00 + fontDot);
            addVectorTextVertex(fontX05, fontY00);
            addVectorTextVertex(fontX03, fontY00);
            break;
          case ';': 
            addVectorTextVertex(fontX03, fontY06);
            addVectorTextVertex(fontX03, fontY06 - fontDot);
            addVectorTextVertex(fontX05, fontY06 - fontDot);
            addVectorTextVertex(fontX05, fontY06);
            addVectorTextVertex(fontX03, fontY06);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX05, fontY00);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX03, fontY00 + fontDot);
            addVectorTextVertex(fontX05, fontY00 + fontDot);
            addVectorTextVertex(fontX05, fontY00);
            addVectorTextVertex(fontX03, fontYn2);
            break;
          case '!': 
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX03, fontY03);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            addVectorTextVertex(fontX03-fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX03+fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX03+fontDot, fontY00);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            advance = 0.8f;
            break;
          case '#': 
            addVectorTextVertex(fontX05-fontDot, fontY10);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            m_pCanvas.endShape();
            // After the first slash the shape switches to LINES, where each vertex pair is a
            // separate segment: the second slash and the two bars.
            m_pCanvas.beginShape(LINES);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX05, fontY00);
            addVectorTextVertex(fontX00, fontY06);
            addVectorTextVertex(fontX10, fontY06);
            addVectorTextVertex(fontX00, fontY04);
            addVectorTextVertex(fontX10, fontY04);
            break;
          case '$': 
            addVectorTextVertex(fontX10-fontDot, fontY07);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX00+fontDot, fontY07);
            addVectorTextVertex(fontX03, fontY05);
            addVectorTextVertex(fontX07, fontY05);
            addVectorTextVertex(fontX10-fontDot, fontY03);
            addVectorTextVertex(fontX07, fontY00);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX00+fontDot, fontY03);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX05, fontY12);
            addVectorTextVertex(fontX05, fontYn2);
            break;
          case '%': 
            addVectorTextVertex(fontX03-fontDot, fontY10);
            addVectorTextVertex(fontX05-fontDot, fontY10);
            addVectorTextVertex(fontX05-fontDot, fontY07);
            addVectorTextVertex(fontX03-fontDot, fontY07);
            addVectorTextVertex(fontX03-fontDot, fontY10);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX07+fontDot, fontY10);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX05+fontDot, fontY00);
            addVectorTextVertex(fontX05+fontDot, fontY03);
            addVectorTextVertex(fontX07+fontDot, fontY03);
            addVectorTextVertex(fontX07+fontDot, fontY00);
            addVectorTextVertex(fontX05+fontDot, fontY00);
            break;
          case '&': 
            addVectorTextVertex(fontX10, fontY00);
            addVectorTextVertex(fontX00, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX05, fontY10);
            addVectorTextVertex(fontX07, fontY07);
            addVectorTextVertex(fontX00, fontY03);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX10, fontY05);
            break;
          case '\'': 
            addVectorTextVertex(fontX03-fontDot, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            break;
          case '[': 
            addVectorTextVertex(fontX05, fontYn2);
            addVectorTextVertex(fontX00+fontDot, fontYn2);
            addVectorTextVertex(fontX00+fontDot, fontY12);
            addVectorTextVertex(fontX05, fontY12);
            advance = 0.8f;
            break;
          case ']': 
            addVectorTextVertex(fontX00, fontYn2);
            addVectorTextVertex(fontX04, fontYn2);
            addVectorTextVertex(fontX04, fontY12);
            addVectorTextVertex(fontX00, fontY12);
            advance = 0.8f;
            break;
          case '<': 
            addVectorTextVertex(fontX10, fontY00+fontDot);
            addVectorTextVertex(fontX03, fontY05);
            addVectorTextVertex(fontX10, fontY10-fontDot);
            break;
          case '>': 
            addVectorTextVertex(fontX00, fontY00+fontDot);
            addVectorTextVertex(fontX07, fontY05);
            addVectorTextVertex(fontX00, fontY10-fontDot);
            break;
          case '^': 
            addVectorTextVertex(fontX03, fontY07);
            addVectorTextVertex(fontX05, fontY10);
            addVectorTextVertex(fontX07, fontY07);
            break;
          case ',': 
            // The comma's tail ends where the dot's outline starts, so falling through continues
            // the same strip without a gap.
            addVectorTextVertex(fontX00+fontDot, fontYn2);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            //falls through to draw the dot
          case '.': 
            addVectorTextVertex(fontX03-fontDot, fontY00);
            addVectorTextVertex(fontX00+fontDot, fontY00);
            addVectorTextVertex(fontX00+fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX03-fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            advance = 0.4f;
            break;
          case '`': 
            addVectorTextVertex(fontX00, fontY10);
            addVectorTextVertex(fontX00+fontDot+fontDot, fontY10);
            addVectorTextVertex(fontX00+fontDot+fontDot, fontY10-fontDot-fontDot);
            addVectorTextVertex(fontX00, fontY10-fontDot-fontDot);
            addVectorTextVertex(fontX00, fontY10);
            advance = 0.4f;
            break;
          case '+': 
            addVectorTextVertex(fontX03-fontDot, fontY05);
            addVectorTextVertex(fontX07+fontDot, fontY05);
            addVectorTextVertex(fontX05, fontY05);
            addVectorTextVertex(fontX05, fontY03);
            addVectorTextVertex(fontX05, fontY07);
            break;
          case '-': 
            addVectorTextVertex(fontX03-fontDot, fontY05);
            addVectorTextVertex(fontX07+fontDot, fontY05);
            break;
          case '=': 
            addVectorTextVertex(fontX00+fontDot, fontY06);
            addVectorTextVertex(fontX10-fontDot, fontY06);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX00+fontDot, fontY04);
            addVectorTextVertex(fontX10-fontDot, fontY04);
            break;
          case '*': 
            addVectorTextVertex(fontX03, fontY05);
            addVectorTextVertex(fontX07, fontY05);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINES);
            addVectorTextVertex(fontX03, fontY03);
            addVectorTextVertex(fontX07, fontY07);
            addVectorTextVertex(fontX03, fontY07);
            addVectorTextVertex(fontX07, fontY03);
            addVectorTextVertex(fontX05, fontY07);
            addVectorTextVertex(fontX05, fontY03);
            break;
          case '(': 
            addVectorTextVertex(fontX07, fontYn2);
            addVectorTextVertex(fontX03, fontY03);
            addVectorTextVertex(fontX03, fontY07);
            addVectorTextVertex(fontX07, fontY12);
            break;
          case ')': 
            addVectorTextVertex(fontX03, fontYn2);
            addVectorTextVertex(fontX07, fontY03);
            addVectorTextVertex(fontX07, fontY07);
            addVectorTextVertex(fontX03, fontY12);
            
            break;
          case '?': 
            addVectorTextVertex(fontX00, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX10, fontY07);
            addVectorTextVertex(fontX10, fontY06);
            addVectorTextVertex(fontX05, fontY06);
            addVectorTextVertex(fontX05, fontY03);
            m_pCanvas.endShape();
            m_pCanvas.beginShape(LINE_STRIP);
            addVectorTextVertex(fontX05-fontDot, fontY00);
            addVectorTextVertex(fontX05-fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX05+fontDot, fontY00 + fontDot);
            addVectorTextVertex(fontX05+fontDot, fontY00);
            addVectorTextVertex(fontX05-fontDot, fontY00);
            break;
          case '"': 
            addVectorTextVertex(fontX03-fontDot, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX05, fontY10);
            addVectorTextVertex(fontX05-fontDot, fontY07);
            break;
          case '~': 
            addVectorTextVertex(fontX00+fontDot, fontY05);
            addVectorTextVertex(fontX03, fontY07);
            addVectorTextVertex(fontX07, fontY05);
            addVectorTextVertex(fontX10-fontDot, fontY07);
            break;
          case '{': 
            addVectorTextVertex(fontX05, fontYn2);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX03, fontY04);
            addVectorTextVertex(fontX00, fontY05);
            addVectorTextVertex(fontX03, fontY06);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX05, fontY12);
            advance = 0.8f;
            break;
          case '}': 
            addVectorTextVertex(fontX00, fontYn2);
            addVectorTextVertex(fontX03-fontDot, fontY00);
            addVectorTextVertex(fontX03-fontDot, fontY04);
            addVectorTextVertex(fontX05, fontY05);
            addVectorTextVertex(fontX03-fontDot, fontY06);
            addVectorTextVertex(fontX03-fontDot, fontY10);
            addVectorTextVertex(fontX00, fontY12);
            advance = 0.8f;
            break;
          case '|': 
            addVectorTextVertex(fontX05, fontY00);
            addVectorTextVertex(fontX05, fontY10);
            break;
          case 'L': 
          case 'l': 
            addVectorTextVertex(fontX10,fontY00);
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            break;
          case 'P': 
          case 'p': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX07,fontY10);
            addVectorTextVertex(fontX10, fontY07);
            addVectorTextVertex(fontX07,fontY05);
            addVectorTextVertex(fontX00,fontY05);
            break;
          case 'R': 
          case 'r': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX07,fontY10);
            addVectorTextVertex(fontX10, fontY07);
            addVectorTextVertex(fontX07, fontY05);
            addVectorTextVertex(fontX00,fontY05);
            addVectorTextVertex(fontX10,fontY00);
            break;
          case 'Q': 
          case 'q': 
            addVectorTextVertex(fontX05,fontY05);
            addVectorTextVertex(fontX10,fontY00);
            addVectorTextVertex(fontX03,fontY00);
            addVectorTextVertex(fontX00, fontY03);
            addVectorTextVertex(fontX00, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX10, fontY07);
            addVectorTextVertex(fontX10, fontY00);
            break;
          case 'O': 
          case 'o': 
            addVectorTextVertex(fontX03,fontY00);
            addVectorTextVertex(fontX00, fontY03);
            addVectorTextVertex(fontX00, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX10, fontY07);
            addVectorTextVertex(fontX10, fontY03);
            addVectorTextVertex(fontX07, fontY00);
            addVectorTextVertex(fontX03, fontY00);
            break;
          case 'N': 
          case 'n': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX10,fontY00);
            addVectorTextVertex(fontX10,fontY10);
            break;
          case 'M': 
          case 'm': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX05,fontY05);
            addVectorTextVertex(fontX10,fontY10);
            addVectorTextVertex(fontX10,fontY00);
            break;
          case 'K': 
          case 'k': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX00,fontY05);
            addVectorTextVertex(fontX10,fontY10);
            addVectorTextVertex(fontX00,fontY05);
            addVectorTextVertex(fontX10,fontY00);
            break;
          case 'J': 
          case 'j': 
            addVectorTextVertex(fontX00,fontY05);
            addVectorTextVertex(fontX00,fontY03);
            addVectorTextVertex(fontX03,fontY00);
            addVectorTextVertex(fontX07, fontY00);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX10, fontY10);
            addVectorTextVertex(fontX00, fontY10);
            
            break;
          case 'I': 
          case 'i': 
            mid = (fontX00+fontX07)*0.5f;
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX07, fontY00);
            addVectorTextVertex(mid, fontY00);
            addVectorTextVertex(mid, fontY10);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX00, fontY10);
            advance = 0.8f;
            break;
          case 'H': 
          case 'h': 
            addVectorTextVertex(fontX00,fontY00);
            addVectorTextVertex(fontX00,fontY10);
            addVectorTextVertex(fontX00,fontY05);
            addVectorTextVertex(fontX10,fontY05);
            addVectorTextVertex(fontX10,fontY10);
            addVectorTextVertex(fontX10,fontY00);
              break;
          case 'G': 
          case 'g': 
            addVectorTextVertex(fontX03, fontY05);
            addVectorTextVertex(fontX10, fontY05);
            addVectorTextVertex(fontX10, fontY03);
            addVectorTextVertex(fontX07, fontY00);
            addVectorTextVertex(fontX03, fontY00);
            addVectorTextVertex(fontX00, fontY03);
            addVectorTextVertex(fontX00, fontY07);
            addVectorTextVertex(fontX03, fontY10);
            addVectorTextVertex(fontX07, fontY10);
            addVectorTextVertex(fontX10, fontY07);
              break;
          case 'F': 
          case 'f': 
              addVectorTextVertex(fontX00, fontY00);
              addVectorTextVertex(fontX00, fontY05);
              addVectorTextVertex(fontX07, fontY05);
              addVectorTextVertex(fontX00, fontY05);
              addVectorTextVertex(fontX00, fontY10);
              addVectorTextVertex(fontX10, fontY10);
              break;
            case 'E': 
            case 'e': 
              addVectorTextVertex(fontX10, fontY00);
              addVectorTextVertex(fontX00, fontY00);
              addVectorTextVertex(fontX00, fontY05);
              addVectorTextVertex(fontX07, fontY05);
              addVectorTextVertex(fontX00, fontY05);
              addVectorTextVertex(fontX00, fontY10);
              addVectorTextVertex(fontX10, fontY10);
              break;
            case 'D': 
            case 'd': 
              addVectorTextVertex(fontX00, fontY00);
              addVectorTextVertex(fontX00, fontY10);
              addVectorTextVertex(fontX07, fontY10);
              addVectorTextVertex(fontX10, fontY07);
              addVectorTextVertex(fontX10, fontY03);
              addVectorTextVertex(fontX07, fontY00);
              addVectorTextVertex(fontX00, fontY00);
              break;
            case 'C': 
            case 'c': 
              addVectorTextVertex(fontX10, fontY03);
              addVectorTextVertex(fontX07, fontY00);
              addVectorTextVertex(fontX03, fontY00);
              addVectorTextVertex(fontX00, fontY03);
              addVectorTextVertex(fontX00, fontY07);
              addVectorTextVertex(fontX03, fontY10);
              addVectorTextVertex(fontX07, fontY10);
              addVectorTextVertex(fontX10, fontY07);
              break;
            case 'B': 
            case 'b': 
              addVectorTextVertex(fontX00, fontY00);
              addVectorTextVertex(fontX00, fontY10);
              addVectorTextVertex(fontX07, fontY10);
              addVectorTextVertex(fontX10, fontY07);
              addVectorTextVertex(fontX07, fontY05);
              addVectorTextVertex(fontX00, fontY05);
              addVectorTextVertex(fontX07, fontY05);
              addVectorTextVertex(fontX10, fontY03);
              addVectorTextVertex(fontX07, fontY00);
              addVectorTextVertex(fontX00, fontY00);
              break;
            case 'A': 
            case 'a': 
              addVectorTextVertex(fontX00,fontY00);
              addVectorTextVertex(fontX00,fontY07);
              addVectorTextVertex(fontX03, fontY10);
              addVectorTextVertex(fontX07, fontY10);
              addVectorTextVertex(fontX10, fontY07);
              addVectorTextVertex(fontX10,fontY00);
              addVectorTextVertex(fontX10,fontY05);
              addVectorTextVertex(fontX00,fontY05);
              break;
            case 'Z': 
            case 'z': 
              addVectorTextVertex(fontX00,fontY10);
              addVectorTextVertex(fontX10,fontY10);
              addVectorTextVertex(fontX00,fontY00);
              addVectorTextVertex(fontX10,fontY00);
              break;
            case 'Y': 
            case 'y': 
              addVectorTextVertex(fontX00,fontY10);
              addVectorTextVertex(fontX05,fontY05);
              addVectorTextVertex(fontX05,fontY00);
              addVectorTextVertex(fontX05,fontY05);
              addVectorTextVertex(fontX10,fontY10);
              break;
            case 'X': 
            case 'x': 
              addVectorTextVertex(fontX00,fontY00);
              addVectorTextVertex(fontX10,fontY10);
              // Breaking the strip here lets the second diagonal start at the opposite corner
              // instead of joining the first.
              m_pCanvas.endShape();
              m_pCanvas.beginShape(LINE_STRIP);
              addVectorTextVertex(fontX00,fontY10);
              addVectorTextVertex(fontX10,fontY00);
              break;
            case 'W': 
            case 'w': 
              addVectorTextVertex(fontX00,fontY10);
              // W uses two computed stops for its lower points, 0.15 and 0.85 of the width at
              // default aspect.
              addVectorTextVertex(fontX03*0.5f, fontY00);
              addVectorTextVertex(fontX05,fontY05);
              addVectorTextVertex((fontX07+fontX10)*0.5f, fontY00);
              addVectorTextVertex(fontX10,fontY10);
              break;
            case 'V': 
            case 'v': 
              addVectorTextVertex(fontX00,fontY10);
              addVectorTextVertex(fontX05,fontY00);
              addVectorTextVertex(fontX10,fontY10);
              break;
            case 'U': 
            case 'u': 
              addVectorTextVertex(fontX00,fontY10);
              addVectorTextVertex(fontX00,fontY03);
              addVectorTextVertex(fontX03,fontY00);
              addVectorTextVertex(fontX07, fontY00);
              addVectorTextVertex(fontX10, fontY03);
              addVectorTextVertex(fontX10, fontY10);            
              break;
            case 'T': 
            case 't': 
              addVectorTextVertex(fontX05, fontY00);
              addVectorTextVertex(fontX05, fontY10);
              addVectorTextVertex(fontX10, fontY10);
              addVectorTextVertex(fontX00, fontY10);
              
            break;
            case 'S': 
            case 's': 
              addVectorTextVertex(fontX10, fontY07);
              addVectorTextVertex(fontX07, fontY10);
              addVectorTextVertex(fontX03, fontY10);
              addVectorTextVertex(fontX00, fontY07);
              addVectorTextVertex(fontX03, fontY05);
              addVectorTextVertex(fontX07, fontY05);
              addVectorTextVertex(fontX10, fontY03);
              addVectorTextVertex(fontX07, fontY00);
              addVectorTextVertex(fontX03, fontY00);
              addVectorTextVertex(fontX00, fontY03);
              break;
          case '_': 
            addVectorTextVertex(fontX00, fontY00);
            addVectorTextVertex(fontX10, fontY00);
            break;
          // Any character without a glyph, tab and newline included, is drawn as a box inset by
          // fontDot on all sides and advances a full unit.
          default://unsupported character: draw a box
            addVectorTextVertices(
              fontX00+fontDot, fontY00+fontDot,//2
              fontX00+fontDot, fontY10-fontDot,//3
              fontX10-fontDot, fontY10-fontDot,//4
              fontX10-fontDot, fontY00+fontDot,//1
              fontX00+fontDot, fontY00+fontDot//2
            );
        }//end case
        // Closes each character's shape, including the empty ones begun for spaces and toggles.
        m_pCanvas.endShape();
        // The pen advances by the character's advance times fontCharWidth; with defaults a space
        // moves 0.8 * 1.2 = 0.96.
        m_fFontXOffset += advance*fontCharWidth;
    } //for
    // Assigns the fill flag directly rather than calling fill(), so the fill colour is untouched
    // and only the on or off state returns.
    m_pCanvas.fill = fillState;
    m_pCanvas.strokeWeight(lineWeight);
    // Undoes any italic a form feed left on at the end of the string, so the toggle never carries
    // into the next call.
    fontXSlant = storedXSlant;
    fontYSlant = storedYSlant;
  } //renderVectorText
  
}//end class
