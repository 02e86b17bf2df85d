/*
 * Shows image thumbnails as square cards in a RecyclerView, each half the screen width, and opens
 * a detail screen when one is tapped. Callers fill or empty imageInfoList through
 * appendImageInfoList and clearInfoList. onBindViewHolder starts a Glide load for the item and
 * stores its ImageInfo as a tag on the item view. The click listener reads that tag back. If a
 * bitmap is showing, the listener hands it to MainApplication and starts the detail activity. If
 * not, it opens a dialog that can retry the load and, in favorite mode, delete the entry through
 * MainActivity.
 */
package com.synelix.wallpaper.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.synelix.wallpaper.ImageInfo;
import com.synelix.wallpaper.MainActivity;
import com.synelix.wallpaper.MainApplication;
import com.synelix.wallpaper.R;
import com.synelix.wallpaper.ViewWallpaperDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailStaggeredGridLayoutAdapter extends RecyclerView.Adapter
        <ThumbnailStaggeredGridLayoutAdapter.ViewHolder>{

    /**
     * Package-private list backing every adapter position: binding, getItemCount and the dialog's
     * delete path all index into it.
     */
    List<ImageInfo> imageInfoList = new ArrayList<>();
    private Context mContext;
    /**
     * Half the display width in pixels, used for both width and height: a 1080-pixel-wide screen
     * gives 540 by 540 cards.
     */
    private final int thumbnailWidth;
    /**
     * Picks the reload dialog's positive button: delete in favorite mode, cancel otherwise.
     */
    private boolean favoriteMode;

    
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView wallpaperThumbnailImageView;
        public ProgressBar reloadProgressBar;

        /**
         * True only when the image view holds a drawable whose bitmap is non-null. The cast
         * requires any drawable set on this view to be a BitmapDrawable.
         */
        private boolean isImageLoadSuccess() {

            return wallpaperThumbnailImageView != null
                && wallpaperThumbnailImageView.getDrawable() != null
                && ((BitmapDrawable)wallpaperThumbnailImageView.getDrawable()).getBitmap() != null;

        }

        /**
         * Each holder gets one click listener for its whole life. The listener reads the ImageInfo
         * from the tag when the click happens, so it always acts on whatever item the holder is
         * bound to at that moment.
         */
        public ViewHolder(final View itemView) {
            super(itemView);

            wallpaperThumbnailImageView = (ImageView)itemView.findViewById(R.id.thumbnailCardImageView);
            reloadProgressBar = (ProgressBar)itemView.findViewById(R.id.thumbnailProgressBar);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent viewDetailIntent = new Intent(view.getContext(),
                                                         ViewWallpaperDetailActivity.class);
                    Bundle mBundle = new Bundle();
                    // The tag is set in onBindViewHolder under the R.string.app_name id, which
                    // serves only as a unique tag key.
                    ImageInfo mInfo = (ImageInfo)view.getTag(R.string.app_name);
                    mBundle.putSerializable(MainActivity.IMAGE_INFO_KEY, mInfo);
                    viewDetailIntent.putExtras(mBundle);

                    if (isImageLoadSuccess()) {
                        // The Intent carries only the serialized ImageInfo, so the bitmap is
                        // passed through MainApplication, and this must happen before the activity
                        // starts.
                        MainApplication.setThumbnailBitmap(
                            ((BitmapDrawable)wallpaperThumbnailImageView.getDrawable()).getBitmap()
                        );
                        view.getContext().startActivity(viewDetailIntent);
                    } else {
                        // Reached when the thumbnail failed to load or has not finished loading,
                        // because onBindViewHolder clears the image first.
                        showReloadDialog(mInfo.getIdInSourceUrl(), mInfo);
                    }

                }
            });
        }

        private void showReloadDialog(final String id_in_source, final ImageInfo myInfo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getString(R.string.imageUnavailable));

            if (favoriteMode) {
                builder.setPositiveButton(mContext.getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // In favorite mode mContext must be a MainActivity for this cast. The list
                        // changes only when the database delete reports success.
                        boolean result = ((MainActivity)mContext).deleteItemFromDb(id_in_source);

                        if (result) {
                            // visually remove this element
                            for (int pos = 0; pos < imageInfoList.size(); ++pos) {
                                if (imageInfoList.get(pos).getIdInSourceUrl().equals(id_in_source)) {
                                    imageInfoList.remove(pos);
                                    notifyItemRemoved(pos);
                                    break;
                                }
                            }
                        }
                    }
                });

            } else {
                // A null listener means the button just closes the dialog.
                builder.setPositiveButton(mContext.getString(R.string.cancel), null);
            }

            builder.setNegativeButton(mContext.getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            reloadProgressBar.setVisibility(View.VISIBLE);
                            // Loads into a SimpleTarget rather than the image view so the result
                            // can be checked against the holder's current tag before it is shown.
                            Glide.with(mContext)
                                    .load(myInfo.getThumbnailUrl())
                                    .asBitmap()
                                    .fitCenter()
                                    .animate(fadeInAnimationObject)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                            // A holder rebound to another item meanwhile keeps that item's image.
                                            if (itemView.getTag(R.string.app_name) == myInfo) {
                                                wallpaperThumbnailImageView.setImageBitmap(bitmap);
                                            }
                                            // The spinner is hidden whether or not the bitmap was
                                            // applied.
                                            reloadProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoadFailed(final Exception e,
                                                                 final Drawable errorDrawable) {
                                            // On failure the image stays empty, so the next tap
                                            // opens this dialog again.
                                            reloadProgressBar.setVisibility(View.GONE);
                                        }
                                        
                                    });
                        }
            });

            builder.show();
        }

    }


    public ThumbnailStaggeredGridLayoutAdapter(Activity activity) {
        mContext = activity;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Integer division, so an odd width such as 1081 also gives 540.
        thumbnailWidth = displaymetrics.widthPixels / 2;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View thumbnailCardView = inflater.inflate(R.layout.item_thumbnail_card_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(thumbnailCardView);


        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageInfo imageInfo = imageInfoList.get(position);

        // Clearing the image stops a recycled holder from showing the previous item while the new
        // load runs. It also keeps isImageLoadSuccess false until that load finishes.
        holder.wallpaperThumbnailImageView.setImageDrawable(null);
        // These params only take effect if the image view's parent in the card layout is a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                thumbnailWidth, thumbnailWidth);
        holder.wallpaperThumbnailImageView.setLayoutParams(layoutParams);

        // Loading into the ImageView lets Glide cancel any earlier request still targeting this
        // recycled view.
        Glide.with(holder.wallpaperThumbnailImageView.getContext())
                .load(imageInfo.getThumbnailUrl())
                .asBitmap()
                .fitCenter()
                .animate(fadeInAnimationObject)
                .into(holder.wallpaperThumbnailImageView);

        // the bound ImageInfo is kept on the item view for the click handler
        holder.itemView.setTag(R.string.app_name, imageInfo);

    }

    @Override
    public int getItemCount() {
        return imageInfoList.size();
    }

    /**
     * The id equals the position, so an item's id changes when items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Shared by both load paths. It sets alpha to 0 first so the view does not flash fully
     * visible, then fades it to 1 over 500 ms.
     */
    ViewPropertyAnimation.Animator fadeInAnimationObject = new ViewPropertyAnimation.Animator() {
        @Override
        public void animate(View view) {
            view.setAlpha(0f);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            fadeAnim.setDuration(500);
            fadeAnim.start();
        }
    };

    /**
     * A null array is ignored. Otherwise items go on the end and the whole set is refreshed, even
     * when the array is empty.
     */
    public void appendImageInfoList(ImageInfo[] argImageInfolist){
        if (argImageInfolist == null) {
            return;
        }
    
        for (int i = 0; i < argImageInfolist.length; ++i) {
            imageInfoList.add(argImageInfolist[i]);
        }
        this.notifyDataSetChanged();
    }

    public void clearInfoList() {
        if (imageInfoList != null) {
            imageInfoList.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Affects only dialogs opened after the call.
     */
    public void setFavoriteMode(boolean state) {
        favoriteMode = state;
    }
}
