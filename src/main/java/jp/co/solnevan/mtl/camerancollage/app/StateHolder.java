/*
 * Mutable int box that methods can receive and update in place; setValue ignores a null holder
 * instead of throwing.
 */
package jp.co.solnevan.mtl.camerancollage.app;

public class StateHolder {
    public int value;

    public StateHolder(int state) {
        value = state;
    }

    public static void setValue(StateHolder stateHolder, int state) {
        if(stateHolder != null) {
            stateHolder.value = state;
        }
    }

    public boolean isZeroState() {
        return (value == 0);
    }


    public boolean isFourState() {
        return (value == 4);
    }
}
