/*
 * Shared Kweb UI building blocks: navigation through a browser round trip, form inputs checked
 * through FormControl, a text binding that does not echo typed text back, and dropdowns and modals
 * driven by Fomantic's jQuery plugins. There are also a button with a loader and per-browser
 * language detection. Browser events return through callJsFunctionWithCallback under random
 * callback ids. State moves through KVars that render blocks watch.
 */
package de.qualelin.docsrv.ui

import java.util.Locale
import java.util.WeakHashMap
import kotlin.random.Random
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kweb.ButtonElement
import kweb.Element
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.WebBrowser
import kweb.button
import kweb.classes
import kweb.div
import kweb.i
import kweb.input
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.util.json

typealias FileFormInput = kweb.html.fileUpload.FileFormInput
typealias FileUpload = kweb.html.fileUpload.FileUpload

/**
 * Shows the page at [url] (Kweb's routing renders it without a reload). `url` is set once the browser answers a
 * round trip, never while Kweb still hands a change of `url` to its listeners: a route that redirects while it
 * renders on such a change would otherwise undo its redirect or loop, as Kweb calls those listeners in no fixed order.
 */
fun WebBrowser.navigateTo(url: String) {
    val callbackId = Random.nextInt(Int.MAX_VALUE)
    callJsFunctionWithCallback("return true;", callbackId, {
        // The callback is removed on its first answer, so the url is set only once.
        removeCallback(callbackId)
        this.url.value = url
    })
}

fun FomanticUIClasses.withStyle(style: String): Map<String, JsonPrimitive> = withStyle(this, style)

/**
 * The style is added as an attribute; map + replaces any style key already present.
 */
fun withStyle(classes: Map<String, JsonPrimitive>, style: String): Map<String, JsonPrimitive> = classes + ("style" to style.json)

/**
 * Adds "active" only when isActive is true; apply changes and returns the same classes object.
 */
fun FomanticUIClasses.active(isActive: Boolean): FomanticUIClasses = apply { classes("active", onlyIf = isActive) }

val FomanticUIClasses.qrcode: FomanticUIClasses get() = apply { classes("qrcode") }

val FomanticUIClasses.filter: FomanticUIClasses get() = apply { classes("filter") }

/** Collects the checks and submit actions of one form. */
class FormControl {
    /**
     * Checks run in registration order on each isValid, and a check may mark its own field while
     * it runs.
     */
    private val validations = ArrayList<() -> Boolean>()
    private val submitActions = ArrayList<() -> Unit>()

    /** The checks that failed at the last [isValid]. */
    val errors = KVar<List<() -> Boolean>>(emptyList())

    fun withValidation(check: () -> Boolean) {
        validations += check
    }

    fun withSubmitAction(action: () -> Unit) {
        submitActions += action
    }

    fun isValid(): Boolean {
        // filterNot runs every check rather than stopping at the first failure, so all invalid
        // fields are marked at once.
        errors.value = validations.filterNot { it() }
        return errors.value.isEmpty()
    }

    /** Runs the submit actions when every check passes; answers whether it did. */
    fun submit(): Boolean = isValid().also { valid -> if (valid) submitActions.forEach { it() } }
}

/** A Fomantic field with an input bound to [value]. */
class BasicFormInput(val field: Element, val input: InputElement, val value: KVar<String>, val required: Boolean)

/** Registers the field with [formCtrl]: a required field must not be blank, else it is marked as error. */
fun BasicFormInput.with(formCtrl: FormControl): BasicFormInput = apply {
    /**
     * Optional fields register no check. The check both returns its result and toggles Fomantic's
     * error class on the field.
     */
    if (required) formCtrl.withValidation {
        value.value.isNotBlank().also { ok ->
            if (ok) field.removeClasses("error") else field.addClasses("error")
        }
    }
}

fun ElementCreator<*>.formInput(
    label: String?,
    placeholder: String?,
    required: Boolean,
    value: KVar<String>,
    inputId: String? = null,
    type: InputType = InputType.text,
): BasicFormInput {
    val field = div(fomantic.field.classes("required", onlyIf = required))
    // new hands back the block's last expression, here the input element.
    val input = field.new {
        if (label != null) label().text(label)
        input(if (inputId != null) mapOf("id" to inputId.json) else emptyMap(), type = type, placeholder = placeholder)
    }
    input.bindText(value)
    return BasicFormInput(field, input, value, required)
}

/**
 * Binds [value] to this input: it shows the current text, each input event sends the whole text, and only a
 * text set on the server is written to the browser. Kweb's `value` binding writes every typed text back, which drops keys typed meanwhile.
 */
fun InputElement.bindText(value: KVar<String>) {
    // The last text received from the browser; a server-side value equal to it is not written
    // back.
    var typed: String? = null
    setValue(value.value)
    // valueJsExpression sends the input's whole current value with each input event.
    on(retrieveJs = valueJsExpression).input { event ->
        typed = event.retrieved.jsonPrimitive.content
        // typed is set before value, so the listener below sees the echo and skips it. Example:
        // typing "ab" quickly sends "a" then "ab"; "a" is not written back, so the "b" typed
        // meanwhile stays.
        value.value = typed!!
    }
    val handle = value.addListener { _, new -> if (new != typed) setValue(new) }
    // The listener is removed when the creator is cleaned up, so a rebuilt form leaves no listener
    // writing to the old element.
    creator?.onCleanup(true) { value.removeListener(handle) }
}

fun ElementCreator<*>.checkBoxInput(label: String, checked: KVar<Boolean>) {
    div(fomantic.ui.checkbox).new {
        val box = input(type = InputType.checkbox)
        val bound = box.checked(checked.value)
        // Changes are copied one way, from the box into checked.
        bound.addListener { _, new -> checked.value = new }
        label().text(label)
    }
}

@JvmName("checkBoxInputOf")
fun checkBoxInput(creator: ElementCreator<*>, label: String, checked: KVar<Boolean>) = creator.checkBoxInput(label, checked)

/** A Fomantic dropdown whose value (comma separated for a multiple one) the user may extend by typing. */
class UserAdditionDropdown(private val selected: KVar<String?>) {
    private val listeners = ArrayList<(String?) -> Unit>()

    fun onSelect(listener: (String?) -> Unit) {
        listeners += listener
    }

    // Sets the KVar first and then runs the listeners, so they see the new value through it too.
    internal fun selected(value: String?) {
        selected.value = value
        listeners.forEach { it(value) }
    }
}

fun ElementCreator<*>.dropdownWithUserAddition(options: Map<String?, String>, selected: KVar<String?>, element: Element): UserAdditionDropdown {
    val dropdown = UserAdditionDropdown(selected)
    element.new {
        // The hidden input where Fomantic keeps the value; it starts with selected, or empty for
        // null.
        input(type = InputType.hidden, initialValue = selected.value ?: "")
        i(fomantic.dropdown.icon)
        div(mapOf<String, JsonPrimitive>().classes("default", "text"))
        div(fomantic.menu).new {
            // An option with a null key is left out.
            options.forEach { (value, text) -> if (value != null) div(fomantic.item + ("data-value" to value.json)).text(text) }
        }
    }
    val callbackId = Random.nextInt(Int.MAX_VALUE)
    browser.onJsEvents(
        "\$('#' + {}).dropdown({allowAdditions: true, onChange: function(v) { callbackWs($callbackId, v); }});",
        callbackId, element.id.json
    ) { dropdown.selected(it.jsonPrimitive.content.ifEmpty { null }) }
    return dropdown
}

/**
 * Calls [js], whose script reports events through `callbackWs(callbackId, …)`, and hands each event to [handler].
 * Kweb also answers the callback once at once with the function's result (undefined → JsonNull): that is no event.
 */
fun WebBrowser.onJsEvents(js: String, callbackId: Int, vararg args: JsonElement, handler: (JsonElement) -> Unit) =
    callJsFunctionWithCallback(js, callbackId, { if (it !is JsonNull) handler(it) }, *args)

/** Renders [block] with the current state and again whenever the setter it is handed changes the state. */
fun <T> ElementCreator<*>.useState(initial: T, block: ElementCreator<*>.(T, (T) -> Unit) -> Unit) {
    val state = KVar(initial)
    render(state) { value -> block(value) { state.value = it } }
}

/** A Fomantic modal; [isOpen] follows it. It watches its content, so a dialog that grows past the window scrolls. */
class ModalView(private val element: Element, private val closable: Boolean) {
    val isOpen = KVar(false)
    /**
     * Fixed for each modal, so every open registers its callback under the same id.
     */
    private val callbackId = Random.nextInt(Int.MAX_VALUE)

    /**
     * Each open initialises the modal again and registers onHidden, so isOpen returns to false
     * however the dialog is hidden.
     */
    fun open() {
        element.browser.onJsEvents(
            "\$('#' + {}).modal({closable: {}, observeChanges: true, onHidden: function() { callbackWs($callbackId, false); }}).modal('show');",
            callbackId, element.id.json, closable.json
        ) { isOpen.value = false }
        // Set once the show call is sent, not when the browser has shown the dialog.
        isOpen.value = true
    }

    fun close() {
        element.browser.callJsFunction("\$('#' + {}).modal('hide');", element.id.json)
        isOpen.value = false
    }
}

fun ElementCreator<*>.modalWithActions(
    title: String,
    closable: Boolean,
    actions: List<ElementCreator<*>.(ModalView) -> Unit>,
    content: ElementCreator<*>.(ModalView) -> Unit,
): ModalView {
    // The empty modal div is built first so that ModalView exists before the content and actions;
    // they receive it and can close it.
    val element = div(fomantic.ui.modal)
    val modal = ModalView(element, closable)
    element.new {
        div(fomantic.header).text(title)
        div(fomantic.content).new { content(modal) }
        div(fomantic.actions).new { actions.forEach { it(modal) } }
    }
    return modal
}

/** A button that shows a loader while [onClick] runs. */
fun ElementCreator<*>.buttonWithAsyncLoader(label: String, classes: Map<String, JsonPrimitive>, showLoader: Boolean, onClick: suspend () -> Unit): ButtonElement {
    val button = button(classes)
    button.text(label)
    // onClick runs as a coroutine in the element's scope, so the click handler returns before
    // onClick finishes.
    val scope = elementScope()
    button.on.click {
        if (showLoader) button.addClasses("loading")
        scope.launch {
            try {
                onClick()
            } finally {
                // finally removes the loader even when onClick throws. Without showLoader there is
                // no loader class, and removing it does nothing.
                button.removeClasses("loading")
            }
        }
    }
    return button
}

/** A language the pages are offered in, with the Fomantic flag shown for it. */
data class SupportedLocale(val browserLanguageIso2: String, val flagName: String) {
    /**
     * For flagName "gb" this gives the class attribute "gb flag".
     */
    val flag: Map<String, JsonPrimitive> get() = mapOf("class" to "$flagName flag".json)
}

/**
 * German comes first; English is shown with the British flag.
 */
val supportedLocales = listOf(SupportedLocale("de", "de"), SupportedLocale("en", "gb"))

private val browserLanguages = WeakHashMap<WebBrowser, Locale>()

/** The browser's language, from its Accept-Language header at first, then remembered; German without a header. */
fun getOrDetectBrowserLanguage(browser: WebBrowser): Locale = synchronized(browserLanguages) {
    // Detected once per browser and kept until the WebBrowser object is collected from the weak
    // map.
    browserLanguages.getOrPut(browser) {
        val header = browser.httpRequestInfo.request.headers["Accept-Language"]
        // Takes the primary subtag of the first language tag: "en-GB,en;q=0.9,de;q=0.8" gives
        // "en". An empty or missing header gives "de". The result need not be in supportedLocales.
        Locale(header?.substringBefore(',')?.substringBefore(';')?.substringBefore('-')?.trim()?.ifEmpty { null } ?: "de")
    }
}
