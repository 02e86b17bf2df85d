/*
 * Shows one wallpaper from the ImageInfo passed in the launching Intent, with the author's
 * details, a license notice and buttons to set it as wallpaper, download or view it, share it and
 * toggle it as a favorite. Glide loads the large image over a thumbnail placeholder. Setting the
 * wallpaper loads the download URL, crops and scales it to the wallpaper manager's desired size,
 * and hands it to SetWallpaperAsyncTask. Downloading writes a file under a fixed external-storage
 * folder through DownloadImageToFileAsyncTask, which reports back through onTaskCompleted, and the
 * download button's icon tracks whether that file exists. Favorites are rows in a local SQLite
 * table matched by the source id; the table is opened in onCreate and its helper is closed in
 * onDestroy.
 */
package com.synelix.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.synelix.wallpaper.asynctasks.DownloadImageToFileAsyncTask;
import com.synelix.wallpaper.asynctasks.SetWallpaperAsyncTask;

import java.io.File;

/**
 * Registers itself as the download task's callback; only one progress dialog reference is kept, so
 * starting a second flow while one is showing replaces that reference.
 */
public class ViewWallpaperDetailActivity extends AppCompatActivity implements DownloadImageToFileAsyncTask.OnTaskCompleted {

    /**
     * Request code matched in onActivityResult; the two result codes below are compared against
     * resultCode for that request only.
     */
    public final static int CROP_REQUEST_CODE = 3691;
    /**
     * Preference key for a counter that goes up each time this screen is created; the license
     * button is made visible only while the stored count is below 20.
     */
    public final static String LICENSE_CLICK_TIMES = "LicenseClickTimes";
    public static int RESULT_CROP_SAVE = 1341;
    public static int RESULT_CROP_SAVE_CANCEL = 1342;

    public final String downloadDirName = "Wallpapers";
    /**
     * Resolved once per instance from the external storage root plus the folder name;
     * getDownloadFile joins it with the image's file name.
     */
    public final File downloadDestinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + downloadDirName);

    private ImageInfo imageInfo;
    private ImageView wallpaperImageView;
    private ImageView ivScrolldown;

    private ImageView downloadOrViewWallpaperImageView;
    private ImageView myFavoriteBtn;
    /**
     * True when a favorites row with this image's source id exists; looked up in onCreate and
     * flipped by the favorite button.
     */
    private boolean inMyFavorite;
    private SharedPreferences settings;

    /**
     * Whether the downloaded file is present; set through the setter below so that the button icon
     * stays in step with the flag.
     */
    private boolean isDownloaded = false;
    public boolean isOriginalImageDownloaded() {
        return isDownloaded;
    }
    public void setIsOriginalImageDownloaded(boolean isOriginalImageDownloaded) {

        isDownloaded = isOriginalImageDownloaded;
        // The flag is stored either way, but the icon only changes once the button view has been
        // looked up.
        if (downloadOrViewWallpaperImageView != null) {
            if (isOriginalImageDownloaded()) {
                downloadOrViewWallpaperImageView.setImageResource(R.drawable.ic_finished_download_24dp);
            } else {
                downloadOrViewWallpaperImageView.setImageResource(R.drawable.ic_file_download_black_24dp);
            }
        }
    }

    private SQLiteDatabase db;
    private MyFavoriteOpenHelper mDbHelper;

    /**
     * Shared by the wallpaper-setting and download flows; each show replaces the reference, and
     * dismissProgressDialog closes only the current one.
     */
    ProgressDialog dialog;
    FloatingActionButton fab;
    private AppBarLayout appBarLayout;
    private TextView showLicense;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* onCreate */
        super.onCreate(savedInstanceState);

        /* Write Log */
        MyLog.WriteLog("page:detail");

        /* Set View */
        setContentView(R.layout.activity_view_wallpaper_detail);

        /* Set Variables */
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        wallpaperImageView = (ImageView)findViewById (R.id.wallpaperImageView);

        downloadOrViewWallpaperImageView = (ImageView)findViewById (R.id.wallpaperDownloadOrViewButtonImageView);
        ivScrolldown = (ImageView) findViewById(R.id.iv_scrolldown);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        showLicense = (TextView) findViewById(R.id.show_license_btn);
        // Activity-private preferences, so the click counter is kept apart from other activities'
        // preferences.
        settings = getPreferences(Context.MODE_PRIVATE);

        mDbHelper = new MyFavoriteOpenHelper(this);
        // Opened once and kept for the activity's life; the favorite query, insert and delete all
        // use this handle until onDestroy closes the helper.
        db = mDbHelper.getWritableDatabase();

        final ImageView authorProfileImageView = (ImageView) findViewById(R.id.authorProfileImageView);
        final TextView authorProtfolioUrlTextView = (TextView) findViewById(R.id.authorProtfolioUrlTextView);
        final TextView authorNameTextView = (TextView) findViewById(R.id.authorNameTextView);

        /* Set Action Bar */
        setSupportActionBar(toolbar);

        /* Read the image info passed in */
        imageInfo = (ImageInfo) getIntent().getSerializableExtra(MainActivity.IMAGE_INFO_KEY);

        /* Deal with tumbnail bitmap */
        Bitmap thumb_bmp = (Bitmap) getIntent().getParcelableExtra(MainActivity.THUMBNAIL_BITMAP_KEY);
        // A thumbnail held by MainApplication takes priority over the one passed in the Intent
        // extras.
        if(MainApplication.isThumbnailBitmapExist()){
            thumb_bmp = MainApplication.getThumbnailBitmap();
        }
        // Becomes Glide's placeholder below, so the thumbnail fills the view until the full image
        // arrives.
        Drawable thumb_drawable = new BitmapDrawable(thumb_bmp);


        /* add return button */
        if(null != this.getSupportActionBar()){
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle("");
            this.getSupportActionBar().setSubtitle("photo credit");
        }

        /* Show author information */
        authorNameTextView.setText(imageInfo.getAuthorName());
        authorProtfolioUrlTextView.setClickable(true);
        // Opens the in-app web dialog with the displayed text as the URL, so the text set below
        // must stay exactly the portfolio URL.
        authorProtfolioUrlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Open Author Portfolio Page */
                showBrowserDialog(ViewWallpaperDetailActivity.this,
                                    authorProtfolioUrlTextView.getText().toString(),
                                    "Author Information");

            }
        });
        // The anchor text and href are both the portfolio URL, so Html.fromHtml yields a link
        // whose plain text is the URL itself, which the click handler above reads back.
        String text = String.format("<a href='%s'>%s</a>", imageInfo.getAuthorPortfolioUrl(), imageInfo.getAuthorPortfolioUrl());
        authorProtfolioUrlTextView.setText(Html.fromHtml(text));

        Glide.with(this)
             .load(imageInfo.getAuthorProfileImageUrl())
             .placeholder(R.mipmap.ic_launcher)
             .crossFade()
             .into(authorProfileImageView);

        /* Load the wallpaper, showing the thumbnail until it is ready */
        Glide.with(this)
             .load(imageInfo.getImageUrl())
             .asBitmap()
             .format(DecodeFormat.PREFER_ARGB_8888)
             .placeholder(thumb_drawable)
             .diskCacheStrategy(DiskCacheStrategy.ALL)
             .into(wallpaperImageView);

        /* fab appearance and click event */
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Sets the current image as the device wallpaper: the full-size download URL is fetched,
        // fitted to the wallpaper size, then applied by SetWallpaperAsyncTask.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                /* Avoid user to re-click the setup button */
                fab.setClickable(false);

                /* Add a Progrss Dialog */
                showProgressDialog(R.string.setting_up_wallpaper);

                try {

                    // The button stays disabled from the tap onward; it is re-enabled on a load
                    // failure or a task failure, and after success it stays disabled with a check
                    // mark, so each activity instance sets the wallpaper through it at most once.
                    Glide.with(ViewWallpaperDetailActivity.this)
                            .load(imageInfo.getDownloadUrl())
                            .asBitmap()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                    // Crops and downsamples to the wallpaper manager's desired
                                    // size before the task applies it.
                                    Bitmap bitmap = resizeToFitScreen(resource);

                                    MyLog.WriteLog("action:set_wallpaper");
                                    new SetWallpaperAsyncTask(
                                            ViewWallpaperDetailActivity.this,
                                            new SetWallpaperAsyncTask.OnTaskCompleted() {

                                                @Override
                                                public void onTaskCompleted(Boolean success) {

                                                    /* Dismiss dialog */
                                                    dismissProgressDialog();

                                                    // Only a successful result switches the button to the
                                                    // check mark; a failure lets the user tap it again.
                                                    if (success) {

                                                        /* re-color the btn and image */
                                                        fab.setImageResource(R.drawable.ic_check_white_24dp); //final step setup wallpaper button
                                                        // The grey tint together with the check icon marks
                                                        // the finished state.
                                                        fab.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));

                                                        /* Show a Snack Bar */
                                                        Snackbar.make(view, getString(R.string.custom_setup_success), Snackbar.LENGTH_LONG).show();
                                                    } else {
                                                        // Re-enabled only on failure so the user can try
                                                        // again.
                                                        fab.setClickable(true);
                                                    }
                                                }
                                            }).execute(bitmap);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // A failed load has to close the dialog and undo the disabled
                                    // state, or the button would stay unusable.
                                    dismissProgressDialog();
                                    fab.setClickable(true);
                                }
                            });
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });


        /* behavior in image_view*/
        ivScrolldown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the app bar with animation, bringing the content below into view.
                appBarLayout.setExpanded(false, true);
            }
        });

        /* Manage license textView ---------------------------------- */
        int clickTimes = settings.getInt(LICENSE_CLICK_TIMES, 0);
        Log.d("CLICKTIMES", Integer.toString(clickTimes));

        SharedPreferences.Editor myEditor = settings.edit();
        // The counter is written before the check below, which still uses the value read before
        // this increment.
        myEditor.putInt(LICENSE_CLICK_TIMES, clickTimes + 1);
        myEditor.commit();

        // Openings 1 through 20 read 0 to 19 and show the button; the 21st reads 20 and leaves the
        // button as the layout defines it.
        if( clickTimes < 20){
            showLicense.setVisibility(View.VISIBLE);
            showLicense.setClickable(true);
            showLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same collapse as the scroll-down arrow.
                    appBarLayout.setExpanded(false, true);
                }
            });
        }


        /* Unsplash API: put license text with hyperlinks */
        putLicenseText();

        // Looked up by source id, the same column the favorite delete matches on.
        inMyFavorite = checkIsDataAlreadyInDBorNot(imageInfo.getIdInSourceUrl());

        myFavoriteBtn = (ImageView)findViewById(R.id.wallpaperMyFavoriteImageView);
        if(inMyFavorite){

            // Only the in-favorite icon is set here; otherwise the layout's default icon stays.
            myFavoriteBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_in_myfavorite_24dp));
        }

    }

    @NonNull
    private File getDownloadFile() {
        // The same path is checked in onStart, passed to the download task as folder plus name,
        // and opened by viewWallpaperImage.
        return new File(downloadDestinationDir, imageInfo.getFileName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        final File file = getDownloadFile();
        // Rechecked on every start, so the icon reflects a file added or removed while the screen
        // was in the background.
        setIsOriginalImageDownloaded(file.exists());
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog before the window goes away, then releases the database
        // helper.
        dismissProgressDialog();
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean flag = false;

        if(item.getItemId() == android.R.id.home) {
            // Home acts as back and reports RESULT_CANCELED to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
            flag = true;
        }
        else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Only CROP_REQUEST_CODE is handled; any other request code, or a result code not listed,
        // shows nothing.
        switch (requestCode){
            case CROP_REQUEST_CODE:{

                // Setup wallpaper Successfully
                if(resultCode == Activity.RESULT_OK){
                    Snackbar.make(findViewById(R.id.wallpaperDownloadOrViewButtonImageView), R.string.custom_setup_success, Snackbar.LENGTH_SHORT).show();
                }
                // Save Wallpaper Successfully
                else if( resultCode == RESULT_CROP_SAVE) {
                    Snackbar.make(findViewById(R.id.wallpaperDownloadOrViewButtonImageView), R.string.custom_crop_save, Snackbar.LENGTH_SHORT).show();
                }
                // Cancel to save Wallpaper
                else if( resultCode == RESULT_CROP_SAVE_CANCEL){
                    Snackbar.make(findViewById(R.id.wallpaperDownloadOrViewButtonImageView),R.string.custom_crop_save_fail, Snackbar.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }

    public void onShareButtonClicked(View v){

        /* Write log */
        MyLog.WriteLog("action:share");

        /* Send Intent */
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_TEXT, imageInfo.getImageUrl().split("\\?")[0] + getString(R.string.shared_from_app));

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_this_image)));
    }


    public void onDownloadImageButtonClicked(View v) {

        MyLog.WriteLog("action:download");

        downloadOrViewWallpaperImage();
    }


    /* this function is for adding favorite to local db */
    public void onMyFavoriteButtonClicked(View v) {

        MyLog.WriteLog("action:add_myfavorite");

        // Toggle: when the image is not a favorite, a row with its fields is inserted; when it
        // already is, rows with its source id are deleted.
        if (inMyFavorite == false) {

            ContentValues values = new ContentValues();
            values.put("source", imageInfo.getSourceName());
            values.put("image_url", imageInfo.getImageUrl());
            values.put("author_name", imageInfo.getAuthorName());
            values.put("id_in_source", imageInfo.getIdInSourceUrl());
            values.put("thumbnail_url", imageInfo.getThumbnailUrl());
            values.put("author_portfolio_url", imageInfo.getAuthorPortfolioUrl());
            values.put("author_profile_image_url", imageInfo.getAuthorProfileImageUrl());
            values.put("download_url", imageInfo.getDownloadUrl());

             try {

                db.insert(
                        "myfavorite",
                        null,
                        values
                );

                 // The flag and icon change once the insert call returns; when
                 // SQLiteConstraintException is thrown, both are left unchanged.
                 inMyFavorite = true;
                 myFavoriteBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_in_myfavorite_24dp));

            }
            catch (SQLiteConstraintException e){

                e.printStackTrace();
            }

        }
        else {

            String selection = "id_in_source = ?";
            String[] selectionArgs = { imageInfo.getIdInSourceUrl() };

            // Removes every row with this source id; nums is how many rows were deleted.
            int nums = db.delete(
                    "myfavorite",
                    selection,
                    selectionArgs
            );

            // Zero rows means no matching favorite was found, so the flag and icon stay as they
            // were and only a debug line is logged.
            if(nums != 0){
                inMyFavorite = false;
                myFavoriteBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notin_myfavorite_24dp));

            }
            else
            {
                Log.d("ERROR", "Delete my favorite from db");
            }
        }
    }

    public void viewWallpaperImage() {

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(getDownloadFile()), "image/*");
        startActivity(i);
    }

    private void showProgressDialog(int stringResourceId){

        // Indeterminate dialog; the title is the shared please-wait string and the message is the
        // given resource.
        this.dialog = ProgressDialog.show(
                this,
                getString(R.string.please_wait),
                getString(stringResourceId),
                true
        );
    }

    private void dismissProgressDialog(){

        // Does nothing when no dialog was ever shown or the current one is already closed.
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    private void downloadImage() {

        showProgressDialog(R.string.downloading_original);

        // Fetches the display image URL into the download folder under the image's file name; the
        // result comes back to this activity in onTaskCompleted.
        new DownloadImageToFileAsyncTask(this, downloadDestinationDir, imageInfo.getFileName(), this).execute(imageInfo.getImageUrl());
    }

    public void downloadOrViewWallpaperImage() {

        // One button does both jobs: it views the file once it exists and downloads it otherwise.
        if (isOriginalImageDownloaded()) {
            viewWallpaperImage();
        } else {
            downloadImage();
        }
    }

    @Override
    public void onTaskCompleted(@DownloadImageToFileAsyncTask.ImageDownloadResult int downloadSuccess) {

        dismissProgressDialog();

        // Any result other than DOWNLOAD_FAILED is treated as success.
        if (downloadSuccess == DownloadImageToFileAsyncTask.DOWNLOAD_FAILED) {

            setIsOriginalImageDownloaded(false);

            Snackbar.make(
                    findViewById(R.id.wallpaperDownloadOrViewButtonImageView),
                    R.string.downloadImageFail,
                    Snackbar.LENGTH_LONG
            ).setAction(
                    R.string.retry,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry goes through the same dispatch, so it downloads again unless
                            // the file has appeared in the meantime.
                            downloadOrViewWallpaperImage();
                        }
                    }
            ).show();

        } else {

            setIsOriginalImageDownloaded(true);

            Snackbar.make(
                    findViewById(R.id.wallpaperDownloadOrViewButtonImageView),
                    R.string.downloadComplete,
                    Snackbar.LENGTH_LONG
            ).setAction(
                    R.string.view,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewWallpaperImage();
                        }
                    }
            ).show();
        }
    }

    /*
    * Resize ( Downsample ) the Bitmap to fit just window screen size
    * which would not result in blurry effect when resize to larger one.
    * */
    private Bitmap resizeToFitScreen(Bitmap src){

        /* Logs */
        Crashlytics.log( imageInfo.getIdInSourceUrl() + " " +
                                imageInfo.getAuthorName() + " " +
                                imageInfo.getThumbnailUrl() + " " +
                                imageInfo.getDownloadUrl());

        /* Who knew the original image */
        int myWidth = src.getWidth();
        int myHeight = src.getHeight();

        /* Who get the desired info */
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // The target size is the wallpaper manager's desired minimum, not the display size; the
        // display metrics below feed only a log check.
        int scrWidth = wpm.getDesiredMinimumWidth();
        int scrHeight = wpm.getDesiredMinimumHeight();

        /* Who knows scaling ratio */
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        /* Dealing with FULL screen mode and horizonal mode */
        int realScreenWidth = displaymetrics.widthPixels;
        int realScreenHeight = displaymetrics.heightPixels;
        realScreenWidth *= 2;

        // This check only writes logs; the crop and scale below do not use the display metrics.
        if( realScreenWidth*2 < scrWidth || realScreenHeight*2 < scrHeight){
            Log.d("Screen Exception","Desired Size Too Small");
            MyLog.WriteLog("Screen Size Exception");
        }

        /* max scale to FILL IMG into the SCREEN */
        float maxScale = Math.min( myWidth / (float)scrWidth, myHeight / (float)scrHeight );

        /* Who makes cropped image */
        Bitmap cropped = Bitmap.createBitmap(src, (int)((myWidth - scrWidth * maxScale) / 2), (int)((myHeight - scrHeight * maxScale) / 2), (int)(scrWidth * maxScale), (int)(scrHeight * maxScale));

        /* Who make a good image to fit the SCREEN */
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                cropped,
                scrWidth,
                scrHeight,
                false
        );

        // The result is exactly scrWidth by scrHeight; the final scale is done without filtering.
        return resizedBitmap;
    }


    /* this function is use for License Text */
    private void putLicenseText(){

        TextView licenseTextView = (TextView) findViewById(R.id.licenseTextView);

        // The phrases in parts must appear in this text in the same order, because each search
        // starts where the previous match ended.
        SpannableString msg = new SpannableString("Unsplash License:\nAll photos published on Unsplash are licensed under Creative Commons Zero");

        final String[] parts = {"Unsplash License", "Creative Commons Zero"};
        final String[] urls = {"https://unsplash.com/license", "https://creativecommons.org/publicdomain/zero/1.0/"};

        int start_idx, end_idx;
        start_idx = 0; end_idx = 0;
        for(int i=0;i<parts.length;i++){

            // For example, "Unsplash License" spans 0 to 16, so "Creative Commons Zero" is
            // searched for from index 16 onward.
            start_idx = msg.toString().indexOf(parts[i], end_idx);
            end_idx = start_idx + parts[i].length();

            msg.setSpan(new UnderlineSpan(), start_idx, end_idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg.setSpan(new ForegroundColorSpan(0xFF0000EE), start_idx, end_idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A per-iteration copy of the index for the click handler, which opens the matching
            // URL and uses the phrase as the dialog title.
            final int index = i;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {

                    showBrowserDialog(ViewWallpaperDetailActivity.this, urls[index] , parts[index]);
                }
            };
            msg.setSpan(clickableSpan, start_idx, end_idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // LinkMovementMethod is what routes taps on the text to the ClickableSpans.
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        licenseTextView.setText(msg);

    }

    private void showBrowserDialog (final Activity presentingActivity, final String url, String title){

        /* setup Dialog */
        AlertDialog.Builder alert = new AlertDialog.Builder(presentingActivity);

        /* setup Progire Bar and WebView */
        RelativeLayout content = new RelativeLayout(presentingActivity);
        final ProgressBar progressBar = new ProgressBar(presentingActivity);
        // The WebView is hidden behind the spinner until the page has finished loading.
        final WebView wv = new WebView(presentingActivity);

        /*setup layout of progress bar */
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams rlpForProgressBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpForProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        rlpForProgressBar.setMargins(
                0,
                (int) getResources().getDimension(R.dimen.progress_bar_margin_top),
                0,
                0);

        progressBar.setLayoutParams(rlpForProgressBar);
        content.setLayoutParams(rlp);
        content.addView(wv);
        wv.setVisibility(View.GONE);
        content.addView(progressBar);
        alert.setView(content);
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        // Always loads from the network, never the cache, with JavaScript enabled.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setJavaScriptEnabled(true);

        // This client replaces the plain one set above; its onPageFinished hides the spinner and
        // shows the page.
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                progressBar.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
            }
        });


        /* Negative Button */
        alert.setNegativeButton(
            getResources().getString(R.string.dialog_ok),
            new DialogInterface.OnClickListener() {
                // Empty handler; the button closes the dialog through the builder's default
                // dismissal.
                public void onClick(DialogInterface dialog,
                        int id) {
                }
            }
        );


        alert.show();
    }

    /**
     * Returns true when at least one favorites row has this source id; the cursor is closed on
     * both paths.
     */
    private boolean checkIsDataAlreadyInDBorNot(String query_id) {

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "id_in_source",
        };

        String selection = "id_in_source = ?";
        String[] selectionArgs = { query_id };

        Cursor cursor = db.query(
                "myfavorite",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if(cursor.getCount() <= 0){
            cursor.close();
            return false;
        }
        else {
            cursor.close();
            return true;
        }
    }


}
