/*
 * Shows a node's images as swipeable pages with a row of radio-style dots marking the current
 * page, plus a menu item that saves the current image to the device. setupGallery connects a
 * ViewPager, a GalleryPagerAdapter and a page listener that keeps the dots and the adapter's
 * current position in step. Its flags also let a gallery built with showGalleryWhenClicked open
 * this screen when tapped. Downloading first checks the write-storage permission; if the
 * permission has to be requested, the download waits for onRequestPermissionsResult.
 */
package com.dalvavan.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Files;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.UI.BarzImageView;
import com.dalvavan.android.util.UI.ExtendedViewPager;
import com.dalvavan.android.util.UI.TouchImageView;
import com.dalvavan.android.util.UI.UI;

public class GalleryFragment extends BaseFragment {

    /**
     * Fragment name handed to BaseActivity.startWithFragment when a page is tapped in a gallery
     * set to open the full-screen view.
     */
    private static final String GALLERY_FRAGMENT_NAME = "Gallery";
    /** The image tapped, which the full screen gallery opens on. */
    private static final String POSITION_KEY = "position";

    /**
     * Set when the menu is created and compared with equals in onOptionsItemSelected.
     */
    protected MenuItem imageDownload;

    /**
     * Kept so that a download can ask which image is showing.
     */
    protected GalleryPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.node_gallery, container, false);
        rootView.setBackgroundColor(UI.getMainAppColor());

        // Full-screen flags: taps do not reopen the gallery, images fit the screen, interactive
        // views are used, there is no auto-scroll, and small images are not preferred.
        adapter = setupGallery(getActivity(), rootView, node, false, true, true, false, false);
        // The bundle carries the tapped position that the adapter's click handler stores under
        // POSITION_KEY.
        if (bundle != null) {
            ((ViewPager) rootView.findViewById(R.id.pager)).setCurrentItem(bundle.getInt(POSITION_KEY));
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.image_download, menu);

        imageDownload = menu.findItem(R.id.download_image);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.equals(imageDownload)) {
            // When permission is missing, the click falls through to super and the download waits
            // for the permission result.
            if(checkAndRequestFilePermissions()) {
                downloadCurrentImage();
                return true;
            }
            //otherwise don't return true, since permission prompts have not yet been approved so it's not done yet
        }


        return super.onOptionsItemSelected(item);
    }

    protected void downloadCurrentImage() {

        // Uses the adapter's currentPosition, which activateRadio updates on every page change.
        String imageFilepath = adapter.getCurrentImage();

        Files.downloadFileToDevice(getContext(), imageFilepath);
    }

    protected boolean checkAndRequestFilePermissions() {
        final Activity activity = getActivity();

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Returns false whenever permission is not yet granted, even though a request or
        // explanation is now under way; returns true only when permission is already granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            Runnable okListener;

            //if the user denied before without checking "never ask again", explain first and then ask again
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //after user clicks "OK"
                okListener = new Runnable() {
                    @Override
                    public void run() {
                        // Asks again only after the user taps OK on the explanation dialog.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12345);
                    }
                };
                DialogManager.showOkDialog(activity, R.string.permissions_explanation_write_storage, true, okListener, true, true);



            } else {
                //previously "Never ask again" was selected, or this is the first time asking for permission.
                //nothing to do except ask for permission again
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12345);
            }


            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        int foundIndex = -1;
        // requestCode is not checked; the result is matched by permission name. If the arrays are
        // empty, foundIndex stays -1 and nothing happens.
        for(int i=0;i<=permissions.length-1;i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex >= 0) {
            //if approved, go ahead and download it
            if (grantResults[foundIndex] == PackageManager.PERMISSION_GRANTED) {
                downloadCurrentImage();
            } else {
                Toast.makeText(getActivity(), R.string.unable_to_download_image_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static GalleryPagerAdapter setupGallery(final Context context, ViewGroup rootView, Node node, final boolean showGalleryWhenClicked,final boolean showFullImage,final boolean enableInteraction, boolean autoScroll, final boolean preferSmallImg) {

        final LinearLayout pagerIndicator = (LinearLayout) rootView.findViewById(R.id.pager_indicator);
        final ExtendedViewPager mPager = (ExtendedViewPager) rootView.findViewById(R.id.pager);
        final GalleryPagerAdapter galleryPageAdapter = new GalleryPagerAdapter(context, node, pagerIndicator, showGalleryWhenClicked, showFullImage, enableInteraction, preferSmallImg);
        // Keeps the indicator dots and the adapter's currentPosition in step with the page shown.
        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                galleryPageAdapter.activateRadio(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        if(autoScroll) {
            /**
             * Auto scroll code
             */
            final Handler handler = new Handler();
            // Advances one page every 5000 ms and wraps from the last page to the first; with 3
            // images the order is 0, 1, 2, 0.
            final Runnable update = new Runnable() {
                public void run() {
                    int currentPage = mPager.getCurrentItem();
                    if (currentPage == mPager.getAdapter().getCount() - 1) {
                        currentPage = 0;
                    } else {
                        currentPage = mPager.getCurrentItem();
                        currentPage++;
                    }

                    mPager.setCurrentItem(currentPage, true);

                    // Rescheduling stops once the pager has any tag set, which is the only way
                    // this loop ends.
                    if (mPager.getTag() == null) {
                        handler.postDelayed(this, 5000);
                    }
                }
            };

            handler.postDelayed(update, 5000);

            /**
             * END AUTO SCROLL
             */
        }

        mPager.addOnPageChangeListener(onPageChangeListener);
        mPager.setAdapter(galleryPageAdapter);

        return galleryPageAdapter;


    }


    /**
     * Builds one image view per page on demand, and the page object is the view itself.
     * currentPosition tracks the selected page for getCurrentImage.
     */
    public static class GalleryPagerAdapter extends PagerAdapter {
        private Node node;

        private int currentPosition = 0;

        private Context context;
        private LinearLayout pagerIndicator;
        private boolean showGalleryWhenClicked;
        private boolean showFullImage;
        private boolean enableInteraction;
        private boolean preferSmallImg;

        public GalleryPagerAdapter(Context context, Node node, LinearLayout pagerIndicator, boolean showGalleryWhenClicked,
                                   boolean showFullImage, boolean enableInteraction,  boolean preferSmallImg) {
            this.context = context;
            this.node = node;
            this.pagerIndicator = pagerIndicator;
            this.showGalleryWhenClicked = showGalleryWhenClicked;
            this.showFullImage = showFullImage;
            this.enableInteraction = enableInteraction;
            this.preferSmallImg = preferSmallImg;

            // With zero or one image the dots are hidden, and INVISIBLE keeps their space.
            // Otherwise one dot per image is added and the first is marked selected.
            int numberImages = node.getImages().size();

            if(numberImages<=1) {
                this.pagerIndicator.setVisibility(View.INVISIBLE);
            }
            else {
                for (int i = 0; i < numberImages; i++) {
                    ImageView imageView = new ImageView(context);

                    imageView.setImageResource(R.drawable.radio_button);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // setForegroundTintList exists only from API 23 (M), so older devices show
                    // untinted dots.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        imageView.setForegroundTintList(UI.getColorStateListFromColor(UI.getMainAppColor()));
                    }
                    pagerIndicator.addView(imageView);
                }

                activateRadio(0);
            }
        }

        /**
         * Called from the constructor and on each page change. Only the child at position gets the
         * selected drawable and the rest are reset, so a position past the child count leaves
         * every dot unselected.
         */
        public void activateRadio(int position) {
            this.currentPosition = position;

            for (int i = 0; i < pagerIndicator.getChildCount(); i++) {
                View view = pagerIndicator.getChildAt(i);
                if (view instanceof ImageView) {
                    ImageView child = (ImageView) view;
                    if (position == i) {
                        child.setImageResource(R.drawable.radio_button_selected);
                    } else {
                        child.setImageResource(R.drawable.radio_button);
                    }

                    // When interaction is disabled, the dots get a color filter in the main app
                    // color.
                    if(!enableInteraction) {
                        child.setColorFilter(UI.getMainAppColor());
                    }
                }

            }
        }

        public String getCurrentImage() {
            return node.getImages().get(currentPosition);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView;

            if (this.enableInteraction) {
                imageView = new TouchImageView(this.context);
            } else {
                imageView = new BarzImageView(this.context);
            }

            // Otherwise the view keeps whatever scale type its class sets.
            if (showFullImage) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            if(showGalleryWhenClicked) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posted so that the new screen starts after click handling finishes; the
                        // tapped position goes into the bundle that onCreateView reads.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putInt(POSITION_KEY, position);
                                BaseActivity.startWithFragment(context, GALLERY_FRAGMENT_NAME, node, bundle);
                            }
                        });

                    }
                });
            }
            else {
                //want to prompt user if a link
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lets a tap on an image inside a list row act as a tap on that row. It
                        // looks for an ancestor with the row layout id, passing 5 to
                        // UI.findInParents, and clicks that ancestor if found.
                        View wrapper = UI.findInParents(v, R.id.node_base_listview_style_one_layout, 5);

                        if(wrapper!=null) {
                            wrapper.performClick();
                        }
                    }
                });
            }

            //don't pass any callback listener as it isnt used in this case
            Images.loadCmsImage(this.context, imageView, node.getImages().get(position), null, false, preferSmallImg);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return node.getImages().size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only for the very view returned by instantiateItem.
            return view == object;
        }
    }

}
