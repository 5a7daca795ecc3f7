/*
 * Lets Glide load images from a Firebase StorageReference, and its @GlideModule annotation makes
 * Glide generate the GlideApp entry point. registerComponents adds a model loader for references.
 * For each request the loader builds load data keyed by the reference's path, plus a fetcher that
 * reads the reference's bytes and hands them to Glide as an InputStream, or reports a
 * FileNotFoundException naming the path when no bytes come back.
 */
package com.briverix.theglorioussons

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Generates [GlideApp] and teaches Glide to load a Firebase [StorageReference].
 */
@GlideModule
class BlackBoxGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(StorageReference::class.java, InputStream::class.java, StorageReferenceLoader.Factory())
    }

    private class StorageReferenceLoader : ModelLoader<StorageReference, InputStream> {

        /**
         * The cache key is the path alone, so any two requests for the same path share cached
         * results.
         */
        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model.path), StorageReferenceFetcher(model))

        /**
         * This loader accepts every reference, so none is passed on to a loader appended after it.
         */
        override fun handles(model: StorageReference) = true

        class Factory : ModelLoaderFactory<StorageReference, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> =
                StorageReferenceLoader()

            override fun teardown() {}
        }
    }

    private class StorageReferenceFetcher(private val reference: StorageReference) : DataFetcher<InputStream> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // Null bytes fail the load; cancel and cleanup do nothing, so a started read is never
            // stopped.
            val bytes = reference.bytesNow
            if (bytes != null) callback.onDataReady(ByteArrayInputStream(bytes))
            else callback.onLoadFailed(FileNotFoundException(reference.path))
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() = DataSource.REMOTE
    }
}
