import processing.core.PVector;

public class lib3D extends libVars
   {
   ///////////////////////////////////
   // Class Declarations.
   public final View3D  View = new View3D();
   protected PickSelection    m_pInteractiveSelection = new PickSelection();
   // Hot spots manager.
   public final HotSpotManager3D HotSpotManager = new HotSpotManager3D();

   /////////////////////////////
   //
   // Class HotSpot3D
   //
   /////////////////////////////
   public class HotSpot3D extends BaseHotSpot3D<lib3D.HotSpot3D>
      {
      @Override
      public int updateAxisArrows(EVENT pointerEvent, int pointerX, int pointerY)
         {
         // This is a half-width. With an axis arrow size of 5, the button box spans 15 either side
         // of its center.
         float buttonSize = 3.0f * HotSpotManager.getAxisArrowSize();//size of hit area for buttons.
         // When the view is not looking down, the tilt button is replaced by a rotate button, and
         // the X and Y arrows are picked on vertical planes.
         boolean horizontalView = !View.isLookingDown(m_pModelPosition);
         PVector arrowSize = getViewModifiedArrowSizes(2.0f * HotSpotManager.getAxisArrowSize(), horizontalView);
         // This choice decides both the rotate button's plane and the plane used for the Z arrow.
         boolean useXZ = View.getMajorHorizontalAxis() == PLANE_AXIS.XZ;//use xz plane if true yz plane otherwise.
         Plane3D pickedPlane = new Plane3D();
         PVector pickedPoint = new PVector();
         PVector extents = new PVector();
         PVector center = new PVector();
         int pickedAxis = 0;
         int closestAxis = 0;
         // Starting at the largest float means the first hit is always taken. Later hits replace
         // it only if strictly closer, so on equal distances the earlier test wins.
         float minDist = Float.MAX_VALUE;
         // Check tilt button ( only if not looking horizontally )
         // ==================
         if (!horizontalView)
            {
            pickedAxis = 3;
            // For plane normal (0,0,1), d = -z puts the plane at the model's height, so the pick
            // lands level with the model.
            pickedPlane.set(0, 0, 1, -m_pModelPosition.z, PLANE_AXIS.XY);
            center.set(m_pModelPosition.x + 3 * arrowSize.x, m_pModelPosition.y + 3 * arrowSize.y, m_pModelPosition.z);
            extents.set(buttonSize, buttonSize, 1f);
            }

         // Check rotate button 
         // ==================
         else if (useXZ)
            {
            pickedAxis = 5;
            pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
            center.set(m_pModelPosition.x + 3 * arrowSize.x, m_pModelPosition.y, m_pModelPosition.z + 3 * arrowSize.z);
            extents.set(buttonSize, 1f, buttonSize);
            }
         else
            {
            pickedAxis = 6;
            pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
            center.set(m_pModelPosition.x, m_pModelPosition.y + 3 * arrowSize.y, m_pModelPosition.z + 3 * arrowSize.z);
            extents.set(1f, buttonSize, buttonSize);
            }

         pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
         // The box half-widths are extents, and every comparison is strict. The 1f extent on the
         // plane's normal axis lets a point lying on the plane pass that test.
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               // The drag start and the active pick plane are overwritten only by a closer hit, so
               // after all tests they belong to the chosen axis.
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = pickedAxis;
               minDist = d;
               }
            }

         // Check X axis  
         buttonSize = 4.0f * HotSpotManager.getAxisArrowSize();//size of hit area for buttons.
         // The arrows get a wider box than the buttons: 4 times the arrow size against 3. With an
         // arrow size of 5 that is 20 instead of 15.
         if (horizontalView)
            {
            pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
            extents.set(buttonSize, 1f, buttonSize);//larger area to pick
            }
         else
               extents.set(buttonSize, buttonSize, 1f);//larger area to pick
         center.set(m_pModelPosition.x + 4 * arrowSize.x, m_pModelPosition.y, m_pModelPosition.z);
         pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = 1;
               minDist = d;
               }
            }

         // Check Y axis (looking down, the point picked on the XY plane above is reused)
         if (horizontalView)
            {
            pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
            pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
            extents.set(1f, buttonSize, buttonSize);
            }
         else
               extents.set(buttonSize, buttonSize, 1f);//larger area to pick
         // When looking down, the plane and picked point are still the XY ones from the X test, so
         // only the box changes here.
         center.set(m_pModelPosition.x, m_pModelPosition.y + 4 * arrowSize.y, m_pModelPosition.z);
         if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                 && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                 && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
            {
            float d = PVector.dist(View.getCameraPosition(), pickedPoint);
            if (d < minDist)
               {
               HotSpotManager.m_pStartDragPoint.set(pickedPoint);
               HotSpotManager.m_pActivePickPlane.set(pickedPlane);
               closestAxis = 2;
               minDist = d;
               }
            }

         // Check Z axis
         float camAltInDegrees = abs(radiansToDegrees(View.getCameraAltitude()));//get view altitude of camera
         // The Z arrow is not testable when the camera altitude is within 15 degrees of vertical,
         // in either direction, because of the abs.
         if (!veryClose(camAltInDegrees, 90, 15))// no Z axis if nearly vertical
            {
            if (useXZ)
               {
               pickedPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
               extents.set(buttonSize, 1f, buttonSize);
               }
            else
               {
               pickedPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);
               extents.set(1f, buttonSize, buttonSize);
               }
            center.set(m_pModelPosition.x, m_pModelPosition.y, m_pModelPosition.z + 4 * arrowSize.z);
            pickedPoint.set(m_pInteractiveSelection.getPickPointOnPlane(pointerX, pointerY, pickedPlane));
            if (pickedPoint.x > center.x - extents.x && pickedPoint.x < center.x + extents.x
                    && pickedPoint.y > center.y - extents.y && pickedPoint.y < center.y + extents.y
                    && pickedPoint.z > center.z - extents.z && pickedPoint.z < center.z + extents.z)
               {
               float d = PVector.dist(View.getCameraPosition(), pickedPoint);
               if (d < minDist)
                  {
                  HotSpotManager.m_pStartDragPoint.set(pickedPoint);
                  HotSpotManager.m_pActivePickPlane.set(pickedPlane);
                  closestAxis = 4;
                  minDist = d;
                  }
               }
            }

         // Set the hover axis from pick test
         if (closestAxis != 0)
            {
            // This returns early, so the fallback plane below is set only when nothing was hit.
            return HotSpotManager.setActiveAxisArrows(closestAxis);
            }

         // Nothing hit: fall back to the pick plane that matches the view
         if (!horizontalView)
            HotSpotManager.m_pActivePickPlane.set(0, 0, 1, -m_pModelPosition.z, PLANE_AXIS.XY);
         else if (useXZ)
            HotSpotManager.m_pActivePickPlane.set(0, 1, 0, -m_pModelPosition.y, PLANE_AXIS.XZ);
         else
            HotSpotManager.m_pActivePickPlane.set(1, 0, 0, -m_pModelPosition.x, PLANE_AXIS.YZ);

         // With no hit, the active pick plane matches the view, so dragging still has a plane
         // through the model.
         return HotSpotManager.setActiveAxisArrows(0);
         }
      }
   }
