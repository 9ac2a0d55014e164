/*
 * A list of image variants, serialised with Gson over exposed fields, that picks the variant best
 * matching a requested size, aspect ratio and type. When a height is given, getOptimalImageSpec
 * first narrows the variants by aspect ratio, then sorts the candidates and chooses one by width.
 * The URL and key getters build on it, writing width and height into templated URLs. Sorting also
 * removes unusable entries, and it is cached against the list's modCount, so it repeats only after
 * the list changes.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

    /**
     * Value of modCount at the last prune and sort; -1 makes sure the first ensureSort runs.
     */
    private int sortModCount = -1;
    private static final String TAG = "ImageSet";
    /**
     * Aspect ratios are rounded to this step and compared within it; for example, 1.78 rounds to
     * 1.8.
     */
    private static final float TOLERANCE = 0.1f;
    /**
     * Passed as targetWidth to mean the display's pixel width.
     */
    public static final int TARGET_WIDTH_SCREEN = -1;
    public static final int MAX_WIDTH_ON_CELL_CONNECTION = 640;

    public static class ImageSpec implements Comparable<ImageSpec> {
        @Expose
        public String color;

        @Expose
        public URL url;
        @Expose
        public int width;
        @Expose
        public int height;
        @Expose
        public boolean templated;
        @Expose
        @SerializedName("type")
        public String imageType;
        @Expose
        public float aspectRatio;
        @Expose
        @SerializedName("assetKey")
        public String imageCacheKey;

        /**
         * Returns 1 when other is null or templated; otherwise orders by the sum of the width and
         * height differences, e.g. 300x200 against 200x400 gives 100 + (-200) = -100.
         */
        @Override
        public int compareTo(ImageSpec other) {
            if (other == null || other.templated) {
                return 1;
            } else {
                return (width - other.width) + (height - other.height);
            }
        }
    }

    /**
     * Returns null for a null or invalid resource set; otherwise a one-entry set holding only the
     * URL for the given type, with width 0.
     */
    public static ImageSet CreateFromLegacyResourceSet(ImageResourceSet resourceSet, ImageResourceSet.ImageResourceType resourceType) {
        ImageSet imageSet = null;
        if (resourceSet != null && resourceSet.isValid()) {
            imageSet = new ImageSet();
            ImageSpec imageSpec = new ImageSpec();
            imageSpec.url = resourceSet.getUrl(resourceType);
            imageSet.add(imageSpec);
        }

        return imageSet;
    }

    /**
     * Removes entries that have no cache key, URL or colour, and non-templated entries with
     * negative width, then sorts. The count is recorded after both steps, so neither the removals
     * nor the sort cause another pass.
     */
    private void ensureSort() {
        if (sortModCount != modCount) {
            Iterator<ImageSpec> iterator = iterator();
            while (iterator.hasNext()) {
                ImageSpec spec = iterator.next();
                if ((spec.imageCacheKey == null && spec.url == null && spec.color == null) || (spec.width < 0 && !spec.templated)) {
                    iterator.remove();
                }
            }
            Collections.sort(this);
            sortModCount = modCount;
        }
    }

    public static ImageSet fromJson(String json) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, ImageSet.class);
    }

    /**
     * Ignores a null URL and one whose string form fails hasText; height is left at 0.
     */
    public void addItem(URL url, int width, String color) {
        if (url != null && StringUtil.hasText(url.toString())) {
            ImageSet.ImageSpec spec = new ImageSpec();
            spec.url = url;
            spec.width = width;
            spec.color = color;
            add(spec);
        }
    }

    public ImageSet.ImageSpec getOptimalImageSpec(int targetWidth, int targetHeight, String type) {
        if (targetWidth == TARGET_WIDTH_SCREEN) {
            targetWidth = DeviceUtil.getDisplayMetrics().widthPixels;
        }

        // Candidates with the closest aspect ratio; when no height is given it stays empty, and
        // the width pass then uses the whole set.
        ImageSet validImages = new ImageSet();

        if (targetHeight > 0) {
            //round the aspect ratio to 1 decimal point
            float targetAspectRatio = Math.round(((float)targetWidth / targetHeight) / TOLERANCE) * TOLERANCE;
            float closestAspectRatioDelta = Float.MAX_VALUE;
            for (ImageSpec thisSpec : this) {
                URL url = thisSpec.url;
                int width = thisSpec.width;
                int height = thisSpec.height;
                float aspectRatio = thisSpec.aspectRatio;
                // Real dimensions override the stored aspectRatio; specs with no URL or no
                // positive ratio are skipped.
                if (width > 0 && height > 0) {
                    aspectRatio = (float)width / (float)height;
                }
                boolean isTemplated = thisSpec.templated;
                String thisType = thisSpec.imageType;
                if (url != null && aspectRatio > 0) {
                    float specAspectRatio = Math.round(aspectRatio / TOLERANCE) * TOLERANCE;
                    float delta = Math.abs(specAspectRatio - targetAspectRatio);
                    // A ratio closer by more than the tolerance restarts the candidate list;
                    // ratios within the tolerance of the best so far are kept alongside it.
                    if (delta < closestAspectRatioDelta && (Math.abs(delta - closestAspectRatioDelta) > TOLERANCE)) {
                        validImages.clear();
                        closestAspectRatioDelta = delta;
                    }
                    if (Math.abs(delta - closestAspectRatioDelta) <= TOLERANCE) {
                        if (FormatUtil.equalsSafe(type, thisType)) {
                            // A matching templated spec can be rendered at any size, so it becomes
                            // the only candidate and the scan stops.
                            if (isTemplated) {
                                validImages.clear();
                                validImages.add(thisSpec);
                                break;
                            }
                            validImages.add(thisSpec);
                        }
                    }
                }
            }
        }

        ImageSpec imageSpec = null;
        // Sorts either the candidate list or this set itself; in the latter case this list is
        // pruned in place.
        ImageSet sortedImages = validImages.isEmpty() ? this : validImages;
        sortedImages.ensureSort();

        ImageSpec smallestSpec = null;
        ImageSpec largestSpec = null;
        // Walking in sorted order, smallestSpec ends as the last spec of the matching type that is
        // narrower than the target, and largestSpec as the first one at least as wide.
        for (int i = 0; i < sortedImages.size(); i++) {
            ImageSpec spec = sortedImages.get(i);
            if (FormatUtil.equalsSafe(type, spec.imageType)) {
                if (spec.width < targetWidth) {
                    smallestSpec = spec;
                } else if (spec.width >= targetWidth) {
                    largestSpec = spec;
                    break;
                }
            }
        }

        // Integer division. The larger image is taken while it is under five times the target
        // width, e.g. a target of 400 accepts widths 400 to 1999 (1999/400 = 4). Otherwise a
        // smaller image is taken while its width is more than a third of the target, e.g. width
        // 150 gives 400/150 = 2.
        if (largestSpec != null && largestSpec.width / targetWidth <= 4) {
            imageSpec = largestSpec;
        } else if (smallestSpec != null && targetWidth / Math.max(smallestSpec.width, 1) <= 2) {
            imageSpec = smallestSpec;
        } else if (largestSpec != null) {
            imageSpec = largestSpec;
        } else {
            imageSpec = smallestSpec;
        }

        return imageSpec;
    }

    public String getOptimalKey(int targetWidth, int targetHeight, String type) {
        ImageSpec optimal = getOptimalImageSpec(targetWidth, targetHeight, type);
        return optimal != null ? optimal.imageCacheKey : null;
    }

    public URL getOptimalUrl(int targetWidth, int targetHeight, String type) {
        return StringUtil.parseUrl(TAG, getOptimalUrlString(targetWidth, targetHeight, type));
    }

    /**
     * For a templated spec, the requested width and height are written into the URL as decimal
     * numbers; an untemplated URL is returned unchanged.
     */
    public String getOptimalUrlString(int targetWidth, int targetHeight, String type) {
        ImageSpec optimal = getOptimalImageSpec(targetWidth, targetHeight, type);
        if (optimal != null && optimal.url != null) {
            String optimalUrlStr = optimal.url.toString();
            if (optimal.templated) {
                optimalUrlStr = optimalUrlStr.replace("{width}", String.format(Locale.US, "%d", targetWidth));
                optimalUrlStr = optimalUrlStr.replace("{height}", String.format(Locale.US, "%d", targetHeight));
            }
            return optimalUrlStr;
        }

        return null;
    }

    public String toJson(){
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }
}
