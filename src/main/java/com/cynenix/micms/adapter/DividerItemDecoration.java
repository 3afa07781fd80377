/*
 * Draws a divider drawable between the children of a linear RecyclerView and reserves space for it
 * beside each item. The constructors load either the theme's list divider or a given drawable, and
 * fix the orientation. getItemOffsets adds the divider's height below each child when vertical, or
 * its width to the right when horizontal. onDraw then paints the drawable next to each child,
 * choosing drawVertical or drawHorizontal from the same orientation field.
 */
package com.cynenix.micms.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Single-entry attribute list; index 0 in the styled array read below is the theme's list
     * divider.
     */
    private static final int[] _ATTRS = new int[]
        {
            android.R.attr.listDivider
        };

    private Drawable mDivider;
    private int mOrientation;

    public DividerItemDecoration(Context pContext, int pOrientation)
    {
        final TypedArray _AttributeStyledArray = pContext.obtainStyledAttributes(_ATTRS);
        this.mDivider = _AttributeStyledArray.getDrawable(0);
        // The TypedArray goes back to the pool here, so it must not be read after this line.
        _AttributeStyledArray.recycle();
        this.setOrientation(pOrientation);
    }

    public DividerItemDecoration(Context context, int orientation, int drawableId) {
        this(context, orientation);
        // Replaces the theme divider loaded by the delegated constructor, so both constructors
        // check the orientation the same way.
        mDivider = context.getDrawable(drawableId);
    }

    public void setOrientation(int pOrientation)
    {
        // Only the two LinearLayoutManager constants are accepted and any other int throws, so
        // later code can treat anything not vertical as horizontal.
        if (pOrientation != LinearLayoutManager.HORIZONTAL && pOrientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.mOrientation = pOrientation;
    }

    @Override
    public void onDraw(Canvas pCanvas, RecyclerView pParent)
    {
        if (this.mOrientation == LinearLayoutManager.VERTICAL)
        {
            this.drawVertical(pCanvas, pParent);
        }
        else
        {
            this.drawHorizontal(pCanvas, pParent);
        }
    }

    public void drawVertical(Canvas pCanvas, RecyclerView pParent)
    {
        // The divider spans the parent's inner width, from its left padding to its width minus its
        // right padding.
        final int _Left = pParent.getPaddingLeft();
        final int _Right = pParent.getWidth() - pParent.getPaddingRight();

        final int _ChildCount = pParent.getChildCount();
        for (int i = 0; i < _ChildCount; i++)
        {
            final View _Child = pParent.getChildAt(i);
            final RecyclerView _RecyclerView = new RecyclerView(pParent.getContext());
            final RecyclerView.LayoutParams _LayoutParams = (RecyclerView.LayoutParams) _Child.getLayoutParams();
            // Each divider starts just below the child's bottom margin: a child ending at 200 px
            // with a 4 px margin and a 2 px-high drawable gets bounds from 204 to 206.
            final int top = _Child.getBottom() + _LayoutParams.bottomMargin;
            final int _Bottom = top + this.mDivider.getIntrinsicHeight();
            this.mDivider.setBounds(_Left, top, _Right, _Bottom);
            this.mDivider.draw(pCanvas);
        }
    }

    public void drawHorizontal(Canvas pCanvas, RecyclerView pParent)
    {
        final int _Top = pParent.getPaddingTop();
        final int _Bottom = pParent.getHeight() - pParent.getPaddingBottom();

        final int _ChildCount = pParent.getChildCount();
        for (int i = 0; i < _ChildCount; i++)
        {
            final View _Child = pParent.getChildAt(i);
            final RecyclerView.LayoutParams _LayoutParams = (RecyclerView.LayoutParams) _Child.getLayoutParams();
            // Horizontal dividers start at the child's right edge plus its right margin and run
            // the parent's padded height.
            final int _Left = _Child.getRight() + _LayoutParams.rightMargin;
            final int _Right = _Left + this.mDivider.getIntrinsicHeight();
            this.mDivider.setBounds(_Left, _Top, _Right, _Bottom);
            this.mDivider.draw(pCanvas);
        }
    }

    @Override
    public void getItemOffsets(Rect pRect, int pItemPosition /* don't remove this parameter */, RecyclerView pParent)
    {
        // The offset edge matches where the draw methods paint: bottom for vertical, right for
        // horizontal.
        if (this.mOrientation == LinearLayoutManager.VERTICAL)
        {
            pRect.set(0, 0, 0, this.mDivider.getIntrinsicHeight());
        }
        else
        {
            pRect.set(0, 0, this.mDivider.getIntrinsicWidth(), 0);
        }
    }
}
