/*
 * An immutable holder: the three ints are set once in the constructor and only read back, and
 * nothing here checks their values.
 */
package com.obvalin.rongtalk.ui.component;

/**
 * One button of the chat function panel: the id it reports when tapped (an R.integer id), its
 * icon and its title. A 0 icon or title leaves the button without one.
 */
public class FunctionData {
    private final int id;
    private final int drawableId;
    private final int titleId;

    public FunctionData(int id, int drawableId, int titleId) {
        this.id = id;
        this.drawableId = drawableId;
        this.titleId = titleId;
    }

    public int getId() {
        return id;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getTitleId() {
        return titleId;
    }
}
