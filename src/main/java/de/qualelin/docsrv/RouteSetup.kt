/*
 * Registers each URL pattern of the app with Kweb's router and maps it to a handler. The register
 * and install handlers are built with the browser. The other handlers are passed as they are. Path
 * values arrive in each handler's parameter map.
 */
package de.qualelin.docsrv

import kweb.WebBrowser
import kweb.routing.RouteReceiver

/**
 * Keeps the browser so that the register and install handlers can be built with it while the
 * routes are set up.
 */
class RouteSetup(val browser: WebBrowser) : (RouteReceiver) -> Unit {

    /**
     * Each {name} segment in a pattern becomes a key in the handler's KVar map. For example,
     * /d/42/view/3 yields id "42" and page "3".
     */
    override fun invoke(route: RouteReceiver) {

        // Registration and installation
        route.path("/register", RegisterRoute(browser))
        route.path("/install", InstallRoute(browser))

        // Document handling
        route.path("/documents", DocumentsRoute)
        route.path("/doc_sign_requests", SignRequestListRoute)
        route.path("/d/{id}", DocumentPreviewRoute)
        route.path("/d/{id}/view/{page}", DocumentPageRoute)
        route.path("/d/{id}/{hostname}", DocumentHostPreviewRoute)
        route.path("/d/{id}/{hostname}/view/{page}", DocumentHostPageRoute)
        route.path("/doc_sign_requests/{id}", SignRequestViewRoute)

        // Settings
        route.path("/settings/users", UsersSettingsRoute)
        route.path("/settings/keys", KeySettingsRoute)
        route.path("/settings/system", SystemSettingsRoute)
        // Both handlers bound to this path open system settings on the "design" item.
        route.path("/settings/system", SystemSettingsDefaultRoute)
        route.path("/settings/system/{item}", SystemSettingsItemRoute)
        route.path("/settings", SettingsRoute)

        // General
        route.path("/", RootRoute)
        route.path("/logout", LogoutRoute)
    }
}
