/*
 * Runs a fullscreen slideshow of the .jpg, .png and .jpeg files in a folder path kept in shared
 * preferences, showing them in random order without repeats until the whole set has been used.
 * onCreate builds the sorted full list in allItems and copies it into listItems, which loadNext
 * draws from and shrinks, and onResume shows the first picture. Two KenBurnsView children of a
 * ViewSwitcher take turns: loadNext decodes the next picture into the view the switcher will show
 * next and flips to it, and the end of each pan and zoom calls loadNext again. A CountDownTimer,
 * started on leaving fullscreen or on play, replays the current bitmap in the other view when it
 * finishes and returns to fullscreen. In the free version an ad view is hidden and shown at set
 * points in this cycle.
 */
package com.weldaro.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Listens for transitions on both image views, so whichever view ends its pan and zoom moves the
 * show on.
 */
public class MultiImageActivity extends KenBurnsActivity
        implements KenBurnsView.TransitionListener {

    ViewSwitcher mViewSwitcher;
    ImageView myImage1;
    ImageView myImage2;
    String pathPref;
    SharedPreferences settings;
    File directory;
    /**
     * Paths not yet shown in the current round; rndNum indexes into this list, not into allItems.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Full sorted list of image paths, filled once in onCreate and used to refill listItems.
     */
    ArrayList<String> allItems = new ArrayList<String>();
    String[] fileExt = {".jpg", ".png", ".jpeg"};
    Random randomGenerator;
    /**
     * Index in listItems of the picture on screen, or -1 before the first one, so loadNext knows
     * nothing is to be removed yet.
     */
    int rndNum;
    /**
     * Milliseconds left on the countdown, updated each tick so play resumes from where pause
     * stopped it.
     */
    long timerLeft;
    CountDownTimer myTimer;
    /**
     * Last decoded and rotated picture, reused by loadAgain.
     */
    Bitmap bitmap;
    String proUpgrade;
    AdView adView;
    /**
     * Counts finished loadNext calls to space out ad display.
     */
    int adCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_image);

        adCounter = 1;

        // With one second ticks, 9500 ms shows as 9 sec, because toSeconds truncates.
        timerLeft = 9500;
        rndNum = -1;

        // Fullscreen is cleared when the user brings back the system bars, which reveals the
        // controls and starts a fresh countdown; its onFinish goes fullscreen again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Detect when we go out of full screen mode
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Unhide the actionbar and caption, and restart the timer
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().show();
                            }

                            showEverything();

                            timerLeft = 9500;
                            timerStart(timerLeft);
                        }
                    }
                });

        randomGenerator = new Random();

        // Get path from preferences
        settings = getSharedPreferences("SlideShow", Context.MODE_PRIVATE);
        // "?" means no folder was saved; it is checked only after the ad setup below.
        pathPref = settings.getString("pathPref", "?");

        // Is this a pro upgrade?
        proUpgrade = settings.getString("proUpgrade", "no");

        // If this is the free version we will have ads
        if (proUpgrade != null && proUpgrade.equals("no")) {

            // This is how we get a reference to our AdView. One of this is all that is needed.
            adView = findViewById(R.id.adView);
            // Kept hidden until the countdown ends or loadNext reaches its ad count.
            adView.setVisibility(View.INVISIBLE);

            // Set the request agent for the ad template
            AdRequest adRequest = new AdRequest.Builder()
                    .setRequestAgent("android_studio:ad_template")
                    .build();

            adView.loadAd(adRequest);
        }

        // If we are not passing a path, go back to main activity
        if (pathPref.equals("?")) {
            super.onBackPressed();
            return;
        }

        // Make sure we can read this directory
        directory = new File(pathPref);

        // Each failed check leaves the screen before the views are looked up.
        if (!directory.canRead()) {
            super.onBackPressed();
            return;
        }

        // Sort by file name
        File[] files = directory.listFiles();
        // listFiles gives null when the path is not a directory or cannot be listed.
        if (files == null) {
            super.onBackPressed();
            return;
        }
        // File sorts by path name; this fixes the order of allItems, though pictures are shown at
        // random.
        Arrays.sort(files);

        // Check files and accept only .jpg .png or .jpeg images
        for (File file : files) {
            if (file.isFile()) {
                for (String s : fileExt) {
                    // The name is lowercased, so ".JPG" matches too, and a name can end with only
                    // one of the extensions, so each file is added once.
                    if (file.getName().toLowerCase().endsWith(s)) {
                        allItems.add(file.getAbsolutePath());
                    }
                }
            }
        }

        // return to mainActivity if fewer than two images
        if (allItems.size() < 2) {
            super.onBackPressed();
            return;
        }

        // listItems starts as a full copy; each shown path is removed from it.
        listItems.clear();
        listItems.addAll(allItems);

        mViewSwitcher = findViewById(R.id.viewSwitcher);

        myImage1 = findViewById(R.id.img1);
        myImage2 = findViewById(R.id.img2);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        super.onResume();

        // Turn on a left arrow to MainActivity and hide the actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Shows the first picture; stopping the timer means only the transition end drives the
        // show until the user brings back the controls.
        loadNext();
        timerStop();

        // Change play icon to pause
        mPaused = false;

        ActionMenuItemView stopPlay = findViewById(R.id.sequence);
        if (stopPlay != null) {
            stopPlay.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_pause));
            stopPlay.setTitle(getResources().getString(R.string.pause));
        }

    }

    /**
     * Turns the EXIF orientation into degrees for Matrix.setRotate, for example
     * ORIENTATION_ROTATE_90 gives 90; a missing tag (default 0), other values or a read error all
     * give 0.
     */
    public static int checkExif(String path) {

        int orientation;
        ExifInterface exif;

        try {
            exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return 0;
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    protected void timerStart(long milisLeft) {
        // Cancelling first keeps a single countdown running.
        timerStop();

        // Hide advertising until the image is displayed
        if (proUpgrade.equals("no")) {
            adView.setVisibility(View.INVISIBLE);
        }

        // Show the time left on the actionbar
        myTimer = new CountDownTimer(milisLeft, 1000) {
            public void onTick(long millisUntilFinished) {
                timerLeft = millisUntilFinished;
                if (getSupportActionBar() != null) {
                    String fileTitle = new File(listItems.get(rndNum)).getName();
                    getSupportActionBar().setSubtitle(fileTitle + "  (" +
                            TimeUnit.MILLISECONDS.toSeconds(timerLeft) + " sec)");
                }
            }

            public void onFinish() {
                // Puts the same bitmap into the other view and switches to it, restarting its
                // motion on the current picture.
                loadAgain();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

                if (proUpgrade.equals("no")) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    protected void timerStop() {
        // Timer might be null here
        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        loadNext();
    }

    protected void showEverything() {
        //  utility to turn on or off controls and actionbar
        ((KenBurnsView) mViewSwitcher.getCurrentView()).everything();
    }

    /**
     * Only one branch runs, because showNext is not called until both checks are done.
     */
    protected void loadAgain() {
        //  Verify that the bitmap is loaded in the view before transition
        if (mViewSwitcher.getCurrentView() == myImage2) {
            myImage1.setImageBitmap(bitmap);
            ((KenBurnsView) myImage1).setTransitionListener(this);
        }

        if (mViewSwitcher.getCurrentView() == myImage1) {
            myImage2.setImageBitmap(bitmap);
            ((KenBurnsView) myImage2).setTransitionListener(this);
        }

        mViewSwitcher.showNext();
    }

    /**
     * Removes the last shown path, refills when the round is empty, then picks a random index. For
     * example with three left and rndNum 1, the remove leaves two and nextInt(2) picks 0 or 1.
     */
    protected void loadNext() {
        //utility for slideshow
        //  remove image we just displayed
        if (rndNum != -1) {
            listItems.remove(rndNum);
        }

        //  if we displayed last image then reload array and start over
        if (listItems.size() == 0) {
            listItems.addAll(allItems);
            rndNum = -1;
        }

        // get a random number between 0 and array size
        rndNum = randomGenerator.nextInt(listItems.size());

        // Now show the random image
        //  Verify that the bitmap is loaded in the view before transition
        if (mViewSwitcher.getNextView() == myImage1) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes at half width and height, a quarter of the pixels, so a 4000 by 3000 photo
            // loads as 2000 by 1500.
            bmOptions.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(listItems.get(rndNum), bmOptions);
            // rndNum still points at the unreadable file, so the recursive call removes it first
            // and picks another; only the innermost call goes on to count ads.
            if (bitmap == null) {
                loadNext();
                return;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(checkExif(listItems.get(rndNum)));
            // Makes a rotated copy so the picture appears upright; the unrotated decode is not
            // kept.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            myImage1.setImageBitmap(bitmap);
            ((KenBurnsView) myImage1).setTransitionListener(this);
        }

        // getNextView is the view not on screen, and it does not change until showNext below, so
        // only one of the two branches loads.
        if (mViewSwitcher.getNextView() == myImage2) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(listItems.get(rndNum), bmOptions);
            if (bitmap == null) {
                loadNext();
                return;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(checkExif(listItems.get(rndNum)));
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            myImage2.setImageBitmap(bitmap);
            ((KenBurnsView) myImage2).setTransitionListener(this);
        }

        // Brings the newly loaded view on screen, where its pan and zoom begin.
        mViewSwitcher.showNext();

        if (getSupportActionBar() != null) {
            String fileTitle = new File(listItems.get(rndNum)).getName();
            getSupportActionBar().setSubtitle(fileTitle + "  (" +
                    TimeUnit.MILLISECONDS.toSeconds(timerLeft) + " sec)");
        }

        // The counter starts at 1 and is checked before it is raised, so the 21st call shows the
        // ad and every 20th call after that does too.
        if (adCounter > 20) {
            adCounter = 1;

            if (proUpgrade.equals("no")) {
                adView.setVisibility(View.VISIBLE);
            }
        }
        adCounter++;
    }

    //  Methods of the KenBurnsActivity parent class
    @Override
    protected void onPlayClick() {
        // Resumes from the milliseconds saved by the last tick.
        timerStart(timerLeft);
    }

    @Override
    protected void onPauseClick() {
        ((KenBurnsView) mViewSwitcher.getCurrentView()).pause();
        timerStop();
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onRandomClick() {
        //  display random image
        loadNext();
        showEverything();
        timerStop();

        // Set icon to Play
        mPaused = true;

        ActionMenuItemView stopPlay = findViewById(R.id.sequence);
        if (stopPlay != null) {
            stopPlay.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_play));
            stopPlay.setTitle(getResources().getString(R.string.play));
        }
    }
}
