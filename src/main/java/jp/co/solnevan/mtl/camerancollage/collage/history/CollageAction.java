/*
 * Builds the snapshot records for the collage editor's undo history. Each static factory creates
 * one CollageAction, sets its ActionType and copies from the edited object only the values that
 * kind of edit needs. Every other field keeps 0, false or null, so a reader must pick getters
 * according to getActionType(). Only the history id and the filtered-image path are written after
 * creation, through setHistoryId and setFilteredImagePaht, which CollageActionHistory calls when
 * it stores an action and when it writes a filtered bitmap. equals matches only MODIFY snapshots,
 * and the history uses it to skip a repeated move.
 */
package jp.co.solnevan.mtl.camerancollage.collage.history;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.collage.filter.TrimFilter;

/**
 * Collageのアクションクラス
 *
 */
public class CollageAction {
	/**
	 * Every factory sets exactly one of these; FIRST_LAYOUT and LAYOUT both come from
	 * createChangeLayoutAction, chosen by its isFirst flag.
	 */
	public enum ActionType {
		PUT, REMOVE, MODIFY, HORIZONTAL_ROTATE, SELECT_PHOTO, TRIM, FILTER_FRAME, FILTER_IMAGE, FLIP, EDIT_TEXT, FONT, TEXT_COLOR, LABEL, BACKGROUND, FIRST_LAYOUT, LAYOUT, CANVAS_SIZE
	}

	/**
	 * Stays 0 until CollageActionHistory.push assigns the next sequence number through
	 * setHistoryId; saveFilteredImage builds its file name from it.
	 */
	private int mHistoryId;
	private ActionType mActionType;
	/**
	 * Left at 0 by the background, layout and canvas-size factories, which take no CollageObject.
	 */
	private long mCollageObjectId;
	/**
	 * Transform snapshot filled by the put, remove, modify, trim and select-photo factories; the
	 * horizontal-rotate factory fills only mRotation.
	 */
	private float mX;
	private float mY;
	private float mScaleX;
	private float mScaleY;
	private float mRotation;

	// trim用
	private int mTrimId;
	/**
	 * Trim geometry, copied only when createTrimAction receives a PhotoObject; it stays 0 for any
	 * other object type.
	 */
	private float mCenterX;
	private float mCenterY;
	private float mOffsetX;
	private float mOffsetY;
	private float mWidth;
	private float mHeight;

	// 写真選択用
	private PhotoStubObject mPhotoStubObject;

	// フィルタ用
	private PhotoObject.Filter mFilter;

	// フィルタ適用後画像保存パス
	private String mFilteredImagePath;

	// 反転
	private boolean mIsFlip;

	// テキスト
	private String mText;

	// フォント用
	private long mFontId;
	private String mFontName;
	private Typeface mTypeface;

	// テキストカラー用
	private int mTextColorId;
	private int mTextColor;

	// ラベル用
	private long mLabelId;
	private String mLabelAssetName;
	private Bitmap mLabel;

	// 背景用
	private BgObject mBgObject;

	// レイアウト用
	private String mLayoutId;

	// キャンバスサイズ用
	private int mCanvasWidth;
	private int mCanvasHeight;

	// テキスト用
	private int mTextAlign;

	/**
	 * Serialized trim shape, set only for the custom index -2 or for indexes other than 0 and -1;
	 * null in every other case.
	 */
	private String mTrimPathParam;

	/*
	 * 写真配置 Action生成
	 */
	public static CollageAction createPutAction(CollageObject object) {
		// The floats are copied at the moment of the call, so later edits to the object do not
		// change this record.
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.PUT;
		action.mCollageObjectId = object.getId();
		action.mX = object.getX();
		action.mY = object.getY();
		action.mScaleX = object.getScaleX();
		action.mScaleY = object.getScaleY();
		action.mRotation = object.getRotation();
		return action;
	}

	/*
	 * 写真削除 Action生成
	 */
	public static CollageAction createRemoveAction(CollageObject object) {
		// Records the same transform as a put, so the removed object's placement can be read back
		// from this action.
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.REMOVE;
		action.mCollageObjectId = object.getId();
		action.mX = object.getX();
		action.mY = object.getY();
		action.mScaleX = object.getScaleX();
		action.mScaleY = object.getScaleY();
		action.mRotation = object.getRotation();
		return action;
	}

	/*
	 * 写真変更 Action生成
	 */
	public static CollageAction createModifyAction(CollageObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.MODIFY;
		action.mCollageObjectId = object.getId();
		// getPreviewPosition is read every time, but its values are used only when isModified() is
		// true; otherwise each field comes from the object's current getter. For example, with
		// isModified() true, a preview x of 120 and getX() of 80, mX becomes 120.
		CollageObject.Positions positions = object.getPreviewPosition();
		action.mX = object.isModified() ? positions.getX() : object.getX();
		action.mY = object.isModified() ? positions.getY() : object.getY();
		action.mScaleX = object.isModified() ? positions.getScaleX() : object.getScaleX();
		action.mScaleY = object.isModified() ? positions.getScaleY() : object.getScaleY();
		action.mRotation = object.isModified() ? positions.getRotation() : object.getRotation();
		return action;
	}

	/*
	 * 写真水平回転 Action生成
	 */
	public static CollageAction createHorizontalRotateAction(CollageObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.HORIZONTAL_ROTATE;
		action.mCollageObjectId = object.getId();
		// Only the rotation is recorded, so position and scale stay 0 for this type.
		action.mRotation = object.getRotation();
		return action;
	}

	/*
	 * 写真トリム Action生成
	 */
	public static CollageAction createTrimAction(CollageObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.TRIM;
		action.mCollageObjectId = object.getId();
		action.mX = object.getX();
		action.mY = object.getY();
		action.mScaleX = object.getScaleX();
		action.mScaleY = object.getScaleY();
		action.mRotation = object.getRotation();

		// Default kept when the object is not a PhotoObject or has no trim filter; mTrimPathParam
		// then stays null.
		action.mTrimId = -1;
		if (object instanceof PhotoObject) {
			PhotoObject photo = (PhotoObject) object;
			action.mCenterX = photo.getCenterX();
			action.mCenterY = photo.getCenterY();
			action.mOffsetX = photo.getOffsetX();
			action.mOffsetY = photo.getOffsetY();
			action.mWidth = photo.getWidth();
			action.mHeight = photo.getHeight();

			TrimFilter filter = photo.getTrimFilter();
			if (filter != null) {
				action.mTrimId = filter.getTrimIndex();
				// Branches on the trim index: -2 stores the custom path through
				// getTrimPath().toParam(), 0 and -1 store nothing, and any other index, for
				// example 3, stores filter.positionToParam().
				if (-2 == action.mTrimId) {
					// カスタムパターンの場合
					action.mTrimPathParam = filter.getTrimPath().toParam();
				} else if (0 == action.mTrimId || -1 == action.mTrimId) {
					// 透過パターン
				} else {
					// プリインストール
					action.mTrimPathParam = filter.positionToParam();
				}

			}
		}

		return action;
	}

	/*
	 * 写真選択 Action生成
	 */
	public static CollageAction createSelectPhotoAction(PhotoObject object, PhotoStubObject stubObject) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.SELECT_PHOTO;
		action.mCollageObjectId = object.getId();
		action.mX = object.getX();
		action.mY = object.getY();
		action.mScaleX = object.getScaleX();
		action.mScaleY = object.getScaleY();
		action.mRotation = object.getRotation();
		// Keeps the stub reference exactly as it was passed in, alongside the photo's transform.
		action.mPhotoStubObject = stubObject;
		return action;
	}

	/*
	 * 写真フレームフィルタ用 Action生成
	 */
	public static CollageAction createFrameFilterAction(PhotoObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.FILTER_FRAME;
		action.mCollageObjectId = object.getId();
		// Both filter factories store getLatestFilter(), so only the ActionType tells a frame
		// filter from an image filter.
		action.mFilter = object.getLatestFilter();
		return action;
	}

	/*
	 * 写真フィルタ用 Action生成
	 */
	public static CollageAction createImageFilterAction(PhotoObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.FILTER_IMAGE;
		action.mCollageObjectId = object.getId();
		action.mFilter = object.getLatestFilter();
		return action;
	}

	/*
	 * 写真反転 Action生成
	 */
	public static CollageAction createFlipAction(CollageObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.FLIP;
		action.mCollageObjectId = object.getId();
		CollageObject.Positions positions = object.getPreviewPosition();
		// As in createModifyAction, the preview flip state is used when isModified() is true.
		action.mIsFlip = object.isModified() ? positions.isFlip() : object.isFlip();
		return action;
	}

	/*
	 * テキスト編集 Action生成
	 */
	public static CollageAction createEditTextAction(BaseTextObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.EDIT_TEXT;
		action.mCollageObjectId = object.getId();
		action.mText = object.getText();
		// The alignment is stored with the text, so one EDIT_TEXT entry carries both values.
		action.mTextAlign = object.getAlign();
		return action;
	}

	/*
	 * テキストフォント変更 Action生成
	 */
	public static CollageAction createChangeFontAction(BaseTextObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.FONT;
		action.mCollageObjectId = object.getId();
		// The font id, typeface and name are captured together, so a FONT action supplies all
		// three.
		action.mFontId = object.getFontId();
		action.mTypeface = object.getTypeface();
		action.mFontName = object.getFontName();
		return action;
	}

	/*
	 * テキストカラー変更 Action生成
	 */
	public static CollageAction createTextColorAction(BaseTextObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.TEXT_COLOR;
		action.mCollageObjectId = object.getId();
		// Both the color id and the resolved color value are kept.
		action.mTextColorId = object.getTextColorId();
		action.mTextColor = object.getTextColor();
		return action;
	}

	/*
	 * ラベル変更 Action生成
	 */
	public static CollageAction createChangeLabelAction(LabelTextObject object) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.LABEL;
		action.mCollageObjectId = object.getId();
		// The label id, asset name and bitmap are all read from the LabelTextObject at creation
		// time.
		action.mLabelId = object.getLabelId();
		action.mLabelAssetName = object.getLabelName();
		action.mLabel = object.getLabelBitmap();
		return action;
	}

	/*
	 * 背景変更 Action生成
	 */
	public static CollageAction createBackgroundAction(BgObject bgObject) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.BACKGROUND;
		// Stores the given BgObject reference; no target object id is set.
		action.mBgObject = bgObject;
		return action;
	}

	/*
	 * レイアウト変更 Action生成
	 */
	public static CollageAction createChangeLayoutAction(boolean isFirst, String layoutId) {
		CollageAction action = new CollageAction();
		action.mActionType = isFirst ? ActionType.FIRST_LAYOUT : ActionType.LAYOUT;
		action.mLayoutId = layoutId;
		return action;
	}

	/*
	 * キャンバスサイズ設定 Action生成
	 */
	public static CollageAction createCanvasSizeAction(int canvasWidth, int canvasHeight, BgObject bgObject, String layoutId) {
		CollageAction action = new CollageAction();
		action.mActionType = ActionType.CANVAS_SIZE;
		// The canvas size travels with the background and layout id, so one CANVAS_SIZE entry
		// holds all three.
		action.mCanvasWidth = canvasWidth;
		action.mCanvasHeight = canvasHeight;
		action.mBgObject = bgObject;
		action.mLayoutId = layoutId;
		return action;
	}

	/**
	 * Returns true only when the argument is a CollageAction with the same target id whose own
	 * type is MODIFY, and whose x, y, scales and rotation match exactly under ==. This action's
	 * type is not checked, and any other argument type gives false. For example, two MODIFY
	 * snapshots for object 7 at (10, 20), scale 1 and rotation 0 compare equal, so push does not
	 * store the second.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retval = false;

		if (o instanceof CollageAction) {
			CollageAction action = (CollageAction) o;
			if (action.getTargetCollageObjectId() == mCollageObjectId) {
				switch (action.getActionType()) {
				case MODIFY:
					retval = action.getX() == mX && action.getY() == mY && action.getScaleX() == mScaleX && action.getScaleY() == mScaleY && action.getRotation() == mRotation;
					break;
				default:
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * 対象のCollageObjectのID取得
	 * 
	 * @return
	 */
	public long getTargetCollageObjectId() {
		return mCollageObjectId;
	}

	/**
	 * 実行アクションタイプ取得
	 * 
	 * @return
	 */
	public ActionType getActionType() {
		return mActionType;
	}

	/**
	 * 履歴ID取得
	 * 
	 * @return
	 */
	public int getHistoryId() {
		return mHistoryId;
	}

	/**
	 * X座標の取得
	 * 
	 * @return
	 */
	public float getX() {
		return mX;
	}

	/**
	 * Y座標の取得
	 * 
	 * @return
	 */
	public float getY() {
		return mY;
	}

	/**
	 * 拡大率(X)の取得
	 * 
	 * @return
	 */
	public float getScaleX() {
		return mScaleX;
	}

	/**
	 * 拡大率(Y)の取得
	 * 
	 * @return
	 */
	public float getScaleY() {
		return mScaleY;
	}

	/**
	 * 回転角度の取得
	 * 
	 * @return
	 */
	public float getRotation() {
		return mRotation;
	}

	/**
	 * 中心座標Xの取得
	 * 
	 * @return
	 */
	public float getCenterX() {
		return mCenterX;
	}

	/**
	 * 中心座標Yの取得
	 * 
	 * @return
	 */
	public float getCenterY() {
		return mCenterY;
	}

	/**
	 * 移動量Xの取得
	 * 
	 * @return
	 */
	public float getOffsetX() {
		return mOffsetX;
	}

	/**
	 * 移動量Yの取得
	 * 
	 * @return
	 */
	public float getOffsetY() {
		return mOffsetY;
	}

	/**
	 * 写真横幅の取得
	 * 
	 * @return
	 */
	public float getWidth() {
		return mWidth;
	}

	/**
	 * 写真縦幅の取得
	 * 
	 * @return
	 */
	public float getHeight() {
		return mHeight;
	}

	/**
	 * トリムIDの取得 -2 : パターン切抜 -1 : トリムあり 0 : トリムなし 任意の値：トリム
	 * 
	 * @return
	 */
	public int getTrimId() {
		return mTrimId;
	}

	/**
	 * 写真選択の履歴を取得
	 * 
	 * @return
	 */
	public PhotoStubObject getPhotoStubObject() {
		return mPhotoStubObject;
	}

	/**
	 * フィルタを取得
	 * 
	 * @return
	 */
	public PhotoObject.Filter getFilter() {
		return mFilter;
	}

	/**
	 * フィルタリング画像のパス取得
	 * 
	 * @return
	 */
	public String getFilteredImagePath() {
		// Null until saveFilteredImage writes a PNG for this action and finds the file on disk.
		return mFilteredImagePath;
	}

	/**
	 * 水平反転フラグの取得
	 * 
	 * @return
	 */
	public boolean isFlip() {
		return mIsFlip;
	}

	/**
	 * テキストの取得
	 * 
	 * @return
	 */
	public String getText() {
		return mText;
	}

	/**
	 * フォントIDの取得
	 * 
	 * @return
	 */
	public long getFontId() {
		return mFontId;
	}

	/**
	 * フォント名の取得
	 * 
	 * @return
	 */
	public String getFontName() {
		return mFontName;
	}

	/**
	 * タイプフェースの取得
	 * 
	 * @return
	 */
	public Typeface getTypeface() {
		return mTypeface;
	}

	/**
	 * テキストカラーIDの取得
	 * 
	 * @return
	 */
	public int getTextColorId() {
		return mTextColorId;
	}

	/**
	 * テキストカラーの取得
	 * 
	 * @return
	 */
	public int getTextColor() {
		return mTextColor;
	}

	/**
	 * ラベルIDの取得
	 * 
	 * @return
	 */
	public long getLabelId() {
		return mLabelId;
	}

	/**
	 * ラベル名の取得
	 * 
	 * @return
	 */
	public String getLabelAssetName() {
		return mLabelAssetName;
	}

	/**
	 * ラベルの取得
	 * 
	 * @return
	 */
	public Bitmap getLabelBitmap() {
		return mLabel;
	}

	/**
	 * 背景オブジェクトの取得
	 * 
	 * @return
	 */
	public BgObject getBgObject() {
		return mBgObject;
	}

	/**
	 * レイアウトIDの取得
	 * 
	 * @return
	 */
	public String getLayoutId() {
		return mLayoutId;
	}

	/**
	 * キャンバス幅の取得
	 * 
	 * @return
	 */
	public int getCanvasWidth() {
		return mCanvasWidth;
	}

	/**
	 * キャンバス高さの取得
	 * 
	 * @return
	 */
	public int getCanvasHeight() {
		return mCanvasHeight;
	}

	/**
	 * テキスト寄せの取得
	 * 
	 * @return
	 */
	public int getTextAlign() {
		return mTextAlign;
	}

	/*
	 * トリムパラメータの取得
	 */
	public String getTrimParam() {
		return mTrimPathParam;
	}

	/**
	 * Called by CollageActionHistory.saveFilteredImage, and only after the output file exists.
	 */
	public void setFilteredImagePaht(String filteredImagePath) {
		mFilteredImagePath = filteredImagePath;
	}

	/**
	 * Called by push before the action is stored; ids grow by one per stored action and are not
	 * reused when old entries are dropped.
	 */
	public void setHistoryId(int historyId) {
		mHistoryId = historyId;
	}

}
