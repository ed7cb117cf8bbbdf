// Stand-in for GPUImage's sample GPUImageFilterTools (not in the served library): served GPUImage filters, with names and plain colour samples.
package jp.co.cyberagent.android.gpuimage.tools;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

public class GPUImageFilterTools {

    /**
     * The sample's FilterType names dozens of filters, and the sample can tune some of them
     * afterwards; only these six exist here, with nothing to tune them.
     */
    public enum FilterType { NORMAL, CONTRAST, EMBOSS, PIXELATION, POSTERIZE, VIGNETTE }

    /**
     * Names, types and samples at the same index. A sample is a framework colour, which an
     * ImageView shows as a solid fill.
     */
    public static final FilterList filters = new FilterList();

    static {
        filters.add("Normal", FilterType.NORMAL, android.R.color.darker_gray);
        filters.add("Contrast", FilterType.CONTRAST, android.R.color.holo_blue_dark);
        filters.add("Emboss", FilterType.EMBOSS, android.R.color.holo_purple);
        filters.add("Pixelation", FilterType.PIXELATION, android.R.color.holo_green_dark);
        filters.add("Posterize", FilterType.POSTERIZE, android.R.color.holo_orange_dark);
        filters.add("Vignette", FilterType.VIGNETTE, android.R.color.black);
    }

    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case PIXELATION:
                return new GPUImagePixelationFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case VIGNETTE:
                return new GPUImageVignetteFilter();
            default:
                return new GPUImageFilter();
        }
    }

    public static class FilterList {
        private final List<String> names = new ArrayList<>();
        private final List<FilterType> filters = new ArrayList<>();
        /**
         * The sample's FilterList keeps only names and types; these colour samples belong to this
         * stub, and each is read at the same index as its name.
         */
        private final List<Integer> sampleResIds = new ArrayList<>();

        private void add(String name, FilterType filter, int sampleResId) {
            names.add(name);
            filters.add(filter);
            sampleResIds.add(sampleResId);
        }

        public List<String> getNames() {
            return names;
        }

        public List<FilterType> getFilters() {
            return filters;
        }

        public List<Integer> getSampleResIds() {
            return sampleResIds;
        }
    }
}
