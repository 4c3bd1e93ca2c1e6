/*
 * Exposes framework and widget members through static one-line calls: a cast, a touch-delegate
 * info constructor, an EditorInfo field store, and styled-attribute saving for RecyclerView and
 * ViewPager2. No state is kept, so the calls can come in any order.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Static wrappers around platform and widget APIs that are only available on newer API levels.
 */
public final class ApiModelHelpers {
    public static android.view.WindowInsetsController.OnControllableInsetsChangedListener
    castToOnControllableInsetsChangedListener(Object listener) {
        // An object of any other type throws ClassCastException here, while null passes through
        // unchanged.
        return (android.view.WindowInsetsController.OnControllableInsetsChangedListener) listener;
    }

    public static android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo
    createTouchDelegateInfo(Map map) {
        return new android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the array reference itself rather than a copy, so later edits by the caller show
        // through this EditorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void saveRecyclerViewAttributeData(RecyclerView rv, Context context,
            int[] styleable, AttributeSet attrs, TypedArray a, int defStyleAttr,
            int defStyleRes) {
        // Forwards all six arguments unchanged to the view's own method.
        rv.saveAttributeDataForStyleable(context, styleable, attrs, a, defStyleAttr, defStyleRes);
    }

    public static void saveViewPagerAttributeData(ViewPager2 viewpager, Context context,
            int[] styleable, AttributeSet attrs, TypedArray a, int defStyleAttr,
            int defStyleRes) {
        viewpager.saveAttributeDataForStyleable(context, styleable, attrs, a,
                defStyleAttr, defStyleRes);
    }
}
