/*
 * Lets the user choose a background image, crop it to the window's shape and save it as a fixed
 * JPEG under a Super2048 folder on external storage, with a scaled preview. Tapping the layout
 * opens a chooser whose crop request writes to mBgImg. That result, and every resume, reload the
 * preview from the file, falling back to the bundled bg drawable when the file is missing. Three
 * seek bars and a color button store transparency levels and a text color in the default
 * SharedPreferences. The default button deletes the image and writes back the same defaults used
 * when reading.
 */
package com.galmefen.super2048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;

public class CustomBgActivity extends Activity {
    Context context;
    private ImageView mBgView;
    /**
     * Shared by both picker launches, so onActivityResult handles their results the same way.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Points at the single saved background file. It is recreated from mBgImg1Path in onCreate,
     * onResume and the reset handler.
     */
    private File mBgImg;
    private String mBgImg1Path;
    private String mStrDir2048;
    private int mFrameWidth;
    private int mFrameHeight;
    private SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;
    
    /**
     * Uses ACTION_PICK without crop extras; the result arrives under REQUEST_CODE_PICK_IMAGE, like
     * the crop flow.
     */
    protected void getImageFromAlbum() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_bg_dialog);
        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // One editor is reused by every listener below, and each put is committed at once.
        mEditor = mSp.edit();
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_custom_bg);
        // The whole container acts as the button that starts image selection.
        ll.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickFun(v);
            }
        });

        mBgView = (ImageView) findViewById(R.id.bg_img_view);
        
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
       
        // Fifty pixels are taken off the display height before it feeds the aspect-ratio scaling
        // below.
        height = height - 50;
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) mBgView.getLayoutParams();

        // Scale the preview to the screen's aspect ratio
        para.height = para.height*height/width;
        
        // With a 200-pixel layout height on a 480x800 display, height becomes 750 and the new
        // height is 200*750/480 = 312. Multiplying first keeps integer division from discarding
        // most of the ratio.
        mBgView.setLayoutParams(para);

        mStrDir2048 = Environment.getExternalStorageDirectory()
                + "/Super2048/";

        File selfDir = new File(mStrDir2048);
        if (!selfDir.exists()) {
            // mkdir creates only the last folder, directly under the external storage root.
            selfDir.mkdir();
        }

        mBgImg1Path = mStrDir2048 + "bg1" + ".jpg";
        // A result can arrive before onResume when the activity is recreated.
        mBgImg = new File(mBgImg1Path);
        
        final SeekBar scoreSeekbar = (SeekBar)findViewById(R.id.score_seekbar);
        // Progress is loaded with the same default, 127, that the reset button writes.
        scoreSeekbar.setProgress(mSp.getInt("scoreBgTP", 127));
        scoreSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the finger lifts, so dragging does not commit a
                // write for every step.
                mEditor.putInt("scoreBgTP", seekBar.getProgress()).commit();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        final SeekBar btn_seekbar = (SeekBar)findViewById(R.id.btn_seekbar);
        btn_seekbar.setProgress(mSp.getInt("btnBgTP", 127));
        btn_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor.putInt("btnBgTP", seekBar.getProgress()).commit();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        final SeekBar grid_seekbar = (SeekBar)findViewById(R.id.grid_seekbar);
        // The grid value defaults to 0, unlike the other two bars, which default to 127.
        grid_seekbar.setProgress(mSp.getInt("gridBgTP", 0));
        grid_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor.putInt("gridBgTP", seekBar.getProgress()).commit();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        final Button txtBtn = (Button)findViewById(R.id.text_color_btn);
        txtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ColorPickerDialog dialog = new ColorPickerDialog(view.getContext(),
                        view.getDrawingCacheBackgroundColor(),
                        getResources().getString(R.string.title_color_picker),
                        new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // The chosen color is committed and shown on the button at once,
                                // with no separate save step.
                                mEditor.putInt("custom_bg_1_txt_color", color).commit();
                                view.setBackgroundColor(color);
                            }
                        });
                
                dialog.show();
            }
        });

        // 0xff8f7a66 is a fully opaque color and matches the reset value below.
        int txtColor = mSp.getInt("custom_bg_1_txt_color", 0xff8f7a66);
        txtBtn.setBackgroundColor(txtColor);
                
        Button default_bg_btn = (Button)findViewById(R.id.default_bg_btn);
        default_bg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBgImg = new File(mBgImg1Path);
                // The preview falls back to the bundled drawable only when a saved image existed
                // and was deleted.
                if (mBgImg.exists()) {
                    mBgImg.delete();
                    mBgView.setImageResource(R.drawable.bg);
                    
                }           
                
                // load default values
                scoreSeekbar.setProgress(127);
                // Each preference is written with the same default its reader uses, so the screen
                // and the stored values agree after a reset.
                mEditor.putInt("scoreBgTP", 127).commit();
                
                btn_seekbar.setProgress(127);
                mEditor.putInt("btnBgTP", 127).commit();
                
                grid_seekbar.setProgress(0);
                mEditor.putInt("gridBgTP", 0).commit();
                
                int txtColor = 0xff8f7a66;
                mEditor.putInt("custom_bg_1_txt_color", txtColor).commit();
                txtBtn.setBackgroundColor(txtColor);
            }
        });
    }

    public void onclickFun(View view) {
        Rect frame = new Rect();
        // The visible display frame leaves out the status bar. A 480x800 screen with a 38-pixel
        // bar gives aspectX 480 and aspectY 762.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        mFrameWidth = frame.width();
        mFrameHeight = frame.height();

        // Pick an image and crop it to the visible window's aspect ratio
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // These extras ask the picking app to crop to the window's width-to-height ratio and write
        // a JPEG to mBgImg instead of returning the image data.
        innerIntent.putExtra("crop", "true");
        innerIntent.putExtra("aspectX", mFrameWidth);
        innerIntent.putExtra("aspectY", mFrameHeight);
        innerIntent.setType("image/*");
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mBgImg));
        innerIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());

        Intent wrapperIntent = Intent.createChooser(innerIntent, "先择图片");

        // Launched through a chooser so the user picks which app supplies and crops the image.
        startActivityForResult(wrapperIntent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_PICK_IMAGE:
            // The preview is rebuilt from the file the crop wrote. Neither the result code nor the
            // returned intent is consulted.
            mBgView.setImageDrawable(Drawable.createFromPath(mBgImg.getAbsolutePath()));
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the file on every resume shows a background that was saved or deleted while
        // this screen was hidden.
        mBgImg = new File(mBgImg1Path);
        
        if (mBgImg.exists()) {
            mBgView.setImageDrawable(Drawable.createFromPath(mBgImg
                    .getAbsolutePath()));
        } else { 
            mBgView.setImageResource(R.drawable.bg);
        }
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }
}
