/*
 * Shows the browse pages in a ViewPager with a circle indicator below it and a title that follows
 * the selected page. The pages come from the browse pager adapter. The titles come from a string
 * array indexed by page position, so the array needs at least one entry per page.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.adapter.factory.PagerAdapterDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.PagerAdapterFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class BrowseFragment extends LireFragment {

    private View root;
    private ViewPager pager;
    private CirclePageIndicator circleIndicator;

    private String[] titles;
    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_browse, container, false);

        pager = (ViewPager) root.findViewById(R.id.pager);

        titles = getActivity().getResources().getStringArray(R.array.browse_page_titles);
        title = (TextView) root.findViewById(R.id.title);
        // Set to the first title here because the indicator starts on page 0 and no page-selected
        // event fires for that initial page.
        title.setText(titles[0]);
        title.setTypeface(getBoldTypeface());

        circleIndicator = (CirclePageIndicator) root.findViewById(R.id.indicator_circle);

        PagerAdapterDescriptor pagerDescriptor = new PagerAdapterDescriptor(PagerAdapterFactory.PagerType.BROWSE);
        pager.setAdapter(PagerAdapterFactory.createPagerAdapter(getFragmentManager(), pagerDescriptor));
        circleIndicator.setViewPager(pager, 0);

        // The listener is given to the indicator, which forwards the pager's page events to it,
        // instead of being set on the pager directly.
        circleIndicator.setOnPageChangeListener(pageChangeListener);

        return root;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Looks up the title by page position; a position past the end of the array would
            // throw.
            title.setText(titles[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
