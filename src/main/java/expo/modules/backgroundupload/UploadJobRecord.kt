/*
 * Defines an Expo record describing one upload job with five string fields, each defaulting to
 * empty.
 */
package expo.modules.backgroundupload

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class UploadJobRecord : Record {
  @Field
  var id: String = ""

  @Field
  var url: String = ""

  @Field
  var fileUri: String = ""

  @Field
  var contentType: String = ""

  @Field
  var apikey: String = ""
}
