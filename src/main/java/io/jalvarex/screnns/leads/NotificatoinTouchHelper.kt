/*
 * Turns a left swipe on a RecyclerView row into a call to the given callback with that row's
 * adapter position. While the row slides, it paints a colored strip and a trash icon behind it.
 * Drawing resources are loaded lazily on the first draw, so building the helper needs only a
 * Context. Rows whose holder does not opt in get no swipe directions and no custom drawing.
 */
package io.jalvarex.screnns.leads

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import io.jalvarex.R

/**
 * Handles left swipes only, with dragging off, on rows whose holder can be swiped. The callback
 * gets the adapter position of the swiped row.
 */
class NotificatoinTouchHelper(val context: Context, private val swipeCallBack:(position:Int)->Unit): ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT) {
    /**
     * Stays null until the first draw of a swipeable row runs init.
     */
    var background: Drawable? = null
    private var xMark: Drawable? = null
    private var xMarkMargin:Int = 0
    /**
     * Guards init so the color, icon and margin are loaded once, not on every frame.
     */
    private var initiated:Boolean = false
    private fun init(){
        background = ColorDrawable(ContextCompat.getColor(context, R.color.notification_remove_action))
        xMark = ContextCompat.getDrawable(context, R.drawable.ic_white_trash)
        xMarkMargin = context.resources.getDimension(R.dimen.notification_trash_icon_margin).toInt()
        initiated = true
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false means a move onto another row is never accepted.
        return false
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (viewHolder !is ViewHolderSwipeable || !viewHolder.canSwipe()) {
            // Zero directions disables swiping for this holder, so neither onSwiped nor the swipe
            // drawing starts for it.
            return 0
        }
        return super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
        swipeCallBack(viewHolder.adapterPosition)
    }
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if(viewHolder !is ViewHolderSwipeable){
            // Returning before super also skips the default translation for such holders.
            return
        }
        if(!viewHolder.canSwipe()){
            return
        }
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // Skip view holders that no longer have an adapter position
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        if(!initiated){
            init()
        }
        // dX is negative on a left swipe, so right + dX is the strip's left edge: right 1080 and
        // dX -300 give a strip from 780 to 1080.
        background?.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        background?.draw(c)
        // Draw the trash icon at the right edge, centered vertically
        val intrinsicWidth:Int = xMark!!.intrinsicWidth
        val intrinsicHeight:Int = xMark!!.intrinsicWidth

        // The icon is anchored to the row's right edge by a fixed margin and ignores dX, so it
        // stays still while the strip grows over it.
        val xMarkLeft = itemView.right - xMarkMargin - intrinsicWidth
        val xMarkRight = itemView.right - xMarkMargin
        // Centers vertically: top 200, row height 100 and icon 48 give iconTop 200 + (100 - 48) /
        // 2 = 226.
        val xMarkTop =  itemView.top + (itemHeight - intrinsicHeight) / 2
        val xMarkBottom = xMarkTop + intrinsicHeight
        xMark!!.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)
        xMark!!.draw(c)
        // super runs after the painting so the row is moved by dX over what was just drawn.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
    /**
     * Rows opt in by implementing this; canSwipe is checked both when choosing swipe directions
     * and when drawing.
     */
    interface ViewHolderSwipeable {
        fun canSwipe():Boolean
    }
}
