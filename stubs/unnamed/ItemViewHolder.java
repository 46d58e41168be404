package unnamed;

import android.view.View;

/** Stand-in for a library internal that src/main/java/unnamed names and no registry serves: a view holder of a list item. */
public class ItemViewHolder {
    public final View itemView;

    public ItemViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
