/*
 * Adapter that renders each ForumDto's name into a subforums_list_row. A row is inflated and given
 * a ViewHolder in its tag only when no recycled view is passed in. Recycled rows reuse that
 * holder, and each call rebinds the name text from the DTO at that position.
 */
package net.eltator.forum

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ForumListAdapter(private var activity: Activity, private var items: ArrayList<ForumDto>) : BaseAdapter() {
    private class ViewHolder(row: View?) {
        var txtname: TextView? = null
        init {
            this.txtname = row?.findViewById(R.id.txtname)
        }
    }
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val viewHolder: ViewHolder
        // Without a recycled row a new one is inflated. The holder is stored in its tag so the
        // else branch can recover it later.
        if (convertView == null) {
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.subforums_list_row, null)
            viewHolder = ViewHolder(view)
            view?.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val dto = items[position]
        viewHolder.txtname?.text = dto.name
        return view as View
    }
    override fun getItem(i: Int): ForumDto {
        return items[i]
    }
    override fun getItemId(i: Int): Long {
        // Row ids mirror positions, for example position 0 gives id 0.
        return i.toLong()
    }
    override fun getCount(): Int {
        return items.size
    }
}
