/*
 * Shows a yes/no prompt about deleting a photo in a borderless, transparent-window dialog. A tap
 * on yes or no leaves 1 or 0 in the static PhotoShowActivity.DIALOG_LISTENER and dismisses the
 * dialog.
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

import com.caldevo.gif.maker.PhotoShowActivity;
import com.caldevo.gif.maker.R;

public class CustomDialog extends Dialog implements View.OnClickListener{

    public Activity c;
    public Dialog d;
    public ImageView yes;
    public ImageView no;
    public TextView dialogText;

    /**
     * This constructor leaves c null, and onCreate reads c for assets and strings, so the Activity
     * constructor must be used for a dialog that is shown.
     */
    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_exit);
        // The transparent window lets the custom_dialog_exit layout draw its own background shape.
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        yes = (ImageView) findViewById(R.id.btn_yes);
        no = (ImageView) findViewById(R.id.btn_no);
        dialogText = (TextView) findViewById(R.id.txt_dia);
        Typeface tf = Typeface.createFromAsset(c.getAssets(), "roboto_thin.ttf");
        dialogText.setTypeface(tf);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        dialogText.setText(c.getApplicationContext().getString(R.string.deletePhoto));
    }

    @Override
    public void onClick(View v) {
        // A click on any other view leaves DIALOG_LISTENER unchanged but still dismisses the
        // dialog.
        switch (v.getId()) {
            case R.id.btn_yes:
                PhotoShowActivity.DIALOG_LISTENER = 1;
                dismiss();
                break;
            case R.id.btn_no:
                PhotoShowActivity.DIALOG_LISTENER = 0;
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }
}
