/*
 * Builds an inline add-tag control: a text input with a datalist suggesting stored tags, plus a
 * plus button. The tag list is read from `tags` once, when the control is drawn. Pressing the
 * button or Enter trims the typed text, then either finds the tag by name or creates and saves a
 * new one before handing it to onSelect.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.newId
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.i
import kweb.input
import kweb.new
import kweb.option
import kweb.plugins.fomanticUI.fomantic
import kweb.util.json
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.save

/**
 * A small input offering the stored tags not in [exclude] (a datalist); the plus button or Enter
 * hands the tag of that name to [onSelect], first saving a new tag when no stored one has the name.
 */
fun ElementCreator<*>.addTagDropdown(exclude: List<AttachedTag>, onSelect: (Tag) -> Unit) {
    // This is a snapshot: tags saved after the control is drawn are not suggested until it is
    // drawn again.
    val tags = db().tags.find().toList()
    // Each dropdown gets its own datalist id, so several of them on one page never share
    // suggestions.
    val listId = "tags-" + newId()
    div(fomantic.ui.mini.action.input) {
        val text = input(mapOf("list" to listId.json, "class" to "add-tag".json), type = InputType.text,
            placeholder = i18n("ui.forms.system.addTagDropdown.placeholder", "Tag hinzufügen"))
        // Kweb follows the typed text only from the first read of `value` on, so it is read here.
        val typed = text.value
        element("datalist", mapOf("id" to listId.json)) {
            // Tags are excluded by id, not by name. A tag without a name still gets an option,
            // with an empty value.
            tags.filter { t -> exclude.none { it._id == t._id } }.forEach { option(mapOf("value" to (it.name ?: "").json)) }
        }
        fun add() {
            val name = typed.value.trim()
            // Blank or whitespace-only input is ignored, so no unnamed tag is ever saved.
            if (name.isEmpty()) return
            // Looked up anew: another dropdown may have saved the tag since this one was shown.
            onSelect(db().tags.findOne(Tag::name eq name) ?: Tag(newId(), name).also { db().tags.save(it) })
        }
        // Only Enter triggers add; other keys just type.
        text.on.keypress { if (it.key == "Enter") add() }
        button(fomantic.ui.icon.button).also { it.new { i(fomantic.plus.icon) } }.on.click { add() }
    }
}
