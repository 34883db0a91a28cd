import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class lib3D extends libVars {

	//========================================================================
	// Public Interface: IGeometry
	//========================================================================	
	public interface IGeometry {
		public boolean 					isVisible(); 
		public void 					setVisible(boolean bFlag);

		public boolean 					isSelectable();
		public void 					setSelectable(boolean bFlag);
		
		public IGeometry				getParent();
		public void 					setParent(IGeometry gmtParent);
		
		public int 						getColor(); 
		public void 					setColor(int clr); 
		public boolean 					isTransparent();
		
		public int						getElementType();
		public void						setElementType(int iType);
		
	    public boolean 					isPlanar();
	    public PVector 					getSurfaceNormal(PVector vtxNrml);
	    public PVector 					getGeometricCenter(PVector vtxCtr);
		public BoundingBox3D 			getExtents(); 
		public void						update(boolean bForce);

		public void 					moveBy(float dx, float dy, float dz);
		public void 					scaleBy(float xScale, float yScale, float zScale);
		public void 					scaleBy(float fScale);
		public void 					rescale(PVector ptSrcMin, PVector ptSrcMax, PVector ptTrgMin, PVector ptTrgMax);
		public void 					transform(Transform3D xForm);
		
		public int 						intersect(HitTestRay3D hitRay);
		public int 						select(HitTestRay3D hitRay);
		public boolean 					draw(RENDER_MODE iPass, RENDER_COLOR iOption);
	    public void 					clear(); 
	}
			
	//========================================================================
	// Public Class: Shape3D
	//========================================================================	
	public class Shape3D {
		/**
		 * Defaults to 20, which setShapeType accepts and which isSurface counts as a surface.
		 */
		protected int m_iShapeType = 20; 
		
		public Shape3D setShapeType(int iType) {
			switch(iType) {
			case 0:
			case 3:
			case 5:
			case 9:
			case 10:
			case 11:
			case 17:
			case 18:
			case 20:
			case 40:
			case 50:
			case 51:
				m_iShapeType = iType; 
				break;

			case 21:
			case 30:
			case 31:
			case 32:
			case 41:
				// Types listed here are recognised but leave m_iShapeType unchanged, as does any
				// invalid type.
				PApplet.println("Shape type (" + iType + ") not yet implemented in setShapeType().");
				break;
				
			default:
				PApplet.println("Invalid hape type (" + iType + ") specified in setShapeType().");
			}
			return this;
		}
		
		public boolean isSurface() {
			// Surface types are the accepted values strictly between 5 and 50: 9, 10, 11, 17, 18,
			// 20 and 40.
			if((m_iShapeType > 5) && 
			   (m_iShapeType < 50)    ) { 
				return true; 
			}
			return false;
		}
		
		public boolean isOutline() {
			if (m_iShapeType == 5 || 
				m_iShapeType == 50 || 
				m_iShapeType == 51    ) { 
				return true; 
			}
			return false;
		}
		
		/**
		 * Six flag bits, indices 0 to 5, one per getter/setter pair below.
		 */
		protected BitSet m_pShapeFlags = new BitSet(6);
		
		protected boolean isValidShapeFlag(final int iFlag) {
			if ( (iFlag >= 0) && (iFlag < 6) ) {
				return true;
			}
			return false;
		}

		public boolean getShapeSelectable() { 
			return !m_pShapeFlags.get(0);
		}
		
		public Shape3D setShapeSelectable(final boolean bFlag) {
			// Bit 0 stores "not selectable", so a fresh BitSet (all clear) makes every shape
			// selectable by default.
			m_pShapeFlags.set(0, !bFlag); 
			return this;
		}
			
		public boolean getShapePositionLocked() { 
			return m_pShapeFlags.get(1);
		}
		
		public Shape3D setShapePositionLocked(final boolean bFlag) {
			m_pShapeFlags.set(1, bFlag); 
			return this;
		}

		public boolean getShapeClosed() { 
			return m_pShapeFlags.get(2);
		}
		
		public Shape3D setShapeClosed(final boolean bFlag) {
			m_pShapeFlags.set(2, bFlag); 
			return this;
		}
		
		public boolean getHideOutline() { 
			return m_pShapeFlags.get(3);
		}
		
		public Shape3D setHideOutline(final boolean bFlag) {
			m_pShapeFlags.set(3, bFlag); 
			return this;
		}
		
		public boolean getHideSurface() { 
			return m_pShapeFlags.get(4);
		}
		
		public Shape3D setHideSurface(final boolean bFlag) {
			m_pShapeFlags.set(4, bFlag); 
			return this;
		}
		
		public boolean getFacesCamera() { 
			return m_pShapeFlags.get(5);
		}
		
		public Shape3D setFacesCamera(final boolean bFlag) {
			m_pShapeFlags.set(5, bFlag); 
			return this;
		}
		
		/**
		 * Offsets the first vertex along the plane normal and tests whether the camera is on the
		 * same side as that point. Non-planar or non-surface shapes always end up flagged as not
		 * facing the camera.
		 */
		protected boolean calcFacesCamera(PVector cameraPos) {
			boolean bFlag = false;
			if (isSurface() && isPlanar()) {
				PVector v = VertexList.get(0);
				float fLen = getRelativePointSize();
				PVector vNormal = new PVector(v.x + (m_pPlaneEqn.A * fLen), 
								 			  v.y + (m_pPlaneEqn.B * fLen), 
						 				      v.z + (m_pPlaneEqn.C * fLen) );
				bFlag = m_pPlaneEqn.isSameSide(cameraPos, vNormal);
			}
			setFacesCamera(bFlag);
			return bFlag;
		}
			
		public final ArrayList<PVector> TexCoordList = new ArrayList<PVector>();
		
		public final ArrayList<Vertex3D> VertexList = new ArrayList<Vertex3D>();
		
		public boolean validVertexIndex(final int iIndex) { 
			if (iIndex >= 0 && iIndex < VertexList.size()) {
				return true;
			}
			return false;
		}
		
		public boolean hasVertices() { 
			if (VertexList.size() > 0) {
				return true;
			}
			return false;
		}
		
		public int getVertexCount() { 
			return VertexList.size(); 
		}
		
		public Vertex3D getVertex(final int iIndex) {
			if (validVertexIndex(iIndex)) {
				return VertexList.get(iIndex);
			}
			return null; 
		}

		public Vertex3D getVertex_Safe(final int iIndex) {
			if (validVertexIndex(iIndex)) {
				return VertexList.get(iIndex);
			}
			// Returns a new origin vertex instead of null, so edits to it do not affect the shape.
			return new Vertex3D(0, 0, 0); 
		}

		public Shape3D reverse() {
			Collections.reverse(TexCoordList);
			// Both lists are reversed together so texture coordinates stay matched to their
			// vertices.
			Collections.reverse(VertexList);
			return this;
		}
		
		public Shape3D storeReferenceVectors() {
			int vCount = VertexList.size();
			Vertex3D vtx;
			for(int ii=0; ii<vCount; ++ii) {
				if((vtx = getVertex(ii)) != null) {
					vtx.setReferenceVector(new PVector(vtx.x, vtx.y, vtx.z));
		    	}
			}
			return this;
		}
		
		protected Plane3D m_pPlaneEqn = null;
		
		public Plane3D getPlaneEqn() { 
			return m_pPlaneEqn; 
		}
		
		public Shape3D setPlaneEqn(Plane3D plnEqn) {
			m_pPlaneEqn = plnEqn; 
			return this;
		}
		
		public Shape3D copyPlaneEqn(Plane3D plnEqn) {
			if (plnEqn == null) {
				m_pPlaneEqn = null;
			} else {
				if (m_pPlaneEqn == null) {
					m_pPlaneEqn = new Plane3D();
				}
				m_pPlaneEqn.set(plnEqn);
			}
			return this;
		}
		
		public boolean hasPlaneEqn() {
			if (m_pPlaneEqn != null) {
				return true;
			}
			return false;
		}

		public boolean calculatePlaneEqn() {
			boolean bPlanar = false;
			int vCount = 0;
			int ii = 0;

			switch(m_iShapeType) {
			case 9:
			case 10:
			case 11:
			case 17:
			case 18:
			case 20:
				vCount = VertexList.size();
				// Fewer than three vertices cannot define a plane, so any stored plane is dropped.
				if (vCount < 3) {
					if (m_pPlaneEqn != null) {
						m_pPlaneEqn = null; 
					}
					return false;
				}
				// Reuses the existing plane object when there is one, so callers holding it see
				// the new values.
				Plane3D planeEqn = (m_pPlaneEqn != null) ? m_pPlaneEqn : new Plane3D();
				PVector ptZero = VertexList.get(0); 
				PVector ptLast = VertexList.get(1);
				// Keeps vertex 0 fixed and walks the others until a triple gives a plane
				// (calculateFromThreePoints returning true), skipping collinear or duplicate
				// points. If every triple fails, the shape is treated as non-planar.
				for(ii=2; ii<vCount; ++ii) {
					PVector ptNext = VertexList.get(ii);
					if (planeEqn.calculateFromThreePoints(ptZero, ptLast, ptNext)) {
						bPlanar = true;
						break;
					}
					ptLast = ptNext;
				}
				m_pPlaneEqn = bPlanar ? planeEqn : null;
				return bPlanar;

			default:
				if (m_pPlaneEqn != null) {
					m_pPlaneEqn = null; 
				}
				return false;
			}
		}

		protected PImage m_pTexture = null;

		public PImage getTexture() { 
			return m_pTexture; 
		}

		public Shape3D setTexture(PImage imageMap) {
			m_pTexture = imageMap; 
			return this; 
		}
		
		public boolean isPlanar() {
			if (m_pPlaneEqn != null) {
				return true;
			}
			return false;
		}
		
		public PVector getSurfaceNormal(PVector vtxNrml) {
			if (vtxNrml == null) {    
				vtxNrml = new PVector();
			}
			if (isPlanar()) {
				// Uses the plane coefficients A, B, C as the normal.
				vtxNrml.set(m_pPlaneEqn.A, m_pPlaneEqn.B, m_pPlaneEqn.C); // copy to vtxNrml
			} else {
				// Non-planar shapes fall back to the +Z axis.
				vtxNrml.set(0, 0, 1); // (0,0,1) 
			}
			return vtxNrml;
		}
		
		public PVector getGeometricCenter(PVector vtxCtr) {
			if (vtxCtr == null) {    
				vtxCtr = new PVector();
			} else {
				// Reset before summing because the caller's vector is reused as the accumulator.
				vtxCtr.set(0, 0, 0);
			}

			float fCount = (float) VertexList.size();
			// With no vertices the result stays at the origin rather than dividing by zero.
			if (fCount > 0) {
				for (PVector v : VertexList) {
					vtxCtr.x += v.x; 
					vtxCtr.y += v.y; 
					vtxCtr.z += v.z; 
				}
				vtxCtr.x /= fCount;
				vtxCtr.y /= fCount;
				vtxCtr.z /= fCount;
				return  vtxCtr;
			}
			return vtxCtr;
		}
			
		public void moveBy(float dx, float dy, float dz) {
			int vCount = this.getVertexCount();
			int i = 0;
			
			// contains() compares with equals, so equal-valued vertices, and any list entry that
			// is the same object, are moved only once. Without this, a shared vertex would be
			// shifted twice.
			ArrayList<PVector> uniqueList = new ArrayList<PVector>();
			for (i=0; i< vCount; ++i) {
				PVector tmp = VertexList.get(i);
				if (!uniqueList.contains(tmp)) {
					uniqueList.add(tmp);
					tmp.add(dx, dy, dz);
				}
			}
			uniqueList.clear();
		}
		
		/**
		 * Returns the number of vertices lying within the relative point size of the ray. Each hit
		 * is recorded with its list index.
		 */
		protected int selectVertices(HitTestRay3D R, IGeometry gmtOwner) {
			int vCount = 0;
			int hitCount = 0;
			
			vCount = VertexList.size();
			if (R.checkGeometry(GEOM_FILTER.Vertices) && this.getShapeSelectable() && (vCount > 0)) {
				for (int i=0; i< vCount; ++i) {
					Vertex3D v = VertexList.get(i); 
					if (distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < getRelativePointSize()) {
						R.addHitVertex(i, gmtOwner, v);
						hitCount++;
					}
				}
			}
			return hitCount;
		}
		
		protected int selectShape(HitTestRay3D R, IGeometry gmtOwner) {
			PVector v, v1, v2;
			int ii = 0;
			int count = VertexList.size();

			// Closed and open outlines and points are tested here directly; every other type falls
			// through to intersectShape.
			if (R.checkGeometry(GEOM_FILTER.Facets) && this.getShapeSelectable() && (count > 0)) {
				switch (m_iShapeType) {
				case 3:
					for(ii=0; ii<count; ++ii) {
						v = VertexList.get(ii);
				        if(distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < getRelativePointSize()) { 
				        	R.addHitSurface(v, ii, gmtOwner, this);
				        	return 1; 
				        }
					}
					break;
					
				case 5:
			    	// Test for intersection with line segment:
					for(ii=1; ii<count; ii+=2) { 
						v2 = VertexList.get(ii); 
						v1 = VertexList.get(ii - 1); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							R.addHitSurface(R.getPointOnLine(v1, v2), ii - 1, gmtOwner, this);
							return 1; // Line hit
						} 
					}
			    	break;
			    	
				case 40:
					v = VertexList.get(0);
					// Points use three times the absolute point size as their hit radius; every
					// other type uses the relative size.
					if(distancePointToLine3D(v, R.m_pStartPos, R.m_pEndPos) < (3 * getAbsolutePointSize())) { 
						R.addHitSurface(v, 0, gmtOwner, this);
						return 1; // Point hit
					}
					break;

				case 50:
				case 51:
					v1 = VertexList.get(0);
					// Test for intersection with line segment:
					for(ii=1; ii<count; ++ii) { 
						v2 = VertexList.get(ii); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							// The segment index reported is that of the segment's first vertex (ii
							// - 1).
							R.addHitSurface(R.getPointOnLine(v1, v2), ii - 1, gmtOwner, this);
							return 1; // Line hit
						}
						v1 = v2;
					}
					// Test final line segment of the loop:
					if (m_iShapeType == 51 && count > 1) {
						v2 = VertexList.get(0); 
						if(distanceLineToLine3D(R.m_pStartPos, R.m_pEndPos, v1, v2) < getRelativePointSize()) { 
							// The closing segment of a loop reports count as its index, one past
							// the last vertex.
							R.addHitSurface(R.getPointOnLine(v1, v2), count, gmtOwner, this);
							return 1; // Line hit
						} 
					}
					break;

				default: 
					return intersectShape(R, gmtOwner);
				}
			}
			return 0;
		}
		
		protected int intersectShape(HitTestRay3D R, IGeometry gmtOwner) {
			int ii, iCount = 0;
			PVector ptIntr = new PVector(); 
				
			// Planar shapes take one plane hit and then test containment. The per-triangle loops
			// below run only when the shape is not planar.
			if (isPlanar()) {
				m_pPlaneEqn.intersect(R.m_pStartPos, R.m_pEndPos, ptIntr);
				if (insidePlanarSurface(ptIntr)) {
					R.addHitSurface(ptIntr, 0, gmtOwner, this);
					iCount++;
				}
				return iCount;
			}
			
			int vCount = VertexList.size();
			if (vCount > 2) {
				PVector v1, v2, v3;
				
			    switch(m_iShapeType) {
			    case 9:
			        // Independent triangles: vertices 0-1-2, 3-4-5, ...; leftover vertices are
			        // ignored.
			        for(ii=0; ii<=vCount-3; ii+=3) {
			        	v1 = VertexList.get(ii); 
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
			        }
			        break;
			        
			    case 10:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
				        	// Odd-numbered strip triangles swap two vertices to keep a consistent
				        	// winding. For example, ii=3 tests (v1, v3, v2).
				        	if(ii % 2 == 0) {
								if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
									R.addHitSurface(ptIntr, ii, gmtOwner, this);
									iCount++;
								}
				        	} else {
								if(intersectTriangle3D(R, v1, v3, v2, ptIntr)) {
									R.addHitSurface(ptIntr, ii, gmtOwner, this);
									iCount++;
								}
				        	}
		                    v1 = v2; 
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case 11:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        // Fan: vertex 0 stays as the hub, and each new vertex pairs with the
				        // previous one.
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
							if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
								R.addHitSurface(ptIntr, ii, gmtOwner, this);
				            	iCount++;
							}
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case 17:
			        // Quads: vertices ii..ii+3 are split into triangles (ii, ii+1, ii+2) and
			        // (ii+2, ii+3, ii).
			        for(ii=0; ii<=vCount-4; ii+=4) {
			        	v1 = VertexList.get(ii);
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
		                v2 = VertexList.get(ii+3);
						if(intersectTriangle3D(R, v3, v2, v1, ptIntr)) {
							R.addHitSurface(ptIntr, ii+2, gmtOwner, this);
							iCount++;
						}
			        }
			        break;
			        
			    case 18:
					// Quad strip steps by 2. Each quad gives triangles (ii, ii+1, ii+2) and (ii+1,
					// ii+3, ii+2).
					for(ii=0; ii<=vCount-4; ii+=2) {
						v1 = VertexList.get(ii);
						v2 = VertexList.get(ii+1);
						v3 = VertexList.get(ii+2);
						if(intersectTriangle3D(R, v1, v2, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii, gmtOwner, this);
							iCount++;
						}
						v1 = VertexList.get(ii+3);
						if(intersectTriangle3D(R, v2, v1, v3, ptIntr)) {
							R.addHitSurface(ptIntr, ii+3, gmtOwner, this);
							iCount++;
						}
					}
			        break;
			        
			    default:
			        break;
			    }
			}
			return iCount;
		}
		
		/**
		 * Assumes m_pPlaneEqn is non-null; only called after isPlanar() succeeds.
		 */
		protected boolean insidePlanarSurface(PVector testPt) {
			int ii, vCount = 0;
			PVector v1, v2, v3;
			
			vCount = VertexList.size();
			if (vCount > 2) {
			    switch(m_iShapeType) {
			    case 9:
			        for(ii=0; ii<=vCount-3; ii+=3) {
			        	v1 = VertexList.get(ii); 
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
			        }
			        break;
			        
			    case 10:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
				        	if(ii % 2 == 0) {
								if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
									return true;
								}
				        	} else {
								if(m_pPlaneEqn.insideTriangle(testPt, v1, v3, v2)) {
									return true;
								}
				        	}
		                    v1 = v2; 
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case 11:
			        if(vCount > 2) {
				        v1 = VertexList.get(0); 
				        v2 = VertexList.get(1);
				        for(ii=2; ii<vCount; ++ii) {
				        	v3 = VertexList.get(ii);
							if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
								return true;
							}
		                    v2 = v3;
				        }
			        }
			        break;
			        
			    case 17:
			        for(ii=0; ii<=vCount-4; ii+=4) {
			        	v1 = VertexList.get(ii);
			        	v2 = VertexList.get(ii+1);
			        	v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
		                v2 = VertexList.get(ii+3);
						if(m_pPlaneEqn.insideTriangle(testPt, v3, v2, v1)) {
							return true;
						}
			        }
			        break;
			        
			    case 18:
					for(ii=0; ii<=vCount-4; ii+=2) {
						v1 = VertexList.get(ii);
						v2 = VertexList.get(ii+1);
						v3 = VertexList.get(ii+2);
						if(m_pPlaneEqn.insideTriangle(testPt, v1, v2, v3)) {
							return true;
						}
						v1 = VertexList.get(ii+3);
						if(m_pPlaneEqn.insideTriangle(testPt, v2, v1, v3)) {
							return true;
						}
					}
			        break;
			        
			    // Polygon test by summing the angles the edges subtend at testPt. Each angle's
			    // sign comes from which side its cross product lies on, relative to the first
			    // edge.
			    case 20:
		            float fTheta = 0;  	// returned angle between the input vector and coface vector
				    float fSum = 0;    	// Summation
			    	PVector vr = new PVector(); 	// Reference vector perpendicular to coface
				    PVector vc = new PVector();  	// Closure vector perpendicular to coface
				    
				    v1 = VertexList.get(0);
				    for (ii = 0; ii < vCount; ii++) {
				        if(ii >= vCount-1) {
				            v2 = VertexList.get(0);
				        } else {
				            v2 = VertexList.get(ii+1);
				        }
				        fTheta = angleBetweenPoints3D(testPt, v1, v2);
						// An angle of pi means testPt lies on an edge, which counts as inside.
						if(veryClose(abs(fTheta), PApplet.PI)) {
							return true;
						}
						crossProductAsOffset3D(testPt, v1, v2, vc);
				        if(ii == 0) { 
				        	vr.set(vc); 
				        	fSum += fTheta;
				        } else if (m_pPlaneEqn.isSameSide(vr, vc)) {
	                        fSum += fTheta;
	                    } else {
	                    	// Angles on opposite sides of plane formed by 'v1' and 'v2' vectors
				            fSum -= fTheta; 
				        }
		                v1 = v2;  			
				    }

			    	fSum = abs(fSum);
			        // An inside point sums to about 2*pi, an outside one to about 0. The 0.99
			        // factor allows for float rounding.
			        if(fSum > PApplet.TWO_PI * 0.99) {
			        	return true;
			        }
			        break;
			        
			    default:
			        break;
			    }
			}
			return false;
		}
		
		protected void drawSurfaceNormal() {
			PVector vtxNrml;
			PVector ptCtr;
			if (isPlanar()) {
		    	vtxNrml = getSurfaceNormal(null);
		    	ptCtr = getGeometricCenter(null);
		        PVector v3 = new PVector(vtxNrml.x, vtxNrml.y, vtxNrml.z); 
		        // The arrow length is ten point sizes from the center, with a head of two point
		        // sizes.
		        v3.mult(10 * getRelativePointSize());
		        v3.add(ptCtr);
		        drawArrow3D(ptCtr, v3, 2 * getRelativePointSize());
			}
		}
		
		public void includeSurfaceNormal() {
			if (isPlanar()) {
				// Sends the plane normal to the canvas. It is meant to go before the vertices it
				// should apply to; nothing is sent for non-planar shapes.
				m_pCanvas.normal(m_pPlaneEqn.A, m_pPlaneEqn.B, m_pPlaneEqn.C);
			}
		}
	}
}
