/*
 * Starts the test site and the app through its splash screen, waits until the home screen's post
 * list has items, then lays the whole window out at a fixed pixel size. Text about the site, the
 * screen, the tabs and the visible post rows is built up and printed once at the end, and the
 * laid-out window is drawn into a bitmap saved as a PNG.
 */
package com.zalverel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalverel.activity.HomepageActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import zalverel.android.arfahrerlager.R;

/**
 * The start command (see README): starts the site stand-in and the app as Android does, waits for the
 * home screen's first posts, prints what the screen shows and saves target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws IOException {
        HomepageActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.gridViewArticles);
        // Unlike shownList, this does not wait for Utils.canOpen, so a download may still be
        // running when the screen is captured.
        waitFor("the first posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View screen = home.getWindow().getDecorView();
        // 411 x 731 dp at xxhdpi, which is 3 pixels per dp: 411 × 3 = 1233 and 731 × 3 = 2193.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2193, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1233, 2193);

        StringBuilder out = new StringBuilder("Site: " + site.getRoot() + "\nScreen: " + home.getClass().getSimpleName());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        out.append("\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is bracketed: with tabs A and B and B selected this appends " A
            // [B]".
            out.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        out.append("\nPosts:");
        // Only the rows the list has laid out as children are listed, not every item of its
        // adapter; each row must hold both text views for the casts below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("\n  ").append(((TextView) row.findViewById(R.id.txt_title_art)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.txt_date_art)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream png = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println(out.append("\nScreenshot: target/home.png"));
    }
}
