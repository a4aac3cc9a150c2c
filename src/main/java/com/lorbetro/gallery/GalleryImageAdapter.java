/*
 * Adapter for a gallery whose pages are pinch-zoomable image views. getView reuses or inflates a
 * page layout, resets its zoom and asks the shared ImageLoader to draw the item's URL into it.
 * buildNewViewHolder wires each new page's zoom control, touch listener and view together.
 * loadHighQualityImage requests a high-resolution load for one position. Loading state, positions
 * and the progress dialog live in fields that the loader and callers read and set.
 */
package com.lorbetro.gallery;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.PinchZoomListener;
import com.lorbetro.R;
import com.lorbetro.controls.CustomGalleryProgressDialog;

import java.util.List;

public class GalleryImageAdapter extends BaseAdapter {

    private static final String LOG_TAG = "Tokyo Fashion: GalleryImageAdapter";

    private Activity mActivity;
    private List<GalleryListImageItem> mListGalleryListImageItems;
    public View mLastHighQualityImageView;

    private boolean mIsLoadingImage = false;
    private CustomGalleryProgressDialog mDialog;
    /**
     * -1 means getView has not built any page yet; getView keeps it at the last position built.
     */
    private int mCurrentPosition = -1;
    private int mSelectedPosition = -1;
    /**
     * Read and written through its accessors; only the loader or callers change it.
     */
    private int mLastHighQualityImageLoadedPosition = 0;
    /**
     * While true, displayLoadingDialog shows nothing even if an image is loading.
     */
    public boolean mLoadingDialogSuppressed = false;

    public ImageLoader mImageLoader;

    // Leaves the adapter uninitialized
    public GalleryImageAdapter(Activity aActivity, String[] highResimageUrls) {
    }

    public GalleryImageAdapter(Activity aActivity, List<GalleryListImageItem> aListGalleryListImageItems) {
        this.mActivity = aActivity;
        this.setListGalleryListImageItems(aListGalleryListImageItems);

        // Built after mActivity is set, since both it and this adapter are passed to the loader.
        mImageLoader = new ImageLoader(this.mActivity, this);
    }

    public boolean getIsLoadingImage() {
        return mIsLoadingImage;
    }

    public void setIsLoadingImage(boolean bool) {
        this.mIsLoadingImage = bool;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int aCurrentPosition) {
        this.mCurrentPosition = aCurrentPosition;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int aSelectedPosition) {
        this.mSelectedPosition = aSelectedPosition;
    }

    public int getLastHighQualityImageLoadedPosition() {
        return mLastHighQualityImageLoadedPosition;
    }

    public void setLastHighQualityImageLoadedPosition(int aLastHighQualityImageLoadedPosition) {
        this.mLastHighQualityImageLoadedPosition = aLastHighQualityImageLoadedPosition;
    }

    @Override
    public int getCount() {
        return getListGalleryListImageItems().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the list entry; getData gives access to the
        // items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<GalleryListImageItem> getData() {
        return this.getListGalleryListImageItems();
    }


    // *******************
    // * Common Getter/Setters
    // *******************
    public List<GalleryListImageItem> getListGalleryListImageItems() {
        return mListGalleryListImageItems;
    }

    public void setListGalleryListImageItems(
        List<GalleryListImageItem> aListGalleryListImageItems) {
        this.mListGalleryListImageItems = aListGalleryListImageItems;
    }

    public void displayLoadingDialog() {
        // Shows the dialog only when the activity is alive, dialogs are not suppressed, a load is
        // flagged and no dialog is already visible, so repeated calls do not stack dialogs.
        if (!mActivity.isFinishing() && !mLoadingDialogSuppressed &&
            this.mIsLoadingImage == true && (mDialog == null || !mDialog.isShowing())) {
            mDialog = CustomGalleryProgressDialog.show(mActivity, null, null, true);
        }
    }

    public void hideLoadingDialog() {
        if (this.mDialog != null && this.mDialog.isShowing()) {
            mDialog.dismiss();
            Log.i(LOG_TAG, "GalleryImageAdapter > hideLoadingDialog");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Track the position of the view being built
        if (position != mCurrentPosition) {
            this.mCurrentPosition = position;
        }

        GalleryViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the gallery attaches the returned view itself.
            convertView = LayoutInflater.from(mActivity).inflate(
                R.layout.image_interactive, null);
            holder = buildNewViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }

        // A recycled page keeps its previous zoom and pan, so it is reset without animation before
        // a new image is drawn.
        resetZoomState(holder.mZoomControl, false);

        // Works on a copy of the list entry, so the URL and resolution flag read below come from
        // one snapshot.
        GalleryListImageItem galleryListImageItem = new GalleryListImageItem(this.getListGalleryListImageItems().get(position));
        // The view's tag records which URL it is meant to show, since a recycled view may have
        // been tagged with an earlier page's URL.
        holder.mZoomView.setTag(galleryListImageItem.getImageUrl());

        mImageLoader.displayImage(
            galleryListImageItem.getImageUrl(),
            holder.mZoomView,
            galleryListImageItem.getIsHighResolutionImage(),
            position);
        return convertView;
    }

    private GalleryViewHolder buildNewViewHolder(View convertView) {
        GalleryViewHolder holder = new GalleryViewHolder();
        holder.mZoomControl = new DynamicZoomControl();
        holder.mPinchZoomListener = new PinchZoomListener(mActivity);
        holder.mPinchZoomListener.setZoomControl(holder.mZoomControl);
        holder.mZoomView = (ImageZoomView) convertView.findViewById(R.id.zoomview);
        // The view and control share one zoom state, and the control gets the view's aspect
        // quotient. Touches go to the pinch listener, which drives that control.
        holder.mZoomView.setZoomState(holder.mZoomControl.getZoomState());
        holder.mZoomControl.setImageZoomView(holder.mZoomView);
        holder.mZoomControl.setAspectQuotient(holder.mZoomView.getAspectQuotient());
        holder.mZoomView.setOnTouchListener(holder.mPinchZoomListener);
        return holder;
    }

    public void loadHighQualityImage(View zoomedView, int position) {
        // Get the view holder, building a new view if none is given
        GalleryViewHolder holder;
        // With no view given, a fresh detached page is inflated, so the loader draws into a view
        // that is not on screen.
        if ((zoomedView) == null) {
            zoomedView = LayoutInflater.from(mActivity).inflate(
                R.layout.image_interactive, null);
            holder = buildNewViewHolder(zoomedView);
            zoomedView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) zoomedView.getTag();
        }

        GalleryListImageItem galleryListImageItem =
            this.getListGalleryListImageItems().get(position);
        String imageUrlString = galleryListImageItem.getImageUrl();

        // load the image
        mImageLoader.displayHighResolutionImage(imageUrlString, holder.mZoomView, position);
    }

    public void resetGalleryDialog() {
        if (this.mDialog != null && this.mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Clears the loading flag as well, so a later displayLoadingDialog does nothing until a
        // new load sets it.
        this.mIsLoadingImage = false;
    }

    private void resetZoomState(DynamicZoomControl zoomControlToReset, boolean animate) {
        zoomControlToReset.resetZoom(animate);
    }

    @SuppressWarnings("unused")
    public static class GalleryListImageItem {
        private String mImageURL;
        private boolean mIsHighResolutionImage = false;
        private boolean mIsLandscape = false;

        /**
         * Copies all three fields of another item.
         */
        public GalleryListImageItem(GalleryListImageItem aCopy) {
            this.mImageURL = aCopy.getImageUrl();
            this.mIsHighResolutionImage = aCopy.getIsHighResolutionImage();
            this.mIsLandscape = aCopy.getIsLandscape();
        }

        public GalleryListImageItem(String aImageURL) {
            this.mImageURL = aImageURL;
        }

        public GalleryListImageItem(String aImageURL, boolean aIsHighResolutionImage) {
            this.mImageURL = aImageURL;
            this.mIsHighResolutionImage = aIsHighResolutionImage;
        }

        public GalleryListImageItem(String aImageURL, boolean aIsHighResolutionImage, boolean aIsLandscape) {
            this.mImageURL = aImageURL;
            this.mIsHighResolutionImage = aIsHighResolutionImage;
            this.mIsLandscape = aIsLandscape;
        }

        public void setImageURL(String aImageURL) {
            this.mImageURL = aImageURL;
        }

        public String getImageUrl() {
            return this.mImageURL;
        }

        public void setIsHighResolutionImage(boolean aIsHighResolutionImage) {
            this.mIsHighResolutionImage = aIsHighResolutionImage;
        }

        public boolean getIsHighResolutionImage() {
            return this.mIsHighResolutionImage;
        }

        public void setIsLandscape(boolean aIsLandscape) {
            this.mIsLandscape = aIsLandscape;
        }

        public boolean getIsLandscape() {
            return this.mIsLandscape;
        }
    }

    /**
     * Stored as the page view's tag, so a recycled page reuses its zoom control, view and listener
     * without looking them up again.
     */
    public static class GalleryViewHolder {
        public DynamicZoomControl mZoomControl;
        public ImageZoomView mZoomView;
        public PinchZoomListener mPinchZoomListener;
    }
}
