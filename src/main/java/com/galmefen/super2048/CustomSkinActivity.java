/*
 * Edits a custom tile skin. For each tile value 2, 4 and so on up to 2^30 it holds a label text, a
 * text color and a background color, plus a flag for using the system font, all in the default
 * SharedPreferences. Views are found by building resource names from the tile value, such as
 * custom_skin_edit_8, and resolving them with getIdentifier. onCreate loads the stored values into
 * the views and attaches color pickers whose choices are committed at once. Label texts and the
 * font flag are written only in onStop. The night overlay follows the same preference-versus-flag
 * scheme as the other screens.
 */
package com.galmefen.super2048;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;

public class CustomSkinActivity extends Activity {
    /**
     * Color keys end in the tile value, for example custom_skin_tx_color_64. This matches both the
     * button's resource name and the suffix parsed in the color callbacks.
     */
    private static final String skin_text_color_key_pre = "custom_skin_tx_color_";
    /**
     * Label keys end in the loop index, not the tile value: the text of tile 8 (i = 3) is stored
     * as custom_skin1_3.
     */
    private static final String skin_text_key_pre = "custom_skin1_";
    private static final String skin_bg_color_key_pre = "custom_skin_bg_color_";
    private static final String use_system_font = "custom_skin_use_system_font";
    /**
     * Bound for exponents 1 to 30. (int) Math.pow(2, 30) is 1073741824, which is still inside int
     * range.
     */
    private static final int tiles_number = 30;
    private WindowManager mWindowManager;
    private boolean mbNightMode = false;
    TextView mNightView;
    private SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;
    private CheckBox mSystemFontChb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSp.edit();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.custom_skin);
        
        mSystemFontChb = (CheckBox)findViewById(R.id.system_font_chb);
        loadSkinData();
        // Loading runs before the listeners are set, so buttons first show their stored colors and
        // the picker opens at that color.
        setTextColorBtnCB();
        setBgColorBtnCB();
    }

    /**
     * Reads each EditText and commits its text. It is called from onStop, so edits made since the
     * last stop are kept.
     */
    private void saveSkinData() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 1; i <= tiles_number; i++) {
            String strId = "custom_skin_edit_"
                    + (int) Math.pow(2, i);
            // getIdentifier returns 0 when no view of that name exists, and findViewById then
            // gives null. The resulting exception is caught, so the other tiles are still
            // processed.
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            EditText edtText = (EditText) findViewById(iId);

            try {
                String text = edtText.getText().toString();
                // commit runs once per tile, so each of the 30 writes is stored synchronously.
                editor.putString(skin_text_key_pre + i, text).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // The font flag is stored after the texts, taken from the checkbox's current state.
        editor.putBoolean(use_system_font, mSystemFontChb.isChecked()).commit();
    }

    private void loadSkinData() {
        for (int i = 1; i <= tiles_number; i++) {
            String strId = "custom_skin_edit_"
                    + (int) Math.pow(2, i);
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            EditText edtText = (EditText) findViewById(iId);

            try {
                // A tile with no saved text gets an empty string, which clears any text the layout
                // put in the field.
                String text = mSp.getString(skin_text_key_pre + i, "");
                edtText.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 1; i <= tiles_number; i++) {
            int value = (int) Math.pow(2, i);
            
            String strId = skin_text_color_key_pre
                    + value;
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            Button textBtn = (Button) findViewById(iId);
            
            try {
            
                // -1 is never applied, because the contains check below decides whether the color
                // is used at all.
                int textColor = mSp.getInt(skin_text_color_key_pre + value,
                        -1);
                // A tile with no saved color keeps the layout's color.
                if (mSp.contains(skin_text_color_key_pre + value)) {
                    textBtn.setBackgroundColor(textColor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        for (int i = 1; i <= tiles_number; i++) {
            int value = (int) Math.pow(2, i);
            
            String strId = skin_bg_color_key_pre
                    + value;
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            Button bgBtn = (Button) findViewById(iId);
            
            try {
                
                int bgColor = mSp.getInt(skin_bg_color_key_pre + value,
                        -1);
                if (mSp.contains(skin_bg_color_key_pre + value)) {
                    bgBtn.setBackgroundColor(bgColor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Defaults to false, leaving the box unchecked until a choice has been saved.
        Boolean check = mSp.getBoolean(use_system_font, false);
        mSystemFontChb.setChecked(check);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on resume, so a night_mode change made in another screen shows up when the user
        // returns here.
        checkNightMode();
    }

    @Override
    protected void onStop() {
        // Texts and the font flag are saved on every stop, before the analytics session ends and
        // the overlay is removed.
        saveSkinData();
        FlurryAgent.onEndSession(this);
        freeNightView();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The session is opened before super.onStart() and closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        super.onStart();
    }

    private void checkNightMode() {
        boolean isNight = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("night_mode", false);
        // Prints both values to standard output on every call.
        System.out.println("dev debug isNight=" + isNight + "mbNightMode="
                + mbNightMode);
        // Only a mismatch triggers work, so repeated resumes with night mode on add the overlay
        // once.
        if (isNight != mbNightMode) {
            mbNightMode = isNight;
            if (mbNightMode) {
                night();
            } else {
                day();
            }
        }
    }

    // Dims the screen with a translucent, non-touchable overlay
    private void night() {
        // Created once and reused. 0x66000000 is black at alpha 0x66, about 40 percent opaque, and
        // the flags below let touches and focus pass to the screen beneath.
        if (mNightView == null) {
            mNightView = new TextView(this);
            mNightView.setBackgroundColor(0x66000000);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM;
        lp.y = 10;

        try {
            // Adding an already attached view throws; the exception is logged and ignored.
            mWindowManager.addView(mNightView, lp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void day() {
        if (mNightView != null) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void freeNightView() {
        // Clears the flag only after a successful removal, so the next onResume re-adds the
        // overlay when night_mode is still true.
        if (mbNightMode) {
            try {
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the button's solid background color to seed the color picker. The cast expects a
     * ColorDrawable, which setBackgroundColor installs.
     */
    public int getBackgroundColor(Button btn) {
        ColorDrawable drawable = (ColorDrawable) btn.getBackground();
        int color = 0;
        // From Honeycomb on, ColorDrawable exposes getColor directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            color = drawable.getColor();
        } else {
            // Older platforms have no getColor(); read the internal state via reflection
            try {
                Field field = drawable.getClass().getDeclaredField("mState");
                field.setAccessible(true);
                Object state = field.get(drawable);
                field = state.getClass().getDeclaredField("mUseColor");
                field.setAccessible(true);
                color = field.getInt(state);
            } catch (Exception e) {

            }
        }
        // If any reflective step fails, color stays 0, which is fully transparent black.
        return color;
    }

    private void setTextColorBtnCB() {
        for (int i = 1; i <= tiles_number; i++) {
            String strId = skin_text_color_key_pre
                    + (int) Math.pow(2, i);
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            Button textBtn = (Button) findViewById(iId);
            // Buttons missing from the layout resolve to null and are skipped, so only tiles that
            // exist get a listener.
            if (textBtn != null) {
                try {
                    textBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            ColorPickerDialog dialog = new ColorPickerDialog(
                                    view.getContext(),
                                    getBackgroundColor((Button) view),
                                    getResources().getString(
                                            R.string.title_color_picker),
                                    new ColorPickerDialog.OnColorChangedListener() {
                                        @Override
                                        public void colorChanged(int color) {
                                            // The tile value is the suffix of the button's resource name
                                            String strId = getResources().getResourceEntryName(view.getId());
                                            // For resource name custom_skin_tx_color_64 the last
                                            // underscore sits before 64, so strValue is "64". The
                                            // key written is custom_skin_tx_color_64, the same key
                                            // loadSkinData reads.
                                            int tmp = strId.lastIndexOf("_");
                                            String strValue = strId.substring(tmp+1);
                                            
                                            mEditor.putInt(
                                                    skin_text_color_key_pre+strValue, 
                                                    color).commit();
                                            // The button shows the new color at once, so
                                            // getBackgroundColor returns it the next time the
                                            // picker opens.
                                            view.setBackgroundColor(color);
                                            System.out.println("dev debug ------- strId="+strId+"tmp=" + tmp+"strValue"+strValue+"color="+color);
                                        }
                                    });

                            dialog.show();
                        }
                    });
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void setBgColorBtnCB() {
        // Same wiring as the text color buttons, but under the background color prefix.
        for (int i = 1; i <= tiles_number; i++) {
            String strId = skin_bg_color_key_pre
                    + (int) Math.pow(2, i);
            int iId = getResources()
                    .getIdentifier(strId, "id", "com.galmefen.super2048");
            Button bgBtn = (Button) findViewById(iId);
            if (bgBtn != null) {
                try {
                    bgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            ColorPickerDialog dialog = new ColorPickerDialog(
                                    view.getContext(),
                                    getBackgroundColor((Button) view),
                                    getResources().getString(
                                            R.string.title_color_picker),
                                    new ColorPickerDialog.OnColorChangedListener() {
                                        @Override
                                        public void colorChanged(int color) {
                                            // The tile value is the suffix of the button's resource name
                                            String strId = getResources().getResourceEntryName(view.getId());
                                            // For custom_skin_bg_color_128 this yields "128", so
                                            // the key is custom_skin_bg_color_128, which matches
                                            // what loadSkinData reads.
                                            int tmp = strId.lastIndexOf("_");
                                            String strValue = strId.substring(tmp+1);
                                            
                                            mEditor.putInt(
                                                    skin_bg_color_key_pre+strValue, 
                                                    color).commit();
                                            view.setBackgroundColor(color);
                                            System.out.println("dev debug ------- strId="+strId+" tmp="+ tmp+" strValue"+strValue+" color="+color);
                                        }
                                    });

                            dialog.show();
                        }
                    });
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
