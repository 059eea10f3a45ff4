/*
 * Fixed table of frame resources: an array of FrameItems and a list of demo drawable ids. Both are
 * plain constants with no logic between them; the array is built once when the class loads.
 */
package app.ui.frame.catalog;

import bigolive.filters.R;

import app.ui.frame.FrameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static data; callers read FRAMES directly or call getDemoFrameIds.
 */
public class FrameCatalog {

    /**
     * 51 entries in order: index 0 shows the no_pattern_frame thumbnail while reusing
     * frame_filters_for_selfie_01 as its frame and mask, and indexes 1 to 50 use
     * frame_filters_for_selfie_NN for frame, mask and thumbnail alike, so an entry's index equals
     * its number. Every ratioX and ratioY is 0. The array reference is final, but its slots and
     * the FrameItem fields are not, so a change made through any reference is seen wherever FRAMES
     * is read.
     */
    public static final FrameItem[] FRAMES = new FrameItem[]{
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_01, R.drawable.frame_filters_for_selfie_01, R.drawable.no_pattern_frame),//no frame
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_01, R.drawable.frame_filters_for_selfie_01, R.drawable.frame_filters_for_selfie_01),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_02, R.drawable.frame_filters_for_selfie_02, R.drawable.frame_filters_for_selfie_02),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_03, R.drawable.frame_filters_for_selfie_03, R.drawable.frame_filters_for_selfie_03),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_04, R.drawable.frame_filters_for_selfie_04, R.drawable.frame_filters_for_selfie_04),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_05, R.drawable.frame_filters_for_selfie_05, R.drawable.frame_filters_for_selfie_05),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_06, R.drawable.frame_filters_for_selfie_06, R.drawable.frame_filters_for_selfie_06),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_07, R.drawable.frame_filters_for_selfie_07, R.drawable.frame_filters_for_selfie_07),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_08, R.drawable.frame_filters_for_selfie_08, R.drawable.frame_filters_for_selfie_08),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_09, R.drawable.frame_filters_for_selfie_09, R.drawable.frame_filters_for_selfie_09),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_10, R.drawable.frame_filters_for_selfie_10, R.drawable.frame_filters_for_selfie_10),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_11, R.drawable.frame_filters_for_selfie_11, R.drawable.frame_filters_for_selfie_11),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_12, R.drawable.frame_filters_for_selfie_12, R.drawable.frame_filters_for_selfie_12),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_13, R.drawable.frame_filters_for_selfie_13, R.drawable.frame_filters_for_selfie_13),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_14, R.drawable.frame_filters_for_selfie_14, R.drawable.frame_filters_for_selfie_14),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_15, R.drawable.frame_filters_for_selfie_15, R.drawable.frame_filters_for_selfie_15),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_16, R.drawable.frame_filters_for_selfie_16, R.drawable.frame_filters_for_selfie_16),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_17, R.drawable.frame_filters_for_selfie_17, R.drawable.frame_filters_for_selfie_17),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_18, R.drawable.frame_filters_for_selfie_18, R.drawable.frame_filters_for_selfie_18),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_19, R.drawable.frame_filters_for_selfie_19, R.drawable.frame_filters_for_selfie_19),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_20, R.drawable.frame_filters_for_selfie_20, R.drawable.frame_filters_for_selfie_20),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_21, R.drawable.frame_filters_for_selfie_21, R.drawable.frame_filters_for_selfie_21),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_22, R.drawable.frame_filters_for_selfie_22, R.drawable.frame_filters_for_selfie_22),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_23, R.drawable.frame_filters_for_selfie_23, R.drawable.frame_filters_for_selfie_23),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_24, R.drawable.frame_filters_for_selfie_24, R.drawable.frame_filters_for_selfie_24),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_25, R.drawable.frame_filters_for_selfie_25, R.drawable.frame_filters_for_selfie_25),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_26, R.drawable.frame_filters_for_selfie_26, R.drawable.frame_filters_for_selfie_26),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_27, R.drawable.frame_filters_for_selfie_27, R.drawable.frame_filters_for_selfie_27),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_28, R.drawable.frame_filters_for_selfie_28, R.drawable.frame_filters_for_selfie_28),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_29, R.drawable.frame_filters_for_selfie_29, R.drawable.frame_filters_for_selfie_29),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_30, R.drawable.frame_filters_for_selfie_30, R.drawable.frame_filters_for_selfie_30),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_31, R.drawable.frame_filters_for_selfie_31, R.drawable.frame_filters_for_selfie_31),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_32, R.drawable.frame_filters_for_selfie_32, R.drawable.frame_filters_for_selfie_32),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_33, R.drawable.frame_filters_for_selfie_33, R.drawable.frame_filters_for_selfie_33),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_34, R.drawable.frame_filters_for_selfie_34, R.drawable.frame_filters_for_selfie_34),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_35, R.drawable.frame_filters_for_selfie_35, R.drawable.frame_filters_for_selfie_35),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_36, R.drawable.frame_filters_for_selfie_36, R.drawable.frame_filters_for_selfie_36),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_37, R.drawable.frame_filters_for_selfie_37, R.drawable.frame_filters_for_selfie_37),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_38, R.drawable.frame_filters_for_selfie_38, R.drawable.frame_filters_for_selfie_38),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_39, R.drawable.frame_filters_for_selfie_39, R.drawable.frame_filters_for_selfie_39),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_40, R.drawable.frame_filters_for_selfie_40, R.drawable.frame_filters_for_selfie_40),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_41, R.drawable.frame_filters_for_selfie_41, R.drawable.frame_filters_for_selfie_41),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_42, R.drawable.frame_filters_for_selfie_42, R.drawable.frame_filters_for_selfie_42),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_43, R.drawable.frame_filters_for_selfie_43, R.drawable.frame_filters_for_selfie_43),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_44, R.drawable.frame_filters_for_selfie_44, R.drawable.frame_filters_for_selfie_44),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_45, R.drawable.frame_filters_for_selfie_45, R.drawable.frame_filters_for_selfie_45),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_46, R.drawable.frame_filters_for_selfie_46, R.drawable.frame_filters_for_selfie_46),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_47, R.drawable.frame_filters_for_selfie_47, R.drawable.frame_filters_for_selfie_47),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_48, R.drawable.frame_filters_for_selfie_48, R.drawable.frame_filters_for_selfie_48),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_49, R.drawable.frame_filters_for_selfie_49, R.drawable.frame_filters_for_selfie_49),
            new FrameItem(0, 0, R.drawable.frame_filters_for_selfie_50, R.drawable.frame_filters_for_selfie_50, R.drawable.frame_filters_for_selfie_50),
    };

    /**
     * Builds a new list on every call, so a caller can change its copy without affecting the
     * copies other callers get.
     */
    public static List<Integer> getDemoFrameIds() {
        // The drawable ids are boxed to Integer as they are added, because a List cannot hold int
        // values.
        List<Integer> demoFrameIds = new ArrayList<>();
        demoFrameIds.add(R.drawable.frame_demo_01);
        demoFrameIds.add(R.drawable.frame_demo_02);
        demoFrameIds.add(R.drawable.frame_demo_03);
        demoFrameIds.add(R.drawable.frame_demo_04);
        demoFrameIds.add(R.drawable.frame_demo_05);
        demoFrameIds.add(R.drawable.frame_demo_06);
        demoFrameIds.add(R.drawable.frame_demo_07);
        demoFrameIds.add(R.drawable.frame_demo_08);
        demoFrameIds.add(R.drawable.frame_demo_09);
        demoFrameIds.add(R.drawable.frame_demo_10);
        // Returns ten elements in order; index i holds frame_demo_(i+1), so index 0 is
        // frame_demo_01 and index 9 is frame_demo_10.
        return demoFrameIds;
    }
}
