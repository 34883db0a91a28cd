import processing.core.PMatrix3D;
import processing.core.PVector;

public class lib3D extends libVars {

  /** Tests whether pt is equal to 'to', within a vary tight tolerance */
  public static boolean veryCloseXY(PVector pt, PVector to) {
    // The comparisons are inclusive, so a point exactly 0.00001 away still counts as close.
    if (pt.x > to.x + 0.00001f || pt.x < to.x - 0.00001f) return false;
    if (pt.y > to.y + 0.00001f || pt.y < to.y - 0.00001f) return false;
    return true;
  }
  /** Tests whether pt is equal to 'to', within the specified tolerance */
  public static boolean veryCloseXY(PVector pt, PVector to, float tolerance) {
    if (pt.x > to.x + tolerance || pt.x < to.x - tolerance) return false;
    if (pt.y > to.y + tolerance || pt.y < to.y - tolerance) return false;
    return true;
  }
  /** Tests whether pt is equal to 'to', within a vary tight tolerance */
  public static boolean veryClose3D(PVector pt, PVector to) {
    if (pt.x > to.x + 0.00001f || pt.x < to.x - 0.00001f) return false;
    if (pt.y > to.y + 0.00001f || pt.y < to.y - 0.00001f) return false;
    if (pt.z > to.z + 0.00001f || pt.z < to.z - 0.00001f) return false;
    return true;
  }
  /** Tests whether pt is equal to 'to', within the specified tolerance */
  public static boolean veryClose3D(PVector pt, PVector to, float tolerance) {
    if (pt.x > to.x + tolerance || pt.x < to.x - tolerance) return false;
    if (pt.y > to.y + tolerance || pt.y < to.y - tolerance) return false;
    if (pt.z > to.z + tolerance || pt.z < to.z - tolerance) return false;
    return true;
  }
  /** Tests whether pt is equal to 'x,y,z', within a vary tight tolerance */
  public static boolean veryClose3D(PVector pt, float x, float y, float z) {
    if (pt.x > x + 0.00001f || pt.x < x - 0.00001f) return false;
    if (pt.y > y + 0.00001f || pt.y < y - 0.00001f) return false;
    if (pt.z > z + 0.00001f || pt.z < z - 0.00001f) return false;
    return true;
  }

  /** Tests whether pt lies between rectangular bounds
   * defined by from and to.
   * Returns true if pt is within, or on an edge, of the box
   */
  public static boolean isBetween3D(PVector pt, PVector from, PVector to) {
    // A coordinate is rejected only when it lies outside both from and to on the same side, so
    // from and to may be given in either order. Each test has a 0.00001 tolerance, which makes
    // points on an edge count as inside.
    if (pt.x > from.x + 0.00001f && pt.x > to.x + 0.00001f) return false;
    if (pt.x < from.x - 0.00001f && pt.x < to.x - 0.00001f) return false;
    if (pt.y > from.y + 0.00001f && pt.y > to.y + 0.00001f) return false;
    if (pt.y < from.y - 0.00001f && pt.y < to.y - 0.00001f) return false;
    if (pt.z > from.z + 0.00001f && pt.z > to.z + 0.00001f) return false;
    if (pt.z < from.z - 0.00001f && pt.z < to.z - 0.00001f) return false;
    return true;
  }

  /** Compute the (horizontal angle) of vector v relative to the X-axis, with result
   * in -PI..+PI (-180..+180 degrees)
   * @param vector The vector.
   * @see #altitude3D(PVector)
   */
  public static float azimuth3D(PVector vector) {
    // When x is near zero, atan2 is skipped and the exact ±PI/2 is returned. A vector that is near
    // zero in both x and y has no direction, and 0 is returned.
    if (veryClose(vector.x, 0f)) {
      if (veryClose(vector.y, 0f)) return 0f;
      return (vector.y < 0f)?-PI/2f:PI/2f;
    } else {
      return atan2(vector.y, vector.x);
    }
  }

  /** Compute the (horizontal angle) between from and to relative to the X-axis, with result
   * in -PI..+PI (-180..+180 degrees)
   * @param from,to The vectors.
   * @see #altitudeToPoint3D(PVector, PVector)
   */
  public static float azimuthToPoint3D(PVector from, PVector to) {
    float dx = to.x - from.x;
    float dy = to.y - from.y;
    if (veryClose(dx, 0f)) {
      if (veryClose(dy, 0f)) return 0f;
      return (dy < 0f)?-PI/2f:PI/2f;
    } else {
      return atan2(dy, dx);
    }
  }

  /** Compute the (vertical angle) of vector v relative to the XY-plane, with result
   * in -PI/2..+PI/2 (-90..+90 degrees)
   * @param vector The vector.
   * @see #azimuth3D(PVector)
   */
  public static float altitude3D(PVector vector) {
    float opp = vector.z;
    // Any z within the veryClose tolerance counts as level and gives exactly 0, even when the
    // horizontal length is also tiny.
    if (veryClose(opp, 0f)) return 0f;
    float adj = sqrt(vector.x * vector.x + vector.y * vector.y);
    // A vector that is straight up or straight down returns exactly ±PI/2.
    if (veryClose(adj, 0f)) return (opp < 0f)?-PI/2f:PI/2f;
    return atan2(opp, adj);
  }

  /** Compute the (vertical angle) between from and to relative to the XY-plane, with result
   * in -PI/2..+PI/2 (-90..+90 degrees)
   * @param from,to The vectors.
   * @see #azimuthToPoint3D(PVector, PVector)
   */
  public static float altitudeToPoint3D(PVector from, PVector to) {
    float opp = to.z - from.z;
    if (veryClose(opp, 0f)) return 0f;
    float adj = sqrt((to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y));
    if (veryClose(adj, 0f)) return (opp < 0f)?-PI/2f:PI/2f;
    return atan2(opp, adj);
  }

  /** The apex is the origin of the angle (in radians) formed between the two points (pt1 and pt2)
   * @param apex, pt1, the two points forming the arc
   * @return angle between the 3 points, relative to their origin (apex)
   */
  public static float angleBetweenPoints3D(PVector from, PVector pt1, PVector pt2) {
    float top = (pt1.x - from.x) * (pt2.x - from.x) + (pt1.y - from.y) * (pt2.y - from.y) + (pt1.z - from.z) * (pt2.z - from.z);
    float bot = from.dist(pt1) * from.dist(pt2);
    float cosine = 0f;
    // Products of distances at 1E38 or above are near float overflow, so the cosine is left at 0
    // and the angle comes out as PI/2.
    if (bot < 1E38f)
      cosine = safeDivide(top,bot);
    // Rounding can push the cosine just past ±1, where acos would return NaN. These values are
    // clamped to 0 or PI instead.
    if (cosine >= 1f) { // Handle precision errors
      return 0f;
    } else if (cosine <= -1f) {
      return PI;
    } else {
      return acos(cosine);
    }
  }
  /** The apex is the origin of the angle (in radians) formed between the two points (pt1 and pt2)
   * This variant returns the cross-product associated with these points
   * @param apex, pt1, the two points forming the arc
   * @param crossProduct The location of the cross-product when a-b and a-c vectors are folded. This represents the orientation of the 'up' direction.
   * @return angle between the 3 points, relative to their origin (apex)
   */
  public static float angleBetweenPoints3D(PVector from, PVector pt1, PVector pt2, PVector crossProduct) {
    float dx1 = pt1.x - from.x;
    float dy1 = pt1.y - from.y;
    float dz1 = pt1.z - from.z;
    float dx2 = pt2.x - from.x;
    float dy2 = pt2.y - from.y;
    float dz2 = pt2.z - from.z;
    float bot = from.dist(pt1) * from.dist(pt2);
    float top = dx1 * dx2 + dy1 * dy2 + dz1 * dz2;
    float cosine = 0f;
    // The cross product is written into the caller's vector whether or not the cosine was
    // computed. A zero-length leg gives a cross product of (0,0,0).
    if (bot < 1E38)
      cosine = safeDivide(top,bot);
    // Compute cross product
    crossProduct.x = dy1 * dz2 - dz1 * dy2;
    crossProduct.y = dz1 * dx2 - dx1 * dz2;
    crossProduct.z = dx1 * dy2 - dy1 * dx2;
    if (cosine >= 1f) { // Handle precision errors
      return 0f;
    } else if (cosine <= -1f) {
      return PI;
    } else {
      return acos(cosine);
    }
  }

  /** Returns a point that is the endpoint of the cross-product of two vectors:
   * (from,pt1) and (from,pt2)
   * @param from,pt1,pt2 the two vectors
   * @param result The resulting vector to be used as a return value
   */
  public static PVector crossProductAsOffset3D(PVector from, PVector pt1, PVector pt2, PVector result) {
    if (null == result) result = new PVector();
    // from is added back at the end, so the result is a point offset from from rather than a free
    // vector.
    result.x = ((pt1.y - from.y) * (pt2.z - from.z)) - ((pt1.z - from.z) * (pt2.y - from.y)) + from.x;
    result.y = ((pt1.z - from.z) * (pt2.x - from.x)) - ((pt1.x - from.x) * (pt2.z - from.z)) + from.y;
    result.z = ((pt1.x - from.x) * (pt2.y - from.y)) - ((pt1.y - from.y) * (pt2.x - from.x)) + from.z;
    return result;
  }

  /** Returns a vector that is the normalized cross-product of two vectors:
   * (from,pt1) and (from,pt2)
   * @param from,pt1,pt2 the two vectors
   * @param result The resulting vector to be used as a return value
   */
  public static PVector crossProductAsNormalizedVector3D(PVector from, PVector pt1, PVector pt2, PVector result) {
    if (null == result) result = new PVector();
    result.x = ((pt1.y - from.y) * (pt2.z - from.z)) - ((pt1.z - from.z) * (pt2.y - from.y));
    result.y = ((pt1.z - from.z) * (pt2.x - from.x)) - ((pt1.x - from.x) * (pt2.z - from.z));
    result.z = ((pt1.x - from.x) * (pt2.y - from.y)) - ((pt1.y - from.y) * (pt2.x - from.x));
    // When the three points are collinear or coincide, the cross product is zero, and normalizing
    // leaves it as zero instead of a unit vector.
    result.normalize();
    return result;
  }

  /** Interpolate between two points over the line segment toPoint
   * @param from,to The points to interpolate between
   * @param t Interpolation factor
   * @param result The point which is placed towards to of the segment by the factor t
   */
  public static PVector interpolate3D(PVector from, PVector to, float t, PVector result) {
    if (null == result) result = new PVector();
    result.x = from.x + t * (to.x - from.x);
    result.y = from.y + t * (to.y - from.y);
    result.z = from.z + t * (to.z - from.z);
    return result;
  }

  /** Extend the line (to,from) by distance units, returns this point along the line.
   * @param from,to The two points on the line
   * @param distance Distance to move along the line at 'to'.
   * @param result The endpoint extended from 'to', which is placed 'distance' units along the lines from-to direction vector.
   */
  public static PVector extendLine3D(PVector from, PVector to, float distance, PVector result) {
    PVector vector = new PVector(to.x - from.x, to.y - from.y, to.z - from.z);
    // When from equals to, the direction normalizes to zero and the result is simply to.
    // moveTowards3D behaves the same way and returns from.
    vector.normalize();
    if (null == result) result = new PVector();
    result.x = to.x + vector.x * distance;
    result.y = to.y + vector.y * distance;
    result.z = to.z + vector.z * distance;
    return result;
  }

  /** Move from 'from' by distance units in the direction of 'towards', returns this point along the line.
   * @param from,towards The two points on the line
   * @param distance Distance to move from 'from'.
   * @param result The point placed 'distance' units from 'from' along the from-towards direction vector.
   */
  public static PVector moveTowards3D(PVector from, PVector towards, float distance, PVector result) {
    PVector vector = new PVector(towards.x - from.x, towards.y - from.y, towards.z - from.z);
    vector.normalize();
    if (null == result) result = new PVector();
    result.x = from.x + vector.x * distance;
    result.y = from.y + vector.y * distance;
    result.z = from.z + vector.z * distance;
    return result;
  }

  /** Move from the specified distance along the vectorDirection vector.
   * @param from The point to move along.
   * @param vectorDirection The direction vector.
   * @param distance Distance to move
   * @param result The endpoint extended from 'from', which is placed along the vectorDirection vector by the specified distance.
   */
  public static PVector moveByVector3D(PVector from, PVector vectorDirection, float distance, PVector result) {
    if (null == result) result = new PVector();
    // vectorDirection is used as given and is not normalized, so the distance is scaled by its
    // length.
    result.x = from.x + vectorDirection.x * distance;
    result.y = from.y + vectorDirection.y * distance;
    result.z = from.z + vectorDirection.z * distance;
    return result;
  }

  /** The distance, from the point pt to the nearest point on the line defined by p1 and p2
   * @param pt The point
   * @param p1,p2 The two points that define the line
   */
  public static float distancePointToLine3D(PVector pt, PVector p1, PVector p2) {
    float u = p1.dist(pt);
    float v = p2.dist(pt);
    float w = p1.dist(p2);
    float top = (pt.x - p1.x) * (p2.x - p1.x) + (pt.y - p1.y) * (p2.y - p1.y) + (pt.z - p1.z) * (p2.z - p1.z);
    float bot = u * w;
    float cosine = safeDivide(top,bot);
    float angle;
    if (cosine >= 1f) { // Handle precision errors
      angle = 0f;
    } else if (cosine <= -1f) {
      angle = PI;
    } else {
      angle = acos(cosine);
    }
    // An angle beyond 90 degrees at p1 means pt lies behind p1, so the distance to p1 is the
    // nearest distance. The check on u being greater than w stands in for the case of pt lying
    // past p2.
    if (angle > HALF_PI) return u;
    if (u > w) return v;
    // Otherwise the perpendicular distance is the side opposite the angle. For example, with u = 5
    // and an angle whose sine is 0.6, the result is 3.
    return u * sin(angle);
  }

  /** The distance, from the point pt to the nearest point on the line defined by p1 and p2
   * @param pt The point
   * @param p1,p2 The two points that define the line
   */
  public static float distancePointToLine2D(PVector pt, PVector p1, PVector p2) {
    float xDelta = p2.x - p1.x;
    float yDelta = p2.y - p1.y;
    if (xDelta == 0 && yDelta == 0) {
      return pt.dist(p1); // p1 and p2 are the same point
    }
    // u is the projection parameter along p1 to p2, where 0 falls at p1 and 1 falls at p2. For
    // example, with p1 = (0,0), p2 = (10,0) and pt = (4,3), u is 0.4 and the distance is 3.
    float u = ((pt.x - p1.x) * xDelta + (pt.y - p1.y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);
    PVector closestPoint;
    if (u < 0f) { // before p1
      closestPoint = p1;
    } else if (u > 1f) { // after p2
      closestPoint = p2;
    } else { // on the line
      // The z coordinate is set to 0, so this is a purely 2D distance only when pt.z is also 0.
      // Otherwise pt.z adds to the result.
      closestPoint = new PVector(p1.x + u * xDelta, p1.y + u * yDelta, 0f);
    }
    return closestPoint.dist(pt);
  }

  /** Compute the shortest distance between two line segments
   * @param p1A,p1B Endpoints of line 1
   * @param p2A,p2B Endpoints of line 2
   */
  float distanceLineToLine3D(PVector p1A, PVector p1B, PVector p2A, PVector p2B) {
    PVector u = new PVector(p1B.x - p1A.x, p1B.y - p1A.y, p1B.z - p1A.z);
    PVector v = new PVector(p2B.x - p2A.x, p2B.y - p2A.y, p2B.z - p2A.z);
    PVector w = new PVector(p1A.x - p2A.x, p1A.y - p2A.y, p1A.z - p2A.z);
    float a = PVector.dot(u,u);
    float b = PVector.dot(u,v);
    float c = PVector.dot(v,v);
    float d = PVector.dot(u,w);
    float e = PVector.dot(v,w);
    float D = a * c - b * b;
    float sc, sN, sD = D;
    float tc, tN, tD = D;

    // compute the line parameters of the two closest points
    if (D < 0.00001f) { // the lines are almost parallel
      sN = 0.0f;
      sD = 1.0f;
      tN = e;
      tD = c;
    } else {
      // get the closest points on the infinite lines
      sN = (b * e - c * d);
      tN = (a * e - b * d);
      // When the best s falls outside the range 0..1, it is clamped to the nearer endpoint of
      // segment 1, and t is recomputed against that endpoint.
      if (sN < 0.0f) {
        sN = 0.0f;
        tN = e;
        tD = c;
      }
      else if (sN > sD) {
        sN = sD;
        tN = e + b;
        tD = c;
      }
    }

    // A t outside the range 0..1 is clamped to an endpoint of segment 2. s is then recomputed
    // against that endpoint, using -d for t = 0 and -d + b for t = 1, and clamped again to 0..1.
    if (tN < 0.0f) {
      tN = 0.0f;
      // recompute sc for this edge
      if (-d < 0.0f)
        sN = 0.0f;
      else if (-d > a)
        sN = sD;
      else {
        sN = -d;
        sD = a;
      }
    }
    else if (tN > tD) {
      tN = tD;
      // recompute sc for this edge
      if ((-d + b) < 0.0f)
        sN = 0;
      else if ((-d + b) > a)
        sN = sD;
      else {
        sN = (-d + b);
        sD = a;
      }
    }
    // finally do the division to get sc and tc
    sc = (abs(sN) < 0.00001f ? 0.0f : sN / sD);
    tc = (abs(tN) < 0.00001f ? 0.0f : tN / tD);
    // get the difference of the two closest points
    PVector dP = new PVector(w.x + (sc * u.x) - (tc * v.x),w.y + (sc * u.y) - (tc * v.y),w.z + (sc * u.z) - (tc * v.z));
    // return the closest distance
    return sqrt(PVector.dot(dP,dP));
  }

  /** Generates a PMatrix3d that aligns the original vector to a new endpoint
   * @param fromAxis, The axis of rotation that represents the initial orientation
   * @param toAxis, The axis that the axis is to be rotated towards
   * @return A PMatrix3D that represents the rotation between the two axes
   * The algorithm used to generate the quaternion matrix is lib3D::quaternionRotateAboutAxis().
   */
  public PMatrix3D quaternionRotateAxis(PVector fromAxis, PVector toAxis, PMatrix3D result) {
    // Axes within 0.00001 on every component return a new identity matrix. The caller's result
    // matrix is not filled in this case.
    if (veryClose3D(fromAxis,toAxis)) return new PMatrix3D(); // Just set the identity matrix
    PVector axis = fromAxis;
    // The sum of the product of the magnitudes and the dot product is zero when the two axes point
    // in opposite directions. In that case there is no usable cross product, so the original axis
    // and a zero angle are passed on unchanged.
    float angle = sqrt(pow2(fromAxis.mag()) * pow2(toAxis.mag())) + PVector.dot(fromAxis,toAxis);
    if (!veryClose(angle, 0f)) {
      axis = fromAxis.cross(toAxis);
      // The cross product and the scalar are treated as one four-component quantity and divided by
      // its length. For example, with a scalar of 3 and an axis of (0,0,4), w is 5, giving 0.6 and
      // (0,0,0.8).
      float w = sqrt(angle * angle + axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
      if (w > 0f) {
        axis.x /= w;
        axis.y /= w;
        axis.z /= w;
        angle /= w;
      }
      // The sign is flipped to match the sign convention that quaternionRotateAboutAxis uses in
      // its off-diagonal terms.
      angle = -angle;
    }
    return quaternionRotateAboutAxis(angle, axis, result);
  }

  /** Generates a PMatrix3d that represents the desired rotation
   * @param angle, The angle (in radians) of rotation
   * @param axis, The axis of rotation
   * @param result, a PMatrix3D to use as the result, or null for a new PMatrix3D
   */
  public PMatrix3D quaternionRotateAboutAxis(float angle, PVector axis, PMatrix3D result) {
    float x2 = axis.x + axis.x;
    float y2 = axis.y + axis.y;
    float z2 = axis.z + axis.z;
    float xx = axis.x * x2;
    float xy = axis.x * y2;
    float xz = axis.x * z2;
    float yy = axis.y * y2;
    float yz = axis.y * z2;
    float zz = axis.z * z2;
    float rx = angle * x2;
    float ry = angle * y2;
    float rz = angle * z2;
    if (null == result) result = new PMatrix3D();
    result.m00 = 1.0f - (yy + zz);
    result.m01 = xy + rz;
    result.m02 = xz - ry;
    result.m03 = 0f;
    result.m10 = xy - rz;
    result.m11 = 1.0f - (xx + zz);
    result.m12 = yz + rx;
    result.m13 = 0f;
    result.m20 = xz + ry;
    result.m21 = yz - rx;
    result.m22 = 1.0f - (xx + yy);
    result.m23 = 0f;
    result.m30 = 0f;
    result.m31 = 0f;
    result.m32 = 0f;
    result.m33 = 1.0f;
    return result;
  }

  /** Rotates a given vector about its axis by a specified angle
   * @param angle, The angle (in radians) of rotation
   * @param axis, The axis of rotation
   * @param result, a PVector to use as the result, or null for a new PVector
   * This uses the quaternion rotation matrix above.
   */
  public PVector quaternionRotateAboutAxis(float angle, PVector axis, PVector vector, PVector result) {
    if (null == result) result = new PVector();
    float len = vector.mag();
    PMatrix3D matrix = quaternionRotateAboutAxis(angle, axis, null);
    // The whole matrix, including m33, is scaled by -1 before the multiply. The result is then
    // normalized and rescaled to the original length, so only its direction is kept from the
    // matrix product.
    matrix.scale(-1f);
    result.set(matrix.mult(vector,(PVector)null));
    // A zero-length input vector gives a zero product. Normalizing it leaves it at zero, and
    // multiplying by a length of 0 keeps it at zero.
    result.normalize();
    result.mult(len);
    return result;
  }

  /** Rotate point pnt about the x-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateX(PVector pnt, PVector center, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float y = (pnt.y - center.y) * cosAngle - (pnt.z - center.z) * sinAngle + center.y;
    float z = (pnt.z - center.z) * cosAngle + (pnt.y - center.y) * sinAngle + center.z;
    if (null == result)
      result = new PVector(pnt.x, y, z);
    else
      result.set(pnt.x, y, z);
    return result;
  }

  /** Rotate point pnt about the y-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateY(PVector pnt, PVector center, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float x = (pnt.x - center.x) * cosAngle - (pnt.z - center.z) * sinAngle + center.x;
    float z = (pnt.z - center.z) * cosAngle + (pnt.x - center.x) * sinAngle + center.z;
    if (null == result)
      result = new PVector(x,pnt.y,z);
    else
      result.set(x,pnt.y,z);
    return result;
  }

  /** Rotate point pnt about the z-axis of point about by angle in radians
   * @param pnt, the point to be rotated
   * @param about, the point about which the rotation is performed
   * @param angle, in radians, to rotate the point around about
   * @param result, and optional PVector to hold the result
   * @return The new location of point pnt
   */
  public static PVector rotateZ(PVector pnt, PVector about, float angle, PVector result) {
    float cosAngle = cos(angle);
    float sinAngle = sin(angle);
    float x = (pnt.x - about.x) * cosAngle - (pnt.y - about.y) * sinAngle + about.x;
    float y = (pnt.y - about.y) * cosAngle + (pnt.x - about.x) * sinAngle + about.y;
    if (null == result)
      result = new PVector(x,y,pnt.z);
    else
      result.set(x,y,pnt.z);
    return result;
  }

  /** Convert a point to spherical, apply azimuth, altitude, and return the resulting cartesian coordinates
   * @param azimuth The angle along the X-Y plane
   * @param altitude The angle up from the X-Y plane
   * @param result(optional) A PVector in which to store the result
   * @return The new location of point 'pnt' in cartesian coordinates
   */
  public static PVector rotate3D(PVector pnt, PVector about, float azimuth, float altitude, PVector result) {
    if (null == result) result = new PVector();
    // When the point shares its y with about, a rotation about y gives the altitude change. When
    // it shares its x, a rotation about x does. Both cases then rotate about z for the azimuth.
    // Any other point goes through a spherical round trip about the center.
    if (veryClose(abs(pnt.y - about.y), 0f)) {
      rotateY(pnt,about,altitude,result); rotateZ(result,about,azimuth,result);
    } else
      if (veryClose(abs(pnt.x - about.x), 0f)) {
        rotateX(pnt,about,altitude,result); rotateZ(result,about,azimuth,result);
      } else {
      // Adding to the existing angles can push the altitude past ±PI/2. sphericalToCartesian3D
      // still accepts it, and the point wraps over the pole.
      return sphericalToCartesian3D(about,(azimuthToPoint3D(about,pnt) + azimuth),(altitudeToPoint3D(about,pnt) + altitude),about.dist(pnt), result);
    }
    return result;
  }

  /** Converts a point from Spherical to Cartesian coordinates
   * @param azimuth The angle along the X-Y plane
   * @param altitude The angle up from the X-Y plane
   * @param radius The distance from 0,0,0 to the point
   * @param result(optional) A PVector in which to store the result
   * @return The location of point 'pnt' in cartesian coordinates
   */
  public static PVector sphericalToCartesian3D(float azimuth, float altitude, float radius, PVector result) {
    if (null == result) result = new PVector();
    float cosAzi = cos(azimuth);
    float sinAzi = sin(azimuth);
    float cosAlt = cos(altitude);
    float sinAlt = sin(altitude);
    float x = radius * cosAlt;
    result.set(x * cosAzi, x * sinAzi, radius * sinAlt);
    return result;
  }

  /** Converts a point relative to a 0,0 origin, from Spherical to Cartesian coordinates.
   * @param center Where the sphere is centered.
   * @param azimuth The angle along the X-Y plane.
   * @param altitude The angle up from the X-Y plane.
   * @param radius The distance from the center to the point.
   * @param result(optional) A PVector in which to store the result.
   * @return The location of point 'pnt' in cartesian coordinates
   */
  public static PVector sphericalToCartesian3D(PVector center, float azimuth, float altitude, float radius, PVector result) {
    if (null == result) result = new PVector();
    float cosAzi = cos(azimuth);
    float sinAzi = sin(azimuth);
    float cosAlt = cos(altitude);
    float sinAlt = sin(altitude);
    float x = radius * cosAlt;
    result.set(x * cosAzi + center.x, x * sinAzi + center.y, radius * sinAlt + center.z);
    return result;
  }



  /** Finds the intersection point of a line (p1,p2) and a plane defined by Ax + By + Cz + d = 0
   * @param p1,p2 The line endpoints
   * @param A,B,C,D The plane coefficients
   * @param result (optional) Where to store the intersection point
   * @return The plane-line intersection point
   */
  public static PVector intersectPlane3D(PVector p1, PVector p2, float A, float B, float C, float D, PVector result) {
    if (result == null) result = new PVector();
    // t solves the equation A(p1 + t(p2 − p1)) + … + D = 0. t falls in 0..1 only when the crossing
    // lies between p1 and p2. A line parallel to the plane leaves the value of t up to safeDivide.
    float top = -(A * p1.x) - B * p1.y - C * p1.z - D;
    float bot = (A * p2.x) - (A * p1.x) + ((B * p2.y) - (B * p1.y)) + ((C * p2.z) - (C * p1.z));
    float t = safeDivide(top,bot);
    result.x = (t * (p2.x - p1.x)) + p1.x;
    result.y = (t * (p2.y - p1.y)) + p1.y;
    result.z = (t * (p2.z - p1.z)) + p1.z;
    return result;
  }

  /** Find the point on the surface of a sphere where a line (lineFrom,lineTo) is tangent
   * @param lineFrom,lineTo The line segment [lineFrom,lineTo]
   * @param center Center of the sphere
   * @param radius Radius of sphere
   * @param result, (optional) Where to place the tangent point
   */
  public static PVector tangentToSphere3D(PVector lineFrom, PVector lineTo, PVector center, float radius, PVector result) {
    if (null == result) result = new PVector();
    PVector vecRay = PVector.sub(lineTo, lineFrom, null);
    PVector vecCenter = PVector.sub(center, lineFrom, null);
    // This removes from vecCenter its projection onto the ray, leaving the perpendicular from the
    // line to the center. A zero-length ray divides by zero here.
    PVector direction = PVector.sub(vecCenter, PVector.mult(vecRay, (PVector.dot(vecCenter, vecRay) / (vecRay.mag() * vecRay.mag()))));
    PVector towards = PVector.sub(center, direction, null);
    // The point is taken radius units from the center, moving directly toward the line.
    moveTowards3D(center,towards,radius,result);
    return result;
  }

  /** Finds a the intersection point between a line (from,to) and a sphere
   * by substituting the line equation into the sphere equation
   * and solving the resulting quadratic for t
   * @param from,to The line segment [from,to]
   * @param center Center of the sphere
   * @param radius Radius of the sphere
   * @param closest true for the closest of two intersection points, false for the farthest
   * @param result, (optional) Where to place the intersection point
   * @return True when there is an intersection point, false otherwise
   */
  public static boolean intersectSphere3D(PVector from, PVector to, PVector center, float radius, boolean closest, PVector result) {
    PVector dp = new PVector((to.x - from.x), (to.y - from.y), (to.z - from.z));
    //calculate the equation in quadratic form:
    float a = (dp.x*dp.x) + (dp.y*dp.y) + (dp.z*dp.z);
    float b = ((2)*((dp.x * (from.x - center.x)) + (dp.y * (from.y - center.y)) + (dp.z * (from.z - center.z))));
    // c expands |from − center|² − r² term by term.
    float c = ((center.x * center.x) + (center.y * center.y) + (center.z * center.z));
    c = c + ((from.x * from.x) + (from.y * from.y) + (from.z * from.z));
    c = c - ((2) * ((center.x * from.x) + (center.y * from.y) + (center.z * from.z)));
    c = c - (radius*radius);
    float bb_4ac = b * b - ((4)*(a * c));
    // A zero-length segment (a ≈ 0) or a negative discriminant means there is no solution. In both
    // cases result is left untouched.
    if (abs(a) < 0.00001f || (bb_4ac) < 0.0f) {
      return false;
    } else {
      float mu1 = (-b + sqrt((bb_4ac)))/((2) * a);
      float mu2 = (-b - sqrt((bb_4ac)))/((2) * a);
      // The roots are the line parameters. 'closest' picks the smaller one, which is the entry
      // point along from-to, and the other choice picks the exit point. Roots outside 0..1 are
      // still accepted, so the hit may lie beyond the segment.
      if (!closest && mu2 > mu1) {
        mu1 = mu2;
      }
      if (closest && mu2 < mu1) {
        mu1 = mu2;
      }
      // result may be null when only the yes-or-no answer is wanted.
      if (null != result) {
        result.x = from.x + mu1 * dp.x;
        result.y = from.y + mu1 * dp.y;
        result.z = from.z + mu1 * dp.z;
      }
    }
    return true;
  }

  /** Tests whether the triangle (pt1,pt2,pt3) winds the same way as the given normal.
   * Returns false when the cross product points away from the normal.
   */
  private static boolean clockwiseWinding(PVector pt1, PVector pt2, PVector pt3, PVector normal) {
    //Compute cross product det(3D) of (pt1 - pt2) and (pt1 - pt3)
    float testI = ((pt2.y - pt1.y) * (pt3.z - pt1.z)) - ((pt3.y - pt1.y) * (pt2.z - pt1.z));
    float testJ = ((pt2.z - pt1.z) * (pt3.x - pt1.x)) - ((pt3.z - pt1.z) * (pt2.x - pt1.x));
    float testK = ((pt2.x - pt1.x) * (pt3.y - pt1.y)) - ((pt3.x - pt1.x) * (pt2.y - pt1.y));
    float dotProduct = (testI * normal.x) + (testJ * normal.y) + (testK * normal.z);
    // A zero dot product, as for a degenerate triangle or a perpendicular normal, counts as the
    // right winding.
    if (dotProduct < 0f) {
      return false; // wrong winding
    } else {
      return true; // right winding
    }
  }

  /** Optimized intersection of a HitTest3D ray with a triangle */
  public static boolean intersectTriangle3D(lib3D.HitTestRay3D ray, PVector pt0, PVector pt1, PVector pt2, PVector hitPt) {
      // This delegates using the ray's start position and its direction vector.
      return intersectTriangle3D(ray.m_pStartPos, ray.m_pDirectionVector, pt0, pt1, pt2, hitPt);
  }

}
