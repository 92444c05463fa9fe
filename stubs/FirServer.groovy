// Stand-in of fir.im's /apps and /upload: groovy stubs/FirServer.groovy PORT API_TOKEN UPLOAD_DIR
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

def (port, apiToken, uploadDir) = [args[0] as int, args[1], new File(args[2])]
def tokens = [:]
def server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
def reply = { exchange, int code, body ->
  def bytes = JsonOutput.toJson(body).getBytes('UTF-8')
  exchange.responseHeaders.add('Content-Type', 'application/json')
  exchange.sendResponseHeaders(code, bytes.length)
  exchange.responseBody.withStream { it.write(bytes) }
}

server.createContext('/apps') { exchange ->
  def request = new JsonSlurper().parse(exchange.requestBody)
  if (request.api_token != apiToken) return reply(exchange, 403, [errors: 'api_token not found'])
  def key = UUID.randomUUID().toString()
  tokens[key] = UUID.randomUUID().toString()
  reply(exchange, 201, [cert: [binary: [key: key, token: tokens[key],
          upload_url: "http://127.0.0.1:$port/upload"]]])
}

server.createContext('/upload') { exchange ->
  // ISO-8859-1 keeps the file's bytes.
  def boundary = exchange.requestHeaders.getFirst('Content-Type').split('boundary=')[1]
  def body = new String(exchange.requestBody.bytes, 'ISO-8859-1')
  def form = [:], fileName = null
  body.split(java.util.regex.Pattern.quote('--' + boundary)).each { part ->
    def field = part =~ /(?s)name="([^"]*)"(?:; filename="([^"]*)")?.*?\r\n\r\n(.*)\r\n\z/
    if (field) {
      form[field.group(1)] = field.group(3)
      fileName = field.group(2) ?: fileName
    }
  }
  if (!form.token || tokens[form.key] != form.token) return reply(exchange, 401, [errors: 'bad key or token'])
  new File(uploadDir, fileName).bytes = form.file.getBytes('ISO-8859-1')
  def text = { new String(form["x:$it"].getBytes('ISO-8859-1'), 'UTF-8') }
  reply(exchange, 200, [is_completed: true, name: text('name'), version: text('version'),
          build: text('build'), changelog: text('changelog'), size: form.file.length()])
}
server.start()
server
