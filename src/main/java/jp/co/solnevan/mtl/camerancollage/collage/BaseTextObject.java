/*
 * Keeps the text as an array of lines and sizes the object to the block those lines form when
 * drawn with one Paint at TEXT_SIZE. setText and setTypeface clear mSizeCalculated and call
 * update, which remeasures and, through setDrawRect, sets width, height and center to the unscaled
 * block; setTextColor only recolors. draw remeasures if needed and paints each line from the
 * block's top, placed across by the align value.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * テキストを描画する CollageObject. 改行ごとに1行として測り、(mX, mY) を中心に、拡大率と回転を
 * ImageObject と同じ順でかけて描く.
 */
public class BaseTextObject extends CollageObject {

    private static final int ALIGN_CENTER = 0;
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 2;

    /** 拡大率 1 での文字の大きさ(キャンバス px) */
    private static final float TEXT_SIZE = 48f;
    private static final int DEFAULT_TEXT_COLOR = 0xFF171717;

    protected String mText;
    /** 描画する行 */
    protected String[] mDrawText;
    /** mTextWidth, mTextHeight が mDrawText を測った値なら true */
    protected boolean mSizeCalculated;
    protected float mDrawTextRectWidth;
    protected float mDrawTextRectHeight;

    private int mAlign;
    private long mFontId;
    private String mFontName = "";
    private Typeface mTypeface;
    private int mTextColorId;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private float mTextWidth;
    private float mTextHeight;
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseTextObject(float x, float y, String text, int align) {
        // The size starts at 0 by 0; setText below measures the text and sets the real size.
        super(x, y, 0, 0);
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setColor(mTextColor);
        setText(text, align);
    }

    /** "left", "right" は 1, 2; それ以外は中央(0) */
    public static int convertAlign(String align) {
        if ("left".equals(align)) {
            return ALIGN_LEFT;
        } else if ("right".equals(align)) {
            return ALIGN_RIGHT;
        }
        return ALIGN_CENTER;
    }

    public static String convertAlignToString(int align) {
        switch (align) {
            case ALIGN_LEFT:
                return "left";
            case ALIGN_RIGHT:
                return "right";
            default:
                return "center";
        }
    }

    public String getText() {
        return mText;
    }

    public int getAlign() {
        return mAlign;
    }

    public void setText(String text, int align) {
        mText = (text != null) ? text : "";
        mAlign = align;
        // Limit -1 keeps trailing empty lines, so "ab\n" is two lines and one line taller than
        // "ab"; empty text is one empty line, 0 wide and one font spacing tall.
        mDrawText = mText.split("\n", -1);
        mSizeCalculated = false;
        update();
    }

    public long getFontId() {
        return mFontId;
    }

    public String getFontName() {
        return mFontName;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(long fontId, Typeface typeface, String fontName) {
        mFontId = fontId;
        mTypeface = typeface;
        mFontName = fontName;
        // A null typeface measures and draws with Typeface.DEFAULT while getTypeface still returns
        // null; the new metrics force a remeasure.
        mTextPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        mSizeCalculated = false;
        update();
    }

    public int getTextColorId() {
        return mTextColorId;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int colorId, int color) {
        mTextColorId = colorId;
        mTextColor = color;
        mTextPaint.setColor(color);
    }

    /**
     * 文字を測り直し、大きさを文字(ラベル付きならラベル)に合わせる.
     */
    public void initDrawRect() {
        mSizeCalculated = false;
        // The scaled size is divided by the same scale, giving back the unscaled measurement: text
        // 200 wide at scale 1.5 gives 300 / 1.5 = 200.
        setDrawRect(getDrawTextWidth() / mScaleX, getDrawTextHeight() / mScaleY);
    }

    /** 拡大率をかけた文字の幅 */
    public float getDrawTextWidth() {
        measure();
        return mTextWidth * mScaleX;
    }

    /** 拡大率をかけた文字の高さ */
    public float getDrawTextHeight() {
        measure();
        return mTextHeight * mScaleY;
    }

    private void measure() {
        if (!mSizeCalculated) {
            float width = 0;
            for (String line : mDrawText) {
                // Width is the widest line and height is one font spacing per line, so "ab" over
                // "abcd" gives the width of "abcd" and twice the spacing.
                width = Math.max(width, mTextPaint.measureText(line));
            }
            mTextWidth = width;
            mTextHeight = mTextPaint.getFontSpacing() * mDrawText.length;
            mSizeCalculated = true;
        }
    }

    /**
     * 文字が変わっていれば大きさを合わせ直す.
     */
    public void update() {
        if (!mSizeCalculated) {
            initDrawRect();
        }
    }

    /**
     * @param w 拡大前の幅
     * @param h 拡大前の高さ
     */
    protected void setDrawRect(float w, float h) {
        mDrawTextRectWidth = w;
        mDrawTextRectHeight = h;
        mWidth = w;
        mHeight = h;
        mCenterX = w * 0.5f;
        mCenterY = h * 0.5f;
        updateRegion();
    }

    @Override
    public void draw(Canvas canvas) {
        measure();
        canvas.save();
        // Canvas steps act on points in reverse: each point is moved so the rect center sits at
        // the origin, scaled by both scales, rotated in degrees, then moved to (mX, mY).
        canvas.translate(mX, mY);
        canvas.rotate(mRotation);
        canvas.scale(mScaleX * mAnimationScaleX, mScaleY * mAnimationScaleY);
        canvas.translate(-mCenterX, -mCenterY);

        float x;
        if (mAlign == ALIGN_LEFT) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            // The lines form a block mTextWidth wide centered in mWidth; left and right alignment
            // pin lines to that block's edges. With mWidth 300 and mTextWidth 200, left lines
            // start at 50, right lines end at 250 and centered lines center on 150.
            x = (mWidth - mTextWidth) * 0.5f;
        } else if (mAlign == ALIGN_RIGHT) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            x = (mWidth + mTextWidth) * 0.5f;
        } else {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            x = mWidth * 0.5f;
        }
        float lineHeight = mTextPaint.getFontSpacing();
        // ascent is negative, so subtracting it puts the first baseline one ascent below the
        // block's top; each following line sits one font spacing lower.
        float y = (mHeight - mTextHeight) * 0.5f - mTextPaint.ascent();
        for (String line : mDrawText) {
            canvas.drawText(line, x, y, mTextPaint);
            y += lineHeight;
        }
        canvas.restore();
    }
}
