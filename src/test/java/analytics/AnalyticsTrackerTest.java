/*
 * Starts the game at the title form and checks the calls the tracker stub records: the tracker's
 * start call must come before the first-boot page view. The page path is built from the package
 * name and "en" or "ja".
 */
package analytics;

import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.battle.TitleForm;
import net.kairosoft.android.mujin.GameStart;
import ralrarex.android.util.LocaleStrings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTrackerTest {
    @Test
    public void theBootsCountIsTrackedOnceMainHasStartedTracking() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        List<String> calls = GoogleAnalyticsTracker.getInstance().calls;
        String page = "page /" + game.main().getPackageName() + "/" + (LocaleStrings.isEnglish() ? "en" : "ja")
                + "/count/first_boot_118";
        int start = calls.indexOf("start UA-XXXXXXXX-2");
        // indexOf gives -1 for a missing call, so a missing start or a page that never appears
        // fails; the list is printed on failure.
        assertTrue(calls.toString(), start >= 0 && start < calls.indexOf(page));
        game.stop();
    }
}
