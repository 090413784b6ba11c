package org.renronor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import org.renronor.phonecl.R;

/**
 * RenroNor: helpers shared by the dialogs of the app
 */
public class Utils {

    /**
     * View for a dialog: a WebView that shows the asset file fileName
     */
    public static View dialogWebView(Context context, String fileName) {
        // With no parent, the root's layout_* attributes get no LayoutParams; the dialog that
        // takes the view lays it out.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
        WebView webView = (WebView) view.findViewById(R.id.wv_dialog);
        webView.loadUrl("file:///android_asset/" + fileName);
        return view;
    }

    /**
     * The app's versionCode, from the manifest; -1 if the package can't be read
     */
    public static int getAppVersion(Context context) {
        try {
            // Flags 0 are enough, since only versionCode is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
