/*
 * Callback interface taking a single String through accept.
 */
package jp.co.solnevan.mtl.camerancollage.widget.gesture;

public interface StringCallback {

    void accept(String s);
}
