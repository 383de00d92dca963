/*
 * Lets the user edit an on-screen gamepad layout for one profile: each control is a bitmap item in
 * a LayoutView that can be moved and resized over a video box. The view reports size changes to
 * onSizeChanged, which saves the layout for the old size and loads the one for the new size. Any
 * edit sets the dirty flag, and saveLayout writes an XML file only while that flag is set. Control
 * bitmaps are cut once from the virtual keypad image into a static map shared by every instance.
 * Dialogs opened from a custom options menu add, reset or remove controls.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevik.gba.MyApplication;
import com.zalvevik.gba.MyConfigUtils;
import com.zalvevik.gba.OptionsMenu;
import com.zalvevik.gba.layout.ControlBounds;
import com.zalvevik.gba.layout.LayoutBuilder;
import com.zalvevik.gba.layout.LayoutFactory;
import com.zalvevik.gba.util.DeviceCapabilities;
import com.zalvevik.gba.red.R;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class LayoutEditor extends FragmentActivity implements LayoutView.OnSizeChangeListener, LayoutView.OnItemChangeListener,
        OptionsMenu.OptionsMenuListener {

    /**
     * Static cache from control key (plus "video") to its bitmap. It is loaded in onCreate only
     * when null and cleared in onDestroy only when the activity is finishing, so a recreated
     * activity reuses it.
     */
    private static Map<String, Bitmap> buttonBitmaps;

    /**
     * controlKeys, controlLabels and controlBounds are parallel arrays: index i gives a control's
     * layout key, its label and its area in the keypad image, so a new control needs an entry at
     * the same index in all three.
     */
    private static final String[] controlKeys = {   "dpad",
            "ab",
            "turbo_ab",
            "start",
            "tl",
            "tr",
            "a",
            "b",
            "a+b",
            "tl+tr",
            "tl+a",
            "tl+b",
            "tr+a",
            "tr+b",
            "load",
            "save",
            "ff",
            "ss",
            "menu"
    };

    private static final int[] controlLabels = {    R.string.gamepad_dpad,
            R.string.gamepad_ab,
            R.string.gamepad_ab_turbo,
            R.string.gamepad_start,
            R.string.key_TL,
            R.string.key_TR,
            R.string.key_A,
            R.string.key_B,
            R.string.key_AB,
            R.string.key_TL_TR,
            R.string.key_TL_A,
            R.string.key_TL_B,
            R.string.key_TR_A,
            R.string.key_TR_B,
            R.string.quick_load,
            R.string.quick_save,
            R.string.fast_forward,
            R.string.screenshot,
            R.string.key_menu
    };

    private static final Rect[] controlBounds = {   ControlBounds.DPAD,
            ControlBounds.AB,
            ControlBounds.TURBO_AB,
            ControlBounds.START,
            ControlBounds.TL,
            ControlBounds.TR,
            ControlBounds.A,
            ControlBounds.B,
            ControlBounds.A_B,
            ControlBounds.TL_TR,
            ControlBounds.TL_A,
            ControlBounds.TL_B,
            ControlBounds.TR_A,
            ControlBounds.TR_B,
            ControlBounds.LOAD,
            ControlBounds.SAVE,
            ControlBounds.FAST_FORWARD,
            ControlBounds.SCREENSHOT,
            ControlBounds.MENU
    };

    static {
        // Fails class loading if the three parallel arrays differ in length, rather than letting a
        // later index run past the end of one of them.
        final int len = controlKeys.length;
        if (controlLabels.length != len || controlBounds.length != len)
            throw new AssertionError("Controls are not consistent");
    }

    private LayoutView layoutView;
    private DisplayMetrics displayMetrics;
    /**
     * True only when both the full-screen and the immersive preferences are on; it is reapplied
     * each time the window regains focus.
     */
    private boolean fullScreen;
    private boolean keyboardOpen;
    /**
     * Set by any edit and cleared only after a successful write, so a failed save is attempted
     * again on the next save.
     */
    private boolean dirty;
    /**
     * Loads and saves this profile's layouts, keyed by screen width, height and keyboard state.
     */
    private LayoutFactory store;

    /**
     * Copies the bounds region of the sheet into a new bitmap at the same density, so the copy
     * remains usable after the sheet is recycled.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, Rect bounds) {
        Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        result.setDensity(bitmap.getDensity());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, bounds, new Rect(0, 0, bounds.width(), bounds.height()), null);
        return result;
    }

    private LayoutView.LayoutItem createItem(String key, Bitmap bitmap, Rect bounds) {
        LayoutView.LayoutItem item = layoutView.addItem(bitmap, bounds);
        item.setType(key);
        // The minimum size is half the bitmap in density-scaled pixels, with the integer halving
        // done first: a 64 px bitmap at density 2.0 gives 32 * 2 = 64.
        int minWidth = (int)(bitmap.getWidth() / 2 * displayMetrics.density);
        int minHeight = (int)(bitmap.getHeight() / 2 * displayMetrics.density);
        item.setMinSize(minWidth, minHeight);
        return item;
    }

    private static String rectToString(Rect rect) {
        // Locale.US keeps the digits ASCII whatever the device locale, so the saved bounds text is
        // the same on every device.
        return String.format(Locale.US, "%d,%d,%d,%d", rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void onSizeChanged(int screenWidth, int screenHeight, int oldScreenWidth, int oldScreenHeight) {
        // A zero old size means the view had no size before, so there is nothing to save and only
        // the load runs.
        if (oldScreenWidth != 0 && oldScreenHeight != 0) {
            saveLayout(oldScreenWidth, oldScreenHeight);
        }
        // The layout is always reloaded for the new size, since every screen size and keyboard
        // state has its own saved layout.
        restoreLayout(store.loadLayout(screenWidth, screenHeight, keyboardOpen));
    }

    @Override
    public void onItemChanged(LayoutView.LayoutItem item) {
        dirty = true;
    }


    /**
     * Builds the bitmap cache: "video" from a drawable resource, and each control cropped from the
     * keypad sheet at its controlBounds entry.
     */
    private static Map<String, Bitmap> loadButtonBitmaps(Resources res) {
        Map<String, Bitmap> map = new HashMap<String, Bitmap>();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoding unscaled at the default density keeps the video bitmap at its raw pixel size
        // instead of the size for the device's density.
        opt.inScaled = false;
        opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        map.put("video", BitmapFactory.decodeResource(res, R.drawable.video, opt));

        Bitmap vkeypadPicture = MyConfigUtils.getVkeypadBitmap(MyApplication.globalContext);
        for (int i = 0; i < controlKeys.length; i++)
            map.put(controlKeys[i], cropBitmap(vkeypadPicture, controlBounds[i]));
        // The sheet can be recycled here because each control was copied into its own bitmap.
        vkeypadPicture.recycle();

        return map;
    }

    private void saveLayout(int w, int h) {
        // Skips the write when nothing changed since the last successful save or load.
        if (dirty) {
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(store.getLayoutFile(w, h, keyboardOpen)));
                XmlSerializer ser = Xml.newSerializer();
                try {
                    // Indentation only formats the output; an IllegalStateException from enabling
                    // it is swallowed so the save goes on unindented.
                    ser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                } catch (IllegalStateException e) {}
                ser.setOutput(out, "UTF-8");
                ser.startDocument(null, null);
                ser.startTag(null, "screen");
                for (LayoutView.LayoutItem item : layoutView.getAllItems()) {
                    ser.startTag(null, "control");
                    ser.attribute(null, "type", item.getType());
                    ser.attribute(null, "bounds", rectToString(item.getBounds()));
                    ser.endTag(null, "control");
                }
                ser.endTag(null, "screen");

                ser.endDocument();
                // Cleared only once the whole document has been written; any exception leaves
                // dirty set.
                dirty = false; // success
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces every item with the given layout. Keys with no cached bitmap are skipped, and the
     * first "video" item is marked and put behind the controls.
     */
    private void restoreLayout(Map<String, Rect> layout) {
        layoutView.removeAllItems();
        LayoutView.LayoutItem video = null;
        for (String key : layout.keySet()) {
            Bitmap bitmap = buttonBitmaps.get(key);
            if (bitmap != null) {
                LayoutView.LayoutItem item = createItem(key, bitmap, layout.get(key));
                if (video == null && "video".equals(key))
                    video = item;
            }
        }
        if (video != null) {
            video.markAsVideo();
            // Sent to the back so the controls stay drawn above the video box and can be selected
            // over it.
            layoutView.sendToBack(video);
        }
    }

    /**
     * Returns the largest power-of-two scale at which a 240x160 video fits the view, but never
     * less than 1. For a 1280x720 view: 480x320 fits (2), 960x640 fits (4), 1920 exceeds 1280, so
     * 4.
     */
    private int bestScale() {
        int screenWidth = layoutView.getWidth();
        int screenHeight = layoutView.getHeight();
        int scale = 1;
        int videoWidth = 240;
        int videoHeight = 160;
        while (true) {
            videoWidth <<= 1;
            videoHeight <<= 1;
            if (videoWidth > screenWidth || videoHeight > screenHeight)
                return scale;
            scale <<= 1;
        }
    }

    private Dialog createResetDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.reset_controls)
                .setMessage(R.string.reset_controls_prompt)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetLayout();
                    }
                })
                .setNegativeButton(android.R.string.no, null).create();
    }

    private Dialog createRemoveDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.remove_controls)
                .setMessage(R.string.remove_controls_prompt)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeControls();
                    }
                })
                .setNegativeButton(android.R.string.no, null).create();
    }

    /**
     * List for the add dialog, built when the dialog is created, with only the controls that are
     * not already in the layout.
     */
    private final class ControlPickerAdapter extends BaseAdapter {

        private final ArrayList<Integer> availableIndices = new ArrayList<Integer>();
        private final Resources resources = getResources();
        private final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        public ControlPickerAdapter() {
            Set<String> usedKeys = new HashSet<String>();
            for (LayoutView.LayoutItem item : layoutView.getAllItems()) {
                usedKeys.add(item.getType());
            }
            // Keeps controlKeys order. "video" is not a control key, so it is never offered.
            for (int i = 0; i < controlKeys.length; i++)
                if (!usedKeys.contains(controlKeys[i]))
                    availableIndices.add(Integer.valueOf(i));
        }

        @Override
        public int getCount() {
            return availableIndices.size();
        }

        @Override
        public Object getItem(int position) {
            return controlKeys[availableIndices.get(position).intValue()];
        }

        @Override
        public long getItemId(int position) {
            // The id is the control's index in controlKeys, not its position in the filtered list.
            return availableIndices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)convertView;
            // A recycled row is reused as is; only its icon and text are reset below.
            if (view == null)
                view = (TextView)inflater.inflate(R.layout.add_control_item, null);
            int index = availableIndices.get(position).intValue();
            Bitmap bitmap = buttonBitmaps.get(controlKeys[index]);
            view.setCompoundDrawables(MyConfigUtils.createBitmapDrawable(resources, bitmap), null, null, null);
            view.setText(controlLabels[index]);
            return view;
        }

    }

    private Dialog createAddDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.add_control)
            .setAdapter(new ControlPickerAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list view returns the adapter's getItem result, which is the control key
                    // string.
                    Object key = ((AlertDialog)dialog).getListView().getItemAtPosition(which);
                    addControl(key.toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    void addControl(String key) {
        // The size is the bitmap scaled by density and CONTROL_SCALE, which differs from the
        // half-size minimum in createItem.
        float scale = displayMetrics.density * LayoutBuilder.CONTROL_SCALE;
        Bitmap bitmap = buttonBitmaps.get(key);
        int width = (int)(bitmap.getWidth() * scale);
        int height = (int)(bitmap.getHeight() * scale);
        Rect bounds = new Rect(0, 0, width, height);
        int viewWidth = layoutView.getWidth();
        int viewHeight = layoutView.getHeight();
        // Centres the new item: for a 1000x600 view and a 200x100 item the offset is (400, 250).
        bounds.offsetTo((viewWidth - width)/2, (viewHeight - height)/2);
        LayoutView.LayoutItem item = createItem(key, bitmap, bounds);
        layoutView.setCurrentItem(item);
        dirty = true;
    }

    void resetLayout() {
        restoreLayout(store.getDefaultLayout(layoutView.getWidth(), layoutView.getHeight(), keyboardOpen));
        dirty = true;
        // Forces a redraw, since this path runs from a dialog rather than from a size change.
        layoutView.invalidate();
    }

    void removeControls() {
        // Loops over a copy so that removeItem does not change the collection being iterated.
        ArrayList<LayoutView.LayoutItem> items = new ArrayList<LayoutView.LayoutItem>(layoutView.getAllItems());
        for (LayoutView.LayoutItem item : items) {
            if (!item.getType().equals("video")) { // never remove the video box
                layoutView.removeItem(item);
            }
        }
        dirty = true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key opens this activity's own options menu on key down only, so one press opens
        // it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            openOptionsMenu();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the options menu instead of leaving; the menu's close item calls finish.
        openOptionsMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item comes from the menu info that LayoutView attached when the context menu was
        // created.
        LayoutView.LayoutItem current = ((LayoutView.LayoutItemMenuInfo)item.getMenuInfo()).item;
        switch (item.getItemId()) {
            case MENU_ID_REMOVE_CONTROL:
                dirty = true;
                layoutView.removeItem(current);
                return true;
            case MENU_ID_BREAK_AR:
                current.setKeepAspectRatio(!current.keepsAspectRatio());
                return true;
            case MENU_ID_FULL_SCREEN:
                // Aspect ratio is turned off first so the item can fill a view whose shape differs
                // from its own.
                current.setKeepAspectRatio(false);
                current.setBounds(0, 0, layoutView.getWidth(), layoutView.getHeight());
                return true;
            case MENU_ID_CENTER:
                Rect bounds = current.getBounds();
                int left = (layoutView.getWidth() - bounds.width()) / 2;
                int top = (layoutView.getHeight() - bounds.height()) / 2;
                current.setBounds(left, top, bounds.width(), bounds.height());
                return true;
            case MENU_ID_BEST_SCALING:
                // With bestScale 4 on a 1280x720 view the box is 960x640, giving left 160 and top
                // 40.
                int scale = bestScale();
                int videoWidth = scale * 240;
                int videoHeight = scale * 160;
                left = (layoutView.getWidth() - videoWidth) / 2;
                top = (layoutView.getHeight() - videoHeight) / 2;
                current.setBounds(left, top, videoWidth, videoHeight);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = getResources().getDisplayMetrics();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setRequestedOrientation(EmulatorSettings.parseOrientation(prefs.getString("screenOrientation", "sensor")));

        fullScreen = prefs.getBoolean("fullScreenMode", true);
        if (fullScreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The immersive flag only counts when full-screen mode is on as well.
        fullScreen &= prefs.getBoolean("fullScreenImmersive", false);

        layoutView = new LayoutView(this);
        // Grid spacing is in density-independent units, so it is scaled to pixels here.
        layoutView.setGridSize((int)(LayoutBuilder.GRID_SIZE * displayMetrics.density));
        layoutView.setOnSizeChangeListener(this);
        layoutView.setOnItemChangeListener(this);
        layoutView.setBackgroundColor(Color.BLACK);
        setContentView(layoutView);
        registerForContextMenu(layoutView);

        DeviceCapabilities.setImmersive(layoutView, fullScreen);

        Resources res = getResources();
        // The keyboard-open state is passed to every layout load and save.
        keyboardOpen = DeviceCapabilities.isKeyboardOpen(res.getConfiguration());

        String profile = getIntent().getStringExtra("profile-name");
        // The store and keyboardOpen must be set here, before the view first reports a size,
        // because onSizeChanged uses both.
        store = new LayoutFactory(profile, this);

        // The cache is kept across recreation, so only the first instance decodes the bitmaps.
        if (buttonBitmaps == null)
            buttonBitmaps = loadButtonBitmaps(res);
    }

    private static final int MENU_ID_REMOVE_CONTROL = 1;
    private static final int MENU_ID_BREAK_AR = 2;
    private static final int MENU_ID_FULL_SCREEN = 3;
    private static final int MENU_ID_CENTER = 4;
    private static final int MENU_ID_BEST_SCALING = 5;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        LayoutView.LayoutItem current = ((LayoutView.LayoutItemMenuInfo)menuInfo).item;
        // Normal controls only offer removal; the video box gets the sizing and aspect-ratio
        // options.
        if (!"video".equals(current.getType())) {
            menu.add(Menu.NONE, MENU_ID_REMOVE_CONTROL, Menu.NONE, R.string.remove_control);
        } else {
            menu.add(Menu.NONE, MENU_ID_FULL_SCREEN, Menu.NONE, R.string.make_fullscreen);
            menu.add(Menu.NONE, MENU_ID_CENTER, Menu.NONE, R.string.make_centered);
            // The label includes the scale that choosing it would apply.
            menu.add(Menu.NONE, MENU_ID_BEST_SCALING, Menu.NONE, getString(R.string.best_scaling, bestScale()));
            menu.add(Menu.NONE, MENU_ID_BREAK_AR, Menu.NONE,
                    current.keepsAspectRatio() ? R.string.break_aspect_ratio : R.string.keep_aspect_ratio);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is only dropped when the activity really closes, not on a configuration change
        // that recreates it.
        if (isFinishing()) {
            buttonBitmaps = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves under the current view size, so a dirty layout is written even if no size change
        // follows.
        saveLayout(layoutView.getWidth(), layoutView.getHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever the window regains focus, for example after a dialog or menu
            // closes.
            DeviceCapabilities.setImmersive(layoutView, fullScreen);
        }
    }

    @Override
    public void openOptionsMenu() {
        OptionsMenu menu = OptionsMenu.newInstance();
        menu.show(getSupportFragmentManager(), null);
    }

    @Override
    public void addMenuItems(OptionsMenu menu, int subMenu) {
        menu.addItem(R.id.menu_add_control, R.string.add_control);
        menu.addItem(R.id.menu_reset_controls, R.string.reset_controls);
        menu.addItem(R.id.menu_remove_controls, R.string.remove_controls);
        menu.addItem(R.id.menu_quit, R.string.close);
    }

    @Override
    public void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case R.id.menu_add_control:
                // Each dialog is built afresh, so the add list reflects the controls placed so
                // far.
                createAddDialog().show();
                break;
            case R.id.menu_reset_controls:
                createResetDialog().show();
                break;
            case R.id.menu_remove_controls:
                createRemoveDialog().show();
                break;
            case R.id.menu_quit:
                finish();
                break;
        }
    }
}
