/*
 * The start: runs the app as a user does here. Robolectric is the host; StubDevice stands in for the
 * media store and the audio device. It grants READ_EXTERNAL_STORAGE, starts MainActivity, lets it
 * load, prints what the screen shows and writes target/screen.png. Run it with the README's start
 * command; the normal test run leaves it out.
 */
package com.lantanor.truesymphonymusicplayer.stubs;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantanor.truesymphonymusicplayer.MainActivity;
import com.lantanor.truesymphonymusicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StubDevice.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubDevice.run();

        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            tabs.append(i == viewPager.getCurrentItem() ? "[" : " ").append(viewPager.getAdapter().getPageTitle(i))
                    .append(i == viewPager.getCurrentItem() ? "]" : " ");
        }
        System.out.println("Tabs:" + tabs);
        System.out.println("On screen:");
        View root = activity.getWindow().getDecorView();
        print(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Prints the text of every shown view that has some, top to bottom as the tree holds them.
     */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
