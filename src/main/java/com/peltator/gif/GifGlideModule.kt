/*
 * Lets Glide's annotation processor generate the GlideApp entry point used elsewhere.
 */
package com.peltator.gif

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class GifGlideModule : AppGlideModule()
