/*
 * Shows a full-screen tappable image whose hotspots come from a second "link map" image made of
 * flat colors. onCreateView asks the node for both filenames, sized to the screen, and starts
 * loading both images. Each CustomPageImageCallbackListener resizes its image, updates the shared
 * counters and calls checkImageStatus. That method waits for both callbacks, then either enables
 * touch or falls back to showing the node as a category. On touch-up, onTouch scales the tap into
 * link-map pixels, matches the pixel's color against colorList, and uses the color's index to pick
 * a node ID from the node's pipe-separated contents.
 */
package com.dalvavan.android.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.CustomPageNode;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Files;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.squareup.picasso.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomPageFragment extends BaseFragment implements View.OnTouchListener {


    protected ImageView foregroundImageView;

    /**
     * Used to store the actual color mapping bitmap, so that when a click occurs the proper color
     * can be found for the x,y coordinate
     */
    protected Bitmap linkMapBitmap;

    /**
     * Never added to a layout; it only receives the loaded link map so checkImageStatus can read
     * its bitmap.
     */
    protected ImageView linkmapImageView;

    /**
     * Set just before both loads start and used only for the load-duration log.
     */
    private long startTime;

    /**
     * One foreground image plus one link map; both counters are compared against this value.
     */
    protected final int totalImages = 2;
    /**
     * Counts only callbacks that produced a usable resized bitmap.
     */
    protected final AtomicInteger loadedImages = new AtomicInteger(0);
    /**
     * Counts every finished callback, success or error, so reaching totalImages means no load is
     * still pending.
     */
    protected final AtomicInteger imageCallbacks = new AtomicInteger(0);

    /**
     * Keys passed to getCustomScreenImageData, together with the screen size, to choose which of
     * the two images to fetch.
     */
    public static final String UI_IMAGE = "image";
    public static final String UI_MAP = "map";

    /**
     * Loads the foreground image and the color link map. Once both are loaded, taps on the
     * foreground image are mapped onto the link map and the color at that point selects the node to open.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        foregroundImageView = (ImageView) inflater.inflate(R.layout.node_custompage, container, false);
        linkmapImageView = new ImageView(getActivity());


        int screenWidth = UI.getScreenWidth(activity);
        int screenHeight = UI.getScreenHeight(activity);

        final String foregroundImageFilename = ((CustomPageNode)node).getCustomScreenImageData(UI_IMAGE, screenWidth, screenHeight);
        final String linkMapImageFilename = ((CustomPageNode) node).getCustomScreenImageData(UI_MAP, screenWidth, screenHeight);

        // If either filename is missing the page cannot work, so the node is reopened as a
        // category and no view is returned.
        if(Strings.isEmpty(foregroundImageFilename) || Strings.isEmpty(linkMapImageFilename)) {
            displayNodeAsCategory();
            return null;
        }

        L.p("Loading foregroundImageFilename: " + foregroundImageFilename);
        L.p("Loading linkMapImageFilename: " + linkMapImageFilename);

        Callback foregroundImageCallbackListener = new CustomPageImageCallbackListener(foregroundImageFilename, foregroundImageView);
        Callback linkmapImageCallbackListener = new CustomPageImageCallbackListener(linkMapImageFilename, linkmapImageView);

        startTime = System.currentTimeMillis();

        Images.loadCmsImage(getActivity(), foregroundImageView, foregroundImageFilename, foregroundImageCallbackListener, false, false);
        Images.loadCmsImage(getActivity(), linkmapImageView, linkMapImageFilename, linkmapImageCallbackListener, false, false);

        return foregroundImageView;

    }

    /**
     * Clears dialogs first so none outlives this screen, changes the node's type in place to
     * "category", reopens it through BaseActivity and finishes the current activity.
     */
    private void displayNodeAsCategory() {
        L.p("Error loading one or more images. Will display as category.");
        DialogManager.removeAllDialogs();
        node.setType("category");
        BaseActivity.startWithNode(getActivity(), node, false);
        getActivity().finish();
    }


    /**
     * Will be called when the drawable image is loaded (success or fail)
     */
    protected void checkImageStatus() {
        L.p("In checkImageStatus, imageCallbacks:" + imageCallbacks + ", loadedImages: " + loadedImages);
        // Earlier calls only log; nothing happens until both callbacks have reported. The listener
        // is told with code 4 whatever the outcome.
        if (imageCallbacks.get() >= totalImages) {
            if (mListener != null) {
                mListener.onFragmentInteraction(4, null);
            }

            // The touch listener is attached only here, after linkMapBitmap has been read from the
            // link map view.
            if (loadedImages.get() >= totalImages) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) linkmapImageView.getDrawable();

                if (bitmapDrawable != null) {
                    linkMapBitmap = bitmapDrawable.getBitmap();
                }

                foregroundImageView.setOnTouchListener(CustomPageFragment.this);
                DialogManager.removeAllDialogs();

                L.p("BarZ timing: Duration of custom page image load: " + (System.currentTimeMillis() - startTime));

            } else {
                // At least one callback ended in error, so the page falls back to the category
                // view.
                displayNodeAsCategory();
            }
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN is what makes Android deliver the following ACTION_UP to
        // this listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            float x = event.getX();
            float y = event.getY();

            float pageXres = foregroundImageView.getWidth();
            float pageYres = foregroundImageView.getHeight();

            int bitmapXres = linkMapBitmap.getWidth();
            int bitmapYres = linkMapBitmap.getHeight();

            // The mapping is proportional, so the link map may have a different resolution from
            // the view. For example, with the view 1080 wide and the bitmap 540 wide, a tap at
            // x=810 gives 540*(810/1080)=405.
            int bitmapX = (int) (bitmapXres * (x / pageXres));
            int bitmapY = (int) (bitmapYres * (y / pageYres));

            // Rejects taps that map outside the bitmap; for example, x equal to the view width
            // gives bitmapX == bitmapXres.
            if( bitmapX < 0 || bitmapY < 0 || bitmapX >= bitmapXres || bitmapY >= bitmapYres ) {
                return false;
            }

            int pixel = linkMapBitmap.getPixel(bitmapX, bitmapY);

            //drop the alpha prefix, e.g. FF00FF00 -> 00FF00
            String hexColor = null;

            try {
                hexColor = Integer.toHexString(pixel).substring(2).toUpperCase();
            }
            catch (StringIndexOutOfBoundsException exception) {
                //index "2" may not be exist in the string sometimes if the color value is transparent
                //in that case, hexColor should remain null
            }

            L.p("In onTouch, hexColor is " + hexColor);
            // The color's position in colorList is the index into the contents list. For example,
            // yellow "FFFF00" is index 2, so contents "97|81|44|104" selects 44.
            if (hexColor != null && colorList.contains(hexColor)) {
                int colorIndex = colorList.indexOf(hexColor);

                // Re-reads the node from NodeCache by its ID and uses the first match for the
                // contents; if there is no match, the current node is kept.
                ArrayList<Node> nodes = NodeCache.getNodesUsingNid(node.getNodeId());
                if (nodes.size() > 0) {
                    node = nodes.get(0);
                }

                String contents = node.getValue(NodeKeys.NODE_KEY.CONTENTS);
                if (Strings.isEmpty(contents)) {
                    return false;
                }

                //now we have the contents (97|81|44|104|73 etc.
                //split contents by |, and look at content at index colorIndex
                String[] values = contents.split("\\|");
                try {
                    // A non-numeric entry, or a colorIndex past the end of values, throws here and
                    // is caught below; the tap is still consumed, with no navigation.
                    int nid = Integer.valueOf(values[colorIndex]);
                    ArrayList<Node> nodesForNid = NodeCache.getNodesUsingNid(nid);
                    if (nodesForNid.size() > 0) {
                        Node linkedNode = nodesForNid.get(0);
                        // Link nodes run their own selection action, posted to the view's queue.
                        // Any other node type, or an ID not in the cache, is opened as a new
                        // activity by ID.
                        if (linkedNode instanceof LinkNode) {
                            final Runnable doWhenSelected = linkedNode.doWhenSelected(getContext());
                            v.post(doWhenSelected);
                            return true;
                        }
                    }

                    L.p("Going to open node with NID: " + nid);
                    BaseActivity.startWithNodeId(getActivity(), nid, false);
                } catch (Exception ex) {
                    L.p("Error parsing node ID in map! colorIndex: " + colorIndex);
                }

                return true;
            } else {
                L.p("Color not found in list!");
            }
        }

        return false;
    }

    /**
     * Order matters: each color's index selects the matching contents entry, so inserting or
     * reordering colors changes which node every hotspot opens. Entries are six uppercase hex
     * digits with no alpha, matching the form built in onTouch.
     */
    final List<String> colorList = Arrays.asList(
            "FF0000", /* Red */
            "FF8800", /* Orange */
            "FFFF00", /* Yellow */
            "00FF00", /* Lime */
            "00FF88", /* Green lime */
            "00FFFF", /* Cyan */
            "0000FF", /* Blue */
            "8800FF", /* Purple */
            "FF00FF", /* Magenta */
            "000000", /* Black */
            "888888", /* Grey */
            "884400", /* Brown */
            "0088FF", /* Azure blue */
            "880088", /* Dark magenta */
            "008888", /* Teal */
            "888800", /* Mustard */
            "440000", /* Dark red */
            "004400", /* Dark green */
            "000044", /* Dark blue */
            "FF0044" /* Ruby red */
    );


    /**
     * One instance per image; both share the fragment's counters, so both report to the same
     * checkImageStatus.
     */
    public class CustomPageImageCallbackListener implements Callback {

        private final ImageView imageView;
        private final String filepath;

        CustomPageImageCallbackListener(String filepath, ImageView imageView) {

            this.filepath = filepath;
            this.imageView = imageView;

        }

        @Override
        public void onSuccess() {
            Bitmap resizedImage;

            try {
                // A null result or an OutOfMemoryError during resizing is treated as a load error.
                resizedImage = Images.resizeAndCropToCoverScreen(getContext(), imageView);
            }
            catch(OutOfMemoryError err) {
                L.p("OutOfMemoryError when processing custom screen image");
                resizedImage=null;
            }

            if(resizedImage==null) {
                // Delegating to onError counts this callback once and leaves loadedImages
                // unchanged, which steers checkImageStatus to the category fallback.
                onError();
                return;
            }

            // Both counters go up before checkImageStatus, so the callback that finishes last sees
            // the final totals.
            imageCallbacks.incrementAndGet();

            loadedImages.incrementAndGet();


            imageView.setImageBitmap(resizedImage);
            L.p("onSuccess called for file " + this.filepath);

            try {
                // Hands the resized bitmap to Files.storeFile under the original filename; a write
                // failure is only printed and does not affect the page.
                Files.storeFile(getContext(), resizedImage, this.filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            checkImageStatus();
        }

        @Override
        public void onError() {
            imageCallbacks.incrementAndGet();
            L.p("onError called for file " + this.filepath);
            checkImageStatus();
        }
    }
}
