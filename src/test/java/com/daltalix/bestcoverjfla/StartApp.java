/*
 * Runs the launcher screen as a one-off program and reports what it shows. The order of steps
 * matters: ServiceHost and the MediaPlayer fake must be in place before setup() runs the
 * activity's create, start and resume. Control then waits for the list to fill and reads every row
 * by binding a fresh holder. After that it reads the now-playing and time texts from the window,
 * and finally lays out and draws the whole window into a bitmap.
 */
package com.daltalix.bestcoverjfla;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command, not a test (surefire leaves it out of mvn test): mvn -q test -Dtest=StartApp.
 * Launches the launcher screen Audio513099 under Robolectric with ServiceHost, lets its services load
 * the playlist, prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    // Robolectric's MediaPlayer decodes nothing: every data source is told to last this long.
    private static final int TRACK_MS = 3 * 60 * 1000;

    @Test
    public void start() throws Exception {
        ServiceHost.install(RuntimeEnvironment.getApplication());
        // Every data source reports TRACK_MS as its duration and a preparation delay of 0, so the
        // player can prepare with no real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

        final Audio513099 screen = Robolectric.buildActivity(Audio513099.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // A timeout is not fatal here: the result is only shown as a note after the track count,
        // so the rest still prints.
        final boolean shown = ServiceHost.runUntil(
                () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30_000);
        // A second bounded wait after the rows appear, so the texts read below come from a screen
        // that has had time to update.
        ServiceHost.settle(10_000);

        System.out.println("Title: " + screen.getTitle());
        final RecyclerView.Adapter<?> adapter = list.getAdapter();
        // If the wait timed out, the adapter may still be null; the count is then 0 and the loop
        // prints nothing.
        final int count = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("Tracks: " + count + (shown ? "" : " (the playlist did not show within 30 s)"));
        for (int i = 0; i < count; i++) {
            // Rows are not taken from the list's children, so rows below the visible area print
            // too.
            final View row = rowView(list, adapter, i);
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        System.out.println("Screenshot: " + screenshot(screen.getWindow().getDecorView()));
    }

    /** A row as the list's own adapter builds it, also for rows scrolled out of sight. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View rowView(RecyclerView list, RecyclerView.Adapter adapter, int position) {
        // The holder is created with the list as parent but is not added to it, so the list on
        // screen is left as it is.
        final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        // Binding fills the holder with the item at this position; a created but unbound holder
        // would show empty texts.
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View root, int id) {
        final View view = root.findViewById(id);
        // A missing id or a view that is not a TextView gives "(not shown)" instead of failing the
        // run.
        if (!(view instanceof TextView)) {
            return "(not shown)";
        }
        return ((TextView) view).getText().toString();
    }

    private static String screenshot(View decor) throws Exception {
        final DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // The window is measured and laid out at exactly the display size before drawing; with
        // w360dp-h640dp-xhdpi (density 2) that is 720 × 1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and it is made absolute so the
        // printed path is complete.
        final File file = new File("target/screenshot.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
