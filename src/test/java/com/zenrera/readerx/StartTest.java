/*
 * Follows the launcher start: the splash screen is built from the package's launch intent, and the
 * issue list is built from the intent the splash then starts. The test expects three action-bar
 * tabs and the list fragment recorded on the application object.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToIssueList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Runs main-looper work that falls due within the next second, so a hand-off the splash
        // posts with up to a second's delay has happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());

        AppCompatActivity list = Robolectric.buildActivity(ItemListActivity.class, next).setup().get();
        assertEquals(3, list.getSupportActionBar().getTabCount());
        assertNotNull(((IssueApplication) list.getApplication()).mItemListFragment);
    }
}
