// Stand-in for the ads configuration API (GET .../v1/configurations?project=…&configuration_scopes=…):
// it serves, per project and scope, the configurations held as data files <dir>/<project>/<scope>.json
// (stubs/backend/ads-config), answering {"configurations": {"<scope>": {…}}} for the scopes asked,
// and 404 {"message": "ProjectDoesNotExist"} for an unknown project or
// {"message": "ConfigurationScopeDoesNotExist"} when a scope asked for has no configuration.
package backend

import java.io.File

class AdsConfigPart(private val dir: File = defaultDir()) : BackendServer.Part {

    /** The base URL to give the app as the configuration API (system property [PROPERTY]). */
    fun baseUrl(server: BackendServer) = server.url + "v1/configurations"

    override fun install(server: BackendServer) {
        server.route("GET", "(.*/)?v1/configurations") { request, _ ->
            val project = File(dir, request.query["project"]?.firstOrNull().orEmpty())
            if (request.query["project"].isNullOrEmpty() || !project.isDirectory) {
                return@route BackendServer.Response(404, """{"message":"ProjectDoesNotExist"}""")
            }
            val scopes = request.query["configuration_scopes"].orEmpty()
            val files = scopes.map { File(project, "$it.json") }
            if (files.any { !it.isFile }) {
                return@route BackendServer.Response(404, """{"message":"ConfigurationScopeDoesNotExist"}""")
            }
            // "{{server}}" in a data file stands for this server, e.g. for the telemetry collector URL.
            val body = scopes.zip(files).joinToString(",") { (scope, file) -> "\"$scope\":${file.readText().replace("{{server}}", server.url)}" }
            BackendServer.Response(200, """{"configurations":{$body}}""")
        }
    }

    companion object {
        /** The setting ConfigurationManager reads for its base URL. */
        const val PROPERTY = "adsmanager.config.base_url"

        fun defaultDir(): File =
            listOf("stubs/backend/ads-config", "../stubs/backend/ads-config").map(::File).firstOrNull { it.isDirectory }
                ?: File("stubs/backend/ads-config")
    }
}
