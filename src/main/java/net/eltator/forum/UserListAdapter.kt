/*
 * Supplies a ListView with rows showing sender, comment and date from UserDto items, with unread
 * ones drawn in bold. getView reuses a recycled row when it gets one. It keeps the ViewHolder in
 * the row's tag, so the view lookups run only when a row is inflated.
 */
package net.eltator.forum

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class UserListAdapter(private var activity: Activity, private var items: ArrayList<UserDto>) : BaseAdapter() {
    private class ViewHolder(row: View?) {
        var txt_gonderen: TextView? = row?.findViewById(R.id.txt_pm_gonderen)
        var txt_konu: TextView? = row?.findViewById(R.id.txt_pm_konu)
        var txt_tarih: TextView? = row?.findViewById(R.id.txt_pm_tarih)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val vh: ViewHolder
        if (convertView == null) {
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The row is inflated with a null parent, so the list does not apply layout params
            // from the row's root.
            view = inflater.inflate(R.layout.user_list_row, null)
            vh = ViewHolder(view)
            view?.tag = vh
        } else {
            view = convertView
            // A recycled row always carries the holder set when it was inflated.
            vh = convertView.tag as ViewHolder
        }
        val p = items[position]
        vh.txt_gonderen?.text = p.fromusername
        vh.txt_konu?.text = p.comment
        vh.txt_tarih?.text = p.tarihzaman
        // Unread messages (readtime 0) are bold; set both ways since rows are recycled
        val tf = if (p.readtime == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        vh.txt_gonderen?.typeface = tf
        vh.txt_konu?.typeface = tf
        return view as View
    }

    override fun getItem(position: Int): UserDto {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they do not follow an item when the list changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
