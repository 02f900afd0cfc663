package com.garviro.commons.maths;

/**
 * Class of static functions on float vectors of any length, such as vector3s and quaternions.
 */
public class VectorF {

  /**
   * @return the dot product of v1 and v2, over all their components
   */
  public static float dot(float[] v1, float[] v2) {
    // Runs over v1's length, so v2 must be at least as long; extra components of v2 are ignored.
    float dot = 0f;
    for (int i = 0; i < v1.length; i++) {
      dot += v1[i] * v2[i];
    }
    return dot;
  }

  /**
   * @return the length of v
   */
  public static float norm(float[] v) {
    return (float) Math.sqrt(dot(v, v));
  }

  /**
   * Scales v to unit length, in place.
   * @param v vector
   */
  public static void normalize(float[] v) {
    // A zero vector has norm 0, so every component becomes NaN (0/0).
    float norm = norm(v);
    for (int i = 0; i < v.length; i++) {
      v[i] /= norm;
    }
  }

  /**
   * @return the cross product v1 x v2 of two vector3s
   */
  public static float[] cross(float[] v1, float[] v2) {
    return new float[] {v1[1] * v2[2] - v1[2] * v2[1],
            v1[2] * v2[0] - v1[0] * v2[2],
            v1[0] * v2[1] - v1[1] * v2[0]};
  }
}
