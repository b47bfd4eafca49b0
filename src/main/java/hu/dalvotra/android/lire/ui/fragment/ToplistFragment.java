/*
 * Shows a paged top list with a circle indicator and a title that follows the selected page.
 * onCreateView builds the pager with a ToplistPagerAdapter, ties the indicator to it starting at
 * page 0, and routes page changes through the indicator to the listener that swaps the title. When
 * the host activity was started with the from_toplist_following_dialog extra and SettingsUtil
 * still allows the prompt, the pager moves to page 3 and a dialog offers to stop showing that
 * prompt.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.adapter.ToplistPagerAdapter;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.util.SettingsUtil;

public class ToplistFragment extends LireFragment {

    private ViewPager pager;
    private TextView title;
    /**
     * Indexed by page position, so the array needs an entry for every page the adapter provides.
     */
    private String[] titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_toplist, container, false);

        pager = (ViewPager) result.findViewById(R.id.pager);
        titles = getActivity().getResources().getStringArray(R.array.toplist_page_titles);

        title = (TextView) result.findViewById(R.id.title);
        // The first title matches page 0, the page given to the indicator below.
        title.setText(titles[0]);
        title.setTypeface(getBoldTypeface());

        CirclePageIndicator circleIndicator = (CirclePageIndicator) result.findViewById(R.id.indicator_circle);

        pager.setAdapter(new ToplistPagerAdapter(getChildFragmentManager()));
        circleIndicator.setViewPager(pager, 0);
        // The indicator registers itself with the pager in setViewPager and forwards page events
        // to this listener, which is why the listener is set on the indicator and not on the
        // pager.
        circleIndicator.setOnPageChangeListener(pageChangeListener);

        if (getActivity() != null) {
            checkStartByFromFollowingDialog(getActivity().getIntent());
        }

        return result;
    }

    private void checkStartByFromFollowingDialog(Intent intent) {

        if (intent != null) {
            if (intent.getBooleanExtra("from_toplist_following_dialog", false)) {

                if (SettingsUtil.showFollowingCTAAgain()) {
                    // Index 3 is the fourth page, reached with animation; the title follows
                    // through onPageSelected.
                    pager.setCurrentItem(3, true);
                    createFollowCTA();
                }
            }
        }
    }

    /**
     * The negative button calls setShowFollowingCTAAgain(false), so a later start with the same
     * extra skips both the page jump and the dialog. OK closes the dialog without changing
     * anything.
     */
    private void createFollowCTA() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_toplist_follow_cta_title)
                .setNegativeButton(R.string.dialog_toplist_follow_cta_button_dontshow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsUtil.setShowFollowingCTAAgain(false);
                    }
                })
                .setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // For example, selecting position 2 shows titles[2].
            title.setText(titles[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
