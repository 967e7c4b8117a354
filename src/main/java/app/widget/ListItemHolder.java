/*
 * Looks up the title, subtitle, two icon and edit_query views of one list row once in the
 * constructor, so callers can reuse these references instead of repeating findViewById.
 */
package app.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnero.calnero_android_erp.R;

public final class ListItemHolder {
    public final TextView title;
    public final TextView subtitle;
    public final ImageView icon1;
    public final ImageView icon2;
    public final ImageView editQuery;

    public ListItemHolder(View view) {
        this.title = view.findViewById(android.R.id.text1);
        this.subtitle = view.findViewById(android.R.id.text2);
        this.icon1 = view.findViewById(android.R.id.icon1);
        this.icon2 = view.findViewById(android.R.id.icon2);
        this.editQuery = view.findViewById(R.id.edit_query);
    }
}
