/*
 * Runs the example project's FirUpload Gradle task against a local HTTP server script, then checks
 * the exit code, the combined output and what the server saved; runExample starts the server on a
 * free port with the expected token and always stops it afterwards.
 */
package com.thl.android

import org.junit.Test

class FirUploadPluginTest {
  File uploadDir = File.createTempDir()

  // Runs example/ against a stand-in that knows apiToken.
  List runExample(String apiToken, String... gradleArgs) {
    // Port 0 lets the OS pick a free port, and the socket closes before the server binds that
    // port.
    def port = new ServerSocket(0).withCloseable { it.localPort }
    def server = new GroovyShell().run(new File('stubs/FirServer.groovy'),
            [port, apiToken, uploadDir.path] as String[])
    try {
      def gradle = ['gradle', '--no-daemon', "-PfirPort=$port", 'FirUpload', *gradleArgs].execute(null, new File('example'))
      def output = new StringBuilder()
      // Stdout and stderr share one buffer, and this call also waits for Gradle to exit.
      gradle.waitForProcessOutput(output, output)
      [gradle.exitValue(), output.toString()]
    } finally {
      server.stop(0)
    }
  }

  @Test
  void uploadsTheApkWithItsMetadata() {
    def (exitValue, output) = runExample('example-token')
    assert exitValue == 0
    ['Binary_Key:', 'Binary_token:', 'Binary_upload_url:http://127.0.0.1:',
     '"name":"Example","version":"1.0","build":"1","changelog":"First build"'].each { assert output.contains(it) }
    assert new File(uploadDir, 'app.apk').bytes == new File('example/app.apk').bytes
  }

  @Test
  void aWrongApiTokenFailsTheBuild() {
    assert runExample('another-token')[0] != 0 && !uploadDir.list()
  }

  @Test
  void aRelativeApkPathIsReadFromTheProjectAndAMissingApkFailsTheBuild() {
    runExample('example-token', '-Papk=app.apk')
    assert new File(uploadDir, 'app.apk').exists()
    assert runExample('example-token', '-Papk=missing.apk')[0] != 0
  }
}
