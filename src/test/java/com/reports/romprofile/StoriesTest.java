/*
 * Tests the stories tray on MainActivity and HikayeActivity, the story viewer that a tray tap
 * opens. A signed-in MainActivity fills the tray from the stub's reels tray. Tapping an avatar
 * only records an intent, which the test builds into the viewer itself. The viewer's ViewPager
 * holds one fragment per story item, image or video, and each fragment carries its media URL in
 * its arguments.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.reports.romprofile.adaptors.AdaptorViewPager;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.fragment.FragmentLoadHikayeResim;
import com.reports.romprofile.fragment.FragmentLoadHikayeVid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stories tray and the story viewer a premium tap opens. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();

    /**
     * Robolectric only queues the started intent, so the viewer is built from it by hand. position
     * is the tray row that gets tapped.
     */
    private static HikayeActivity openStory(MainActivity main, RecyclerView tray, int position) {
        tray.getChildAt(position).findViewById(R.id.story_image).performClick();
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(HikayeActivity.class.getName(), story.getComponent().getClassName());
        return Robolectric.buildActivity(HikayeActivity.class, story).setup().get();
    }

    /**
     * getItem hands back the page fragment; its "url" argument is the media address that page
     * loads.
     */
    private static String url(ViewPager pager, int position) {
        Fragment page = ((AdaptorViewPager) pager.getAdapter()).getItem(position);
        return page.getArguments().getString("url");
    }

    @Test
    public void premiumTapOnTrayAvatarShowsTheStoryPages() throws Exception {
        WebViewActivity web = TestSupport.signIn("romuser", "rompass");
        // Drains the MainActivity intent that signIn left in the started-activity queue, so that
        // openStory reads the story intent and not this one.
        shadowOf(web).getNextStartedActivity();
        MainActivity main = LoginTest.mainWithoutAnalysis(web);
        // Set after start-up: the absent store's billing error switches premium off at start.
        PreferencesValues.getInstance(web).booleanEkle(StringValues.prefPremium, true);
        RecyclerView tray = main.findViewById(R.id.recyclerView);
        // Two rows appear because the stub lists only followed accounts that have a story and do
        // not block the viewer.
        TestSupport.idleUntil(() -> tray.getChildCount() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.recyclerProgress).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.secretSotryLayout).getVisibility());

        HikayeActivity story = openStory(main, tray, 0);
        ViewPager pager = story.findViewById(R.id.trayViewPager);
        TestSupport.idleUntil(() -> pager.getAdapter().getCount() == 2);
        assertTrue(((AdaptorViewPager) pager.getAdapter()).getItem(0) instanceof FragmentLoadHikayeResim);
        assertTrue(((AdaptorViewPager) pager.getAdapter()).getItem(1) instanceof FragmentLoadHikayeVid);
        // The stub names account 2's items by their index from 0; the second item is a video, so
        // its page gets the .mp4 source.
        assertTrue(url(pager, 0).endsWith("/media/story/2_0.png"));
        assertTrue(url(pager, 1).endsWith("/media/story/2_1.mp4"));
        // Prev on the first page wraps to the last (index 1), and Next on the last wraps back to
        // 0.
        story.viewPagerPrev();
        assertEquals(1, pager.getCurrentItem());
        story.viewPagerNext();
        assertEquals(0, pager.getCurrentItem());

        // The second row's reel gives the viewer nothing to show, so it closes with the no-data
        // toast.
        HikayeActivity empty = openStory(main, tray, 1);
        TestSupport.idleUntil(empty::isFinishing);
        assertEquals(empty.getString(R.string.storieanalyze_nodata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storyThatCannotBeLoadedClosesTheViewer() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        // Account 4 is opened directly with an empty profile picture. What the stub answers for it
        // makes loading fail, which gives a different toast from the empty reel above.
        Intent intent = new Intent().putExtra("contentId", "4").putExtra("contentUsername", "zeynep")
                .putExtra("contentProfile", "");
        HikayeActivity story = Robolectric.buildActivity(HikayeActivity.class, intent).setup().get();
        TestSupport.idleUntil(story::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(story.getString(R.string.storie_load_error)));
    }
}
