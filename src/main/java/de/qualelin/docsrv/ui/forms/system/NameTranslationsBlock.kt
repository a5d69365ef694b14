/*
 * Receives the name translation map, but invoking it adds no elements to the given column.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

class NameTranslationsBlock(private val nameTranslationValues: Map<String, KVar<String>>) :
    Function1<ElementCreator<DivElement>, Unit> {

    override fun invoke(column: ElementCreator<DivElement>) {

    }

}
