package com.garviro.commons.maths;

/**
 * Class of static functions to create and manipulates quaternions, special instances of vectors with <w, x, y, z> elements.
 */
public class QuaternionF {
  /**
   * Below this distance from 1, the slerp angle is so small that dividing by its sine loses
   * precision, so linear interpolation is used instead.
   */
  private static final float SLERP_EPSILON = 1e-4f;

  /**
   * @return {w, x, y, z}
   */
  public static float[] identity() {
    // Layout is {w, x, y, z}, with w first, unlike the xyzw order handled by the converters below.
    return new float[] { 1f, 0f, 0f, 0f };
  }

  /**
   *
   * @param q angle and axis stored as a quaternion, such that x, y and z are the elements of the axis vector scaled by sin(a/2), if the rotation is of a radians.
   * @param axis rotation axis
   * @param radAngle rotation angle in radians
   */
  public static void fromAxisAngle(float[] q, float[] axis, float radAngle) {
    // Axis is assumed unit length; a non-unit axis gives a non-unit quaternion. Example: angle pi
    // around (0,0,1) gives {0, 0, 0, 1}.
    q[0] = (float) Math.cos(radAngle/2f);
    float sa = (float) Math.sin(radAngle/2f);
    q[1] = axis[0] * sa;
    q[2] = axis[1] * sa;
    q[3] = axis[2] * sa;
  }

  public static float[] fromAxisAngle(float[] axis, float radAngle) {
    float[] q = new float[4];
    fromAxisAngle(q, axis, radAngle);
    return q;
  }

  /**
   *
   * @param q1 quaternion
   * @param q2 quaternion
   * @return the multiplication of two quaternions q1 x q2
   */
  public static float[] multiply(float[] q1, float[] q2) {
    float[] tmp = new float[4];
    QuaternionF.multiply(tmp, q1, q2);
    return tmp;
  }

  /**
   * Multiplies left to right, so (q1, q2, q3) gives (q1 x q2) x q3; fewer than two arguments
   * throws.
   */
  public static float[] multiply(float[]... qs) {
    if (qs.length < 2) throw new RuntimeException("Illegal size");
    float[] qOut = multiply(qs[0], qs[1]);
    for (int i = 2; i < qs.length; i++) {
      qOut = multiply(qOut, qs[i]);
    }
    return qOut;
  }

  /**
   *
   * @param outQ will be filled with the multiplication of two quaternions q1 x q2
   * @param q1 quaternion
   * @param q2 quaternion
   */
  public static void multiply(float[] outQ, float[] q1, float[] q2) {
    // w component is the first one.
    // rotation axis is (x, y, z).
    // rotation of a radians: sin(a/2) * (x, y, z) + cos(a/2) * (w)
    outQ[0] = q1[0] * q2[0] - q1[1] * q2[1] - q1[2] * q2[2] - q1[3] * q2[3];
    // Hamilton product; the order matters, because q1 x q2 differs from q2 x q1 unless the axes
    // are parallel.
    outQ[1] = q1[0] * q2[1] + q1[1] * q2[0] + q1[2] * q2[3] - q1[3] * q2[2];
    outQ[2] = q1[0] * q2[2] - q1[1] * q2[3] + q1[2] * q2[0] + q1[3] * q2[1];
    outQ[3] = q1[0] * q2[3] + q1[1] * q2[2] - q1[2] * q2[1] + q1[3] * q2[0];
  }

  public static float[] multiply(float[] q, float x) {
    return new float[] {q[0]*x, q[1]*x, q[2]*x, q[3]*x};
  }

  /**
   *
   * @param outV will be filled with the multiplication of a quaternion and a vector3.
   * @param q quaternion
   * @param v vector3
   */
  public static void multiplyVector(float[] outV, float[] q, float[] v) {
    // Expanded form of the rotation matrix applied to v, with q assumed unit length. outV must not
    // be v, because v is still read after outV[0] is written.
    outV[0] = v[1] * (2f * q[0] * q[3] + 2f * q[1] * q[2]) -
            v[0] * (2f * q[2] * q[2] + 2f * q[3] * q[3] - 1f) -
            v[2] * (2f * q[0] * q[2] - 2f * q[1] * q[3]);

    outV[1] = v[2] * (2f * q[0] * q[1] + 2f * q[2] * q[3]) -
            v[0] * (2f * q[0] * q[3] - 2f * q[1] * q[2]) -
            v[1] * (2f * q[1] * q[1] + 2f * q[3] * q[3] - 1f);

    outV[2] = v[0] * (2f * q[0] * q[2] + 2f * q[1] * q[3]) -
            v[2] * (2f * q[1] * q[1] + 2f * q[2] * q[2] - 1f) -
            v[1] * (2f * q[0] * q[1] - 2f * q[2] * q[3]);

  }

  public static float[] add(float[] q1, float[] q2) {
    return new float[] {q1[0] + q2[0],
            q1[1] + q2[1],
            q1[2] + q2[2],
            q1[3] + q2[3]};
  }

  /**
   *
   * @param outQ will be filled with the conjugate of a quaternion, the same rotation but around the negative of its axis.
   * @param q quaternion
   */
  public static void conjugate(float[] outQ, float[] q) {
    outQ[0] = q[0];
    outQ[1] = -q[1];
    outQ[2] = -q[2];
    outQ[3] = -q[3];
  }

  /**
   *
   * @param q quaternion
   * @return the conjugate of a quaternion, the same rotation but around the negative of its axis.
   */
  public static float[] conjugate(float[] q) {
    float[] qConjugate = new float[4];
    conjugate(qConjugate, q);
    return qConjugate;
  }

  /**
   * The out and in arrays must differ, because in-place use overwrites components before they are
   * read.
   */
  public static void wxyz2xyzw(float[] qXYZW, float[] qWXYZ) {
    qXYZW[0] = qWXYZ[1];
    qXYZW[1] = qWXYZ[2];
    qXYZW[2] = qWXYZ[3];
    qXYZW[3] = qWXYZ[0];
  }

  public static void xyzw2wxyz(float[] qWXYZ, float[] qXYZW) {
    qWXYZ[0] = qXYZW[3];
    qWXYZ[1] = qXYZW[0];
    qWXYZ[2] = qXYZW[1];
    qWXYZ[3] = qXYZW[2];
  }

  public static float[] slerp(float amount, float[] value1, float[] value2) {
    float[] result = new float[4];
    QuaternionF.slerp(result, amount, value1, value2);
    return result;
  }

  /**
   *
   * @param result spherical linear interpolation between two quaternions
   * @param amount a value between zero and one that indicates the weight of value2
   * @param value1 quaternion
   * @param value2 quaternion
   */
  public static void slerp(float[] result, float amount, float[] value1, float[] value2) {
    // The dot product covers all four components, and the component order does not change it.
    float dot = VectorF.dot(value1, value2);

    float v2x, v2y, v2z, v2w;

    // q and -q are the same rotation; flipping value2 when the dot is negative makes the result
    // take the shorter arc.
    if (dot < 0f) {
      dot = -dot;
      v2x = -value2[1];
      v2y = -value2[2];
      v2z = -value2[3];
      v2w = -value2[0];
    } else {
      v2x = value2[1];
      v2y = value2[2];
      v2z = value2[3];
      v2w = value2[0];
    }

    float t1, t2;

    if ((1f - dot) > SLERP_EPSILON) {
      double theta = Math.acos(dot);
      double sTheta = Math.sin(theta);
      // Standard slerp weights. Example: theta = pi/2 and amount = 0.5 give t1 = t2 = sin(pi/4)/1
      // ≈ 0.707.
      t1 = (float) (Math.sin((1f - amount) * theta) / sTheta);
      t2 = (float) (Math.sin(amount * theta) / sTheta);
    } else {
      t1 = 1f - amount;
      t2 = amount;
    }

    result[0] = value1[0] * t1 + v2w * t2;
    result[1] = value1[1] * t1 + v2x * t2;
    result[2] = value1[2] * t1 + v2y * t2;
    result[3] = value1[3] * t1 + v2z * t2;
  }

  public static float[] rotate(float[] q, float[] v3) {
    float[] result = new float[3];
    QuaternionF.rotate(result, q, v3);
    return result;
  }

  /**
   * Transforms a 3-vector by a quaternion
   * @param result will be filled with the transformed 3-vector
   * @param q quaternion
   * @param v3 vector3
   */
  public static void rotate(float[] result, float[] q, float[] v3) {
    // Same formula as multiplyVector with the factors of 2 moved out; the same rules apply, so q
    // must be unit length and result must not be v3.
    result[0] = 2f * v3[1] * (q[0] * q[3] + q[1] * q[2]) -
            v3[0] * (2f * q[2] * q[2] + 2f * q[3] * q[3] - 1f) -
            2f * v3[2] * (q[0] * q[2] - q[1] * q[3]);

    result[1] = 2f * v3[2] * (q[0] * q[1] + q[2] * q[3]) -
            2f * v3[0] * (q[0] * q[3] - q[1] * q[2]) -
            v3[1] * (2f * q[1] * q[1] + 2f * q[3] * q[3] - 1f);

    result[2] = 2f * v3[0] * (q[0] * q[2] + q[1] * q[3]) -
            v3[2] * (2f * q[1] * q[1] + 2f * q[2] * q[2] - 1f) -
            2f * v3[1] * (q[0] * q[1] - q[2] * q[3]);
  }

  /**
   * Returns quaternion describing rotation from v1 to v2
   * @param v1 vector3, normalized in place
   * @param v2 vector3, normalized in place
   */
  public static float[] fromTwoVectors(float[] v1, float[] v2){
    // Side effect: both caller arrays are changed to unit length.
    VectorF.normalize(v1);
    VectorF.normalize(v2);
    float[] x3 = { 1f,0f,0f };
    float[] y3 = { 0f,1f,0f };
    float cosTheta = VectorF.dot(v1, v2);
    float[] rotationAxis;

    // Opposite vectors have no single axis, so any axis perpendicular to v1 is chosen. The x axis
    // is tried first, and the y axis is used if v1 lies along x.
    if (cosTheta < -0.999999) {
      rotationAxis = VectorF.cross(x3, v1);
      if (VectorF.norm(rotationAxis) < 0.000001) // bad luck, they were parallel, try again!
        rotationAxis = VectorF.cross(y3, v1);
      VectorF.normalize(rotationAxis);
      return QuaternionF.fromAxisAngle(rotationAxis, (float) Math.PI);
    }

    if (cosTheta > 0.999999) {
      return QuaternionF.identity();
    }

    rotationAxis = VectorF.cross(v1, v2);
    // Half-angle trick: (1 + cos, v1 × v2) points along the halfway rotation, and normalizing it
    // gives the unit quaternion for the full angle between the vectors.
    float[] dest = {
            1f + cosTheta,
            rotationAxis[0],
            rotationAxis[1],
            rotationAxis[2]
    };

    VectorF.normalize(dest);
    return dest;
  }
}
