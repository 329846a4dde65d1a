// Stand-in for androidx.viewbinding (served by no registry here): only the type that the
// generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
