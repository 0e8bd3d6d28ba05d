/*
 * A bottom sheet configured by setTitle and setOptions before it is shown. onCreateView builds the
 * title row and one clickable row per option in code, onStart pins the window to the bottom at
 * full width, and onCancel reports dismissal. Title, options and callbacks are plain fields, not
 * fragment arguments, so a recreated fragment starts with the empty defaults and null callbacks.
 */
package dialog

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fendator.capacitor.plugin.filePicker.DismissCallback
import com.fendator.capacitor.plugin.filePicker.ResultCallback

/**
 * A sheet at the bottom of the screen with a title and one row per option. Choosing a row closes
 * the sheet and reports the row's index; closing it otherwise (back, touch outside) reports a dismissal.
 */
class BottomDialogFragment : DialogFragment() {

    private var title: String = ""
    private var options: List<String> = emptyList()
    private var resultCallback: ResultCallback? = null
    private var dismissCallback: DismissCallback? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOptions(options: List<String>, resultCallback: ResultCallback, dismissCallback: DismissCallback) {
        this.options = options
        this.resultCallback = resultCallback
        this.dismissCallback = dismissCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog's own title bar is dropped because the title is drawn as the first row; theme
        // 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16dp to pixels. For example, a density of 2.0 gives 32 px of padding on each
        // side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = title
                // Keeps the TextView's current typeface and only makes it bold.
                setTypeface(typeface, Typeface.BOLD)
                setPadding(padding, padding, padding, padding)
            })
            options.forEachIndexed { index, label ->
                addView(TextView(context).apply {
                    text = label
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        // dismiss() does not go through onCancel, so a chosen row reports only its
                        // index and never a dismissal.
                        dismiss()
                        // The index is the option's position in the list, so the second option
                        // reports 1.
                        resultCallback?.onResult(index)
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            // Without this, the dialog window would not span the screen's width and would not sit
            // at the bottom edge.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Reached only when the sheet is cancelled, for example by back or a touch outside, not
        // after a row click.
        dismissCallback?.onDismiss()
    }
}
