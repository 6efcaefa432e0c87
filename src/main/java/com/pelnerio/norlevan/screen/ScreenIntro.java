/*
 * Runs a paged introduction whose content is chosen by a string extra and looked up through
 * IntroUtils. onCreate closes the screen when the extra is missing; otherwise setupPages fills a
 * ViewPager with one fragment per page and links it to a circle indicator. The shared currentPage
 * counter is updated by page changes and by the Next button, and it controls whether Next finishes
 * the screen. The group is marked as seen as soon as the pages are set up.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.pagerindicator.CirclePageIndicator;
import com.pelnerio.norlevan.intro.IntroPhotoFragment;
import com.pelnerio.norlevan.intro.IntroTextFragment;
import com.pelnerio.norlevan.util.IntroUtils;

import java.util.ArrayList;
import java.util.List;

public class ScreenIntro extends FragmentBaseScreen {
    private static final String TAG = ScreenIntro.class.getCanonicalName();

    /**
     * Intent extra key holding the string that IntroUtils resolves to an intro group.
     */
    public static String INTRO_PAGES_KEY = "norlevan.key.intro.pages";

    /**
     * Index of the page shown; kept in sync by onPageSelected.
     */
    int currentPage = 0;

    IntroUtils.IntroGroup introSession;

    public ScreenIntro() {
        super(BaseScreen.SCREEN_TYPE.FEATURE_INTRODUCTION, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_intro);

        String pagesStr = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            pagesStr = extras.getString(INTRO_PAGES_KEY);

        if (pagesStr == null) {
            finish();
        } else {
            introSession = IntroUtils.getInstance().getIntro(pagesStr);

            setupPages();
        }
    }

    void setupPages() {
        final List<IntroUtils.IntroPage> pages = introSession.getPages();
        // An empty or missing page list leaves the layout without an adapter or handlers, and the
        // group is not marked as seen.
        if(pages == null || pages.size() == 0)
            return;
        final Button next = findViewById(R.id.btnNext);
        Button skip = findViewById(R.id.btnSkip);
        TextView tvTitle = findViewById(R.id.tvTitle);
        ViewPager vp = findViewById(R.id.pager);

        // Keeps up to three pages on each side of the current one alive, so nearby fragments are
        // not recreated while swiping.
        vp.setOffscreenPageLimit(3);

        vp.setAdapter(new IntroPagerAdapter(getSupportFragmentManager(), pages));

        final CirclePageIndicator indicator = findViewById(R.id.indicator);

        tvTitle.setText(introSession.getTitle());

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page Next acts as "got it" and closes the screen.
                if (currentPage == pages.size() - 1) {
                    finish();
                    return;
                }
                currentPage++;
                // Moves the pager through the indicator; onPageSelected then resets currentPage to
                // the same value.
                indicator.setCurrentItem(currentPage);
            }
        });

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPage = i;

                // Next is visible only on the last page, so earlier pages are advanced by swiping.
                if (currentPage == pages.size() - 1) {
                    next.setText(getString(R.string.got_it));
                    next.setVisibility(View.VISIBLE);
                } else {
                    next.setText(getString(R.string.string_next));
                    next.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        indicator.setViewPager(vp);

        // Runs once the pages are in place, whichever way the user leaves.
        introSession.markSeen(true);
    }

    class IntroPagerAdapter extends FragmentPagerAdapter {
        List<IntroUtils.IntroPage> pages;

        public IntroPagerAdapter(FragmentManager fm, List<IntroUtils.IntroPage> pages) {
            super(fm);
            // Copies the list so later changes to the caller's list do not change the adapter's
            // count.
            this.pages = new ArrayList<>(pages);
        }

        @Override
        public Fragment getItem(int i) {
            IntroUtils.IntroPage page = pages.get(i);
            // TEXT pages show only a title, IMAGE pages add an image resource, and any other type
            // falls back to a text fragment.
            if(page.getType() == IntroUtils.IntroPageType.TEXT) {
                return IntroTextFragment.newInstance(page.getTitle());
            }else if(page.getType() == IntroUtils.IntroPageType.IMAGE) {
                return IntroPhotoFragment.newInstance(page.getTitle(), page.getImageResId());
            }
            return IntroTextFragment.newInstance(page.getTitle());
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
