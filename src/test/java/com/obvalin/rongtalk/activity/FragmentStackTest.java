package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/** The navigation shell's fragment stack, driven the way the launch activity drives it, with SearchActivity screens. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStackTest {

    private final List<String> events = new ArrayList<>();

    private class Screen extends SearchActivity {
        final String name;

        Screen(String name) {
            this.name = name;
        }

        View view() {
            return fragmentView;
        }

        @Override
        public void onResume() {
            events.add(name + " resume");
        }

        @Override
        public void onPause() {
            events.add(name + " pause");
        }

        @Override
        public void onFragmentDestroy() {
            events.add(name + " destroy");
        }
    }

    @Test
    public void presentedScreenShowsAndBackReturnsToTheOneBelowUntilOnlyTheFirstIsLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        final ArrayList<BaseFragment> stack = new ArrayList<>();
        layout.init(stack, true);
        layout.setDelegate(new ActionBarLayout.ActionBarLayoutDelegate() {
            public boolean onPreIme() { return false; }
            public boolean needPresentFragment(BaseFragment f, boolean removeLast, boolean force, ActionBarLayout l) { return true; }
            public boolean needAddFragmentToStack(BaseFragment f, ActionBarLayout l) { return true; }
            // As the launch activity does: the first screen is never closed by back.
            public boolean needCloseLastFragment(ActionBarLayout l) { return l.fragmentsStack.size() > 1; }
            public void onRebuildAllFragments(ActionBarLayout l) { }
        });
        Screen first = new Screen("first");
        layout.addFragmentToStack(first);
        layout.showLastFragment();
        layout.onResume();
        assertTrue(first.view().isAttachedToWindow());

        Screen second = new Screen("second");
        assertTrue(first.presentFragment(second));
        assertEquals(Arrays.asList(first, second), stack);
        assertTrue(second.view().isAttachedToWindow());
        assertFalse(first.view().isAttachedToWindow());
        assertSame(activity, second.getParentActivity());

        layout.onBackPressed();
        assertEquals(Arrays.asList(first), stack);
        assertTrue(second.isFinishing());
        assertNull(second.getParentActivity());
        assertTrue(first.view().isAttachedToWindow());
        assertEquals(Arrays.asList("first resume", "first pause", "second resume",
                "second pause", "first resume", "second destroy"), events);

        layout.onBackPressed();
        assertEquals(Arrays.asList(first), stack);

        // Logging out presents the sign-up screen with mode 3, which leaves it alone on the stack.
        Screen login = new Screen("login");
        first.presentFragment(login, false, false, 3);
        assertEquals(Arrays.asList(login), stack);
        assertTrue(first.isFinishing());
    }
}
