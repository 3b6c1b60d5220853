/*
 * Shows a yes/no prompt about deleting a GIF, reusing the custom_dialog_exit layout in a
 * borderless, transparent-window dialog. The mode picks which prompt text is shown. A tap on yes
 * or no leaves 1 or 0 in the static SaveShareActivity.DIALOG_LISTENER and dismisses the dialog.
 */
package com.caldevo.gif.maker.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevo.gif.maker.R;
import com.caldevo.gif.maker.SaveShareActivity;

public class CustomDialogSaveShare extends Dialog implements View.OnClickListener{

    public Activity c;
    public Dialog d;
    public ImageView yes;
    public ImageView no;
    public TextView dialogText;
    /**
     * 0 selects the deleteGif text; any other value selects deleteGifHome.
     */
    public int mode;

    /**
     * This constructor leaves c null and mode 0, and onCreate reads c, so the Activity constructor
     * must be used for a dialog that is shown.
     */
    public CustomDialogSaveShare(Context context) {
        super(context);
    }

    public CustomDialogSaveShare(Activity a, int mode) {
        super(a);
        this.c = a;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_exit);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        yes = (ImageView) findViewById(R.id.btn_yes);
        no = (ImageView) findViewById(R.id.btn_no);
        dialogText = (TextView) findViewById(R.id.txt_dia);
        Typeface tf = Typeface.createFromAsset(c.getAssets(), "roboto_thin.ttf");
        dialogText.setTypeface(tf);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        // Mode is read only here, once, when the dialog is first created.
        if (mode == 0)
            dialogText.setText(c.getApplicationContext().getString(R.string.deleteGif));
        else
            dialogText.setText(c.getApplicationContext().getString(R.string.deleteGifHome));
    }

    @Override
    public void onClick(View v) {
        // A click on any other view leaves DIALOG_LISTENER unchanged.
        switch (v.getId()) {
            case R.id.btn_yes:
                SaveShareActivity.DIALOG_LISTENER = 1;
                dismiss();
                break;
            case R.id.btn_no:
                SaveShareActivity.DIALOG_LISTENER = 0;
                dismiss();
                break;
            default:
                break;
        }
        // Runs for every click, so the dialog closes whichever view was tapped.
        dismiss();
    }
}
