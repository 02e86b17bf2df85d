/*
 * Shows a two-column grid of wallpaper thumbnails in one of two modes. In the all-pictures mode,
 * `GetImageListAsyncTask` fetches a category and reports back through `onImageListBack`. In the
 * favorites mode, rows are read from the local SQLite table. `nowStatus` records the active mode.
 * `allImageInfoArray`, `categoryChosen` and `previousChosen` together let `getImageList` redraw
 * the last fetched list instead of fetching again. A tab button is left unclickable while it is
 * selected or loading, and is re-enabled only after the other list has been filled. The database
 * handle opened in `onCreate` is shared by `getImageListFromDb` and `deleteItemFromDb`, and is
 * closed in `onDestroy`.
 */
package com.synelix.wallpaper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synelix.commonlib.CommonLib;
import com.synelix.wallpaper.MyFavoriteContract.MyFavorite;
import com.synelix.wallpaper.adapters.ThumbnailStaggeredGridLayoutAdapter;
import com.synelix.wallpaper.asynctasks.GetImageListAsyncTask;
import com.mopub.mobileads.MoPubView;

public class MainActivity extends AppCompatActivity implements GetImageListAsyncTask.OnTaskCompleted {

    public static final String IMAGE_INFO_KEY = "image_info";
    public static final String THUMBNAIL_BITMAP_KEY = "thumb_bitmap";

    private RecyclerView recyclerView;
    private ThumbnailStaggeredGridLayoutAdapter thumbnailStaggeredGridLayoutAdapter;
    /**
     * Last list delivered by the task, or null after a failed fetch. Null forces the next
     * `getImageList` call to fetch again.
     */
    private ImageInfo[] allImageInfoArray;

    private Button allPicBtn;
    private Button myFavoriteBtn;
    private TextView myFavoriteEmpty;

    private View allPicUnderline;
    private View myFavoriteUnderline;
    /**
     * 0 while the all-pictures tab is active and 1 while favorites is active. It is read only by
     * `onResume`.
     */
    private int nowStatus = 0;
    private AlertDialog.Builder categoryDialogBuilder;
    private FloatingActionButton categoryFab;
    /**
     * Category whose list is held in `allImageInfoArray`. When it differs from `categoryChosen`,
     * `getImageList` fetches again.
     */
    private int previousChosen = 0;
    /**
     * Index into both `categoryItems` and `categoryTag`. 0 means all pictures.
     */
    private int categoryChosen = 0;

    private SQLiteDatabase db;
    private MyFavoriteOpenHelper mDbHelper;

    private ProgressBar mProgress;
    private ProgressDialog dialog;
    private LinearLayout retryLayout;
    private Button retryBtn;
    private MoPubView moPubView;

    /**
     * Analytics event name and attribute key sent when a different category is picked.
     */
    private static final String LOG_CATEGORY_CHOICE = "action:category";
    private static final String LOG_CATEGORY_FIRST = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.WriteLog("page:main");
        CommonLib.init(this, true, true);
        setContentView(R.layout.activity_main);

        thumbnailStaggeredGridLayoutAdapter = new ThumbnailStaggeredGridLayoutAdapter(this);
        // Starts in non-favorite mode to match `nowStatus` 0.
        thumbnailStaggeredGridLayoutAdapter.setFavoriteMode(false);

        recyclerView = (RecyclerView) findViewById(R.id.thumbnailRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(thumbnailStaggeredGridLayoutAdapter);
        // The grid's own size does not depend on its contents, so adapter changes need not trigger
        // a relayout of the `RecyclerView`.
        recyclerView.setHasFixedSize(true);

        // Keeps up to 20 off-screen item views bound, so scrolling back a short way does not
        // rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        mProgress = (ProgressBar) findViewById(R.id.getImageListProgressBar);
        retryLayout = (LinearLayout) findViewById(R.id.retry_layout);
        retryBtn = (Button) findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the current category. After a failure `allImageInfoArray` is null, so
                // this always starts a new fetch.
                getImageList(categoryChosen);
            }
        });

        allPicUnderline = findViewById(R.id.all_pic_underline);
        myFavoriteUnderline = findViewById(R.id.my_favorite_underline);

        //Load all images
        allPicBtn = (Button) findViewById(R.id.all_pic_btn);
        // Switches to all pictures. The adapter is cleared first because `appendImageInfoList`
        // adds to whatever it holds. `getImageList` then either redraws the cached array or
        // fetches again.
        allPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryFab.setVisibility(View.VISIBLE);
                nowStatus = 0;
                myFavoriteEmpty.setVisibility(View.GONE);
                thumbnailStaggeredGridLayoutAdapter.clearInfoList();
                thumbnailStaggeredGridLayoutAdapter.setFavoriteMode(false);
                Button mBtn = (Button)view;
                // Stays unclickable while selected, so repeated taps cannot append the same list
                // twice. `getImageListFromDb` re-enables it.
                mBtn.setClickable(false);
                mBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.main_btn_selected));
                allPicUnderline.setBackgroundResource(R.color.white);
                myFavoriteBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.main_btn_unselected));
                myFavoriteUnderline.setBackgroundResource(R.color.main_btn_background);
                getImageList(categoryChosen);
            }
        });
        // Both tabs start unclickable. `myFavoriteBtn` is enabled when the first list arrives, and
        // `allPicBtn` after favorites have been shown once.
        allPicBtn.setClickable(false);

        //Load my favorite images
        myFavoriteBtn = (Button) findViewById(R.id.my_favorite_btn);
        myFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryFab.setVisibility(View.GONE);
                // Switches to favorites. The grid is rebuilt from the database table instead of
                // the network.
                nowStatus = 1;
                thumbnailStaggeredGridLayoutAdapter.clearInfoList();
                thumbnailStaggeredGridLayoutAdapter.setFavoriteMode(true);
                Button mBtn = (Button)view;
                mBtn.setClickable(false);
                mBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.main_btn_selected));
                myFavoriteUnderline.setBackgroundResource(R.color.white);
                allPicBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.main_btn_unselected));
                allPicUnderline.setBackgroundResource(R.color.main_btn_background);
                getImageListFromDb();
            }
        });
        myFavoriteBtn.setClickable(false);

        // Looked up after the listeners that use it are attached. This works because they run only
        // on later clicks, after `onCreate` has returned.
        myFavoriteEmpty = (TextView) findViewById(R.id.my_favorite_empty);

        // set to show category dialog
        categoryFab = (FloatingActionButton) findViewById(R.id.category_btn);
        categoryDialogBuilder = new AlertDialog.Builder(this);
        // Display labels for the category dialog. This array and `categoryTag` are parallel: both
        // hold 20 entries, and index i in one must match index i in the other.
        final CharSequence categoryItems[] = new CharSequence[]{
                getString(R.string.all_picture), getString(R.string.nature), getString(R.string.sky), getString(R.string.mountain), getString(R.string.sea),
                getString(R.string.tree), getString(R.string.night), getString(R.string.plant), getString(R.string.cloud), getString(R.string.vehicle),
                getString(R.string.person), getString(R.string.flower), getString(R.string.food), getString(R.string.coast), getString(R.string.morning),
                getString(R.string.sunset), getString(R.string.snow), getString(R.string.art), getString(R.string.sunrise), getString(R.string.wildlife)};
        final String categoryTag[] = {"all_picture", "nature", "sky", "mountain", "sea", "tree","night", "plant", "cloud", "vehicle",
                "person", "flower", "food", "coast", "morning", "sunset", "snow", "art", "sunrise", "wildlife"};
        // Picking a different category logs its tag, relabels the all-pictures tab, clears the
        // grid and fetches. `previousChosen` is updated only after `getImageList`; otherwise the
        // two indexes would match and the cached list of the old category would be shown. The FAB
        // and favorites tab stay hidden or disabled until `onImageListBack` restores them.
        categoryDialogBuilder.setSingleChoiceItems(categoryItems, categoryChosen, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                categoryChosen = i;
                if(previousChosen != categoryChosen){
                    MyLog.WriteLog(LOG_CATEGORY_CHOICE,LOG_CATEGORY_FIRST,categoryTag[categoryChosen]);
                    allPicBtn.setText(categoryItems[categoryChosen]);
                    thumbnailStaggeredGridLayoutAdapter.clearInfoList();
                    getImageList(categoryChosen);
                    previousChosen = categoryChosen;
                    categoryFab.setVisibility(View.GONE);
                    myFavoriteBtn.setClickable(false);
                }
                // Closes the dialog after any pick, including a tap on the category already
                // chosen.
                dialogInterface.dismiss();
            }
        });
        // The empty handler still closes the dialog, because `AlertDialog` dismisses itself when a
        // button is pressed.
        categoryDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        categoryDialogBuilder.setTitle(R.string.category_choose);
        categoryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The items are set again on every click, so the checked row reflects the current
                // `categoryChosen`. The builder keeps whatever index it was given when
                // `setSingleChoiceItems` was last called.
                categoryDialogBuilder.setSingleChoiceItems(categoryItems, categoryChosen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        categoryChosen = i;
                        if(previousChosen != categoryChosen){
                            MyLog.WriteLog(LOG_CATEGORY_CHOICE,LOG_CATEGORY_FIRST,categoryTag[categoryChosen]);
                            allPicBtn.setText(categoryItems[categoryChosen]);
                            thumbnailStaggeredGridLayoutAdapter.clearInfoList();
                            getImageList(categoryChosen);
                            previousChosen = categoryChosen;
                            categoryFab.setVisibility(View.GONE);
                            myFavoriteBtn.setClickable(false);
                        }
                        dialogInterface.dismiss();
                    }
                });
                MyLog.WriteLog("action:browse_categories");
                // Each call builds and shows a new dialog from the builder.
                categoryDialogBuilder.show();
            }
        });

        // First fetch, for category 0. `allImageInfoArray` is still null here, so this always
        // starts the task.
        getImageList(categoryChosen);

        //Get SQLite connection to access my favorite images.
        mDbHelper = new MyFavoriteOpenHelper(this);
        // Gets the data repository in write mode
        db = mDbHelper.getWritableDatabase();

        //SET ad view
        moPubView = (MoPubView)findViewById(R.id.adview);
        // Loads a banner into the layout's ad view. It is released in `onDestroy`.
        moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
        moPubView.loadAd();
    }

    /**
     * Callback from `GetImageListAsyncTask`. A null array is treated as a failed fetch: the retry
     * row is shown and the grid and FAB are hidden. Storing the null also ensures the retry will
     * fetch again.
     */
    @Override
    public void onImageListBack(ImageInfo[] imageInfo) {

        mProgress.setVisibility(View.GONE);
        allImageInfoArray = imageInfo;
        if(imageInfo == null){
            retryBtn.setEnabled(true);
            retryLayout.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);

            recyclerView.setVisibility(View.GONE);
            categoryFab.setVisibility(View.GONE);
            return;
        }

        // Appends rather than replaces, so every caller clears the adapter before starting a load.
        // Only a successful load makes the favorites tab clickable.
        thumbnailStaggeredGridLayoutAdapter.appendImageInfoList(imageInfo);
        myFavoriteBtn.setClickable(true);
        recyclerView.setVisibility(View.VISIBLE);
        categoryFab.setVisibility(View.VISIBLE);
    }

    /**
     * For any request or result code, rebuilds the grid from the favorites table.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        thumbnailStaggeredGridLayoutAdapter.clearInfoList();
        getImageListFromDb();
    }

    /**
     * Moves the task to the background instead of finishing, so the activity and its loaded lists
     * survive.
     */
    @Override
    public void onBackPressed() {
        //Press back is the same as press home.
        moveTaskToBack(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in `onStop`, so both ends of each visible period are reported to
        // `CommonLib`.
        CommonLib.updateRateAppCountdownOnStart(this);
    }

    @Override
    protected void onStop() {
        CommonLib.updateRateAppCountdownOnStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An `iaaId` of -1 means none is stored. A stored id is requested once and then reset to
        // -1, so later resumes fall back to `getIaa`.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int iaaId = sp.getInt("iaaId", -1);
        if (iaaId != -1) {
            CommonLib.getIaaWithId(this, iaaId, new CommonLib.CommonLibIAACallback() {
                @Override
                public void onGetIAA(String imagePath, String uriString) {
                    CommonLib.showIaa(MainActivity.this, null, false);
                }
            });
            sp.edit().putInt("iaaId", -1).apply();
        } else {
            CommonLib.getIaa(this, false, null, new CommonLib.CommonLibIAACallback() {
                @Override
                public void onGetIAA(String imagePath, String uriString) {
                    CommonLib.showIaa(MainActivity.this, null, false);
                }
            });
        }

        // While favorites is active, every resume rebuilds the grid from the table's current rows.
        if (nowStatus == 1) {
            thumbnailStaggeredGridLayoutAdapter.clearInfoList();
            getImageListFromDb();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view and the database helper before calling the superclass.
        moPubView.destroy();
        mDbHelper.close();
        super.onDestroy();
    }

    /**
     * Get the image info list; if allImageInfoArray is already loaded for the same category, just show it again.
     */
    private void getImageList(int categoryChosen) {
        // Fetches when nothing is cached or the category changed. For example, on the first launch
        // the array is null, so it fetches. Switching to favorites and back while still on
        // category 0 reuses the array without a fetch. The retry button is disabled while the task
        // runs.
        if(allImageInfoArray == null || previousChosen != categoryChosen){
            retryBtn.setEnabled(false); //when pressed will turn unclickable
            retryLayout.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            new GetImageListAsyncTask(this, categoryChosen).execute();
        }else{
            // No callback follows on the cached path, so the favorites tab is re-enabled here.
            thumbnailStaggeredGridLayoutAdapter.appendImageInfoList(allImageInfoArray);
            myFavoriteBtn.setClickable(true);
        }
    }

    /**
     * Get information of images from local database.
     */
    private void getImageListFromDb(){

        //Columns which will be take out to use
        String[] projection = {MyFavorite.COLUMN_SOURCE, MyFavorite.COLUMN_IMAGE_URL, MyFavorite.COLUMN_AUTHOR_NAME,
                MyFavorite.COLUMN_ID_IN_SOURCE, MyFavorite.COLUMN_THUMBNAIL_URL, MyFavorite.COLUMN_AUTHOR_PORTFOLIO_URL,
                MyFavorite.COLUMN_AUTHOR_PROFILE_IMAGE_URL, MyFavorite.COLUMN_DOWNLOAD_URL};

        // Newest entries first
        String sortOrder =
                MyFavorite._ID + " DESC";

        //Take out record from database
        Cursor cursor = db.query(
                MyFavorite.TABLE_NAME,  // Table name
                projection,            // Columns to be returned
                null,     // Columns for the WHERE clause
                null, // Values for the WHERE clause
                null,                 // don't group the rows
                null,                  // don't filter by row groups
                sortOrder                    // Sort order
        );
        //Start Cursor
        cursor.moveToFirst();

        // The row count sizes the array. An empty table gives a zero-length array and the loop
        // below does not run. Rows are in `_ID` descending order, so index 0 is the newest row.
        int numOfRows = cursor.getCount();
        ImageInfo[] myFavoriteInfoArray = new ImageInfo[numOfRows];
        //Take out the column index
        int sourceNameIndex = cursor.getColumnIndex(MyFavorite.COLUMN_SOURCE);
        // Column indexes are resolved once, outside the loop.
        int imageUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_IMAGE_URL);
        int authorNameIndex = cursor.getColumnIndex(MyFavorite.COLUMN_AUTHOR_NAME);
        int idInSourceUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_ID_IN_SOURCE);
        int thumbnailUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_THUMBNAIL_URL);
        int authorPortfolioUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_AUTHOR_PORTFOLIO_URL);
        int authorProfileImageUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_AUTHOR_PROFILE_IMAGE_URL);
        int downloadUrlIndex = cursor.getColumnIndex(MyFavorite.COLUMN_DOWNLOAD_URL);

        //Move the data in the cursor into ImageInfo
        for (int i=0; i<numOfRows; i++) {
            // Column values are passed in the same order as the projection.
            myFavoriteInfoArray[i] = new ImageInfo(
                    cursor.getString(sourceNameIndex),
                    cursor.getString(imageUrlIndex),
                    cursor.getString(authorNameIndex),
                    cursor.getString(idInSourceUrlIndex),
                    cursor.getString(thumbnailUrlIndex),
                    cursor.getString(authorPortfolioUrlIndex),
                    cursor.getString(authorProfileImageUrlIndex),
                    cursor.getString(downloadUrlIndex)
            );
            // Advances after each read. The loop is bounded by the row count, not by the result of
            // `moveToNext`.
            cursor.moveToNext();
        }
        //Close Cursor
        cursor.close();

        // An empty table shows the empty message instead of grid items. The all-pictures tab hides
        // the message again.
        if(myFavoriteInfoArray.length == 0){
            myFavoriteEmpty.setVisibility(View.VISIBLE);
        }else{
            thumbnailStaggeredGridLayoutAdapter.appendImageInfoList(myFavoriteInfoArray);
        }
        // Re-enables the all-pictures tab, which disabled itself when clicked.
        allPicBtn.setClickable(true);
    }

    /**
     * Delete the target data existing on local database and return the result of deleting, success or failure; when button of removing from favorites is pressed, this method will be called.
     * @param id_in_source the unique identity of a image.
     * @return delete result
     */
    public boolean deleteItemFromDb(String id_in_source){
        // Define 'where' part of query.
        String selection = MyFavorite.COLUMN_ID_IN_SOURCE + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { id_in_source };
        // Issue SQL statement.
        int nums = db.delete(MyFavorite.TABLE_NAME, selection, selectionArgs);

        // True when at least one row matched. `id_in_source` is declared UNIQUE, so at most one
        // row can be deleted.
        return (nums > 0) ? true : false;
    }


}
