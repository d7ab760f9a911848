/*
 * Keeps the rows in paths, in display order, and the selection apart in the ticked set; the grid
 * adapter reads both on every bind and writes only to ticked. Done filters paths through ticked,
 * so the result follows row order, not the order of ticking: rows a, b, c with c then a ticked
 * return [a, c].
 */
package com.peltator.gif.picker

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import com.cherish.basekit.BaseKit
import com.peltator.gif.R

/** The images handed to it, all ticked, or else the device's, none ticked; done returns the ticked. */
class PickerActivity : AppCompatActivity() {
    private val paths = ArrayList<String>()
    private val ticked = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker)
        val given = intent.getStringArrayListExtra("key_picker_paths")
        // An empty list counts as none, so the device's images are listed instead.
        if (given.isNullOrEmpty()) {
            // Reads the file path column of every image row; a null cursor leaves the grid empty,
            // and use closes the cursor.
            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { while (it.moveToNext()) paths.add(it.getString(0)) }
        } else {
            paths.addAll(given)
            ticked.addAll(given)
        }
        val rvPicker = findViewById<RecyclerView>(R.id.rv_picker)
        rvPicker.layoutManager = GridLayoutManager(this, 3)
        rvPicker.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_picker, parent, false)) {}

            override fun getItemCount() = paths.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val path = paths[position]
                BaseKit.imageLoader.load(holder.itemView.findViewById<ImageView>(R.id.iv_image), path)
                val tick = holder.itemView.findViewById<CheckBox>(R.id.cb_tick)
                // Reset on every bind, since a recycled holder still shows the previous row's
                // tick.
                tick.isChecked = path in ticked
                // Runs after the box has toggled, so isChecked is already the new state.
                tick.setOnClickListener { if (tick.isChecked) ticked.add(path) else ticked.remove(path) }
            }
        }
        findViewById<View>(R.id.btn_done).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("select_result", ArrayList(paths.filter { it in ticked })))
            finish()
        }
    }
}
