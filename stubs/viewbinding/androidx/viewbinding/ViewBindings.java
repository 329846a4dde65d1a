// Stand-in for androidx.viewbinding (served by no registry here): only the lookup that the
// generated bindings call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Declares findChildViewById to return a plain View, so callers must cast; androidx declares the
 * same lookup generic in the view type, so its callers need no cast.
 */
public final class ViewBindings {
    private ViewBindings() {}

    /** Finds the first descendant of rootView with the given id, or null; rootView itself is not a candidate. */
    public static View findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
