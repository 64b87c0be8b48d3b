/*
 * Holds the crop job fields filled from a JavaScript object; the defaults give an empty range and
 * an untrimmed full frame.
 */
package expo.modules.videocrop

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Crop job handed over from JS: the trim range, the crop rectangle in
 * normalized coordinates (-1..1), the output size and the video bitrate.
 */
class CropPlan : Record {
  @Field
  var jobId: String = ""

  @Field
  var startMs: Double = 0.0

  @Field
  var endMs: Double = 0.0

  /**
   * With the defaults, left -1, top 1, right 1 and bottom -1, the rectangle spans the whole frame,
   * with y growing upward.
   */
  @Field
  var left: Double = -1.0

  @Field
  var top: Double = 1.0

  @Field
  var right: Double = 1.0

  @Field
  var bottom: Double = -1.0

  @Field
  var outWidth: Int = 2

  @Field
  var outHeight: Int = 2

  @Field
  var videoBitrate: Int = 4_000_000
}
