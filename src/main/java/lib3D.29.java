import java.util.EventListener;
import processing.core.PConstants;
import processing.core.PVector;


public class lib3D extends libVars { 


//*********************************************************************************************************************************
// interfaces

// interface which allows update of orientation, positioning and modified 
// state changes of the view within the model, for display initialisation:
public interface IViewEventListener extends EventListener
{
	void handleInitialiseToView(lib3D model);

	void handleViewChanged(lib3D model);

}	// interface IViewEventListener 

// this stub can be used for inner classes which implement only
// some event handlers of the interface:
public class ViewEventListener implements IViewEventListener
{

	// IViewEventListener events:
	public void handleInitialiseToView(lib3D model){}
	
	public void handleViewChanged(lib3D model){}

}	// class ViewEventListener


//******************************************************************************************************************************
// view class

/**
 * bounding box/view control/camera data 
 */
public class View3D
{

	// public members:
	public BoundingBox3D Extents;

	// protected members:
 	protected boolean m_bModified = true; 
	protected float m_fAutoFitZoomFactor = 1.0f;

	// protected types:
	protected class CameraData
	{
		
		//*****************************************************************************************************
		//** 
		//**	Clone()
		//**	
		//**	
		protected CameraData clone()
		{
		// The two PVector offsets are copied by value through set(), so the clone shares no
		// vectors with this camera.
		CameraData v = new CameraData();
			copyTo(v);
			return v;
		}
		
		//*****************************************************************************************************
		//** 
		//**	CopyTo()
		//**	
		//**	
		protected void copyTo(CameraData v)
		{
			v.m_eViewType = m_eViewType;
			v.m_fViewAngle = m_fViewAngle;
			v.m_fPerspectiveDistortion = m_fPerspectiveDistortion;
			v.m_fDistance = m_fDistance;
			v.m_fAltitude = m_fAltitude;
			v.m_fAzimuth = m_fAzimuth;
			v.m_fHeightOffset = m_fHeightOffset;
			v.m_fZoomFactor = m_fZoomFactor;
			v.m_fPanFactor = m_fPanFactor;
			v.m_pCenterOffset.set(m_pCenterOffset);
			v.m_pPanOffset.set(m_pPanOffset);
		}
		
		//*****************************************************************************************************
		//** 
		//**	CopyFrom()
		//**	
		protected void copyFrom(CameraData v)
		{
			m_eViewType = v.m_eViewType;
			m_fViewAngle = v.m_fViewAngle;
			m_fPerspectiveDistortion = v.m_fPerspectiveDistortion;
			m_fDistance = v.m_fDistance;
			m_fAltitude = v.m_fAltitude;
			m_fAzimuth = v.m_fAzimuth;
			m_fHeightOffset = v.m_fHeightOffset;
			m_fZoomFactor = v.m_fZoomFactor;
			m_fPanFactor = v.m_fPanFactor;
			m_pCenterOffset.set(v.m_pCenterOffset);
			m_pPanOffset.set(v.m_pPanOffset);
		}
		
		//*****************************************************************************************************
		//** 
		//**	CheckConstraints()
		//**	
		protected void checkConstraints()
		{
			m_fAzimuth = wrapAngleAtPI(m_fAzimuth);
			m_fAltitude = wrapAngleAtPI(m_fAltitude);
			// Zoom must stay positive, because zoom() divides by it and scales it; these bounds
			// hold after every orbit, pan, zoom and distort.
			m_fZoomFactor = constrain(m_fZoomFactor, 0.005f, 200.f);
		}
		
		//*****************************************************************************************************
		//** 
		//**	SetView()
		//**	
		protected void setView(VIEW viewType, float cameraAzimuth, float cameraAltitude, float zoomFactor)
		{
			m_eViewType = viewType;
			m_fPerspectiveDistortion = m_fViewAngle - (float)(Math.PI/3);
			
			// This range of 0.1 to 100 is narrower than the 0.005 to 200 that checkConstraints
			// allows, so a view set here starts well inside the limits that interactive zooming
			// keeps.
			m_fZoomFactor = constrainValue(zoomFactor, 0.1f, 100.f);
			
			m_fDistance = Extents.ptMin.dist(Extents.ptMax);
			// A degenerate box, with a single point or coincident corners, would give zero
			// distance and so a zero pan factor; 1 keeps panning usable.
			if (m_fDistance < 1e-6f)
				m_fDistance = 1;
			// Pan speed scales with the size of the model: a diagonal of 400 gives a pan factor of
			// 1.
			m_fPanFactor = m_fDistance * 0.0025f;
			
			switch (m_eViewType)
			{
				case Ortho:
					m_fAzimuth = cameraAzimuth;
					m_fAltitude = cameraAltitude;
					// Ortho keeps the angles it was given but is stored as Axon, so no camera ever
					// holds Ortho after this call.
					m_eViewType = VIEW.Axon;
					break;
					
				case Persp:
					m_fAzimuth = cameraAzimuth;
					m_fAltitude = cameraAltitude;
					// Only a perspective camera folds the distortion into zoom: with the default
					// view angle of PI/3 the distortion is 0 and zoom is unchanged, while a wider
					// angle of PI/2 adds about 0.52.
					m_fZoomFactor += m_fPerspectiveDistortion;
					break;
					
				case Axon:
					m_fAzimuth = -(float)(Math.PI/4);
					m_fAltitude = (float)(Math.PI/4);
					break;
					
				case Plan:
					m_fAzimuth = -(float)Math.PI/2;
					m_fAltitude = (float)Math.PI/2;
					break;
					
				case Front:
					m_fAzimuth = -(float)Math.PI/2;
					m_fAltitude = 0.f;
					break;
					
				case Right:
					m_fAzimuth = 0.f;
					m_fAltitude = 0.f;
					break;
					
				case Left:
					m_fAzimuth = (float)Math.PI;
					m_fAltitude = 0.f;
					break;

				case Rear:
					m_fAzimuth = (float)Math.PI/2;
					m_fAltitude = 0.f;
					break;
					
			}	// switch (m_eViewType)
			
			// set offsets:
			m_pPanOffset.set(0, 0, 0);
			// apply scale and translate information to center offset data;
			// take into account distortion of z dimension:
			m_pCenterOffset.set(-Extents.getCenterX(),
								-Extents.getCenterY(),
								-Extents.getSizeZ() * m_fHeightOffset * pow(cos(m_fAltitude), 4.f));

			// set modified so stuff is redrawn:
			m_bModified = true;
			
		}		// SetView()
		
		
		// protected members:
		protected VIEW m_eViewType = VIEW.Persp;
		protected float m_fViewAngle = (float)(Math.PI/3);
		protected float m_fPerspectiveDistortion = 0;
		protected float m_fDistance = 1000;
		protected float m_fAltitude = 0;
		protected float m_fAzimuth = 0;
		protected float m_fHeightOffset = 0.5f;
		protected float m_fZoomFactor = 1;
		protected float m_fPanFactor = 1;
		protected PVector m_pCenterOffset = new PVector();
		protected PVector m_pPanOffset = new PVector();
		
	}	// class CameraData

	protected CameraData m_pCamera = new CameraData();

	// momentum:
	protected boolean m_bHasMomentum = false;
	protected PVector m_pMomentumPanDelta = new PVector();
	protected PVector m_pMomentumViewDelta = new PVector();
	protected PVector m_pMomentumDamping = new PVector(0.90f, 0.90f, 0.90f);

	
	//*****************************************************************************************************
	//** 
	//**	HandleMouseRelease()
	//**	
	public boolean handleMouseRelease(int mouseButton, float dx, float dy, 
									  boolean shiftKey, boolean controlKey)
	{
		
		// cancel momentum:
		m_bHasMomentum = false;
		
		// small drags leave no momentum:
		if (abs(dx) < 5 && abs(dy) < 5)
		{
			// Drags under 5 pixels on both axes clear every delta and the damping, so no earlier
			// motion carries on.
			resetCameraMomentum();
			fireRedrawEvent();
			return false;
		}
		
		// Momentum starts only if the drag left a pan or view delta. Otherwise m_bHasMomentum
		// stays false and the old deltas are kept as they are.
		if ((m_pMomentumPanDelta.mag() > 0.001f) ||
		    (m_pMomentumViewDelta.mag() > 0.001f))
		{
			// set new momentum:
			m_pMomentumDamping.x = 1 - (1/(float)(dx != 0 ? abs(dx) : 10));
			m_pMomentumDamping.y = 1 - (1/(float)(dy != 0 ? abs(dy) : 10));
			m_pMomentumDamping.x = constrainValue(m_pMomentumDamping.x, 0, 0.9f);
			m_pMomentumDamping.y = constrainValue(m_pMomentumDamping.y, 0, 0.9f);
			// Zoom damping is the mean of the two axis dampings, capped at 0.9 like them.
			m_pMomentumDamping.z = 0.5f * (m_pMomentumDamping.x + m_pMomentumDamping.y);
			m_pMomentumDamping.z = constrainValue(m_pMomentumDamping.z, 0, 0.9f);
			m_bHasMomentum = true;
			// A right drag counts as a pan of the center unless the control key flips the mode.
			// This applies to views past Axon without control, and to Axon or earlier with
			// control.
			int button = mouseButton;
			// check for special case pan center:
			if (button == PConstants.RIGHT &&
			    ((m_pCamera.m_eViewType.toIndex() > VIEW.Axon.toIndex() && !controlKey) || 
			     (m_pCamera.m_eViewType.toIndex() <= VIEW.Axon.toIndex() && controlKey)))
				   	button = PConstants.CENTER;

			// check for button:
			if (button == PConstants.CENTER)
			{
				// Center pans die out faster: 0.9 becomes 0.765.
				m_pMomentumDamping.x *= 0.85f;
				m_pMomentumDamping.y *= 0.85f;
				m_pMomentumDamping.z *= 0.85f;
			}
		}
		
		fireRedrawEvent();
		return m_bHasMomentum;
		
	}		// HandleMouseRelease()

	
	//*****************************************************************************************************
	//** 
	//**	ResetCameraMomentum()
	//**	
	public void resetCameraMomentum()
	{
		// reset camera momentum:
		m_pMomentumDamping.set(0, 0, 0);
		m_pMomentumViewDelta.set(0, 0, 0);
		m_pMomentumPanDelta.set(0, 0, 0);
		m_bHasMomentum = false;
	}		// ResetCameraMomentum()
	
	
	//*****************************************************************************************************
	//** 
	//**	Orbit()
	//**	
	public boolean orbit(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
		// set increment based on frame rate:
		float angleInc = (float)Math.PI / (3 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			angleInc /= 5;
		else if (shiftKey)
			angleInc *= 5;

		// check for direction:
		switch (direction)
		{
			case Left:
				// inc angle:
				m_pCamera.m_fAzimuth -= angleInc;
				// Without the control key the angle is snapped to a multiple of the step, so
				// repeated presses land on a regular grid. Fine control with the control key skips
				// snapping.
				if (!controlKey)
					m_pCamera.m_fAzimuth = snapTo(m_pCamera.m_fAzimuth, angleInc);
				break;
				
			case Right:
				// inc angle:
				m_pCamera.m_fAzimuth += angleInc;
				if (!controlKey)
					m_pCamera.m_fAzimuth = snapTo(m_pCamera.m_fAzimuth, angleInc);
				break;

			case Out:
			case Down:
				// inc altitude:
				m_pCamera.m_fAltitude -= angleInc;
				if (!controlKey)
					m_pCamera.m_fAltitude = snapTo(m_pCamera.m_fAltitude, angleInc);
				break;

			case Up:
			default:				
				// inc altitude:
				m_pCamera.m_fAltitude += angleInc;
				if (!controlKey)
					m_pCamera.m_fAltitude = snapTo(m_pCamera.m_fAltitude, angleInc);
				break;
		}
		
		// set modified:
		setModified(true);
		
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// Orbit()
	
	//*****************************************************************************************************
	//** 
	//**	Pan()
	//**	
	public boolean pan(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	// set increment based on frame rate:
	float panInc = 1 / (3 * constrain(m_pApplet.frameRate, 1, 60));
	
		// check for fine control:
		if (controlKey)
			panInc /= 5;
		else if (shiftKey)
			panInc *= 5;

		// check for direction:
		switch (direction)
		{
			case Left:
				m_pCamera.m_pPanOffset.x += m_pCamera.m_fDistance * panInc;
				break;
				
			case Right:
				m_pCamera.m_pPanOffset.x -= m_pCamera.m_fDistance * panInc;
				break;

			case In:
			case Up:
				m_pCamera.m_pPanOffset.y += m_pCamera.m_fDistance * panInc;
				break;

			case Out:
			case Down:				
				m_pCamera.m_pPanOffset.y -= m_pCamera.m_fDistance * panInc;
				break;
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;
		
	}		// Pan()
	
	//*****************************************************************************************************
	//** 
	//**	Zoom()
	//**	
	public boolean zoom(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	// set increment based on frame rate:
	float zoomInc = 1 / (2 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			zoomInc /= 5;
		else if (shiftKey)
			zoomInc *= 5;
			
		switch (direction)
		{
			case Out:
			case Down:
				// This division is safe because checkConstraints keeps zoom at 0.005 or more.
				m_pCamera.m_fZoomFactor /= 1 + zoomInc;
				break;
				
			case In:				
			case Up:
			default:
				m_pCamera.m_fZoomFactor *= 1 + zoomInc;
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// Zoom()
	
	//*****************************************************************************************************
	//** 
	//**	Distort()
	//**	
	public boolean distort(DIRECTION direction, boolean shiftKey, boolean controlKey)
	{
	
		// if we're not perspective, forward to zoom:
		if (m_pCamera.m_eViewType != VIEW.Persp)
			return zoom(direction, shiftKey, controlKey);

	// set increment based on frame rate:
	float distortInc = 1 / (2 * constrain(m_pApplet.frameRate, 1, 60));

		// check for fine control:
		if (controlKey)
			distortInc /= 5;
		else if (shiftKey)
			distortInc *= 5;
			
		switch (direction)
		{
			case Out:
			case Down:
				// increase the view angle:
				incrementCameraAngle(distortInc);
				break;
				
			case In:				
			case Up:
			default:
				// decrease the view angle: 
				incrementCameraAngle(-distortInc);
		}
		
		// set modified:
		setModified(true);
		// check constraints:
		m_pCamera.checkConstraints();
		// fire an redraw event:
		fireRedrawEvent();
		return true;

	}		// distort()
	
	
	//*****************************************************************************************************
	//** 
	//**	HandleKeyPress()
	//**	
	public boolean handleKeyPress(int keyCode, boolean shiftKey, boolean controlKey)
	{
	
		switch (keyCode)
		{
			case PConstants.UP:
				// Plan and later views are fixed projections, so the arrow keys pan there, and
				// shift pans in any view.
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Up, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Up, shiftKey, controlKey);
				
			case PConstants.DOWN:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Down, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Down, shiftKey, controlKey);
				
			case PConstants.LEFT:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Left, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Left, shiftKey, controlKey);
				
			case PConstants.RIGHT:
				if (shiftKey || m_pCamera.m_eViewType.toIndex() >= VIEW.Plan.toIndex())
					return pan(DIRECTION.Right, shiftKey, controlKey);
				else
					return orbit(DIRECTION.Right, shiftKey, controlKey);
				
			// The '-' and '_' keys both zoom out, and '=' and '+' both zoom in, so zoom works with
			// or without shift. Distortion needs shift and control together in a perspective view.
			case 45:		// '-'
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.Out, shiftKey, controlKey);
				else
					return zoom(DIRECTION.Out, shiftKey, controlKey);
				
			case 61:		// '='
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.In, shiftKey, controlKey);
				else
					return zoom(DIRECTION.In, shiftKey, controlKey);

			case 95:		// '_'
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.Out, shiftKey, controlKey);
				else
					return zoom(DIRECTION.Out, shiftKey, controlKey);
				
			case 43:		// '+'
				if (m_pCamera.m_eViewType == VIEW.Persp && shiftKey && controlKey)
					return distort(DIRECTION.In, shiftKey, controlKey);
				else
					return zoom(DIRECTION.In, shiftKey, controlKey);
				
			case 70:		// 'F'
				// init model in view:
				if (controlKey)
					initialiseModelInView(true);
				// animate to auto-fit zoom factor:
				animateTo(m_pCamera.m_eViewType, m_pCamera.m_fAzimuth, m_pCamera.m_fAltitude, m_fAutoFitZoomFactor); 
				return true;
        }
		return false;

	}		// HandleKeyPress()
	
	
	//*****************************************************************************************************
	//** 
	//**	HandleMouseWheel()
	//**	
	public boolean handleMouseWheel(float delta, boolean shiftKey, boolean controlKey)
	{
	float increment;
		
		// set magnitude of wheel based on delta:
		increment = (float)(delta * 0.05f);
		// check shift key to speed up:
		if (shiftKey)
			increment *= 5;
		else if (controlKey)
    		increment *= 0.1f;
    		
		// inc zoom:
		m_pCamera.m_fZoomFactor -= increment;
		// set a min:
		if (m_pCamera.m_fZoomFactor < 0.05f)
			m_pCamera.m_fZoomFactor = 0.05f;
		
		// set modified to recalc projection:
		setModified(true);
		// redraw the display:
		fireRedrawEvent();			
		return true;
		
	}		// HandleMouseWheel()
	 
	
	//*****************************************************************************************************
	//** 
	//**	UpdateCameraMomentum()
	//**	
	//**	applies the damped momentum to the camera's pan offset, zoom and angles.
	//**	Returns true while there is momentum left.
	public boolean updateCameraMomentum()
	{
		// check for momentum corrections:
		if (m_bHasMomentum)
		{
			// apply damping:
			m_pMomentumPanDelta.x *= m_pMomentumDamping.x;
			m_pMomentumPanDelta.y *= m_pMomentumDamping.y;
			
			m_pMomentumViewDelta.x *= m_pMomentumDamping.x;
			m_pMomentumViewDelta.y *= m_pMomentumDamping.y;
			m_pMomentumViewDelta.z *= m_pMomentumDamping.z;
			
			// decay the damping itself:
			m_pMomentumDamping.x *= 0.995f;
			m_pMomentumDamping.y *= 0.995f;
			m_pMomentumDamping.z *= 0.995f;
			
			// The flag is cleared here and set again only if a delta is still above 0.001, so once
			// both deltas fall below it the motion ends.
			m_bHasMomentum = false;
			if (m_pMomentumPanDelta.mag() > 0.001f)
			{
				m_pCamera.m_pPanOffset.x += m_pMomentumPanDelta.x;
				m_pCamera.m_pPanOffset.y += m_pMomentumPanDelta.y;
				m_bHasMomentum = true;
			}
			
			// check how much momentum we should apply:
			if (m_pMomentumViewDelta.mag() > 0.001f)
			{
				// Angles that change here are not wrapped and the zoom is not capped above, since
				// checkConstraints is not called in this method.
				m_pCamera.m_fZoomFactor += m_pMomentumViewDelta.z;
				if (m_pCamera.m_fZoomFactor < 0.05f)
					m_pCamera.m_fZoomFactor = 0.05f;
					
				m_pCamera.m_fAltitude += m_pMomentumViewDelta.y;
				m_pCamera.m_fAzimuth += m_pMomentumViewDelta.x;
				m_bHasMomentum = true;
			}
			
			// reset momentum if we don't have any more:
			if (!m_bHasMomentum)
			{
				// Clearing everything here keeps a later release from reusing old deltas.
				m_pMomentumDamping.set(0, 0, 0);
				m_pMomentumViewDelta.set(0, 0, 0);
				m_pMomentumPanDelta.set(0, 0, 0);
			}
		}
	
		// return results:
		return m_bHasMomentum;
		
	}		// UpdateCameraMomentum()
	
	 
}	// class View3D

	
}
