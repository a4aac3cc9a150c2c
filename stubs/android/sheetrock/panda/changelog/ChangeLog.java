// Replacement of the one-file change-log library (as the project modified it: a listener hears the
// dialog close). Shows the changes of R.raw.changelog once per new versionName.
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.controls.CustomDialogListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChangeLog {

    private static final String LOG_TAG = "ChangeLog";
    private static final String VERSION_KEY = "PREFS_VERSION_KEY";

    private final Context context;
    private final CustomDialogListener listener;
    private final String lastVersion;
    private final String thisVersion;

    public ChangeLog(Context context, CustomDialogListener listener) {
        this.context = context;
        this.listener = listener;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        lastVersion = sp.getString(VERSION_KEY, "");
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            version = "?";
            Log.e(LOG_TAG, "no package info", e);
        }
        thisVersion = version;
    }

    /** True when this versionName differs from the stored one; the new one is stored then. */
    public boolean firstRun() {
        if (thisVersion.equals(lastVersion)) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(VERSION_KEY, thisVersion).commit();
        return true;
    }

    public AlertDialog getLogDialog() {
        TextView text = new TextView(context);
        text.setText(Html.fromHtml(readLog()));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.changelog_title)
                .setView(scroll)
                .setPositiveButton(R.string.changelog_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                listener.onCloseDialog();
            }
        });
        return dialog;
    }

    /**
     * R.raw.changelog, one entry a line: "$ 1.2" starts a version's section, "% title" a heading,
     * "* text" a list item, anything else a paragraph.
     */
    private String readLog() {
        // Every line of R.raw.changelog is rendered, whatever lastVersion holds; the public
        // library's getLogDialog shows only the sections newer than the last version seen and
        // leaves the whole log to its full-log dialog.
        StringBuilder html = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                char marker = line.charAt(0);
                String rest = line.substring(1).trim();
                if (marker == '$') {
                    html.append("<h3>").append(rest).append("</h3>");
                } else if (marker == '%') {
                    html.append("<b>").append(rest).append("</b><br/>");
                } else if (marker == '*') {
                    html.append("&#8226; ").append(rest).append("<br/>");
                } else {
                    html.append(line).append("<br/>");
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read the change log", e);
        }
        return html.toString();
    }
}
