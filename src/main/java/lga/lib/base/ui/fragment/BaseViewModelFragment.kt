/*
 * Inflates the fragment's view through reflection on its view-binding type argument, and keeps the
 * context and binding for subclasses along with a requested flag they set and read. onAttach
 * stores mContext before onCreateView fills mBinding; both are lateinit, so reading either one
 * earlier throws.
 */
package lga.lib.base.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Fragment whose view is the root of its VB binding, VB being read from the subclass's generic
 * superclass and inflated through the static inflate(LayoutInflater, ViewGroup?, Boolean) of
 * view-binding classes.
 */
abstract class BaseViewModelFragment<VB : ViewBinding> : Fragment() {

    lateinit var mContext: Context
    lateinit var mBinding: VB

    /**
     * Whether a request has succeeded yet
     */
    private var requested = false

    fun isRequested() = requested

    fun setRequested(requested: Boolean) {
        this.requested = requested
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reads the first type argument of the runtime class's immediate superclass, so the
        // concrete fragment must name its binding class there: StaterPage extends
        // StaterFragment<PageBinding> and yields PageBinding.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VB>
        // Boolean::class.java is the primitive boolean class, which matches the boolean parameter
        // of a generated inflate method.
        val inflate = type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        // The null receiver works because inflate is static. Passing false keeps the root
        // detached, since the fragment manager adds the returned view to the container itself.
        mBinding = inflate.invoke(null, inflater, container, false) as VB
        return mBinding.root
    }
}
