/*
 * Lets an object report an x and a y position as floats.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

public interface ScaledPosition {
    public float getScaledPosX();
    public float getScaledPosY();
}
