/*
 * Shows the list of sign requests through handleSignRequestList, and no path values are used.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleSignRequestList
import kweb.ElementCreator
import kweb.state.KVar

object SignRequestListRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, _ -> creator.handleSignRequestList() } )
