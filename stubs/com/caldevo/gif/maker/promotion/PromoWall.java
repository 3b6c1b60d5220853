/*
 * Stand-in for the promotion wall that the maker's server fed: a plain screen with nothing to
 * promote.
 */
package com.caldevo.gif.maker.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PromoWall extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("More apps");
        setContentView(text);
    }
}
