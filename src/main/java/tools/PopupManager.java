/*
 * Builds a new popup menu on each call, anchored to the given view, with one item that starts
 * AboutActivity from the given activity; one shared instance serves every caller.
 */
package tools;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.brinetix.sender.AboutActivity;
import com.brinetix.sender.R;

/**
 * The menu of the settings button; its item opens AboutActivity.
 */
public class PopupManager {

    private static final PopupManager instance = new PopupManager();

    public static PopupManager getInstance() {
        return instance;
    }

    public void show(View anchor, final Activity activity) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // The item is added without an id, so it carries id 0, which is how a caller can trigger
        // it with performIdentifierAction(0, ...).
        menu.getMenu().add(R.string.about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return true;
            }
        });
        menu.show();
    }
}
