/*
 * Lets the user pick an age limit and exports operations created since then as CSV into the public
 * Downloads folder. The positive button turns the chosen period index into a "since" timestamp, or
 * null for everything. export() writes the file on a background thread and keeps the row count
 * from DataExportHelper, with -1 meaning failure. It then goes back to the main thread to show an
 * error, an "empty" notice or the count and the path.
 */
package ru.dalretra.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.DataExportHelper;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

/**
 * Asks which operations to export (by creation time) and writes them as CSV into the Downloads
 * folder in the background, then reports the file or the failure.
 */
public class ExportInCsvDialogFragment extends ZenFragment {

    /**
     * Age limit in days for each item of R.array.exportCsv_periods; 0 exports everything.
     */
    private static final int[] PERIOD_DAYS = {0, 30, 90, 365};

    /**
     * Index into PERIOD_DAYS and the item checked when the dialog opens; it is updated on every
     * tap before Export is pressed.
     */
    private int mPeriod = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export_in_csv)
                .setSingleChoiceItems(R.array.exportCsv_periods, mPeriod, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPeriod = which;
                    }
                })
                .setPositiveButton(R.string.exportCsv_export, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For index 1 this is 30 × 86400 = 2,592,000 seconds before
                        // ZenDate.getUnixTimestamp(). The 24L keeps the product in long
                        // arithmetic, and a 0 entry passes null so nothing is filtered out.
                        export(PERIOD_DAYS[mPeriod] == 0 ? null : ZenDate.getUnixTimestamp() - PERIOD_DAYS[mPeriod] * 24L * 60 * 60);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public String getScreenName() {
        return "Экспорт в CSV";
    }

    private void export(final Long since) {
        // Shown at once, because the background work may take a while.
        ZenUtils.message(R.string.export_in_csv_started);
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Named from the local time to the second, with US-locale digits; two exports in
                // the same second use the same name.
                final File file = new File(dir, "export_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv");
                // Stays -1 if anything before the count is assigned throws, and the main-thread
                // branch reads that as an error.
                int count = -1;
                FileOutputStream fs = null;
                try {
                    // The result of mkdirs is ignored; a folder that still cannot be used surfaces
                    // as an exception from FileOutputStream.
                    dir.mkdirs();
                    fs = new FileOutputStream(file);
                    count = DataExportHelper.exportInCsv(fs, since);
                } catch (Exception e) {
                    DalreTra.reportException(e);
                } finally {
                    // The stream is closed even after a failure, and errors while closing are
                    // swallowed so they cannot replace the export result.
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Nothing was written without rows, so the empty file is not kept.
                if (count <= 0) {
                    file.delete();
                }

                // A final copy, because the main-thread Runnable can only capture final locals.
                final int result = count;
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Negative means failure and 0 means no rows. Otherwise the count and the
                        // file's absolute path go into the exportCsv_done text.
                        if (result < 0) {
                            ZenUtils.warning(R.string.export_in_csv_export_error);
                        } else if (result == 0) {
                            ZenUtils.message(R.string.exportCsv_empty);
                        } else {
                            ZenUtils.message(ZenUtils.getString(R.string.exportCsv_done, result, file.getAbsolutePath()));
                        }
                    }
                });
            }
        });
    }
}
