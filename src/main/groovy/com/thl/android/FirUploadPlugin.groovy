/*
 * Registers a FirUpload Gradle task that uploads an Android APK to fir.im in two curl calls. The
 * first posts the bundle id and API token as JSON and gets back upload credentials. The second
 * posts the APK and its metadata as a multipart form to the upload URL that came back. All
 * settings come from the firUpload extension.
 */
package com.thl.android

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class FirUploadPlugin implements Plugin<Project> {

  @Override
  void apply(Project project) {

    // The values are read inside doLast, so the build script can still set them after apply has
    // run.
    def extension = project.extensions.create("firUpload",
            FirUploadPluginExtension)

    project.task('FirUpload') {

      doLast {

        /*
         * Request the upload key, token and url for the app from fir.im
         */

        def keyTokenRequestData = JsonOutput.toJson([
                type     : "android",
                bundle_id: extension.bundleId,
                api_token: extension.apiToken,
        ])

        def procFirTokens = ['curl', '-X', 'POST', '-H', 'Content-Type: application/json',
                             '-d', keyTokenRequestData,
                             extension.apiUrl].execute()

        // This blocks until curl exits, so the response text is complete before it is parsed.
        procFirTokens.waitFor()

        // The code expects cert.binary to hold key, token and upload_url, and reads them from
        // there.
        def firResponseJson = new JsonSlurper().parseText(procFirTokens.text)

        println("Binary_Key:" + firResponseJson.cert.binary.key)
        println("Binary_token:" + firResponseJson.cert.binary.token)
        println("Binary_upload_url:" + firResponseJson.cert.binary.upload_url)

        def binaryKey = "key=" + firResponseJson.cert.binary.key
        def binaryToken = "token=" + firResponseJson.cert.binary.token
        def binaryUploadUrl = firResponseJson.cert.binary.upload_url

        // The path is read from the root project's directory, with or without a leading "/".
        def binaryUploadApkFile = "file=@" + new File(project.rootDir, extension.appFilename)
        def binaryAppName = "x:name=" + extension.appName
        def binaryAppVersion = "x:version=" + extension.appVersionName
        def binaryAppBuild = "x:build=" + extension.appVersionCode
        def binaryAppChangeLog = "x:changelog=" + extension.changeLog

        /*
         * Upload the apk binary as a multipart form to the returned upload url
         */
        def uploadBinary = [
                "curl", "-X", "POST", "-F", binaryKey,
                "-F", binaryToken, "-F", binaryUploadApkFile,
                "--form-string", binaryAppName, "--form-string", binaryAppVersion,
                "--form-string", binaryAppBuild, "--form-string", binaryAppChangeLog,
                // No progress meter fills the unread stderr pipe; a refused upload fails.
                "-sS", "--fail",
                binaryUploadUrl].execute()

        uploadBinary.waitFor()
        def uploadErrors = uploadBinary.err.text

        // This prints the upload response as curl returned it, without parsing it.
        println uploadBinary.text
        if (uploadBinary.exitValue() != 0) {
          throw new GradleException("Upload failed: " + uploadErrors)
        }
      }
    }
  }
}
