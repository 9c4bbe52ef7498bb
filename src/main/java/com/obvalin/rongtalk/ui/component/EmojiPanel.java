/*
 * Builds a vertical panel with a one-pixel divider line on top and a ViewPager below it, whose
 * pages are EmojiconGridView instances created on demand. The static emoji tables are loaded the
 * first time any panel is built. The page count is derived from People.DATA once, at construction.
 * Every page gets the same PublishSubject, so taps from any page reach whoever subscribes through
 * getSubject(). The panel never completes the subject.
 */
package com.obvalin.rongtalk.ui.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvalin.rongtalk.ui.emoji.EmojiToStringMapping;
import com.obvalin.rongtalk.ui.emoji.EmojiconGridView;
import com.obvalin.rongtalk.ui.emoji.data.People;
import com.jalvezo.rongxin.R;

import rx.subjects.PublishSubject;

/**
 * The emoji panel of the input bar: People.DATA in pages of PAGE_SIZE emoji, one
 * EmojiconGridView a page, swiped sideways. A tapped emoji is published as an EmojiPanelEvent.
 */
public class EmojiPanel extends LinearLayout {
    /** Three rows of seven cells, one of them the grid's anchor cell. */
    private static final int PAGE_SIZE = 20;

    public static class EmojiPanelEvent {
        /** The event carries the text of a tapped emoji. */
        public static final int TYPE_EMOJI = 1;

        public final int type;
        public final String text;

        public EmojiPanelEvent(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final PublishSubject<EmojiPanelEvent> subject = PublishSubject.create();

    public EmojiPanel(Context context) {
        super(context);
        init(context);
    }

    public EmojiPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.chat_function_backgroud));
        View line = new View(context);
        line.setBackgroundColor(context.getResources().getColor(R.color.activity_divider_color));
        // The height of 1 is in pixels, not dp.
        addView(line, LayoutParams.MATCH_PARENT, 1);

        // A null People.DATA means the static tables are not loaded in this process yet. Both
        // inits run together only then, and later panels reuse the tables.
        if (People.DATA == null) {
            People.init();
            EmojiToStringMapping.init();
        }
        // Ceiling division: 45 emoji with PAGE_SIZE 20 gives (45 + 19) / 20 = 3 pages, the last
        // one partly filled. An empty DATA gives 0 pages.
        final int pages = (People.DATA.length + PAGE_SIZE - 1) / PAGE_SIZE;
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a fresh grid for its position, built from position and PAGE_SIZE.
                // destroyItem drops pages, so a page that returns to the pager is rebuilt and
                // wired to the same subject again.
                View page = new EmojiconGridView(context, position, PAGE_SIZE).setSubject(subject);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == object;
            }
        });
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * A PublishSubject does not replay, so subscribers receive only taps made after they
     * subscribe.
     */
    public PublishSubject<EmojiPanelEvent> getSubject() {
        return subject;
    }
}
