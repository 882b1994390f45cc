/*
 * Point geometry helpers: a point a given length from origin toward another point, the truncated
 * integer distance between two points, and the signed angle between them in radians.
 */
package com.daltavex.utils.ui;

import android.graphics.Point;

/**
 * 几何工具类
 */
class GeometryUtils {
	/**
	 * 获取从一点指向另外一个点的某个距离的点
	 */
	public static Point pointTowards( Point origin, Point pointAtAngle, int length ) {
	    float angle = angleBetween( origin, pointAtAngle );
	    Point p = new Point(origin.x + (int)(length * Math.cos(angle)),
	    		origin.y + (int)(length * Math.sin(angle)));
	    return p;
	}

    /**
     * 指定两点之间的距离
     */
	public static int distance( float x1, float y1, float x2, float y2 ) {
		return (int) Math.sqrt(Math.pow( x1 - x2, 2 ) + Math.pow( y1 - y2, 2 ));
	}

	/**
	 * 获取两点之间的角度
	 */
	public static float angleBetween( Point origin, Point pointAtAngle ) {
		float deltaX = pointAtAngle.x - origin.x;
	    float deltaY = pointAtAngle.y - origin.y;
	    // acos yields 0..π, and the sign flips when the target has a smaller y, giving a range of
	    // -π..π.
	    return (float)(Math.acos(deltaX/(float)Math.sqrt(deltaX * deltaX + deltaY * deltaY)) * (pointAtAngle.y < origin.y ? -1 : 1));
	}
}
