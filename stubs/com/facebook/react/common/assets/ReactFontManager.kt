// Stand-in for React Native's ReactFontManager: finds a font family in the app's assets
// (fonts/<family>.ttf or .otf), else the system's face of that name.
package com.facebook.react.common.assets

import android.content.res.AssetManager
import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val cache = HashMap<String, Typeface>()

  @Synchronized fun getTypeface(fontFamilyName: String, style: Int, assetManager: AssetManager): Typeface =
    cache.getOrPut("$fontFamilyName/$style") {
      val file = listOf("ttf", "otf").map { "fonts/$fontFamilyName.$it" }.firstOrNull { name ->
        runCatching { assetManager.open(name).close() }.isSuccess
      }
      val face = file?.let { Typeface.createFromAsset(assetManager, it) } ?: Typeface.create(fontFamilyName, style)
      Typeface.create(face, style)
    }

  companion object {
    private val INSTANCE = ReactFontManager()

    @JvmStatic fun getInstance(): ReactFontManager = INSTANCE
  }
}
