/*
 * Shows a swipeable photo gallery loaded from the JSON address given in the "url" extra. onCreate
 * logs an analytics event, sets up the toolbar and starts loadGallery, which shows a progress bar
 * and fetches the JSON in the background. On success handleResponse turns the "gallery" array into
 * PicPoi objects, sets the counter and only then builds the pager, whose adapter creates one
 * PicFragment per picture. On failure a toast may be shown. The selected page index lives in a
 * static field, so every instance of the activity shares it.
 */
package com.beldario.appid903.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.beldario.appid903.R;
import com.beldario.appid903.fragments.PicFragment;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.objects.PicPoi;
import com.beldario.appid903.search.JsonFetchTask;

public class PhotosActivity extends AppCompatActivity {

    /**
     * Filled by parsePictures; the counter and the pager adapter both read its length, so it must
     * be set before either runs.
     */
    PicPoi[] pictures;
    /**
     * Static, so a later gallery opens at the page last selected in any earlier one; setupPager
     * passes it to setCurrentItem.
     */
    private static int currentPosition = 0;
    private TextView counterView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        FirebaseUtil firebase = new FirebaseUtil();
        Bundle bundle = new Bundle();
        // Logs the photo_activity event with an empty bundle on every creation.
        firebase.logEvent("photo_activity", bundle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.gallery_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        String urlToLoad = getIntent().getStringExtra("url");

        counterView = (TextView) findViewById(R.id.gallery_activity_text);
        progressBar = (ProgressBar) findViewById(R.id.gallery_activity_pb);
        loadGallery(urlToLoad);
    }

    private void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_activity_pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Saved so the next pager setup starts on this page, and shown as a one-based
                // counter.
                currentPosition = position;
                updateCounter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setCurrentItem(currentPosition);
    }

    private void updateCounter(int position) {
        // One-based display: position 0 of 5 pictures reads "1/5".
        String counter = String.valueOf(position + 1) + "/" + String.valueOf(pictures.length);
        counterView.setText(counter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        if (item_id == android.R.id.home){
            this.finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleResponse(JsonElement data){
        JsonElement galleryArray = data.getAsJsonObject().get("gallery");
        // Order matters: pictures must exist before updateCounter runs and before setAdapter asks
        // getCount. When the response has no gallery array, pictures stays null, updateCounter
        // throws and the catch only logs it, so no pager is built.
        try{
            parsePictures(galleryArray);
            if (currentPosition >= pictures.length) {
                currentPosition = 0;
            }
            updateCounter(currentPosition);
            setupPager();
        } catch (Exception e){
            Log.d("PhotosActivity", "Exception = " + e.getMessage());
        }
    }

    private void parsePictures(JsonElement e) {
        if (e != null && e.isJsonArray()){
            Gson gson = new Gson();
            pictures = gson.fromJson(e, PicPoi[].class);
        }
    }

    private void showNetworkError(){
        Helper helper = new Helper(this);
        // The toast appears only when helper.isInternetAvailable() returns true.
        if (helper.isInternetAvailable()) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

    }

    private void loadGallery(String url) {
        // A null or empty url starts no fetch, so no pager is ever set up.
        if (url != null && ! url.isEmpty()){
            progressBar.setVisibility(View.VISIBLE);
            new JsonFetchTask() {
                @Override
                public void onSuccess(JsonElement output) {
                    Log.d("PhotosActivity", "onSuccess");
                    handleResponse(output);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure() {
                    Log.d("PhotosActivity", "onError");
                    showNetworkError();
                    progressBar.setVisibility(View.GONE);
                }
            }.execute(Settings.url(url));
        }
    }

    /**
     * Builds a fresh PicFragment for each page; FragmentStatePagerAdapter may destroy off-screen
     * fragments and call getItem again later.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            String urlStr = pictures[position].getPicture_url();
            String owner = pictures[position].getAuthor();
            String licence = pictures[position].getPictureLicense();
            String link = pictures[position].getPicLink();
            // The keys pic_url, owner, license and original carry the picture url, author, license
            // and source link to PicFragment.
            args.putString("pic_url", urlStr);
            args.putString("owner", owner);
            args.putString("license", licence);
            args.putString("original", link);
            PicFragment f = new PicFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return pictures.length;
        }

    }
}
