package com.braranor.web_container.inters

/**
 * Page requests answered by the native host: the same calls as JsCallFlutterActions.
 */
interface JavaCallFlutterActions : JsCallFlutterActions
