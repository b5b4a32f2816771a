/*
 * Shows a vertical list of fonts and applies the one the user taps to the text object passed in
 * through setTextObject. The list is a built-in default entry with id 0 followed by the fonts from
 * FontStore. onCreate builds that list once. onCreateView inflates one row per entry, tags each
 * row with its list index and marks the row matching the text object's current font. onClick reads
 * the tag back to find the record. setTextObject must be called before the view is created, or no
 * rows are built.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.state.FontRecord;
import jp.co.solnevan.mtl.camerancollage.storage.FontStore;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/**
 * フォント選択フラグメント
 *
 */
public class FontPickerFragment extends Fragment implements OnClickListener {

    public interface OnFontChangedListener {

        void onFontChanged();
    }

    /**
     * Returns the parent fragment as the listener only when it implements OnFontChangedListener;
     * otherwise null, so callers must check before notifying.
     */
    private OnFontChangedListener getListener() {
        Fragment parent = this.getParentFragment();
        if (parent != null && parent instanceof OnFontChangedListener) {
            return (OnFontChangedListener) parent;
        }
        return null;
    }

    public static FontPickerFragment newInstance(int index) {
        FontPickerFragment f = new FontPickerFragment();
        Bundle args = new Bundle();
        args.putInt("type", index);
        f.setArguments(args);
        return f;
    }

    private FontStore fontStore;
    /**
     * Index 0 is always the default entry added in onCreate, and each row's tag is an index into
     * this list, so its order must not change after the rows are built.
     */
    private List<FontRecord> fonts = new ArrayList<FontRecord>();
    private LinearLayout fontList;
    private BaseTextObject textObject;
    private View rootView;

    public void setTextObject(BaseTextObject obj) {
        textObject = obj;
    }

    @Override
    public void onClick(View v) {
        // ClickGuard.canClick decides whether this tap is handled at all; a refused tap changes
        // nothing.
        if (!ClickGuard.canClick()) {
            return;
        }
        switch (v.getId()) {
            // フォントの切り替え
            case R.id.bg_font_picker_item:
                // 選択されたアイテムの更新フラグの調整
                int index = ((Integer) v.getTag()).intValue();
                // The tag is the list index set in onCreateView, so the row and the record stay in
                // step.
                FontRecord record = fonts.get(index);
                long selectedFontId = record.getId();
                // Nothing happens for fonts that are not downloaded, or for the font already in
                // use.
                if (record.isDownloaded()) {
                    if (selectedFontId != textObject.getFontId()) {
                        // Only ids above zero load a typeface from the store. Zero, the default
                        // entry, clears the text object's typeface instead.
                        if (selectedFontId > 0) {
                            if (textObject.getHistory() != null) {
                                // The history entry is taken before setTypeface, so it captures
                                // the font in use before the change.
                                textObject.getHistory().push(
                                        CollageAction.createChangeFontAction(textObject));
                            }
                            textObject.setTypeface(selectedFontId, fontStore.loadTypeface(record),
                                    record.getName());
                            // The use count is increased and saved only when a real font is
                            // applied, not for the default.
                            record.setUseCount(record.getUseCount() + 1);
                            fontStore.saveFont(record);
                        }
                        else {
                            // デフォルト
                            textObject.setTypeface(0, null, null);
                        }
                        // The parent is notified for both a real font and the default.
                        OnFontChangedListener l = getListener();
                        if (l != null) {
                            l.onFontChanged();
                        }

                        // アイテムの選択されている状態を更新
                        int childCount = fontList.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = fontList.getChildAt(i);
                            // Exactly one row, the tapped index, gets the highlight colour and
                            // check mark. Every other row goes back to transparent with its check
                            // hidden.
                            if (i == index) {
                                child.setBackgroundColor(0x1AA26F79);
                                child.findViewById(R.id.check).setVisibility(View.VISIBLE);
                                // The selected row's font_new view is hidden; the other rows leave
                                // theirs as they are.
                                child.findViewById(R.id.font_new).setVisibility(View.GONE);
                            }
                            else {
                                child.setBackgroundColor(Color.TRANSPARENT);
                                child.findViewById(R.id.check).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("ShowToast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fontStore = new FontStore();
        // デフォルト（フォントなし）を追加
        FontRecord f = new FontRecord();
        f.setId(0);
        f.setDownloaded(true);
        fonts.add(f);

        List<FontRecord> serverFonts = fontStore.getAllFonts();
        fonts.addAll(serverFonts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_collage_edit_font_picker, container, false);
        fontList = (LinearLayout) root.findViewById(R.id.fontlist);
        // Clears any rows left in the inflated layout before adding one row per font.
        fontList.removeAllViews();

        // Rows are built only if a text object is already set. rootView is likewise assigned only
        // here, so it may still be null in onDestroy.
        if (textObject != null) {

            int total = fonts.size();
            for (int i = 0; i < total; i++) {
                FontRecord fontRecord = fonts.get(i);

                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.list_item_font_picker,
                        fontList, false);
                row.setOnClickListener(FontPickerFragment.this);
                // The tag holds the position in fonts, which onClick uses to look up the record.
                row.setTag(i);

                // ダウンロードボタン
                View downloadBtn = row.findViewById(R.id.btn_font_download);
                downloadBtn.setOnClickListener(FontPickerFragment.this);

                // サンプルテキスト
                TextView textView = (TextView) row.findViewById(R.id.txt_font_sample);
                // Only the default entry gets fixed sample text; other rows keep the layout's text
                // and show it in their own typeface below.
                if (fontRecord.getId() == 0) {
                    textView.setText(R.string.font_picker_sample_default_font);
                }
                // イメージ
                row.removeView(row.findViewById(R.id.font_image));
                // NEW/フォント追加インジケータ
                row.removeView(row.findViewById(R.id.font_indicator));
                // ダウンロードインジケータ
                row.removeView(row.findViewById(R.id.txt_download_progress));
                // ダウンロードボタン
                row.removeView(row.findViewById(R.id.btn_font_download));

                // The sample text is drawn with the record's own typeface.
                textView.setTypeface(fontStore.loadTypeface(fontRecord));

                long selectedFontId = textObject.getFontId();

                // 選択されたアイテムについては選択中フラグを出す
                if (fontRecord.getId() == selectedFontId) {
                    row.findViewById(R.id.check).setVisibility(View.VISIBLE);
                    // Uses the same highlight colour that onClick applies, so the starting state
                    // matches later selections.
                    row.setBackgroundColor(0x1AA26F79);
                }
                else {
                    row.findViewById(R.id.check).setVisibility(View.GONE);
                }

                fontList.addView(row);
            }
            rootView = root;
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the root view from ClickGuard. The field is then cleared so the fragment no
        // longer holds the view tree.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }
}
