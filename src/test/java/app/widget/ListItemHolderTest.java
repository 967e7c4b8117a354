/*
 * Robolectric test that inflates the list_item layout inside a real MainActivity and checks that
 * ListItemHolder finds its row views. It also checks that the holder stays usable on a view
 * lacking them.
 */
package app.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.LayoutInflater;
import android.view.View;
import com.calnero.calnero_android_erp.MainActivity;
import com.calnero.calnero_android_erp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListItemHolderTest {
    @Test
    public void findsTheRowViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The parent is null, so the row is inflated without a parent's layout params.
        ListItemHolder row = new ListItemHolder(LayoutInflater.from(activity).inflate(R.layout.list_item, null));
        assertNotNull(row.title);
        assertNotNull(row.subtitle);
        assertNotNull(row.icon1);
        assertNotNull(row.icon2);
        assertNotNull(row.editQuery);

        // A plain View has none of the row's child views, so every holder field is expected to be
        // null.
        ListItemHolder bare = new ListItemHolder(new View(activity));
        assertNull(bare.title);
        assertNull(bare.subtitle);
        assertNull(bare.icon1);
        assertNull(bare.icon2);
        assertNull(bare.editQuery);
    }
}
