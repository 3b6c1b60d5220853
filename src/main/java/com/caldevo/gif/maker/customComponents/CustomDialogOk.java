/*
 * Shows the given message in a dialog with no title bar, a transparent window background and the
 * thin Roboto font, and a click on the OK image dismisses it.
 */
package com.caldevo.gif.maker.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevo.gif.maker.R;

/**
 * A message with an OK button that closes it, built like CustomDialog.
 */
public class CustomDialogOk extends Dialog implements View.OnClickListener {

    public Activity c;
    public ImageView ok;
    public TextView dialogText;
    private String message;

    public CustomDialogOk(Activity a, String message) {
        super(a);
        this.c = a;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_ok);
        // Lets only the layout's own shapes show, not a window frame around them.
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ok = (ImageView) findViewById(R.id.btn_ok);
        dialogText = (TextView) findViewById(R.id.txt_dia);
        // The font is read from assets each time the dialog is created.
        Typeface tf = Typeface.createFromAsset(c.getAssets(), "roboto_thin.ttf");
        dialogText.setTypeface(tf);

        ok.setOnClickListener(this);
        dialogText.setText(message);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
