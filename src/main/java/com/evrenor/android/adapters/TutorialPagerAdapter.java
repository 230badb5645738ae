/*
 * Supplies tutorial pages to a ViewPager from an array of layout ids chosen when the adapter is
 * built: all four pages, the first two, or the last two. Each page is inflated when asked for and
 * added to the container. The page view itself is returned as the page key, so removing and
 * matching a page work on the view directly.
 */
package com.evrenor.android.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrenor.android.R;

/*
 * Adapter used in the tutorial
 */
public class TutorialPagerAdapter extends PagerAdapter {

    public static final int TUTORIAL_ALL = 0;
    public static final int TUTORIAL_FIRST_USE = 1;
    public static final int TUTORIAL_FIRST_EDIT = 2;

    private final int[] tutorialAllLayout = new int[] {R.layout.view_tutorial1, R.layout.view_tutorial2,
            R.layout.view_tutorial3, R.layout.view_tutorial4};
    private final int[] tutorialFirstUseLayout = new int[] {R.layout.view_tutorial1, R.layout.view_tutorial2};
    private final int[] tutorialFirstEditLayout = new int[] {R.layout.view_tutorial3, R.layout.view_tutorial4};

    private final int[] tutorialLayout;

    public TutorialPagerAdapter() {
        tutorialLayout = tutorialAllLayout;
    }

    /**
     * Any value other than TUTORIAL_FIRST_USE or TUTORIAL_FIRST_EDIT selects all four pages, just
     * as TUTORIAL_ALL does.
     */
    public TutorialPagerAdapter(int tutorialType) {
        tutorialLayout = tutorialType == TUTORIAL_FIRST_USE ? tutorialFirstUseLayout
                : tutorialType == TUTORIAL_FIRST_EDIT ? tutorialFirstEditLayout : tutorialAllLayout;
    }

    @Override
    public int getCount() {
        return tutorialLayout.length;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(collection.getContext());
        // The view is inflated without attaching it and then added by hand. The same view is
        // returned as the key that isViewFromObject and destroyItem receive.
        View layout = inflater.inflate(tutorialLayout[position], collection, false);
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A plain identity check works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }
}
