/*
 * Supplies channel rows to a RecyclerView, with search, favourite marks and a long-press
 * favourites menu. update replaces the full list. The filter narrows the shown items to channels
 * whose name contains the query, ignoring case, and always works from the full list. Favourites
 * come from Utils and are matched on the first space-separated word of the URL. Tapping a row
 * stores it as the last played channel and opens TVPlayerExo with its URL.
 */
package net.eltator.forum

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

class TVPlaylistAdapter(private val context: Context) :
    RecyclerView.Adapter<TVPlaylistAdapter.ViewHolder>(), Filterable {

    /**
     * The unfiltered list. items is what is shown: either this same list or a filtered copy of it.
     */
    private var all = ArrayList<TVM3UItem>()
    private var items = ArrayList<TVM3UItem>()
    private var favs = ArrayList<TVM3UItem>()
    // One Utils for all rows: each Utils opens the database
    private val u = Utils(context)

    class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val logo: ImageView = row.findViewById(R.id.tv_kanal_logo)
        val adi: TextView = row.findViewById(R.id.tv_kanal_adi)
        val url: TextView = row.findViewById(R.id.tv_kanal_url)
        val fav: TextView = row.findViewById(R.id.tv_kanal_fav)
    }

    // active_fav is accepted for the callers but not used
    fun update(items: ArrayList<TVM3UItem>, favs: ArrayList<TVM3UItem>, active_fav: String = "") {
        all = items
        // items becomes the same object as all, so each update clears any active filter.
        this.items = items
        this.favs = favs
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.tv_playlist_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ch = items[position]
        holder.adi.text = ch.itemName
        val icon = ch.itemIcon
        if (icon != null && icon != "") u.load_image(icon, holder.logo)
        else holder.logo.setImageDrawable(null)
        holder.url.text = ch.itemUrl
        // The setting is read each time a row binds, so a change shows after the next refresh.
        holder.url.visibility = if (u.get_setting2("url_goster") == "goster") View.VISIBLE else View.GONE
        // Favorites keep the URL without its " param" part (see Utils.add_to_favorites)
        val url = ch.itemUrl?.split(" ")?.get(0)
        holder.fav.visibility = if (favs.any { it.itemUrl == url }) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            u.add_update_setting("last_tv_url", ch.itemUrl ?: "")
            // adapterPosition is read at click time, so it gives the row's current place even if
            // the list has changed since binding.
            u.add_update_setting("last_tv_position", holder.adapterPosition.toString())
            context.startActivity(Intent(context, TVPlayerExo::class.java).putExtra("Url", ch.itemUrl))
        }
        holder.itemView.setOnLongClickListener { v ->
            val popup = PopupMenu(context, v)
            popup.menuInflater.inflate(R.menu.tv_popup_menu, popup.menu)
            u.update_menu(popup.menu)
            popup.setOnMenuItemClickListener { m ->
                val n = listOf(R.id.popup_fav1, R.id.popup_fav2, R.id.popup_fav3, R.id.popup_fav4, R.id.popup_fav5)
                    .indexOf(m.itemId) + 1
                if (n > 0) u.toggle_favorites(ch, n) else u.del_favorite_all(ch)
                // Favourites are reloaded and every row is rebound, so each mark matches the
                // change.
                favs = u.get_favorites()
                notifyDataSetChanged()
                true
            }
            popup.show()
            true
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val q = constraint?.toString() ?: ""
                val r = FilterResults()
                // Filtering copies into a new list, so all is never changed. For example, the
                // query "haber" keeps "Haber TR" but drops a channel whose name is null.
                r.values = if (q == "") all else ArrayList(all.filter { it.itemName?.contains(q, true) == true })
                return r
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Both branches above build an ArrayList, so the cast matches what
                // performFiltering stores.
                items = results?.values as ArrayList<TVM3UItem>
                notifyDataSetChanged()
            }
        }
    }
}
