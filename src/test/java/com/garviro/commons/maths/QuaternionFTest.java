/*
 * Pins QuaternionF on small exact cases, with quaternions laid out as {w, x, y, z}. It covers
 * building from an axis and angle or from two vectors, the Hamilton product and its overloads,
 * vector rotation, slerp, and conversion to and from the {x, y, z, w} layout. Results that pass
 * through sin, cos or sqrt are compared within EPS, and pure arithmetic is compared exactly.
 */
package com.garviro.commons.maths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class QuaternionFTest {

  private static final float EPS = 1e-5f;
  /**
   * cos(pi/4) and sin(pi/4), the half-angle terms of a 90 degree turn.
   */
  private static final float H = (float) Math.sqrt(0.5);
  // 90 degrees around z.
  private static final float[] Z90 = {H, 0f, 0f, H};

  @Test
  public void buildsRotations() {
    assertArrayEquals(new float[] {1f, 0f, 0f, 0f}, QuaternionF.identity(), 0f);
    float[] q = new float[4];
    // Half of pi gives w = cos(pi/2), which is not exactly 0 in float, hence EPS; z = sin(pi/2) =
    // 1.
    QuaternionF.fromAxisAngle(q, new float[] {0f, 0f, 1f}, (float) Math.PI);
    assertArrayEquals(new float[] {0f, 0f, 0f, 1f}, q, EPS);
    assertArrayEquals(Z90, QuaternionF.fromAxisAngle(new float[] {0f, 0f, 1f}, (float) Math.PI / 2), EPS);

    float[] v1 = {2f, 0f, 0f};
    float[] v2 = {0f, 3f, 0f};
    // Lengths 2 and 3 still give Z90, and the next two asserts show that fromTwoVectors normalizes
    // both of its arguments in place.
    assertArrayEquals(Z90, QuaternionF.fromTwoVectors(v1, v2), EPS);
    assertArrayEquals(new float[] {1f, 0f, 0f}, v1, EPS);
    assertArrayEquals(new float[] {0f, 1f, 0f}, v2, EPS);
  }

  @Test
  public void fromTwoVectors_parallelAndOpposite() {
    assertArrayEquals(QuaternionF.identity(),
            QuaternionF.fromTwoVectors(new float[] {0f, 2f, 0f}, new float[] {0f, 1f, 0f}), 0f);
    // Opposite: an axis perpendicular to v1, x cross v1 first, y cross v1 when v1 lies along x.
    assertArrayEquals(new float[] {0f, 0f, -1f, 0f},
            QuaternionF.fromTwoVectors(new float[] {0f, 0f, 1f}, new float[] {0f, 0f, -1f}), EPS);
    // Here x cross v1 is zero, so the axis is y cross x = (0, 0, -1); a half-turn has w =
    // cos(pi/2) = 0 and a vector part equal to the axis.
    assertArrayEquals(new float[] {0f, 0f, 0f, -1f},
            QuaternionF.fromTwoVectors(new float[] {1f, 0f, 0f}, new float[] {-1f, 0f, 0f}), EPS);
  }

  @Test
  public void algebra() {
    float[] i = {0f, 1f, 0f, 0f};
    float[] j = {0f, 0f, 1f, 0f};
    float[] k = {0f, 0f, 0f, 1f};
    assertArrayEquals(k, QuaternionF.multiply(i, j), 0f);
    float[] out = new float[4];
    // Swapping the order gives j*i = -k, and this overload writes its result into out.
    QuaternionF.multiply(out, j, i);
    assertArrayEquals(new float[] {0f, 0f, 0f, -1f}, out, 0f);
    // The array form multiplies left to right, so i*j*k = -1; an array with a single element is
    // rejected.
    assertArrayEquals(new float[] {-1f, 0f, 0f, 0f}, QuaternionF.multiply(new float[][] {i, j, k}), 0f);
    assertThrows(RuntimeException.class, () -> QuaternionF.multiply(new float[][] {i}));

    float[] q = {1f, 2f, 3f, 4f};
    assertArrayEquals(new float[] {2f, 4f, 6f, 8f}, QuaternionF.multiply(q, 2f), 0f);
    assertArrayEquals(new float[] {1f, 3f, 3f, 4f}, QuaternionF.add(q, i), 0f);
    assertArrayEquals(new float[] {1f, -2f, -3f, -4f}, QuaternionF.conjugate(q), 0f);
    QuaternionF.conjugate(out, q);
    assertArrayEquals(new float[] {1f, -2f, -3f, -4f}, out, 0f);
  }

  @Test
  public void rotate_matchesMultiplyVectorAndConjugateUndoesIt() {
    float[] v = {1f, 0f, 0f};
    // The usual q v q* rule would take x to +y here; rotate and multiplyVector must agree on this
    // opposite sign.
    float[] turned = QuaternionF.rotate(Z90, v);
    // The first commit's convention: 90 degrees around z takes x to -y.
    assertArrayEquals(new float[] {0f, -1f, 0f}, turned, EPS);
    float[] viaMultiply = new float[3];
    QuaternionF.multiplyVector(viaMultiply, Z90, v);
    assertArrayEquals(turned, viaMultiply, EPS);
    float[] back = new float[3];
    QuaternionF.rotate(back, QuaternionF.conjugate(Z90), turned);
    assertArrayEquals(v, back, EPS);
  }

  @Test
  public void slerp() {
    float[] z180 = {0f, 0f, 0f, 1f};
    assertArrayEquals(Z90, QuaternionF.slerp(0.5f, QuaternionF.identity(), z180), EPS);
    // A negative dot takes the shorter arc: -Z90 is the same rotation as Z90.
    float[] result = new float[4];
    QuaternionF.slerp(result, 0.5f, QuaternionF.identity(), QuaternionF.multiply(Z90, -1f));
    // Flipping -Z90 back to Z90 and halving its 90 degrees gives 45 degrees about z, so w =
    // cos(pi/8) and z = sin(pi/8).
    float c = (float) Math.cos(Math.PI / 8);
    float s = (float) Math.sin(Math.PI / 8);
    assertArrayEquals(new float[] {c, 0f, 0f, s}, result, EPS);
    // Nearly equal inputs use linear weights rather than dividing by sin(0).
    assertArrayEquals(QuaternionF.identity(),
            QuaternionF.slerp(0.3f, QuaternionF.identity(), QuaternionF.identity()), EPS);
  }

  @Test
  public void convertsLayouts() {
    float[] xyzw = new float[4];
    // Moves w from the front to the back; xyzw2wxyz below reverses it.
    QuaternionF.wxyz2xyzw(xyzw, new float[] {1f, 2f, 3f, 4f});
    assertArrayEquals(new float[] {2f, 3f, 4f, 1f}, xyzw, 0f);
    float[] wxyz = new float[4];
    QuaternionF.xyzw2wxyz(wxyz, xyzw);
    assertArrayEquals(new float[] {1f, 2f, 3f, 4f}, wxyz, 0f);
  }
}
