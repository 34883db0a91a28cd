import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventListener;
import java.util.HashMap;
import processing.core.PVector;

public class lib3D extends libVars {
    // ------------------------------------------------------------------------------------------------------------
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
    public final View3D View = new View3D();
    // ------------------------------------------------------------------------------------------------------------
    public interface IGeometry {
        public boolean isVisible();
        public void setVisible(boolean bVis);
        public boolean isSelectable();
        public void setSelectable(boolean bSel);
        public lib3D.IGeometry getParent();
        public void setParent(lib3D.IGeometry objPar);
        public int getColor();
        public void setColor(int iCol);
        public boolean isTransparent();
        public int getElementType();
        public void setElementType(int iElemType);
        public boolean isPlanar();
        public PVector getSurfaceNormal(PVector pRefPnt);
        public PVector getGeometricCenter(PVector pRefPnt);
        public BoundingBox3D getExtents();
        public void update(boolean bRebuild);
        public void moveBy(float fOffsetX, float fOffsetY, float fOffsetZ);
        public void scaleBy(float fFactorX, float fFactorY, float fFactorZ);
        public void scaleBy(float fFactor);
        public void rescale(PVector pRefPntA, PVector pRefPntB, PVector pRescalePntMin, PVector pRescalePntMax);
        public void transform(Transform3D xForm);
        public int intersect(lib3D.HitTestRay3D ray);
        public int select(lib3D.HitTestRay3D ray);
        public boolean draw(RENDER_MODE Mode, RENDER_COLOR tColor);
        public void clear();
    }
    // ------------------------------------------------------------------------------------------------------------
    public interface IGeometryEventListener extends EventListener {
        public void handleUpdate(lib3D.IGeometry pSubject, boolean bRedrawOnly);
    }
    // ------------------------------------------------------------------------------------------------------------
    // text
    // ------------------------------------------------------------------------------------------------------------
    // draw text in 3D centered in the model
    // use with canvas transform or matrix applied
    public void drawText3D(String txt, float locX, float locY, float locZ,
            float fAzimuth, float fAltitude, int iHorzAlign, int iVertAlign, boolean bFaceCamera) {

        float txtSize = getDimensionTextSizeInModelUnits();

        // if perspective view adjust text size by the view distance
        if (View.isPerspectiveView() && DisplaySettings.getDimensionTextReadbility()) {
            // Makes text further from the camera larger in perspective view so it keeps a readable
            // size.
            float fDistanceModifier = View.getViewDistanceModifier(new PVector(locX, locY, locZ));
            txtSize *= fDistanceModifier;
        }

        // The width is held in model units for now and changed to glyph units before alignment is
        // worked out.
        float txtWidth = txtSize * getVectorTextWidth(txt);
        float txtSizeX = txtSize;
        float txtSizeY = txtSize;
        float xRotate = 0.0f;
        float zRotate = 0.0f;

        // Every transform below lives inside this push/pop pair, so the caller's matrix is
        // unchanged afterwards.
        m_pCanvas.pushMatrix();
        // translate to the location in model units
        // we are expecting the canvas to be setup for working in model
        // units
        m_pCanvas.translate(locX, locY, locZ);

        // Camera looking almost straight along the text from behind (azimuth near ±PI, altitude
        // steeper than 1.22 rad, about 70 degrees): mirror X and turn half a turn about Z so the
        // text does not read backwards.
        if ((veryClose((float) Math.abs(fAzimuth), PI, 0.001f)) && (Math.abs(fAltitude) > 1.22f)) {
            txtSizeX = -txtSizeX;
            zRotate = PI;
        }

        // rotate azimuth
        if (!veryClose(fAzimuth, 0.0f)) {
            m_pCanvas.rotateZ(fAzimuth);
        }

        // normalize altitude
        if (Math.abs(fAltitude) > HALF_PI + 0.001f) {
            // An altitude past ±HALF_PI points the other way; adding PI and wrapping brings it
            // back into the half-plane facing forward, e.g. 2.0 becomes 2.0 + PI, which wraps to
            // about -1.14.
            fAltitude += PI;
            fAltitude = wrapAngleAtPI(fAltitude);
        }

        // rotate altitude
        if (!veryClose(fAltitude, 0.0f)) {
            m_pCanvas.rotateY(-fAltitude);
        }

        if (bFaceCamera) {
            // Within 0.3 rad of vertical the text lies nearly flat, so it is turned about X by the
            // gap between the camera azimuth and the text azimuth, and X is mirrored to keep the
            // reading order.
            if (veryClose((float) Math.abs(fAltitude), HALF_PI, 0.3f)) {
                // planar to slanted plane

                // make text flip the right way
                xRotate = -fAzimuth + View.getCameraAzimuth();
                txtSizeX = -txtSizeX;
            } else {
                // normalize sign
                float diff = wrapAngleAtPI(fAzimuth - View.getCameraAzimuth());

                // now based on camera altitude we need flip the text to
                // keep up-right
                float cameraAltitude = View.getCameraAltitude();

                // apply fix for horizontal text
                if (veryClose(cameraAltitude, 0.0f, 0.785f)) {
                    float angle = PI
                            * map(cameraAltitude, -0.785f, 0.785f, 0.0f, 1.0f);

                    if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                        xRotate = PI + angle;
                    } else {
                        xRotate = PI - angle;
                    }
                } else {
                    // apply fix for inverted text
                    if (veryClose((float) Math.abs(cameraAltitude), PI, 0.785f)) {
                        float angle;

                        if (cameraAltitude < 0.0f) {
                            angle = HALF_PI
                                    * map(cameraAltitude, -PI,
                                            -2.3566f, 1.0f, 0.0f);
                        } else {
                            angle = HALF_PI
                                    * map(cameraAltitude, 2.3566f, PI,
                                            0.0f, 1.0f);
                            // On the positive side the text would come out mirrored top to bottom,
                            // so Y is negated as well.
                            txtSizeY = -txtSizeY;
                        }

                        // apply fix for text camera pointing at text
                        if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                            xRotate = PI - angle;
                        } else {
                            xRotate = PI + angle;
                        }
                    } else {
                        // if down don't flip up
                        if (cameraAltitude < -0.001f) {
                            txtSizeY = -txtSizeY;
                        }
                    }
                }

                // normalize sign
                if ((diff < -0.01f) || (diff > PI + 0.01f)) {
                    zRotate = PI;
                }
            }
        }

        // alignment adjustment
        PVector alignVector = new PVector();
        // Puts the width back into glyph units, because the offsets below are applied after the
        // scale.
        txtWidth *= 1.0f / txtSize;

        if (iHorzAlign != LEFT) {
            if (iHorzAlign == CENTER) {
                alignVector.x = -txtWidth * 0.5f;
            } else if (iHorzAlign == RIGHT) {
                alignVector.x = -txtWidth;
            }
        }

        if (iVertAlign != BASELINE) {
            if (iVertAlign == TOP) {
                // Vertical offsets are in glyph heights: TOP moves down 1.5, CENTER 0.5, BOTTOM
                // moves up 0.5, and BASELINE keeps 0.
                alignVector.y = -1.5f;
            } else if (iVertAlign == CENTER) {
                alignVector.y = -0.5f;
            } else if (iVertAlign == BOTTOM) {
                alignVector.y = 0.5f;
            }
        }

        // scale
        m_pCanvas.scale(txtSizeX, txtSizeY, txtSize);

        // translate alignment
        if (alignVector.mag() > 1e-05f) {
            m_pCanvas.translate(alignVector.x, alignVector.y, alignVector.z);
        }

        // rotate fix here
        if (!veryClose(xRotate, 0.0f)) {
            m_pCanvas.translate(0, -alignVector.y, 0);
            m_pCanvas.rotateX(xRotate);
            m_pCanvas.translate(0, alignVector.y, 0);
        }

        // Turn half a turn about the middle of the text box, half the width across and half a
        // glyph up, so the text stays in the same place.
        if (!veryClose(zRotate, 0.0f)) {
            m_pCanvas.translate(txtWidth * 0.5f, 0.5f, 0.0f);
            m_pCanvas.rotateZ(zRotate);
            m_pCanvas.translate(-txtWidth * 0.5f, -0.5f, 0.0f);
        }

        // adjust line weight
        float lineWeight = m_pCanvas.strokeWeight;
        // normalize lineweight for scaling
        m_pCanvas.strokeWeight(lineWeight / txtSize);

        renderVectorText(txt);

        m_pCanvas.popMatrix();
        m_pCanvas.strokeWeight(lineWeight);
    }
    // ------------------------------------------------------------------------------------------------------------
    // draw fixed size text in 3D centered in the model
    // use with canvas transform or matrix applied
    public void drawFixedText3D(String txt, PVector pntA, PVector pntB,
            int iHorzAlign, int iVertAlign, float txtSize) {
        PVector pt = new PVector();

        switch (iHorzAlign) {
        case CENTER:
            pt.set((pntA.x + pntB.x) * 0.5f, (pntA.y + pntB.y) * 0.5f,
                   (pntA.z + pntB.z) * 0.5f);
            break;
        case RIGHT:
            pt.set(pntB);
            break;
        default:
            pt.set(pntA);
            break;
        }

        drawFixedText3D(txt, pt.x, pt.y, pt.z, azimuthToPoint3D(pntA, pntB),
                altitudeToPoint3D(pntA, pntB), iHorzAlign, iVertAlign, txtSize);
    }
    // ------------------------------------------------------------------------------------------------------------
    public void drawFixedText3D(String txt, float locX, float locY, float locZ,
            float fAzimuth, float fAltitude, int iHorzAlign, int iVertAlign, float txtSize) {

        m_pCanvas.pushMatrix();
        // translate to the location in model units
        // we are expecting the canvas to be setup for working in model
        // units
        m_pCanvas.translate(locX, locY, locZ);

        // rotate azimuth
        if (!veryClose(fAzimuth, 0.0f)) {
            m_pCanvas.rotateZ(fAzimuth);
        }

        // rotate altitude
        if (!veryClose(fAltitude, 0.0f)) {
            m_pCanvas.rotateY(-fAltitude);
        }

        // alignment adjustment
        PVector alignVector = new PVector();
        float txtWidth = getVectorTextWidth(txt);

        if (iHorzAlign != LEFT) {
            if (iHorzAlign == CENTER) {
                alignVector.x = -txtWidth * 0.5f;
            } else if (iHorzAlign == RIGHT) {
                alignVector.x = -txtWidth;
            }
        }

        if (iVertAlign != BASELINE) {
            if (iVertAlign == TOP) {
                alignVector.y = -1.5f;
            } else if (iVertAlign == CENTER) {
                alignVector.y = -0.5f;
            } else if (iVertAlign == BOTTOM) {
                alignVector.y = 0.5f;
            }
        }

        // scale
        m_pCanvas.scale(abs(txtSize), txtSize, abs(txtSize));

        // translate alignment
        if (alignVector.mag() > 1e-05f) {
            m_pCanvas.translate(alignVector.x, alignVector.y, alignVector.z);
        }

        // adjust line weight
        float lineWeight = m_pCanvas.strokeWeight;
        // normalize lineweight for scaling
        m_pCanvas.strokeWeight(lineWeight / txtSize);

        renderVectorText(txt);

        m_pCanvas.popMatrix();
        m_pCanvas.strokeWeight(lineWeight);
    }
    // ------------------------------------------------------------------------------------------------------------
    public class AttributeDefinition {
        public int MapId;
        public String Name;
        public String Description;
        public int ElementType;
        public String Units;
        public float RangeMin;
        public float RangeMax;
        public String[] PossibleValues;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeDefinition() {
            MapId = 0;
            Name = "";
            Description = "";
            ElementType = 0;
            Units = "";
            // Float.MIN_VALUE is the smallest positive float, not the most negative one, so this
            // default lower bound is just above zero.
            RangeMin = Float.MIN_VALUE;
            RangeMax = Float.MAX_VALUE;
            PossibleValues = null;
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    public class AttributeList {
        protected HashMap<String, String> m_pHashMap;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeList() {
            super();
            m_pHashMap = new HashMap<String, String>();
        }
        // ------------------------------------------------------------------------------------------------------------
        public HashMap<String, String> getHashMap() {
            return m_pHashMap;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void set(String strAttrName, String strAttrValue) {
            if ((strAttrValue == null) || (strAttrValue.length() < 1)) {
                if (m_pHashMap.containsKey(strAttrName)) {
                    m_pHashMap.remove(strAttrName);
                }
            } else {
                m_pHashMap.put(strAttrName, strAttrValue);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public String get(String strAttrName) {
            if (m_pHashMap.containsKey(strAttrName)) {
                return m_pHashMap.get(strAttrName);
            }

            return "";
        }
        // ------------------------------------------------------------------------------------------------------------
        public float getAsFloat(String strAttrName) {
            float value = 0.0f;
            String result = get(strAttrName);

            if (result.length() > 0) {
                try {
                    value = Float.parseFloat(result);
                } catch (Exception ex) {
                }
            }

            return value;
        }
        // ------------------------------------------------------------------------------------------------------------
        public int getAsInt(String strAttrName) {
            int value = 0;
            String result = get(strAttrName);

            if (result.length() > 0) {
                try {
                    value = Integer.parseInt(result);
                } catch (Exception ex) {
                }
            }

            return value;
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean contains(String strAttrName) {
            return m_pHashMap.containsKey(strAttrName);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clear() {
            m_pHashMap.clear();
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    public class AttributeRegistry {
        protected int m_iCurrentMapId;
        protected HashMap<Integer, AttributeDefinition> m_pHashMap;

        // ------------------------------------------------------------------------------------------------------------
        public AttributeRegistry() {
            super();
            m_iCurrentMapId = 1000;
            m_pHashMap = new HashMap<Integer, AttributeDefinition>();
        }
        // ------------------------------------------------------------------------------------------------------------
        public HashMap<Integer, AttributeDefinition> getHashMap() {
            return m_pHashMap;
        }
        // ------------------------------------------------------------------------------------------------------------
        public int add(AttributeDefinition attrDefn)
        throws NullPointerException {
            if (attrDefn == null) {
                throw new NullPointerException("ERROR: AttributeRegistry.add() cannot have a null AttributeDefinition parameter.");
            }

            // The definition is stored under the current id before the counter moves on, so the
            // returned id is the key it was stored under.
            m_pHashMap.put(m_iCurrentMapId, attrDefn);
            attrDefn.MapId = m_iCurrentMapId++;

            return attrDefn.MapId;
        }
        // ------------------------------------------------------------------------------------------------------------
        public AttributeDefinition get(int iMapId) {
            if (m_pHashMap.containsKey(iMapId)) {
                return m_pHashMap.get(iMapId);
            }

            return null;
        }
        // ------------------------------------------------------------------------------------------------------------
        public ArrayList<AttributeDefinition> getByElementType(int iElemType) {
            ArrayList<AttributeDefinition> items = new ArrayList<AttributeDefinition>();

            for (AttributeDefinition entry : m_pHashMap.values()) {
                if (entry.ElementType == iElemType) {
                    items.add(entry);
                }
            }

            return items;
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean contains(int iMapId) {
            return m_pHashMap.containsKey(iMapId);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clear() {
            m_pHashMap.clear();
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // ++ Geometries ++
    // ------------------------------------------------------------------------------------------------------------
    // base shape class for g3D
    public class BaseGeometry3D extends GeometryGroup3D implements IGeometry {
        // ------------------------------------------------------------------------------------------------------------
        public Object Data;
        public AttributeList Attributes;

        // geometry update listeners
        protected ArrayList<IGeometryEventListener> m_apGeometryEventListeners;

        // status bit flags
        protected static final int STATUS_Hidden = 0;
        protected static final int STATUS_Modified = 1;
        protected static final int STATUS_Disabled = 2;
        protected static final int STATUS_Updating = 3;
        protected static final int STATUS_Transparent = 4;
        protected static final int STATUS_CheckDuplicates = 5;
        protected static final int STATUS_NoLighting = 6;
        protected static final int STATUS_MAX_INDEX = 7;

        protected BitSet m_pBitFlags;
        protected IGeometry m_pParent;
        protected int m_iColor;
        protected int m_iElementType;

        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D() {
            super();

            Data = null; // no external data attached
            Attributes = new AttributeList();

            m_apGeometryEventListeners = null;
            m_pBitFlags = new BitSet(STATUS_MAX_INDEX);

            m_pParent = null;
            m_iColor = 0;
            // Element type starts at 19 until setElementType is called.
            m_iElementType = 19;
        }
        // ------------------------------------------------------------------------------------------------------------
        // returns this geometry as its IGeometry
        protected IGeometry getParentIGeometry() {
            return this;
        }
        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D clone() {
            return new BaseGeometry3D().copyFrom(this);
        }
        // ------------------------------------------------------------------------------------------------------------
        public BaseGeometry3D copyFrom(BaseGeometry3D geo) {
            if (geo != null) {
                super.copyFrom(geo);

                Data = geo.Data; // shallow copy
                Attributes = geo.Attributes; // shallow copy

                // shallow copy of the listener list
                m_apGeometryEventListeners = geo.m_apGeometryEventListeners;

                // The flags are copied one by one into this object's own BitSet, so each copy can
                // change its flags on its own.
                for (int flag = 0; flag < STATUS_MAX_INDEX; flag++) {
                    m_pBitFlags.set(flag, geo.m_pBitFlags.get(flag));
                }

                // shallow copy of the parent reference
                setParent(geo.getParent());

                setElementType(geo.getElementType());
                setColor(geo.getColor());
            }

            return this;
        }
        // ------------------------------------------------------------------------------------------------------------
        // geometry event listeners support
        // ------------------------------------------------------------------------------------------------------------
        public boolean hasGeometryEventListeners() {
            if ((m_apGeometryEventListeners != null)
                    && (m_apGeometryEventListeners.size() > 0)) {
                return true;
            }

            return false;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected ArrayList<IGeometryEventListener> getGeometryEventListeners() {
            return m_apGeometryEventListeners;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void addGeometryEventListener(IGeometryEventListener listener) {
            if (listener != null) {
                if (m_apGeometryEventListeners == null) {
                    m_apGeometryEventListeners = new ArrayList<IGeometryEventListener>();
                }

                m_apGeometryEventListeners.add(listener);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void removeGeometryEventListener(IGeometryEventListener listener) {
            if (listener != null) {
                if ((m_apGeometryEventListeners != null)
                        && m_apGeometryEventListeners.contains(listener)) {
                    m_apGeometryEventListeners.remove(listener);
                }
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void clearGeometryEventListeners() {
            if (m_apGeometryEventListeners != null) {
                m_apGeometryEventListeners.clear();
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public void notifyGeometryEventListeners(boolean bRedrawOnly) {
            if (hasGeometryEventListeners()) {
                // The loop walks the live list, so a listener that adds or removes listeners on
                // this geometry while handling the update will make it throw
                // ConcurrentModificationException.
                for (IGeometryEventListener value : getGeometryEventListeners()) {
                    value.handleUpdate(this, bRedrawOnly);
                }
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        // status bit flags array access
        // ------------------------------------------------------------------------------------------------------------
        protected boolean isValidFlag(int iFlag) {
            if ((iFlag < STATUS_Hidden) || (iFlag >= STATUS_MAX_INDEX)) {
                return false;
            }

            return true;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected boolean getFlag(int iFlag) {
            if (isValidFlag(iFlag)) {
                return m_pBitFlags.get(iFlag);
            }

            return false;
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setFlag(int iFlag, boolean bState) {
            if (isValidFlag(iFlag)) {
                m_pBitFlags.set(iFlag, bState);
            }
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isVisible() {
            // if we have been explicitly hidden then no need to check anything
            // else
            if (m_pBitFlags.get(STATUS_Hidden) == true) {
                return false;
            }

            // otherwise check my parent is not hidden
            IGeometry parent = getParent();

            if (parent != null) {
                return parent.isVisible();
            }

            return true;
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setVisible(boolean bVis) {
            // The bit stores hidden, the opposite of visible, so a new BitSet, all false, means
            // visible.
            m_pBitFlags.set(STATUS_Hidden, !bVis);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean getShapeModified() {
            return m_pBitFlags.get(STATUS_Modified);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setShapeModified(boolean modified) {
            m_pBitFlags.set(STATUS_Modified, modified);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isSelectable() {
            // The bit stores disabled, so a new geometry can be selected.
            return !m_pBitFlags.get(STATUS_Disabled);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setSelectable(boolean bSel) {
            m_pBitFlags.set(STATUS_Disabled, !bSel);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isUpdating() {
            return m_pBitFlags.get(STATUS_Updating);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setUpdating(boolean bState) {
            m_pBitFlags.set(STATUS_Updating, bState);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean isTransparent() {
            return m_pBitFlags.get(STATUS_Transparent);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setTransparent(boolean bTrans) {
            m_pBitFlags.set(STATUS_Transparent, bTrans);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected boolean getCheckDuplicates() {
            return m_pBitFlags.get(STATUS_CheckDuplicates);
        }
        // ------------------------------------------------------------------------------------------------------------
        protected void setCheckDuplicates(boolean check) {
            m_pBitFlags.set(STATUS_CheckDuplicates, check);
        }
        // ------------------------------------------------------------------------------------------------------------
        public boolean getNoLighting() {
            return m_pBitFlags.get(STATUS_NoLighting);
        }
        // ------------------------------------------------------------------------------------------------------------
        public void setNoLighting(boolean check) {
            m_pBitFlags.set(STATUS_NoLighting, check);
        }
    }
    // ------------------------------------------------------------------------------------------------------------
}
// ------------------------------------------------------------------------------------------------------------
