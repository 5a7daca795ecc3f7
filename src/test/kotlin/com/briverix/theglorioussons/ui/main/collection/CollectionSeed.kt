package com.briverix.theglorioussons.ui.main.collection

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Seeding and view lookups shared by the collection tests. */
object CollectionSeed {

    /** Stores a small PNG in the Storage stand-in (its files live in the test's own app folder). */
    fun image(path: String) {
        val file = File.createTempFile("img", ".png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        FirebaseStorage.getInstance().getReference(path).putFile(Uri.fromFile(file))
    }

    /** Writes the document at [path] ("collection/id" or deeper) through the Firestore stand-in. */
    fun doc(path: String, data: Map<String, Any?>) {
        val parts = path.split("/")
        var ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        ref.set(data, SetOptions.merge())
    }

    fun profile(uid: String): Map<String, Any?> =
        FirebaseFirestore.getInstance().collection("profiles").document(uid).get().result.data!!

    /** The row of [list] that shows [text], scrolled into view. */
    fun row(list: RecyclerView, text: String): View = rows(list).first { findText(it, text) != null }

    /** Texts of the views with [id] in all rows of [list]. */
    fun texts(list: RecyclerView, id: Int): List<String> =
        rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }.toList()

    /** Each row of [list] as it is laid out once scrolled to. */
    private fun rows(list: RecyclerView): Sequence<View> = (0 until list.adapter!!.itemCount).asSequence().mapNotNull {
        list.scrollToPosition(it)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        list.findViewHolderForAdapterPosition(it)?.itemView
    }

    fun findText(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
