/*
 * Shows a single date as zero-padded year/month/day text, built either from today's calendar date
 * or from a slash-separated string. setYearMonthDate is the one place that stores the parts,
 * rebuilds the single-line text, marks the cached size stale and resizes the draw rectangle. draw
 * refreshes through update before the inherited text drawing.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Canvas;

import java.util.Calendar;
import java.util.Locale;

public class DateTextObject extends BaseTextObject {
    public static final int TYPE = 10;

    private int mYear;
    private int mMonth;
    private int mDate;

    private DateTextObject(float x, float y, int year, int month, int date) {
        // The empty text is replaced at once by setYearMonthDate.
        super(x, y, "", 0);
        setYearMonthDate(year, month, date);
    }

    /**
     * コンストラクタ
     * @param x X座標
     * @param y Y座標
     */
    public static DateTextObject newObject(float x, float y) {
        Calendar cal = Calendar.getInstance();
        DateTextObject obj = new DateTextObject(
                x, y, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        obj.setEnableHorizontal(true);
        return obj;
    }

    /**
     * コンストラクタ
     * @param x X座標
     * @param y Y座標
     * @param yyyyMMdd "年/月/日"形式の日付
     */
    public static DateTextObject newObject(float x, float y, String yyyyMMdd) {
        // At least three slash-separated integer fields are needed. Fewer parts throw
        // ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and extra
        // parts are ignored.
        String[] ymd = yyyyMMdd.split("/");
        int year = Integer.valueOf(ymd[0]);
        int month = Integer.valueOf(ymd[1]);
        int date = Integer.valueOf(ymd[2]);
        DateTextObject obj = new DateTextObject(x, y, year, month, date);
        obj.setEnableHorizontal(true);
        return obj;
    }

    @Override
    public void draw(Canvas canvas) {
        update();
        super.draw(canvas);
    }

    /**
     * 年を返します
     */
    public int getYear() {
        return mYear;
    }

    /**
     * 月を返します
     */
    public int getMonth() {
        return mMonth;
    }

    /**
     * 日を返します
     */
    public int getDate() {
        return mDate;
    }

    @Override
    public void setRotationAndSendGAEvent(float rotation) {
        super.setRotationAndSendGAEvent(rotation);
    }

    public void setYearMonthDate(int year, int month, int date) {
        mYear = year;
        mMonth = month;
        mDate = date;
        // Locale.US keeps ASCII digits whatever the default locale is. The padding turns month 3
        // into "03" and year 7 into "0007".
        mText = String.format(Locale.US, "%04d/%02d/%02d", mYear, mMonth, mDate);
        mDrawText = new String[1];
        mDrawText[0] = mText;
        // The cached size no longer matches the new text, so it is flagged stale before the
        // measurement below.
        mSizeCalculated = false;
        // The measured text size is divided by the current scale, which gives the size at scale 1.
        setDrawRect(getDrawTextWidth() / mScaleX, getDrawTextHeight() / mScaleY);
        update();
    }
}
