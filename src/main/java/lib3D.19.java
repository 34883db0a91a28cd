import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D extends libVars {
    public final DefaultDisplaySettings DisplaySettings = new DefaultDisplaySettings();
    public static final PVector Origin = new PVector(0.0F, 0.0F, 0.0F);
    public static final PVector Y_Axis = new PVector(0.0F, 1.0F, 0.0F);
    public static final PVector Z_Axis = new PVector(0.0F, 0.0F, 1.0F);
    protected PickSelection m_pInteractiveSelection = new PickSelection();
    public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

    public interface IHotSpot3D {
        boolean isEnabled();  // Whether the hot spot can be interacted with.
        boolean isVisible();  // Whether the hot spot is drawn
        HOTSPOT_STATUS getStatus();   // The status of the HotSpot
        void updateExtents(BoundingBox3D bb);   // Updates the Bounding Box 
        PVector getModelPosition();  // Returns CurrentPosition as a fixed location in 3D model space.
        PVector getPreviousModelPosition(); // Returns the position at start of drag, in model 3D coords
        PVector getCanvasPosition();         // The current location of the hotspot in 2D canvas coords
        boolean moveBy(PVector deltaMovement); // Moves relative to the current position (in model coords)
        boolean moveTo(PVector newPos); // Sets the absolute position (in model coords)
        PVector calcMovementVector();    // The movement vector needed to move to a new position
        void initialise();  // Called when the pointer is initially clicked on the HotSpot.
        boolean handlePointerEvent(EVENT pointerEvent, int x, int y, int pid); // Called to update the HotSpot for every pointer event
        void drawModelPosition(); // Draws the key Feature of the HotSpot
        void drawArrows();        // May draw Arrows as appropriate for the HotSpot
    }

////////////////////////////////////////////////////////////////////////////////////////

    public class HotSpotCircular3D extends BaseHotSpot3D<HotSpotCircular3D> {

        @Override
        protected HotSpotCircular3D getThis() {
          return this;
        }
        
        protected Plane3D m_pPlaneOfRotation;
        protected PMatrix3D m_pRotateFromXY;    // Rotates from the XY plane to the Plane Of Rotation
        protected PMatrix3D m_pRotateToXY;      // Rotates from the Plane Of Rotation to the XY plane
        protected PVector m_pArrowAxisU;        // Tangent to the circle at the model position
        protected PVector m_pArrowAxisV;        // Towards the center from the model position
        protected float   m_fRotationAngleOnStartDrag;
        protected float   m_fRotationAngleCorrection;
        protected boolean m_bUpdateRequired;    // Whether to call calculateRotationMatrices()
        protected PVector m_pCenter;            // Model Space
        protected float   m_fRadius;            // Model Space
        protected PVector m_pAxisOfRotation;    // Model Space
        protected float   m_fRotationAngle;     // Model Space
        protected boolean m_bIsDynamic;
        
////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Primary Constructor
         *
         * @param position
         * @param radius
         * @param axis
         */
        public HotSpotCircular3D(PVector position, float radius, PVector axis) {
            super();
            m_pPlaneOfRotation = new Plane3D();
            m_pRotateFromXY = null;
            m_pRotateToXY = null;
            m_pArrowAxisU = null;
            m_pArrowAxisV = null;
            m_fRotationAngleOnStartDrag = 0.0f;
            m_fRotationAngleCorrection = 0.0f;
            m_bUpdateRequired = true;
            m_pCenter = new PVector();
            m_fRadius = 1000;
            m_pAxisOfRotation = new PVector(0, 0, 1);
            m_fRotationAngle = 0.0f;
            m_bIsDynamic = false;
            // The setters only mark the matrices stale; calculateRotationMatrices() is then called
            // to build them and set the initial model position.
            setCenter(position);
            setRadius(radius);
            setAxisOfRotation(axis);
            calculateRotationMatrices();
        }

        /**
         * Leaves the matrices null; calculateModelPosition() builds them on first use.
         */
        public HotSpotCircular3D() {
            super();
            m_pPlaneOfRotation = new Plane3D();
            m_pRotateFromXY = null;
            m_pRotateToXY = null;
            m_pArrowAxisU = null;
            m_pArrowAxisV = null;
            m_fRotationAngleOnStartDrag = 0.0f;
            m_fRotationAngleCorrection = 0.0f;
            m_bUpdateRequired = true;
            m_pCenter = new PVector();
            m_fRadius = 1000;
            m_pAxisOfRotation = new PVector(0, 0, 1);
            m_fRotationAngle = 0.0f;
            m_bIsDynamic = false;
        }

        /**
         * Returns the Center position
         *
         * @return
         */
        public PVector getCenter() {
            return m_pCenter;
        }

        /**
         * Sets the center by Value
         * @param center
         * @return This instance
         */
        public HotSpotCircular3D setCenter(PVector center) {
            if (center != null) {
                // Only a real change marks the matrices as stale; the value is copied, so later
                // changes to the caller's vector are not seen.
                if (!veryClose3D(m_pCenter, center)) {
                    m_bUpdateRequired = true;
                }
                m_pCenter.set(center);
            }
            return this;
        }

        /**
         * Sets the center by Reference
         * @param center
         * @return This instance
         */
        public HotSpotCircular3D useCenter(PVector center) {
            if (center != null) {
                if (!veryClose3D(m_pCenter, center)) {
                    m_bUpdateRequired = true;
                }
                // The caller's vector is kept by reference, so later changes to it move the circle
                // but do not set m_bUpdateRequired; setIsDynamic(true) makes drawAxisArrows
                // rebuild the matrices every frame to follow such changes.
                m_pCenter = center;
            }
            return this;
        }

        /**
         * Returns the radius
         *
         * @return
         */
        public float getRadius() {
            return m_fRadius;
        }

        /**
         * Set the radius; values that are not positive are ignored
         *
         * @param radius
         */
        public HotSpotCircular3D setRadius(float radius) {
            // Zero and negative radii are ignored and the previous radius is kept.
            if (radius > 0) {
                if (!veryClose(m_fRadius, radius)) {
                    m_bUpdateRequired = true;
                }
                m_fRadius = radius;
            }
            return this;
        }

        /**
         * Returns the normalised axis of rotation
         *
         * @return
         */
        public PVector getAxisOfRotation() {
            return m_pAxisOfRotation;
        }

        /**
         * <p>Sets the axis of rotation to (x, y, z). Vector is normalised.</p>
         * @param x axis direction for rotation
         * @param y axis direction for rotation
         * @param z axis direction for rotation
         * @return This instance
         */
        public HotSpotCircular3D setAxisOfRotation(float x, float y, float z) {
            // The unnormalised input is compared with the stored unit axis, so a parallel axis of
            // a different length still marks the matrices for update.
            if (!veryClose3D(m_pAxisOfRotation, x, y, z)) {
                m_bUpdateRequired = true;
            }
            m_pAxisOfRotation.set(x, y, z);
            m_pAxisOfRotation.normalize();
            return this;
        }

        /**
         * Sets the axis of rotation to a vector passed by value
         * @param axis value for rotation
         * @return This instance
         */
        public HotSpotCircular3D setAxisOfRotation(PVector axis) {
            if (axis != null) {
                if (!veryClose3D(m_pAxisOfRotation, axis)) {
                    m_bUpdateRequired = true;
                }
                m_pAxisOfRotation.set(axis);
                m_pAxisOfRotation.normalize();
            }
            return this;
        }

        /**
         * Sets the axis of rotation to a vector passed by reference
         * @param axis value for rotation
         * @return This instance
         */
        public HotSpotCircular3D useAxisOfRotation(PVector axis) {
            if (axis != null) {
                if (!veryClose3D(m_pAxisOfRotation, axis)) {
                    m_bUpdateRequired = true;
                }
                m_pAxisOfRotation = axis;
                // The caller's vector is normalised in place, because it is held by reference.
                m_pAxisOfRotation.normalize();
            }
            return this;
        }
        
////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Returns rotation angle in radians
         *
         * @return
         */
        public float getRotationAngle() {
            return m_fRotationAngle;
        }

        /**
         * Sets the angle of rotation in Radians, then sets the position to match
         * Does not change center, radius or axis of rotation
         * @param angle
         * @return This instance
         */
        public HotSpotCircular3D setRotationAngle(float angle) {
            PVector newPos = new PVector();

            // force these to be exactly equal, to avoid small differences in tests using veryClose()
            m_fRotationAngle = m_fRotationAngleOnStartDrag = wrapAngleAtPI(angle);

            // recalc
            calculateModelPosition(m_fRotationAngle, newPos);
            // The handler can veto the move. If it returns false the stored angle has still
            // changed but the model position has not, and no Moved status is reported.
            if (m_pEventHandler == null || m_pEventHandler.handlePositionChanging(this, newPos)) {
                setModelPosition(newPos);
                if (m_pEventHandler != null) {
                    m_pEventHandler.handleStatusChanged(this, m_eStatus, HOTSPOT_STATUS.Moved);
                }
            }
            return this;
        }

        public boolean getIsDynamic() {
            return m_bIsDynamic;
        }

        public HotSpotCircular3D setIsDynamic(boolean b) {
            m_bIsDynamic = b;
            return this;
        }

////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public boolean moveBy(PVector newPos) {
            if (newPos != null) {
                // A vector movement is treated as an angle: its components are summed, so (0.1,
                // 0.2, 0) rotates 0.3 radians from the angle at the start of the drag.
                return moveTo(m_fRotationAngleOnStartDrag + (newPos.x + newPos.y + newPos.z));
            }
            return false;
        }

        @Override
        public boolean moveTo(PVector newPos) {
            if (newPos != null) {
                // The components are summed into an absolute angle in radians, not treated as a
                // position.
                return moveTo(newPos.x + newPos.y + newPos.z);
            }
            return false;
        }

        public boolean moveBy(float angleInRadians) {
            return moveTo(m_fRotationAngleOnStartDrag + angleInRadians);
        }

        /**
         * Moves to the given angle; returns false if the position did not actually change
         *
         * @param angleInRadians
         * @return
         */
        public boolean moveTo(float angleInRadians) {
            // The old position is copied because setRotationAngle updates m_pModelPosition in
            // place.
            PVector oldPos = new PVector(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z);
            setRotationAngle(angleInRadians);
            // Returns false when the handler vetoed the move or the new angle gives the same
            // point, for example 0 and 2*PI after wrapping.
            return !veryClose3D(oldPos, m_pModelPosition);
        }

////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Calculates the rotation matrices, then the model position.
         */
        protected void calculateRotationMatrices() {
            m_pPlaneOfRotation.calculateFromSurfaceNormal(m_pCenter, m_pAxisOfRotation);
            // This matrix rotates a point on the XY plane to the Plane Of Rotation
            m_pRotateFromXY = quaternionRotateAxis(Z_Axis, m_pAxisOfRotation, null);
            m_pRotateFromXY.translate(m_pCenter.x, m_pCenter.y, m_pCenter.z);
            // And its Inverse
            m_pRotateToXY = quaternionRotateAxis(m_pAxisOfRotation, Z_Axis, null);
            m_pRotateToXY.translate(-m_pCenter.x, -m_pCenter.y, -m_pCenter.z);
            // The 0 radian direction after rotating into the Plane Of Rotation is not known in advance,
            // so get a point on the circle at the 0 radian angle of rotation and measure its
            // angle from a reference axis to find the correction.
            PVector zeroAxis = calculateModelPosition(0.0f, null);
            zeroAxis.sub(m_pCenter);
            float modifier = 1.0f;
            PVector refAxis;
            // When the axis is almost parallel to Z, crossing it with Z would give a near-zero
            // vector that cannot be normalised, so Y is used instead; the negated radius and the
            // sign modifier keep the angle direction consistent between the two branches.
            if (abs(m_pAxisOfRotation.z) > 0.99f) {
                // don't create a near zero vector!
                refAxis = m_pAxisOfRotation.cross(Y_Axis);
                refAxis.normalize();
                refAxis.mult(-m_fRadius);
            } else {
                // horizontal reference axis
                refAxis = m_pAxisOfRotation.cross(Z_Axis);
                refAxis.normalize();
                refAxis.mult(m_fRadius);
                if (m_pAxisOfRotation.x > 0) {
                    modifier = -1.0f;
                }
            }
            // The correction makes angle 0 line up with a fixed reference direction, so the same
            // angle gives the same point whatever rotation the quaternion produced. Both matrices
            // get the opposite correction so m_pRotateToXY stays the inverse of m_pRotateFromXY.
            m_fRotationAngleCorrection = wrapAngleAtPI(PVector.angleBetween(refAxis, zeroAxis) * modifier);
            // rotate the matrices to take account of the now known correction
            m_pRotateFromXY.rotateZ(m_fRotationAngleCorrection);
            m_pRotateToXY.rotateZ(-m_fRotationAngleCorrection);
            // Cleared before calculateModelPosition() so that call takes the direct path and does
            // not recurse back into this method.
            m_bUpdateRequired = false;        // set to false now
            calculateModelPosition();         // recalculate model position from matrix
        }

        /**
         * Calculates the 3D world space position of the HotSpot for the specified angle
         * of rotation. Doesn't check whether rotation matrix needs update.
         *
         * @return
         */
        protected PVector calculateModelPosition(float angleOfRotation, PVector result) {
            if (result == null) {
                result = new PVector();
            }
            // The point starts at (radius, 0, 0) on the XY plane, is turned by the angle about the
            // Z axis, and is then carried by m_pRotateFromXY into the plane of rotation around the
            // center.
            PVector xyPos = new PVector(m_fRadius, 0, 0);
            rotateZ(xyPos, Origin, angleOfRotation, xyPos);
            m_pRotateFromXY.mult(xyPos, result); // include radius and center position
            return result;
        }

        /**
         * Calculates the 3D world space position of the HotSpot for current angle
         * of rotation
         * @return 
         */
        protected PVector calculateModelPosition() {
            // A null matrix is also checked so an instance from the no-argument constructor builds
            // its matrices on first use; calculateRotationMatrices() already updates
            // m_pModelPosition.
            if (m_bUpdateRequired || m_pRotateFromXY == null) {
                calculateRotationMatrices();
                return m_pModelPosition;
            }
            return calculateModelPosition(m_fRotationAngle, m_pModelPosition);
        }

        @Override
        public void initialise() {
            m_pPreviousPosition.set(m_pModelPosition);
            calculateAxisVectors();
        }

        /**
         * Calculates the Axis Arrow directions and sets the active pick plane to the
         * Plane Of Rotation.
         */
        protected void calculateAxisVectors() {
            if (m_bUpdateRequired) {
                calculateRotationMatrices();
            }
            // A point one radius along the axis from the center, so the cross product gives the
            // tangent at the model position.
            PVector axis = new PVector(m_pCenter.x + (m_pAxisOfRotation.x * m_fRadius),
                    m_pCenter.y + (m_pAxisOfRotation.y * m_fRadius),
                    m_pCenter.z + (m_pAxisOfRotation.z * m_fRadius));
            // Get the perpendicular axis to the m_pCenter/m_pModelPosition line and the axisOfRotation
            m_pArrowAxisU = crossProductAsOffset3D(m_pModelPosition, m_pCenter, axis, null);
            // and from the model position towards m_pCenter
            m_pArrowAxisV = new PVector(m_pCenter.x - m_pModelPosition.x,
                    m_pCenter.y - m_pModelPosition.y,
                    m_pCenter.z - m_pModelPosition.z);
            m_pArrowAxisU.normalize();
            m_pArrowAxisV.normalize();
            // Dragging picks points on the plane of rotation from here on, so pointer positions
            // are projected into the plane of the circle.
            HotSpotManager.m_pActivePickPlane.set(m_pPlaneOfRotation);
        }

        @Override
        public boolean calculateNewPosition(PVector newPos) {
            newPos.set(m_pInteractiveSelection.getPickPointOnPlane(m_pPlaneOfRotation));
            PVector crossProduct = new PVector();
            // The sign of the cross product shows the direction of the drag. When it lines up with
            // the axis within 0.1 the angle is negated, so the hot spot follows the pointer around
            // the ring.
            float angle = angleBetweenPoints3D(m_pCenter, newPos, HotSpotManager.m_pStartDragPoint, crossProduct);
            crossProduct.normalize();
            if (!veryClose(angle, 0) && veryClose3D(crossProduct, m_pAxisOfRotation, 0.1f)) {
                angle = -angle;
            }
            // apply the Common Modifier Keys
            m_fRotationAngle = snapTo(wrapAngleAtPI(m_fRotationAngleOnStartDrag + angle), HotSpotManager.keyboardModifiedAngleSnap());
            // recalc
            calculateModelPosition(m_fRotationAngle, newPos);
            return true; // newPos has been updated
        }

        /**
         * @see BaseHotSpot3D for Doco
         */
        @Override
        public int updateAxisArrows(EVENT pointerEvent, final int pointerX, final int pointerY) {
            if (pointerEvent == EVENT.POINTER_PRESSED) {
                // Pressing the pointer records the angle that later relative moves are measured
                // from.
                m_fRotationAngleOnStartDrag = m_fRotationAngle;
            }
            // implement axis arrows changing colour if hit
            if (m_pArrowAxisU != null && HotSpotManager.m_pActivePickPlane != null) {
                PVector pt = new PVector();
                float baseSize = 2 * HotSpotManager.getAxisArrowSize();
                // axisU points around the ring
                // axisV is the straight line towards the center point
                HotSpotManager.m_pStartDragPoint.set(
                        m_pInteractiveSelection.getPickPointOnPlane(HotSpotManager.m_pActivePickPlane));
                // +4 * baseSize in the AxisU direction is the Plus arrow
                moveByVector3D(m_pModelPosition, m_pArrowAxisU, 4 * baseSize, pt);
                // Hit test: the plus arrow centre is 4*baseSize along the tangent, and the pick
                // counts if it lands within 2.5*baseSize of it. With an arrow size of 5, baseSize
                // is 10, so the centre is 40 away and the radius is 25.
                if (HotSpotManager.m_pStartDragPoint.dist(pt) < (2.5f * baseSize)) {
                    return HotSpotManager.setActiveAxisArrows(1);
                }
                // 4 * baseSize in the -AxisU direction is the Minus arrow
                moveByVector3D(m_pModelPosition, m_pArrowAxisU, -(4 * baseSize), pt);
                if (HotSpotManager.m_pStartDragPoint.dist(pt) < (2.5f * baseSize)) {
                    return HotSpotManager.setActiveAxisArrows(2);
                }
            }
            // 0 means no arrow was hit; 1 is plus and 2 is minus, as used by drawAxisArrows.
            return HotSpotManager.setActiveAxisArrows(0);
        }

        /**
         * @see version in Base Class for further Doco
         */
        @Override
        public void drawAxisArrows() {
            // A dynamic hot spot rebuilds its matrices every frame, because a center or axis held
            // by reference may have changed without setting m_bUpdateRequired.
            if (m_bIsDynamic || m_bUpdateRequired) {
                calculateRotationMatrices();
            }
            calculateAxisVectors();
            PVector pt = new PVector();
            // Draw any arrows for Moving along the Axis
            boolean b_plusArrow = !(m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) || HotSpotManager.m_iActiveAxisArrows == 1;
            boolean b_minusArrow = !(m_bShowOnlySelectedArrowOnMove && m_eStatus == HOTSPOT_STATUS.Moved) || HotSpotManager.m_iActiveAxisArrows == 2;
            float baseSize = HotSpotManager.getAxisArrowSize();
            float arrowSize = 2 * baseSize;
            canvasStrokeWeight(1.0f);
            m_pCanvas.noStroke();
            if (b_plusArrow) {
                m_pCanvas.fill((HotSpotManager.getActiveAxisArrows() == 1
                        ? DisplaySettings.getHiliteColor()
                        : DisplaySettings.getCursorColor()));
                // The solid arrowhead at the plus end of the HotSpot
                pt.set(m_pModelPosition);
                // A fan from the tip, 5*arrowSize along the tangent, back around the arrowhead and
                // the shaft outline; the minus arrow mirrors it along -U.
                m_pCanvas.beginShape(PApplet.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 5, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 3), pt);
                moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, 2 * arrowSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.endShape();
            }
            if (b_minusArrow) {
                // solid arrowhead at the minus end of the HotSpot
                m_pCanvas.fill((HotSpotManager.getActiveAxisArrows() == 2
                        ? DisplaySettings.getHiliteColor()
                        : DisplaySettings.getCursorColor()));

                pt.set(m_pModelPosition);
                m_pCanvas.beginShape(PApplet.TRIANGLE_FAN);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 5), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 3, pt);
                moveByVector3D(pt, m_pArrowAxisV, arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -(arrowSize * 2), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 2), pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -(arrowSize * 2), pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 2, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.endShape();
            }
            // The square outline around the model position
            m_pCanvas.noFill();
            // The square is highlighted only when the hot spot is selected and no arrow is active,
            // so a hit arrow takes the highlight instead.
            if (HotSpotManager.getActiveAxisArrows() == 0
                    && m_eStatus.greaterThanOrEqual(HOTSPOT_STATUS.Selected)) {
                m_pCanvas.stroke(DisplaySettings.getHiliteColor());
            } else {
                m_pCanvas.stroke(DisplaySettings.getCursorColor());
            }
            pt.set(m_pModelPosition);
            m_pCanvas.beginShape(PApplet.QUADS);
            moveByVector3D(pt, m_pArrowAxisU, -arrowSize, pt);
            moveByVector3D(pt, m_pArrowAxisV, -arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisU, 2 * arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisV, 2 * arrowSize, pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            moveByVector3D(pt, m_pArrowAxisU, -(2 * arrowSize), pt);
            m_pCanvas.vertex(pt.x, pt.y, pt.z);
            m_pCanvas.endShape();
            canvasStrokeWeight(2.0f);
            m_pCanvas.stroke(DisplaySettings.getOutlineColor());
            m_pCanvas.beginShape(PApplet.LINES);
            // Draw arrow perpendicular stems
            if (b_plusArrow) {
                pt.set(m_pModelPosition);
                moveByVector3D(pt, m_pArrowAxisU, arrowSize * 3.5f, pt);
                moveByVector3D(pt, m_pArrowAxisV, -baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
            }
            if (b_minusArrow) {
                pt.set(m_pModelPosition);
                moveByVector3D(pt, m_pArrowAxisU, -arrowSize * 3.5f, pt);
                moveByVector3D(pt, m_pArrowAxisV, -baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, -baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
                moveByVector3D(pt, m_pArrowAxisU, baseSize, pt);
                moveByVector3D(pt, m_pArrowAxisV, baseSize, pt);
                m_pCanvas.vertex(pt.x, pt.y, pt.z);
            }
            m_pCanvas.endShape();
        }
    }

////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Class sets the default behaviours so implementations don't have to.
     *
     */
    public class HotSpotEventHandler {

        public boolean handleStatusChanging(IHotSpot3D hotSpot, HOTSPOT_STATUS newStatus) {
            return true; // default behaviour; support interaction
        }
        
        /**
         * Signals when the state changes AFTER the change occurs.
         * <p>
         * Default implementation does nothing.
         * </p>
         * @param hotSpot
         * @param oldStatus
         * @param newStatus
         */
        public void handleStatusChanged(IHotSpot3D hotSpot, HOTSPOT_STATUS oldStatus, HOTSPOT_STATUS newStatus) {
        }

        public boolean handlePositionChanging(IHotSpot3D hotSpot, PVector newPosition) {
            return true; // default behaviour; support drag-and-drop interactions
        }
    }
}
