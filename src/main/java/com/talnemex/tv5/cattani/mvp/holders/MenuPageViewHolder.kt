/*
 * Binds one menu page row. A non-empty logo entity is shown as is; otherwise a predefined image
 * resource is tinted to match the text; otherwise the icon is hidden and the text switches to a
 * secondary color. Because holders are reused, bind first undoes whatever an earlier bind may have
 * set: the pre-draw listener, the color filter, the icon visibility and the text colors. The tint
 * is applied from a pre-draw listener, so the color comes from the text's state at draw time,
 * after bind has set the row's selected state.
 */
package com.talnemex.tv5.cattani.mvp.holders

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.talnemex.difflist.TypedViewHolder
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.mvp.contracts.MainMenu
import com.talnemex.widgets.BaseImageView

class MenuPageViewHolder(itemView: View, onClick: (MainMenu.Page) -> Unit) : TypedViewHolder<MainMenu.Page>(itemView, onClick) {

    private val icon = itemView.findViewById(R.id.menu_icon) as BaseImageView
    private val text = itemView.findViewById(R.id.text) as TextView
    /**
     * Captured once at construction so each bind can restore the layout's colors after a row
     * without an icon has replaced them.
     */
    private val defaultTextColors = text.textColors
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    override fun bind(item: MainMenu.Page) {
        // Drops the listener left by a previous item; otherwise it would keep tinting this reused
        // icon.
        preDrawListener?.let { icon.viewTreeObserver.removeOnPreDrawListener(it) }
        preDrawListener = null
        icon.clearColorFilter()
        icon.visibility = View.VISIBLE
        text.setTextColor(defaultTextColors)
        if (item.page.logo != null && !item.page.logo!!.isEmpty) {
            icon.setImageEntity(item.page.logo)
        } else if (item.page.predefinedImageRes != null) {
            icon.setImageResource(item.page.predefinedImageRes!!)
            val listener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return processPreDrawLogo(icon, text)
                }
            }
            preDrawListener = listener
            icon.viewTreeObserver.addOnPreDrawListener(listener)
        } else {
            icon.visibility = View.GONE
            text.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.menu_secondary_text_color))
        }
        itemView.isSelected = item.selected
        text.text = item.page.name
    }

    // Tints the predefined icon with the text's current state color once the icon is laid out and on screen.
    private fun processPreDrawLogo(logo: BaseImageView, text: TextView): Boolean {
        // The icon is not laid out yet, so tinting waits for the next pre-draw. Returning true
        // lets the frame draw.
        if (logo.width == 0) {
            return true
        }

        val positionWindow = IntArray(2)
        logo.getLocationOnScreen(positionWindow)
        // Skips tinting while the icon is entirely off the left edge, for example x = -300 with
        // width 100 gives -200 < 0.
        if (positionWindow[0] + logo.width < 0) {
            return true
        }
        val textColors = text.textColors

        // The listener stays registered and returns true, so the tint is recomputed on every
        // pre-draw as the text's state changes.
        logo.setColorFilter(textColors.getColorForState(text.drawableState, textColors.defaultColor), PorterDuff.Mode.MULTIPLY)
        return true
    }
}
