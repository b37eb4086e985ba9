package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when grid auto-fit is on, picks the column count whose cell width comes
 * closest to a base icon size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerViewRef;
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    recyclerViewRef = new WeakReference<>(null);
  }

  /**
   * Calculates the column/span count that best fits the view's width.
   * @param spanCount The initial column/span count.
   * @return The new span count.
   */
  protected final int calculateSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null)
      return spanCount;
    // Width is zero before the first layout, so the real calculation is deferred to
    // SpanCountUpdater.
    if (recyclerView.getWidth() == 0) {
      //width not known yet, recalculate once the view has been laid out
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return spanCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayUtils.isGridAutoFit(context)) {
      int width = recyclerView.getWidth();
      // Example: base width 1080 with spanCount 3 gives iconSize 360. For width 1600, 3 columns
      // give delta 173, 4 give 40 and 5 also give 40 (a tie keeps 4). 6 give 94, which is larger,
      // so the search stops and returns 4.
      int iconSize = DisplayUtils.getGridBaseWidth(context) / spanCount;
      int smallestDeltaSoFar = Integer.MAX_VALUE;
      int prevDelta = Integer.MAX_VALUE;
      int bestSpanCount =  spanCount;
      // Tries at most 9 counts, from spanCount upward, so the result is never below spanCount. The
      // search stops once the delta starts growing.
      for (int tryN = 0; tryN < 9; tryN++) {
        int tryCount = spanCount + tryN;
        int delta = Math.abs((width / tryCount) - iconSize);
        if (delta < smallestDeltaSoFar) {
          smallestDeltaSoFar = delta;
          bestSpanCount = tryCount;
        } else {
          if (delta > prevDelta)
            break;
        }
        prevDelta = delta;
      }
      return bestSpanCount;
    } else {
      return spanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // A weak reference keeps a detached RecyclerView from being held alive by its layout manager.
    recyclerViewRef = new WeakReference<>(view);
    // super's setter leaves spanCount at the count asked for, so each calculation starts from it.
    super.setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Updates the span count once the view has been laid out.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
      RecyclerView recyclerView = this.recyclerView;
      // The listener removes itself first, so each deferred calculation runs only once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      //now we know the width update the calculated span count
      ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
