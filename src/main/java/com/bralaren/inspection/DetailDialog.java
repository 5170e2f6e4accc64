/*
 * Builds the inspection-details dialog from a FiberInspection result. show() first moves itself to
 * the UI thread. It then shows a plain message dialog or inflates a table whose five rows each get
 * a count and a pass/fail icon via setDetailRow. A one-shot layout listener then sizes the second
 * table to the width of the first once that has been measured.
 */
package com.bralaren.inspection;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

/** Shared helper for the "Details" dialogs. */
final class DetailDialog {
    private DetailDialog() {}
    /**
     * Shows the inspection details as rows of label / number / result icon.
     * Pass {@code r==null} for a message-only dialog showing {@code detail}.
     * May be called from any thread; it re-posts itself to the UI thread.
     */
    static void show(final Activity a, final FiberInspection.Result r, final String detail) {
        // Re-enters itself through runOnUiThread with the same arguments, so the rest of the
        // method always runs on the main thread where views and dialogs are built.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            a.runOnUiThread(() -> show(a, r, detail));
            return;
        }
        // Built on the library theme wrapper, so the dialog keeps the library's styling whatever
        // the host activity's theme is.
        final Context dctx = new ContextThemeWrapper(a, R.style.fiber_Theme_BralaRen);
        if (r == null) {
            // Message-only path: a null or empty detail shows the stock no-detail text instead of
            // a blank message.
            new AlertDialog.Builder(dctx)
                    .setTitle(R.string.fiber_inspect_detail_title)
                    .setMessage(detail == null || detail.isEmpty() ? dctx.getString(R.string.fiber_inspect_no_detail) : detail)
                    .setPositiveButton(R.string.fiber_ok, null)
                    .show();
            return;
        }
        final View v = LayoutInflater.from(dctx)
                .inflate(R.layout.fiber_dialog_inspection_detail, null);
        ((ImageView) v.findViewById(R.id.detailOverallIcon))
                .setImageResource(r.passed ? R.drawable.fiber_ic_status_pass : R.drawable.fiber_ic_status_fail);
        ((TextView) v.findViewById(R.id.detailLimit))
                .setText(dctx.getString(R.string.fiber_detail_limit_fmt, r.profile.label));
        final View zoneTable = v.findViewById(R.id.zoneDetailsTable);
        final View infoTable = v.findViewById(R.id.additionalInfoTable);
        // The returned array needs at least five labels, used in the same order as the rows filled
        // below.
        String[] labels = FiberInspection.criteriaLabels(r);
        ((TextView) v.findViewById(R.id.rowDefBandLabel)).setText(labels[0]);
        ((TextView) v.findViewById(R.id.rowDefOverLabel)).setText(labels[1]);
        ((TextView) v.findViewById(R.id.rowScrBandLabel)).setText(labels[2]);
        ((TextView) v.findViewById(R.id.rowScrOverLabel)).setText(labels[3]);
        ((TextView) v.findViewById(R.id.rowZoneBLabel)).setText(labels[4]);
        // Band rows pass at or under their limit, e.g. 3 counted against a limit of 3 passes and 4
        // fails; the Over and zone B rows pass only at zero.
        setDetailRow(v, R.id.numDefBand, R.id.resDefBand, r.statDefCounted, r.statDefCounted <= r.limDefCount);
        setDetailRow(v, R.id.numDefOver, R.id.resDefOver, r.statDefOver,    r.statDefOver == 0);
        setDetailRow(v, R.id.numScrBand, R.id.resScrBand, r.statScrCounted, r.statScrCounted <= r.limScrCount);
        setDetailRow(v, R.id.numScrOver, R.id.resScrOver, r.statScrOver,    r.statScrOver == 0);
        setDetailRow(v, R.id.numZoneB,   R.id.resZoneB,   r.statBOver,      r.statBOver == 0);
        ((TextView) v.findViewById(R.id.numInfoB)).setText(String.valueOf(r.zoneBAdvisoryCount));
        ((TextView) v.findViewById(R.id.numInfoD)).setText(String.valueOf(r.contactInfoCount));
        // make "Additional Information" span exactly as wide as "Zone Details".
        zoneTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Width is 0 until the table has been laid out, so the listener stays registered
                // and tries again on the next pass. Once a width is seen it is copied,
                // setLayoutParams is skipped when already equal to avoid another layout request,
                // and the listener removes itself.
                int w = zoneTable.getWidth();
                if (w > 0) {
                    ViewGroup.LayoutParams lp = infoTable.getLayoutParams();
                    if (lp.width != w) { lp.width = w; infoTable.setLayoutParams(lp); }
                    zoneTable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        final AlertDialog dlg = new AlertDialog.Builder(dctx).setView(v).create();
        // No builder buttons are set, so the layout's own OK button is the way to dismiss the
        // dialog.
        v.findViewById(R.id.detailOkBtn).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    /**
     * Writes n into the number cell and picks the pass or fail drawable for the matching result
     * cell.
     */
    private static void setDetailRow(View v, int idNum, int idRes, int n, boolean pass) {
        ((TextView) v.findViewById(idNum)).setText(String.valueOf(n));
        ((ImageView) v.findViewById(idRes))
                .setImageResource(pass ? R.drawable.fiber_ic_status_pass : R.drawable.fiber_ic_status_fail);
    }
}
