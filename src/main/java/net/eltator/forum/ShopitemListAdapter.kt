/*
 * Supplies ShopitemDto rows to a ListView. It inflates shopitem_list_row only when no view is
 * handed back for reuse, and keeps that row's TextViews in a ViewHolder stored in the view's tag.
 * The adapter reads the list it was given rather than a copy, so changes to that list appear after
 * notifyDataSetChanged.
 */
package net.eltator.forum

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ShopitemListAdapter(
        private var activity: Activity,
        private var items: ArrayList<ShopitemDto>
) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val vh: ViewHolder
        if (convertView == null) {
            val inflater =
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.shopitem_list_row, null)
            vh = ViewHolder(view)
            view?.tag = vh
        } else {
            view = convertView
            // Views handed back for reuse were inflated by the branch above, which stored the
            // ViewHolder in the tag, so this cast finds it.
            vh = convertView.tag as ViewHolder

        }
        val p = items[position]
        vh.txt_name?.setText(p.name)
        vh.txt_description?.setText(p.description)
        vh.txt_owner?.setText(p.owner)
        // Numbers are shown with Float.toString, so a stock of 5 reads as "5.0".
        vh.txt_stock?.setText(p.stock.toString())
        vh.txt_price?.setText(p.price.toString())
        return view as View
    }

    override fun getItem(position: Int): ShopitemDto {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The row position serves as the id; no item field is used for it.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The lookups run once per inflated row; a field stays null if the layout has no view with
     * that id.
     */
    private class ViewHolder(row: View?) {
        var txt_name: TextView? = null
        var txt_description: TextView? = null
        var txt_owner: TextView? = null
        var txt_stock: TextView? = null
        var txt_price: TextView? = null


        init {
            this.txt_name = row?.findViewById<TextView>(R.id.txt_name)
            this.txt_description = row?.findViewById<TextView>(R.id.txt_description)
            this.txt_owner = row?.findViewById<TextView>(R.id.txt_owner)
            this.txt_stock = row?.findViewById<TextView>(R.id.txt_stock)
            this.txt_price = row?.findViewById<TextView>(R.id.txt_price)
        }
    }


}
