package com.example.myapplication

/**
 * Default contentType lambda of [LazyListScope.items]: every item has a null content type.
 */
internal object NullContentType : Function1<Any?, Void?> {
  /**
   * Returns null for every item, so all items share one content type.
   */
  override operator fun invoke(item: Any?): Void? = null
}
