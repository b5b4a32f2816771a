/*
 * Text-editing panel for one collage label, with three tabs (font, font colour and label) hosted
 * by child fragments that all share the same LabelTextObject, plus a text-entry dialog.
 * setTextObject must be called before the view is created; otherwise the fragment removes itself.
 * This fragment implements the children's listener interfaces, and each change ends in
 * onEditFinished on the activity when it implements Host. Clicks pass through ClickGuard and a
 * free-memory check.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.util.DeviceUtils;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

public class TextEditFragment extends Fragment
        implements View.OnClickListener, FontPickerFragment.OnFontChangedListener,
        LabelPickerFragment.OnLabelChangedListener,
        EditTextDialogFragment.TextInputListener,
        FontColorPickerFragment.FontColorChangeListener {

	public static final String TAG = TextEditFragment.class.getSimpleName();

	public static TextEditFragment newInstance(String key) {
		TextEditFragment f = new TextEditFragment();
		Bundle args = new Bundle();
		args.putString("key_str", key);
		f.setArguments(args);
		return f;
	}

	/**
	 * Parallel arrays indexed 0 for left, 1 for centre and 2 for right; currentTab picks the
	 * active index.
	 */
	private View[] contentPanels;
	private View[] backButtons;
	private View[] forwardButtons;
    private FrameLayout tabBackwardLayout;
	private int currentTab = 0;
	private String key;
	private LabelTextObject textObject;
	private View rootView;

	/**
	 * Implemented by the activity to be told when any edit has been applied.
	 */
	public interface Host {
		void onEditFinished();
	};

    private boolean hasEnoughSpace() {
        if (DeviceUtils.getAvailableMemory() < 1048576L) {
            Activity a = getActivity();
            if (a != null) {
                DeviceUtils.showToast(a.getApplicationContext(), R.string.coudnt_add_item);
            }
            return false;
        }
        return true;
    }

	@Override
	public void onClick(View v) {
	    // Only the three back buttons switch tabs, even though the forward buttons share this
	    // listener.
	    if (!ClickGuard.canClick()) {
	        return;
	    }
	    if (!hasEnoughSpace()) {
	        return;
	    }

	    switch (v.getId()) {
		case R.id.tab_left_back:
			currentTab = 0;
			updateTabVisibility();
			break;
		case R.id.tab_center_back:
			currentTab = 1;
			updateTabVisibility();
			break;
		case R.id.tab_right_back:
			currentTab = 2;
			// Before the right tab is shown, its label picker is asked to select its current page.
			Fragment f = getChildFragmentManager().findFragmentById(R.id.fragment_tab_content_right);
			if (f != null && f instanceof LabelPickerFragment) {
				((LabelPickerFragment)f).selectCurrentPage();
			}
			updateTabVisibility();
			break;
		}
	}

	/**
	 * Each child gets the same textObject reference, so font, colour and label edits all act on
	 * one object. Each child is added in its own commit into its panel container.
	 */
	private void addTabFragments() {
        FontPickerFragment f = FontPickerFragment.newInstance(1);
        f.setTextObject(textObject);
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_tab_content_left, f).commit();

        FontColorPickerFragment pick = new FontColorPickerFragment();
		pick.setTextObject(textObject);
		getChildFragmentManager().beginTransaction()
				.add(R.id.fragment_tab_content_center, pick).commit();

		LabelPickerFragment p = LabelPickerFragment.newInstance(key);
		p.setTextObject(textObject);
		getChildFragmentManager().beginTransaction()
				.add(R.id.fragment_tab_content_right, p).commit();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is read here and later handed to LabelPickerFragment.
        key = getArguments().getString("key_str");
    }

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = null;

        switch (transit) {
		    case FragmentTransaction.TRANSIT_FRAGMENT_OPEN: {
                int animRes = enter ? R.anim.bottom_in: R.anim.bottom_out;
                anim = AnimationUtils.loadAnimation(getActivity(), animRes);

                // After the opening slide ends, the label-menu tutorial is shown once, and only
                // when the host is CollageEditActivity.
                anim.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!TutorialManager.isMenuLabelShown()) {
                            final FragmentActivity a = getActivity();
                            if (a != null && (a instanceof CollageEditActivity)) {
                                TutorialManager.showMenuLabel(a);
                            }
                        }
                    }
                });
                break;
            }
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE: {
                int animRes = enter ? R.anim.bottom_in: R.anim.bottom_out;
                anim = AnimationUtils.loadAnimation(getActivity(), animRes);
                break;
            }
            default:
                anim = super.onCreateAnimation(transit, enter, nextAnim);
		}

        return anim;
	}

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_collage_edit_text_edit, container, false);

        backButtons = new View[3];
        backButtons[0] = v.findViewById(R.id.tab_left_back);
        backButtons[0].setTag(0);
        backButtons[1] = v.findViewById(R.id.tab_center_back);
        backButtons[1].setTag(1);
        backButtons[2] = v.findViewById(R.id.tab_right_back);
        backButtons[2].setTag(2);
        for (View b : backButtons) {
            b.setOnClickListener(this);
        }

        forwardButtons = new View[3];
        forwardButtons[0] = v.findViewById(R.id.tab_left_forward);
        forwardButtons[1] = v.findViewById(R.id.tab_center_forward);
        forwardButtons[2] = v.findViewById(R.id.tab_right_forward);
        for (View b : forwardButtons) {
            b.setOnClickListener(this);
        }

        contentPanels = new View[3];
        contentPanels[0] = v.findViewById(R.id.fragment_tab_content_left);
        contentPanels[1] = v.findViewById(R.id.fragment_tab_content_center);
        contentPanels[2] = v.findViewById(R.id.fragment_tab_content_right);
        
        tabBackwardLayout = (FrameLayout) v.findViewById(R.id.tab_backward_layout);

        // Without a text object there is nothing to edit, so the fragment removes itself instead
        // of adding the tab children.
        if (textObject != null) {
            addTabFragments();
            updateTabVisibility();
        } else {
            this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        rootView = v;

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppSettings settings = AppSettings.getInstance();
        // When the label-menu tutorial has already been shown, the text dialog opens at once;
        // otherwise it is not opened here.
        if (settings.isTutorialMenuLabelShown()) {
            showTextDialog();
        }
    }

	@Override
	public void onFontChanged() {
		Host host  = findHost();
		if (host != null) {
			host.onEditFinished();
		}
	}

	private Host findHost() {
		FragmentActivity activity = getActivity();
		Host host = null;
		if (activity != null && (activity instanceof Host)) {
			host = (Host)activity;
		}
		return host;
	}

	/**
	 * With currentTab 1, back buttons 0 and 2 are visible and 1 is gone, while forward button 1
	 * and content panel 1 are the only ones shown. Removing and re-adding the active back button
	 * makes it the last child of the frame, so it is drawn above its siblings.
	 */
	private void updateTabVisibility() {
		for (int i = 0; i < 3; i++) {
			backButtons[i].setVisibility(i == currentTab ? View.GONE : View.VISIBLE);
			forwardButtons[i].setVisibility(i == currentTab ? View.VISIBLE : View.GONE);
			contentPanels[i].setVisibility(i == currentTab ? View.VISIBLE : View.GONE);
		}
		tabBackwardLayout.removeView(backButtons[currentTab]);
		tabBackwardLayout.addView(backButtons[currentTab]);
		tabBackwardLayout.requestLayout();
	}

	@Override
	public void onTextInputCancelled(int id) {
		dismissTextDialog();
	}

	@Override
    public void onTextInputConfirmed(int id, String text, int align) {
		dismissTextDialog();
		// The undo action is pushed before setText, so it is built while the object still holds
		// the old text. It is pushed only when a history exists and the old text is non-empty, so
		// entering the first text adds no entry.
		if (textObject.getHistory() != null && !TextUtils.isEmpty(textObject.getText())) {
			textObject.getHistory().push(CollageAction.createEditTextAction(textObject));
		}
		textObject.setText(text, align);
		Host host  = findHost();
		if (host != null) {
			host.onEditFinished();
		}
	}

	public void setTextObject(LabelTextObject textObject) {
        this.textObject = textObject;
    }

	@Override
    public void onLabelChanged() {
		Host host  = findHost();
		if (host != null) {
			host.onEditFinished();
		}
	}

	@Override
    public void onColorChanged() {
		Host host  = findHost();
		if (host != null) {
			host.onEditFinished();
		}
	}

	/**
	 * Opens a new dialog unless one with the same tag exists and is showing, which prevents
	 * stacking duplicates.
	 */
	public void showTextDialog() {
		if (textObject != null) {
			Fragment f = getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG);
			if (f == null || !(f instanceof EditTextDialogFragment) ||
					!((EditTextDialogFragment) f).getDialog().isShowing()) {
				EditTextDialogFragment newFragment = EditTextDialogFragment.newInstance(0, textObject.getText(), textObject.getAlign());
		        newFragment.show(getChildFragmentManager(), EditTextDialogFragment.TAG);
			}
		}
	}

	/**
	 * Removes the dialog by tag; if none is found, nothing happens.
	 */
	public void dismissTextDialog() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG);
		if (fragment != null) {
			getChildFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}
}
