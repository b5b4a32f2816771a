/*
 * Checks that CollageActionHistory can put a label text back to its earlier text, alignment and
 * position. Dragging the text pushes a move action during touch handling, the test pushes an
 * edit-text action before changing the text, and popping both in reverse order restores the state.
 */
package jp.co.solnevan.mtl.camerancollage.collage.history;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;

@RunWith(RobolectricTestRunner.class)
public class CollageActionHistoryTest {

    @Test
    public void undoRestoresTheTextAndPositionBeforeTheChange() {
        CollageActionHistory history = new CollageActionHistory(RuntimeEnvironment.getApplication());
        LabelTextObject text = new LabelTextObject(100, 100, "before", 0);
        text.setHistory(history);
        text.setSelected(true);

        // A touch that does not move pushes nothing.
        text.onTouchDown(100, 100, 0);
        text.onTouchUp(100, 100, 50);
        assertEquals(0, history.count());

        // Moving from (100, 100) to (160, 130) is what makes the drag push a move action.
        text.onTouchDown(100, 100, 0);
        text.onTouchMove(160, 130);
        text.onTouchUp(160, 130, 50);
        // The edit action is captured before setText, so it holds "before" with alignment 0.
        history.push(CollageAction.createEditTextAction(text));
        text.setText("after", 2);

        CollageAction edit = history.pop();
        text.setText(edit.getText(), edit.getTextAlign());
        // The second pop is the move action, which holds the position before the drag, (100, 100);
        // afterwards the history is empty again.
        CollageAction move = history.pop();
        text.setPos(move.getX(), move.getY());

        assertEquals("before", text.getText());
        assertEquals(0, text.getAlign());
        assertEquals(100f, text.getX(), 0f);
        assertEquals(100f, text.getY(), 0f);
        assertEquals(0, history.count());
    }
}
