/*
 * A horizontal carousel view that shows a sliding window of three items (left, center and right)
 * from a list that wraps around at both ends. A drag moves the center item by the finger's
 * movement and places the two neighbours a fixed distance to either side. When the center item
 * passes the left edge, or passes targetWidth - itemWidth, the window shifts by one and any item
 * that leaves the window is recycled. A short tap on touchArea sends the center item to the click
 * listener. The visibility and touch-enable flags survive a save and restore of view state.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.List;

public class CCHorizontalItemViewer extends View implements ScaledPosition {

	static final String TAG = CCHorizontalItemViewer.class.getSimpleName();
	int centerPos;
	int itemWidth;
	float scrollDelta;
	List<ViewItem> items;
	int centerIndex;
	int targetWidth;
	private float scale;
	private int leftIndex, rightIndex, targetHeight;

	private int itemHeight, lastTouchX, itemMargin, targetPosX, targetPosY;

	private float scaledPosX, scaledPosY, totalMove;
	private RectF touchArea, dragBounds;
	private boolean itemVisible, touchEnable, busy, touchedItem;
	private ItemClickListener itemClickListener;
	private GestureTracker gestureTracker;
	private AnimationListener animationListener;

	// Wraps an index into [0, stop]: below zero goes to the last item, past the last goes to the first.
	private int wrapIndex(int i, int stop) {
		if (i < 0)
			return stop;
		if (i > stop)
			return 0;
		return i;
	}

	/**
	 * Moves the center item by scrollDelta and puts each neighbour itemWidth + itemMargin away
	 * from it. For example, with the center at 100, a delta of -30, a width of 200 and a margin of
	 * 10, the center goes to 70, the left item to -140 and the right item to 280.
	 */
	final void layoutItems() {
		float f = items.get(centerIndex).getPosX();
		f += scrollDelta;
		items.get(centerIndex).setPosX(f);
		items.get(leftIndex).setPosX(f - itemMargin - itemWidth);
		items.get(rightIndex).setPosX(f + itemMargin + itemWidth);
	}

	/**
	 * Shifts all three window indices by i, wrapping each one. Example with 5 items: left 3,
	 * center 4, right 0, shifted by 1, becomes left 4, center 0, right 1, and item 3 is recycled.
	 * With exactly three items, no item is ever recycled.
	 */
	final void shiftItems(int i) {
		int stop = items.size() - 1;
		// Saves the old indices before they change, so the loop below can find the items that
		// dropped out of the window.
		int ai[] = { centerIndex, leftIndex, rightIndex };
		centerIndex = wrapIndex(centerIndex + i, stop);
		leftIndex = wrapIndex(leftIndex + i, stop);
		rightIndex = wrapIndex(rightIndex + i, stop);
		int j = ai.length;
		for (int k = 0; k < j; k++) {
			int l = ai[k];
			if (l == centerIndex || l == leftIndex || l == rightIndex)
				continue;
			ViewItem viewitem = items.get(l);
			viewitem.recycle();
		}

	}

	public int getItemCount() {
		return items.size();
	}

	public float getScaledPosX() {
		return scaledPosX;
	}

	public float getScaledPosY() {
		return scaledPosY;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	public int getTargetPosX() {
		return targetPosX;
	}

	public int getTargetPosY() {
		return targetPosY;
	}

	public int getTargetWidth() {
		return targetWidth;
	}

	protected void onDraw(Canvas canvas) {
		// The three indices only point to distinct items when there are at least three of them.
		// With fewer items, nothing is drawn.
		if (itemVisible && items.size() >= 3) {
			items.get(leftIndex).draw(canvas);
			items.get(centerIndex).draw(canvas);
			items.get(rightIndex).draw(canvas);
		}
	}

	protected void onLayout(boolean flag, int i, int j, int k, int l) {
		super.onLayout(flag, i, j, k, l);
	}

	protected void onMeasure(int i, int j) {
		int k;
		// A target size of -1 or less falls back to the display size; any other value is
		// multiplied by scale. The measure specs passed in are ignored.
		if (targetWidth > -1)
			k = (int) ((float) targetWidth * scale);
		else
			k = getResources().getDisplayMetrics().widthPixels;
		setMeasuredDimension(k, targetHeight > -1 ? (int) ((float) targetHeight * scale) : getResources().getDisplayMetrics().heightPixels);
	}

	protected void onRestoreInstanceState(Parcelable parcelable) {
		// The flags are stored as bytes, where 1 means true and anything else means false.
		if (!(parcelable instanceof CCHorizontalItemViewer$SavedState)) {
			super.onRestoreInstanceState(parcelable);
			return;
		} else {
			CCHorizontalItemViewer$SavedState savedstate = (CCHorizontalItemViewer$SavedState) parcelable;
			super.onRestoreInstanceState(savedstate.getSuperState());
			boolean flag;
			boolean flag1;
			if (savedstate.itemVisible == 1)
				flag = true;
			else
				flag = false;
			itemVisible = flag;
			if (savedstate.touchEnable == 1)
				flag1 = true;
			else
				flag1 = false;
			touchEnable = flag1;
			return;
		}
	}

	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		CCHorizontalItemViewer$SavedState savedstate = new CCHorizontalItemViewer$SavedState(parcelable);
		byte byte0;
		if (itemVisible)
			byte0 = 1;
		else
			byte0 = 0;
		savedstate.itemVisible = byte0;
		byte byte1;
		if (touchEnable)
			byte1 = 1;
		else
			byte1 = 0;
		savedstate.touchEnable = byte1;
		return savedstate;
	}

	public boolean onTouchEvent(MotionEvent motionevent) {
		boolean flag;
		// While busy, or with fewer than three items, every event is consumed and ignored.
		if (!busy && items.size() >= 3) {
			flag = false;
			int i = motionevent.getAction();
			int j = (int) motionevent.getX();
			switch (i) {
			// The MotionEvent action codes handled here are 0 down, 1 up, 2 move, 3 cancel and 4
			// outside.
			case 0: // '\0'
				touchedItem = false;
				if (touchEnable) {
					gestureTracker.onTouchDown();
					lastTouchX = (int) motionevent.getX();
					scrollDelta = 0.0F;
					totalMove = 0.0F;
					// dragBounds starts out matching touchArea horizontally and then follows each
					// move by the same delta.
					dragBounds.left = touchArea.left;
					dragBounds.right = touchArea.right;
					if (touchArea.contains(motionevent.getX(), motionevent.getY())) {
						touchedItem = true;
						items.get(centerIndex).setPressed(true);
					}
				}
				// Down is consumed even when touch is disabled, so the rest of the gesture still
				// reaches this view.
				flag = true;
				break;

			case 1: // '\001'
				// A click needs the press to start on the item, end inside touchArea, and travel
				// less than 20 pixels in total. Because totalMove adds up absolute deltas, moving
				// 15 right and then 15 back counts as 30, so it is not a click.
				if (touchedItem && touchArea.contains(motionevent.getX(), motionevent.getY()) && Math.abs(totalMove) < 20F) {
					ViewItem viewitem = items.get(centerIndex);
					itemClickListener.onItemClick(viewitem.getData(), centerIndex);
				}
				// fall through

			case 3: // '\003'
			// Up, cancel and outside events all check the edges once more and clear the pressed
			// state on every item.
			case 4:
				if (items.get(centerIndex).getPosX() < 0.0F)
					shiftItems(1);
				else if (items.get(centerIndex).getPosX() > (float) (targetWidth - itemWidth))
					shiftItems(-1);
				ViewItem viewitem1;
				for (Iterator<ViewItem> iterator = items.iterator(); iterator.hasNext(); viewitem1.setPressed(false))
					viewitem1 = iterator.next();

				gestureTracker.onTouchUp();
				flag = true;
				break;

			case 2: // '\002'
				if (touchEnable) {
					// The delta is measured from the previous event, not from the down event.
					scrollDelta = j - lastTouchX;
					lastTouchX = j;
					totalMove += Math.abs(scrollDelta);
					layoutItems();
					dragBounds.left = dragBounds.left + scrollDelta;
					dragBounds.right = dragBounds.right + scrollDelta;
					// At most one shift happens per move event.
					if (items.get(centerIndex).getPosX() < 0.0F)
						shiftItems(1);
					else if (items.get(centerIndex).getPosX() > (float) (targetWidth - itemWidth))
						shiftItems(-1);
				}
				flag = true;
				break;
			}
			invalidate();
			if (!flag)
				flag = super.onTouchEvent(motionevent);
		} else {
			flag = true;
		}
		return flag;
	}

	public void setCurrentItem(int i) {
		if (i < 0 || items.size() <= i)
			throw new IllegalArgumentException();
		int j = items.size() - 1;
		int ai[] = { centerIndex, leftIndex, rightIndex };
		centerIndex = wrapIndex(i, j);
		leftIndex = wrapIndex(i - 1, j);
		rightIndex = wrapIndex(i + 1, j);
		int k = ai.length;
		for (int l = 0; l < k; l++) {
			int i1 = ai[l];
			if (i1 == centerIndex || i1 == leftIndex || i1 == rightIndex)
				continue;
			ViewItem viewitem = items.get(i1);
			viewitem.recycle();
		}

		// Sets the delta so that layoutItems moves the new center exactly onto centerPos. For
		// example, a center at 1000 with centerPos 60 gives a delta of -940. The delta is then
		// reset so the next move does not apply it again.
		scrollDelta = centerPos - items.get(centerIndex).getPosX();
		layoutItems();
		scrollDelta = 0.0F;
		invalidate();
	}

	public void setItemMargin(int i) {
		itemMargin = i;
	}

	public void setItemVisible(boolean flag) {
		itemVisible = flag;
	}

	public void setItems(List<ViewItem> list) {
		// Items are added one by one into this view's own list, and the caller's list object is
		// not kept.
		items.clear();
		ViewItem viewitem;
		for (Iterator<ViewItem> iterator = list.iterator(); iterator.hasNext(); items.add(viewitem)) {
			viewitem = iterator.next();
			viewitem.setSize(itemWidth, itemHeight);
			viewitem.setScale(scale);
			// Every item starts at x = 1000, and setCurrentItem(0) then moves the center from
			// there to centerPos.
			viewitem.setPosX(1000F);
		}

		setCurrentItem(0);
	}

	public void setOnAnimationListener(AnimationListener animationlistener) {
		animationListener = animationlistener;
	}

	public void setOnItemClickListener(ItemClickListener itemclicklistener) {
		itemClickListener = itemclicklistener;
	}

	public void setTargetHeight(int i) {
		targetHeight = i;
	}

	public void setTargetPosX(int i) {
		targetPosX = i;
		// The scaled value uses the scale in effect at this call and is not recomputed later.
		scaledPosX = (float) targetPosX * scale;
	}

	public void setTargetPosY(int i) {
		targetPosY = i;
		scaledPosY = (float) targetPosY * scale;
	}

	public void setTargetWidth(int i) {
		targetWidth = i;
	}

	public void setTouchEnable(boolean flag) {
		touchEnable = flag;
	}
}
