/*
 * Decides when each tutorial overlay appears and records that it has appeared. For each step, a
 * setXShown method passes a flag to AppSettings and mirrors it in a static field, and an isXShown
 * method reads it back. A showX method marks its step as shown first and then adds a new fragment
 * to the R.id.fragment_tutorial container under a fixed tag, so the flag reads true even if the
 * transaction never runs. The isXVisible methods instead ask the activity's FragmentManager
 * whether a matching fragment is currently attached. All state is static, so it is shared by every
 * activity in the process.
 */
package jp.co.solnevan.mtl.camerancollage.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.DeviceCompat;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

public class TutorialManager {
    
    /**
     * Marks the step as shown before adding. The tag used here is the one
     * TutorialGalleryFragment.dismiss looks up, so the two must match. isMultiple is forwarded
     * unchanged into the fragment's arguments.
     */
    public static void showGallery(FragmentActivity act, boolean isMultiple){
        setGalleryShown(true);
        TutorialGalleryFragment f = TutorialGalleryFragment.newInstance(isMultiple);
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialGalleryFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    /**
     * b1 and b2 are passed straight to TutorialCreateCollageFragment.newInstance. The listener is
     * set on the instance rather than in arguments, so it is not part of the arguments the
     * framework keeps when it re-creates the fragment.
     */
    public static void showCreateCollage(FragmentActivity act, boolean b1, boolean b2, TutorialCreateCollageFragment.TemplateSelectListener listener){
        setCreateCollageShown(true);
        TutorialCreateCollageFragment f = TutorialCreateCollageFragment.newInstance(b1, b2);
        f.setListener(listener);
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, "TutorialCreateCollageFragment")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    /**
     * Caches only a true value. While it is false, every isCreateCollageShown call asks
     * AppSettings again.
     */
    private static boolean createCollageShown = false;
    public static void setCreateCollageShown(boolean isShown){
        AppSettings.getInstance().setTutorialCreateCollageShown(isShown);
        createCollageShown = isShown;
    }
    /**
     * Example: on a fresh start the field is false, so the value comes from AppSettings. If that
     * returns true, later calls return true without reading settings. After
     * setCreateCollageShown(false), the next call reads settings again.
     */
    public static boolean isCreateCollageShown(){
        if(!createCollageShown){
            createCollageShown = AppSettings.getInstance().isTutorialCreateCollageShown();
        }
        return createCollageShown; 
    }
    /**
     * Reports whether the create-collage fragment is attached now, which is separate from whether
     * it was ever shown.
     */
    public static boolean isCreateCollageVisible(FragmentActivity act){
        Fragment f = act.getSupportFragmentManager().findFragmentByTag("TutorialCreateCollageFragment");
        if(f != null){ return true; }
        return false;
    }
    
    
    public static void setMenuButtonShown(boolean isShown){
        AppSettings.getInstance().setTutorialMenuButtonShown(isShown);
        menuButtonShown = isShown;
    }
    private static boolean menuButtonShown = false;
    public static boolean isMenuButtonShown(){
        if(!menuButtonShown){
            menuButtonShown = AppSettings.getInstance().isTutorialMenuButtonShown();
        }
        return menuButtonShown; 
    }
    /**
     * Looks up by container id, not by tag, so this returns true when any tutorial fragment
     * occupies R.id.fragment_tutorial, whichever step it belongs to.
     */
    public static boolean isMenuButtonVisible(FragmentActivity act){
        Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.fragment_tutorial);
        if(f != null){ return true; }
        return false;
    }
    
    /**
     * Unlike the other show methods, this uses plain commit() with no transition. Plain commit()
     * throws IllegalStateException if the activity has already saved its state, so callers must
     * invoke this while the activity is active.
     */
    public static void showMenuButton(FragmentActivity act){
        setMenuButtonShown(true);
        TutorialMenuButtonFragment f = TutorialMenuButtonFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialMenuButtonFragment.TAG)
            .commit();
    }
    
    
    public static void setMenuLabelShown(boolean isShown){
        AppSettings.getInstance().setTutorialMenuLabelShown(isShown);
        menuLabelShown = isShown;
    }
    private static boolean menuLabelShown = false;
    public static boolean isMenuLabelShown(){
        if(!menuLabelShown){
            menuLabelShown = AppSettings.getInstance().isTutorialMenuLabelShown();
        }
        return menuLabelShown; 
    }
    
    public static void showMenuLabel(FragmentActivity act){
        setMenuLabelShown(true);
        TutorialMenuLabelFragment f = TutorialMenuLabelFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialMenuLabelFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    
    
    /**
     * Stores the flag in the same way as the other steps, so isMenuLayoutShown only re-reads
     * AppSettings while its cached value is false.
     */
    public static void setMenuLayoutShown(boolean isShown){
        AppSettings.getInstance().setTutorialMenuLayoutShown(isShown);
        menuLayoutShown = isShown;
    }
    private static boolean menuLayoutShown = false;
    public static boolean isMenuLayoutShown(){
        if(!menuLayoutShown){
            menuLayoutShown = AppSettings.getInstance().isTutorialMenuLayoutShown();
        }
        return menuLayoutShown; 
    }
    
    public static void showMenuLayout(FragmentActivity act){
        setMenuLayoutShown(true);
        TutorialMenuLayoutFragment f = TutorialMenuLayoutFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialMenuLayoutFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }

    
    /**
     * Keeps the tap-gesture step's flag in AppSettings and the static field in step, like the
     * other steps.
     */
    public static void setTapGestureShown(boolean isShown){
        AppSettings.getInstance().setTutorialTapGestureShown(isShown);
        tapGestureShown = isShown;
    }
    private static boolean tapGestureShown = false;
    public static boolean isTapGestureShown(){
        if(!tapGestureShown){
            tapGestureShown = AppSettings.getInstance().isTutorialTapGestureShown();
        }
        return tapGestureShown; 
    }
    
    public static void showTapGesture(FragmentActivity act){
        setTapGestureShown(true);
        TutorialTapGestureFragment f = TutorialTapGestureFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialTapGestureFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    
    /**
     * Stores the edit-menu flag in settings and in the static cache, like the other steps.
     */
    public static void setEditMenuShown(boolean isShown){
        AppSettings.getInstance().setTutorialEditMenuShown(isShown);
        editMenuShown = isShown;
    }
    private static boolean editMenuShown = false;
    public static boolean isEditMenuShown(){
        if(!editMenuShown){
            editMenuShown = AppSettings.getInstance().isTutorialEditMenuShown();
        }
        return editMenuShown; 
    }
    
    public static void showEditMenu(FragmentActivity act){
        setEditMenuShown(true);
        TutorialEditMenuFragment f = TutorialEditMenuFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialEditMenuFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    
    public static void setEditFilterShown(boolean isShown){
        AppSettings.getInstance().setTutorialEditFilterShown(isShown);
        editFilterShown = isShown;
    }
    private static boolean editFilterShown = false;
    public static boolean isEditFilterShown(){
        if(!editFilterShown){
            editFilterShown = AppSettings.getInstance().isTutorialEditFilterShown();
        }
        return editFilterShown; 
    }
    
    /**
     * The step is recorded as shown on every device, but the fragment is only added when
     * DeviceCompat.isPreHoneycomb is false. Pre-Honeycomb devices therefore skip this overlay, yet
     * isEditFilterShown still returns true afterwards.
     */
    public static void showEditFilter(FragmentActivity act){
        setEditFilterShown(true);
        if(!DeviceCompat.isPreHoneycomb){
            TutorialEditFilterFragment f = TutorialEditFilterFragment.newInstance();
            act.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_tutorial, f, TutorialEditFilterFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
        }
    }
    
    
    /**
     * Also set by showEditTemplateTrim, so the trim step can count as shown without its own
     * overlay ever appearing.
     */
    public static void setEditTrimShown(boolean isShown){
        AppSettings.getInstance().setTutorialEditTrimShown(isShown);
        editTrimShown = isShown;
    }
    private static boolean editTrimShown = false;
    public static boolean isEditTrimShown(){
        if(!editTrimShown){
            editTrimShown = AppSettings.getInstance().isTutorialEditTrimShown();
        }
        return editTrimShown; 
    }
    
    public static void showEditTrim(FragmentActivity act){
        setEditTrimShown(true);
        TutorialEditTrimFragment f = TutorialEditTrimFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialEditTrimFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    
    public static void setEditTemplateTrimShown(boolean isShown){
        AppSettings.getInstance().setTutorialEditTemplateTrimShown(isShown);
        editTemplateTrimShown = isShown;
    }
    private static boolean editTemplateTrimShown = false;
    public static boolean isEditTemplateTrimShown(){
        if(!editTemplateTrimShown){
            editTemplateTrimShown = AppSettings.getInstance().isTutorialEditTemplateTrimShown();
        }
        return editTemplateTrimShown; 
    }
    
    /**
     * Marks both the trim step and the template-trim step as shown. After this runs,
     * isEditTrimShown returns true as well, so a caller checking it will not show the plain trim
     * overlay.
     */
    public static void showEditTemplateTrim(FragmentActivity act){
        setEditTrimShown(true);
        setEditTemplateTrimShown(true);
        TutorialEditTemplateTrimFragment f = TutorialEditTemplateTrimFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialEditTemplateTrimFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
    
    
    
    /**
     * This pair keeps the menu-photo flag. showMenuPhoto, further down, is the only caller in this
     * class.
     */
    public static void setMenuPhotoShown(boolean isShown){
        AppSettings.getInstance().setTutorialMenuPhotoShown(isShown);
        menuPhotoShown = isShown;
    }
    private static boolean menuPhotoShown = false;
    public static boolean isMenuPhotoShown(){
        if(!menuPhotoShown){
            menuPhotoShown = AppSettings.getInstance().isTutorialMenuPhotoShown();
        }
        return menuPhotoShown; 
    }
    
    
    /**
     * showGallery sets this flag before adding its fragment.
     */
    public static void setGalleryShown(boolean isShown){
        AppSettings.getInstance().setTutorialGalleryShown(isShown);
        galleryShown = isShown;
    }
    private static boolean galleryShown = false;
    public static boolean isGalleryShown(){
        if(!galleryShown){
            galleryShown = AppSettings.getInstance().isTutorialGalleryShown();
        }
        return galleryShown; 
    }
    
    /**
     * Checks the menu-photo tag first and then the gallery tag, returning true when either
     * fragment is attached and false only when neither is.
     */
    public static boolean isMenuPhotoOrGalleryVisible(FragmentActivity act){
        FragmentManager fm = act.getSupportFragmentManager();
        Fragment f1 = fm.findFragmentByTag(TutorialMenuPhotoFragment.TAG);
        if(f1 != null){ return true; }
        Fragment f2 = fm.findFragmentByTag(TutorialGalleryFragment.TAG);
        if(f2 != null){ return true; }
        return false;
    }
    
    /**
     * Adds the fragment with TRANSIT_FRAGMENT_OPEN, which
     * TutorialMenuPhotoFragment.onCreateAnimation maps to its fade-in animation.
     */
    public static void showMenuPhoto(FragmentActivity act){
        setMenuPhotoShown(true);
        TutorialMenuPhotoFragment f = TutorialMenuPhotoFragment.newInstance();
        act.getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_tutorial, f, TutorialMenuPhotoFragment.TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss();
    }
}
