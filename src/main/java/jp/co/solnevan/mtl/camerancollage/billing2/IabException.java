/*
 * Checked exception for billing failures, with an optional message.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

public class IabException extends Exception {
    public IabException() { super(); }
    public IabException(String message) { super(message); }
}
