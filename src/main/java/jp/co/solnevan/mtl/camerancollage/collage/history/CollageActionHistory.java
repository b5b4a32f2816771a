/*
 * Keeps a bounded, ordered list of CollageAction snapshots for undo. push stamps each action with
 * an increasing history id, appends it, and drops the oldest entry beyond 50; pop removes and
 * returns the newest entry. push skips an action that equals the latest MODIFY entry. Filtered
 * bitmaps are written as PNG files in a tmp folder under the app's files directory, and each file
 * path is stored back on its action. push and pop are synchronized; the other methods are not.
 */
package jp.co.solnevan.mtl.camerancollage.collage.history;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * CollageObjectのアクション履歴を保持するクラス
 *
 */
public class CollageActionHistory {

	/**
	 * 最大保存数
	 */
	private final static int MAX_HISTORY = 50;

	/**
	 * 履歴
	 */
	private ArrayList<CollageAction> mActions;

	/**
	 * 履歴シーケンス
	 */
	private int mHistoryId;

	/**
	 * ワークパス
	 */
	private String mTmpPath;

	/**
	 * 現在実行中のアクションインデックス
	 */
	private int mCurrentIndex;

	public CollageActionHistory(Context context) {
		mActions = new ArrayList<CollageAction>();
		mCurrentIndex = 0;
		mHistoryId = 0;

		// The folder is created once here, so saveFilteredImage can write into it directly.
		mTmpPath = context.getFilesDir() + "/collage/tmp/";
		File tempDir = new File(mTmpPath);
		if (tempDir.exists() == false) {
			tempDir.mkdirs();
		}
	}

	/**
	 * 履歴を消去
	 */
	public void clear() {
		mActions.clear();
	}

	/**
	 * 現在のアクションを履歴から取り出して返す
	 * 
	 * @return
	 */
	public synchronized CollageAction pop() {
		CollageAction action = null;

		// push always leaves mCurrentIndex at the last element, so this removes the newest entry.
		// It returns null when the index is below 0 or the history is empty.
		if (mCurrentIndex >= 0 && mCurrentIndex < mActions.size()) {
			action = mActions.get(mCurrentIndex);
			mActions.remove(mCurrentIndex);
			mCurrentIndex--;
		}

		return action;
	}

	/**
	 * 履歴を追加し、履歴IDを返す (追加しなかった場合は0)
	 * 
	 * @return
	 */
	public synchronized int push(CollageAction action) {
		if (mActions.size() > 0) {
			CollageAction lastAction = null;
			// Scans back from the newest entry to find the latest MODIFY, even when non-MODIFY
			// entries come after it.
			for (int i = mActions.size() - 1; i >= 0; i--) {
				if (mActions.get(i).getActionType().equals(CollageAction.ActionType.MODIFY)) {
					// 最後のMODIFYの情報を保存
					lastAction = mActions.get(i);
					break;
				}
			}
			if (lastAction != null && lastAction.equals(action)) {
				// 同じアクションだったら処理しない
				return 0;
			}
		}

		mHistoryId++;
		action.setHistoryId(mHistoryId);

		mActions.add(action);
		// One removal is enough because each push adds only one entry; for example, the 51st
		// stored action drops index 0 and leaves 50.
		if (mActions.size() > MAX_HISTORY) {
			mActions.remove(0);
		}
		mCurrentIndex = mActions.size() - 1;

		return mHistoryId;
	}

	/**
	 * 履歴数を返す
	 * 
	 * @return
	 */
	public int count() {
		return mActions.size();
	}

	public void saveFilteredImage(CollageAction action, Bitmap image) {
		// The name comes from the history id, so the action must be pushed first; an action that
		// was never pushed writes hst-0.png.
		File outFile = new File(mTmpPath, "hst-" + String.valueOf(action.getHistoryId()) + ".png");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(outFile);

			image.compress(Bitmap.CompressFormat.PNG, 100, os);

			if (outFile.exists()) {
				action.setFilteredImagePaht(outFile.getAbsolutePath());
			}

		} catch (FileNotFoundException e) {
			// 無視
		} finally {
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					// 無視
				}
			}
		}
	}

	/**
	 * レイアウト変更の履歴があるかどうかを返す
	 * 
	 * @return
	 */
	public boolean hasLayoutHistory() {
		boolean retval = false;

		if (null != mActions) {
			for (CollageAction action : mActions) {
				if (CollageAction.ActionType.FIRST_LAYOUT.equals(action.getActionType()) || CollageAction.ActionType.LAYOUT.equals(action.getActionType())) {
					retval = true;
					break;
				}
			}
		}

		return retval;
	}
}
