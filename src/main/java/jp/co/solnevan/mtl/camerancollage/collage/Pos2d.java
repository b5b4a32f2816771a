/*
 * Mutable point: every operation except distance and the getters changes it in place, and scale
 * and rotate work about the origin, so turning or scaling about another center needs a translate
 * to the origin first.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

/**
 * 2次元座標. rotate turns about the origin the same way as Matrix.postRotate (degrees, clockwise
 * on screen).
 */
public class Pos2d {
    private float mX;
    private float mY;

    public Pos2d(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setPos(float x, float y) {
        mX = x;
        mY = y;
    }

    public float distance(float x, float y) {
        return (float) Math.hypot(mX - x, mY - y);
    }

    public void translate(float dx, float dy) {
        mX += dx;
        mY += dy;
    }

    public void scale(float scaleX, float scaleY) {
        mX *= scaleX;
        mY *= scaleY;
    }

    public void rotate(float degree) {
        double rad = Math.toRadians(degree);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        // The new x is held apart because the new y still needs the old mX; (1, 0) turned by 90
        // ends near (0, 1).
        float x = mX * cos - mY * sin;
        mY = mX * sin + mY * cos;
        mX = x;
    }
}
