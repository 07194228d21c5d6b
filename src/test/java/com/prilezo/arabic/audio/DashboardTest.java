/*
 * Drives Dashboard_000 under Robolectric and checks what its grid shows and where its taps lead.
 * Each test builds the activity through startDashboard, which drains the main looper. It then
 * reads tiles from the RecyclerView that grid finds, or taps them and inspects the intent the
 * activity's shadow recorded. The Up test chains two screens: the intent the dashboard starts is
 * handed to Robolectric to build Audio66753, whose Up button must lead back. The last tests call
 * onItemClick, AspectRatioImageView and ActivityNavigator.open directly, with inputs a tap can't
 * easily produce.
 */
package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard grid, opening the audio screen from a tile, and Up back to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 startDashboard() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Running the tasks queued on the main looper during setup lets the grid fill its tiles
        // before a test counts or clicks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static RecyclerView grid(Dashboard_000 dashboard) {
        return dashboard.findViewById(R.id.grid);
    }

    private static String title(Toolbar toolbar) {
        return toolbar.getTitle().toString();
    }

    @Test
    public void dashboardShowsItsTitleAndOneTilePerClass() {
        Dashboard_000 dashboard = startDashboard();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title),
                title(dashboard.findViewById(R.id.toolbar)));

        RecyclerView grid = grid(dashboard);
        // The grid lays tiles out four to a row and has a child view for every entry of the
        // classes array, so each tile can be read by index and titles[i] is the label of tile i.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(classes.length, grid.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            TextView tileTitle = grid.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], tileTitle.getText().toString());
        }
        // The first tile is the audio screen, which is why the other tests click child 0 to reach
        // Audio66753.
        assertEquals(dashboard.getString(R.string.Audio66753_activity_title), titles[0]);
    }

    @Test
    public void tappingATileOpensItsActivityWithItsTitleAndResetsTransitionState() {
        Dashboard_000 dashboard = startDashboard();
        // Setting both fields to non-default values first makes the later assertions prove that
        // the click resets them, rather than finding them already false and 0.
        TransitionState.inTransition = true;
        TransitionState.transitionIndex = 3;

        grid(dashboard).getChildAt(0).performClick();

        // The shadow records started intents instead of launching them, so the test can read the
        // target class and the title extra.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(new ComponentName(dashboard, Audio66753.class), started.getComponent());
        assertEquals(dashboard.getString(R.string.Audio66753_activity_title),
                started.getStringExtra(ActivityNavigator.EXTRA_TITLE));
        assertFalse(TransitionState.inTransition);
        assertEquals(0, TransitionState.transitionIndex);
    }

    @Test
    public void upOnTheAudioScreenReturnsToTheDashboard() {
        Dashboard_000 dashboard = startDashboard();
        grid(dashboard).getChildAt(0).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // The audio screen's services are bound before it is built, because building it with setup
        // runs its lifecycle at once.
        TestHost.bindServices();

        // Building from the started intent hands the screen the title extra the dashboard put in
        // it, which the toolbar is then checked to show.
        Audio66753 audio = Robolectric.buildActivity(Audio66753.class, started).setup().get();
        Toolbar toolbar = audio.findViewById(R.id.toolbar);
        assertEquals(audio.getString(R.string.Audio66753_activity_title), title(toolbar));
        // The toolbar's swatch colours the music controls once they are inflated.
        int toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(toolbarColor,
                ((ColorDrawable) audio.findViewById(R.id.music_controls).getBackground()).getColor());
        // and its icon colour tints the controls, so the track title stands out from them.
        assertNotEquals(toolbarColor, ((TextView) audio.findViewById(R.id.track_title)).getCurrentTextColor());

        upButton(toolbar).performClick();

        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(new ComponentName(audio, Dashboard_000.class), up.getComponent());
        // Masking with the flag tests that one bit, so any other flags on the Up intent don't
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The Up button is taken to be the first toolbar child that is an ImageButton; a toolbar
     * without one fails the test with a message instead of a null.
     */
    private static View upButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no Up button on the toolbar");
    }

    @Test
    public void positionOutsideTheClassListOpensNothing() {
        Dashboard_000 dashboard = startDashboard();
        View tile = grid(dashboard).getChildAt(0);
        ItemViewHolder holder = (ItemViewHolder) grid(dashboard).getChildViewHolder(tile);
        int count = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;

        // Position count is one past the last class index: with three classes the valid positions
        // are 0 to 2, and 3 names no class.
        dashboard.onItemClick(tile, count, count, holder.binding);
        // A tap while the adapter updates has no position.
        dashboard.onItemClick(tile, RecyclerView.NO_POSITION, 0, holder.binding);

        // Neither call may start an activity, so the shadow's queue of started intents stays
        // empty.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void anAspectRatioImageWhoseRelativeViewIsNoAncestorKeepsItsSize() {
        Dashboard_000 dashboard = startDashboard();
        // The relativeView attribute names the toolbar, which is not among the image's ancestors
        // once the image is added to the content view.
        AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeView, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) dashboard.findViewById(android.R.id.content)).addView(image);

        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));

        // With exact specs of 300 by 200 the measured width must stay 300; it must not be derived
        // from the 0.5 width ratio.
        assertEquals(300, image.getMeasuredWidth());
    }

    @Test
    public void nullSharedElementViewsAreDropped() {
        Dashboard_000 dashboard = startDashboard();
        View toolbar = dashboard.findViewById(R.id.toolbar);

        // Each call passes a shared-element pair whose view is null: the first alongside a real
        // toolbar pair, the second on its own, so both the mixed and the all-null case are run.
        ActivityNavigator.open(dashboard, Audio66753.class.getName(), "Lessons",
                Pair.create((View) null, "statusBar"), Pair.create(toolbar, "toolbar"));
        ActivityNavigator.open(dashboard, Audio66753.class.getName(), "Lessons",
                Pair.create((View) null, "navigationBar"));

        // Two intents must be queued, one per open call, which shows that a null view drops only
        // its pair and not the navigation.
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(Audio66753.class.getName(), started.getComponent().getClassName());
        }
    }
}
