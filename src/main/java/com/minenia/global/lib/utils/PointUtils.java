/*
 * Small 2D geometry helpers: the distance between two points, the angle of a line in degrees, and
 * the mapping of a point through an Android Matrix.
 */
package com.minenia.global.lib.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

public class PointUtils {

  public static float distance(PointF a, PointF b) {
    float x = b.x - a.x;
    float y = b.y - a.y;
    return (float) Math.sqrt(x * x + y * y);
  }

  public static double caculateTwoPointsAngle(int x1, int y1, int x2, int y2) {
    // atan2 gives radians in (-π, π], and the factor converts them to degrees. From (0,0) to
    // (1,1), atan2(1,1) = π/4, which gives 45.
    return Math.atan2(y2 - y1, x2 - x1) * (180 / Math.PI);
  }

  public static double caculateTwoPointsAngle(double x1, double y1, double x2, double y2) {
    // The casts truncate toward zero before the angle is computed, so (0,0)→(1.9,1.9) is measured
    // as (0,0)→(1,1).
    return caculateTwoPointsAngle((int) x1, (int) y1, (int) x2, (int) y2);
  }

  public static Point givePointAfterTransform(Point p1, Matrix matrix) {
    // 分别代表
    // x轴 缩放 旋转 横向平移 、y轴 旋转 缩放 竖向平移、
    // 不演变 不演变 1
    float x11, x12, x13, x21, x22, x23;
    float[] v = new float[9];
    matrix.getValues(v);
    x11 = v[0];
    x12 = v[1];
    x13 = v[2];
    x21 = v[3];
    x22 = v[4];
    x23 = v[5];
    //这里需要强制转为int类型
    int x = (int) (x11 * p1.x + x12 * p1.y + x13);
    int y = (int) (x21 * p1.x + x22 * p1.y + x23);
    return new Point(x, y);
  }

}
