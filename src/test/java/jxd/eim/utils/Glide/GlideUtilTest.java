/*
 * Logs in against the portal, then polls the application list until more than one row icon holds a
 * GlideDrawable, that is, an image Glide has loaded into the view.
 */
package jxd.eim.utils.Glide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jxd.eim.PortalStandIn;
import jxd.eim.R;
import jxd.eim.activity.MainActivity;

/** The app list's icons come through GlideUtil from the portal's download/download. */
@RunWith(RobolectricTestRunner.class)
public class GlideUtilTest {

    /**
     * Depth-first walk that collects each view with the row icon id. A match is not searched
     * further; any other ViewGroup is searched child by child.
     */
    private static void icons(View view, List<ImageView> found) {
        if (view.getId() == R.id.ima_publicsignal_item) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                icons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void appIconsLoadFromTheServer() throws Exception {
        PortalStandIn.use();
        MainActivity main = PortalStandIn.logIn("zhangsan", "123456");
        List<ImageView> found = new ArrayList<>();
        PortalStandIn.await(() -> {
            // Cleared on every poll so that icons from an earlier pass are not counted twice.
            found.clear();
            icons(main.findViewById(R.id.list_application), found);
            // the icons of the rows the list shows
            return found.size() > 1 && found.stream().allMatch(icon -> icon.getDrawable() instanceof GlideDrawable);
        });
    }
}
