package com.weldaro.slideshow;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/** The action bar's sequence (pause and play) and random actions of the slideshow. */
public abstract class KenBurnsActivity extends AppCompatActivity {

    protected boolean mPaused;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kenburns, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sequence) {
            if (mPaused) {
                onPlayClick();
                item.setIcon(R.drawable.ic_pause).setTitle(R.string.pause);
            } else {
                onPauseClick();
                item.setIcon(R.drawable.ic_play).setTitle(R.string.play);
            }
            mPaused = !mPaused;
            return true;
        }
        if (item.getItemId() == R.id.random) {
            onRandomClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The up arrow closes the slideshow, so that MainActivity, which started it, is back. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    protected abstract void onPlayClick();

    protected abstract void onPauseClick();

    protected abstract void onRandomClick();
}
