package com.caldevo.gif.maker.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.caldevo.gif.maker.SaveShareActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {

    /** The view drawn into a bitmap of its size. */
    public static Bitmap getViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A new .gif file name for each save, from the date and time to the millisecond. */
    public static String createFileName() {
        return "GIF_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".gif";
    }

    public static void shareViaTwitter(String path, Activity activity) {
        share(path, activity, "com.twitter.android", "Twitter");
    }

    public static void shareViaFbMessenger(String path, Activity activity) {
        share(path, activity, "com.facebook.orca", "Messenger");
    }

    public static void shareViaTumblr(String path, Activity activity) {
        share(path, activity, "com.tumblr", "Tumblr");
    }

    public static void shareViaGplus(String path, Activity activity) {
        share(path, activity, "com.google.android.apps.plus", "Google+");
    }

    public static void shareViaViber(String path, Activity activity) {
        share(path, activity, "com.viber.voip", "Viber");
    }

    /**
     * Sends the GIF at path to the app of that package, or says that the app is not installed.
     * REQUEST_CODE 1000 has SaveShareActivity show its SaveShare ad on the way back.
     */
    private static void share(String path, Activity activity, String packageName, String appName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/gif");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.setPackage(packageName);
        if (share.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, appName + " is not installed.", Toast.LENGTH_LONG).show();
            return;
        }
        SaveShareActivity.REQUEST_CODE = 1000;
        activity.startActivity(share);
    }
}
