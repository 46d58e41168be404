/*
 * Abstract adapter base: subclasses create and bind item holders and give the count, while the
 * base keeps observers, a stable-ID flag and one view type.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class BaseRecyclerAdapter {

  public final AdapterObservable observers = new AdapterObservable();

  public boolean hasStableIds = false;

  public final int viewTypeCount;

  public BaseRecyclerAdapter() {
    viewTypeCount = 1;
  }

  public abstract ItemViewHolder createViewHolder(ViewGroup parent);

  public abstract void bindViewHolder(ItemViewHolder holder, int position);

  public abstract int getItemCount();

  public long getItemId(int position) {
    return -1L;
  }
}
