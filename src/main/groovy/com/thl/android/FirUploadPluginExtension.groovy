/*
 * Holds the firUpload block settings that the upload task reads when it runs.
 */
package com.thl.android

class FirUploadPluginExtension {
  String bundleId
  String apiToken
  String appFilename
  String appName
  String appVersionName
  String appVersionCode
  String changeLog
  String apiUrl = 'https://api.fir.im/apps'
}
