/*
 * Robolectric tests that drive the launcher and the slideshow against real picture files written
 * to a temporary folder. Each slideshow test writes pictures with picture(), points pathPref at
 * the folder and builds MultiImageActivity through start(). Because setUp pauses the
 * choreographer, the slideshow moves only when wait() advances the main looper's clock in
 * frame-sized steps. Helpers read the state back: the picture name from the action bar subtitle,
 * the shown ImageView and its bitmap, and an action's icon by comparing pixels.
 */
package com.weldaro.slideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so pictures from one test never
     * reach another test's slideshow.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SharedPreferences settings;

    @Before
    public void setUp() {
        // Frames come only as the clock moves, so that the endless slideshow can be stepped
        ShadowChoreographer.setPaused(true);
        // and, as on a device, a file that isn't a picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // These are the same file and mode MainActivity uses, so values written here are the ones
        // the activities read.
        settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SlideShow", Context.MODE_PRIVATE);
    }

    /**
     * Writes a 40x20 bitmap at quality 90. It is a PNG only when the name ends in lower-case
     * ".png", so "b.JPG" is written as a JPEG. The method returns the file's path, and a name such
     * as "one/a.jpg" needs its folder to exist first.
     */
    String picture(String name, int orientation) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no tag at all, which gives an untagged picture.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    MultiImageActivity start(String... names) throws Exception {
        for (String name : names) {
            picture(name, 0);
        }
        // commit() writes synchronously, so the activity built next already sees the folder.
        settings.edit().putString("pathPref", folder.getRoot().getPath()).commit();
        MultiImageActivity activity = Robolectric.buildActivity(MultiImageActivity.class).setup().get();
        // One 16 ms frame lets the first posted animation frame run.
        wait(16);
        return activity;
    }

    /**
     * The clock advances in steps of at most 16 ms, so every frame in between gets its callback.
     * For example, wait(40) idles 16, 16 and then 8 ms, and wait(0) idles nothing.
     */
    static void wait(int millis) {
        for (int frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - frame)));
        }
    }

    static String name(MultiImageActivity activity) {
        // The subtitle starts with the file name, followed after a space by other text such as the
        // "(8 sec)" countdown, so a name containing a space would be cut short.
        return activity.getSupportActionBar().getSubtitle().toString().split(" ")[0];
    }

    static ImageView current(MultiImageActivity activity) {
        return (ImageView) activity.mViewSwitcher.getCurrentView();
    }

    static Bitmap bitmap(ImageView view) {
        // The cast holds only while the view shows a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void touch(MultiImageActivity activity) {
        // Dispatches a system UI visibility of 0, meaning no flags are set, which the slideshow
        // treats as a user's touch.
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
    }

    static boolean shows(TextView action, int icon) {
        // The drawables are different objects, so pixels are compared with sameAs against the icon
        // decoded from resources. Index 0 is the left compound drawable.
        return ((BitmapDrawable) action.getCompoundDrawables()[0]).getBitmap()
                .sameAs(BitmapFactory.decodeResource(action.getResources(), icon));
    }

    @Test
    public void startSavesTheFolderAndOpensTheSlideshow() {
        settings.edit().putString("pathPref", "/old").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = main.findViewById(R.id.path);
        assertEquals("/old", field.getText().toString());
        field.setText("/new");
        main.findViewById(R.id.start).performClick();
        assertEquals("/new", settings.getString("pathPref", null));
        assertEquals(MultiImageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slideshowShowsEachPictureOncePerCycle() throws Exception {
        picture("a.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        folder.newFile("notes.txt");
        folder.newFolder("folder.jpg");
        folder.newFile("d.jpg"); // empty, so skipped
        MultiImageActivity activity = start("b.JPG", "c.png");
        assertFalse(activity.getSupportActionBar().isShowing());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            wait(i == 0 ? 0 : 10100);
            String name = name(activity);
            assertTrue(name, shown.add(name));
            // decoded at half size, and a.jpg turned
            assertEquals(name.equals("a.jpg") ? 10 : 20, bitmap(current(activity)).getWidth());
        }
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.JPG", "c.png")), shown);
        // A fourth transition runs past the end of the cycle, and it must not throw.
        wait(10100);
    }

    @Test
    public void folderChecksCloseTheSlideshow() throws Exception {
        String one = folder.newFolder("one").getPath();
        picture("one/a.jpg", 0);
        // A null setting, a missing folder and a folder with a single picture must each finish the
        // activity. The check happens in create(), so nothing later is built.
        for (String path : new String[]{null, one + "/missing", one}) {
            settings.edit().putString("pathPref", path).commit();
            assertTrue(path, Robolectric.buildActivity(MultiImageActivity.class).create().get()
                    .isFinishing());
        }
    }

    @Test
    public void checkExifGivesTheRotation() throws Exception {
        // orientations: turned 90, 180 and 270, and mirrored
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}, {2, 0}};
        for (int[] c : cases) {
            // Orientation 2 is mirrored without a turn, so it counts as 0 degrees.
            assertEquals(c[1], MultiImageActivity.checkExif(picture(c[0] + ".jpg", c[0])));
        }
        // A missing file gives 0 instead of throwing.
        assertEquals(0, MultiImageActivity.checkExif(folder.getRoot() + "/missing.jpg"));
    }

    @Test
    public void touchShowsTheWholePictureThenMovesOn() throws Exception {
        MultiImageActivity activity = start("a.jpg", "b.jpg");
        ImageView view = current(activity);
        touch(activity);
        touch(activity);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        // After 1.1 s the subtitle shows 8 seconds left.
        wait(1100);
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith("(8 sec)"));
        wait(8500);
        assertFalse(activity.getSupportActionBar().isShowing());
        // When the countdown ends, the switcher shows its other view. That view holds the very
        // same bitmap, moving again.
        assertNotSame(view, current(activity));
        assertSame(bitmap(view), bitmap(current(activity)));
        assertEquals(ImageView.ScaleType.MATRIX, current(activity).getScaleType());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void sequencePausesAndPlays() throws Exception {
        MultiImageActivity activity = start("a.jpg", "b.jpg");
        TextView sequence = activity.findViewById(R.id.sequence);
        ImageView view = current(activity);
        wait(3000);
        sequence.performClick();
        assertTrue(shows(sequence, R.drawable.ic_play));
        // Copied because getImageMatrix returns the view's own matrix, which later frames would
        // change.
        Matrix still = new Matrix(view.getImageMatrix());
        wait(20000);
        assertEquals(still, view.getImageMatrix());
        sequence.performClick();
        assertTrue(shows(sequence, R.drawable.ic_pause));
        wait(2500);
        sequence.performClick();
        wait(20000);
        // While paused, the slideshow neither moves nor switches to the next picture.
        assertSame(view, current(activity));
        sequence.performClick();
        wait(7600); // the countdown goes on from 7.5 s
        assertNotSame(view, current(activity));
    }

    @Test
    public void randomShowsAnotherPictureWholeAndStill() throws Exception {
        MultiImageActivity activity = start("a.jpg", "b.jpg");
        touch(activity);
        String name = name(activity);
        activity.findViewById(R.id.random).performClick();
        // Random must pick a different picture, shown whole and paused, which the play icon
        // reflects.
        assertNotEquals(name, name(activity));
        ImageView view = current(activity);
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        assertTrue(shows(activity.findViewById(R.id.sequence), R.drawable.ic_play));
        wait(20000);
        assertSame(view, current(activity));
    }

    @Test
    public void adsShowOnlyInTheFreeVersion() throws Exception {
        MultiImageActivity activity = start("a.jpg", "b.jpg");
        // These 19 calls count pictures 2 to 20, and the ad view stays invisible until the next
        // call.
        for (int picture = 2; picture <= 20; picture++) {
            activity.onTransitionEnd(null);
        }
        assertEquals(View.INVISIBLE, activity.adView.getVisibility());
        activity.onTransitionEnd(null);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());

        // With proUpgrade set, the activity keeps no adView field, and the layout's ad view stays
        // invisible even after a touch and 10 s.
        settings.edit().putString("proUpgrade", "yes").commit();
        MultiImageActivity pro = Robolectric.buildActivity(MultiImageActivity.class).setup().get();
        assertNull(pro.adView);
        touch(pro);
        wait(10000);
        assertEquals(View.INVISIBLE, pro.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void upGoesBackToMain() throws Exception {
        MultiImageActivity activity = start("a.jpg", "b.jpg");
        // The up arrow's item id. AppCompat routes it to onSupportNavigateUp, which finishes the
        // activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
