// Stand-in for androidx.viewbinding.ViewBinding (artifact androidx.databinding:viewbinding, not
// served here): the one method the library calls. Remove it once the real artifact is used.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
