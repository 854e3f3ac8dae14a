// Stand-in for androidx.viewbinding.ViewBinding, which only Google's own repository serves and which
// is not reachable here: the interface the fragments call. An app's build brings the real one.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
